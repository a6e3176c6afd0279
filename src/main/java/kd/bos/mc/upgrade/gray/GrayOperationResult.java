/*
 * Immutable result of starting a release or cancel of a gray upgrade. All four values are fixed in
 * the constructor and only read back through getters.
 */
package kd.bos.mc.upgrade.gray;

/**
 * 完成或取消灰度的调用结果：任务 id（轮询用）、消息、任务状态、操作类型（RELEASE 或 CANCEL）
 */
public class GrayOperationResult {

    private final String taskId;
    private final String message;
    private final String status;
    private final String operationType;

    public GrayOperationResult(String taskId, String message, String status, String operationType) {
        this.taskId = taskId;
        this.message = message;
        this.status = status;
        this.operationType = operationType;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public String getOperationType() {
        return operationType;
    }
}
