/*
 * Filter dialog for importing business data. afterCreateNewData points the filter grid at the
 * entity named in the entityNumber custom param. Clicking OK turns each grid row into a QFilter
 * and counts the matching rows of that entity. The filters and the count are then returned to the
 * parent before the view closes.
 */
package kd.ai.gai.plugin.repo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按条件导入业务数据（gai_repo_import_entity）：在来源业务对象（entityNumber）上设置过滤条件，确定后
 * 返回条件（FilterStringList，QFilter 序列化串的 JSON 数组）和符合条件的数据条数（MaxCount）。
 */
public class GaiRepoImportEntityPlugin extends AbstractFormPlugin {
    private static final String KEY_FILTER_GRID = "filtergridap";
    private static final String KEY_BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FilterGrid filterGrid = this.getControl(KEY_FILTER_GRID);
        filterGrid.setEntityNumber(this.getView().getFormShowParameter().getCustomParam("entityNumber"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!KEY_BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        FilterGrid filterGrid = this.getControl(KEY_FILTER_GRID);
        List<QFilter> filters = new ArrayList<>();
        List<String> filterStrings = new ArrayList<>();
        for (SimpleFilterRow row : filterGrid.getFilterGridState().getFilterCondition().getFilterRow()) {
            // The grid stores a compare-type id, and FilterMetadata maps that id to the operator
            // text QFilter takes.
            String compareType = FilterMetadata.get().getCompareTypeByCompareTypeId(row.getCompareType()).getOperate();
            // Only the first value of a row is used; a row with no values compares against null.
            QFilter filter = new QFilter(row.getFieldName(), compareType, row.getValue().isEmpty() ? null : row.getValue().get(0).getValue());
            filters.add(filter);
            // Each filter is also kept in serialized form, so the conditions can travel back to
            // the parent as strings.
            filterStrings.add(filter.toSerializedString());
        }
        // The count is the size of the full id result list, so every matching row is fetched just
        // to count it.
        int count = QueryServiceHelper.query((String) parameter.getCustomParam("entityNumber"), "id", filters.toArray(new QFilter[0])).size();
        Map<String, Object> returnData = new HashMap<>();
        // The string list is JSON-encoded once more, so the parent gets a single JSON array string
        // under FilterStringList.
        returnData.put("FilterStringList", JSON.toJSONString(filterStrings));
        returnData.put("MaxCount", count);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
