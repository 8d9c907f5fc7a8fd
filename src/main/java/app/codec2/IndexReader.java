/*
 * Parses a byte buffer of nested blocks into header metadata: text fields, single-byte ids,
 * two-byte numbers, the raw front and back matter bytes, and four tables of entries. The
 * constructor runs a BlockHandler, which StreamParser drives through the StreamListener callbacks.
 * onBegin and onEnd track the nesting depth and a state byte that names the section being read.
 * onData writes each value into the enclosing reader's fields, and onPayload gathers section
 * bytes. A table section must first give a count block, which allocates its array. Each later
 * entry block then fills the slot at the running count.
 */
package app.codec2;

import java.io.UnsupportedEncodingException;
import app.codec.StreamListener;
import app.codec.StreamParser;
import util.debug.DebugLog;
import app.errors.FormatException;
import app.errors.ParseException2;
import app.promo.ExtractState;

public class IndexReader {
    /**
     * Table filled from section 0x1B; stays null if that section or its count block never appears.
     */
    private Entry[] rootEntries;

    /**
     * One table row filled from entry field blocks 10, 11 and 12. offset and length come from
     * readUnsigned, so they lie in 0..0xFFFF. RecordReader uses offset as a block number, length
     * as that block's record count, and data as the key passed to compareBlockKey.
     */
    public static class Entry {
        public int offset;
        public int length;
        public byte[] data;
    }

    private String name = null;
    private String language = null;
    private String encoding = null;
    private String contentType = null;
    /**
     * Stored as signed bytes; the getters below widen them to unsigned values.
     */
    private byte productId = 0;
    private byte siteId = 0;
    private byte bundleId = 0;
    private Entry[] groupEntries = null;
    private Entry[] itemEntries = null;
    private Entry[] leafEntries = null;
    private int groupCollationBlock = 0;
    /**
     * 0xFFFF is the default for this and the other position fields; nothing here treats it
     * differently from any other value.
     */
    private int itemCollationBlock = 0xFFFF;
    private int styleBlock = 0;
    private byte[] frontMatter = null;
    private byte[] backMatter = null;
    /**
     * Stays at 0xFFFF when the root has no block 0x10, and getContentsPosition then returns false.
     */
    private int contentsBlock = 0xFFFF;
    private int contentsOffset = 0xFFFF;
    private byte[] extraData = null;
    /**
     * Stays at 0xFFFF when the root has no block 0x1C, and getItemsPosition then returns false.
     */
    private int itemsBlock = 0xFFFF;
    private int itemsOffset = 0xFFFF;
    private byte firstFlag;
    private byte secondFlag;
    private boolean enabled = false;
    /**
     * Holds two numbers packed as major * 100 + minor; decodeVersion splits them.
     */
    private int packedVersion = 0;

    /**
     * lookupBlock indexes this array directly by block id, so entry i must describe id i for ids 0
     * through 0x1E. The second constructor argument is passed to StreamParser.Block as given.
     */
    protected static final StreamParser.Block[] kindTable = {
        new StreamParser.Block(0, 0),
        new StreamParser.Block(1, 1),
        new StreamParser.Block(2, 0),
        new StreamParser.Block(3, 0),
        new StreamParser.Block(4, 1),
        new StreamParser.Block(5, 1),
        new StreamParser.Block(6, 1),
        new StreamParser.Block(7, 0),
        new StreamParser.Block(8, 1),
        new StreamParser.Block(9, 0),
        new StreamParser.Block(0xA, 1),
        new StreamParser.Block(0xB, 1),
        new StreamParser.Block(0xC, 1),
        new StreamParser.Block(0xD, 1),
        new StreamParser.Block(0xE, 1),
        new StreamParser.Block(0xF, 1),
        new StreamParser.Block(0x10, 1),
        new StreamParser.Block(0x11, 1),
        new StreamParser.Block(0x12, 1),
        new StreamParser.Block(0x13, 1),
        new StreamParser.Block(0x14, 1),
        new StreamParser.Block(0x15, 0),
        new StreamParser.Block(0x16, 0),
        new StreamParser.Block(0x17, 1),
        new StreamParser.Block(0x18, 1),
        new StreamParser.Block(0x19, 1),
        new StreamParser.Block(0x1A, 1),
        new StreamParser.Block(0x1B, 0),
        new StreamParser.Block(0x1C, 1),
        new StreamParser.Block(0x1D, 1),
        new StreamParser.Block(0x1E, 1)
    };
    
    protected int getItemCollationBlock() {
        return this.itemCollationBlock;
    }
    
    protected Entry[] getItemEntries() {
        return this.itemEntries;
    }
    
    public short getProductId() {
        // Masking keeps the byte unsigned, so a stored 0xFF (-1 as a byte) returns 255 instead of
        // -1.
        return (short)(productId & 0xFF);
    }
    
    public short getSiteId() {
        return (short)(siteId & 0xFF);
    }
    
    public short getBundleId() {
        return (short)(bundleId & 0xFF);
    }
    
    /**
     * Listener state machine with these states: 0 means the root is not seen yet and 1 means
     * reading root fields. 2 and 3 mean reading front or back matter. 4, 6, 8 and 10 mean inside
     * the group, leaf, item or root table. 5, 7, 9 and 11 mean inside one entry of that table.
     */
    protected class BlockHandler implements StreamListener {
        protected byte state;
        private int depth;
        /**
         * Index of the entry now being filled in the active table; it is reset when a table
         * section begins and advanced when an entry ends.
         */
        private int count;
        /**
         * Front or back matter bytes gathered so far for the open section; null when none have
         * arrived.
         */
        private byte[] pending;
        
        @Override
        public StreamParser.Block lookupBlock(int blockId) {
            // Ids past the end of kindTable give null.
            if(blockId < kindTable.length) {
                return kindTable[blockId];
            }
            return null;
        }
        
        // Depth 1 is the root block, depth 2 selects a section, depth 3 starts an entry of a table section.
        @Override
        public void onBegin(int blockId) {
            // depth is raised before the switch, so the root block runs at depth 1 and its direct
            // children at depth 2.
            this.depth = this.depth + 1;
            switch (this.depth) {
                case 0x00000001:
                    // Only block 0 may be the root. The CheckedWrapper carries the checked
                    // ParseException2 out of this callback, and parse unwraps it.
                    if (blockId != 0x00000000) {
                        throw new CheckedWrapper(new ParseException2());
                    } else {
                        this.state = 0x01;
                        return;
                    }
                case 0x00000002:
                    switch (blockId) {
                        case 0x00000002:
                            this.state = 0x02;
                            return;
                        case 0x00000003:
                            this.state = 0x03;
                            return;
                        case 0x00000007:
                            // Each table section starts numbering its entries from 0, so the
                            // entries fill the array in the order they arrive.
                            this.count = 0;
                            this.state = 0x04;
                            return;
                        case 0x00000015:
                            this.count = 0;
                            this.state = 0x06;
                            return;
                        case 0x00000016:
                            this.count = 0;
                            this.state = 0x08;
                            return;
                        case 0x0000001B:
                            this.count = 0;
                            this.state = 0x0A;
                            return;
                    }
                    // Any other section id leaves state at 1. Its data is then ignored, because
                    // onData reads root fields only at depth 1.
                    return;
                case 0x00000003:
                    switch (blockId) {
                        // Front and back matter may not be nested inside another section.
                        case 0x00000002:
                        case 0x00000003:
                            throw new CheckedWrapper(new ParseException2());
                        // Block 9 opens an entry. checkSlot needs the table's count block to have
                        // come earlier. With a count of 3, the entries go to slots 0, 1 and 2, and
                        // a fourth entry block throws.
                        case 0x00000009:
                            switch (this.state) {
                                case 0x00000004:
                                    this.checkSlot(IndexReader.this.groupEntries);
                                    this.state = 0x05;
                                    return;
                                case 0x00000006:
                                    this.checkSlot(IndexReader.this.leafEntries);
                                    this.state = 0x07;
                                    return;
                                case 0x00000008:
                                    this.checkSlot(IndexReader.this.itemEntries);
                                    this.state = 0x09;
                                    return;
                                case 0x0000000A:
                                    this.checkSlot(IndexReader.this.rootEntries);
                                    this.state = 0x0B;
                                    return;
                            }        
                            // Block 9 outside a table state reaches DebugLog.check(false) and
                            // leaves the state unchanged. Other ids at depth 3, and all blocks
                            // deeper than that, only change depth.
                            DebugLog.check(false);
                    }
                    return;
            }
        }
        
        private void checkSlot(Entry[] entries) {
            // A null array means the count block was missing; a count of 0 makes every entry block
            // fail here.
            if (entries == null || this.count < 0 || this.count >= entries.length) {
                throw new CheckedWrapper(new ParseException2());
            }
        }
        
        @Override
        public void onData(int blockId, byte[] bytes, int off, int len) {
            // Root fields are read only while no section is open. Inside an unknown section the
            // depth is 2, so its data never lands here.
            if(1 == this.depth && 1 == this.state) {
                switch(blockId) {
                    case 0x1:
                    {
                        DebugLog.check(IndexReader.this.name == null);
                        try {
                            // The name is decoded as UTF-8, while the encoding, content type and
                            // language fields below are decoded as ASCII.
                            IndexReader.this.name = new String(bytes, off, len, "utf-8");                     
                        } catch(UnsupportedEncodingException e) {
                            // The checked exception is turned into an unchecked one because the
                            // listener method cannot declare it.
                            throw new IllegalArgumentException(e.toString());
                        }
                        return;
                    }
                    case 0x4:
                    {
                        // Single-byte fields keep only bytes[off]; the length is checked only
                        // through DebugLog.
                        DebugLog.check(len == 1);
                        IndexReader.this.productId = bytes[off];
                        return;
                    }
                    case 0x5:
                    {
                        DebugLog.check(len == 1);
                        IndexReader.this.siteId = bytes[off];
                        return;
                    }
                    case 0x6:
                    {
                        DebugLog.check(len == 1);
                        IndexReader.this.bundleId = bytes[off];
                        return;
                    }
                    case 0xD:
                    {
                        // Numeric fields go through readUnsigned, so they hold at most two
                        // big-endian bytes.
                        IndexReader.this.groupCollationBlock = IndexReader.this.readUnsigned(bytes, off, len);
                        return;
                    }
                    case 0xE:
                    {
                        IndexReader.this.styleBlock = IndexReader.this.readUnsigned(bytes, off, len);
                        return;
                    }
                    case 0xF:
                    {
                        DebugLog.check(IndexReader.this.encoding == null);
                        try {
                            IndexReader.this.encoding = new String(bytes, off, len, "ASCII");                     
                        } catch(UnsupportedEncodingException e) {
                            throw new IllegalArgumentException(e.toString());
                        }
                        return;
                    }
                    case 0x10:
                    {
                        IndexReader.this.contentsBlock = IndexReader.this.readUnsigned(bytes, off, len);
                        return;
                    }
                    case 0x11:
                    {
                        IndexReader.this.contentsOffset = IndexReader.this.readUnsigned(bytes, off, len);
                        return;
                    }
                    case 0x12:
                    {
                        DebugLog.check(IndexReader.this.contentType == null);
                        try {
                            IndexReader.this.contentType = new String(bytes, off, len, "ASCII");                     
                        } catch(UnsupportedEncodingException e) {
                            throw new IllegalArgumentException(e.toString());
                        }
                        return;
                    }
                    case 0x13:
                    {
                        DebugLog.check(IndexReader.this.language == null);
                        try {
                            IndexReader.this.language = new String(bytes, off, len, "ASCII");                     
                        } catch(UnsupportedEncodingException e) {
                            throw new IllegalArgumentException(e.toString());
                        }
                        return;
                    }
                    case 0x14:
                    {
                        // Any nonzero value turns the flag on. An empty field reads as 0, so it
                        // turns the flag off.
                        IndexReader.this.enabled = 0 != IndexReader.this.readUnsigned(bytes, off, len);
                        return;
                    }
                    case 0x17:
                    {
                        IndexReader.this.itemCollationBlock = IndexReader.this.readUnsigned(bytes, off, len);
                        return;
                    }
                    case 0x18:
                    {
                        // For example, bytes 0x01 0xF6 give 502, which decodeVersion splits into 5
                        // with a remainder of 2.
                        IndexReader.this.packedVersion = IndexReader.this.readUnsigned(bytes, off, len);
                        return;
                    }
                    case 0x19:
                    {
                        DebugLog.check(len == 1);
                        IndexReader.this.firstFlag = bytes[off];
                        return;
                    }
                    case 0x1A:
                    {
                        DebugLog.check(len == 1);
                        IndexReader.this.secondFlag = bytes[off];
                        return;
                    }
                    case 0x1C:
                    {
                        IndexReader.this.itemsBlock = IndexReader.this.readUnsigned(bytes, off, len);
                        return;
                    }
                    case 0x1D:
                    {
                        IndexReader.this.itemsOffset = IndexReader.this.readUnsigned(bytes, off, len);
                        return;
                    }
                    case 0x1E:
                    {
                        DebugLog.check(IndexReader.this.extraData == null);
                        // The bytes are copied into an array owned by this reader instead of
                        // keeping a reference to the parser's buffer.
                        IndexReader.this.extraData = new byte[len];
                        System.arraycopy(bytes, off, IndexReader.this.extraData, 0x00, len);
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }        
            } else if (2 == this.depth && 4 == this.state) {
                switch (blockId) {
                    case 8:
                    {
                        DebugLog.check(IndexReader.this.groupEntries == null);
                        // The group array is filled from the end and stored only once complete,
                        // unlike the other three tables, which are stored before filling.
                        Entry[] newGroupEntries = new Entry[IndexReader.this.readUnsigned(bytes, off, len)];
                        int idx = newGroupEntries.length - 1;
                        while (idx >= 0) {
                            newGroupEntries[idx] = new Entry();
                            idx = idx + -1;
                        }
                        IndexReader.this.groupEntries = newGroupEntries;
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            } else if (2 == this.depth && 6 == this.state) {
                switch (blockId) {
                    case 8:
                    {
                        DebugLog.check(IndexReader.this.leafEntries == null);
                        IndexReader.this.leafEntries = new Entry[IndexReader.this.readUnsigned(bytes, off, len)];
                        int idx = 0;
                        while (idx < IndexReader.this.leafEntries.length) {
                            IndexReader.this.leafEntries[idx] = new Entry();
                            idx = idx + 1;
                        }
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            } else if (2 == this.depth && 10 == this.state) {
                switch (blockId) {
                    case 8:
                    {
                        DebugLog.check(IndexReader.this.rootEntries == null);
                        IndexReader.this.rootEntries = new Entry[IndexReader.this.readUnsigned(bytes, off, len)];
                        int idx = 0;
                        while (idx < IndexReader.this.rootEntries.length) {
                            IndexReader.this.rootEntries[idx] = new Entry();
                            idx = idx + 1;
                        }
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            } else if (2 == this.depth && 8 == this.state) {
                switch (blockId) {
                    case 8:
                    {
                        DebugLog.check(IndexReader.this.itemEntries == null);
                        IndexReader.this.itemEntries = new Entry[IndexReader.this.readUnsigned(bytes, off, len)];
                        int idx = 0;
                        while (idx < IndexReader.this.itemEntries.length) {
                            IndexReader.this.itemEntries[idx] = new Entry();
                            idx = idx + 1;
                        }
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            } else if (3 == this.depth && 5 == this.state) {
                switch (blockId) {
                    case 10:
                    {
                        int offsetVal = IndexReader.this.readUnsigned(bytes, off, len);
                        IndexReader.this.groupEntries[this.count].offset = offsetVal;
                        return;
                    }
                    case 11:
                    {
                        int lengthVal = IndexReader.this.readUnsigned(bytes, off, len);
                        IndexReader.this.groupEntries[this.count].length = lengthVal;
                        return;
                    }
                    case 12:
                    {
                        DebugLog.check(IndexReader.this.groupEntries[this.count].data == null);
                        IndexReader.this.groupEntries[this.count].data = new byte[len];
                        System.arraycopy(bytes, off, IndexReader.this.groupEntries[this.count].data, 0x00, len);
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            } else if (3 == this.depth && 7 == this.state) {
                switch (blockId) {
                    case 10:
                    {
                        int offsetVal = IndexReader.this.readUnsigned(bytes, off, len);
                        IndexReader.this.leafEntries[this.count].offset = offsetVal;
                        return;
                    }
                    case 11:
                    {
                        int lengthVal = IndexReader.this.readUnsigned(bytes, off, len);
                        IndexReader.this.leafEntries[this.count].length = lengthVal;
                        return;
                    }
                    case 12:
                    {
                        IndexReader.this.leafEntries[this.count].data = new byte[len];
                        System.arraycopy(bytes, off, IndexReader.this.leafEntries[this.count].data, 0x00, len);
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            } else if (3 == this.depth && 11 == this.state) {
                switch (blockId) {
                    case 10:
                    {
                        int offsetVal = IndexReader.this.readUnsigned(bytes, off, len);
                        IndexReader.this.rootEntries[this.count].offset = offsetVal;
                        return;
                    }
                    case 11:
                    {
                        int lengthVal = IndexReader.this.readUnsigned(bytes, off, len);
                        IndexReader.this.rootEntries[this.count].length = lengthVal;
                        return;
                    }
                    case 12:
                    {
                        IndexReader.this.rootEntries[this.count].data = new byte[len];
                        System.arraycopy(bytes, off, IndexReader.this.rootEntries[this.count].data, 0x00, len);
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            } else if (3 == this.depth && 9 == this.state) {
                switch (blockId) {
                    case 10:
                    {
                        IndexReader.this.itemEntries[this.count].offset = IndexReader.this.readUnsigned(bytes, off, len);
                        return;
                    }
                    case 11:
                    {
                        IndexReader.this.itemEntries[this.count].length = IndexReader.this.readUnsigned(bytes, off, len);
                        return;
                    }
                    case 12:
                    {
                        IndexReader.this.itemEntries[this.count].data = new byte[len];
                        System.arraycopy(bytes, off, IndexReader.this.itemEntries[this.count].data, 0x00, len);
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            }
        }
        
        // Collects the raw payload of the front and back matter sections, which may arrive in several pieces.
        @Override
        public void onPayload(byte[] data, int off, int len) {
            // Payload is kept only inside front or back matter sections. For example, pieces of 3
            // and then 4 bytes give a new 7-byte array holding the first piece followed by the
            // second.
            if (2 == this.state || 3 == this.state) {
                byte[] newPending = this.pending == null ? null : pending;
                int existingLength = newPending == null ? 0x00 : newPending.length;
                byte[] newData = new byte[existingLength + len];
                if (0x00 != existingLength) {
                    System.arraycopy(newPending, 0x00, newData, 0x00, existingLength);
                }
                System.arraycopy(data, off, newData, existingLength, len);
                this.pending = newData;
            }
        }
        
        @Override
        public void onEnd(int blockId) {
            // After the decrement, depth is the level of the parent block, so 2 means an entry
            // inside a table section has just closed.
            this.depth = this.depth - 1;
            switch (this.depth) {
                case 0x00000002:
                    break;
                // A top-level section has closed. For matter sections, the gathered bytes are
                // committed; they remain null if no payload came. Every section returns to state
                // 1, and count is left as it was.
                case 0x00000001:
                    switch (this.state) {
                        case 0x00000002:
                            DebugLog.check(IndexReader.this.frontMatter == null);
                            IndexReader.this.frontMatter = this.pending;
                            this.pending = null;
                            break;
                        case 0x00000003:
                            DebugLog.check(IndexReader.this.backMatter == null);
                            IndexReader.this.backMatter = this.pending;
                            this.pending = null;
                            break;
                    }
                    // Closing the root itself gives depth 0 and takes the default branch, so the
                    // state stays 1, which parse checks for.
                    this.state = 1;
                    return;
                default:
                    return;
            }        
            // An entry has ended: go back to its table state and advance to the next entry.
            switch(this.state) {
                case 0x5:
                {
                    this.count = this.count + 1;
                    this.state = 0x4;
                    return;
                }
                case 0x7:
                {
                    this.count = this.count + 1;
                    this.state = 0x6;
                    return;
                }
                case 0x9:
                {
                    this.count = this.count + 1;
                    this.state = 0x8;
                    return;
                }
                case 0xB:
                {
                    this.count = this.count + 1;
                    this.state = 0xA;
                    return;
                }
            }
        }
        
        void parse(byte[] data) throws ParseException2 {
            // Resetting the fields lets parse start from a clean state with no depth or payload
            // left over.
            this.state = 0x00;
            this.depth = 0x00;
            this.pending = null;
            StreamParser parser = new StreamParser();
            parser.setListener(this);
            try {
                // A true result from feed is treated as a parse failure.
                if (parser.feed(data)) {
                    throw new ParseException2();
                }
                // A final state of 1 shows that the root was seen and no known section or entry is
                // still open. A stream that stops inside a table section leaves the state at 4 or
                // higher and fails here.
                if (this.state != 0x01) {
                    throw new ParseException2();
                }
            } catch (CheckedWrapper wrapper) {
                // Exceptions thrown inside callbacks arrive wrapped. A ParseException2 goes on to
                // the caller, while a FormatException only reaches DebugLog.check(false).
                try {
                    wrapper.rethrow();
                } catch (ParseException2 ex) {
                    throw ex;
                } catch (FormatException e) {
                    DebugLog.check(false);
                }
            }
            this.pending = null;
        }
        
    }
    
    /**
     * All parsing happens here, so a reader that is built has already accepted the whole buffer,
     * and any ParseException2 goes to the caller.
     */
    public IndexReader(byte[] data) throws ParseException2 {
        BlockHandler reader = new BlockHandler();
        reader.parse(data);
    }

    // Reads a big-endian unsigned value of at most two bytes.
    protected static int readUnsigned(byte[] data, int offset, int length) {
        // Longer fields are only flagged through DebugLog. Bytes 0x01 0x2C give 300, and a zero
        // length gives 0.
        DebugLog.check(length <= 0x02);
        int result = 0x00;
        int idx = offset;
        while (idx < offset + length) {
            result = ((result << 0x08) + (data[idx] & 0xFF));
            idx = idx + 0x01;
        }
        return result;
    }
    
    String getName() {
        return this.name;
    }
    
    String getLanguage() {
        return this.language;
    }
    
    String getEncoding() {
        return this.encoding;
    }
    
    String getContentType() {
        return this.contentType;
    }
    
    int getGroupCollationBlock() {
        return this.groupCollationBlock;
    }
    
    int getStyleBlock() {
        return this.styleBlock;
    }
    
    byte[] getFrontMatter() {
        return this.frontMatter;
    }
    
    byte[] getBackMatter() {
        return this.backMatter;
    }
    
    boolean getItemsPosition(ExtractState block, ExtractState offset) {
        // Since readUnsigned never yields more than 0xFFFF, an explicit 0xFFFF in the data also
        // reports no position.
        if (this.itemsBlock >= 0xFFFF) {
            return false;
        }
        block.value = (long)this.itemsBlock;
        offset.value = (long)this.itemsOffset;
        return true;
    }
    
    boolean getContentsPosition(ExtractState block, ExtractState offset) {
        if (this.contentsBlock >= 0xFFFF) {
            return false;
        }
        block.value = (long)this.contentsBlock;
        offset.value = (long)this.contentsOffset;
        return true;
    }
    
    /**
     * packedVersion 502 returns 5 and stores 2 in remainder; a null remainder skips the minor
     * part.
     */
    int decodeVersion(ExtractState remainder) {
        if(null != remainder) {
            remainder.value = (long)(this.packedVersion % 0x64);
        }
        return this.packedVersion / 0x64;
    }
    
    boolean isEnabled() {
        return this.enabled;
    }
    
    Entry[] getGroupEntries() {
        return this.groupEntries;
    }
    
    Entry[] getLeafEntries() {
        return this.leafEntries;
    }
    
    Entry[] getRootEntries() {
        return this.rootEntries;
    }
    
    byte[] getExtraData() {
        return this.extraData;
    }
    
}
