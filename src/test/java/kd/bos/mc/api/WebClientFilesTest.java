package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.mc.utils.FileUtils;
import kd.bos.standin.StandInCluster;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Web-client files deployed to the static-resource machine (the stand-in SSH machine). Numbers start with "w14".
 */
class WebClientFilesTest {

    /**
     * Serves the zip for requests whose servertype is HTTP.
     */
    private static HttpServer files;
    /**
     * Lies under the SSH root, so files the service writes over SSH can be read back directly with
     * Files.
     */
    private static Path staticPath;

    @BeforeAll
    static void setUp() throws Exception {
        StandInCluster sc = cluster();
        staticPath = sc.getSshRoot().resolve("w14static");
        ok(newMachine("w14m", sc.getSshPassword()));
        ok(newCluster("w14c", "staticRSMachine", "w14m", "staticRSPath", staticPath.toString()));
        newTenant("w14t", "w14c");
        // Built once and captured by the handler, so every request gets the same bytes.
        byte[] zip = zip("index.html", "<p>w14</p>", "js/app.js", "w14()");
        // Port 0 lets the system pick a free port, which the tests read back from getAddress(). A
        // backlog of 0 means the system default.
        files = HttpServer.create(new InetSocketAddress(StandInCluster.HOST, 0), 0);
        files.createContext("/w14web.zip", ex -> {
            // The length is sent up front, so the body is exactly the zip bytes.
            ex.sendResponseHeaders(200, zip.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(zip);
            }
        });
        files.start();
    }

    @AfterAll
    static void tearDown() throws Exception {
        files.stop(0);
        // A relative path, resolved against the working directory. uploadFile checks that its
        // temporary copy there is gone.
        FileUtils.delFolder("tempwebfile");
    }

    /**
     * Arguments alternate between entry name and text, so an odd count fails on i + 1. The archive
     * is complete only once the stream closes, which is why the bytes are read after the try
     * block.
     */
    private static byte[] zip(String... nameAndText) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameAndText[i]));
                zip.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static JSONObject update(String keys, Map<String, String> file) throws Exception {
        // dcid w14dc and isv w14isv are plain strings here; the isv value picks the isv/w14isv
        // folder that deployed() reads.
        return call("WebClientFilesService", Map.of("tenantid", "w14t", "dcid", "w14dc", "isv", "w14isv",
                "keys", keys, "files", List.of(file)));
    }

    private static String deployed(String path) throws Exception {
        return Files.readString(staticPath.resolve("isv/w14isv").resolve(path));
    }

    @Test
    void webClientFilesService() throws Exception {
        // The HTTP source points at the local server. destpath "web" places the unpacked entries
        // under isv/w14isv/web, nested folders included.
        ok(update("w14web", Map.of("name", "w14web.zip", "fileserverpath", "http://" + StandInCluster.HOST + ":"
                + files.getAddress().getPort() + "/w14web.zip", "servertype", "HTTP", "destpath", "web")));
        assertEquals("<p>w14</p>", deployed("web/index.html"));
        assertEquals("w14()", deployed("web/js/app.js"));

        // The stored record for this tenant and key returns the dcid and destPath given in the
        // deployment.
        JSONObject record = ok(call("GetWebClientFilesService", Map.of("tenantid", "w14t", "keys", "w14web")))
                .getJSONObject("data");
        assertEquals("w14dc", record.getString("dcid"));
        assertEquals("web", record.getJSONArray("files").getJSONObject(0).getString("destPath"));
    }

    @Test
    void refusesEmptyFieldsAndIllegalNames() throws Exception {
        JSONObject empty = update("w14bad", Map.of("name", "a.zip", "fileserverpath", "", "servertype", "HTTP"));
        assertEquals("files中存在参数为空：name=a.zip,fileserverpath=,servertype=HTTP", empty.getString("description"));
        // The FS server type without a destpath is refused.
        JSONObject noDest = update("w14bad", Map.of("name", "a.zip", "fileserverpath", "a.zip", "servertype", "FS"));
        assertEquals("检测到files中destpath为空", noDest.getString("description"));
        // A ".." in the file name is refused before anything is fetched.
        JSONObject dots = update("w14bad", Map.of("name", "../w14.zip", "fileserverpath", "a.zip", "servertype", "FS", "destpath", "web"));
        assertEquals("更新失败：输入参数中存在非法字符。", dots.getString("description"));
        // Here the source is valid but the destpath climbs out of the folder: from isv/w14isv,
        // "../../w14out" would resolve to staticPath/w14out. The check below shows nothing was
        // written there.
        JSONObject dest = update("w14bad", Map.of("name", "w14web.zip", "fileserverpath", "http://" + StandInCluster.HOST + ":"
                + files.getAddress().getPort() + "/w14web.zip", "servertype", "HTTP", "destpath", "../../w14out"));
        assertEquals("更新失败：输入参数中存在非法字符。", dest.getString("description"));
        assertFalse(Files.exists(staticPath.resolve("w14out")));
    }

    @Test
    void uploadFile() throws Exception {
        // The zip is sent as w14up.zip with destPath "up", so its entry ends up at
        // isv/w14isv/up/up.html.
        JSONObject answer = upload("up", zip("up.html", "w14 upload"));
        assertEquals("0", answer.getString("errorCode"), answer.toJSONString());
        assertEquals("保存静态资源文件 w14up.zip 成功。", answer.getString("data"));
        assertEquals("w14 upload", deployed("up/up.html"));
        assertFalse(new File("tempwebfile/w14up.zip").exists());

        // A ".." in destPath is refused with error code 601.
        JSONObject dots = upload("../up", zip("up.html", "x"));
        assertEquals("601", dots.getString("errorCode"));
        assertEquals("参数[目标路径=../up]非法，请检查。", dots.getString("message"));
        // the platform refuses a call that lacks a required parameter
        assertEquals("required parameter destPath is missing", upload(null, zip("up.html", "x")).getString("message"));
    }

    @Test
    void uploadsOfOneFileNameAtOnceKeepTheirOwnContent() throws Exception {
        // Six uploads run at once with the same file name w14up.zip but different destinations.
        // Each text is 6 characters times 20000, or 120000 characters, so the uploads overlap in
        // time.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            List<Future<JSONObject>> answers = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                byte[] zip = zip("at.html", ("w14 " + i + " ").repeat(20000));
                String dest = "at" + i;
                // dest and zip are new locals on each pass, so each task captures its own values.
                answers.add(pool.submit(() -> upload(dest, zip)));
            }
            for (int i = 0; i < 6; i++) {
                // get() waits for that upload; a second get() returns the same answer.
                assertEquals("0", answers.get(i).get().getString("errorCode"), answers.get(i).get().toJSONString());
                assertEquals(("w14 " + i + " ").repeat(20000), deployed("at" + i + "/at.html"));
            }
        } finally {
            // shutdown lets running tasks finish, and the finally block runs it even when an
            // assertion fails.
            pool.shutdown();
        }
    }

    /** POST multipart/form-data to uploadFile as the API user (a null destPath is left out). */
    private static JSONObject upload(String destPath, byte[] zip) throws Exception {
        // A fixed boundary; it must not occur inside the zip bytes or the text values.
        String boundary = "w14boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, Object> text = params("tenantid", "w14t", "dcId", "w14dc", "isv", "w14isv", "keys", "w14up",
                "destPath", destPath, "servertype", "HTTP");
        // Collection.remove drops only one null entry, which is enough here because destPath is
        // the only value that can be null.
        text.values().remove(null);
        for (Map.Entry<String, Object> e : text.entrySet()) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The file part is always named "file" with the file name w14up.zip, whatever the
        // destination.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"w14up.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(zip);
        // The closing boundary ends with "--", which marks the end of the multipart body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The userId header carries API_USER, and the request goes to the server on port().
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port()
                + "/kapi/v2/mc/webClient/uploadFile")).header("userId", String.valueOf(API_USER))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        // The body is parsed whatever the HTTP status, so refusals come back as JSON answers too.
        return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }
}
