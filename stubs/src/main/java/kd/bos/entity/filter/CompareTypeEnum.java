// Host platform stand-in: the compare types of a filter condition, by id (the stand-in's ids are
// the operators themselves, but for "is null" and "is not null", which plug-ins know as 37 and 9).
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="),
    NOTEQUAL("<>"),
    GREATER(">"),
    LESS("<"),
    GREATEROREQUAL(">="),
    LESSOREQUAL("<="),
    LIKE("like"),
    NOTLIKE("not like"),
    IN("in"),
    NOTIN("not in"),
    ISNULL("37"),
    ISNOTNULL("9");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The compare type of an id; null when none has it. */
    public static CompareTypeEnum createCompareTypeEnum(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
