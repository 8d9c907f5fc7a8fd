/*
 * Reads entries from a block-structured data source. open loads block 0 into an IndexReader
 * header, and every other method relies on that header. A single RecordReader is created lazily
 * and shared by all lookups. Before each use it is pointed at one of the header's entry tables
 * (root, group, item or leaf), together with the matching cached collation block. Lookups return
 * offsets through ExtractState out-parameters. The build and parse methods decompress or parse
 * tagged byte streams into ArticleLayout trees, styled by a lazily built TagMap. reset drops all
 * cached state, so open must be called again before further use.
 */
package app.codec2;

import app.codec.ArticleLayout;
import app.codec.StreamParser;
import app.codec.TagMap;
import app.codec.TagReader;
import app.codec.TextStyle;
import util.debug.DebugLog;
import app.dictionary.config.DownloadObserver;
import app.errors.FormatException;
import app.errors.ParseException2;
import app.promo.ExtractState;
import text.decode.ParserFactory;
import text.decode.TagHandler;
import text.decode.TagStreamParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class EntryReader {
    /**
     * Parsed copy of block 0. It is null until open runs and again after reset; most methods
     * assert it is set.
     */
    private IndexReader header = null;
    private SeekableSource source = null;
    /**
     * Cached contents of the group collation block. It is loaded by getVariants, decodeSection or
     * decodeBlock and then reused for every later group-table lookup.
     */
    private Section bodyBuffer = null;
    /**
     * Cached contents of the item collation block. It is loaded by decodeTail and reused by
     * getPackedRange.
     */
    private Section altBuffer = null;
    /**
     * Tag styles for building variant trees. initVariantTable fills it on the first buildVariant
     * or readVariants call.
     */
    private TagMap variantTable = null;
    /**
     * Shared record reader, created on first use. Callers must rebind it with setIndex, because
     * the previous call may have left it on a different table.
     */
    private RecordReader decoder = null;
    /**
     * Supplies the StreamDecoder that buildVariant passes to readCompressed.
     */
    private DecoderProvider provider;

    public EntryReader(DecoderProvider decoderProvider) {
        this.provider = decoderProvider;
    }

    /**
     * Returns the part of the group entry's raw string that comes before the first occurrence of
     * the header's extra-data marker. It returns null when the header has no marker, when the
     * marker is absent, or when the marker sits at position 0. For example, "abc|def" with marker
     * "|" gives "abc".
     */
    public String readPrefix(int index) throws FormatException, IOException {
        DebugLog.check(header != null);
        if (header.getExtraData() == null) return null;
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(bodyBuffer, header.getGroupEntries());
        String text = decoder.getRawString(index, this.getEncoding());
        String marker = new String(header.getExtraData(), this.getEncoding());
        int pos = text.indexOf(marker);
        if (pos > 0) {
            text = text.substring(0, pos);
            return text;
        }
        return null;
    }

    /**
     * Total number of entries in the group table, as summed by RecordReader.totalLength.
     */
    public int countEntries() {
        DebugLog.check(header != null);
        return RecordReader.totalLength(header.getGroupEntries());
    }

    /**
     * Reads an item-table record and packs its two values into one int, with position in the high
     * 16 bits and length in the low 16 bits. For example, position 3 and length 5 give (3 << 16) +
     * 5 = 196613. Values over 16 bits spill into each other.
     */
    public int getPackedRange(int index) throws BlockMissingException, ResourceException, ParseException2, IOException {
        DebugLog.check(header != null);
        DebugLog.check(index < RecordReader.totalLength(header.getItemEntries()));
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(altBuffer, header.getItemEntries());
        ExtractState position = new ExtractState();
        ExtractState length = new ExtractState();
        decoder.readRecordAt(index, position, length, null, null);
        return ((int) position.value << 16) + (int) length.value;
    }

    public short getProductId() {
        return this.header.getProductId();
    }

    public String getContentType() {
        return this.header.getContentType();
    }

    public short getSiteId() {
        return this.header.getSiteId();
    }

    public boolean getContentsPosition(ExtractState position, ExtractState length) {
        return this.header.getContentsPosition(position, length);
    }

    public int getVersion(ExtractState minor) {
        return this.header.decodeVersion(minor);
    }

    /**
     * Binds the shared reader to the group table and hands div and runner to its schedule method.
     */
    public void forEachVariant(int div, Runnable runner) throws ParseException2, ResourceException, IOException {
        DebugLog.check(header != null);
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(bodyBuffer, header.getGroupEntries());
        decoder.schedule(div, runner);
    }

    /**
     * Decompresses a block whose first byte carries a stream id in its top three bits and whose
     * next two bytes give a big-endian length. Input for the transform starts at offset 3. length
     * must be at least 4 and smaller than the block, or ParseException2 is thrown. Returns null
     * when nothing is produced.
     */
    protected byte[] readCompressed(StreamDecoder transform, byte[] source, int length) throws ParseException2 {
        DebugLog.check(length >= 4 && length < source.length);
        if (length < 4 || length >= source.length) {
            throw new ParseException2();
        }
        ByteArrayInputStream sourceStream = new ByteArrayInputStream(source);
        byte streamId = (byte) (sourceStream.read() >> 5);
        DebugLog.check(streamId != -1);
        int initOffset = 3;
        // Bytes 1 and 2, combined high byte first. For example, 0x01 and 0x2C give 300.
        int initLength = (sourceStream.read() << 8 & 0xFF00) | (sourceStream.read() & 0xFF);
        transform.feedInput(source, initOffset, initLength, streamId, source, length);
        // Output is collected in 256-byte chunks until a short read
        Vector<byte[]> parts = new Vector<byte[]>();
        int lastReadSize = 0;
        do {
            byte[] sourceBuffer = new byte[256];
            lastReadSize = transform.decompress(sourceBuffer);
            parts.addElement(sourceBuffer);
        } while (lastReadSize >= 256);
        if (lastReadSize < 0) {
            lastReadSize = 0;
        }
        // Every chunk except the last is full. For example, reads of 256, 256 and 40 give 2*256 +
        // 40 = 552 bytes. A negative final read counts as 0.
        int totalLength = (parts.size() - 1) * 256 + lastReadSize;
        if (totalLength == 0) {
            return null;
        }
        byte[] buffer = new byte[totalLength];
        int offset = 0;
        for (int t = 0; t < parts.size() - 1; ++t) {
            System.arraycopy(parts.elementAt(t), 0, buffer, offset, 256);
            offset += 256;
        }
        System.arraycopy(parts.elementAt(parts.size() - 1), 0, buffer, offset, lastReadSize);
        try {
            sourceStream.close();
        } catch (IOException iOException) {
            // ignored
        }
        return buffer;
    }

    public Section getBodyBuffer() {
        return bodyBuffer;
    }

    public boolean isBlockLoaded(int blockIndex) {
        return this.source.hasBlock(blockIndex);
    }

    /**
     * Asks the shared reader, bound to the group table, whether the given byte offset is cached.
     */
    public boolean isBitSet(int byteOffset) {
        DebugLog.check(header != null);
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(bodyBuffer, header.getGroupEntries());
        return decoder.isCached(byteOffset);
    }

    public boolean isBlockReady(int blockIndex) {
        return this.source.hasBlock(blockIndex);
    }

    /**
     * Makes sure the group collation block is cached and the reader exists, then returns the group
     * table entries.
     */
    public IndexReader.Entry[] getVariants() throws FormatException, IOException {
        DebugLog.check(header != null);
        if (bodyBuffer == null) {
            int blockIndex = header.getGroupCollationBlock();
            this.ensureBlock(blockIndex);
            byte[] offsetSizes = new byte[source.getBlockSize(blockIndex)];
            source.readBlock(blockIndex, 0, offsetSizes);
            Section letterItem = new Section(offsetSizes);
            bodyBuffer = letterItem;
        }
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        return header.getGroupEntries();
    }

    /**
     * Emits one list item for a group entry into the writer. It opens a kind-9 element and a
     * nested kind-7 element, both tagged "x-variants". It sets attribute 1 of the kind-7 element
     * to "?idx=N", where N is the index. The entry's raw string becomes the text, and the elements
     * are closed in reverse order. The reader must already exist, since this method does not
     * create it.
     */
    protected void writeVariantHeader(int variantIdx, TagHandler ts, TagStreamParser w) throws FormatException, IOException {
        w.onBegin(9);
        byte[] variantsB = "x-variants".getBytes();
        w.onData(0, variantsB, 0, variantsB.length);
        w.onBegin(7);
        w.onData(0, variantsB, 0, variantsB.length);
        // The idx string is encoded with the header encoding, while the class name uses the
        // platform default charset.
        byte[] variantIdB = ("?idx=" + String.valueOf(variantIdx)).getBytes(this.getEncoding());
        w.onData(1, variantIdB, 0, variantIdB.length);
        decoder.setIndex(bodyBuffer, this.header.getGroupEntries());
        w.appendText(decoder.getRawString(variantIdx, this.getEncoding()));
        w.onEnd(7);
        w.onEnd(9);
    }

    public short getBundleId() {
        return this.header.getBundleId();
    }

    /**
     * If the block is not present and the source is not open, it asks the source to seek to the
     * block. If the block is still absent after that, it throws BlockMissingException. A block
     * that is already present causes no source call.
     */
    public void ensureBlock(int index) throws BlockMissingException, ResourceException, ParseException2, IOException {
        if (!this.source.hasBlock(index)) {
            if (!this.source.isOpen()) {
                this.source.seek(index);
            }
            if (!this.source.hasBlock(index)) {
                throw new BlockMissingException();
            }
        }
    }

    /**
     * Falls back to "Cp1252" when the header names no encoding. Every string decode in this class
     * goes through here.
     */
    public String getEncoding() {
        String encoding = this.header.getEncoding();
        if (encoding == null) {
            encoding = "Cp1252";
        }
        return encoding;
    }

    /**
     * Drops the header, source, caches and reader. After this, every header-dependent method fails
     * its assertion until open is called again.
     */
    public void reset() {
        this.decoder = null;
        this.bodyBuffer = null;
        this.altBuffer = null;
        this.header = null;
        this.variantTable = null;
        this.source = null;
    }

    /**
     * Searches the root table for name. The section passed is a fresh empty one, not a cached
     * block.
     */
    public boolean decodeInto(byte[] name, ExtractState result) throws FormatException, IOException {
        DebugLog.check(header != null);
        Section rootIndex = new Section();
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(rootIndex, header.getRootEntries());
        return decoder.searchBlock(name, true, result);
    }

    /**
     * Loads the body block named by getGroupCollationBlock once and keeps it for later group lookups.
     */
    public void decodeSection(byte[] prefix, boolean primary, ExtractState position, ExtractState length) throws FormatException, IOException {
        DebugLog.check(header != null);
        if (bodyBuffer == null) {
            int blockIndex = header.getGroupCollationBlock();
            this.ensureBlock(blockIndex);
            byte[] body = new byte[source.getBlockSize(blockIndex)];
            source.readBlock(blockIndex, 0, body);
            Section letterItem = new Section(body);
            bodyBuffer = letterItem;
        }
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        // Primary selects which matching mode readRange uses. The resulting position and length
        // describe a run of group indexes, which readVariants iterates.
        decoder.setIndex(bodyBuffer, header.getGroupEntries());
        decoder.readRange(prefix, primary, position, length);
    }

    /**
     * Searches the cached group collation block for name and writes the match into result. Returns
     * the search outcome.
     */
    public boolean decodeBlock(byte[] name, boolean primary, ExtractState result) throws FormatException, IOException {
        DebugLog.check(header != null);
        if (bodyBuffer == null) {
            int blockIndex = header.getGroupCollationBlock();
            this.ensureBlock(blockIndex);
            byte[] defaultIndex = new byte[source.getBlockSize(blockIndex)];
            source.readBlock(blockIndex, 0, defaultIndex);
            Section letterItem = new Section(defaultIndex);
            bodyBuffer = letterItem;
        }
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(bodyBuffer, header.getGroupEntries());
        return decoder.searchBlock(name, primary, result);
    }

    /**
     * Finds the item-table range for key. When the header has no item table, it reports position 0
     * and length 0 so callers see an empty match.
     */
    public void decodeTail(byte[] key, ExtractState position, ExtractState length) throws FormatException, IOException {
        DebugLog.check(header != null);
        if (header.getItemEntries() == null) {
            length.value = 0;
            position.value = 0;
            return;
        }
        if (altBuffer == null) {
            int blockIndex = header.getItemCollationBlock();
            this.ensureBlock(blockIndex);
            byte[] blockData = new byte[source.getBlockSize(blockIndex)];
            source.readBlock(blockIndex, 0, blockData);
            Section letterItem = new Section(blockData);
            altBuffer = letterItem;
        }
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(altBuffer, header.getItemEntries());
        decoder.readRange(key, true, position, length);
    }

    /**
     * Reads the root-table record at index. No collation section is supplied here.
     */
    public void decodeOffsets(int index, ExtractState pos, ExtractState len) throws FormatException, IOException {
        DebugLog.check(header != null);
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(null, header.getRootEntries());
        decoder.readRecordAt(index, pos, len, null, null);
    }

    /**
     * Returns the raw root-table string at index, decoded with getEncoding.
     */
    public String readVariantString(int index) throws FormatException, IOException {
        DebugLog.check(header != null);
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(null, header.getRootEntries());
        return decoder.getRawString(index, this.getEncoding());
    }

    /**
     * Reads the group record for variantIdx. readVariants feeds the resulting position and length
     * into buildVariant as a block index and a compressed length.
     */
    public void locateVariant(int variantIdx, ExtractState position, ExtractState length) throws BlockMissingException, ResourceException, ParseException2, IOException {
        DebugLog.check(header != null);
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(bodyBuffer, header.getGroupEntries());
        decoder.readRecordAt(variantIdx, position, length, null, null);
    }

    /**
     * Returns the group entry string via getString, unlike getRawString used by getVariantValue
     * and readPrefix.
     */
    public String getVariantKey(int variantIdx) throws BlockMissingException, ResourceException, ParseException2, IOException {
        DebugLog.check(header != null);
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(bodyBuffer, header.getGroupEntries());
        return decoder.getString(variantIdx, this.getEncoding());
    }

    /**
     * Returns the text after the first occurrence of the extra-data marker. The whole string is
     * returned when there is no marker or it is not found. For example, "abc|def" with marker "|"
     * gives "def".
     */
    public String getVariantValue(int variantIdx) throws BlockMissingException, ResourceException, ParseException2, IOException {
        DebugLog.check(header != null);
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(bodyBuffer, header.getGroupEntries());
        String value = decoder.getRawString(variantIdx, this.getEncoding());
        if (header.getExtraData() != null) {
            String end = new String(header.getExtraData(), this.getEncoding());
            int start = value.indexOf(end);
            if (start >= 0) {
                value = value.substring(start + end.length());
            }
        }
        return value;
    }

    public boolean hasBody() {
        return header.isEnabled();
    }

    public String getLanguage() {
        return header.getLanguage();
    }

    public boolean getItemsPosition(ExtractState position, ExtractState length) {
        return header.getItemsPosition(position, length);
    }

    /**
     * index is a block number and count is the compressed length handed to readCompressed. The
     * style table is built first, from the style block, if it does not exist yet. The decompressed
     * bytes are parsed with a listener from the factory. A true result from feed is treated as
     * failure.
     */
    public ArticleLayout buildVariant(int index, int count, TagHandler source, ParserFactory factory) throws ParseException2, BlockMissingException, ResourceException, IOException {
        if (variantTable == null) {
            this.ensureBlock(header.getStyleBlock());
            this.initVariantTable();
        }
        this.ensureBlock(index);
        byte[] blockData = new byte[this.source.getBlockSize(index)];
        this.source.readBlock(index, 0, blockData);
        byte[] content = this.readCompressed(provider.decoder(), blockData, count);
        TagStreamParser writer = factory.create(variantTable, source);
        StreamParser srcParser = new StreamParser();
        srcParser.setListener(writer);
        if (srcParser.feed(content)) {
            throw new ParseException2();
        }
        return writer.getRoot();
    }

    /**
     * Parses the header's back matter with the default one-style vocabulary that parseTree builds.
     */
    public ArticleLayout parseDefault(TagHandler source) throws ParseException2 {
        return parseTree(source, null);
    }

    /**
     * Returns null when the header has no back matter. With no vocabulary given, it uses a table
     * holding only an "a" style.
     */
    public ArticleLayout parseTree(TagHandler source, TagMap vocabulary) throws ParseException2 {
        if (this.header.getBackMatter() == null || this.header.getBackMatter().length == 0) {
            return null;
        }
        if (vocabulary == null) {
            vocabulary = new TagMap();
            TextStyle paraConfig = new TextStyle();
            paraConfig.timestamp = 255L;
            paraConfig.flagsB = 1;
            paraConfig.setFlags = 8704;
            vocabulary.put("a", paraConfig);
        }
        TagStreamParser writer = new TagStreamParser(vocabulary, source);
        StreamParser srcParser = new StreamParser();
        srcParser.setListener(writer);
        if (srcParser.feed(this.header.getBackMatter())) {
            throw new ParseException2();
        }
        return writer.getRoot();
    }

    /**
     * Looks up the record in the leaf table and wraps the source region at that offset and size in
     * a DecodingStream.
     */
    public ByteSource openVariantStream(int index) throws IOException, ParseException2, BlockMissingException, ResourceException {
        DebugLog.check(header != null);
        if (decoder == null) {
            decoder = new RecordReader();
            decoder.setSource(source);
        }
        decoder.setIndex(bodyBuffer, header.getLeafEntries());
        ExtractState offset = new ExtractState();
        ExtractState size = new ExtractState();
        decoder.readRecordAt(index, offset, size, null, null);
        return new DecodingStream(this.source, (int) offset.value, (int) size.value);
    }

    /**
     * Fills the tag table from the block at getStyleBlock and then adds the fixed x-variants styles;
     * a zero index leaves the table empty.
     */
    protected void initVariantTable() throws ParseException2, IOException {
        this.variantTable = new TagMap();
        if (this.header.getStyleBlock() != 0) {
            if (!this.source.hasBlock(this.header.getStyleBlock())) {
                DebugLog.check(false);
            }
            byte[] headBlockBuffer = new byte[1000];
            int readPos = 0;
            StreamParser srcParser = new StreamParser();
            srcParser.setListener(new TagReader(this.variantTable));
            // Reads 1000 bytes at a time until feed returns false or a read returns nothing; only
            // the bytes actually read are fed.
            while (true) {
                int readLen = this.source.readBlock(this.header.getStyleBlock(), readPos, headBlockBuffer);
                if (readLen <= 0 || !srcParser.feedBytes(headBlockBuffer, readLen)) break;
                readPos += readLen;
            }
            // Fixed styles under the "x-variants" class are added after the parsed ones.
            // readVariants looks up "body.x-variants" from this table.
            TextStyle paraConfig = new TextStyle();
            paraConfig.lineWidth = 2;
            paraConfig.styleBits = 2;
            paraConfig.flagsB = 1;
            paraConfig.timestamp = 3563409L;
            paraConfig.setFlags = 8784;
            this.variantTable.put("a.x-variants", paraConfig);
            TextStyle indentConfig = new TextStyle();
            indentConfig.panPos = 2;
            indentConfig.volume = 2;
            indentConfig.setFlags = 16384;
            this.variantTable.put("li.x-variants", indentConfig);
            TextStyle defaultConfig = new TextStyle();
            defaultConfig.trebleLevel = 2;
            defaultConfig.bassLevel = 2;
            defaultConfig.panPos = 2;
            defaultConfig.volume = 2;
            defaultConfig.setFlags = 16384;
            this.variantTable.put("body.x-variants", defaultConfig);
        }
    }

    /**
     * Parses the header's front matter with an empty vocabulary. Returns null when there is no
     * front matter.
     */
    public ArticleLayout parseResource(TagHandler source) throws ParseException2 {
        if (this.header.getFrontMatter() == null || this.header.getFrontMatter().length == 0) {
            return null;
        }
        TagMap vocabulary = new TagMap();
        TagStreamParser writer = new TagStreamParser(vocabulary, source);
        StreamParser srcParser = new StreamParser();
        srcParser.setListener(writer);
        if (srcParser.feed(this.header.getFrontMatter())) {
            throw new ParseException2();
        }
        return writer.getRoot();
    }

    /**
     * Collects every variant for the primary key. It finds a run of group indexes through
     * decodeSection and a run of item indexes through decodeTail, returning null if both are
     * empty. The sizes are reported to progressMonitor before any building.
     */
    public ArticleLayout readVariants(byte[] primary, boolean auto, TagHandler source, ParserFactory factory, DownloadObserver progressMonitor, ExtractState variantID) throws FormatException, IOException {
        DebugLog.check(header != null);
        this.ensureBlock(header.getStyleBlock());
        if (variantTable == null) {
            this.initVariantTable();
        }
        ExtractState entryBodyOffset = new ExtractState();
        ExtractState entryBodySize = new ExtractState();
        this.decodeSection(primary, false, entryBodyOffset, entryBodySize);
        ExtractState indexOffset = new ExtractState();
        ExtractState indexSize = new ExtractState();
        this.decodeTail(primary, indexOffset, indexSize);
        if (entryBodySize.value == 0L && indexSize.value == 0L) {
            return null;
        }
        ExtractState contentOffset = new ExtractState();
        ExtractState contentSize = new ExtractState();
        progressMonitor.onBytes(entryBodySize.value, indexSize.value);
        // When auto is set and exactly one match exists, the variant itself is built instead of a
        // list, and its group index is stored in variantID. A single item match is first mapped to
        // a group index through getPackedRange.
        if (auto) {
            if (1L == entryBodySize.value && indexSize.value == 0L) {
                this.locateVariant((int) entryBodyOffset.value, contentOffset, contentSize);
                variantID.value = entryBodyOffset.value;
                return this.buildVariant((int) contentOffset.value, (int) contentSize.value, source, factory);
            }
            if (1L == indexSize.value && 0L == entryBodySize.value) {
                entryBodyOffset.value = this.getPackedRange((int) indexOffset.value);
                variantID.value = entryBodyOffset.value;
                this.locateVariant((int) entryBodyOffset.value, contentOffset, contentSize);
                return this.buildVariant((int) contentOffset.value, (int) contentSize.value, source, factory);
            }
        }
        // Otherwise, it builds a list under a kind-0 "x-variants" element. Each group index in the
        // range comes first, then each item index mapped through getPackedRange.
        TagStreamParser transport = factory.create(this.variantTable, source);
        transport.onBegin(0);
        transport.onData(0, "x-variants".getBytes(), 0, 10);
        ArticleLayout page = ArticleLayout.of(0);
        page.setStyle(this.variantTable.get("body.x-variants"));
        long limit;
        // This loop advances entryBodyOffset itself. For example, offset 10 and size 3 write
        // headers for 10, 11 and 12.
        for (limit = entryBodyOffset.value + entryBodySize.value; entryBodyOffset.value < limit; ++entryBodyOffset.value) {
            this.writeVariantHeader((int) entryBodyOffset.value, source, transport);
        }
        limit = indexOffset.value + indexSize.value;
        while (indexOffset.value < limit) {
            entryBodyOffset.value = this.getPackedRange((int) indexOffset.value);
            this.writeVariantHeader((int) entryBodyOffset.value, source, transport);
            ++indexOffset.value;
        }
        transport.onEnd(0);
        return transport.getRoot();
    }

    public String getName() {
        return this.header.getName();
    }

    /**
     * Must run before any other method. It binds the source, ensures block 0 is present and parses
     * it as the header.
     */
    public void open(SeekableSource dataSource) throws BlockMissingException, ParseException2, ResourceException, IOException {
        this.source = dataSource;
        this.ensureBlock(0);
        byte[] blockData = new byte[this.source.getBlockSize(0)];
        this.source.readBlock(0, 0, blockData);
        this.header = new IndexReader(blockData);
    }

    // Nested classes

    public interface DecoderProvider {
        /**
         * Gives a StreamDecoder for each buildVariant call.
         */
        StreamDecoder decoder();
    }

    /**
     * Block-wise reader over a stored region, as returned by openVariantStream.
     */
    public interface ByteSource {
        void close() throws IOException;
        int readBlock(byte[] buffer, int offset) throws IOException, ResourceException, BlockMissingException, ParseException2;
        int size() throws IOException, ResourceException, BlockMissingException, ParseException2;
    }

}
