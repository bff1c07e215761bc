/*
 * Builds the default look of exported cells: a centred, thin-bordered cell style and an Arial 11
 * font, which is bold for titles. Each call creates a new object in the workbook passed in. The
 * title methods start from the data methods, so a change to a data default also reaches titles.
 */
package com.norroren.work.core;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * @Description 导出的默认样式
 */
public class ExportDefaultStyle {

    /**
     * Holds only static factories, so no instance is ever needed.
     */
    private ExportDefaultStyle() {
    }

    //数据单元格默认样式：居中并带细边框
    public static HSSFCellStyle getDataDefaultBorder(HSSFWorkbook hssfWorkbook) {
        // A new style is added to the workbook on every call, and .xls workbooks hold a limited
        // number of styles, so calling this once per cell would run into that limit.
        HSSFCellStyle hssfCellStyle = hssfWorkbook.createCellStyle();
        hssfCellStyle.setAlignment(HorizontalAlignment.CENTER); // 水平居中
        hssfCellStyle.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
        hssfCellStyle.setBorderBottom(BorderStyle.THIN);
        hssfCellStyle.setBorderLeft(BorderStyle.THIN);
        hssfCellStyle.setBorderRight(BorderStyle.THIN);
        hssfCellStyle.setBorderTop(BorderStyle.THIN);
        return hssfCellStyle;
    }

    //标题单元格默认样式，与数据单元格相同（各自一个样式对象）
    public static HSSFCellStyle getDefaultBorder(HSSFWorkbook hssfWorkbook) {
        return getDataDefaultBorder(hssfWorkbook);
    }

    //数据默认字体
    public static HSSFFont getDataDefaultFont(HSSFWorkbook hssfWorkbook) {
        HSSFFont hssfFont = hssfWorkbook.createFont();
        hssfFont.setFontName("Arial");
        hssfFont.setFontHeightInPoints((short) 11);
        return hssfFont;
    }

    //标题默认字体（加粗）
    public static HSSFFont getDefaultFont(HSSFWorkbook hssfWorkbook) {
        HSSFFont hssfFont = getDataDefaultFont(hssfWorkbook);
        hssfFont.setBold(true);
        return hssfFont;
    }
}
