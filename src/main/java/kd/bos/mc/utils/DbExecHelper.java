/*
 * Checks that a database instance has the stored procedures named in a system property. It
 * connects through the given SqlHelper without choosing an instance and lists the instance's
 * procedures from information_schema.
 */
package kd.bos.mc.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.mode.DataBase;
import kd.bos.util.StringUtils;

/**
 * 分库在其数据库服务器上的执行检查
 */
public class DbExecHelper {

    private DbExecHelper() {
    }

    /**
     * 检查分库实例中是否有所需的存储过程（设置 mc.db.procedures，逗号分隔，默认无）。
     *
     * @return 都存在时为空串，否则为缺少的存储过程的说明
     */
    public static String checkProcedures(SqlHelper sqlHelper, DataBase db) throws Exception {
        // A LinkedHashSet keeps the configured order in the message and drops repeats, e.g. "p_a,
        // P_B,p_a" becomes p_a, p_b.
        Set<String> missing = new LinkedHashSet<>();
        for (String name : System.getProperty("mc.db.procedures", "").split(",")) {
            if (StringUtils.isNotEmpty(name.trim())) {
                missing.add(name.trim().toLowerCase());
            }
        }
        if (missing.isEmpty()) {
            return StringUtils.getEmpty();
        }
        try (Connection conn = sqlHelper.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT ROUTINE_NAME FROM information_schema.ROUTINES"
                     + " WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = 'PROCEDURE'")) {
            // The instance name is matched against ROUTINE_SCHEMA, which in information_schema is
            // the database the procedure belongs to.
            ps.setString(1, db.getDbinstance());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Both sides are lower-cased, so a procedure P_A on the server removes p_a
                    // from the missing set.
                    missing.remove(rs.getString(1).toLowerCase());
                }
            }
        }
        return missing.isEmpty() ? StringUtils.getEmpty() : String.format(ResManager.loadKDString(
                "数据库实例[%1$s]缺少存储过程：%2$s", "DbExecHelper_0", "bos-mc-webapi"), db.getDbinstance(), String.join(",", missing));
    }
}
