/*
 * Requests wait in one queue served by a single worker thread that initCache starts. appendRequest
 * adds at the tail, while insertRequest puts requests ahead of all appended ones but behind
 * earlier inserted ones, and both wake the worker. Each request is read from its existing save
 * file, or downloaded and then written to that file through a temporary file. The result goes back
 * to the main thread, where finish dispatches payloads and then calls the delegate. dispose stops
 * the worker the next time it takes the lock.
 */
package com.jalvedex.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The SDK's request queue: a worker thread fetches each WebRequest from the social server (with
 * the session key in the "social-sid" header when the request requires it), keeps cacheable
 * answers in files, and on the main thread hands the "payloads" of a dispatchable reply to
 * PapayaSocialSdk.handleResponse before telling the request's delegate.
 */
public final class WebCache extends CacheRegistry implements Disposable, Runnable {
    private final File cacheDir;
    private final LinkedList<WebRequest> requests = new LinkedList<WebRequest>();
    /**
     * Length of the prefix of requests placed by insertRequest. For example, queue [A, B] plus
     * insert X gives [X, A, B] with 1, then insert Y gives [X, Y, A, B] with 2.
     */
    private int inserted;
    private boolean disposed;

    public WebCache(String name, Context context) {
        cacheDir = new File(context.getCacheDir(), name);
    }

    public void initCache() {
        cacheDir.mkdirs();
        new Thread(this, "WebCache").start();
    }

    /**
     * The cache file of url; a temporary one is written first and then renamed to it.
     */
    public File cachedFile(String url, boolean temporary) {
        return new File(cacheDir, IoUtils.md5(url) + (temporary ? ".tmp" : ""));
    }

    public synchronized void appendRequest(WebRequest request) {
        requests.addLast(request);
        notifyAll();
    }

    public synchronized void insertRequest(WebRequest request) {
        requests.add(inserted++, request);
        notifyAll();
    }

    public synchronized void removeRequest(WebRequest request) {
        int i = requests.indexOf(request);
        if (i >= 0) {
            requests.remove(i);
            // Removing a request from the inserted prefix shrinks it, so later inserts still land
            // right after the remaining inserted ones.
            if (i < inserted) {
                inserted--;
            }
        }
    }

    /**
     * Logs in by API key and device id; the reply carries the login and friends payloads.
     */
    public void tryLogin() {
        PapayaSocialSdk sdk = PapayaSocialSdk.getInstance();
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("api_key", sdk.getApiKey());
        params.put("duid", sdk.getDUID());
        params.put("package", sdk.getAppID());
        WebRequest request = new WebRequest(HttpJsonUtils.createURL(HttpJsonUtils.compositeUrl("json_login", params)), false);
        request.setRequireSid(false);
        request.setDispatchable(true);
        insertRequest(request);
    }

    @Override
    public synchronized void dispose() {
        disposed = true;
        notifyAll();
    }

    @Override
    public void run() {
        while (true) {
            WebRequest request;
            synchronized (this) {
                // The loop re-checks after spurious wakeups and ignored interrupts; wait releases
                // the lock so callers can queue requests or dispose.
                while (!disposed && requests.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Disposal wins over queued requests: they are dropped and their delegates are
                // never called.
                if (disposed) {
                    return;
                }
                request = requests.removeFirst();
                // Taking the head uses up one inserted request whenever any are counted, keeping
                // the prefix count in step with the queue.
                if (inserted > 0) {
                    inserted--;
                }
            }
            // The fetch runs outside the lock, so requests can be queued while a download is in
            // progress.
            fetch(request);
        }
    }

    private void fetch(final WebRequest request) {
        byte[] data = null;
        int status = 0;
        File saveFile = request.getSaveFile();
        try {
            // A save file that already exists is served from disk with no network call; status
            // stays 0 but the body is set, so this counts as success.
            if (saveFile != null && saveFile.exists()) {
                data = read(new FileInputStream(saveFile));
            } else {
                HttpURLConnection connection = (HttpURLConnection) HttpJsonUtils.rewriteURL(request.getUrl()).openConnection();
                String sid = SessionManager.getInstance().getSessionKey();
                if (request.isRequireSid() && sid != null) {
                    connection.setRequestProperty("social-sid", sid);
                }
                status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    data = read(connection.getInputStream());
                    if (saveFile != null) {
                        // The body goes to a temporary file that is then renamed, so an
                        // interrupted write leaves no partial file under the save file's name.
                        File tmp = cachedFile(request.getUrl().toString(), true);
                        FileOutputStream out = new FileOutputStream(tmp);
                        try {
                            out.write(data);
                        } finally {
                            IoUtils.close(out);
                        }
                        tmp.renameTo(saveFile);
                    }
                }
                connection.disconnect();
            }
        } catch (Exception e) {
            IoUtils.logger.e(e, "Failed to fetch %s", request);
        }
        // A non-200 answer or an exception leaves the body null; the status keeps the HTTP code,
        // or 0 if none was received.
        final byte[] body = data;
        final int code = status;
        // Payload handling and delegate calls happen on the main thread, not on this worker.
        AndroidUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                finish(request, body, code);
            }
        });
    }

    private static byte[] read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            IoUtils.close(in);
        }
    }

    private void finish(WebRequest request, byte[] body, int status) {
        WebConnection connection = new WebConnection(request, body);
        // Payloads are handled in reply order before the delegate is called.
        if (body != null && request.isDispatchable()) {
            JsonArray payloads = HttpJsonUtils.getJsonArray(HttpJsonUtils.parseJsonObject(connection.getText()), "payloads");
            for (int i = 0; payloads != null && i < payloads.length(); i++) {
                PapayaSocialSdk.getInstance().handleResponse(payloads.optJSONArray(i));
            }
        }
        WebConnection.Delegate delegate = request.getDelegate();
        if (delegate != null) {
            // Success is judged by the body alone, so a cached read with status 0 still counts as
            // finished.
            if (body != null) {
                delegate.connectionFinished(connection);
            } else {
                delegate.connectionFailed(connection, status);
            }
        }
    }
}
