/*
 * Uploads patch files to a file server over HTTP using WebDAV requests. mkdir and upload2Server
 * both go through send, which lazily builds one HttpClient on its own thread pool and turns any
 * unexpected status into an IOException. Directories are created with MKCOL before their contents
 * are sent with PUT. close must be called to stop the pool once uploading is done.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 经 HTTP（WebDAV：MKCOL 建目录，PUT 上传文件）上传到 nginx 文件服务器；远程目录相对服务器地址
 */
public class PatchUpload implements AutoCloseable {

    private final String serverUrl;
    /**
     * Both the executor and the client are created on the first send, so an instance that never
     * sends holds no threads.
     */
    private ExecutorService executor;
    private HttpClient client;

    private PatchUpload(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public static PatchUpload create(UploadInfo info) {
        return new PatchUpload(info.getServerUrl());
    }

    /**
     * 逐级创建远程目录，已存在的不变
     */
    public void mkdir(String dir) throws IOException, InterruptedException {
        StringBuilder path = new StringBuilder();
        // Each path segment adds one MKCOL, e.g. "/a/b/" sends "a/" then "a/b/"; empty segments
        // from doubled or edge slashes are skipped.
        for (String part : dir.split("/")) {
            if (!part.isEmpty()) {
                path.append(part).append('/');
                // A 405 reply is accepted because WebDAV answers MKCOL on an existing collection
                // with 405, so repeating mkdir is harmless.
                send("MKCOL", path.toString(), HttpRequest.BodyPublishers.noBody(), 405);
            }
        }
    }

    /**
     * 上传文件到远程目录；为目录时上传其内容
     */
    public void upload2Server(File file, String remoteDir) throws IOException, InterruptedException {
        // The trailing slash is added once so the child names below can be appended directly.
        String dir = remoteDir.endsWith("/") ? remoteDir : remoteDir + "/";
        if (!file.isDirectory()) {
            send("PUT", dir + file.getName(), HttpRequest.BodyPublishers.ofFile(file.toPath()), 0);
            return;
        }
        File[] children = file.listFiles();
        // For a directory, its contents land directly in remoteDir, not in a subfolder named after
        // it; a null listing is treated as empty.
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                // The child folder is created before recursing into it, so its files have a
                // collection to be put into.
                send("MKCOL", dir + child.getName() + "/", HttpRequest.BodyPublishers.noBody(), 405);
                upload2Server(child, dir + child.getName());
            } else {
                upload2Server(child, dir);
            }
        }
    }

    private void send(String method, String path, HttpRequest.BodyPublisher body, int alsoOk) throws IOException, InterruptedException {
        if (client == null) {
            executor = Executors.newCachedThreadPool();
            client = HttpClient.newBuilder().executor(executor).build();
        }
        String url = serverUrl.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).method(method, body).build();
        int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        // Any 2xx passes; PUT passes 0 as its extra code, which no HTTP reply uses, so for uploads
        // only 2xx succeeds.
        if ((status < 200 || status >= 300) && status != alsoOk) {
            throw new IOException(method + " " + url + ": HTTP " + status);
        }
    }

    @Override
    public void close() {
        if (executor != null) {
            // Nothing was started if no request was ever sent, so there is nothing to shut down.
            executor.shutdownNow();
        }
    }
}
