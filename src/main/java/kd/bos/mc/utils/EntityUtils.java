/*
 * Builds query field lists from the constants declared on entity description classes.
 */
package kd.bos.mc.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class EntityUtils {

    private EntityUtils() {
    }

    /**
     * 实体描述类中全部字段名（其 public static final String 常量的值），逗号连接，用作查询字段
     */
    public static String getAllFieldStr(Class<?> entityClass) {
        List<String> fields = new ArrayList<>();
        try {
            // getFields returns only public fields, inherited ones included, in no guaranteed
            // order.
            for (Field field : entityClass.getFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && Modifier.isFinal(mod) && field.getType() == String.class) {
                    // The fields are static, so they are read with a null target; a null constant
                    // would be joined as "null".
                    fields.add((String) field.get(null));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return String.join(",", fields);
    }

}
