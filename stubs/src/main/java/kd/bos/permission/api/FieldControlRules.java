// Host platform stand-in: the field permission rules of a user on an entity.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class FieldControlRules {
    private final List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }
}
