/*
 * Robolectric tests for the SDK's web view and its remote logger. started() initialises the SDK,
 * starts one activity for the view to join and posts booted. Tests then post page messages, call
 * Renlera, idle the main looper where commands are posted, and assert on scripts, view state,
 * intents, permission requests and logged reports. Reports are sent on RemoteLogger's own thread,
 * so report() polls the captured https requests until a finished one matches. reset drops the
 * view, clears scripts and requests and turns offline mode off.
 */
package app.renlera.sdk

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Insets
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.widget.FrameLayout
import app.renlera.sdk2.PackageInfoReader
import app.renlera.sdk2.RemoteLogger
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RenleraTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val scripts = RecordingWebView.scripts

    /**
     * The activity is created after initSdk so the existing view can be placed in it; the view is
     * returned with that activity.
     */
    private fun started(): Pair<RenleraWebView, Activity> {
        Renlera.initSdk(app, "ch")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return Renlera.webView!!.apply { postFromPage("""{"type":"booted"}""") } to activity
    }

    /** Waits for the report, posted on RemoteLogger's own thread, whose message starts so. */
    private fun report(message: String): JSONObject {
        // 100 polls with 50 ms sleeps wait about 5 seconds before the AssertionError.
        repeat(100) {
            // Iterating a synchronized list needs its lock held. Only disconnected requests count,
            // since their bodies are complete. Empty bodies are skipped, and the last report whose
            // message starts with the prefix wins.
            synchronized(Https.requests) { Https.requests.filter { it.done }.map { it.body.toString() } }
                .filter { it.isNotEmpty() }.map(::JSONObject).lastOrNull { it.getString("message").startsWith(message) }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no report of $message")
    }

    /**
     * onConsoleMessage returns true when the client swallows the message, so false means the
     * message is shown.
     */
    private fun consoleShown(view: RenleraWebView) =
        !shadowOf(view).webChromeClient.onConsoleMessage(ConsoleMessage("m", "s", 1, ConsoleMessage.MessageLevel.LOG))

    @Before
    fun reset() {
        // Only the view is dropped, by setting the internal field directly.
        Renlera.webView = null
        scripts.clear()
        Https.requests.clear()
        Https.fail = false
    }

    @Test
    fun initSdkLoadsThePageAndSendsInitOnBoot() {
        // Platform meta-data set here should appear as a platform query parameter on the page URL.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("app.renlera.sdk.PLATFORM", "flutter") }
        val hook: (Any) -> Any = { it }
        // Passing an activity still yields a view built on the application context, as asserted
        // next.
        Renlera.initSdk(Robolectric.setupActivity(Activity::class.java), "ch", hashMapOf("version" to "9", "onEnd" to hook))
        val view = Renlera.webView!!
        assertSame(app, view.context)
        assertEquals(View.GONE, view.visibility)
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals("https://t.renlera.app/webview.html?platform=flutter", shadowOf(view).lastLoadedUrl)

        view.postFromPage("""{"type":"booted"}""")
        assertEquals(View.VISIBLE, view.visibility)
        // Exactly one script after boot: the init, with "version" passed as is and onEnd replaced
        // by an id that maps back to the same function.
        val init = renleraArgs(scripts.single())
        assertEquals("init", init[0])
        assertEquals("ch", init[1])
        val hooks = init.getJSONObject(2).getJSONObject("hooks")
        assertEquals("9", hooks.getString("version"))
        assertSame(hook, view.hooksRegistry[hooks.getString("onEnd")])

        // A repeat init reuses the view. Its init is posted to the main looper, so it appears only
        // after idling, now as JSON with double quotes and no spaces.
        Renlera.initSdk(app, "ch2")
        assertSame(view, Renlera.webView)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("\$renlera(\"init\",\"ch2\",{})", scripts.last())
    }

    @Test
    fun sendCommandWaitsForThePage() {
        // Before init there is no view; this call only logs and returns.
        Renlera.sendCommand(listOf("debug"))
        Renlera.initSdk(app, "ch")
        Robolectric.buildActivity(Activity::class.java).setup()
        // The view exists but the page has not booted, so the command is not evaluated. Instead an
        // error report names the command as [event.track, early].
        Renlera.sendCommand(listOf("event.track", "early"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(scripts.isEmpty())
        report("error while sending command: [event.track, early], SDK is not ready")

        Renlera.webView!!.postFromPage("""{"type":"booted"}""")
        // After boot every argument is JSON-encoded: the quote in e"1 is escaped and the map
        // becomes {"n":2}.
        Renlera.sendCommand(listOf("event.track", "e\"1", mapOf("n" to 2)))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("\$renlera(\"event.track\",\"e\\\"1\",{\"n\":2})", scripts.last())
    }

    @Test
    fun pageMessagesHookResizeDestroyDebugLogReviewAndReportBadJson() {
        val (view, activity) = started()
        var payload: Any? = null
        view.hooksRegistry["h1"] = { p: Any -> payload = p; p }
        view.postFromPage("""{"type":"hook","hook":"h1","payload":"hi"}""")
        assertEquals("hi", payload)

        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"100px","height":"50px","padding":{"left":10}}""")
        assertEquals(View.VISIBLE, view.visibility)
        // Top-left placement, 100px by 50px with 10px left padding, gives placementRect left 10,
        // top 0, right 100, bottom 50.
        assertEquals(Rect(10, 0, 100, 50), RenleraWebView::class.java.getDeclaredField("placementRect").apply { isAccessible = true }.get(view))
        // x 150 is right of 100, outside the widget, so onTouchEvent returns false.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150f, 20f, 0)))
        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"0px","height":"0px"}""")
        assertEquals(View.GONE, view.visibility)
        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"10px","height":"10px"}""")
        // widget.destroy hides a view that the previous resize made visible.
        view.postFromPage("""{"type":"widget.destroy"}""")
        assertEquals(View.GONE, view.visibility)

        assertFalse(consoleShown(view))
        // Each webview.debug flips whether console output is shown, and the first one also makes
        // the view visible.
        view.postFromPage("""{"type":"webview.debug"}""")
        assertTrue(consoleShown(view))
        assertEquals(View.VISIBLE, view.visibility)
        view.postFromPage("""{"type":"webview.debug"}""")
        assertFalse(consoleShown(view))

        // A command error from the page is logged under the Renlera tag.
        view.postFromPage("""{"type":"command","error":"bad"}""")
        assertTrue(ShadowLog.getLogsForTag("Renlera").any { it.msg == "bad" })

        view.postFromPage("""{"type":"widget.appstore-rating"}""")
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)

        // Unparseable text is reported, with the text itself in the report's message.
        view.postFromPage("{oops")
        report("error while handling message: {oops")
    }

    @Test
    fun linksOpenOutsideAndOnlyTheSdkHostGetsPermissions() {
        val (view, activity) = started()
        @Suppress("DEPRECATION")
        assertFalse(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://t.renlera.app/webview.html"))
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://example.com/a"))
        assertEquals("https://example.com/a", shadowOf(activity).nextStartedActivity.dataString)

        // grant and deny run during onPermissionRequest itself, so answer holds the decision when
        // this returns. It stays empty if neither is called.
        fun request(origin: String): String {
            var answer = ""
            shadowOf(view).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { answer = "granted" }
                override fun deny() { answer = "denied" }
            })
            return answer
        }
        assertEquals("denied", request("https://evil.example"))
        // A denied origin leads to no Android permission request.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals("granted", request("https://t.renlera.app"))
        // The SDK host is granted, and the activity asks for camera, audio recording and audio
        // settings permissions.
        assertArrayEquals(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )
    }

    @Test
    fun viewFollowsActivitiesFitsInsetsAndDestroyUnloads() {
        val (view, first) = started()
        assertSame(first.findViewById<FrameLayout>(android.R.id.content), view.parent)
        // System bars give 24 top and 48 bottom, the keyboard 300 bottom. The top margin takes the
        // bars' 24 and the bottom margin the keyboard's 300.
        view.dispatchApplyWindowInsets(
            WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build()
        )
        val params = view.layoutParams as FrameLayout.LayoutParams
        assertEquals(24, params.topMargin)
        assertEquals(300, params.bottomMargin)

        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(second.get().findViewById<FrameLayout>(android.R.id.content), view.parent)
        // back from a third activity to the second, which is still tracked
        val third = Robolectric.buildActivity(Activity::class.java).setup()
        // The second activity is restarted while still tracked, so destroying the third must
        // return the view to it.
        second.stop().restart()
        third.destroy()
        assertSame(second.get().findViewById<FrameLayout>(android.R.id.content), view.parent)
        second.destroy()
        assertNull(view.parent)
        // Destroying the view also clears sdkLoaded.
        view.destroy()
        assertFalse(view.sdkLoaded)
    }

    @Test
    fun remoteLoggerPostsInUtcOnItsOwnThreadAndActivitiesAreListed() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        // The zone is restored in finally even if report() times out. The wait happens inside so
        // the logger thread formats while GMT+05:00 is in force.
        val report = try {
            RemoteLogger.logError("Tag", "went wrong", IllegalStateException("boom"), 12)
            report("went wrong")
        } finally {
            TimeZone.setDefault(zone)
        }
        assertEquals("error", report.getString("level"))
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Parsed as UTC, a timestamp written in GMT+05:00 would be 18,000,000 ms off, well beyond
        // the 60,000 ms allowed.
        assertTrue(Math.abs(format.parse(report.getString("timestamp"))!!.time - System.currentTimeMillis()) < 60_000)
        val arguments = report.getJSONObject("extra").getJSONArray("arguments")
        assertTrue(arguments.getString(0).contains("boom"))
        // Extra arguments after the throwable are listed as strings in order: the exception text
        // first, then 12 as "12".
        assertEquals("12", arguments.getString(1))
        RemoteLogger.logAsync("info", "Tag", "fyi")
        assertEquals("info", report("fyi").getString("level"))
        // With fail set the body cannot be written; the test requires only that logError returns
        // normally.
        Https.fail = true
        RemoteLogger.logError("Tag", "offline")

        Robolectric.buildActivity(Activity::class.java).setup()
        // Once an activity has been built, getActivityNames lists exactly its class name.
        assertEquals(listOf(Activity::class.java.name), PackageInfoReader.getActivityNames(app))
    }
}
