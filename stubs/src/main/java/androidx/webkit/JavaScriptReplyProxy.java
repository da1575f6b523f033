// Stand-in for androidx.webkit's JavaScriptReplyProxy (not served by Maven Central): handed to each
// listener call; nothing in this project replies through it.
package androidx.webkit;

public class JavaScriptReplyProxy {
    JavaScriptReplyProxy() {
    }
}
