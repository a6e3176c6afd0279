/*
 * Aggregation that joins the string values of a group with commas. It starts from an empty string,
 * and partial results from different parts can be merged.
 */
package kd.bos.mc.data.algo;

import kd.bos.algo.CustomAggFunction;

/**
 * 分组聚合：把组内的字符串值用逗号连接
 */
public class GroupConcatFunction extends CustomAggFunction<String> {

    @Override
    public String newAggValue() {
        return "";
    }

    @Override
    public String addValue(String aggValue, Object value) {
        // String.valueOf turns a null value into the text "null".
        return combineAggValue(aggValue, String.valueOf(value));
    }

    @Override
    public String combineAggValue(String a, String b) {
        // Empty sides are dropped, so no stray comma appears. For example, ("", "a") gives "a" and
        // ("a", "b") gives "a,b".
        return a.isEmpty() ? b : b.isEmpty() ? a : a + "," + b;
    }

    @Override
    public Object getResult(String aggValue) {
        return aggValue;
    }

}
