/*
 * Drives a tree list of process templates. It installs its own data provider, which gives every
 * preset template a fixed creator name and picture, generates missing avatars and saves them, and
 * gives rows with no group a placeholder group numbered "none". The "use template" toolbar item
 * copies the single selected template into a new process record with a fresh id and the current
 * user, org and time. It saves that record through the gai_process operation and opens it for
 * editing in a new tab. Tree refresh orders by modifytime, and on the overseas product preset rows
 * are hidden unless a configuration value allows them.
 */
package kd.ai.gai.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.agent.tool.model.ImageParam;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.OperationResultUtil;
import kd.ai.gai.plugin.utils.VersionCompatibilityUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 流程模板元数据列表插件
 */
public class GaiProcessTemplateListPlugin extends AbstractTreeListPlugin {

    private static final Log logger = LogFactory.getLog(GaiProcessTemplateListPlugin.class);

    public static final String KEY_ID = "ID";
    /**
     * Path appended to GaiUtils.getHost() to form the creator picture URL of preset templates.
     */
    public static final String KINGDEE_AVATAR = "/kingdee/gai/images/pc/tool/gai_tool_kingdee_square.png";

    public static final String USE_TEMPLATE = "usetemplate";

    /**
     * Label keys whose clicks are registered in registerListener and handled in click.
     */
    private static final String CONTROL_DISABLE = "lbl_dd_disable";
    private static final String CONTROL_DELETE = "lbl_dd_delete";
    private static final String CONTROL_ENABLE = "labelap2";
    private static final String BILL_LIST = "billlistap";


    private static final String CREATOR_ID = "creator_id";
    private static final String MODIFIER_ID = "modifier_id";
    private static final String CREATEORG_ID = "createorg_id";
    private static final String ORG_ID = "org_id";
    private static final String USEORG_ID = "useorg_id";


    private void addClickListener(String controlKey) {
        Label label = this.getView().getControl(controlKey);
        label.addClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListener(CONTROL_DISABLE);
        addClickListener(CONTROL_DELETE);
        addClickListener(CONTROL_ENABLE);
    }

    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the disable and enable labels clear the list's selection after a click.
        if (StringUtils.equalsIgnoreCase(key, CONTROL_DISABLE) ||
                StringUtils.equalsIgnoreCase(key, CONTROL_ENABLE)) {
            BillList list = this.getControl(BILL_LIST);
            list.selectRows(new int[0]);
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeListModel treeListModel = (TreeListModel) getTreeModel();
        // Puts "order" = "modifytime" into the tree model's query parameters after the base
        // refresh has run.
        treeListModel.getQueryParas().put("order", "modifytime");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (USE_TEMPLATE.equals(evt.getItemKey())) {
            handleUseTemplate();
        }
    }

    private void handleUseTemplate() {
        // Requires exactly one selected row: more than one or none shows a tip and stops. After
        // the copy, the selection is cleared.
        BillList list = this.getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows.size() > 1) {
            this.showTip(ResManager.loadKDString("请勾选单条数据。", "GaiProcessTemplateListPlugin_15173768", "ai-gai-plugin"),
                    "GaiProcessTemplateListPlugin_1");
            return;
        }
        if (selectedRows.size() == 0) {
            this.showTip(ResManager.loadKDString("请选择要执行的数据。", "GaiProcessTemplateListPlugin_15173769", "ai-gai-plugin"),
                    "GaiProcessTemplateListPlugin_2");
            return;
        }
        Object pkId = selectedRows.get(0).getPrimaryKeyValue();
        createProcessFromTemplate(pkId);
        list.selectRows(new int[0]);
    }

    private void showTip(String msg, String key) {
        // The message is already localized by the caller and is passed through loadKDString again
        // with the given key.
        this.getView().showTipNotification(ResManager.loadKDString(msg, key, "ai-gai-plugin"));
    }

    /**
     * Post-processes each page the list loads before it is shown, and persists any avatars
     * generated along the way.
     */
    public static class BillListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            Map<Object, String> mapAvatar = new HashMap<>();

            String kingdee_name = ResManager.loadKDString("金蝶官方", "GaiProcessTemplateListPlugin_0", "ai-gai-plugin");

            rows.forEach(dynamicObject -> {
                boolean ispreset = dynamicObject.getBoolean("ispreset");
                if (ispreset) {
                    String url = GaiUtils.getHost() + KINGDEE_AVATAR;
                    DynamicObject creator = dynamicObject.getDynamicObject("creator");
                    if (creator != null) {
                        // The creator name and picture are set on a clone that then replaces the
                        // row's creator, rather than on the loaded creator object itself.
                        CloneUtils cloneUtils = new CloneUtils(false, true);
                        DynamicObject newCreator = (DynamicObject) cloneUtils.clone(creator);
                        newCreator.set("picturefield", url);
                        newCreator.set("name", kingdee_name);
                        dynamicObject.set("creator", newCreator);
                    } else {
                        // With no creator, the current user (loaded with its picture field) is
                        // cloned as the base for the display creator.
                        DynamicObject currentUser = UserServiceHelper.getCurrentUser("picturefield");
                        CloneUtils cloneUtils = new CloneUtils(false, true);
                        DynamicObject newCreator = (DynamicObject) cloneUtils.clone(currentUser);
                        newCreator.set("picturefield", url);
                        newCreator.set("name", kingdee_name);
                        dynamicObject.set("creator", newCreator);
                    }
                    String avatar = dynamicObject.getString("avatar");
                    // Avatars are generated from the template name only when blank. Each success
                    // is stored on the row and recorded by primary key so it can be saved below.
                    if(StringUtils.isBlank(avatar)) { // 只处理数据库存图片路径为空的情况
                        String name = dynamicObject.getString("name");
                        Optional<String> images = ImageParam.createImages(name, "processtemplate");
                        images.ifPresent(imagePath -> {
                            dynamicObject.set("avatar", imagePath);
                            Object pkId = dynamicObject.getPkValue();
                            mapAvatar.put(pkId, imagePath);
                        });
                    }
                }
                DynamicObject group = dynamicObject.getDynamicObject("group");
                // 未设置分组时使用编码为 none 的占位分组
                if (group == null) {
                    group = BusinessDataServiceHelper.newDynamicObject("gai_process_tpl_group");
                    group.set("number","none");
                }
                // The group is always written back, either the existing one or the placeholder.
                dynamicObject.set("group", group);
            });

            // Loads the templates whose avatars were generated, sets the same paths and saves
            // them, so later loads find a non-blank avatar and skip generation.
            if (mapAvatar.size() > 0) {
                DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROCESS_TEMPLATE.getId()).getDynamicObjectType();
                Object[] pkValueArray = mapAvatar.keySet().toArray();
                DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(pkValueArray, dynamicObjectType);
                for (DynamicObject dynamicObjectForUpdate : dynamicObjectArray) {
                    String avatarImagePath = mapAvatar.get(dynamicObjectForUpdate.getPkValue());
                    dynamicObjectForUpdate.set("avatar", avatarImagePath);
                }
                SaveServiceHelper.save(dynamicObjectArray);
            }
            return rows;
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Installs the provider above, so every page load goes through its getData.
        args.setListDataProvider(new BillListDataProvider());
    }

    /**
     * Copies the template's name, flow, descriptions and upload settings into a new process, then
     * assigns new identity, ownership and status fields.
     */
    private void createProcessFromTemplate(Object id) {

        String processFormId = GaiFormIdEnum.GAI_PROCESS.getId();
        String templateFormId = GaiFormIdEnum.GAI_PROCESS_TEMPLATE.getId();
        QFilter idFilter = new QFilter(KEY_ID, "=", id);

        DynamicObject templateDO = BusinessDataServiceHelper.loadSingle(templateFormId, new QFilter[]{idFilter});
        DynamicObject processDO = BusinessDataServiceHelper.newDynamicObject(processFormId);

        RequestContext rc = RequestContext.get();
        long currUserId = rc.getCurrUserId();
        long currOrgId = rc.getOrgId();
        Date currDate = KDDateUtils.now();
        // Only id, name and number of the current org are loaded, and that object fills all three
        // org fields.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(currOrgId, "bos_org", String.format("%s,%s,%s", "id", "name", "number"));

        //复制模板中的数据
        processDO.set("name", templateDO.get("name"));
        processDO.set("flow", templateDO.get("flow"));
        processDO.set("desc", templateDO.get("desc"));
        processDO.set("servicedesc", templateDO.get("servicedesc"));
        processDO.set("isupload", templateDO.get("isupload"));
        processDO.set("maxuploadnums", templateDO.get("maxuploadnums"));
        processDO.set("filetypes", templateDO.get("filetypes"));
        processDO.set("status", "A");

        // The id is generated up front because the same value goes into the record, the id
        // embedded in the flow, and the show parameter that opens the new record.
        long genId = ID.genLongId();
        // 直接写入新生成的 id 值
        processDO.set("id", genId);
        // The number is cleared rather than copied from the template.
        processDO.set("number", null);

        processDO.set("creator", currUserId);
        processDO.set("modifier", currUserId);

        processDO.set("createtime", currDate);
        processDO.set("modifytime", currDate);

        processDO.set("org", org);
        processDO.set("createorg", org);
        processDO.set("useorg", org);
        processDO.set("enable", EnableEnum.YES.getKeyStr());
        processDO.set("ispreset", EnableEnum.NO.getKeyStr());

        try {
            // The flow is stored as a Base64 string; it is decoded, given the new id and
            // re-encoded. On failure the error is logged and the template's flow is saved
            // unchanged.
            Object flowObj = processDO.get("flow");
            if(flowObj != null) {
                Flow flow = JsonUtil.fromBase64String(flowObj.toString());
                flow.setId(genId);
                processDO.set("flow", JsonUtil.toBase64String(flow));
            }
        } catch(Exception e) {
            logger.error("cannot modify flow id", e);
        }

        OperationResult opResult = SaveServiceHelper.saveOperate("gai_process", new DynamicObject[]{processDO}, OperateOption.create());
        // When the save fails, the operation's messages are shown and no form opens.
        if (!opResult.isSuccess()) {
            this.getView().showErrorNotification(OperationResultUtil.getOperationResultMessage(opResult));
            return;
        }

        // Opens the saved record in edit status in a new main tab page.
        BillShowParameter showParam = new BillShowParameter();
        showParam.setPkId(genId);
        showParam.setFormId(processFormId);
        showParam.setStatus(OperationStatus.EDIT);

        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        showParam.setOpenStyle(openStyle);
        this.getView().showForm(showParam);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Passes the page data to PictureAvatarService for the gai_process_template entity and its
        // avatar field before the page is packaged.
        PictureAvatarService.updatePictureFromPictureLib(e.getPageData(), "gai_process_template", "gai_process_template", "avatar");
    }

    public void setFilter(SetFilterEvent e) {
        // Only on the overseas product, and only when the configuration value is not YES (case
        // ignored), is a filter added that keeps non-preset templates.
        if (VersionCompatibilityUtils.isOverSeaProduct()) {
            String allow = GaiParamConfigService.getConfigValue(ParamConfigEnum.OVER_SEA_PRODUCT_ALLOW_VIEW_PRESET_DATA.getId());
            if (!StringUtils.equalsIgnoreCase(allow, EnableEnum.YES.getKeyStr())) {
                QFilter filter = new QFilter("ispreset", "=", false);
                e.getQFilters().add(filter);
            }
        }
    }
}
