package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * 本地文件
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * 把输入流保存为文件（创建上级目录，覆盖已有文件），并关闭输入流
     */
    public static void saveFileByInputStream(InputStream in, File file) throws IOException {
        try (InputStream is = in) {
            // The path is made absolute first so a bare file name still has a parent directory to
            // create.
            Files.createDirectories(file.toPath().toAbsolutePath().getParent());
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * 扩展名（不含 "."），没有时为 ""
     */
    public static String getExtensionName(String fileName) {
        // Only the last dot counts, e.g. "a.tar.gz" gives "gz".
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * 去掉扩展名的文件名
     */
    public static String getFileNameNoEx(String fileName) {
        // Matches getExtensionName, e.g. "a.tar.gz" gives "a.tar", and a name without a dot is
        // returned whole.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * 创建目录（含上级目录），路径可带 file:// 前缀
     */
    public static void createDir(String dir) throws IOException {
        Files.createDirectories(localPath(dir));
    }

    /**
     * 把字节写为目录 dir 下的文件 fileName（创建目录，覆盖已有文件）
     */
    public static File byte2File(byte[] data, String dir, String fileName) throws IOException {
        Files.createDirectories(Paths.get(dir));
        File file = new File(dir, fileName);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * 删除目录及其内容，不存在时不变
     */
    public static void delFolder(String dir) throws IOException {
        Path path = localPath(dir);
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts each child path before its parent, so every folder is already
            // empty when it is deleted.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /**
     * 本地路径，去掉 file:// 前缀
     */
    static Path localPath(String path) {
        return Paths.get(path.startsWith("file://") ? path.substring(7) : path);
    }

}
