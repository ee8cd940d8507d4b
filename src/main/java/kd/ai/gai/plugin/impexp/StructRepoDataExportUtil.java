/*
 * Rewrites an exported workbook in place. It reads the file, shifts every row of the first sheet
 * down one, writes each column's data field key into the new top row, then saves over the same
 * file.
 */
package kd.ai.gai.plugin.impexp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.ai.gai.core.repo.entity.StructRepoField;

/**
 * 表格知识数据的引出文件：在表头上方加一行数据字段的标识，与引入模板（StructRepoTemplateUtil）的格式一致，
 * 引出的文件可以再引入。
 */
public class StructRepoDataExportUtil {
    public static void exportFields(File file, List<StructRepoField> fields) {
        try (InputStream in = Files.newInputStream(file.toPath()); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            Row header = sheet.getRow(0);
            // A sheet with no header row is left untouched and the file is not rewritten.
            if (header == null) {
                return;
            }
            sheet.shiftRows(0, sheet.getLastRowNum(), 1);
            Row keys = sheet.createRow(0);
            // After the shift, the old header is at row 1. A header cell gets a key only when its
            // text equals a field's name; if two fields share that name, the later one wins.
            for (Cell cell : sheet.getRow(1)) {
                for (StructRepoField field : fields) {
                    if (cell.getStringCellValue().equals(field.getName())) {
                        keys.createCell(cell.getColumnIndex()).setCellValue(field.getFieldName());
                    }
                }
            }
            try (OutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
        } catch (IOException e) {
            // I/O failures surface as an unchecked IllegalStateException wrapping the cause.
            throw new IllegalStateException(e);
        }
    }
}
