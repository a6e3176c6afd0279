/*
 * Creates, renames or deletes a database key record in mc_dbkey_entity, addressed by its number in
 * key. The key is looked up once. When it exists, every data center database record listing its id
 * in db_split is collected, so that modify and delete can be refused while any data center uses
 * the key. An empty operation is treated as new. After a successful branch, an operation log
 * naming the action and the key is written.
 */
package kd.bos.mc.api.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class EditDbKeyService extends McApiService {

    @McApiParam
    public String key;

    @McApiParam
    public String name;

    @McApiParam(notNull = false)
    public String operation;

    private static final Logger LOGGER = LoggerBuilder.getLogger(EditDbKeyService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)){
            return error(getErrorMessage());
        }
        try {
            if (StringUtils.isEmpty(operation)) {
                operation = "new";
            }

            final Date time = new Date();
            // getByNumber runs before the existence check, but its result is only dereferenced
            // when isExist is true.
            final DynamicObject dbKey = DbKeyService.getByNumber(key);
            final boolean isExist = DbKeyService.isExistNumber(key, null);

            boolean isAssociated = false;
            String datacenters = "";
            if (isExist) {
                final long id = dbKey.getLong("id");
                // Any data center database record whose db_split (key ids joined by commas) lists
                // this key's id as one of its items counts as a link.
                QFilter listed = new QFilter("db_split", QCP.like, id).or(new QFilter("db_split", QCP.like, id + ",%"))
                        .or(new QFilter("db_split", QCP.like, "%," + id + ",%")).or(new QFilter("db_split", QCP.like, "%," + id));
                // With id 42, db_split values "42", "42,7", "7,42,9" and "7,42" match, while "142"
                // and "7,420" do not.
                DynamicObject[] dbSources = BusinessDataServiceHelper.load("mc_datacenter_db_entity", "datacenterid", new QFilter[]{listed});
                if (dbSources.length != 0) {
                    isAssociated = true;
                    final StringBuilder builder = new StringBuilder();
                    for (DynamicObject dbSource: dbSources) {
                        builder.append(dbSource.get("datacenterid")).append(", ");
                    }
                    // The data center ids are joined as "a, b, c" for the error messages below,
                    // with the trailing separator trimmed off.
                    datacenters = org.apache.commons.lang3.StringUtils.removeEnd(builder.toString(), ", ");
                }
            }
            if ("new".equals(operation)) {
                if (isExist){
                    return error(String.format(ResManager.loadKDString("分库标识[%s]已存在", "EditDbKeyService_0", "bos-mc-webapi"), key));
                }
                // The first character must be a letter, underscore, dollar or dot, and at least
                // one more character must follow, which may also be a digit. Keys are therefore at
                // least two characters long: "a1" passes, while "a" and "1a" fail.
                if (!Tools.validateValue(key, "^[A-Za-z_$.]+[A-Za-z_$.\\d]+$")){
                    return error(ResManager.loadKDString("分库标识只能由数字，字母(Aa-Zz)，_（下划线），.（英文句号）和$组成,且不能以数字开头。","EditDbKeyService_2", "bos-mc-webapi"));
                }
                // This runs after the pattern check, so an over-long key with valid characters
                // fails here rather than above.
                if (key.length() > 30 || name.length() > 100){
                    return error(ResManager.loadKDString("分库标识长度不能超过30，名称长度不能超过100","EditDbKeyService_3", "bos-mc-webapi"));
                }
                final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("mc_dbkey_entity");
                dynamicObject.set("number", key);
                dynamicObject.set("name", name);
                dynamicObject.set("modifytime", time);
                dynamicObject.set("createtime", time);
                dynamicObject.set("status", "C");
                // New keys are stored with status C and enabled.
                dynamicObject.set("enable", 1);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } else if ("modify".equals(operation)) {
                if (!isExist){
                    return error(String.format(ResManager.loadKDString("分库标识[%s]不存在", "EditDbKeyService_1", "bos-mc-webapi"), key));
                }
                // A key referenced by any data center cannot be renamed; otherwise only the name
                // and modify time change, written with update on the existing record.
                if (isAssociated) {
                    return error(String.format(ResManager.loadKDString("存在数据中心[%s]已关联该标识，不可修改", "EditDbKeyService_5", "bos-mc-webapi"), datacenters));
                }
                final DynamicObject dynamicObject = DbKeyService.getByNumber(key);
                dynamicObject.set("name", name);
                dynamicObject.set("modifytime", time);
                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
            } else if ("delete".equals(operation)) {
                if (!isExist){
                    return error(String.format(ResManager.loadKDString("分库标识[%s]不存在", "EditDbKeyService_1", "bos-mc-webapi"), key));
                }
                if (isAssociated) {
                    return error(String.format(ResManager.loadKDString("存在数据中心[%s]已关联该标识，不可删除", "EditDbKeyService_6", "bos-mc-webapi"), datacenters));
                }
                // Deletion matches by number, the same value used for the lookup and the link
                // check.
                DeleteServiceHelper.delete("mc_dbkey_entity", new QFilter[]{new QFilter("number", QCP.equals, key)});
            } else {
                return error(String.format(ResManager.loadKDString("操作[%s]不存在", "EditDbKeyService_7", "bos-mc-webapi"), operation));
            }
            String operationName = "";
            // Only the three known operations reach this point, because any other returns at the
            // else branch above; the switch only picks the localized verb for the log.
            switch (operation) {
                case "new":
                    operationName = ResManager.loadKDString("新增","EditDbKeyService_8", "bos-mc-webapi");
                    break;
                case "modify":
                    operationName = ResManager.loadKDString("修改","EditDbKeyService_9", "bos-mc-webapi");
                    break;
                case "delete":
                    operationName = ResManager.loadKDString("删除","EditDbKeyService_10", "bos-mc-webapi");
                    break;
                default:
                    break;
            }
            Tools.addLog("mc_tenants", ResManager.loadKDString("编辑", "EditDbKeyService_11", "bos-mc-webapi"), String.format(ResManager.loadKDString("调用编辑分库标识接口%1$s分库标识[%2$s]成功。", "EditDbKeyService_12", "bos-mc-webapi"), operationName, key));
            return success(null);
        } catch (Exception e) {
            // Any exception is logged with its stack trace and its message is returned as the
            // error.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }
}
