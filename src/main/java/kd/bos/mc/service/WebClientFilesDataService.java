/*
 * Stores and reads web-client file lists per tenant number and keys in mc_webclient_files.
 * getFiles turns a request's list into File objects. saveWebClientFiles writes a WebClientFiles
 * into the record matching its tenant and keys, creating the record if absent and replacing its
 * file entries, and getWebClientFilesByKeysAndTenant reads it back. The shared load helper defines
 * how a record is identified.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 租户的 Web 客户端文件记录（mc_webclient_files：tenantid 租户编码、dcid、isv、keys，分录 files）
 */
public class WebClientFilesDataService {

    private static final String ENTITY = "mc_webclient_files";

    private WebClientFilesDataService() {
    }

    /**
     * 请求中的文件列表（name、fileserverpath、servertype、destpath、needupdate）
     */
    public static List<File> getFiles(Object files) {
        List<File> list = new ArrayList<>();
        // files must be a List. Each element is converted by JSON.toJSON and must come out as a
        // JSON object, such as a map or a bean.
        for (Object o : (List<?>) files) {
            JSONObject item = (JSONObject) JSON.toJSON(o);
            File file = new File();
            file.setName(item.getString("name"));
            file.setFileServerPath(item.getString("fileserverpath"));
            file.setServerType(item.getString("servertype"));
            file.setDestPath(item.getString("destpath"));
            // A missing needupdate reads as false.
            file.setNeedUpdate(item.getBooleanValue("needupdate"));
            list.add(file);
        }
        return list;
    }

    /**
     * 保存记录：同一租户、keys 的记录被替换
     */
    public static void saveWebClientFiles(WebClientFiles webClient) {
        // The lookup uses keys and tenant together, so the same keys under another tenant form a
        // separate record.
        DynamicObject record = load(webClient.getKeys(), webClient.getTenantId());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // tenantid and keys are set only on creation, since a found record already matches
            // both.
            record.set("tenantid", webClient.getTenantId());
            record.set("keys", webClient.getKeys());
        }
        record.set("dcid", webClient.getDcid());
        record.set("isv", webClient.getIsv());
        DynamicObjectCollection rows = record.getDynamicObjectCollection("files");
        // All old file entries are removed, so the saved files are exactly the given list, in its
        // order.
        rows.clear();
        for (File file : webClient.getFiles()) {
            DynamicObject row = rows.addNew();
            row.set("name", file.getName());
            row.set("fileserverpath", file.getFileServerPath());
            row.set("servertype", file.getServerType());
            row.set("destpath", file.getDestPath());
            row.set("needupdate", file.isNeedUpdate());
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * 租户（编码）与 keys 的记录，没有时为 null
     */
    public static WebClientFiles getWebClientFilesByKeysAndTenant(String keys, String tenantNumber) {
        DynamicObject record = load(keys, tenantNumber);
        if (record == null) {
            return null;
        }
        WebClientFiles webClient = new WebClientFiles();
        // tenantId receives the tenant number stored in the record, not a numeric id.
        webClient.setTenantId(record.getString("tenantid"));
        webClient.setKeys(record.getString("keys"));
        webClient.setDcid(record.getString("dcid"));
        webClient.setIsv(record.getString("isv"));
        List<File> files = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection("files")) {
            File file = new File();
            file.setName(row.getString("name"));
            file.setFileServerPath(row.getString("fileserverpath"));
            file.setServerType(row.getString("servertype"));
            file.setDestPath(row.getString("destpath"));
            file.setNeedUpdate(row.getBoolean("needupdate"));
            files.add(file);
        }
        webClient.setFiles(files);
        return webClient;
    }

    private static DynamicObject load(String keys, String tenantNumber) {
        // Both filters must match, and at most one record is loaded.
        return BusinessDataServiceHelper.loadSingle(ENTITY, "",
                new QFilter[] {new QFilter("tenantid", "=", tenantNumber), new QFilter("keys", "=", keys)});
    }

    /** 租户的 Web 客户端文件 */
    public static class WebClientFiles {
        /**
         * Holds the tenant number; load matches it against the tenantid field.
         */
        private String tenantId;
        private String dcid;
        private String isv;
        /**
         * Together with tenantId, identifies the record that a save replaces.
         */
        private String keys;
        /**
         * The list reference is stored as given; saveWebClientFiles iterates it, and
         * getWebClientFilesByKeysAndTenant sets a new list.
         */
        private List<File> files;

        public String getTenantId() {
            return tenantId;
        }

        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public String getDcid() {
            return dcid;
        }

        public void setDcid(String dcid) {
            this.dcid = dcid;
        }

        public String getIsv() {
            return isv;
        }

        public void setIsv(String isv) {
            this.isv = isv;
        }

        public String getKeys() {
            return keys;
        }

        public void setKeys(String keys) {
            this.keys = keys;
        }

        public List<File> getFiles() {
            return files;
        }

        public void setFiles(List<File> files) {
            this.files = files;
        }
    }

    /** 一个文件：名称、来源（文件服务器路径或 URL）、服务器类型、目标路径、是否更新 */
    public static class File {
        private String name;
        private String fileServerPath;
        private String serverType;
        private String destPath;
        /**
         * Stored in the entry's needupdate field on save and read back from it.
         */
        private boolean needUpdate;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFileServerPath() {
            return fileServerPath;
        }

        public void setFileServerPath(String fileServerPath) {
            this.fileServerPath = fileServerPath;
        }

        public String getServerType() {
            return serverType;
        }

        public void setServerType(String serverType) {
            this.serverType = serverType;
        }

        public String getDestPath() {
            return destPath;
        }

        public void setDestPath(String destPath) {
            this.destPath = destPath;
        }

        public boolean isNeedUpdate() {
            return needUpdate;
        }

        public void setNeedUpdate(boolean needUpdate) {
            this.needUpdate = needUpdate;
        }
    }
}
