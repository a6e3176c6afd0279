/*
 * Fills in, in place, the DataCenter passed to the constructor. create returns that same object,
 * not a copy. createTenant resolves a tenant number to its id. createDbCenterTemplate loads and
 * keeps the template for the later createDataBase call, so it must come first. createDataBase also
 * uses the data center's code, so the code must already be set on the passed DataCenter. Any step
 * that finds a missing record throws a plain Exception.
 */
package kd.bos.mc.datacenter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.service.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按分库模板（mc_datacenter_db_rule 的分录 entryentity：dbname、分库标识 dbkey）在一个数据库连接上建立数据中心的分库：
 * 每个模板分录一个分库，实例名为 数据中心编码_dbname
 */
public class DefaultDataCenterBuilder implements DataCenterBuilder {

    private final DataCenter dataCenter;
    /**
     * Set by createDbCenterTemplate and read by createDataBase; it is null until then.
     */
    private DynamicObject template;

    public DefaultDataCenterBuilder(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    @Override
    public DataCenterBuilder createTenant(String tenantNumber) throws Exception {
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);
        // An id of 0 means no tenant with that number was found.
        if (tenantId == 0L) {
            throw new Exception(String.format(ResManager.loadKDString("租户[%s]不存在。", "DefaultDataCenterBuilder_0", "bos-mc-webapi"), tenantNumber));
        }
        dataCenter.setTenantId(tenantId);
        return this;
    }

    @Override
    public DataCenterBuilder createYzjCompany(YzjCompany company) {
        dataCenter.setYzjCompany(company);
        return this;
    }

    @Override
    public DataCenterBuilder createDbCenterTemplate(long templateId) throws Exception {
        // Only id, number and the entryentity rows are loaded.
        template = BusinessDataServiceHelper.loadSingle("mc_datacenter_db_rule", "id,number,entryentity",
                new QFilter[]{new QFilter("id", "=", templateId)});
        if (template == null) {
            throw new Exception(String.format(ResManager.loadKDString("分库模板[%s]不存在。", "DefaultDataCenterBuilder_1", "bos-mc-webapi"), templateId));
        }
        return this;
    }

    @Override
    public DataCenterBuilder createDataBase(long dbConnectionId) throws Exception {
        // Both the template and the connection must exist. One message covers either case.
        if (template == null || DbConnectionService.getDbConnection(dbConnectionId) == null) {
            throw new Exception(String.format(ResManager.loadKDString("数据库连接[%s]不存在或未指定分库模板。", "DefaultDataCenterBuilder_2", "bos-mc-webapi"), dbConnectionId));
        }
        // A fresh list replaces any earlier one, so calling this again overwrites rather than
        // appends.
        List<DataBase> dataBases = new ArrayList<>();
        for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
            DataBase db = new DataBase();
            db.setDbId(dbConnectionId);
            db.setDbName(entry.getString("dbname"));
            // For example, code "dc01" and dbname "sys" give the instance "dc01_sys".
            db.setDbinstance(dataCenter.getCode() + "_" + entry.getString("dbname"));
            // Each referenced shard key is checked through DbKeyService.get4Api. Its number goes
            // to ids and its id to splitList, in the same order.
            for (DynamicObject key : entry.getDynamicObjectCollection("dbkey")) {
                DynamicObject dbKey = DbKeyService.get4Api(key.getLong("fbaseDataId"));
                if (dbKey == null) {
                    // Throwing here happens before setDataBaseList, so the data center keeps its
                    // earlier list.
                    throw new Exception(String.format(ResManager.loadKDString("分库标识[%s]不存在。", "DefaultDataCenterBuilder_3", "bos-mc-webapi"), key.getLong("fbaseDataId")));
                }
                db.getIds().add(dbKey.getString("number"));
                db.getSplitList().add(key.getLong("fbaseDataId"));
            }
            dataBases.add(db);
        }
        dataCenter.setDataBaseList(dataBases);
        return this;
    }

    @Override
    public DataCenterBuilder isDefault(boolean isDefault) {
        dataCenter.setDefault(isDefault);
        return this;
    }

    @Override
    public DataCenterBuilder isEnable(Boolean enable) {
        // null counts as false.
        dataCenter.setEnable(Boolean.TRUE.equals(enable));
        return this;
    }

    @Override
    public DataCenter create() {
        return dataCenter;
    }
}
