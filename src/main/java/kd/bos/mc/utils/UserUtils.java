package kd.bos.mc.utils;

import java.util.Arrays;

import kd.bos.context.RequestContext;

public class UserUtils {

    private UserUtils() {
    }

    /**
     * Whether the current user is an administrator: listed in the setting mc.admin.users (comma separated ids)
     */
    public static boolean isAdmin() {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        return Arrays.stream(System.getProperty("mc.admin.users", "").split(","))
                .map(String::trim).anyMatch(userId::equals);
    }

}
