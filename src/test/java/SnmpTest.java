import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

/** Snmp.get against a UDP socket of the test's own that answers as it is told. */
class SnmpTest {
    /** A reply to a request with this id: error status, value type and value bytes. */
    static byte[] reply(long id, int error, int type, byte[] value) {
        return Snmp.tlv(0x30, Snmp.cat(Snmp.tlv(2, new byte[] {0}), Snmp.tlv(4, "public".getBytes()),
                Snmp.tlv(0xA2, Snmp.cat(Snmp.integer(id), Snmp.integer(error), Snmp.integer(0),
                        Snmp.tlv(0x30, Snmp.tlv(0x30, Snmp.cat(Snmp.tlv(6, Snmp.oid(Snmp.PAGE_COUNTER)),
                                Snmp.tlv(type, value))))))));
    }

    /** Snmp.get's result when the socket answers each request (its id, how many before) with what is given; null sends nothing. */
    static long get(BiFunction<Long, Integer, byte[]> answer) throws Exception {
        try (var socket = new DatagramSocket(0)) {
            var agent = new Thread(() -> {
                try {
                    for (int n = 0; ; n++) {
                        var in = new DatagramPacket(new byte[1500], 1500);
                        socket.receive(in);
                        int[] at = {0};
                        Snmp.enter(in.getData(), at, 0x30);
                        Snmp.skip(in.getData(), at); Snmp.skip(in.getData(), at);
                        Snmp.enter(in.getData(), at, 0xA0);
                        byte[] out = answer.apply(Snmp.readInt(in.getData(), at), n);
                        if (out != null) socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    }
                } catch (Exception closed) {}
            });
            agent.start();
            return Snmp.get("localhost", socket.getLocalPort(), "public", Snmp.PAGE_COUNTER, 300);
        }
    }

    @Test void readsTheCounterAsUnsigned() throws Exception {
        assertEquals(0xF0000000L, get((id, n) -> reply(id, 0, 0x41, new byte[] {0, (byte) 0xF0, 0, 0, 0})));
    }

    @Test void aReplyToAnotherRequestIsPassedOverAndAsksAgain() throws Exception {
        assertEquals(12345, get((id, n) -> n == 0 ? reply(id + 1, 0, 0x41, new byte[] {9})
                : reply(id, 0, 0x41, new byte[] {0x30, 0x39})));
    }

    @Test void anErrorStatusOrNoAnswerGivesMinusOne() throws Exception {
        assertEquals(-1, get((id, n) -> reply(id, 2, 5, new byte[0])));
        assertEquals(-1, get((id, n) -> null));
    }
}
