/*
 * Immutable value holding one document for KeywordService.batchAddData, which stores field key,
 * field name and content under the data id as document key.
 */
package kd.ai.gai.core.search.index.param.keyword;

/**
 * 一条关键字数据：数据 id、字段、字段名称与内容。
 */
public class KeywordData {
    private final long id;
    private final String fieldKey;
    private final String fieldName;
    private final String content;

    public KeywordData(long id, String fieldKey, String fieldName, String content) {
        this.id = id;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getContent() {
        return content;
    }
}
