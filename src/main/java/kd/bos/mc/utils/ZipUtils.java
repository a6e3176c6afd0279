/*
 * Extracts every entry of a zip archive beneath a destination directory, overwriting existing
 * files, and can then delete the archive.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 压缩包
 */
public class ZipUtils {

    private ZipUtils() {
    }

    /**
     * 把压缩包解压到目录 destDir（覆盖已有文件）；deleteSource 为 true 时解压后删除压缩包
     */
    public static void unzip(File archive, String destDir, boolean deleteSource) throws IOException {
        // Entry names are resolved against this absolute, normalized directory, so a relative
        // destDir is taken from the working directory.
        Path dest = Paths.get(destDir).toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(archive)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                Path target = dest.resolve(entry.getName()).normalize();
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // An archive need not contain entries for parent directories, so each file's
                // parent is created before the file is written.
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Deletion happens only after the try block above has closed the ZipFile.
        if (deleteSource) {
            Files.delete(archive.toPath());
        }
    }

}
