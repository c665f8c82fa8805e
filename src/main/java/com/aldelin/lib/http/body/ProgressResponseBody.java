/*
 * Wraps a response body so that reading it reports download progress. Each read through the
 * wrapped source adds to a running byte count, works out a percentage against the content length
 * and posts a callback to HttpSender's handler. The posted callbacks run one after another, and
 * once one of them sees completion it sets hadTotally, after which later callbacks stay silent, so
 * the listener receives 100 at most once.
 */
package com.aldelin.lib.http.body;

import com.aldelin.lib.http.listener.HttpLoadListener;
import com.aldelin.lib.http.util.HttpSender;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * ProgressResponseBody 用于将返回的内容以流的回调形式回调获取，这样可以用于下载以及上传的Track
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody responseBody;
    private volatile HttpLoadListener progressListener = null;
    private BufferedSource bufferedSource;
    /**
     * Set by the posted callback when completion is reached; blocks any report after the final
     * 100.
     */
    private boolean hadTotally = false;

    public ProgressResponseBody(ResponseBody responseBody, HttpLoadListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
        this.hadTotally = false;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    /**
     * 返回值长度
     *
     * @return
     */
    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Wrapped once and cached, so the running byte count covers every read of the body.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            //当前读取字节数
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                // Returns -1 at end of stream, which adds nothing to the count.
                long bytesRead = super.read(sink, byteCount);
                //增加当前读取的字节数，如果读取完成了bytesRead会返回-1
                totalBytesRead = totalBytesRead + (bytesRead != -1 ? bytesRead : 0);
                // Gives a percentage, e.g. 512 of 2048 bytes gives 25. An unknown length is -1,
                // which makes the value negative; an empty body is complete at once.
                final int progress = responseBody.contentLength() == 0 ? 100
                        : (int) (totalBytesRead * 100 / responseBody.contentLength());
                final long fileSize = responseBody.contentLength();
                if (progressListener != null) {
                    // The callback runs later on the handler; progress and fileSize are fixed now,
                    // but totalBytesRead is read when it runs and may already have grown.
                    HttpSender.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!hadTotally) {
                                // With an unknown length of -1, the byte count is never below
                                // fileSize, so the first callback reports 100 and sets hadTotally.
                                if (progress < 100 && totalBytesRead < fileSize) {
                                    progressListener.loading(progress, totalBytesRead, fileSize);
                                } else {
                                    progressListener.loading(100, fileSize, fileSize);
                                }
                            }
                            //结束的时候需要回调100
                            if (progress >= 100 || totalBytesRead >= fileSize) {
                                hadTotally = true;
                            }
                        }
                    });
                }
                return bytesRead;
            }
        };
    }

}
