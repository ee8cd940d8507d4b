/*
 * Holds one built file for transfer: its name, identifier, build path, domain, app, version, and
 * its built content as a LocaleString keyed by language. It is Serializable with a fixed
 * serialVersionUID of 1. Apart from the constructors it is plain fields with getters and setters.
 */
package kd.ai.gai.plugin.i18n.objects;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.custom.annotation.ApiParam;

public class BuildData implements Serializable {
    private static final long serialVersionUID = 1L;
    @ApiParam("构建后文件名称")
    private String filename;
    @ApiParam("文件唯一标识")
    private String unique;
    @ApiParam("构建路径")
    private String buildpath;
    @ApiParam("文件所属领域")
    private String domain;
    @ApiParam("文件所属应用")
    private String appId;
    @ApiParam("文件版本信息")
    private String version;
    /**
     * One value per language under a single LocaleString, so one BuildData carries every language
     * of the file's content.
     */
    @ApiParam("构建后文件内容")
    private LocaleString contents;
    /**
     * Set only through setRouteKey, because neither constructor assigns it, so it stays null
     * unless set afterwards.
     */
    @ApiParam("数据库路由标记")
    private String routeKey;

    /**
     * Leaves every field null; the fields are then filled through the setters.
     */
    public BuildData() {
    }

    /**
     * Assigns every field except routeKey, which must be set separately.
     */
    public BuildData(String filename, String unique, String buildpath, String domain, String appId, String version, LocaleString contents) {
        this.filename = filename;
        this.unique = unique;
        this.buildpath = buildpath;
        this.domain = domain;
        this.appId = appId;
        this.version = version;
        this.contents = contents;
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

    public String getBuildpath() {
        return buildpath;
    }

    public void setBuildpath(String buildpath) {
        this.buildpath = buildpath;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRouteKey() {
        return this.routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public LocaleString getContents() {
        return contents;
    }

    public void setContents(LocaleString contents) {
        this.contents = contents;
    }
}
