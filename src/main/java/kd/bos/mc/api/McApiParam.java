/*
 * Runtime-retained validation rules for API parameter fields. By default a parameter is required,
 * with no length limit and no pattern.
 */
package kd.bos.mc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mc接口参数：名称为空时取字段名；长度为0时不限制；正则为空时不校验
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface McApiParam {

    String name() default "";

    boolean notNull() default true;

    int length() default 0;

    String regex() default "";

    String regexMsg() default "";

}
