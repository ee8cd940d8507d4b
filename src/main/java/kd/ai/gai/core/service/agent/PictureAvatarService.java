/*
 * Reads agent avatar pictures: a preset picture chosen by agent name, and pictures stored in
 * gai_picturelib that replace a field of listed rows matched by primary key.
 */
package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.agent.AgentPictureEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 图片库（gai_picturelib，按数据 id 存图片）
 */
public class PictureAvatarService {

    /**
     * 预置头像上传到图片服务器，返回其地址；预置头像是平台的静态资源，图片服务器按同一路径提供
     */
    public static String uploadPresetPicture2ImageServer(String picture) {
        return picture;
    }

    /**
     * 智能体的预置头像：名称是头像编号（a01..a10）时取该头像，否则（包括 null）取默认头像
     */
    public static String getPictureByAgentName(String agentName) {
        return uploadPresetPicture2ImageServer(AgentPictureEnum.fromId(agentName).getPicture());
    }

    /**
     * 图片库中有的数据，用库中的图片替换列表行的图片字段
     */
    public static void updatePictureFromPictureLib(DynamicObjectCollection rows, String entity, String formId, String field) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        // An empty list returns before querying, so an empty in-filter is never sent.
        if (ids.isEmpty()) {
            return;
        }
        // Each picture is matched to rows by comparing the string forms of the row key and srcid.
        // If several pictures share a srcid, the last one read wins.
        for (DynamicObject picture : QueryServiceHelper.query("gai_picturelib", "srcid,picture", new QFilter[] {new QFilter("srcid", "in", ids)})) {
            for (DynamicObject row : rows) {
                if (String.valueOf(row.getPkValue()).equals(picture.getString("srcid"))) {
                    row.set(field, picture.getString("picture"));
                }
            }
        }
    }
}
