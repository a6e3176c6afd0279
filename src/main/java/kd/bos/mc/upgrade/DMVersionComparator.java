/*
 * Decides whether a patch version may be applied by checking it against every version already
 * recorded for the product on the given data centers. doCompare queries the log once and stops at
 * the first recorded version that is higher. compare orders dotted versions one segment at a time.
 */
package kd.bos.mc.upgrade;

import java.math.BigInteger;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 比较补丁版本与数据中心上该产品已升级的版本（mc_update_dm_log 的 datacenterid、product、version）
 */
public class DMVersionComparator {

    private final String prodNum;
    private final List<String> dcIds;

    public DMVersionComparator(String prodNum, List<String> dcIds) {
        this.prodNum = prodNum;
        this.dcIds = dcIds;
    }

    /**
     * 版本不低于这些数据中心上该产品已升级的每个版本时为真
     */
    public boolean doCompare(String version) {
        for (DynamicObject row : QueryServiceHelper.query("mc_update_dm_log", "version", new QFilter[] {
            new QFilter("datacenterid", "in", dcIds), new QFilter("product", "=", prodNum)})) {
            // A higher recorded version rejects the patch. Equal versions pass, and no rows at all
            // gives true.
            if (compare(version, row.getString("version")) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按点分段比较，数字段按数值，其余按文本，缺少的段为 0；没有版本的一方不比较
     */
    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return 0;
        }
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String s = i < x.length ? x[i] : "0";
            String t = i < y.length ? y[i] : "0";
            // Segments compare as integers only when both are all digits, so 1.10 > 1.9, while 1.a
            // vs 1.9 falls back to text order. BigInteger handles segments too long for long.
            // Padding with "0" makes 1.2 equal 1.2.0.
            int c = s.matches("\\d+") && t.matches("\\d+") ? new BigInteger(s).compareTo(new BigInteger(t)) : s.compareTo(t);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
