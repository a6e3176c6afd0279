/*
 * Handles one management API request that creates, edits or removes a cluster record in
 * mc_environment_entity, chosen by the operation field and keyed by the clusterNumber field. The
 * request map supplies the remaining settings, and the record matching clusterNumber is loaded
 * once before branching so that all three operations share it. Create validates required values,
 * uniqueness and lengths, copies every must-inherit leaf configuration into the new record's entry
 * rows, then saves. Edit writes only the non-empty values and logs which labels changed. Delete
 * keeps the row but disables it and stamps a timestamp onto its name and number.
 */
package kd.bos.mc.api.service;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.entity.MachineEntity;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 新增、修改、删除集群
 */
@McApiAuth(type = 5)
public class EditCluster extends McApiService {

    /**
     * 集群编码
     */
    @McApiParam
    public String clusterNumber;
    /**
     * 操作类型
     */
    @McApiParam
    public String operation;

    /**
     * Used only in the catch block, to record the full stack trace of any exception raised while
     * handling the request.
     */
    private static final Logger LOGGER = LoggerBuilder.getLogger(EditCluster.class);

    /**
     * Returns success(null) only when a branch reaches its save and log; every validation failure
     * returns error(...) early. No record is written before SaveServiceHelper.save, so an early
     * return leaves stored data unchanged.
     */
    public ApiResult doCustomService(Map<String, Object> params) {

        // The base-class gate runs first; when it rejects the call, its own error message is
        // returned and params are never read.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // All three branches run inside this try, so a failing lookup, save or string operation
        // becomes an error result instead of an exception leaving the service.
        try {
            // Each optional setting is read from the raw params map by key and cast to String, so
            // a missing key yields null, which the StringUtils checks below treat as empty.
            String clusterName = (String) params.get("clusterName");
            String zkUrl = (String) params.get("zkUrl");
            String zkPath = (String) params.get("zkPath");
            String serviceUrl = (String) params.get("serviceUrl");
            String zkUser = (String) params.get("zkUser");
            String zkPassword = (String) params.get("zkPassword");
            String description = (String) params.get("description");
            String type = (String) params.get("type");
            String appstoreMachine = (String) params.get("appstoreMachine");
            String appstorePath = (String) params.get("appstorePath");
            String appstoreUrl = (String) params.get("appstoreUrl");
            String staticRSMachine = (String) params.get("staticRSMachine");
            String staticRSPath = (String) params.get("staticRSPath");

            /* 集群数据 */
            DynamicObject cluster = BusinessDataServiceHelper.loadSingle("mc_environment_entity", getEnvColumns(),
                    new QFilter[]{new QFilter("number", "=", clusterNumber)});

            // The lookup by clusterNumber has already run, so a non-null cluster here means the
            // number is taken; operation values are compared exactly and case-sensitively.
            if ("new".equals(operation)) {

                // Only name, zk address, service URL and description are required for creation;
                // zkPath, credentials, type and the machine and path settings may be omitted.
                if (StringUtils.isEmpty(clusterName) || StringUtils.isEmpty(zkUrl) || StringUtils.isEmpty(serviceUrl) || StringUtils.isEmpty(description)) {
                    return error(ResManager.loadKDString("有必填参数为空或没传", "EditCluster_0", "bos-mc-webapi"));
                }

                // The new record is filled in memory step by step; an error return anywhere before
                // the save simply discards it.
                DynamicObject newCluster = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
                // The same random id goes into both id and masterid, so a new cluster starts as
                // its own master record.
                Long id = CommonUtils.createRandomID();
                newCluster.set("id", id);
                newCluster.set("masterid", id);
                newCluster.set("createtime", new Date());
                newCluster.set("modifytime", new Date());
                newCluster.set("version", "null");
                newCluster.set("enable", "1");
                newCluster.set("status", "C");

                // Uniqueness covers both keys: the name through this existence query, the number
                // through the cluster loaded earlier by number.
                boolean isNameExist = QueryServiceHelper.exists("mc_environment_entity", new QFilter[]{new QFilter("name", "=", clusterName)});
                if (Objects.nonNull(cluster) || isNameExist) {
                    return error(ResManager.loadKDString("集群名称或编码已经存在", "EditCluster_1", "bos-mc-webapi"));
                }

                // Limits are 100 characters for the name and 60 for the number; for example a
                // 61-character number is rejected even when the name is short.
                if (clusterName.length() > 100 || clusterNumber.length() > 60) {
                    return error(ResManager.loadKDString("集群编码或名称长度超过限制", "EditCluster_2", "bos-mc-webapi"));
                } else {
                    newCluster.set("name", clusterName);
                    newCluster.set("number", clusterNumber);
                }

                // Service URL and zk URL share a 200-character limit, the same limit used for most
                // optional text settings below.
                if (serviceUrl.length() > 200) {
                    return error(ResManager.loadKDString("url长度超过限制", "EditCluster_3", "bos-mc-webapi"));
                } else {
                    newCluster.set("serviceurl", serviceUrl);
                }

                if (zkUrl.length() > 200) {
                    return error(ResManager.loadKDString("zkUrl长度超过限制", "EditCluster_4", "bos-mc-webapi"));
                } else {
                    newCluster.set("zkurl", zkUrl);
                }

                // An omitted or empty zkPath falls back to the root path "/".
                if (StringUtils.isNotEmpty(zkPath)) {
                    if (zkPath.length() > 200) {
                        return error(ResManager.loadKDString("zkPath长度超过限制", "EditCluster_5", "bos-mc-webapi"));
                    } else {
                        newCluster.set("zkrootpath", zkPath);
                    }
                } else {
                    newCluster.set("zkrootpath", "/");
                }

                if (description.length() > 200) {
                    return error(ResManager.loadKDString("description长度超过限制", "EditCluster_6", "bos-mc-webapi"));
                } else {
                    newCluster.set("description", description);
                }

                // Both branches store the zk user name as given, so an empty value is stored as it
                // arrived.
                if (StringUtils.isNotEmpty(zkUser)) {
                    if (zkUser.length() > 200) {
                        return error(ResManager.loadKDString("zkUser长度超过限制", "EditCluster_7", "bos-mc-webapi"));
                    } else {
                        newCluster.set("zkusername", zkUser);
                    }
                } else {
                    newCluster.set("zkusername", zkUser);
                }

                // The zk password is never stored in plain text; both branches pass it through
                // Encrypters.encode before setting it.
                if (StringUtils.isNotEmpty(zkPassword)) {
                    if (zkPassword.length() > 200) {
                        return error(ResManager.loadKDString("zkPassword长度超过限制", "EditCluster_8", "bos-mc-webapi"));
                    } else {
                        newCluster.set("zkpassword", Encrypters.encode(zkPassword));
                    }
                } else {
                    newCluster.set("zkpassword", Encrypters.encode(zkPassword));
                }

                // New clusters always start with isusekdcloud and greencluster set to false; the
                // API exposes neither setting.
                newCluster.set("isusekdcloud", Boolean.FALSE);
                newCluster.set("greencluster", Boolean.FALSE);

                // Only test, prod and dev are accepted; an omitted type defaults to test, and any
                // other value is rejected with the value quoted in the message.
                if (StringUtils.isNotEmpty(type)) {
                    switch (type) {
                        case "test":
                        case "prod":
                        case "dev":
                            newCluster.set("envtype", type);
                            break;
                        default:
                            return error(String.format(ResManager.loadKDString("传入的集群类型%s不存在", "EditCluster_9", "bos-mc-webapi"), type));
                    }
                } else {
                    newCluster.set("envtype", "test");
                }

                // The machine is matched by name: an existence query first, then the full machine
                // record is loaded with every MachineEntity field and stored as a reference.
                if (StringUtils.isNotEmpty(appstoreMachine)) {
                    boolean exists = QueryServiceHelper.exists("mc_machine_entity", new QFilter[]{new QFilter("name", "=", appstoreMachine)});
                    if (!exists) {
                        return error(String.format(ResManager.loadKDString("机器[%s]不存在", "EditCluster_11", "bos-mc-webapi"), appstoreMachine));
                    } else {
                        DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_machine_entity", EntityUtils.getAllFieldStr(MachineEntity.class), new QFilter[]{new QFilter("name", "=", appstoreMachine)});
                        newCluster.set("appstoremachine", object);
                    }
                }

                if (StringUtils.isNotEmpty(appstorePath)) {
                    if (appstorePath.length() > 200) {
                        return error(ResManager.loadKDString("appstorePath长度超过限制", "EditCluster_13", "bos-mc-webapi"));
                    } else {
                        newCluster.set("path", appstorePath);
                    }
                }

                if (StringUtils.isNotEmpty(appstoreUrl)) {
                    if (appstoreUrl.length() > 200) {
                        return error(ResManager.loadKDString("appstoreUrl长度超过限制", "EditCluster_14", "bos-mc-webapi"));
                    } else {
                        newCluster.set("url", appstoreUrl);
                    }
                }

                // Unlike appstoreMachine, the static-resource machine name is length-checked
                // before its existence lookup.
                if (StringUtils.isNotEmpty(staticRSMachine)) {
                    if (staticRSMachine.length() > 200) {
                        return error(ResManager.loadKDString("staticRSMachine长度超过限制", "EditCluster_15", "bos-mc-webapi"));
                    } else {
                        boolean exists = QueryServiceHelper.exists("mc_machine_entity", new QFilter[]{new QFilter("name", "=", staticRSMachine)});
                        if (!exists) {
                            return error(String.format(ResManager.loadKDString("机器[%s]不存在", "EditCluster_11", "bos-mc-webapi"), staticRSMachine));
                        } else {
                            DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_machine_entity", EntityUtils.getAllFieldStr(MachineEntity.class), new QFilter[]{new QFilter("name", "=", staticRSMachine)});
                            newCluster.set("static_rs_machine", object);
                        }
                    }
                }

                if (StringUtils.isNotEmpty(staticRSPath)) {
                    if (staticRSPath.length() > 200) {
                        return error(ResManager.loadKDString("staticRSPath长度超过限制", "EditCluster_16", "bos-mc-webapi"));
                    } else {
                        newCluster.set("static_rs_path", staticRSPath);
                    }
                }


                /*必继系统继承配置*/
                // 新集群的配置分录
                DynamicObjectCollection confs = newCluster.getDynamicObjectCollection("entryentity");
                // 获取后台中的最新继承配置,并更新到集群配置中
                DynamicObject[] configs = getMustInheritConfigs();
                // Each must-inherit configuration gets one new entry row referencing it, with its
                // value, isencrypt and value_tag copied, so later changes to the source
                // configuration do not alter these copied values.
                for (DynamicObject config : configs) {
                    DynamicObject newConf = confs.addNew();
                    newConf.set("confproperty", config);
                    newConf.set("value", config.getString("value"));
                    newConf.set("isencrypt", config.getString("isencrypt"));
                    newConf.set("value_tag", config.getString("value_tag"));
                    newConf.set("isdelete", Boolean.TRUE);
                }

                // Record and entry rows are saved together in one call, and the operation log
                // entry is written only after the save returns.
                SaveServiceHelper.save(new DynamicObject[]{newCluster});
                Tools.addLog("mc_environment_entity", ResManager.loadKDString("新增", "EditCluster_17", "bos-mc-webapi"), String.format(ResManager.loadKDString("调用接口新增集群[%s]成功", "EditCluster_18", "bos-mc-webapi"), clusterNumber));
            } else if ("modify".equals(operation)) {
                // Collects the localized label of each field that gets changed, used only in the
                // log text; being a HashSet, it does not keep label order.
                Set<String> property = new HashSet<>(20);
                if (Objects.isNull(cluster)) {
                    return error(String.format(ResManager.loadKDString("集群[%s]不存在", "EditCluster_20", "bos-mc-webapi"), clusterNumber));
                }
                // Every entry in params is checked, including keys this service never uses;
                // String.valueOf turns null into "null", so null values pass the 200 limit.
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (String.valueOf(param.getValue()).length() > 200) {
                        return error(String.format(ResManager.loadKDString("%s长度超过限制", "EditCluster_21", "bos-mc-webapi"), param.getKey()));
                    }
                    // The name has the tighter 100-character limit, the same as on creation.
                    if ("clusterName".equals(param.getKey()) && String.valueOf(param.getValue()).length() > 100) {
                        return error(ResManager.loadKDString("集群名称长度超出限制", "EditCluster_22", "bos-mc-webapi"));
                    }
                }

                if (StringUtils.isNotEmpty(clusterName)) {
                    // 重复性校验
                    if (QueryServiceHelper.exists("mc_environment_entity", new QFilter[]{new QFilter("name", "=", clusterName).and(new QFilter("id", "!=", cluster.getString("id")))})) {
                        return error(String.format(ResManager.loadKDString("集群名称[%s]已存在", "EditCluster_23", "bos-mc-webapi"), clusterName));
                    }
                    // The number is never changed here; only non-empty values overwrite stored
                    // fields, so an omitted parameter keeps its stored value.
                    cluster.set("name", clusterName);
                    property.add(ResManager.loadKDString("集群名称", "EditCluster_25", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(serviceUrl)) {
                    cluster.set("serviceurl", serviceUrl);
                    property.add(ResManager.loadKDString("服务地址", "EditCluster_26", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(zkUrl)) {
                    cluster.set("zkurl", zkUrl);
                    property.add(ResManager.loadKDString("zk地址", "EditCluster_27", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(zkPath)) {
                    cluster.set("zkrootpath", zkPath);
                    property.add(ResManager.loadKDString("请配置zk根目录。", "EditCluster_28", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(zkUser)) {
                    cluster.set("zkusername", zkUser);
                    property.add(ResManager.loadKDString("zk用户名", "EditCluster_29", "bos-mc-webapi"));
                }
                // As on creation, the password is encoded before storage; an empty value leaves
                // the stored password untouched.
                if (StringUtils.isNotEmpty(zkPassword)) {
                    cluster.set("zkpassword", Encrypters.encode(zkPassword));
                    property.add(ResManager.loadKDString("zk密码", "EditCluster_30", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(description)) {
                    cluster.set("description", description);
                    property.add(ResManager.loadKDString("环境描述", "EditCluster_31", "bos-mc-webapi"));
                }
                // An invalid type returns before the save, so field changes already made to the
                // in-memory record are dropped.
                if (StringUtils.isNotEmpty(type)) {
                    switch (type) {
                        case "test":
                        case "prod":
                        case "dev":
                            cluster.set("envtype", type);
                            break;
                        default:
                            return error(String.format(ResManager.loadKDString("传入的集群类型%s不存在", "EditCluster_9", "bos-mc-webapi"), type));
                    }
                    property.add(ResManager.loadKDString("集群类型", "EditCluster_32", "bos-mc-webapi"));
                }

                if (StringUtils.isNotEmpty(appstoreMachine)) {
                    // Here the machine is loaded with only its name field, and a null result
                    // rejects the request; creation instead loads every MachineEntity field.
                    DynamicObject machine = BusinessDataServiceHelper.loadSingle("mc_machine_entity", "name", new QFilter[]{new QFilter("name", "=", appstoreMachine)});
                    if (Objects.isNull(machine)) {
                        return error(String.format(ResManager.loadKDString("名称为[%s]的机器不存在", "EditCluster_33", "bos-mc-webapi"), appstoreMachine));
                    }
                    cluster.set("appstoremachine", machine);
                    property.add(ResManager.loadKDString("应用仓库机器", "EditCluster_35", "bos-mc-webapi"));
                }

                if (StringUtils.isNotEmpty(appstorePath)) {
                    cluster.set("path", appstorePath);
                    property.add(ResManager.loadKDString("应用仓库路径", "EditCluster_36", "bos-mc-webapi"));
                }

                if (StringUtils.isNotEmpty(appstoreUrl)) {
                    cluster.set("url", appstoreUrl);
                    property.add(ResManager.loadKDString("应用仓库地址", "EditCluster_37", "bos-mc-webapi"));
                }

                if (StringUtils.isNotEmpty(staticRSMachine)) {
                    DynamicObject machine = BusinessDataServiceHelper.loadSingle("mc_machine_entity", "name", new QFilter[]{new QFilter("name", "=", staticRSMachine)});
                    if (Objects.isNull(machine)) {
                        return error(String.format(ResManager.loadKDString("名称为[%s]的机器不存在", "EditCluster_33", "bos-mc-webapi"), staticRSMachine));
                    }
                    cluster.set("static_rs_machine", machine);
                    property.add(ResManager.loadKDString("静态资源机器", "EditCluster_38", "bos-mc-webapi"));
                }
                if (StringUtils.isNotEmpty(staticRSPath)) {
                    cluster.set("static_rs_path", staticRSPath);
                    property.add(ResManager.loadKDString("静态资源路径", "EditCluster_39", "bos-mc-webapi"));
                }
                // The record loaded with getEnvColumns is saved as a whole; getEnvColumns lists
                // each field this branch and delete write.
                SaveServiceHelper.save(new DynamicObject[]{cluster});
                Tools.addLog("mc_environment_entity", ResManager.loadKDString("修改", "EditCluster_40", "bos-mc-webapi"), String.format(ResManager.loadKDString("调用接口修改集群[%1$s]参数%2$s成功", "EditCluster_41", "bos-mc-webapi"), clusterNumber, property));
            } else if ("delete".equals(operation)) {
                if (Objects.isNull(cluster)) {
                    return error(String.format(ResManager.loadKDString("集群[%s]不存在", "EditCluster_20", "bos-mc-webapi"), clusterNumber));
                }
                long id = cluster.getLong("id");
                // Deletion is refused while UpgradeUtil reports the cluster id as upgrading.
                if (UpgradeUtil.isUpdating(id)) {
                    return error(ResManager.loadKDString("当前集群正在升级，不能删除", "EditCluster_44", "bos-mc-webapi"));
                }
                // Deletion is logical: the row stays in place with enable set to "0".
                cluster.set("enable", "0");
                // Colons are stripped from the current time so the suffix has none of them.
                String timeStamp = DateUtils.getTime().replace(":", "");
                int nameMaxLength = 200;
                int numbMaxLength = 60;
                // Name and number are suffixed with the timestamp, so a later create lookup by the
                // old number or name no longer finds this row and the values can be reused; the
                // name cap here is 200, not the 100 used on creation.
                cluster.set("name", append(cluster.getString("name"), nameMaxLength, timeStamp));
                cluster.set("number", append(cluster.getString("number"), numbMaxLength, timeStamp));
                SaveServiceHelper.save(new DynamicObject[]{cluster});
                Tools.addLog("mc_environment_entity", ResManager.loadKDString("删除", "EditCluster_45", "bos-mc-webapi"), String.format(ResManager.loadKDString("调用接口删除集群[%s]成功", "EditCluster_46", "bos-mc-webapi"), clusterNumber));
            } else {
                return error(ResManager.loadKDString("操作类型不存在", "EditCluster_47", "bos-mc-webapi"));
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
        return success(null);
    }

    /**
     * 必继系统继承配置
     *
     * @return 必继承的配置项
     */
    private static DynamicObject[] getMustInheritConfigs() {
        // Loads every configuration whose inheritnature is "1" and isleaf is true, reading the
        // columns the create branch copies into entry rows; an empty result adds no rows.
        return BusinessDataServiceHelper.load("common_conf_entity",
                "id, name, value, inheritnature, isencrypt, value_tag",
                // 必继承的叶子配置
                new QFilter[]{new QFilter("inheritnature", "=", "1").and(new QFilter("isleaf", "=", Boolean.TRUE))}
        );
    }


    /**
     * 在末尾拼接字符串，超长时截断原始字符串
     * @param origin 原始字符串
     * @param maxLength 最大长度
     * @param appendStr 拼接字符串
     * @return 新的字符串
     */
    private static String append(String origin, int maxLength, String appendStr) {
        // Appends appendStr whole and cuts origin so the result is at most maxLength. For
        // maxLength 60 and a 10-character suffix, a 40-character origin gives 50 characters, since
        // 40 < 50.
        if (origin.length() < maxLength - appendStr.length()) {
            return origin + appendStr;
        } else {
            // For a 55-character origin, diff is 5 and the cut keeps 55 - (10 - 5) = 50
            // characters, giving 60; in effect origin is cut to maxLength minus the suffix length.
            // This requires appendStr to be no longer than maxLength, or substring receives a
            // negative end.
            int diff = maxLength - origin.length();
            return origin.substring(0, origin.length() - (appendStr.length() - diff)) + appendStr;
        }
    }

    /**
     * Fields read when loading the cluster by number; it names neither the entry rows nor
     * creation-only fields such as isusekdcloud.
     */
    private static String getEnvColumns() {
        return "number,name,zkurl,zkrootpath,zkusername,zkpassword,serviceurl,description,appstoremachine,path,url,static_rs_machine,static_rs_path,envtype,enable";
    }
}
