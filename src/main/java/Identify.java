import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/** Reads a scanned document and works out which shipment document it is:
    a barcode read in the background, the page orientation found by OCR of the
    top half at each rotation, then a customs declaration (SAD) number, the
    barcode, or a bill-of-lading / packing-list / invoice number. */
final class Identify {

    static final int READS_WELL = 60;   // OCR score at which an orientation is taken without trying the rest
    static final int MIN_TOKENS = 6;

    /** what Identify decided about one page */
    record Result(String type, String id, String display, Set<String> tokens,
            int rotation, String note) {
        /** there is a reference to file it under, or enough text tokens to compare pages by */
        boolean identified() { return id != null || tokens.size() >= MIN_TOKENS; }
    }

    /**
     * Takes the scanned pages in order and looks at the first page only, plus the second when the
     * top half reads too little. It returns a Result whose rotation is in degrees (best quarter
     * turns times 90), with the barcode read running alongside the orientation OCR.
     */
    static Result identify(List<BufferedImage> imgs) {
        // An empty list or a missing first page gives OTHER with no id and no tokens, so
        // identified() is false for it.
        if (imgs.isEmpty() || imgs.get(0) == null)
            return new Result("OTHER", null, "", Set.of(), 0, "no page image");
        BufferedImage page = imgs.get(0);

        // the barcode is read in the background while OCR runs: upright first,
        // then turned a quarter
        var codeHit = CompletableFuture.<String>supplyAsync(() -> {
            // Tries the page as scanned, then a quarter turn clockwise, so a code printed sideways
            // can still be read; the first non-null text wins.
            String found = barcode(page);
            return found != null ? found : barcode(rotate(page, 1));
        });
        // orientation: OCR the top half at rotation 0, then 1 and 3, then 2,
        // stopping once the best score reads well
        var hits = new HashMap<Integer, List<Line>>();
        // Scores build up across passes, so after each pass the best is picked among every
        // rotation tried so far, not only the current pass.
        var scores = new HashMap<Integer, Integer>();
        // Starts at 0, which the first pass always scores, so scores.get(best) below never looks
        // up a missing key.
        int best = 0;
        // Upright is tried alone first, then the two sideways turns share one OCR run, and upside
        // down comes last. Each pass costs a single ocrLines call.
        for (int[] pass : new int[][]{{0}, {1, 3}, {2}}) {
            var tops = new ArrayList<BufferedImage>();
            for (int r : pass) tops.add(topHalf(rotate(page, r)));
            var ocr = ocrLines(tops);
            for (int i = 0; i < pass.length; i++) {
                // If the OCR returned fewer lists than images, the missing rotation counts as
                // having no lines and scores 0.
                var lines = i < ocr.size() ? ocr.get(i) : List.<Line>of();
                hits.put(pass[i], lines);
                scores.put(pass[i], score(String.join("\n",
                        lines.stream().map(Line::text).toList())));
            }
            // A rotation replaces best only when it scores strictly higher, so on a tie the
            // current best stays.
            for (var e : scores.entrySet())
                if (e.getValue() > scores.get(best)) best = e.getKey();
            // When no pass reaches READS_WELL, all four rotations are tried and the highest score
            // overall is kept.
            if (scores.get(best) >= READS_WELL) break;
        }
        BufferedImage upright = rotate(page, best);
        // These are only the top-half lines, and they stay the input to sadReference even when the
        // whole page is read below. A customs number is therefore found only if it sits in the top
        // half.
        var blocks = hits.get(best);
        String ocrText = String.join("\n",
                blocks.stream().map(Line::text).toList());
        String basis = "orientation " + (best * 90) + "°, read top half of page 1";
        // too little text in the top half: read the whole first page, and the second if there is one
        if (tokens(ocrText).size() < 12) {
            var pages = new ArrayList<BufferedImage>(List.of(upright));
            if (imgs.size() > 1 && imgs.get(1) != null)
                pages.add(rotate(imgs.get(1), best));
            var full = ocr(pages);
            // The full-page text is added after the top-half text, so the top half appears twice.
            // Tokens form a set, and the keyword checks only test for presence, so the repeat does
            // not change them.
            ocrText = ocrText + "\n" + String.join("\n", full);
            basis = "orientation " + (best * 90) + "°, read page 1"
                    + (pages.size() > 1 ? " and page 2" : "");
        }

        String code;
        // Waits at most 20 seconds for the background read; a timeout or any failure in it counts
        // as no barcode.
        try { code = codeHit.get(20, TimeUnit.SECONDS); }
        catch (Exception e) { code = null; }

        String up = ocrText.toUpperCase(Locale.ROOT);
        var toks = tokens(ocrText);

        // 1. a customs declaration: its number read off the form near the word "CUSTOMS"
        boolean isSad = up.contains("CUSTOMS DECLARATION") || up.contains("SINGLE ADMIN")
                || up.contains("ADMINISTRATIVE DOCUMENT") || up.contains("ASYCUDA");
        if (isSad) {
            // Returns only when a number could be made out; otherwise the page still counts as a
            // customs form for the barcode step.
            String[] sad = sadReference(blocks, code);
            if (sad != null)
                return new Result("SAD", sad[0], sad[1], toks, best * 90, basis + ", " + sad[2]);
        }

        // 2. the barcode
        if (code != null) {
            String id = normalizeId(code);
            // A barcode whose text holds no letters or digits gives an empty id and falls through
            // to the document-word search.
            if (!id.isEmpty())
                return new Result(isSad ? "SAD" : "BARCODE", id, code.strip(), toks,
                        best * 90, basis + ", barcode");
        }

        // 3. a number printed next to a shipment document word
        for (var form : new String[][]{
                {"BILL OF LADING", "(?:B\\s*/\\s*L|BILL\\s+OF\\s+LADING)\\s*"
                        + "(?:NO|NUMBER|N[O0]\\.|#)\\.?\\s*[:.]?\\s*([A-Z0-9][A-Z0-9\\-/]{3,})"},
                {"PACKING LIST", "(?:PACKING\\s+LIST|P\\s*/\\s*L)\\s*"
                        + "(?:NO|NUMBER|N[O0]\\.|#)\\.?\\s*[:.]?\\s*([A-Z0-9][A-Z0-9\\-/]{2,})"},
                {"INVOICE", "INVOICE\\s*(?:NO|NUMBER|N[O0]\\.|#)\\.?\\s*"
                        + "[:.]?\\s*([A-Z0-9][A-Z0-9\\-/]{2,})"}}) {
            // The document word must appear in the text; for a bill of lading the abbreviation B/L
            // standing as a word also counts.
            if (!up.contains(form[0]) && !(form[0].equals("BILL OF LADING")
                    && up.matches("(?s).*\\bB\\s*/\\s*L\\b.*"))) continue;
            var m = Pattern.compile(form[1]).matcher(up);
            // Only the first match of each pattern is examined; if it is rejected, the next form
            // is tried rather than a later match.
            if (!m.find()) continue;
            String n = normalizeId(m.group(1));
            // The number must have at least 3 characters and a digit. Example: "INVOICE NO: DATE"
            // captures DATE and is rejected, while "INVOICE NO. INV-2023/045" gives id INV2023045
            // and keeps INV-2023/045 for display.
            if (n.length() >= 3 && n.chars().anyMatch(Character::isDigit))
                return new Result(form[0], n, m.group(1), toks, best * 90,
                        basis + ", " + form[0].toLowerCase(Locale.ROOT) + " number");
        }

        return new Result("OTHER", null, "", toks, best * 90, basis);
    }

    /** A customs declaration's number and year: the 5-7 digit serial (with an
        optional one-letter prefix) closest to a "CUSTOMS" label, the year of the
        nearest date on its row, else the year in the barcode. Returns
        {id, display, note}, or null when the number cannot be made out. */
    static String[] sadReference(List<Line> lines, String barcode) {
        // Only the barcode's digits are compared with the form, so separators or letters in it do
        // not matter.
        String digits = barcode == null ? "" : barcode.replaceAll("\\D", "");
        // Group 1 is an optional lone capital letter before the number; group 2 is the 5 to 7
        // digits, which must stand alone between spaces or line ends.
        var number = Pattern.compile("(?:^|\\s)(?:([A-Z])\\s+)?(\\d{5,7})(?=\\s|$)");
        // Group 1 is the four-digit year of a day-month-year style date.
        var date = Pattern.compile("\\b\\d{1,2}[-/.]\\d{1,2}[-/.]((?:19|20)\\d{2})\\b");
        String serial = null;
        String prefix = "";
        String year = null;
        double nearest = Double.MAX_VALUE;
        Line found = null;
        for (Line anchor : lines) {
            // Lines that mention customs only as part of "customs declaration" or "customs value"
            // are skipped, since those are headings rather than the label beside the number.
            if (!anchor.text().matches("(?i).*\\bcustoms\\b.*")
                    || anchor.text().matches("(?i).*customs\\s+(declaration|value).*")) continue;
            // Line height, with a floor of 8 pixels, is the unit for the search window.
            int h = Math.max(8, anchor.h());
            for (Line l : lines) {
                // only lines right of / below the label, within a few line heights
                if (l.x() < anchor.x() - h || l.y() < anchor.y() - h
                        || l.y() > anchor.y() + 3 * h) continue;
                // On the label's own line, only the text after the last "customs" is searched, so
                // a number before the label is not taken.
                var m = number.matcher(l == anchor
                        ? l.text().replaceFirst("(?i).*\\bcustoms\\b", "") : l.text());
                if (m.find() && !date.matcher(m.group(2)).find()) {
                    double dist = Math.hypot(l.x() - anchor.x(), (l.y() - anchor.y()) * 2.0);
                    if (dist < nearest) {
                        nearest = dist;
                        serial = m.group(2);
                        prefix = m.group(1) == null ? "" : m.group(1);
                        found = l;
                    }
                }
            }
        }
        if (found != null) {
            int h = Math.max(8, found.h());
            double nearestDate = Double.MAX_VALUE;
            for (Line l : lines) {
                // Only lines within two line heights above or below the serial are searched for a
                // date.
                if (Math.abs(l.y() - found.y()) > 2 * h) continue;
                var m = date.matcher(l.text());
                if (m.find()) {
                    // Distance adds the horizontal and doubled vertical offsets, again favouring
                    // dates on the serial's own row.
                    double dist = Math.abs(l.x() - found.x()) + Math.abs(l.y() - found.y()) * 2.0;
                    if (dist < nearestDate) {
                        nearestDate = dist;
                        year = m.group(1);
                    }
                }
            }
            // a prefix letter OCR read as a line of its own, left of the serial
            if (prefix.isEmpty())
                for (Line l : lines)
                    if (l.text().matches("[A-Z]") && Math.abs(l.y() - found.y()) <= h
                            && l.x() < found.x() && found.x() - l.x() < 8 * h)
                        prefix = l.text();
        }
        if (serial != null && year == null) {
            // The first "20" followed by two digits anywhere in the barcode digits is taken as the
            // year.
            var m = Pattern.compile("(20\\d{2})").matcher(digits);
            if (m.find()) year = m.group(1);
        }
        if (serial == null && !digits.isEmpty()) {
            var m = Pattern.compile("(20\\d{2})").matcher(digits);
            // Example: barcode digits 20231234567890 give year 2023 and the last six digits
            // 567890, so the id is 2023-567890 and the display is "567890 / 2023".
            if (digits.length() >= 12 && m.find()) {
                String y = m.group(1);
                String tail = digits.substring(digits.length() - 6);
                return new String[]{y + "-" + tail, tail + " / " + y,
                        "from the barcode (number not found in the text)"};
            }
            // Returning null lets identify fall back to the plain barcode.
            return null;
        }
        if (serial != null && year != null) {
            // The barcode matches when both the serial and the year occur somewhere in its digits.
            String note = digits.isEmpty() ? "from the number on the form (no barcode found)"
                    : digits.contains(serial) && digits.contains(year)
                            ? "barcode and number on the form match"
                            : "from the number on the form (the barcode does not match)";
            return new String[]{year + "-" + serial,
                    (prefix.isEmpty() ? "" : prefix + " ") + serial + " / " + year, note};
        }
        // A serial with no year from either the form or the barcode is not enough to file the
        // page.
        return null;
    }

    /** common words on shipping documents, for scoring how well OCR read a page */
    static final Set<String> WORDS = Set.of("the", "and", "for", "with", "from", "this", "that", "date",
            "number", "total", "page", "name", "address", "description", "quantity", "price", "amount", "value",
            "weight", "gross", "net", "unit", "code", "item", "goods", "country", "origin", "invoice", "commercial",
            "packing", "list", "bill", "lading", "shipper", "consignee", "notify", "party", "port", "loading",
            "discharge", "vessel", "voyage", "container", "seal", "marks", "freight", "declaration", "customs",
            "export", "import", "exporter", "importer", "declarant", "tariff", "duty", "tax", "office", "reference",
            "ref", "company", "limited", "ltd", "co", "inc", "phone", "tel", "fax", "email", "bank", "payment", "terms",
            "currency", "usd", "khr", "cambodia", "kingdom", "of", "to", "by", "in", "on", "at", "no", "per", "fob",
            "cif", "hs", "pcs", "kgs", "kg", "cbm", "carton", "cartons", "document", "documents", "certificate",
            "license", "permit", "report", "signature", "authorized", "approved", "issued", "street", "road", "city",
            "province", "phnom", "penh", "sihanoukville", "order", "purchase", "contract", "delivery");

    /** how much OCR text reads like a document: dates, years, known words and
        numbers count up, letter/digit jumbles count down */
    static int score(String text) {
        // Example: "Invoice date 12/05/2023" scores 10 for the date, 2 for the year, 4 each for
        // "Invoice" and "date", and 1 for "2023", which makes 21.
        int score = 0;
        var dates = Pattern.compile("\\b\\d{1,2}[-/.]\\d{1,2}[-/.](?:19|20)\\d{2}\\b").matcher(text);
        while (dates.find()) score += 10;
        var years = Pattern.compile("\\b(?:19|20)\\d{2}\\b").matcher(text);
        while (years.find()) score += 2;
        for (String w : text.split("[^\\p{L}\\p{N}]+")) {
            if (w.isEmpty()) continue;
            if (WORDS.contains(w.toLowerCase(Locale.ROOT))) score += 4;
            else if (w.matches("\\d{3,10}")) score++;
            else if (w.matches(".*\\d.*") && w.matches(".*\\p{L}.*")
                    && w.replaceAll("(\\d+|\\p{L}+)", "x").length() >= 3) score -= 3;
        }
        return score;
    }

    /** upper-cased words of 4+ letters and codes of 3+ characters holding a digit */
    static Set<String> tokens(String text) {
        // A sorted set, so repeats collapse and similarity compares only which tokens occur.
        var set = new TreeSet<String>();
        for (String part : text.toUpperCase(Locale.ROOT).split("[\\s,;:()\\[\\]\"'|]+")) {
            // Punctuation inside a part is removed rather than split on. Example: "INV-2023/045"
            // becomes the single token INV2023045.
            String t = part.replaceAll("[^\\p{L}\\p{N}]", "");
            boolean hasDigit = t.chars().anyMatch(Character::isDigit);
            if (hasDigit && t.length() >= 3) set.add(fixDigits(t));
            else if (!hasDigit && t.length() >= 4 && t.chars().allMatch(Character::isLetter)) set.add(t);
        }
        return set;
    }

    /**
     * Upper-cases the text, keeps only A-Z and 0-9, then repairs misread digits, so the same
     * reference written with different separators yields one id.
     */
    static String normalizeId(String s) {
        return fixDigits(s.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", ""));
    }

    /** in a mostly-digit code, O/I/L after a letter prefix of up to 3 are OCR'd 0/1/1 */
    static String fixDigits(String s) {
        // Codes where digits make up under 60% of the characters are left alone. Example:
        // "INV2O23" has 3 digits in 7 characters (30 < 42) and is unchanged.
        if (s.chars().filter(Character::isDigit).count() * 10L < s.length() * 6) return s;
        var m = Pattern.compile("^([A-Z]{0,3})(.*)$").matcher(s);
        if (!m.matches()) return s;
        // Example: "B1L2O345" has 5 digits in 8 characters (50 ≥ 48); the prefix is B and the rest
        // becomes 1120345, giving B1120345.
        return m.group(1) + m.group(2).replace('O', '0').replace('I', '1').replace('L', '1');
    }

    /** Jaccard similarity of two token sets */
    static double similarity(Set<String> a, Set<String> b) {
        if (a.isEmpty() || b.isEmpty()) return 0.0;
        int common = 0;
        for (String t : a) if (b.contains(t)) common++;
        // Shared tokens over all distinct tokens. Example: sets of 5 and 6 sharing 3 give 3 / 8 =
        // 0.375.
        return (double) common / (a.size() + b.size() - common);
    }

    static BufferedImage topHalf(BufferedImage img) {
        // The floor of 1 keeps a one-pixel-high image from asking for a zero-height sub-image.
        return img.getSubimage(0, 0, img.getWidth(), Math.max(1, img.getHeight() / 2));
    }

    /** a standalone grey copy (a sub-image shares its parent's raster) */
    static BufferedImage solid(BufferedImage img) {
        var copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        // getData hands over a copy of the pixels, so the new image no longer depends on the
        // source raster.
        copy.getRaster().setRect(img.getData());
        return copy;
    }

    /** grey image turned by quarter turns: 1 = clockwise, 2 = half, 3 = anticlockwise */
    static BufferedImage rotate(BufferedImage img, int quarters) {
        // A whole number of turns returns the same image object, not a grey copy.
        if (quarters % 4 == 0) return img;
        int w = img.getWidth();
        int h = img.getHeight();
        boolean sideways = quarters % 2 == 1;
        var out = new BufferedImage(sideways ? h : w, sideways ? w : h, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster src = img.getRaster();
        byte[] dst = ((DataBufferByte) out.getRaster().getDataBuffer()).getData();
        int outW = out.getWidth();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            // Band 0 of the source is taken as the grey value for each pixel.
            src.getSamples(0, y, w, 1, 0, row);
            for (int x = 0; x < w; x++) {
                int nx;
                int ny;
                switch (quarters % 4) {
                    case 1:
                        // Clockwise: source (x, y) lands at (h-1-y, x). Example: with w=4 and h=2,
                        // the top-left pixel goes to column 1, row 0, the top-right of the 2-wide
                        // output.
                        nx = h - 1 - y;
                        ny = x;
                        break;
                    case 2:
                        nx = w - 1 - x;
                        ny = h - 1 - y;
                        break;
                    default:
                        // Three quarters, anticlockwise: source (x, y) lands at (y, w-1-x).
                        nx = y;
                        ny = w - 1 - x;
                        break;
                }
                dst[ny * outW + nx] = (byte) row[x];
            }
        }
        return out;
    }

    /** the text of a barcode on the page, or null when none (or too short) is found */
    static String barcode(BufferedImage img) {
        try {
            var hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS,
                    List.of(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.QR_CODE,
                            BarcodeFormat.PDF_417, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC));
            int w = img.getWidth();
            int h = img.getHeight();
            // Band 0 of each pixel is copied into a plain luminance array that the barcode reader
            // takes as its source.
            byte[] lum = new byte[w * h];
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                img.getRaster().getSamples(0, y, w, 1, 0, row);
                for (int x = 0; x < w; x++) lum[y * w + x] = (byte) row[x];
            }
            var bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(lum, w, h, 0, 0, w, h, false)));
            String text = new MultiFormatReader().decode(bitmap, hints).getText();
            // A code shorter than 6 letters and digits is treated as noise.
            return text != null && normalizeId(text).length() >= 6 ? text : null;
        } catch (Exception | NoClassDefFoundError e) {
            return null;
        }
    }

    /** one OCR line with its bounding box */
    record Line(int x, int y, int w, int h, String text) {}

    static List<String> ocr(List<BufferedImage> imgs) {
        var out = new ArrayList<String>();
        for (var lines : ocrLines(imgs))
            out.add(String.join("\n", lines.stream().map(Line::text).toList()));
        return out;
    }

    /** OCR lines of each image through the Windows OCR engine (via PowerShell);
        an image that could not be read gets an empty list */
    static List<List<Line>> ocrLines(List<BufferedImage> imgs) {
        var out = new ArrayList<List<Line>>();
        Path dir = null;
        try {
            dir = Files.createTempDirectory("printgate-ocr-");
            var quoted = new ArrayList<String>();
            for (int i = 0; i < imgs.size(); i++) {
                Path f = dir.resolve(i + ".bmp");
                ImageIO.write(solid(imgs.get(i)), "bmp", f.toFile());
                // Each path goes into a single-quoted PowerShell string, where a quote is written
                // by doubling it.
                quoted.add("'" + f.toString().replace("'", "''") + "'");
            }
            // The script picks an OCR engine from the user's profile languages, else en-US. For
            // each file it writes name.bmp.txt with one row per line: the smallest x and y over
            // the word boxes, the width and height out to the largest edges, and the text.
            PrintGate.powershell("Add-Type -AssemblyName System.Runtime.WindowsRuntime\r\n$null=[Windows.Storage.StorageFile,Windows.Storage,ContentType=WindowsRuntime]\r\n$null=[Windows.Media.Ocr.OcrEngine,Windows.Foundation,ContentType=WindowsRuntime]\r\n$null=[Windows.Graphics.Imaging.BitmapDecoder,Windows.Graphics,ContentType=WindowsRuntime]\r\n$asTask=([System.WindowsRuntimeSystemExtensions].GetMethods()|?{$_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'})[0]\r\nfunction Await($op,[Type]$t){$task=$asTask.MakeGenericMethod($t).Invoke($null,@($op));$task.Wait(-1)|Out-Null;$task.Result}\r\n$engine=[Windows.Media.Ocr.OcrEngine]::TryCreateFromUserProfileLanguages()\r\nif(-not $engine){$engine=[Windows.Media.Ocr.OcrEngine]::TryCreateFromLanguage((New-Object Windows.Globalization.Language 'en-US'))}\r\nforeach($f in @("
                    + String.join(",", quoted)
                    + ")){\r\n  $file=Await ([Windows.Storage.StorageFile]::GetFileFromPathAsync($f)) ([Windows.Storage.StorageFile])\r\n  $stream=Await ($file.OpenAsync([Windows.Storage.FileAccessMode]::Read)) ([Windows.Storage.Streams.IRandomAccessStream])\r\n  $dec=Await ([Windows.Graphics.Imaging.BitmapDecoder]::CreateAsync($stream)) ([Windows.Graphics.Imaging.BitmapDecoder])\r\n  $bmp=Await ($dec.GetSoftwareBitmapAsync()) ([Windows.Graphics.Imaging.SoftwareBitmap])\r\n  $res=Await ($engine.RecognizeAsync($bmp)) ([Windows.Media.Ocr.OcrResult])\r\n  $out=foreach($l in $res.Lines){$r=$l.Words|%{$_.BoundingRect};$x=($r|%{$_.X}|Measure -Minimum).Minimum;$y=($r|%{$_.Y}|Measure -Minimum).Minimum\r\n    $x2=($r|%{$_.X+$_.Width}|Measure -Maximum).Maximum;$y2=($r|%{$_.Y+$_.Height}|Measure -Maximum).Maximum\r\n    \"{0}`t{1}`t{2}`t{3}`t{4}\" -f [int]$x,[int]$y,[int]($x2-$x),[int]($y2-$y),$l.Text}\r\n  [IO.File]::WriteAllText($f+'.txt',($out -join \"`n\"),[Text.Encoding]::UTF8)\r\n  $stream.Dispose()\r\n}\r\n");
            for (int i = 0; i < imgs.size(); i++) {
                // Output files are found by the same index as the images, so the result list lines
                // up with the input list.
                Path f = dir.resolve(i + ".bmp.txt");
                var lines = new ArrayList<Line>();
                if (Files.exists(f)) {
                    // each line: x, y, width, height, text — tab separated
                    for (String row : Files.readString(f, StandardCharsets.UTF_8).replace("\ufeff", "")
                            .split("\n")) {
                        // The limit of 5 keeps any tabs in the recognised text inside the text
                        // column.
                        String[] cols = row.split("\t", 5);
                        if (cols.length != 5) continue;
                        try {
                            lines.add(new Line(Integer.parseInt(cols[0].strip()),
                                    Integer.parseInt(cols[1].strip()), Integer.parseInt(cols[2].strip()),
                                    Integer.parseInt(cols[3].strip()), cols[4].strip()));
                        } catch (NumberFormatException e) {}
                    }
                }
                // An image whose output file is missing gets an empty list in its place.
                out.add(lines);
            }
        } catch (Exception e) {
            while (out.size() < imgs.size()) out.add(List.of());
        } finally {
            if (dir != null) {
                try (Stream<Path> files = Files.list(dir)) {
                    // Files are deleted before the folder, since only an empty folder can be
                    // removed.
                    for (Path f : files.toList()) Files.deleteIfExists(f);
                    Files.deleteIfExists(dir);
                } catch (Exception e) {}
            }
        }
        return out;
    }
}
