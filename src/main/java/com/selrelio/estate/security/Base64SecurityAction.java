package com.selrelio.estate.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Puts the JSON parameters of a request in the Base64 form that the server reads.
 */
public class Base64SecurityAction {

    public String doAction(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
