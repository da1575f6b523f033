/*
 * Robolectric tests that drive the Renlera singleton through its public calls. They play the page
 * with postFromPage and check the evaluated scripts, the view's visibility and parent, started
 * intents and captured https requests. reset runs before each test and nulls every field of the
 * singleton and clears the script list. The view stays hidden until the page posts its booted
 * message, which booted() supplies.
 */
package app.renlera.sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import app.renlera.internal.ErrorReporter
import app.renlera.internal.InitOptions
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
import java.text.SimpleDateFormat
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RenleraTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val scripts = RecordingWebView.scripts

    /**
     * Needs an earlier init to have created the view; posting booted shows the view and lets a
     * pending init go out.
     */
    private fun booted(): RenleraWebView = Renlera.webView!!.apply { postFromPage("""{"type":"booted"}""") }

    @Before
    fun reset() {
        // Every field except INSTANCE, which holds the object itself, is set to null, so no state
        // carries from one test to the next. One test also calls this midway to start over.
        Renlera::class.java.declaredFields.filter { it.name != "INSTANCE" }.forEach { it.isAccessible = true; it.set(Renlera, null) }
        scripts.clear()
    }

    @Test
    fun initSdkSendsInitWithHooksThenClientConfigOnBoot() {
        // This activity is what the registered_screens list checked below is expected to name.
        Robolectric.buildActivity(Activity::class.java).setup()
        // The version set here is what the client config later reports as app_version.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "5.0"
        val hook: (Any) -> Any = { it }
        // In the hooks map, "version" passes through as a value. A function such as onEnd reaches
        // the page only as an id that maps back to it in hooksRegistry.
        Renlera.initSdk(app, "ch", "v1", null, InitOptions(registerScreens = true), hashMapOf("version" to "3", "onEnd" to hook))
        val view = Renlera.webView!!
        assertEquals("https://t.renlera.app/webview.html", shadowOf(view).lastLoadedUrl)
        assertEquals(View.GONE, view.visibility)
        booted()
        assertEquals(View.VISIBLE, view.visibility)
        // scripts[0] is the init call with channel and options; scripts[1] is the client config
        // that follows it.
        val init = renleraArgs(scripts[0])
        assertEquals("ch", init[1])
        assertEquals("v1", init.getJSONObject(2).getJSONObject("identity").getString("id"))
        val hooks = init.getJSONObject(2).getJSONObject("hooks")
        assertEquals("3", hooks.getString("version"))
        assertSame(hook, view.hooksRegistry[hooks.getString("onEnd")])
        val client = renleraArgs(scripts[1]).getJSONObject(2)
        assertEquals("5.0", client.getString("app_version"))
        assertEquals("2.0.2", client.getString("sdk_version"))
        assertEquals("android", client.getString("platform"))
        assertEquals(Activity::class.java.name, client.getJSONArray("registered_screens").getString(0))

        scripts.clear()
        // The page has already booted, so this second init goes out at once, with empty options
        // because nothing else is given.
        Renlera.initSdk(app, "ch2")
        assertEquals("\$renlera('init', \"ch2\", {})", scripts[0])
        // Without registerScreens the client config lists no screens.
        assertEquals(0, renleraArgs(scripts[1]).getJSONObject(2).getJSONArray("registered_screens").length())
    }

    @Test
    fun pluginInitAndContextOnlyInitInEitherOrder() {
        // With no context yet there is no view. The channel is kept and sent once a context-only
        // init creates the view and the page boots.
        Renlera.pluginInit("ch", "v1", null, null)
        assertNull(Renlera.webView)
        Renlera.initSdkWithContextOnly(app)
        booted()
        assertEquals("ch", renleraArgs(scripts[0])[1])

        // Opposite order: a context with no channel boots without evaluating anything.
        reset()
        Renlera.initSdkWithContextOnly(app)
        booted()
        assertTrue(scripts.isEmpty())
        // The page is already up, so the channel goes out at once.
        Renlera.pluginInit("ch3", null, null, null)
        assertEquals("\$renlera('init', \"ch3\", {})", scripts[0])
        val earlier = Renlera.webView!!
        // A second context-only init replaces the view and destroys the earlier one.
        Renlera.initSdkWithContextOnly(app)
        assertTrue(shadowOf(earlier).wasDestroyCalled())
    }

    @Test
    fun commandsAreEvaluatedWithQuotedArguments() {
        Renlera.initSdk(app, "ch")
        val view = booted()
        // Each SDK call is paired with the argument text of the last script it evaluates. Strings
        // and maps are JSON-encoded, null stays null, and omitted properties become {}.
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
            call()
            assertEquals("\$renlera($args)", scripts.last())
        }
        // trackScreen sends an updated client config before its event.screen. Counting back from
        // the end gives targeting.debug, debug, event.screen, then that config at size minus 4,
        // whose registered_screens now holds "home".
        assertEquals("home", renleraArgs(scripts[scripts.size - 4]).getJSONObject(2).getJSONArray("registered_screens").getString(0))

        var payload: Any? = null
        Renlera.startSurvey("s1", hooks = hashMapOf("onEnd" to { p: Any -> payload = p; p }))
        // The hook reaches the page as a generated id. A hook message with that id and payload 7
        // must call the original function with 7.
        val hookId = renleraArgs(scripts.last()).getJSONObject(2).getJSONObject("hooks").getString("onEnd")
        view.postFromPage("""{"type":"hook","hook":"$hookId","payload":7}""")
        assertEquals(7, payload)
        val count = scripts.size
        // With a null survey id nothing is evaluated.
        @Suppress("DEPRECATION") Renlera.startSurveyFromNotification(null)
        assertEquals(count, scripts.size)
    }

    @Test
    fun commandsAreDroppedBeforeInitAndAfterClose() {
        // Before any init there is no view, and the command leaves no script.
        Renlera.trackEvent("early")
        assertTrue(scripts.isEmpty())
        Renlera.initSdk(app, "ch")
        val view = booted()
        // closeSdk evaluates close and then destroys the view; commands after that are not
        // evaluated.
        Renlera.closeSdk()
        assertEquals("\$renlera('close')", scripts.last())
        assertTrue(shadowOf(view).wasDestroyCalled())
        val count = scripts.size
        Renlera.trackEvent("late")
        assertEquals(count, scripts.size)
    }

    @Test
    fun pageMessagesAreTakenOnlyFromTheSdkOrigin() {
        Renlera.initSdk(app, "ch")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = Renlera.webView!!
        // Plain http on the SDK host is not the SDK origin, so booted is ignored and the view
        // stays hidden.
        view.loadUrl("http://t.renlera.app/webview.html")
        view.postFromPage("""{"type":"booted"}""")
        assertEquals(View.GONE, view.visibility)
        // A host that merely begins with the SDK's domain name is ignored as well.
        view.loadUrl("https://renlera.app.evil.example/webview.html")
        view.postFromPage("""{"type":"booted"}""")
        assertEquals(View.GONE, view.visibility)
        view.loadUrl("https://t.renlera.app/webview.html")
        booted()
        assertEquals(View.VISIBLE, view.visibility)

        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"100px","height":"50px","padding":{"left":10}}""")
        // Top-left at 100px by 50px with 10px left padding gives left 10, top 0, right 100, bottom
        // 50. This is read from the private widgetRect by reflection.
        assertEquals(Rect(10, 0, 100, 50), RenleraWebView::class.java.getDeclaredField("widgetRect").apply { isAccessible = true }.get(view))
        // A touch at x 150 lies right of 100, outside the widget, so onTouchEvent returns false.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150f, 20f, 0)))
        // A zero size hides the view.
        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"0px","height":"0px"}""")
        assertEquals(View.GONE, view.visibility)

        view.postFromPage("""{"type":"command","response":"done"}""")
        // A command response from the page is logged under the Renlera tag.
        assertTrue(ShadowLog.getLogsForTag("Renlera").any { it.msg == "done" })

        view.postFromPage("""{"type":"widget.appstore-rating"}""")
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)

        Https.requests.clear()
        view.hooksRegistry["h"] = { p: Any -> p }
        // Text that is not JSON, and a hook message with no payload, each lead to one https error
        // report, so two requests are expected.
        view.postFromPage("not json")
        view.postFromPage("""{"type":"hook","hook":"h"}""")
        assertEquals(2, Https.requests.size)
    }

    @Test
    fun linksOffThePageOpenOutside() {
        Renlera.initSdk(app, "ch")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = Renlera.webView!!
        val client = shadowOf(view).webViewClient
        // The SDK page itself stays in the view.
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(view, "https://t.renlera.app/webview.html"))
        // Any other URL is kept out of the view and opened with ACTION_VIEW from the current
        // activity.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/offer"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/offer", opened.dataString)

        // a link that no installed app opens
        shadowOf(app).checkActivities(true)
        // With activity checking on, Robolectric throws when no activity resolves an intent. The
        // client must still answer true without that escaping.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "foo://bar"))
    }

    @Test
    fun viewMovesToEachStartedActivityAndLeavesOnDestroy() {
        Renlera.initSdk(app, "ch")
        val view = Renlera.webView!!
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(first.get().findViewById<FrameLayout>(android.R.id.content), view.parent)
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(second.get().findViewById<FrameLayout>(android.R.id.content), view.parent)
        // back to the first activity, which is still tracked
        first.stop().restart()
        second.destroy()
        // The first activity was restarted while still tracked, so destroying the second puts the
        // view back in the first's content frame.
        assertSame(first.get().findViewById<FrameLayout>(android.R.id.content), view.parent)
        // Destroying the last tracked activity leaves the view with no parent.
        first.destroy()
        assertNull(view.parent)
    }

    @Test
    fun errorReportIsPostedInUtcAndNeverThrows() {
        Https.fail = false
        Https.requests.clear()
        val zone = TimeZone.getDefault()
        // Running in GMT+05:00 shows the timestamp is written in UTC. A local time would parse
        // five hours, 18,000,000 ms, from now, far outside the 60,000 ms window below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        ErrorReporter.reportError("Tag", "went wrong", IllegalStateException("boom"))
        // Restored right away: the request is opened before reportError returns, as single() below
        // relies on.
        TimeZone.setDefault(zone)
        val request = Https.requests.single()
        // answered shows the status code was read, so the exchange ran to its end.
        assertTrue(request.answered)
        assertEquals("POST", request.requestMethod)
        val report = JSONObject(request.body.toString())
        assertEquals("went wrong", report.getString("message"))
        assertTrue(report.getJSONObject("extra").getJSONArray("arguments").getString(0).contains("boom"))
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        assertTrue(Math.abs(format.parse(report.getString("timestamp"))!!.time - System.currentTimeMillis()) < 60_000)

        // With fail set the body stream throws; the test passes only if reportError absorbs that.
        Https.fail = true
        ErrorReporter.reportError("Tag", "offline", null)
        Https.fail = false
    }
}
