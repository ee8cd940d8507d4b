// Host platform stand-in: a database route (the key of a database of the account). Every route of
// the stand-in leads to the one store (standin.Store).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
