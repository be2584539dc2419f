/*
 * Tests that Documents keeps documents, copy counts, ids, text tokens and allowances in
 * documents.properties across a fresh load. Also tests that bad allowance bodies are refused with
 * status 400 and leave both memory and the file unchanged.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentsTest {
    @TempDir Path dir;

    /**
     * A result of type OTHER with no id, which can be recognised only by the tokens of its words.
     */
    static Identify.Result text(String words) {
        return new Identify.Result("OTHER", null, "", Identify.tokens(words), 0, "");
    }

    @Test void recordKeepsDocumentsNumberingAndAllowancesAcrossALoad() throws Exception {
        Path file = dir.resolve("documents.properties");
        var docs = new Documents(file);
        var bl = docs.match(new Identify.Result("BILL OF LADING", "BL12345", "BL12345", Set.of(), 0, ""),
                "", "bl.pdf", 5).doc();
        var letter = docs.match(text("shipper consignee vessel voyage container cartons seal"), "", "letter", 6).doc();
        docs.reserve(bl, 2, 7);
        docs.setAllowances("default\t3\n" + letter.no + "\t5\n");

        var again = new Documents(file);
        assertEquals(3, again.defaultAllowed);
        assertEquals(2, again.docs.get(bl.no).copies);
        assertEquals("BL12345", again.docs.get(bl.no).id);
        assertEquals(5, again.allowed(again.docs.get(letter.no)));
        assertEquals(letter.tokens, again.docs.get(letter.no).tokens);
        // the same print of the letter is recognised by its text, and numbering goes on after #2
        assertSame(again.docs.get(letter.no),
                again.match(text("shipper consignee vessel voyage container cartons seal"), "", "x", 8).doc());
        // Text unlike either record gets the next number, 3.
        assertEquals(3, again.match(text("invoice quantity price amount currency payment terms"), "", "y", 9).doc().no);
    }

    @Test void badAllowancesAreRefusedAndChangeNothing() throws Exception {
        Path file = dir.resolve("documents.properties");
        var docs = new Documents(file);
        var d = docs.match(text("shipper consignee vessel voyage container cartons seal"), "", "a", 1).doc();
        docs.setAllowances("default\t4\n");
        String before = Files.readString(file);
        // The bad bodies are: an unknown document number, a word, a negative, an empty count, a
        // space in place of the tab, and 10001 copies.
        for (String body : new String[] {"default\t1\n99\t3\n", "default\tmany\n", "default\t-1\n",
                "default\t\n", "default 1\n", d.no + "\t10001\n"}) {
            var e = assertThrows(PrintGate.Rej.class, () -> docs.setAllowances(body), body);
            assertEquals(400, e.status);
        }
        assertEquals(4, docs.defaultAllowed);
        assertNull(d.allowed);
        assertEquals(before, Files.readString(file));
    }
}
