/*
 * Tests ExportCore writing Emp rows to a .xls file and reading them back with HSSF or ImportCore.
 * Each export is aimed at a JUnit temp directory through toDir. When a servlet response is bound
 * in RequestContextHolder, the workbook goes to that response instead, so unbind clears the
 * binding after each test to keep it out of the next one.
 */
package com.norroren.work.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ExportCoreTest {

    /**
     * Only fields with an attrName become columns, in declaration order: name, age, id; note
     * therefore reads back null after a round trip.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Emp {
        @EnableExport(remarks = "姓名", attrName = "name")
        @EnableImport(remarks = "姓名", attrName = "name")
        private String name;
        // no attrName: takes no column
        @EnableExport(remarks = "备注")
        private String note;
        @EnableExport(remarks = "年龄", attrName = "age")
        @EnableImport(remarks = "年龄", attrName = "age")
        private Integer age;
        @EnableExport(remarks = "编号", attrName = "id")
        @EnableImport(remarks = "编号", attrName = "id")
        private Long id;
    }

    @TempDir
    Path dir;

    /**
     * Three data rows sit below title row 0, so the default layout ends at row index 3.
     */
    private final List<Emp> emps = Arrays.asList(
            new Emp("张三", "x", 30, 1001L), new Emp("李四", "y", 41, 1002L), new Emp("王五", "z", 25, 1003L));

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
    }

    private ExportParam toDir(ExportParam param) {
        // The directory goes in with a trailing separator, and onlyFile then expects the export
        // inside it.
        param.setDir(dir.toString() + File.separator);
        return param;
    }

    private File onlyFile() {
        File[] files = dir.toFile().listFiles();
        // Requires exactly one file, so both missing and extra output fail.
        assertEquals(1, files.length);
        return files[0];
    }

    private static String text(HSSFSheet sheet, int row, int col) {
        // getStringCellValue throws on numeric cells, so this also checks that numbers such as age
        // and id are exported as text.
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    @Test
    void exportsToDiskWithHeaderDataAndDefaultStyles() throws Exception {
        ExportCore.exportBuild(toDir(new ExportParam(emps, "emp")));

        File file = onlyFile();
        // The name is the given prefix, then exactly 14 digits, then .xls.
        assertTrue(file.getName().matches("emp\\d{14}\\.xls"), file.getName());
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(file))) {
            HSSFSheet sheet = wb.getSheetAt(0);
            assertEquals(Arrays.asList("姓名", "年龄", "编号"), Arrays.asList(text(sheet, 0, 0), text(sheet, 0, 1), text(sheet, 0, 2)));
            // Row 3 holds the third Emp; ages and ids come back as text.
            assertEquals(Arrays.asList("王五", "25", "1003"), Arrays.asList(text(sheet, 3, 0), text(sheet, 3, 1), text(sheet, 3, 2)));
            assertEquals(3, sheet.getLastRowNum());
            Cell header = sheet.getRow(0).getCell(0);
            // With no styles in the param, the title gets the bold default font and thin borders,
            // and data cells get thin borders too.
            assertTrue(wb.getFontAt(header.getCellStyle().getFontIndex()).getBold());
            assertEquals(BorderStyle.THIN, header.getCellStyle().getBorderBottom());
            assertEquals(BorderStyle.THIN, sheet.getRow(1).getCell(0).getCellStyle().getBorderTop());
        }
    }

    @Test
    void emptyListWritesNothing() {
        // An empty list writes no file at all, not even one with only a header.
        ExportCore.exportBuild(toDir(new ExportParam(Collections.emptyList(), "none")));
        assertEquals(0, dir.toFile().listFiles().length);
    }

    @Test
    void exportsToTheCurrentResponse() throws Exception {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        // Binding this pair sends the export to the mock response instead of to disk.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), resp));

        ExportCore.exportBuild(toDir(new ExportParam(emps, "emp")));

        // The attachment name is the bare prefix plus .xls, without the digits used on disk.
        assertEquals("attachment;filename=emp.xls", resp.getHeader("Content-disposition"));
        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(resp.getContentAsByteArray()))) {
            assertEquals("编号", text(wb.getSheetAt(0), 0, 2));
            assertEquals("张三", text(wb.getSheetAt(0), 1, 0));
        }
        // Nothing reaches the directory while a response is bound.
        assertEquals(0, dir.toFile().listFiles().length);
    }

    @Test
    void usesTheCallersStyles() throws Exception {
        // The styles and fonts are built in their own workbook wb, and the read-back shows their
        // settings on the exported cells.
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFCellStyle dataStyle = wb.createCellStyle();
        dataStyle.setBorderBottom(BorderStyle.DOTTED);
        HSSFFont dataFont = wb.createFont();
        dataFont.setItalic(true);
        HSSFCellStyle titleStyle = wb.createCellStyle();
        titleStyle.setBorderBottom(BorderStyle.DOUBLE);
        HSSFFont titleFont = wb.createFont();
        titleFont.setStrikeout(true);
        // The order is data style, data font, title style, title font; each carries its own marker
        // (dotted, italic, double, strikeout), so a swap fails the matching assertion.
        ExportCore.exportBuild(toDir(new ExportParam(emps, "styled", dataStyle, dataFont, titleStyle, titleFont)));

        try (HSSFWorkbook read = new HSSFWorkbook(new FileInputStream(onlyFile()))) {
            Cell header = read.getSheetAt(0).getRow(0).getCell(0);
            Cell data = read.getSheetAt(0).getRow(1).getCell(0);
            assertEquals(BorderStyle.DOUBLE, header.getCellStyle().getBorderBottom());
            assertTrue(read.getFontAt(header.getCellStyle().getFontIndex()).getStrikeout());
            assertEquals(BorderStyle.DOTTED, data.getCellStyle().getBorderBottom());
            assertTrue(read.getFontAt(data.getCellStyle().getFontIndex()).getItalic());
        }
    }

    @Test
    void importsEveryRowBelowATitleRowThatIsNotFirst() {
        // The 2 here matches titleStartRow(2) on import, and all three rows below that title row
        // are expected back.
        ExportCore.exportBuild(toDir(new ExportParam(emps, 2, "emp")));
        ImportParam param = new ImportParam(onlyFile().getPath(), Emp.class);
        param.setTitleStartRow(2);

        List<Emp> read = ImportCore.importBuild(param);

        assertEquals(Arrays.asList(new Emp("张三", null, 30, 1001L), new Emp("李四", null, 41, 1002L),
                new Emp("王五", null, 25, 1003L)), read);
    }
}
