/*
 * Robolectric tests for FloatWebview windows, driven through the shadow WindowManager and each
 * page's "we" JavaScript interface. openWindow creates a window for a key, loads a small page,
 * places it at x 20, y 30 with size 200 by 100, and opens it. Helpers read the added views, fetch
 * the bridge object or send synthetic touches. Messages reach the test through We's receiver as
 * "type:msg" strings, and each test removes its key so later tests start with no window.
 */
package cn.torsara.we.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.torsara.we.We;

@RunWith(RobolectricTestRunner.class)
public class FloatWebviewTest {

    // We is created once per sandbox, so its receiver writes to a list that each test clears
    private static final List<String> received = new ArrayList<>();
    private Application app;
    private WindowManager windowManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Every message checked below arrives with type 3.
        We.getInstance(app, (msg, type) -> received.add(type + ":" + msg));
        received.clear();
    }

    private FloatWebview openWindow(String key, String cbno) {
        FloatWebview fw = FloatWebview.create(app, key);
        fw.loadData("<p>page</p>", "file:///");
        fw.setLayout(20, 30, 200, 100);
        fw.open(cbno);
        return fw;
    }

    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private WebView shownView() {
        List<View> views = views();
        // Fails unless exactly one window view has been added.
        assertEquals(1, views.size());
        return (WebView) views.get(0);
    }

    private FloatWebviewJs js(WebView wv) {
        return (FloatWebviewJs) shadowOf(wv).getJavascriptInterface("we");
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pageClosesItsWindow() {
        openWindow("close", "cb1:");
        WebView wv = shownView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) wv.getLayoutParams();
        assertEquals(Arrays.asList(20, 30, 200, 100), Arrays.asList(lp.x, lp.y, lp.width, lp.height));

        // close returns 1 at once, but the view goes only after the main looper runs the posted
        // work. The message joins the callback prefix passed to open with close's argument: "cb1:"
        // and "ok" give "cb1:ok".
        assertEquals(1, js(wv).close("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(views().isEmpty());
        assertEquals(Arrays.asList("3:cb1:ok"), received);

        // An unknown key returns 0 and queues nothing, so received keeps one entry.
        assertEquals(0, new FloatWebviewJs("none").close("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        FloatWebview.remove("close");
    }

    @Test
    public void pageEmitsEvents() {
        openWindow("events", null);
        FloatWebviewJs we = js(shownView());
        we.emit("ready", "hi");
        we.emit("done", null);
        // Without a callback, events arrive as "of:<key>:<name>\n<data>", and null data becomes an
        // empty line.
        assertEquals(Arrays.asList("3:of:events:ready\nhi", "3:of:events:done\n"), received);
        FloatWebview.remove("events");
    }

    @Test
    public void dragMovesAndKeepsPlace_tapClicks() {
        FloatWebview fw = openWindow("drag", null);
        WebView wv = shownView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) wv.getLayoutParams();

        // Windows are not movable by default, so a 50 by 40 drag leaves them at 20,30.
        touch(wv, MotionEvent.ACTION_DOWN, 100, 100);
        touch(wv, MotionEvent.ACTION_MOVE, 150, 140);
        touch(wv, MotionEvent.ACTION_UP, 150, 140);
        assertEquals(Arrays.asList(20, 30), Arrays.asList(lp.x, lp.y));

        fw.setMovable(true);
        touch(wv, MotionEvent.ACTION_DOWN, 100, 100);
        touch(wv, MotionEvent.ACTION_MOVE, 130, 120);
        // Once movable, the window follows the finger: a move of 30,20 takes 20,30 to 50,50.
        assertEquals(Arrays.asList(50, 50), Arrays.asList(lp.x, lp.y));
        touch(wv, MotionEvent.ACTION_UP, 150, 140);
        // The release point sets the total shift to 50,40, giving 70,70.
        assertEquals(Arrays.asList(70, 70), Arrays.asList(lp.x, lp.y));
        // A drag sends no click.
        assertTrue(received.isEmpty());

        touch(wv, MotionEvent.ACTION_DOWN, 10, 10);
        touch(wv, MotionEvent.ACTION_UP, 13, 12);
        // A 3 by 2 move still counts as a tap: the click reports the offset "3,2", and the window
        // also shifts to 73,72.
        assertEquals(Arrays.asList("3:of:drag:click\n3,2"), received);

        FloatWebview.remove("drag");
        // Reopening after remove restores the last geometry, 73,72 with size 200 by 100.
        FloatWebview.create(app, "drag").open(null);
        WindowManager.LayoutParams again = (WindowManager.LayoutParams) shownView().getLayoutParams();
        assertEquals(Arrays.asList(73, 72, 200, 100), Arrays.asList(again.x, again.y, again.width, again.height));
        FloatWebview.remove("drag");
    }

    @Test
    public void reopenAnswersFirstOpener_removeClosesAndForgets() {
        FloatWebview fw = openWindow("reopen", "cb1:");
        // A second open on an open window answers the first callback with 0 and adds no view.
        fw.open("cb2:");
        assertEquals(Arrays.asList("3:cb1:0"), received);
        assertEquals(1, views().size());

        // remove answers the pending callback with 0, closes the view and drops the key.
        FloatWebview.remove("reopen");
        assertEquals(Arrays.asList("3:cb1:0", "3:cb2:0"), received);
        assertTrue(views().isEmpty());
        assertFalse(Arrays.asList(FloatWebview.keys()).contains("reopen"));
    }

    @Test
    public void failedLoadShowsErrorPage() {
        openWindow("error", null);
        WebView wv = shownView();
        // The failing URL carries &, < and >, which must appear HTML-escaped in the page.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net::ERR_NAME_NOT_RESOLVED", "http://a.invalid/?a=1&b=<2>");
        String url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(url.startsWith("data:text/html"));
        // The page text is everything after the first comma, percent-decoded.
        String page = Uri.decode(url.substring(url.indexOf(',') + 1));
        assertTrue(page, page.contains("-2"));
        assertTrue(page, page.contains("net::ERR_NAME_NOT_RESOLVED"));
        assertTrue(page, page.contains("http://a.invalid/?a=1&amp;b=&lt;2&gt;"));
        FloatWebview.remove("error");
    }
}
