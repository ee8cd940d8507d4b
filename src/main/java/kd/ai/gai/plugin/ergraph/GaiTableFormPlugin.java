/*
 * Read-only table dialog whose columns and rows come entirely from show parameters. tableHeader is
 * a JSON array of {id, name} objects, and tableData is a JSON array of row objects keyed by those
 * ids. initialize registers this plugin for the grid's column and data events. The column event
 * turns each header entry into a text column, and the bind event walks the rows in the same header
 * order to fill in values. Each handler parses tableHeader on its own, so column keys and row
 * values line up only through the shared id field.
 */
package kd.ai.gai.plugin.ergraph;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.plugin.nl2api.BaseFormPlugin;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.form.control.grid.DataGridRow;
import kd.bos.form.control.grid.DataGridRowBuilder;
import kd.bos.form.control.grid.column.DataGridColumn;
import kd.bos.form.control.grid.column.TextDataGridColumn;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsEvent;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsListener;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description GAI表格
 **/
public class GaiTableFormPlugin extends BaseFormPlugin implements DataGridBindDataListener, BeforeCreateDataGridColumnsListener {
    private static final String KEY_DATAGRID_AP = "datagridap";
    private static final String TABLE_HEADER = "tableHeader";
    private static final String TABLE_DATA = "tableData";
    private static final String FIRST_COL_FIEXED = "firstColFixed";
    private static final String ID = "id";
    private static final String NAME = "name";

    @Override
    public void initialize() {
        super.initialize();
        // 用于自定义表头
        DataGrid dataGrid = (DataGrid) getControl(KEY_DATAGRID_AP);
        // Attached during initialize, before either event handler below can be called.
        dataGrid.addBeforeCreateDataGridColumnsListener(this);
        dataGrid.addBindDataListener(this);
    }

    public void beforeCreateDataGridColumns(BeforeCreateDataGridColumnsEvent event) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 表头
        String tableHeader = (String) formShowParameter.getCustomParam(TABLE_HEADER);

        if (StringUtils.isNotEmpty(tableHeader)) {
            JSONArray tableHeaderJa = JSONObject.parseArray(tableHeader);
            for (Object tableHeaderObj : tableHeaderJa) {
                JSONObject tableHeaderJo = (JSONObject) tableHeaderObj;
                List<DataGridColumn> dataGridColumns = event.getDataGridColumns();
                // 自定义列
                TextDataGridColumn column = new TextDataGridColumn();
                String id = tableHeaderJo.getString(ID);
                String name = tableHeaderJo.getString(NAME);
                // A header without a name uses its id as the caption: {"id":"amount"} gives a
                // column keyed and titled amount.
                if (StringUtils.isEmpty(name)) {
                    name = id;
                }
                column.setKey(id);
                column.setCaption(new LocaleString(name));
                dataGridColumns.add(column);
            }
        }
    }

    public void dataGridBindData(DataGridBindDataEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 表头
        String tableHeader = (String) formShowParameter.getCustomParam(TABLE_HEADER);
        // 表格数据
        String tableData = (String) formShowParameter.getCustomParam(TABLE_DATA);
        // 是否锁定首列
        Object firstColFixedObj = formShowParameter.getCustomParam(FIRST_COL_FIEXED);
        // A missing parameter means false; a present one must be a Boolean for the cast to work.
        boolean firstColFixed = firstColFixedObj != null ? (boolean) firstColFixedObj : false;

        if (StringUtils.isNotEmpty(tableData)) {
            JSONArray dataJa = JSONArray.parseArray(tableData);
            List<Object> list = new ArrayList<>();
            DataGridRowBuilder builder = e.getDataGridRowBuilder();
            // Rows are built only when both parameters are non-empty; otherwise this handler sets
            // no data on the event.
            if (StringUtils.isNotEmpty(tableHeader)) {
                JSONArray tableHeaderJa = JSONObject.parseArray(tableHeader);
                for (int i = 0; i < dataJa.size(); i++) {
                    JSONObject rowJo = dataJa.getJSONObject(i);
                    // Null entries are skipped but still use up an index. rk therefore keeps the
                    // source array position, and seq numbers can have gaps.
                    if (rowJo != null) {
                        DataGridRow row = builder.buildRow();
                        // rk为行标识，序号列使用seq
                        row.setValue("rk", i);
                        row.setValue("seq", i + 1);

                        // 构建行
                        for (int j = 0; j < tableHeaderJa.size(); j++) {
                            JSONObject tableHeaderJo = tableHeaderJa.getJSONObject(j);
                            String id = tableHeaderJo.getString(ID);

                            // A row with no key for a header id gets null in that column.
                            Object value = rowJo.get(id);

                            // 锁定首列
                            if (firstColFixed && j == 0) {
                                row.setValue("seq", value);
                            } else {
                                row.setValue(id, value);
                            }
                        }
                        list.add(row.get());
                    }
                }
                e.setData(list);
                e.addPostCol("rk");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
}
