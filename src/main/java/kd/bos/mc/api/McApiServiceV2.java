/*
 * Applies the same caller-id rules as McApiService's setAuth for endpoints that are not
 * IBillWebApiPlugin subclasses, reporting failure as a message instead of throwing. checkAuth
 * returns an empty string when the call is allowed and a localized rejection text otherwise, so
 * callers must check for emptiness; the whitelist here is keyed by method name.
 */
package kd.bos.mc.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.utils.OpenApiHelper;

import org.slf4j.Logger;

/**
 * 独立提供Mc接口的鉴权逻辑
 */
public class McApiServiceV2 {

    /**
     * Lazily cached API user id, shared by all callers and separate from the cache in
     * McApiService.
     */
    private static Long API_USER_DEFAULT = null;

    private static final Logger LOG = LoggerBuilder.getLogger(McApiServiceV2.class);
    private static final Set<String> ALLOW_METHODS;

    static {
        Set<String> whiteList = new HashSet<>();
        whiteList.add("deployDataKey");
        ALLOW_METHODS = Collections.unmodifiableSet(whiteList);
    }

    /**
     * Logs the API path and login IP, then rejects a non-reserved user who is not the API user
     * unless methodName is whitelisted; the three reserved ids are rejected only when the Mc API
     * auth system parameter is on.
     */
    public static String checkAuth(String api, String methodName) {

        RequestContext context = RequestContext.get();
        String loginIP = context.getLoginIP();

        String infoTag = ResManager.loadKDString(
                "苍穹调用API({})，请求IP：{}",
                "McApiServiceV2_0",
                "bos-mc-webapi",
                new Object[0]);
        LOG.info(infoTag, api, loginIP);

        long userId = context.getCurrUserId();
        LOG.info("call API user id：{}", userId);

        if (!((0L == userId) || (-1L == userId) || (-101101L == userId))) {
            if (Objects.isNull(API_USER_DEFAULT)) {
                API_USER_DEFAULT = OpenApiHelper.getApiUserId();
            }

            if (API_USER_DEFAULT != userId &&
                    !ALLOW_METHODS.contains(methodName)) {
                return ResManager.loadKDString(
                        "仅允许苍穹平台访问该接口。",
                        "McApiServiceV2_1",
                        "bos-mc-webapi", new Object[0]);
            }
        } else if (SystemParam.getMcApiAuth()) {
            return ResManager.loadKDString(
                    "该访问方式因存在安全风险，已被禁止使用，请使用第三方应用方案实现安全访问。",
                    "McApiService_14",
                    "bos-mc-webapi", new Object[0]);
        }

        // An empty string signals that the call is allowed.
        return "";
    }

}
