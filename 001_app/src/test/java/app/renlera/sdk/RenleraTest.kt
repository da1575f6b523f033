/*
 * Robolectric tests that drive the Renlera singleton end to end. Calls go in through its public
 * methods, and the page is played by posting messages into the shadowed web view. Results are read
 * from the scripts RecordingWebView captured, and from started intents, logs and recorded https
 * requests. Private state such as the web view and its touch area is reached by reflection.
 * Renlera is an object that outlives each test, so reset nulls its fields and clears the captured
 * scripts before every test.
 */
package app.renlera.sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.PermissionRequest
import android.widget.FrameLayout
import app.config.ErrorReporter
import app.config.InitOptions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
     * Reads Renlera's private webView field by reflection; null means no SDK view exists yet.
     */
    private fun view() = Renlera::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(Renlera) as RenleraWebView?

    private fun booted(): RenleraWebView = view()!!.apply { postFromPage("""{"type":"booted"}""") }

    @Before
    fun reset() {
        // Every declared field except the INSTANCE singleton is set to null. Each test thus starts
        // with no view, channel or pending init left from an earlier one.
        Renlera::class.java.declaredFields.filter { it.name != "INSTANCE" }.forEach { it.isAccessible = true; it.set(Renlera, null) }
        scripts.clear()
    }

    @Test
    fun initSdkLoadsPageAndSendsInitThenClientConfigOnBoot() {
        Robolectric.buildActivity(Activity::class.java).setup()
        // The version name is set after the activity exists but before initSdk. It comes back
        // later as app_version "3.1" in the client config.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "3.1"
        // The second InitOptions flag is true here, and with it the already started activity is
        // listed under registered_screens. The plain initSdk call further down sends an empty list
        // instead.
        Renlera.initSdk(app, "ch", "v1", hashMapOf("age" to 3), InitOptions(false, true))
        val view = view()!!
        assertEquals("https://t.renlera.app/webview.html", shadowOf(view).lastLoadedUrl)
        assertEquals(View.GONE, view.visibility)
        // Nothing is evaluated before the page reports booted: the view stays GONE and the init
        // waits.
        assertTrue(scripts.isEmpty())

        booted()
        assertEquals(View.VISIBLE, view.visibility)
        // The first script after boot is init with channel "ch", with the visitor id and
        // properties nested under identity.
        val init = renleraArgs(scripts[0])
        assertEquals("init", init[0])
        assertEquals("ch", init[1])
        assertEquals("v1", init.getJSONObject(2).getJSONObject("identity").getString("id"))
        assertEquals(3, init.getJSONObject(2).getJSONObject("identity").getJSONObject("properties").getInt("age"))
        // The second script is the client.internal config, which describes the app version, SDK,
        // OS and platform.
        val config = renleraArgs(scripts[1])
        assertEquals("client.internal", config[0])
        val client = config.getJSONObject(2)
        assertEquals("3.1", client.getString("app_version"))
        assertEquals("2.0.0-rc.2", client.getString("sdk_version"))
        assertEquals("35", client.getString("os"))
        assertEquals("android", client.getString("platform"))
        assertEquals(Activity::class.java.name, client.getJSONArray("registered_screens").getString(0))

        scripts.clear()
        Renlera.initSdk(app, "ch2")
        // Once the page has booted, a second initSdk goes out at once. With no visitor given, it
        // is sent as init with an empty object.
        assertEquals("\$renlera('init', \"ch2\", {})", scripts[0])
        assertEquals(0, renleraArgs(scripts[1]).getJSONObject(2).getJSONArray("registered_screens").length())
    }

    @Test
    fun pluginInitAndContextOnlyInitInEitherOrder() {
        // pluginInit alone only stores its arguments; no view exists until a context arrives.
        Renlera.pluginInit("ch", "v1", null)
        assertNull(view())
        Renlera.initSdkWithContextOnly(app)
        booted()
        // The stored channel is sent once the view created by initSdkWithContextOnly reports
        // booted.
        assertEquals("ch", renleraArgs(scripts[0])[1])

        reset()
        Renlera.initSdkWithContextOnly(app)
        booted()
        // In the reverse order the page boots with no channel known, so nothing is sent. When
        // pluginInit runs afterwards, init goes out immediately.
        assertTrue(scripts.isEmpty())
        Renlera.pluginInit("ch3", null, null)
        assertEquals("\$renlera('init', \"ch3\", {})", scripts[0])
    }

    @Test
    fun commandsAreEvaluatedWithQuotedArguments() {
        Renlera.initSdk(app, "ch")
        booted()
        val expected = listOf<Pair<() -> Unit, String>>(
            { Renlera.setIdentity("u\"1", hashMapOf("a" to 1)) } to "'identity', \"u\\\"1\", {\"a\":1}",
            { Renlera.resetIdentity() } to "'identity.reset'",
            { Renlera.setVisitorProperties(hashMapOf("b" to true)) } to "'identity.properties', {\"b\":true}",
            { Renlera.assignGroup(null, "g") } to "'identity.group.assign', null, \"g\", {}",
            { Renlera.unassignGroup("t", "g") } to "'identity.group.unassign', \"t\", \"g\", {}",
            { Renlera.trackEvent("e", hashMapOf("x" to "y")) } to "'event.track', \"e\", {\"x\":\"y\"}",
            { Renlera.trackScreen("home") } to "'event.screen', \"home\", {}",
            { Renlera.debug() } to "'debug'",
            { Renlera.debugTargeting() } to "'targeting.debug'",
        )
        // Each call is evaluated synchronously, so the last captured script is the one the call
        // just made. The expected text also shows quoting: a double quote inside the id u"1
        // arrives backslash-escaped.
        for ((call, args) in expected) {
            call()
            assertEquals("\$renlera($args)", scripts.last())
        }
        // trackScreen sends a client.internal update before event.screen. After it come
        // event.screen, debug and targeting.debug, so that config sits four from the end and lists
        // "home" as a registered screen.
        val screenConfig = renleraArgs(scripts[scripts.size - 4])
        assertEquals("client.internal", screenConfig[0])
        assertEquals("home", screenConfig.getJSONObject(2).getJSONArray("registered_screens").getString(0))

        Renlera.startSurvey("s1", hiddenFields = hashMapOf("h" to 1))
        val survey = renleraArgs(scripts.last())
        assertEquals("survey.start", survey[0])
        assertEquals("s1", survey[1])
        // With no options given, startSurvey sends allow_multiple_responses and
        // ignore_survey_status as true, and nests hidden fields under hidden_fields.
        assertTrue(survey.getJSONObject(2).getBoolean("allow_multiple_responses"))
        assertTrue(survey.getJSONObject(2).getBoolean("ignore_survey_status"))
        assertEquals(1, survey.getJSONObject(2).getJSONObject("hidden_fields").getInt("h"))
        val count = scripts.size
        @Suppress("DEPRECATION") Renlera.startSurveyFromNotification(null)
        // A null survey id sends nothing, so the script count is unchanged.
        assertEquals(count, scripts.size)
        @Suppress("DEPRECATION") Renlera.startSurveyFromNotification("s2")
        assertEquals("s2", renleraArgs(scripts.last())[1])
    }

    @Test
    fun commandsAreDroppedBeforeInitAndAfterClose() {
        Renlera.trackEvent("early")
        // A command made before any init is dropped, not queued.
        assertTrue(scripts.isEmpty())
        Renlera.initSdk(app, "ch")
        val view = booted()
        Renlera.closeSdk()
        assertEquals("\$renlera('close')", scripts.last())
        // closeSdk evaluates close and destroys the web view within the same call.
        assertTrue(shadowOf(view).wasDestroyCalled())
        val count = scripts.size
        Renlera.trackEvent("late")
        // After close, commands are dropped again.
        assertEquals(count, scripts.size)
    }

    @Test
    fun pageMessagesResizeLogAndAskForReview() {
        Renlera.initSdk(app, "ch")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = booted()
        // Resizes to 100 by 50 pixels at the top left, with 10 pixels of left padding; the view
        // stays visible.
        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"100px","height":"50px","padding":{"left":10}}""")
        assertEquals(View.VISIBLE, view.visibility)
        // Both touches are outside the touch area and are not consumed: x=5 falls in the padding,
        // and x=150 is past the width.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 20f, 0)))
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150f, 20f, 0)))
        // The touch area runs from the left padding to the width: left 10, top 0, right 100,
        // bottom 50.
        assertEquals(Rect(10, 0, 100, 50), RenleraWebView::class.java.getDeclaredField("touchArea").apply { isAccessible = true }.get(view))
        view.postFromPage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"0px","height":"0px"}""")
        // A size of zero hides the view again.
        assertEquals(View.GONE, view.visibility)

        // Both the response and the error of a command message are written to the log under the
        // tag Renlera.
        view.postFromPage("""{"type":"command","response":"done","error":"bad"}""")
        val logs = ShadowLog.getLogsForTag("Renlera").map { it.msg }
        assertTrue(logs.containsAll(listOf("done", "bad")))

        // A rating request opens the store page for the app's own package, started from the
        // current activity.
        view.postFromPage("""{"type":"widget.appstore-rating"}""")
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)

        Https.requests.clear()
        view.postFromPage("not json")
        // A message that is not JSON does not throw out of postMessage. It is reported over https
        // with a message starting "error while handling message".
        assertTrue(JSONObject(Https.requests.single().body.toString()).getString("message").startsWith("error while handling message"))
    }

    @Test
    fun linksOffThePageOpenOutsideAndOnlyTheSdkHostGetsPermissions() {
        Renlera.initSdk(app, "ch")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = view()!!
        val client = shadowOf(view).webViewClient
        // The SDK's own page is not overridden, so it keeps loading inside the view.
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(view, "https://t.renlera.app/webview.html"))
        // Any other URL is handed to the system as an ACTION_VIEW intent started from the current
        // activity, and the view does not load it.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/offer"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/offer", opened.dataString)

        var granted: Array<String>? = null
        fun ask(origin: String) = shadowOf(view).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { granted = emptyArray() }
        })
        ask("https://t.renlera.app")
        // The SDK host is granted exactly the resources it asked for.
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted!!.single())
        ask("https://evil.example")
        // Any other origin is denied; the stub's deny() records an empty array.
        assertEquals(0, granted!!.size)

        // a link that no installed app opens
        shadowOf(app).checkActivities(true)
        // With activity checks on, an intent that nothing resolves cannot be started. The override
        // still returns true and does not throw.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "foo://bar"))
    }

    @Test
    fun viewFollowsStartedActivitiesAndLeavesDestroyedOnes() {
        Renlera.initSdk(app, "ch")
        val view = view()!!
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        // The view hangs in the content frame of the activity that was set up last.
        assertSame(first.get().findViewById<FrameLayout>(android.R.id.content), view.parent)
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(second.get().findViewById<FrameLayout>(android.R.id.content), view.parent)
        // back to the first activity, which is still tracked
        first.stop().restart()
        // Destroying the second activity while the first is back in front moves the view to the
        // first.
        second.destroy()
        assertSame(first.get().findViewById<FrameLayout>(android.R.id.content), view.parent)
        first.destroy()
        // With no tracked activity left, the view is detached.
        assertNull(view.parent)
    }

    @Test
    fun errorReportIsPostedAndNeverThrows() {
        Https.fail = false
        Https.requests.clear()
        val zone = TimeZone.getDefault()
        // A zone five hours off UTC makes the timestamp check below fail unless the report writes
        // UTC time. The default zone is restored right after the call.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        ErrorReporter.reportError("Tag", "went wrong", IllegalStateException("boom"))
        TimeZone.setDefault(zone)
        val request = Https.requests.single()
        // The response code has already been read by the time reportError returns.
        assertTrue(request.answered)
        assertEquals("https://rpc.renlera.app/rpc/1.1/l?source=sdk-android", request.url.toString())
        assertEquals("POST", request.requestMethod)
        val report = JSONObject(request.body.toString())
        assertEquals("went wrong", report.getString("message"))
        assertEquals("Tag", report.getString("logger"))
        assertTrue(report.getJSONObject("extra").getJSONArray("arguments").getString(0).contains("boom"))
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The timestamp, parsed as UTC, must lie within one minute of now.
        assertTrue(Math.abs(format.parse(report.getString("timestamp"))!!.time - System.currentTimeMillis()) < 60_000)

        Https.fail = true
        // With writes failing, reportError must absorb the IOException; the test passes only if
        // nothing escapes.
        ErrorReporter.reportError("Tag", "offline")
        Https.fail = false
    }

    @Test
    fun initOptionsEqualityFollowsBothFlags() {
        // Equality and hash depend on both flags.
        assertEquals(InitOptions(true, false), InitOptions(true, false))
        assertEquals(InitOptions(true, false).hashCode(), InitOptions(true, false).hashCode())
        assertNotEquals(InitOptions(true, false), InitOptions(false, true))
        assertNotEquals(InitOptions(true, true), InitOptions(true, false))
        // The no-argument constructor gives both flags false, and so does the one-Int constructor
        // with 3.
        assertEquals(InitOptions(false, false), InitOptions())
        assertEquals(InitOptions(false, false), InitOptions(3))
        // Pins the exact hash of the all-true options.
        assertEquals(32, InitOptions(true, true).hashCode())
    }
}
