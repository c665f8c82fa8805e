/*
 * Reads the response body to a string and then always throws NullPointerException, so no value is
 * ever returned.
 */
package com.aldelin.lib.http.retrofit.convert;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class JsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    @Override
    public T convert(ResponseBody value) throws IOException {
        value.string();

        throw new NullPointerException();
    }
}
