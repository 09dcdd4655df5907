/*
 * Test helpers that reach the running webapp over HTTP and its MariaDB timeclock schema over JDBC.
 * Each database call opens its own connection and closes it with the statement, binding values
 * positionally. The get helper sends one GET with an optional raw Cookie header. The together
 * helper runs such calls concurrently.
 */
package ConnectionHandling.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The webapp as Jetty runs it on localhost:8080, and its database. */
class IntegrationSupport {

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/timeclock", "root", "");
    }

    /**
     * Uses executeUpdate, so it serves DDL such as create table as well as inserts and deletes.
     */
    static void execute(String sql, Object... values) throws SQLException {
        try (Connection conn = connect(); PreparedStatement statement = prepare(conn, sql, values)) {
            statement.executeUpdate();
        }
    }

    static String queryString(String sql, Object... values) throws SQLException {
        try (Connection conn = connect(); PreparedStatement statement = prepare(conn, sql, values);
                ResultSet rs = statement.executeQuery()) {
            // Gives only the first column of the first row, or null when no row comes back.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... values) throws SQLException {
        PreparedStatement statement = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are numbered from 1, so the first value binds to index 1.
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    static String get(String path, String cookie) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        if (cookie != null) {
            http.setRequestProperty("Cookie", cookie);
        }
        // Reading the response code sends the request; any status other than 200 fails the calling
        // test with the path and code.
        if (http.getResponseCode() != 200) {
            throw new IOException(path + " answered " + http.getResponseCode());
        }
        try (InputStream in = http.getInputStream()) {
            // Trimming drops surrounding whitespace, so expectations need no trailing newline.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** Sends the requests all at once and gives their answers in the same order. */
    static List<String> together(List<Callable<String>> requests) throws Exception {
        // The pool gets one thread per request so all can run at once, and requests must not be
        // empty, since a pool of zero threads is rejected. Invoking all of them waits for every
        // request, and each get rethrows a failed request's exception.
        ExecutorService clients = Executors.newFixedThreadPool(requests.size());
        List<String> answers = new ArrayList<>();
        for (Future<String> answer : clients.invokeAll(requests)) {
            answers.add(answer.get());
        }
        clients.shutdown();
        return answers;
    }
}
