// Host platform stand-in: the management center's answer about the account's database instances:
// the route keys of the setting "db.routes" (default "sys,aidb"); every route leads to the one store.
package kd.bos.dc.mc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.DBObject;

public class LoginMCService {
    public static LoginMCService create() {
        return new LoginMCService();
    }

    public List<DBObject> getDbInstanceList(String accountId) {
        List<DBObject> list = new ArrayList<>();
        for (String route : System.getProperty("db.routes", "sys,aidb").split(",")) {
            list.add(new DBObject(route.trim(), route.trim()));
        }
        return list;
    }
}
