/*
 * Hosts the SDK's web widget in a transparent WebView that lays itself over the content of
 * whichever activity is started. It registers as Application activity-lifecycle callbacks: each
 * start moves the view into that activity's content frame, and each destroy of a tracked activity
 * detaches it. The page reaches native code through a web message listener or, on older WebView
 * builds, a JavaScript interface, and both feed handleMessage. That method dispatches JSON
 * messages by "type": booting shows the view, resizing computes the touch rectangle, and other
 * types start an in-app review or log command output. Touches outside the rectangle are refused so
 * they reach the views underneath, and a renderer crash hides and destroys the view.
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
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowInsets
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
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.config.ErrorReporter
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

/**
 * The constructor casts context to Application, so passing an Activity or other context throws
 * ClassCastException.
 */
@SuppressLint("SetJavaScriptEnabled")
class RenleraWebView internal constructor(context: Context) : WebView(context),
    Application.ActivityLifecycleCallbacks {
    /**
     * Stays null until the first "iframe.resize" message, and while it is null onTouchEvent
     * refuses every touch.
     */
    private var touchArea: Rect? = null
    /**
     * Entries drop out when an activity is garbage-collected. WeakHashMap keeps no order, so
     * firstOrNull gives whichever tracked activity the map yields first, not the most recent one.
     */
    private val activities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    var onSdkLoaded: (() -> Unit)? = null
    /**
     * Set to true on "booted" and never reset in this class.
     */
    var sdkLoaded = false

    /**
     * The view starts hidden and non-clickable, and only a "booted" or resize message shows it.
     */
    init {
        (context as Application).registerActivityLifecycleCallbacks(this)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false

        this.settings.apply {
            this.userAgentString = "Renlera android 2.0.0-rc.2"
            this.javaScriptEnabled = true
            this.domStorageEnabled = true
            this.loadsImagesAutomatically = true
            this.mediaPlaybackRequiresUserGesture = false
            this.setSupportZoom(false)
            this.useWideViewPort = true
            this.loadWithOverviewMode = true
            this.builtInZoomControls = false
            this.displayZoomControls = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.safeBrowsingEnabled = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                CookieManager.getInstance().setAcceptThirdPartyCookies(this@RenleraWebView, true)
            }
        }

        this.setLayerType(LAYER_TYPE_HARDWARE, null)

        setWebContentsDebuggingEnabled(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // The cast needs a parent with margin-based layout params, which the FrameLayout
            // content view supplies. On API 30+ the bottom margin follows the keyboard (IME)
            // inset, so the widget sits above it. The insets are returned unconsumed so other
            // views still get them.
            this.setOnApplyWindowInsetsListener { _, insets ->
                val params = this.layoutParams as ViewGroup.MarginLayoutParams
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    params.topMargin = insets.getInsets(WindowInsets.Type.systemBars()).top
                    params.bottomMargin = insets.getInsets(WindowInsets.Type.ime()).bottom
                } else {
                    @Suppress("DEPRECATION")
                    params.topMargin = insets.systemWindowInsetTop
                    @Suppress("DEPRECATION")
                    params.bottomMargin = insets.systemWindowInsetBottom
                }
                insets
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The second argument lowers the renderer priority while the view is not visible.
            this.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        }

        // The String overload serves devices before API 24 and the request overload serves newer
        // ones, and both route through handleUrl.
        this.webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String,
            ): Boolean {
                val uri = Uri.parse(url)
                return handleUrl(uri)
            }

            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val uri = request.url
                return handleUrl(uri)
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                // The view is hidden and made non-clickable before destroy so it stops catching
                // touches.
                this@RenleraWebView.visibility = GONE
                this@RenleraWebView.isClickable = false
                // A view whose renderer is gone can't be used again: the next initSdk builds a new one
                if (Renlera.webView === this@RenleraWebView) Renlera.webView = null
                destroy()
                // Returning true tells WebView the crash was handled, so the app process is not
                // killed with the renderer.
                return true
            }

            // Only the SDK page stays in the WebView; any other URL is opened in an external app.
            private fun handleUrl(uri: Uri): Boolean {
                val path = uri.path
                if (isSdkHost(uri) && path?.contains(
                        "webview.html"
                    ) == true
                ) {
                    return false
                }

                try {
                    // With no tracked activity the link is dropped, but true is still returned, so
                    // the WebView never navigates away.
                    activities.firstOrNull()?.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    // no installed app opens this link
                }

                return true
            }
        }

        this.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // A request from an origin outside the SDK hosts is denied. From an SDK host,
                // every requested resource is granted as asked.
                if (!isSdkHost(request.origin)) {
                    request.deny()
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request.grant(request.resources)
                }
            }

            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                // Returning true marks each console message as handled, so WebView's default
                // logging of it is skipped.
                return true
            }
        }

        // A transparent background lets the host activity show through wherever the widget draws
        // nothing.
        this.setBackgroundColor(Color.TRANSPARENT)

        this.visibility = GONE
        this.isClickable = false

        // The listener only accepts messages from the one listed origin, and the page reaches
        // either bridge under the same object name.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                this,
                "webviewSdk",
                setOf("https://t.renlera.app")
            ) { _: WebView, message: WebMessageCompat, _: Uri, _: Boolean, _: JavaScriptReplyProxy ->
                handleMessage(message.data)
            }
        } else {
            addJavascriptInterface(
                object {
                    @JavascriptInterface
                    fun postMessage(message: String) {
                        // JavascriptInterface methods run on a WebView background thread, so the
                        // message is posted to the main thread before it touches views.
                        Handler(Looper.getMainLooper()).post {
                            handleMessage(message)
                        }
                    }
                },
                "webviewSdk"
            )
        }
        // The page loads last, after the clients and the bridge are in place, so its first
        // navigation and messages go through them.
        loadUrl("https://t.renlera.app/webview.html")
    }

    // Only the SDK's own hosts may keep a page in the view or use the camera and microphone.
    private fun isSdkHost(uri: Uri?): Boolean {
        // Lowercasing makes the match case-insensitive, and a null uri or host gives false.
        // "T.Renlera.App" matches, but "renlera.app.example.com" and "xrenlera.app" do not,
        // because of the leading dot in the suffix.
        val host = uri?.host?.lowercase() ?: return false
        return host == "renlera.app" || host.endsWith(".renlera.app") || host == "localhost"
    }

    override fun destroy() {
        (context as Application).unregisterActivityLifecycleCallbacks(this)
        // Unregistering first means the Application stops holding this view once it is destroyed.
        super.destroy()
    }

    // Touches are only handled inside the area currently covered by the widget.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // For example, with touchArea (100,200,400,500) a touch at (150,250) reaches the WebView.
        // A touch at (50,250) returns false and falls through to the views beneath.
        touchArea?.let {
            if (it.contains(event.x.toInt(), event.y.toInt())) {
                return super.onTouchEvent(event)
            }
        }
        return false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        val decorView = activity.window.decorView
        val content = decorView.findViewById<FrameLayout>(android.R.id.content)
        // A tracked activity that shows again, when the user comes back to it, takes the view back.
        if (activities.add(activity) || parent !== content) {
            (parent as? ViewGroup)?.removeView(this)
            // Each view can have only one parent, so it is detached above first. addView appends
            // it last, so it draws over the content's other children.
            content.addView(this)
        }
    }
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        // Only a tracked activity triggers removal, and removeView does nothing if the view
        // already lives in another activity.
        if (activities.remove(activity)) {
            val decorView = activity.window.decorView
            val content = decorView.findViewById<FrameLayout>(android.R.id.content)
            content.removeView(this)
        }
    }

    internal fun handleMessage(message: String?) {
        // A null message is ignored, and invalid JSON is reported and dropped.
        if (message == null) return

        val messageContent = try {
            JSONObject(message)
        } catch (e: JSONException) {
            ErrorReporter.reportError("Command", "error while handling message: $message", e)
            return
        }

        // optString returns "" for a missing type, which matches no branch, so the message is
        // ignored.
        val type = messageContent.optString("type") ?: return
        when (type) {
            "booted" -> {
                this.visibility = VISIBLE
                this.isClickable = true
                sdkLoaded = true
                onSdkLoaded?.invoke()
            }

            "widget.appstore-rating" -> {
                // The page's rating widget asks for the Play in-app review flow.
                requestAppReview()
            }

            "iframe.resize" -> {
                // Missing fields come back as "", so an unknown placement keeps the edge at 0 and
                // an unparsable size becomes 0.
                val verticalPlacement = messageContent.optString("verticalPlacement")
                val horizontalPlacement = messageContent.optString("horizontalPlacement")
                val padding = messageContent.optJSONObject("padding")
                val height = messageContent.optString("height")
                val width = messageContent.optString("width")

                if (verticalPlacement == null || horizontalPlacement == null || height == null || width == null) {
                    this.visibility = GONE
                    this.isClickable = false
                    return
                }

                val scale = resources.displayMetrics.density
                // The size is converted from CSS pixels by density. For example, "320px" at
                // density 2.0 gives 640 device pixels.
                val originalWidth =
                    (((width.replace("px", "")).toIntOrNull() ?: 0) * scale).toInt()
                val originalHeight =
                    (((height.replace("px", "")).toIntOrNull() ?: 0) * scale).toInt()

                // The Rect is built at the origin, so right and bottom hold the width and height
                // until they are made absolute below.
                touchArea = Rect(0, 0, originalWidth, originalHeight)
                touchArea?.apply {
                    // For example, with a view height of 2000 and a widget height of 600, "center"
                    // gives top 700 and "bottom" gives top 1400.
                    when (verticalPlacement) {
                        "top" -> top = 0
                        "center" -> top = this@RenleraWebView.height / 2 - originalHeight / 2
                        "bottom" -> top = this@RenleraWebView.height - originalHeight
                    }
                    when (horizontalPlacement) {
                        "left" -> left = 0
                        "center" -> left = this@RenleraWebView.width / 2 - originalWidth / 2
                        "right" -> left = this@RenleraWebView.width - originalWidth
                    }

                    // Here right and bottom still hold the width and height, so this checks that
                    // the widget has a nonzero size. bringToFront raises the view above its
                    // sibling views.
                    if (bottom > 0 && right > 0) {
                        this@RenleraWebView.visibility = VISIBLE
                        this@RenleraWebView.isClickable = true
                        this@RenleraWebView.bringToFront()
                    } else {
                        this@RenleraWebView.visibility = GONE
                        this@RenleraWebView.isClickable = false
                    }

                    // This turns the size into absolute edges. For example, left 100 and width 640
                    // give right 740.
                    right += left
                    bottom += top
                    // Padding values are in CSS pixels and shrink the touch rectangle inward. For
                    // example, a left padding of 8 at density 2 moves left by 16.
                    if (padding != null) {
                        left += (padding.optDouble("left", 0.0) * scale).toInt()
                        top += (padding.optDouble("top", 0.0) * scale).toInt()
                        right -= (padding.optDouble("right", 0.0) * scale).toInt()
                        bottom -= (padding.optDouble("bottom", 0.0) * scale).toInt()
                    }
                }
            }

            "command" -> {
                // A command reply is logged at info level and a command error at error level, and
                // an empty value is skipped.
                val response = messageContent.optString("response")
                if (!response.isNullOrEmpty()) {
                    Log.i("Renlera", response)
                }
                val error = messageContent.optString("error")
                if (!error.isNullOrEmpty()) {
                    Log.e("Renlera", error)
                }
            }
        }
    }

    /**
     * The review request completes asynchronously. The flow is launched on the first tracked
     * activity, so nothing is shown if none is tracked, and a failed request is passed to
     * ErrorReporter.
     */
    private fun requestAppReview() {
        val manager = ReviewManagerFactory.create(context)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                activities.firstOrNull()?.let {
                    manager.launchReviewFlow(it, reviewInfo)
                }
            } else {
                ErrorReporter.reportError("Rating", "error while launching app store rating", task.exception)
            }
        }
    }
}
