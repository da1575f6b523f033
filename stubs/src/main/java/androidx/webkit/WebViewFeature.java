// Stand-in for androidx.webkit's WebViewFeature (not served by Maven Central): only the web message
// listener is known, and it is supported.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        // Always true, unlike androidx, which asks the installed WebView.
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
