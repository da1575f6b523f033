/*
 * Hosts a web page in a transparent, full-screen overlay WebView that follows the app from
 * activity to activity and shows a widget only inside a rectangle that the page reports. The view
 * registers for activity lifecycle callbacks, moves itself into each started or resumed activity's
 * content frame, and drops activities as they are destroyed. Once attached, it loads the page,
 * which answers through a JavaScript bridge. Messages hop to the main thread and are dispatched by
 * type to show the view, place the widget, run registered hooks, open the store review flow or
 * toggle debug mode. Native code sends commands the other way with sendCommand, which has an
 * effect only after the page reports that it booted.
 */
package app.renlera.sdk

import app.renlera.util.RemoteLogger
import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

@SuppressLint("SetJavaScriptEnabled")
class RenleraWebView(context: Context) : WebView(context), Application.ActivityLifecycleCallbacks {

    /**
     * Exposed to the page as the global object "webviewSdk". Page scripts call its postMessage
     * with a JSON string.
     */
    private inner class JsInterface {
        /**
         * WebView runs bridge calls on a background thread, so the message is handed to the main
         * looper before it touches any view state.
         */
        @JavascriptInterface
        fun postMessage(message: String) {
            // the view's own handler is null while it is not attached
            Handler(Looper.getMainLooper()).post {
                handleMessage(message)
            }
        }
    }

    /**
     * Read-only view of _debugMode. Only the "webview.debug" message and setDebugMode change the
     * backing field.
     */
    private val debugMode: Boolean
        get() = _debugMode
    private var _debugMode: Boolean = false

    /**
     * Widget rectangle in this view's pixel coordinates, set by applyPlacement. While it is null,
     * onTouchEvent rejects every touch and onDraw draws no outline.
     */
    private var bounds: Rect? = null

    /**
     * When true, updateVisibility shows the view instead of hiding it.
     */
    private var pendingShow = false

    /**
     * Weakly held, so an activity that is garbage-collected drops out on its own. firstOrNull
     * takes whichever entry the weak map yields first.
     */
    private val activities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    /**
     * Set on the "booted" message and cleared in destroy. sendCommand drops commands while it is
     * false.
     */
    var sdkLoaded = false
    var onSdkLoaded: (() -> Unit)? = null

    /**
     * The host activity's original soft-input mode, kept while the overlay forces ADJUST_RESIZE
     * and restored when it hides.
     */
    private var savedSoftInputMode: Int? = null
    /**
     * Maps a hook name to a one-argument function. dispatchHook casts each value to (Any) -> Any
     * when the page fires that hook.
     */
    var hooksRegistry: HashMap<String, Any?> = HashMap()

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)

        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false

        settings.userAgentString = "Opinara android 2.0.23"
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.loadsImagesAutomatically = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportZoom(false)
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setNeedInitialFocus(false)
        setLayerType(LAYER_TYPE_HARDWARE, null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.safeBrowsingEnabled = false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }

        layout(0, 0, 0, 0)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // A transparent background lets the host UI show through everywhere except where the page
        // draws.
        setBackgroundColor(Color.TRANSPARENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT, true
            )
        }

        webViewClient = object : WebViewClient() {

            // Only the SDK page stays in the webview; any other link opens externally
            private fun handleUrl(url: Uri): Boolean {
                // Returning false lets the WebView load the URL itself.
                if (isSdkHost(url.host) && url.path?.contains("webview.html") == true) return false

                try {
                    // If no activity is tracked, the navigation is cancelled and nothing opens.
                    activities.firstOrNull()?.startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (e: ActivityNotFoundException) {
                    // no installed app opens this link
                }
                return true
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return handleUrl(uri)
            }

            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUrl(request.url)
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Hides the view and restores the host's soft-input mode before the view is torn
                // down.
                pendingShow = false
                updateVisibility()
                RemoteLogger.logError("Webview", "webview rendered gone")
                // A view whose renderer is gone can't be used again: the next initSdk builds a new one
                if (Renlera.webView === this@RenleraWebView) {
                    Renlera.webView = null
                    Renlera.initialized = false
                }
                destroy()
                // Returning true reports the crash as handled, so the app process is not killed
                // along with the renderer.
                return true
            }
        }

        webChromeClient = object : WebChromeClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onPermissionRequest(request: PermissionRequest) {
                // Origins outside the SDK hosts are denied before any runtime prompt is shown.
                if (!isSdkHost(request.origin?.host)) {
                    request.deny()
                    return
                }
                val permissions = arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                )
                activities.firstOrNull()?.let {
                    for (permission in permissions) {
                        if (ActivityCompat.checkSelfPermission(it, permission) != PackageManager.PERMISSION_GRANTED) {
                            // The runtime prompt runs asynchronously through the activity. The web
                            // request below is granted right away, without waiting for its result.
                            ActivityCompat.requestPermissions(it, permissions, 1)
                        }
                    }
                }

                request.grant(request.resources)
            }

            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                // Returning true suppresses WebView's own logging, so console output reaches
                // logcat only in debug mode.
                return !debugMode
            }
        }

        // pendingShow is false here, so the view starts out GONE.
        updateVisibility()

        if (debugMode) {
            refreshDebugMode()
        }

        addJavascriptInterface(JsInterface(), "webviewSdk")
        // View.post queues the load until the view is attached to a window, which happens once an
        // activity starts or resumes.
        post {
            loadSdk()
        }
    }

    private fun isSdkHost(host: String?): Boolean {
        if (host == null) return false
        // Matching is case-insensitive. Because the suffix check includes the leading dot, a host
        // that merely ends in the same letters without a dot is rejected.
        val h = host.lowercase()
        return h == "opinara.example" || h.endsWith(".opinara.example") || h == "localhost"
    }

    private fun handleMessage(message: String?) {
        try {
            if (message == null) return
            val messageJson = JSONObject(message)
            // optString returns "" for a missing key, so a message without a type matches no
            // branch and is ignored.
            val type = messageJson.optString("type") ?: return

            if (debugMode) {
                RemoteLogger.logAsync("debug", "Debug", "message type received: $type", null, null)
            }

            when (type) {
                "booted" -> {
                    showWebView()
                    // The flag is set before the callback runs, so the callback can already call
                    // sendCommand.
                    sdkLoaded = true
                    onSdkLoaded?.invoke()
                }
                "iframe.resize" -> {
                    applyPlacement(messageJson)
                }
                "widget.appstore-rating" -> {
                    requestReview()
                }
                "webview.debug" -> {
                    _debugMode = !debugMode
                    refreshDebugMode()
                }
                "hook" -> {
                    dispatchHook(messageJson)
                }
                "command" -> {
                    val response = messageJson.optString("response")
                    // Empty strings, which is what optString gives for absent keys, are not
                    // logged.
                    if (response != null && response != "") {
                        Log.i("Opinara", response)
                    }

                    val error = messageJson.optString("error")
                    if (error != null && error != "") {
                        Log.e("Opinara", error)
                    }
                }
            }
        } catch (e: Exception) {
            // Malformed JSON, a missing hook payload or a failing hook all end up here and are
            // logged with the raw message.
            RemoteLogger.logError("Command", "error while handling message: $message", e)
        }
    }

    private fun showWebView() {
        visibility = View.VISIBLE
        isClickable = true

        activities.firstOrNull()?.let {
            // The elvis keeps the first saved mode, so showing the view again does not overwrite
            // it with ADJUST_RESIZE.
            savedSoftInputMode = savedSoftInputMode ?: it.window.attributes.softInputMode
            it.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        // Keeps the overlay above sibling views in the content frame.
        bringToFront()
    }

    private fun updateVisibility() {
        if (pendingShow) {
            showWebView()
            return
        }

        savedSoftInputMode?.let {
            activities.firstOrNull()?.window?.setSoftInputMode(it)
            // Clearing the field lets the next showWebView save the activity's current mode again.
            savedSoftInputMode = null
        }

        visibility = View.GONE
        isClickable = false
    }

    private fun applyPlacement(iframeMessage: JSONObject) {
        val verticalPlacement = iframeMessage.optString("verticalPlacement") ?: return updateVisibility()
        val horizontalPlacement = iframeMessage.optString("horizontalPlacement") ?: return updateVisibility()
        val padding = iframeMessage.optJSONObject("padding")
        val height = iframeMessage.optString("height") ?: return updateVisibility()
        val width = iframeMessage.optString("width") ?: return updateVisibility()

        val density = resources.displayMetrics.density

        // Sizes arrive in CSS pixels such as "300px". At density 2.5, a width of "300px" becomes
        // 750 and a height of "200px" becomes 500. Text that does not parse counts as 0.
        val scaledWidth = (width.replace("px", "").toIntOrNull() ?: 0) * density
        val scaledHeight = (height.replace("px", "").toIntOrNull() ?: 0) * density

        bounds = Rect(0, 0, scaledWidth.toInt(), scaledHeight.toInt())

        // When both sizes are 0, the view hides. bounds stays an empty Rect, which contains no
        // point, so every touch passes through.
        if (scaledHeight.toInt() == 0 && scaledWidth.toInt() == 0) return updateVisibility()

        showWebView()

        // Offsets use this view's own size. With a view height of 2000 and a scaled height of 500,
        // "center" gives a top of 750 and "bottom" gives 1500. An unknown value leaves the offset
        // at 0.
        when (verticalPlacement) {
            "top" -> bounds!!.top = 0
            "center" -> bounds!!.top = this.height / 2 - scaledHeight.toInt() / 2
            "bottom" -> bounds!!.top = this.height - scaledHeight.toInt()
        }

        when (horizontalPlacement) {
            "left" -> bounds!!.left = 0
            "center" -> bounds!!.left = this.width / 2 - scaledWidth.toInt() / 2
            "right" -> bounds!!.left = this.width - scaledWidth.toInt()
        }

        // The rect still holds the width and height in right and bottom, so adding the offsets
        // turns them into edges: left 750 plus width 750 gives right 1500.
        bounds!!.right += bounds!!.left
        bounds!!.bottom += bounds!!.top
        // Padding is in CSS pixels and moves each edge inward. A left padding of 16 at density 2.5
        // moves the left edge by 40.
        if (padding != null) {
            bounds!!.left += (padding.optDouble("left", 0.0) * density).toInt()
            bounds!!.top += (padding.optDouble("top", 0.0) * density).toInt()
            bounds!!.right -= (padding.optDouble("right", 0.0) * density).toInt()
            bounds!!.bottom -= (padding.optDouble("bottom", 0.0) * density).toInt()
        }
    }

    private fun refreshDebugMode() {
        if (debugMode) {
            showWebView()
        }

        // This switch is process-wide: it enables remote debugging for every WebView in the app.
        // Turning debug mode off does not hide the view.
        WebView.setWebContentsDebuggingEnabled(debugMode)

        // Redraws the view so that onDraw adds or removes the bounds outline.
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false for touches outside the widget leaves them unconsumed, so the parent
        // frame offers them to the views beneath the overlay.
        if (bounds?.contains(event.x.toInt(), event.y.toInt()) == true) {
            return super.onTouchEvent(event)
        }
        return false
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!debugMode) { return }

        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.color = Color.RED
        // The outline is 3dp wide and is drawn only in debug mode.
        paint.strokeWidth = 3 * resources.displayMetrics.density
        bounds?.let { canvas.drawRect(it, paint) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun dispatchHook(messageJson: JSONObject) {
        // The name is looked up exactly as the page sent it. An unknown name, or a name registered
        // with null, is ignored.
        val hookName = messageJson.opt("hook") ?: return
        if (hooksRegistry[hookName] == null) return
        val hook = hooksRegistry[hookName] as (Any) -> Any
        // get throws when "payload" is absent; handleMessage catches and logs that.
        val payload = messageJson.get("payload")
        hook(payload)
    }

    private fun requestReview() {
        val manager = ReviewManagerFactory.create(context)
        val request = manager.requestReviewFlow()
        // The review request completes asynchronously. The flow launches only if an activity is
        // still tracked at that moment.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                activities.firstOrNull()?.let {
                    manager.launchReviewFlow(it, reviewInfo)
                }
            } else {
                RemoteLogger.logError("Rating", "error while launching app store rating", task.exception)
            }
        }
    }

    /**
     * cmd is inserted verbatim as the argument of the page's $renlera call, so it must already be
     * a valid JavaScript expression. Commands sent before the page boots are dropped, not queued.
     */
    fun sendCommand(cmd: String) {
        this.post {
            try {
                if (sdkLoaded) {
                    this.evaluateJavascript("\$renlera($cmd)", null)
                }
            } catch (e: Exception) {
                RemoteLogger.logError("Command", "error while sending command: $cmd", e)
            }
        }
    }

    /**
     * Public switch that routes through refreshDebugMode, so visibility, remote debugging and the
     * outline stay in step.
     */
    fun setDebugMode(debugMode: Boolean) {
        _debugMode = debugMode
        refreshDebugMode()
    }

    override fun destroy() {
        // Unregistering first stops later lifecycle events from reattaching this view to an
        // activity after it is destroyed.
        sdkLoaded = false
        (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(this)
        (parent as? ViewGroup)?.removeView(this)
        super.destroy()
    }

    private fun loadSdk() {
        // This page's host and path pass the check in handleUrl, so it loads inside the view.
        loadUrl("https://t.opinara.example/webview.html")
    }

    // A tracked activity that shows again, when the user comes back to it, takes the view back.
    override fun onActivityResumed(activity: Activity) {
        // add returns true only for an activity not yet tracked. A tracked activity is reattached
        // only when this view sits in a different parent.
        if (activities.add(activity) || parent !== activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)) {
            attachToActivity(activity)
        }
    }

    private fun attachToActivity(activity: Activity) {
        val rootView = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)

        if (rootView == null) {
            RemoteLogger.logError("Overlay", "Unable to find root view")
            return
        }

        // Each attach installs this listener on the activity's content frame. On API 30 and up,
        // the bottom margin follows the keyboard height, so the overlay shrinks above it. The
        // insets are returned as they are, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, windowInsets ->
            val insetTop: Int
            val insetBottom: Int

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insetTop = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                insetBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            } else {
                @Suppress("DEPRECATION")
                insetTop = windowInsets.systemWindowInsetTop
                @Suppress("DEPRECATION")
                insetBottom = windowInsets.systemWindowInsetBottom
            }

            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

            layoutParams.setMargins(0, insetTop, 0, insetBottom)
            this.layoutParams = layoutParams

            windowInsets
        }

        (this.parent as? ViewGroup)?.removeView(this)
        // addView throws if the view still has a parent, so it is removed from the previous
        // activity's frame first.
        rootView.addView(this)
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        if (activities.add(activity) || parent !== activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)) {
            attachToActivity(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        // Detaches only from an activity that was tracked. A reference elsewhere to the destroyed
        // activity's window does not keep the view.
        if (activities.remove(activity)) {
            activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)?.removeView(this)
        }
    }
}
