/*
 * Extracts the IPv4 and IPv6 addresses from a DNS response in a UDP packet from port 53. answers()
 * checks the header, skips each question, then reads answer records through a shared Cursor. It
 * stops at the first record that would run past packet.length and returns what it has read so far.
 */
package com.calravio.ussd;

import android.system.OsConstants;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CalraVioFirewallDnsV540 {

    public CalraVioFirewallDnsV540() {}

    public static List<String> answers(CalraVioFirewallPacketV540 packet) {
        ArrayList<String> result = new ArrayList<>();
        if (packet == null || !packet.valid || packet.ipProtocol != OsConstants.IPPROTO_UDP
                || packet.sourcePort != 53) return result;
        byte[] data = packet.data;
        int p = packet.payloadOffset;
        int length = packet.length;
        if (length - p < 12 || length > data.length) return result;
        int questions = u16(data, p + 4);
        int answers = u16(data, p + 6);
        // The counts are capped at 1 to 8 questions and at most 64 answers to bound the work on
        // malformed input. The 0x80 bit of byte 2 is the response flag, so queries yield nothing.
        if (questions < 1 || questions > 8 || answers > 64) return result;
        if ((data[p + 2] & 0x80) == 0) return result;
        Cursor cursor = new Cursor(p + 12);
        for (int i = 0; i < questions; i++) {
            if (!skipName(data, packet.length, cursor) || cursor.at + 4 > packet.length) return result;
            // Skips QTYPE and QCLASS.
            cursor.at += 4;
        }
        for (int i = 0; i < answers; i++) {
            if (!skipName(data, packet.length, cursor) || cursor.at + 10 > packet.length) return result;
            int type = u16(data, cursor.at);
            int clazz = u16(data, cursor.at + 2);
            int dataLength = u16(data, cursor.at + 8);
            // The fixed 10 bytes hold type, class, TTL and, at offset 8, the data length.
            cursor.at += 10;
            if (cursor.at + dataLength > packet.length) return result;
            // Only class IN records of type A with 4 bytes or AAAA with 16 bytes become addresses,
            // and duplicates are dropped.
            if (clazz == 1 && ((type == 1 && dataLength == 4) || (type == 28 && dataLength == 16))) {
                try {
                    String ip = InetAddress.getByAddress(Arrays.copyOfRange(data, cursor.at,
                            cursor.at + dataLength)).getHostAddress();
                    if (!result.contains(ip)) result.add(ip);
                } catch (Exception ignored) {
                }
            }
            cursor.at += dataLength;
        }
        return result;
    }

    /**
     * A compression pointer (top bits 11) ends the name after its second byte, so C0 0C consumes
     * two bytes. Other top-bit patterns, labels over 63 bytes or an overrun fail, and the loop
     * gives up after 128 labels.
     */
    private static boolean skipName(byte[] data, int end, Cursor cursor) {
        for (int jumps = 0; cursor.at < end && jumps++ < 128; ) {
            int length = data[cursor.at++] & 0xFF;
            if (length == 0) return true;
            if ((length & 0xC0) == 0xC0) {
                if (cursor.at >= end) return false;
                cursor.at++;
                return true;
            }
            if ((length & 0xC0) != 0 || length > 63 || cursor.at + length > end) return false;
            cursor.at += length;
        }
        return false;
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static final class Cursor { int at; public Cursor(int value) { at = value; } }
}
