/*
 * Turns a Retrofit response body into the target type T. It reads the whole body as text, logs it,
 * and normalizes several reply layouts into an ApiResponse holding status, error text and body
 * text. A status that ApiResponse reports as invalid becomes an ApiException. Otherwise the body
 * text is returned as is when T is String, or parsed by the Gson adapter. Whether T is String is
 * found from the generic superclass of the adapter's class.
 */
package com.aldelin.lib.http.retrofit.convert;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.stream.JsonReader;
import com.aldelin.lib.http.protocol.ApiException;
import com.aldelin.lib.http.protocol.ApiResponse;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import okhttp3.internal.platform.Platform;

import retrofit2.Converter;

final class ApiGsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private static final String LOG_PRESTR = "<<----  ";
    private final Gson gson;
    /**
     * Its runtime class is inspected to find T, as well as reading non-String results.
     */
    private final TypeAdapter<T> adapter;
    private static final String ClassName_String = String.class.getName();
    private static final boolean allowOldApi = true;

    ApiGsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {

        // The body can be read only once, so every later step works on this string.
        String body = value.string();
        Platform.get().log(Platform.WARN, LOG_PRESTR + body, null);

        ApiResponse response = new ApiResponse();
        boolean isString = false;
        // Empty text skips parsing and gets status 402 with no error text, then meets the status
        // check below.
        if (TextUtils.isEmpty(body)) {
            response.setStatus(402);
        } else {
            try {
                // If the adapter's superclass has no type argument this throws; the failure is
                // only logged and isString stays false.
                Type type = getSuperclassTypeParameter(adapter.getClass());
                if (type instanceof Class) {
                    isString = ((Class) type).getName().equals(ClassName_String);
                }
            } catch (Exception e) {
                Log.e("lib.http", "获取目标转换类型失败:" + e.getMessage());
            }

            try {
                JSONObject jsonObject = JSON.parseObject(body);
                // The order matters: a non-null error field wins, then errCode replies, then an
                // envelope with a body field, and any other object is used whole with status 200.
                if (jsonObject.get("error") == null) {

                    if (jsonObject.get("errCode") != null) {
                        // A true result gives 200 whatever errCode holds; for example errCode 5
                        // with result false gives status 5.
                        if (jsonObject.containsKey("result") && jsonObject.getBoolean("result")) {
                            response.setStatus(200);
                        } else {
                            response.setStatus(jsonObject.getIntValue("errCode"));
                        }
                        response.setError(jsonObject.getString("errMess"));
                        // A reply without data has an empty body.
                        response.setBody(jsonObject.getString("data") == null ? "" : jsonObject.getString("data"));
                    } else if (jsonObject.containsKey("body")) {
                        response.setBody(jsonObject.getString("body"));
                        // getIntValue gives 0 when status is absent.
                        response.setStatus(jsonObject.getIntValue("status"));
                        response.setError(jsonObject.getString("error"));
                    } else {
                        response.setBody(body);
                        response.setStatus(200);
                    }
                } else {
                    response.setError(jsonObject.getString("error"));
                    response.setBody(jsonObject.getString("body"));
                    response.setStatus(jsonObject.getIntValue("status"));
                }
            } catch (Exception e) {
                // Text that is not a JSON object is returned with status 200, not an error: a JSON
                // array goes through the adapter, anything else as a raw string.
                response.setBody(body);
                response.setStatus(200);
                isString = isString || !body.trim().startsWith("[");
            }

        }

        //去除错误信息中的引号与换行符
        response.setError(TextUtils.isEmpty(response.getError()) ? "" : response.getError().replaceAll("\"", "").replaceAll("\\\\n", ""));

        // The error text was made non-null just above. When the status is judged invalid, the body
        // is closed here because the throw skips the finally below. An empty error, or one
        // starting with unable to, failed to or json in any case, is replaced by a fixed message.
        if (response.isCodeInvalid()) {
            value.close();
            if ("".equals(response.getError()) || response.getError() == null) {
                response.setError("服务器正在维护中");
            }

            if (response.getError().toLowerCase().startsWith("unable to") ||
                    response.getError().toLowerCase().startsWith("failed to") ||
                    response.getError().toLowerCase().startsWith("json")) {
                response.setError("服务器连接错误，请重试");
            }

            throw new ApiException(response.getStatus(), response.getError());
        }

        try {

            if (isString) {
                // This unchecked cast holds only when T is String, or when the body was neither a
                // JSON object nor a JSON array.
                return (T) response.getBody();
            } else {

                // Only the selected body text reaches the adapter, so for envelope or errCode
                // replies it parses the inner body or data field.
                StringReader stringReader = new StringReader(response.getBody());
                JsonReader jsonReader = gson.newJsonReader(stringReader);
                return adapter.read(jsonReader);
            }

        } finally {
            // Runs after both a return and an adapter failure.
            value.close();
        }
    }

    /**
     * 获取泛型
     *
     * @param subclass Class<?>
     * @return Type
     */
    static Type getSuperclassTypeParameter(Class<?> subclass) {

        // Uses the first type argument of the direct generic superclass; for example a class
        // extending TypeAdapter<String> gives String.class. A superclass without type arguments
        // throws.
        Type superclass = subclass.getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }

        ParameterizedType parameterized = (ParameterizedType) superclass;
        Type type = parameterized.getActualTypeArguments()[0];
        return $Gson$Types.canonicalize(type);
    }
}
