/*
 * Mutable model of a database connection; values pass through setters and getters unchanged.
 */
package kd.bos.mc.mode;

/**
 * 数据库连接信息（mc_dbconnection_entity），密码为加密形式
 */
public class DbConnection {

    /**
     * Null until assigned, unlike the primitive port and cluster fields, which default to 0 and
     * false.
     */
    private Long id;
    private String name;
    private String type;
    private String ip;
    private int port;
    private String urls;
    private String userName;
    private String password;
    private String instanceName;
    private boolean cluster;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUrls() {
        return urls;
    }

    public void setUrls(String urls) {
        this.urls = urls;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }
}
