// Host platform stand-in: the filter metadata: the compare types the host's filters offer.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FilterMetadata {
    private static final FilterMetadata INSTANCE = new FilterMetadata();

    public static FilterMetadata get() {
        return INSTANCE;
    }

    public CompareType getCompareTypeByCompareTypeId(String id) {
        CompareTypeEnum type = CompareTypeEnum.createCompareTypeEnum(id);
        if (type == null) {
            return null;
        }
        switch (type) {
            case EQUAL: return new CompareType(id, new LocaleString("等于"), "=");
            case NOTEQUAL: return new CompareType(id, new LocaleString("不等于"), "<>");
            case GREATER: return new CompareType(id, new LocaleString("大于"), ">");
            case LESS: return new CompareType(id, new LocaleString("小于"), "<");
            case GREATEROREQUAL: return new CompareType(id, new LocaleString("大于或等于"), ">=");
            case LESSOREQUAL: return new CompareType(id, new LocaleString("小于或等于"), "<=");
            case LIKE: return new CompareType(id, new LocaleString("包含"), "like");
            case NOTLIKE: return new CompareType(id, new LocaleString("不包含"), "not like");
            case IN: return new CompareType(id, new LocaleString("在范围内"), "in");
            case NOTIN: return new CompareType(id, new LocaleString("不在范围内"), "not in");
            case ISNULL: return new CompareType(id, new LocaleString("为空"), "is null");
            default: return new CompareType(id, new LocaleString("不为空"), "is not null");
        }
    }
}
