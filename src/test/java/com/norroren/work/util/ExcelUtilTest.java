/*
 * Tests ExcelUtil, which lays @Excel beans out as a title in row 0 merged across the columns, a
 * header in row 1 of titleName values, and data from row 2, and reads such rows back. Exports go
 * to a file path or, once bindResponse puts a mock response in RequestContextHolder, to that
 * response as .xlsx; unbind clears the binding after every test.
 */
package com.norroren.work.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norroren.work.core.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ExcelUtilTest {

    /**
     * User's titleName values in field order, which is the header expected in row 1.
     */
    private static final List<String> HEADER = Arrays.asList("编号", "姓名", "年龄", "邮箱", "状态", "金额");

    /**
     * Status codes 0, 1 and 2, one per user, so each USER_STATUS label is checked once.
     */
    private final List<User> users = Arrays.asList(
            new User(1L, "aaa", 12, "user1@mail.example", "0", 1.2),
            new User(2L, "bbb", 13, "user2@mail.example", "1", 11.2),
            new User(3L, "cccc", 14, "user3@mail.example", "2", 311.11));

    /**
     * Import-only bean; the import test gives it no header row and fills cells 0 to 3, so its
     * fields are matched by position in declaration order.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Member {
        @Excel(titleName = "编号")
        private Long id;
        @Excel(titleName = "姓名")
        private String name;
        // not a type the import converts
        @Excel(titleName = "入会")
        private Date joined;
        @Excel(titleName = "金额")
        private Double money;
    }

    /**
     * One field with an initial value, so a new Tag exports a single column holding vip, and the
     * title row has just one cell to use.
     */
    public static class Tag {
        @Excel(titleName = "标签")
        private String label = "vip";
    }

    @TempDir
    Path dir;

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
    }

    private static List<String> row(Sheet sheet, int index) {
        List<String> values = new ArrayList<>();
        // A Row iterator visits only existing cells, and getStringCellValue throws on numeric
        // cells, so this also checks that every value, numbers and nulls included, is written as a
        // text cell.
        for (Cell cell : sheet.getRow(index)) {
            values.add(cell.getStringCellValue());
        }
        return values;
    }

    private static Sheet sheet(InputStream in, String name) throws Exception {
        // WorkbookFactory detects .xls or .xlsx from the bytes, so one helper reads either format.
        try (Workbook wb = WorkbookFactory.create(in)) {
            return wb.getSheet(name);
        }
    }

    private MockHttpServletResponse bindResponse() {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        // With this binding, excelExport and dowlonadImportTemplate write into this response.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), resp));
        return resp;
    }

    @Test
    void exportsTitleHeaderAndDictLabelledRowsToAFile() throws Exception {
        String path = dir.resolve("users.xls").toString();
        // Arguments are the bean class, rows, sheet name, title text and output path.
        ExcelUtil.excelExportLocalMachine(User.class, users, "用户表格", "测试数据", path);

        Sheet sheet = sheet(new FileInputStream(path), "用户表格");
        assertEquals("测试数据", sheet.getRow(0).getCell(0).getStringCellValue());
        // The title spans A1:F1, one column per User field, six in all.
        assertEquals("A1:F1", sheet.getMergedRegion(0).formatAsString());
        assertEquals(HEADER, row(sheet, 1));
        // Status 0 comes out as its dictionary label, and id, age and money come out as text: 1.2
        // stays 1.2.
        assertEquals(Arrays.asList("1", "aaa", "12", "user1@mail.example", "拒绝", "1.2"), row(sheet, 2));
        assertEquals("同意", row(sheet, 3).get(4));
        assertEquals("驳回", row(sheet, 4).get(4));
        // Title, header and three rows give a last index of 4.
        assertEquals(4, sheet.getLastRowNum());
    }

    @Test
    void exportsToTheCurrentResponse() throws Exception {
        MockHttpServletResponse resp = bindResponse();
        ExcelUtil.excelExport(User.class, users, "用户表格", "测试数据", "users");

        assertEquals("attachment;filename=users.xlsx", resp.getHeader("Content-disposition"));
        assertEquals("application/octet-stream;charset=UTF-8", resp.getContentType());
        Sheet sheet = sheet(new ByteArrayInputStream(resp.getContentAsByteArray()), "用户表格");
        assertEquals(HEADER, row(sheet, 1));
        assertEquals("cccc", row(sheet, 4).get(1));
    }

    @Test
    void writesATemplateToAFile() throws Exception {
        String path = dir.resolve("template.xls").toString();
        ExcelUtil.dowlonadImportTemplateLocalMachine(User.class, "模板", "用户导入", path);

        Sheet sheet = sheet(new FileInputStream(path), "模板");
        assertEquals("用户导入", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals(HEADER, row(sheet, 1));
        // A template has only the title and header, so the last row index is 1.
        assertEquals(1, sheet.getLastRowNum());
    }

    @Test
    void writesATemplateToTheCurrentResponse() throws Exception {
        MockHttpServletResponse resp = bindResponse();
        ExcelUtil.dowlonadImportTemplate(User.class, "模板", "用户导入", "template");

        assertEquals("attachment;filename=template.xlsx", resp.getHeader("Content-disposition"));
        Sheet sheet = sheet(new ByteArrayInputStream(resp.getContentAsByteArray()), "模板");
        assertEquals(HEADER, row(sheet, 1));
        assertEquals(1, sheet.getLastRowNum());
    }

    @Test
    void writesNullsAsEmptyCellsThatImportBackAndTitlesASingleColumn() throws Exception {
        String path = dir.resolve("nulls.xlsx").toString();
        ExcelUtil.excelExportLocalMachine(User.class, Collections.singletonList(new User(1L, "aaa", null, null, "1", null)), "s", "t", path);
        // Nulls become empty text cells, and status 1 becomes its label.
        assertEquals(Arrays.asList("1", "aaa", "", "", "同意", ""), row(sheet(new FileInputStream(path), "s"), 2));
        // When read back, empty cells give null again, while status stays the label: the import
        // does not map labels back to codes.
        assertEquals(Collections.singletonList(new User(1L, "aaa", null, null, "同意", null)),
                ExcelUtil.excelImportLocalMachine("s", new FileInputStream(path), User.class));

        String single = dir.resolve("tag.xlsx").toString();
        // A single column still gets its title in row 0 and its value in row 2.
        ExcelUtil.excelExportLocalMachine(Tag.class, Collections.singletonList(new Tag()), "s", "标签表", single);
        Sheet sheet = sheet(new FileInputStream(single), "s");
        assertEquals("标签表", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("vip", sheet.getRow(2).getCell(0).getStringCellValue());
    }

    @Test
    void reportsAFailedWriteAndLeavesNoTemporaryFiles() {
        // POI writes its temporary files to the poifiles folder in the system temp directory;
        // counting them before and after shows the failed write leaves none behind.
        File poiFiles = new File(System.getProperty("java.io.tmpdir"), "poifiles");
        int before = poiFiles.exists() ? poiFiles.list().length : 0;
        // A successful export runs first; the final count calls list() with no exists check, so it
        // relies on the folder being there by then.
        ExcelUtil.excelExportLocalMachine(User.class, users, "s", "t", dir.resolve("users.xlsx").toString());
        // The parent folder none does not exist, so the write fails and must surface as a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> ExcelUtil.excelExportLocalMachine(User.class, users, "s", "t",
                dir.resolve("none").resolve("users.xlsx").toString()));
        assertEquals(before, poiFiles.list().length);
    }

    @Test
    void concurrentExportsKeepTheirOwnRows() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> runs = new ArrayList<>();
        for (int n = 1; n <= 8; n++) {
            // Sizes run from 40 to 320 in steps of 40, using user n % 3, so rows leaking between
            // concurrent exports would change a file's row count or name.
            List<User> list = Collections.nCopies(n * 40, users.get(n % 3));
            String path = dir.resolve(n + ".xlsx").toString();
            runs.add(pool.submit(() -> ExcelUtil.excelExportLocalMachine(User.class, list, "s", "t", path)));
        }
        for (Future<?> run : runs) {
            run.get();
        }
        pool.shutdown();
        for (int n = 1; n <= 8; n++) {
            Sheet sheet = sheet(new FileInputStream(dir.resolve(n + ".xlsx").toFile()), "s");
            // Title row 0, header row 1, then n * 40 rows from row 2: n = 3 gives a last index of
            // 121.
            assertEquals(n * 40 + 1, sheet.getLastRowNum());
            assertEquals(users.get(n % 3).getName(), row(sheet, n * 40 + 1).get(1));
        }
    }

    // A filled-in template, as a spreadsheet program saves it: numbers in numeric cells, a blank
    // row, and cells left empty.
    @Test
    void importsNumericCellsAndSkipsBlankRowsCellsAndUnconvertedTypes() throws Exception {
        byte[] bytes;
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("s");
            // Rows 0 and 1 are absent and there is no header, so the import must start at row 2
            // and map cell 0 to id, 1 to name, 2 to joined and 3 to money.
            Row first = sheet.createRow(2);
            // Numeric 1 becomes Long 1, and the 1.5 below becomes Double 1.5.
            first.createCell(0).setCellValue(1);
            first.createCell(1).setCellValue("aaa");
            first.createCell(2).setCellValue(new Date());
            first.createCell(3).setCellValue(1.5);
            // Row 3 is the blank row; in this row the name cell is missing, joined is an empty
            // string and money is a blank cell, and all three give null.
            Row second = sheet.createRow(4);
            second.createCell(0).setCellValue(2);
            second.createCell(2).setCellValue("");
            second.createCell(3);
            wb.write(out);
            bytes = out.toByteArray();
        }

        assertEquals(Arrays.asList(new Member(1L, "aaa", null, 1.5), new Member(2L, null, null, null)),
                ExcelUtil.excelImportLocalMachine("s", new ByteArrayInputStream(bytes), Member.class));
    }

    @Test
    void importsTheRowsOfTheFirstSheetAndRejectsAMissingSheetOrUnreadableInput() throws Exception {
        String path = dir.resolve("users.xls").toString();
        ExcelUtil.excelExportLocalMachine(User.class, users, "用户表格", "测试数据", path);

        // An empty sheet name reads the first sheet; the title and header rows are not returned as
        // data.
        List<User> read = ExcelUtil.excelImportLocalMachine("", new FileInputStream(path), User.class);
        assertEquals(Arrays.asList(
                new User(1L, "aaa", 12, "user1@mail.example", "拒绝", 1.2),
                new User(2L, "bbb", 13, "user2@mail.example", "同意", 11.2),
                new User(3L, "cccc", 14, "user3@mail.example", "驳回", 311.11)), read);

        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> ExcelUtil.excelImportLocalMachine("无此页", new FileInputStream(path), User.class));
        // A missing sheet raises an exception with this message instead of giving an empty list.
        assertEquals("sheet页不存在", missing.getMessage());
        assertThrows(RuntimeException.class,
                () -> ExcelUtil.excelImportLocalMachine("", new ByteArrayInputStream("not a workbook".getBytes()), User.class));
    }
}
