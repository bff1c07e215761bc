/*
 * Turns a collection of objects into a single-sheet xls workbook held by an ExportParam.
 * exportBuild drives the work: it fills the data rows, then the header row, sizes the columns, and
 * writes the workbook either to the current servlet response or to a timestamped file on disk.
 * Columns come from the declared fields that carry EnableExport with an attrName equal to the
 * field's own name. The header and data loops apply the same test in the same field order, which
 * keeps each header above its values. Failures are logged and not rethrown.
 */
package com.norroren.work.core;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportCore {

    public static final Logger logger = LoggerFactory.getLogger(ExportCore.class);

    private ExportCore() {
    }

    /**
     * An empty data list makes this do nothing; a null list throws from checkList, because that
     * call sits outside the try. Data rows are built before the header, but each goes to its own
     * row index, so the order does not change the sheet.
     */
    public static void exportBuild(ExportParam exportParam) {
        if (checkList(exportParam.getDataList())) {
            try {
                //获取准备的导出数据
                HSSFWorkbook hssfWorkbook = exportParam.getHssfWorkbook();
                //获取工作表
                HSSFSheet hssfSheet = exportParam.getHssfSheet();
                // 设置创建数据行其他样式
                if (ObjectUtil.isEmpty(exportParam.getDataStyle())) {
                    //创建表格样式
                    HSSFCellStyle dataDefaultBorderCellStyle = ExportDefaultStyle.getDataDefaultBorder(hssfWorkbook);
                    //创建字体样式
                    HSSFFont dataDefaultFont = ExportDefaultStyle.getDataDefaultFont(hssfWorkbook);
                    //-------->构建行数据
                    processingDataLine(exportParam, dataDefaultBorderCellStyle, dataDefaultFont);
                } else {
                    // A caller's style is used together with the font stored beside it; for a
                    // style object, ObjectUtil.isEmpty is true only when it is null.
                    processingDataLine(exportParam, exportParam.getDataStyle(), exportParam.getDataHssfFont());
                }
                //设置表头的样式
                if (ObjectUtil.isEmpty(exportParam.getTitleStyle())){
                    HSSFCellStyle titleDefaultBorderCellStyle = ExportDefaultStyle.getDefaultBorder(hssfWorkbook);
                    HSSFFont titleDefaultFont = ExportDefaultStyle.getDefaultFont(hssfWorkbook);
                    //-------->构建表头数据
                    processingHeadLine(exportParam, titleDefaultBorderCellStyle, titleDefaultFont);
                }else {
                    processingHeadLine(exportParam, exportParam.getTitleStyle(),exportParam.getTitleHssfFont());
                }
                //调整列宽
                autoSizeColumn(hssfSheet);
                // The response is null outside a Spring web request, so in that case the workbook
                // is saved to disk instead.
                if(ObjectUtil.isEmpty(exportParam.getResp())){
                    //下载本地磁盘
                    download(exportParam.getDir(), exportParam.getFileName(), hssfWorkbook);
                }else {
                    //下载web
                    download(exportParam);
                }
                // This is logged even when a download failed, because both download methods catch
                // and log their own exceptions.
                logger.info("success");
            } catch (Exception e) {
                // An IllegalAccessException from reading a field also ends here, which stops the
                // export.
                logger.error("异常:{}", e.getMessage());
            }
        }
    }

    //处理标题
    private static void processingHeadLine(ExportParam exportParam, HSSFCellStyle hssfCellStyle, HSSFFont hssfFont) {
        //创建表头行
        HSSFRow headRow = exportParam.getHssfSheet().createRow(exportParam.getTitleRowLine());
        //获取类对象
        Object t = CollectionUtil.newArrayList(exportParam.getDataList()).get(0);
        //对象名
        String typeName = t.getClass().getTypeName();
        //获取类属性
        Field[] fields = t.getClass().getDeclaredFields();
        //列索引
        int cellIndex = 0;
        // The header follows the first element's class only, and getDeclaredFields lists just the
        // fields declared on that class, not inherited ones.
        for (Field field : fields) {
            if (isEnableAnnotation(field)) {
                //获取注解信息
                EnableExport declaredAnnotation = field.getDeclaredAnnotation(EnableExport.class);
                //创建单元格
                HSSFCell hssfCell = headRow.createCell(cellIndex);
                //获取属性命名
                String fieldName = field.getName();
                //获取注解属性命名
                String attrName = declaredAnnotation.attrName();
                //注解描述
                String remark = declaredAnnotation.remarks();
                // The cell is created before this check, but cellIndex advances only on a match. A
                // mismatched field's empty cell is therefore replaced by the next matching field's
                // cell at the same index. The default empty attrName never matches, since a field
                // name cannot be empty.
                if (StrUtil.equals(attrName, fieldName)) {
                    //设置标题单元格值
                    hssfCell.setCellValue(remark);
                    //标题样式
                    hssfCellStyle.setFont(hssfFont);
                    // One style object is shared by every header cell, so setting its font here
                    // affects all of them.
                    hssfCell.setCellStyle(hssfCellStyle);
                    //列索引加1
                    cellIndex++;
                } else {
                    logger.error(typeName + ".{} attribute does not match annotation (属性与注解不匹配)", fieldName);
                }
            } else {
                logger.info(typeName + ".{}", field.getName() + " annotation is not enabled");
            }
        }
    }
    /**
     * Element i goes to row titleRowLine + i + 1. With titleRowLine 2, the first element lands on
     * row 3, directly under the header on row 2. Elements are taken from a list copy of the
     * collection, so rows follow the collection's iteration order.
     */
    private static void processingDataLine(ExportParam exportParam, HSSFCellStyle hssfCellStyle, HSSFFont hssfFont) throws IllegalAccessException {
        //构建行数据
        for (int i = 0; i < exportParam.getDataList().size(); i++) {
            //行列加1，数据行在表头行之下
            int row = i + 1;
            //创建数据行
            HSSFRow dataRow = exportParam.getHssfSheet().createRow(exportParam.getTitleRowLine() + row);
            Object t = CollectionUtil.newArrayList(exportParam.getDataList()).get(i);
            //获取类属性
            Field[] fields = t.getClass().getDeclaredFields();
            //列索引
            int cellIndex = 0;
            // Fields are read from each element's own class, using the same annotation and name
            // test as the header.
            for (Field field : fields) {
                if (isEnableAnnotation(field)) {
                    //获取注解信息
                    EnableExport declaredAnnotation = field.getDeclaredAnnotation(EnableExport.class);
                    //创建单元格
                    HSSFCell hssfCell = dataRow.createCell(cellIndex);
                    //获取属性命名
                    String fieldName = field.getName();
                    //获取注解属性命名
                    String attrName = declaredAnnotation.attrName();
                    // A mismatched field leaves an empty cell that the next matching field
                    // overwrites, so this row keeps the same column count as the header.
                    if (StrUtil.equals(attrName, fieldName)) {
                        //修改访问权限，读取属性值
                        field.setAccessible(true);
                        // If access still fails, field.get throws IllegalAccessException, which
                        // propagates to exportBuild's catch.
                        Object val = field.get(t);
                        // Every value is written as text through getVal, so an Integer 42 becomes
                        // the cell text "42".
                        hssfCell.setCellValue(getVal(val));
                        //字体样式
                        hssfCellStyle.setFont(hssfFont);
                        hssfCell.setCellStyle(hssfCellStyle);
                        //列索引加1
                        cellIndex++;
                    }
                }
            }
        }
    }
    //自动设置列宽
    public static void autoSizeColumn(HSSFSheet hssfSheet) {
        //取所有行中最大的列数
        int maxColumns = 0;
        // getLastCellNum is one past the last cell index, or -1 for a row with no cells. A row
        // with cells 0 to 3 gives 4, so columns 0 to 3 are sized.
        for (Row sheetRow : hssfSheet) {
            maxColumns = Math.max(maxColumns, sheetRow.getLastCellNum());
        }
        //遍历列索引，只对当前索引的列的宽度进行设置
        for (int i = 0; i < maxColumns; i++) {
            hssfSheet.autoSizeColumn(i);
        }
    }

    /**
     * ObjectUtil.isEmpty is also true for an empty string, collection, map or array, so these all
     * give a blank cell. Any other value goes through String.valueOf.
     */
    private static String getVal(Object o) {
        if (ObjectUtil.isEmpty(o)) {
            return "";
        } else {
            return String.valueOf(o);
        }
    }

    private static <T> boolean checkList(Collection<T> list) {
        if (list.isEmpty()) {
            logger.info("dataList:{}", list);
            return false;
        }
        return true;
    }
    private static boolean isEnableAnnotation(Field field) {
        EnableExport declaredAnnotation = field.getDeclaredAnnotation(EnableExport.class);
        if (declaredAnnotation == null) {
            return false;
        }
        return true;
    }

    //下载web
    private static void download(ExportParam exportParam) {
        try {
            HttpServletResponse response = exportParam.getResp();
            // The name is encoded as GBK bytes and reinterpreted as ISO-8859-1, so the header
            // carries those raw bytes. The .xls extension is appended here.
            response.addHeader("Content-disposition",
                    String.format("attachment;filename=%s.xls", new String(exportParam.getFileName().getBytes("gbk"), "iso8859-1")));
            response.setContentType("application/octet-stream;charset=UTF-8");
            ServletOutputStream out = response.getOutputStream();
            //写入
            exportParam.getHssfWorkbook().write(out);
            out.close();
        } catch (IOException e) {
            logger.error("web download 发生异常,异常原因:{}",e.getMessage());
        }
    }
    //下载本地磁盘
    private static void download(String dir,String fileName,HSSFWorkbook hssfWorkbook) {
        // The path is plain string concatenation, so dir must end with a separator. The
        // yyyyMMddHHmmss suffix keeps exports made in different seconds from overwriting each
        // other. try-with-resources closes the stream even when write fails.
        try (FileOutputStream out = new FileOutputStream(
                    dir+fileName+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".xls")) {
            hssfWorkbook.write(out);
        } catch (Exception ex) {
            logger.error("本机磁盘导出发生异常,异常原因:{}",ex.getMessage() );
        }
    }
}
