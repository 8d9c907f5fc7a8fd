/*
 * Reads variable-length records stored in numbered blocks of a SeekableSource, using an
 * IndexReader entry table as a directory. Each entry gives a block number and how many records
 * that block holds, so a global record index maps to a block and a position inside it. setSource
 * must come before setIndex, because it clears the table and the block cache. Every read goes into
 * one shared buffer holding one block. Offsets it reports point into that buffer and stay valid
 * only until another block is read. searchBlock and readRange locate the records whose key matches
 * a search key.
 */
package app.codec2;

import java.io.IOException;
import util.debug.DebugLog;
import app.errors.ParseException2;
import app.promo.ExtractState;

class RecordReader {
    private SeekableSource source;
    private IndexReader.Entry[] blocks;
    private Section reader;
    private byte[] buffer;
    /**
     * Block number whose bytes are now in buffer; 0xFFFF means none is cached.
     */
    private int cachedIndex;
    /**
     * Number of valid bytes in buffer, as returned by readBlock.
     */
    private int bufferLength;

    /**
     * Subtracts each block's record count until the position falls inside a block. With lengths 3
     * and 5, position 4 becomes 1 in the second block, which returns that entry's offset and sets
     * offset to 1. A position at or past the total returns -1.
     */
    protected static int findBlock(IndexReader.Entry[] blocks, int position, ExtractState offset) {
        int result = -0x00000001;
        int blockIdx = 0x00000000;
        while (blockIdx < blocks.length) {
            if(position < blocks[blockIdx].length) {
                result = blocks[blockIdx].offset;
                if(null != offset) {
                    offset.value = (long)position;
                }
                return result;
            }
            position = position - blocks[blockIdx].length;
            blockIdx++;
        }
        DebugLog.check(false);
        return result;
    }

    protected static int totalLength(IndexReader.Entry[] blocks) {
        int result = 0x00000000;
        int blockIdx = 0x00000000;
        while (blockIdx < blocks.length) {
            result = result + blocks[blockIdx].length;
            blockIdx++;
        }
        return result;
    }

    // A record starting with a zero byte carries a length-prefixed key followed by the value;
    // otherwise key and value both cover the whole record.
    protected static void splitRecord(byte[] data, int offset, int length, ExtractState keyOffset, ExtractState keyLength, ExtractState valueOffset, ExtractState valueLength) {
        int keyOffsetVal = offset;
        int keyLengthVal = length;
        int valueOffsetVal = offset;
        int valueLengthVal = length;
        // For example, bytes 00 03 'a' 'b' 'c' 'x' 'y' at offset 10, length 7, give a key at 12 of
        // length 3 and a value at 15 of length 2. A record of one byte never takes the split form.
        if (length > 0x00000001 && data[offset] == 0x00) {
            keyOffsetVal = offset + 0x00000002;
            keyLengthVal = data[offset + 0x00000001] & 0xFF;
            valueOffsetVal = offset + 0x00000002 + keyLengthVal;
            DebugLog.check(length >= 0x00000002 + keyLengthVal);
            valueLengthVal = length - 0x00000002 - keyLengthVal;
        }
        if(null != keyOffset) {
            keyOffset.value = (long)keyOffsetVal;
        }
        if(null != keyLength) {
            keyLength.value = (long)keyLengthVal;
        }
        if(null != valueOffset) {
            valueOffset.value = (long)valueOffsetVal;
        }
        if(null != valueLength) {
            valueLength.value = (long)valueLengthVal;
        }
    }

    /**
     * Returns only the block number; the position inside the block is dropped.
     */
    private int locate(int index) {
        ExtractState out = new ExtractState();
        int position = findBlock(this.blocks, index, out);
        DebugLog.check(position >= 0x00000000);
        return position;
    }
    
    void setSource(SeekableSource source) {
        this.source = source;
        this.blocks = null;
        // Setting the cache to 0xFFFF forces the next readRecord to load its block again.
        this.cachedIndex = 0x0000FFFF;
    }
    
    void setIndex(Section index, IndexReader.Entry[] entries) {
        this.reader = index;
        this.blocks = entries;
    }

    protected void ensureLoaded(int blockIndex) throws BlockMissingException, ResourceException, ParseException2, IOException {
        if (!this.source.hasBlock(blockIndex)) {
            // A closed source is asked to seek to the block before a second check. An open source
            // that lacks the block fails at once.
            if (!this.source.isOpen()) {
                this.source.seek(blockIndex);
            }
            if (!this.source.hasBlock(blockIndex)) {
                throw new BlockMissingException();
            }
        }
    }

    protected void readRange(byte[] keyBuffer, boolean useLessThan, ExtractState loop, ExtractState recordLength) throws BlockMissingException, ResourceException, ParseException2, IOException {
        // searchBlock returns true only on an exact match, leaving loop at the global index of the
        // first matching record.
        if (!searchBlock(keyBuffer, useLessThan, loop)) {
            recordLength.value = (long)0x00000000;
            return;
        }
        int total = totalLength(this.blocks);
        ExtractState recLen = new ExtractState();
        ExtractState recBlockOffset = new ExtractState();
        int blockPosition = (int)loop.value;
        while (blockPosition < total) {
            int recBlockIndex = findBlock(this.blocks, blockPosition, recBlockOffset);
            DebugLog.check(recBlockIndex >= 0x00000000);
            // recBlockOffset is used first as the position inside the block and is then
            // overwritten with the record's buffer offset.
            readRecord(recBlockIndex, (int)recBlockOffset.value, null, null, recBlockOffset, recLen);
            splitRecord(this.buffer, (int)recBlockOffset.value, (int)recLen.value, recBlockOffset, recLen, null, null);
            int compareResult = this.reader.compareKey(keyBuffer, 0, keyBuffer.length, this.buffer, (int)recBlockOffset.value, (int)recLen.value, useLessThan);
            if (0x00000000 != compareResult) {
                break;
            }
            blockPosition = blockPosition + 0x00000001;
        }
        // The count of consecutive matches. If the first match is 7, and 7 and 8 match but 9 does
        // not, the count is 2. The scan may cross block boundaries.
        recordLength.value = (long)blockPosition - loop.value;
    }

    // Finds the block that may hold the key, then binary-searches its records and walks back to the first match.
    protected boolean searchBlock(byte[] keyBuffer, boolean upper, ExtractState pos) throws BlockMissingException, ResourceException, ParseException2, IOException {
        int newOffset = -0x00000001;
        int length = 0x00000000;
        int recordIndex = 0x00000000;
        // The first loop adds the record counts of skipped blocks, so pos reaches the global index
        // of the chosen block's first record. If no block qualifies, it ends at the total and the
        // method returns false.
        pos.value = (long)0x00000000;
        while (recordIndex < this.blocks.length) {
            int cmpResult = this.reader.compareBlockKey(keyBuffer, this.blocks[recordIndex].data, upper);
            if (!(0x00000000 < cmpResult)) {
                newOffset = this.blocks[recordIndex].offset;
                length = this.blocks[recordIndex].length;
                ensureLoaded(newOffset);
                break;
            }
            pos.value = pos.value + (long)this.blocks[recordIndex].length;
            recordIndex = recordIndex + 0x00000001;
        }
        if (-0x00000001 == newOffset) {
            return false;
        }
        ExtractState recordOffset = new ExtractState();
        ExtractState recordLength = new ExtractState();
        recordIndex = 0x00000000;
        // Binary search over positions recordIndex..recordCount inclusive. With 5 records it
        // probes 2. A positive compare moves the low bound to 3 and probes 3, while anything else
        // lowers the high bound to 2.
        int recordCount = length;
        DebugLog.check(0x00000000 < recordCount);
        recordCount = recordCount - 0x00000001;
        boolean isGreater = true;
        int recordOffset_result;
        int r;
        while (true) {
            recordOffset_result = (recordCount + recordIndex) / 0x00000002;
            readRecord(newOffset, recordOffset_result, null, null, recordOffset, recordLength);
            ExtractState keyPtr = new ExtractState();
            splitRecord(this.buffer, (int)recordOffset.value, (int)recordLength.value, keyPtr, recordLength, null, null);
            r = this.reader.compareKey(keyBuffer, 0x00000000, keyBuffer.length, this.buffer, (int)keyPtr.value, (int)recordLength.value, upper);
            if(0x00000000 == r) {
                pos.value = pos.value + (long)recordOffset_result;
                break;
            }
            // The range has shrunk to one non-matching record; pos points at it and the result is
            // false.
            if(recordIndex == recordCount) {
                DebugLog.check(recordOffset_result == recordIndex);
                isGreater = false;
                pos.value = pos.value + (long)recordCount;
                break;
            }
            if(0x00000000 < r) {
                recordIndex = recordOffset_result + 0x00000001;
                DebugLog.check(recordCount >= recordIndex);
            } else {
                recordCount = recordOffset_result;
            }
        }
        if(0x00000000 == r) {
            // Steps back over earlier equal keys, lowering pos for each, so pos ends at the first
            // match. It stops at the block's first record.
            while (0x00000000 != recordOffset_result) {
                recordOffset_result = recordOffset_result - 0x00000001;
                readRecord(newOffset, recordOffset_result, null, null, recordOffset, recordLength);
                ExtractState foundKeyPtr = new ExtractState();
                splitRecord(this.buffer, (int)recordOffset.value, (int)recordLength.value, foundKeyPtr, recordLength, null, null);
                if (0x00000000 != this.reader.compareKey(keyBuffer, 0x00000000, keyBuffer.length, this.buffer, (int)foundKeyPtr.value, (int)recordLength.value, upper)) {
                    return isGreater;
                } else {
                    pos.value = pos.value - (long)0x00000001;
                }
            }
            return isGreater;
        } else {
            // With no exact match under upper, the search is repeated with upper false. That call
            // resets and overwrites pos, and the result stays false.
            if(upper){
                searchBlock(keyBuffer, false, pos);
                isGreater = false;
            }
        }
        return isGreater;
    }

    // A block starts with a 2-byte record count followed by 6 bytes per record (three big-endian shorts);
    // the third short is the record's data offset, relative to the end of this table.
    protected void readRecord(int blockPos, int recordIndex, ExtractState keyOffset, ExtractState valueOffset, ExtractState recordOffset, ExtractState recordLength) throws BlockMissingException, ResourceException, ParseException2, IOException {
        boolean isEnd = false;
        // A block is read only when it differs from the cached one, and the 0xFFFF-byte buffer is
        // allocated once and reused.
        if (blockPos != this.cachedIndex) {
            ensureLoaded(blockPos);
            if (null == this.buffer) {
                this.buffer = new byte[0xFFFF];
            }
            this.bufferLength = this.source.readBlock(blockPos, 0x00000000, this.buffer);
            this.cachedIndex = blockPos;
        }
        if (this.bufferLength < 0x00000002) {
            throw new ParseException2();
        }
        int recordCount = ((this.buffer[0x00000000] & 0xFF) << 0x00000008) + (this.buffer[0x00000001] & 0xFF);
        if (recordIndex < 0x00000000 || recordCount <= recordIndex) {
            throw new ParseException2();
        }
        if ((recordCount * 0x00000006) + 0x00000002 > this.bufferLength) {
            throw new ParseException2();
        }
        // For example, with 3 records the table ends at 20. Record 1's entry starts at 8, and a
        // third short of 5 gives a data offset of 25.
        int recordEntryOffset = (0x00000006 * recordIndex) + 0x00000002;
        DebugLog.check(recordEntryOffset < this.bufferLength);
        int kOffset = ((this.buffer[recordEntryOffset] & 0xFF) << 0x00000008) + (this.buffer[recordEntryOffset + 0x00000001] & 0xFF);
        // The first two shorts are returned unchanged, with no table-end adjustment.
        if (null != keyOffset) {
            keyOffset.value = kOffset;
        }
        int vOffset = ((this.buffer[recordEntryOffset + 0x00000002] & 0xFF) << 0x00000008) + (this.buffer[recordEntryOffset + 0x00000003] & 0xFF);
        if (null != valueOffset) {
            valueOffset.value = vOffset;
        }
        int dataOffset = ((this.buffer[recordEntryOffset + 0x00000004] & 0xFF) << 0x00000008) + (this.buffer[recordEntryOffset + 0x00000005] & 0xFF) + (recordCount * 0x00000006) + 0x00000002;
        DebugLog.check(dataOffset <= this.bufferLength);
        if (dataOffset > this.bufferLength) {
            throw new ParseException2();
        }
        if (null != recordOffset) {
            recordOffset.value = dataOffset;
        }
        // The last record runs to the end of the valid bytes. Any other record ends where the next
        // record's data begins, read from the following entry's third short six bytes later.
        if(recordIndex + 0x00000001 == recordCount) {
            isEnd = true;
        }
        if(isEnd) {
            if(null != recordLength) {
                recordLength.value = this.bufferLength - dataOffset;
            }
        } else {
            int nextDataOffset = ((this.buffer[recordEntryOffset + 0x0000000A] & 0xFF) << 0x00000008) + (this.buffer[recordEntryOffset + 0x0000000A + 0x00000001] & 0xFF) + (recordCount * 0x00000006) + 0x00000002;
            if (nextDataOffset < dataOffset || nextDataOffset > this.bufferLength) {
                throw new ParseException2();
            }
            if(null != recordLength) {
                recordLength.value = nextDataOffset - dataOffset;
            }
        }
    }

    /**
     * Converts a global record index into a block number and a position in that block before
     * reading.
     */
    protected void readRecordAt(int index, ExtractState keyOffset, ExtractState valueOffset, ExtractState recordOffset, ExtractState recordLength) throws BlockMissingException, ResourceException, ParseException2, IOException {
        ExtractState recordPos = new ExtractState();
        int position = findBlock(this.blocks, index, recordPos);
        DebugLog.check(position >= 0x00000000);
        readRecord(position, (int)recordPos.value, keyOffset, valueOffset, recordOffset, recordLength);
    }
    
    /**
     * Decodes the key part of the record; for a record without a length-prefixed key, this is the
     * whole record.
     */
    public String getString(int index, String encoding) throws BlockMissingException, ResourceException, ParseException2, IOException {
        ExtractState offset = new ExtractState();
        ExtractState length = new ExtractState();
        readRecordAt(index, null, null, offset, length);
        ExtractState keyOffset = new ExtractState();
        splitRecord(this.buffer, (int)offset.value, (int)length.value, keyOffset, length, null, null);
        return new String(this.buffer, (int)keyOffset.value, (int)length.value, encoding); 
    }

    /**
     * Decodes the value part, which is also the whole record when there is no length-prefixed key.
     */
    public String getRawString(int index, String encoding) throws BlockMissingException, ResourceException, ParseException2, IOException {
        ExtractState offset = new ExtractState();
        ExtractState length = new ExtractState();
        readRecordAt(index, null, null, offset, length);
        splitRecord(this.buffer, (int)offset.value, (int)length.value, null, null, offset, length);
        return new String(this.buffer, (int)offset.value, (int)length.value, encoding);
    }
    
    /**
     * A closed source reads the block asynchronously and calls back later. An open source runs the
     * callback now if the block is present, and otherwise never invokes it.
     */
    public void schedule(int index, Runnable callback) throws ParseException2, ResourceException, IOException {
        int position = locate(index);
        if(!this.source.isOpen()) {
            this.source.readAsync(position, callback);
        } else if (this.source.hasBlock(position)) {
            callback.run();
        }
    }
    
    /**
     * Reports whether the block holding the record is already available in the source.
     */
    public boolean isCached(int index) {
        int position = locate(index);
        return this.source.hasBlock(position);
    } 

}
