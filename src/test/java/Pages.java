/*
 * Draws pages of text into 8-bit grey images and wraps them in a minimal PDF 1.4 built byte by
 * byte, so tests get scanner-style input with known text and page order. pdf numbers the objects,
 * deflates each image, writes each object after the header, then ends with an xref table of their
 * byte offsets; stream and ascii are its helpers.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/** Pages drawn in plain type, and PDFs made of them as a scanner driver would: one grey image a page. */
final class Pages {
    /** An A4 page at 150 dpi with one line of text a row. */
    static BufferedImage page(String... lines) {
        var img = new BufferedImage(1240, 1754, BufferedImage.TYPE_BYTE_GRAY);
        var g = img.createGraphics();
        // A new TYPE_BYTE_GRAY image starts all zero, which is black, so the page is filled white
        // before any text is drawn.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 30));
        // Baselines start at y 120 and step 55 pixels, so index 29 lands at 1715 while index 30
        // lands at 1770, below the 1754-pixel page.
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 100, 120 + 55 * i);
        g.dispose();
        return img;
    }

    static BufferedImage billOfLading(String number) {
        return page("BILL OF LADING", "B/L No: " + number, "Shipper: Angkor Trading Co Ltd",
                "Consignee: Mekong Garment Factory", "Port of loading: Sihanoukville",
                "Port of discharge: Singapore", "Vessel: Kota Harum   Voyage: 0412",
                "Date: 12/03/2024", "Description of goods: 200 cartons cotton shirts");
    }

    /** A PDF whose pages are the given images, in order; a page given twice is printed twice. */
    static byte[] pdf(BufferedImage... pages) {
        var objects = new ArrayList<byte[]>();
        var kids = new StringBuilder();
        // Page i owns objects 3+3i (page), 4+3i (content) and 5+3i (image); two pages give kids 3
        // and 6, the numbers the loop below writes.
        for (int i = 0; i < pages.length; i++) kids.append(3 + 3 * i).append(" 0 R ");
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.length + " >>"));
        for (int i = 0; i < pages.length; i++) {
            int w = pages[i].getWidth(), h = pages[i].getHeight(), at = 3 + 3 * i;
            // The media box is A4 in points; the content stream stretches the image's unit square
            // over the whole page with the cm matrix.
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (at + 1)
                    + " 0 R /Resources << /XObject << /Im1 " + (at + 2) + " 0 R >> >> >>"));
            objects.add(stream("", ascii("q 595 0 0 842 0 0 cm /Im1 Do Q")));
            var deflater = new Deflater();
            // The raw grey bytes, one per pixel, are zlib-compressed for FlateDecode, so identical
            // images give identical image streams.
            deflater.setInput(((DataBufferByte) pages[i].getRaster().getDataBuffer()).getData());
            deflater.finish();
            var z = new ByteArrayOutputStream();
            var buf = new byte[65536];
            while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
            objects.add(stream("/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceGray /BitsPerComponent 8 /Filter /FlateDecode ", z.toByteArray()));
        }
        var out = new ByteArrayOutputStream();
        out.writeBytes(ascii("%PDF-1.4\n"));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Offsets count bytes, which holds only because ascii writes one byte per character.
            offsets.add(out.size());
            out.writeBytes(ascii((i + 1) + " 0 obj\n"));
            out.writeBytes(objects.get(i));
            out.writeBytes(ascii("\nendobj\n"));
        }
        int xref = out.size();
        var x = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        // Each entry is exactly 20 bytes, a ten-digit offset ending in space and newline, after
        // the free entry for object 0.
        for (int off : offsets) x.append(String.format("%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.writeBytes(ascii(x.toString()));
        return out.toByteArray();
    }

    static byte[] stream(String dict, byte[] data) {
        var out = new ByteArrayOutputStream();
        // The dict text sits directly before /Length, so a non-empty dict must end in a space.
        out.writeBytes(ascii("<< " + dict + "/Length " + data.length + " >>\nstream\n"));
        out.writeBytes(data);
        out.writeBytes(ascii("\nendstream"));
        return out.toByteArray();
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }
}
