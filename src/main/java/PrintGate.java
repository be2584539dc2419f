/*
 * Runs a gate between office computers and one network printer. A listener thread gives each raw
 * print connection its own thread. That thread reads the bytes, inspects them and matches them to
 * a recorded document. Prints within the document's copy allowance are reserved and queued; the
 * rest are rejected, cut down to the copies left, or held for the admin. A single printer thread
 * sends queued jobs in order and watches the printer's SNMP page counter. Every job change goes
 * through set, which bumps version and wakes /notify long-polls on an embedded HTTP server; its
 * other routes serve the admin from this computer only.
 */
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The PrintGate server: computers print to it instead of to the printer. Each print is read,
    identified and counted against its document's allowance; what is allowed goes on to the
    printer, and /notify tells each computer what became of its prints. */
final class PrintGate {

    /** A refusal: the HTTP status and the message to answer with. */
    static final class Rej extends Exception {
        /**
         * The HTTP status that answer sends in place of 200. route uses 403, 404 and 409, and the
         * allowance checks raise 400, as the tests expect.
         */
        final int status;
        Rej(int status, String message) { super(message); this.status = status; }
    }

    /** One print, from the moment it arrives. */
    static final class Job {
        final int id;
        final String addr;
        /**
         * The states used are RECEIVING, HELD, QUEUED, PRINTING, REJECTED, SENT and REVIEW; set
         * drops the bytes on the last three. detail is the sentence shown to the computer and the
         * admin. host and title stay empty until the print is inspected.
         */
        String host = "", state = "RECEIVING", title = "", detail = "";
        /**
         * Epoch milliseconds of the last set call, shown as the last column of each job line.
         */
        long updated;
        /**
         * The bytes to send. They are replaced by the cut-down bytes when copies are reduced, and
         * set drops them once the job is REJECTED, SENT or REVIEW.
         */
        byte[] data;
        /**
         * At least 1, even when the print states zero copies or none.
         */
        int asked = 1;
        /** copies counted against the document for this print */
        int reserved;
        /**
         * Stays null when check never reached matching. approve reads it, and giveBack reads it
         * when copies were reserved.
         */
        Documents.Match match;
        Job(int id, String addr) { this.id = id; this.addr = addr; }
    }

    /**
     * printer is the host that prints are sent to and whose SNMP counter is read; queue is only
     * the name shown in each job line.
     */
    final String printer, community, queue;
    final int printerPort, snmpPort, listenPort, httpPort, maxMb;
    /**
     * printer.wait is read in seconds and held in milliseconds.
     */
    final long waitMs;
    final Documents documents;
    /**
     * Every job since start, oldest first; it is added to and read under this object's lock, in
     * receive, list and waiting.
     */
    final List<Job> jobs = new ArrayList<>();
    /**
     * Carries jobs from the receiving threads and from approve to the single printer thread, first
     * in, first out.
     */
    final BlockingQueue<Job> toPrint = new LinkedBlockingQueue<>();
    /** Changes with every job change; it starts from the clock so a restart is a change too. */
    long version = System.currentTimeMillis();
    /**
     * Ids start at 1 and rise by one with each connection, under the lock.
     */
    int lastId;

    /**
     * Values are stripped after loading. A bad number throws NumberFormatException, which is an
     * IllegalArgumentException, so main reports it the same way as a missing printer.
     */
    PrintGate(Path settings) throws IOException {
        var p = new Properties();
        try (var r = Files.newBufferedReader(settings, StandardCharsets.UTF_8)) { p.load(r); }
        printer = p.getProperty("printer", "").strip();
        if (printer.isEmpty()) throw new IllegalArgumentException("no printer set in " + settings);
        printerPort = Integer.parseInt(p.getProperty("printer.port", "9100").strip());
        snmpPort = Integer.parseInt(p.getProperty("snmp.port", "161").strip());
        community = p.getProperty("snmp.community", "public").strip();
        // printer.wait=120 gives 120000 ms.
        waitMs = Long.parseLong(p.getProperty("printer.wait", "120").strip()) * 1000;
        // Without a queue name, the printer's host is shown.
        queue = p.getProperty("queue", printer).strip();
        listenPort = Integer.parseInt(p.getProperty("listen.port", "9100").strip());
        httpPort = Integer.parseInt(p.getProperty("http.port", "8631").strip());
        maxMb = Integer.parseInt(p.getProperty("max.mb", "100").strip());
        // The documents record lives beside the settings file, under the fixed name
        // documents.properties.
        documents = new Documents(settings.toAbsolutePath().resolveSibling("documents.properties"));
    }

    /**
     * Exits with 1 when the settings file is missing or a setting is refused.
     */
    public static void main(String[] args) throws Exception {
        Path settings = args.length > 0 ? Path.of(args[0]) : Notify.appDir().resolve("server.properties");
        if (!Files.exists(settings)) {
            System.err.println("PrintGate: no settings file " + settings);
            System.exit(1);
        }
        try {
            new PrintGate(settings).start();
        } catch (IllegalArgumentException e) {
            System.err.println("PrintGate: " + e.getMessage());
            System.exit(1);
        }
    }

    void start() throws IOException {
        // Computers print here as they would to a printer's raw port; both ports default to 9100.
        var raw = new ServerSocket(listenPort);
        var http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        // Every path goes to answer, which routes it.
        http.createContext("/", this::answer);
        // a pool, so that a /notify?since= waiting for a change holds up no other request
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        // Accepts connections for ever. Each one gets its own thread, so a slow sender does not
        // delay the next.
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = raw.accept();
                    new Thread(() -> receive(s), "printgate-print").start();
                } catch (IOException e) { e.printStackTrace(); }
            }
        }, "printgate-listen").start();
        // The only caller of print, so the printer receives one job at a time in queue order. A
        // failing job only logs its exception, and the loop goes on.
        new Thread(() -> {
            while (true) {
                try { print(toPrint.take()); } catch (Exception e) { e.printStackTrace(); }
            }
        }, "printgate-printer").start();
        System.out.println("PrintGate: prints on port " + listenPort + " for " + queue + " (" + printer + ":"
                + printerPort + "), notifications on http://" + InetAddress.getLocalHost().getHostName() + ":"
                + httpPort + "/notify");
    }

    /** One print: a computer connects, sends one job and closes. */
    void receive(Socket s) {
        // The job is listed before any byte is read, so /notify shows RECEIVING while the print
        // arrives.
        Job j;
        synchronized (this) {
            j = new Job(++lastId, s.getInetAddress().getHostAddress());
            jobs.add(j);
            set(j, "RECEIVING", "");
        }
        byte[] data;
        try (s) {
            // Reads at most one byte past the limit, so an oversize print is detected without
            // being read whole: with max.mb=100 that is 104857601 bytes.
            data = s.getInputStream().readNBytes(maxMb * 1024 * 1024 + 1);
        } catch (IOException e) {
            set(j, "REJECTED", "The print arrived incomplete. Nothing was printed.");
            return;
        }
        // Oversize and incomplete prints are rejected outright. Only a whole print is checked, and
        // an IOException while checking leaves it held for the admin.
        if (data.length > maxMb * 1024 * 1024)
            set(j, "REJECTED", "Document is larger than " + maxMb + " MB. Nothing was printed.");
        else if (!Pdl.complete(data)) set(j, "REJECTED", "The print arrived incomplete. Nothing was printed.");
        else {
            try { check(j, data); }
            catch (IOException e) { set(j, "HELD", "PrintGate could not recognize this document: " + e + "."); }
        }
    }

    /** Identifies the print and applies its document's copy limit. */
    void check(Job j, byte[] data) throws IOException {
        // The data and the asked copies go on the job before any limit is applied, so a held print
        // can still be approved and sent. While the detail reads Checking limits, waiting refuses
        // the job.
        var info = Pdl.inspect(data);
        j.title = info.name();
        j.host = info.host();
        j.data = data;
        j.asked = Math.max(1, info.copies());
        set(j, "HELD", "Checking limits");
        var pages = new ArrayList<BufferedImage>();
        // Only PDF prints are rendered, and only their first two pages. If rendering fails, the
        // pages gathered so far are kept, so matching may rest on the fingerprint and name alone.
        if (info.language().equals("PDF")) {
            try {
                var r = new Pdl.Raster(data);
                for (int i = 0; i < 2 && i < r.pageCount(); i++) pages.add(r.page(i, 2000));
            } catch (RuntimeException unreadable) {}
        }
        long now = System.currentTimeMillis();
        // The same now is used for the match and for any reservation.
        var m = documents.match(Identify.identify(pages), info.fingerprint(), info.name(), now);
        j.match = m;
        // An unknown or uncertain match is held for the admin. A certain one is counted under the
        // documents lock, so two prints of one document checked at once cannot both take the last
        // copies.
        if (m.doc() == null) set(j, "HELD", "PrintGate could not recognize this document: " + m.reason() + ".");
        else if (!m.certain()) set(j, "HELD", "PrintGate is not sure which document this is: " + m.reason() + ".");
        else synchronized (documents) {
            var doc = m.doc();
            // left is what the allowance still permits: allowed 2 with none used gives left 2.
            int n = j.asked, u = doc.copies, a = documents.allowed(doc), left = a - u;
            String already = "Above the copy limit: " + u + " of " + a + (a == 1 ? " copy" : " copies") + " already printed";
            // With allowed 2 and none used, asking for 1 or 2 copies queues them all. Asking for 3
            // tries to cut the print to 2 copies, and holds it when Pdl.reduceCopies gives null.
            // With both copies used, any request is rejected.
            if (n <= left) {
                documents.reserve(doc, n, now);
                j.reserved = n;
                queue(j, "Within the copy limit: " + m.reason() + " (" + (u + n) + " of " + a + " copies).");
            } else if (left <= 0) {
                set(j, "REJECTED", already + ". Nothing was printed (" + n + " blocked).");
            } else {
                // Only the copies that fit are reserved, and only the cut-down bytes are sent.
                byte[] less = Pdl.reduceCopies(data, left);
                if (less == null) set(j, "HELD", already + ", and this print asks for " + n + ".");
                else {
                    documents.reserve(doc, left, now);
                    j.reserved = left;
                    j.data = less;
                    queue(j, "Above the copy limit: printing " + left + " of the " + n + " copies asked for; "
                            + (n - left) + " blocked.");
                }
            }
        }
    }

    /**
     * The single place where job state changes. It stamps the time, drops the bytes on REJECTED,
     * SENT or REVIEW, bumps version, and wakes every notify blocked in wait on this object.
     * Callers already holding the lock re-enter it.
     */
    synchronized void set(Job j, String state, String detail) {
        j.state = state;
        j.detail = detail;
        j.updated = System.currentTimeMillis();
        if (Set.of("REJECTED", "SENT", "REVIEW").contains(state)) j.data = null;
        version++;
        notifyAll();
    }

    /**
     * set comes before add, so the printer thread's PRINTING cannot be overwritten by a later
     * QUEUED.
     */
    void queue(Job j, String detail) {
        set(j, "QUEUED", detail);
        toPrint.add(j);
    }

    /** Sends one queued print to the printer and watches its page counter. */
    void print(Job j) throws InterruptedException, IOException {
        // The detail is kept while printing, so the computer still sees why the print was queued.
        byte[] data = j.data;
        set(j, "PRINTING", j.detail);
        // A negative reading means no page counter. After a successful send, such a job is marked
        // SENT without watching.
        long before = Snmp.get(printer, snmpPort, community, Snmp.PAGE_COUNTER, 2000);
        try (var s = new Socket()) {
            // Connects within 10 seconds. A failed connect or write gives back every reserved copy
            // and puts the job in REVIEW.
            s.connect(new InetSocketAddress(printer, printerPort), 10_000);
            s.getOutputStream().write(data);
        } catch (IOException e) {
            giveBack(j, j.reserved);
            set(j, "REVIEW", "Could not reach the printer: " + e.getMessage() + ". Nothing was printed.");
            return;
        }
        if (before < 0) {
            set(j, "SENT", "Sent to the printer.");
            return;
        }
        // wait until the counter has risen by the print's pages, or has stood still for printer.wait
        int pages = Pdl.inspect(data).impressions();
        long counted = 0, moved = System.currentTimeMillis();
        // Polls every half second. moved resets each time the counter rises, so a printer still
        // working keeps the wait going, and a counter that stands still for printer.wait ends it.
        // When pages is 0 or less, only that stillness ends the wait.
        while (true) {
            long now = Snmp.get(printer, snmpPort, community, Snmp.PAGE_COUNTER, 2000);
            if (now - before > counted) {
                counted = now - before;
                moved = System.currentTimeMillis();
            }
            if (pages > 0 && counted >= pages || System.currentTimeMillis() - moved >= waitMs) break;
            Thread.sleep(500);
        }
        // A reduced print keeps its detail, with "printing 2 of the 3" turned into "printed 2 of
        // the 3".
        if (pages <= 0 || counted >= pages)
            set(j, "SENT", j.detail.startsWith("Above ") ? j.detail.replace(": printing ", ": printed ")
                    : "Printed: " + counted + " pages.");
        else {
            // Copies are given back in proportion to the pages not counted, with the integer
            // division favouring give-back: reserved 3, pages 6, counted 4 gives 3 - 12/6 = 1 copy
            // back.
            int back = j.reserved - (int) (counted * j.reserved / pages);
            giveBack(j, back);
            set(j, "REVIEW", "The printer counted " + counted + " of the " + pages + " pages; " + back
                    + " copies were given back.");
        }
    }

    void giveBack(Job j, int copies) throws IOException {
        // Does nothing for a job with no reservation, such as a held print approved without a
        // certain match; in that case match is never read.
        if (copies > 0 && j.reserved > 0) documents.unreserve(j.match.doc().no, copies);
    }

    /**
     * Every reply is plain UTF-8 text ending in a newline. A Rej sets its own status and message;
     * any other exception becomes 500 with its text.
     */
    void answer(HttpExchange x) throws IOException {
        int status = 200;
        String body;
        try {
            body = route(x);
        } catch (Rej r) {
            status = r.status;
            body = r.getMessage();
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        byte[] b = (body + "\n").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (var out = x.getResponseBody()) { out.write(b); }
    }

    String route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        InetAddress from = x.getRemoteAddress().getAddress();
        // /notify is open to any computer, which sees only the prints sent from its own address.
        if (path.equals("/notify")) return notify(x, from.getHostAddress());
        // the admin's part answers this computer alone
        if (!from.isLoopbackAddress()) throw new Rej(403, "The admin works from the PrintGate computer only");
        // matches needs the whole path, so only paths such as /jobs/12/approve qualify.
        Matcher m = Pattern.compile("/jobs/(\\d+)/(approve|reject)").matcher(path);
        // The admin list has no limit and adds each job's computer.
        if (method.equals("GET") && path.equals("/jobs")) return list(null, Integer.MAX_VALUE);
        if (method.equals("POST") && m.matches()) {
            // Rejecting also goes through waiting under the lock, so only a held print that is
            // past checking can be rejected.
            if (m.group(2).equals("approve")) approve(Integer.parseInt(m.group(1)));
            else synchronized (this) {
                set(waiting(Integer.parseInt(m.group(1))), "REJECTED", "Rejected by admin.");
            }
            return "OK";
        }
        if (method.equals("GET") && path.equals("/documents")) {
            // The first line is the default allowance. Then comes one line per document: number,
            // copies used, its own allowance or empty, and title.
            var out = new StringBuilder("default\t" + documents.defaultAllowed);
            for (var d : documents.docs.values())
                out.append('\n').append(d.no).append('\t').append(d.copies).append('\t')
                        .append(d.allowed == null ? "" : d.allowed).append('\t').append(d.title());
            return out.toString();
        }
        if (method.equals("POST") && path.equals("/allowances")) {
            // The whole body goes to setAllowances. The tests show that a bad body is refused with
            // 400 and nothing is changed.
            documents.setAllowances(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return "OK";
        }
        throw new Rej(404, "Not found");
    }

    /** The asking computer's prints; ?since=V waits up to 30 seconds for a change from V. */
    synchronized String notify(HttpExchange x, String addr) throws InterruptedException {
        // The loop below holds this object's lock, but wait releases it, so set can bump version
        // and call notifyAll. It ends on any change or after 30 seconds, and then replies with the
        // current version in X-PrintGate-Version. Any other query, or none, answers at once.
        String q = x.getRequestURI().getQuery();
        if (q != null && q.matches("since=\\d+")) {
            long since = Long.parseLong(q.substring(6)), end = System.currentTimeMillis() + 30_000;
            while (version == since && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        }
        x.getResponseHeaders().set("X-PrintGate-Version", Long.toString(version));
        // A computer sees at most its 100 newest prints.
        return list(addr, 100);
    }

    /** Jobs newest first, one line each: id, state, queue, title, detail, epoch ms; with no
        address, all jobs and each one's computer. */
    synchronized String list(String addr, int most) {
        // most counts only matching lines, so a computer's 100 newest prints are found even among
        // other computers' jobs.
        var out = new StringBuilder();
        for (int i = jobs.size() - 1; i >= 0 && most > 0; i--) {
            Job j = jobs.get(i);
            if (addr != null && !j.addr.equals(addr)) continue;
            most--;
            out.append(j.id).append('\t').append(j.state).append('\t').append(queue).append('\t').append(j.title)
                    .append('\t').append(j.detail).append('\t').append(j.updated);
            // The seventh column holds the host and the address, or the address alone when the
            // print named no host.
            if (addr == null) out.append('\t').append(j.host.isEmpty() ? j.addr : j.host + " " + j.addr);
            out.append('\n');
        }
        return out.toString().stripTrailing();
    }

    /** A held print that waits for the admin; 404 and 409 otherwise. */
    synchronized Job waiting(int id) throws Rej {
        // A held job still reading Checking limits gets 409, because check is still working on it.
        for (Job j : jobs)
            if (j.id == id) {
                if (!j.state.equals("HELD") || j.detail.equals("Checking limits"))
                    throw new Rej(409, "Job " + id + " is not waiting for approval");
                return j;
            }
        throw new Rej(404, "No job " + id);
    }

    /**
     * The state changes under the lock, so two approvals of one job cannot both pass waiting. The
     * full number asked is reserved, even above the allowance.
     */
    void approve(int id) throws Rej, IOException {
        Job j;
        synchronized (this) {
            j = waiting(id);
            set(j, "QUEUED", "Approved by admin.");
        }
        // A print that matched nothing, or matched uncertainly, is sent without being counted.
        if (j.match != null && j.match.certain()) {
            documents.reserve(j.match.doc(), j.asked, System.currentTimeMillis());
            j.reserved = j.asked;
        }
        // Added directly because QUEUED is already set.
        toPrint.add(j);
    }

    /** Runs a Windows PowerShell script and waits for it to end. */
    static void powershell(String script) throws IOException, InterruptedException {
        // The script goes to a temporary file that is deleted afterwards. Its output is discarded
        // and its exit code is not read.
        Path tmp = Files.createTempFile("printgate-", ".ps1");
        try {
            // The byte-order mark makes Windows PowerShell read the script as UTF-8, so non-ASCII
            // paths survive.
            Files.write(tmp, ("\uFEFF" + script).getBytes(StandardCharsets.UTF_8));
            new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-File", tmp.toString())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor();
        } finally { Files.deleteIfExists(tmp); }
    }
}
