/*
 * Robolectric tests for the SDK when it is started by its content provider. startProvider()
 * repeats what Android does at process start and creates the view before any init. Commands made
 * before the page boots are queued and go out after init and the client config once booted
 * arrives. SDK calls post work to the main looper, so tests idle() before reading scripts. reset
 * clears the initialized flag, the command queue, the named Renlera fields, scripts and requests.
 * report() waits for reports sent on the logger's thread.
 */
package app.renlera.sdk

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.ProviderInfo
import android.graphics.Insets
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.widget.FrameLayout
import app.renlera.util.PackageUtils
import app.renlera.util.RemoteLogger
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RenleraTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val scripts = RecordingWebView.scripts

    /**
     * Commands and the close/destroy sequence wait on the main looper, so tests run this before
     * looking at scripts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Android creates the provider of the app's own package at process start, on the Application. */
    private fun startProvider() = assertTrue(RenleraInitProvider().run { attachInfo(app, ProviderInfo()); onCreate() })

    private fun started(): Pair<RenleraWebView, Activity> {
        // The provider runs first, as at process start, and initSdk then works with the view it
        // made.
        startProvider()
        Renlera.initSdk(app, "ch")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return Renlera.webView!!.apply { postFromPage("""{"type":"booted"}""") } to activity
    }

    /** Waits for the report, posted on RemoteLogger's own thread, whose message starts so. */
    private fun report(message: String): JSONObject {
        // 100 polls, 50 ms apart, give the logger thread about 5 seconds.
        repeat(100) {
            // The list's own lock is held while iterating it. Only disconnected requests, whose
            // bodies are complete, are read. Of the non-empty ones, the last whose message starts
            // with the prefix is returned.
            synchronized(Https.requests) { Https.requests.filter { it.done }.map { it.body.toString() } }
                .filter { it.isNotEmpty() }.map(::JSONObject).lastOrNull { it.getString("message").startsWith(message) }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no report of $message")
    }

    @Before
    fun reset() {
        // The singleton is reset without the provider, so each test decides when a view exists.
        Renlera.initialized = false
        Renlera.commandsQueue.clear()
        // getDeclaredField throws for a name that is not declared, so renaming any of these fields
        // means changing this list.
        listOf("channelId", "context", "identity", "visitorProperties", "webView").forEach {
            Renlera::class.java.getDeclaredField(it).apply { isAccessible = true }.set(Renlera, null)
        }
        scripts.clear()
        Https.requests.clear()
        Https.fail = false
    }

    @Test
    fun providerStartsTheSdkAndQueuedCommandsFollowInitOnBoot() {
        // Called before the provider: channel and identity v0 are kept and go into the init sent
        // on boot.
        Renlera.pluginInit("early", "v0", null, null)
        startProvider()
        val view = Renlera.webView!!
        // The provider's view is built on the application context.
        assertSame(app, view.context)
        // No page has booted yet, so this command is queued, not evaluated.
        Renlera.trackEvent("queued")
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals("https://t.opinara.example/webview.html", shadowOf(view).lastLoadedUrl)
        // The page URL is loaded once an activity exists, but nothing is evaluated before boot.
        assertTrue(scripts.isEmpty())

        view.postFromPage("""{"type":"booted"}""")
        // On boot the scripts come in order: init first, then the client.internal config, then the
        // queued event.
        assertEquals(listOf("init", "client.internal", "event.track"), scripts.map { renleraArgs(it)[0] })
        assertEquals("v0", renleraArgs(scripts[0]).getJSONObject(2).getJSONObject("identity").getString("id"))

        scripts.clear()
        val hook: (Any) -> Any = { it }
        // A full init later reuses the provider's view. automaticScreenDetection makes the
        // following client config list the started activity. isDebugMode leaves console messages
        // unswallowed, so onConsoleMessage returns false below.
        Renlera.initSdk(app, "ch", null, null, InitOptions(automaticScreenDetection = true, isDebugMode = true), hashMapOf("version" to "2", "onEnd" to hook))
        assertSame(view, Renlera.webView)
        idle()
        val hooks = renleraArgs(scripts[0]).getJSONObject(2).getJSONObject("hooks")
        assertEquals("2", hooks.getString("version"))
        assertSame(hook, view.hooksRegistry[hooks.getString("onEnd")])
        assertEquals(Activity::class.java.name, renleraArgs(scripts[1]).getJSONObject(2).getJSONArray("registered_screens").getString(0))
        assertFalse(shadowOf(view).webChromeClient.onConsoleMessage(ConsoleMessage("m", "s", 1, ConsoleMessage.MessageLevel.LOG)))
    }

    @Test
    fun commandsGoOutOnceThePageIsReady() {
        val (view, _) = started()
        // Each call is paired with the argument text of the script it evaluates once the main
        // looper idles.
        val expected = listOf<Pair<() -> Unit, String>>(
            { Renlera.setIdentity("u1") } to "'identity', \"u1\", {}",
            { Renlera.resetIdentity() } to "'identity.reset'",
            { Renlera.setVisitorProperties(hashMapOf("b" to 1)) } to "'identity.properties', {\"b\":1}",
            { Renlera.assignGroup(null, "g") } to "'identity.group.assign', null, \"g\", {}",
            { Renlera.unassignGroup("t", "g") } to "'identity.group.unassign', \"t\", \"g\", {}",
            { Renlera.trackEvent("e") } to "'event.track', \"e\", {}",
            { Renlera.trackScreen("home") } to "'event.screen', \"home\", {}",
            { Renlera.closeSurvey() } to "'survey.close'",
            { Renlera.debug() } to "'debug'",
            { Renlera.debugTargeting() } to "'targeting.debug'",
        )
        for ((call, args) in expected) {
            call()
            idle()
            assertEquals("\$renlera($args)", scripts.last())
        }
        Renlera.startSurvey("s1", hooks = hashMapOf("onEnd" to { _: Any -> Unit }))
        idle()
        val survey = renleraArgs(scripts.last())
        assertTrue(view.hooksRegistry.containsKey(survey.getJSONObject(2).getJSONObject("hooks").getString("onEnd")))
        // The deprecated notification entry still starts the survey it names; s2 is the second
        // argument.
        @Suppress("DEPRECATION") Renlera.startSurveyFromNotification("s2")
        idle()
        assertEquals("s2", renleraArgs(scripts.last())[1])
    }

    @Test
    fun closeSdkSendsCloseThenDestroysAndTheNextInitBuildsANewView() {
        // Closing before any start leaves nothing queued.
        Renlera.closeSdk()
        assertTrue(Renlera.commandsQueue.isEmpty())
        val (view, _) = started()
        Renlera.closeSdk()
        // webView is cleared at once, but destroy waits for the main looper, after close has been
        // evaluated on the view.
        assertNull(Renlera.webView)
        assertFalse(shadowOf(view).wasDestroyCalled())
        idle()
        assertEquals("\$renlera('close')", scripts.last())
        assertTrue(shadowOf(view).wasDestroyCalled())
        // Destroying the view clears its sdkLoaded flag.
        assertFalse(view.sdkLoaded)
        Robolectric.buildActivity(Activity::class.java).setup()
        // A newly started activity does not take the closed view.
        assertNull(view.parent)
        Renlera.initSdk(app, "ch")
        // The next init builds a fresh view instead of the destroyed one.
        assertNotSame(view, Renlera.webView)
    }

    @Test
    fun aViewWhoseRendererIsGoneIsDestroyedAndTheNextInitBuildsANewView() {
        val (view, _) = started()
        // A crashed renderer makes the client destroy the view, and the next init replaces it.
        shadowOf(view).webViewClient.onRenderProcessGone(view, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertTrue(shadowOf(view).wasDestroyCalled())
        Renlera.initSdk(app, "ch")
        assertNotSame(view, Renlera.webView)
    }

    @Test
    fun pageMessagesHookResizeDebugLogReviewAndReportBadJson() {
        val (view, activity) = started()
        var payload: Any? = null
        view.hooksRegistry["h1"] = { p: Any -> payload = p; p }
        view.postFromPage("""{"type":"hook","hook":"h1","payload":"hi"}""")
        assertEquals("hi", payload)

        // A zero size hides the view; 100px by 50px shows it again.
        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"0px","height":"0px"}""")
        assertEquals(View.GONE, view.visibility)
        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"100px","height":"50px"}""")
        assertEquals(View.VISIBLE, view.visibility)
        // Action 0 is ACTION_DOWN. At x 150 it falls right of the 100px widget, so the view does
        // not take it.
        assertFalse(view.onTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 150f, 20f, 0)))

        // Without debug mode the client swallows console messages and returns true; webview.debug
        // turns that off.
        assertTrue(shadowOf(view).webChromeClient.onConsoleMessage(ConsoleMessage("m", "s", 1, ConsoleMessage.MessageLevel.LOG)))
        view.postFromPage("""{"type":"webview.debug"}""")
        assertFalse(shadowOf(view).webChromeClient.onConsoleMessage(ConsoleMessage("m", "s", 1, ConsoleMessage.MessageLevel.LOG)))

        view.postFromPage("""{"type":"command","error":"bad"}""")
        // Command errors are logged under the Opinara tag.
        assertTrue(ShadowLog.getLogsForTag("Opinara").any { it.msg == "bad" })

        view.postFromPage("""{"type":"widget.appstore-rating"}""")
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)

        // Unparseable text leads to an error report that quotes it.
        view.postFromPage("{oops")
        report("error while handling message: {oops")
    }

    @Test
    fun linksOpenOutsideAndOnlyTheSdkHostGetsPermissions() {
        val (view, activity) = started()
        @Suppress("DEPRECATION")
        assertFalse(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://t.opinara.example/webview.html"))
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://example.com/a"))
        assertEquals("https://example.com/a", shadowOf(activity).nextStartedActivity.dataString)

        // grant or deny runs inside onPermissionRequest, so answer is final when it returns, and
        // empty if neither ran.
        fun request(origin: String): String {
            var answer = ""
            shadowOf(view).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answer = "granted" }
                override fun deny() { answer = "denied" }
            })
            return answer
        }
        assertEquals("denied", request("https://evil.example"))
        // The other origin is denied without asking Android for any permission.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals("granted", request("https://t.opinara.example"))
        // The SDK host is granted, and the activity asks for camera, audio recording and audio
        // settings permissions together.
        assertArrayEquals(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )
    }

    @Test
    fun viewFollowsActivitiesFitsInsetsAndRestoresSoftInput() {
        startProvider()
        val view = Renlera.webView!!
        // The view joins an activity once it has started; resume is not needed.
        val first = Robolectric.buildActivity(Activity::class.java).create().start().get()
        val content = first.findViewById<FrameLayout>(android.R.id.content)
        assertSame(content, view.parent)
        // Insets dispatched to the content frame reach the view. The top margin follows the system
        // bars' 24 and the bottom margin the keyboard's 300.
        content.dispatchApplyWindowInsets(
            WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build()
        )
        val params = view.layoutParams as FrameLayout.LayoutParams
        assertEquals(24, params.topMargin)
        assertEquals(300, params.bottomMargin)

        // While a widget is shown the window switches to ADJUST_RESIZE. Hiding it with a zero size
        // brings back the activity's own ADJUST_PAN.
        first.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        view.postFromPage("""{"type":"booted"}""")
        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"10px","height":"10px"}""")
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, first.window.attributes.softInputMode)
        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"0px","height":"0px"}""")
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, first.window.attributes.softInputMode)

        // Splash: the earlier activity is destroyed after the next has started, and the view stays
        val splash = Robolectric.buildActivity(Activity::class.java).setup()
        val main = Robolectric.buildActivity(Activity::class.java).setup()
        val mainContent = main.get().findViewById<FrameLayout>(android.R.id.content)
        assertSame(mainContent, view.parent)
        // Destroying the splash after main has started leaves the view in main's content frame.
        splash.destroy()
        assertSame(mainContent, view.parent)
        // back from another activity to main, which is still tracked
        val other = Robolectric.buildActivity(Activity::class.java).setup()
        // main is restarted while still tracked, so destroying the other activity returns the view
        // to main.
        main.stop().restart()
        other.destroy()
        assertSame(mainContent, view.parent)
        // With no tracked activity left, the view has no parent.
        main.destroy()
        assertNull(view.parent)
    }

    @Test
    fun remoteLoggerPostsOnItsOwnThreadAndPlatformComesFromMetaData() {
        RemoteLogger.logError("Tag", "went wrong", IllegalStateException("boom"))
        val report = report("went wrong")
        assertEquals("error", report.getString("level"))
        assertTrue(report.getJSONObject("extra").getJSONArray("arguments").getString(0).contains("boom"))
        // The last captured request is that report, sent to the logging endpoint asserted here
        // with the sdk-android source in the query.
        assertEquals("https://logs.sdk.example/rpc/1.1/l?source=sdk-android", Https.requests.last().url.toString())
        // logAsync takes its level as the first argument, and the report carries that level.
        RemoteLogger.logAsync("warn", "Tag", "careful", null, null)
        assertEquals("warn", report("careful").getString("level"))
        // With fail set the body stream throws; logError must still return.
        Https.fail = true
        RemoteLogger.logError("Tag", "offline")

        // Without the PLATFORM meta-data there is no platform; once the meta-data is set, its
        // string is returned.
        assertNull(PackageUtils.getPlatform(app))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("app.renlera.sdk.PLATFORM", "flutter") }
        assertEquals("flutter", PackageUtils.getPlatform(app))
    }
}
