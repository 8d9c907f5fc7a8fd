package app.codec;

import util.debug.DebugLog;

import java.util.Vector;

/**
 * Incremental parser for a stream of tag-length-value elements. Each header holds a tag byte,
 * optionally followed by extended tag bytes, and a length in 7-bit groups.
 */
public class StreamParser {

    private static final byte[] EMPTY_BYTES = new byte[0];

    private static final int STATE_HEADER = 0;
    private static final int STATE_PAYLOAD = 1;
    private static final int STATE_ERROR = 2;

    /**
     * Once STATE_ERROR is set, the next header or feed end resets the parser.
     */
    int state;
    byte[] headerBuf, payloadBuf;
    int bytePos, headerLength, payloadPos;
    StreamListener listener;
    /**
     * Stack of open elements; nested entries end no later than their parents.
     */
    Vector pending;

    public StreamParser() {
        headerBuf = new byte[8];
        payloadBuf = new byte[128]; // must grow if content is larger.
        pending = new Vector();
    }

    /**
     * @return false if a top-level element was completed; the parser is then reset.
     */
    public boolean feed(byte[] data) {
        return feedBytes(data, data.length);
    }

    /**
     * Only the first length bytes are read; a completed top-level element or an error both reset
     * and return false.
     */
    public boolean feedBytes(final byte[] data, final int length) {
        boolean allConsumed = true;
        int offset = 0;
        while (offset < length) {
            switch (state) {
                case STATE_HEADER:
                    offset += parseHeader(data, length, offset);
                    break;

                case STATE_PAYLOAD:
                    offset += consumePayload(data, length, offset);
                    break;

                case STATE_ERROR:
                    reset();
                    return false;
                default:
                    DebugLog.check(false);
            }
        }
        if (STATE_ERROR == state) {
            allConsumed = false;
            reset();
        }
        return allConsumed;
    }

    int consumePayload(byte[] data, int length, int offset) {

        int dataLenAvailable;
        int deltaToEos;

        DebugLog.check(pending.size() > 0);

        // Limit the consumed count to data until end of pending element.
        dataLenAvailable = length - offset;

        // Obtain from end of stack...
        PendingEntry pend = (PendingEntry) pending.lastElement();
        // bytePos counts bytes from the start of the stream, including headers.
        deltaToEos = pend.endPosition - bytePos;
        if (dataLenAvailable >= deltaToEos) {
            dataLenAvailable = deltaToEos;
            // end of the element reached, next comes a header
            state = STATE_HEADER;
        }
        bytePos += dataLenAvailable;
        // data blocks collect their payload until the element ends
        if (null != listener && null != pend.block && pend.block.kind == Block.KIND_DATA) {

            // Grown with one spare byte so flushPending can write a terminating zero.
            if (payloadBuf.length <= payloadPos + dataLenAvailable) {
                // copy old data and grow buffer
                byte[] temp = new byte[payloadPos + dataLenAvailable + 1];
                System.arraycopy(payloadBuf, 0, temp, 0, payloadPos);
                payloadBuf = temp;
            }
            // append payload data to fill the buffer.
            System.arraycopy(data, offset, payloadBuf, payloadPos, dataLenAvailable);
            payloadPos += dataLenAvailable;

        } else if (null != listener) {
            // Non-data payloads are passed straight through and not copied.
            listener.onPayload(data, offset, dataLenAvailable);
        }

        // element fully read
        if (state != STATE_PAYLOAD) {
            flushPending();
        }

        return dataLenAvailable;
    }

    int parseHeader(byte[] data, int length, int offset) {
        int i;
        int value, idx;
        int p;

        for (i = offset; i < length; ) {
            // Headers longer than eight bytes are rejected.
            if (headerLength >= headerBuf.length) {
                // header does not fit into the header buffer
                state = STATE_ERROR;
                return i - offset;
            }
            // collect header bytes
            headerBuf[headerLength++] = data[i++];
            // the tag byte and at least one more byte are needed
            if (headerLength < 2)
                continue;

            value = 0;
            idx = 0;
            p = 1;

            if (0x1f == (headerBuf[0] & 0x1f)) {
                // extended element number in 7-bit groups, high bit marks continuation
                int f;
                for (f = p; f < headerLength; f++) {
                    // Prevents int overflow when shifting in another 7-bit group.
                    if (idx > (Integer.MAX_VALUE >> 7)) {
                        state = STATE_ERROR;
                        return i - offset;
                    }
                    idx = (idx << 7) | (headerBuf[f] & 0x7f);
                    if (0 == (headerBuf[f] & 0x80)) {
                        f++;
                        break;
                    }
                }
                p = f;
            } else {
                // element number in the low 5 bits
                idx = (headerBuf[0] & 0x1f);
            }

            // payload length in 7-bit groups, high bit marks continuation
            for (int f = p; f < headerLength; f++) {
                if (value > (Integer.MAX_VALUE >> 7)) {
                    state = STATE_ERROR;
                    return i - offset;
                }
                value = (value << 7) | (headerBuf[f] & 0x7f);
                if (0 == (headerBuf[f] & 0x80)) {
                    // Added only once the length is complete, so partial headers across feeds are
                    // not counted twice.
                    bytePos += headerLength; // header byte length
                    // the element must end within the stream range and within its parent
                    if (value > Integer.MAX_VALUE - bytePos
                            || (pending.size() > 0
                            && bytePos + value > ((PendingEntry) pending.lastElement()).endPosition)) {
                        state = STATE_ERROR;
                        return i - offset;
                    }
                    // Only the three high tag bits are passed as the command.
                    handleHeader(headerBuf[0] & 0xe0, idx, value);
                    // clear buffer for next header.
                    headerLength = 0;
                    // payload follows unless the length is zero or the 0x20 flag is set
                    if (0 != value && 0 == (headerBuf[0] & 0x20))
                        state = STATE_PAYLOAD;
                    return i - offset;
                }
            }
        }
        // header not complete yet
        return i - offset;
    }

    void handleHeader(int cmd, int idx, int payloadLen) {
        PendingEntry pend = new PendingEntry();
        pend.block = findBlock(cmd, idx);

        // Empty element: notify at once.
        if (payloadLen == 0) {
            if (null != listener && null != pend.block) {
                int kind = pend.block.kind;
                if (kind == Block.KIND_NOTE) {
                    listener.onBegin(pend.block.index);
                    listener.onEnd(pend.block.index);
                } else if (kind == Block.KIND_DATA) {
                    // empty data
                    listener.onData(pend.block.index, EMPTY_BYTES, 0, 0);
                }
            }
            flushPending();

        } else {
            // The end position is absolute, so later feeds compare against bytePos directly.
            pend.endPosition = bytePos + payloadLen;
            // push on stack
            pending.addElement(pend);

            // DATA aren't notified until actual payload is received.
            if (pend.block != null && Block.KIND_NOTE == pend.block.kind) {
                // Uses listener without a null check; findBlock already needs a listener to return
                // a block.
                listener.onBegin(pend.block.index);
            }
        }
    }

    void flushPending() {
        // Notify and pop all entries that end at the current position.
        while (pending.size() > 0 && ((PendingEntry) pending.lastElement()).endPosition == bytePos) {
            Block block = ((PendingEntry) pending.lastElement()).block;
            if (null != block) {
                if (block.kind == Block.KIND_NOTE) {
                    listener.onEnd(block.index);
                } else if (block.kind == Block.KIND_DATA) {
                    payloadBuf[payloadPos] = 0; // zero after the collected data
                    listener.onData(block.index, payloadBuf, 0, payloadPos);
                    payloadPos = 0;
                }
            }
            pending.removeElementAt(pending.size() - 1);
        }

        // An empty stack means the top-level element ended; the error state makes feed reset and
        // return false.
        if (pending.size() == 0)
            state = STATE_ERROR;
    }

    public void reset() {
        if (pending != null)
            pending.removeAllElements();
        headerLength = 0;
        payloadPos = 0;
        bytePos = 0;
        state = STATE_HEADER;
    }

    public void setListener(StreamListener listener) {
        // Clears partial state so a new listener never sees events from an earlier stream.
        reset();
        this.listener = listener;
    }

    Block findBlock(int cmd, int idx) {
        // only tags whose two high bits are 01 refer to blocks
        if (0x40 != (cmd & 0xc0))
            return null;
        return listener.lookupBlock(idx);
    }

    public static class Block {
        public static final int KIND_NOTE = 0;
        public static final int KIND_DATA = 1;

        int index;
        int kind;

        public Block(int index, int type) {
            this.index = index;
            this.kind = type;
        }
    }

    static class PendingEntry {
        int endPosition;
        Block block;
    }
}
