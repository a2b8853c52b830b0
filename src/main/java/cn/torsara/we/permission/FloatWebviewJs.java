/*
 * Script bridge bound to one window key: close forwards to We, and emit sends of:key:event, a
 * newline, then the message if it is not null, the same prefix the tap listener uses.
 */
package cn.torsara.we.permission;

import android.webkit.JavascriptInterface;

import cn.torsara.we.We;

public class FloatWebviewJs {
    private final String key;

    public FloatWebviewJs(String key){
        this.key = key;
    }

    @JavascriptInterface
    public int close(String ret) {
        return We.getInstance().closeFloatWindow(key, ret);
    }

    @JavascriptInterface
    public int emit(String event, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("of:").append(key).append(":").append(event).append("\n");
        if (msg != null) {
            sb.append(msg);
        }
        We.getInstance().emit(sb.toString(), 3);
        return 1;
    }
}
