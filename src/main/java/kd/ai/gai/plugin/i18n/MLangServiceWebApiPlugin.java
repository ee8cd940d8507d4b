/*
 * Exposes four POST operations for moving translation entries in and out: query lists records that
 * have entries, extract pulls a record's entries and stores them, apply stores supplied
 * translations, and build returns preinsert SQL for a record. Each handler first decodes the
 * request in place with EncoderUtils, validates the required fields, and encodes the payload it
 * returns. A record is named by a unique string that FileInfo turns into a resource type and a
 * primary key, and the registry picks the query service for that type.
 */
package kd.ai.gai.plugin.i18n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.plugin.i18n.objects.ApiResponse;
import kd.ai.gai.plugin.i18n.objects.ApplyRequest;
import kd.ai.gai.plugin.i18n.objects.BuildData;
import kd.ai.gai.plugin.i18n.objects.BuildRequest;
import kd.ai.gai.plugin.i18n.objects.EncoderUtils;
import kd.ai.gai.plugin.i18n.objects.ExtractData;
import kd.ai.gai.plugin.i18n.objects.ExtractRequest;
import kd.ai.gai.plugin.i18n.objects.FileInfo;
import kd.ai.gai.plugin.i18n.objects.MLResourceType;
import kd.ai.gai.plugin.i18n.objects.MLangEnum;
import kd.ai.gai.plugin.i18n.objects.QueryRequest;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "gai", desc = "GAI多语言服务")
@ApiMapping("/mlang")
public class MLangServiceWebApiPlugin {

    @ApiPostMapping(value = "query", desc = "文件查询接口")
    public CustomApiResult<String> query(@ApiRequestBody QueryRequest request) {

        // Decoding runs before validation so the checks see decoded values.
        EncoderUtils.decode(request);

        ValidateUtils.requireNonEmpty(request.getAppId(), "appId");
        ValidateUtils.requireNonEmpty(request.getTlangs(), "tlangs");

        List<FileInfo> ret = new ArrayList<>();

        // Only the gai app id yields files; any other app id gets a successful, empty list.
        if (Objects.equals(request.getAppId(), "gai")) {

            // Each registered resource type contributes one FileInfo per id its service reports
            // for the target language.
            for (MLResourceType resourceType : MLEntryQueryServiceRegistry.current().getResourceTypes()) {
                MLEntryQueryService svc = MLEntryQueryServiceRegistry.current().get(resourceType);
                long[] ids = svc.query(MLangEnum.of(request.getTlangs()));
                for (long id : ids) {
                    ret.add(FileInfo.of(resourceType, id));
                }
            }

        }
        return ApiResponse.success(EncoderUtils.encode(ret));
    }

    @ApiPostMapping(value = "extract", desc = "词条抽取接口")
    public CustomApiResult<String> extract(
            @ApiRequestBody(value = "抽取请求参数", required = true) ExtractRequest request
    ) {
        EncoderUtils.decode(request);

        ValidateUtils.requireNonEmpty(request.getTlangs(), "tlangs");
        ValidateUtils.requireNonEmpty(request.getUnique(), "unique");

        MLangEnum lang = MLangEnum.of(request.getTlangs());
        String unique = request.getUnique();
        // Splits the unique string into the resource type (item1) and primary key (item2) used
        // below.
        Tuple<MLResourceType, Long> tuple = FileInfo.parseUnique(unique);

        MLEntryQueryService svc = MLEntryQueryServiceRegistry.current().get(tuple.item1);
        Map<String, String> map = svc.extract(tuple.item2, lang);

        Map<String, LocaleString> localeStringMap = toLocaleStringMap(lang, map);

        List<Map<String, LocaleString>> localeEntries = new ArrayList<>(1);
        localeEntries.add(localeStringMap);

        // Saves the extracted text, tagged with the requested language, before replying, so the
        // reply and the stored rows carry the same map.
        new MLEntrySaveService().save(tuple.item1, tuple.item2, localeEntries);


        return ApiResponse.success(EncoderUtils.encode(ExtractData.of(unique, localeStringMap)));
    }

    /**
     * Wraps each extracted text in a LocaleString under the requested language code; e.g. with
     * lang en_US, key k and text Start, k maps to a LocaleString holding Start for en_US.
     */
    private Map<String, LocaleString> toLocaleStringMap(MLangEnum lang, Map<String, String> map) {
        Map<String, LocaleString> ret = new HashMap<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ret.put(entry.getKey(), new LocaleString(lang.getValue(), entry.getValue()));
        }
        return ret;
    }

    @ApiPostMapping(value = "apply", desc = "词条应用接口")
    public CustomApiResult<String> apply(@ApiRequestBody ApplyRequest request) {

        EncoderUtils.decode(request);

        ValidateUtils.requireNonEmpty(request.getUnique(), "unique");
        // Locale data may be an empty list; only null is rejected here.
        ValidateUtils.requireNonNull(request.getLocaleObjects(), "localeData");

        String unique = request.getUnique();
        Tuple<MLResourceType, Long> tuple = FileInfo.parseUnique(unique);
        new MLEntrySaveService().save(tuple.item1, tuple.item2, request.getLocaleObjects());

        return ApiResponse.success("finish apply translated entries");
    }

    @ApiPostMapping(value = "build", desc = "词条构建接口")
    public CustomApiResult<String> build(@ApiRequestBody BuildRequest request) {

        EncoderUtils.decode(request);

        ValidateUtils.requireNonEmpty(request.getUnique(), "unique");
        ValidateUtils.requireNonEmpty(request.getTlangs(), "tlangs");

        String unique = request.getUnique();
        Tuple<MLResourceType, Long> tuple = FileInfo.parseUnique(unique);

        BuildData buildData = new BuildData();

        buildData.setAppId("gai");
        buildData.setBuildpath("InitData");
        buildData.setUnique(unique);
        buildData.setDomain("ai");
        buildData.setRouteKey("aidb");
        // The file name embeds the unique string, so each record gets its own script file.
        buildData.setFilename("kd_8.0_gai_json_mlang_" + unique + ".sql");

        MLangEnum lang = MLangEnum.of(request.getTlangs());
        String content = new MLEntrySQLBuildService().build(tuple.item1, tuple.item2, lang);

        // The whole script is stored under the requested language code.
        buildData.setContents(new LocaleString(lang.getValue(),content));

        return ApiResponse.success(EncoderUtils.encode(buildData));
    }

    private BuildData createTestBuildData(){
        BuildData buildData = new BuildData();

        buildData.setAppId("gai");
        buildData.setFilename("gai_pre.sql");
        buildData.setUnique("tl_1001");
        buildData.setBuildpath("preinsdata");

        buildData.setContents(new LocaleString("en_US", "INSERT INTO t_gai_pre VALUES (1, 'abcd');"));
        return buildData;
    }

}
