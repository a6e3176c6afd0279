package kd.bos.mc.mode;

/**
 * 数据中心的分库
 */
public class DataBase {

    private String dbinstance;

    public String getDbinstance() {
        return dbinstance;
    }

    public void setDbinstance(String dbinstance) {
        this.dbinstance = dbinstance;
    }
}
