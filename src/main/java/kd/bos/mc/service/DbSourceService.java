package kd.bos.mc.service;

import java.util.List;

import kd.bos.mc.mode.DataBase;

/**
 * 数据中心的分库（mc_datacenter_db_entity）
 */
public class DbSourceService {

    private static final String SYS_ROUTE_KEY = "sys";

    private DbSourceService() {
    }

    /**
     * 系统库：分库标识含 sys 的分库，没有时为null
     */
    public static DataBase getSysDbSource(List<DataBase> dataBases) {
        return dataBases.stream().filter(db -> db.getIds().contains(SYS_ROUTE_KEY)).findFirst().orElse(null);
    }
}
