/*
 * Lazily created singleton that wraps a PersistentCookieStore and connects it to the WebView
 * CookieManager. getInstance(Context) must run once before the no-argument getInstance or
 * getStore, since those just return the static field. Cookies flow from the WebView into the store
 * through addCookie and out as a header-style string through getCookies, and removeAllCookies
 * clears both sides.
 */
package cn.torsara.we.cookies;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class CookieUtil {

    private PersistentCookieStore mPersistentCookieStore;
    private static CookieUtil instance;

    public static PersistentCookieStore getStore() {
        return instance.mPersistentCookieStore;
    }

    public static CookieUtil getInstance() {
        return instance;
    }

    public static CookieUtil getInstance(Context context) {
        if (instance == null) {
            instance = new CookieUtil(context);
        }
        return instance;
    }

    private CookieUtil(Context context) {
        mPersistentCookieStore = new PersistentCookieStore(context);
    }

    /**
     * Joins each stored cookie for the URL as name=value followed by a semicolon, so cookies a=1
     * and b=2 give a=1;b=2; and an empty list gives an empty string.
     */
    public String getCookies(String url) {
        List<Cookie> cookies = mPersistentCookieStore.get(HttpUrl.parse(url));
        StringBuilder sb = new StringBuilder();
        for (Cookie cookie : cookies) {
            sb.append(cookie.name()).append("=").append(cookie.value()).append(";");
        }
        return sb.toString();
    }

    //将webview的cookie同步到okhttp
    public void addCookie(String url) {
        try {
            // Only strings starting with http, which covers http and https, are read; anything
            // else, or an empty string, returns with nothing stored.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) return;
            String cookies = CookieManager.getInstance().getCookie(url);
            if (TextUtils.isEmpty(cookies)) return;
            HttpUrl httpUrl = HttpUrl.parse(url);
            List<Cookie> pcookies = new ArrayList<>();
            // CookieManager returns one string such as a=1; b=2, so each semicolon-separated pair
            // is parsed on its own against the page URL to get its domain and path.
            for (String pair : cookies.split(";")) {
                pcookies.add(Cookie.parse(httpUrl, pair));
            }
            mPersistentCookieStore.add(httpUrl, pcookies);
        } catch (Exception e) {
        }
    }

    //删除所有cookies
    public void removeAllCookies(Context context) {
        try {
            CookieSyncManager.createInstance(context);
            CookieManager instance = CookieManager.getInstance();
            instance.setAcceptCookie(true);
            // Before Lollipop the removal calls are synchronous and need CookieSyncManager.sync to
            // persist; from Lollipop the asynchronous variants run with null callbacks and flush
            // writes the result out.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                instance.removeSessionCookie();
                instance.removeExpiredCookie();
                instance.removeAllCookie();
                CookieSyncManager.getInstance().sync();
            } else {
                instance.removeSessionCookies(null);
                instance.removeAllCookies(null);
                instance.flush();
            }
            // The okhttp-side store is cleared after the WebView side, so both start empty.
            mPersistentCookieStore.removeAll();
        } catch (Exception e) {
        }
    }

}
