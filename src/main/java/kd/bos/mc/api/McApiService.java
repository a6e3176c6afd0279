/*
 * Checks the caller and fills annotated parameter fields before a Mc web API subclass runs its
 * custom service, then builds Mc-style results. beforeCustomService runs setAuth first, then
 * setParams, so a rejected caller never reaches parameter parsing or entity queries; any exception
 * becomes the error message and a false return. setAuth checks the current user id against a
 * lazily cached API user id and a class whitelist, then applies the subclass's McApiAuth type
 * (admin-only or IP whitelist). setParams reads each McApiParam field's value from the request
 * map, validates it (required, length, regex), converts it by the field's type name and optionally
 * confirms it exists in an entity before assigning it.
 */
package kd.bos.mc.api;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.main.ErrorCodeEnum;
import kd.bos.mc.utils.OpenApiHelper;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * Mc接口基类，提供鉴权、参数解析的前置逻辑
 */
public class McApiService implements IBillWebApiPlugin {

    /**
     * Holds the message of the last exception caught in beforeCustomService, returned by
     * getErrorMessage; it stays null until a check fails.
     */
    private String errorMessage;

    /**
     * API user id fetched from OpenApiHelper on first use and then shared by every instance and
     * subclass for the life of the class.
     */
    private static Long API_USER_DEFAULT = null;

    private static final String PARAM_TYPE_STRING = "string";
    private static final String PARAM_TYPE_INT = "int";
    private static final String PARAM_TYPE_LONG = "long";
    private static final String PARAM_TYPE_BOOLEAN = "boolean";
    private static final String PARAM_TYPE_JSON = "json";
    private static final String PARAM_TYPE_LIST = "list";
    private static final String PARAM_TYPE_MAP = "map";

    /**
     * Built from the runtime class, so log lines carry the concrete subclass name rather than this
     * base class.
     */
    protected final Logger LOGGER = LoggerBuilder.getLogger(this.getClass());

    /**
     * Subclass simple names that a non-reserved user other than the API user may still call; it is
     * compared against getSimpleName, so package does not matter.
     */
    private static final Set<String> ALLOW_CLASSES;

    static {
        Set<String> whiteList = new HashSet<>();
        whiteList.add("GetUpgradeStatus");
        whiteList.add("DataCenterStatusService");
        whiteList.add("UpgradestateService");
        whiteList.add("EnvUpdateLogService");
        ALLOW_CLASSES = Collections.unmodifiableSet(whiteList);
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Returning false makes getErrorMessage carry the exception text; auth runs before params so
     * that an unauthorized call does no parameter work.
     */
    @Override
    public boolean beforeCustomService(Map<String, Object> map) {
        try {
            this.setAuth();
            this.setParams(map);
            return true;
        } catch (Exception e) {
            this.LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.errorMessage = e.getMessage();
            return false;
        }
    }

    private void setAuth() throws Exception {
        Class<? extends McApiService> clazz = this.getClass();
        String className = clazz.getSimpleName();
        RequestContext rc = RequestContext.get();
        String ips = rc.getLoginIP();
        this.LOGGER.info(
                ResManager.loadKDString("苍穹调用API(/kapi/app/mc/{})，请求IP：{}", "McApiService_0",
                        "bos-mc-webapi", new Object[0]),
                className, ips);

        long userId = rc.getCurrUserId();
        this.LOGGER.info("call API user id：{}", userId);
        // The three listed ids take this branch; they are rejected only when the Mc API auth
        // system parameter is on, otherwise they skip the user check and go on to the annotation
        // check.
        if ((0L == userId) || (-1L == userId) || (-101101L == userId)) {
            if (SystemParam.getMcApiAuth()) {
                throw new Exception(ResManager.loadKDString(
                        "该访问方式因存在安全风险，已被禁止使用，请使用第三方应用方案实现安全访问。",
                        "McApiService_14",
                        "bos-mc-webapi", new Object[0]));
            }
        } else {
            // Cached once; a later change to the API user is not seen until the class is reloaded.
            if (Objects.isNull(API_USER_DEFAULT)) {
                API_USER_DEFAULT = OpenApiHelper.getApiUserId();
            }

            // Unboxes the cached Long for the comparison; a different user passes only if the
            // subclass simple name is whitelisted.
            if (API_USER_DEFAULT != userId &&
                    !ALLOW_CLASSES.contains(className)) {
                throw new Exception(ResManager.loadKDString(
                        "仅允许苍穹平台访问该接口。",
                        "McApiService_2",
                        "bos-mc-webapi", new Object[0]));
            }
        }

        // Without McApiAuth only the user-id checks above apply.
        if (!clazz.isAnnotationPresent(McApiAuth.class)) {
            // 未添加注解，不进行访问控制
            return;
        }

        McApiAuth mcApiAuth = clazz.getAnnotation(McApiAuth.class);
        // Type 2 requires an admin account, type 5 requires every request IP to be whitelisted;
        // any other value adds no check.
        int type = mcApiAuth.type();

        // 2：仅管理员账号；5：校验请求IP白名单
        if (type == 2 && !UserUtils.isAdmin()) {
            throw new Exception(ResManager.loadKDString(
                    "仅允许管理员账号访问该接口。",
                    "McApiService_1",
                    "bos-mc-webapi", new Object[0]));
        } else if (type == 5) {

            if (StringUtils.isEmpty(ips)) {
                throw new Exception(ResManager.loadKDString(
                        "无法判断接口请求合法性，请联系管理员",
                        "McApiService_3",
                        "bos-mc-webapi", new Object[0]));
            }

            String[] ipArrays = ips.split(",");
            for (String ip : ipArrays) {
                ip = ip.trim();
                if (!"127.0.0.1".equals(ip) && !"localhost".equals(ip) && !isWhiteIp(ip)) {
                    throw new Exception(ResManager.loadKDString(
                            "未授权访问该接口，请联系管理员",
                            "McApiService_5",
                            "bos-mc-webapi", new Object[0]));
                }
            }
        }
    }

    /**
     * 解析参数，并设置参数值
     */
    public void setParams(Map<String, Object> originParams) throws Exception {
        // getDeclaredFields returns only fields declared on the concrete subclass, so parameter
        // fields inherited from an intermediate class are not filled.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.isAccessible() || field.isAnnotationPresent(McApiParam.class)) {
                McApiParam mcApiParam = field.getAnnotation(McApiParam.class);
                String name = mcApiParam.name();
                // An empty annotation name falls back to the field name as the request key.
                String paramName = StringUtils.isEmpty(name) ? field.getName() : name;

                Object paramValue = originParams.get(paramName);
                // A value whose string form is empty counts as missing: required parameters fail,
                // optional ones keep the field's current value.
                boolean isNull = Objects.isNull(paramValue) || StringUtils.isEmpty(String.valueOf(paramValue));
                if (isNull) {
                    if (mcApiParam.notNull()) {
                        throw new Exception(
                                String.format(
                                        ResManager.loadKDString(
                                                "存在必填参数为空：%s",
                                                "McApiService_6",
                                                "bos-mc-webapi", new Object[0]),
                                        paramName));
                    }
                    continue;
                }

                // Length and regex are checked on the trimmed string form; a length of 0 means no
                // limit, e.g. length 8 rejects "  abcdefghi " (9 chars after trim).
                String strValue = String.valueOf(paramValue).trim();
                int length = mcApiParam.length();
                if (0 != length && strValue.length() > length) {
                    throw new Exception(
                            String.format(
                                    ResManager.loadKDString(
                                            "参数[%1$s]的值超出指定长度[%2$s]",
                                            "McApiService_7",
                                            "bos-mc-webapi", new Object[0]),
                                    paramName, length));
                }

                // matches() requires the whole trimmed value to fit the pattern, and the error
                // text is the annotation's regexMsg followed by the value.
                String regex = mcApiParam.regex();
                if (StringUtils.isNotEmpty(regex)) {
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(strValue);
                    if (!matcher.matches()) {
                        throw new Exception(
                                String.format("%s：[%s]", mcApiParam.regexMsg(), strValue));
                    }
                }

                // The lower-cased fully qualified type name drives conversion, e.g. java.lang.Long
                // becomes "java.lang.long", which contains "long".
                String type = field.getType().getName().toLowerCase();
                Object value = convert(type, paramName, paramValue);

                // Existence is checked with the converted value, while the error message shows the
                // raw request value.
                if (field.isAnnotationPresent(McApiOrm.class)) {
                    McApiOrm mcApiOrm = field.getAnnotation(McApiOrm.class);
                    String entity = mcApiOrm.entity();
                    String f = mcApiOrm.field();

                    if (!isParamExists(entity, f, value)) {
                        throw new Exception(
                                String.format(
                                        ResManager.loadKDString(
                                                "数据[%1$s=%2$s]在实体[%3$s]中不存在",
                                                "McApiService_8",
                                                "bos-mc-webapi", new Object[0]),
                                        paramName, paramValue, entity));
                    }
                }

                // Assignment happens only after every check for this field passes, so a failing
                // field leaves it untouched.
                field.set(this, value);
            }
        }
    }

    /**
     * 值类型转换
     *
     * <pre>
     * string   字符串
     * int      整数
     * long     长整数
     * boolean  布尔值
     * list     集合，仅支持List<String>和List<Map<String, Object>>
     * json     JSONObject
     * </pre>
     */
    private static Object convert(String type, String paramName, Object paramValue) throws Exception {
        // Each branch matches by substring of the type name, so order matters: "string" is checked
        // first, and "long" before "int", e.g. "java.lang.integer" contains "int" but not "long".
        String strValue = String.valueOf(paramValue).trim();

        if (type.contains(PARAM_TYPE_STRING)) {
            return strValue;
        }

        Object value = paramValue;
        // isNumeric is applied to the trimmed text before parsing, so text that fails it raises
        // the localized message instead of a NumberFormatException.
        if (type.contains(PARAM_TYPE_LONG)) {
            if (!StringUtils.isNumeric(strValue)) {
                throw new Exception(
                        String.format(
                                ResManager.loadKDString(
                                        "参数[%1$s]值必须为长整数：%2$s",
                                        "McApiService_10",
                                        "bos-mc-webapi", new Object[0]),
                                paramName, strValue));
            }
            value = Long.parseLong(strValue);
        } else if (type.contains(PARAM_TYPE_INT)) {
            if (!StringUtils.isNumeric(strValue)) {
                throw new Exception(
                        String.format(
                                ResManager.loadKDString(
                                        "参数[%1$s]值必须为整数：%2$s",
                                        "McApiService_11",
                                        "bos-mc-webapi", new Object[0]),
                                paramName, strValue));
            }
            value = Integer.parseInt(strValue);
        } else if (type.contains(PARAM_TYPE_BOOLEAN)) {
            // parseBoolean yields true only for "true" in any letter case; every other text gives
            // false without error.
            value = Boolean.parseBoolean(strValue);
        } else if (type.contains(PARAM_TYPE_LIST)) {
            // The raw value is cast without a type check, and an empty list is rejected.
            List list = (List) paramValue;
            if (list.isEmpty()) {
                throw new Exception(
                        String.format(
                                ResManager.loadKDString(
                                        "参数[%1$s]列表为空：%2$s",
                                        "McApiService_12",
                                        "bos-mc-webapi", new Object[0]),
                                paramName, paramValue));
            }

            // The first element's class decides the element handling: a simple name containing
            // "map" (e.g. HashMap) casts every element to a map, otherwise every element is turned
            // into its string form.
            String typeInList = list.get(0).getClass().getSimpleName().toLowerCase();
            if (typeInList.contains(PARAM_TYPE_MAP)) {
                List<Map<String, Object>> values = new ArrayList<>(list.size());
                for (Object o : list) {
                    values.add((Map<String, Object>) o);
                }

                value = values;
            } else {
                List<String> values = new ArrayList<>(list.size());
                for (Object o : list) {
                    values.add(String.valueOf(o));
                }

                value = values;
            }
        } else if (type.contains(PARAM_TYPE_JSON)) {
            // A map value is copied into a new JSONObject; any other value is parsed from its
            // trimmed text and a parse failure is rethrown with the parameter name.
            if (paramValue instanceof Map) {
                value = new JSONObject();
                ((JSONObject) value).putAll((Map<String, Object>) paramValue);
                return value;
            }

            try {
                value = JSONObject.parseObject(strValue);
            } catch (Exception e) {
                throw new Exception(
                        String.format(
                                ResManager.loadKDString(
                                        "参数[%s]值转换异常：",
                                        "McApiService_13",
                                        "bos-mc-webapi", new Object[0]),
                                paramName), e);
            }
        }

        // A type name matching no branch returns the original value unchanged.
        return value;
    }

    public static ApiResult success(Object data) {
        // Defaults to code 100 with the OK message name from ErrorCodeEnum.
        return success(ErrorCodeEnum.OK.getMessageName(), data);
    }

    public static ApiResult success(String msg, Object data) {
        return success(100, msg, data);
    }

    public static ApiResult success(int code, String msg, Object data) {
        return new McApiResult(code, msg, data);
    }

    public static ApiResult error(String msg) {
        // Defaults to code 601 with no data.
        return error(601, msg);
    }

    public static ApiResult error(int code, String msg) {
        return new McApiResult(code, msg, null);
    }

    public static ApiResult error(int code, String msg, Object data) {
        return new McApiResult(code, msg, data);
    }

    /**
     * Carries its own errorcode and description fields alongside the base ApiResult, which is how
     * these results expose a numeric code and text.
     */
    static class McApiResult extends ApiResult {

        private int errorcode;
        private String description;

        McApiResult(int code, String msg, Object data) {
            this.errorcode = code;
            this.description = msg;
            // The base error code is cleared so only this class's errorcode carries the code.
            this.setErrorCode(null);
            // Null data leaves the base data unset rather than setting it to null.
            if (Objects.nonNull(data)) {
                this.setData(data);
            }
        }

        public int getErrorcode() {
            return errorcode;
        }

        public String getDescription() {
            return description;
        }

    }

    private static boolean isParamExists(String entity, String field, Object value) {
        // True when at least one row of the entity has the field equal to the value.
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    private static boolean isWhiteIp(String ip) {
        String whiteIps = SystemParam.getMcApiAddress();
        // An empty whitelist parameter lets every IP through.
        if (StringUtils.isEmpty(whiteIps)) {
            return true;
        }

        for (String whiteIp : whiteIps.split(",")) {
            String[] whiteUnits = whiteIp.split("\\.");
            if (whiteUnits.length != 0 && matches(whiteUnits, ip.split("\\."), 0)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String[] whiteUnits, String[] ipUnits, int idx) {
        // 白名单与IP均还有未比较的位时继续逐位比较
        if (idx < whiteUnits.length && idx < ipUnits.length) {
            // Comparison stops with success as soon as either side runs out of parts; a mismatched
            // part falls through to false.
            String whiteUnit = whiteUnits[idx].trim();
            // 白名单位为“*”时该位任意匹配，跳过
            if ("*".equals(whiteUnit)) {
                return matches(whiteUnits, ipUnits, ++idx);
            }

            // 对应IP位相等则继续匹配下一位
            if (ipUnits[idx].trim().equals(whiteUnit)) {
                return matches(whiteUnits, ipUnits, ++idx);
            }
        } else {
            // 已无可比较的位，说明匹配成功
            return true;
        }

        // 不符合则返回false
        return false;
    }

}
