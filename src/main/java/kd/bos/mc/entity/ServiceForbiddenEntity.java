/*
 * Groups the stored code values of the service-degradation entity as enums, each exposing its code
 * string through getValue. The private constructor prevents instances of the outer class.
 */
package kd.bos.mc.entity;

/**
 * 服务降级 mc_service_forbidden 的取值
 */
public class ServiceForbiddenEntity {

    private ServiceForbiddenEntity() {
    }

    /**
     * 入口方式：SELECT 为选择表单的某个功能降级
     */
    public enum EntryMethodEnum {
        /**
         * ServiceForbiddenInfo keeps entryMethod and type as Integer, so comparing them with these
         * string codes needs a conversion.
         */
        SELECT("1");

        private final String value;

        EntryMethodEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 表单类型：LIST 为列表，其他为表单
     */
    public enum FormTypeEnum {
        LIST("1");

        private final String value;

        FormTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
