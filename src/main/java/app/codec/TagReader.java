/*
 * Builds TagMap entries from a block stream. lookupBlock describes the accepted block indexes 64
 * to 95, onBegin and onEnd bracket blocks, and onData fills the TextStyle being assembled.
 * Beginning block 64 clears the map. Each block 65 starts a fresh style and name, its field blocks
 * 66 to 95 set values and setFlags bits, and its end stores the style under the lower-cased name.
 * current and name carry state between these callbacks, so each tag needs begin 65, then its data,
 * then end 65, and raw payloads are rejected with DecodeException(2).
 */
package app.codec;

import markup.codec.DecodeException;
import util.debug.DebugLog;

/**
 * StreamListener that accumulates tag data into a TagMap.
 * Each named tag block (type 65) produces a new TextStyle.
 * onPayload is not expected for this reader.
 */
public class TagReader implements StreamListener {

    /**
     * Indexed by block index minus 64, so the entry order must match the index. The two bracketing
     * blocks 64 and 65 carry 0, and the field blocks 66 to 95 carry 1.
     */
    static final StreamParser.Block[] TAG_TABLE = {
        new StreamParser.Block(64, 0), new StreamParser.Block(65, 0),
        new StreamParser.Block(66, 1), new StreamParser.Block(67, 1),
        new StreamParser.Block(68, 1), new StreamParser.Block(69, 1), new StreamParser.Block(70, 1), new StreamParser.Block(71, 1),
        new StreamParser.Block(72, 1), new StreamParser.Block(73, 1), new StreamParser.Block(74, 1), new StreamParser.Block(75, 1),
        new StreamParser.Block(76, 1), new StreamParser.Block(77, 1), new StreamParser.Block(78, 1), new StreamParser.Block(79, 1),
        new StreamParser.Block(80, 1), new StreamParser.Block(81, 1), new StreamParser.Block(82, 1), new StreamParser.Block(83, 1),
        new StreamParser.Block(84, 1), new StreamParser.Block(85, 1), new StreamParser.Block(86, 1), new StreamParser.Block(87, 1),
        new StreamParser.Block(88, 1), new StreamParser.Block(89, 1), new StreamParser.Block(90, 1), new StreamParser.Block(91, 1),
        new StreamParser.Block(92, 1), new StreamParser.Block(93, 1), new StreamParser.Block(94, 1), new StreamParser.Block(95, 1)
    };

    /**
     * Style for the tag being read. It is replaced by a new object once stored, because the map
     * keeps this reference.
     */
    TextStyle current;
    /**
     * Name from field block 77, set back to null at the start of each tag.
     */
    String name;
    TagMap map;

    public TagReader(TagMap map) {
        this.map = map;
        this.current = new TextStyle();
    }

    @Override
    public void onPayload(byte[] data, int offset, int length) {
        DebugLog.check(false);
        throw new DecodeException(2);
    }

    @Override
    public StreamParser.Block lookupBlock(int index) {
        if (index >= 64 && index <= 95) {
            int offset = index - 64;
            // Guards the positional lookup: for example, entry 2 must be block 66.
            DebugLog.check(TAG_TABLE[offset].index == offset + 64);
            return TAG_TABLE[offset];
        }
        DebugLog.check(false);
        // Indexes outside 64 to 95 are not part of this table and return null.
        return null;
    }

    int readValue(byte[] data, int offset, int length) {
        // Same decoding as readInt. It is used for duration, timestamp and maxValue, whose long
        // fields receive the int result.
        return readInt(data, offset, length);
    }

    // Reads up to four bytes as a big-endian unsigned value.
    int readInt(byte[] data, int offset, int length) {
        int result = 0;
        DebugLog.check(length <= 4);
        while (length > 0) {
            // Masking with 255 stops sign extension, since byte 0xFF would otherwise OR in -1.
            // Example: bytes 01 02 give (1 << 8) | 2 = 258. A zero length gives 0, and lengths
            // above four would shift the first bytes out.
            result = result << 8 | data[offset] & 255;
            ++offset;
            --length;
        }
        return result;
    }

    @Override
    public void onBegin(int index) {
        if (64 == index) {
            // Starting block 64 discards every tag loaded before.
            this.map.clear();
        } else if (65 == index) {
            // Both are reset so fields and the name from a previous tag cannot carry into this
            // one.
            this.current.reset();
            this.name = null;
        } else {
            DebugLog.check(false);
            throw new DecodeException(2);
        }
    }

    @Override
    public void onEnd(int index) {
        if (65 == index) {
            // The name is lower-cased, so lookups must use lower-case keys. A tag with no name
            // field leaves name null, and the stream is then rejected as malformed.
            if (this.name == null) {
                throw new DecodeException(2);
            }
            boolean ok = this.map.put(this.name.toLowerCase(), this.current);
            if (!ok) {
                throw new DecodeException(1);
            }
            // A fresh object is needed because the map now holds current; without it, the reset in
            // the next onBegin would alter the stored tag.
            this.current = new TextStyle();
        } else {
            DebugLog.check(64 == index);
        }
    }

    @Override
    public void onData(int index, byte[] data, int offset, int length) {
        // Each field block stores its value and ORs its group bit into setFlags, which mergeFrom
        // later uses. Several fields share one bit: 68 to 71 all set 8, 78 to 81 all set 16384,
        // and 87 to 90 all set 2.
        switch (index) {
            case 66: {
                this.current.setFlags |= 1;
                this.current.frameSize = this.readInt(data, offset, length);
                break;
            }
            case 67: {
                this.current.setFlags |= 4;
                DebugLog.check(1 == length);
                // Single-byte fields keep Java's signed byte, so 0xFF is stored as -1, the same
                // value reset gives channel.
                this.current.channel = data[offset];
                break;
            }
            case 68: {
                this.current.setFlags |= 8;
                DebugLog.check(1 == length);
                this.current.voiceA = data[offset];
                break;
            }
            case 69: {
                this.current.setFlags |= 8;
                DebugLog.check(1 == length);
                this.current.voiceB = data[offset];
                break;
            }
            case 70: {
                this.current.setFlags |= 8;
                DebugLog.check(1 == length);
                this.current.voiceC = data[offset];
                break;
            }
            case 71: {
                this.current.setFlags |= 8;
                DebugLog.check(1 == length);
                this.current.voiceD = data[offset];
                break;
            }
            case 72: {
                this.current.setFlags |= 16;
                DebugLog.check(1 == length);
                this.current.lineWidth = data[offset];
                break;
            }
            case 73: {
                this.current.setFlags |= 32;
                DebugLog.check(1 == length);
                this.current.instrument = data[offset];
                break;
            }
            case 74: {
                this.current.setFlags |= 256;
                this.current.duration = this.readValue(data, offset, length);
                break;
            }
            case 75: {
                this.current.setFlags |= 512;
                this.current.timestamp = this.readValue(data, offset, length);
                break;
            }
            case 76: {
                this.current.setFlags |= 1024;
                this.current.maxValue = this.readValue(data, offset, length);
                break;
            }
            case 77: {
                try {
                    // Any exception here is swallowed and no setFlags bit is set. If name was
                    // still null, onEnd then rejects the tag.
                    this.name = new String(data, offset, length, "UTF-8");
                } catch (Exception ignored) {}
                break;
            }
            case 78: {
                this.current.setFlags |= 16384;
                this.current.volume = this.readInt(data, offset, length);
                break;
            }
            case 79: {
                this.current.setFlags |= 16384;
                this.current.bassLevel = this.readInt(data, offset, length);
                break;
            }
            case 80: {
                this.current.setFlags |= 16384;
                this.current.trebleLevel = this.readInt(data, offset, length);
                break;
            }
            case 81: {
                this.current.setFlags |= 16384;
                this.current.panPos = this.readInt(data, offset, length);
                break;
            }
            case 82: {
                // 12352 is 0x3040, the bits 0x40, 0x1000 and 0x2000 that fields 84, 85 and 86 also
                // set. Bit 1 of the value moves out of styleBits into flagsB: value 5 leaves
                // styleBits 4 and sets flagsB bit 1. styleBits is overwritten whole, so an 84 or
                // 85 field must come after this one to keep its bit.
                this.current.setFlags |= 12352;
                this.current.styleBits = this.readInt(data, offset, length);
                if ((this.current.styleBits & 1) != 0) {
                    this.current.flagsB |= 1;
                    this.current.styleBits &= -2;
                }
                break;
            }
            case 83: {
                this.current.setFlags |= 2048;
                this.current.offset = this.readInt(data, offset, length);
                break;
            }
            case 84: {
                this.current.setFlags |= 64;
                // Only the exact value 2 sets styleBits bit 2; any other value, 3 for example,
                // clears it.
                if (this.readInt(data, offset, length) == 2) {
                    this.current.styleBits |= 2;
                } else {
                    this.current.styleBits &= -3;
                }
                break;
            }
            case 85: {
                this.current.setFlags |= 4096;
                // Likewise only the exact value 4 sets styleBits bit 4, and anything else clears
                // it.
                if (this.readInt(data, offset, length) == 4) {
                    this.current.styleBits |= 4;
                } else {
                    this.current.styleBits &= -5;
                }
                break;
            }
            case 86: {
                this.current.setFlags |= 8192;
                // ORed rather than assigned, so it adds to bit 1 that field 82 may have set.
                this.current.flagsB |= this.readInt(data, offset, length);
                break;
            }
            case 87: {
                this.current.setFlags |= 2;
                this.current.speed = this.readInt(data, offset, length);
                break;
            }
            case 88: {
                this.current.setFlags |= 2;
                this.current.pitch = this.readInt(data, offset, length);
                break;
            }
            case 89: {
                this.current.setFlags |= 2;
                this.current.altPitch = this.readInt(data, offset, length);
                break;
            }
            case 90: {
                this.current.setFlags |= 2;
                this.current.tempo = this.readInt(data, offset, length);
                break;
            }
            case 91: {
                this.current.setFlags |= 32768;
                this.current.gapStart = this.readInt(data, offset, length);
                break;
            }
            case 92: {
                this.current.setFlags |= 128;
                this.current.colorIndex = this.readInt(data, offset, length);
                break;
            }
            case 93: {
                this.current.setFlags |= 65536;
                this.current.colorRef = this.readInt(data, offset, length);
                break;
            }
            case 94: {
                this.current.setFlags |= 262144;
                this.current.reserved1 = this.readInt(data, offset, length);
                break;
            }
            case 95: {
                this.current.setFlags |= 524288;
                this.current.reserved2 = this.readInt(data, offset, length);
                break;
            }
            default: {
                // An unknown index only reaches the debug check and is otherwise ignored.
                DebugLog.check(false);
            }
        }
    }
}
