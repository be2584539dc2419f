import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

/** A PrintGate server on free loopback ports with the printer stand-in behind it (none when jam is
    null and up is false), driven as a computer and the admin drive it. */
final class Gate {
    final Path dir, printed;
    final int listen, http;
    final Process printer;
    final HttpClient client = HttpClient.newHttpClient();

    Gate(Path dir, boolean up, Long jam, String settings) throws Exception {
        this.dir = Files.createDirectories(dir);
        printed = dir.resolve("printed");
        // Ports are found by binding port 0 and closing again. The SNMP port is taken from a UDP
        // socket, since SNMP runs over UDP.
        int raw = free(), snmp;
        try (var u = new DatagramSocket(0)) { snmp = u.getLocalPort(); }
        listen = free();
        var given = java.util.regex.Pattern.compile("http.port=(\\d+)").matcher(settings);
        // A test that needs a known HTTP port passes it in settings. That value is then written
        // twice, both times the same.
        http = given.find() ? Integer.parseInt(given.group(1)) : free();
        // printer.wait=2 makes the page-counter watch give up after two still seconds.
        Files.writeString(dir.resolve("server.properties"), "printer=localhost\nprinter.port=" + raw
                + "\nsnmp.port=" + snmp + "\nprinter.wait=2\nqueue=Test printer\nlisten.port=" + listen
                + "\nhttp.port=" + http + "\n" + settings);
        if (up) {
            var cmd = new java.util.ArrayList<>(java.util.List.of(Path.of(System.getProperty("java.home"), "bin", "java")
                    .toString(), "stubs/Printer.java", "" + raw, "" + snmp, printed.toString()));
            if (jam != null) cmd.add(jam.toString());
            Path log = dir.resolve("printer.log");
            printer = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            for (int i = 0; i < 300 && !(Files.exists(log) && Files.readString(log).contains("stand-in")); i++) Thread.sleep(100);
        } else printer = null;
        // The server stays up until the JVM ends.
        new PrintGate(dir.resolve("server.properties")).start();
    }

    static int free() throws IOException { try (var s = new ServerSocket(0)) { return s.getLocalPort(); } }

    /** Prints as Windows' raw port does and returns the new job's id. */
    int print(byte[] data) throws Exception {
        // The newest id before sending tells the new job apart. Polls for up to 5 seconds, 100
        // times at 50 ms.
        int before = newest();
        try (var s = new Socket("localhost", listen)) { s.getOutputStream().write(data); }
        for (int i = 0; i < 100; i++, Thread.sleep(50)) if (newest() > before) return newest();
        return fail("the print made no job");
    }

    int newest() throws Exception {
        String body = get("/notify").body();
        // /notify lists newest first, so the first field is the newest id; an empty list gives 0.
        return body.isBlank() ? 0 : Integer.parseInt(body.split("\t", 2)[0]);
    }

    /** The job's /notify line as fields, once it matches; waits through ?since= for up to a minute. */
    String[] until(int id, Predicate<String[]> wanted) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        var r = get("/notify");
        while (true) {
            for (String line : r.body().split("\n")) {
                // -1 keeps trailing empty fields, so a job with an empty detail still has all its
                // columns.
                String[] f = line.split("\t", -1);
                if (f[0].equals("" + id) && wanted.test(f)) return f;
            }
            assertTrue(System.currentTimeMillis() < end, "job " + id + " never got there: " + r.body());
            // Long-polls from the version last seen, so the loop wakes on the next change instead
            // of spinning.
            r = get("/notify?since=" + r.headers().firstValue("X-PrintGate-Version").orElseThrow());
        }
    }

    String[] until(int id, String state) throws Exception { return until(id, f -> f[1].equals(state)); }

    /** Whether these bytes reached the printer stand-in's folder. */
    boolean printed(byte[] data) throws IOException {
        if (!Files.exists(printed)) return false;
        try (var files = Files.list(printed)) {
            return files.anyMatch(f -> {
                try { return java.util.Arrays.equals(data, Files.readAllBytes(f)); }
                catch (IOException e) { throw new java.io.UncheckedIOException(e); }
            });
        }
    }

    /** The copies counted on the document with this title, from /documents. */
    int counted(String title) throws Exception {
        // Column 1 of a /documents line is the copies used.
        for (String line : get("/documents").body().split("\n"))
            if (line.endsWith("\t" + title)) return Integer.parseInt(line.split("\t")[1]);
        return fail("no document " + title);
    }

    HttpResponse<String> get(String path) throws Exception { return send(HttpRequest.newBuilder(uri(path))); }

    HttpResponse<String> post(String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    URI uri(String path) { return URI.create("http://localhost:" + http + path); }

    void stop() { if (printer != null) printer.destroy(); }
}
