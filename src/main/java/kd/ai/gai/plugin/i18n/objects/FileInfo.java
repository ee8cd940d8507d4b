/*
 * Builds and parses the key that names a translation file. of() joins the resource type value and
 * the id with '_' and adds ".json" to form the file name. parseUnique splits such a key back into
 * type and id. No setters exist, so the fields are set only by of().
 */
package kd.ai.gai.plugin.i18n.objects;

import java.io.Serializable;

import kd.bos.dataentity.Tuple;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 待翻译的文件：一种资源的一条数据。唯一标识为 "资源类型_主键"，例如 "tf_1001"。
 */
@ApiModel
public class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    @ApiParam("文件名称")
    private String filename;
    @ApiParam("文件唯一标识")
    private String unique;

    public static FileInfo of(MLResourceType resourceType, long id) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.unique = resourceType.getValue() + "_" + id;
        fileInfo.filename = fileInfo.unique + ".json";
        return fileInfo;
    }

    /**
     * 拆分唯一标识："tf_1001" 得到 (TASKFLOW, 1001)。
     */
    public static Tuple<MLResourceType, Long> parseUnique(String unique) {
        // The key is split at the first '_'. A key with no '_' makes substring(0, -1) throw, and a
        // non-numeric id part makes Long.valueOf throw NumberFormatException.
        int split = unique.indexOf('_');
        return new Tuple<>(MLResourceType.of(unique.substring(0, split)), Long.valueOf(unique.substring(split + 1)));
    }

    public String getFilename() {
        return filename;
    }

    public String getUnique() {
        return unique;
    }
}
