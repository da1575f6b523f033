// Stand-in for androidx.webkit's WebViewCompat (not served by Maven Central). A web message
// listener is registered as a JavaScript object with a postMessage(String) method, through the
// platform's addJavascriptInterface; each message reaches the listener on the main thread, with
// the page's current URL as its source origin.
package androidx.webkit;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {
    }

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    public static void addWebMessageListener(final WebView webView, String jsObjectName,
            final Set<String> allowedOriginRules, final WebMessageListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        final JavaScriptReplyProxy replyProxy = new JavaScriptReplyProxy();
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(final String message) {
                main.post(() -> {
                    String url = webView.getUrl();
                    Uri origin = Uri.parse(url == null ? "" : url);
                    String originRule = origin.getScheme() + "://" + origin.getHost();
                    if (allowedOriginRules.contains("*") || allowedOriginRules.contains(originRule)) {
                        // Always reports the main frame, unlike androidx, which reports the frame
                        // that posted.
                        listener.onPostMessage(webView, new WebMessageCompat(message), origin, true, replyProxy);
                    }
                });
            }
        }, jsObjectName);
    }
}
