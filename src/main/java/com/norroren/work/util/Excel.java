/*
 * Field annotation read by ExcelUtil at runtime: titleName is the header text, type must contain
 * 导出 or 导入, dictType picks value conversion.
 */
package com.norroren.work.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)//指定生命周期
@Target({ElementType.FIELD})//声明标签出现的位置
public @interface Excel {
    /**
     * 列名称
     */
    String titleName() default "";

    /**
     * 导出还是导入
     */
    String type() default "导出";

    /**
     * 字典
     */
    String dictType() default "";
}
