/*
 * Copies a local directory tree, resolving both paths through FileUtils.localPath, and can delete
 * the source afterwards with FileUtils.delFolder.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * 本机（Windows）目录操作，路径可带 file:// 前缀
 */
public class Windows {

    private Windows() {
    }

    /**
     * 把目录 srcDir 的内容复制到目录 destDir（覆盖已有文件）；deleteSource 为 true 时复制后删除 srcDir
     */
    public static void copy(String srcDir, String destDir, boolean deleteSource) throws IOException {
        Path src = FileUtils.localPath(srcDir);
        Path dest = FileUtils.localPath(destDir);
        try (Stream<Path> walk = Files.walk(src)) {
            // Files.walk visits src itself first and each directory before its contents, so target
            // directories exist before files are copied into them. src itself maps to dest.
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path target = dest.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Deletion only follows a completed copy; an exception above leaves the source in place.
        if (deleteSource) {
            FileUtils.delFolder(srcDir);
        }
    }

}
