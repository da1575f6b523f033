/*
 * Hosts the SDK's web page in a transparent, initially hidden WebView that moves itself into the
 * content frame of each activity as it starts, using application lifecycle callbacks to track
 * those activities. The page reports back through a channel named webviewSdk. Where supported this
 * is a WebMessageListener; otherwise it is a JavaScript interface. Both paths check the sender's
 * origin before calling handleMessage. handleMessage shows the view on boot, computes a widget
 * rectangle, starts the Play review flow, logs command results or runs registered hooks. The
 * rectangle built by resize decides which touches onTouchEvent keeps, so the overlay only blocks
 * input where the widget is drawn.
 */
package app.renlera.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.renlera.internal.ErrorReporter
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

@SuppressLint("SetJavaScriptEnabled")
class RenleraWebView(context: Context) :
    WebView(context),
    Application.ActivityLifecycleCallbacks {
    /**
     * Weak keys let a finished activity be collected even if onActivityDestroyed never removes it.
     * Iteration follows the hash map rather than start order, so firstOrNull picks an arbitrary
     * tracked activity when several are alive.
     */
    private val activities: MutableSet<Activity> =
        Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    /**
     * Set only by a booted message, and onSdkLoaded is invoked at that moment, so a callback
     * assigned after boot is not called for it.
     */
    var sdkLoaded = false
    var onSdkLoaded: (() -> Unit)? = null
    /**
     * Null until the first resize that gets past its null check; while null, onTouchEvent lets
     * every touch pass through.
     */
    private var widgetRect: Rect? = null
    /**
     * Values are called as (Any) -> Any with the message payload; a value of any other type makes
     * the cast in handleMessage throw, and the catch there reports it.
     */
    var hooksRegistry: HashMap<String, Any> = HashMap()

    init {
        // The context has to be the Application itself, since any other Context makes this cast
        // throw; destroy repeats the same cast to unregister.
        val app = context as Application
        app.registerActivityLifecycleCallbacks(this)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false

        // Replaces the default user agent entirely rather than appending to it.
        settings.userAgentString = "Renlera android 2.0.2"
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportZoom(false)
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        setLayerType(LAYER_TYPE_HARDWARE, null)

        setWebContentsDebuggingEnabled(false)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            settings.safeBrowsingEnabled = false
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            // Margins keep the page clear of the system bars at the top, and from Android R of the
            // keyboard at the bottom; before R the bottom margin is the system window inset. The
            // cast relies on the parent giving margin params, which FrameLayout.LayoutParams are.
            setOnApplyWindowInsetsListener { _, insets ->
                val params = layoutParams as ViewGroup.MarginLayoutParams
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    params.topMargin = insets.getInsets(android.view.WindowInsets.Type.systemBars()).top
                    params.bottomMargin = insets.getInsets(android.view.WindowInsets.Type.ime()).bottom
                } else {
                    @Suppress("DEPRECATION")
                    params.topMargin = insets.systemWindowInsetTop
                    @Suppress("DEPRECATION")
                    params.bottomMargin = insets.systemWindowInsetBottom
                }
                // The insets are returned unchanged, so they are not consumed here.
                insets
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Important priority applies while the view is visible; the true flag drops it to
            // waived while hidden, as it is until the page boots.
            setRendererPriorityPolicy(RENDERER_PRIORITY_IMPORTANT, true)
        }

        webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url)

                return handleUrl(uri)
            }

            @RequiresApi(android.os.Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val uri = request?.url

                return handleUrl(uri)
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                // Returning true keeps the host app alive after a renderer crash. The view is
                // hidden, stops taking clicks and is destroyed, since it can't be used again: the
                // next initSdk builds a new one.
                this@RenleraWebView.visibility = GONE
                isClickable = false
                // The shared reference is cleared only when it still points at this instance, so a
                // newer view set in the meantime is kept.
                if (Renlera.webView === this@RenleraWebView) Renlera.webView = null
                destroy()

                return true // return true if the host application handled the crash
            }

            // Only the SDK page stays in the web view; any other link is handed to the system.
            private fun handleUrl(uri: Uri?): Boolean {
                val host = uri?.host
                val path = uri?.path
                // Host and path are matched with contains rather than equality. A URL whose path
                // holds webview.html on an SDK host returns false, so it loads here; every other
                // URL returns true.
                return if ((host?.contains("renlera.app") == true || host?.contains("localhost") == true) && path?.contains(
                        "webview.html"
                    ) == true
                ) {
                    false
                } else {
                    // With no tracked activity, or no app that opens it, the link is neither opened
                    // here nor in the web view.
                    try {
                        activities.firstOrNull()?.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                    }
                    true
                }
            }
        }
        webChromeClient = object : WebChromeClient() {}
        // The view starts transparent, hidden and not clickable until the page sends booted, so
        // the host screen shows through.
        setBackgroundColor(Color.TRANSPARENT)
        visibility = GONE
        isClickable = false

        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The "*" rule exposes the object to every frame and origin, so the isSdkOrigin check
            // inside the listener is what limits which senders reach handleMessage.
            WebViewCompat.addWebMessageListener(
                this,
                "webviewSdk",
                setOf("*"),
                WebViewCompat.WebMessageListener { _, message, sourceOrigin, _, _ ->
                    if (isSdkOrigin(sourceOrigin)) {
                        handleMessage(message.data)
                    }
                }
            )
        } else {
            addJavascriptInterface(
                object {
                    @JavascriptInterface
                    fun postMessage(message: String) {
                        // JavaScript interface calls arrive off the UI thread, and WebView.url
                        // must be read on the UI thread, so the check and the handling are posted
                        // to it (the view's own handler is null while it is not attached).
                        Handler(Looper.getMainLooper()).post {
                            val currentUrl = this@RenleraWebView.url
                            if (currentUrl != null && isSdkOrigin(Uri.parse(currentUrl))) {
                                handleMessage(message)
                            }
                        }
                    }
                },
                "webviewSdk"
            )
        }
        // Loading starts in the constructor, while the view is still detached; it joins an
        // activity only when onActivityStarted runs.
        loadUrl("https://t.renlera.app/webview.html")
    }

    /**
     * Any scheme is accepted for localhost. Every other host must use https and be renlera.app or a
     * subdomain of it. For example, "x.renlera.app" passes, while "evilrenlera.app" fails the
     * ".renlera.app" suffix test.
     */
    private fun isSdkOrigin(origin: Uri?): Boolean {
        val host = origin?.host ?: return false
        return host == "localhost" ||
            (origin?.scheme == "https" && (host == "renlera.app" || host.endsWith(".renlera.app")))
    }

    /**
     * Dispatches on the type field. A missing type becomes an empty string from optString, and it
     * falls through the when with no effect, like any unknown type.
     */
    fun handleMessage(message: String?) {
        if (message == null) return
        // Malformed JSON, or a hook without a payload, is reported instead of thrown.
        try {
            val json = JSONObject(message)
            when (json.optString("type") ?: return) {
                "booted" -> {
                    // booted shows the view at full size with no widget rectangle yet, so touches
                    // still pass through until a resize arrives; a later resize may hide it again.
                    this.visibility = VISIBLE
                    this.isClickable = true
                    sdkLoaded = true
                    onSdkLoaded?.invoke()
                }

                "iframe.resize" ->
                    resize(json)

                "widget.appstore-rating" ->
                    requestReview()

                "command" -> {
                    val response = json.optString("response")
                    // optString returns an empty string for a missing key, so only non-empty texts
                    // are logged.
                    if (response != null && response != "") {
                        Log.i("Renlera", response)
                    }
                    val error = json.optString("error")
                    if (error != null && error != "") {
                        Log.e("Renlera", error)
                    }
                }

                "hook" -> {
                    // A hook name that is not a string, or that has no entry in hooksRegistry, is
                    // ignored without any report.
                    val key: String? = json.opt("hook") as? String
                    if (key != null) {
                        val result = hooksRegistry.get(key)
                        if (result != null) {
                            @Suppress("UNCHECKED_CAST")
                            val hook = hooksRegistry[key] as (Any) -> Any
                            hook(json.get("payload"))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            ErrorReporter.reportError("Command", "error while handling message: $message", e)
        }
    }

    /**
     * Sizes arrive as strings such as "320px" and are scaled by display density: with density 2.0,
     * "320px" gives w=640. A number that fails to parse counts as 0, which hides the view below.
     * Positions use this view's own size, which fills the content frame under the default params
     * that addView gives.
     */
    private fun resize(json: JSONObject) {
        val verticalPlacement = json.optString("verticalPlacement")
        val horizontalPlacement = json.optString("horizontalPlacement")
        val padding = json.optJSONObject("padding")
        val height = json.optString("height")
        val width = json.optString("width")

        if (verticalPlacement == null || horizontalPlacement == null || height == null || width == null) {
            this.visibility = GONE
            this.isClickable = false
        } else {
            val dp = resources.displayMetrics.density
            val w = ((width.replace("px", "").toIntOrNull() ?: 0) * dp).toInt()
            val h = ((height.replace("px", "").toIntOrNull() ?: 0) * dp).toInt()

            widgetRect = Rect(0, 0, w, h)
            // Unknown placement values leave top or left at 0. For example, with a view height of
            // 2000 and h=400, bottom gives top 1600 and center gives 800.
            when (verticalPlacement) {
                "top" -> {
                    widgetRect!!.top = 0
                }

                "bottom" -> {
                    widgetRect!!.top = getHeight() - h
                }

                "center" -> {
                    widgetRect!!.top = (getHeight() / 2) - (h / 2)
                }
            }

            when (horizontalPlacement) {
                "right" -> {
                    widgetRect!!.left = getWidth() - w
                }

                "left" -> {
                    widgetRect!!.left = 0
                }

                "center" -> {
                    widgetRect!!.left = (getWidth() / 2) - (w / 2)
                }
            }

            // Right and bottom still hold w and h here, so this checks that both sizes are
            // positive; a zero or negative size hides the view.
            if (widgetRect!!.bottom > 0) {
                if (widgetRect!!.right > 0) {
                    this.visibility = VISIBLE
                    this.isClickable = true
                    bringToFront()
                } else {
                    this.visibility = GONE
                    this.isClickable = false
                }
            } else {
                this.visibility = GONE
                this.isClickable = false
            }

            // Until these two lines, right and bottom hold the widget's width and height, not
            // coordinates. Here they become absolute edges, before the padding moves each edge
            // inward. For example, with w=640, left=100 and left/right padding of 10, left becomes
            // 110 and right becomes 740-10=730.
            widgetRect!!.right += widgetRect!!.left
            widgetRect!!.bottom += widgetRect!!.top

            if (padding != null) {
                // Padding values are scaled by density just like the sizes, and a missing side
                // counts as 0.
                widgetRect!!.left += (padding.optDouble("left", 0.0) * dp).toInt()
                widgetRect!!.top += (padding.optDouble("top", 0.0) * dp).toInt()
                widgetRect!!.right -= (padding.optDouble("right", 0.0) * dp).toInt()
                widgetRect!!.bottom -= (padding.optDouble("bottom", 0.0) * dp).toInt()
            }
        }
    }

    fun requestReview() {
        // The request runs asynchronously. The completion listener launches the flow on a tracked
        // activity, and nothing is shown if none is tracked. A failed request is reported with the
        // task's exception.
        val manager = ReviewManagerFactory.create(context)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                activities.firstOrNull()?.let { manager.launchReviewFlow(it, reviewInfo) }
            } else {
                ErrorReporter.reportError(
                    "Rating",
                    "error while launching app store rating",
                    task.exception
                )
            }
        }
    }

    // Touches outside the widget area are not consumed, so they reach the views underneath.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // event.x and event.y are relative to this view, the same frame in which resize computed
        // the rectangle.
        return if (widgetRect != null && widgetRect!!.contains(event.x.toInt(), event.y.toInt())) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

    private fun attachToActivity(activity: Activity) {
        // android.R.id.content is the FrameLayout that holds the activity's layout, so the view is
        // layered over that layout.
        val contentView: FrameLayout = activity.window.decorView.findViewById(android.R.id.content)
        // add() returns false when the activity is already tracked, so a restart of the same
        // activity does not re-add the view, unless the user came back to it from another one.
        if (!activities.add(activity) && parent === contentView) {
            return
        }
        (this.parent as? ViewGroup)?.removeView(this@RenleraWebView)
        // Added as the last child, so it draws above the activity's own content.
        contentView.addView(this@RenleraWebView)
    }

    override fun onActivityStarted(activity: Activity) {
        attachToActivity(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only activities tracked by attachToActivity release the view; destroy events for any
        // other activity are ignored.
        if (!activities.remove(activity)) {
            return
        }

        val contentView = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)
        contentView.removeView(this@RenleraWebView)
    }

    /**
     * Only start and destroy affect placement; the remaining callbacks exist because the interface
     * requires them.
     */
    override fun onActivityResumed(
        activity: Activity,
    ) {}
    override fun onActivityPaused(
        activity: Activity,
    ) {}
    override fun onActivityStopped(
        activity: Activity,
    ) {}
    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {}
    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) {
    }

    override fun destroy() {
        (context as Application).unregisterActivityLifecycleCallbacks(this)
        super.destroy()
    }

    companion object {
        var counter = 0
    }
}
