package com.draverel.RMU1ERconfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One MBP frame as it stands between the flags, escapes removed: address, protocol and message
 * type at BIP_ADDRESS, BIP_PROTOCOL and BIP_MSGTYPE, the payload from BIP_START_OF_PAYLOAD, then
 * the two FCS bytes while they are still attached. The raw buffer's position is the frame length,
 * so FCS16 hashes exactly the bytes collected so far.
 */
final class T_MBP_PACKET {
    private final ByteBuffer raw;

    T_MBP_PACKET(int size) {
        raw = ByteBuffer.allocate(size);
        raw.order(ByteOrder.LITTLE_ENDIAN);
    }

    byte getAddress() {
        return raw.get(MBP_STRUCTS.BIP_ADDRESS);
    }

    void setAddress(byte address) {
        raw.put(MBP_STRUCTS.BIP_ADDRESS, address);
    }

    byte getProtocolType() {
        return raw.get(MBP_STRUCTS.BIP_PROTOCOL);
    }

    void setProtocolType(byte protocol) {
        raw.put(MBP_STRUCTS.BIP_PROTOCOL, protocol);
    }

    byte getMessageType() {
        return raw.get(MBP_STRUCTS.BIP_MSGTYPE);
    }

    void setMessageType(byte msgType) {
        raw.put(MBP_STRUCTS.BIP_MSGTYPE, msgType);
    }

    ByteBuffer getRawBuffer() {
        return raw;
    }

    int getRawLength() {
        return raw.position();
    }

    void appendPayload(byte value) {
        raw.put(value);
    }

    /**
     * Appends the payload's bytes from index 0 to its limit, so a wrapped array and a buffer built
     * with put into its exact size both go in whole.
     */
    void setPayload(ByteBuffer payload) {
        for (int i = 0; i < payload.limit(); i++) {
            raw.put(payload.get(i));
        }
    }

    /**
     * A copy of the bytes after the header, positioned at its end: the caller flips it to read.
     */
    ByteBuffer getPayload() {
        ByteBuffer payload = ByteBuffer.allocate(Math.max(0, raw.position() - MBP_STRUCTS.BIP_START_OF_PAYLOAD));
        for (int i = MBP_STRUCTS.BIP_START_OF_PAYLOAD; i < raw.position(); i++) {
            payload.put(raw.get(i));
        }
        return payload;
    }

    void removeCrc() {
        ((Buffer) raw).position(raw.position() - 2);
    }

    /** Empties the frame down to a zeroed header, ready for the payload to be appended. */
    void reset() {
        ((Buffer) raw).clear();
        raw.put(new byte[MBP_STRUCTS.BIP_START_OF_PAYLOAD]);
    }

    /** Empties the frame completely, for received bytes that bring their own header. */
    void resetRaw() {
        ((Buffer) raw).clear();
    }
}
