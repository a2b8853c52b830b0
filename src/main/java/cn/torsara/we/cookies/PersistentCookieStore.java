/*
 * Keeps OkHttp cookies in an in-memory map mirrored to the private SharedPreferences file
 * "cookie_store", so they survive a restart. Map and file share one key per cookie, and each file
 * value is a Base64 string of a serialized SerializableHttpCookie. The constructor reloads every
 * entry that decodes, each write updates map and file together, and the public methods are
 * synchronized on the store.
 */
package cn.torsara.we.cookies;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieStore implements CookieStore {

    private final SharedPreferences preferences;
    /**
     * Source for every lookup; the file is read only in the constructor.
     */
    private final Map<String, Cookie> cookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences("cookie_store", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Entries that fail to decode are skipped here but left in the file.
            Cookie cookie = decode((String) entry.getValue());
            if (cookie != null) {
                cookies.put(entry.getKey(), cookie);
            }
        }
    }

    //同名、同域、同路径的cookie互相替换
    private static String key(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }

    @Override
    public synchronized void add(HttpUrl uri, List<Cookie> cookie) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie c : cookie) {
            cookies.put(key(c), c);
            editor.putString(key(c), encode(c));
        }
        // apply writes the file asynchronously, while the map is already updated.
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> get(HttpUrl uri) {
        List<Cookie> ret = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Cookie c : cookies.values()) {
            // Expired cookies are skipped here but stay in the map and the file until removed.
            if (c.expiresAt() > now && c.matches(uri)) {
                ret.add(c);
            }
        }
        return ret;
    }

    @Override
    public synchronized boolean remove(HttpUrl uri, Cookie cookie) {
        // Only the cookie's name, domain and path pick the entry; the URL is not used, and an
        // unknown key leaves the file untouched.
        if (cookies.remove(key(cookie)) == null) return false;
        preferences.edit().remove(key(cookie)).apply();
        return true;
    }

    @Override
    public synchronized boolean removeAll() {
        cookies.clear();
        preferences.edit().clear().apply();
        return true;
    }

    private static String encode(Cookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new SerializableHttpCookie(cookie));
        } catch (IOException e) {
            return null;
        }
        // NO_WRAP keeps the text on one line, and decode must use the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private static Cookie decode(String text) {
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return ((SerializableHttpCookie) in.readObject()).getCookie();
        } catch (IOException | ClassNotFoundException e) {
            // A null result makes the constructor drop the entry.
            return null;
        }
    }
}
