/*
 * Loads assistant config rows by id through BusinessDataServiceHelper and copies selected fields
 * into an Assistant. getDefault fills only id, number and name, while getOne also copies picture,
 * introduce and opening speech. A missing row gives null in both.
 */
package kd.ai.gai.core.service;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 助手（gai_gpt_assistant_config）。
 */
public class AssistantService {
    /** 默认助手的 id。 */
    public static final long DEFAULT_ASSISTANT_ID = 10000L;

    /**
     * 默认助手；没有时为 null。
     */
    public static Assistant getDefault() {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(DEFAULT_ASSISTANT_ID, "gai_gpt_assistant_config");
        if (row == null) {
            return null;
        }
        Assistant assistant = new Assistant();
        assistant.setId(DEFAULT_ASSISTANT_ID);
        assistant.setNumber(row.getString("number"));
        // The localized name may be absent, so it is checked for null before its locale value is
        // read.
        assistant.setName(row.getLocaleString("name") == null ? null : row.getLocaleString("name").getLocaleValue());
        return assistant;
    }

    /**
     * 一个助手；没有时为 null。
     */
    public static Assistant getOne(long assistantId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(assistantId, "gai_gpt_assistant_config");
        if (row == null) {
            return null;
        }
        Assistant assistant = new Assistant();
        // The id passed in is stored rather than read from the row, since loadSingle found the row
        // by that id.
        assistant.setId(assistantId);
        assistant.setNumber(row.getString("number"));
        assistant.setName(row.getLocaleString("name") == null ? null : row.getLocaleString("name").getLocaleValue());
        assistant.setPicture(row.getString("picture"));
        assistant.setIntroduce(row.getString("introduce"));
        assistant.setOpeningSpeech(row.getString("openingspeech"));
        return assistant;
    }
}
