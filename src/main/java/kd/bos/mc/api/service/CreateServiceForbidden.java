/*
 * Handles a web API call that adds or updates a service-forbidden rule for a form function in one
 * data center. After parameter checks, save validates the time window and finds the tenant through
 * the data center. It builds a ServiceForbiddenInfo from the request and the form's function
 * metadata, then merges it into the data center's existing rules. The whole list is written with
 * saveForBiddenInfo2Zk under the tenant's cluster and number, then syncZk2Db runs for the tenant.
 * Any exception is logged and returned as an error result; success returns code 100.
 */
package kd.bos.mc.api.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.entity.ServiceForbiddenEntity;
import kd.bos.mc.mode.FormFunctionInfo;
import kd.bos.mc.mode.ServiceForbiddenInfo;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.mc.service.TenantService;

import org.apache.commons.validator.ValidatorException;
import org.slf4j.Logger;

/**
 * webapi 统一配置服务降级功能添加
 */
@McApiAuth(type = 5)
public class CreateServiceForbidden extends McApiService {
    private static final Logger logger = LoggerBuilder.getLogger(CreateServiceForbidden.class);

    /**
     * Must be an existing mc_datacenter_entity id; it locates the tenant and scopes the rule list.
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public Long dataCenterId;

    @McApiParam
    public String formId;

    /**
     * Compared as a string with FormTypeEnum.LIST to choose between list functions and form
     * functions.
     */
    @McApiParam
    public Integer type;

    @McApiParam(notNull = false)
    public String key;
    @McApiParam(notNull = false)
    public String methodName;

    /**
     * Null is treated as enabled.
     */
    @McApiParam(notNull = false)
    public Boolean enable;
    /**
     * Equal to the SELECT entry method value, it requires the request to match a known form
     * function.
     */
    @McApiParam
    public Integer entryMethod;
    /**
     * startTime and endTime must parse as yyyy-MM-dd HH:mm:ss but are stored as the original
     * strings.
     */
    @McApiParam
    public String startTime;
    @McApiParam
    public String endTime;
    @McApiParam(notNull = false)
    public String notes;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            // args comes from the raw params map, not from a field. An absent value becomes an
            // empty list, and a non-List value throws ClassCastException, which the catch below
            // turns into an error result.
            Object argsObj = params.get("args");
            List args = Objects.isNull(argsObj) ? new ArrayList() : (List) argsObj;
            save(args);
        } catch (Exception e) {
            logger.error("create serviceForbidden error: {}", e.getMessage(), e);
            return error(e.getMessage());
        }
        return success(100, ResManager.loadKDString("创建服务降级成功", "CreateServiceForbidden_0", "bos-mc-webapi", new Object[0]), null);
    }

    private void save(List args) throws Exception {
        validate();

        // The tenant id is read from the first row returned for the data center id.
        DynamicObjectCollection dcs = DataCenterService.get(Collections.singletonList(dataCenterId));
        long tenantId = dcs.get(0).getLong("tenantid");

        Tenant tenant = TenantService.getTenantByTenantID(tenantId);

        ServiceForbiddenInfo n = getServiceForbiddenInfo(tenant, args);
        List<ServiceForbiddenInfo> serviceForbiddenInfos = ForBiddenService.getServiceForbiddenInfo(tenant, dataCenterId);
        // When an existing rule equals the new one, only its start time, end time and enable flag
        // are replaced; otherwise the new rule is appended.
        Optional<ServiceForbiddenInfo> optional = serviceForbiddenInfos.stream().filter(p -> p.equals(n)).findFirst();
        if (optional.isPresent()) {
            ServiceForbiddenInfo serviceForbiddenInfo = optional.get();
            serviceForbiddenInfo.setStartTime(n.getStartTime());
            serviceForbiddenInfo.setEndTime(n.getEndTime());
            serviceForbiddenInfo.setEnable(n.getEnable());
        } else {
            serviceForbiddenInfos.add(n);
        }
        // The full merged list is written, not just the changed rule, and syncZk2Db runs only
        // after that write.
        ForBiddenService.saveForBiddenInfo2Zk(serviceForbiddenInfos, (Long) tenant.getCluster().getPkValue(), tenant.getBillNo(), dataCenterId);
        ForBiddenService.syncZk2Db(tenant);
    }

    private void validate() throws Exception {
        Date startDate;
        Date endDate;
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing the parse.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            startDate = sdf.parse(this.startTime);
            endDate = sdf.parse(this.endTime);
        } catch (Exception e) {
            // Any parse failure, including a null time, is reported as a format error.
            throw new ValidatorException(ResManager.loadKDString("请确认时间格式为: yyyy-MM-dd HH:mm:ss", "CreateServiceForbidden_3", "bos-mc-webapi", new Object[0]));
        }
        Date currentDate = new Date();
        // An end time already in the past is rejected first; otherwise a start after the end is
        // rejected. Start 10:00 and end 09:00 on the same day fail the second check, and equal
        // times pass.
        if (currentDate.after(endDate)) {
            throw new Exception(ResManager.loadKDString("失效时间不能早于当前时间，请检查。", "CreateServiceForbidden_1", "bos-mc-webapi", new Object[0]));
        } else if (startDate.after(endDate)) {
            throw new Exception(ResManager.loadKDString("生效时间必须在失效时间之前，请检查。", "CreateServiceForbidden_2", "bos-mc-webapi", new Object[0]));
        }
    }

    private ServiceForbiddenInfo getServiceForbiddenInfo(Tenant tenant, List args) {
        // Loads the form's function metadata for the tenant's cluster, tenant number and data
        // center; the app and form names come from it.
        FormFunctionInfo formFunctionInfo = ForBiddenService.getFormFunctions(formId, (Long) tenant.getCluster().getPkValue(), tenant.getBillNo(), dataCenterId);
        ServiceForbiddenInfo n = new ServiceForbiddenInfo(formId, key, methodName, args);
        // A new id is generated on every call, even when the rule later merges into an existing
        // entry.
        n.setId(DB.genLongId("t_mc_service_forbidden"));
        n.setAppName(formFunctionInfo.getAppName());
        n.setFormName(formFunctionInfo.getFormName());
        n.setEntryMethod(entryMethod);
        n.setType(type);
        Integer selectEntryMethod = Integer.valueOf(ServiceForbiddenEntity.EntryMethodEnum.SELECT.getValue());
        // Only the SELECT entry method needs a function name, so key, methodName and args must all
        // match one function.
        if (selectEntryMethod.equals(entryMethod)) {
            List<FormFunctionInfo.Params> paramsList;
            // type equal to LIST searches list functions; any other value searches form functions.
            if (ServiceForbiddenEntity.FormTypeEnum.LIST.getValue().equals(String.valueOf(type))) {
                paramsList = formFunctionInfo.getFunctionLists();
            } else {
                paramsList = formFunctionInfo.getFunctionForms();
            }

            Optional<FormFunctionInfo.Params> optional = paramsList.stream().filter(o -> o.getKey().equals(key) && o.getMethodName().equals(methodName) && o.getArgs().equals(args)).findFirst();
            if (!optional.isPresent()) {
                // A missing match throws a KDException with code 609, which doCustomService
                // returns as an error message.
                ErrorCode errorCode = new ErrorCode(String.valueOf(609), ResManager.loadKDString("获取功能参数异常，请检查。", "CreateServiceForbidden_4", "bos-mc-webapi", new Object[0]));
                throw new KDException(errorCode, new Object[0]);
            }
            FormFunctionInfo.Params params = optional.get();
            n.setFunctionName(params.getName());
        }

        // Enable defaults to true when the request omits it.
        n.setEnable(Objects.isNull(enable) ? Boolean.TRUE : enable);
        n.setStartTime(startTime);
        n.setEndTime(endTime);
        n.setNotes(notes);
        return n;
    }
}
