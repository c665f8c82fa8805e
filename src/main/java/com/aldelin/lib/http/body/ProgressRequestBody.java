/*
 * Wraps an OkHttp request body so an HttpLoadListener can follow an upload. Content type and
 * length come from the wrapped body. writeTo pushes the bytes through a counting sink, and after
 * each write that sink posts a loading callback to HttpSender's handler.
 */
package com.aldelin.lib.http.body;

import com.aldelin.lib.http.listener.HttpLoadListener;
import com.aldelin.lib.http.util.HttpSender;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports on the main thread how much of it has been written.
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody requestBody;
    private final HttpLoadListener listener;

    public ProgressRequestBody(RequestBody requestBody, HttpLoadListener listener) {
        this.requestBody = requestBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // This is read once before writing; an unknown length (-1) or a zero length makes every
        // reported percent 0.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long written = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                // The count is copied into a final local because written keeps growing before the
                // posted runnable runs.
                final long current = written;
                HttpSender.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, 500 of 2000 bytes gives 500*100/2000 = 25.
                        listener.loading(total > 0 ? (int) (current * 100 / total) : 0, current, total);
                    }
                });
            }
        });
        requestBody.writeTo(counting);
        // The Okio buffer holds the last bytes until it is flushed; without this the tail would
        // not reach sink.
        counting.flush();
    }
}
