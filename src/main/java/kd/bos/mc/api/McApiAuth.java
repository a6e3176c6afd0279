/*
 * Runtime-retained marker on API types that carries an integer access-control type for reflective
 * checks.
 */
package kd.bos.mc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mc接口访问控制：2 仅管理员账号；5 校验请求IP白名单
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface McApiAuth {

    int type();

}
