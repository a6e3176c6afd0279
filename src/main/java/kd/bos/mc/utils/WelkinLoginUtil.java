package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WelkinLoginUtil {

    private WelkinLoginUtil() {
    }

    /**
     * 全部启用集群的详细信息
     */
    public static JSONArray getEnvironmentList() {
        return getEnvironmentList(null);
    }

    /**
     * 指定编码（null 为全部）的启用集群的详细信息：clusterId, clusterNumber, clusterName, zkUrl, zkPath, serviceUrl, type, description
     */
    public static JSONArray getEnvironmentList(List<String> clusterNumbers) {
        QFilter filter = new QFilter("enable", "=", "1");
        if (clusterNumbers != null) {
            filter = filter.and(new QFilter("number", "in", clusterNumbers));
        }
        JSONArray list = new JSONArray();
        for (DynamicObject env : QueryServiceHelper.query("mc_environment_entity",
                "id,number,name,zkurl,zkrootpath,serviceurl,envtype,description", filter.toArray(), "number")) {
            JSONObject item = new JSONObject(true);
            item.put("clusterId", env.getLong("id"));
            item.put("clusterNumber", env.getString("number"));
            item.put("clusterName", env.getString("name"));
            item.put("zkUrl", env.getString("zkurl"));
            item.put("zkPath", env.getString("zkrootpath"));
            item.put("serviceUrl", env.getString("serviceurl"));
            item.put("type", env.getString("envtype"));
            item.put("description", env.getString("description"));
            list.add(item);
        }
        return list;
    }

}
