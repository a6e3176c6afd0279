/*
 * Keeps each datacenter's gray user ids as one comma-joined text row. Reading splits the text into
 * an ordered set, and writing joins a list. saveGrayUserInfo updates the datacenter's existing row
 * or creates one, so each call writes one row.
 */
package kd.bos.mc.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据中心（账套）的灰度人员 mc_gray_user（dcid, users 逗号分隔）
 */
public class GrayUserInfoService {

    private static final String ENTITY = "mc_gray_user";

    private GrayUserInfoService() {
    }

    /**
     * 灰度人员的用户 id，没有时为空
     */
    public static Set<String> getGrayUserInfo(String dcId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "users", new QFilter[] {new QFilter("dcid", "=", dcId)});
        String users = row == null ? null : row.getString("users");
        // Example: "u1,u2,u1" gives {u1, u2}; the LinkedHashSet drops duplicates and keeps first
        // order. Nothing is trimmed.
        return StringUtils.isEmpty(users) ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(users.split(",")));
    }

    /**
     * 以 users 替换数据中心的灰度人员
     */
    public static void saveGrayUserInfo(String accountId, List<String> users) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "dcid,users", new QFilter[] {new QFilter("dcid", "=", accountId)});
        // With no row yet, a new one is created with the datacenter id; otherwise the loaded row
        // is updated in place.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("dcid", accountId);
        }
        // An empty list stores an empty string, which getGrayUserInfo reads back as an empty set;
        // duplicates in users are stored as given.
        row.set("users", String.join(",", users));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
