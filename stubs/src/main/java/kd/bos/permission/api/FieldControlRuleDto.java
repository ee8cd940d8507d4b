// Host platform stand-in: a field permission rule as the permission service hands it out.
package kd.bos.permission.api;

public class FieldControlRuleDto {
    private FieldControlRule fieldControlRule;

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}
