// Stand-in for the hosting platform's web-API result.
package kd.bos.entity.api;

public class ApiResult {

    private String errorCode;
    private String message;
    private Object data;

    public ApiResult() {
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
