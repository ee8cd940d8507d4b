// Host platform stand-in: what a list data provider gives the list besides its rows.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

public class QueryResult {
    private DynamicObjectCollection collection;
    private long dataCount;
    private NumberFormatProvider numberFormatProvider;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public void setNumberFormatProvider(NumberFormatProvider numberFormatProvider) {
        this.numberFormatProvider = numberFormatProvider;
    }
}
