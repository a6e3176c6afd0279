/*
 * Fluent steps that fill one data center, each returning the builder for chaining. create ends the
 * chain and hands back the result.
 */
package kd.bos.mc.datacenter;

import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;

/**
 * 逐步填充一个数据中心：租户、云之家企业、分库模板、分库（按模板在数据库连接上）、默认与启用标志
 */
public interface DataCenterBuilder {

    DataCenterBuilder createTenant(String tenantNumber) throws Exception;

    DataCenterBuilder createYzjCompany(YzjCompany company);

    DataCenterBuilder createDbCenterTemplate(long templateId) throws Exception;

    /**
     * In DefaultDataCenterBuilder this needs createDbCenterTemplate to have been called first.
     */
    DataCenterBuilder createDataBase(long dbConnectionId) throws Exception;

    DataCenterBuilder isDefault(boolean isDefault);

    DataCenterBuilder isEnable(Boolean enable);

    DataCenter create();
}
