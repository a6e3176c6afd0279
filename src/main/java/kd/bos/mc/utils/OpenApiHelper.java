package kd.bos.mc.utils;

/**
 * The platform user that the platform's own API calls run as (setting mc.api.user, default 1)
 */
public class OpenApiHelper {

    private OpenApiHelper() {
    }

    public static Long getApiUserId() {
        return Long.parseLong(System.getProperty("mc.api.user", "1").trim());
    }

}
