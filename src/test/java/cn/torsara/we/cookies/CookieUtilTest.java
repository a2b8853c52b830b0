package cn.torsara.we.cookies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class CookieUtilTest {

    private static final String URL = "https://example.com/path";
    private Application app;
    private CookieUtil util;

    @Before
    public void setUp() throws Exception {
        // CookieUtil keeps one instance per process: start each test as a new process on this test's Context
        java.lang.reflect.Field instance = CookieUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        util = CookieUtil.getInstance(app);
        CookieManager.getInstance().setCookie(URL, "a=1");
        CookieManager.getInstance().setCookie(URL, "b=2");
    }

    @Test
    public void syncsEveryWebviewCookie() {
        // An ftp URL is expected to sync nothing, leaving getCookies empty.
        util.addCookie("ftp://example.com/");
        assertEquals("", util.getCookies(URL));
        util.addCookie(URL);
        String cookies = util.getCookies(URL);
        assertTrue(cookies, cookies.contains("a=1;") && cookies.contains("b=2;"));
    }

    @Test
    public void cookiesOutliveTheProcess() {
        HttpUrl url = HttpUrl.parse(URL);
        util.addCookie(URL);
        long inAnHour = System.currentTimeMillis() + 3600_000;
        CookieUtil.getStore().add(url, List.of(Cookie.parse(url, "p=3; Max-Age=3600; Path=/")));

        // A fresh store sees only what reached the file, so the expected 3 is a and b from the
        // sync plus p.
        List<Cookie> kept = new PersistentCookieStore(app).get(url);
        assertEquals(3, kept.size());
        for (Cookie cookie : kept) {
            // Only p has Max-Age, so it alone must be persistent; a and b are session cookies.
            assertEquals(cookie.name(), cookie.name().equals("p"), cookie.persistent());
            // Allows 5 seconds of clock drift between computing inAnHour and parsing the cookie.
            if (cookie.persistent()) assertTrue(Math.abs(cookie.expiresAt() - inAnHour) < 5000);
        }
    }

    @Test
    public void storeReplacesMatchesAndExpires() {
        PersistentCookieStore store = CookieUtil.getStore();
        HttpUrl url = HttpUrl.parse(URL);
        store.add(url, List.of(Cookie.parse(url, "a=1"), Cookie.parse(url, "a=2"),
                Cookie.parse(url, "old=1; Max-Age=0")));
        assertEquals("a=2;", util.getCookies(URL));
        // other.com fails the domain match.
        assertEquals("", util.getCookies("https://other.com/path"));

        assertTrue(store.remove(url, Cookie.parse(url, "a=2")));
        // The first remove deleted the key, so the second finds nothing and returns false.
        assertFalse(store.remove(url, Cookie.parse(url, "a=2")));
        assertEquals("", util.getCookies(URL));
    }

    @Test
    public void removeAllClearsWebviewAndStore() {
        util.addCookie(URL);
        util.removeAllCookies(app);
        // CookieManager gives null, not an empty string, when a URL has no cookies.
        assertNull(CookieManager.getInstance().getCookie(URL));
        assertEquals("", util.getCookies(URL));
        assertTrue(new PersistentCookieStore(app).get(HttpUrl.parse(URL)).isEmpty());
    }
}
