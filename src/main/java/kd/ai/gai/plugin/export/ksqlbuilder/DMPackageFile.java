/*
 * Collects exported file streams in a temporary file cache and compresses them into one package.
 * Callers first feed streams through appendStream or appendStreams. Each stream is saved under
 * baseDir and its URL is kept in files, and SQL streams are also recorded with their route key for
 * the catalog and with their URL for translation. pack comes last: it may translate every recorded
 * .sql file into one local-dialect script, then builds the catalog file and compresses all
 * collected URLs. The lists only grow, so a second pack call would include everything from the
 * first.
 */
package kd.ai.gai.plugin.export.ksqlbuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.ai.gai.plugin.export.objects.SQLType;
import kd.ai.gai.plugin.export.stream.CatalogFileStream;
import kd.ai.gai.plugin.export.stream.ExportFileStream;
import kd.ai.gai.plugin.export.stream.SQLFileSteam;
import kd.ai.gai.plugin.export.stream.StringWriterSteam;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;

public class DMPackageFile {

    /**
     * The same timeout value is passed to every cache save and to the final compress.
     */
    private static final int SAVE_TIMEOUT = 300;

    private final String baseDir;

    /**
     * One entry is added per SQL stream, in append order, and buildCatalogFile turns these entries
     * into catalog lines.
     */
    private final List<Tuple<String/*路由分库名称*/, String/*ksql文件名称*/>> sqlFiles = new ArrayList<>();

    /**
     * Holds the cache URLs of everything to compress. pack appends the translated script and the
     * catalog after the appended streams.
     */
    List<String> files = new ArrayList<>();

    /**
     * Maps each SQL stream's cache URL to its file name. translateSql reads the content by URL and
     * uses the name to keep only .sql files.
     */
    List<Tuple<String/*transKsqlFile*/, String/*ksql文件名称*/>> transKsqlFileMaps = new ArrayList<>();


    private final TempFileCache tempFileCache;

    public DMPackageFile(String baseDir) {
        this.baseDir = baseDir;
        tempFileCache = getTempFileCache();
    }

    /**
     * 获取缓存
     */
    private TempFileCache getTempFileCache() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }

    /**
     * 追加多个文件流
     */
    public void appendStreams(ExportContext ctx, Iterator<ExportFileStream[]> streams) {
        while (streams.hasNext()) {
            ExportFileStream[] exportFileStreams = streams.next();
            for (ExportFileStream exportFileStream : exportFileStreams) {
                appendStream(ctx, exportFileStream);
            }
        }
    }

    /**
     * 追加一个文件流
     */
    public void appendStream(ExportContext ctx, ExportFileStream exportFileStream) {
        String fileName = exportFileStream.getFileName();
        // The returned URL, not the file name, is what compress later receives.
        String url = tempFileCache.saveAsUrl(getFilePath(fileName), exportFileStream, SAVE_TIMEOUT);
        files.add(url);

        // 追加目录文件中
        if (exportFileStream instanceof SQLFileSteam) {
            String routeKey = ((SQLFileSteam) exportFileStream).getRouteKey();
            sqlFiles.add(Tuple.create(routeKey, fileName));
            // 记录转化的文件名，方便统一转化
            transKsqlFileMaps.add(new Tuple<>(url, fileName));
        }
    }

    /**
     * Every recorded .sql file is read line by line, and trimmed lines are gathered until one ends
     * with ";". That block is then translated as one statement; for example, "INSERT INTO t" and
     * "VALUES (1);" form "INSERT INTO t" + separator + "VALUES (1);" + separator. All output goes
     * into stringWriter, which sqlStream wraps, so saving sqlStream at the end stores every
     * translated statement.
     */
    private String translateSql(ExportContext ctx) throws IOException, SqlTranslateException {
        String localSqlFile = ctx.getLocalSqlFileName();
        try (StringWriter stringWriter = new StringWriter()) {
            StringWriterSteam sqlStream = new StringWriterSteam(localSqlFile, stringWriter);

            for (Tuple<String, String> entry : transKsqlFileMaps) {
                // A recorded SQL stream whose name lacks the .sql suffix is still packed, just not
                // translated.
                if(entry.item2.endsWith(".sql")){
                    try (InputStream is = tempFileCache.getInputStream(entry.item1);
                            Reader reader =new InputStreamReader(is, StandardCharsets.UTF_8)) {
                        BufferedReader br = new BufferedReader(reader);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            String trimline = line.trim();
                            sb.append(trimline).append(System.lineSeparator());
                            if(isEndWith(trimline, ";") && sb.length() > 0){
                                writeLocalSql(ctx, stringWriter, sb.toString());
                                sb.setLength(0);
                            }
                        }
                        // Flushes any trailing text that had no closing semicolon. An empty
                        // remainder is dropped by the isNotEmpty checks further down.
                        writeLocalSql(ctx, stringWriter, sb.toString());
                    }
                }
            }
            return tempFileCache.saveAsUrl(getFilePath(localSqlFile), sqlStream, SAVE_TIMEOUT);
        }
    }


    private static boolean isEndWith(String sql, String endStr) {
        // Trimming first means trailing spaces or line breaks do not hide an existing terminator.
        String trimmedSql = sql.trim();
        return trimmedSql.endsWith(endStr) || trimmedSql.endsWith(endStr + "\n") ||
                trimmedSql.endsWith(endStr + "\r\n");
    }

    /**
     * 转换为目标库sql并写入，缺少结尾分号时补上
     */
    private static void writeLocalSql(ExportContext ctx, StringWriter stringWriter, String sql)
            throws SqlTranslateException {
        // MySQL needs its own writer so that procedure bodies can carry inner semicolons.
        if(ctx.getTranslateSQLType() == SQLType.MYSQL){
            writeLocalMySql(ctx, stringWriter, sql);
        }else{
            if(StringUtils.isNotEmpty(sql)){
                String localSQL = TransUtil.translate(sql, ctx.getTranslateSQLType().getValue(), new FormatOptions());
                writeLineSql(stringWriter, localSQL, ";");
            }
        }
    }


    private static void writeLocalMySql(ExportContext ctx, StringWriter stringWriter, String sql)
            throws SqlTranslateException {
        if (StringUtils.isNotEmpty(sql)) {
            String localSQL = TransUtil.translate(sql, ctx.getTranslateSQLType().getValue(), new FormatOptions());
            // native sql
            String delimiter = "DELIMITER ";
            String endStr_semi = ";";
            String endStr_doll = "$$";

            // The translated text is split per line, and each line is written as its own
            // statement ending with ";". From the CREATE PROCEDURE line to the line ending with END,
            // the lines are kept together as one statement, wrapped in DELIMITER $$ ...
            // DELIMITER ; and ended with $$, so inner semicolons do not end it.
            if (localSQL.contains("CREATE PROCEDURE")) {
                String[] sqlLines = localSQL.split(System.lineSeparator());
                StringBuilder procSql = null;
                for (int i = 0; i < sqlLines.length; i++) {
                    String sqlLine = sqlLines[i];
                    if (procSql == null && sqlLine.contains("CREATE PROCEDURE")) {
                        // DELIMITER $$
                        stringWriter.append(delimiter).append(endStr_doll).append(System.lineSeparator());
                        procSql = new StringBuilder(sqlLine);
                    } else if (procSql != null) {
                        procSql.append(System.lineSeparator()).append(sqlLine);
                    } else {
                        writeLineSql(stringWriter, sqlLine, endStr_semi);
                    }
                    // The block also closes on the last line, so text with no END line still ends
                    // with $$ and "DELIMITER ;" restored.
                    if (procSql != null && (sqlLine.trim().endsWith("END") || i == sqlLines.length - 1)) {
                        writeLineSql(stringWriter, procSql.toString(), endStr_doll);
                        // DELIMITER ;
                        stringWriter.append(delimiter).append(endStr_semi).append(System.lineSeparator());
                        procSql = null;
                    }
                }
            } else {
                writeLineSql(stringWriter, localSQL, endStr_semi);
            }
        }
    }


    /**
     * Example: "SELECT 1" with ";" is written as "SELECT 1;" plus a line separator, while "SELECT
     * 1;" gets only the separator.
     */
    private static void writeLineSql(StringWriter stringWriter, String localSQL, String endStr) {
        stringWriter.append(localSQL);
        // 单条有分号，就不补了
        if (!isEndWith(localSQL, endStr)) {
            stringWriter.append(endStr);
        }
        stringWriter.append(System.lineSeparator());
    }

    /**
     * 打包成文件，并完成本地sql转化
     */
    public String pack(ExportContext ctx, String filename) throws IOException, SqlTranslateException {
        // Translation runs only when a target type other than NONE is set, and its script is added
        // before the catalog.
        if(ctx.getTranslateSQLType() != SQLType.NONE){
            // 引入了本地化转义
            files.add(translateSql(ctx));
        }
        // 生成并加入目录文件
        files.add(buildCatalogFile(ctx));
        // The package is compressed under baseDir with the given name, and pack returns whatever
        // compress returns.
        return this.tempFileCache.compress(getFilePath(filename), files.toArray(new String[0]), SAVE_TIMEOUT);
    }

    /**
     * Example: baseDir "tmp" or "tmp/" with "a.sql" both give "tmp/a.sql".
     */
    private String getFilePath(String fileName) {
        if (baseDir.endsWith("/")) {
            return this.baseDir + fileName;
        }
        return this.baseDir + "/" + fileName;
    }


    /**
     * 构建目录文件
     */
    private String buildCatalogFile(ExportContext ctx) {
        // The catalog takes its file name from ctx.getCatelogFile and lists each SQL file with its
        // route key, in the order the streams were appended.
        CatalogFileStream catalogFileStream = new CatalogFileStream(ctx);
        for (Tuple<String, String> tuple : sqlFiles) {
            catalogFileStream.addKSqlScript(tuple.item1, tuple.item2);
        }
        return tempFileCache.saveAsUrl(getFilePath(ctx.getCatelogFile()), catalogFileStream, SAVE_TIMEOUT);
    }
}
