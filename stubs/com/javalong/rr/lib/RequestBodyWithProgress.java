// Stand-in for the rr library's RequestBodyWithProgress: wraps an OkHttp RequestBody and reports
// the bytes written so far to an IProgressListener (on the thread that sends the request).
package com.javalong.rr.lib;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class RequestBodyWithProgress extends RequestBody {
    private final RequestBody body;
    private final IProgressListener listener;

    public RequestBodyWithProgress(RequestBody body, IProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long max = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                listener.onProgressUpdated(written, max);
            }
        });
        body.writeTo(counting);
        counting.flush();
    }
}
