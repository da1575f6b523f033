// Stand-in for androidx.webkit's WebMessageCompat (not served by Maven Central): a message's text.
package androidx.webkit;

public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
