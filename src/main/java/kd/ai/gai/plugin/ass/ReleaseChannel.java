/*
 * Fills the release channel card entry with one row per channel and generates codes for new
 * assistants, working only through the model and view given to its constructor.
 */
package kd.ai.gai.plugin.ass;

import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 助手的发布渠道：H5（第 1 张卡片，类型 C）和自定义（类型 B）。
 */
public class ReleaseChannel {
    private static final String ENTRYENTITY = "entryentity";

    private final IDataModel model;
    private final IFormView view;

    public ReleaseChannel(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    /**
     * 发布渠道的卡片：每个渠道一行。
     */
    public void createCardEntry() {
        String[] channels = {"H5", ResManager.loadKDString("自定义", "GaiAssBillListPlugin_3", "ai-gai-plugin")};
        // Clearing the rows first makes the method repeatable: calling it twice still gives two
        // rows, with H5 at index 0 and the localized custom name at index 1.
        model.deleteEntryData(ENTRYENTITY);
        model.batchCreateNewEntryRow(ENTRYENTITY, channels.length);
        for (int i = 0; i < channels.length; i++) {
            model.setValue("channelname", channels[i], i);
        }
        view.updateView(ENTRYENTITY);
    }

    /**
     * 新助手的编码。
     */
    public static String createNumber() {
        // Every code starts with "ass_", followed by the result of StrUtils.generateShortUUID(12).
        return "ass_" + StrUtils.generateShortUUID(12);
    }
}
