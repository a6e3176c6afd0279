/*
 * Keeps the figures shown on the console's home page.
 */
package kd.bos.mc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 控制台首页的数据
 */
public class MainPageUtils {

    private MainPageUtils() {
    }

    /**
     * 接口调用次数加一，按分类计数（mc_api_statistics：category、count）
     */
    public static synchronized void apiStatistical(String category) {
        // The read, increment and save run inside one synchronized method, so calls in this
        // process cannot both read the same count and lose an increment.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("mc_api_statistics", "category,count",
                new QFilter[]{new QFilter("category", "=", category)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("mc_api_statistics");
            row.set("category", category);
        }
        // A category seen for the first time gets a new row, which is saved with its incremented
        // count.
        row.set("count", row.getLong("count") + 1);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
