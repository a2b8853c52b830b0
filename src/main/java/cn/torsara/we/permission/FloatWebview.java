/*
 * Manages overlay windows, each holding a transparent WebView with JavaScript enabled, kept in a
 * static map by key so that create returns the existing instance for a repeated key. create builds
 * the window parameters and WebView and restores a saved position from SharedPreferences kept per
 * key. open adds the view to the shared WindowManager and close removes it, while destroy or
 * remove also destroys the WebView and drops the map entry. Each open stores a callback id that is
 * emitted with a result through We when the window closes or is reopened. A touch listener reports
 * taps and, when movable, drags the window and saves where it ends up.
 */
package cn.torsara.we.permission;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.torsara.we.Utils;
import cn.torsara.we.We;

import java.util.HashMap;
import java.util.Map;

public class FloatWebview {

    /**
     * Shared by every instance and taken from the application context on the first create call.
     */
    private static WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private WebView wv = null;
    private boolean show = false;
    private boolean movable = false;
    /**
     * Callback id from the latest open; it is cleared once onclose has emitted it, so each result
     * goes out only once.
     */
    private String cbno = null;
    private SharedPreferences preferences;
    private String key = null;
    /**
     * Becomes true once a layout has been applied, either through setLayout or restored from
     * preferences.
     */
    public boolean layouted = false;
    private static Map<String, FloatWebview> map = new HashMap<>();

    private FloatWebview() {
    }

    public static String[] keys() {
        return map.keySet().toArray(new String[]{});
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static FloatWebview create(Context ctx, String key) {
        if (windowManager == null) {
            windowManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        // The window manager is fetched before this check, so later calls still have it; a known
        // key returns its existing window unchanged and ignores the new context.
        if (map.containsKey(key)) return map.get(key);
        FloatWebview fw = new FloatWebview();
        fw.key = key;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.packageName = ctx.getPackageName();
        // The window is not focusable and not touch-modal, so touches outside the WebView pass to
        // whatever is behind it and the keyboard stays with the app below.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        // The overlay type depends on the API level because TYPE_APPLICATION_OVERLAY exists only
        // from Android O.
        lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        lp.format = PixelFormat.RGBA_8888;
        // Left-top gravity makes layoutParams.x and y absolute screen offsets, which the touch
        // listener relies on.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        fw.layoutParams = lp;
        fw.wv = new WebView(ctx);
        fw.wv.setBackgroundColor(Color.TRANSPARENT);
        // Page script reaches FloatWebviewJs as window.we, tagged with this window's key.
        fw.wv.addJavascriptInterface(new FloatWebviewJs(key), "we");
        WebSettings s = fw.wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(true);
        fw.wv.setWebChromeClient(new WebChromeClient());
        fw.wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The error page URL from Utils replaces the failed page in the same WebView.
                String errorHtml = Utils.getErrorURL(errorCode, description, failingUrl);
                fw.wv.loadUrl(errorHtml);
            }

            // WebView拦截Url - API21以上
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                return false;
            }

            // WebView拦截Url
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

        });
        fw.wv.setOnTouchListener(new FloatingOnTouchListener(fw));
        fw.preferences = ctx.getSharedPreferences("float_window." + key, Context.MODE_PRIVATE);
        // A saved x means the window was dragged before; otherwise it stays without a layout until
        // setLayout is called. The defaults apply only to missing keys, so on a 1080x1920 screen y
        // falls back to 576.
        if (fw.preferences.contains("x")) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            // 初始化配置
            fw.setLayout(
                    fw.preferences.getInt("x", point.x),
                    fw.preferences.getInt("y", (int) (point.y * 0.3)),
                    fw.preferences.getInt("width", 10),
                    fw.preferences.getInt("height", 10));
            fw.layouted = true;
        }
        map.put(key, fw);
        return fw;
    }

    public static void remove(String key) {
        FloatWebview fw = map.get(key);
        if (fw == null) return;
        // close emits result 0 to any pending callback before the WebView is destroyed.
        fw.close("0");
        fw.wv.destroy();
        map.remove(key);
    }

    public void loadUrl(String url) {
        wv.loadUrl(url);
    }

    public void loadData(String data, String url) {
        // The data is loaded with url as its base, so relative links resolve against it.
        wv.loadDataWithBaseURL(url, data, "text/html", "utf8", null);
    }

    public void eval(String code, ValueCallback<String> callback) {
        wv.evaluateJavascript(code, callback);
    }

    /**
     * Sets the WebView's own size and the window's position and size; the window updates live only
     * while shown, otherwise the values take effect on the next open.
     */
    public void setLayout(int x, int y, int width, int height) {
        layouted = true;
        LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(width, height);
        gl.width = width;
        gl.height = height;
        wv.setLayoutParams(gl);
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.width = width;
        layoutParams.height = height;
        if (show)
            windowManager.updateViewLayout(wv, layoutParams);
    }

    public boolean getShow() {
        return show;
    }

    private void onclose(String result) {
        if (cbno == null) return;
        // The message is the callback id followed directly by the result as strings, so id 7 with
        // result 1 gives 71.
        We.getInstance().emit(cbno + result, 3);
        cbno = null;
    }

    public void open(String cbno) {
        // Reopening a window that is already shown resolves the previous callback with 0 and takes
        // the new id without adding the view again.
        if (show) {
            onclose("0");
            this.cbno = cbno;
        } else {
            windowManager.addView(wv, layoutParams);
            show = true;
            this.cbno = cbno;
        }
    }

    public void close(String result) {
        if (show) {
            onclose(result);
            // onclose runs first, so the callback fires before the view leaves the screen.
            windowManager.removeViewImmediate(wv);
            cbno = null;
            show = false;
        }
    }

    public void destroy(String result) {
        close(result);
        wv.destroy();
        // After destroy this instance is out of the map, so create with the same key builds a new
        // one.
        map.remove(key);
    }

    public boolean getMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    /**
     * Records the touch-down point and the window origin, then moves the window by the finger's
     * change in raw screen position.
     */
    static class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;
        private int sx;
        private int sy;
        private FloatWebview fw;

        FloatingOnTouchListener(FloatWebview fw) {
            this.fw = fw;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    // The window origin at press time is kept, so each move is applied relative to
                    // it rather than added up event by event.
                    sx = fw.layoutParams.x;
                    sy = fw.layoutParams.y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!fw.movable) break;
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    // For example, a press at 100,200 with the window at 50,80 and the finger now
                    // at 130,190 puts the window at 80,70.
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    fw.layoutParams.x = sx + movedX;
                    fw.layoutParams.y = sy + movedY;
                    windowManager.updateViewLayout(view, fw.layoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    // 获取相对屏幕的坐标，即以屏幕左上角为原点
                    int rx = (int) event.getRawX();
                    int ry = (int) event.getRawY();
                    int movdx = rx - x;
                    int movdy = ry - y;
                    // A total movement under 10 pixels counts as a tap and emits a click event
                    // with the change, so 3,-4 sums to 7; this happens even when the window is not
                    // movable.
                    if (Math.abs(movdx) + Math.abs(movdy) < 10) {
                        We.getInstance().emit("of:" + fw.key + ":click" + "\n" + movdx + "," + movdy, 3);
                    }
                    if (!fw.movable) break;
                    fw.layoutParams.x = sx + movdx;
                    fw.layoutParams.y = sy + movdy;
                    windowManager.updateViewLayout(view, fw.layoutParams);
                    // Only the end of a drag is saved, so create can restore that spot next time.
                    fw.preferences.edit()
                            .putInt("x", fw.layoutParams.x)
                            .putInt("y", fw.layoutParams.y)
                            .putInt("width", fw.layoutParams.width)
                            .putInt("height", fw.layoutParams.height)
                            .apply();
                    break;
            }
            // Returning false leaves the event to the WebView, so pages still receive taps and
            // scrolls.
            return false;
        }
    }
}
