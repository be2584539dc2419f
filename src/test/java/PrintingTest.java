/*
 * Starts a gate per test in a fresh temporary folder and checks that prints ending in REVIEW give
 * back the copies the printer never counted.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the printer makes of a print: a jam, or no printer at all. */
class PrintingTest {
    @TempDir Path dir;

    @Test void aJamEndsInReviewAndGivesTheUncountedCopiesBack() throws Exception {
        // With 1L the two-page print is expected to be counted for one page only, leaving one copy
        // to give back.
        var gate = new Gate(dir, true, 1L, "");
        try {
            var page = Pages.billOfLading("MAEU700800");
            var review = gate.until(gate.print(Pages.pdf(page, page)), "REVIEW");
            assertEquals("The printer counted 1 of the 2 pages; 1 copies were given back.", review[4]);
            assertEquals(1, gate.counted("BILL OF LADING MAEU700800"));
        } finally { gate.stop(); }
    }

    @Test void anUnreachablePrinterEndsInReviewWithTheCopiesGivenBack() throws Exception {
        // With false the print is expected to fail to connect, so nothing is counted.
        var gate = new Gate(dir, false, null, "");
        var review = gate.until(gate.print(Pages.pdf(Pages.billOfLading("MAEU900100"))), "REVIEW");
        assertEquals("Could not reach the printer: Connection refused. Nothing was printed.", review[4]);
        assertEquals(0, gate.counted("BILL OF LADING MAEU900100"));
    }
}
