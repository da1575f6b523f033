/*
 * Hosts a transparent, full-screen WebView that loads the platform's web page and lays it over
 * whichever activity is currently shown, with messages going both ways between the page and native
 * code. The constructor configures settings, installs URL, crash, permission and console handlers,
 * registers for activity lifecycle events and exposes a postMessage bridge. Page messages are
 * moved to the UI thread and dispatched by handleMessage, which shows or hides the view, sizes the
 * visible widget area, runs registered hooks or starts a store review. Native code calls into the
 * page through sendCommand, which only goes through after a "booted" message has set sdkLoaded.
 * Touches reach the page only inside placementRect, and the view's margins follow the system bars
 * and keyboard.
 */
package app.renlera.sdk

import app.renlera.sdk2.PackageInfoReader
import app.renlera.sdk2.RemoteLogger
import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance moves between activities: it is a child of at most one activity's content frame at
 * a time, and each started or resumed activity takes it over.
 */
@SuppressLint("SetJavaScriptEnabled")
class RenleraWebView internal constructor(context: Context) :
    WebView(context),
    Application.ActivityLifecycleCallbacks {
    /**
     * Visible widget area in this view's pixel coordinates, set by resizeFrame and cleared by
     * hideWebView; while it is null and the overlay is off, onTouchEvent lets every touch fall
     * through to the views below.
     */
    private var placementRect: Rect? = null
    /**
     * Activities seen started or resumed, held weakly so a finished activity that is collected
     * drops out; firstOrNull picks whichever one the weak map yields first, and every user of it
     * does nothing when the set is empty.
     */
    private val activities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    /**
     * Callbacks the page can run by name through a "hook" message; each value must be a
     * one-argument function, since runHook casts it to (Any) -> Any and any other type fails
     * there.
     */
    var hooksRegistry: HashMap<String, Any> = hashMapOf()
    private var debugMode: Boolean = false
    /**
     * Called on the UI thread once the page reports "booted", after sdkLoaded is already true.
     */
    var onSdkLoaded: (() -> Unit)? = null
    /**
     * Gates evaluateCommand: commands sent before the page boots are logged as errors and dropped,
     * not queued; destroy resets it.
     */
    var sdkLoaded: Boolean = false
    /**
     * While true, hideWebView keeps the view shown and onTouchEvent swallows every touch.
     */
    private var overlayEnabled: Boolean = false
    /**
     * Flips on each touch while the overlay is on, so the view lookup runs on every other event:
     * the first event looks up and sets it, the next only clears it.
     */
    private var overlayTouchConsumed: Boolean = false

    init {
        // Lifecycle callbacks are how the view finds an activity to attach to; they stay
        // registered until destroy unregisters them.
        val application = context.applicationContext as Application
        application.registerActivityLifecycleCallbacks(this)

        scrollBarSize = 0
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        fitsSystemWindows = false

        // Custom user agent carrying the SDK version.
        settings.userAgentString = "Renlera android 2.0.37"

        // Enable JavaScript
        settings.javaScriptEnabled = true

        // Enable DOM storage
        settings.domStorageEnabled = true

        // Enable file and content access
        settings.allowFileAccess = true
        settings.allowContentAccess = true

        // Enable images
        settings.loadsImagesAutomatically = true

        // Allow media playback without a user gesture
        settings.mediaPlaybackRequiresUserGesture = false

        // Disable zooming capabilities
        settings.setSupportZoom(false)

        // Fit the page to the viewport
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true

        // Disable in-page zoom controls
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setNeedInitialFocus(false)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Disable Safe Browsing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.safeBrowsingEnabled = false
        }
        // Allow mixed content and third-party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }

        // Read once here; loadPlatformPage adds it as the platform query parameter, and null loads
        // the page without one.
        val platform = PackageInfoReader.getPlatform(context)

        // Gives the view zero-size bounds until a parent lays it out.
        layout(0, 0, 0, 0)

        // Fill the parent
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Transparent so that, outside the drawn widget, the activity underneath stays visible
        // through the full-screen view.
        setBackgroundColor(Color.TRANSPARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With waivedWhenNotVisible false, the renderer keeps important priority even while
            // the view is GONE between widgets.
            setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        }
        webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Both overloads route into handleUri; returning true stops the WebView from
                // loading the URL itself.
                return this.handleUri(Uri.parse(url))
            }

            @RequiresApi(api = Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return this.handleUri(request.url)
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                // Cleared first because, with the overlay on, hideWebView would show the view
                // instead of hiding it.
                overlayEnabled = false
                hideWebView()
                RemoteLogger.logError("Webview", "webview renderer gone")
                // A view whose renderer is gone can't be used again: the next initSdk builds a new one
                if (Renlera.webView === this@RenleraWebView) Renlera.webView = null
                destroy()
                return true // return true since we handle the crash
            }

            fun handleUri(uri: Uri): Boolean {
                // Check if destination URL is not our webview, load as a new activity if that's the case
                if (!isPlatformHost(uri) || !uri.path.orEmpty().contains("webview.html")) {
                    // Any other link goes to the first tracked activity as an ACTION_VIEW intent;
                    // with no tracked activity, or no app to open it, the link is dropped, since
                    // true is still returned.
                    activities.firstOrNull()?.let {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        try {
                            it.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // no installed app opens this link
                        }
                    }
                    return true
                }

                // We will let the webview follow here
                return false
            }
        }
        webChromeClient = object : WebChromeClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onPermissionRequest(request: PermissionRequest) {
                // Only origins isPlatformHost accepts get past this point; any other origin, or a
                // null one, is denied at once.
                if (!isPlatformHost(request.origin)) {
                    request.deny()
                    return
                }
                val permissions = arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                )
                activities.firstOrNull()?.let { activity ->
                    for (permission in permissions) {
                        val permissionCheck = ActivityCompat.checkSelfPermission(activity, permission)
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            val requestCode = 1
                            ActivityCompat.requestPermissions(activity, permissions, requestCode)
                        }
                    }
                }
                request.grant(request.resources)
            }

            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                // Returning true marks the message handled and suppresses the default logcat
                // output, so page console messages reach logcat only in debug mode.
                return !debugMode
            }
        }
        // Starts hidden until the page boots or sizes a widget.
        hideWebView()

        if (debugMode) {
            applyDebugSettings()
        }

        // attach interface
        addJavascriptInterface(
            object : Any() {
                @JavascriptInterface
                fun postMessage(message: String) {
                    // Bridge methods run on a WebView background thread, so the message is posted
                    // to the UI thread before it touches views or state.
                    post {
                        handleMessage(message)
                    }
                }
            },
            "webviewSdk",
        )

        // then load the webview page
        post { loadPlatformPage(platform, this) }
    }

    fun sendCommand(cmd: List<Any>) {
        // Posted to the UI thread, so sdkLoaded is checked when the command runs, not when it is
        // sent.
        post { evaluateCommand(this, cmd) }
    }

    /**
     * Stores the flag, then shows the view, switches remote debugging of WebView contents on or
     * off for the whole process, and invalidates so onDraw adds or removes the outline.
     */
    fun setDebugMode(isDebugMode: Boolean) {
        debugMode = isDebugMode
        if (debugMode) {
            showWebView(false)
        }
        WebView.setWebContentsDebuggingEnabled(debugMode)
        invalidate()
    }

    /**
     * Resets sdkLoaded so commands already posted are logged and dropped, and unregisters the
     * lifecycle callbacks so the Application stops holding this view.
     */
    override fun destroy() {
        sdkLoaded = false
        (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(this)
        super.destroy()
    }

    // A tracked activity that shows again, when the user comes back to it, takes the view back:
    // attachToActivity leaves the view where it is when it is already there.
    override fun onActivityStarted(activity: Activity) {
        activities.add(activity)
        attachToActivity(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only a tracked activity's frame is touched; the elvis logs only when the content frame
        // is missing, since removeView returns Unit.
        if (activities.remove(activity)) {
            activity.window.decorView
                .findViewById<FrameLayout>(android.R.id.content)?.removeView(this)
                ?: RemoteLogger.logError("Overlay", "Unable to find root view")
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Same as onActivityStarted: adding an activity already in the set has no effect, and
        // attaching is skipped when the view is already its child.
        activities.add(activity)
        attachToActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (overlayEnabled) {
            if (overlayTouchConsumed) {
                overlayTouchConsumed = false
                return true
            }
            overlayTouchConsumed = true
            activities.firstOrNull()?.let {
                val targetView = it.window.decorView.findViewById<FrameLayout>(android.R.id.content)
                if (targetView == null) {
                    RemoteLogger.logError("Overlay", "Unable to find root view")
                    return true
                }
                val foundView = findViewAt(targetView, event.rawX.toInt(), event.rawY.toInt())
                println(foundView)
            }
            return true
        } else {
            placementRect?.let {
                if (it.contains(event.x.toInt(), event.y.toInt())) {
                    return super.onTouchEvent(event)
                }
            }
        }
        return false
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!debugMode) return

        // Create a Paint object for the border style
        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.color = Color.RED
        // Scaled by density so the stroke is 3dp; at density 2.75 it is 8.25 pixels wide.
        paint.strokeWidth = 3f * resources.displayMetrics.density

        // Outline the placement rect
        placementRect?.let {
            canvas.drawRect(it, paint)
        }
    }

    /**
     * Dispatches one JSON message from the page by its "type" field; unknown types are ignored,
     * and any exception, from bad JSON to a failing hook, is caught and logged with the raw
     * message.
     */
    fun handleMessage(data: String?) {
        if (data == null) {
            return
        }
        try {
            val obj = JSONObject(data)
            val type = obj.optString("type") ?: return
            if (debugMode) {
                RemoteLogger.logAsync("debug", "Debug", "message type received: $type", null, null)
            }
            when (type) {
                "booted" -> {
                    showWebView(true)
                    // Set before the callback runs, so commands sent from onSdkLoaded are not
                    // rejected as too early.
                    sdkLoaded = true
                    onSdkLoaded?.invoke()
                }

                "widget.appstore-rating" -> {
                    requestReview()
                }

                "widget.destroy" -> {
                    hideWebView()
                }

                "iframe.resize" -> {
                    resizeFrame(obj)
                }

                "webview.debug" -> {
                    setDebugMode(!debugMode)
                }

                "hook" -> {
                    runHook(obj)
                }

                "command" -> {
                    // Results of commands sent by evaluateCommand only go to logcat; optString
                    // yields an empty string for a missing field, and that case is skipped.
                    val response = obj.optString("response")
                    if (response != null && response != "") {
                        Log.i("Renlera", response)
                    }
                    val error = obj.optString("error")
                    if (error != null && error != "") {
                        Log.e("Renlera", error)
                    }
                }
                else -> {}
            }
        } catch (exception: Exception) {
            RemoteLogger.logError("Command", "error while handling message: $data", exception)
        }
    }

    /**
     * bringToFront raises the view above its siblings in the content frame so it draws over app
     * content; clickability is only set outside overlay mode, so "booted" leaves it unchanged.
     */
    fun showWebView(enableOverlay: Boolean) {
        visibility = VISIBLE
        if (!enableOverlay) {
            isClickable = true
        }
        bringToFront()
    }

    fun hideWebView() {
        if (overlayEnabled) {
            showWebView(false)
        } else {
            // Clearing the rect with the view means a later show without a resize lets no touches
            // through until the page sends new dimensions.
            placementRect = null
            visibility = GONE
            isClickable = false
        }
    }

    /**
     * Turns the page's size and placement into placementRect. Sizes are CSS pixel strings such as
     * "100px", scaled by density; non-numeric text counts as 0, and only when both sides are 0 is
     * the view hidden, so a 0 by 200 widget still shows the view.
     */
    fun resizeFrame(obj: JSONObject) {
        val vp = obj.optString("verticalPlacement")
        val hp = obj.optString("horizontalPlacement")
        val padding = obj.optJSONObject("padding")
        val heightText = obj.optString("height")
        val widthText = obj.optString("width")
        if (vp == null || hp == null || heightText == null || widthText == null) {
            hideWebView()
            return
        }

        // initialize drawing rect
        val scale = resources.displayMetrics.density
        // Example: at density 2, width "100px" and height "50px" give a 200 by 100 pixel rect.
        val width = ((widthText.replace("px", "").toIntOrNull() ?: 0) * scale).toInt()
        val height = ((heightText.replace("px", "").toIntOrNull() ?: 0) * scale).toInt()
        val rect = Rect(0, 0, width, height)
        placementRect = rect
        if (height == 0 && width == 0) {
            hideWebView()
            return
        } else {
            showWebView(false)
        }

        // at this point we have non zero-sized rect, therefore we can compute
        // its position
        when (vp) {
            "top" -> rect.top = 0
            "center" -> rect.top = this.height / 2 - height / 2
            "bottom" -> rect.top = this.height - height
        }
        // this.width and this.height are the view's own size, while the bare width and height are
        // the scaled widget size; an unknown placement value leaves that edge at 0.
        when (hp) {
            "left" -> rect.left = 0
            "center" -> rect.left = this.width / 2 - width / 2
            "right" -> rect.left = this.width - width
        }
        // The rect was built at the origin, so adding left and top turns its size into right and
        // bottom edges. Example: in a 1080x1920 view, "bottom" and "center" with 200x100 give top
        // 1820 and left 440, then right 640 and bottom 1920.
        rect.right += rect.left
        rect.bottom += rect.top
        // Padding moves each edge inward by density-scaled units; bottom padding 10 at density 2
        // lifts the bottom above from 1920 to 1900.
        if (padding != null) {
            rect.left += (padding.optDouble("left", 0.0) * scale).toInt()
            rect.top += (padding.optDouble("top", 0.0) * scale).toInt()
            rect.right -= (padding.optDouble("right", 0.0) * scale).toInt()
            rect.bottom -= (padding.optDouble("bottom", 0.0) * scale).toInt()
        }
    }

    /**
     * Applies the current debugMode without changing it, with the same steps as setDebugMode.
     */
    fun applyDebugSettings() {
        if (debugMode) {
            showWebView(false)
        }
        WebView.setWebContentsDebuggingEnabled(debugMode)
        invalidate()
    }

    /**
     * Calls the callback named by the message's "hook" field with its "payload"; an unknown name
     * returns quietly, a missing payload makes get throw into handleMessage's catch, and the
     * callback's result is discarded.
     */
    fun runHook(obj: JSONObject) {
        val hook = obj.opt("hook") ?: return
        if (hooksRegistry[hook] == null) {
            return
        }
        val result = hooksRegistry[hook]
        val payload: Any = obj.get("payload")
        @Suppress("UNCHECKED_CAST")
        (result as (Any) -> Any).invoke(payload)
    }

    /**
     * Asks the Play in-app review API for a ReviewInfo; the answer arrives asynchronously and
     * onReviewTaskComplete launches the flow from it.
     */
    fun requestReview() {
        val manager = ReviewManagerFactory.create(context)
        val request = manager.requestReviewFlow()
        // On success, the manager created a flow to start the review dialog with reviewInfo.
        request.addOnCompleteListener {
            onReviewTaskComplete(this, manager, it)
        }
    }

    /**
     * Moves the view into the activity's content frame. A view can have only one parent, so it is
     * first removed from the previous frame, as addView would throw otherwise.
     */
    fun attachToActivity(activity: Activity) {
        val targetView = activity.window.decorView
            .findViewById<FrameLayout>(android.R.id.content)
        if (targetView == null) {
            RemoteLogger.logError("Overlay", "Unable to find root view")
            return
        }
        // attach listener to keep the size of surface up to date
        ViewCompat.setOnApplyWindowInsetsListener(
            this@RenleraWebView,
        ) { v: View, insets: WindowInsetsCompat ->
            applyWindowInsets(this@RenleraWebView, v, insets)
        }

        if (this.parent != targetView) {
            (this.parent as? ViewGroup)?.removeView(this)
            targetView.addView(this)
        }
    }

    /**
     * Depth-first search, in child order, for the first leaf view whose window bounds contain the
     * point; view groups are never returned themselves, and a group with no hit falls through to
     * its next sibling.
     */
    fun findViewAt(viewGroup: ViewGroup, x: Int, y: Int): View? {
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            // If the child is a ViewGroup, recursively search in it
            if (child is ViewGroup) {
                val found = findViewAt(child, x, y)
                if (found != null) return found
            } else {
                // Check if the touch coordinates are within the bounds of this child
                val outLocation = IntArray(2)
                child.getLocationInWindow(outLocation)
                val rect = Rect(
                    outLocation[0],
                    outLocation[1],
                    outLocation[0] + child.width,
                    outLocation[1] + child.height,
                )
                if (rect.contains(x, y)) {
                    return child
                }
            }
        }
        return null
    }

    companion object {
        @JvmField
        var sharedCounter: Int = 0

        /**
         * Exact host match on the two names, so subdomains fail; a null URI or one without a host
         * becomes an empty string and fails too.
         */
        private fun isPlatformHost(uri: Uri?): Boolean {
            val host = uri?.host.orEmpty()
            return host == "t.renlera.app" || host == "localhost"
        }

        private fun loadPlatformPage(platform: String?, webView: RenleraWebView) {
            var targetUrl = "https://t.renlera.app/webview.html"
            if (platform != null) {
                targetUrl += "?platform=$platform"
            }
            webView.loadUrl(targetUrl)
        }

        /**
         * Runs on the UI thread via sendCommand; any failure to serialize or evaluate is logged,
         * not thrown.
         */
        private fun evaluateCommand(webView: RenleraWebView, cmd: List<Any>) {
            if (webView.sdkLoaded) {
                try {
                    val json = JSONArray(cmd).toString()
                    // Stripping the outer brackets turns the JSON array into an argument list:
                    // ["track",{"a":1}] becomes "track",{"a":1} and runs as
                    // $renlera("track",{"a":1}). An empty list calls it with no arguments.
                    val cmdText = json.substring(1, json.length - 1)
                    webView.evaluateJavascript("\$renlera($cmdText)", null)
                } catch (exception: Exception) {
                    RemoteLogger.logError("Command", "error while sending command: $cmd", exception)
                }
            } else {
                RemoteLogger.logError(
                    "Command", "error while sending command: $cmd" +
                        ", SDK is not ready",
                )
            }
        }

        /**
         * Runs from the task's completion listener; success with no tracked activity does nothing,
         * and failure logs the task's exception.
         */
        private fun onReviewTaskComplete(view: RenleraWebView, manager: ReviewManager, task: Task<ReviewInfo>) {
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo: ReviewInfo = task.result
                // launch the review flow on the first tracked activity
                view.activities.firstOrNull()?.let { activity ->
                    manager.launchReviewFlow(activity, reviewInfo)
                }
            } else {
                // There was some problem, log it.
                RemoteLogger.logError(
                    "Rating",
                    "error while launching app store rating", task.exception,
                )
            }
        }

        /**
         * Keeps the view clear of the status bar and of the larger of the navigation bar and the
         * keyboard by setting its top and bottom margins; a 48 pixel navigation bar with an 800
         * pixel keyboard open gives a bottom margin of 800. Fresh layout params replace the old
         * ones on each pass.
         */
        private fun applyWindowInsets(webView: RenleraWebView, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val top: Int
            val bottom: Int

            // Support for Android 11+ (API 30)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                top = systemBars.top
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                bottom = max(imeInsets.bottom, systemBars.bottom)
            } else {
                // Support for older versions (below API 30)
                top = insets.systemWindowInsetTop
                bottom = insets.systemWindowInsetBottom
            }

            val params =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    setMargins(0, top, 0, bottom)
                }
            webView.layoutParams = params
            // Hands the insets on to the view's default handling.
            return ViewCompat.onApplyWindowInsets(v, insets)
        }
    }
}
