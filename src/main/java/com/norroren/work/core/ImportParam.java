/*
 * Holds the settings for one ImportCore.importBuild call: the workbook source, which sheet and
 * title row to read, and which class to fill. Lombok generates the accessors plus no-arg and
 * all-args constructors. The four explicit constructors set a source and class and keep the other
 * defaults.
 */
package com.norroren.work.core;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.web.multipart.MultipartFile;

/**
 * 导入参数封装类
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImportParam {


    /**
     * Zero-based index of the title row; data is read from the next row on.
     */
    private int titleStartRow = 0;
    /**
     * 目标导入模版类
     */
    private Class<?> objClass;
    /**
     * 目标导入sheet
     */
    private String sheetName = "sheet0";

    /**
     * 本机磁盘文件地址
     */
    private  String diskPath="D://测试.xls";
    /**
     * web导入文件对象
     */
    private MultipartFile multipartFile;

    /**
     * ImportCore.getSortList appends to this list in place and returns it; nothing clears it.
     */
    private List<EnableImport> sorts = new ArrayList<>();

    public ImportParam(String diskPath, Class<?> objClass, String sheetName) {
        this.diskPath = diskPath;
        this.objClass = objClass;
        this.sheetName = sheetName;
    }

    /**
     * The two-argument constructors keep the default sheet name.
     */
    public ImportParam(String diskPath, Class<?> objClass) {
        this.diskPath = diskPath;
        this.objClass = objClass;
    }

    /**
     * A non-empty multipart file takes precedence over diskPath in importBuild.
     */
    public ImportParam(MultipartFile multipartFile, Class<?> objClass, String sheetName) {
        this.multipartFile = multipartFile;
        this.objClass = objClass;
        this.sheetName = sheetName;
    }

    public ImportParam(MultipartFile multipartFile, Class<?> objClass) {
        this.multipartFile = multipartFile;
        this.objClass = objClass;
    }
}
