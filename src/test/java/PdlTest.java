import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PdlTest {
    static final String UEL = "\u001b%-12345X";

    /** PCL XL: two pages, the first with three copies; PJL asks for the job twice. */
    static byte[] pclXl(int jobCopies) {
        return Pages.ascii(UEL + "@PJL SET COPIES=" + jobCopies + "\r\n@PJL ENTER LANGUAGE=PCLXL\r\n"
                + ") HP-PCL XL;2;0\n\u0043\u00c0\u0003\u00f8\u0031\u0044\u0043\u0044" + UEL);
    }

    @Test void pjlNamesTheJobItsComputerAndCopies() {
        var info = Pdl.inspect(Pages.ascii(UEL + "@PJL JOB NAME=\"job\"\r\n@PJL SET JOBNAME=\"Invoice 7\"\r\n"
                + "@PJL SET JOBATTR=\"JobAcct2=PC-07\"\r\n@PJL SET COPIES=3\r\n@PJL ENTER LANGUAGE=PCL\r\n"
                + "\u001bE text \u001bE" + UEL + "@PJL EOJ\r\n" + UEL));
        assertEquals("Invoice 7", info.name());
        assertEquals("PC-07", info.host());
        assertEquals(3, info.copies());
        assertEquals("PCL", info.language());
        assertEquals(-1, info.pages());
    }

    @Test void pclXlCountsPageCopiesTimesTheJobCopies() {
        var info = Pdl.inspect(pclXl(2));
        assertEquals("PCLXL", info.language());
        assertEquals(2, info.pages());
        assertEquals(8, info.impressions());
        assertEquals(3, info.copies());
    }

    @Test void postScriptReadsItsComments() {
        var info = Pdl.inspect(Pages.ascii("%!PS-Adobe-3.0\n%%Title: (Packing list)\n%%For: dara\n%%Pages: 2\n"
                + "<< /NumCopies 2 >> setpagedevice\n%%Page: 1 1\nshowpage\n%%Page: 2 2\nshowpage\n%%EOF\n"));
        assertEquals("Packing list", info.name());
        assertEquals("dara", info.user());
        assertEquals(2, info.pages());
        assertEquals(2, info.copies());
        assertEquals(4, info.impressions());
    }

    @Test void pdfCopiesAreFoundInRepeatedPages() {
        var a = Pages.page("Page A of the packing list"); var b = Pages.page("Page B of the packing list");
        for (byte[] pdf : new byte[][] {Pages.pdf(a, b, a, b), Pages.pdf(a, a, b, b)}) {
            var info = Pdl.inspect(pdf);
            assertEquals(2, info.copies());
            assertEquals(2, info.pages());
            assertEquals(4, info.impressions());
            assertTrue(Pdl.samePages(info.fingerprint(), Pdl.inspect(Pages.pdf(a, b)).fingerprint()));
        }
        assertEquals(0, Pdl.inspect(Pages.pdf(a, b)).copies());
        // each page's resources in an object of their own, ahead of its content stream
        String own = new String(Pages.pdf(a, b), StandardCharsets.ISO_8859_1);
        for (int at : new int[] {3, 6})
            own = own.replace("/Resources << /XObject << /Im1 " + (at + 2) + " 0 R >> >>", "/Resources " + (at + 20) + " 0 R")
                    .replace("\n" + (at + 1) + " 0 obj\n", "\n" + (at + 20) + " 0 obj\n<< /XObject << /Im1 " + (at + 2)
                            + " 0 R >> >>\nendobj\n" + (at + 1) + " 0 obj\n");
        var separate = Pdl.inspect(Pages.ascii(own));
        assertEquals(0, separate.copies());
        assertEquals(2, separate.pages());
        assertNull(Pdl.reduceCopies(Pages.ascii(own), 1));
    }

    @Test void reduceCopiesKeepsOneRunOfAPdf() {
        var a = Pages.page("Page A of the packing list"); var b = Pages.page("Page B of the packing list");
        String once = Pdl.inspect(Pages.pdf(a, b)).fingerprint();
        for (byte[] pdf : new byte[][] {Pages.pdf(a, b, a, b, a, b), Pages.pdf(a, a, a, b, b, b)}) {
            var two = Pdl.inspect(Pdl.reduceCopies(pdf, 2));
            assertEquals(2, two.copies());
            assertEquals(4, two.impressions());
            var one = Pdl.inspect(Pdl.reduceCopies(pdf, 1));
            assertEquals(2, one.pages());
            assertEquals(2, one.impressions());
            assertTrue(Pdl.samePages(once, one.fingerprint()));
        }
    }

    @Test void reduceCopiesRewritesPjlAndRefusesWhatItCannotCut() {
        String job = UEL + "@PJL SET QTY=5\r\n@PJL ENTER LANGUAGE=POSTSCRIPT\r\n%!PS\nshowpage\n" + UEL;
        assertEquals(job.replace("QTY=5", "QTY=2"), new String(Pdl.reduceCopies(Pages.ascii(job), 2), StandardCharsets.ISO_8859_1));
        assertNull(Pdl.reduceCopies(Pages.ascii(job), 0));
        assertNull(Pdl.reduceCopies(Pages.ascii("%!PS\n<< /NumCopies 4 >> setpagedevice\nshowpage\n"), 2));
        // copies set on a PCL XL page can't be cut by the PJL count
        assertNull(Pdl.reduceCopies(pclXl(1), 1));
        assertNotNull(Pdl.reduceCopies(Pages.ascii(new String(pclXl(2), StandardCharsets.ISO_8859_1)
                .replace("\u00c0\u0003\u00f8\u0031", "")), 1));
    }
}
