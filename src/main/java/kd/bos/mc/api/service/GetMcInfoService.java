/*
 * Lists each environment that has tenants, with its clusterNumber, its zkUrl and the numbers of
 * its tenants as an array. Environments are joined to mc_tenants through the tenant cluster field.
 * The rows are grouped by clusterNumber and zkUrl with a concatenating aggregate, and the joined
 * value is split back into an array. Any exception becomes an error that carries the exception
 * message.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.data.algo.GroupConcatFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 获取MC信息接口
 */
@McApiAuth(type = 5)
public class GetMcInfoService extends McApiService {


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            String joinEntityProperty = "mc_tenants.cluster";
            // The join links each environment id to the tenants whose cluster field holds that id,
            // so every row pairs an environment with one tenant.
            QFilter filter = QFilter.join("id", joinEntityProperty);
            String selectFields = getSelectFields();
            JSONArray result = new JSONArray();
            // The class name serves as the query name. Try-with-resources closes the DataSet.
            try (DataSet data = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mc_environment_entity", selectFields, filter.toArray(), null)) {
                if (data != null && !data.isEmpty()) {
                    // Grouping on both clusterNumber and zkUrl gives one row per distinct pair.
                    // GroupConcatFunction merges that pair's tenantNumber values into one string,
                    // which overwrites the tenantNumber column.
                    try (DataSet info = data.groupBy(new String[]{"clusterNumber", "zkUrl"}).agg(new GroupConcatFunction(), "tenantNumber", "tenantNumber").finish()) {
                        for (Row row : info) {
                            JSONObject item = new JSONObject();
                            item.put("clusterNumber", row.getString("clusterNumber"));
                            item.put("zkUrl", row.getString("zkUrl"));
                            // The code splits the merged string on commas. For example, rows (c1,
                            // T1) and (c1, T2) give one c1 item whose tenantNumber is ["T1","T2"].
                            item.put("tenantNumber", row.getString("tenantNumber").split(","));
                            result.add(item);
                        }
                    }
                }
            }
            return success(result);
        } catch (Exception ex) {
            return error(
                    String.format(ResManager.loadKDString("获取MC信息异常，原因：%s", "GetMcInfoService_0", "bos-mc-webapi"), ex.getMessage()));
        }
    }

    /**
     * The aliases are the names that the grouping and the row reads use, so they must stay in step
     * with doCustomService.
     */
    private String getSelectFields() {
        List<String> selectFields = new ArrayList<>(3);
        selectFields.add("number as clusterNumber");
        selectFields.add("mc_tenants.billno as tenantNumber");
        selectFields.add("zkurl as zkUrl");
        return String.join(",", selectFields);
    }

}
