/*
 * Serializable model of a database-creation task, carrying the data center id, status and
 * timestamps.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.Date;

/**
 * 建库任务（mc_databasetask_entity），作为消息发送到建库队列
 */
public class DataBaseTask implements Serializable {

    /**
     * Fixed at 1 so that serialized tasks stay readable across compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Not read by DataBaseTaskService.save, which returns the saved record's id instead. This
     * field stays 0 unless set.
     */
    private long id;
    private long dataCenterId;
    private String status;
    private Date createTime;
    private Date modifyTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
