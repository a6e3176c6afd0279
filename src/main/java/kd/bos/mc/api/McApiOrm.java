/*
 * Runtime-retained annotation on API parameter fields naming the entity and the field whose stored
 * values the parameter must match.
 */
package kd.bos.mc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mc接口参数须在实体中存在：entity 实体，field 字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface McApiOrm {

    String entity();

    String field();

}
