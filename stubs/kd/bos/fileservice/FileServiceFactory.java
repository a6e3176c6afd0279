// Stand-in for the hosting platform's file service: files under the folder named by setting mc.file.root.
package kd.bos.fileservice;

public class FileServiceFactory {

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new FileService(System.getProperty("mc.file.root", System.getProperty("java.io.tmpdir") + "/mc-files"));
    }
}
