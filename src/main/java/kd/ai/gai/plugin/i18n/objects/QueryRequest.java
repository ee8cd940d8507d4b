/*
 * Carries a query for one app's entries in the requested languages. EncoderUtils decodes appId in
 * place, while tlangs arrives as plain text.
 */
package kd.ai.gai.plugin.i18n.objects;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class QueryRequest {
    @ApiParam("应用标识")
    private String appId;
    @ApiParam("查询语种类型")
    private String tlangs;

    /**
     * Stores both values as given, with no decoding or checks, so both must already be plain text.
     */
    public static QueryRequest of(String appId, String tlangs) {
        QueryRequest request = new QueryRequest();
        request.appId = appId;
        request.tlangs = tlangs;
        return request;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTlangs() {
        return tlangs;
    }

    public void setTlangs(String tlangs) {
        this.tlangs = tlangs;
    }
}
