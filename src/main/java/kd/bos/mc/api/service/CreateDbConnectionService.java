/*
 * Handles a web API call that registers a database connection. After parameter checks it resolves
 * the database type, enforces the instance-name and cluster rules, and collects server addresses
 * from ip/port and urls. It then rejects duplicate names, encrypts the password and test-connects
 * through SqlHelper. Only a reachable instance leads to a saved DbConnection, which
 * getDbConnection reloads by name to build the JSON response. doCustomService overwrites the
 * instance, password, ip and port fields as it goes, so later steps see the adjusted values.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.MCAddress;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.entity.DbConnectionEntity;
import kd.bos.mc.mode.DbConnection;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 功能描述：webservice接口-数据库连接信息创建接口
 */
@McApiAuth(type = 5)
public class CreateDbConnectionService extends McApiService {

    /**
     * Must not match any existing mc_dbconnection_entity name; it is also the key used to reload
     * the saved record.
     */
    @McApiParam(length = 100)
    public String name;

    /**
     * Resolved through MCDBType.getByDbName, and passed unchanged to SqlHelper and the saved
     * record.
     */
    @McApiParam
    public String type;

    @McApiParam(notNull = false)
    public String ip;

    /**
     * A port of 0, which is also the value when none is sent, is replaced before saving by the
     * first collected address's port.
     */
    @McApiParam(notNull = false)
    public int port;

    @McApiParam
    public String username;

    /**
     * Overwritten with its encrypted form before the connection test, so SqlHelper and the saved
     * record both get the encoded value.
     */
    @McApiParam
    public String password;

    @McApiParam(name = "instancename", notNull = false)
    public String instance;

    /**
     * Comma-separated addresses; when present they take precedence over ip in choosing url, and
     * more than one entry implies cluster mode.
     */
    @McApiParam(notNull = false)
    public String urls;

    @McApiParam(name = "iscluster", notNull = false)
    public boolean isCluster;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // 获取数据库类型
        MCDBType mcdbType = MCDBType.getByDbName(type);

        // Only MySQL requests log the incoming type string.
        if (mcdbType == MCDBType.MYSQL) {
            LOGGER.info(String.format(ResManager.loadKDString("创建数据库传入类型：%s", "CreateDbConnectionService_0", "bos-mc-webapi", new Object[0]), type));
        }

        // 是否需要输入实例名称
        boolean mustInputInstance = mcdbType.mustInputInstance();

        // Types that require an instance name reject an empty one. For every other type the
        // instance is cleared to an empty string, so any value sent is dropped.
        if (mustInputInstance && StringUtils.isEmpty(instance))
        {
            return error(ResManager.loadKDString("请填写实例名。", "CreateDbConnectionService_1", "bos-mc-webapi", new Object[0]));
        }

        if (!mustInputInstance) {
            // 不用输入实例名称的数据库类型, 填充空字符串
            instance = StringUtils.getEmpty();
        }

        // url only decides whether an address was given and whether it is a cluster; the address
        // list below is built from ip and urls separately.
        String url = StringUtils.isEmpty(urls) ? ip : urls;
        if (StringUtils.isEmpty(url)) {
            return error(ResManager.loadKDString("ip与urls参数至少传入一个（若都传将以urls为准）", "CreateDbConnectionService_2", "bos-mc-webapi", new Object[0]));
        }

        // urls "h1:3306,h2:3306" splits into 2 parts, so actualCluster is true even when iscluster
        // is false.
        boolean actualCluster = isCluster || url.split(",").length > 1;

        if (actualCluster && !mcdbType.isSupportedCluster()) {
            return error(ResManager.loadKDString("该数据库类型暂不支持配置集群模式","CreateDbConnectionService_3", "bos-mc-webapi", new Object[0]));
        }

        // The ip/port pair comes first when ip is given. Each address parsed from urls is then
        // appended unless an equal MCDBAddress is already in the list, so the same host is not
        // tested twice.
        List<MCDBAddress> addresses = new ArrayList<>();

        try {
            if (StringUtils.isNotEmpty(ip)) {
                addresses.add(new MCDBAddress(ip, port));
            }

            for (MCAddress address : MCAddress.convert(urls)) {
                MCDBAddress ad = new MCDBAddress(address);
                if (!addresses.contains(ad)) {
                    addresses.add(ad);
                }
            }
        } catch (UnknownHostException e) {
            // An UnknownHostException from either parse step ends the call with an address-format
            // error.
            return error(ResManager.loadKDString("数据库服务地址格式不正确，请检查。", "CreateDbConnectionService_4", "bos-mc-webapi", new Object[0]));
        }
        // The name check runs only after the addresses parsed successfully.
        if (QueryServiceHelper.exists(
                "mc_dbconnection_entity",
                new QFilter[]{
                        new QFilter("name", "=", name)}))
        {
            return error(ResManager.loadKDString("该名称已存在","CreateDbConnectionService_5", "bos-mc-webapi", new Object[0]));
        }

        // 加密密码字符串
        password = Encrypters.encode(password);


        // 判断实例是否存在
        SqlHelper sqlHelper = new SqlHelper(type, addresses, username, password,instance);
        // Tests the instance against the collected addresses using the encrypted password. On
        // false, SqlHelper's error text for this instance is logged and returned.
        boolean exists = sqlHelper.dbExists(instance, StringUtils.getEmpty(), true);
        if (!exists) {
            String errorMessage = sqlHelper.getErrorMessage(instance);
            Tools.addLog(
                    "mc_dbconnection_entity",
                    ResManager.loadKDString("调用创建数据源接口","CreateDbConnectionService_6", "bos-mc-webapi", new Object[0]),
                    errorMessage);
            return error(String.format(ResManager.loadKDString("连接失败:%s","CreateDbConnectionService_7", "bos-mc-webapi", new Object[0]), errorMessage));
        }
        // A missing ip or a zero port is taken from the first collected address, which is the ip
        // entry when ip was supplied.
        if (StringUtils.isEmpty(ip)) {
            ip = addresses.get(0).getHost();
        }
        if (port == 0) {
            port = addresses.get(0).getPort();
        }
        DbConnection conn = new DbConnection();
        conn.setName(name);
        conn.setType(type);
        conn.setIp(ip);
        conn.setPort(port);
        conn.setUrls(urls);
        conn.setUserName(username);
        conn.setPassword(password);
        conn.setInstanceName(instance);
        // Stores the derived actualCluster rather than the raw iscluster parameter.
        conn.setCluster(actualCluster);
        DbConnectionService.saveDbConnection(conn);

        // Reloads the saved record by name rather than using conn, so the response carries the id
        // read from the stored record.
        JSONObject dc = getDbConnection(name);


        Tools.addLog(
                "mc_dbconnection_entity",
                ResManager.loadKDString("新增","CreateDbConnectionService_8", "bos-mc-webapi", new Object[0]),
                String.format(ResManager.loadKDString("调用接口创建数据源[%s]成功", "CreateDbConnectionService_9", "bos-mc-webapi", new Object[0]), conn.getName()));

        return success(ResManager.loadKDString("新增数据库连接信息成功","CreateDbConnectionService_11", "bos-mc-webapi", new Object[0]),dc);
    }


    /**
     * 查询保存后的DB源
     *
     * @param name 数据源名称
     * @return 数据源的json对象
     */
    private static JSONObject getDbConnection(String name) {
        // An empty JSON object is returned when no record has this name.
        JSONObject rs = new JSONObject();
        DynamicObject dc = BusinessDataServiceHelper.loadSingle("mc_dbconnection_entity",
                        EntityUtils.getAllFieldStr(DbConnectionEntity.class), new QFilter[]{new QFilter("name", "=", name)});
        if (Objects.isNull(dc)) {
            return rs;
        }

        long id = dc.getLong("id");
        String type = dc.getString("dbtype");
        rs.put("id", id);
        rs.put("name", dc.getString("name"));
        // url is rendered from the loaded record by MCDBAddress.toString; the password is not
        // placed in the response.
        rs.put("url", MCDBAddress.toString(dc));
        rs.put("db_type", type);
        rs.put("instancename", dc.getString("instancename"));
        rs.put("username", dc.getString("username"));
        return rs;
    }
}
