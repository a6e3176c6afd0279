// Stand-in for the hosting platform's uploaded open-API file.
package kd.bos.openapi.common.result;

public class OpenApiFile {

    private final String fileName;
    private final byte[] fileData;

    public OpenApiFile(String fileName, byte[] fileData) {
        this.fileName = fileName;
        this.fileData = fileData;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getFileData() {
        return fileData;
    }
}
