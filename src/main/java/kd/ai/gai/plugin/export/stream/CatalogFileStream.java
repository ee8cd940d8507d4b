/*
 * Collects pairs of route key and KSQL file, then renders them as one XML DataModel catalog that
 * the base stream's buffered read hands out. Scripts must be added before reading starts. The
 * first readBlock emits every collected entry and empties the list, so hasNext is false
 * afterwards.
 */
package kd.ai.gai.plugin.export.stream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.plugin.export.ksqlbuilder.ExportContext;
import kd.bos.dataentity.Tuple;

/**
 * catalog文件
 */
public class CatalogFileStream extends ExportFileStream{

    private final List<Tuple<String,String>> files = new ArrayList<>();
    private final ExportContext ctx;
    public CatalogFileStream(ExportContext ctx){
        this.ctx = ctx;
    }

    public void addKSqlScript(String routeKey,String ksqlFile){
        files.add(new Tuple<>(routeKey,ksqlFile));
    }

    @Override
    public String getFileName() {
        return ctx.getCatelogFile();
    }

    @Override
    public boolean hasNext() {
        return files.size() > 0;
    }

    @Override
    public byte[] readBlock() {
        return build().toString().getBytes(StandardCharsets.UTF_8);
    }

    private StringBuilder build(){
        StringBuilder sb = new StringBuilder();
        sb.append("<DataModel dympath=\"metadata\" xmlpath=\"").append(ctx.getXmlPath()).append("\">").append(System.lineSeparator());
        for(Tuple<String,String> file : files){
            // Each entry becomes one SqlScript element: its dbkey attribute holds the route key
            // and its body holds the file name.
            sb.append("<SqlScript Type=\"KSQL\" Separator=\";\" dbkey=\"")
                    .append(file.item1).append("\">").append(file.item2).append("</SqlScript>").append(System.lineSeparator());
        }
        sb.append("</DataModel>").append(System.lineSeparator());
        // Clearing the list here is what ends the stream; without it, hasNext would stay true and
        // read would repeat the same catalog forever.
        files.clear();
        return sb;
    }
}
