/*
 * Handles an API call that adds, changes or removes configuration entries on one cluster record of
 * mc_environment_entity, chosen by cluster number. doCustomService validates the input, loads the
 * cluster and its entry rows into the shared cluster field, then dispatches on operation to add,
 * modify or delete. Each of these edits the entry collection in memory and saves the whole cluster
 * in one call. add and modify check every supplied key against the common config entity through
 * getCommonConfMap and write values through getConfValue, which encrypts values of encrypted
 * items. new and modify run under a per-cluster distributed lock, while delete does not take it.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.permit.cache.PermCacheMrg;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class EditEnvConf extends McApiService {
    @McApiParam
    public String clusterNumber;
    /**
     * Expected to be new, modify or delete; any other value ends in an error response.
     */
    @McApiParam
    public String operation;
    /**
     * Maps config number to value and is read from the request parameter named config; add and
     * modify require every key to exist as a common config item.
     */
    @McApiParam(name = "config")
    public Map<String, Object> configs;

    /**
     * Loaded in doCustomService before dispatch; add, modify and delete all read and save this
     * object, so they must not be called before it is set.
     */
    private DynamicObject cluster;

    private static final Logger LOGGER = LoggerBuilder.getLogger(EditEnvConf.class);

    public ApiResult doCustomService(Map<String, Object> params) {
        // Runs before any parameter check, so the cached data for the environment entity is
        // cleared even when the call is rejected.
        PermCacheMrg.clearDataEntityCache("mc_environment_entity");
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        if (configs.isEmpty()) {
            return error(ResManager.loadKDString("集群配置信息不能为空", "EditEnvConf_0", "bos-mc-webapi"));
        }

        // 获取集群
        DynamicObject env4Num = EnvironmentService.getEnv4Num(clusterNumber);
        if (Objects.isNull(env4Num)) {
            return error(String.format(ResManager.loadKDString("未查询到【%s】集群配置信息，请检查。", "EditEnvConf_9", "bos-mc-webapi")
                    , clusterNumber));
        }
        cluster = BusinessDataServiceHelper.loadSingle(
                "mc_environment_entity",
                "entryentity.seq,entryentity.confproperty,entryentity.value,entryentity.value_tag" +
                        ",entryentity.isdelete,entryentity.isencrypt",
                new QFilter[]{new QFilter("number", "=", clusterNumber)});

        try {
            String msg;
            if ("delete".equals(operation)) {
                msg = this.delete();
            } else {
                // The lock key contains the cluster primary key, so concurrent new or modify calls
                // on the same cluster exclude each other while other clusters stay independent;
                // try-with-resources releases the lock after the branch.
                try (DLock lock = DLock.create("environment_save_" + cluster.getPkValue())) {
                    if (lock.tryLock()) {
                        if ("new".equals(operation)) {
                            msg = this.add();
                        } else if ("modify".equals(operation)) {
                            msg = this.modify();
                        } else {
                            throw new Exception(ResManager.loadKDString("不合法的操作类型，请检查参数"
                                    , "EditEnvConf_1", "bos-mc-webapi"));
                        }
                    } else {
                        // When tryLock returns false, this busy message is returned through
                        // success rather than error, and nothing is saved.
                        msg = ResManager.loadKDString("当前存在用户正在编辑该集群，请稍后重试", "EditEnvConf_2", "bos-mc-webapi");
                    }
                }
            }

            return success(msg);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

    private String add() throws Exception {
        Map<String, Object> src = new HashMap<>(configs);
        DynamicObjectCollection cfs = cluster.getDynamicObjectCollection("entryentity");

        // Throws before any entry is added if a supplied key is not a common config item.
        Map<String, DynamicObject> commonConfMap = getCommonConfMap();
        List<String> clusterCnfKeys = cfs.stream()
                .map(c -> c.getDynamicObject("confproperty").getString("number"))
                .collect(Collectors.toList());
        List<String> addItem = new ArrayList<>(src.size());
        for (Map.Entry<String, Object> e : src.entrySet()) {
            String key = e.getKey();
            // Keys already on the cluster are skipped, not overwritten; with existing entries a
            // and b and configs {b=1, c=2}, only c is appended.
            if (clusterCnfKeys.contains(key)) {
                continue;
            }
            DynamicObject commonConf = commonConfMap.get(key);
            if (Objects.isNull(commonConf)) {
                continue;
            }
            String value = getConfValue(key, e.getValue(), commonConfMap);
            // A null value in the request means the key is not added and is not reported.
            if (Objects.isNull(value)) {
                continue;
            }

            addItem.add(key);
            DynamicObject data = cfs.addNew();
            data.set("confproperty", commonConf);
            data.set("value", value);
            data.set("value_tag", value);
            data.set("isencrypt", commonConf.getString("isencrypt"));
            // Every added row has isdelete set to true and its encrypt flag copied from the common
            // config item.
            data.set("isdelete", true);
        }

        // Renumbers every row from 1 so appended rows follow the existing ones; in the example
        // above c gets seq 3.
        for (int i = 0; i < cfs.size(); i++) {
            cfs.get(i).set("seq", i + 1);
        }

        // Saves even when nothing was appended; the operation log is written only if at least one
        // key was added.
        SaveServiceHelper.save(new DynamicObject[]{cluster});
        String msg = ResManager.loadKDString("调用接口新增集群无新增项","EditEnvConf_3","bos-mc-webapi");
        if (!CollectionUtils.isEmpty(addItem)) {
            msg = String.format(ResManager.loadKDString("调用接口新增集群配置[%s]成功","EditEnvConf_4","bos-mc-webapi"), String.join(",", addItem));
            Tools.addLog(
                    "mc_environment_entity",
                    ResManager.loadKDString("编辑集群","EditEnvConf_5","bos-mc-webapi"),
                    msg);
        }
        return msg;
    }

    private String modify() throws Exception {
        Map<String, Object> src = new HashMap<>(configs);
        Map<String, DynamicObject> commonConfMap = getCommonConfMap();
        DynamicObjectCollection cfs = cluster.getDynamicObjectCollection("entryentity");
        List<String> modifyItem = new ArrayList<>(src.size());
        // Removes each entry's number from the copy of configs, so whatever remains after the loop
        // names keys the cluster does not have.
        for (DynamicObject cf : cfs) {
            String number = cf.getDynamicObject("confproperty").getString("number");
            // A key not supplied, or supplied with a null value, yields null and leaves that entry
            // unchanged; value and value_tag both receive the possibly encrypted text.
            String value = getConfValue(number, src.remove(number), commonConfMap);
            if (Objects.isNull(value)) {
                continue;
            }

            modifyItem.add(number);
            cf.set("value", value);
            cf.set("value_tag", value);
        }

        // Leftover keys abort before saving: with a cluster holding only a and configs {a=x, z=y},
        // the in-memory change to a is never persisted.
        if (!src.isEmpty()) {
            Set<String> invalidCfs = src.keySet();
            throw new Exception(String.format(ResManager.loadKDString("部分配置项%s在集群配置中不存在", "EditEnvConf_6", "bos-mc-webapi"), invalidCfs));
        }

        SaveServiceHelper.save(new DynamicObject[]{cluster});
        String msg = String.format(ResManager.loadKDString("调用接口编辑集群配置[%s]成功","EditEnvConf_7","bos-mc-webapi"), String.join(",", modifyItem));
        Tools.addLog(
                "mc_environment_entity",
                ResManager.loadKDString("编辑集群","EditEnvConf_5","bos-mc-webapi"),
                msg);
        return msg;
    }

    private String delete() throws Exception {
        Map<String, Object> src = new HashMap<>(configs);
        DynamicObjectCollection cfs = cluster.getDynamicObjectCollection("entryentity");
        // Removes each entry whose number is supplied with a non-null value; a key supplied with
        // null is consumed from the copy, but its entry stays.
        for (Iterator<DynamicObject> iterator = cfs.iterator(); iterator.hasNext(); ) {
            DynamicObject cf = iterator.next();
            String number = cf.getDynamicObject("confproperty").getString("number");
            Object value = src.remove(number);
            if (Objects.nonNull(value)) {
                iterator.remove();
            }
        }

        // Unlike add and modify, keys are checked only against the cluster's entries, not against
        // common config items; any leftover aborts before saving.
        if (!src.isEmpty()) {
            Set<String> invalidCfs = src.keySet();
            throw new Exception(String.format(ResManager.loadKDString("部分配置项%s在集群配置中不存在", "EditEnvConf_6", "bos-mc-webapi"), invalidCfs));
        }

        // Closes the gaps left by removed rows; deleting the second of three entries leaves seq 1
        // and 2.
        for (int i = 0; i < cfs.size(); i++) {
            cfs.get(i).set("seq", i + 1);
        }

        SaveServiceHelper.save(new DynamicObject[]{cluster});
        // Lists every supplied key, including ones whose null value left the entry in place.
        String msg = String.format(ResManager.loadKDString("调用接口编辑集群配置[%s]成功","EditEnvConf_7","bos-mc-webapi"), String.join(",", configs.keySet()));
        Tools.addLog(
                "mc_environment_entity",ResManager.loadKDString("编辑集群","EditEnvConf_5","bos-mc-webapi"), msg);
        return msg;
    }

    /**
     * Returns null for a null value or for a key without a common config item, and callers treat
     * null as skip.
     */
    private String getConfValue(String key, Object value, Map<String, DynamicObject> commonConfMap) {
        if (Objects.isNull(value)) {
            return null;
        }

        DynamicObject conf = commonConfMap.get(key);
        if (Objects.isNull(conf)) {
            return null;
        }

        boolean isEncrypt = conf.getBoolean("isencrypt");
        String rs = String.valueOf(value);
        // Checking isEncrypted first keeps an already encrypted value from being encoded a second
        // time.
        if (isEncrypt && !Encrypters.isEncrypted(rs)) {
            rs = Encrypters.encode(rs);
        }

        return rs;
    }

    private Map<String, DynamicObject> getCommonConfMap() throws Exception {
        Set<String> targetKeys = configs.keySet();
        DynamicObject[] commonCfs = BusinessDataServiceHelper.load(
                "common_conf_entity",
                "id,number,isencrypt",
                new QFilter[]{new QFilter("number", "in", targetKeys)});
        Map<String, DynamicObject> rs = new HashMap<>(commonCfs.length);
        for (DynamicObject data : commonCfs) {
            rs.put(data.getString("number"), data);
        }

        Set<String> commons = rs.keySet();
        List<String> invalidCfs = targetKeys.stream().filter(key -> !commons.contains(key)).collect(Collectors.toList());
        // Reports every requested key missing from common_conf_entity in one message instead of
        // stopping at the first.
        if (!invalidCfs.isEmpty()) {
            throw new Exception(String.format(ResManager.loadKDString("部分配置项%s在公共配置项中不存在", "EditEnvConf_8", "bos-mc-webapi"), invalidCfs));
        }

        return rs;
    }
}
