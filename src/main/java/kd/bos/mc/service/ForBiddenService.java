/*
 * Keeps each datacenter's service degradation list in ZooKeeper and mirrors it into a database
 * table. Each public ZooKeeper method opens a McDeploySender for a cluster, resolves the node
 * through path, and shuts the sender down in finally. read parses a node's JSON into a list that
 * can be changed, saveForBiddenInfo2Zk overwrites a node with a whole list, and deletion reads,
 * filters and writes back each datacenter's list. syncZk2Db reads all nodes first and only then
 * replaces the table rows. getFormFunctions calls the cluster's HTTP service instead of ZooKeeper.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import static kd.bos.mc.utils.MserviceApiUtil.encode;

import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.FormFunctionInfo;
import kd.bos.mc.mode.ServiceForbiddenInfo;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 服务降级。数据中心的降级项列表存于其租户所在集群的 ZooKeeper：节点
 * {zkrootpath}/{集群编码}/serviceforbidden/{租户编码}/{数据中心id}，值为 ServiceForbiddenInfo 的 JSON 数组；
 * mc_service_forbidden 是控制台的副本（id 同降级项 id，datacenter 引用数据中心），由 syncZk2Db 从 ZooKeeper 同步。
 * 表单的功能由集群的表单功能服务提供：GET {集群的微服务地址}mc/formfunctions?tenantNumber=&amp;dcId=&amp;formId=，
 * 返回 {success, message, data: FormFunctionInfo}
 */
public class ForBiddenService {

    private static final String ENTITY = "mc_service_forbidden";
    private static final String FORM_FUNCTIONS_PATH = "mc/formfunctions";

    private ForBiddenService() {
    }

    /**
     * 数据中心在 ZooKeeper 上的降级项（可修改的列表）
     */
    public static List<ServiceForbiddenInfo> getServiceForbiddenInfo(Tenant tenant, Long dcId) throws Exception {
        // The sender is bound to the tenant's cluster; finally shuts it down even when the read
        // throws.
        McDeploySender sender = new McDeploySender((Long) tenant.getCluster().getPkValue());
        try {
            return read(sender, tenant.getBillNo(), dcId);
        } finally {
            sender.shutdown();
        }
    }

    /**
     * 租户各数据中心在 ZooKeeper 上的降级项：数据中心id（文本） -> 降级项列表
     */
    public static Object getServiceForbiddenInfo(Tenant tenant) throws Exception {
        // LinkedHashMap keeps the datacenters in the order DataCenterService returns them.
        Map<String, List<ServiceForbiddenInfo>> infos = new LinkedHashMap<>();
        McDeploySender sender = new McDeploySender((Long) tenant.getCluster().getPkValue());
        try {
            // One sender is reused for all of the tenant's datacenters.
            for (Long dcId : DataCenterService.getDataCenterIds(tenant.getId())) {
                infos.put(String.valueOf(dcId), read(sender, tenant.getBillNo(), dcId));
            }
        } finally {
            sender.shutdown();
        }
        return infos;
    }

    /**
     * 以整个列表替换数据中心在 ZooKeeper 上的降级项
     */
    public static void saveForBiddenInfo2Zk(List<ServiceForbiddenInfo> infos, Long clusterId, String tenantNumber,
                                            Long dcId) throws Exception {
        McDeploySender sender = new McDeploySender(clusterId);
        try {
            // The node is overwritten with the whole serialized list; an empty list is written as
            // [] and the node is not removed.
            sender.setData(path(sender, tenantNumber, dcId), JSON.toJSONString(infos));
        } finally {
            sender.shutdown();
        }
    }

    /**
     * 用 ZooKeeper 上租户各数据中心的降级项替换 mc_service_forbidden 中这些数据中心的行
     */
    public static void syncZk2Db(Tenant tenant) throws Exception {
        List<Long> dcIds = DataCenterService.getDataCenterIds(tenant.getId());
        List<DynamicObject> rows = new ArrayList<>();
        McDeploySender sender = new McDeploySender((Long) tenant.getCluster().getPkValue());
        try {
            // All ZooKeeper reads finish before any database change, so a read failure throws
            // before the table is touched.
            for (Long dcId : dcIds) {
                for (ServiceForbiddenInfo info : read(sender, tenant.getBillNo(), dcId)) {
                    rows.add(toRow(info, dcId));
                }
            }
        } finally {
            sender.shutdown();
        }
        // Every row of these datacenters is deleted, including rows whose items are gone from
        // ZooKeeper, and then the rebuilt rows are saved.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("datacenter", "in", dcIds)});
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 从集群的表单功能服务取表单的应用名、表单名和功能
     */
    public static FormFunctionInfo getFormFunctions(String formId, Long clusterId, String tenantNumber, Long dcId) {
        // getMserviceUrl ends with "/", so the relative path appends directly. The tenant number
        // and form id are URL-encoded; dcId is numeric and added as is.
        String url = EnvironmentService.getMserviceUrl(clusterId) + FORM_FUNCTIONS_PATH + "?tenantNumber=" + encode(tenantNumber)
                + "&dcId=" + dcId + "&formId=" + encode(formId);
        try {
            // Only the data member of the response is parsed. An IOException from the request is
            // rethrown as an unchecked IllegalStateException that keeps the message.
            return JSON.parseObject(MserviceApiUtil.request("GET", url, null).getString("data"), FormFunctionInfo.class,
                    Feature.SupportNonPublicField);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * 从 ZooKeeper 删除这些行（按数据中心分组）对应的降级项
     */
    public static void delTenantForBiddenInfoByIdFromZk(Map<Long, List<DynamicObject>> rowsByDcId) throws Exception {
        // For each datacenter: find its tenant, collect the ids of the given rows, read the
        // current ZooKeeper list, drop the items with those ids, and write the rest back.
        for (Map.Entry<Long, List<DynamicObject>> e : rowsByDcId.entrySet()) {
            DynamicObject dc = QueryServiceHelper.queryOne("mc_datacenter_entity", "tenantid",
                    new QFilter[] {new QFilter("id", "=", e.getKey())});
            // The tenant supplies both the cluster for the sender and the tenant number for the
            // node path.
            Tenant tenant = TenantService.getTenantByTenantID(dc.getLong("tenantid"));
            Set<Long> ids = new HashSet<>();
            e.getValue().forEach(row -> ids.add(row.getLong("id")));
            // getServiceForbiddenInfo and saveForBiddenInfo2Zk each open and shut down their own
            // sender, so each datacenter uses two connections.
            List<ServiceForbiddenInfo> infos = getServiceForbiddenInfo(tenant, e.getKey());
            infos.removeIf(info -> ids.contains(info.getId()));
            saveForBiddenInfo2Zk(infos, (Long) tenant.getCluster().getPkValue(), tenant.getBillNo(), e.getKey());
        }
    }

    public static void delTenantForBiddenInfoFromDb(List<Long> ids) {
        // Only table rows are removed; ZooKeeper is left as it is, and
        // delTenantForBiddenInfoByIdFromZk handles that side.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("id", "in", ids)});
    }

    private static List<ServiceForbiddenInfo> read(McDeploySender sender, String tenantNumber, Long dcId)
            throws Exception {
        String data = sender.getData(path(sender, tenantNumber, dcId));
        // A missing or empty node yields a new empty ArrayList, so callers can always add or
        // remove items.
        if (StringUtils.isEmpty(data)) {
            return new ArrayList<>();
        }
        // The anonymous TypeReference keeps the generic element type for fastjson, and
        // SupportNonPublicField lets it fill non-public fields.
        return JSON.parseObject(data, new TypeReference<ArrayList<ServiceForbiddenInfo>>() {
        }, Feature.SupportNonPublicField);
    }

    private static String path(McDeploySender sender, String tenantNumber, Long dcId) {
        // Example: a common path "/root/c1/" with tenant t1 and datacenter 42 gives
        // "/root/c1/serviceforbidden/t1/42".
        return sender.getCommonPropPath() + "serviceforbidden/" + tenantNumber + "/" + dcId;
    }

    private static DynamicObject toRow(ServiceForbiddenInfo info, Long dcId) {
        // A new datacenter object holding only the id serves as the reference, so the row links to
        // the existing datacenter without loading it.
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        dc.set("id", dcId);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The row id is taken from the ZooKeeper item, so table rows and node items share ids;
        // delTenantForBiddenInfoByIdFromZk relies on this when matching.
        row.set("id", info.getId());
        row.set("datacenter", dc);
        row.set("formid", info.getFormId());
        row.set("appname", info.getAppName());
        row.set("formname", info.getFormName());
        row.set("key", info.getKey());
        row.set("methodname", info.getMethodName());
        // The args are stored as their JSON text.
        row.set("args", JSON.toJSONString(info.getArgs()));
        row.set("entrymethod", info.getEntryMethod());
        row.set("type", info.getType());
        row.set("functionname", info.getFunctionName());
        row.set("enable", info.getEnable());
        row.set("starttime", info.getStartTime());
        row.set("endtime", info.getEndTime());
        row.set("notes", info.getNotes());
        return row;
    }
}
