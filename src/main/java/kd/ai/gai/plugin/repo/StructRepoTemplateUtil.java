/*
 * Builds an Excel import template for table knowledge data and uploads it to the attachment file
 * service. One sheet, named after the repository number, gets the field keys in row 0 and their
 * display names in row 1, one column per entry of dataFields, in list order.
 */
package kd.ai.gai.plugin.repo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 表格知识数据的引入模板：Excel 文件，第一行为数据字段的标识，第二行为字段名称，存入附件文件服务。
 */
public class StructRepoTemplateUtil {
    /** 生成模板，返回它在文件服务中的路径。 */
    public static String createRepoTableDataImportTemplate(String repoNumber, List<String> dataFields, Map<String, String> nameMap) throws IOException {
        // The workbook is written into memory inside the try block, and the bytes are uploaded
        // only after the block has closed the workbook.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(repoNumber);
            Row keys = sheet.createRow(0);
            Row names = sheet.createRow(1);
            for (int i = 0; i < dataFields.size(); i++) {
                keys.createCell(i).setCellValue(dataFields.get(i));
                names.createCell(i).setCellValue(nameMap.get(dataFields.get(i)));
            }
            book.write(bytes);
        }
        // The millisecond timestamp in the name gives repeated calls for the same repository
        // different paths, for example repo01_<millis>.xlsx.
        String path = String.format("/gai/gai_table_repo/%s_%s.xlsx", repoNumber, System.currentTimeMillis());
        FileServiceFactory.getAttachmentFileService().upload(path, bytes.toByteArray());
        return path;
    }
}
