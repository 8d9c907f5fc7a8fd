package app.codec;

/**
 * Receives parse events; lookupBlock may return null to ignore an element.
 */
public interface StreamListener {
    /** Called to resolve the block for an element number. */
    StreamParser.Block lookupBlock(int blockIdx);
    /** Called when a note block starts. */
    void onBegin(int index);
    /** Called with the collected data of a data block, <code>payloadLen</code> bytes from <code>offset</code>. */
    void onData(int index, byte[] payload, int offset, int payloadLen);
    /** Called when a note block ends. */
    void onEnd(int index);
    /** Called with payload bytes that are not collected for a data block. */
    void onPayload(byte[] data, int offset, int length);
}
