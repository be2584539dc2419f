/*
 * Runs a desktop notifier that polls a print server's /notify endpoint and shows each job's state
 * in Khmer, in a table, a corner toast and an attention dialog. main reads the properties file, or
 * first creates it by detecting the server from this PC's printer ports. It then either prints the
 * job list once to the console or builds the Swing UI. A daemon thread long-polls using the
 * server's version header and hands each parsed job list to update on the Swing thread, which
 * compares it with the previous poll (last, toastSeen, seeded) to decide what to pop up. In
 * installed builds only, a second daemon thread checks an update manifest every six hours and can
 * download, hash-check and run a new installer.
 */
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public final class Notify {
  /**
   * Read once at class load; "0" when the resource is missing or unreadable, which parseVersion
   * turns into [0], so any manifest version with a nonzero part counts as newer.
   */
  static final String VERSION = readVersion();
  static final String DEFAULT_UPDATE_URL = "https://updates.example/version.json";

  static String readVersion() {
    try (var in = Notify.class.getResourceAsStream("/version.txt")) {
      return in == null ? "0" : new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
    } catch (Exception ignored) { return "0"; }
  }

  // Non-null only when launched by the installed jpackage launcher.
  static Path launcher() {
    String p = System.getProperty("jpackage.app-path");
    // A blank property counts as missing, so outside the installed launcher this stays null and
    // the update check and Startup shortcut fall back to java paths.
    return p == null || p.isBlank() ? null : Path.of(p);
  }

  // Installed builds keep their settings under %APPDATA%\PrintGate;
  // otherwise they sit next to the program files.
  static Path configDir() {
    String data = System.getenv("APPDATA");
    // Both conditions are needed: a plain jar run on a PC that has APPDATA set still uses
    // appDir().
    return launcher() != null && data != null
        ? Path.of(data, "PrintGate") : appDir();
  }

  static int[] parseVersion(String v) {
    // Takes at most the first four runs of digits and ignores every separator: "v1.10.2-beta3"
    // gives [1, 10, 2, 3], and a string with no digits gives an empty array. A digit run too long
    // for int makes parseInt throw.
    Matcher m = Pattern.compile("\\d+").matcher(v);
    List<Integer> parts = new ArrayList<>();
    while (m.find() && parts.size() < 4) parts.add(Integer.parseInt(m.group()));
    return parts.stream().mapToInt(Integer::intValue).toArray();
  }

  static boolean newer(String candidate, String installed) {
    int[] a = parseVersion(candidate), b = parseVersion(installed);
    // Parts are compared numerically, with missing parts read as 0: newer("1.2.10", "1.2.9") is
    // true because 10 > 9, while newer("1.2", "1.2.0") and equal versions are false.
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int left = i < a.length ? a[i] : 0, right = i < b.length ? b[i] : 0;
      if (left != right) return left > right;
    }
    return false;
  }

  static String jsonField(String json, String name) {
    // Regex-only lookup of the first string-valued field with this name; the name goes into the
    // pattern unescaped, and a value stops at its first double quote. A missing or non-string
    // field yields "".
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
    return m.find() ? m.group(1) : "";
  }

  static void startUpdateCheck(Properties config) {
    // Only installed builds update themselves; the manifest location can be overridden with
    // update.url in the config.
    if (launcher() == null) return;
    String manifest = config.getProperty("update.url", DEFAULT_UPDATE_URL).strip();
    Thread worker = new Thread(() -> {
      while (true) {
        // The first check runs at once, and any failure is swallowed so the loop keeps going.
        try { checkUpdate(manifest); } catch (Exception ignored) {}
        // 21,600,000 ms is six hours; an interrupt ends the thread, and being a daemon it never
        // keeps the JVM alive.
        try { Thread.sleep(21_600_000); } catch (InterruptedException e) { return; }
      }
    }, "update-check");
    worker.setDaemon(true);
    worker.start();
  }

  static void checkUpdate(String manifest) throws Exception {
    HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL).build();
    HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(manifest))
        .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
    // A non-200 reply or a body over 20,000 characters is ignored without a prompt.
    if (response.statusCode() != 200 || response.body().length() > 20_000) return;
    String version = jsonField(response.body(), "version");
    String installerUrl = jsonField(response.body(), "url");
    // Lower-cased so an upper-case hex digest in the manifest still matches HexFormat's lower-case
    // output.
    String expected = jsonField(response.body(), "sha256").toLowerCase();
    // The prompt appears only for a strictly newer version that also comes with a 64-digit hex
    // SHA-256.
    if (!newer(version, VERSION) || !expected.matches("[0-9a-f]{64}")) return;
    // Resolved against the manifest URI, so a relative "url" such as "setup.exe" points beside the
    // manifest, while an absolute one is used as is.
    URI installer = URI.create(manifest).resolve(installerUrl);
    if (!"https".equals(installer.getScheme())) return;
    // One-element array so the lambda run on the Swing thread can hand the answer back to this
    // worker thread.
    final int[] choice = new int[] {JOptionPane.NO_OPTION};
    // invokeAndWait blocks the worker until the user answers. With custom options the result is
    // the button index, so the first button (index 0) equals YES_OPTION, and closing the dialog
    // (-1) or choosing "later" (1) stops here.
    SwingUtilities.invokeAndWait(() -> choice[0] = JOptionPane.showOptionDialog(null,
        "មានកំណែថ្មី PrintGate " + version + " (បច្ចុប្បន្ន " + VERSION + ")។\n"
          + "តើអ្នកចង់ធ្វើបច្ចុប្បន្នភាពឥឡូវនេះទេ?",
        "PrintGate ការធ្វើបច្ចុប្បន្នភាព", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
        null, new String[] {"ធ្វើបច្ចុប្បន្នភាព", "ពេលក្រោយ"}, "ធ្វើបច្ចុប្បន្នភាព"));
    if (choice[0] != JOptionPane.YES_OPTION) return;

    Path tempDir = Files.createTempDirectory("printgate-update-");
    Path installerFile = tempDir.resolve("PrintGate-Client-Setup.exe");
    // ofFile writes the body whatever the status code, so the hash below is taken over whatever
    // arrived, and the status is checked together with it.
    HttpResponse<Path> downloaded = http.send(HttpRequest.newBuilder(installer)
        .timeout(Duration.ofMinutes(10)).GET().build(), HttpResponse.BodyHandlers.ofFile(installerFile));
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = Files.newInputStream(installerFile)) {
      byte[] chunk = new byte[65536]; int read;
      while ((read = in.read(chunk)) > 0) digest.update(chunk, 0, read);
    }
    String actual = HexFormat.of().formatHex(digest.digest());
    // On a bad status or a digest mismatch the file is deleted and a Khmer error is shown later on
    // the Swing thread, and the installer is not run.
    if (downloaded.statusCode() != 200 || !actual.equals(expected)) {
      Files.deleteIfExists(installerFile);
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
          "ការទាញយកការធ្វើបច្ចុប្បន្នភាពមិនត្រឹមត្រូវ។ សូមព្យាយាមម្តងទៀតនៅពេលក្រោយ។"));
      return;
    }
    // Runs the installer and waits for it, then relaunches the app. launcher() is non-null here
    // because startUpdateCheck only starts this thread when it is.
    String pipeline = "Start-Process -FilePath " + psq(installerFile.toString()) + " -Wait; "
        + "Start-Process -FilePath " + psq(launcher().toString());
    new ProcessBuilder("powershell.exe", "-NoProfile", "-WindowStyle", "Hidden",
        "-Command", pipeline).start();
    // The JVM exits as soon as PowerShell is started, leaving that separate process to run the
    // installer and the relaunch.
    System.exit(0);
  }

  /**
   * Builds a single-quoted PowerShell literal, where a quote is escaped by doubling it: O'Brien
   * becomes 'O''Brien'.
   */
  static String psq(String value) { return "'" + value.replace("'", "''") + "'"; }

  /**
   * updated is the server's epoch-millis timestamp, or 0 when the line had no sixth field.
   */
  record Job(int id, String state, String queue, String title, String detail, long updated) {}

  /**
   * Job id to the state seen on the previous update, used by shouldNotify so a job is announced
   * once per state change.
   */
  final Map<Integer, String> last = new HashMap<>();
  TrayIcon tray;
  JDialog blockedDialog;
  JLabel dialogHeading;
  WrapText dialogDetail;
  /**
   * Stays false until the first update finishes; that first batch gets stricter notification rules
   * and no toasts.
   */
  boolean seeded = false;
  /**
   * Replaced on every update; the attention button reads it to list the current blocked jobs.
   */
  List<Job> lastJobs = new ArrayList<>();
  /**
   * Job id to a "state|detail" fingerprint, so a toast appears when either part changes.
   */
  final Map<Integer, String> toastSeen = new HashMap<>();
  final Toast toast = new Toast();

  // A small notification in the bottom-right corner of the screen.
  // One reused window that hides itself after a few seconds.
  static final class Toast {
    /**
     * All widgets are created lazily by build on the first show; hide is a one-shot six-second
     * timer, and onClick is replaced on every show.
     */
    JWindow w; JLabel head; WrapText body; JPanel bar; Timer hide; Runnable onClick;
    static final Color BLUE = new Color(30, 110, 190),
        GREEN = new Color(22, 130, 70), AMBER = new Color(200, 120, 0), RED = new Color(185, 30, 30);

    /**
     * Returns {heading, body, colour}, and the order of the checks matters. RECEIVING and the
     * "Checking limits" hold come first. An over-quota job that is neither HELD nor REJECTED (e.g.
     * SENT with a detail starting "Above ") becomes an amber partial-print notice. A held
     * over-quota job gets the red "blocked" heading, and unknown states fall back to their label.
     */
    static Object[] text(Job j) {
      if (j.state.equals("RECEIVING")) return new Object[] {"កំពុងទទួលឯកសារ…", "PrintGate កំពុងទទួល និងពិនិត្យឯកសាររបស់អ្នក។", BLUE};
      if (j.state.equals("HELD") && j.detail.equals("Checking limits"))
        return new Object[] {"កំពុងពិនិត្យឯកសារ…", "សូមរង់ចាំបន្តិច។", BLUE};
      if (overQuota(j) && !j.state.equals("HELD") && !j.state.equals("REJECTED"))
        return new Object[] {"បានបោះពុម្ពមួយផ្នែក", khmer(j.detail), AMBER};
      return switch (j.state) {
        case "HELD" -> new Object[] {overQuota(j) ? "ត្រូវបានរារាំង" : "កំពុងរង់ចាំការអនុម័ត", khmer(j.detail), RED};
        case "QUEUED", "PRINTING" -> new Object[] {"កំពុងបោះពុម្ព…", "ឯកសាររបស់អ្នកកំពុងត្រូវបានបោះពុម្ព។", BLUE};
        case "SENT" -> new Object[] {"បានបោះពុម្ព", "ឯកសាររបស់អ្នកត្រូវបានផ្ញើទៅម៉ាស៊ីនបោះពុម្ព។", GREEN};
        case "REJECTED" -> new Object[] {"មិនបានបោះពុម្ព", khmer(j.detail), RED};
        case "REVIEW" -> new Object[] {"មានបញ្ហានៅម៉ាស៊ីនបោះពុម្ព", khmer(j.detail), RED};
        default -> new Object[] {Notify.label(j.state), khmer(j.detail), BLUE};
      };
    }

    void show(Job j, Runnable onClick) {
      this.onClick = onClick;
      if (w == null) build();
      Object[] t = text(j);
      // The job title, when present, follows the heading after a middle-dot separator.
      head.setText(t[0] + (j.title.isEmpty() ? "" : "   ·   " + j.title));
      body.setText((String) t[1]);
      bar.setBackground((Color) t[2]);
      // pack sizes the window for the new text before it is placed 16 px in from the bottom-right
      // of the usable screen area, which leaves out the taskbar.
      w.pack();
      Rectangle ws = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      w.setLocation(ws.x + ws.width - w.getWidth() - 16, ws.y + ws.height - w.getHeight() - 16);
      if (!w.isVisible()) w.setVisible(true);
      // restart resets the countdown, so a newer toast stays up another full six seconds.
      hide.restart();
    }

    void build() {
      w = new JWindow();
      w.setAlwaysOnTop(true);
      // Non-focusable, so the toast never takes keyboard focus from the user's current window.
      w.setFocusableWindowState(false);
      JPanel p = new JPanel(new BorderLayout(12, 4));
      p.setBackground(Color.WHITE);
      p.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(new Color(190, 200, 210)),
          BorderFactory.createEmptyBorder(10, 0, 12, 16)));
      bar = new JPanel();
      // A 7 px-wide strip whose background carries the state colour chosen by text().
      bar.setPreferredSize(new Dimension(7, 10));
      head = new JLabel();
      head.setFont(km(17f));
      head.setForeground(new Color(24, 40, 56));
      // Body text wraps at 320 px through WrapText, which keeps Khmer clusters whole.
      body = new WrapText(km(14f), 320);
      body.setForeground(new Color(60, 74, 88));
      JPanel text = new JPanel(new BorderLayout(0, 4));
      text.setOpaque(false);
      text.add(head, BorderLayout.NORTH);
      text.add(body, BorderLayout.CENTER);
      JLabel tag = new JLabel("PrintGate");
      tag.setFont(new Font("SansSerif", Font.PLAIN, 11));
      tag.setForeground(new Color(130, 140, 150));
      text.add(tag, BorderLayout.SOUTH);
      p.add(bar, BorderLayout.WEST);
      p.add(text, BorderLayout.CENTER);
      w.setContentPane(p);
      MouseAdapter click = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) { w.setVisible(false);
          if (onClick != null) onClick.run(); }
      };
      p.addMouseListener(click);
      // Six seconds after the last show the toast hides; it is kept for reuse, not disposed.
      hide = new Timer(6000, e -> w.setVisible(false));
      hide.setRepeats(false);
    }

    static String escape(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
  }

  /**
   * Server state codes to Khmer labels for the table and the toast fallback.
   */
  static final Map<String, String> LABEL = Map.of(
      "HELD", "កំពុងរង់ចាំការអនុម័ត", "QUEUED", "បានអនុម័ត ជិតបោះពុម្ព",
      "PRINTING", "កំពុងបោះពុម្ព", "SENT", "បានបោះពុម្ព",
      "REJECTED", "មិនបានបោះពុម្ព", "CANCELED", "បានបោះបង់",
      "REVIEW", "បញ្ហានៅម៉ាស៊ីនបោះពុម្ព", "RECEIVING", "កំពុងទទួលឯកសារ");

  /**
   * Unknown codes are shown unchanged.
   */
  static String label(String s) { return LABEL.getOrDefault(s, s); }

  // Bundled Khmer face. Loaded once; everything derives from it.
  static final Font KHMER = loadFont();

  /**
   * Tries the font bundled on the classpath, then the fonts folder under appDir(), and finally a
   * plain 14-pt sans-serif if both fail.
   */
  static Font loadFont() {
    try (InputStream in = Notify.class.getResourceAsStream(
        "/fonts/KhmerOSsiemreap.ttf")) {
      if (in != null) return register(Font.createFont(Font.TRUETYPE_FONT, in));
    } catch (Exception ignored) {}
    try {
      Path f = appDir().resolve("fonts").resolve("KhmerOSsiemreap.ttf");
      if (Files.exists(f)) return register(Font.createFont(Font.TRUETYPE_FONT, f.toFile()));
    } catch (Exception ignored) {}
    return new Font(Font.SANS_SERIF, Font.PLAIN, 14);
  }

  static Font register(Font f) {
    // Registering makes the face available by name to the graphics environment; a failure still
    // returns the usable font.
    try { GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f); }
    catch (Exception ignored) {}
    return f;
  }

  /**
   * deriveFont(float) changes only the size of the shared face.
   */
  static Font km(float size) { return KHMER.deriveFont(size); }

  // Use the bundled Khmer face for the standard Swing components.
  static void useKhmerFont() {
    // Stored as FontUIResource in the UIManager defaults; main calls this before any component
    // exists so every later label, button, table and dialog picks it up.
    for (String k : new String[] {"Label.font", "Button.font", "Table.font",
        "TableHeader.font", "TextArea.font", "TextField.font",
        "OptionPane.messageFont", "OptionPane.buttonFont", "ToolTip.font"}) {
      UIManager.put(k, new FontUIResource(km(15f)));
    }
  }

  static String khmer(String d) {
    // Rewrites the server's English detail texts in Khmer. The first matching rule wins, numbers
    // are copied from the capture groups, and unmatched text is returned unchanged. For example
    // "…printed 2 of the 5 copies asked for; 3…" yields the Khmer sentence carrying 2, 5 and 3.
    Matcher m = Pattern.compile(
        "printed (\\d+) of the (\\d+) copies asked for; (\\d+)").matcher(d);
    if (m.find()) return "បានបោះពុម្ពតែ " + m.group(1) + " ក្នុងចំណោម "
        + m.group(2) + " ច្បាប់ដែលអ្នកបានស្នើ។ " + m.group(3)
        + " ច្បាប់ទៀតត្រូវបានរារាំង ព្រោះលើសចំនួនច្បាប់ដែលអនុញ្ញាតសម្រាប់ឯកសារនេះ។";
    m = Pattern.compile(
        "printing (\\d+) of the (\\d+) copies asked for; (\\d+)").matcher(d);
    if (m.find()) return "កំពុងបោះពុម្ពតែ " + m.group(1) + " ក្នុងចំណោម "
        + m.group(2) + " ច្បាប់ដែលអ្នកបានស្នើ។ " + m.group(3)
        + " ច្បាប់ទៀតត្រូវបានរារាំង ព្រោះលើសចំនួនច្បាប់ដែលអនុញ្ញាតសម្រាប់ឯកសារនេះ។";
    // Kept separate from the next rule: this one needs ". Nothing was printed (", the next ", and
    // this print asks for".
    m = Pattern.compile(
        "(\\d+) of (\\d+) cop(?:y|ies) already printed\\. Nothing was printed \\((\\d+)"
    ).matcher(d);
    if (m.find()) return "ឯកសារនេះត្រូវបានបោះពុម្ពរួចហើយ "
        + m.group(1) + " ក្នុងចំណោម " + m.group(2)
        + " ច្បាប់ដែលអនុញ្ញាត។ គ្មានអ្វីត្រូវបានបោះពុម្ពទេ ("
        + m.group(3) + " ច្បាប់ត្រូវបានរារាំង)។";
    m = Pattern.compile(
        "(\\d+) of (\\d+) cop(?:y|ies) already printed, and this print asks for (\\d+)"
    ).matcher(d);
    if (m.find()) return "ឯកសារនេះត្រូវបានបោះពុម្ពរួចហើយ "
        + m.group(1) + " ក្នុងចំណោម " + m.group(2)
        + " ច្បាប់ ហើយការបោះពុម្ពនេះស្នើ "
        + m.group(3) + " ច្បាប់។ គ្មានអ្វីត្រូវបានបោះពុម្ពទេ។";
    if (d.startsWith("PrintGate could not recognize"))
      return "PrintGate មិនអាចស្គាល់ឯកសារនេះបានទេ។ កំពុងរង់ចាំការអនុម័តពីអ្នកគ្រប់គ្រង។";
    if (d.startsWith("PrintGate is not sure"))
      return "PrintGate មិនប្រាកដថាជាឯកសារណាទេ។ កំពុងរង់ចាំការអនុម័តពីអ្នកគ្រប់គ្រង។";
    if (d.startsWith("Rejected")) return "អ្នកគ្រប់គ្រងបានបដិសេធការបោះពុម្ពនេះ។";
    if (d.contains("arrived incomplete"))
      return "ឯកសារមកដល់មិនពេញលេញ។ គ្មានអ្វីត្រូវបានបោះពុម្ពទេ។ សូមបោះពុម្ពម្តងទៀត។";
    if (d.startsWith("Could not reach the printer"))
      return "មិនអាចភ្ជាប់ទៅម៉ាស៊ីនបោះពុម្ពបានទេ។ សូមទាក់ទងអ្នកគ្រប់គ្រង។";
    if (d.startsWith("Document is larger"))
      return "ឯកសារធំពេក។ គ្មានអ្វីត្រូវបានបោះពុម្ពទេ។";
    // All three success phrasings collapse to the same short Khmer "printed" text.
    if (d.startsWith("Within the copy limit") || d.startsWith("Sent to the printer")
        || d.startsWith("Printed: ")) return "បានបោះពុម្ព។";
    if (d.startsWith("Approved by admin")) return "អ្នកគ្រប់គ្រងបានអនុម័ត។";
    return d;
  }

  public static void main(String[] args) throws Exception {
    boolean interactive = !GraphicsEnvironment.isHeadless();
    if (interactive) useKhmerFont();
    // A single argument is taken as the config path; otherwise the file sits in configDir().
    Path configPath = args.length == 1 ? Path.of(args[0])
        : configDir().resolve("client.properties");
    // With no config file, firstRun tries to create one; if it cannot (headless, or the user
    // cancels), the program ends quietly.
    if (!Files.exists(configPath) && !firstRun(configPath)) return;
    Properties config = new Properties();
    try (BufferedReader r = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) { config.load(r); }
    // An empty or missing server gives a URI with no scheme, and String.valueOf turns that null
    // into "null", so the check below rejects it.
    URI base = URI.create(config.getProperty("server", "").strip());
    if (!Set.of("http", "https").contains(String.valueOf(base.getScheme()))
        || base.getHost() == null || base.getUserInfo() != null)
      throw new IOException("Use an http or https server origin");
    HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();
    HttpRequest request = HttpRequest.newBuilder(base.resolve("/notify"))
        .timeout(Duration.ofSeconds(6)).GET().build();
    // Headless runs or console=true do a single fetch and print lines such as "#12 queue label
    // title", then exit.
    boolean console = Boolean.parseBoolean(config.getProperty("console", "false"));
    if (!interactive || console) {
      for (Job j : fetch(http, request))
        System.out.printf("#%d %s %s %s%n", j.id, j.queue, label(j.state), j.title);
      return;
    }
    startUpdateCheck(config);
    // The Swing UI must be created on the event thread.
    SwingUtilities.invokeLater(() -> new Notify().ui(http, request,
        Boolean.parseBoolean(config.getProperty("start.minimized", "false"))));
  }

  // The jar this class runs from, wherever PrintGate was unpacked.
  static Path selfJar() {
    try {
      return Path.of(Notify.class.getProtectionDomain().getCodeSource()
          .getLocation().toURI());
    } catch (Exception ignored) {
      // If the code source cannot be turned into a path, the current working directory is used
      // instead.
      return Path.of("").toAbsolutePath();
    }
  }

  // The folder that holds the PrintGate files: when the jar (or the
  // bundle around it) sits in release\ or service\, fonts\ and
  // client.properties live one level up.
  static Path appDir() {
    Path src = selfJar();
    // Running from a classes folder gives a directory, and running from a jar gives the jar file,
    // whose parent is used.
    Path dir = Files.isDirectory(src) ? src : src.getParent();
    // A filesystem root has no file name and is treated as an ordinary folder.
    String leaf = dir.getFileName() == null ? "" : dir.getFileName().toString();
    return leaf.equalsIgnoreCase("release") || leaf.equalsIgnoreCase("service")
        ? dir.getParent() : dir;
  }

  // Find the PrintGate server among the hosts of this PC's printer
  // ports and shared printers: the first one whose /notify answers with
  // a PrintGate version header is taken.
  static String detectServer() {
    LinkedHashSet<String> hosts = new LinkedHashSet<>();
    try {
      // Prints the host address of every printer port that has one and the computer name of every
      // shared printer, one per line.
      Process ps = new ProcessBuilder("powershell.exe", "-NoProfile",
          "-NonInteractive", "-Command",
          "Get-PrinterPort|?{$_.PrinterHostAddress}|%{$_.PrinterHostAddress};"
          + "Get-Printer|?{$_.ComputerName}|%{$_.ComputerName}")
          .redirectErrorStream(true).start();
      // All output is read before waiting, so the process cannot stall on a full pipe; the wait is
      // capped at 15 seconds.
      String out = new String(ps.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      ps.waitFor(15, TimeUnit.SECONDS);
      for (String line : out.split("\\R")) {
        String host = line.strip();
        // Keeps only hostname or IPv4-looking values of 1 to 100 characters and drops loopback;
        // the LinkedHashSet removes duplicates while keeping their first order.
        if (host.matches("[A-Za-z0-9._-]{1,100}") && !host.equals("127.0.0.1"))
          hosts.add(host);
      }
    } catch (Exception ignored) {}

    HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(2)).build();
    List<CompletableFuture<String>> probes = new ArrayList<>();
    for (String host : hosts) {
      // Every host is probed at once on port 8631, with a 2 s connect and a 3 s request timeout;
      // failures become null rather than exceptions.
      probes.add(http.sendAsync(HttpRequest.newBuilder(
              URI.create("http://" + host + ":8631/notify"))
          .timeout(Duration.ofSeconds(3)).GET().build(),
          HttpResponse.BodyHandlers.discarding()).thenApply(res ->
          res.statusCode() == 200
              && res.headers().firstValue("X-PrintGate-Version").isPresent()
              ? "http://" + host + ":8631" : null).exceptionally(ex -> null));
    }
    // Results are taken in host order, so the earliest-listed host that answers wins even if a
    // later one replied sooner.
    for (CompletableFuture<String> probe : probes) {
      try {
        String url = probe.get();
        if (url != null) return url;
      } catch (Exception ignored) {}
    }
    return null;
  }

  static boolean firstRun(Path configPath) throws Exception {
    // Without a display, the missing path is printed and no file is written.
    if (GraphicsEnvironment.isHeadless()) {
      System.out.println("Missing " + configPath);
      return false;
    }
    String server = detectServer();
    if (server != null) {
      JOptionPane.showMessageDialog(null,
          "បានរកឃើញម៉ាស៊ីនមេ PrintGate ដោយស្វ័យប្រវត្តិ៖ " + server,
          "PrintGate ការជូនដំណឹង", JOptionPane.INFORMATION_MESSAGE);
    } else {
      server = JOptionPane.showInputDialog(null,
          "រកមិនឃើញម៉ាស៊ីនមេ PrintGate ដោយស្វ័យប្រវត្តិទេ។\n"
              + "អាសយដ្ឋានម៉ាស៊ីនមេ PrintGate (IP ឬឈ្មោះកុំព្យូទ័រ):",
          "PrintGate ការជូនដំណឹង", JOptionPane.QUESTION_MESSAGE);
    }
    if (server == null || server.isBlank()) return false;
    server = server.strip();
    if (!server.contains("://")) server = "http://" + server
        + (server.matches(".*:\\d+$") ? "" : ":8631");
    // toAbsolutePath makes sure a bare file name still has a parent folder to create.
    Files.createDirectories(configPath.toAbsolutePath().getParent());
    // The file written from first-run setup starts minimized, so later sign-in launches go
    // straight to the tray when one exists.
    Files.writeString(configPath, "server=" + server + "\r\nstart.minimized=true\r\n",
        StandardCharsets.UTF_8);
    // Start the notifier automatically when the user signs in.
    Path javaw = Path.of(ProcessHandle.current().info().command().orElse("javaw.exe"));
    // Prefers javaw.exe beside the running java executable, so a shortcut made from a console
    // launch still starts without a console window.
    Path sibling = javaw.resolveSibling("javaw.exe");
    // The shortcut targets the installed launcher with no arguments when there is one, or else
    // java with -jar on this jar; every value goes through psq so paths with quotes stay intact.
    String script = "$s=New-Object -ComObject WScript.Shell\r\n"
        + "$l=$s.CreateShortcut((Join-Path ([Environment]::GetFolderPath('Startup')) "
        + "'PrintGate notifications.lnk'))\r\n"
        + "$l.TargetPath=" + psq((launcher() != null ? launcher()
            : Files.exists(sibling) ? sibling : javaw).toString()) + "\r\n"
        + "$l.Arguments=" + psq(launcher() != null ? ""
            : "-jar \"" + selfJar() + "\"") + "\r\n"
        + "$l.WorkingDirectory=" + psq(appDir().toString()) + "\r\n"
        + "$l.Save()\r\n";
    PrintGate.powershell(script);
    return true;
  }

  static List<Job> fetch(HttpClient http, HttpRequest request) throws Exception {
    // The body is streamed so its size can be capped before it is decoded.
    HttpResponse<InputStream> response = http.send(
        request, HttpResponse.BodyHandlers.ofInputStream());
    try (InputStream body = response.body()) {
      if (response.statusCode() != 200)
        throw new IOException("Server returned HTTP " + response.statusCode());
      // Reads at most one byte past the limit: exactly 160,000 bytes is accepted, and 160,001
      // means the body was larger and is refused.
      byte[] bytes = body.readNBytes(160_001);
      if (bytes.length > 160_000) throw new IOException("Unexpected response size");
      return parse(bytes);
    }
  }

  // Server lines: id <TAB> state <TAB> queue <TAB> title <TAB> detail
  //               <TAB> epochmillis (the last field is optional)
  static List<Job> parse(byte[] bytes) {
    List<Job> jobs = new ArrayList<>();
    // Blank lines are skipped.
    for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
      if (line.isEmpty()) continue;
      // The -1 limit keeps trailing empty fields, so a line with an empty detail still has five
      // fields.
      String[] f = line.split("\t", -1);
      try {
        // Lines with another field count, or with a non-numeric id or timestamp, are dropped one
        // by one without failing the whole list.
        if (f.length == 5 || f.length == 6)
          jobs.add(new Job(Integer.parseInt(f[0]), f[1], f[2], f[3], f[4],
              f.length == 6 ? Long.parseLong(f[5]) : 0));
      } catch (NumberFormatException ignored) {}
    }
    return jobs;
  }

  void ui(HttpClient http, HttpRequest request, boolean minimized) {
    JFrame frame = new JFrame("PrintGate ការជូនដំណឹង");
    // Every cell is read-only; the table is rebuilt from the server on each update.
    DefaultTableModel model = new DefaultTableModel(
        new Object[] {"លេខ", "ម៉ាស៊ីនបោះពុម្ព", "ឯកសារ", "ស្ថានភាព", "ព័ត៌មានលម្អិត"}, 0) {
      public boolean isCellEditable(int row, int column) { return false; }
    };
    JTable table = new JTable(model);
    table.setRowHeight(32);
    table.setFillsViewportHeight(true);
    DefaultTableCellRenderer text = new DefaultTableCellRenderer();
    // Turns off Swing's HTML rendering, so a title starting with "<html>" is shown as plain text.
    text.putClientProperty("html.disable", Boolean.TRUE);
    table.setDefaultRenderer(Object.class, text);
    JLabel status = new JLabel("កំពុងភ្ជាប់ទៅ PrintGate…");
    status.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
    frame.add(new JScrollPane(table), BorderLayout.CENTER);
    frame.add(status, BorderLayout.SOUTH);
    JButton blockedButton = new JButton("មើលការបោះពុម្ពដែលត្រូវការយកចិត្តទុកដាក់");
    // Lists the attention jobs from the latest update, or says there are none.
    blockedButton.addActionListener(e -> {
      List<Job> blocked = new ArrayList<>();
      for (Job j : lastJobs)
        if (blocking(j.state) || overQuota(j)) blocked.add(j);
      if (blocked.isEmpty()) JOptionPane.showMessageDialog(frame,
          "មិនមានការបោះពុម្ពដែលត្រូវការយកចិត្តទុកដាក់ទេ។");
      else showBlocked(frame, blocked);
    });
    JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    toolbar.add(blockedButton);
    frame.add(toolbar, BorderLayout.NORTH);
    frame.setSize(980, 420);
    frame.setLocationByPlatform(true);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    if (SystemTray.isSupported()) {
      try {
        // Draws a 32×32 printer-shaped icon in code instead of loading an image.
        BufferedImage icon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(new Color(14, 94, 105));
        g.fillRoundRect(0, 0, 32, 32, 9, 9);
        g.setColor(Color.WHITE);
        g.fillRect(9, 6, 14, 6);
        g.fillRoundRect(6, 12, 20, 11, 3, 3);
        g.fillRect(9, 21, 14, 6);
        g.dispose();
        PopupMenu menu = new PopupMenu();
        MenuItem open = new MenuItem("បង្ហាញការបោះពុម្ព");
        MenuItem exit = new MenuItem("ចាកចេញ");
        open.addActionListener(e -> SwingUtilities.invokeLater(() -> frame.setVisible(true)));
        exit.addActionListener(e -> System.exit(0));
        menu.add(open); menu.add(exit);
        tray = new TrayIcon(icon, "PrintGate ការជូនដំណឹង", menu);
        tray.setImageAutoSize(true);
        tray.addActionListener(e -> SwingUtilities.invokeLater(() -> frame.setVisible(true)));
        SystemTray.getSystemTray().add(tray);
        // With a tray icon, closing the window only hides it and the notifier keeps running;
        // without one it stays EXIT_ON_CLOSE.
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      } catch (AWTException | RuntimeException ignored) { tray = null; }
    }

    Thread worker = new Thread(() -> {
      // -1 means "no version known", so the request carries no since parameter and the server
      // answers with the full list.
      long version = -1;
      while (true) {
        try {
          URI event = request.uri().resolve("/notify"
              + (version < 0 ? "" : "?since=" + version));
          HttpResponse<byte[]> response = http.send(
              HttpRequest.newBuilder(event).timeout(Duration.ofSeconds(40)).GET().build(),
              HttpResponse.BodyHandlers.ofByteArray());
          if (response.statusCode() != 200)
            throw new IOException("HTTP " + response.statusCode());
          List<Job> jobs = parse(response.body());
          long newVersion = response.headers()
              .firstValueAsLong("X-PrintGate-Version").orElse(-1);
          // The parsed list is handed to the event thread; update and the Swing models are only
          // touched there.
          SwingUtilities.invokeLater(() -> update(frame, model, status, jobs));
          // Waits a second when the version is unknown or unchanged, so a server that answers at
          // once cannot drive a busy loop; a new version is asked for again right away.
          if (newVersion < 0 || newVersion == version) Thread.sleep(1000);
          version = newVersion;
        } catch (InterruptedException stopping) {
          return;
        } catch (Exception ignored) {
          // After any failure, the next attempt is a full fetch without since, after a two-second
          // pause.
          version = -1;
          SwingUtilities.invokeLater(() -> status.setText(
              "មិនទាន់ភ្ជាប់ទេ។ ការជូនដំណឹងនឹងបន្តនៅពេល PrintGate ដំណើរការវិញ។"));
          try { Thread.sleep(2000); } catch (InterruptedException stopping) { return; }
        }
      }
    }, "printgate-updates");
    worker.setDaemon(true);
    worker.start();
    // Stays hidden only when minimized start was asked for and a tray icon exists to reopen it.
    if (!minimized || tray == null) frame.setVisible(true);
  }

  void update(JFrame frame, DefaultTableModel model, JLabel status, List<Job> jobs) {
    // The table is cleared and refilled from the new list each time.
    model.setRowCount(0);
    lastJobs = jobs;
    Map<Integer, String> seen = new HashMap<>();
    List<Job> unread = new ArrayList<>(), blocked = new ArrayList<>();
    long now = System.currentTimeMillis();
    Job toastJob = null;
    for (Job j : jobs) {
      boolean receiving = j.state.equals("RECEIVING");
      // RECEIVING and the "Checking limits" hold are passing states: they do not overwrite the
      // remembered state, which is carried over when known. A job going HELD, then Checking, then
      // HELD again is not announced twice. Ids missing from this list drop out of last.
      if (!receiving && !(j.state.equals("HELD") && j.detail.equals("Checking limits")))
        seen.put(j.id, j.state);
      else if (last.containsKey(j.id)) seen.put(j.id, last.get(j.id));
      // A job still being received shows "…" in place of its number.
      model.addRow(new Object[] {receiving ? "…" : "#" + j.id, j.queue,
          j.title, label(j.state), khmer(j.detail)});
      // Receiving jobs never notify; the rest go through shouldNotify against the previous state,
      // and those that are blocking or over quota also go to the dialog.
      if (!receiving && shouldNotify(j, seeded, last.get(j.id), now)) {
        unread.add(j);
        if (blocking(j.state) || overQuota(j)) blocked.add(j);
      }
      // Pop up the first job whose state or detail changed within the
      // last two minutes.
      String fp = j.state + "|" + j.detail;
      // No toasts on the first batch. The fingerprint must differ from last time, and the change
      // must be under 120,000 ms old or have no timestamp (0): now − updated = 150,000 gives no
      // toast. Only the first such job in list order is shown.
      if (seeded && !fp.equals(toastSeen.get(j.id)) && (j.updated == 0
          || now - j.updated < 120_000) && toastJob == null) toastJob = j;
      // Recorded for every job, including the first batch, so jobs present at start-up toast only
      // when they later change.
      toastSeen.put(j.id, fp);
    }
    if (toastJob != null)
      toast.show(toastJob, () -> frame.setVisible(true));
    if (!blocked.isEmpty()) showBlocked(frame, blocked);
    // last is replaced only after the loop, so every shouldNotify call in this pass compared
    // against the previous poll.
    last.clear();
    last.putAll(seen);
    seeded = true;
    status.setText("បានភ្ជាប់។ សូមបោះពុម្ពដូចធម្មតា។ ការជូនដំណឹងនឹងបង្ហាញនៅពេលឯកសារលើសចំនួនដែលអនុញ្ញាត។");
  }

  static boolean blocking(String s) {
    // States that stop a print for now or for good.
    return Set.of("HELD", "REJECTED", "REVIEW").contains(s);
  }

  // The server marks its copy-limit holds with this phrase at the
  // start of the status text.
  static boolean overQuota(Job j) { return j.detail.startsWith("Above "); }

  static boolean shouldNotify(Job job, boolean seeded, String seen, long now) {
    // No notice while the state is unchanged, or for the brief limit check.
    if (Objects.equals(seen, job.state)) return false;
    if (job.state.equals("HELD") && job.detail.equals("Checking limits")) return false;
    // Before the first update has finished, HELD and REVIEW always notify. REJECTED notifies only
    // with a timestamp no more than 120 s old and not in the future, so a rejection from 30 s ago
    // notifies and one with updated = 0 does not. After that, any change into the listed states
    // notifies, while PRINTING and RECEIVING never do.
    if (!seeded) return job.state.equals("HELD") || job.state.equals("REVIEW")
        || job.state.equals("REJECTED") && job.updated > 0
        && job.updated <= now && now - job.updated <= 120_000;
    return Set.of("HELD", "REJECTED", "REVIEW", "SENT", "CANCELED", "QUEUED")
        .contains(job.state);
  }

  static String heading(List<Job> jobs) {
    // Any over-quota job sets the over-limit heading, whatever the count; otherwise more than one
    // job gets a general heading, and a single job gets one by its state.
    if (jobs.stream().anyMatch(Notify::overQuota))
      return "លើសចំនួនច្បាប់ដែលអនុញ្ញាត";
    if (jobs.size() != 1) return "ការបោះពុម្ពត្រូវការការយកចិត្តទុកដាក់";
    return switch (jobs.get(0).state) {
      case "HELD" -> "ការបោះពុម្ពកំពុងរង់ចាំការអនុម័ត";
      case "REJECTED" -> "ការបោះពុម្ពត្រូវបានរារាំង";
      default -> "មានបញ្ហាការបោះពុម្ព";
    };
  }

  static String notice(Job job) {
    // The SENT, QUEUED and PRINTING branch is reached for over-quota jobs that printed only part
    // of the copies.
    String action = switch (job.state) {
      case "HELD" -> "មិនទាន់មានអ្វីត្រូវបានបោះពុម្ពទេ។ ការបោះពុម្ពកំពុងរង់ចាំអ្នកគ្រប់គ្រង។";
      case "SENT", "QUEUED", "PRINTING" -> "សូមទាក់ទងអ្នកគ្រប់គ្រង ប្រសិនបើអ្នកត្រូវការច្បាប់ចម្លងបន្ថែម។";
      case "REJECTED" -> "ការបោះពុម្ពនេះនឹងមិនត្រូវបានបោះពុម្ពទេ។";
      default -> "សូមទាក់ទងអ្នកគ្រប់គ្រង PrintGate។";
    };
    // Four lines: title, printer and number, Khmer detail, then the action line picked above.
    return "ឯកសារ: " + job.title + "\nម៉ាស៊ីនបោះពុម្ព: " + job.queue
        + "  ·  លេខ #" + job.id + "\n" + khmer(job.detail) + "\n" + action;
  }

  // A zero-width break skips the combining dependent vowels, which
  // must never be separated from the base consonant they attach to.
  static String wrappable(String s) {
    // Extra capacity for the inserted zero-width marks.
    StringBuilder out = new StringBuilder(s.length() + s.length() / 3);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (i > 0 && c >= 0x1780 && c <= 0x17B3
          && s.charAt(i - 1) != 0x17D2 && s.charAt(i - 1) >= 0x1780
          && s.charAt(i - 1) <= 0x17FF) out.append('\u200B');
      out.append(c);
    }
    return out.toString();
  }

  // A text component that shapes Khmer with TextLayout and wraps it at
  // spaces or, inside long words, at the zero-width marks.
  static final class WrapText extends JComponent {
    /**
     * Held with the zero-width marks from wrappable; they are only break points and are removed
     * before shaping.
     */
    String text = "";
    /**
     * Width used for the preferred size, and for painting before the component has been laid out.
     */
    final int wrapWidth;

    WrapText(Font font, int width) {
      setFont(font);
      wrapWidth = width;
      setOpaque(false);
    }

    void setText(String value) {
      text = wrappable(value == null ? "" : value);
      revalidate();
      repaint();
    }

    /**
     * A null entry stands for an empty paragraph and is rendered as a half-line gap.
     */
    List<TextLayout> layout(FontRenderContext frc, int width) {
      List<TextLayout> lines = new ArrayList<>();
      // Widths below 50 px are raised to 50, so a narrow component still gets at least a few
      // characters per line.
      int maxWidth = Math.max(50, width);
      for (String paragraph : text.split("\n", -1)) {
        if (paragraph.isEmpty()) { lines.add(null); continue; }
        // Words first; a single word wider than the line (Khmer often
        // has no spaces) is broken at the zero-width marks instead, so
        // it neither overflows nor splits a cluster.
        List<String> units = new ArrayList<>();
        // Splitting after each space keeps the space at the end of its word, so joining units
        // rebuilds the original text.
        for (String word : paragraph.split("(?<= )")) {
          // A word that fits, or has no break marks, stays whole even if it is wider than the
          // line.
          if (width(word, frc) <= maxWidth || !word.contains("\u200B")) {
            units.add(word); continue;
          }
          int start = 0;
          // Each piece ends just after a mark, so the pieces together still hold every character.
          for (int i = 0; i < word.length(); i++)
            if (word.charAt(i) == '\u200B') {
              units.add(word.substring(start, i + 1)); start = i + 1;
            }
          if (start < word.length()) units.add(word.substring(start));
        }
        String line = "";
        for (String unit : units) {
          String candidate = line + unit;
          // Greedy fill: a unit starts a new line only when the current line is non-empty, so an
          // over-wide first unit sits on a line of its own.
          if (!line.isEmpty() && width(candidate, frc) > maxWidth) {
            lines.add(shape(line, frc));
            line = unit;
          } else line = candidate;
        }
        if (!line.isEmpty()) lines.add(shape(line, frc));
      }
      return lines;
    }

    TextLayout shape(String s, FontRenderContext frc) {
      // Removing the marks and trailing spaces makes the measured width that of the visible text;
      // an empty result becomes a single space because TextLayout does not accept an empty string.
      String clean = s.replace("\u200B", "").stripTrailing();
      return new TextLayout(clean.isEmpty() ? " " : clean, getFont(), frc);
    }

    float width(String s, FontRenderContext frc) {
      // Measures by shaping the whole candidate, so Khmer ligatures and combining marks count
      // correctly.
      return shape(s, frc).getAdvance();
    }

    int lineHeight() {
      return getFontMetrics(getFont()).getHeight();
    }

    int height(List<TextLayout> lines) {
      int h = 0;
      for (TextLayout l : lines)
        h += l == null ? lineHeight() / 2
            : (int) Math.ceil(l.getAscent() + l.getDescent() + l.getLeading());
      return h + 4;
    }

    @Override
    public Dimension getPreferredSize() {
      // Anti-aliased, integer metrics, matching the paint hints so the measured and drawn wrapping
      // agree.
      FontRenderContext frc = new FontRenderContext(null, true, false);
      return new Dimension(wrapWidth, height(layout(frc, wrapWidth)));
    }

    @Override
    protected void paintComponent(Graphics g0) {
      Graphics2D g = (Graphics2D) g0.create();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
          RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
      g.setColor(getForeground());
      FontRenderContext frc = new FontRenderContext(null, true, false);
      float y = 0;
      // Wraps to the real width once laid out, which can differ from wrapWidth inside a scroll
      // pane.
      for (TextLayout l : layout(frc, getWidth() > 0 ? getWidth() : wrapWidth)) {
        if (l == null) { y += lineHeight() / 2f; continue; }
        float baseline = y + l.getAscent();
        l.draw(g, 0, baseline);
        // The next line starts below this line's descent and leading, the same step that height()
        // adds up.
        y = baseline + l.getDescent() + l.getLeading();
      }
      g.dispose();
    }
  }

  static String alertHtml(List<Job> jobs) {
    return "<html><div style='width:600px'>" + jobs.stream()
        .sorted(Comparator.comparing(j -> !overQuota(j))).limit(12).map(Notify::notice)
        .map(n -> wrappable(Toast.escape(n)).replace("\n", "<br>"))
        .collect(Collectors.joining("<br><br>")) + "</div></html>";
  }

  // Lists the jobs that need attention in one reused, always-on-top dialog.
  void showBlocked(JFrame frame, List<Job> jobs) {
    // Built once on first use, then reused by every later call.
    if (blockedDialog == null) {
      blockedDialog = new JDialog(null, "PrintGate • ការព្រមានការបោះពុម្ព",
          Dialog.ModalityType.MODELESS);
      // Closing the dialog only hides it, so it is reused next time.
      blockedDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      // Appearing on top does not take focus from the window the user is typing in.
      blockedDialog.setAutoRequestFocus(false);
      blockedDialog.setAlwaysOnTop(true);
      JPanel p = new JPanel(new BorderLayout(0, 16));
      p.setBorder(BorderFactory.createEmptyBorder(24, 24, 20, 24));
      p.setBackground(new Color(255, 249, 238));
      dialogHeading = new JLabel();
      dialogHeading.setFont(km(30f));
      dialogHeading.setForeground(new Color(107, 51, 10));
      dialogDetail = new WrapText(km(18f), 630);
      dialogDetail.setForeground(new Color(33, 43, 52));
      JScrollPane scroll = new JScrollPane(dialogDetail);
      scroll.setBorder(BorderFactory.createEmptyBorder());
      scroll.setOpaque(false);
      scroll.getViewport().setOpaque(false);
      JButton ok = new JButton("បិទ");
      ok.setFont(km(17f));
      ok.addActionListener(e -> blockedDialog.setVisible(false));
      JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      south.setOpaque(false);
      south.add(ok);
      p.add(dialogHeading, BorderLayout.NORTH);
      p.add(scroll, BorderLayout.CENTER);
      p.add(south, BorderLayout.SOUTH);
      blockedDialog.setContentPane(p);
      blockedDialog.setSize(760, 520);
      blockedDialog.getRootPane().setDefaultButton(ok);
      // Escape hides the dialog just like the close button.
      blockedDialog.getRootPane().registerKeyboardAction(e -> blockedDialog.setVisible(false),
          KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    // Heading and text are refreshed on every call, even while the dialog is already open.
    dialogHeading.setText(heading(jobs));
    // Sorting on !overQuota puts over-quota jobs first (false sorts before true); the stable sort
    // keeps server order otherwise, and at most 12 notices are shown.
    dialogDetail.setText(jobs.stream().sorted(Comparator.comparing(j -> !overQuota(j)))
        .limit(12).map(Notify::notice).collect(Collectors.joining("\n\n")));
    if (!blockedDialog.isVisible()) {
      // Centre on the PrintGate window when it is on screen, else on
      // the screen.
      blockedDialog.setLocationRelativeTo(frame.isShowing() ? frame : null);
      blockedDialog.setVisible(true);
    }
  }
}
