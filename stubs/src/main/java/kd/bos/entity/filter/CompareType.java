// Host platform stand-in: a compare type of the filter metadata: id, name and SQL operator.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType {
    private final String id;
    private final LocaleString name;
    private final String operate;

    public CompareType(String id, LocaleString name, String operate) {
        this.id = id;
        this.name = name;
        this.operate = operate;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getOperate() {
        return operate;
    }
}
