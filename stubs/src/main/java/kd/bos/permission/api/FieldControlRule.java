// Host platform stand-in: a field permission rule: the fields a user may not read.
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

public class FieldControlRule {
    private final Set<String> canNotReadFields = new HashSet<>();

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }
}
