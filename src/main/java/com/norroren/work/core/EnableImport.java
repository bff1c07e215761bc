package com.norroren.work.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description 注解使用
 */
//表示只能使用在属性字段上
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableImport {
    //标题名称
    String remarks() default "";
    //属性名称
    String attrName() default "";
}
