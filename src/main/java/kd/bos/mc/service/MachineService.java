/*
 * Checks IPv4 addresses and port strings, looks up machines in mc_machine_entity by name, and
 * tells whether any cluster refers to a machine.
 */
package kd.bos.mc.service;

import org.apache.commons.validator.routines.InetAddressValidator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 机器 mc_machine_entity
 */
public class MachineService {

    private static final String ENTITY = "mc_machine_entity";

    private MachineService() {
    }

    /**
     * IPv4 地址格式是否正确，null 为不正确
     */
    public static boolean isHostLegal(String host) {
        // Null is rejected before the validator runs; only IPv4 counts, so "::1" gives false.
        return host != null && InetAddressValidator.getInstance().isValidInet4Address(host);
    }

    /**
     * 端口是否为 1-65535 的整数，null 为不正确
     */
    public static boolean isPortLegal(String port) {
        // The length check keeps parseInt within int range: "99999999999" is rejected before
        // parsing, while "70000" parses but fails the range check, as does "0".
        if (!StringUtils.isNumeric(port) || port.length() > 5) {
            return false;
        }
        int p = Integer.parseInt(port);
        return p >= 1 && p <= 65535;
    }

    public static boolean isNameExist(String name) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("name", "=", name)});
    }

    /**
     * 按名称取机器（id,name,ip,port），不存在时为 null
     */
    public static DynamicObject getMachineByName(String name) {
        return QueryServiceHelper.queryOne(ENTITY, "id,name,ip,port", new QFilter[] {new QFilter("name", "=", name)});
    }

    /**
     * 机器是否被集群引用（应用仓库机器或静态资源机器）
     */
    public static boolean isMachineUsed(long id) {
        // One cluster that uses the machine in either role is enough.
        return QueryServiceHelper.exists("mc_environment_entity",
                new QFilter[] {new QFilter("appstoremachine", "=", id).or(new QFilter("static_rs_machine", "=", id))});
    }

}
