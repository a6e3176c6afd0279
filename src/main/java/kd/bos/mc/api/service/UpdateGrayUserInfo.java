/*
 * Saves the list of gray users for one account id after the base parameter check passes, and
 * reports success whenever the save call returns.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.GrayUserInfoService;

@McApiAuth(type = 5)
public class UpdateGrayUserInfo extends McApiService {

    @McApiParam
    public String accountId;

    /**
     * Optional; defaults to an empty list, so omitting it passes an empty list rather than null to
     * the save.
     */
    @McApiParam(notNull = false)
    public List<String> userList = new ArrayList<>();

    @SuppressWarnings("all")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if(!super.beforeCustomService(params)){
            return error(getErrorMessage());
        }
        GrayUserInfoService.saveGrayUserInfo(accountId,userList);
        return success(ResManager.loadKDString("灰度人员信息保存成功", "UpdateGrayUserInfo_0", "bos-mc-webapi"),null);
    }
}
