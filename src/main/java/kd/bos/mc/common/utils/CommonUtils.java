package kd.bos.mc.common.utils;

import kd.bos.db.DB;

public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 生成新的主键（id 与 masterid 共用），在整个服务中唯一
     */
    public static Long createRandomID() {
        return DB.genLongId("t_mc_id");
    }

}
