/*
 * Round trip of the Excel helpers: three User objects are exported to a local workbook file, then
 * the same path is read back by the sheet name used on export, and the resulting list is printed.
 */
package com.norroren.work.core;

import com.google.common.collect.Lists;
import com.norroren.work.util.ExcelUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

public class t {

    public static void main(String[] args) throws FileNotFoundException {
        List<User> userList = Lists.newArrayList(
                new User(1L, "aaa", 12, "user1@mail.example", "0", 1.2),
                new User(2L, "bbb", 12, "user2@mail.example", "1", 11.2),
                new User(3L, "cccc", 12, "user3@mail.example", "2", 311.11)
        );

        //-- 导出到本地
        ExcelUtil.excelExportLocalMachine(User.class, userList, "用户表格", "测试数据", "D://test.xls");

        //-- 本地导入数据
        List<User> list = ExcelUtil.excelImportLocalMachine("用户表格", new FileInputStream(new File("D://test.xls")), User.class);
        // Import skips the title and header rows, so only the three data rows come back.
        System.out.println(list);
    }
}
