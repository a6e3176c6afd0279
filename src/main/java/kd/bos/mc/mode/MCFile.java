/*
 * Wraps a local path as a File and, when asked, creates it as a directory.
 */
package kd.bos.mc.mode;

import java.io.File;

/**
 * 本地文件或目录
 */
public class MCFile {

    private final File file;

    /**
     * @param create true 时创建该目录（含上级目录）
     */
    public MCFile(String path, boolean create) {
        this.file = new File(path);
        if (create) {
            // mkdirs signals failure, or an already existing directory, only by returning false,
            // so construction never fails here.
            file.mkdirs();
        }
    }

    public File getFile() {
        return file;
    }
}
