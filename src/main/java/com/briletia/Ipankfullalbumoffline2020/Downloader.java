/*
 * Does the app's HTTP work with HttpURLConnection. download streams one response into a file; a
 * ProgressListener sizes the buffer, sees each running byte count and can stop the download.
 * resolve finds, on a thread of its own, the address and content type where an item's audio
 * answers, then reports back through a ResultCallback posted to the main looper. Both go through
 * connect, which only sets the Accept header, and through mimeType, which drops the content type's
 * parameters; nothing is kept between calls.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP for the app: downloads a file, and resolves where an item's audio answers.
 */
final class Downloader {

    /**
     * Called on the thread that runs download: setTotalBytes once before any data, then onProgress
     * after each buffer is written, with the running total.
     */
    interface ProgressListener {
        void setTotalBytes(long bytes);

        int getBufferSize();

        // Returns true to stop the download.
        boolean onProgress(long bytesWritten);
    }

    // Answered on the main thread; onResult(null) follows an onError.
    interface ResultCallback {
        void onResult(AudioInfo info);

        void onError(String message, int code);
    }

    static final int ERROR_IO = -1;
    static final int ERROR_UNACCEPTABLE_TYPE = -3;

    /**
     * A GET with the Accept header. A response of an unacceptable type is refused with an
     * IOException; the file is removed when the download fails or is stopped.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = connect(fromUri, acceptHeader);
        try {
            String type = mimeType(connection);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " at " + fromUri);
            }
            // getContentLengthLong gives -1 when the server sends no length, as with a chunked
            // response, so listeners must accept an unknown total.
            listener.setTotalBytes(connection.getContentLengthLong());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                // getBufferSize must be above zero: a zero-length buffer makes read return 0,
                // which ends the loop at once with an empty file counted as complete.
                byte[] buffer = new byte[listener.getBufferSize()];
                long written = 0;
                boolean stopped = false;
                // read returns -1 at the end of the body; the stop flag is checked before each
                // read, so once onProgress returns true no further byte is read.
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    stopped = listener.onProgress(written);
                }
                // complete is set only here, so a read or write that throws leaves it false, and
                // the finally deletes the partial file before the exception goes on.
                complete = !stopped;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Resolves the item's audio off the main thread: a downloaded track's file (cachedPath), or
     * where its location finally answers over HTTP, and its content type.
     */
    static void resolve(final AudioItem item, final String cachedPath,
                        final Collection<String> unacceptableMimeTypes, final ResultCallback callback) {
        // Made on the calling thread but bound to the main looper, so the callback runs on the
        // main thread whichever thread calls resolve.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioInfo info = null;
                String message = null;
                int code = 0;
                if (cachedPath != null) {
                    info = new AudioInfo(cachedPath, null);
                } else {
                    try {
                        // HttpURLConnection follows redirects by default, so getURL below gives
                        // the final address; a location answering 302 to /track.mp3 resolves to
                        // that /track.mp3 address.
                        HttpURLConnection connection = connect(item.location, "audio/*");
                        try {
                            // getResponseCode sends the request; any status from 400 up becomes an
                            // IOException and so ERROR_IO.
                            if (connection.getResponseCode() >= 400) {
                                throw new IOException(connection.getResponseCode() + " " + item.location);
                            }
                            String type = mimeType(connection);
                            if (unacceptableMimeTypes.contains(type)) {
                                code = ERROR_UNACCEPTABLE_TYPE;
                                message = "Unacceptable content type " + type + " at " + item.location;
                            } else {
                                info = new AudioInfo(connection.getURL().toString(), type);
                            }
                        } finally {
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        code = ERROR_IO;
                        message = e.toString();
                    }
                }
                final AudioInfo result = info;
                final String error = message;
                final int errorCode = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each failure reaches onError with ERROR_IO or ERROR_UNACCEPTABLE_TYPE,
                        // and onResult(null) follows it, so a receiver can finish its work in one
                        // place.
                        if (result == null) {
                            callback.onError(error, errorCode);
                        }
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    private static HttpURLConnection connect(String uri, String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        return connection;
    }

    // The content type without its parameters, e.g. "text/html" of "text/html; charset=utf-8".
    private static String mimeType(HttpURLConnection connection) {
        String type = connection.getContentType();
        return type == null ? null : type.split(";")[0].trim();
    }
}
