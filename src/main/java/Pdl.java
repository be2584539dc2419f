/*
 * Pulls accounting details out of a raw print job held as bytes: job name, user, host, copies,
 * page and impression counts and the page description language. These come from PJL lines first
 * and then from a PCL XL, PostScript or PDF body. For PDFs, Raster indexes object offsets and page
 * objects in an ISO-8859-1 copy of the bytes. pageHashes and copyLayout use that index to detect a
 * document printed as repeated copies, while page and fingerprint render up to the first three
 * pages of stacked image strips into 64x64 dark-cell bitmaps that samePages compares between jobs.
 * reduceCopies shrinks a job to a given copy count, for PDFs through keepPages and otherwise by
 * rewriting PJL COPIES or QTY values.
 */
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

final class Pdl {

    /**
     * Each page fingerprint has GRID x GRID cells, one bit each: 64 x 64 = 4096 bits, which is 512
     * bytes or 1024 hex characters.
     */
    static final int GRID = 64;
    /**
     * Only the first three pages of a PDF are rendered and fingerprinted, which bounds the
     * rendering cost on long documents.
     */
    static final int MAX_FP_PAGES = 3;

    /**
     * pages and impressions are -1 when they could not be determined, and copies is 0 when no copy
     * count was found. fingerprint is a comma-separated list of per-page hex strings, or empty.
     */
    record Info(String name, String user, String host, int copies, int pages, int impressions,
            String language, String fingerprint) {
        /**
         * Shorthand for callers that have no fingerprint; it stores the empty string.
         */
        Info(String n, String u, String h, int c, int p, int i, String l) {
            this(n, u, h, c, p, i, l, "");
        }
    }

    /**
     * The whole file is read into memory before inspection.
     */
    static Info inspect(Path path) throws IOException {
        return inspect(Files.readAllBytes(path));
    }

    static Info inspect(byte[] bytes) {
        String name = "", user = "", host = "", language = "";
        int copies = 0;
        // The head is the first 256 KiB. The tail is the last 64 KiB but never overlaps the head:
        // for a 300 KiB job it runs from 256 KiB to 300 KiB, so it is 44 KiB long.
        String head = ascii(bytes, 0, Math.min(bytes.length, 256 * 1024));
        String tail = bytes.length > 256 * 1024
                ? ascii(bytes, Math.max(256 * 1024, bytes.length - 64 * 1024), bytes.length) : "";
        // The head is scanned before the tail, so a later SET line overwrites name, user and host,
        // while language keeps the first ENTER LANGUAGE seen.
        for (String text : new String[] {head, tail}) {
            // Captures the rest of each @PJL line, stopping at a line break or at an escape byte
            // that starts the following data.
            Matcher m = Pattern.compile("@PJL[ \\t]+([^\\r\\n\\x1b]*)", Pattern.CASE_INSENSITIVE).matcher(text);
            while (m.find()) {
                String line = m.group(1).strip();
                String upper = line.toUpperCase();
                if (upper.startsWith("SET JOBNAME") || upper.startsWith("SET DOCNAME")) {
                    name = value(line);
                } else if (upper.startsWith("JOB") && upper.contains("NAME") && name.isEmpty()) {
                    name = quoted(line, "NAME");
                } else if (upper.startsWith("SET USERNAME")) {
                    user = value(line);
                } else if (upper.startsWith("SET JOBATTR")) {
                    String attr = value(line);
                    // The substring(9) calls strip the nine-character prefixes "JobAcct1=" and
                    // "JobAcct2=". The JobAcct1 value fills user only when no SET USERNAME came
                    // first.
                    if (attr.startsWith("JobAcct1=") && user.isEmpty()) user = attr.substring(9);
                    if (attr.startsWith("JobAcct2=")) host = attr.substring(9);
                } else if (upper.startsWith("SET COPIES") || upper.startsWith("SET QTY")) {
                    // The largest count wins. number returns 0 for values outside 1..9999, so such
                    // values never raise copies.
                    copies = Math.max(copies, number(value(line)));
                } else if (upper.startsWith("ENTER LANGUAGE") && language.isEmpty()) {
                    language = value(line).toUpperCase();
                }
            }
        }
        int pages = -1, impressions = -1;
        String fingerprint = "";
        // The test requires xl > 0 because pclXl reads the byte two positions before the marker to
        // choose byte order.
        int xl = indexOf(bytes, "HP-PCL XL".getBytes(StandardCharsets.US_ASCII), 0);
        if (xl > 0) {
            int[] p = pclXl(bytes, xl);
            if (p != null) {
                pages = p[0];
                // p[1] already sums the per-page copy counts, and the job-level PJL copy count
                // multiplies it again.
                impressions = p[1] * Math.max(1, copies);
                // A larger per-page copy count found in the stream replaces the PJL copy count.
                if (p[2] > copies) copies = p[2];
                if (language.isEmpty()) language = "PCLXL";
            }
        } else if (startsWithin(bytes, "%!PS")) {
            // At most the first 8 MiB is searched for DSC comments.
            String ps = ascii(bytes, 0, Math.min(bytes.length, 8 * 1024 * 1024));
            Matcher t = Pattern.compile("%%Pages:\\s*(\\d+)").matcher(ps);
            while (t.find()) pages = Integer.parseInt(t.group(1));
            if (pages < 0) {
                // When there is no numeric %%Pages:, the %%Page: comments are counted. Each must
                // follow a newline, so one on the very first line is not counted.
                int n = count(ps, "\n%%Page:");
                if (n > 0) pages = n;
            }
            if (name.isEmpty()) name = dsc(ps, "%%Title:");
            if (user.isEmpty()) user = dsc(ps, "%%For:");
            Matcher nc = Pattern.compile("/(?:NumCopies|#copies)\\s+(\\d+)").matcher(ps);
            if (nc.find()) copies = Math.max(copies, number(nc.group(1)));
            if (language.isEmpty()) language = "POSTSCRIPT";
        } else if (startsWithin(bytes, "%PDF-")) {
            String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
            // The negative lookahead keeps /Type /Pages tree nodes from being counted as pages.
            Matcher pg = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(pdf);
            int n = 0;
            while (pg.find()) n++;
            if (n > 0) pages = n;
            Matcher nc = Pattern.compile("(?m)^%\\s*copies:\\s*(\\d+)").matcher(pdf);
            if (nc.find()) copies = Math.max(copies, number(nc.group(1)));
            if (language.isEmpty()) language = "PDF";
            int[] layout = null;
            try {
                // When the page images repeat, pages becomes sheets per copy. For example, six
                // pages hashing A B C A B C give {2, 3, 1}: pages 3, copies at least 2,
                // impressions 6.
                layout = copyLayout(new Raster(bytes));
                if (layout != null && layout[0] > 1) {
                    copies = Math.max(copies, layout[0]);
                    pages = layout[1];
                    impressions = layout[0] * layout[1];
                }
            } catch (RuntimeException ignored) {
            }
            try {
                fingerprint = fingerprints(bytes);
                // Keeps one fingerprint per distinct sheet. With order 0 and 2 copies, pages A A B
                // B map p to p*2, giving indexes 0 and 2. Indexes past the fingerprinted pages are
                // dropped.
                if (layout != null && layout[0] > 1 && !fingerprint.isEmpty()) {
                    String[] all = fingerprint.split(",");
                    List<String> keep = new ArrayList<>();
                    for (int p = 0; p < layout[1]; p++) {
                        int src = layout[2] == 1 ? p : p * layout[0];
                        if (src < all.length) keep.add(all[src]);
                    }
                    fingerprint = String.join(",", keep);
                }
            } catch (RuntimeException ignored) {
                fingerprint = "";
            }
        }
        // The PCL escape copy command (1 to 3 digits) is checked only when nothing else gave a
        // copy count and the job is plain PCL or of unknown language.
        if (copies == 0 && (language.isEmpty() || language.equals("PCL"))) {
            Matcher pcl = Pattern.compile("\\x1b&l(\\d{1,3})X").matcher(head);
            if (pcl.find()) copies = number(pcl.group(1));
        }
        // This fallback applies only when no branch set impressions. A job with no count at all
        // keeps pages and impressions at -1.
        if (pages >= 0 && impressions < 0) impressions = pages * Math.max(1, copies);
        // The fingerprint is left as is; only the text fields pass through clean.
        return new Info(clean(name), clean(user), clean(host), copies, pages, impressions, clean(language), fingerprint);
    }

    /** Returns {pages, impressions, largest per-page copy count} of a PCL XL stream, or null. */
    static int[] pclXl(byte[] b, int begin) {
        // The binary stream starts after the end of the marker's header line, so the scan first
        // finds that line's newline.
        int at = begin;
        while (at < b.length && b[at] != '\n') at++;
        if (at >= b.length) return null;
        // ')' in front of the stream header marks little-endian data
        boolean le = begin > 1 && b[begin - 2] == ')';
        at++;
        // current holds the copy count of the page being described and is reset to 1 after each
        // page. maxCopies starts at 1, so p[2] is never below 1.
        int pages = 0, impressions = 0, maxCopies = 1, current = 1;
        // v is the last scalar value read, set to -1 after any non-scalar, so a copy attribute
        // only takes a value that directly precedes it.
        long v = -1;
        try {
            while (at < b.length) {
                int tag = b[at] & 0xff;
                // An escape byte ends the binary stream, since PJL or other data follows it.
                if (tag == 0x1b) break;
                at++;
                switch (tag) {
                    case 0x00, 0x20, 0x09, 0x0a, 0x0b, 0x0c, 0x0d -> {
                    }
                    case 0x41, 0x42, 0x43, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x4b, 0x4c, 0x4d, 0x4e, 0x4f, 0x50, 0x51, 0x52,
                            0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x5b, 0x5c, 0x5d, 0x5e, 0x5f, 0x60, 0x61, 0x62, 0x63, 0x64,
                            0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x6b, 0x6c, 0x6d, 0x6e, 0x6f, 0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76,
                            0x77, 0x78, 0x79, 0x7a, 0x7b, 0x7c, 0x7d, 0x7e, 0x7f, 0x80, 0x81, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88,
                            0x89, 0x8a, 0x8b, 0x8c, 0x8d, 0x8e, 0x8f, 0x90, 0x91, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a,
                            0x9b, 0x9c, 0x9d, 0x9e, 0x9f, 0xa0, 0xa1, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xab, 0xac,
                            0xad, 0xae, 0xaf, 0xb0, 0xb1, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xbb, 0xbc, 0xbd, 0xbe,
                            0xbf -> {
                    }
                    // Each 0x44 tag counts as one page and adds its copy count. For example, a
                    // value 2 followed by attribute 0x31 and then 0x44 adds 2 impressions, and the
                    // next page falls back to 1.
                    case 0x44 -> {
                        pages++;
                        impressions += current;
                        maxCopies = Math.max(maxCopies, current);
                        current = 1;
                    }
                    // Scalars of 1, 2 and 4 bytes are read in the stream's byte order. The casts
                    // for 0xc3 and 0xc4 sign-extend the 16- and 32-bit forms, and 0xc5's four
                    // bytes are skipped without keeping a value.
                    case 0xc0 -> {
                        v = b[at] & 0xff;
                        at++;
                    }
                    case 0xc1 -> {
                        v = unsigned(b, at, 2, le);
                        at += 2;
                    }
                    case 0xc2 -> {
                        v = unsigned(b, at, 4, le);
                        at += 4;
                    }
                    case 0xc3 -> {
                        v = (short) unsigned(b, at, 2, le);
                        at += 2;
                    }
                    case 0xc4 -> {
                        v = (int) unsigned(b, at, 4, le);
                        at += 4;
                    }
                    case 0xc5 -> {
                        v = -1;
                        at += 4;
                    }
                    // An array tag is followed by a length prefix (0xc0 for one byte, 0xc1 for two
                    // bytes), then count elements of width 1, 2 or 4. For example, 0xc9 0xc1 with
                    // count 10 skips 20 bytes. Any other prefix cannot be sized, so the stream is
                    // rejected.
                    case 0xc8, 0xc9, 0xca, 0xcb, 0xcc, 0xcd -> {
                        int n = b[at++] & 0xff;
                        long count;
                        if (n == 0xc0) {
                            count = b[at] & 0xff;
                            at++;
                        } else if (n == 0xc1) {
                            count = unsigned(b, at, 2, le);
                            at += 2;
                        } else {
                            return null;
                        }
                        int width = switch (tag) {
                            case 0xc8 -> 1;
                            case 0xc9, 0xcb -> 2;
                            default -> 4;
                        };
                        at += (int) (count * width);
                        v = -1;
                    }
                    // Multi-value tags are skipped by their fixed sizes, and v is cleared so a
                    // following attribute cannot pick up a stale scalar.
                    case 0xd0 -> {
                        at += 2;
                        v = -1;
                    }
                    case 0xd1, 0xd3 -> {
                        at += 4;
                        v = -1;
                    }
                    case 0xd2, 0xd4, 0xd5 -> {
                        at += 8;
                        v = -1;
                    }
                    case 0xe0 -> {
                        at += 4;
                        v = -1;
                    }
                    case 0xe1, 0xe3 -> {
                        at += 8;
                        v = -1;
                    }
                    case 0xe2, 0xe4, 0xe5 -> {
                        at += 16;
                        v = -1;
                    }
                    case 0xf8 -> {
                        int a = b[at] & 0xff;
                        at++;
                        // Attribute 0x31 with a positive preceding value sets the current page's
                        // copy count, capped at 999.
                        if (a == 0x31 && v > 0) current = (int) Math.min(v, 999);
                    }
                    case 0xf9 -> at += 2;
                    // Embedded data blocks carry a 4-byte length and are skipped whole; the 0xfb
                    // form below uses a 1-byte length.
                    case 0xfa -> at += 4 + (int) unsigned(b, at, 4, le);
                    case 0xfb -> at += 1 + (b[at] & 0xff);
                    // An unrecognised tag means the stream cannot be followed, so no counts are
                    // returned.
                    default -> {
                        return null;
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Running off the end of a truncated stream still returns the pages counted so far,
            // provided there is at least one.
            if (pages == 0) return null;
        }
        return pages == 0 ? null : new int[] {pages, impressions, maxCopies};
    }

    /**
     * Object and page index of a PDF, built from regex matches over the text. Objects with
     * generation 0 are the only ones indexed.
     */
    static final class Raster {

        final byte[] bytes;
        final String pdf;
        /**
         * Maps object number to the offset just after its "obj" keyword. A number defined twice
         * keeps its later offset.
         */
        final Map<Integer, Integer> objects = new HashMap<>();
        /**
         * Page object numbers in page order, taken from the first page tree's Kids or, failing
         * that, from every /Type /Page object.
         */
        final List<Integer> pages = new ArrayList<>();

        Raster(byte[] b) {
            bytes = b;
            // ISO-8859-1 maps each byte to exactly one char, so every index found in this string
            // is also the byte offset into bytes. The stream slicing, hashing and rewriting all depend
            // on that.
            pdf = new String(b, StandardCharsets.ISO_8859_1);
            // The lookbehind stops a match from starting inside a longer number.
            Matcher obj = Pattern.compile("(?<![0-9])(\\d+)\\s+0\\s+obj").matcher(pdf);
            while (obj.find()) objects.put(Integer.parseInt(obj.group(1)), obj.end());
            // Accepts /Kids either after or before /Type /Pages inside the same dictionary. Only
            // the first match is used, and its entries are taken directly as pages.
            Matcher kids = Pattern.compile("/Type\\s*/Pages[^>]*?/Kids\\s*\\[([^\\]]*)\\]|/Kids\\s*\\[([^\\]]*)\\][^>]*?/Type\\s*/Pages")
                    .matcher(pdf);
            if (kids.find()) {
                String k = kids.group(1) != null ? kids.group(1) : kids.group(2);
                Matcher m = Pattern.compile("(\\d+)\\s+0\\s+R").matcher(k);
                while (m.find()) pages.add(Integer.parseInt(m.group(1)));
            }
            if (pages.isEmpty()) {
                // The TreeMap gives this fallback object-number order.
                for (Map.Entry<Integer, Integer> o : new TreeMap<>(objects).entrySet()) {
                    if (dict(pdf, o.getValue()).matches("(?s).*/Type\\s*/Page(?![a-zA-Z]).*")) pages.add(o.getKey());
                }
            }
        }

        int pageCount() {
            return pages.size();
        }

        /** Renders a page made of stacked 8-bit image strips as grayscale, scaled to at most the given width. */
        BufferedImage page(int index, int longest) {
            // An index past the page list yields null, as does a page object that was not indexed.
            if (index >= pages.size()) return null;
            Integer offset = objects.get(pages.get(index));
            if (offset == null) return null;
            String pd = dict(pdf, offset);
            // An indirect /Resources reference is followed once; inline resources stay in the page
            // dictionary.
            Matcher res = Pattern.compile("/Resources\\s+(\\d+)\\s+0\\s+R").matcher(pd);
            if (res.find() && objects.containsKey(Integer.parseInt(res.group(1)))) {
                pd = dict(pdf, objects.get(Integer.parseInt(res.group(1))));
            }
            // The XObject dictionary must be inline and must not contain a nested dictionary,
            // because the lazy match stops at the first closing >>.
            Matcher xo = Pattern.compile("(?s)/XObject\\s*<<(.*?)>>").matcher(pd);
            if (!xo.find()) return null;
            TreeMap<Long, Integer> xobjects = new TreeMap<>();
            // Keys are the digits ending each name, so /Im2 sorts before /Im10 and strips stack in
            // that numeric order. Names without trailing digits are not matched.
            Matcher ref = Pattern.compile("/([A-Za-z]*)(\\d+)\\s+(\\d+)\\s+0\\s+R").matcher(xo.group(1));
            while (ref.find()) xobjects.put(Long.parseLong(ref.group(2)), Integer.parseInt(ref.group(3)));
            if (xobjects.isEmpty()) return null;
            int width = 0;
            long height = 0;
            // The canvas takes the widest strip's width and the sum of all strip heights.
            for (int o : xobjects.values()) {
                String od = dict(pdf, objects.getOrDefault(o, 0));
                width = Math.max(width, num(od, "/Width"));
                height += num(od, "/Height");
            }
            if (width <= 0 || height <= 0) return null;
            // scale is the ceiling of width / longest. For example, width 2480 with longest 1024
            // gives 3, so the canvas is 826 pixels wide.
            int scale = Math.max(1, (width + longest - 1) / longest);
            long rows = height / scale;
            // Rejects canvases whose pixel count would not fit in one Java array.
            if (rows <= 0 || (long) (width / scale) * rows > Integer.MAX_VALUE - 8) return null;
            BufferedImage img = new BufferedImage(width / scale, (int) rows, BufferedImage.TYPE_BYTE_GRAY);
            byte[] out = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
            // Rows no strip reaches stay white.
            Arrays.fill(out, (byte) 0xff);
            int iw = img.getWidth(), ih = img.getHeight(), row = 0;
            for (int o : xobjects.values()) {
                Integer objectStart = objects.get(o);
                if (objectStart == null) return null;
                String od = dict(pdf, objectStart);
                int w = num(od, "/Width"), h = num(od, "/Height");
                int bits = num(od, "/BitsPerComponent");
                int colors = od.contains("/DeviceRGB") ? 3 : od.contains("/DeviceGray") ? 1 : 0;
                // Only 8-bit DeviceRGB or DeviceGray strips are drawn; any other strip makes the
                // whole page unrenderable.
                if (w <= 0 || h <= 0 || bits != 8 || colors == 0) return null;
                byte[] data = decode(bytes, pdf, objectStart, od, objects);
                if (data == null) return null;
                // Only rows fully covered by the decoded data are drawn, so a short stream leaves
                // the rest of its strip white.
                for (int y = 0; y < h && (long) (y + 1) * w * colors <= data.length; y++) {
                    int target = row + y;
                    // Sampling is nearest-neighbour on every scale-th canvas row, counted across
                    // strips. With scale 3 and a first strip 100 rows tall, the second strip's row
                    // 100 is skipped and row 102 is drawn.
                    if (target % scale != 0 || target / scale >= ih) continue;
                    int source = y * w * colors, destination = (target / scale) * iw;
                    for (int x = 0; x < iw && x * scale < w; x++) {
                        int p = source + x * scale * colors;
                        // RGB samples become gray as the plain average of the three channels.
                        out[destination + x] = colors == 1
                                ? data[p]
                                : (byte) (((data[p] & 0xff) + (data[p + 1] & 0xff) + (data[p + 2] & 0xff)) / 3);
                    }
                }
                row += h;
            }
            return img;
        }
    }

    /**
     * Any page that cannot be rendered makes the result empty for the whole document, not just for
     * that page.
     */
    static String fingerprints(byte[] pdf) {
        Raster raster = new Raster(pdf);
        StringBuilder all = new StringBuilder();
        for (int index = 0; index < raster.pageCount() && index < MAX_FP_PAGES; index++) {
            BufferedImage page = raster.page(index, 1024);
            if (page == null) return "";
            if (all.length() > 0) all.append(',');
            all.append(fingerprint(page));
        }
        return all.toString();
    }

    /** Marks the grid cells that are darker than the median cell, as hex. */
    static String fingerprint(BufferedImage page) {
        int width = page.getWidth(), height = page.getHeight();
        byte[] pixels = ((DataBufferByte) page.getRaster().getDataBuffer()).getData();
        double[] sums = new double[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            // Rows and columns map proportionally onto the 64 bands. The long arithmetic keeps y *
            // GRID from overflowing.
            int gy = (int) (y * (long) GRID / height);
            for (int x = 0; x < width; x++) {
                int cell = gy * GRID + (int) (x * (long) GRID / width);
                sums[cell] += pixels[y * width + x] & 0xff;
                counts[cell]++;
            }
        }
        double[] values = new double[sums.length];
        // Cells that received no pixels, which happens on images smaller than 64 pixels, count as
        // white.
        for (int i = 0; i < values.length; i++) values[i] = counts[i] == 0 ? 255 : sums[i] / counts[i];
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        // With 4096 values this takes the upper median, sorted[2048].
        double median = sorted[sorted.length / 2];
        BitSet bits = new BitSet(GRID * GRID);
        for (int i = 0; i < values.length; i++) {
            // A cell must be more than 1.5 gray levels below the median, so pages of near-uniform
            // tone mark few cells.
            if (values[i] < median - 1.5) bits.set(i);
        }
        // toByteArray drops trailing zero bytes, so copyOf pads the result back to 512 bytes and
        // every fingerprint has the same length.
        return HexFormat.of().formatHex(Arrays.copyOf(bits.toByteArray(), GRID * GRID / 8));
    }

    /**
     * Returns the text from begin up to whichever of "stream" or "endobj" comes first, or an empty
     * string if neither appears.
     */
    static String dict(String pdf, int begin) {
        int e = pdf.indexOf("endobj", begin);
        int s = pdf.indexOf("stream", begin);
        if (s >= 0 && (e < 0 || s < e)) e = s;
        return e < 0 ? "" : pdf.substring(begin, e);
    }

    static int num(String text, String key) {
        // The possessive digits prevent backing off to a shorter number, and the lookahead rejects
        // indirect references, so "/Length 12 0 R" yields -1. Only the first occurrence of the key
        // counts.
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s+(\\d++)(?!\\s+0\\s+R)").matcher(text);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    static byte[] decode(byte[] whole, String pdf, int objectStart, String dict, Map<Integer, Integer> objects) {
        int start = pdf.indexOf("stream", objectStart);
        if (start < 0) return null;
        // The 6 skips the "stream" keyword itself, and the end-of-line after it may be CRLF or LF.
        start += 6;
        if (start < whole.length && whole[start] == '\r') start++;
        if (start < whole.length && whole[start] == '\n') start++;
        int length = num(dict, "/Length");
        Matcher ref = Pattern.compile("/Length\\s+(\\d+)\\s+0\\s+R").matcher(dict);
        if (ref.find() && objects.containsKey(Integer.parseInt(ref.group(1)))) {
            // An indirect length is read from the referenced object's body. The " /L " prefix lets
            // num parse a bare number.
            length = num(" /L " + dict(pdf, objects.get(Integer.parseInt(ref.group(1)))).strip(), "/L");
        }
        // Without a usable length, the data runs up to the next "endstream".
        if (length < 0) length = pdf.indexOf("endstream", start) - start;
        if (length < 0 || start + length > whole.length) return null;
        byte[] raw = Arrays.copyOfRange(whole, start, start + length);
        // decodedSize bounds the decoded output, so a small compressed stream cannot expand
        // without limit.
        long limit = decodedSize(dict);
        if (limit < 0) return null;
        try {
            if (dict.contains("/RunLengthDecode")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length * 4);
                int at = 0;
                while (at < raw.length && out.size() < limit) {
                    int t = raw[at++] & 0xff;
                    // In run-length data, 128 ends the data, t below 128 copies the next t+1
                    // bytes, and t above 128 repeats the next byte 257-t times. For example, 0xFE
                    // repeats a byte 3 times. The limit is checked only between runs.
                    if (t == 128) break;
                    if (t < 128) {
                        out.write(raw, at, Math.min(t + 1, raw.length - at));
                        at += t + 1;
                    } else if (at < raw.length) {
                        int value = raw[at++] & 0xff;
                        for (int i = 0; i < 257 - t; i++) out.write(value);
                    }
                }
                return out.toByteArray();
            } else if (dict.contains("/FlateDecode")) {
                Inflater inflater = new Inflater();
                try {
                    inflater.setInput(raw);
                    ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length * 4);
                    byte[] buffer = new byte[1 << 16];
                    while (!inflater.finished() && out.size() < limit) {
                        int n = inflater.inflate(buffer, 0, (int) Math.min(buffer.length, limit - out.size()));
                        // An inflater that produces nothing and needs more input or a preset
                        // dictionary can make no progress, so the loop stops with what it has.
                        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                } finally {
                    // Corrupt data makes inflate throw; the native inflater is released all the same.
                    inflater.end();
                }
            } else if (dict.contains("/DCTDecode")) {
                // JPEG data is decoded through ImageIO and repacked as tightly packed gray or RGB
                // bytes, matching the layout the raw and inflated paths produce.
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(raw));
                if (image == null) return null;
                boolean gray = dict.contains("/DeviceGray");
                int width = image.getWidth(), height = image.getHeight(), channels = gray ? 1 : 3;
                byte[] out = new byte[width * height * channels];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int argb = image.getRGB(x, y), at = (y * width + x) * channels;
                        // For gray images the blue channel of the returned ARGB value is used as
                        // the gray level.
                        if (gray) out[at] = (byte) (argb & 0xff);
                        else {
                            out[at] = (byte) (argb >> 16);
                            out[at + 1] = (byte) (argb >> 8);
                            out[at + 2] = (byte) argb;
                        }
                    }
                }
                return out;
            } else {
                // A filter not handled here makes the strip unreadable, while a stream with no
                // filter is returned as stored.
                return dict.contains("/Filter") ? null : raw;
            }
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Number of bytes the image described by the dictionary decodes to, or -1 if it cannot be held in memory. */
    private static long decodedSize(String dict) {
        int w = num(dict, "/Width"), h = num(dict, "/Height");
        // When neither colour space is named, four channels are assumed as an upper bound.
        int channels = dict.contains("/DeviceRGB") ? 3 : dict.contains("/DeviceGray") ? 1 : 4;
        // For example, 2480 x 3508 in RGB needs 26,099,520 bytes. Missing dimensions fall back to
        // the array-size cap rather than zero.
        long size = w > 0 && h > 0 ? (long) w * h * channels : Integer.MAX_VALUE - 8;
        return size > Integer.MAX_VALUE - 8 ? -1 : size;
    }

    static boolean samePages(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        String[] left = a.split(","), right = b.split(",");
        // Both fingerprints must cover the same number of pages, and pages are compared position
        // by position.
        if (left.length != right.length) return false;
        int compared = 0;
        for (int i = 0; i < left.length; i++) {
            BitSet x = BitSet.valueOf(HexFormat.of().parseHex(left[i]));
            BitSet y = BitSet.valueOf(HexFormat.of().parseHex(right[i]));
            // pages with hardly any marked cells are not compared
            if (x.cardinality() < 12 && y.cardinality() < 12) continue;
            compared++;
            // The union is taken before xor modifies x in place.
            BitSet union = (BitSet) x.clone();
            union.or(y);
            x.xor(y);
            // The allowed number of differing cells is the larger of 3 and 4% of the union. A
            // union of 200 cells allows 8.
            if (x.cardinality() > Math.max(3, union.cardinality() / 25)) return false;
        }
        // Fingerprints where every page is nearly blank give false, since nothing was compared.
        return compared > 0;
    }

    static boolean complete(byte[] b) {
        // The lookbehind starts a match only where a run begins, so each run is scanned once.
        String tail = new String(b, StandardCharsets.ISO_8859_1)
                .replaceAll("(?<![\\s\\x00])[\\s\\x00]+$", "");
        // Once trailing whitespace and NULs are removed, the job must end with a PDF or PostScript
        // %%EOF, the PJL universal exit sequence, or an @PJL EOJ line within its last 200
        // characters.
        if (tail.endsWith("%%EOF")) return true;
        if (tail.endsWith("\u001b%-12345X")) return true;
        int eoj = tail.toUpperCase(Locale.ROOT).lastIndexOf("@PJL EOJ");
        return eoj >= 0 && tail.length() - eoj < 200;
    }

    static List<String> pageHashes(Raster r) throws NoSuchAlgorithmException {
        List<String> out = new ArrayList<>();
        for (int page : r.pages) {
            Integer start = r.objects.get(page);
            if (start == null) return null;
            // Each page gets its own SHA-1 digest over the bytes of its image streams.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            long bytes = 0;
            // Only objects referenced directly by the page dictionary that mention /Image or
            // /XObject and hold a stream of their own are hashed, from the "stream" keyword up to
            // "endstream".
            for (int id : refs(dict(r.pdf, start))) {
                Integer s = r.objects.get(id);
                if (s == null) continue;
                String d = dict(r.pdf, s);
                if (!d.contains("/Image") && !d.contains("/XObject")) continue;
                // dict stops at "stream" when the object has one, so a is where that keyword
                // starts, and the startsWith check confirms it.
                int a = s + d.length(), b = r.pdf.indexOf("endstream", a);
                if (r.pdf.startsWith("stream", a) && b > a) {
                    md.update(r.bytes, a, b - a);
                    bytes += b - a;
                }
            }
            // A page with no hashable image data makes the whole list null, so copyLayout reports
            // nothing.
            if (bytes == 0) return null;
            out.add(HexFormat.of().formatHex(md.digest()));
        }
        return out;
    }

    /**
     * Returns {copies, sheets, order}: order 1 means whole runs of the document repeat,
     * order 0 means every page repeats in place.
     */
    static int[] copyLayout(Raster r) {
        List<String> hash;
        try {
            hash = pageHashes(r);
        } catch (Exception e) {
            return null;
        }
        if (hash == null || hash.isEmpty()) return null;
        int n = hash.size();
        // The largest copy count that divides the page count is tried first. For six pages the
        // order is 6, 3, 2.
        for (int copies = n; copies >= 2; copies--) {
            if (n % copies != 0) continue;
            int sheets = n / copies;
            boolean adjacent = true;
            boolean alternating = true;
            for (int i = 0; i < n; i++) {
                // The adjacent test requires page i to equal page i mod sheets, so the whole run
                // repeats. The alternating test requires each page to equal the first page of its
                // group of copies.
                if (!hash.get(i).equals(hash.get(i % sheets))) adjacent = false;
                if (!hash.get(i).equals(hash.get((i / copies) * copies))) alternating = false;
            }
            if (adjacent) return new int[] {copies, sheets, 1};
            // Hashes A A B B C C fail copies 6 and 3 but pass alternating at copies 2, giving {2,
            // 3, 0}.
            if (alternating) return new int[] {copies, sheets, 0};
        }
        // No repetition, including a one-page document, reports a single copy with every page its
        // own sheet.
        return new int[] {1, n, 1};
    }

    static byte[] reduceCopies(byte[] p, int upTo) {
        // A target below one copy is refused.
        if (upTo < 1) return null;
        if (startsWithin(p, "%PDF-")) {
            try {
                Raster r = new Raster(p);
                int[] layout = copyLayout(r);
                if (layout != null && layout[0] > upTo) {
                    List<Integer> keep = new ArrayList<>();
                    for (int sheet = 0; sheet < layout[1]; sheet++) {
                        for (int c = 0; c < upTo; c++)
                            keep.add(layout[2] == 1 ? c * layout[1] + sheet : sheet * layout[0] + c);
                    }
                    // Sorting keeps the pages in document order.
                    Collections.sort(keep);
                    return keepPages(r, keep);
                }
            } catch (RuntimeException broken) {
                return null;
            }
        }
        String text = ascii(p, 0, Math.min(p.length, 64 * 1024));
        Matcher m = Pattern.compile("(@PJL[ \\t]+SET[ \\t]+(?:COPIES|QTY)[ \\t]*=[ \\t]*)(\\d+)", Pattern.CASE_INSENSITIVE).matcher(text);
        if (!m.find()) return null;
        if (text.contains("HP-PCL XL")) {
            int at = indexOf(p, "HP-PCL XL".getBytes(StandardCharsets.US_ASCII), 0);
            int[] layout = at > 0 ? pclXl(p, at) : null;
            // When the PCL XL stream itself sets a per-page copy count above 1, rewriting PJL
            // would not reduce the output, so the job is left alone.
            if (layout != null && layout[2] > 1) return null;
        }
        // Every SET COPIES or QTY value in the first 64 KiB becomes upTo. Text before and after
        // each match is unchanged.
        byte[] replacement = m.replaceAll(match -> Matcher.quoteReplacement(match.group(1) + upTo)).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream(p.length);
        out.writeBytes(replacement);
        // ISO-8859-1 gives one char per byte, so text.length() is the number of bytes already
        // replaced, and the rest of the job is copied unchanged.
        out.write(p, text.length(), p.length - text.length());
        return out.toByteArray();
    }

    /** Rewrites the PDF with only the given page indexes, dropping objects no kept page refers to. */
    static byte[] keepPages(Raster r, List<Integer> keepSheets) {
        String pdf = r.pdf;
        List<int[]> objects = new ArrayList<>();
        // Each span holds the object number, its start and the end of its "endobj". Every object
        // must have an endobj, or the rewrite is abandoned.
        Matcher m = Pattern.compile("(?<![0-9])(\\d+)\\s+0\\s+obj").matcher(pdf);
        while (m.find()) {
            int end = pdf.indexOf("endobj", m.end());
            if (end < 0) return null;
            objects.add(new int[] {Integer.parseInt(m.group(1)), m.start(), end + 6});
        }
        if (objects.isEmpty()) return null;
        LinkedHashSet<Integer> keep = new LinkedHashSet<>();
        // Kept page numbers stay in the order given, which becomes the order of the new Kids
        // array.
        for (int sheet : keepSheets) keep.add(r.pages.get(sheet));
        Set<Integer> need = new HashSet<>();
        Set<Integer> drop = new HashSet<>();
        for (int sheet = 0; sheet < r.pages.size(); sheet++) {
            int p = r.pages.get(sheet);
            Set<Integer> reach = closure(r, p);
            if (keep.contains(p)) need.addAll(reach);
            else drop.addAll(reach);
        }
        // Objects reachable from both a kept and a dropped page, such as shared fonts, are kept.
        drop.removeAll(need);
        int pagesObj = -1;
        for (int[] span : objects)
            if (pdf.substring(span[1], span[2]).matches("(?s).*/Type\\s*/Pages(?![a-zA-Z]).*")) {
                pagesObj = span[0];
                break;
            }
        if (pagesObj < 0) return null;
        Matcher rootMatch = Pattern.compile("/Root\\s+(\\d+)\\s+0\\s+R").matcher(pdf);
        String root = rootMatch.find() ? rootMatch.group(1) : null;
        if (root == null) {
            for (int[] span : objects)
                if (pdf.substring(span[1], span[2]).matches("(?s).*/Type\\s*/Catalog.*")) root = Integer.toString(span[0]);
        }
        if (root == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream(r.bytes.length);
        // Everything before the first object, including the header, is copied as is.
        out.write(r.bytes, 0, objects.get(0)[1]);
        TreeMap<Integer, Integer> offsets = new TreeMap<>();
        int previous = objects.get(0)[1];
        for (int[] span : objects) {
            if (drop.contains(span[0])) {
                // The bytes between a dropped object and the next one are skipped along with it.
                previous = span[2];
                continue;
            }
            if (span[1] > previous) out.write(r.bytes, previous, span[1] - previous);
            // Records the new offset of each written object for the rebuilt xref table.
            offsets.put(span[0], out.size());
            if (span[0] == pagesObj) {
                StringBuilder kids = new StringBuilder();
                for (int keeper : keep) kids.append(keeper).append(" 0 R ");
                // Kids lists only the kept pages and Count matches them. For example, keeping
                // pages 12 and 14 gives "/Kids [ 12 0 R 14 0 R ]" and "/Count 2".
                out.writeBytes(pdf.substring(span[1], span[2])
                        .replaceFirst("/Kids\\s*\\[[^\\]]*\\]", "/Kids [ " + kids + "]")
                        .replaceFirst("/Count\\s+\\d+", "/Count " + keep.size())
                        .getBytes(StandardCharsets.ISO_8859_1));
            } else out.write(r.bytes, span[1], span[2] - span[1]);
            previous = span[2];
        }
        out.writeBytes("\n".getBytes(StandardCharsets.US_ASCII));
        int xrefAt = out.size();
        // The table spans object numbers 0 through the highest kept number. Numbers with no kept
        // object are written as free entries.
        int size = offsets.lastKey() + 1;
        StringBuilder x = new StringBuilder("xref\n0 " + size + "\n0000000000 65535 f \n");
        for (int i = 1; i < size; i++) {
            Integer off = offsets.get(i);
            x.append(off == null ? "0000000000 65535 f \n" : String.format(Locale.ROOT, "%010d 00000 n \n", off));
        }
        // The new trailer carries only /Size and /Root.
        x.append("trailer\n<< /Size ").append(size).append(" /Root ").append(root)
                .append(" 0 R >>\nstartxref\n").append(xrefAt).append("\n%%EOF\n");
        out.writeBytes(x.toString().getBytes(StandardCharsets.US_ASCII));
        // Bytes after the original final %%EOF, other than line breaks, are appended, so data
        // following the PDF is kept.
        int trailer = pdf.lastIndexOf("%%EOF");
        if (trailer >= 0) {
            int after = trailer + 5;
            while (after < r.bytes.length && (r.bytes[after] == '\r' || r.bytes[after] == '\n')) after++;
            if (after < r.bytes.length) out.write(r.bytes, after, r.bytes.length - after);
        }
        return out.toByteArray();
    }

    /**
     * Depth-first walk over indirect references in each object's dictionary, with the visited set
     * ending cycles. Stream contents are not scanned.
     */
    static Set<Integer> closure(Raster r, int root) {
        LinkedHashSet<Integer> reachable = new LinkedHashSet<>();
        ArrayDeque<Integer> todo = new ArrayDeque<>(List.of(root));
        while (!todo.isEmpty()) {
            int obj = todo.pop();
            if (!reachable.add(obj)) continue;
            Integer start = r.objects.get(obj);
            if (start == null) continue;
            // Removing /Parent keeps the walk from climbing into the page tree, which would
            // otherwise reach every page.
            String d = dict(r.pdf, start).replaceAll("/Parent\\s+\\d+\\s+0\\s+R", "");
            for (int ref : refs(d)) todo.push(ref);
        }
        return reachable;
    }

    static List<Integer> refs(String dictionary) {
        List<Integer> out = new ArrayList<>();
        // Only generation-0 references are collected, in order and with duplicates.
        Matcher m = Pattern.compile("(?<![0-9])(\\d+)\\s+0\\s+R").matcher(dictionary);
        while (m.find()) out.add(Integer.parseInt(m.group(1)));
        return out;
    }

    static long unsigned(byte[] b, int at, int n, boolean little) {
        long v = 0;
        // Byte i of the chosen order is shifted by 8*i. For bytes 01 02 with n = 2, little-endian
        // gives 0x0201 (513) and big-endian gives 0x0102 (258).
        for (int i = 0; i < n; i++) v |= (long) (b[little ? at + i : at + n - 1 - i] & 0xff) << (8 * i);
        return v;
    }

    static String ascii(byte[] b, int from, int to) {
        // A reversed range gives an empty string instead of an exception.
        return new String(b, from, Math.max(0, to - from), StandardCharsets.ISO_8859_1);
    }

    static boolean startsWithin(byte[] b, String marker) {
        // The marker may appear anywhere in the first 4096 bytes, not only at offset 0.
        return indexOf(b, marker.getBytes(StandardCharsets.US_ASCII), 0) >= 0
                && indexOf(b, marker.getBytes(StandardCharsets.US_ASCII), 0) < 4096;
    }

    static int indexOf(byte[] b, byte[] needle, int from) {
        // Plain byte-by-byte search; an empty needle matches at from.
        for (int at = from; at <= b.length - needle.length; at++) {
            boolean match = true;
            for (int i = 0; i < needle.length; i++) {
                if (b[at + i] != needle[i]) {
                    match = false;
                    break;
                }
            }
            if (match) return at;
        }
        return -1;
    }

    static int count(String text, String needle) {
        int count = 0, at = 0;
        // Counts non-overlapping occurrences, resuming after each match.
        while ((at = text.indexOf(needle, at)) >= 0) {
            count++;
            at += needle.length();
        }
        return count;
    }

    static String value(String line) {
        int equals = line.indexOf('=');
        // The value is whatever follows the first '='. A quoted value is cut at its closing quote,
        // so SET JOBNAME = "Report 1" gives Report 1, and an unterminated quote keeps the rest of
        // the line.
        if (equals < 0) return "";
        String value = line.substring(equals + 1).strip();
        if (value.startsWith("\"")) {
            int end = value.indexOf('"', 1);
            value = end > 0 ? value.substring(1, end) : value.substring(1);
        }
        return value;
    }

    static String quoted(String line, String key) {
        // The key is matched case-insensitively, and only a double-quoted value is returned.
        Matcher m = Pattern.compile(key + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(line);
        return m.find() ? m.group(1) : "";
    }

    static String dsc(String text, String key) {
        int at = text.indexOf(key);
        if (at < 0) return "";
        int end = text.indexOf('\n', at);
        String value = text.substring(at + key.length(), end < 0 ? text.length() : end).strip();
        // Only the first occurrence of the key is read. A parenthesised value has its parentheses
        // removed, so "%%Title: (Q3)" gives Q3.
        return value.startsWith("(") && value.endsWith(")") ? value.substring(1, value.length() - 1) : value;
    }

    static int number(String s) {
        try {
            int n = Integer.parseInt(s.strip());
            // Zero, negative, overflowing, unparseable and 10000-or-larger values all become 0.
            return n > 0 && n < 10000 ? n : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    static String clean(String value) {
        // Re-decodes the chars as UTF-8 bytes, repairing UTF-8 text that was read as ISO-8859-1.
        // For example, "Ã©" becomes "é". When that produces replacement characters, the original
        // text is kept.
        String fixed = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        if (fixed.contains("\uFFFD")) fixed = value;
        // Control and format characters become spaces, and the result is trimmed and capped at 160
        // characters.
        fixed = fixed.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").strip();
        return fixed.length() > 160 ? fixed.substring(0, 160) : fixed;
    }
}
