// Stand-in for the data warehouse's bulk statements, carried out on PostgreSQL:
//  - COPY <table> FROM 's3://bucket/prefix' [MANIFEST] [CSV [QUOTE 'q']] [DELIMITER 'd'] [ESCAPE]
//    [GZIP] [IGNOREHEADER n] [NULL AS 'x']: reads every object of the S3 stand-in whose key starts
//    with the prefix (or each url of a manifest: {"entries": [{"url": "s3://..."}]}) and feeds them
//    to PostgreSQL's COPY FROM STDIN (CSV in csv format, otherwise text format, whose backslash
//    escapes are the ESCAPE ones; the default delimiter is '|'). A failure is recorded in
//    stl_load_errors with the line PostgreSQL names.
//  - COPY <table> FROM 'dynamodb://<name>' [READRATIO n]: the key-value table stand-in is the file
//    <standin.dynamodb.root>/<name>.json (default root ${java.io.tmpdir}/standin-dynamodb), one
//    JSON object (an item) per line; each attribute fills the column of the same name, whatever
//    the case; columns without an attribute get NULL, attributes without a column are skipped.
//  - UNLOAD ('<select>') TO 's3://bucket/prefix' [DELIMITER 'd'] [ADDQUOTES] [ESCAPE] [GZIP]
//    [NULL AS 'x'] [ALLOWOVERWRITE] [PARALLEL ON|OFF]: writes the result to the object
//    <prefix>0000_part_00 (.gz when gzipped); ADDQUOTES writes quoted CSV fields, otherwise
//    PostgreSQL's text format. A prefix that already has objects is refused unless ALLOWOVERWRITE.
// CREDENTIALS are accepted and not needed. The S3 stand-in is reached through its client, so it
// reads the folder standin.s3.root.
package private_.com.amazonaws.services.redshift.warehouse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

import private_.com.amazonaws.services.s3.AmazonS3;
import private_.com.amazonaws.services.s3.AmazonS3Client;
import private_.com.amazonaws.services.s3.model.GetObjectRequest;
import private_.com.amazonaws.services.s3.model.ListObjectsRequest;
import private_.com.amazonaws.services.s3.model.ObjectListing;
import private_.com.amazonaws.services.s3.model.ObjectMetadata;
import private_.com.amazonaws.services.s3.model.S3ObjectSummary;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class WarehouseLoads {
    private static final Pattern COPY_HEAD = Pattern.compile("(?is)\\s*copy\\s+(\\S+)\\s+from\\s+");
    private static final Pattern WHERE = Pattern.compile("line (\\d+)(?:, column (\\w+))?");

    private WarehouseLoads() {
    }

    interface Feeder {
        void feed(CopyIn copyIn) throws Exception;
    }

    static void copy(WarehouseConnection c, String sql, int query) throws Exception {
        Matcher m = COPY_HEAD.matcher(sql);
        m.lookingAt();
        String table = m.group(1);
        Parser p = new Parser(sql, m.end());
        String source = p.literal();
        Options options = new Options(p);
        try {
            if (source.startsWith("dynamodb://")) {
                copyFromDynamoDB(c, table, source.substring("dynamodb://".length()));
            } else {
                copyFromS3(c, table, source, options);
            }
        } catch (Exception e) {
            String reason = e.getMessage();
            long line = 0;
            String column = null;
            ServerErrorMessage server = e instanceof PSQLException ? ((PSQLException) e).getServerErrorMessage() : null;
            if (server != null) {
                reason = server.getMessage();
                Matcher where = WHERE.matcher(String.valueOf(server.getWhere()));
                if (where.find()) {
                    line = Long.parseLong(where.group(1));
                    column = where.group(2);
                }
            }
            // One row per failed COPY. Its filename is the whole source (prefix or manifest), and
            // its line counts across all objects fed together, after skipped headers. Redshift
            // records each object's own path and the line within that object.
            c.loadError(query, source, line, column, reason);
            throw e;
        }
    }

    private static void copyFromS3(WarehouseConnection c, String table, String source, Options options)
            throws Exception {
        final AmazonS3 s3 = new AmazonS3Client(null, null);
        final List<String[]> objects = Lists.newArrayList();
        String[] path = split(source);
        if (options.manifest) {
            try (InputStream in = s3.getObject(new GetObjectRequest(path[0], path[1])).getObjectContent()) {
                JsonObject manifest = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                for (JsonElement entry : manifest.getAsJsonArray("entries")) {
                    // Only url is read and an entry's mandatory flag is ignored, so every entry is
                    // fetched, where Redshift passes over a missing entry not marked mandatory.
                    objects.add(split(entry.getAsJsonObject().get("url").getAsString()));
                }
            }
        } else {
            ObjectListing listing = s3.listObjects(new ListObjectsRequest(path[0], path[1], null, null, 1000));
            while (true) {
                for (S3ObjectSummary summary : listing.getObjectSummaries()) {
                    objects.add(new String[] { path[0], summary.getKey() });
                }
                if (!listing.isTruncated()) {
                    break;
                }
                listing = s3.listObjects(new ListObjectsRequest(path[0], path[1], listing.getNextMarker(), null, 1000));
            }
            if (objects.isEmpty()) {
                throw new SQLException("No object in the S3 stand-in starts with " + source);
            }
        }

        // Text format treats backslashes as escapes whether or not ESCAPE was given, where
        // Redshift without ESCAPE loads a backslash as an ordinary character.
        StringBuilder with = new StringBuilder("FORMAT " + (options.csv ? "csv" : "text"));
        with.append(", DELIMITER ").append(literal(options.delimiter != null ? options.delimiter : options.csv ? "," : "|"));
        if (options.csv) {
            with.append(", QUOTE ").append(literal(options.quote));
        }
        if (options.nullAs != null) {
            with.append(", NULL ").append(literal(options.nullAs));
        }
        final boolean gzip = options.gzip;
        final int ignoreHeader = options.ignoreHeader;
        feed(c, "COPY " + table + " FROM STDIN WITH (" + with + ")", new Feeder() {
            @Override
            public void feed(CopyIn copyIn) throws Exception {
                byte[] buffer = new byte[65536];
                for (String[] object : objects) {
                    InputStream in = s3.getObject(new GetObjectRequest(object[0], object[1])).getObjectContent();
                    try (InputStream data = new BufferedInputStream(gzip ? new GZIPInputStream(in) : in)) {
                        for (int i = 0; i < ignoreHeader; i++) {
                            int ch;
                            do {
                                ch = data.read();
                            } while (ch != -1 && ch != '\n');
                        }
                        int n;
                        int last = '\n';
                        while ((n = data.read(buffer)) > 0) {
                            copyIn.writeToCopy(buffer, 0, n);
                            last = buffer[n - 1];
                        }
                        if (last != '\n') {
                            copyIn.writeToCopy(new byte[] { '\n' }, 0, 1);
                        }
                    }
                }
            }
        });
    }

    private static void copyFromDynamoDB(WarehouseConnection c, String table, String name) throws Exception {
        File root = new File(System.getProperty("standin.dynamodb.root",
                new File(System.getProperty("java.io.tmpdir"), "standin-dynamodb").getPath()));
        final File file = new File(root, name + ".json");
        if (!file.isFile()) {
            throw new SQLException("No key-value table " + name + ": the file " + file + " is missing");
        }
        final List<String> columns = Lists.newArrayList();
        try (Statement st = c.real.createStatement(); ResultSet rs = st.executeQuery("select * from " + table + " where false")) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnName(i));
            }
        }
        StringBuilder names = new StringBuilder();
        for (String column : columns) {
            names.append(names.length() == 0 ? "" : ", ").append('"').append(column.replace("\"", "\"\"")).append('"');
        }
        feed(c, "COPY " + table + " (" + names + ") FROM STDIN WITH (FORMAT csv)", new Feeder() {
            @Override
            public void feed(CopyIn copyIn) throws Exception {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.trim().isEmpty()) {
                            continue;
                        }
                        Map<String, JsonElement> item = Maps.newHashMap();
                        for (Map.Entry<String, JsonElement> attribute : JsonParser.parseString(line).getAsJsonObject().entrySet()) {
                            item.put(attribute.getKey().toLowerCase(), attribute.getValue());
                        }
                        StringBuilder row = new StringBuilder();
                        for (int i = 0; i < columns.size(); i++) {
                            JsonElement value = item.get(columns.get(i).toLowerCase());
                            row.append(i == 0 ? "" : ",");
                            if (value != null && !value.isJsonNull()) {
                                String text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
                                row.append('"').append(text.replace("\"", "\"\"")).append('"');
                            }
                        }
                        byte[] bytes = row.append('\n').toString().getBytes(StandardCharsets.UTF_8);
                        copyIn.writeToCopy(bytes, 0, bytes.length);
                    }
                }
            }
        });
    }

    private static void feed(WarehouseConnection c, String pgSql, Feeder feeder) throws Exception {
        CopyIn copyIn = c.real.unwrap(PGConnection.class).getCopyAPI().copyIn(pgSql);
        try {
            feeder.feed(copyIn);
            copyIn.endCopy();
        } finally {
            if (copyIn.isActive()) {
                try {
                    copyIn.cancelCopy();
                } catch (SQLException e) {
                    // the copy failed already; its own error is the one that matters
                }
            }
        }
    }

    static void unload(WarehouseConnection c, String sql) throws Exception {
        Parser p = new Parser(sql, 0);
        p.word("UNLOAD");
        p.expect("(");
        String select = p.literal();
        p.expect(")");
        p.expect("TO");
        String target = p.literal();
        Options options = new Options(p);
        String[] path = split(target);

        AmazonS3 s3 = new AmazonS3Client(null, null);
        if (!options.allowOverwrite
                && !s3.listObjects(new ListObjectsRequest(path[0], path[1], null, null, 1)).getObjectSummaries().isEmpty()) {
            throw new SQLException("Objects already start with " + target
                    + "; UNLOAD replaces them only with ALLOWOVERWRITE");
        }
        String with = options.addQuotes ? "FORMAT csv, FORCE_QUOTE *" : "FORMAT text";
        with += ", DELIMITER " + literal(options.delimiter != null ? options.delimiter : "|");
        with += ", NULL " + literal(options.nullAs != null ? options.nullAs : "");

        CopyManager copyApi = c.real.unwrap(PGConnection.class).getCopyAPI();
        File part = File.createTempFile("unload-", ".part");
        try {
            try (OutputStream out = options.gzip ? new GZIPOutputStream(new FileOutputStream(part))
                    : new FileOutputStream(part)) {
                copyApi.copyOut("COPY (" + select + ") TO STDOUT WITH (" + with + ")", out);
            }
            try (InputStream in = new FileInputStream(part)) {
                // Always a single object named 0000_part_00, and MANIFEST and CSV are parsed but
                // change nothing. Redshift writes one part per slice with PARALLEL ON, a serial
                // file ending 000 with PARALLEL OFF, a manifest for MANIFEST and CSV for CSV.
                s3.putObject(path[0], path[1] + "0000_part_00" + (options.gzip ? ".gz" : ""), in, new ObjectMetadata());
            }
        } finally {
            part.delete();
        }
    }

    /**
     * s3://bucket/key as { bucket, key }.
     */
    private static String[] split(String url) throws SQLException {
        if (!url.startsWith("s3://")) {
            throw new SQLException("Not an S3 location: " + url);
        }
        String rest = url.substring("s3://".length());
        int slash = rest.indexOf('/');
        return slash < 0 ? new String[] { rest, "" } : new String[] { rest.substring(0, slash), rest.substring(slash + 1) };
    }

    private static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * The options after the source or target of a COPY or UNLOAD.
     */
    static final class Options {
        boolean csv;
        boolean gzip;
        boolean manifest;
        boolean addQuotes;
        boolean allowOverwrite;
        String quote = "\"";
        String delimiter;
        String nullAs;
        int ignoreHeader;

        Options(Parser p) throws SQLException {
            while (!p.atEnd()) {
                if (p.word("CREDENTIALS")) {
                    p.literal();
                } else if (p.word("READRATIO")) {
                    // The ratio is skipped, and a DynamoDB COPY without READRATIO is accepted,
                    // where Redshift requires it.
                    p.word();
                } else if (p.word("MANIFEST")) {
                    manifest = true;
                } else if (p.word("CSV")) {
                    csv = true;
                } else if (p.word("QUOTE")) {
                    p.word("AS");
                    quote = p.literal();
                } else if (p.word("DELIMITER")) {
                    p.word("AS");
                    delimiter = p.literal();
                } else if (p.word("ESCAPE")) {
                    // the text format's backslash escapes are the ESCAPE ones
                } else if (p.word("GZIP")) {
                    gzip = true;
                } else if (p.word("IGNOREHEADER")) {
                    p.word("AS");
                    ignoreHeader = Integer.parseInt(p.word());
                } else if (p.word("NULL")) {
                    p.word("AS");
                    nullAs = p.literal();
                } else if (p.word("ADDQUOTES")) {
                    addQuotes = true;
                } else if (p.word("ALLOWOVERWRITE")) {
                    allowOverwrite = true;
                } else if (p.word("PARALLEL")) {
                    p.word();
                } else {
                    // Other options, such as IAM_ROLE, REGION, MAXERROR or DATEFORMAT, and WITH
                    // before CREDENTIALS, are refused here though Redshift takes them.
                    throw new SQLException("The warehouse stand-in does not take the option at: " + p.rest());
                }
            }
        }
    }

    /**
     * Reads words and quoted literals of the warehouse's SQL. A literal's backslash escapes (\t,
     * \n, \r, \f, \b, octal \000, any other character as itself) and doubled quotes are undone.
     */
    static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this(text, 0);
        }

        Parser(String text, int pos) {
            this.text = text;
            this.pos = pos;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean atEnd() {
            while (pos < text.length() && (Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == ';')) {
                pos++;
            }
            return pos >= text.length();
        }

        boolean word(String word) {
            skipSpace();
            int end = pos + word.length();
            if (text.regionMatches(true, pos, word, 0, word.length())
                    && (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')) {
                pos = end;
                return true;
            }
            return false;
        }

        String word() throws SQLException {
            skipSpace();
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.:".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            if (start == pos) {
                throw new SQLException("Syntax error at: " + rest());
            }
            return text.substring(start, pos);
        }

        void expect(String token) throws SQLException {
            skipSpace();
            if (!text.regionMatches(true, pos, token, 0, token.length())) {
                throw new SQLException("Syntax error, expected " + token + " at: " + rest());
            }
            pos += token.length();
        }

        String literalOrWord() throws SQLException {
            skipSpace();
            return pos < text.length() && text.charAt(pos) == '\'' ? literal() : word();
        }

        String literal() throws SQLException {
            expect("'");
            StringBuilder value = new StringBuilder();
            while (pos < text.length()) {
                char ch = text.charAt(pos++);
                if (ch == '\'') {
                    if (pos < text.length() && text.charAt(pos) == '\'') {
                        value.append('\'');
                        pos++;
                    } else {
                        return value.toString();
                    }
                } else if (ch == '\\' && pos < text.length()) {
                    char next = text.charAt(pos++);
                    int octal = 0;
                    int digits = 0;
                    pos--;
                    while (digits < 3 && pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '7') {
                        octal = octal * 8 + text.charAt(pos++) - '0';
                        digits++;
                    }
                    if (digits > 0) {
                        value.append((char) octal);
                    } else {
                        pos++;
                        value.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r'
                                : next == 'f' ? '\f' : next == 'b' ? '\b' : next);
                    }
                } else {
                    value.append(ch);
                }
            }
            throw new SQLException("Unterminated literal in: " + text);
        }

        String rest() {
            return text.substring(Math.min(pos, text.length())).trim();
        }
    }
}
