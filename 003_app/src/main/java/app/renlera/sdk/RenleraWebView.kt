/*
 * Hosts a full-screen transparent web overlay that loads the SDK page and follows the app's
 * activities, moving itself into the content view of each activity that starts or resumes. The
 * page talks back through a bridge named webviewSdk, and handleMessage parses each JSON message
 * and picks an action by its type: show the view, run a registered hook, request a store review,
 * resize the touchable area or log command results. Touches outside the bounds rect set by
 * resizeIframe are not consumed, so they reach the app's views underneath. Native code drives the
 * page through sendCommand, which posts a call to the page's $renlera function onto the UI thread.
 */
package app.renlera.sdk

import app.support.report as error
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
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
import android.view.WindowInsets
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
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.Collections
import java.util.WeakHashMap
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
internal class RenleraWebView(context: Context) : WebView(context), Application.ActivityLifecycleCallbacks {

  /**
   * Set once the page reports booted; onSdkLoaded is called right after it in handleMessage.
   */
  var sdkLoaded: Boolean = false
  var onSdkLoaded: (() -> Unit)? = null
  /**
   * Maps a hook name to a callback that takes the message payload. handleHook casts each value to
   * (Any) -> Any, so a value of any other type fails there, and handleMessage catches and reports
   * the exception.
   */
  var hooksRegistry: HashMap<String, Any?> = HashMap()
  /**
   * Touchable area in view pixels, set by resizeIframe. It is null until the first resize and an
   * empty rect after a zero-size one.
   */
  private var bounds: Rect? = null
  private var debugOverlay = false
  /**
   * When true, hide calls show instead; onRenderProcessGone sets it to false.
   */
  private var keepVisible = false

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // While bounds is null every touch returns false, so the whole overlay lets touches through to
    // the views below it. Rect.contains excludes the right and bottom edges, and an empty rect
    // contains no point.
    val bounds = this.bounds
    if (bounds != null) {
      val isTouchInside = bounds.contains(event.x.toInt(), event.y.toInt())
      return if (isTouchInside) {
        super.onTouchEvent(event)
      } else {
        // ignore
        false
      }
    }

    return false
  }

  /**
   * Holds the activity's soft input mode while the view is shown, so hide can put it back. It is
   * null when nothing needs restoring.
   */
  private var savedSoftInputMode: Int? = null

  @SuppressLint("DrawAllocation")
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    if (!debugOverlay) {
      return
    }

    // draw the bounding rect
    // when in debug mode

    val paint = Paint().apply {
      style = Paint.Style.STROKE
      color = Color.RED
      strokeWidth = 3f
    }

    val bounds = this.bounds
    if (bounds != null) {
      canvas.drawRect(bounds, paint)
    }
  }

  // start view lifecycle

  companion object {
    var instanceId = 0
  }

  private fun show() {
    visibility = View.VISIBLE
    isClickable = true

    // topActivity
    val activity = attachedActivities.firstOrNull()
    if (activity != null) {
      // save current softInputMode, once: showing again must not save the mode set here
      savedSoftInputMode = savedSoftInputMode ?: activity.window.attributes.softInputMode
      // Resize mode makes the window shrink for the keyboard while the overlay is shown.
      activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
    bringToFront()
  }

  private fun hide() {
    if (keepVisible) {
      return show()
    }

    // Restores the mode saved by the first show and clears it, so the next show saves afresh. If
    // no activity is tracked, the saved mode is dropped.
    savedSoftInputMode?.let {
      val activity = attachedActivities.firstOrNull()
      activity?.window?.setSoftInputMode(it)
      savedSoftInputMode = null
    }

    visibility = View.GONE
    isClickable = false
  }

  /**
   * Reads sizes in CSS pixels, with an optional px suffix, and scales them by density; a missing
   * or non-numeric size counts as 0. Example at density 2 on a 1080x1800 view: width 320px and
   * height 100px give 640x200. bottom puts top at 1600 and center puts left at 540-320=220, so the
   * right and bottom edges are then shifted to 860 and 1800.
   */
  private fun resizeIframe(obj: JSONObject) {
    val verticalPlacement = try {
      obj.optString("verticalPlacement")!!
    } catch (e: Exception) {
      null
    }
    val horizontalPlacement = try {
      obj.optString("horizontalPlacement")!!
    } catch (e: Exception) {
      null
    }
    val padding = try {
      // optJSONObject gives null for a missing or non-object padding, and the !! turns that into
      // an exception caught here, so padding is skipped.
      obj.optJSONObject("padding")!!
    } catch (e: Exception) {
      null
    }
    val heightJson = try {
      obj.optString("height")!!
    } catch (e: Exception) {
      null
    }
    val widthJson = try {
      obj.optString("width")!!
    } catch (e: Exception) {
      null
    }

    if (verticalPlacement == null ||
      horizontalPlacement == null ||
      heightJson == null ||
      widthJson == null
    ) {
      hide()
      return
    }

    val density = resources.displayMetrics.density
    val width = ((widthJson.replace("px", "").toIntOrNull()
      ?: 0) * density).toInt()
    val height = ((heightJson.replace("px", "").toIntOrNull()
      ?: 0) * density).toInt()
    // At this point right and bottom hold only the size; they become edges once the placement
    // offsets are added below.
    val rect = Rect(0, 0, width, height)

    // Bounds is stored before the zero check, so a 0x0 resize leaves an empty rect that accepts no
    // touch.
    bounds = rect
    if (height == 0 && width == 0) {
      hide()
      return
    }
    show()

    // An unknown placement leaves the offset at 0, which is the top or left edge. Placements use
    // the view's current size in pixels.
    when (verticalPlacement) {
      "top" -> rect.top = 0
      "center" -> rect.top = (this.height / 2) - (height / 2)
      "bottom" -> rect.top = this.height - height
    }
    when (horizontalPlacement) {
      "left" -> rect.left = 0
      "center" -> rect.left = (this.width / 2) - (width / 2)
      "right" -> rect.left = this.width - width
    }

    // Must run after both placements, turning width and height into right and bottom edges.
    rect.right += rect.left
    rect.bottom += rect.top

    // padding for the bound
    if (padding != null) {
      // Padding shrinks the touchable area inward by amounts scaled by density; a negative value
      // grows it.
      rect.left += (padding.optDouble("left", 0.0) * density).toInt()
      rect.top += (padding.optDouble("top", 0.0) * density).toInt()
      rect.right -= (padding.optDouble("right", 0.0) * density).toInt()
      rect.bottom -= (padding.optDouble("bottom", 0.0) * density).toInt()
    }
  }

  /**
   * A message without a hook key, or with a hook nobody registered, is ignored. A missing payload
   * makes get throw, and handleMessage catches and reports that.
   */
  private fun handleHook(obj: JSONObject) {
    val hook = try {
      obj.opt("hook")!!
    } catch (e: Exception) {
      null
    }

    if (hook == null) {
      return
    }

    if (hooksRegistry[hook] == null) {
      return
    }
    val callback = hooksRegistry[hook] as (Any) -> Any
    callback(obj.get("payload"))
  }

  // app store review
  private fun requestAppStoreRating() {
    // The review info is fetched asynchronously. The flow is launched later from the listener with
    // whatever activity is tracked at that moment, and if none is tracked nothing is shown.
    val reviewManager = ReviewManagerFactory.create(context)
    val requestReviewFlow = reviewManager.requestReviewFlow()
    requestReviewFlow.addOnCompleteListener { task ->
      if (!task.isSuccessful) {
        // There was some problem
        error("Rating", "error while launching app store rating", task.exception)
        return@addOnCompleteListener
      }

      // We can get the ReviewInfo object
      val reviewInfo = task.result
      val activity = attachedActivities.firstOrNull()
      if (activity != null) {
        // If an activity is present, launch the review flow
        reviewManager.launchReviewFlow(activity, reviewInfo)
      } else {
        // no activity available
      }
    }
  }

  private fun handleMessage(message: String?) {
    if (message == null) {
      return
    }
    try {
      val json = JSONObject(message)
      // Unknown types match no branch and do nothing. Any parse or handler exception is reported
      // below instead of escaping to the bridge.
      when (json.optString("type") ?: return) {
        "booted" -> {
          // booted makes the overlay visible before marking the SDK loaded and calling the
          // listener.
          show()
          sdkLoaded = true
          this.onSdkLoaded?.invoke()
        }

        "hook" -> {
          handleHook(json)
        }

        "widget.appstore-rating" -> {
          requestAppStoreRating()
        }

        "iframe.resize" -> {
          resizeIframe(json)
        }

        "command" -> {
          // A non-empty response is logged as info and a non-empty error as an error; both may
          // come in one message.
          val response = try {
            json.optString("response")!!
          } catch (e: Exception) {
            null
          }

          if (response != null && response != "") {
            Log.i("Renlera", response)
          }

          val error = try {
            json.optString("error")!!
          } catch (e: Exception) {
            null
          }
          if (error != null && error != "") {
            Log.e("Renlera", error)
          }
        }

        "webview.debug" -> {
          // Each webview.debug message flips the overlay, and invalidate makes onDraw run again to
          // draw or drop the red outline.
          debugOverlay = !debugOverlay
          invalidate()
        }
      }
    } catch (e: Exception) {
      error("Command", "error while handling message: $message", e)
    }
  }

  // Only the SDK's own hosts may keep a page in the view or use the camera and microphone.
  private fun isSdkHost(uri: Uri?): Boolean {
    // The host match ignores case. The bare domain, any subdomain and localhost pass, while a host
    // such as xrenlera.app fails because the suffix check needs the leading dot. A Uri without a
    // host fails.
    val host = uri?.host?.lowercase() ?: return false
    return host == "renlera.app" || host.endsWith(".renlera.app") || host == "localhost"
  }

  /**
   * Unregisters first, so a destroyed view stops reacting to activity events.
   */
  override fun destroy() {
    (context as Application).unregisterActivityLifecycleCallbacks(this)
    super.destroy()
  }

  private fun loadHomePage(webView: RenleraWebView) {
    val url = "https://t.renlera.app/webview.html"
    webView.loadUrl(url)
  }

  /**
   * The context must be the Application, because it is cast here and in destroy and any other
   * context throws. These steps leave the view hidden with its clients and message bridge in place
   * before the page load is posted.
   */
  init {
    (context as Application).registerActivityLifecycleCallbacks(this)

    setVerticalScrollBarEnabled(false)
    setHorizontalScrollBarEnabled(false)

    settings.userAgentString = "Renlera android 2.0.14"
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

    WebView.setWebContentsDebuggingEnabled(false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      settings.safeBrowsingEnabled = false
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
      CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    }

    layout(0, 0, 0, 0)
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )

    setFitsSystemWindows(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      setOnApplyWindowInsetsListener(object : OnApplyWindowInsetsListener {
        // Adjust the layout to fit the system bars and the keyboard.
        override fun onApplyWindowInsets(
          v: View,
          insets: WindowInsets
        ): WindowInsets {
          // Margins keep the overlay clear of the system bars and, on API 30 and up, of the
          // keyboard. Older releases use the combined system window insets.
          val topMargin: Int
          val bottomMargin: Int
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            topMargin = insets.getInsets(WindowInsets.Type.systemBars()).top
            bottomMargin = insets.getInsets(WindowInsets.Type.ime()).bottom
          } else {
            topMargin = insets.systemWindowInsetTop
            bottomMargin = insets.systemWindowInsetBottom
          }

          val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          )
          params.setMargins(0, topMargin, 0, bottomMargin)
          // New match-parent params are set on every insets pass, so only these margins ever
          // apply.
          layoutParams = params
          return insets
        }
      })
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
    }

    webViewClient = object : WebViewClient() {
      @Deprecated("Deprecated in Java")
      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        return openUri(uri)
      }

      @RequiresApi(Build.VERSION_CODES.N)
      override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
      ): Boolean {
        val uri = request.url
        return openUri(uri)
      }

      override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
      ): Boolean {
        // keepVisible is cleared first so hide really hides. Returning true tells WebView the
        // crash is handled, so the app process is not killed.
        keepVisible = false
        hide()
        // A view whose renderer is gone can't be used again: the next initSdk builds a new one
        if (Renlera.webView === this@RenleraWebView) Renlera.webView = null
        destroy()
        return true
      }

      private fun openUri(uri: Uri): Boolean {
        // Returns false to let the view load SDK pages whose path contains webview.html. Every
        // other link goes to an external app through ACTION_VIEW, and true cancels the load here
        // even when no activity is tracked or no app handles the link.
        return if (isSdkHost(uri) && uri.path?.contains("webview.html") == true
        ) {
          false
        } else {
          val activity = attachedActivities.firstOrNull()
          if (activity != null) {
            try {
              activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
              // no installed app opens this link
            }
          } else {
            // ignore if no activity is
            // available
          }

          true
        }
      }
    }

    webChromeClient = object : WebChromeClient() {
      override fun onPermissionRequest(request: PermissionRequest) {
        // Requests from any other origin are denied; SDK hosts get every resource they ask for.
        if (!isSdkHost(request.origin)) {
          request.deny()
          return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // API 21
          request.grant(request.resources)
        } else {
          // only API 21+ (Android 5) supports requesting for permission
        }
      }

      override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // do not log console.log
        return true
      }
    }

    // Transparent, so only what the page draws covers the app. This hide saves no soft input mode,
    // since none has been stored yet.
    setBackgroundColor(Color.TRANSPARENT)
    hide()

    // With the listener feature, only frames from the SDK origin can post messages.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      WebViewCompat.addWebMessageListener(
        this,
        "webviewSdk",
        setOf("https://t.renlera.app")
      ) { _, message, _, _, _ ->
        this.handleMessage(message.data)
      }
    } else {
      class JsObject {
        @JavascriptInterface
        fun postMessage(message: String) {
          // JavascriptInterface methods run on a background thread, so the message is handed to
          // the main looper before it is handled.
          Handler(Looper.getMainLooper()).post {
            // on UI Thread
            this@RenleraWebView.handleMessage(message)
          }
        }
      }

      addJavascriptInterface(JsObject(), "webviewSdk")
    }

    // Posted, so the load runs on the UI thread after construction completes.
    post {
      loadHomePage(this)
    }
  }

  private fun evaluateCommand(webView: RenleraWebView, cmd: String) {
    // cmd goes into the script without quoting, so it must already be a valid JavaScript argument
    // such as a JSON literal. The result is discarded.
    webView.evaluateJavascript("\$renlera($cmd)", null)
  }

  // end view lifecycle

  // start command

  fun sendCommand(cmd: String) {
    // The try covers only the posting. The script runs later on the UI thread, and an error there
    // is not caught here.
    try {
      post {
        evaluateCommand(this, cmd)
      }
    } catch (e: Exception) {
      error("Command", "error while sending command: $cmd", e)
    }
  }

  // end command

  // start attached activity

  private val attachedActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

  /**
   * Moves the view into the activity's content frame when the activity is newly tracked or the
   * view sits somewhere else. Example: A starts, then B starts and takes the view; when A resumes
   * it is already tracked, but the parent is B's content, so the view moves back.
   */
  private fun attachToActivity(activity: Activity) {
    // Attach to the root content view (android.R.id.content)
    val rootView: FrameLayout? = activity.window.decorView.findViewById(android.R.id.content)
    // A tracked activity that shows again, when the user comes back to it, takes the view back.
    if (attachedActivities.add(activity) || parent !== rootView) {
      // The activity stays tracked even when its content frame is missing, because add already ran
      // in the condition above.
      if (rootView == null) {
        error("Overlay", "Unable to find root view")
        return
      }

      // Remove from previous parent if necessary
      val parent = this.parent as? ViewGroup
      // A view can have only one parent, so it must leave the old one before addView.
      parent?.removeView(this)
      rootView.addView(this)
    }
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    return
  }

  override fun onActivityStarted(activity: Activity) {
    attachToActivity(activity)
  }

  override fun onActivityResumed(activity: Activity) {
    attachToActivity(activity)
  }

  override fun onActivityPaused(activity: Activity) {
    return
  }

  override fun onActivityStopped(activity: Activity) {
    return
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    return
  }

  override fun onActivityDestroyed(activity: Activity) {
    // Untracked activities are skipped. If the view has already moved to another activity,
    // removeView on this activity's content does nothing.
    if (attachedActivities.remove(activity)) {
      // Remove from the destroyed activity's own content only
      activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)?.removeView(this)
    }
  }

  // end attached activity
}
