/*
 * Drives the notifier against PrintGate servers started through Gate, under Xvfb with trayer
 * supplying a system tray. It covers console mode, the window and tray, the update check and the
 * first-run dialog. The helpers poll for Swing state, find components across showing windows, and
 * hide dialogs between steps. The tests share the class's temp folder, where update also keeps its
 * generated key store.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The notifier against the running server, under Xvfb with a tray (trayer) on the display. */
class NotifyTest {
    @TempDir static Path dir;
    static Process trayer;

    @BeforeAll static void tray() throws Exception {
        trayer = new ProcessBuilder("trayer", "--edge", "bottom", "--align", "right").start();
        // Waits up to 5 seconds for the tray to appear.
        for (int i = 0; i < 50 && !SystemTray.isSupported(); i++) Thread.sleep(100);
        Notify.useKhmerFont();
    }

    @AfterAll static void untray() { trayer.destroy(); }

    static void await(String what, BooleanSupplier done) throws Exception {
        // Polls every 100 ms for up to 60 seconds, then asserts once more, so a failure names what
        // never happened.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean(), what);
    }

    static <T extends Component> List<T> all(Class<T> type) {
        var out = new ArrayList<T>();
        // Searches only showing windows, depth first through every container.
        for (Window w : Window.getWindows()) if (w.isShowing()) collect(w, type, out);
        return out;
    }

    static <T extends Component> void collect(Component c, Class<T> type, List<T> out) {
        if (type.isInstance(c)) out.add(type.cast(c));
        if (c instanceof Container k) for (Component child : k.getComponents()) collect(child, type, out);
    }

    static String message() {
        return all(JOptionPane.class).stream().map(p -> String.valueOf(p.getMessage())).findFirst().orElse(null);
    }

    static void closeDialogs() throws Exception {
        // Hides the dialogs on the event thread, so the notifier can open them again later.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) if (w instanceof JDialog) w.setVisible(false);
        });
    }

    @Test void consoleListsThisComputersPrintsAndEnds() throws Exception {
        var gate = new Gate(dir.resolve("console"), false, null, "");
        int id = gate.print(Pages.pdf(Pages.page("Thank you")));
        gate.until(id, f -> !f[4].equals("Checking limits"));
        Path settings = dir.resolve("console.properties");
        Files.writeString(settings, "server=http://localhost:" + gate.http + "\nconsole=true\n");
        var out = new ByteArrayOutputStream();
        var was = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Output is captured as UTF-8 so the Khmer text compares exactly.
        try { Notify.main(new String[] {settings.toString()}); } finally { System.setOut(was); }
        assertEquals("#" + id + " Test printer កំពុងរង់ចាំការអនុម័ត", out.toString(StandardCharsets.UTF_8).strip());
    }

    @Test void windowFollowsTheServerWithToastsDialogAndTray() throws Exception {
        // A free port with no server behind it yet, so the notifier starts disconnected.
        int port = Gate.free();
        var notify = new Notify();
        var http = HttpClient.newHttpClient();
        var request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/notify")).build();
        // The assertion below treats true as start.minimized.
        SwingUtilities.invokeAndWait(() -> notify.ui(http, request, true));
        JFrame frame = findFrame();
        assertNotNull(notify.tray, "no tray on the display");
        assertFalse(frame.isVisible(), "start.minimized with a tray keeps the window hidden");
        var show = notify.tray.getPopupMenu().getItem(0);
        // The first tray menu item is the show action, fired directly.
        show.getActionListeners()[0].actionPerformed(new ActionEvent(show, 0, ""));
        await("the tray's show opens the window", frame::isShowing);
        // The status label is the one placed directly on the frame's content pane.
        var status = all(JLabel.class).stream().filter(l -> l.getParent() == frame.getContentPane()).findFirst().orElseThrow();
        await("the status says the server is gone", () -> status.getText().startsWith("មិនទាន់ភ្ជាប់"));

        // The server now comes up on the port the notifier has been polling.
        var gate = new Gate(dir.resolve("window"), true, null, "http.port=" + port + "\n");
        await("the status says the server is back", () -> status.getText().startsWith("បានភ្ជាប់"));
        JButton attention = all(JButton.class).stream().filter(b -> b.getText().startsWith("មើល")).findFirst().orElseThrow();
        // With no held prints, the attention button only shows a message box.
        SwingUtilities.invokeLater(attention::doClick);
        await("the button says there are none", () -> "មិនមានការបោះពុម្ពដែលត្រូវការយកចិត្តទុកដាក់ទេ។".equals(message()));
        closeDialogs();

        // An unrecognised print is held, which on its own should fill the table, open the dialog
        // and show a toast.
        int id = gate.print(Pages.pdf(Pages.page("Thank you")));
        JTable table = all(JTable.class).get(0);
        await("the held print is in the table", () -> table.getRowCount() == 1 && table.getValueAt(0, 0).equals("#" + id)
                && table.getValueAt(0, 3).equals("កំពុងរង់ចាំការអនុម័ត")
                && table.getValueAt(0, 4).equals("PrintGate មិនអាចស្គាល់ឯកសារនេះបានទេ។ កំពុងរង់ចាំការអនុម័តពីអ្នកគ្រប់គ្រង។"));
        await("the dialog opens by itself", () -> notify.blockedDialog != null && notify.blockedDialog.isShowing());
        assertEquals("ការបោះពុម្ពកំពុងរង់ចាំការអនុម័ត", notify.dialogHeading.getText());
        assertTrue(notify.toast.w.isShowing());
        assertEquals("កំពុងរង់ចាំការអនុម័ត", notify.toast.head.getText());
        closeDialogs();
        SwingUtilities.invokeLater(attention::doClick);
        await("the button opens the dialog again", () -> notify.blockedDialog.isShowing());

        gate.post("/jobs/" + id + "/approve", "");
        await("the toast follows the print", () -> notify.toast.head.getText().equals("បានបោះពុម្ព"));
        gate.stop();
        closeDialogs();
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** Notify's update check in an installed build, against a manifest and installer served over HTTPS here. */
    static String update(String manifest, byte[] installer, Path tmp) throws Exception {
        // Generates a self-signed localhost key pair once per class run. It serves the manifest at
        // /version.json and the installer at any other path over HTTPS. UpdateRun then runs in a
        // child JVM that trusts that key, with its temp folder and jpackage.app-path inside tmp.
        // The exit code is returned, then a newline, then the child's combined output.
        Path keys = dir.resolve("keys.p12");
        String bin = Path.of(System.getProperty("java.home"), "bin").toString();
        if (!Files.exists(keys))
            assertEquals(0, new ProcessBuilder(bin + "/keytool", "-genkeypair", "-alias", "gate", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", keys.toString(),
                    "-storepass", "secret", "-validity", "2").start().waitFor());
        var ks = java.security.KeyStore.getInstance(keys.toFile(), "secret".toCharArray());
        var kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "secret".toCharArray());
        var tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        var server = com.sun.net.httpserver.HttpsServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
        server.createContext("/", x -> {
            byte[] body = x.getRequestURI().getPath().equals("/version.json") ? manifest.getBytes() : installer;
            x.sendResponseHeaders(200, body.length);
            try (var out = x.getResponseBody()) { out.write(body); }
        });
        server.start();
        try {
            Files.createDirectories(tmp);
            var p = new ProcessBuilder(bin + "/java", "-Djava.io.tmpdir=" + tmp, "-Djpackage.app-path=" + tmp.resolve("PrintGate"),
                    "-Djavax.net.ssl.trustStore=" + keys, "-Djavax.net.ssl.trustStorePassword=secret",
                    "-cp", System.getProperty("java.class.path"), "UpdateRun",
                    "https://localhost:" + server.getAddress().getPort() + "/version.json").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return p.waitFor() + "\n" + out;
        } finally { server.stop(0); }
    }

    static List<Path> installers(Path tmp) throws Exception {
        try (var files = Files.walk(tmp)) {
            return files.filter(f -> f.getFileName().toString().equals("PrintGate-Client-Setup.exe")).toList();
        }
    }

    @Test void aNewerVersionIsAskedForDownloadedCheckedAndHandedToPowerShell() throws Exception {
        byte[] installer = "an installer".getBytes();
        // The manifest gives the SHA-256 in upper-case hex, which the check accepts.
        String hash = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(installer));
        Path tmp = dir.resolve("update");
        String out = update("{\"version\": \"99.1\", \"url\": \"setup.exe\", \"sha256\": \"" + hash.toUpperCase() + "\"}",
                installer, tmp);
        // Exit 0 after asking about the new and current versions, and the saved installer is byte
        // for byte what was served.
        assertTrue(out.startsWith("0\nasked: មានកំណែថ្មី PrintGate 99.1 (បច្ចុប្បន្ន " + Notify.VERSION + ")"), out);
        assertArrayEquals(installer, Files.readAllBytes(installers(tmp).get(0)));
    }

    @Test void aWrongHashAnOlderVersionOrAPlainHttpInstallerGoNoFurther() throws Exception {
        // A well-formed hash that matches nothing served.
        String good = "\"sha256\": \"" + "ab".repeat(32) + "\"";
        Path tmp = dir.resolve("wrong");
        // Exit 3 after asking, with the message for a bad download, and no installer is left in
        // tmp.
        String out = update("{\"version\": \"99.1\", \"url\": \"setup.exe\", " + good + "}", "tampered".getBytes(), tmp);
        assertTrue(out.startsWith("3\nasked: មានកំណែថ្មី"), out);
        assertTrue(out.contains("asked: ការទាញយកការធ្វើបច្ចុប្បន្នភាពមិនត្រឹមត្រូវ។"), out);
        assertEquals(List.of(), installers(tmp));
        // An older version, or an installer URL over plain HTTP, ends with exit 3 and no output at
        // all.
        for (String manifest : new String[] {"{\"version\": \"0.9\", \"url\": \"setup.exe\", " + good + "}",
                "{\"version\": \"99.1\", \"url\": \"http://localhost/setup.exe\", " + good + "}"})
            assertEquals("3\n", update(manifest, new byte[0], dir.resolve("no")), manifest);
    }

    static JFrame findFrame() {
        for (Window w : Window.getWindows())
            if (w instanceof JFrame f && f.getTitle().equals("PrintGate ការជូនដំណឹង")) return f;
        return fail("no window");
    }

    @Test void firstRunAsksForTheServerAndWritesTheSettings() throws Exception {
        Path settings = dir.resolve("first").resolve("client.properties");
        // firstRun blocks on its dialog, so it runs off the test thread while the test fills the
        // dialog in.
        var run = CompletableFuture.supplyAsync(() -> {
            try { return Notify.firstRun(settings); } catch (Exception e) { throw new RuntimeException(e); }
        });
        await("the server is asked for", () -> !all(JTextField.class).isEmpty());
        SwingUtilities.invokeAndWait(() -> {
            var field = all(JTextField.class).get(0);
            var buttons = new ArrayList<JButton>();
            collect(SwingUtilities.getWindowAncestor(field), JButton.class, buttons);
            field.setText("printgate.office");
            // The first button in the dialog confirms.
            buttons.get(0).doClick();
        });
        assertTrue(run.get(30, TimeUnit.SECONDS));
        // A bare host becomes an http URL on port 8631, written with CRLF line ends and
        // start.minimized on.
        assertEquals("server=http://printgate.office:8631\r\nstart.minimized=true\r\n", Files.readString(settings));
    }
}
