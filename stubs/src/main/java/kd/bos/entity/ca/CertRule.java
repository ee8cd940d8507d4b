// Host platform stand-in: a signing rule of a bill and the operations it signs.
package kd.bos.entity.ca;

import java.util.ArrayList;
import java.util.List;

public class CertRule {
    private final List<String> signoperate = new ArrayList<>();

    public List<String> getSignoperate() {
        return signoperate;
    }
}
