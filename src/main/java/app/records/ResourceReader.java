/*
 * Reads records from a block-addressed source. Block 0 holds a header that names further blocks: a
 * primary index of sections, an optional secondary index, and a style block. The index blocks are
 * copied into memory on first use. One SegmentReader is shared by every lookup, so each method
 * points it at the right data and segment table with setData before reading. Keys are resolved to
 * record bounds, and readNode decompresses a record block and parses it with the loaded styles.
 * decodeVariants combines these steps into one record's tree or a generated list of links, and
 * open must run before anything that reads the header.
 */
package app.records;

import app.holders.IntHolder;
import app.ixbeto.CountListener;
import app.text.markup.Decoder;
import app.text.markup.HandlerFactory;
import app.text.markup.MarkupParser;
import app.uri.UriException;
import app.uri.UriIndexException;
import app.uri.UriSyntaxException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import markup.codec.BinaryHandler;
import markup.codec.HtmlNode;
import markup.codec.MarkupReader;
import markup.codec.Style;
import markup.codec.StyleMap;
import util.debug.DebugLog;

public class ResourceReader
{
    private SeekableSource source;
    private RecordParser header;
    /**
     * Primary index block, copied from the block named by the header width on first lookup.
     */
    private ByteBlock primaryData;
    /**
     * Secondary index block, copied from the block named by the header height on the first
     * getDataRange call when indexes exist.
     */
    private ByteBlock secondaryData;
    private StyleMap tree;
    private DecompressorSource provider;
    /**
     * Created lazily by whichever method needs it first; its data and segment table are reset
     * before every use.
     */
    private SegmentReader reader;
    
    /**
     * Sequential reader over one record's bytes, as returned by openRecord.
     */
    public static interface ByteSource
    {
        public int read(byte[] s, int len) throws IOException, StreamException, MissingBlockException, 
            UriSyntaxException;
        public int available() throws IOException, StreamException, MissingBlockException, UriSyntaxException;
        public void close() throws IOException;
    }
    
    public static interface DecompressorSource
    {
        StreamDecoder getDecompressor();
    }

    /**
     * Appends one list item: a type 9 element holding a type 7 link whose value 1 is ?idx= plus
     * the index, for example ?idx=42, and whose text is the record's raw string. The reader is
     * pointed back at the primary sections because getVariantOffset, called between items, leaves
     * it on the secondary indexes.
     */
    protected void writeVariants(int idx, Decoder dc, MarkupParser mp) throws UriException, 
        IOException, UriIndexException
    {
        mp.onStart(9);
        
        byte[] K = "x-variants".getBytes();
        
        mp.onValue(0, K, 0, K.length);
        mp.onStart(7);
        mp.onValue(0, K, 0, K.length);

        byte[] farg = ("?idx=" + String.valueOf(idx)).getBytes(getEncodingName());

        mp.onValue(1, farg, 0, farg.length);
        
        reader.setData(primaryData, header.getSections());
        mp.emitText(reader.readRawString(idx, getEncodingName()));
        
        mp.onEnd(7);
        mp.onEnd(9);
    }
    
    /**
     * Fetches a missing block only while the source is not complete, then fails if the block is
     * still absent, so callers can copy the block once this returns.
     */
    public void ensureBlock(int blk) throws MissingBlockException, 
        StreamException, UriSyntaxException, IOException
    {
        if (!source.contains(blk))
        {
            if (!source.isComplete())
                source.fetch(blk);
            
            if (!source.contains(blk))
                throw new MissingBlockException();
        }
    }
    
    public ResourceReader(DecompressorSource src)
    {
        source = null;
        header = null;
        primaryData = null;
        secondaryData = null;
        tree = null;
        reader = null;
        
        provider = src;
    }
    
    /**
     * Uses the header's vendor string as the charset name and falls back to Cp1252 when it is
     * null.
     */
    public String getEncodingName()
    {
        String vendor = header.getVendor();
        
        return vendor == null ? "Cp1252" : vendor;
    }
    
    /**
     * Drops the source, the header and every cached block, style map and reader, keeping only the
     * decompressor provider; open is needed again before use.
     */
    public void reset()
    {
        reader = null;
        primaryData = null;
        secondaryData = null;
        header = null;
        tree = null;
        source = null;
    }
    
    /**
     * Gives the first global index and the length of the run of primary entries matching ref,
     * loading the primary block on first use.
     */
    public void decodeRange(byte[] ref, boolean parents, IntHolder idx, IntHolder count) throws UriException, 
        IOException, UriIndexException
    {
        DebugLog.assertTrue(header != null);
        
        if (primaryData == null)
        {
            int blk = header.getWidth();
            
            ensureBlock(blk);
            
            byte[] data = new byte[source.sizeOf(blk)];
            
            source.copyTo(blk, 0, data);
            
            primaryData = new ByteBlock(data);
        }

        if (reader == null)
        {
            reader = new SegmentReader();
            reader.setSource(source);
        }
        
        reader.setData(primaryData, header.getSections());
        reader.readRange(ref, parents, idx, count);
    }
    
    /**
     * Prepares the reader like decodeRange but only reports whether an exact match exists; idx
     * gets the first match or the position where the search stopped.
     */
    public boolean matches(byte[] ref, boolean parents, IntHolder idx) throws UriException, 
        IOException
    {
        DebugLog.assertTrue(header != null);
        
        if (primaryData == null)
        {
            int blk = header.getWidth();
            
            ensureBlock(blk);
            
            byte[] data = new byte[source.sizeOf(blk)];
            
            source.copyTo(blk, 0, data);
            
            primaryData = new ByteBlock(data);
        }
        
        if (reader == null)
        {
            reader = new SegmentReader();
            reader.setSource(source);
        }
        
        reader.setData(primaryData, header.getSections());
        return reader.searchRange(ref, parents, idx);
    }
    
    /**
     * Searches the secondary index, always with parent matching. A header without indexes gives an
     * empty range at 0.
     */
    public void getDataRange(byte[] ref, IntHolder idx, IntHolder count) throws UriException, 
        IOException, UriIndexException
    {
        DebugLog.assertTrue(header != null);
        
        if (header.getIndexes() == null)
        {
            count.value = 0;
            idx.value = 0;
            return;
        }
        
        if (secondaryData == null)
        {
            int blk = header.getHeight();
            
            ensureBlock(blk);
            
            byte[] data = new byte[source.sizeOf(blk)];
            
            source.copyTo(blk, 0, data);
            
            secondaryData = new ByteBlock(data);
        }
        
        if (reader == null)
        {
            reader = new SegmentReader();
            reader.setSource(source);
        }
        
        reader.setData(secondaryData, header.getIndexes());
        reader.readRange(ref, true, idx, count);
    }
    
    /**
     * Puts the first two words of primary entry idx into start and length. Only the source is
     * read, so the cached primary block need not be loaded yet.
     */
    public void readRecordBounds(int idx, IntHolder start, IntHolder length) throws MissingBlockException, 
        StreamException, UriSyntaxException, IOException, UriIndexException
    {
        DebugLog.assertTrue(header != null);
        
        if (reader == null)
        {
            reader = new SegmentReader();
            reader.setSource(source);
        }
        
        reader.setData(primaryData, header.getSections());
        reader.loadRecordAt(idx, start, length, null, null);
    }
    
    public String getRecordString(int idx) throws MissingBlockException, 
        StreamException, UriSyntaxException, IOException, UriIndexException
    {
        DebugLog.assertTrue(header != null);
        
        if (reader == null)
        {
            reader = new SegmentReader();
            reader.setSource(source);
        }
        
        reader.setData(primaryData, header.getSections());
        
        return reader.readString(idx, getEncodingName());
    }

    /**
     * Gives the text after the entry's length-prefixed part. When the header has a blob, its
     * decoded text and everything before it are cut off: with blob text | and entry a|b the result
     * is b. An entry with no occurrence is returned whole.
     */
    public String getRecordValue(int idx) throws MissingBlockException, 
        StreamException, UriSyntaxException, IOException, UriIndexException
    {
        DebugLog.assertTrue(header != null);
        
        if (reader == null)
        {
            reader = new SegmentReader();
            reader.setSource(source);
        }
        
        reader.setData(primaryData, header.getSections());
        
        String rec = reader.readRawString(idx, getEncodingName());
        
        if (header.getBlob() != null)
        {
            String magic = new String(header.getBlob(), getEncodingName());
            int where = rec.indexOf(magic);
            
            if (where >= 0)
                return rec.substring(where + magic.length());
        }
        
        return rec;
    }
    
    public boolean nextRange(IntHolder start, IntHolder len)
    {
        return header.getFirstRange(start, len);
    }
    
    /**
     * Loads the style map on first use and copies the whole block start. It decompresses that
     * block to length bytes with a fresh decoder from the provider, then streams the bytes into a
     * parser made by hf. A true result from writeAll is reported as UriSyntaxException.
     */
    public HtmlNode readNode(int start, int length, Decoder df, HandlerFactory hf) 
        throws UriSyntaxException, MissingBlockException, StreamException, IOException
    {
        if (tree == null)
        {
            ensureBlock(header.getDepth());
            loadTree();
        }
        
        ensureBlock(start);
        
        byte[] buff = new byte[source.sizeOf(start)];
        
        source.copyTo(start, 0, buff);
        
        byte[] data = decompress(provider.getDecompressor(), buff, length);
        
        MarkupParser mp = hf.createHandler(tree, df);
        
        MarkupReader h = new MarkupReader();
        
        h.setHandler(mp);

        if (h.writeAll(data))
            throw new UriSyntaxException();
        
        return mp.getRoot();
    }
    
    /**
     * Resolves idx through the header's table segments rather than the sections, then wraps the
     * source range given by the entry's first two words.
     */
    public ByteSource openRecord(int idx) throws IOException, UriSyntaxException, 
        MissingBlockException, StreamException, UriIndexException
    {
        DebugLog.assertTrue(header != null);
        
        if (reader == null)
        {
            reader = new SegmentReader();
            reader.setSource(source);
        }
        
        reader.setData(primaryData, header.getTables());
        
        IntHolder start = new IntHolder(), len = new IntHolder();
        
        reader.loadRecordAt(idx, start, len, null, null);
        
        return new SourceReader(source, (int) start.value, (int) len.value);
    }
    
    /**
     * Feeds the style block to a binary style handler in 1000-byte chunks at growing offsets until
     * writeAll returns false. A depth of 0 means there is no style block: the map stays empty and
     * the x-variants styles below, used by the list that decodeVariants builds, are not added
     * either.
     */
    protected void loadTree() throws UriSyntaxException, IOException
    {
        tree = new StyleMap();
        
        if (header.getDepth() == 0)
            return;
        
        if (!source.contains(header.getDepth()))
        {
            DebugLog.assertTrue(false);
        }
        
        int off = 0;
        byte[] temp = new byte[1000];
        MarkupReader h = new MarkupReader();
        
        h.setHandler(new BinaryHandler(tree));
        
        for(;;)
        {
            int read = source.copyTo(header.getDepth(), off, temp);
            
            if (!h.writeAll(temp))
                break;
            
            off += read;
        }
        
        Style s = new Style();
        
        s.headingLevel = 2;
        s.textFlags = 2;
        s.textDecoration = 1;
        s.spacing = 0x365F91;
        s.flags = 8784;
        tree.put("a.x-variants", s);
        
        s = new Style();
        
        s.topPadding = 2;
        s.bottomPadding = 2;
        s.flags = 16384;
        tree.put("li.x-variants", s);
        
        s = new Style();
        
        s.topPadding = 2;
        s.bottomPadding = 2;
        s.leftPadding = 2;
        s.rightPadding = 2;
        s.flags = 16384;
        tree.put("body.x-variants", s);
    }
    
    /**
     * Looks keys up in the primary index with exact matching and in the secondary index with
     * parent matching. Reports both counts to the listener, and returns null when neither side
     * matched.
     */
    public HtmlNode decodeVariants(byte[] keys, boolean parents, Decoder df, HandlerFactory hf,
        CountListener listener, IntHolder cvar) throws UriException, IOException, UriIndexException
    {
        IntHolder lhs = new IntHolder();
        IntHolder lhc = new IntHolder();
        IntHolder rhs = new IntHolder();
        IntHolder rhc = new IntHolder();
        
        DebugLog.assertTrue(header != null);

        ensureBlock(header.getDepth());

        if (tree == null)
            loadTree();

        decodeRange(keys, false, lhs, lhc);
        getDataRange(keys, rhs, rhc);

        if (lhc.value == 0 && rhc.value == 0)
            return null;
        
        IntHolder par = new IntHolder();
        IntHolder par2 = new IntHolder();
        
        listener.onCounts(lhc.value, rhc.value);
        
        // Under parent matching, a single hit on one side only is rendered directly, and its
        // primary index goes to cvar. A secondary hit is first mapped to a primary index.
        if (parents && (1 == lhc.value) && rhc.value == 0)
        {
            readRecordBounds((int)lhs.value, par, par2);
            cvar.value = lhs.value;
            return readNode((int) par.value, (int) par2.value, df, hf);
        }
        else if (parents && (1 == rhc.value) && lhc.value == 0)
        {
            lhs.value = getVariantOffset((int) rhs.value);
            cvar.value = lhs.value;
            readRecordBounds((int)lhs.value, par, par2);
            return readNode((int) par.value, (int) par2.value, df, hf);
        }
        
        // Otherwise builds a type 0 root named x-variants with one link item per match, primary
        // hits first; for lhs 5 and lhc 2 the items are records 5 and 6. cvar is left unchanged.
        MarkupParser mp = hf.createHandler(tree, df);
        
        mp.onStart(0);
        
        byte[] txt = "x-variants".getBytes();
        
        mp.onValue(0, txt, 0, 10);
        
        HtmlNode.create(0).setStyle(tree.get("body.x-variants"));
        
        long lhsEnd = lhc.value+lhs.value;
        
        for(; lhs.value < lhsEnd; lhs.value++)
            writeVariants((int) lhs.value, df, mp);
        
        long rhsEnd = rhc.value+rhs.value;
        
        for(; rhs.value < rhsEnd; rhs.value++)
        {
            lhs.value = getVariantOffset((int) rhs.value);
            writeVariants((int) lhs.value, df, mp);
        }
        
        mp.onEnd(0);
        
        return mp.getRoot();
    }
    
    /**
     * Parses block 0 as the header. Blocks, styles and the reader cached from an earlier source
     * are not cleared here; reset does that.
     */
    public void open(SeekableSource ds) throws MissingBlockException, 
        UriSyntaxException, StreamException, IOException
    {
        source = ds;
        
        ensureBlock(0);
        
        byte[] ref = new byte[source.sizeOf(0)];
        
        source.copyTo(0, 0, ref);
        
        header = new RecordParser(ref);
    }
    
    public int getCount()
    {
        DebugLog.assertTrue(header != null);
        return SegmentReader.totalCount(header.getSections());
    }
    
    /**
     * Packs the secondary entry's first word into the high 16 bits and its second word into the
     * low 16 bits, so words 1 and 5 give 65541. decodeVariants uses the result as a primary index.
     */
    public int getVariantOffset(int idx) throws MissingBlockException, 
        StreamException, UriSyntaxException, IOException, UriIndexException
    {
        DebugLog.assertTrue(header != null);
        DebugLog.assertTrue(idx < SegmentReader.totalCount(header.getIndexes()));
        
        if (reader == null)
        {
            reader = new SegmentReader();
            reader.setSource(source);
        }
        
        reader.setData(secondaryData, header.getIndexes());
        
        IntHolder s = new IntHolder(), e = new IntHolder();
        
        reader.loadRecordAt(idx, s, e, null, null);
        
        return (((int) s.value) << 16) + ((int) e.value);
    }
    
    public short getFlagsFirst()
    {
        return header.getBitDepth();
    }

    public short getFlagsSecond()
    {
        return header.getColorType();
    }
    
    public boolean readSpan(IntHolder start, IntHolder len)
    {
        return header.getSecondRange(start, len);
    }
    
    /**
     * The first byte's top three bits give the type, and the next two bytes give a big-endian
     * size, so bytes 0x40 0x01 0x02 give type 2 and size 258. Output is drained in 256-byte chunks
     * until a call returns less than 256, and a negative count counts as 0. Calls returning 256,
     * 256 and 100 give 612 bytes, and null is returned when nothing was produced.
     */
    protected byte[] decompress(StreamDecoder dc, byte[] data, int len) throws UriSyntaxException
    {
        DebugLog.assertTrue(len >= 4 && len < data.length);
        
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        byte type = (byte) (in.read() >> 5);
        
        DebugLog.assertTrue(type != -1);
         
        dc.feedInput(data, 3, 
            ((in.read() & 0xff) << 8) | (in.read() & 0xff), type, 
            data, len);
        
        int written;
        Vector v = new Vector();
        
        do
        {
            byte[] temp = new byte[256];
            
            written = dc.decompress(temp);
            
            v.addElement(temp);
        }
        while(written >= 256);
        
        if (written < 0)
            written = 0;
        
        len = ((v.size()-1) * 256) + written;
        
        if (len == 0)
            return null;
        
        byte[] rs = new byte[len];
        int ix = 0;
        
        for(int i = 0; i < v.size()-1; i++)
        {
            System.arraycopy((byte[]) v.elementAt(i), 0, rs, ix, 256);
            ix += 256;
        }
        
        System.arraycopy((byte[]) v.elementAt(v.size()-1), 0, rs, ix, written);
        
        try
        {
            in.close();
        }
        catch(IOException ex)
        {
        }
        
        return rs;
    }
    
    /**
     * Loads the primary index and creates the reader as decodeRange does, then returns the
     * header's section table.
     */
    public RecordParser.Segment[] getBlockTable() throws UriException,
        IOException
    {
        DebugLog.assertTrue(header != null);

        if (primaryData == null)
        {
            int blk = header.getWidth();

            ensureBlock(blk);

            byte[] data = new byte[source.sizeOf(blk)];

            source.copyTo(blk, 0, data);

            primaryData = new ByteBlock(data);
        }

        if (reader == null)
        {
            reader = new SegmentReader();
            reader.setSource(source);
        }

        return header.getSections();
    }
}
