// Host platform stand-in: gives a list its rows: the entity's data matching the list's filters, in order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final List<ListField> listFields = new ArrayList<>();

    public DynamicObjectCollection getData(int start, int limit) {
        return new DynamicObjectCollection(entityType, null,
                Store.load(entityType.getName(), qFilters.toArray(new QFilter[0]), orderByExpr, start, limit));
    }

    private final QueryResult queryResult = new QueryResult();

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public List<ListField> getListFields() {
        return listFields;
    }
}
