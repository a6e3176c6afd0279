/*
 * Holds one form's app name, form name and its list-level and form-level functions. No constructor
 * or setter assigns these fields, so the getters return null for anything not populated.
 */
package kd.bos.mc.mode;

import java.util.List;

/**
 * 集群上一个表单的应用名、表单名及其功能：列表功能与表单功能（由集群的表单功能服务返回）
 */
public class FormFunctionInfo {

    private String appName;
    private String formName;
    private List<Params> functionLists;
    private List<Params> functionForms;

    public String getAppName() {
        return appName;
    }

    public String getFormName() {
        return formName;
    }

    public List<Params> getFunctionLists() {
        return functionLists;
    }

    public List<Params> getFunctionForms() {
        return functionForms;
    }

    /**
     * 一个功能：key、methodName、args 定位功能，name 为功能名称
     */
    public static class Params {

        private String key;
        private String methodName;
        /**
         * Raw, untyped list; ServiceForbiddenInfo compares such lists with List.equals, element by
         * element in order.
         */
        private List args;
        private String name;

        public String getKey() {
            return key;
        }

        public String getMethodName() {
            return methodName;
        }

        public List getArgs() {
            return args;
        }

        public String getName() {
            return name;
        }
    }
}
