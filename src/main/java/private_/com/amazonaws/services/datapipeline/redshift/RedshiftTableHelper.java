/*
 * Runs Redshift catalog lookups, DDL, COPY/UNLOAD and staging-table merges through one SqlHelper
 * built on the wrapped JDBC connection, so every statement is a RedshiftQueryStatement with a
 * query group label. A typical load creates the session-temporary table named staging, fills it
 * from S3 or DynamoDB, merges it into the target with one of the staging methods, then drops it;
 * the fixed name links these calls, and they must share this connection. Names used in catalog
 * lookups are stripped of quotes and LIKE-escaped, while generated DDL uses getQualifiedTableName
 * or names as given. cancel finds this session's running queries by their label prefix.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import private_.com.amazonaws.auth.AWSCredentials;
import private_.com.amazonaws.auth.AWSSessionCredentials;
import private_.com.amazonaws.services.datapipeline.redshift.tables.PgTableDef;
import private_.com.amazonaws.services.datapipeline.redshift.tables.StlLoadErrors;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Utility for working with tables in RedShift
 * 
 */
public class RedshiftTableHelper implements Closeable {
    static Logger logger = Logger.getLogger(RedshiftTableHelper.class);

    JdbcConnectionWithCredentials connection;
    SqlHelper sqlHelper;
    String wlmQueue;

    public RedshiftTableHelper(JdbcConnectionWithCredentials connection, String wlmQueue) {
        this.connection = connection;
        this.wlmQueue = wlmQueue;
        // SqlHelper uses the raw JDBC connection of the wrapper, so close ends it too; the factory
        // makes every statement label itself, which getStlLoadErrorsAsString and
        // listRunningQueriesInSession later rely on.
        this.sqlHelper = new SqlHelper(connection.getConnection(), new RedshiftQueryStatementFactory(), wlmQueue);
    }

    /**
     * Does the table exist for a given schema
     */
    public boolean tableExists(Table table) {
        StringBuffer sql = new StringBuffer();
        sql.append("select count(*) from pg_tables where tablename ILIKE ? AND schemaName ILIKE ? ");
        // ILIKE makes the match case-insensitive, and any count above zero means the table exists
        // in that schema.
        return sqlHelper.queryInteger(sql.toString(), stripLeadingAndTrailingQuotes(table.getTableName()),
                stripLeadingAndTrailingQuotes(table.getSchemaName())) > 0;
    }

    /**
     * Does the schema exist
     */
    public boolean schemaExists(Table table) {
        StringBuffer sql = new StringBuffer();
        sql.append("select count(*) from pg_namespace where nspname ILIKE ? ");
        return sqlHelper.queryInteger(sql.toString(), stripLeadingAndTrailingQuotes(table.getSchemaName())) > 0;
    }

    /**
     * Drop a schema from the database
     */
    public void dropSchema(Table table) {
        // The schema name is concatenated as given, without quotes, and CASCADE also drops every
        // object inside the schema.
        sqlHelper.execute("drop schema " + table.getSchemaName() + " cascade");
    }

    public List<String> parserCSVString(String csvString) {
        // Splits on a comma and the whitespace around it only when the rest of the string holds an
        // even number of double quotes, that is, when the comma lies outside a quoted part; a
        // backslash escapes a quote or a backslash. For example, a, "b,c" , d gives [a, "b,c", d].
        String pattern = "\\s*,\\s*(?=((\\\\[\"\\\\]|[^\"\\\\])*\"(\\\\[\"\\\\]|[^\"\\\\])*\")*(\\\\[\"\\\\]|[^\"\\\\])*$)";
        Splitter splitter = Splitter.onPattern(pattern);
        return ImmutableList.copyOf(splitter.split(csvString));
    }

    /**
     * This function is used, if we want to add a new schema. We convert the
     * search path set value to be valid with set method
     */
    public String processSearchPathToSet(String searchpathCSVString) {
        // Each non-empty entry is wrapped in double quotes unless it already is, and entries are
        // joined with " , "; for example public, "My Schema" becomes "public" , "My Schema". Null
        // or empty input gives an empty string.
        StringBuffer schemaUpdated = new StringBuffer();
        if (!Strings.isNullOrEmpty(searchpathCSVString)) {
            logger.info("search path + " + searchpathCSVString);
            List<String> schemaList = parserCSVString(searchpathCSVString);
            int limit = schemaList.size();
            for (int i = 0; i < limit; i++) {
                String existingSchema = schemaList.get(i);
                if (!Strings.isNullOrEmpty(existingSchema)) {
                    schemaUpdated.append(checkForQuotesWrapped(existingSchema));
                    if (i != limit - 1) {
                        schemaUpdated.append(" , ");
                    }
                }
            }
        }
        return schemaUpdated.toString();
    }

    /**
     * Sets a specific search path including the specified schema. Appends the
     * specified schema to the existing search path
     */
    public void addSearchPathForSession(String schema) {
        if (Strings.isNullOrEmpty(schema)) {
            return;
        }
        // show search_path returns a single row that holds the whole comma-separated path.
        List<String> searchpathResult = sqlHelper.queryStringList("show search_path;");
        StringBuffer schemaUpdated = new StringBuffer();
        // When no row comes back, the new schema becomes the entire path.
        if (!searchpathResult.isEmpty()) {
            logger.info("search path + " + searchpathResult.get(0));

            // we convert the search path returned to settable value
            String existingPath = processSearchPathToSet(searchpathResult.get(0));
            schemaUpdated.append(existingPath);
            schemaUpdated.append(",");
        }
        // The new schema is always double-quoted, so its exact case is kept; for example path
        // public plus schema sales runs set search_path = "public","sales".
        schemaUpdated.append(String.format("\"%s\"", schema));
        logger.info("updated search path + " + schemaUpdated);
        sqlHelper.execute(String.format("set search_path = %s; ", schemaUpdated.toString()));
    }

    private String checkForQuotesWrapped(String value) {
        // Entries that are already quoted are left alone so the quotes are not doubled.
        if (value.startsWith("\"") && value.endsWith("\"")) {
            return value;
        } else {
            return String.format("\"%s\"", value);
        }
    }

    /**
     * Returns the currently set search_path for this JDBC session
     */
    public String getSearchPath() {
        List<String> searchpathResult = sqlHelper.queryStringList("show search_path;");
        // An empty string stands for "no row returned".
        if (searchpathResult.isEmpty()) {
            return "";
        }
        return searchpathResult.get(0);
    }

    public class ColumnName {
        String columnName;
    }

    /**
     * Returns the primary keys for a given table
     */
    public HashSet<String> getPrimaryKeys(Table table) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT\n");
        sql.append("  pg_attribute.attname\n");
        sql.append("FROM\n");
        sql.append(" pg_constraint\n");
        sql.append(" INNER JOIN pg_class ON (\n");
        sql.append("  pg_constraint.conrelid = pg_class.oid\n");
        sql.append(" )\n");
        sql.append(" INNER JOIN pg_attribute ON (\n");
        sql.append("  pg_attribute.attrelid = pg_class.oid AND\n");
        sql.append("  pg_attribute.attnum = ANY (pg_constraint.conkey)\n");
        sql.append(" )\n");
        sql.append(" INNER JOIN pg_namespace ON (\n");
        sql.append("  pg_namespace.oid = pg_class.relnamespace AND\n");
        sql.append("  pg_attribute.attnum = ANY (pg_constraint.conkey)\n");
        sql.append(" )\n");
        sql.append("WHERE\n");
        sql.append("   pg_namespace.nspname ILIKE ? AND\n");
        sql.append("   pg_class.relname ILIKE ? AND\n");
        sql.append("   pg_attribute.attnum is not null AND\n");
        sql.append("   pg_constraint.contype = 'p'\n");
        sql.append(";\n");
        // Joins constraints of type 'p' to their table, to the attributes listed in conkey and to
        // the namespace, which yields the primary-key column names. Schema binds to the first ?
        // and table to the second. The set drops duplicates, and an empty set means no primary key
        // was found.
        return Sets.newHashSet(sqlHelper.queryStringList(sql.toString(), stripLeadingAndTrailingQuotes(table.getSchemaName()),
                stripLeadingAndTrailingQuotes(table.getTableName())));
    }

    /**
     * Returns the columns of a given table as read from pg_table_def
     */
    public Table describeTable(Table table) {
        // Only the schema and table names are copied from the argument; its columns are rebuilt
        // from pg_table_def in the order the rows return.
        Table resultTable = new Table(table.getSchemaName(), table.getTableName());
        Set<String> primaryKeys = getPrimaryKeys(table);
        Results<PgTableDef> columns = sqlHelper.query("select * from pg_table_def where tableName ILIKE ? AND schemaname ILIKE ? ", PgTableDef.class, stripLeadingAndTrailingQuotes(table.getTableName()),
                        stripLeadingAndTrailingQuotes(table.getSchemaName()));

        for (PgTableDef column : columns) {
            // pg_table_def has no primary-key flag, so the flag comes from getPrimaryKeys,
            // compared by exact, case-sensitive name.
            boolean isPrimaryKey = primaryKeys.contains(column.getColumn());
            resultTable.addColumn(new Column(column.getColumn(), column.getType(), isPrimaryKey, column.getDistKey(), column.getSortKey(), column
                    .getNotNull()));
        }
        return resultTable;
    }



    /**
     * Creates a table from a Table object
     */
    public void createTable(Table table) {
        StringBuffer sql = new StringBuffer();
        sql.append("create table " + table.getQualifiedTableName());
        // appendColumns adds the parenthesised column definitions and any PRIMARY KEY clause after
        // the name.
        appendColumns(table, sql);
        sqlHelper.execute(sql.toString());
    }

    /**
     * Drops a table from a Table object
     */
    public void dropTable(Table table) {
        // if exists makes dropping a missing table a no-op.
        sqlHelper.execute("drop table if exists " + table.getQualifiedTableName());
    }

    /**
     * Drops a table from a schemaName and tableName
     */
    public void dropTable(String schemaName, String tableName) {
        dropTable(new Table(schemaName, tableName));
    }

    /**
     * Creates a temporary table named staging, like the given table
     */
    public void createStagingTable(Table table) {
        // Temporary, so it lasts only for this connection's session. The load methods and
        // dropStagingTable use the fixed name staging, so this must run first on the same
        // connection. LIKE copies the target's columns, including defaults.
        sqlHelper.execute("create temporary table staging (like " + table.getQualifiedTableName() + " including defaults)");
    }

    /**
     * Loads the staging table from the S3 path of the format
     * 
     * @param format
     */
    public void loadIntoStagingTableFromS3(S3LoadUnLoadFormat format) {
        StringBuffer loadSql = new StringBuffer();
        // Clauses follow in this order: source path, credentials, optional manifest, data format,
        // compression, then free-form command options.
        loadSql.append("COPY staging from '" + format.getS3Path() + "'");
        // The keys go into the SQL text; RedshiftQueryStatement masks the CREDENTIALS '...'
        // literal whenever it logs the statement.
        appendCredentials(loadSql);

        // if manifest file is used, the load process should add manifest option
        if (format.isManifestPathUsed()) {
            loadSql.append(" manifest");
        }

        // Add data format when loading data to Redshift
        loadSql.append(format.getFormatSqlForCopy());

        loadSql.append(format.getCompressionFormatSql());

        loadSql.append(format.getCommandOptionsSql());

        try {
            sqlHelper.execute(loadSql.toString());
        } catch (QueryStatementException e) {
            // Try to get the actual error from copy
            logger.error(ExceptionUtils.getFullStackTrace(e));
            // The exception carries the COPY's query group id, which is the label stored in
            // stl_query, so the first load error for this COPY can be looked up; the original
            // exception stays as the cause.
            throw new RuntimeException("Unable to load data: " + getStlLoadErrorsAsString(e.getQueryGroupId()), e);
        }
    }

    /**
     * Get stl_load_errors as string
     * 
     * only show first error
     * 
     * @param queryGroupId
     */
    private String getStlLoadErrorsAsString(String queryGroupId) {
        // Only error rows from queries labelled with queryGroupId match, and the one with the
        // lowest line_number is returned.
        String sql = "select e.* from stl_load_errors e inner join stl_query q on q.query = e.query where q.label = ? order by line_number limit 1";
        ArrayList<StlLoadErrors> result = Lists.newArrayList(sqlHelper.query(sql, StlLoadErrors.class, queryGroupId));

        if (result.size() > 0) {
            return result.get(0).getErrorReason();
        } else {
            return "No error present in stl_load_errors";
        }
    }

    /**
     * Loads the staging table from a DynamoDB table
     * 
     * @param dynamoDBTableName
     */
    public void loadIntoStagingTableFromDynamoDB(String dynamoDBTableName, Integer readRatio, List<String> commandOptions) {
        StringBuffer loadSql = new StringBuffer();
        // The table name goes through sqlHelper.escapeSingleQuotes because it sits inside a
        // single-quoted literal.
        loadSql.append("COPY staging from 'dynamodb://" + sqlHelper.escapeSingleQuotes(dynamoDBTableName) + "'");
        appendCredentials(loadSql);
        // Each command option is appended verbatim after a space.
        loadSql.append(String.format(" READRATIO %d ", readRatio));
        if (commandOptions != null) {
            for (String option : commandOptions) {
                loadSql.append(" " + option);
            }
        }
        sqlHelper.execute(loadSql.toString());
    }

    private void appendCredentials(StringBuffer buf) {
        AWSCredentials credentials = connection.getAwsCredentials();
        // Session credentials also need their token in the clause; both forms begin with
        // CREDENTIALS ' so the logging mask covers them.
        if (credentials instanceof AWSSessionCredentials) {
            AWSSessionCredentials sessionCredentials = (AWSSessionCredentials) credentials;
            String accessId = sessionCredentials.getAWSAccessKeyId();
            String secretkey = sessionCredentials.getAWSSecretKey();
            String token = sessionCredentials.getSessionToken();

            buf.append(String.format(" CREDENTIALS 'aws_access_key_id=%s;aws_secret_access_key=%s;token=%s'", accessId, secretkey, token));
        } else {
            String accessId = credentials.getAWSAccessKeyId();
            String secretkey = credentials.getAWSSecretKey();

            buf.append(String.format(" CREDENTIALS 'aws_access_key_id=%s;aws_secret_access_key=%s'", accessId, secretkey));
        }
    }

    /**
     * Export selectSql to the S3 location of the format
     * 
     * @param selectSql
     * @param format
     */
    public void exportToLocation(String selectSql, S3LoadUnLoadFormat format) {
        StringBuffer loadSql = new StringBuffer();
        // The select is placed inside UNLOAD ('...'), so it goes through escapeSingleQuotes before
        // it is inserted.
        loadSql.append(String.format("UNLOAD ('%s') TO '%s' ", sqlHelper.escapeSingleQuotes(selectSql), format.getS3Path().toString()));

        appendCredentials(loadSql);

        // Add data format when unloading data from Redshift
        loadSql.append(format.getFormatSqlForUnLoad());

        loadSql.append(format.getCompressionFormatSql());

        loadSql.append(format.getCommandOptionsSql());

        sqlHelper.execute(loadSql.toString());
    }

    /**
     * Update existing rows with a upsert/update, primarykeys must be specified
     * or queries will fail
     * 
     * @param stagingTableName
     */
    public void updateAndInsertFromStaging(Table table, String stagingTableName) {
        StringBuffer sql = new StringBuffer();
        sql.append("START TRANSACTION;\n");
        // The update runs first, so it changes only rows already in the table; the insert then
        // adds the staging rows that still have no match. Both run in one transaction. The insert
        // builder throws when no column is primary, and because this happens while the text is
        // built, nothing is executed.
        sql.append(getUpdateFromStagingSql(table, stagingTableName));
        sql.append("\n");
        sql.append(getInsertFromStagingSql(table, stagingTableName));
        sql.append("COMMIT;\n");
        sqlHelper.execute(sql.toString());
    }

    /**
     * Only insert rows from staging that do not already exist in the table,
     * primarykeys must be specified
     * 
     * @param stagingTableName
     */
    public void insertFromStaging(Table table, String stagingTableName) {
        StringBuffer sql = new StringBuffer();
        sql.append("START TRANSACTION;\n");
        // Rows that already exist in the target are left unchanged; only unmatched staging rows
        // are added.
        sql.append(getInsertFromStagingSql(table, stagingTableName));
        sql.append("COMMIT;\n");
        sqlHelper.execute(sql.toString());
    }

    public void appendStaging(Table table, String stagingTableName) {
        StringBuffer sql = new StringBuffer();
        sql.append("START TRANSACTION;\n");
        // No key check is made, so every staging row is appended, duplicates included.
        sql.append(getAppendStagingSql(table, stagingTableName));
        sql.append("COMMIT;\n");
        sqlHelper.execute(sql.toString());

    }

    /**
     * Adds records into a already existing table
     */
    private String getAppendStagingSql(Table table, String stagingTableName) {
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO " + table.getQualifiedTableName() + "\n");
        // SELECT s.* relies on staging having the target's column order, which
        // createStagingTable's LIKE gives.
        sql.append(" SELECT s.* FROM " + stagingTableName + " s");
        sql.append(";\n");
        return sql.toString();
    }

    /**
     * Insert rows that dont already exist in the target table
     */
    private String getInsertFromStagingSql(Table table, String stagingTableName) {
        // Called before any text is built, so a table without a primary key fails here.
        throwIfNoPrimaryKey(table, "overwrite existing records");

        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO " + table.getQualifiedTableName() + "\n");
        // This is an anti-join. With primary key id and distribution key region the result reads
        // ON s.id = t.id AND s.region = t.region WHERE t.id IS NULL, which keeps only staging rows
        // that have no match in the target.
        sql.append(" SELECT s.* FROM " + stagingTableName + " s LEFT JOIN " + table.getQualifiedTableName() + " t\n");
        sql.append(" ON\n  ");
        Sep sep = new Sep(" AND\n  ");
        for (Column column : table.getColumns()) {
            if (!column.isPrimary() && !column.isDist()) {
                // only primary and distribution key columns are joined on
                continue;
            }
            sep.append(sql);
            sql.append("s." + column.getQuotedName() + " = t." + column.getQuotedName());
        }
        sql.append("\n WHERE\n  ");
        Sep sep2 = new Sep(" AND\n  ");
        for (Column column : table.getColumns()) {
            // Only primary-key columns are tested for NULL, because an unmatched left join leaves
            // them null.
            if (!column.isPrimary()) {
                continue;
            }
            sep2.append(sql);
            sql.append("t." + column.getQuotedName() + " IS NULL");
        }
        sql.append(";\n");
        return sql.toString();
    }

    private void throwIfNoPrimaryKey(Table table, String msg) {
        // Any single primary column is enough; msg completes the error sentence, for example
        // "...is required to overwrite existing records".
        boolean hasPrimaryKey = false;
        for (Column column : table.getColumns()) {
            if (column.isPrimary()) {
                hasPrimaryKey = true;
                break;
            }
        }
        if (!hasPrimaryKey) {
            throw new RuntimeException(String.format("The table %s has no primary key but a primary key is required to %s", table
                    .getQualifiedTableName(), msg));
        }
    }

    private void throwIfNoDistKey(Table table, String msg) {
        boolean hasDistKey = false;
        for (Column column : table.getColumns()) {
            if (column.isDist()) {
                hasDistKey = true;
                break;
            }
        }
        if (!hasDistKey) {
            throw new RuntimeException(String.format("The table %s has no distribution key but a distribution key is required to %s", table
                    .getQualifiedTableName(), msg));
        }
    }

    /**
     * Update existing elements in table with new items
     */
    private String getUpdateFromStagingSql(Table table, String stagingTableName) {
        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE " + table.getQualifiedTableName() + "\n");
        sql.append(" SET\n  ");
        Sep sep = new Sep(",\n  ");
        // Every column is assigned, keys included; with primary id and column name this gives SET
        // id = s.id, name = s.name FROM staging s WHERE <table>.id = s.id.
        for (Column column : table.getColumns()) {
            sep.append(sql);
            sql.append(column.getQuotedName() + " = s." + column.getQuotedName());
        }

        sql.append(String.format("\n FROM %s s", stagingTableName));
        sql.append("\n WHERE\n  ");
        Sep sep2 = new Sep(" AND\n  ");
        for (Column column : table.getColumns()) {
            if (!column.isPrimary() && !column.isDist()) {
                // only primary and distribution key columns are matched on
                continue;
            }
            sep2.append(sql);
            // Target columns are qualified with the full table name so they are told apart from
            // the staging alias s, which has the same columns.
            sql.append(table.getQualifiedTableName() + "." + column.getQuotedName() + " = s." + column.getQuotedName());
        }
        sql.append(";\n");
        return sql.toString();
    }

    /**
     * Copies rows from stagingTableName to table
     */
    public void copyFromStaging(Table table, String stagingTableName) {
        // Delete and insert share one transaction, so after COMMIT the table holds exactly the
        // staging rows.
        sqlHelper.execute(String.format("START TRANSACTION; DELETE FROM %s; INSERT INTO %s SELECT * FROM %s; COMMIT", table.getQualifiedTableName(),
                table.getQualifiedTableName(), stagingTableName));

        try {
            // This runs after the copy has committed, so a failure here is only logged and the
            // copied data stays.
            sqlHelper.execute(String.format("VACUUM %s; ANALYZE %s", table.getQualifiedTableName(), table.getQualifiedTableName()));
        } catch (QueryStatementException e) {
            logger.warn(String.format("Attempt to VACCUUM and ANALYZE table %s failed", table.getQualifiedTableName()));
        }
    }

    /**
     * Append the columns for a given table
     */
    private void appendColumns(Table table, StringBuffer createSql) {
        createSql.append("(\n  ");
        Sep sep = new Sep(",\n  ");
        for (Column column : table.getColumns()) {
            sep.append(createSql);
            createSql.append(column.getQuotedName());
            createSql.append(" ");
            createSql.append(column.getType());
            // Each definition reads name, type, then DISTKEY, SORTKEY and NOT NULL as flagged.
            if (column.isDist()) {
                createSql.append(" DISTKEY");
            }
            if (column.isSort()) {
                createSql.append(" SORTKEY");
            }
            if (column.isNotNull()) {
                createSql.append(" NOT NULL");
            }
        }
        boolean primaryKey = false;
        for (Column column : table.getColumns()) {
            if (column.isPrimary) {
                sep.append(createSql);
                if (!primaryKey) {
                    primaryKey = true;
                    createSql.append(" PRIMARY KEY (");
                    createSql.append(column.getQuotedName());
                } else {
                    createSql.append(column.getQuotedName());
                }
            }
        }
        if (primaryKey) {
            createSql.append(")");
        }
        createSql.append("\n)");
    }

    public void dropStagingTable() {
        // Without if exists, this throws when staging was never created in this session.
        sqlHelper.execute("drop table staging");
    }

    static class Pid {
        String pid;
        String querytxt;
    }

    public void cancel() {
        List<Pid> pids = listRunningQueriesInSession();
        // Each failure is logged on its own, so one failed cancel does not stop the others.
        for (Pid p: pids) {
            try {
                cancelQuery(p);
            } catch (Exception e) {
                logger.error("Unable to cancel query with pid while task is being cancelled" + p, e);
            }
        }
    }

    public List<Pid> listRunningQueriesInSession() {
        return listRunningQueriesInSession(sqlHelper.getSessionId().toString());
    }

    public List<Pid> listRunningQueriesInSession(String sessionId) {
        // Only queries whose label starts with the session id and a colon are found, which is the
        // form RedshiftQueryStatement generates when it is given no query group id.
        return Lists.newArrayList(sqlHelper.query("select i.pid, q.querytxt from stv_inflight i inner join stl_query q on i.query = q.query where i.label like ?", Pid.class, sessionId + ":%"));
    }
    
    /**
     * A non-numeric pid makes Integer.parseInt throw before anything runs, and cancel catches that
     * per query.
     */
    private void cancelQuery(Pid pid) {
        // cancel takes no bound parameter, so the pid is written into the command as a number.
        sqlHelper.execute("cancel " + Integer.parseInt(pid.pid));
    }
    
    public String getSessionId() {
        return sqlHelper.getSessionId().toString();
    }
    

    /**
     * create a temporary table, with staging2TableName, as transformSql
     * 
     * @param transformSql
     * @param staging2TableName
     */
    public void createStaging2Table(String transformSql, String staging2TableName) {
        // The name and transformSql are concatenated verbatim; the table is temporary, so it ends
        // with the session.
        sqlHelper.execute("create temporary table " + staging2TableName + " as " + transformSql);
    }

    @Override
    public void close() throws IOException {
        // SqlHelper shares this connection, so no other method works after close.
        connection.close();
    }

    public void createSchema(Table table) {
        StringBuffer sql = new StringBuffer();
        // The name is double-quoted, so the schema is created with its exact case.
        sql.append(String.format("create schema \"%s\"", table.getSchemaName()));
        sqlHelper.execute(sql.toString());
    }

    public static class TableName {
        public String schemaName;
        public String tableName;
    }

    public List<TableName> listTables() {
        // No filter is applied, so every schema that pg_tables reports is included.
        return Lists.newArrayList(sqlHelper.query("select schemaname, tablename from pg_tables", TableName.class));
    }
    
    public static class SchemaName {
        public String schemaName;
    }
    
    public List<SchemaName> listSchemas() {
        // nspname is aliased to schemaname for mapping into SchemaName.
        return Lists.newArrayList(sqlHelper.query("select nspname as schemaname from pg_namespace", SchemaName.class));
    }
    

    /**
     * Executes sql.
     * 
     * See SqlHelper#execute
     * 
     * @param sql
     */
    public void execute(String sql) {
        sqlHelper.execute(sql);
    }
    
    /**
     * Executes sql with the given arguments.
     * 
     * See SqlHelper#execute
     * 
     * @param sql
     */
    public void execute(String sql, List<String> args) {
        sqlHelper.execute(sql, args);
    }

    /**
     * Runs the query sql and maps the rows to klass.
     * 
     * See SqlHelper#query
     * 
     * @param sql
     */
    public <T> Results<T> query(String sql, Class<T> klass, Object... vars) {
        return sqlHelper.query(sql, klass, vars);
    }

    /**
     * The result is matched with ILIKE, so its wildcards and escape character are escaped to match
     * only themselves.
     */
    String stripLeadingAndTrailingQuotes(String tableName) {
        // Strips one double quote from each end, then escapes backslash, underscore and percent,
        // because ILIKE treats _ and % as wildcards and backslash as its escape; for example
        // "My_Table" becomes My\_Table. A null name throws NullPointerException.
        return tableName.replaceAll("^\"", "").replaceAll("\"$", "").replaceAll("([\\\\_%])", "\\\\$1");
    }

}
