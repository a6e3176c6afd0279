/*
 * Creates, edits or deletes a database rule template in mc_datacenter_db_rule, chosen by the
 * operation field and addressed by its number. Besides the annotated fields, it reads name, parent
 * and dbinfo straight from the params map; dbinfo maps a database name to a comma-separated list
 * of database key numbers. The template is loaded once up front, and each branch validates against
 * it before saving. setDbInfo, used by both new and modify, writes dbinfo into the template's
 * entryentity rows.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.DbKeyService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class EditDbCenterTemplateService extends McApiService{
    @McApiParam
    public String number;
    @McApiParam
    public String operation;
    private static final Logger LOGGER = LoggerBuilder.getLogger(EditDbCenterTemplateService.class);
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            String name = (String) params.get("name");
            String parentid = (String) params.get("parent");
            Map<String, String> dbInfos = (Map<String, String>) params.get("dbinfo");
            boolean isLeaf = false;
            DynamicObject template = BusinessDataServiceHelper.loadSingle("mc_datacenter_db_rule", "number,name,modifytime,enable,isleaf,level,status,parent,createtime,dbname,dbkey", new QFilter[]{new QFilter("number", QCP.equals, number)});
            // Delete without dbinfo removes the whole template. With dbinfo, only its keys are
            // used, as names of entry rows to remove, and its values are ignored.
            if ("delete".equals(this.operation)) {
                if (Objects.isNull(template)) {
                    return error(ResManager.loadKDString("模板编码不存在", "EditDbCenterTemplateService_0", "bos-mc-webapi", new Object[0]));
                }
                if (Objects.isNull(dbInfos)) {
                    DeleteServiceHelper.delete("mc_datacenter_db_rule", new QFilter[]{new QFilter("number", QCP.equals, number)});
                    return success(ResManager.loadKDString("删除模板成功", "EditDbCenterTemplateService_1", "bos-mc-webapi", new Object[0]), null);
                }
                DynamicObjectCollection dbs = template.getDynamicObjectCollection("entryentity");
                ArrayList<String> dbName = new ArrayList<>();
                for (DynamicObject db : dbs) {
                    dbName.add(db.getString("dbname"));
                }
                // Every requested database name must already be an entry of the template, or
                // nothing is removed; for example, entries db1 and db2 with dbinfo keys db1 and
                // db3 give this error.
                if (!dbName.containsAll(dbInfos.keySet())) {
                    return error(ResManager.loadKDString("有数据库名不存在", "EditDbCenterTemplateService_2", "bos-mc-webapi", new Object[0]));
                }
                dbs.removeIf(dynamicObject -> dbInfos.containsKey(dynamicObject.getString("dbname")));
                SaveServiceHelper.save(new DynamicObject[]{template});
                return success(ResManager.loadKDString("分库信息删除成功。", "EditDbCenterTemplateService_3", "bos-mc-webapi", new Object[0]), null);
            }
            if ("new".equals(this.operation)) {
                if (Objects.nonNull(template)) {
                    return error(ResManager.loadKDString("该编码已存在", "EditDbCenterTemplateService_4", "bos-mc-webapi", new Object[0]));
                }
                // name and dbinfo are required only when creating; parent is optional.
                if (StringUtils.isEmpty(name) || Objects.isNull(dbInfos)) {
                    return error(ResManager.loadKDString("必填参数值为空或未传。", "EditDbCenterTemplateService_5", "bos-mc-webapi", new Object[0]));
                }
                template = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
                if (!StringUtils.isEmpty(parentid)) {
                    // The parent must exist and have parent 0, that is be a top-level template, so
                    // templates are at most two levels deep.
                    DynamicObject parent = QueryServiceHelper.queryOne("mc_datacenter_db_rule", "id,parent", new QFilter[]{new QFilter("id", QCP.equals, parentid)});
                    if (Objects.isNull(parent) || parent.getLong("parent") != 0L) {
                        return error(ResManager.loadKDString("父节点不存在，或父节点不能为二级子节点。", "EditDbCenterTemplateService_6", "bos-mc-webapi", new Object[0]));
                    }
                    // A valid parent makes the new template a leaf at level 1 carrying that parent
                    // id; without a parent it stays a non-leaf at level 0.
                    isLeaf = true;
                }
                template.set("name", name);
                template.set("number", number);
                // masterid takes whatever primary key value the new object holds at this point.
                template.set("masterid", template.getPkValue());
                template.set("enable", CommonUtils.getBooleanValue(true));
                template.set("isleaf", isLeaf);
                template.set("level", isLeaf ? 1 : 0);
                template.set("status", "C");
                if (isLeaf) {
                    template.set("parent", Long.parseLong(parentid));
                }
                template.set("modifytime", new Date());
                // An unknown key number returns here before the save, so the new template is never
                // stored.
                if (!setDbInfo(dbInfos, template)) {
                    return error(ResManager.loadKDString("有分库标识不存在", "EditDbCenterTemplateService_7", "bos-mc-webapi", new Object[0]));
                }
                SaveServiceHelper.save(new DynamicObject[]{template});
                return success(ResManager.loadKDString("新增成功", "EditDbCenterTemplateService_8", "bos-mc-webapi", new Object[0]), null);
            }
            if ("modify".equals(this.operation)) {
                if (Objects.isNull(template)) {
                    return error(ResManager.loadKDString("模板编码不存在", "EditDbCenterTemplateService_0", "bos-mc-webapi", new Object[0]));
                }
                if (Objects.isNull(dbInfos)) {
                    return error(ResManager.loadKDString("必填参数值为空或未传。", "EditDbCenterTemplateService_5", "bos-mc-webapi", new Object[0]));
                }
                // setDbInfo may already have changed some entry rows in memory, but returning here
                // skips the save, so the stored template stays as it was.
                if (!setDbInfo(dbInfos, template)) {
                    return error(ResManager.loadKDString("有分库标识不存在", "EditDbCenterTemplateService_7", "bos-mc-webapi", new Object[0]));
                }
                SaveServiceHelper.save(new DynamicObject[]{template});
                // Unlike the other successes, modify returns the template number as data.
                return success(ResManager.loadKDString("修改成功", "EditDbCenterTemplateService_9", "bos-mc-webapi", new Object[0]), this.number);
            }
            return error(ResManager.loadKDString("该操作不存在", "EditDbCenterTemplateService_10", "bos-mc-webapi", new Object[0]));
        } catch (Exception e) {
            // Any exception, such as a failed cast of name, parent or dbinfo from the params map,
            // is logged with its stack trace and its message returned as the error.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

    /**
     * Merges dbinfo into the template's entry rows and reports whether every key number exists.
     * For each database name it reuses the row with the same dbname or appends a new one. It then
     * clears that row's dbkey collection and refills it with the primary keys of the trimmed key
     * numbers, so a row's keys are replaced, not added to. Rows whose names are absent from dbinfo
     * stay unchanged. It returns false at the first unknown key, leaving earlier rows already
     * altered. Example: {"db1": "k1, k2"} gives row db1 with two dbkey rows, for k1 and k2.
     */
    private boolean setDbInfo(Map<String, String> dbInfos, DynamicObject template) {
        DynamicObjectCollection dbs = template.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, String> dbInfo : dbInfos.entrySet()) {
            String name = dbInfo.getKey();
            DynamicObject data = null;
            for (DynamicObject db : dbs) {
                if (name.equals(db.getString("dbname"))) {
                    data = db;
                    break;
                }
            }
            if (data == null) {
                data = dbs.addNew();
            }
            DynamicObjectCollection numbers = data.getDynamicObjectCollection("dbkey");
            numbers.clear();
            // split drops trailing empty strings, so "k1,k2," yields the same two keys as "k1,k2";
            // a repeated key gets one dbkey row per occurrence.
            String[] dbkeys = dbInfo.getValue().split(",");
            List<String> collect = Arrays.stream(dbkeys).map(String::trim).collect(Collectors.toList());
            for (String dbkey : collect) {
                if (!DbKeyService.isExistNumber(dbkey, null)) {
                    return false;
                }
                DynamicObject db = numbers.addNew();
                db.set("fbaseDataId", DbKeyService.getByNumber(dbkey).getPkValue());
            }
            data.set("dbname", name);
            data.set("dbkey", numbers);
        }
        return true;
    }
}
