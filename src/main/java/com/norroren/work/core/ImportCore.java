/*
 * Reads one sheet of a binary .xls workbook, from an uploaded file or a disk path, into objects of
 * the class given in ImportParam, one per existing row below the title row. Only fields with a
 * directly declared EnableImport annotation are filled. Each annotation's remarks is matched
 * against the title-row text. getSortList orders the annotations by title position, and getVal
 * converts each cell to the field's type before the bean setter is invoked. ImportParam supplies
 * the source, sheet, title row and the sort list that getSortList appends to.
 */
package com.norroren.work.core;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportCore {
    public static final Logger logger = LoggerFactory.getLogger(ImportCore.class);

    /**
     * Static-only utility, so the constructor is private.
     */
    private ImportCore() {
    }

    /**
     * Returns an empty list when the sheet is missing or no field is annotated, and null when a
     * checked reflection or I/O exception is caught. Unchecked ones, such as NumberFormatException
     * from getVal, propagate. T is never checked against objClass.
     */
    public static <T> List<T> importBuild(ImportParam importParam) {
        List<T> dataList = new ArrayList<>();
        List<EnableImport> enableImports = new ArrayList<>();
        try {
            HSSFWorkbook hssfWorkbook;
            //判断是否为网络导入
            if (ObjectUtil.isEmpty(importParam.getMultipartFile())) {
                logger.info("执行本机磁盘导入,当前设置的文件地址是 {}", importParam.getDiskPath());
                // The disk branch runs whenever no multipart file is set, so diskPath's default
                // applies if a caller sets neither source.
                hssfWorkbook = new HSSFWorkbook(new FileInputStream(importParam.getDiskPath()));
            } else {
                logger.info("执行web导入");
                hssfWorkbook = new HSSFWorkbook(importParam.getMultipartFile().getInputStream());
            }
            //获取到Sheet页面工作簿  得到你需要用到的那个工作簿sheet页面
            HSSFSheet sheet = hssfWorkbook.getSheet(importParam.getSheetName());
            if (!ObjectUtil.isEmpty(sheet)) {
                //  得到需要导入的目标对象类
                Class<?> dataClass = importParam.getObjClass();
                //  得到Excel的总行数（最后一行的下标加1，含标题行之上的空行）
                int totalRow = sheet.getLastRowNum() + 1;
                //获取到泛型对象的字段对象数组  得到该实体类里的所有字段
                Field[] fields = dataClass.getDeclaredFields();

                // Annotations are collected in field declaration order, which getSortList later
                // reorders by title position.
                for (Field field : fields) {
                    // 判断当前是否需要进行数据导入
                    EnableImport declaredAnnotation = field.getDeclaredAnnotation(EnableImport.class);

                    if (isEnableImportAnnotation(field)) {
                        //如果需要导入   收集该对象
                        enableImports.add(declaredAnnotation);
                    }
                }

                //  循环遍历获取到每一行的数据来进行插入到对象中
                for (int i = importParam.getTitleStartRow() + 1; i < totalRow; i++) {
                    //   每次循环完成都需要有新对象的创建
                    Constructor<?> constructor = dataClass.getDeclaredConstructor();
                    // setAccessible allows a private no-arg constructor. A class without one makes
                    // getDeclaredConstructor throw NoSuchMethodException, and the whole import
                    // returns null.
                    constructor.setAccessible(true);
                    Object object = constructor.newInstance();
                    // 得到每行的数据
                    /**
                     *  {int,String,...} Row-> :
                     *
                     *  { 1001,"哈哈",...}
                     **/
                    HSSFRow row = sheet.getRow(i);
                    // 跳过空行
                    if (ObjectUtil.isEmpty(row)) {
                        // Rows POI never stored are null and yield no object. A stored row whose
                        // cells are all blank still yields an object with nothing set.
                        continue;
                    }
                    //判断是否有需要设置导入的字段   假设没有需要设置导入的字段  直接跳出循环
                    if (enableImports.isEmpty()) {
                        // With nothing to map, the loop stops at the first existing data row and
                        // the result stays empty.
                        break;
                    }
                    //按Excel标题行的顺序对需要导入的字段排序  为了方便接下来和excel数据做顺序对应
                    List<EnableImport> enableImportSortList = getSortList(enableImports, sheet, importParam);
                    for (int k = 0; k < enableImportSortList.size(); k++) {
                        EnableImport enableImport = enableImportSortList.get(k);
                        // attrName must name a declared field of objClass; otherwise
                        // NoSuchFieldException makes the import return null.
                        Field field = dataClass.getDeclaredField(enableImport.attrName());
                        field.setAccessible(true);
                        String fieldName = field.getName();
                        // 读取Excel的标题行
                        HSSFRow hssfRow = sheet.getRow(importParam.getTitleStartRow());
                        if (isEnableImportAnnotation(field)) {
                            // Position k in the sorted list is taken as the expected column, so
                            // title cell k is compared with this annotation's remarks.
                            HSSFCell cellTop = hssfRow.getCell(k);
                            if (!ObjectUtil.isEmpty(cellTop)) {
                                String titleName = cellTop.getStringCellValue();
                                String remark = enableImport.remarks();
                                // On a match the value comes from the same column of the data row.
                                // PropertyDescriptor throws IntrospectionException unless
                                // fieldName has a bean getter and setter.
                                if (StrUtil.equals(remark, titleName)) {
                                    // 需要对象的说明和Excel单条数据的一一对应
                                    PropertyDescriptor pd = new PropertyDescriptor(fieldName, dataClass);
                                    //获取set方法
                                    Method method = pd.getWriteMethod();
                                    method.setAccessible(true);
                                    //  根据字段的类型来进行取值
                                    HSSFCell hssfCell = row.getCell(k);
                                    if (ObjectUtil.isNotEmpty(hssfCell)) {
                                        Object cellVal = getVal(hssfCell, field.getType().getTypeName());
                                        if (ObjectUtil.isNotEmpty(cellVal)) {
                                            method.invoke(object, cellVal);
                                        }
                                    }
                                } else {
                                    // 在后面的列中查找标题与说明相同的列
                                    int length = dataClass.getDeclaredFields().length;

                                    // Fallback scan over the columns right of k, bounded by the
                                    // number of declared fields rather than the title width. Every
                                    // column whose title equals remarks invokes the setter, so the
                                    // rightmost match wins. For example, with five declared fields
                                    // and k = 1, columns 2 to 4 are checked. A missing data cell
                                    // reaches getVal as null and is skipped there.
                                    for (int j = k + 1; j < length; j++) {
                                        HSSFCell newCell = row.getCell(j);
                                        HSSFCell newTopCellTitle = hssfRow.getCell(j);
                                        // 标题行在此列已无单元格
                                        if (ObjectUtil.isEmpty(newTopCellTitle)) {
                                            continue;
                                        }
                                        String newTopTitle = newTopCellTitle.getStringCellValue();
                                        if (StrUtil.equals(remark, newTopTitle)) {
                                            // 需要对象的说明和Excel单条数据的一一对应
                                            PropertyDescriptor pd = new PropertyDescriptor(fieldName, dataClass);
                                            //获取set方法
                                            Method method = pd.getWriteMethod();
                                            method.setAccessible(true);
                                            Object cellVal = getVal(newCell, field.getType().getTypeName());
                                            if (ObjectUtil.isNotEmpty(cellVal)) {
                                                method.invoke(object, cellVal);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The cast is unchecked, so a mismatched T only fails when the caller reads an
                    // element.
                    @SuppressWarnings("unchecked")
                    T tObj = (T) object;
                    dataList.add(tObj);
                }
            } else {
                logger.info("未找到名称为{}", importParam.getSheetName() + "的sheet页");
            }
        } catch (NoSuchFieldException | InvocationTargetException | NoSuchMethodException | IntrospectionException | IOException | InstantiationException | IllegalAccessException e) {
            // Rows already built are discarded and null is returned instead of a partial list.
            e.printStackTrace();
            return null;
        }
        logger.info("{}", dataList);
        return dataList;
    }

    // 按标题行的列顺序把字段说明追加到 importParam 的排序列表中
    private static List<EnableImport> getSortList(List<EnableImport> enableImports, HSSFSheet sheet, ImportParam importParam) {

        // cellIndex is the title column being matched. Each annotation whose remarks equals that
        // column's text is appended and the column advances. After a match at e > 0, annotation 0
        // is also tried against the next column before the scan restarts. Example: remarks a, b, c
        // in declaration order with titles b, a, c: e=1 matches b at column 0, a then matches
        // column 1, the rescan matches c at column 2, giving [B, A, C].
        List<EnableImport> enableImportSortList = importParam.getSorts();
        int cellIndex = 0;
        for (int e = 0; e < enableImports.size(); e++) {
            String remark = enableImports.get(e).remarks();
            HSSFRow hssfRow = sheet.getRow(importParam.getTitleStartRow());
            HSSFCell cellTop = hssfRow.getCell(cellIndex);
            String titleName = ObjectUtil.isEmpty(cellTop) ? null : cellTop.getStringCellValue();
            // A missing title cell gives a null titleName, which equals never matches.
            if (remark.equals(titleName)) {
                enableImportSortList.add(enableImports.get(e));
                if (cellIndex != enableImports.size() - 1) {
                    cellIndex++;
                    if (e != 0) {
                        HSSFCell cellTitleCell = hssfRow.getCell(cellIndex);
                        String cellTitle = ObjectUtil.isEmpty(cellTitleCell) ? null : cellTitleCell.getStringCellValue();
                        String cellRemark = enableImports.get(0).remarks();
                        if (cellRemark.equals(cellTitle)) {
                            enableImportSortList.add(enableImports.get(0));
                            if (cellIndex == enableImports.size() - 1) {
                                // Once the last column is reached after adding annotation 0, the
                                // reset is skipped and the scan just moves on.
                                continue;
                            }
                            cellIndex++;
                        }
                        // The for loop then increments e, so the rescan starts at index 1.
                        // Annotation 0 is reached again only through the check above.
                        e = 0;
                    }
                }
            }
        }
        return enableImportSortList;
    }

    /**
     * Converts a cell to the named field type; empty cells and other types give "".
     */
    private static Object getVal(HSSFCell cell, String typeName) {
        // DataFormatter renders the cell as Excel displays it, and cells whose displayed text is
        // empty are treated as blank.
        if (ObjectUtil.isNotEmpty(cell) && StrUtil.isNotEmpty(new DataFormatter().formatCellValue(cell))) {
            // Type names are compared exactly, so fields declared as primitive int or long ("int",
            // "long") match no branch and are never set.
            if (typeName.equals("java.math.BigDecimal")) {
                // BigDecimal.valueOf uses the double's shortest decimal string, so a cell holding
                // 0.1 gives 0.1, not its binary expansion.
                return BigDecimal.valueOf(cell.getNumericCellValue());
            } else if (typeName.equals("java.lang.String")) {
                DataFormatter formatter = new DataFormatter();
                return formatter.formatCellValue(cell);
            } else if (typeName.equals("java.time.LocalDateTime")) {
                // The Date built from the Excel serial is read back in the JVM's default zone, so
                // the wall-clock time matches the sheet.
                Instant instant = cell.getDateCellValue().toInstant();
                ZoneId zoneId = ZoneId.systemDefault();
                return instant.atZone(zoneId).toLocalDateTime();
            } else if (typeName.equals("java.lang.Integer")) {
                DataFormatter formatter = new DataFormatter();
                String val = formatter.formatCellValue(cell);
                // Integer and Long parse the displayed text: "42" gives 42, while "42.5" throws
                // NumberFormatException, which importBuild does not catch.
                return Integer.valueOf(val);
            } else if (typeName.equals("java.lang.Long")) {
                DataFormatter formatter = new DataFormatter();
                String val = formatter.formatCellValue(cell);
                return Long.valueOf(val);
            }
        }
        // The caller treats "" as empty, so empty cells and unsupported types are never set.
        return "";
    }

    /**
     * True only for fields that declare EnableImport directly.
     */
    private static boolean isEnableImportAnnotation(Field field) {
        EnableImport declaredAnnotation = field.getDeclaredAnnotation(EnableImport.class);
        if (declaredAnnotation == null) {
            return false;
        }
        return true;
    }
}
