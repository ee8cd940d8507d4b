/*
 * Builds the export streams. Iterators yield one array of streams per target or form, and single
 * streams cover table schemas and a per-group column listing. SQL iterators hand each target to
 * TargetBuilder. Metadata iterators fetch deploy files and keep only .dym and .zh_CN.dymx files,
 * placed under a metadata/ prefix. The knowledge-base variants first expand each form number into
 * three related aikm_ forms. Streams for a target or form are only built when next is called, so
 * database and metadata access happens during iteration, not when the iterator is created.
 */
package kd.ai.gai.plugin.export.stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.plugin.export.ksqlbuilder.ExportContext;
import kd.ai.gai.plugin.export.ksqlbuilder.KSqlTableBuilder;
import kd.ai.gai.plugin.export.ksqlbuilder.TargetBuilder;
import kd.ai.gai.plugin.export.objects.ExportMode;
import kd.ai.gai.plugin.export.objects.ExportTarget;
import kd.ai.gai.plugin.export.utils.DBUtils;
import kd.ai.gai.plugin.export.utils.EntityUtils;
import kd.ai.gai.plugin.export.utils.MetaUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * 构造流
 */
public class ExportFileStreamBuilder {

    /**
     * 获取ksql脚本生成流
     */
    public static Iterator<ExportFileStream[]> buildSql(ExportContext ctx,Collection<ExportTarget> targets){
        
        return new ExportSqlFileIterator(ctx,targets);
    }

    public static Iterator<ExportFileStream[]> buildKBMeta(ExportContext ctx,String[] kbFormNumbers){
        // Example: {"faq"} expands to {"aikm_faq","aikm_faq_group","aikm_faq_qa"} before the
        // metadata files are listed.
        String[] formNumbers = getRelatedFormNumbers(kbFormNumbers);
        return new ExportDymFileIterator(ctx,formNumbers);
    }

    public static Iterator<ExportFileStream[]> buildMeta(ExportContext ctx,String[] formNumbers){
        return new ExportDymFileIterator(ctx,formNumbers);
    }

    /**
     *  获取表结构文件流
     */
    public static ExportFileStream buildSchema(ExportContext ctx,String[] entityNumbers){
        String fileName = ctx.getSchemaFile();
        StringBuilder sb = new StringBuilder();
        // Forms are resolved to ids first. A form without entity metadata aborts the whole schema
        // with an exception instead of producing a partial file.
        for(String formId: EntityUtils.getIdByFormNumbers(entityNumbers)) {
            EntityMetadata metadata  = MetaUtils.getEntityMeta(formId);
            if(metadata == null){
                throw new IllegalArgumentException("entity metadata is null");
            }
            sb.append(KSqlTableBuilder.genCreateTable(metadata));
        }

        // Every create-table statement is tagged with the database route of the app named by the
        // context, not with a route for each entity.
        String dbRouteKey = AppMetadataCache.getAppInfo(ctx.getAppName()).getDbRoute();
        return new SQLFileSteam(fileName,sb.toString(),dbRouteKey);
    }

    public static ExportFileStream buildGroupInfo(ExportContext ctx,Collection<ExportTarget> targets){
        String fileName = "group_table_fields.txt";
        StringBuilder sb = new StringBuilder();
        // Targets are bucketed by their group name cut at the first underscore. Because a HashMap
        // is used, the order of groups in the output is unspecified.
        Map<String,List<ExportTarget>> map = new HashMap<>();
        for(ExportTarget target : targets){
            String groupName = getReallyGroupName(target.getGroup());
            map.computeIfAbsent(groupName,k -> new ArrayList<>());
            map.get(groupName).add(target);
        }
        for(Map.Entry<String,List<ExportTarget>> entry : map.entrySet()){
            String group = entry.getKey();
            List<ExportTarget> targetList = entry.getValue();
            // Each group writes a header line "group:count", where count is the number of targets,
            // not tables. It is followed by one "table:col1,col2" line per table. An ENTITY target
            // contributes one line for each table that MetaUtils.getAllTables returns.
            sb.append(group).append(":").append(targetList.size()).append(System.lineSeparator());

            for(ExportTarget target: targetList){
                if(target.getExportMode() == ExportMode.TABLE){
                    sb.append(target.getTargetName()).append(":");
                    sb.append(getTableColumns(target.getRouteKey(),target.getTargetName()));
                    sb.append(System.lineSeparator());
                }else if(target.getExportMode() == ExportMode.ENTITY){
                    Set<String> tables = MetaUtils.getAllTables(target.getTargetName());
                    for(String table : tables){
                        sb.append(table).append(":");
                        sb.append(getTableColumns(target.getRouteKey(),table));
                        sb.append(System.lineSeparator());
                    }
                }else{
                    throw new IllegalArgumentException("export mode is not support");
                }
            }
        }
        return new TextFileSteam(fileName,sb.toString());
    }

    private static String getReallyGroupName(String group){
        // Example: "sales_q1_x" becomes "sales"; a name without an underscore is returned
        // unchanged.
        if(group.contains("_")){
            return group.substring(0,group.indexOf("_"));
        }
        return group;
    }

    private static String getTableColumns(String dbRouteKey,String tablename){
        List<Column> columns = DBUtils.queryColumns(dbRouteKey,tablename);
        // Column names are joined with commas in the order the database metadata returns them; a
        // table with no columns yields an empty string.
        return columns.stream().map(Column::getColumnName).collect(Collectors.joining(","));
    }

    public static ExportFileStream buildKBSchema(ExportContext ctx,String[] entityNumbers){
        return  buildSchema(ctx,getRelatedFormNumbers(entityNumbers));
    }

    /**
     * 获取问答类的关联表
     */
    private static String[] getRelatedFormNumbers(String[] entityNumbers){
        // The capacity matches the three related forms that each input expands into.
        List<String> ret = new ArrayList<>(entityNumbers.length * 3);
        for(String number :entityNumbers){
            ret.addAll(Arrays.asList(getRelatedFormNumbers(number)));
        }
        return ret.toArray(new String[0]);
    }

    /**
     * 获取问答类的关联表
     */
    private static String[] getRelatedFormNumbers(String kbFormNumber){
        String number="aikm_"+kbFormNumber;
        return new String[]{number,number+"_group",number+"_qa"};
    }

    /**
     * 生成ksql脚本
     */
    public static class ExportSqlFileIterator implements Iterator<ExportFileStream[]> {

        private final ExportContext ctx;
        private final List<ExportTarget> targets;
        public ExportSqlFileIterator(ExportContext ctx, Collection<ExportTarget> targets){
            this.ctx = ctx;
            // The targets are copied into a new list, so later changes to the caller's collection
            // do not change what is iterated.
            this.targets = new ArrayList<>(targets);
        }

        /**
         * Index of the next target. It advances only after the builder returns, so an exception
         * leaves it on the same target and a retry rebuilds that target.
         */
        private int pos = 0;
        @Override
        public boolean hasNext() {
            return pos < targets.size();
        }

        @Override
        public ExportFileStream[] next() {
            if(pos < targets.size()){
                TargetBuilder  builder = TargetBuilder.create(ctx,targets.get(pos));
                ExportFileStream[] streams = builder.getExportKSqlFileStream().toArray(new ExportFileStream[0]);
                pos++;
                return streams;
            }
            // After the last target, next returns an empty array instead of throwing
            // NoSuchElementException.
            return new ExportFileStream[]{};
        }
    }

    /**
     * 生成metadata文件目录
     */
    public static class ExportDymFileIterator implements Iterator<ExportFileStream[]> {

        private final ExportContext ctx;
        private final String[] numbers;
        public ExportDymFileIterator(ExportContext ctx, String[] formNumbers){
            this.ctx = ctx;
            // The array itself is kept, not copied, so changes the caller makes to it show up in
            // later calls to next.
            numbers = formNumbers;
        }

        private int pos = 0;
        @Override
        public boolean hasNext() {
            return pos < numbers.length;
        }

        @Override
        public ExportFileStream[] next() {
            // pos is incremented before the lookup, so numbers[pos - 1] is the current form. A
            // form whose metadata lookup throws has therefore already been skipped.
            if(pos++ < numbers.length){
                return getMetaFiles(numbers[pos - 1]);
            }
            return new ExportFileStream[]{};
        }

        private ExportFileStream[] getMetaFiles(String number){
            List<ExportFileStream> streams = new ArrayList<>();
            List<DeployFile> files = MetaUtils.getFormMetadata(number);
            for(DeployFile file : files){
                String fileName = file.getFileName();
                String content = file.getFileContent();
                // Only .dym files and their zh_CN .dymx companions are exported; every other
                // deploy file is dropped.
                if(fileName.endsWith(".dym") || fileName.endsWith(".zh_CN.dymx")){ //dym,dymx
                    streams.add(new TextFileSteam(getFileName(fileName),content));
                }
            }
            return streams.toArray(new ExportFileStream[0]);
        }

        private String getFileName(String fileName){
            // Places each file in the "metadata" folder, the same folder the catalog's dympath
            // attribute names.
            return "metadata" + "/" + fileName;
        }
    }
}
