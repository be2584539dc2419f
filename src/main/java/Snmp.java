/*
 * Reads one numeric value from an SNMP agent over UDP by encoding an SNMPv1 GetRequest in BER by
 * hand and decoding the reply. get builds the request from nested tlv, integer and oid pieces,
 * sends it, and passes each reply to parse. parse walks the bytes through a shared one-element
 * index array that enter, skip, readInt and length each advance. Long.MIN_VALUE from parse means
 * "ignore this reply"; get turns any other failure into -1.
 */
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

final class Snmp {
    static final String PAGE_COUNTER    = "1.3.6.1.2.1.43.10.2.1.4.1.1";

    static long get(String host, int port, String community, String oid, int timeoutMs) {
        // Masked to 30 bits so the id stays positive and integer encodes it in at most four bytes.
        int reqId = (int) (System.nanoTime() & 0x3FFFFFFF);
        // SNMPv1 GetRequest: version, community, PDU(request id, error status, error index, varbinds)
        byte[] req = tlv(0x30, cat(
            tlv(0x02, new byte[]{0}),
            tlv(0x04, community.getBytes(StandardCharsets.US_ASCII)),
            tlv(0xA0, cat(integer(reqId), integer(0), integer(0),
                tlv(0x30, tlv(0x30, cat(tlv(0x06, oid(oid)), new byte[]{0x05, 0}))))) ));
        try (var s = new DatagramSocket()) {
            s.setSoTimeout(timeoutMs);
            var addr = InetAddress.getByName(host);
            // Two attempts: a timeout or a reply that parse rejects with Long.MIN_VALUE causes a
            // resend on the same socket.
            for (int i = 0; i < 2; i++) {
                s.send(new DatagramPacket(req, req.length, addr, port));
                var buf = new byte[1500]; var resp = new DatagramPacket(buf, buf.length);
                try { s.receive(resp); } catch (SocketTimeoutException te) { continue; }
                long v = parse(buf, resp.getLength(), reqId);
                if (v != Long.MIN_VALUE) return v;
            }
        } catch (Exception ignored) {}
        return -1;
    }

    static long parse(byte[] b, int len, int reqId) {
        try {
            int[] i = {0};
            enter(b, i, 0x30);
            // Version and community are skipped without being checked.
            skip(b, i); skip(b, i);
            enter(b, i, 0xA2);
            // A mismatched id marks a stale or foreign reply, which get then retries.
            if (readInt(b, i) != reqId) return Long.MIN_VALUE;
            if (readInt(b, i) != 0) return -1;
            // Skips the error index, then descends into the first varbind and skips its OID.
            skip(b, i);
            enter(b, i, 0x30);
            enter(b, i, 0x30);
            skip(b, i);
            int t = b[i[0]] & 0xFF;
            // Accepts only the INTEGER, Counter32, Gauge32 and Counter64 tags.
            if (t != 0x02 && t != 0x41 && t != 0x42 && t != 0x46) return -1;
            i[0]++; int vl = length(b, i);
            long v = 0;
            // Unsigned big-endian accumulation, e.g. bytes 01 2C give 300.
            for (int j = 0; j < vl; j++) v = (v << 8) | (b[i[0] + j] & 0xFF);
            return v;
        } catch (RuntimeException e) { return Long.MIN_VALUE; }
    }

    static void enter(byte[] b, int[] i, int tag) {
        if ((b[i[0]] & 0xFF) != tag) throw new IllegalStateException("Unexpected SNMP tag");
        i[0]++; length(b, i);
    }
    static void skip(byte[] b, int[] i) { i[0]++; int l = length(b, i); i[0] += l; }
    static long readInt(byte[] b, int[] i) {
        if ((b[i[0]] & 0xFF) != 2) throw new IllegalStateException("Expected integer");
        // The first byte is kept signed so negative INTEGERs sign-extend, e.g. FF gives -1.
        i[0]++; int l = length(b, i); long v = b[i[0]];
        for (int j = 1; j < l; j++) v = (v << 8) | (b[i[0] + j] & 0xFF);
        i[0] += l; return v;
    }
    static int length(byte[] b, int[] i) {
        int first = b[i[0]++] & 0xFF;
        // In long form the low seven bits count the length bytes that follow, e.g. 81 C8 means
        // 200.
        if (first < 0x80) return first;
        int n = first & 0x7F, v = 0;
        for (int j = 0; j < n; j++) v = (v << 8) | (b[i[0]++] & 0xFF);
        return v;
    }
    static byte[] integer(long v) {
        var out = new ByteArrayOutputStream();
        int n = 1;
        while (n < 8 && ((v >> (8 * n - 1)) != 0 && (v >> (8 * n - 1)) != -1)) n++;
        for (int j = n - 1; j >= 0; j--) out.write((int) (v >> (8 * j)));
        return tlv(0x02, out.toByteArray());
    }
    static byte[] oid(String o) {
        String[] p = o.split("\\.");
        var out = new ByteArrayOutputStream();
        // The first two arcs share one byte as 40*a+b, so 1.3 becomes 43.
        out.write(Integer.parseInt(p[0]) * 40 + Integer.parseInt(p[1]));
        for (int i = 2; i < p.length; i++) {
            long v = Long.parseLong(p[i]);
            // Base-128 with the high bit set on all but the last byte, e.g. 300 becomes 82 2C.
            int n = 1; while ((v >> (7 * n)) != 0) n++;
            for (int j = n - 1; j >= 0; j--) out.write((int) ((v >> (7 * j) & 0x7F) | (j > 0 ? 0x80 : 0)));
        }
        return out.toByteArray();
    }
    static byte[] tlv(int tag, byte[] v) {
        var out = new ByteArrayOutputStream();
        out.write(tag);
        int l = v.length;
        // Covers lengths up to 65535 only.
        if (l < 0x80) out.write(l);
        else if (l < 0x100) { out.write(0x81); out.write(l); }
        else                { out.write(0x82); out.write(l >> 8); out.write(l); }
        out.writeBytes(v);
        return out.toByteArray();
    }
    static byte[] cat(byte[]... a) {
        var out = new ByteArrayOutputStream(); for (byte[] x : a) out.writeBytes(x); return out.toByteArray();
    }
}
