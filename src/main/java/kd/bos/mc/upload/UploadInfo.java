package kd.bos.mc.upload;

/**
 * 集群的上传目标：应用仓库为 nginx 文件服务器（无仓库机器、有仓库地址）时经 HTTP 上传，否则经 SSH
 */
public class UploadInfo {

    private final String serverUrl;

    public UploadInfo(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean isNginxServer() {
        return serverUrl != null && !serverUrl.isBlank();
    }

    /** nginx 文件服务器的地址 */
    public String getServerUrl() {
        return serverUrl;
    }
}
