// Stand-in for a data warehouse session, on a PostgreSQL connection. Plain SQL goes through to
// PostgreSQL. What PostgreSQL lacks is carried out here:
//  - "set query_group to '...'" labels the statements that follow;
//  - COPY ... FROM 's3://...' / 'dynamodb://...' and UNLOAD (...) TO 's3://...' (see WarehouseLoads);
//  - "cancel <pid>" cancels the backend running that statement;
//  - the system tables the task runner reads: public.stl_query (every labelled statement),
//    public.stv_inflight (the labelled statements still running), public.stl_load_errors (why a
//    COPY failed) and the view public.pg_table_def (the columns of every table), created on the
//    first connection to a database. Statements that read stv_inflight or stl_* run on a second
//    connection, so they answer while the first one is busy.
package private_.com.amazonaws.services.redshift.warehouse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.PGConnection;

final class WarehouseConnection implements InvocationHandler {
    /**
     * Only SET QUERY_GROUP TO is carried out; RESET QUERY_GROUP reaches PostgreSQL as plain SQL
     * and the label stays set, where Redshift would clear it.
     */
    private static final Pattern QUERY_GROUP = Pattern.compile("(?is)\\s*set\\s+query_group\\s+to\\s+(.*)");
    private static final Pattern COPY = Pattern.compile("(?is)\\s*copy\\s+\\S+\\s+from\\s+'(s3|dynamodb)://.*");
    private static final Pattern UNLOAD = Pattern.compile("(?is)\\s*unload\\s*\\(.*");
    /**
     * CANCEL with Redshift's optional message literal does not match and goes to PostgreSQL as
     * plain SQL.
     */
    private static final Pattern CANCEL = Pattern.compile("(?is)\\s*cancel\\s+(\\S+?)\\s*;?\\s*");
    private static final Pattern SYSTEM = Pattern.compile("(?is).*\\b(stv_inflight|stl_query|stl_load_errors)\\b.*");
    private static final long SETUP_LOCK = 7310425L;

    /** Databases whose system tables exist already. */
    private static final Set<String> prepared = ConcurrentHashMap.newKeySet();

    final Connection real;
    private final String url;
    private final Properties props;
    private Connection side;
    private volatile String label;

    private WarehouseConnection(Connection real, String url, Properties props) {
        this.real = real;
        this.url = url;
        this.props = props;
    }

    static Connection open(String url, Properties props) throws SQLException {
        Connection real = new org.postgresql.Driver().connect(url, props);
        try {
            if (!prepared.contains(url)) {
                createSystemTables(real);
                prepared.add(url);
            }
        } catch (SQLException e) {
            real.close();
            throw e;
        }
        return (Connection) Proxy.newProxyInstance(WarehouseConnection.class.getClassLoader(),
                new Class<?>[] { Connection.class }, new WarehouseConnection(real, url, props));
    }

    private static void createSystemTables(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("select pg_advisory_lock(" + SETUP_LOCK + ")");
            try {
                // These tables have fewer columns than Redshift's (stl_query lacks endtime and
                // aborted, stv_inflight lacks text). pg_table_def reports encoding none, distkey
                // false and sortkey 0 for every column and covers every schema, where Redshift
                // shows the real settings and only tables in the search path.
                st.execute("create table if not exists public.stl_query (query serial primary key, pid integer,"
                        + " label text, querytxt text, starttime timestamp default now());"
                        + "create table if not exists public.stv_inflight (query integer, pid integer, label text,"
                        + " starttime timestamp default now());"
                        + "create table if not exists public.stl_load_errors (query integer, filename text,"
                        + " line_number bigint, colname text, err_reason text, starttime timestamp default now());"
                        + "create or replace view public.pg_table_def as select n.nspname::text as schemaname,"
                        + " c.relname::text as tablename, a.attname::text as \"column\","
                        + " format_type(a.atttypid, a.atttypmod) as type, 'none'::text as encoding,"
                        + " false as distkey, 0 as sortkey, a.attnotnull as notnull"
                        + " from pg_attribute a join pg_class c on c.oid = a.attrelid"
                        + " join pg_namespace n on n.oid = c.relnamespace"
                        + " where a.attnum > 0 and not a.attisdropped and c.relkind in ('r', 'p')"
                        + " order by n.nspname, c.relname, a.attnum");
            } finally {
                st.execute("select pg_advisory_unlock(" + SETUP_LOCK + ")");
            }
        }
    }

    /**
     * The second connection, for bookkeeping and the system tables.
     */
    synchronized Connection side() throws SQLException {
        if (side == null) {
            side = new org.postgresql.Driver().connect(url, props);
        }
        return side;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only one-argument prepareStatement is intercepted; createStatement and the other prepare
        // calls reach PostgreSQL untouched, so COPY from S3, UNLOAD, SET QUERY_GROUP or CANCEL
        // sent through them are not carried out, unlike Redshift.
        if (method.getName().equals("prepareStatement") && args.length == 1) {
            return statement((String) args[0]);
        }
        if (method.getName().equals("close")) {
            synchronized (this) {
                if (side != null) {
                    side.close();
                }
            }
        }
        return call(real, method, args);
    }

    private Object statement(String sql) throws SQLException {
        PreparedStatement target = null;
        boolean plain = !QUERY_GROUP.matcher(sql).matches() && !COPY.matcher(sql).matches()
                && !UNLOAD.matcher(sql).matches() && !CANCEL.matcher(sql).matches();
        if (SYSTEM.matcher(sql).matches()) {
            target = side().prepareStatement(sql);
            plain = false;
        } else if (plain) {
            target = real.prepareStatement(sql);
        }
        return Proxy.newProxyInstance(WarehouseConnection.class.getClassLoader(),
                new Class<?>[] { PreparedStatement.class }, new StatementHandler(sql, target, plain));
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    interface Work<T> {
        T run(int query) throws Throwable;
    }

    /**
     * Runs a statement of the current query group, listed in stl_query and, while it runs, in
     * stv_inflight. Without a query group it just runs.
     */
    private <T> T track(String sql, Work<T> work) throws Throwable {
        // Without a query group nothing reaches stl_query or stv_inflight and the work gets query
        // number 0, whereas Redshift lists every query in stl_query, labelled default when no
        // group is set.
        if (label == null) {
            return work.run(0);
        }
        int query;
        PreparedStatement st = side().prepareStatement("with q as (insert into public.stl_query (pid, label, querytxt)"
                + " values (?, ?, ?) returning query, pid, label) insert into public.stv_inflight (query, pid, label)"
                + " select query, pid, label from q returning query");
        try {
            st.setInt(1, real.unwrap(PGConnection.class).getBackendPID());
            st.setString(2, label);
            // The whole text is kept apart from the masked CREDENTIALS string, where Redshift cuts
            // querytxt at 4000 characters.
            st.setString(3, sql.replaceAll("(?i)(CREDENTIALS\\s+')[^']*(')", "$1****$2"));
            ResultSet rs = st.executeQuery();
            rs.next();
            query = rs.getInt(1);
        } finally {
            st.close();
        }
        try {
            return work.run(query);
        } finally {
            st = side().prepareStatement("delete from public.stv_inflight where query = ?");
            try {
                st.setInt(1, query);
                st.executeUpdate();
            } finally {
                st.close();
            }
        }
    }

    void loadError(int query, String filename, long line, String colname, String reason) throws SQLException {
        PreparedStatement st = side().prepareStatement("insert into public.stl_load_errors"
                + " (query, filename, line_number, colname, err_reason) values (?, ?, ?, ?, ?)");
        try {
            st.setInt(1, query);
            st.setString(2, filename);
            st.setLong(3, line);
            st.setString(4, colname);
            st.setString(5, reason);
            st.executeUpdate();
        } finally {
            st.close();
        }
    }

    private void cancel(String pid) throws SQLException {
        PreparedStatement st = side().prepareStatement("select pg_cancel_backend(?)");
        try {
            st.setInt(1, Integer.parseInt(pid));
            st.executeQuery().close();
        } finally {
            st.close();
        }
    }

    /**
     * A statement: the PostgreSQL one for plain SQL (run through track), or one carried out here.
     */
    private class StatementHandler implements InvocationHandler {
        private final String sql;
        private final PreparedStatement target;
        private final boolean tracked;
        private boolean closed;

        StatementHandler(String sql, PreparedStatement target, boolean tracked) {
            this.sql = sql;
            this.target = target;
            this.tracked = tracked;
        }

        @Override
        public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
            String name = method.getName();
            boolean run = args == null
                    && (name.equals("execute") || name.equals("executeQuery") || name.equals("executeUpdate"));
            try {
                if (target != null) {
                    if (run && tracked) {
                        return track(sql, new Work<Object>() {
                            @Override
                            public Object run(int query) throws Throwable {
                                return call(target, method, args);
                            }
                        });
                    }
                    return call(target, method, args);
                }
                if (run && !name.equals("executeQuery")) {
                    carryOut();
                    return name.equals("execute") ? Boolean.FALSE : Integer.valueOf(0);
                } else if (name.equals("close")) {
                    closed = true;
                    return null;
                } else if (name.equals("isClosed")) {
                    return closed;
                }
            } catch (SQLException | RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new SQLException(t.getMessage(), t);
            }
            throw new SQLFeatureNotSupportedException("The warehouse stand-in does not support " + name + " on " + sql);
        }

        private void carryOut() throws Throwable {
            Matcher m = QUERY_GROUP.matcher(sql);
            if (m.matches()) {
                label = new WarehouseLoads.Parser(m.group(1)).literalOrWord();
                return;
            }
            m = CANCEL.matcher(sql);
            if (m.matches()) {
                cancel(m.group(1));
                return;
            }
            final boolean copy = COPY.matcher(sql).matches();
            track(sql, new Work<Void>() {
                @Override
                public Void run(int query) throws Exception {
                    if (copy) {
                        WarehouseLoads.copy(WarehouseConnection.this, sql, query);
                    } else {
                        WarehouseLoads.unload(WarehouseConnection.this, sql);
                    }
                    return null;
                }
            });
        }
    }
}
