/*
 * A Retrofit converter factory that shares one Gson instance for both directions. Replies go to
 * ApiGsonResponseBodyConverter with a Gson adapter for the declared type, and request bodies go to
 * the stock Gson converter.
 */
package com.aldelin.lib.http.retrofit.convert;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Reads every reply through ApiGsonResponseBodyConverter and writes request bodies as Gson JSON.
 */
public class ApiGsonConverterFactory extends Converter.Factory {

    private final Gson gson;

    private ApiGsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static ApiGsonConverterFactory create() {
        // Uses a default Gson, so no custom type adapters or naming policy apply.
        return new ApiGsonConverterFactory(new Gson());
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // With the RxJava adapter, the type here is the Observable's item type, so
        // Observable<String> calls get a String adapter.
        return new ApiGsonResponseBodyConverter<>(gson, gson.getAdapter(TypeToken.get(type)));
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return GsonConverterFactory.create(gson).requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
    }
}
