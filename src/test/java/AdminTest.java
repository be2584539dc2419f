import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin's requests against the running server and the printer stand-in. */
class AdminTest {
    @TempDir static Path dir;
    static Gate gate;

    @BeforeAll static void start() throws Exception { gate = new Gate(dir, true, null, ""); }
    @AfterAll static void stop() { gate.stop(); }

    @Test void aHeldPrintApprovedIsPrintedAndCounted() throws Exception {
        // three copies asked for in a way that can't be cut down to the two allowed
        byte[] pdf = Pages.ascii(new String(Pages.pdf(Pages.billOfLading("MAEU121212")), "ISO-8859-1")
                .replace("%PDF-1.4\n", "%PDF-1.4\n% copies: 3\n"));
        // The PDF was edited as ISO-8859-1 text, which maps each byte to one char and back. The
        // bytes printed are therefore the PDF plus the inserted line asking for three copies.
        int id = gate.print(pdf);
        // Waits past Checking limits, so the final hold reason is the one read.
        var held = gate.until(id, f -> !f[4].equals("Checking limits"));
        assertEquals("Above the copy limit: 0 of 2 copies already printed, and this print asks for 3.", held[4]);
        var line = Arrays.stream(gate.get("/jobs").body().split("\n")).filter(l -> l.startsWith(id + "\t")).findFirst();
        // Column 6 of /jobs is the computer, here the loopback address.
        assertEquals("127.0.0.1", line.orElseThrow().split("\t")[6]);
        assertEquals(200, gate.post("/jobs/" + id + "/approve", "").statusCode());
        // Approval reserves all three copies, above the allowance of two.
        assertEquals(3, gate.counted("BILL OF LADING MAEU121212"));
        gate.until(id, f -> !f[1].equals("QUEUED") && !f[1].equals("PRINTING"));
        assertTrue(gate.printed(pdf));
    }

    @Test void aHeldPrintRejectedIsNeverSentAndOnlyHeldPrintsWait() throws Exception {
        byte[] pdf = Pages.pdf(Pages.page("Thank you"));
        int id = gate.print(pdf);
        gate.until(id, f -> f[1].equals("HELD") && !f[4].equals("Checking limits"));
        assertEquals(200, gate.post("/jobs/" + id + "/reject", "").statusCode());
        assertEquals("Rejected by admin.", gate.until(id, "REJECTED")[4]);
        var again = gate.post("/jobs/" + id + "/approve", "");
        assertEquals(409, again.statusCode());
        assertEquals(404, gate.post("/jobs/99999/approve", "").statusCode());
        assertFalse(gate.printed(pdf));
    }

    @Test void allowancesChangeWhatTheNextPrintMayTake() throws Exception {
        byte[] pdf = Pages.pdf(Pages.billOfLading("MAEU343434"));
        // The first print uses one copy, which the allowance set next will make the whole limit.
        gate.until(gate.print(pdf), "SENT");
        String no = Arrays.stream(gate.get("/documents").body().split("\n"))
                .filter(l -> l.endsWith("MAEU343434")).findFirst().orElseThrow().split("\t")[0];
        assertEquals("OK", gate.post("/allowances", no + "\t1\n").body().strip());
        var rejected = gate.until(gate.print(pdf), "REJECTED");
        assertEquals("Above the copy limit: 1 of 1 copy already printed. Nothing was printed (1 blocked).", rejected[4]);
        String before = gate.get("/documents").body();
        assertTrue(before.contains("\n" + no + "\t1\t1\tBILL OF LADING MAEU343434"), before);
        // One bad line refuses the whole body, so the valid default before it is not applied
        // either.
        var bad = gate.post("/allowances", "default\t3\n" + no + "\tmany\n");
        assertEquals(400, bad.statusCode());
        assertEquals("Copies must be whole numbers", bad.body().strip());
        assertEquals(before, gate.get("/documents").body());
    }

    @Test void anotherComputerIsRefused() throws Exception {
        // Sends from a non-loopback address of this machine; the test is skipped when there is
        // none.
        String other = PrintGateTest.otherAddress();
        org.junit.jupiter.api.Assumptions.assumeTrue(other != null, "this machine has no other address");
        for (String path : new String[] {"/jobs", "/documents"}) {
            var r = gate.client.send(HttpRequest.newBuilder(URI.create("http://" + other + ":" + gate.http + path)).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            assertEquals(403, r.statusCode());
        }
    }
}
