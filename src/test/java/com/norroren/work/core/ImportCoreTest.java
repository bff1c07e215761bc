/*
 * Tests ImportCore filling Staff from .xls sheets by matching each header cell to an @EnableImport
 * remarks value, so the column order in the sheet does not matter. Workbooks are built in memory
 * with HSSF and passed either as a path on disk or as a MockMultipartFile; both routes are
 * expected to give EXPECTED. Other tests pin down gaps, unknown columns, a missing sheet and
 * unreadable input.
 */
package com.norroren.work.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

class ImportCoreTest {

    /**
     * Covers the value types the import converts: String, Integer, Long, BigDecimal and
     * LocalDateTime.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Staff {
        @EnableImport(remarks = "姓名", attrName = "name")
        private String name;
        @EnableImport(remarks = "年龄", attrName = "age")
        private Integer age;
        @EnableImport(remarks = "编号", attrName = "id")
        private Long id;
        @EnableImport(remarks = "工资", attrName = "salary")
        private BigDecimal salary;
        @EnableImport(remarks = "入职", attrName = "joined")
        private LocalDateTime joined;
    }

    /**
     * setCellValue stores this as a numeric date value, so the import must turn the number back
     * into an equal LocalDateTime.
     */
    private static final LocalDateTime JOINED = LocalDateTime.of(2024, 3, 1, 9, 30);

    /**
     * Lombok equals compares salary with BigDecimal.equals, which counts scale, so the import must
     * give 8500.5 and not, say, 8500.50.
     */
    private static final List<Staff> EXPECTED = Collections.singletonList(
            new Staff("张三", 30, 1001L, new BigDecimal("8500.5"), JOINED));

    @TempDir
    Path dir;

    // A user's sheet "员工" with its columns in another order than Staff's fields.
    private static byte[] staffSheet() throws Exception {
        try (HSSFWorkbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            HSSFSheet sheet = wb.createSheet("员工");
            HSSFRow title = sheet.createRow(0);
            String[] titles = {"入职", "工资", "编号", "姓名", "年龄"};
            for (int i = 0; i < titles.length; i++) {
                title.createCell(i).setCellValue(titles[i]);
            }
            HSSFRow row = sheet.createRow(1);
            row.createCell(0).setCellValue(JOINED);
            // Apart from the name, every value is a numeric cell, so the import converts doubles:
            // 1001.0 becomes Long 1001 and 30.0 becomes Integer 30.
            row.createCell(1).setCellValue(8500.5);
            row.createCell(2).setCellValue(1001);
            row.createCell(3).setCellValue("张三");
            row.createCell(4).setCellValue(30);
            wb.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void importsFromDiskByTitleWhateverTheColumnOrder() throws Exception {
        File file = Files.write(dir.resolve("staff.xls"), staffSheet()).toFile();
        // This passes only if columns are matched by title, because they are in a different order
        // from Staff's fields.
        assertEquals(EXPECTED, ImportCore.importBuild(new ImportParam(file.getPath(), Staff.class, "员工")));
    }

    @Test
    void importsFromAnUpload() throws Exception {
        MockMultipartFile upload = new MockMultipartFile("file", "staff.xls", "application/vnd.ms-excel", staffSheet());
        // The same bytes sent as an upload must give the same list.
        assertEquals(EXPECTED, ImportCore.importBuild(new ImportParam(upload, Staff.class, "员工")));
    }

    // A sheet "员工" of text cells, row 0 the titles; a null row is left blank.
    private static MockMultipartFile upload(String[]... rows) throws Exception {
        try (HSSFWorkbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            HSSFSheet sheet = wb.createSheet("员工");
            for (int r = 0; r < rows.length; r++) {
                // The first cell creates the row and later cells fetch it, so a null entry never
                // creates a row at all.
                for (int c = 0; rows[r] != null && c < rows[r].length; c++) {
                    (c == 0 ? sheet.createRow(r) : sheet.getRow(r)).createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            return new MockMultipartFile("file", "staff.xls", "application/vnd.ms-excel", out.toByteArray());
        }
    }

    @Test
    void skipsBlankRowsEmptyCellsAndColumnsOfNoField() throws Exception {
        // Row 1 fills three of five columns, row 2 is never created, and row 3 holds empty
        // strings; missing or empty cells leave fields null, and the missing row adds no object.
        MockMultipartFile gaps = upload(new String[] {"姓名", "年龄", "编号", "工资", "入职"},
                new String[] {"张三", "30", "1001"}, null, new String[] {"李四", "", "", "", ""});
        assertEquals(Arrays.asList(new Staff("张三", 30, 1001L, null, null), new Staff("李四", null, null, null, null)),
                ImportCore.importBuild(new ImportParam(gaps, Staff.class, "员工")));

        // The 备注 column matches no remarks in Staff, so it is skipped while name and age still
        // map.
        MockMultipartFile extra = upload(new String[] {"姓名", "备注", "年龄"},
                new String[] {"张三", "x", "30"}, new String[] {"李四", "y", "41"});
        List<Staff> read = ImportCore.importBuild(new ImportParam(extra, Staff.class, "员工"));
        assertEquals(Arrays.asList("张三", "李四"), read.stream().map(Staff::getName).collect(Collectors.toList()));
    }

    @Test
    void missingSheetGivesEmptyListAndUnreadableFileGivesNull() throws Exception {
        File file = Files.write(dir.resolve("staff.xls"), staffSheet()).toFile();
        // An unknown sheet name gives an empty list, not null or an exception.
        assertTrue(ImportCore.importBuild(new ImportParam(file.getPath(), Staff.class, "无此页")).isEmpty());

        File notExcel = Files.write(dir.resolve("bad.xls"), "not a workbook".getBytes()).toFile();
        // Both a file that is not a workbook and a path that does not exist give null rather than
        // throwing.
        assertNull(ImportCore.importBuild(new ImportParam(notExcel.getPath(), Staff.class, "员工")));
        assertNull(ImportCore.importBuild(new ImportParam(dir.resolve("none.xls").toString(), Staff.class, "员工")));
    }
}
