/*
 * Robolectric tests of the Renlera singleton started the way Android starts it: the init provider
 * runs first, then an activity appears. Commands are posted to the main looper, so tests call
 * idle() before reading the scripts RecordingWebView captured. The page is played by posting
 * messages into the view. Hooks, soft-input mode, touch bounds, debug overlay, intents, logs and
 * https reports are checked on the same view. reset nulls Renlera's fields and clears the scripts
 * before each test, because the object outlives the test.
 */
package app.renlera.sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.widget.FrameLayout
import app.support.report
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RenleraTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val scripts = RecordingWebView.scripts

    /**
     * Runs every task queued on the main looper, which is where commands are evaluated.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads a private RenleraWebView field by reflection; the cast to T is unchecked.
     */
    private fun <T> field(view: RenleraWebView, name: String) =
        RenleraWebView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view) as T

    /**
     * Creates the provider as Android does at process start for a provider of the app's own
     * package: attached to the Application itself (Robolectric's setupContentProvider attaches it to
     * the Application's base context instead).
     */
    private fun startProvider() = assertTrue(RenleraInitProvider().run { attachInfo(app, ProviderInfo()); context === app })

    /** Starts the SDK as Android does, with an activity on screen. */
    private fun started(): Pair<RenleraWebView, Activity> {
        startProvider()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Returns the view the provider created, together with the activity it is now attached to.
        return Renlera.webView!! to activity
    }

    @Before
    fun reset() {
        // Every declared field except the INSTANCE singleton is set to null, so no view, channel
        // or pending init carries over.
        Renlera::class.java.declaredFields.filter { it.name != "INSTANCE" }.forEach { it.isAccessible = true; it.set(Renlera, null) }
        scripts.clear()
    }

    @Test
    fun providerStartsTheSdkAndInitGoesOutOnBoot() {
        startProvider()
        val view = Renlera.webView!!
        // The provider builds the view on the Application context itself.
        assertSame(app, view.context)
        // No page is loaded until an activity has started.
        assertNull(shadowOf(view).lastLoadedUrl)
        Robolectric.buildActivity(Activity::class.java).setup()
        // Setting up the first activity makes the view load the SDK page.
        assertEquals("https://t.renlera.app/webview.html", shadowOf(view).lastLoadedUrl)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "4.2"

        var hookPayload: Any? = null
        val onDone: (Any) -> Any = { hookPayload = it; it }
        // The hooks map mixes a plain value with a function; only the function should be replaced
        // by a key.
        Renlera.initSdk(app, "ch", "v1", null, InitOptions(automaticScreenDetection = true), hashMapOf("version" to "1", "onDone" to onDone))
        view.postFromPage("""{"type":"booted"}""")
        val init = renleraArgs(scripts[0])
        assertEquals("ch", init[1])
        assertEquals("v1", init.getJSONObject(2).getJSONObject("identity").getString("id"))
        val hooks = init.getJSONObject(2).getJSONObject("hooks")
        assertEquals("1", hooks.getString("version"))
        // In the hooks object sent with init, the function stands as a key, and that key maps back
        // to the same function in the view's registry.
        assertSame(onDone, view.hooksRegistry[hooks.getString("onDone")])
        // The plain "version" value is sent as is and is not registered, so the registry holds
        // only the one function.
        assertEquals(1, view.hooksRegistry.size)
        val client = renleraArgs(scripts[1]).getJSONObject(2)
        assertEquals("4.2", client.getString("app_version"))
        assertEquals("android", client.getString("platform"))
        assertEquals(Activity::class.java.name, client.getJSONArray("registered_screens").getString(0))

        view.postFromPage("""{"type":"hook","hook":"${hooks.getString("onDone")}","payload":{"ok":true}}""")
        // A hook message carrying that key calls the function with the payload parsed as a
        // JSONObject.
        assertTrue((hookPayload as JSONObject).getBoolean("ok"))
    }

    @Test
    fun pluginInitBeforeTheProviderIsReplayed() {
        // pluginInit made before the provider exists is stored and replayed once the page boots.
        Renlera.pluginInit("early", "v0", null, null)
        val (view, _) = started()
        view.postFromPage("""{"type":"booted"}""")
        val init = renleraArgs(scripts[0])
        assertEquals("early", init[1])
        assertEquals("v0", init.getJSONObject(2).getJSONObject("identity").getString("id"))
    }

    @Test
    fun commandsAreEvaluatedOnTheMainThread() {
        val (view, _) = started()
        Renlera.initSdk(app, "ch")
        view.postFromPage("""{"type":"booted"}""")
        val expected = listOf<Pair<() -> Unit, String>>(
            { Renlera.setIdentity("u1", hashMapOf("a" to 1)) } to "'identity', \"u1\", {\"a\":1}",
            { Renlera.resetIdentity() } to "'identity.reset'",
            { Renlera.setVisitorProperties(hashMapOf("b" to true)) } to "'identity.properties', {\"b\":true}",
            { Renlera.assignGroup(null, "g") } to "'identity.group.assign', null, \"g\", {}",
            { Renlera.unassignGroup("t", "g") } to "'identity.group.unassign', \"t\", \"g\", {}",
            { Renlera.trackEvent("e") } to "'event.track', \"e\", {}",
            { Renlera.trackScreen("home") } to "'event.screen', \"home\", {}",
            { Renlera.debug() } to "'debug'",
            { Renlera.debugTargeting() } to "'targeting.debug'",
        )
        for ((call, args) in expected) {
            val count = scripts.size
            call()
            // Nothing is evaluated during the call itself; the command is only posted to the main
            // thread.
            assertEquals(count, scripts.size)
            idle()
            // After idling, the posted command is the last captured script.
            assertEquals("\$renlera($args)", scripts.last())
        }
        // trackScreen is followed by event.screen, debug and targeting.debug. The client.internal
        // update it sent first therefore sits four from the end, listing "home".
        assertEquals("home", renleraArgs(scripts[scripts.size - 4]).getJSONObject(2).getJSONArray("registered_screens").getString(0))

        Renlera.startSurvey("s1", hooks = hashMapOf("onEnd" to { _: Any -> Unit }))
        idle()
        val survey = renleraArgs(scripts.last())
        assertEquals("s1", survey[1])
        // The survey's onEnd function is sent as a key that is registered in the view's hooks
        // registry.
        assertTrue(view.hooksRegistry.containsKey(survey.getJSONObject(2).getJSONObject("hooks").getString("onEnd")))
        val count = scripts.size
        @Suppress("DEPRECATION") Renlera.startSurveyFromNotification(null)
        idle()
        // A null survey id sends nothing, even after idling.
        assertEquals(count, scripts.size)
    }

    @Test
    fun commandsAreDroppedBeforeInitAndAfterClose() {
        // A command before any init is dropped, not queued.
        Renlera.trackEvent("early")
        val (view, _) = started()
        idle()
        // No init was made, so the started view evaluates nothing.
        assertTrue(scripts.isEmpty())
        Renlera.closeSdk()
        // closeSdk defers its work: the view is not destroyed during the call.
        assertFalse(shadowOf(view).wasDestroyCalled())
        idle()
        assertEquals("\$renlera('close')", scripts.single())
        // After idling, close is the one script evaluated and the view has been destroyed.
        assertTrue(shadowOf(view).wasDestroyCalled())
        Renlera.trackEvent("late")
        idle()
        // Commands after close are dropped, leaving the single close script.
        assertEquals(1, scripts.size)
    }

    @Test
    fun pageMessagesResizeDebugLogReviewAndReportBadJson() {
        val (view, activity) = started()
        // A pan mode is set first so the switch to resize on boot, and the restore on hide, can
        // both be seen.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        view.postFromPage("""{"type":"booted"}""")
        assertEquals(View.VISIBLE, view.visibility)
        // While the view is shown, the window's soft input mode is switched to resize.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, activity.window.attributes.softInputMode)

        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"100px","height":"50px","padding":{"left":10}}""")
        // The bounds run from the left padding to the width: left 10, top 0, right 100, bottom 50.
        assertEquals(Rect(10, 0, 100, 50), field<Rect>(view, "bounds"))
        // A touch at x=150 is past the right edge of 100 and is not consumed.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150f, 20f, 0)))
        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"0px","height":"0px"}""")
        assertEquals(View.GONE, view.visibility)
        // Hiding the view restores the soft input mode the window had before.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.window.attributes.softInputMode)

        // a frame from another origin is not heard
        view.loadUrl("https://evil.example/x.html")
        // With the view on a page from another origin, the debug message is ignored.
        view.postFromPage("""{"type":"webview.debug"}""")
        assertFalse(field<Boolean>(view, "debugOverlay"))
        view.loadUrl("https://t.renlera.app/webview.html")
        view.postFromPage("""{"type":"webview.debug"}""")
        // Back on the SDK page, each webview.debug message flips the overlay flag: first on, then
        // off again.
        assertTrue(field<Boolean>(view, "debugOverlay"))
        view.postFromPage("""{"type":"webview.debug"}""")
        assertFalse(field<Boolean>(view, "debugOverlay"))

        view.postFromPage("""{"type":"command","response":"done"}""")
        // The response of a command message is written to the log under the tag Renlera.
        assertTrue(ShadowLog.getLogsForTag("Renlera").any { it.msg == "done" })

        view.postFromPage("""{"type":"widget.appstore-rating"}""")
        // A rating request starts the store page for the app's own package from the current
        // activity.
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)

        Https.requests.clear()
        view.postFromPage("not json")
        // Input that is not JSON is reported over https with a message starting "error while
        // handling message", instead of being thrown.
        assertTrue(JSONObject(Https.requests.single().body.toString()).getString("message").startsWith("error while handling message"))
    }

    @Test
    fun linksOffThePageOpenOutsideAndOnlyTheSdkHostGetsPermissions() {
        val (view, activity) = started()
        val client = shadowOf(view).webViewClient
        // The SDK page itself is not overridden and keeps loading in the view.
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(view, "https://t.renlera.app/webview.html"))
        // Any other URL goes to the system as an ACTION_VIEW intent from the current activity and
        // is not loaded in the view.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/offer"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/offer", opened.dataString)

        var granted: Array<String>? = null
        fun ask(origin: String) = shadowOf(view).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { granted = emptyArray() }
        })
        ask("https://t.renlera.app")
        // The SDK host is granted exactly what it asked for.
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted!!.single())
        ask("https://evil.example")
        // Other origins are denied; the stub's deny() stores an empty array.
        assertEquals(0, granted!!.size)

        // a link that no installed app opens
        shadowOf(app).checkActivities(true)
        // With activity checks on, an intent that nothing resolves cannot be started. The override
        // still returns true and does not throw.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "foo://bar"))
    }

    @Test
    fun viewMovesToEachStartedActivityAndLeavesOnDestroy() {
        val (view, first) = started()
        assertSame(first.findViewById<FrameLayout>(android.R.id.content), view.parent)
        // Splash: the earlier activity is destroyed after the next has started, and the view stays
        val splash = Robolectric.buildActivity(Activity::class.java).setup()
        // The view follows the most recently set up activity.
        val main = Robolectric.buildActivity(Activity::class.java).setup()
        val content = main.get().findViewById<FrameLayout>(android.R.id.content)
        assertSame(content, view.parent)
        splash.destroy()
        // Destroying an activity that is no longer the current one leaves the view where it is.
        assertSame(content, view.parent)
        // back from another activity to main, which is still tracked
        val other = Robolectric.buildActivity(Activity::class.java).setup()
        // main comes back to the front, and destroying other then leaves the view on main.
        main.stop().restart()
        other.destroy()
        assertSame(content, view.parent)
        main.destroy()
        // With no tracked activity left, the view is detached.
        assertNull(view.parent)
    }

    @Test
    fun reportPostsStackAndDataAndNeverThrows() {
        Https.fail = false
        Https.requests.clear()
        // The extra argument 12 travels after the throwable text.
        report("Tag", "went wrong", IllegalStateException("boom"), 12)
        val request = Https.requests.single()
        assertTrue(request.answered)
        assertEquals("POST", request.requestMethod)
        val report = JSONObject(request.body.toString())
        assertEquals("Tag", report.getString("logger"))
        val arguments = report.getJSONObject("extra").getJSONArray("arguments")
        assertTrue(arguments.getString(0).contains("boom"))
        // The throwable's text comes first in arguments, and the extra value follows as the string
        // "12".
        assertEquals("12", arguments.getString(1))

        Https.fail = true
        // With writes failing, report must absorb the IOException; the test passes only if nothing
        // escapes.
        report("Tag", "offline")
        Https.fail = false
    }
}
