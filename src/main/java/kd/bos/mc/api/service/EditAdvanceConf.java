/*
 * Adds, changes or removes the advanced key/value configuration rows of one cluster record in
 * mc_environment_entity. doCustomService returns early if beforeCustomService rejects the params,
 * loads the record whose number equals clusterNumber (only its advanceconfig rows), then branches
 * on operation. "new" appends rows for keys not yet present, "modify" overwrites the values of
 * present keys, and "delete" removes present keys. Each branch saves at most once and returns data
 * that splits the requested keys into handled and skipped groups. Entries are checked with
 * checkConf for "new" and "modify", but not for "delete".
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 修改集群高级配置服务
 */
@McApiAuth(type = 5)
public class EditAdvanceConf extends McApiService {

    /**
     * Used as the filter value on the entity's number field when the cluster record is loaded.
     */
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNumber;

    /**
     * Compared case-sensitively with "new", "modify" and "delete"; any other value, null included,
     * ends in the error that names it.
     */
    @McApiParam
    public String operation;

    private static final Logger LOGGER = LoggerBuilder.getLogger(EditAdvanceConf.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        try {
            // The config map's keys are advanceconfig keys; its values are read as strings in
            // every branch.
            if (Objects.isNull(params.get("config"))) {
                return error(ResManager.loadKDString("配置项参数为空", "EditAdvanceConf_0", "bos-mc-webapi", new Object[0]));
            }
            Map<String, String> configs = (Map<String, String>) params.get("config");

            // 查询集群配置
            String selectProp = "advanceconfig.advancekey,advanceconfig.advancevalue";
            QFilter filter = new QFilter("number", "=", clusterNumber);
            DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectProp, new QFilter[] {filter});
            DynamicObjectCollection advanceConfs = env.getDynamicObjectCollection("advanceconfig");
            // Snapshot of the existing keys, taken before any edit, so rows added in the loop
            // below are not counted as existing.
            List<String> keys = advanceConfs.stream().map(conf -> conf.getString("advancekey")).collect(Collectors.toList());
            JSONObject data = new JSONObject();

            if ("new".equals(operation)) {
                // 待新增配置项，已存在的配置项
                Map<String, String> existConfs = new HashMap<>();
                // 新增成功的配置项
                Map<String, String> newConfs = new HashMap<>();

                // The first entry that fails checkConf aborts the request before any save, so rows
                // already added to the collection in memory are never persisted.
                for (Map.Entry<String, String> config : configs.entrySet()) {
                    String msg = checkConf(config);
                    if (!"true".equals(msg)) {
                        return error(msg);
                    }

                    if (keys.contains(config.getKey())) {
                        existConfs.put(config.getKey(), config.getValue());
                    } else {
                        DynamicObject newConf = advanceConfs.addNew();
                        newConf.set("advancekey", config.getKey());
                        newConf.set("advancevalue", config.getValue());
                        newConfs.put(config.getKey(), config.getValue());
                    }
                }

                // If every requested key already exists, nothing is saved and the result is a
                // success with no data.
                if (newConfs.isEmpty()) {
                    return success(ResManager.loadKDString("集群中已存在所有配置项", "EditAdvanceConf_1", "bos-mc-webapi", new Object[0]), null);
                }
                SaveServiceHelper.save(new DynamicObject[] {env});

                data.put(ResManager.loadKDString("新增成功的配置项", "EditAdvanceConf_2", "bos-mc-webapi", new Object[0]), newConfs);
                if (!existConfs.isEmpty()) {
                    data.put(ResManager.loadKDString("已存在的配置项", "EditAdvanceConf_3", "bos-mc-webapi", new Object[0]), existConfs);
                    return success(ResManager.loadKDString("部分配置新增成功", "EditAdvanceConf_4", "bos-mc-webapi", new Object[0]), data);
                }
                return success(ResManager.loadKDString("所有配置新增成功", "EditAdvanceConf_5", "bos-mc-webapi", new Object[0]), data);
            }
            else if ("modify".equals(operation)) {
                // 待修改配置项，未找到的配置项
                Map<String, String> notExistConfs = new HashMap<>();
                // 修改成功的配置项
                Map<String, String> modifyConfs = new HashMap<>();

                // Validation and the not-found list come first, so an invalid entry rejects the
                // request before any value is overwritten.
                for (Map.Entry<String, String> config : configs.entrySet()) {
                    String msg = checkConf(config);
                    if (!"true".equals(msg)) {
                        return error(msg);
                    }

                    if (!keys.contains(config.getKey())) {
                        notExistConfs.put(config.getKey(), config.getValue());
                    }
                }

                // Walks the stored rows rather than the request. Example: stored keys a and b with
                // request {a:1, c:2} sets a to 1, gives modifyConfs {a:1} and notExistConfs {c:2},
                // and reports a partial success.
                advanceConfs.forEach(c -> {
                    String key = c.getString("advancekey");
                    String config = configs.get(key);
                    if (config != null) {
                        c.set("advancevalue", config);
                        modifyConfs.put(key, config);
                    }
                });

                // Reached when no requested key exists; no update is made.
                if (modifyConfs.isEmpty()) {
                    return error(ResManager.loadKDString("集群中未找到需要修改的配置项", "EditAdvanceConf_6", "bos-mc-webapi", new Object[0]));
                }
                SaveServiceHelper.update(env);

                data.put(ResManager.loadKDString("修改成功的配置项", "EditAdvanceConf_7", "bos-mc-webapi", new Object[0]), modifyConfs);
                if (!notExistConfs.isEmpty()) {
                    data.put(ResManager.loadKDString("未找到的配置项", "EditAdvanceConf_8", "bos-mc-webapi", new Object[0]), notExistConfs);
                    return success(ResManager.loadKDString("部分配置修改成功", "EditAdvanceConf_9", "bos-mc-webapi", new Object[0]), data);
                }
                return success(ResManager.loadKDString("所有配置修改成功", "EditAdvanceConf_10", "bos-mc-webapi", new Object[0]), data);
            }
            else if ("delete".equals(operation)) {
                // Keys not found in the stored rows.
                Map<String, String> notExistConfs = new HashMap<>();
                // Keys that were removed, with the values from the request.
                Map<String, String> deleteConfs = new HashMap<>();

                for (Map.Entry<String, String> config : configs.entrySet()) {
                    // Delete does not call checkConf, so values are not validated here; they are
                    // only echoed back in the result.
                    if (!keys.contains(config.getKey())) {
                        notExistConfs.put(config.getKey(), config.getValue());
                    } else {
                        // Removes every stored row with this key, not only the first one.
                        advanceConfs.removeIf(c -> config.getKey().equals(c.getString("advancekey")));
                        deleteConfs.put(config.getKey(), config.getValue());
                    }
                }
                // If none of the keys exist, an error is returned and the record is not saved.
                if (deleteConfs.isEmpty()) {
                    return error(ResManager.loadKDString("集群中未找到需要删除的配置项", "EditAdvanceConf_11", "bos-mc-webapi", new Object[0]));
                }
                SaveServiceHelper.save(new DynamicObject[] {env});

                data.put(ResManager.loadKDString("成功删除的配置项", "EditAdvanceConf_12", "bos-mc-webapi", new Object[0]), deleteConfs);
                if (!notExistConfs.isEmpty()) {
                    data.put(ResManager.loadKDString("未找到的配置项", "EditAdvanceConf_8", "bos-mc-webapi", new Object[0]), notExistConfs);
                    return success(ResManager.loadKDString("部分配置已成功删除。", "EditAdvanceConf_13", "bos-mc-webapi", new Object[0]), data);
                }
                return success(ResManager.loadKDString("全部配置删除成功", "EditAdvanceConf_14", "bos-mc-webapi", new Object[0]), data);
            }
            else {
                return error(String.format(ResManager.loadKDString("操作类型[%s]不存在", "EditAdvanceConf_15", "bos-mc-webapi", new Object[0]), operation));
            }
        }
        catch (Exception e) {
            // The full stack trace goes to the log, and only the exception message is returned to
            // the caller.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

    /**
     * Returns the literal "true" when the entry passes, or else a localized message for the first
     * failed check. The checks run in this order: blank key, blank value, key longer than 100,
     * value longer than 100. Blank means empty after trim, so a key of "  " fails as an empty key.
     * The length checks use the untrimmed text, so 99 characters plus two spaces exceeds 100. A
     * null key or value throws on trim, and the outer catch turns that into an error.
     */
    private String checkConf(Map.Entry<String, String> config) {
        String msg = "true";
        if (StringUtils.isEmpty(config.getKey().trim())) {
            msg = ResManager.loadKDString("存在配置项key为空", "EditAdvanceConf_16", "bos-mc-webapi", new Object[0]);
        }
        else if (StringUtils.isEmpty(config.getValue().trim())) {
            msg = ResManager.loadKDString("存在配置项value为空", "EditAdvanceConf_17", "bos-mc-webapi", new Object[0]);
        }
        else if (config.getKey().length() > 100) {
            msg = String.format(ResManager.loadKDString("配置项key长度超过限制：%s", "EditAdvanceConf_18", "bos-mc-webapi", new Object[0]), config.getKey());
        }
        else if (config.getValue().length() > 100) {
            msg = String.format(ResManager.loadKDString("配置项value长度超过限制：%s", "EditAdvanceConf_19", "bos-mc-webapi", new Object[0]), config.getValue());
        }
        return msg;
    }

}
