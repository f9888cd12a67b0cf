/*
 * Downloads a URL to a file with the shared HTTP client and reports the outcome as a DataResponse
 * code. A caller builds a DownloadTask with createTask, then downloadTo stores the target file and
 * calls execute, which hands the task to download; the static accessors let that code read the
 * task's private fields. init must run first, because download checks the stored application
 * context and throws without it.
 */
package cz.dornetix.tools;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DataUtil {

    /**
     * Application context stored by init; download needs it for the connectivity check.
     */
    private static Context appContext;

    public static class ReadTask {}
    public static class WriteTask {}

    /**
     * One GET download: url is fixed at construction, file is set by downloadTo, headers may be
     * null so that only the client's default headers are sent, and gzip selects compressed output.
     */
    public static class DownloadTask {

        private final String url;
        private File file;
        private Map headers;
        private boolean gzip = false;

        public DownloadTask(String url) {
            this.url = url;
        }

        /**
         * Runs synchronously: the result comes back only after the request and the file copy have
         * finished.
         */
        public DataResponse downloadTo(File file) {
            this.file = file;
            return execute(this);
        }


        static String getUrl(DownloadTask task) {
            return task.url;
        }

        static File getFile(DownloadTask task) {
            return task.file;
        }

        static Map getHeaders(DownloadTask task) {
            return task.headers;
        }

        static boolean isGzip(DownloadTask task) {
            return task.gzip;
        }
    }

    public static void init(Application app) {
        appContext = app.getApplicationContext();
    }

    protected static boolean isInitialized() {
        return appContext != null;
    }

    protected static void checkInitialized() {
        if (!isInitialized()) {
            throw new NullPointerException("DataUtil not initialized, make sure to call DataUtil.initApp first!");
        }
    }

    public static DownloadTask createTask(String url) {
        return new DownloadTask(url);
    }

    static DataResponse execute(DownloadTask task) {
        return download(task);
    }

    /**
     * Result codes are -3 when offline, 0 when the response succeeded with a body, the HTTP status
     * when it did not, and -2 when any exception is thrown, including one thrown while writing the
     * file. The file is written only on the success path.
     */
    private static DataResponse download(DownloadTask task) {
        checkInitialized();

        if (!NetworkMonitor.isConnected(appContext)) {
            // network not available
            return DataResponse.fromCode(-3);
        }

        Response response = null;
        try {
            long start = System.currentTimeMillis();

            Request request = HttpClient.getInstance().newGetRequest(DownloadTask.getUrl(task), DownloadTask.getHeaders(task));
            response = HttpClient.getInstance().execute(request);
            ResponseBody body = response.body();

            // The code is fixed before copying, so a failure during the copy is reported through
            // the catch as -2 instead. A 404, for example, gives DataResponse.of(404, null, url)
            // and leaves the file untouched.
            DataResponse dataResponse = response.isSuccessful() && body != null ? DataResponse.fromCode(0) : DataResponse.of(response.code(), null, DownloadTask.getUrl(task));

            if (response.isSuccessful() && body != null) {
                InputStream responseStream = body.byteStream();

                OutputStream outputStream;
                // With gzip, the downloaded bytes are compressed on their way to disk, so the file
                // holds a gzip stream rather than the raw body.
                if (DownloadTask.isGzip(task)) {
                    outputStream = new GZIPOutputStream(Files.newOutputStream(DownloadTask.getFile(task).toPath()));
                } else {
                    outputStream = Files.newOutputStream(DownloadTask.getFile(task).toPath());
                }

                // A 64 KiB buffer; read returns -1 at the end of the body.
                byte[] buffer = new byte[65_536];
                int bytesRead;
                try {
                    while ((bytesRead = responseStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            }

            return dataResponse;
        } catch (Exception e) {
            // generic error
            return DataResponse.of(-2, e.getLocalizedMessage(), DownloadTask.getUrl(task));
        } finally {
            // The response is closed on every path, success or failure, which releases its body
            // and connection.
            if (response != null) {
                response.close();
            }
        }
    }
}
