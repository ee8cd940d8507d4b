/*
 * Carries a node's pending configuration as strings: a data entity serialized with
 * DataEntitySerializer, turned into UTF-8 bytes and then Base64, together with the config page id
 * and the page's own data. The static toBase64 and the private fromBase64 are inverses of each
 * other. The string setters store their values as given.
 */
package kd.ai.gai.plugin.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;

/**
 * 一个节点未写入流程的配置数据：配置页的数据实体（序列化后的 Base64），配置页的页面 id，
 * 以及配置页自己的数据（如代码文本，或序列化后 Base64 的数据实体）。
 */
public class NodeConfigData {
    private int nodeId;
    private String configViewPageId;
    private String dataEntity;
    private String data;

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getConfigViewPageId() {
        return configViewPageId;
    }

    public void setConfigViewPageId(String configViewPageId) {
        this.configViewPageId = configViewPageId;
    }

    public String getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(String dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void setDataEntityToBase64(DynamicObject entity) {
        this.dataEntity = toBase64(entity);
    }

    public DynamicObject deSerializeDataEntity() {
        return fromBase64(dataEntity);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * 配置页的数据是序列化的数据实体时为该实体，否则为 null。
     */
    public Object deSerializeData() {
        // Any runtime failure, such as data that is plain code text and not Base64, gives null
        // instead of an exception.
        try {
            return fromBase64(data);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toBase64(DynamicObject entity) {
        return Base64.getEncoder().encodeToString(DataEntitySerializer.serializerToString(entity).getBytes(StandardCharsets.UTF_8));
    }

    private static DynamicObject fromBase64(String base64) {
        // Null or empty input gives null without reaching the decoder.
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        // Unlike deSerializeData, failures here propagate to whoever calls deSerializeDataEntity.
        return DataEntitySerializer.deSerializerFromString(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
    }
}
