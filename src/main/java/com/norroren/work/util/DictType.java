/*
 * Keys for Excel dictType; ExcelUtil converts USER_STATUS values to labels.
 */
package com.norroren.work.util;

// 字典类型，可按需自定义
public interface DictType {
    String USER_STATUS = "user_status"; // 用户状态
}
