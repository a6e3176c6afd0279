// Stand-in for the hosting platform's database route: every route goes to the one embedded H2 database.
package kd.bos.db;

import java.util.Objects;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute r && Objects.equals(routeKey, r.routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
