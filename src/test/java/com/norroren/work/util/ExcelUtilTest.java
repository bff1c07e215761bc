package com.norroren.work.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norroren.work.core.User;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ExcelUtilTest {

    private static final List<String> HEADER = Arrays.asList("编号", "姓名", "年龄", "邮箱", "状态", "金额");

    private final List<User> users = Arrays.asList(
            new User(1L, "aaa", 12, "user1@mail.example", "0", 1.2),
            new User(2L, "bbb", 13, "user2@mail.example", "1", 11.2),
            new User(3L, "cccc", 14, "user3@mail.example", "2", 311.11));

    @TempDir
    Path dir;

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
    }

    private static List<String> row(Sheet sheet, int index) {
        List<String> values = new ArrayList<>();
        for (Cell cell : sheet.getRow(index)) {
            values.add(cell.getStringCellValue());
        }
        return values;
    }

    private static Sheet sheet(InputStream in, String name) throws Exception {
        try (Workbook wb = WorkbookFactory.create(in)) {
            return wb.getSheet(name);
        }
    }

    private MockHttpServletResponse bindResponse() {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), resp));
        return resp;
    }

    @Test
    void exportsTitleHeaderAndDictLabelledRowsToAFile() throws Exception {
        String path = dir.resolve("users.xls").toString();
        ExcelUtil.excelExportLocalMachine(User.class, users, "用户表格", "测试数据", path);

        Sheet sheet = sheet(new FileInputStream(path), "用户表格");
        assertEquals("测试数据", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("A1:F1", sheet.getMergedRegion(0).formatAsString());
        assertEquals(HEADER, row(sheet, 1));
        assertEquals(Arrays.asList("1", "aaa", "12", "user1@mail.example", "拒绝", "1.2"), row(sheet, 2));
        assertEquals("同意", row(sheet, 3).get(4));
        assertEquals("驳回", row(sheet, 4).get(4));
        assertEquals(4, sheet.getLastRowNum());
    }

    @Test
    void exportsToTheCurrentResponse() throws Exception {
        MockHttpServletResponse resp = bindResponse();
        ExcelUtil.excelExport(User.class, users, "用户表格", "测试数据", "users");

        assertEquals("attachment;filename=users.xls", resp.getHeader("Content-disposition"));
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
        assertEquals(1, sheet.getLastRowNum());
    }

    @Test
    void writesATemplateToTheCurrentResponse() throws Exception {
        MockHttpServletResponse resp = bindResponse();
        ExcelUtil.dowlonadImportTemplate(User.class, "模板", "用户导入", "template");

        assertEquals("attachment;filename=template.xls", resp.getHeader("Content-disposition"));
        Sheet sheet = sheet(new ByteArrayInputStream(resp.getContentAsByteArray()), "模板");
        assertEquals(HEADER, row(sheet, 1));
        assertEquals(1, sheet.getLastRowNum());
    }

    @Test
    void importsTheRowsOfTheFirstSheetAndRejectsAMissingSheet() throws Exception {
        String path = dir.resolve("users.xls").toString();
        ExcelUtil.excelExportLocalMachine(User.class, users, "用户表格", "测试数据", path);

        List<User> read = ExcelUtil.excelImportLocalMachine("", new FileInputStream(path), User.class);
        assertEquals(Arrays.asList(
                new User(1L, "aaa", 12, "user1@mail.example", "拒绝", 1.2),
                new User(2L, "bbb", 13, "user2@mail.example", "同意", 11.2),
                new User(3L, "cccc", 14, "user3@mail.example", "驳回", 311.11)), read);

        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> ExcelUtil.excelImportLocalMachine("无此页", new FileInputStream(path), User.class));
        assertEquals("sheet页不存在", missing.getMessage());
    }
}
