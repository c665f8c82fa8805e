/*
 * Keeps cookies across restarts as Base64 text of a Java-serialized SerializableHttpCookie, one
 * SharedPreferences entry per cookie. saveFromResponse stores each cookie under a key built from
 * scheme, domain, path and name, so a newer cookie with the same key replaces the older one.
 * loadForRequest walks every entry, removes those that fail to decode or have expired, and returns
 * the rest that match the URL. Both methods are synchronized, so pruning during a load and a save
 * never interleave on one instance.
 */
package com.aldelin.lib.http.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * A CookieJar that keeps each host's cookies in SharedPreferences, in their SerializableHttpCookie
 * form, so they survive a restart. Expired cookies are dropped when read.
 */
public class CookiesManager implements CookieJar {

    private static final String PREF_NAME = "lib.http.cookies";
    private final SharedPreferences preferences;

    public CookiesManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.putString(key(cookie), encode(cookie));
        }
        // commit writes to disk synchronously before the method returns.
        editor.commit();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        SharedPreferences.Editor editor = preferences.edit();
        // Every entry is scanned whatever its host, and an empty store gives an empty list.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            Cookie cookie = decode((String) entry.getValue());
            if (cookie == null || cookie.expiresAt() < System.currentTimeMillis()) {
                editor.remove(entry.getKey());
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        editor.commit();
        return result;
    }

    private static String key(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    private static String encode(Cookie cookie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new SerializableHttpCookie(cookie));
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cookie decode(String text) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            return ((SerializableHttpCookie) in.readObject()).getCookies();
        } catch (Exception e) {
            return null;
        }
    }
}
