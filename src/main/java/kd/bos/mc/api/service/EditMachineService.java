/*
 * Handles one API request that adds, changes or deletes a machine record in "mc_machine_entity",
 * chosen by the operation parameter. doCustomService first has the base class bind and check the
 * public parameter fields. It then defaults the operation to "new" and dispatches to add, modify
 * or delete. Any exception from these becomes an error result carrying its message, and success
 * returns no data. add and modify both fill the record, set key-file fields through setKeyFile and
 * run a JschUtils connection test before saving, so a machine that fails the test is not stored.
 * Each successful change writes an operation log entry.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.entity.MachineEntity;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 添加、修改或删除机器
 */
@McApiAuth(type = 5)
public class EditMachineService extends McApiService {

    /**
     * The only required parameter, up to 100 characters; add checks it for uniqueness, and modify
     * and delete use it to find the record.
     */
    @McApiParam(length = 100)
    public String name;
    @McApiParam(notNull = false)
    public String operation;
    @McApiParam(notNull = false)
    public String ip;
    @McApiParam(notNull = false)
    public String port;
    @McApiParam(notNull = false)
    public String username;
    /**
     * Bound from the request parameter "password" and stored only after Encrypters.encode.
     */
    @McApiParam(name = "password", notNull = false)
    public String pwd;
    /**
     * Encoded key content; setKeyFile decodes it, and a non-empty value switches the machine to
     * key-based login.
     */
    @McApiParam(notNull = false)
    public String keyFile;


    private static final Logger LOGGER = LoggerBuilder.getLogger(EditMachineService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        // Must run first because it fills the annotated fields from the map; on failure its
        // message is returned and no record is touched.
        if (!super.beforeCustomService(map)) {
            return error(getErrorMessage());
        }
        // A missing or empty operation means add.
        if (StringUtils.isEmpty(operation)) {
            operation = "new";
        }

        try {
            if ("new".equals(operation)) {
                add();
            } else if ("modify".equals(operation)) {
                modify();
            } else if ("delete".equals(operation)) {
                delete();
            } else {
                // Any other value, such as "update", is rejected through the catch below like any
                // other failure.
                throw new Exception(ResManager.loadKDString("不合法的操作类型，请检查参数",
                        "EditMachineService_0", "bos-mc-webapi", new Object[0]));
            }
            return success(null);
        } catch (Exception e) {
            // The full stack trace goes to the log, while the caller gets only the exception
            // message.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

    /**
     * 添加
     */
    private void add() throws Exception {

        if (!MachineService.isHostLegal(ip) || !MachineService.isPortLegal(port)) {
            throw new Exception(ResManager.loadKDString("ip或端口格式不正确",
                    "EditMachineService_1", "bos-mc-webapi", new Object[0]));
        }
        if (StringUtils.isEmpty(username)) {
            throw new Exception(ResManager.loadKDString("请检查参数，机器用户名不能为空。",
                    "EditMachineService_2", "bos-mc-webapi", new Object[0]));
        }
        boolean isUseKeyFile = StringUtils.isNotEmpty(keyFile);

        // A password is required only when no key file is given; with a key file, pwd may be
        // empty.
        if (!isUseKeyFile && StringUtils.isEmpty(pwd)) {
            throw new Exception(ResManager.loadKDString("必填参数值为空或未传。",
                    "EditMachineService_3", "bos-mc-webapi", new Object[0]));
        }

        // The name must be unique because modify and delete find the record by name.
        if (MachineService.isNameExist(name)) {
            throw new Exception(String.format(ResManager.loadKDString("名称[%s]已存在",
                    "EditMachineService_4", "bos-mc-webapi", new Object[0]), name));
        }

        DynamicObject machine = BusinessDataServiceHelper.newDynamicObject("mc_machine_entity");
        // The same random id fills both id and masterid, so a new machine points to itself as
        // master.
        Long id = CommonUtils.createRandomID();
        machine.set("id", id);
        machine.set("name", name);
        machine.set("ip", ip);
        machine.set("port", port);
        machine.set("loginuser", username);
        machine.set("loginpassword", Encrypters.encode(pwd));
        machine.set("createtime", System.currentTimeMillis());
        machine.set("modifytime", System.currentTimeMillis());
        machine.set("masterid", id);
        machine.set("status", "C");
        machine.set("enable", 1);

        setKeyFile(machine);

        // The connection test runs before the save, so if it throws, nothing is stored and its
        // message reaches the caller.
        new JschUtils(machine).test();

        SaveServiceHelper.save(new DynamicObject[] {machine});

        Tools.addLog("mc_machine_entity",
                ResManager.loadKDString("新增", "EditMachineService_5",
                        "bos-mc-webapi", new Object[0]),
                String.format(ResManager.loadKDString("调用接口新增机器信息[%s]成功",
                        "EditMachineService_6", "bos-mc-webapi", new Object[0]), name));
    }

    /**
     * 修改
     */
    private void modify() throws Exception {

        // Loads every MachineEntity field of the record whose name matches, so the update below
        // writes a complete record.
        DynamicObject machine = BusinessDataServiceHelper.loadSingle("mc_machine_entity",
                EntityUtils.getAllFieldStr(MachineEntity.class),
                new QFilter[] {new QFilter("name", "=", name)});
        if (Objects.isNull(machine)) {
            throw new Exception(String.format(ResManager.loadKDString("机器信息[%s]不存在",
                    "EditMachineService_7", "bos-mc-webapi", new Object[0]), name));
        }

        // Only non-empty parameters overwrite stored values, and an invalid ip or port aborts
        // before anything is saved.
        if (StringUtils.isNotEmpty(ip)) {
            if (!MachineService.isHostLegal(ip)) {
                throw new Exception(ResManager.loadKDString("ip格式不正确",
                        "EditMachineService_8", "bos-mc-webapi", new Object[0]));
            } else {
                machine.set("ip", ip);
            }
        }

        if (StringUtils.isNotEmpty(port)) {
            if (!MachineService.isPortLegal(port)) {
                throw new Exception(ResManager.loadKDString("端口格式不正确",
                        "EditMachineService_9", "bos-mc-webapi", new Object[0]));
            } else {
                machine.set("port", port);
            }
        }

        if (StringUtils.isNotEmpty(username)) {
            machine.set("loginuser", username);
        }
        if (StringUtils.isNotEmpty(pwd)) {
            machine.set("loginpassword", Encrypters.encode(pwd));
        }

        // Runs even without a keyFile parameter, so such a request sets usekeyfile to false on the
        // stored record.
        setKeyFile(machine);
        
        // The test uses the merged values, and a failure leaves the stored record unchanged.
        new JschUtils(machine).test();

        machine.set("modifytime", System.currentTimeMillis());

        SaveServiceHelper.update(machine);

        Tools.addLog("mc_machine_entity",
                ResManager.loadKDString("修改", "EditMachineService_10", "bos-mc-webapi", new Object[0]),
                String.format(ResManager.loadKDString("调用接口修改机器信息[%s]成功",
                        "EditMachineService_11", "bos-mc-webapi", new Object[0]), name));
    }

    /**
     * 删除
     */
    private void delete() throws Exception {
        DynamicObject machine = MachineService.getMachineByName(name);
        if (Objects.isNull(machine)) {
            throw new Exception(String.format(ResManager.loadKDString("机器[%s]不存在",
                    "EditMachineService_12", "bos-mc-webapi", new Object[0]), name));
        }
        // Deletion is refused while isMachineUsed reports references to this machine's id.
        if (MachineService.isMachineUsed(machine.getLong("id"))) {
            throw new Exception(String.format(ResManager.loadKDString("机器[%s]已存在引用",
                    "EditMachineService_13", "bos-mc-webapi", new Object[0]), name));
        }
        // Deletes by the found record's id, not by name.
        DeleteServiceHelper.delete("mc_machine_entity",
                new QFilter[] {new QFilter("id", "=", machine.getLong("id"))});
        Tools.addLog("mc_machine_entity",
                ResManager.loadKDString("删除", "EditMachineService_14", "bos-mc-webapi", new Object[0]),
                String.format(ResManager.loadKDString("调用接口删除机器信息[%s]成功",
                        "EditMachineService_15", "bos-mc-webapi", new Object[0]), name));
    }
    
    /**
     * Sets usekeyfile from whether keyFile is non-empty. If it is, decodes keyFile and copies the
     * "keyfile" and "privatekey_tag" entries from JschUtils.getKeyInfo onto the record; otherwise
     * those two fields keep their current values.
     */
    private void setKeyFile(DynamicObject machine) {
        boolean isUseKeyFile = StringUtils.isNotEmpty(keyFile);
        
        machine.set("usekeyfile", isUseKeyFile);
        
        if (isUseKeyFile) {
            Map<String, String> info = JschUtils.getKeyInfo(Encrypters.decode(keyFile));
            machine.set("keyfile", info.get("keyfile"));
            machine.set("privatekey_tag", info.get("privatekey_tag"));
        }
    }
}
