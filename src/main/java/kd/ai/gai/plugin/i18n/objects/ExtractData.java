/*
 * Describes the extracted entries of one file: its name, identifier, version and a list of maps
 * from entry key to LocaleString. The of method builds the common single-map case from just an
 * identifier.
 */
package kd.ai.gai.plugin.i18n.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.custom.annotation.ApiParam;

public class ExtractData implements Serializable {
    private static final long serialVersionUID = 1L;
    @ApiParam("文件名称")
    private String filename;
    @ApiParam("文件唯一标识")
    private String unique;
    @ApiParam("文件版本信息")
    private String version;
    @ApiParam("抽取的词条数据列表")
    private List<Map<String, LocaleString>> localeData;

    public ExtractData() {
    }

    /**
     * The version is fixed to "8.0" here whatever the caller holds, and only setVersion changes
     * it; the no-arg constructor leaves it null.
     */
    public ExtractData(String filename, String unique, List<Map<String, LocaleString>> localeData) {
        this.filename = filename;
        this.unique = unique;
        this.version = "8.0";
        this.localeData = localeData;
    }

    /**
     * The filename is derived from the identifier, so unique "abc" gives "abc.json", and the map
     * is wrapped in a one-element list that stays modifiable.
     */
    public static ExtractData of(String unique, Map<String, LocaleString> entries) {
        List<Map<String, LocaleString>> localeData = new ArrayList<>(1);
        localeData.add(entries);
        return new ExtractData(unique + ".json", unique, localeData);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getUnique() {
        return unique;
    }

    public void setUnique(String unique) {
        this.unique = unique;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Map<String, LocaleString>> getLocaleData() {
        return localeData;
    }

    public void setLocaleData(List<Map<String, LocaleString>> localeData) {
        this.localeData = localeData;
    }
}
