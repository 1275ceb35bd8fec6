/*
 * Downloads a URL to a local file on a background thread and reports the start, byte progress and
 * the saved path to a listener. execute expects exactly two strings, the URL and then the
 * destination path. doInBackground streams the body to disk, publishing (contentLength, bytesDone)
 * after each chunk, and returns the absolute path, or null on any failure. The listener is held
 * weakly and should be set before execute so that onPreExecute reaches it; callbacks are skipped
 * once the listener has been collected.
 */
package com.talrobex.game.api;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileDownLoadTask extends AsyncTask<String, Long, String> {
    private static final String TAG = FileDownLoadTask.class.getSimpleName();


    /**
     * Weak so that a running download does not keep the listener alive; it stays null until
     * setProgressChangedListener is called.
     */
    private WeakReference<FileDownLoadListener> progressChangedListener;

    public void setProgressChangedListener(FileDownLoadListener progressChangedListener) {
        this.progressChangedListener = new WeakReference<>(progressChangedListener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressChangedListener != null) {
            FileDownLoadListener fileDownLoadListener = progressChangedListener.get();
            if (fileDownLoadListener != null) {
                fileDownLoadListener.onPreExecute();
            }
        }
    }

    @Override
    protected final String doInBackground(String... strings) {
        Log.d(TAG, "doInBackground() called with: strings = [" + Arrays.toString(strings) + "]");
        // Any argument count other than two, or an empty URL or path, returns null, which reaches
        // onResult as a failure.
        if (strings == null || strings.length != 2) {
            return null;

        }
        Log.d(TAG, "doInBackground() called with: strings = [" + Arrays.toString(strings) + "]");
        if (TextUtils.isEmpty(strings[0]) || TextUtils.isEmpty(strings[1])) {
            return null;

        }
        Log.d(TAG, "doInBackground() called with: strings = [" + Arrays.toString(strings) + "]");
        String url = strings[0];
        String path = strings[1];

        // A fresh client for each task, without the signing and logging interceptors that
        // HttpUtils configures.
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        int code = response.code();
        Log.d(TAG, "doInBackground: code:" + code);
        // Only 2xx statuses count as success; the response is closed here because its body is
        // never read.
        if (code < 200 || code >= 300) {
            response.close();
            return null;
        }
        ResponseBody responseBody = response.body();
        if (null == responseBody) {
            return null;
        }

        // OkHttp gives -1 when the length is unknown, so listeners must handle a negative total.
        // The first call with 0 lets them show the total before any bytes arrive.
        long contentLength = responseBody.contentLength();
        publishProgress(contentLength, 0L);


        File destinationFile = new File(path);
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
            // Each read fills at most 1024 bytes. For example, a 3000-byte body read in full
            // chunks yields progress of 1024, 2048 and then 3000.
            byte[] data = new byte[1024];
            inputStream = responseBody.byteStream();
            int len;
            long total = 0;
            while ((len = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, len);
                total += len;
                publishProgress(contentLength, total);
            }
            outputStream.flush();
            // The finally block still runs after this return and closes both streams.
            return destinationFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed on its own, and close() swallows IOException, so a failure on
            // the output does not skip closing the input.
            if (null != outputStream) {
                close(outputStream);
            }
            if (null != inputStream) {
                close(inputStream);
            }
        }


        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (progressChangedListener != null) {
            FileDownLoadListener fileDownLoadListener = progressChangedListener.get();
            if (fileDownLoadListener != null) {
                fileDownLoadListener.onResult(s);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if (progressChangedListener != null) {
            FileDownLoadListener fileDownLoadListener = progressChangedListener.get();
            if (fileDownLoadListener != null) {
                // Index 0 is the content length and index 1 the bytes done, matching every
                // publishProgress call in doInBackground.
                fileDownLoadListener.onProgress(values[0], values[1]);
            }
        }
    }


    /**
     * Catches the IOException so that cleanup in the finally block cannot replace the method's
     * return value.
     */
    private void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * AsyncTask invokes these from its main-thread callbacks; filePath is null when the download
     * failed.
     */
    public interface FileDownLoadListener {

        void onPreExecute();
        void onProgress(long contentLength, long done);

        void onResult(String filePath);
    }
}
