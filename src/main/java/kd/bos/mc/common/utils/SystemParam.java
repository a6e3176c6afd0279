package kd.bos.mc.common.utils;

import kd.bos.url.UrlService;

/**
 * Console settings, read from Java system properties named mc.*
 */
public class SystemParam {

    private SystemParam() {
    }

    /**
     * mc.api.auth: when true, calls as a system or anonymous user are forbidden
     */
    public static boolean getMcApiAuth() {
        return Boolean.parseBoolean(System.getProperty("mc.api.auth", "false"));
    }

    /**
     * mc.api.address: the IP white list, comma separated, "*" per octet; empty lets every IP through
     */
    public static String getMcApiAddress() {
        return System.getProperty("mc.api.address", "");
    }

    /**
     * mc.license.update: whether the console downloads licences from the licence service when not called
     * from the public cloud (default true)
     */
    public static boolean isMcLicenseUpdate() {
        return Boolean.parseBoolean(System.getProperty("mc.license.update", "true"));
    }

    /**
     * 进程的工作目录（user.dir）
     */
    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    /**
     * 控制台的访问地址（不以 / 结尾）
     */
    public static String getDomainContextUrl() {
        return UrlService.getDomainContextUrl();
    }

    /**
     * 换行符，用于拆分命令输出的行
     */
    public static String getLineSeparator() {
        return System.lineSeparator();
    }

}
