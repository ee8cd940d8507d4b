// Host platform stand-in: the compare types of a filter condition, by id.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    LIKE("like");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
