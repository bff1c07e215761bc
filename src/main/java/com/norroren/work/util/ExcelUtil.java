/*
 * Writes annotated objects to a styled one-sheet workbook, either to a local file or to the
 * current servlet response, and reads such a sheet back into new objects through their setters.
 * Each export entry point fills shared static state (workbook, sheet, field list, styles, row
 * counter) and then runs fixed steps in order: createWorkBook, createCellStyle, createFields,
 * createTitle, createHeader, createCellTable, then writeFile or download. The order matters:
 * styles need the workbook, the title merge and header need the field list, and data rows continue
 * from the row counter that title and header leave. The public methods are synchronized on the
 * class, so two calls never use that state at the same time.
 */
package com.norroren.work.util;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ExcelUtil {
  /**
   * Set at the start of every export call and reused across calls, like the other static fields
   * below.
   */
  private static List data;
  private static Workbook workbook; // excel 主体
  private static Sheet sheet; // 第几个sheet页
  private static String title; // 标题
  private static Map<String, CellStyle> cellStyleMap; // 样式
  private static Class<?> object; // 传入的对象
  /**
   * Each entry is {Field, Excel annotation}; its index is the column number on both export and
   * import.
   */
  private static List<Object[]> fieldList; // 存放字段
  /**
   * Next row index in the sheet being built; createWorkBook resets it to 0 for each new workbook.
   */
  private static int rowNum; // 第几行
  /**
   * 2 skips row 0 (the title) and row 1 (the header) that export writes, so reading starts at the
   * first data row.
   */
  private static int importRowNum = 2; // 导入时从第几行进行读取
  /**
   * Evaluated once when the class loads; outside a request, as in a main method, it is null, and
   * download fetches it again.
   */
  private static HttpServletResponse resp = getResp(); // 获取浏览器response对象

  /**
   * Returns the response bound to the current thread's request, or null when the thread has no
   * request attributes.
   */
  private static HttpServletResponse getResp() {
    if (ObjectUtil.isNotEmpty(RequestContextHolder.getRequestAttributes()))// 避免在main函数把数据存储到本地出现空指针
      return ((ServletRequestAttributes) Objects.requireNonNull(RequestContextHolder.getRequestAttributes())).getResponse();
    return null;
  }

  /**
   * 本地导出到本地磁盘
   * @param objectClass 字段上带有Excel注解的类
   * @param dataList 数据
   * @param sheetName sheet页名字
   * @param title excel里面的标题
   * @param filePath 要保存的路径 如"D://test.xls"
   * */
  public static synchronized <T> void excelExportLocalMachine(Class<?> objectClass, Collection<T> dataList, String sheetName, String title, String filePath) {
    // 处理没有传入数据情况以及加载本体逻辑
    if(dataList.isEmpty()) dataList = Lists.newArrayList();
    fieldList = Lists.newArrayList();
    object = objectClass;
    // The cast needs a List at runtime; any other Collection type would fail here.
    data = (List) dataList;
    createWorkBook(sheetName, title);
    createCellStyle();
    createFields();
    createTitle();
    createHeader();
    createCellTable();
    writeFile(filePath);
  }

  /**
   * 本地导出到浏览器
   * @param objectClass 字段上带有Excel注解的类
   * @param dataList 数据
   * @param sheetName sheet页名字
   * @param title excel里面的标题
   * @param fileName 下载的excel的文件名
   * */
  public static synchronized <T> void excelExport(Class<?> objectClass, Collection<T> dataList, String sheetName, String title, String fileName) {
    // 处理没有传入数据情况以及加载本体逻辑
    if(dataList.isEmpty()) dataList = Lists.newArrayList();
    fieldList = Lists.newArrayList();
    object = objectClass;
    data = (List) dataList;
    createWorkBook(sheetName, title);
    createCellStyle();
    createFields();
    createTitle();
    createHeader();
    createCellTable();
    download(fileName);
  }

  /**
   * 下载模板到本地磁盘
   * @param objectClass 字段上带有Excel注解的类
   * @param sheetName sheet页名字
   * @param title excel里面的标题
   * @param path 模板保存的位置
   * */
  public static synchronized <T> void dowlonadImportTemplateLocalMachine(Class<?> objectClass, String sheetName, String title, String path) {
    fieldList = Lists.newArrayList();
    object = objectClass;
    // With no data, createCellTable writes nothing, leaving only the title and header rows, which
    // are exactly the rows import skips.
    data = Lists.newArrayList();
    createWorkBook(sheetName, title);
    createCellStyle();
    createFields();
    createTitle();
    createHeader();
    createCellTable();
    writeFile(path);
  }

  /**
   * 下载模板到浏览器
   * @param objectClass 字段上带有Excel注解的类
   * @param sheetName sheet页名字
   * @param title excel里面的标题
   * @param fileName 模板名字
   * */
  public static synchronized <T> void dowlonadImportTemplate(Class<?> objectClass, String sheetName, String title, String fileName) {
    fieldList = Lists.newArrayList();
    object = objectClass;
    // Same template as the local variant, but sent to the browser through download.
    data = Lists.newArrayList();
    createWorkBook(sheetName, title);
    createCellStyle();
    createFields();
    createTitle();
    createHeader();
    createCellTable();
    download(fileName);
  }

  /**
   * 从本地导入数据
   * @param sheetName 导入sheet的名字
   * @param inputStream 输入流
   * @param objectClass 导入到的类
   * @return 将文件的内容读到list中
   * */
  public static synchronized <T> List<T> excelImportLocalMachine(String sheetName, InputStream inputStream, Class<T> objectClass) {
    // This local list shadows the static data field, so the export data is not touched by an
    // import.
    List<T> data = Lists.newArrayList();
    try {
      // createFields reads object and appends to a fresh fieldList; that list fixes which field
      // each column fills.
      ExcelUtil.object = objectClass;
      fieldList = Lists.newArrayList();
      createFields();
      // WorkbookFactory detects the format from the stream content, so both xls and xlsx files
      // load.
      workbook = WorkbookFactory.create(inputStream);// 加载excel文件
      // An empty sheetName takes the first sheet; a named sheet that does not exist gives null and
      // the check below throws.
      Sheet sheet = StrUtil.isEmpty(sheetName) ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);

      if (sheet == null)
        throw new RuntimeException("sheet页不存在");

      // 从第importRowNum行开始读取内容，getLastRowNum为最后一行的下标
      for (int i = importRowNum; i <= sheet.getLastRowNum(); i++) {
        Row row = sheet.getRow(i);
        if (row == null) continue; // 跳过空行
        // One new instance per row via the no-arg constructor; fields with an empty or unsupported
        // cell keep their default value.
        T object = ReflectUtil.newInstance(objectClass);
        // 遍历每一列
        for (int j = 0; j < row.getLastCellNum(); j++) {
          // Column j maps to the j-th annotated field, the same order createHeader used on export.
          Field field = (Field) fieldList.get(j)[0];
          Cell cell = row.getCell(j);
          // 空单元格为""，数字单元格取显示的文本
          String cellVal = new DataFormatter().formatCellValue(cell);
          // Example: cell "12" on an Integer field gives {"java.lang.Integer", 12}; non-numeric
          // text on a numeric field throws NumberFormatException, which is not in the catch below
          // and reaches the caller unwrapped.
          Object[] typeVal = StrUtil.isEmpty(cellVal) ? null : valType(field, cellVal);
          // 跳过空单元格和不支持的类型
          if (typeVal == null) continue;
          // 获取对应的setter方法
          Method method = object.getClass().getMethod(parSetName(field.getName()), Class.forName(typeVal[0].toString()) );
          // 执行动态对象的setXxx方法，以及类型转换
          method.invoke(object, typeVal[1]);
        }
        data.add(object);
      }
    } catch (IOException | IllegalAccessException | NoSuchMethodException | InvocationTargetException | ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    // Checked IO and reflection errors are rethrown, so no partial list is returned.
    return data;
  }

  // 根据不同属性类型返回相应类型
  private static Object[] valType(Field field, String val) {
    // Only boxed Long, String, Integer and Double are matched; primitive or other field types
    // return null and their cells are skipped. The first element is the class name used to find
    // the setter's parameter type.
    if (StrUtil.equals("java.lang.Long", field.getType().getTypeName()))
     return new Object[] {"java.lang.Long", Long.valueOf(val)};
    if(StrUtil.equals("java.lang.String", field.getType().getTypeName()))
      return new Object[] {"java.lang.String", val};
    if(StrUtil.equals("java.lang.Integer", field.getType().getTypeName()))
      return new Object[] {"java.lang.Integer", Integer.valueOf(val)};
    if(StrUtil.equals("java.lang.Double", field.getType().getTypeName()))
      return new Object[] {"java.lang.Double", Double.valueOf(val)};
    return null;
  }

  /**
   * Example: "userName" becomes "setUserName"; only the first letter is raised, so setters must be
   * named that way.
   */
  private static String parSetName(String fieldName) {
    return "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
  }

  // 创建工作簿 主要是头上面的描述
  private static void createWorkBook(String sheetName, String tableTitle) {
    // SXSSF keeps a window of 600 rows in memory and flushes older rows to temporary files, which
    // dispose later deletes; the output is in xlsx format.
    workbook = new SXSSFWorkbook(600);
    sheet = workbook.createSheet(sheetName); // sheet页
    title = tableTitle;
    rowNum = 0; // 每个新工作簿从第一行开始
  }

  /**
   * Each style is stored under its Constr key, which the create steps look it up by.
   */
  private static void createCellStyle() {
    // A new map for each workbook, since a POI style belongs to the workbook that created it.
    cellStyleMap = Maps.newHashMap();
    // 设置标题样式
    CellStyle titleStyle = workbook.createCellStyle();
    titleStyle.setAlignment(HorizontalAlignment.CENTER); // 水平
    titleStyle.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直
    Font titleFont = workbook.createFont(); // 创建字体
    titleFont.setFontName("Arial"); // 字体名称
    titleFont.setFontHeightInPoints((short) 18); // 字体大小
    titleFont.setBold(true); // 字体加粗
    titleStyle.setFont(titleFont); // 标题样式
    cellStyleMap.put(Constr.TITLE_STYLE, titleStyle); // 存放name-style

    // 设置表头样式
    CellStyle headerStyle = workbook.createCellStyle();
    headerStyle.setAlignment(HorizontalAlignment.CENTER); // 水平居中
    headerStyle.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
    headerStyle.setBorderBottom(BorderStyle.THIN); // 底部有边边框
    headerStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex()); // 底部边框颜色为黑色
    headerStyle.setBorderLeft(BorderStyle.THIN); // 左有有边框
    headerStyle.setLeftBorderColor(IndexedColors.GREEN.getIndex()); // 左边框颜色
    headerStyle.setBorderRight(BorderStyle.THIN); // 右边有边框
    headerStyle.setRightBorderColor(IndexedColors.BLUE.getIndex()); // 右边边框颜色
    headerStyle.setBorderTop(BorderStyle.MEDIUM_DASHED); // 上面有边框
    headerStyle.setTopBorderColor(IndexedColors.BLACK.getIndex()); // 上边框颜色
    cellStyleMap.put(Constr.HEADER_STYLE, headerStyle); // 存放name-style

    // 数据存放
    CellStyle dataStyle = workbook.createCellStyle();
    dataStyle.setAlignment(HorizontalAlignment.CENTER); // 水平居中
    dataStyle.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
    dataStyle.setBorderBottom(BorderStyle.THICK); // 底部有边边框
    dataStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex()); // 底部边框颜色为黑色
    dataStyle.setBorderLeft(BorderStyle.THICK); // 左有有边框
    dataStyle.setLeftBorderColor(IndexedColors.GREEN.getIndex()); // 左边框颜色
    dataStyle.setBorderRight(BorderStyle.THICK); // 右边有边框
    dataStyle.setRightBorderColor(IndexedColors.BLACK.getIndex()); // 右边边框颜色
    dataStyle.setBorderTop(BorderStyle.THICK); // 上面有边框
    dataStyle.setTopBorderColor(IndexedColors.BLACK.getIndex()); // 上边框颜色
    // The fill color only shows because a fill pattern is set on the next line.
    dataStyle.setFillForegroundColor(IndexedColors.ORANGE.getIndex());
    dataStyle.setFillPattern(FillPatternType.FINE_DOTS);
    dataStyle.setWrapText(true); // 自动换行
    cellStyleMap.put(Constr.DATA_STYLE, dataStyle); // 存放name-style
  }

  // 创建标题
  private static void createTitle() {
    // On a new workbook rowNum is 0, so row 0 is created and rowNum becomes 1.
    Row row = sheet.createRow(rowNum == 0 ? rowNum++ : rowNum);// 创建一行
    // 创建一列
    Cell cell = row.createCell(0);
    // 写入值
    cell.setCellValue(title);
    // 设置样式
    cell.setCellStyle(cellStyleMap.get(Constr.TITLE_STYLE));
    // 合并单元格 按导出字段的个数合并列
    if (fieldList.size() > 1) sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, fieldList.size() - 1)); // 以0开始起，一列时无需合并
  }

  // 创建表头
  private static void createHeader() {
    // After createTitle rowNum is 1, so the header goes into row 1 without advancing; the ternary
    // only advances from 0.
    Row row = sheet.createRow(rowNum == 0 ? rowNum++ : rowNum);

    for (int i = 0; i < fieldList.size(); i++) {
      // fieldList 是获取到实体类上标识了的注解字段
      Excel annotation = (Excel) fieldList.get(i)[1];
      // 创建列
      Cell cell = row.createCell(i);
      // 设置这列的 标题
      cell.setCellValue(annotation.titleName());
      // 设置标题 样式
      cell.setCellStyle(cellStyleMap.get(Constr.HEADER_STYLE));
    }
  }

  // 传进来的数据
  private static void createCellTable() {
    for (int i = 0; i < data.size(); i++) {
      // Pre-increment: with rowNum at 1 after the header, the first data row is 2, matching
      // importRowNum.
      Row row = sheet.createRow(++rowNum);

      Object dataObject = data.get(i);
      for (int j = 0; j < fieldList.size(); j++) {
        Field field = (Field) fieldList.get(j)[0];
        Excel excel = (Excel) fieldList.get(j)[1];
        Cell cell = row.createCell(j);

        // 反射工具
        String cellVal = String.valueOf(ObjectUtil.defaultIfNull(ReflectUtil.getFieldValue(dataObject, field), "")); // null 写为空
        cell.setCellValue(cellVal);
        // 字典转化
        if (StrUtil.isNotEmpty(excel.dictType())) {
          // The converted label replaces the raw text set just above.
          cell.setCellValue(convertDictType(excel, cellVal));
        }

        // 固定使用数据样式
        cell.setCellStyle(cellStyleMap.get(Constr.DATA_STYLE));
      }
    }
  }

  // 根据excel注解的字典类型转换值
  private static String convertDictType(Excel excel, String cellVal) {
    // For USER_STATUS, "0" and "1" map to their labels; any other value, and any other dictType,
    // yields 驳回.
    if (excel.dictType().equals(DictType.USER_STATUS)) {
      if (cellVal.equals("0")) return "拒绝";
      if (cellVal.equals("1")) return "同意";
    }
    return "驳回";
  }

  // 将那些加了Excel注解并且type是导出或导入的字段找出来
  private static void createFields() {
    // Only fields declared on the class itself are scanned, not inherited ones.
    Field[] fields = object.getDeclaredFields();

    for (Field field : fields) {
      // 看类的字段上面是否有Excel注解
      Excel excel = field.getDeclaredAnnotation(Excel.class);
      // The annotation's default type 导出 passes this check, so a bare @Excel field is included.
      if (excel != null && StrUtil.containsAnyIgnoreCase(excel.type(), "导出", "导入")) {
        // Lets ReflectUtil read private field values on export.
        field.setAccessible(true); // 开启暴力反射
        fieldList.add(new Object[]{field, excel});
      }
    }
  }

  private static void writeFile(String path) {
    // try-with-resources closes the stream; the finally then deletes SXSSF temporary files whether
    // or not the write succeeded.
    try (FileOutputStream fos = new FileOutputStream(path)) {
      workbook.write(fos);
    } catch (IOException e) {
      // 写入失败告知调用方
      throw new RuntimeException(e);
    } finally {
      ((SXSSFWorkbook) workbook).dispose(); // 删除SXSSF的临时文件
    }
  }

  private static void download(String fileName) {
    try {
      resp = getResp(); // 取当前请求的response
      // The name is turned into GBK bytes re-read as ISO-8859-1, so the header carries the GBK
      // bytes unchanged; ".xlsx" is appended to it.
      resp.addHeader("Content-disposition",  String.format("attachment;filename=%s.xlsx",new String(fileName.getBytes("gbk"),"iso8859-1")));
      resp.setContentType("application/octet-stream;charset=UTF-8");
      ServletOutputStream out = resp.getOutputStream();
      // 将数据写入输出流
      workbook.write(out);
      out.close();
    } catch (IOException e) {
      // Unlike writeFile, an IOException here is printed and not rethrown, so the caller returns
      // normally.
      e.printStackTrace();
    } finally {
      ((SXSSFWorkbook) workbook).dispose(); // 删除SXSSF的临时文件
    }
  }
}
