/*
 * Carries what ExportCore needs for one export: the data, a fresh workbook with one sheet,
 * optional data and title styles with their fonts, file name, directory, header row index and the
 * HTTP response. Field initializers run in declaration order before any constructor body, so the
 * sheet is created in this object's own workbook and resp is set at construction. Lombok supplies
 * the other accessors and an all-arguments constructor.
 */
package com.norroren.work.core;

import cn.hutool.core.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @Description 导出的参数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportParam {
    //要输出的数据
    private Collection<?> dataList = new ArrayList<>();
    //Excel文档(xls)，Workbook的实现类之一
    private HSSFWorkbook hssfWorkbook = new HSSFWorkbook();
    //sheet表格默认名称:Sheet0,Sheet1,Sheet2,...
    private HSSFSheet hssfSheet = hssfWorkbook.createSheet();
    //数据行单元格样式
    private HSSFCellStyle dataStyle;
    //数据行字体样式
    private HSSFFont dataHssfFont;
    //标题单元格样式
    private HSSFCellStyle titleStyle;
    //标题字体样式
    private HSSFFont titleHssfFont;
    //导出文件的名称
    private String fileName="测试";

    //web 输出响应流出
    private HttpServletResponse resp=getResp();
    //本机磁盘输出
    private String dir="D://";
    //设置从那行开始
    private int titleRowLine=0;
    /**
     * Reads the response that Spring's RequestContextHolder binds to the current thread. Off a
     * request thread there are no attributes, so it returns null.
     */
    public HttpServletResponse getResp(){
        //判断非空
        if (ObjectUtil.isNotEmpty(RequestContextHolder.getRequestAttributes())){
            return ((ServletRequestAttributes) Objects.requireNonNull(RequestContextHolder.getRequestAttributes())).getResponse();
        }else{
            return null;
        }
    }

    /**
     * titleStartRow is the zero-based header row, and data rows start one row below it.
     */
    public ExportParam(Collection<?> dataList, int titleStartRow ,String fileName) {
        this.dataList = dataList;
        this.fileName = fileName;
        this.titleRowLine=titleStartRow;
    }

    public ExportParam(Collection<?> dataList, String fileName) {
        this.dataList = dataList;
        this.fileName = fileName;
    }

    public ExportParam(Collection<?> dataList) {
        this.dataList = dataList;
    }

    /**
     * The data style is used only when non-empty, together with its font; the title style and font
     * work the same way. They come from the caller's workbook and are copied into this one.
     */
    public ExportParam(Collection<?> dataList, String fileName, HSSFCellStyle dataStyle, HSSFFont dataHssfFont,
                       HSSFCellStyle titleStyle, HSSFFont titleHssfFont) {
            // hssfWorkbook is already initialized here, so copyStyle can create styles in it. When
            // a style is null, the given font is kept; otherwise the font is read back from the
            // copy in this workbook.
            this.dataStyle = copyStyle(dataStyle, dataHssfFont);
            this.dataHssfFont = this.dataStyle == null ? dataHssfFont : this.dataStyle.getFont(hssfWorkbook);
            this.titleStyle = copyStyle(titleStyle, titleHssfFont);
            this.titleHssfFont = this.titleStyle == null ? titleHssfFont : this.titleStyle.getFont(hssfWorkbook);
            this.dataList=dataList;
            this.fileName=fileName;
    }

    // 样式只能用在创建它的工作簿中，所以连同字体复制到本工作簿
    private HSSFCellStyle copyStyle(HSSFCellStyle style, HSSFFont font) {
        if (style == null) {
            return null;
        }
        if (font != null) {
            // This sets the font on the caller's own style object before that style is cloned.
            style.setFont(font);
        }
        HSSFCellStyle copy = hssfWorkbook.createCellStyle();
        copy.cloneStyleFrom(style);
        return copy;
    }
}
