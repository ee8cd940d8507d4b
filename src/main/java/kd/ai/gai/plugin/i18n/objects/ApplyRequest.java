/*
 * Carries an apply request: the file's identity, the target languages in tlangs and the encoded
 * entry text in localeData. EncoderUtils.decode turns localeData into a list of maps and passes it
 * to setLocaleObjects, which fills localeEntries; setLocaleData by itself never touches that list.
 */
package kd.ai.gai.plugin.i18n.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ApplyRequest {
    @ApiParam("文件名称")
    protected String filename;
    @ApiParam("文件唯一标识")
    protected String unique;
    @ApiParam("文件类型")
    protected String type;
    @ApiParam("扩展信息")
    protected Map<String, Object> ext;
    @ApiParam("应用语言种类")
    private String tlangs;
    @ApiParam("多语言词条数据")
    private String localeData;
    /**
     * Not exposed as an API parameter; it is filled only through setLocaleObjects and stays null
     * until a non-null list arrives.
     */
    private List<Map<String, LocaleString>> localeEntries;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getExt() {
        return ext;
    }

    public void setExt(Map<String, Object> ext) {
        this.ext = ext;
    }

    public String getTlangs() {
        return tlangs;
    }

    public void setTlangs(String tlangs) {
        this.tlangs = tlangs;
    }

    public String getLocaleData() {
        return localeData;
    }

    public void setLocaleData(String localeData) {
        this.localeData = localeData;
    }

    /**
     * Appends to any list already held instead of replacing it. A null argument (no localeData)
     * leaves the list as it is, and a non-Map element throws after the elements before it were
     * already added.
     */
    public void setLocaleObjects(List<Object> localeEntries) {
        if (localeEntries == null) {
            return;
        }
        if (this.localeEntries == null) {
            this.localeEntries = new ArrayList<>(localeEntries.size());
        }
        for (Object localeEntry : localeEntries) {
            // Only the element's type is checked, and its keys and values are stored unchecked, so
            // a value may be a plain map rather than a LocaleString.
            if (localeEntry instanceof Map) {
                this.localeEntries.add((Map) localeEntry);
            } else {
                throw new RuntimeException("localeEntry must be Map");
            }
        }
    }

    /**
     * Returns the held list itself, or null if nothing was set, so changes the caller makes show
     * up here.
     */
    public List<Map<String, LocaleString>> getLocaleObjects() {
        return this.localeEntries;
    }
}
