// Stand-in for the hosting platform's database access: plain JDBC on one embedded H2 database, plus the id generator.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;

public class DB {

    public static final String DEFAULT_URL =
            "jdbc:h2:mem:mc;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static final Set<String> INITIALIZED = new HashSet<>();

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /**
     * The route is ignored here and in update, so every call runs on the one H2 database named by
     * mc.db.url, whereas the platform uses the DBRoute to choose which database to query.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** All rows read into memory; field names are the column labels in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] fields = new String[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(fields, rows);
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Increasing ids, unique across the whole JVM. */
    public static long genLongId(String tableOrEntity) {
        return IDS.incrementAndGet();
    }

    private static Connection connect() throws SQLException {
        String url = System.getProperty("mc.db.url", DEFAULT_URL);
        Connection c = DriverManager.getConnection(url);
        synchronized (INITIALIZED) {
            if (INITIALIZED.add(url)) {
                try {
                    runSchema(c);
                } catch (SQLException | RuntimeException e) {
                    INITIALIZED.remove(url);
                    c.close();
                    throw e;
                }
            }
        }
        return c;
    }

    /** Runs classpath schema.sql if present: "--" comment lines dropped, statements split on ';'. */
    private static void runSchema(Connection c) throws SQLException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = DB.class.getClassLoader();
        }
        String text;
        try (InputStream in = cl.getResourceAsStream("schema.sql")) {
            if (in == null) {
                return;
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException("cannot read schema.sql", e);
        }
        text = text.replaceAll("(?m)^\\s*--.*$", "");
        try (Statement st = c.createStatement()) {
            for (String sql : text.split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql.trim());
                }
            }
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date d && !(v instanceof java.sql.Date || v instanceof java.sql.Time
                    || v instanceof Timestamp)) {
                v = new Timestamp(d.getTime());
            }
            ps.setObject(i + 1, v);
        }
        return ps;
    }
}
