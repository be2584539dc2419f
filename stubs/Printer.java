import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the office's network printer, for a machine that has none: not a printer. It takes
    raw jobs on RAWPORT and writes each to FOLDER, counts the pages it "prints" (a PDF's page
    objects, a PostScript file's %%Page: comments, each times the PJL copy count; anything else one
    page a copy), and answers SNMPv1 GetRequests for the page counter on UDP SNMPPORT. With JAM it
    stops counting after that many pages, as a jammed printer would.
    java stubs/Printer.java RAWPORT SNMPPORT FOLDER [JAM] */
public class Printer {
    static final byte[] PAGE_COUNTER = {0x2b, 6, 1, 2, 1, 43, 10, 2, 1, 4, 1, 1};
    static volatile long counter;

    public static void main(String[] args) throws Exception {
        var raw = new ServerSocket(Integer.parseInt(args[0]));
        var snmp = new DatagramSocket(Integer.parseInt(args[1]));
        Path folder = Files.createDirectories(Path.of(args[2]));
        long jam = args.length > 3 ? Long.parseLong(args[3]) : Long.MAX_VALUE;
        new Thread(() -> answer(snmp)).start();
        System.out.println("Printer stand-in: raw jobs on port " + args[0] + ", SNMP on UDP " + args[1] + ", into " + folder);
        for (int n = 1; ; n++) {
            try (Socket s = raw.accept()) {
                byte[] job = s.getInputStream().readAllBytes();
                Files.write(folder.resolve("job-" + n + ".prn"), job);
                long pages = pages(job);
                System.out.println("job " + n + ": " + job.length + " bytes, " + pages + " pages");
                // a page takes its time to come out
                for (long p = 0; p < pages && counter < jam; p++) {
                    Thread.sleep(300);
                    counter++;
                }
            }
        }
    }

    static long pages(byte[] job) {
        String text = new String(job, StandardCharsets.ISO_8859_1);
        Matcher copies = Pattern.compile("@PJL\\s+SET\\s+(?:COPIES|QTY)\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE).matcher(text);
        long n = copies.find() ? Long.parseLong(copies.group(1)) : 1, pages = 0;
        Matcher page = Pattern.compile(text.contains("%PDF-") ? "/Type\\s*/Page(?![a-zA-Z])"
                : text.contains("%!PS") ? "(?m)^%%Page:" : "\\A").matcher(text);
        while (page.find()) pages++;
        return Math.max(1, pages) * n;
    }

    /** GetResponse to each GetRequest: the counter as a Counter32, noSuchName for other OIDs. */
    static void answer(DatagramSocket snmp) {
        var buf = new byte[1500];
        while (true) {
            try {
                var in = new DatagramPacket(buf, buf.length);
                snmp.receive(in);
                int[] at = {0};
                into(buf, at);                              // message
                byte[] version = read(buf, at), community = read(buf, at);
                if ((buf[at[0]] & 0xff) != 0xa0) continue;  // only GetRequest
                into(buf, at);
                byte[] id = read(buf, at);
                read(buf, at); read(buf, at);               // error status and index
                into(buf, at); into(buf, at);               // varbind list, varbind
                byte[] oid = read(buf, at);
                boolean known = Arrays.equals(Arrays.copyOfRange(oid, 2, oid.length), PAGE_COUNTER);
                byte[] value = known ? tlv(0x41, unsigned(counter)) : new byte[] {5, 0};
                byte[] out = tlv(0x30, cat(version, community, tlv(0xa2, cat(id,
                        tlv(2, new byte[] {(byte) (known ? 0 : 2)}), tlv(2, new byte[] {(byte) (known ? 0 : 1)}),
                        tlv(0x30, tlv(0x30, cat(oid, value)))))));
                snmp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (Exception malformed) {}
        }
    }

    /** Steps into a constructed value: past its tag and length. */
    static void into(byte[] b, int[] at) { at[0]++; length(b, at); }

    /** One whole value, tag and length included. */
    static byte[] read(byte[] b, int[] at) {
        int start = at[0];
        at[0]++;
        int l = length(b, at);
        at[0] += l;
        return Arrays.copyOfRange(b, start, at[0]);
    }

    static int length(byte[] b, int[] at) {
        int first = b[at[0]++] & 0xff;
        if (first < 0x80) return first;
        int v = 0;
        for (int i = 0; i < (first & 0x7f); i++) v = (v << 8) | (b[at[0]++] & 0xff);
        return v;
    }

    static byte[] unsigned(long v) {
        var out = new ByteArrayOutputStream();
        out.write(0);
        for (int i = 3; i >= 0; i--) out.write((int) (v >> (8 * i)));
        byte[] b = out.toByteArray();
        int skip = 0;
        while (skip < 4 && b[skip] == 0 && (b[skip + 1] & 0x80) == 0) skip++;
        return Arrays.copyOfRange(b, skip, b.length);
    }

    static byte[] tlv(int tag, byte[] v) {
        var out = new ByteArrayOutputStream();
        out.write(tag);
        if (v.length >= 0x80) out.write(0x81);
        out.write(v.length);
        out.writeBytes(v);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        var out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
