/*
 * Searches and reads sorted entry tables stored one per source block. A segment table gives each
 * block's number and entry count, so a global entry index becomes a block and a local index by
 * subtracting counts. Each block starts with a two-byte big-endian count, followed by six bytes
 * per entry holding three big-endian 16-bit words, and then the entry contents. Only the most
 * recently used block is kept in a shared buffer. setSource and then setData must run before any
 * lookup.
 */
package app.records;

import app.holders.IntHolder;
import app.uri.UriIndexException;
import app.uri.UriSyntaxException;
import java.io.IOException;
import util.debug.DebugLog;

class SegmentReader
{ 
    private ByteBlock data;
    private RecordParser.Segment[] segments;
    /**
     * Copy of the last loaded block; strings read from it have to be built before another block is
     * loaded.
     */
    private byte[] buffer;
    private int bufferLen;
    /**
     * Block number currently in buffer, with 0xffff meaning none is loaded yet.
     */
    private int bufferRecord;
    private SeekableSource source;
    
    /**
     * With segment lengths 10 and 5, index 12 falls in the second segment as local entry 2, so typ
     * gets 2 and that segment's block number is returned. An index at or past the total throws
     * UriIndexException.
     */
    protected static int locateSegment(RecordParser.Segment[] segs, int idx, IntHolder typ) throws UriIndexException
    {
        for(int i = 0; i < segs.length; i++)
        {
            if (idx < segs[i].length)
            {
                if (typ != null)
                    typ.value = idx;
                return segs[i].start;
            }
            
            idx -= segs[i].length;
        }
        
        throw new UriIndexException();
    }
    
    protected static int totalCount(RecordParser.Segment[] segs)
    {
        int count = 0;

        for(int i = 0; i < segs.length; i++)
            count += segs[i].length;
        
        return count;
    }
    
    /**
     * Splits an entry into a key part and a rest. With the marker, bytes 0 3 a b c d e give the
     * key a b c and the rest d e, and a length byte larger than the entry is cut to what remains.
     * Without the marker, both parts cover the whole entry.
     */
    protected static void splitRange(byte[] rec, int off, int len, IntHolder roff, IntHolder rlen, 
        IntHolder eoff, IntHolder elen)
    {
        int cit = off;
        int clen = len;
        
        // a leading zero byte marks a length-prefixed part before the rest of the entry
        if (len > 1 && rec[off] == 0)
        {
            cit = off + 2;
            
            clen = rec[off+1] & 0xff;
            
            if (clen > len - 2)
                clen = len - 2;
            
            off = cit + clen;
            len -= 2 + clen;
            
            DebugLog.assertTrue(len >= 0);
        }
        
        if (roff != null)
            roff.value = cit;
        if (rlen != null)
            rlen.value = clen;
        if (eoff != null)
            eoff.value = off;
        if (elen != null)
            elen.value = len;
    }
    
    /**
     * Forgets the cached block and the segment table, so setData has to follow.
     */
    void setSource(SeekableSource src)
    {
        source = src;
        bufferRecord = 0xffff;
        segments = null;
    }
    
    void setData(ByteBlock dats, RecordParser.Segment[] segs)
    {
        data = dats;
        segments = segs;
    }
    
    protected void ensureRecord(int rec) throws MissingBlockException, StreamException, UriSyntaxException, IOException
    {
        if (!source.contains(rec))
        {
            if (!source.isComplete())
                source.fetch(rec);
            
            if (!source.contains(rec))
                throw new MissingBlockException();
        }
    }
    
    /**
     * Once searchRange places off on the first match, later entries are compared by global index,
     * crossing block boundaries, until one differs. len gets the number of matches, or 0 when
     * nothing matched.
     */
    protected void readRange(byte[] rec, boolean parents, IntHolder off, IntHolder len) throws 
        MissingBlockException, StreamException, UriSyntaxException, IOException, UriIndexException
    {
        IntHolder roff = new IntHolder();
        IntHolder cit = new IntHolder();
        
        if (!searchRange(rec, parents, off))
        {
            len.value = 0;
            return;
        }
        
        int count = totalCount(segments);
        int i;
        
        for(i = (int) off.value; i < count; i++)
        {
            int rs = locateSegment(segments, i, roff);
            
            DebugLog.assertTrue(rs >= 0);
            
            loadRecord(rs, (int) roff.value, null, null, roff, cit);
            splitRange(buffer, (int) roff.value, (int) cit.value, roff, cit, null, null);
            
            if (data.compare(rec, 0, rec.length, buffer, (int) roff.value, 
                    (int) cit.value, parents) != 0)
                break;
        }
        
        len.value = i - off.value;
    }
    
    /**
     * rstart adds the counts of the skipped segments and then the local position, so local entry 3
     * after a skipped 10-entry segment gives 13. When no segment is chosen the result is false,
     * with rstart at the total count.
     */
    protected boolean searchRange(byte[] rec, boolean parents, IntHolder rstart) throws 
        MissingBlockException, StreamException, UriSyntaxException, IOException 
    {
        int rrec = -1, rsc = 0;
        
        rstart.value = 0;
        
        // skip the segments whose first key sorts before the searched one
        for(int i = 0; i < segments.length; i++)
        {
            if (data.compareStart(rec, segments[i].data, parents) > 0)
            {
                rstart.value += segments[i].length;
                continue;
            }
            
            rrec = segments[i].start;
            rsc = segments[i].length;
            
            ensureRecord(rrec);
            break;
        }
        
        if (rrec == -1)
            return false;
        
        // fst and last bound the local positions still possible. The loop ends on a match, or when
        // they meet, which gives the stop position.
        int fst = 0, last = rsc-1;
        
        IntHolder roff = new IntHolder(), cit = new IntHolder();
        boolean result = true;
        int cpt;
        int pt;
        
        DebugLog.assertTrue(rsc > 0);
        
        // binary search inside the record
        for(;;)
        {
            pt = (last+fst)/2;
            
            loadRecord(rrec, pt, null, null, roff, cit);
            
            IntHolder n = new IntHolder();
            splitRange(buffer, (int) roff.value, (int) cit.value, n, cit, null, null);
            roff = n;
            
            cpt = data.compare(rec, 0, rec.length, buffer, (int) roff.value, 
                    (int) cit.value, parents);
            
            if (cpt == 0)
                break;
            
            if (fst == last)
            {
                DebugLog.assertTrue(pt == fst);
                pt = last;
                result = false;
                break;
            }
            
            if (cpt > 0)
            {
                fst = pt+1;
                DebugLog.assertTrue(last >= fst);
            }
            else
                last = pt;
        }
        
        rstart.value += pt;
        
        if (cpt == 0)
        {
            // step back to the first matching entry
            while(pt != 0)
            {
                // Stepping back stops at local entry 0, so matches in an earlier block are not
                // reached.
                pt--;
                loadRecord(rrec, pt, null, null, roff, cit);
                
                IntHolder n = new IntHolder();
                splitRange(buffer, (int) roff.value, (int) cit.value, n, cit, null, null);
                roff = n;
                
                if (data.compare(rec, 0, rec.length, buffer, (int) roff.value, 
                        (int) cit.value, parents) != 0)
                    break;
                
                rstart.value--;
            }
        }
        else if (parents)
        {
            // A miss under parent matching is searched again with exact matching, which resets
            // rstart and places it; the result stays false.
            searchRange(rec, false, rstart);
            result = false;
        }
        
        return result;
    }

    /**
     * Copies the block only when it differs from the cached one, and requires the count to exceed
     * ref and the whole table to fit. Word one of entry ref goes to abstart and word two to
     * shstart. Word three plus the table size gives the content start, and the length runs to the
     * next entry's start, or to the end for the last entry. With 2 entries the table is 14 bytes,
     * so offsets 0 and 5 give starts 14 and 19 and a first length of 5.
     */
    protected void loadRecord(int rec, int ref, IntHolder abstart, IntHolder shstart, IntHolder csstart,
        IntHolder cslen) throws MissingBlockException, StreamException, UriSyntaxException, IOException
    {
        if (rec != bufferRecord)
        {
            ensureRecord(rec);
            
            if (buffer == null)
                buffer = new byte[65535];
        
            bufferLen = source.copyTo(rec, 0, buffer);
                
            bufferRecord = rec;
        }
        
        if (bufferLen < 2)
            throw new UriSyntaxException();
        
        int count = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
        
        if (count <= ref)
        {
            if (count == 0)
                throw new UriSyntaxException("Record has count of 0: " + rec);
            else
                throw new UriSyntaxException();
        }

        if (2 + (6 * count) > bufferLen)
            throw new UriSyntaxException();

        // each entry is three big-endian words following the two-byte count
        int offset = 2 + (6 * ref);
        
        DebugLog.assertTrue(offset < bufferLen);
        
        int word;
        word = (buffer[offset] & 0xff);
        offset++;
        word = (word << 8) | (buffer[offset] & 0xff);
        offset++;
        
        if (abstart != null)
            abstart.value = word;
        
        word = (buffer[offset] & 0xff);
        offset++;
        word = (word << 8) | (buffer[offset] & 0xff);
        offset++;
        
        if (shstart != null)
            shstart.value = word;
        
        word = (buffer[offset] & 0xff);
        offset++;
        word = (word << 8) | (buffer[offset] & 0xff);
        offset++;
        
        word += 2 + (6 * count);
        
        DebugLog.assertTrue(word <= bufferLen);
        
        if (word > bufferLen)
            throw new UriSyntaxException();
        
        int cstart = word;
        
        if (csstart != null)
            csstart.value = word;
        
        // Skips the first two words of the following entry to reach its content offset.
        offset += 4;
        
        if (ref+1 == count)
        {
            if (cslen != null)
                cslen.value = bufferLen - word;
        }
        else
        {
            word = (buffer[offset] & 0xff);
            offset++;
            word = (word << 8) | (buffer[offset] & 0xff);
            offset++;
            
            word += 2 + (6 * count);
            
            // A following offset before this start or past the copied bytes would give a negative
            // or out-of-range length.
            if (word < cstart || word > bufferLen)
                throw new UriSyntaxException();
            
            if (cslen != null)
                cslen.value = word - cstart;
        }
    }
    
    /**
     * Maps the global index to a block and a local entry, then reads that entry's words and
     * content bounds.
     */
    protected void loadRecordAt(int idx, IntHolder abstart, IntHolder shstart, IntHolder csstart,
        IntHolder cslen) throws MissingBlockException, StreamException, UriSyntaxException, IOException, 
        UriIndexException
    {
        IntHolder re = new IntHolder();
        
        int rec = locateSegment(segments, idx, re);
        
        DebugLog.assertTrue(rec >= 0);
        
        loadRecord(rec, (int) re.value, abstart, shstart, csstart, cslen);
    }
    
    /**
     * Returns the key part of entry idx, decoded with charset enc.
     */
    public String readString(int idx, String enc) throws MissingBlockException, StreamException, 
        UriSyntaxException, IOException, UriIndexException
    {
        IntHolder off = new IntHolder();
        IntHolder len = new IntHolder();
        
        loadRecordAt(idx, null, null, off, len);
        
        SegmentReader.splitRange(buffer, (int) off.value, (int) len.value, off, len, null, null);
        
        return new String(buffer, (int)off.value, (int)len.value, enc);
    }
    
    /**
     * Returns the part after the length-prefixed key, or the whole entry when it has no key part.
     */
    public String readRawString(int idx, String enc) throws MissingBlockException, StreamException, 
        UriSyntaxException, IOException, UriIndexException
    {
        IntHolder off = new IntHolder();
        IntHolder len = new IntHolder();
        
        loadRecordAt(idx, null, null, off, len);
        
        SegmentReader.splitRange(buffer, (int) off.value, (int) len.value, null, null, off, len);
        
        return new String(buffer, (int)off.value, (int)len.value, enc);
    }
}
