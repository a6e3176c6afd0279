/*
 * Looks up shard key records by number or id, checks that a number is unique before saving, and
 * reads the mapping from route keys to shard keys. The get4Api overloads return plain query rows
 * with only number and name, while getByNumber loads a full object that can be modified and saved.
 */
package kd.bos.mc.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分库标识（mc_dbkey_entity）
 */
public class DbKeyService {

    private static final String ENTITY = "mc_dbkey_entity";

    private DbKeyService() {
    }

    /**
     * 编号是否已存在，excludeId不为空时排除该id的记录
     */
    public static boolean isExistNumber(String number, Long excludeId) {
        // When editing a record, passing its own id as excludeId keeps an unchanged number from
        // being reported as a duplicate; pass null when creating.
        QFilter filter = new QFilter("number", "=", number);
        if (excludeId != null) {
            filter.and("id", "!=", excludeId);
        }
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{filter});
    }

    /**
     * 逗号分隔的编号对应的id，按编号的顺序
     */
    public static List<Long> getIdsByNumbers(String numbers) {
        // Splitting "a,b" gives [a, b]; nothing is trimmed, so " b" would not match the number b.
        List<String> list = Arrays.asList(numbers.split(","));
        Map<String, Long> ids = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,number", new QFilter[]{new QFilter("number", "in", list)})) {
            ids.put(row.getString("number"), row.getLong("id"));
        }
        // Mapping back through the input list restores the input order, drops numbers with no
        // record, and repeats the id of a number listed twice. Example: for "b,x,a" where x does
        // not exist, the result is [id of b, id of a].
        return list.stream().map(ids::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 可修改保存的完整对象，不存在时为null
     */
    public static DynamicObject getByNumber(String number) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name,createtime,modifytime,status,enable",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    public static DynamicObject get4Api(String number) {
        return QueryServiceHelper.queryOne(ENTITY, "number,name", new QFilter[]{new QFilter("number", "=", number)});
    }

    public static DynamicObject get4Api(long id) {
        return QueryServiceHelper.queryOne(ENTITY, "number,name", new QFilter[]{new QFilter("id", "=", id)});
    }

    public static DynamicObjectCollection get4Api() {
        // A null filter array queries every record.
        return QueryServiceHelper.query(ENTITY, "number,name", null);
    }

    /**
     * 路由标识与分库标识的对应：routekey（逗号分隔）、dbkey（分库标识id）
     */
    public static DynamicObjectCollection getRouteKeys() {
        return QueryServiceHelper.query("mc_routekey_entity", "routekey,dbkey", null);
    }
}
