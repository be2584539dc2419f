/*
 * Runs one gate, shared by every test here, with a 1 MB limit; the tests send prints and check the
 * status each reaches, the count kept per recognized document, and the /notify long poll. Shared
 * counts are why each test uses its own bill number. until returns a print's fields: index 4 is
 * the message, 1 the status, 2 the printer.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server as computers use it: prints on the raw port, answers on /notify. */
class PrintGateTest {
    @TempDir static Path dir;
    static Gate gate;

    @BeforeAll static void start() throws Exception { gate = new Gate(dir, true, null, "max.mb=1\n"); }
    @AfterAll static void stop() { gate.stop(); }

    @Test void billOfLadingWithinTheAllowanceIsPrintedAndCounted() throws Exception {
        byte[] pdf = Pages.pdf(Pages.billOfLading("MAEU100200"));
        // A first print of a new number is within the allowance of 2, counted once and expected to
        // reach the printer byte for byte.
        int id = gate.print(pdf);
        var queued = gate.until(id, f -> f[4].startsWith("Within"));
        assertEquals("Within the copy limit: Recognized: BILL OF LADING MAEU100200 (first time) (1 of 2 copies).", queued[4]);
        assertEquals("Test printer", queued[2]);
        assertEquals("Printed: 1 pages.", gate.until(id, "SENT")[4]);
        assertEquals(1, gate.counted("BILL OF LADING MAEU100200"));
        assertTrue(gate.printed(pdf));
    }

    @Test void printsPastTheAllowanceAreCutDownThenRejected() throws Exception {
        var page = Pages.billOfLading("MAEU300400");
        gate.until(gate.print(Pages.pdf(page)), "SENT");
        // After one sent copy only one remains, so one page goes out, two are blocked and the
        // count reaches 2.
        int cut = gate.print(Pages.pdf(page, page, page));
        assertEquals("Above the copy limit: printed 1 of the 3 copies asked for; 2 blocked.", gate.until(cut, "SENT")[4]);
        assertEquals(2, gate.counted("BILL OF LADING MAEU300400"));
        // Ordering by the digits in the name puts job 10 after job 9, which plain text order would
        // not.
        var last = Files.list(gate.printed).max(java.util.Comparator.comparing(
                f -> Integer.parseInt(f.getFileName().toString().replaceAll("\\D", "")))).orElseThrow();
        assertEquals(1, Pdl.inspect(last).pages());
        var rejected = gate.until(gate.print(Pages.pdf(page)), "REJECTED");
        assertEquals("Above the copy limit: 2 of 2 copies already printed. Nothing was printed (1 blocked).", rejected[4]);
        assertEquals(2, gate.counted("BILL OF LADING MAEU300400"));
    }

    @Test void printWithTooLittleTextIsHeld() throws Exception {
        // A held print never reaches SENT or REJECTED, so this waits only for the status to leave
        // the checking stage.
        var held = gate.until(gate.print(Pages.pdf(Pages.page("Thank you"))), f -> !f[4].equals("Checking limits"));
        assertEquals("HELD", held[1]);
        assertEquals("PrintGate could not recognize this document: there is not enough readable text on the page.", held[4]);
    }

    @Test void incompleteOrOversizedPrintsAreRejected() throws Exception {
        byte[] pdf = Pages.pdf(Pages.billOfLading("MAEU500600"));
        // Half the bytes lack the PDF's end, so the print is refused as incomplete.
        var cut = gate.until(gate.print(Arrays.copyOf(pdf, pdf.length / 2)), "REJECTED");
        assertEquals("The print arrived incomplete. Nothing was printed.", cut[4]);
        // a long run of NUL bytes, as raster data has, before a complete end
        byte[] runs = Pages.ascii(new String(pdf, StandardCharsets.ISO_8859_1).replaceFirst("\n", "\n" + "\0".repeat(300_000)));
        gate.until(gate.print(runs), "SENT");
        // copyOf pads with zero bytes to just over 1 MiB, past the max.mb=1 setting.
        byte[] big = Arrays.copyOf(pdf, 1024 * 1024 + 10);
        assertEquals("Document is larger than 1 MB. Nothing was printed.", gate.until(gate.print(big), "REJECTED")[4]);
    }

    @Test void notifyListsTheAskingComputersPrintsAndWaitsForAChange() throws Exception {
        var now = gate.get("/notify");
        assertEquals(200, now.statusCode());
        assertEquals("text/plain; charset=utf-8", now.headers().firstValue("Content-Type").orElseThrow());
        String v = now.headers().firstValue("X-PrintGate-Version").orElseThrow();
        // Asking with the current version is expected to wait for a change; after half a second it
        // is still open.
        var waiting = gate.client.sendAsync(HttpRequest.newBuilder(gate.uri("/notify?since=" + v)).build(),
                HttpResponse.BodyHandlers.ofString());
        Thread.sleep(500);
        assertFalse(waiting.isDone());
        // other requests don't wait behind it
        assertEquals(v, gate.get("/notify").headers().firstValue("X-PrintGate-Version").orElseThrow());
        int id = gate.print(Pages.pdf(Pages.page("Thank you")));
        var changed = waiting.get(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNotEquals(v, changed.headers().firstValue("X-PrintGate-Version").orElseThrow());
        // The new print changes the version and heads the waiting reply as its id and a tab.
        assertTrue(changed.body().startsWith(id + "\t"), changed.body());
        // another computer sees none of these prints
        var other = otherAddress();
        // Prints here came over loopback, so a request from a non-loopback address should list
        // none; with no such address the check is skipped.
        if (other != null) {
            var r = gate.client.send(HttpRequest.newBuilder(URI.create("http://" + other + ":" + gate.http + "/notify"))
                    .build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("", r.body().strip());
        }
    }

    @Test void aMissingSettingsFileOrPrinterStopsItWithOneLine() throws Exception {
        Files.writeString(dir.resolve("empty.properties"), "http.port=1\n");
        for (String settings : new String[] {"none.properties", "empty.properties"}) {
            // Runs PrintGate in a new JVM on this classpath with stderr merged; output is read to
            // its end before waitFor, and each case must exit 1 with one line naming the file.
            var p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), "PrintGate", dir.resolve(settings).toString())
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes()).strip();
            assertEquals(1, p.waitFor());
            assertFalse(out.contains("\n"), out);
            assertTrue(out.contains(settings), out);
        }
    }

    /** This machine's address on its network, as another computer is seen, or null. */
    static String otherAddress() throws Exception {
        // Takes the first non-loopback IPv4 address in interface enumeration order.
        for (var n : java.util.Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (var a : java.util.Collections.list(n.getInetAddresses()))
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
        return null;
    }
}
