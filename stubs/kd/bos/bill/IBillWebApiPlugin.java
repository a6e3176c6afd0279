// Stand-in for the hosting platform's web-API plugin interface: the host calls doCustomService.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    default ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        result.setErrorCode("404");
        result.setMessage("no service");
        return result;
    }

    default boolean beforeCustomService(Map<String, Object> params) {
        return true;
    }

    default String getErrorMessage() {
        return null;
    }
}
