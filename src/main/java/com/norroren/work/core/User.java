/*
 * Sample bean for the ExcelUtil tests: each @Excel titleName is a column header, in field order,
 * and status passes through the USER_STATUS dictionary, so its codes export as labels.
 */
package com.norroren.work.core;

import com.norroren.work.util.DictType;
import com.norroren.work.util.Excel;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description 演示用的用户，t 用 ExcelUtil 导出并导入
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {
    @Excel(titleName = "编号")
    private Long id;
    @Excel(titleName = "姓名")
    private String name;
    @Excel(titleName = "年龄")
    private Integer age;
    @Excel(titleName = "邮箱")
    private String email;
    @Excel(titleName = "状态", dictType = DictType.USER_STATUS)
    private String status;
    @Excel(titleName = "金额")
    private Double money;
}
