/*
 * Checks the library's rules mostly without a server: how the Gson converter unwraps each reply
 * envelope and turns failing codes into ApiException, how transport exceptions map to
 * HttpException messages in the dialog executor and the body filter, how URLs and query strings
 * are joined, and how cookies, notifications, permission requests and file helpers behave for
 * callers. The convert and refusal helpers wrap the converter so each case is one string in and
 * one value, or one status and message, out.
 */
package com.aldelin.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

import com.aldelin.lib.http.HttpGlobal;
import com.aldelin.lib.http.HttpLibrary;
import com.aldelin.lib.http.cookie.CookiesManager;
import com.aldelin.lib.http.core.SimpleHttpBodyFilterImpl;
import com.aldelin.lib.http.error.HttpException;
import com.aldelin.lib.http.protocol.ApiException;
import com.aldelin.lib.http.retrofit.convert.ApiGsonConverterFactory;
import com.aldelin.lib.http.retrofit.view.MyRetrofitDialogExecute;
import com.aldelin.lib.http.util.OkHttpUtil;
import com.aldelin.lib.util.IOUtil;
import com.aldelin.lib.util.NotificationUtil;
import com.aldelin.lib.util.RequestPermissionsUtils;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Converter;

/** Job 22 and the rules the library's jobs rest on; jobs 23, 27, 28 and 29. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    private static Object convert(Type type, String body) throws IOException {
        // Builds the converter for the given type with no annotations and no Retrofit instance.
        Converter<ResponseBody, ?> converter = ApiGsonConverterFactory.create().responseBodyConverter(type, new Annotation[0], null);
        return converter.convert(ResponseBody.create(MediaType.parse("application/json"), body));
    }

    /**
     * Gives the refused reply as status, space, message, and fails the test if the body is
     * accepted or another IOException is thrown.
     */
    private static String refusal(String body) {
        try {
            convert(String.class, body);
        } catch (ApiException e) {
            return e.getStatus() + " " + e.getMessage();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("accepted " + body);
    }

    @Test
    public void repliesInEachEnvelopeBecomeTheirBody() throws IOException {
        // errCode 0 with result true yields the data field, here an object returned as its JSON
        // text.
        assertEquals("{\"a\":1}", convert(String.class, "{\"errCode\":0,\"result\":true,\"errMess\":\"\",\"data\":{\"a\":1}}"));
        assertEquals("x", convert(String.class, "{\"status\":200,\"body\":\"x\"}"));
        // A reply in neither envelope, even one that is not JSON, comes back unchanged.
        assertEquals("{\"plain\":true}", convert(String.class, "{\"plain\":true}"));
        assertEquals("not json", convert(String.class, "not json"));
        // An errCode envelope with no data gives an empty string.
        assertEquals("", convert(String.class, "{\"errCode\":0,\"result\":true,\"errMess\":\"\"}"));
        // Other types are parsed from the whole reply or, inside a status envelope, from its body:
        // {"n":3} becomes a map with n=3.
        assertEquals(Arrays.asList(1, 2), convert(new TypeToken<List<Integer>>() {
        }.getType(), "[1,2]"));
        Map<String, Integer> typed = (Map<String, Integer>) convert(new TypeToken<Map<String, Integer>>() {
        }.getType(), "{\"status\":200,\"body\":{\"n\":3}}");
        assertEquals(Integer.valueOf(3), typed.get("n"));
    }

    @Test
    public void failingCodesBecomeTheErrorMessage() {
        // errMess holds a quoted JSON string; the quotes are stripped, leaving 密码错误 with status
        // 401.
        assertEquals("401 密码错误", refusal("{\"errCode\":401,\"result\":false,\"errMess\":\"\\\"密码错误\\\"\"}"));
        assertEquals("500 库存不足", refusal("{\"status\":500,\"body\":\"\",\"error\":\"库存不足\"}"));
        // A reply holding only an error about an unresolved host is refused with status 0 and the
        // connection message.
        assertEquals("0 服务器连接错误，请重试", refusal("{\"error\":\"Unable to resolve host\"}"));
        // An empty reply is refused with status 402.
        assertEquals("402 服务器正在维护中", refusal(""));
    }

    @Test
    public void transportErrorsMapToTheirMessages() {
        MyRetrofitDialogExecute execute = new MyRetrofitDialogExecute();
        // handleException returns an HttpException with a code and message; a timeout gets code
        // 408.
        assertEquals(408, execute.handleException(new SocketTimeoutException()).getCode());
        assertEquals(HttpException.CONNECT_EXCEPTION, execute.handleException(new ConnectException()).getMessage());
        assertEquals(HttpException.NETWORK_NOT_NORMAL, execute.handleException(new UnknownHostException()).getMessage());
        assertEquals(HttpException.THREAD_INTERRUPTED, execute.handleException(new InterruptedIOException()).getMessage());
        // An IOException whose message is a JSON object with code 9 maps to ACCOUNT_INVALIDATION.
        assertEquals(HttpException.ACCOUNT_INVALIDATION, execute.handleException(new IOException("{\"code\":9,\"message\":\"帐号失效\"}")).getMessage());
        // A message starting unexpected end of stream maps to REQUEST_FAILURE, and one with no
        // message falls back to 未知错误.
        assertEquals(HttpException.REQUEST_FAILURE, execute.handleException(new IOException("unexpected end of stream on x")).getMessage());
        assertEquals("未知错误", execute.handleException(new IOException()).getMessage());
        // An ApiException keeps the server's own message.
        assertEquals("余额不足", execute.handleException(new ApiException(500, "余额不足")).getMessage());

        // The body filter maps the same transport errors but throws the HttpException; a timeout
        // here gets TIMEOUT_MSG.
        SimpleHttpBodyFilterImpl filter = new SimpleHttpBodyFilterImpl();
        assertEquals(HttpException.TIMEOUT_MSG, handled(filter, new SocketTimeoutException()));
        assertEquals(HttpException.CONNECT_EXCEPTION, handled(filter, new ConnectException()));
        assertEquals(HttpException.NETWORK_NOT_NORMAL, handled(filter, new UnknownHostException()));
        assertEquals(HttpException.THREAD_INTERRUPTED, handled(filter, new InterruptedIOException()));
        assertEquals(HttpException.REQUEST_FAILURE, handled(filter, new IOException("unexpected end of stream")));
        // An unmapped message such as Canceled is passed through as the message.
        assertEquals("Canceled", handled(filter, new IOException("Canceled")));
        try {
            // Filtering an empty body throws an HttpException with code -1.
            filter.filter("");
            fail();
        } catch (HttpException e) {
            assertEquals(-1, e.getCode());
        }
    }

    /**
     * Returns the message of the HttpException thrown by handle, failing the test if handle
     * returns normally.
     */
    private static String handled(SimpleHttpBodyFilterImpl filter, IOException e) {
        try {
            filter.handle(e);
        } catch (HttpException mapped) {
            return mapped.getMessage();
        }
        throw new AssertionError("not mapped");
    }

    @Test
    public void urlsAreJoinedWithOneSlash() {
        // Base and path are joined with exactly one slash whether either, both or neither side has
        // one.
        assertEquals("h/a", HttpLibrary.getRealUrl("h/", "/a"));
        assertEquals("h/a", HttpLibrary.getRealUrl("h", "a"));
        assertEquals("h/a", HttpLibrary.getRealUrl("h/", "a"));
        assertEquals("h/a", HttpLibrary.getRealUrl("h", "/a"));
        // Backslashes become slashes, an absolute path ignores the base and an empty path gives
        // null.
        assertEquals("h/a/b", HttpLibrary.getRealUrl("h", "a\\b"));
        assertEquals("https://x/y", HttpLibrary.getRealUrl("h", "https://x/y"));
        assertNull(HttpLibrary.getRealUrl("h", ""));
        // The one-argument form joins to HttpGlobal.baseUrl.
        assertEquals(HttpGlobal.baseUrl + "a", HttpLibrary.getRealUrl("a"));

        // A null map leaves the URL unchanged; a LinkedHashMap keeps the query in insertion order.
        assertEquals("s", OkHttpUtil.mergeUrlAndParams("s", null));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "2");
        assertEquals("s?a=1&b=2", OkHttpUtil.mergeUrlAndParams("s", params));
        params.put("c", "");
        // The key with an empty value is left out while its & separator remains: s?a=1&b=2&.
        assertEquals("s?a=1&b=2&", OkHttpUtil.mergeUrlAndParams("s", params));
    }

    @Test
    public void cookiesSurviveARestart() {
        Context context = RuntimeEnvironment.getApplication();
        HttpUrl url = HttpUrl.get("http://shop.example.com/cart");
        // An hour ahead, so the session cookie is still valid when loaded.
        long later = System.currentTimeMillis() + 3600_000;
        Cookie session = new Cookie.Builder().name("sid").value("42").hostOnlyDomain("shop.example.com").path("/").expiresAt(later).httpOnly().build();
        Cookie expired = new Cookie.Builder().name("old").value("1").domain("example.com").path("/").expiresAt(System.currentTimeMillis() - 1000).build();
        // Saving through one manager and loading through a new one shows the cookies are kept
        // outside the instance.
        new CookiesManager(context).saveFromResponse(url, Arrays.asList(session, expired));

        List<Cookie> loaded = new CookiesManager(context).loadForRequest(url);
        // The expired cookie is dropped, and the host-only and httpOnly flags survive.
        assertEquals(1, loaded.size());
        assertEquals("sid=42", loaded.get(0).name() + "=" + loaded.get(0).value());
        assertTrue(loaded.get(0).hostOnly() && loaded.get(0).httpOnly());
        // A host-only cookie is not sent to another host of the same domain.
        assertTrue(new CookiesManager(context).loadForRequest(HttpUrl.get("http://other.example.com/")).isEmpty());
    }

    @Test
    public void notificationsShowAndCancel() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtil util = new NotificationUtil(context);
        // startNotification posts with id 2048 and the given text, and showNotification posts a
        // second one.
        util.startNotification("新通知", Activity.class, android.R.drawable.stat_notify_chat, "停水");
        util.showNotification("新消息", Activity.class, android.R.drawable.stat_notify_chat);
        assertEquals(2, shadowOf(manager).size());
        assertEquals("停水", shadowOf(manager).getNotification(2048).extras.getString("android.text"));
        // stopNotification removes one of the two, and cancelNotification removes the rest.
        util.stopNotification();
        assertEquals(1, shadowOf(manager).size());
        util.cancelNotification();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void permissionsAskAndShowHelpOnRefusal() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> results = new ArrayList<>();
        RequestPermissionsUtils.PermissionsResult result = new RequestPermissionsUtils.PermissionsResult() {
            public void onSuccess() {
                results.add("granted");
            }

            public void onFail() {
                results.add("refused");
            }
        };
        // Without the permission, the request opens the system permission screen.
        RequestPermissionsUtils.getInstance().request(activity, result, Manifest.permission.CAMERA);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // The answer is delivered to the fragment tagged RxPermissions, as after the user replies;
        // a denial calls onFail.
        activity.getFragmentManager().findFragmentByTag("RxPermissions")
                .onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.singletonList("refused"), results);
        // After a refusal a help dialog titled 帮助 names the permission, (相机) for the camera.
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("帮助", shadowOf(help).getTitle().toString());
        assertTrue(shadowOf(help).getMessage().toString().contains("(相机)"));

        // Once granted, a new request reports success at once without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RequestPermissionsUtils.getInstance().request(activity, result, Manifest.permission.CAMERA);
        assertEquals(Arrays.asList("refused", "granted"), results);
    }

    @Test
    public void fileAndStreamHelpers() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File a = new File(dir, "a.txt");
        // read joins lines without their line breaks: 第一行 with a newline, then an appended second,
        // reads back as 第一行second.
        IOUtil.write("第一行\n", a);
        IOUtil.write("second", a, true);
        assertEquals("第一行second", IOUtil.read(a));
        File b = new File(dir, "b.txt");
        // copy duplicates the file, and read also takes a path string.
        IOUtil.copy(a, b);
        assertEquals("第一行second", IOUtil.read(b.getPath()));
        // Writing a stream replaces the file's contents.
        IOUtil.write(new ByteArrayInputStream("streamed".getBytes()), b);
        assertEquals("streamed", new String(IOUtil.inputStreamToByteArray(new ByteArrayInputStream("streamed".getBytes()))));
        assertEquals("streamed", IOUtil.read(b));
        ArrayList<String> list = new ArrayList<>(Arrays.asList("x", "y"));
        // copyObject returns an equal list after a round trip through the given file, and clone an
        // equal list without one.
        assertEquals(list, IOUtil.copyObject(list, new File(dir, "list.bin")));
        assertEquals(list, IOUtil.clone(list));
        // Reading a missing file throws IllegalArgumentException.
        try {
            IOUtil.read(new File(dir, "missing"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
