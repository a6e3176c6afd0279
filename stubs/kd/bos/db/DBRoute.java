// Stand-in for the hosting platform's database route: every route goes to the one embedded H2 database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();

    private DBRoute() {
    }
}
