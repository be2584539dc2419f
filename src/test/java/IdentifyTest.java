/*
 * Checks the type, id, display text and rotation that Identify reports for pages drawn by Pages.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Identify through PrintGate.powershell, which finds the OCR stand-in in stubs/ first on the PATH. */
class IdentifyTest {
    @Test void billOfLadingAndInvoiceGiveTheirTypeAndNumber() {
        var bl = Identify.identify(List.of(Pages.billOfLading("MAEU123456")));
        assertEquals("BILL OF LADING", bl.type());
        assertEquals("MAEU123456", bl.id());
        var invoice = Identify.identify(List.of(Pages.page("COMMERCIAL INVOICE", "Invoice No: INV-2024-0087",
                "Seller: Angkor Trading Co Ltd", "Buyer: Mekong Garment Factory", "Date: 05/04/2024",
                "Terms of payment: 30 days", "Total amount: USD 12,400.00")));
        assertEquals("INVOICE", invoice.type());
        // Only the letters and digits of the invoice number are kept: INV-2024-0087 becomes
        // INV20240087.
        assertEquals("INV20240087", invoice.id());
    }

    @Test void customsDeclarationGivesSerialAndYearBesideCustoms() {
        var sad = Identify.identify(List.of(Pages.page("KINGDOM OF CAMBODIA", "SINGLE ADMINISTRATIVE DOCUMENT",
                "CUSTOMS DECLARATION", "Office: Phnom Penh", "CUSTOMS  C 123456   Date 17/06/2024",
                "Exporter: Angkor Trading Co Ltd", "Declarant: Mekong Freight Ltd")));
        assertEquals("SAD", sad.type());
        // The id is the year from the date, then the serial: 2024-123456.
        assertEquals("2024-123456", sad.id());
        assertEquals("C 123456 / 2024", sad.display());
    }

    @Test void tooLittleTextIsOtherWithNoId() {
        var r = Identify.identify(List.of(Pages.page("Thank you")));
        assertEquals("OTHER", r.type());
        assertNull(r.id());
        assertFalse(r.identified());
    }

    @Test void pageUpsideDownIsStillRead() {
        // Rotating by 2 gives a page that Identify reports reading at 180 degrees.
        var r = Identify.identify(List.of(Identify.rotate(Pages.billOfLading("MAEU765432"), 2)));
        assertEquals(180, r.rotation());
        assertEquals("MAEU765432", r.id());
    }
}
