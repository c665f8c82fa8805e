/*
 * Makes an OkHttp Cookie serializable by writing its fields by hand, because both cookie fields
 * are transient and default serialization stores neither. readObject rebuilds the cookie into
 * clientCookies, and getCookies prefers that one, so the same accessor works on the original
 * object and on one restored from a stream.
 */
package com.aldelin.lib.http.cookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

/**
 * SerializableCookie
 */
public class SerializableHttpCookie implements Serializable {

    /**
     * Transient, so this is null on a deserialized object; getCookies then returns clientCookies.
     */
    private final transient Cookie cookies;
    private transient Cookie clientCookies;

    public SerializableHttpCookie(Cookie cookies) {
        this.cookies = cookies;
    }

    public Cookie getCookies() {
        Cookie bestCookies = cookies;
        if (clientCookies != null) {
            bestCookies = clientCookies;
        }
        return bestCookies;
    }

    /**
     * The write order must match readObject exactly: two strings, a long, two strings, then four
     * booleans.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookies.name());
        out.writeObject(cookies.value());
        out.writeLong(cookies.expiresAt());
        out.writeObject(cookies.domain());
        out.writeObject(cookies.path());
        out.writeBoolean(cookies.secure());
        out.writeBoolean(cookies.httpOnly());
        out.writeBoolean(cookies.hostOnly());
        out.writeBoolean(cookies.persistent());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        long expiresAt = in.readLong();
        String domain = (String) in.readObject();
        String path = (String) in.readObject();
        boolean secure = in.readBoolean();
        boolean httpOnly = in.readBoolean();
        boolean hostOnly = in.readBoolean();
        // persistent 标志只读取，不参与构建
        in.readBoolean();
        Cookie.Builder builder = new Cookie.Builder();
        builder = builder.name(name);
        builder = builder.value(value);
        builder = builder.expiresAt(expiresAt);
        // A host-only cookie is rebuilt with hostOnlyDomain so it matches only that exact host,
        // not its subdomains.
        builder = hostOnly ? builder.hostOnlyDomain(domain) : builder.domain(domain);
        builder = builder.path(path);
        builder = secure ? builder.secure() : builder;
        builder = httpOnly ? builder.httpOnly() : builder;
        // The persistent flag comes from the expiry given to the builder, not from the value
        // stored in the stream.
        clientCookies = builder.build();
    }
}
