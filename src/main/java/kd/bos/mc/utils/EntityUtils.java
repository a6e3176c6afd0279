package kd.bos.mc.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 实体描述类（以 public static final String 常量列出字段名）的工具
 */
public class EntityUtils {

    private EntityUtils() {
    }

    /**
     * 实体的全部字段，逗号分隔，可直接作为查询字段
     */
    public static String getAllFieldStr(Class<?> entityClass) {
        List<String> fields = new ArrayList<>();
        for (Field field : entityClass.getDeclaredFields()) {
            int m = field.getModifiers();
            if (Modifier.isPublic(m) && Modifier.isStatic(m) && Modifier.isFinal(m) && field.getType() == String.class) {
                try {
                    fields.add((String) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return String.join(",", fields);
    }
}
