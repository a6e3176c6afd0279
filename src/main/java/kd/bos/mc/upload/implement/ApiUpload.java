/*
 * Fetches a file from a URL into a local upload folder and returns the saved path. The stream
 * opened by execute is kept in a field so close can release it, so callers should use it in
 * try-with-resources.
 */
package kd.bos.mc.upload.implement;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FilenameUtils;

/**
 * 把地址上的文件取到控制台的文件库（设置 mc.upload.path，默认临时目录下的 mc-upload），同名文件被替换
 */
public class ApiUpload implements AutoCloseable {

    private final String url;
    /**
     * Set by execute and closed by close; it stays null if execute failed before opening it.
     */
    private InputStream in;

    ApiUpload(String url) {
        this.url = url;
    }

    /**
     * 取文件，返回文件在文件库中的路径
     */
    public String execute() throws IOException {
        URL source = URI.create(url).toURL();
        Path dir = Files.createDirectories(Path.of(System.getProperty("mc.upload.path",
                System.getProperty("java.io.tmpdir") + "/mc-upload")));
        Path target = dir.resolve(FilenameUtils.getName(source.getPath()));
        in = source.openStream();
        // A file of the same name already in the folder is overwritten.
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        return target.toString();
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
