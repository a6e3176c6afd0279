/*
 * Handles a web API call that creates a data center for an existing tenant. Once
 * beforeCustomService accepts the request, the annotated public fields act as its parameters.
 * doCustomService picks a unique code and a name, fills a DataCenter model, runs the
 * DefaultDataCenterBuilder chain and saves the record, all inside a new transaction. A failure
 * inside the transaction marks it for rollback, writes an operation log and returns an error.
 * Success writes a log and returns the model with the admin phone masked.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.datacenter.DataCenterBuilder;
import kd.bos.mc.datacenter.DefaultDataCenterBuilder;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.DataDesensitizedUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

@McApiAuth(type = 5)
public class CreateDataCenterService extends McApiService {

    @McApiParam(notNull = false)
    public String dataCenterNum;

    @McApiParam(notNull = false)
    public String dataCenterName;

    /**
     * Callers send this as tenantId, but it holds the tenant number, matched through McApiOrm
     * against billno of mc_tenants. It is resolved to the numeric id below and is also the prefix
     * of generated codes.
     */
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    /**
     * Optional format check. It accepts an 11-digit mobile number beginning 13 to 19, optionally
     * preceded by + with up to three country digits and a hyphen. It also accepts a landline with
     * a leading-zero area code, an optional hyphen and an optional one-to-four-digit extension.
     */
    @McApiParam(regex = "(^[+](\\d{1,3})?\\-s?(13|14|15|16|17|18|19)[0-9]{9}$)|((^(13|14|15|16|17|18|19)[0-9]{9}$)|(^0[1,2]{1}\\d{1}-?\\d{8}$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}$)|(^0[1,2]{1}\\d{1}-?\\d{8}-(\\d{1,4})$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}-(\\d{1,4})$))", regexMsg = "电话号码格式不正确")
    public String adminPhone;


    /**
     * Id of a mc_datacenter_db_rule record, handed to createDbCenterTemplate.
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_db_rule", field = "id")
    public long templateId;

    /**
     * Id of a saved mc_dbconnection_entity record, handed to createDataBase.
     */
    @McApiParam
    @McApiOrm(entity = "mc_dbconnection_entity", field = "id")
    public long DBConnectionId;

    /**
     * Reaches only the builder's isDefault step; the model's own default flag is set separately
     * below.
     */
    @McApiParam(notNull = false)
    public boolean isDefault;

    @McApiParam(notNull = false)
    public boolean dbReadOnly;

    private static final String DEFAULT_LOGIN_TYPE = "2";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // No field may be relied on until this check passes; on failure the base class's message
        // is returned.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }



        // 数据中心编码
        String dcCode;

        // A supplied code is rejected with error 602 if any data center already uses it. An empty
        // one is replaced by a generated code that has been checked the same way.
        if (StringUtils.isNotEmpty(dataCenterNum)) {
            boolean exists = DataCenterService.isExistNumber(dataCenterNum, null);
            if (exists) {
                return error(602,
                        String.format(ResManager.loadKDString("数据中心编码[%s]已存在。", "CreateDataCenterService_1", "bos-mc-webapi", new Object[0]), dataCenterNum));
            }
            dcCode = dataCenterNum;
        } else {
            // 未传编码时生成：租户编码_随机数
            dcCode = getRandomNumber();
        }
        // 数据中心名称，未传时使用编码
        String dcName = StringUtils.isEmpty(dataCenterName) ? dcCode : dataCenterName;

        DataCenter dataCenter = new DataCenter();
        // Turns the tenant number into the numeric id stored on the model and used when saving.
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);

        // 处理租户
        dataCenter.setTenantId(tenantId);

        // 管理员手机号
        dataCenter.setAdminPhone(adminPhone);

        // 数据中心是否默认
        dataCenter.setDefault(true);

        // 是否启用
        dataCenter.setEnable(true);

        // 数据中心编码
        dataCenter.setCode(dcCode);

        // 数据中心名称
        dataCenter.setDcName(dcName);

        // 数据中心是否默认
        dataCenter.setDefault(false);

        // 是否启用
        dataCenter.setEnable(false);

        // By now the later setDefault(false) and setEnable(false) calls have replaced the earlier
        // true values, so the model is non-default and disabled.
        dataCenter.setDbReadOnly(dbReadOnly);

        // 设置登录类型
        dataCenter.setLoginType(DEFAULT_LOGIN_TYPE);

        dataCenter.setEsCluster(0L);

        // 保存数据中心
        try(TXHandle h = TX.requiresNew()) {
            // The builder chain and the save share one new transaction, so an exception from
            // either leads to a rollback of both.
            try {
                // 创建数据中心

                DataCenterBuilder dataCenterBuilder = new DefaultDataCenterBuilder(dataCenter);

                // createYzjCompany receives null and isEnable is fixed to false whatever the
                // request says; create() runs after all the setup steps.
                dataCenterBuilder
                        .createTenant(tenantNumber)
                        .createYzjCompany(null)
                        .createDbCenterTemplate(templateId)
                        .createDataBase(DBConnectionId)
                        .isDefault(isDefault)
                        .isEnable(Boolean.FALSE)
                        .create();

                // Saves the same DataCenter object the builder was constructed with, under the
                // tenant id set on it above.
                DataCenterService.saveDataCenter(dataCenter,dataCenter.getTenantId());

            } catch (Exception e) {

                // Marking rollback before the handle closes keeps work from the builder or the
                // save from being committed.
                h.markRollback();

                Tools.addLog(
                        "mc_datacenter_entity",
                        ResManager.loadKDString("保存", "CreateDataCenterService_3", "bos-mc-webapi", new Object[0]),
                        String.format(ResManager.loadKDString("调用接口保存数据中心[%s]失败", "CreateDataCenterService_4", "bos-mc-webapi", new Object[0]),
                                dataCenter.getDcName()));

                // The exception message is appended to the returned error text.
                return error(String.format(ResManager.loadKDString("保存数据中心失败：%s","CreateDataCenterService_6", "bos-mc-webapi", new Object[0]), e.getMessage()));
            }
        }
        // Reached only when the transaction block finished without an exception.
        Tools.addLog(
                "mc_datacenter_entity",
                ResManager.loadKDString("新增","CreateDataCenterService_7", "bos-mc-webapi", new Object[0]),
                String.format(ResManager.loadKDString("调用创建数据中心接口创建数据中心[%s]成功。", "CreateDataCenterService_8", "bos-mc-webapi", new Object[0]), dataCenter.getDcName()));

        // Masking happens after the save, so only the returned object carries the masked number.
        dataCenter.setAdminPhone(DataDesensitizedUtil.desensitizedPhoneNumber(adminPhone));
        return success(dataCenter);
    }

    /**
     * 生成 租户编码_随机数 形式的编码
     * 如果生成的编码已存在则重新生成
     */
    private String getRandomNumber() {
        // Builds tenantNumber, an underscore and the value from Tools.getRandom4(2), and recurses
        // until isExistNumber reports the code unused; each clash adds one call frame.
        String number = tenantNumber + "_" + Tools.getRandom4(2);
        boolean exists = DataCenterService.isExistNumber(number, null);
        if(!exists)
        {
            return number;
        }
        return  getRandomNumber();
    }

}
