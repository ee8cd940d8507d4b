/*
 * Request body for a build call, bound through the @ApiModel and @ApiParam annotations and read
 * back with plain getters and setters. The class only carries the three strings and does no
 * decoding itself.
 */
package kd.ai.gai.plugin.i18n.objects;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 构建请求参数：filename、unique 经 gzip 编码，tlangs 为明文语种。
 */
@ApiModel
public class BuildRequest {
    @ApiParam("文件名称")
    private String filename;
    @ApiParam("文件唯一标识")
    private String unique;
    @ApiParam("构建语言种类")
    private String tlangs;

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

    public String getTlangs() {
        return tlangs;
    }

    public void setTlangs(String tlangs) {
        this.tlangs = tlangs;
    }
}
