/*
 * Returns every tenant record with its number, signature, environment name and the users who hold
 * both the tenant view and tenant modify permissions. doCustomService first runs the inherited
 * checks and then loads all mc_tenants rows. It calls queryEntitleUserInfo once to get a map from
 * tenant id to entitled users, and merges the two into one JSON array. A log entry is written only
 * on the success path, after the array is built.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用于统一对外提供租户列表信息，及对应租户下带读写权限的授权用户信息
 */
@McApiAuth(type = 5)
public class GetEnvAndTenantsInfoService extends McApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // When the inherited pre-check fails, the error message it stored is returned and no query
        // runs.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // 查集群下租户列表信息
        DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants", "id,billno,signature,cluster", new QFilter[] {});
        // Having no tenants at all is reported as an error, not as an empty success.
        if (tenants.isEmpty()) {
            return error(ResManager.loadKDString("集群下暂无租户信息", "GetEnvAndTenantsInfoService_0", "bos-mc-webapi"));
        }
        // 查询 t_mc_permitdetail mc_tenants视图权限，用modify权限过滤聚合；然后匹配t_mc_permit 过滤user信息，并join列出用户信息
        // 遍历认证所得的用户，封装返回
        Map<String, List<Map<String,Object>>> erpRs = queryEntitleUserInfo();
        JSONArray data = new JSONArray();
        for (DynamicObject tenant : tenants) {
            JSONObject re = new JSONObject();
            // The cluster id of each tenant is resolved to an environment name separately, so
            // there is one lookup per tenant row.
            String envName = EnvironmentService.getEnvName(tenant.getLong("cluster"));
            re.put("tenantNum", tenant.getString("billno"));
            re.put("signature", tenant.getString("signature"));
            re.put("envName", envName);
            // The user map is keyed by the tenant id read as a string, which matches the fentityid
            // strings from the permission query. A tenant with no entitled users gets an empty
            // list, not null.
            re.put("users", Optional.ofNullable(erpRs.get(tenant.getString("id"))).orElseGet(ArrayList::new));
            data.add(re);
        }
        Tools.addLog("mc_tenants", ResManager.loadKDString("查询", "GetEnvAndTenantsInfoService_1", "bos-mc-webapi")
            , ResManager.loadKDString("调用获取租户中带读写权限的用户信息接口成功", "GetEnvAndTenantsInfoService_2", "bos-mc-webapi"));
        return success(data);
    }

    /**
     * The inner query counts, per user, the mc_tenants rows whose operation is tenant#view or
     * tenant#modify, and keeps users whose count is exactly 2. For example, a user with one view
     * row and one modify row is kept, while a user with only a view row (count 1) is dropped. The
     * join to t_mc_permit gives the tenant ids (fentityid) each kept user is tied to. The join to
     * t_mc_user adds the user's name and phone.
     */
    private Map<String, List<Map<String, Object>>> queryEntitleUserInfo() {
        String sql = "select b.fuserid, b.fentityid, u.ftruename, u.fphone from " +
                "(select fentity, fuserid, count(*) total from t_mc_permitdetail where fentity = 'mc_tenants' and (foperationtype = 'tenant#view' or foperationtype = 'tenant#modify') group by fentity, fuserid) a " +
                "left join t_mc_permit b on a.fentity = b.fentity and a.fuserid = b.fuserid " +
                "left join t_mc_user u on a.fuserid = u.fid " +
                "where a.total = 2";
        // The handler turns the result set into a map from tenant id to a list of user maps, and
        // DB.query returns that map directly.
        return DB.query(DBRoute.base, sql, rs -> {
            Map<String, List<Map<String, Object>>> result = new HashMap<>();
            if (ObjectUtils.isEmpty(rs)) {
                return result;
            }
            // One row stands for one (user, tenant) pairing. Rows are grouped by tenant id as they
            // arrive.
            while (rs.next()) {
                String tenantsId = rs.getString("fentityid"),
                        userId = rs.getString("fuserid"),
                        truename = rs.getString("ftruename"),
                        phone = rs.getString("fphone");
                // The first row for a tenant creates its list together with that row's user entry.
                List<Map<String, Object>> userArr = result.get(tenantsId);
                if (Objects.isNull(userArr)) {
                    userArr = new ArrayList<>();
                    Map<String, Object> userInfo = new HashMap<>();
                    userInfo.put("fuserid", userId);
                    userInfo.put("truename", truename);
                    userInfo.put("phone", phone);
                    userArr.add(userInfo);
                    result.put(tenantsId, userArr);
                } else {
                    // Later rows are checked by user id, so a user who appears several times for
                    // the same tenant through the joins is listed only once. For example, two rows
                    // of (u1, t1) give a single u1 entry under t1.
                    boolean userExist = userArr.stream().anyMatch(u -> userId.equals(u.get("fuserid")));
                    if(!userExist) {
                        Map<String, Object> userInfo = new HashMap<>();
                        userInfo.put("fuserid", userId);
                        userInfo.put("truename", truename);
                        userInfo.put("phone", phone);
                        userArr.add(userInfo);
                    }
                }
            }
            return result;
        });
    }


}
