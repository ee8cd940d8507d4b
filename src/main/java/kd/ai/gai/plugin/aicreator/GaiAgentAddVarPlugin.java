/*
 * Edits an agent's variable list in an entry grid and returns it to the opening form as a JSON
 * array. afterCreateNewData rebuilds the rows from the "varList" JSON custom parameter. Changing a
 * row's type, or adding a row (which defaults to string), goes through checkVarType, which sets
 * that row's control type and locks or unlocks the value cells. The OK button checks that names
 * are non-empty and unique and that enum rows have values. It then returns one object per row with
 * name, type, value and controlType, and closes the form.
 */
package kd.ai.gai.plugin.aicreator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 智能体配置 - 添加变量页面
 */
public class GaiAgentAddVarPlugin extends AbstractFormPlugin {

    private final static Log log = LogFactory.getLog(GaiAgentAddVarPlugin.class);
    // 【确认】按钮
    private static final String KEY_BTN_OK = "btnok";
    // 父页面传入参数：变量列表
    private static final String VAR_LIST = "varList";
    // 变量列表分录
    private static final String KEY_VARLIST_ENTRYENTITY = "varlist_entryentity";
    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_VALUE = "value";
    private static final String KEY_CONTROL_TYPE = "controltype";
    /**
     * The returned JSON uses "controlType", while the grid field is "controltype". click and
     * afterCreateNewData map between the two.
     */
    private static final String CONTROL_TYPE = "controlType";

    public static final String ENUM = "enum";
    public static final String STRING = "string";
    public static final String DATETIME = "datetime";
    public static final String TEXT = "text";
    public static final String RADIO = "radio";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_OK);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        if (propertyName.equals(KEY_TYPE)) {
            // Only the first change is read, and the row comes from the grid's focus row rather
            // than from the change data.
            ChangeData data = e.getChangeSet()[0];
            String type = (String) data.getNewValue();
            EntryGrid entryGrid = getControl(KEY_VARLIST_ENTRYENTITY);
            int focusRow = entryGrid.getEntryState().getFocusRow();
            checkVarType(type, focusRow);
        } else if (propertyName.equals(KEY_CONTROL_TYPE)) {
            ChangeData data = e.getChangeSet()[0];
            String controlType = (String) data.getNewValue();
            String type = (String) getModel().getValue(KEY_TYPE);
            // 枚举只支持单选和多选
            if (StringUtils.equals(type, ENUM)
                    && !StringUtils.equals(controlType, RADIO)
                    && !StringUtils.equals(controlType, "checkbox")
            ) {
                String tips = ResManager.loadKDString("枚举类型仅支持单选/多选", "GaiAgentAddVarPlugin_0", "ai-gai-plugin");
                getView().showTipNotification(tips);
                // Any control type other than radio or checkbox on an enum row is reset to radio
                // after the tip is shown.
                getModel().setValue(KEY_CONTROL_TYPE, RADIO);
            }
        }
    }

    /**
     * For string and datetime, the row's control type is set to match, its value is cleared, and
     * both cells are disabled. Enum sets radio and enables both cells without clearing the value.
     * Any other type leaves the row unchanged.
     */
    private void checkVarType(String type, int focusRow) {
        if (StringUtils.equals(type, STRING)) {
            // 文本类型, 控件默认为文本, 值清空,不可编辑
            getModel().setValue(KEY_CONTROL_TYPE, TEXT, focusRow);
            getModel().setValue(KEY_VALUE, null, focusRow);
            getView().setEnable(Boolean.FALSE, focusRow, KEY_CONTROL_TYPE, KEY_VALUE);
        } else if (StringUtils.equals(type, DATETIME)) {
            getModel().setValue(KEY_CONTROL_TYPE, DATETIME, focusRow);
            getModel().setValue(KEY_VALUE, null, focusRow);
            getView().setEnable(Boolean.FALSE, focusRow, KEY_CONTROL_TYPE, KEY_VALUE);
        } else if (StringUtils.equals(type, ENUM)) {
            getModel().setValue(KEY_CONTROL_TYPE, RADIO, focusRow);
            // 枚举类型的控件和值可编辑
            getView().setEnable(Boolean.TRUE, focusRow, KEY_CONTROL_TYPE, KEY_VALUE);
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        String entryName = e.getEntryProp().getName();
        if (KEY_VARLIST_ENTRYENTITY.equals(entryName)) {
            // Only the first added row is defaulted to the string type.
            int rowIndex = e.getRowDataEntities()[0].getRowIndex();
            checkVarType(STRING, rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals(KEY_BTN_OK)) {
            DynamicObjectCollection varListDoc = getModel().getEntryEntity(KEY_VARLIST_ENTRYENTITY);
            Set<String> nameSet = new HashSet<>(3);
            // 校验
            for (int i = 0; i < varListDoc.size(); i++) {
                String name = varListDoc.get(i).getString("name");
                if (StringUtils.isEmpty(name)) {
                    getView().showErrorNotification(ResManager.loadKDString("变量名称不能为空", "GaiAgentAddVarPlugin_3", "ai-gai-plugin"));
                    return;
                }
                // HashSet.add returns false for a name already seen. With names "a", "b", "a", the
                // third row fails. The comparison is exact and case-sensitive.
                boolean mock = nameSet.add(name);
                if (!mock) {
                    getView().showErrorNotification(ResManager.loadKDString("变量名称不允许重复", "GaiAgentAddVarPlugin_1", "ai-gai-plugin"));
                    return;
                }
                String type = varListDoc.get(i).getString("type");
                String value = varListDoc.get(i).getString("value");
                if (StringUtils.equals(type, ENUM) && StringUtils.isEmpty(value)) {
                    getView().showErrorNotification(ResManager.loadKDString("枚举类型的枚举值不能为空", "GaiAgentAddVarPlugin_2", "ai-gai-plugin"));
                    return;
                }
            }
            // 保存变量
            JSONArray varListJa = new JSONArray();
            // Rows are written in grid order, and the JSON value keys match the ones
            // afterCreateNewData reads back.
            varListDoc.forEach(varDo -> {
                JSONObject varJo = new JSONObject();
                varJo.put(KEY_NAME, varDo.getString("name"));
                varJo.put(KEY_TYPE, varDo.getString("type"));
                varJo.put(KEY_VALUE, varDo.getString("value"));
                varJo.put(CONTROL_TYPE, varDo.getString(KEY_CONTROL_TYPE));
                varListJa.add(varJo);
            });
            getView().returnDataToParent(varListJa);
            // 关闭窗口
            getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取变量列表
        FormShowParameter fsp = getView().getFormShowParameter();
        String varList = (String) fsp.getCustomParam(VAR_LIST);
        if (StringUtils.isNotEmpty(varList)) {
            // A lambda cannot modify a local int, so the atomic counter tracks the row index. This
            // relies on the grid starting with no rows, so that each new row's index equals the
            // counter.
            AtomicInteger i = new AtomicInteger(0);
            JSONArray varListJa = JSONArray.parseArray(varList);
            varListJa.forEach(var -> {
                int rowIndex = i.getAndIncrement();
                JSONObject varJo = (JSONObject) var;
                String type = varJo.getString(KEY_TYPE);
                getModel().createNewEntryRow(KEY_VARLIST_ENTRYENTITY);
                getModel().setValue(KEY_NAME, varJo.getString(KEY_NAME), rowIndex);
                getModel().setValue(KEY_TYPE, type, rowIndex);
                getModel().setValue(KEY_VALUE, varJo.getString(KEY_VALUE), rowIndex);
                getModel().setValue(KEY_CONTROL_TYPE, varJo.getString(CONTROL_TYPE), rowIndex);
                checkVarType(type, rowIndex);
                if (StringUtils.equals(type, ENUM) && StringUtils.equals(varJo.getString(CONTROL_TYPE), "checkbox")) {
                    getModel().setValue(KEY_CONTROL_TYPE, varJo.getString(CONTROL_TYPE), rowIndex);
                }
            });
            // The grid is refreshed once, after all rows have been filled.
            getView().updateView(KEY_VARLIST_ENTRYENTITY);
        }
    }

}
