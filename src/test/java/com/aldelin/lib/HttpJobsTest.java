/*
 * Drives the HTTP library end to end against a MockWebServer under Robolectric. setUp starts the
 * server, points the library at its host and builds a fresh activity for dialogs; each test then
 * enqueues canned responses, makes a library call and checks both what the server received and
 * what the listener reported. Callbacks are collected as strings in a shared event list, and
 * waitUntil polls that list while draining the main looper, so results posted to the main thread
 * are delivered inside the test. The retry test swaps RxJava's computation scheduler for a virtual
 * clock to check delays without waiting.
 */
package com.aldelin.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldelin.lib.http.HttpGlobal;
import com.aldelin.lib.http.HttpLibrary;
import com.aldelin.lib.http.cookie.CookiesManager;
import com.aldelin.lib.http.error.HttpException;
import com.aldelin.lib.http.listener.FileUploadListener;
import com.aldelin.lib.http.listener.HttpLoadListener;
import com.aldelin.lib.http.protocol.ApiException;
import com.aldelin.lib.http.util.AttachmentDownloader;
import com.aldelin.lib.http.util.HttpConfigSupport;
import com.aldelin.lib.http.util.HttpSender;
import com.aldelin.lib.http.util.OkHttpUtil;
import com.aldelin.lib.http.util.RetryWhenProcess;
import com.aldelin.lib.http.util.fileup.FileUploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Jobs 20 to 26 of the library, as a caller runs them against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own server and enqueued
     * responses never carry over.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Every Recorder callback appends here; the list is synchronized because the test reads it
     * while callbacks may append from other threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private AppCompatActivity activity;
    private String host;

    @Before
    public void setUp() throws Exception {
        server.start();
        // A plain host, as the library's http:// prefix expects.
        host = server.getHostName() + ":" + server.getPort();
        // Configures the library singleton with the application context and this server's host
        // before any call; it is rebuilt for each test because the port changes.
        HttpLibrary.getInstance().setContext(RuntimeEnvironment.getApplication()).setApiHost(host).build();
        // setup() takes the activity through create, start and resume so dialogs and fragments can
        // be shown on it.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Waits up to ten seconds for the condition, idling the main looper on each pass so posted
     * callbacks run, and fails with timed out after that; the 10 ms sleep leaves network threads
     * time between checks.
     */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Records every callback as text. */
    private class Recorder implements HttpLoadListener, FileUploadListener {
        /**
         * Returned by getPhotoCachePath; null unless set, as the upload test does with a cache
         * directory it later checks is left without files.
         */
        String cachePath;

        public void onStart() {
            events.add("start");
        }

        public void onSuccess(String data) {
            events.add("success:" + data);
        }

        public void onFailure(Throwable err) {
            events.add("failure:" + err.getMessage());
        }

        public void onStop() {
            events.add("stop");
        }

        public void loading(int percent, long current, long total) {
            events.add("loading:" + percent);
        }

        public void onFileUploaded(boolean success, String message) {
            events.add("uploaded:" + success + ":" + message);
        }

        public String getPhotoCachePath() {
            return cachePath;
        }

        public void onPhotoPreCompress() {
            events.add("compress");
        }
    }

    /**
     * Waits until some event starts with the prefix and returns the latest such one, since reduce
     * keeps the right-hand element: with failure:a, success:x, failure:b, last("failure") gives
     * failure:b.
     */
    private String last(String prefix) {
        waitUntil(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
        return events.stream().filter(e -> e.startsWith(prefix)).reduce((a, b) -> b).get();
    }

    @Test
    public void setUpGivesTheSharedClientWithCookiesLoggingAndTheSavedHost() {
        assertEquals("http://" + host + "/", HttpGlobal.baseUrl);
        assertEquals("http://" + host + "/", new HttpConfigSupport().getApiHost());
        // The shared client carries the cookie manager and a logging interceptor.
        assertTrue(OkHttpUtil.getOkHttpClient().cookieJar() instanceof CookiesManager);
        assertTrue(OkHttpUtil.getOkHttpClient().interceptors().stream().anyMatch(i -> i instanceof HttpLoggingInterceptor));
        assertEquals("http://a.com/x", HttpLibrary.getRealUrl("http://a.com/x"));
        assertEquals("http://" + host + "/api/x", HttpLibrary.getRealUrl("api\\x"));
    }

    @Test
    public void getAndPostThroughTheWaitingDialog() throws Exception {
        // A status/body envelope: with status 200 the listener gets the body field, so
        // success:hello.
        server.enqueue(new MockResponse().setBody("{\"status\":200,\"body\":\"hello\"}"));
        HttpSender.get(activity, server.url("/greet").toString(), null, new Recorder());
        assertEquals("success:hello", last("success"));
        // An absolute URL is sent as given, so the server sees /greet.
        assertEquals("/greet", server.takeRequest().getPath());

        // A status 500 reply is a refusal, and its error field becomes the failure message.
        server.enqueue(new MockResponse().setBody("{\"status\":500,\"error\":\"库存不足\",\"body\":\"\"}"));
        Map<String, String> params = new HashMap<>();
        params.put("item", "7");
        HttpSender.post(activity, server.url("/buy").toString(), params, new Recorder());
        assertEquals("failure:库存不足", last("failure"));
        // The POST body is multipart, with each map entry as a form field named after its key.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("name=\"item\""));
        // The waiting dialog is a DialogFragment on the activity; the last one found is kept.
        DialogFragment waiting = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) waiting = (DialogFragment) fragment;
        }
        // After a failure the dialog stays up with the error text and shows its cancel button.
        assertEquals("库存不足", ((TextView) waiting.getDialog().findViewById(com.aldelin.lib.http.R.id.tip)).getText().toString());
        assertEquals(View.VISIBLE, waiting.getDialog().findViewById(com.aldelin.lib.http.R.id.btn_cancel).getVisibility());
    }

    @Test
    public void blockingCallsAndMultipartPostsWithFiles() throws Exception {
        // The errCode/result/data envelope: with errCode 0 the blocking call returns the data
        // field.
        server.enqueue(new MockResponse().setBody("{\"errCode\":0,\"result\":true,\"data\":\"42\"}"));
        assertEquals("42", HttpSender.getByCall(server.url("/answer").toString(), Collections.singletonMap("q", "life")));
        // Parameters of a blocking GET are appended as a query string.
        assertEquals("/answer?q=life", server.takeRequest().getPath());
        server.enqueue(new MockResponse().setBody("{\"status\":200,\"body\":\"posted\"}"));
        assertEquals("posted", HttpSender.postByCall(server.url("/p").toString(), new HashMap<>()));
        // Removes the /p request so the next takeRequest returns the upload.
        server.takeRequest();

        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "hello file".getBytes());
        server.enqueue(new MockResponse().setBody("raw reply"));
        // The relative path is joined to the configured host, and files are sent as parts next to
        // the form fields.
        HttpSender.post("upload", Collections.singletonMap("title", "t1"), Arrays.asList(file), new Recorder());
        // A reply that is not JSON passes through unchanged as the success data.
        assertEquals("success:raw reply", last("success"));
        // start and stop are both reported as well as the success.
        waitUntil(() -> events.contains("stop") && events.contains("start"));
        String body = server.takeRequest().getBody().readUtf8();
        // Each file goes in a part named files carrying its own file name.
        assertTrue(body.contains("name=\"files\"; filename=\"" + file.getName() + "\""));
        assertTrue(body.contains("hello file") && body.contains("t1"));
    }

    @Test
    public void noNetworkIsReportedToTheListener() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the library refuses before sending: the listener gets
        // NETWORK_NOT_AVAILABLE and the server records no request.
        shadowOf(manager).setActiveNetworkInfo(null);
        HttpSender.get(activity, "/x", null, new Recorder());
        assertEquals("failure:" + HttpException.NETWORK_NOT_AVAILABLE, last("failure"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void downloadsReportProgressShowTheDialogAndCanBeCancelled() throws Exception {
        // 40000 bytes of value 7 let the saved file be compared byte for byte.
        byte[] content = new byte[40000];
        Arrays.fill(content, (byte) 7);
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "one.bin");
        HttpSender.downloadFile(server.url("/one.bin").toString(), target.getPath(), new Recorder());
        // The success event carries the target path; progress is awaited separately because it may
        // be recorded after the success.
        assertEquals("success:" + target.getPath(), last("success"));
        waitUntil(() -> events.contains("loading:100"));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));

        events.clear();
        // An empty body still counts as a success and reaches 100 percent, leaving a zero-length
        // file at path0.
        server.enqueue(new MockResponse().setBody(""));
        HttpSender.downloadFile(server.url("/empty.bin").toString(), target.getPath() + "0", new Recorder());
        assertEquals("success:" + target.getPath() + "0", last("success"));
        waitUntil(() -> events.contains("loading:100"));
        // A 404 fails with a message starting HTTP 404, and path0 stays at 0 bytes rather than the
        // 7 bytes of missing.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        HttpSender.downloadFile(server.url("/gone.bin").toString(), target.getPath() + "0", new Recorder());
        assertTrue(last("failure").startsWith("failure:HTTP 404"));
        assertEquals(0, new File(target.getPath() + "0").length()); // the error body is not saved

        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        String[] finished = new String[1];
        // Wraps the download in a progress dialog titled 正在下载 and calls onDownloadFinished with
        // the path once it ends.
        new AttachmentDownloader(activity) {
            @Override
            public void onDownloadFinished(String filePath) {
                finished[0] = filePath;
            }
        }.downloadFile(server.url("/two.bin").toString(), target.getPath() + "2");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在下载", shadowOf(dialog).getTitle().toString());
        // Waits for both the callback and the dialog closing.
        waitUntil(() -> finished[0] != null && !dialog.isShowing());

        // Throttled to 1000 bytes a second, the 40000-byte body takes about 40 seconds, so the
        // download is still running when cancelled.
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)).throttleBody(1000, 1, TimeUnit.SECONDS));
        events.clear();
        HttpSender.downloadFile("slow.bin", target.getPath() + "3", new Recorder());
        // Each takeRequest removes the oldest recorded request, blocking until one has arrived.
        server.takeRequest();
        server.takeRequest();
        server.takeRequest();
        // Cancelling is keyed by the same URL string that was passed to downloadFile.
        HttpSender.cancelDownloadFile("slow.bin");
        // The transport's message depends on where the call was when cancelled.
        assertTrue(last("failure").length() > "failure:".length());
        // A cancelled download reports a failure and never a success.
        assertFalse(events.stream().anyMatch(e -> e.startsWith("success")));

        server.enqueue(new MockResponse().setBody(new Buffer().write(content)).throttleBody(1000, 1, TimeUnit.SECONDS));
        new AttachmentDownloader(activity) {
            @Override
            public void onDownloadFinished(String filePath) {
                finished[0] = filePath;
            }

            @Override
            public void onDownloadCompletely(String filePath, int tag, boolean statu) {
                // The end status is recorded, then super still runs so the base class's own
                // handling is not skipped.
                events.add("completely:" + statu);
                super.onDownloadCompletely(filePath, tag, statu);
            }
        }.downloadFile("slow.bin", target.getPath() + "4");
        server.takeRequest();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // While a download runs the dialog's action button reads 取消, and clicking it cancels.
        Button cancel = progress.findViewById(com.aldelin.lib.http.R.id.download_action_button);
        assertEquals("取消", cancel.getText().toString());
        cancel.performClick();
        // Cancelling ends with status false, closes the dialog and shows the 附件下载失败 toast.
        assertEquals("completely:false", last("completely"));
        waitUntil(() -> !progress.isShowing());
        assertEquals("附件下载失败", ShadowToast.getTextOfLatestToast());
        // finished still holds the two.bin path, so onDownloadFinished was not called for the
        // cancelled download.
        assertEquals(target.getPath() + "2", finished[0]);
    }

    @Test
    public void uploadsCheckCountAndSizeCompressPhotosAndCleanTheCache() throws Exception {
        Recorder listener = new Recorder();
        // The listener hands the uploader this directory; the end of the test checks it holds no
        // files.
        listener.cachePath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "compressed").getPath();
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Files.copy(new File("stubs/estate/server/media/ad1.png").toPath(), photo.toPath());
        File text = File.createTempFile("list", ".txt");
        Files.write(text.toPath(), "a list".getBytes());

        // Six files are one over the limit of five, so the upload is refused with a count message
        // and no request.
        FileUploader tooMany = new FileUploader(activity, Collections.nCopies(6, text.getPath()), new HashMap<>());
        tooMany.upload("up", listener);
        assertEquals("uploaded:false:抱歉,附件不能超过5个", last("uploaded"));

        FileUploader tooBig = new FileUploader(activity, Arrays.asList(photo, text), new HashMap<>());
        // With a maximum of 4 the photo is too large, and the message shows the limit as 0M.
        tooBig.setMaxSize(4);
        tooBig.upload("up", listener);
        // Counting to two waits for the new refusal, since last("uploaded") alone would already
        // match the first one.
        waitUntil(() -> events.stream().filter(e -> e.startsWith("uploaded")).count() == 2);
        assertEquals("uploaded:false:抱歉,附件不能超过0M", last("uploaded"));

        // A second photo with the same file name in another directory checks that both are sent as
        // separate parts.
        File samePhotoName = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other/photo.png");
        samePhotoName.getParentFile().mkdirs();
        Files.copy(new File("stubs/estate/server/media/bg1.png").toPath(), samePhotoName.toPath());
        server.enqueue(new MockResponse().setBody("{\"status\":200,\"body\":\"stored\"}"));
        FileUploader uploader = new FileUploader(activity, Arrays.asList(photo, samePhotoName, text), Collections.singletonMap("album", "a1"));
        uploader.upload("api/up", listener);
        // The uploaded:true prefix skips past the two earlier refusals.
        assertEquals("uploaded:true:stored", last("uploaded:true"));
        assertTrue(events.contains("compress"));
        RecordedRequest request = server.takeRequest();
        // The relative api/up is joined to the host as /api/up.
        assertEquals("/api/up", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("filename=\"photo.png\"") && body.contains("a list") && body.contains("a1"));
        // Splitting on the shared filename gives three pieces, so exactly two parts carry that
        // name; comparing each part up to the next boundary shows they hold different images.
        String[] photos = body.split("filename=\"photo.png\"");
        assertEquals(3, photos.length);
        assertNotEquals(photos[1].split("\r\n--")[0], photos[2].split("\r\n--")[0]);
        // Files.walk lists the whole cache directory tree; no regular file may be left there.
        try (java.util.stream.Stream<java.nio.file.Path> left = Files.walk(new File(listener.cachePath).toPath())) {
            assertTrue(left.noneMatch(Files::isRegularFile));
        }
        // The source photo survives compression and cleanup.
        assertTrue(photo.exists());
    }

    @Test
    public void retriesAreBoundedAndServerRefusalsAreNotRetried() {
        TestScheduler clock = new TestScheduler();
        // RxJava's computation scheduler is replaced by a virtual clock, so retry delays pass only
        // when the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        try {
            AtomicInteger attempts = new AtomicInteger();
            // Two timeouts then success: within 6 virtual seconds of delays the third attempt
            // emits ok.
            TestObserver<String> flaky = Observable.defer(() -> attempts.incrementAndGet() < 3
                    ? Observable.<String>error(new java.net.SocketTimeoutException()) : Observable.just("ok"))
                    .retryWhen(new RetryWhenProcess()).test();
            clock.advanceTimeBy(6, TimeUnit.SECONDS);
            flaky.assertValue("ok");
            assertEquals(3, attempts.get());

            attempts.set(0);
            // A constant IOException: after 60 virtual seconds the error surfaces after three
            // attempts in all, so retries stop at two.
            TestObserver<String> down = Observable.defer(() -> {
                attempts.incrementAndGet();
                return Observable.<String>error(new java.io.IOException("down"));
            }).retryWhen(new RetryWhenProcess()).test();
            clock.advanceTimeBy(60, TimeUnit.SECONDS);
            down.assertErrorMessage("down");
            assertEquals(3, attempts.get());

            attempts.set(0);
            // An ApiException is a server refusal and is passed on after one attempt, without
            // advancing the clock.
            TestObserver<String> refused = Observable.defer(() -> {
                attempts.incrementAndGet();
                return Observable.<String>error(new ApiException(500, "维护"));
            }).retryWhen(new RetryWhenProcess()).test();
            refused.assertErrorMessage("维护");
            assertEquals(1, attempts.get());
        } finally {
            // Restoring the default schedulers keeps the virtual clock out of later tests.
            RxJavaPlugins.reset();
        }
    }
}
