/*
 * Runs lookups in one open dictionary source at a time and reports every result to a
 * DownloadObserver. lookup resolves an item id against the previous query, opens the matching
 * dictionary and an EntryReader over it when needed, loads the item list, and passes any query
 * part to executeQuery. executeQuery dispatches on the parsed type, locate method and query type
 * to move the list position, show articles, stream raw variants or start a text search. A missing
 * block sends onWaiting and keeps the query, and onFinished replays it through lookup. Subclasses
 * supply the dictionary list, readers, searches and text decoders.
 */
package app.dictionary.config;

import android.util.Log;

import com.fenlerel.ixbeto.viewer.DictionaryInfo;
import util.debug.DebugLog;
import app.codec2.BlockMissingException;
import app.codec2.EntryReader;
import app.codec2.IndexReader;
import app.codec2.ResourceException;
import app.codec2.SeekableSource;
import app.codec2.Section;
import app.codec2.TreeCursor;
import app.dict.DictEntry;
import app.dict.DictQueryParser;
import app.dict.DictRequest;
import app.dict.ParsedUri;
import dictionary.DownloadListener;
import app.errors.FormatException;
import app.errors.ParseException2;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import app.codec.ArticleLayout;
import app.codec.TextStyle;
import search.SearchException;
import search.SearchOptions;
import search.SearchPresenter;
import search.SearchRenderer;
import search.TextSearch;
import text.decode.ParserFactory;
import text.decode.TagHandler;
import app.promo.ExtractState;

//------------------------------------------------------------------------------
public abstract class EngineBase implements DownloadListener, EntryReader.DecoderProvider
{
	//--------------------------------------------------------------------------
	EntryReader engine;
	/**
	 * Source of the open dictionary. A non-null value tells lookup a dictionary is already open,
	 * and closeDictionary closes and clears it.
	 */
	SeekableSource reader;
	TextSearch currentSearch;
	String dictName;
	/**
	 * Receives every notification. openDictionary replaces it with an observer that reacts only to
	 * onCancel.
	 */
	DownloadObserver listener;
	DictionaryInfo[] dictionaries;
	/**
	 * Set when getWord or getWordById hits a block that is not loaded. onFinished clears it, and
	 * sends onRetry when no error came with the finish.
	 */
	boolean needsReload;
	/**
	 * Set once the engine reports no items position, so loadItems stops reading. closeDictionary
	 * clears it for the next dictionary.
	 */
	boolean exhausted;
	/**
	 * Item strings read from the dictionary's list article, or null before loadItems fills them or
	 * after closeDictionary.
	 */
	String[] items;
	/**
	 * Last parsed request uri. lookup resolves new item ids against it and onFinished looks it up
	 * again.
	 */
	ParsedUri query;

	//--------------------------------------------------------------------------
	protected abstract void reportError(Throwable ex);
	//--------------------------------------------------------------------------
	protected abstract SearchRenderer createRenderer();
	//--------------------------------------------------------------------------
	protected abstract TagHandler createNormalizer(String charset);
	//--------------------------------------------------------------------------
	protected abstract ParserFactory createDecoder();
	//--------------------------------------------------------------------------
	protected abstract TextSearch openSearch(String dict) throws IOException;
	//--------------------------------------------------------------------------
	protected abstract TextSearch openSearch(String dict, short idxType, short flags, short status,
		short version, int length, String key) throws IOException;
	//--------------------------------------------------------------------------
	public EngineBase(DownloadObserver listener)
	{
		this.engine = null;
		this.currentSearch = null;
		this.dictName = null;
		this.dictionaries = null;
		this.needsReload = false;
		this.exhausted = false;
		this.items = null;
		this.listener = listener;
	}
	//--------------------------------------------------------------------------
	public abstract SearchOptions createOptions();
	//--------------------------------------------------------------------------
	public abstract SearchPresenter createPresenter();
	//--------------------------------------------------------------------------
	// The folder where the presenter keeps the recordings of pronunciation searches.
	public abstract String getCacheDir();
	//--------------------------------------------------------------------------
	public static String extractText(ArticleLayout element)
	{
		// Steps down through at most one element each of type 8, 9 and 7, in that order, then
		// joins the text of the reached element and its following siblings. A sibling without text
		// contributes its first child's text instead. For example, a type-7 link whose only child
		// is a text node yields that node's text.
		if (8 == element.getType())
			element = element.getFirstChild();
		if (9 == element.getType())
			element = element.getFirstChild();
		if (7 == element.getType())
			element = element.getFirstChild();
		String text = "";
		for (; null != element; element = element.getNextSibling())
		{
			if (null != element.getText())
				text += new String(element.getText());
			else if (null != element.getFirstChild().getText())
				text += new String(element.getFirstChild().getText());
		}
		return text;
	}
	//--------------------------------------------------------------------------
	private void notifyEntryCount() throws Exception
	{
		// Reports the variant count as the total of onBytes with zero done, then ends the request
		// with onCancel without loading any block.
		IndexReader.Entry[] vars = engine.getVariants();
		listener.onBytes(vars.length, 0);
		listener.onCancel();
	}
	//--------------------------------------------------------------------------
	private void notifyEntries() throws Exception
	{
		// Loads the block of each variant in order and reports the 1-based count after each one,
		// so three variants give onProgress 1, 2 and 3. onCancel is sent even when there are no
		// variants.
		IndexReader.Entry[] vars = engine.getVariants();
		if (null != vars)
		{
			listener.onBytes(vars.length, 0);
			for (int i = 0; i < vars.length; ++i)
			{
				int offset = vars[i].offset;
				engine.ensureBlock(offset);
				listener.onProgress(i + 1);
			}
		}
		listener.onCancel();
	}
	//--------------------------------------------------------------------------
	public String getWord(int idx)
	{
		String word = null;

		if (null == this.engine)
			return null;

		// A block that is not loaded yet is not an error. The word comes back null, needsReload is
		// set and the listener is told to wait. Other failures are reported and also give null.
		try
		{
			word = engine.readPrefix(idx);
		}
		catch (BlockMissingException ex)
		{
			needsReload = true;
			listener.onWaiting();
		}
		catch (Exception ex)
		{
			reportError(ex);
		}

		return word;
	}
	//--------------------------------------------------------------------------
	public String getWordById(int fileOffset)
	{
		String word = null;

		if (null == this.engine)
			return null;

		// Same missing-block handling as getWord, but the word is read by file offset instead of
		// list index.
		try
		{
			word = engine.getVariantValue(fileOffset);
		}
		catch (BlockMissingException ex)
		{
			needsReload = true;
			listener.onWaiting();
		}
		catch (Exception ex)
		{
			reportError(ex);
		}

		return word;
	}

	//--------------------------------------------------------------------------
	public boolean hasItems()
	{
		return null != items;
	}
	//--------------------------------------------------------------------------
	public boolean hasEngine()
	{
		return null != engine;
	}
	//--------------------------------------------------------------------------
	public boolean isReady()
	{
		if (null == engine)
			return false;
		return engine.hasBody();
	}
	//--------------------------------------------------------------------------
	public boolean isAllCached()
	{
		// True only when block 1 and the block of every variant are loaded. A failure while
		// reading the variants is printed and gives false.
		if (!engine.isBlockLoaded(1))
			return false;

		IndexReader.Entry[] vars = null;
		try
		{
			vars = engine.getVariants();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if (null != vars)
		{
			for (IndexReader.Entry var: vars)
			{
				if (!engine.isBlockLoaded(var.offset))
					return false;
			}
			return true;
		}
		return false;
	}
	//--------------------------------------------------------------------------
	public boolean isWordCached(int idx)
	{
		if (null != engine)
		{
			try
			{
				return engine.isBitSet(idx);
			}
			catch (Exception ex)
			{
				String msg = "Cannot check if word is cached: " + ex.getMessage();
				Log.w("MSDEngineBase", msg);
				reportError(ex);
			}
		}
		return false;
	}
	//--------------------------------------------------------------------------
	public boolean isDefinitionCached(int idx)
	{
		if (null != engine)
		{
			ExtractState a = new ExtractState();
			ExtractState b = new ExtractState();
			try
			{
				// Only the block at the first of the two positions locateVariant fills in is
				// checked for readiness.
				engine.locateVariant(idx, a, b);
				return engine.isBlockReady((int)a.value);
			}
			catch (Exception ex)
			{
				String msg = "Cannot check if word definition is cached: " + ex.getMessage();
				Log.w("MSDEngineBase", msg);
				reportError(ex);
			}
		}
		return false;
	}
	//--------------------------------------------------------------------------
	public int getItemCount()
	{
		return null == items ? 0 : items.length;
	}
	//--------------------------------------------------------------------------
	protected void showWord(int idx, String name) throws Exception
	{
		ExtractState a = new ExtractState();
		ExtractState b = new ExtractState();

		// locateVariant fills the position pair that showEntry passes to buildVariant. The key
		// shown is the variant value for the same index.
		engine.locateVariant(idx, a, b);

		showEntry(engine.getVariantValue(idx), (int)a.value, (int)b.value, name.toString());
	}
	//--------------------------------------------------------------------------
	void showEntry(String key, int a, int b, String name)
		throws Exception
	{
		String charset = engine.getEncoding();

		// The article is built with a fresh normalizer for the dictionary's encoding and a fresh
		// decoder. It then goes to onInfo with the key and the request name.
		ArticleLayout node = engine.buildVariant(a, b,
			createNormalizer(charset), createDecoder());

		listener.onInfo(key, node, name);
	}
	//--------------------------------------------------------------------------
	public void startSearch(String queryText, boolean addReverse)
		throws Exception
	{
		// An empty or null query leaves currentSearch null. executeQuery's type-3 branch turns
		// that into a SearchException.
		if (null == queryText || queryText.length() <= 0)
		{
			this.currentSearch = null;
			return;
		}

		if (addReverse)
		{
			currentSearch = openSearch(queryText);
		}
		else
		{
			// Without addReverse, the index type is chosen from the engine's content type name,
			// compared without case: 0, 3 or 4 for three known names, and 0 for any other. The
			// other arguments come from the engine's ids, version and language.
			short idx_type = 0;

            if (engine.getContentType().equalsIgnoreCase("oxford")) {
                idx_type = 0;
            } else if (engine.getContentType().equalsIgnoreCase("cambridge")) {
                idx_type = 3;
            } else if (engine.getContentType().equalsIgnoreCase("collins")){
                idx_type = 4;
            }

			currentSearch = openSearch(queryText, idx_type, engine.getProductId(), engine.getSiteId(),
				engine.getBundleId(), engine.getVersion(null), engine.getLanguage());
		}
		// Each newly opened search gets its own renderer.
		currentSearch.setRenderer(createRenderer());
	}
	//--------------------------------------------------------------------------
	protected void showEntryAt(int offset, String name)
		throws Exception
	{
		ExtractState a = new ExtractState();
		ExtractState b = new ExtractState();

		// Here the offset is decoded straight into the position pair. showWord instead locates the
		// pair from a variant index.
		engine.decodeOffsets(offset, a, b);

		String key = engine.readVariantString(offset);

		showEntry(key, (int)a.value, (int)b.value, name.toString());
	}
	//--------------------------------------------------------------------------
	boolean loadItems() throws ParseException2, BlockMissingException,
		ResourceException, IOException
	{
		if (exhausted)
			return false;

		ExtractState a = new ExtractState();
		ExtractState b = new ExtractState();

		// With no items position, the engine is marked exhausted and true is still returned, so the
		// caller fires onItemsChanged one last time. Later calls return false without reading.
		if (!engine.getItemsPosition(a, b))
		{
			exhausted = true;
			return true;
		}

		String charset = engine.getEncoding();

		ArticleLayout node = engine.buildVariant((int)a.value, (int)b.value,
			createNormalizer(charset), createDecoder());

		// The list article's last child is never taken as an item, because both counting and
		// filling stop before it. A node with five children gives four items.
		ArticleLayout item = node.getFirstChild();
		int count = 0;
		for (; item != node.getLastChild(); item = item.getNextSibling())
			++count;

		items = new String[count];

		int ofs = 0;

		item = node.getFirstChild();

		for (; item != node.getLastChild(); item = item.getNextSibling(), ++ofs)
		{
			// Each item must be a type-9 element whose first child is a type-1 text node. Any
			// other shape aborts with a RuntimeException.
			if (9 != item.getType() || null == item.getFirstChild() || 1 != item.getFirstChild().getType())
				throw new RuntimeException("Expected list item");
			items[ofs] = new String(item.getFirstChild().getText());
		}

		return true;
	}
	//--------------------------------------------------------------------------
	void processQuery(String queryText, ParsedUri query, boolean word)
		throws Exception
	{
		// The query text is encoded in the dictionary's charset and positioned with decodeBlock. A
		// position equal to the entry count is pulled back one: with 100 entries a result of 100
		// becomes 99, while 0 stays 0.
		byte data[] = queryText.getBytes(engine.getEncoding());

		int ofs = 0;
		ExtractState a = new ExtractState();
		engine.decodeBlock(data, true, a);

		ofs = (int)a.value;
		if (0 < ofs && ofs == getEntryCount())
			ofs = ofs - 1;

		// b starts at -1 so that readVariants can show whether it set a position of its own. Any
		// other value replaces the one from decodeBlock.
		ExtractState b = new ExtractState(-1L);

		ArticleLayout node = engine.readVariants(data, word,
			createNormalizer(engine.getEncoding()), createDecoder(),
			listener, b);

		if (-1 != b.value)
			ofs = (int)b.value;

		// The listener gets the query text through onError, then the position, then either the
		// built article or, when none was built, only the request name through onName.
		listener.onError(queryText);
		listener.onProgress(ofs);

		if (null == node)
			listener.onName(query.toString());
		else
			listener.onInfo(queryText, node, query.toString());
	}
	//--------------------------------------------------------------------------
	public void openDictionary(DictionaryInfo dictionary, Runnable callback)
	{
		// Replaces the current listener, for the rest of this object's life, with one that ignores
		// everything but onCancel, which runs the callback. The lookup below ends with onCancel on
		// success and on a reported error. It does not end that way when a block is missing or a
		// type-3 query starts a search.
		listener = new DownloadObserver()
		{
			@Override
			public void onFinish()
			{
			}
			@Override
			public void onResponse(String mime, int encoding, InputStream input)
			{
			}
			@Override
			public void onProgress(int top)
			{
			}
			@Override
			public void onWaiting()
			{
			}
			@Override
			public void onBytes(long count, long total)
			{
			}
			@Override
			public void onName(String name)
			{
			}
			@Override
			public void onItemsChanged()
			{
			}
			@Override
			public void onRetry()
			{
			}
			@Override
			public void onError(String msg)
			{
			}
			@Override
			public void onInfo(String queryText, ArticleLayout node, String name)
			{
			}
			@Override
			public void onCancel()
			{
				if (null != callback)
					callback.run();
			}
		};

		lookup(dictionary.getKey());
	}
	//--------------------------------------------------------------------------
	public int getEntryCount()
	{
		if (null == engine)
			return 0;
		return engine.countEntries();
	}
	//--------------------------------------------------------------------------
	protected boolean isSpecialDictType()
	{
		// The rule is true only for these exact product id and site id pairs. It turns on nested type-8
		// pruning in applyStyles.
		if (engine.getProductId() == 26 && engine.getSiteId() == 1)
			return true;
		if (engine.getProductId() == 59 && engine.getSiteId() == 4)
			return true;
		if (engine.getProductId() == 59 && engine.getSiteId() == 5)
			return true;
		if (engine.getProductId() == 56 && engine.getSiteId() == 3)
			return true;
		if (engine.getProductId() == 56 && engine.getSiteId() == 4)
			return true;
		if (engine.getProductId() == 56 && engine.getSiteId() == 5)
			return true;
		return false;
	}
	//--------------------------------------------------------------------------
	@Override
	public void onFinished(SeekableSource source, Throwable ex)
	{
		// onFinish always comes first. With an error the pending reload is dropped, the error is
		// reported and the request ends with onCancel. Otherwise a reload flagged by a word read
		// is announced with onRetry, and the saved query is looked up again.
		listener.onFinish();

		if (null != ex)
		{
			needsReload = false;
			reportError(ex);
			listener.onCancel();
			return;
		}

		if (needsReload)
		{
			needsReload = false;
			listener.onRetry();
		}

		lookup(query.toString());
	}
	//--------------------------------------------------------------------------
	public void reportFailure(Throwable ex)
	{
		// The error is reported whenever present, while the onFinish and onCancel pair is skipped
		// when there is no listener.
		if (null != ex)
			reportError(ex);
		if (null != listener)
		{
			listener.onFinish();
			listener.onCancel();
		}
	}
	//--------------------------------------------------------------------------
	public void handleAbort(Throwable ex)
	{
		if (null != ex)
			reportError(ex);
		// Unlike reportFailure, an abort tells the listener to retry rather than ending the
		// request.
		if (null != listener)
			listener.onRetry();
	}

	//--------------------------------------------------------------------------
	public void prefetchDefinition(int idx, Runnable callback)
	{
		if (null != engine)
		{
			try
			{
				// Errors from forEachVariant are logged and reported rather than thrown to the
				// caller.
				engine.forEachVariant(idx, callback);
			}
			catch (Exception ex)
			{
				String msg = "Cannot check if word is cached: " + ex.getMessage();
				Log.w("MSDEngineBase", msg);
				reportError(ex);
			}
		}
	}
	//--------------------------------------------------------------------------
	public void closeDictionary()
	{
		if (null != engine)
		{
			// The engine is reset and dropped before the source is closed. Clearing exhausted and
			// items lets the next dictionary load its own list. onItemsChanged tells the listener
			// the list is now empty, which getItemCount reports as 0.
			engine.reset();
		}
		engine = null;
		if (null != reader)
		{
			try
			{
				reader.close();
			}
			catch (IOException ex)
			{
				reportError(ex);
			}
			reader = null;
		}
		exhausted = false;
		items = null;
		listener.onItemsChanged();
	}
	//--------------------------------------------------------------------------
	public boolean isValidWord(String word)
	{
		try
		{
			// Validity is decodeBlock's own result with its flag set to true. Encoding, format and
			// I/O failures are printed and count as invalid.
			byte[] bin = word.getBytes(engine.getEncoding());
			ExtractState a = new ExtractState();
			return engine.decodeBlock(bin, true, a);
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}
		catch (FormatException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	//--------------------------------------------------------------------------
	ArticleLayout applyStyles(ArticleLayout node)
	{
		// The link and list styles are built once per call and passed to every matching element.
		TextStyle linkStyle = new TextStyle();
		linkStyle.timestamp = 0xFF;
		linkStyle.flagsB = 1;
		linkStyle.setFlags = 0x2200;

		TextStyle listidStyle = new TextStyle();
		listidStyle.panPos = 2;
		listidStyle.volume = 2;
		listidStyle.setFlags = 0x4000;

		boolean isSpecial = isSpecialDictType();

        // Visits node and then each element returned by getNext in turn.
        for (ArticleLayout it = node; null != it; it = it.getNext())
        {
			// For the dictionaries picked by isSpecialDictType, a type-8 element is removed once
			// it has two or more type-8 ancestors. The walk then continues from its previous
			// element, so getNext is called on a node still in the tree.
			if (8 == it.getType() && isSpecial)
			{
				// count the type-8 elements this one is nested in
				int count = 0;
				ArticleLayout tos = it.getParent();
				for (; null != tos; tos = tos.getParent())
				{
					if (8 == tos.getType())
						++count;
				}
				// Ancestors are counted all the way to the root. A type-8 element whose ancestors
				// are of types 8, 9 and 8 counts 2 and is removed.
				if (count >= 2)
				{
					ArticleLayout next = it.getPrevious();
					it.remove();
					it = next;
				}
			}

			if (9 == it.getType())
            {
				it.setStyle(listidStyle);
            }
            else if (7 == it.getType() && null != it.getAttribute(1))
            {
				// A type-7 element with attribute 1 becomes a link. Attribute 1 is rewritten to
				// '?' followed by a request of type 1 and locate method 1, whose text is the
				// element's extracted text.
				it.setStyle(linkStyle);

				DictRequest request = new DictRequest();
				request.setType((byte) 1);
				request.setLocateMethod((byte) 1);

				// Both branches set the same text. Without attribute 2, the element is first
				// checked to hold exactly one text child.
				if (null == it.getAttribute(2))
				{
					DebugLog.check(null != it.getFirstChild() && 1 == it.getFirstChild().getType()
						&& it.getFirstChild() == it.getLastChild());

					if (null != it.getFirstChild().getText())
						new String(it.getFirstChild().getText());

					request.setText(extractText(it));
				}
				else
				{
					request.setText(extractText(it));
				}

				it.setAttribute(1, '?' + request.toString());
            }
		}
		return node;
	}
	//--------------------------------------------------------------------------
	public void lookup(String itemID)
    {
        // The item id is resolved against the previous query. Its scheme is checked to be either
        // absent or the single scheme the check allows.
        ParsedUri rel = ParsedUri.parseRelative(query, itemID);
        String type = rel.getScheme();
        DebugLog.check(null == type || type.equalsIgnoreCase("ixbeto"));
        String dict = rel.getPath();

		DebugLog.check(null != dict || null != engine);

        try
        {
			// A new source is opened only when none is open or the path names a different
			// dictionary than the last query did. An unknown key throws, which ends in reportError
			// and onCancel. The old dictionary is closed first, which also clears the item list.
			if (null == reader || (null != dict && !dict.equals(query.getPath())))
			{
				DictionaryInfo idict = findDictionary(dict);
				if (null == idict)
					throw new Exception("Dictionary not found");
				closeDictionary();
				reader = openReader(idict);
				dictName = idict.getCategory();
			}

			// The new uri is stored before any reading, and the missing-block handler stores it
			// again, so onFinished replays this request.
			query = rel;

			// The EntryReader is created on the first lookup after a dictionary opens, with this
			// object as its DecoderProvider. A search over the dictionary's category is then
			// opened.
			if (null == engine)
			{
				EntryReader r = new EntryReader(this);
				r.open(reader);
				engine = r;
				startSearch(dictName, true);
			}

			if (loadItems())
			{
				listener.onItemsChanged();
			}

			// A type-3 query has started a text search, so the request is not ended with onCancel
			// here.
			if (null != rel.getQuery())
			{
				DictEntry def = executeQuery(rel);
				if (3 == def.getType())
					return;
			}

            listener.onCancel();
        }
        catch (final BlockMissingException ex)
        {
			// A missing block is not reported as an error. The listener waits, and onFinished
			// later looks up the same request again.
			listener.onWaiting();
			query = rel;
        }
        catch (final Exception ex)
        {
			// Any other failure, such as an unknown dictionary or an invalid query, is reported
			// and ends the request.
			reportError(ex);
		    listener.onCancel();
        }
    }
	//--------------------------------------------------------------------------
	protected DictEntry executeQuery(ParsedUri rel) throws Exception
	{
		// Parsing yields the type, locate method, query type, text, index and language that the
		// dispatch below reads. A query that does not parse throws.
		DictQueryParser dql = new DictQueryParser();

		String query = rel.getQuery();

		if (!dql.parse(query))
		{
			throw new Exception("Invalid query");
		}

		// Locate methods 5 and 4 are checked before the type. Method 5 only reports the variant
		// count, and method 4 also loads each variant's block.
		if (dql.getLocateMethod() == 5)
		{
			notifyEntryCount();
			return dql;
		}

		if (dql.getLocateMethod() == 4)
		{
			notifyEntries();
			return dql;
		}

		// Each type accepts only certain locate method and query type pairs and throws for the
		// rest. An unknown type throws an exception with the message "Unexpected".
		switch (dql.getType())
		{
	        // Type 4 shows an article by offset. Query type 2 uses the index as the offset. Query
	        // type 1 first turns the text into an offset with decodeInto, and text that cannot be
	        // turned into one answers onName.
	        case 4:
	        	if (1 == dql.getLocateMethod())
	        	{
	        		if (2 == dql.getQueryType())
	        		{
	        			showEntryAt(dql.getIndex(), rel.toString());
	        		}
	        		else if (1 == dql.getQueryType())
	        		{
						ExtractState a = new ExtractState();
	        			if (!engine.decodeInto(dql.getText().getBytes(engine.getEncoding()), a))
						{
							listener.onName(rel.toString());
							return dql;
						}
	        			showEntryAt((int)a.value, rel.toString());
	        		}
	        		else
	        		{
	        			throw new Exception("Invalid query");
	        		}
	        	}
	        	else
	        	{
	                throw new Exception("Invalid operation");
	        	}
	            break;
	        case 2:
	        {
	        	// Type 2 streams the raw variant at an index to onResponse, wrapped in
	        	// DecodedStream and named '?' followed by the query.
	        	if (2 != dql.getQueryType())
	            	throw new Exception("Not Implemented");

				EntryReader.ByteSource iter = engine.openVariantStream(dql.getIndex());
				byte buf[] = null;
				// The first stream is drained only while reader.isEnd is false. Either way, the
				// listener gets a stream opened after that step.
				if (!reader.isEnd())
				{
					// read the stream through once, then hand out a fresh one
					buf = new byte[1000];
					int readed = iter.readBlock(buf, 1000);
					while (readed > 0)
						readed = iter.readBlock(buf, 1000);
				}

				iter = engine.openVariantStream(dql.getIndex());
				InputStream stream = (new DecodedStream(iter));
				listener.onResponse('?' + rel.getQuery(), iter.size(), stream);
	            break;
	        }
	        case 1:
	        {
				ExtractState a = new ExtractState();
				ExtractState b = new ExtractState();

    			// Type 1 works on the contents article, and a dictionary without one answers
    			// onName. Locate method 1 finds an entry's range by text with TreeCursor and shows
    			// it. Locate method 0 sends the whole contents, restyled by applyStyles, with a
    			// null key.
    			if (!engine.getContentsPosition(a, b))
                {
                    listener.onName(rel.toString());
                    return dql;
                }

				String charset = engine.getEncoding();

				ArticleLayout node = engine.buildVariant((int)a.value, (int)b.value,
					createNormalizer(charset), createDecoder());

	        	if (1 == dql.getLocateMethod())
	        	{
		        	if (1 != dql.getQueryType())
    					throw new Exception("Not Implemented");

					TreeCursor walk = new TreeCursor(node);
					if (walk.findRange(dql.getText(), a, b))
					{
		        		showEntry(walk.lookup(dql.getText()), (int)a.value, (int)b.value, rel.toString());
		        	}
		        	else
		        	{
			            listener.onName(rel.toString());
		        	}
	        	}
	        	else if (0 == dql.getLocateMethod())
	        	{
	        		listener.onInfo(null, applyStyles(node), rel.toString());
	        	}
	        	else
	        	{
	        		throw new Exception("IxbeTo Query: Invalid operation");
	        	}
	            break;
	        }
	        case 3:
	        	// Type 3 runs a text search, in a dictionary found by language when the query
	        	// names one and in the current dictionary otherwise. onWaiting is sent first, and
	        	// this object is passed to the search.
	        	if (1 != dql.getQueryType())
	            	throw new Exception("Not Implemented");
	        	if (null != dql.getLanguage())
	        	{
	        		DictionaryInfo dict = findDictionaryFor(rel.getPath(), dql.getLanguage());
	        		if (null == dict || null == dict.getCategory())
	        			throw new Exception("Missing dictionary");
	                startSearch(dict.getCategory(), true);
	        	}
	        	else
	        	{
	                startSearch(dictName, true);
	        	}
	            if (null == currentSearch)
	        		throw new SearchException(2);
	        	listener.onWaiting();
	        	currentSearch.search(this, dql.getText());
	            break;
	        case 0:
	        	// Type 0 with locate method 0 only moves the list position. Method 1 shows a word
	        	// by index or by text. Methods 2 and 3 call processQuery with the word flag true
	        	// or false.
	        	if (0 == dql.getLocateMethod())
	        	{
	        		int ofs;
	        		// Text is positioned here with the flag false, unlike locate method 1. A
	        		// position equal to the entry count is pulled back one, as in processQuery.
	        		if (1 == dql.getQueryType())
	        		{
	        			ExtractState a = new ExtractState();
	        			engine.decodeBlock(dql.getText().getBytes(engine.getEncoding()), false, a);
	        			ofs = (int)a.value;
	        			if (ofs == getEntryCount() && ofs > 0)
	        				--ofs;
	        		}
	        		else
	        		{
	        			DebugLog.check(2 == dql.getQueryType());
	        			ofs = dql.getIndex();
	        		}
	        		listener.onProgress(ofs);
	        	}
	        	else if (1 == dql.getLocateMethod())
	        	{
	        		if (2 == dql.getQueryType())
	        		{
	        			// When the request has no fragment, a '#' part of the variant key is
	        			// resolved against the request uri. A key like "word#b" makes the word
	        			// show under the uri resolved with "#b".
	        			if (null == rel.getFragment())
	        			{
	        				String link = engine.getVariantKey(dql.getIndex());
	        				int anchor = link.indexOf('#');
	        				if (anchor >= 0)
	        					rel = ParsedUri.parseRelative(rel, link.substring(anchor));
	        			}
	        			showWord(dql.getIndex(), rel.toString());
	        		}
	        		else if (1 == dql.getQueryType())
	        		{
	        			ExtractState a = new ExtractState();
	        			if (engine.decodeBlock(dql.getText().getBytes(engine.getEncoding()), true, a))
	        			{
	        				int ofs = (int)a.value;
	        				if (ofs == getEntryCount() && ofs > 0)
	        					ofs = ofs - 1;
	        				// onError carries the found word and onProgress the pulled-back
	        				// position, while the article is built from a.value itself.
	        				listener.onError(engine.getVariantValue((int)a.value));
	        				listener.onProgress(ofs);
	        				showWord((int)a.value, rel.toString());
	        			}
	        			else
	        			{
	        				listener.onName(rel.toString());
	        			}
	        		}
	        		else
	        		{
	        			throw new Exception("Not Implemented");
	        		}
	        	}
	        	else if (2 == dql.getLocateMethod())
	            {
                	processQuery(dql.getText(), rel, true);
	            }
                else if (3 == dql.getLocateMethod())
	            {
                	processQuery(dql.getText(), rel, false);
	            }
	        	else
	            {
	        		throw new Exception("IxbeTo Query: Invalid operation");
	            }
                break;
	        default:
	        	throw new Exception("Unexpected");
		}

        return dql;
    }
	//--------------------------------------------------------------------------
	DictionaryInfo findDictionary(String dictID)
	{
		// Keys are compared without case and the first match wins. A null dictID matches nothing
		// and gives null.
		DictionaryInfo[] idicts = getDictionaries();
		for (int i = 0; i < idicts.length; ++i)
		{
			if (idicts[i].getKey().equalsIgnoreCase(dictID))
			{
				return idicts[i];
			}

		}
		return null;
	}
	//--------------------------------------------------------------------------
	public DictionaryInfo findSibling(String dictID)
	{
		// A sibling is another dictionary with the same size and entry count but a different key.
		// This key test is case-sensitive, unlike findDictionary. The dictionaries array is
		// already filled by the getDictionaries call inside findDictionary.
		DictionaryInfo a = findDictionary(dictID);
		if (null == a)
			return null;
		for (int i = 0; i < dictionaries.length; ++i)
		{
			DictionaryInfo b = dictionaries[i];
			if (a.getSize() == b.getSize()
				&& a.getEntryCount() == b.getEntryCount()
				&& !dictID.equals(b.getKey()))
			{
				return b;
			}
		}
		return null;
	}
	//--------------------------------------------------------------------------
	public DictionaryInfo findDictionaryFor(String dictID, String lang)
	{

		// Preference order: first the sibling, if its language code or the part before its '-'
		// equals lang. Next, any dictionary whose code equals lang, then any whose code has a '-'
		// and a prefix equal to lang. If all of these fail, a lang with '-' is tried again without
		// its suffix, so "en-GB" next tries "en".
		DictionaryInfo sibling = findSibling(dictID);
		if (null != sibling)
		{
			String slang = sibling.getCode();
			if (null != slang)
			{
				if (slang.equalsIgnoreCase(lang))
				{
					return sibling;
				}
				else
				{
					int code = slang.indexOf('-');
					if (code < 0)
						code = slang.length();
					if (slang.substring(0, code).equalsIgnoreCase(lang))
					{
						return sibling;
					}
				}
			}
		}

		for (int i = 0; i < dictionaries.length; ++i)
		{
			DictionaryInfo it = dictionaries[i];
			String src = it.getCode();
			if (null != src && src.equalsIgnoreCase(lang))
			{
             	return it;
			}
		}

		for (int i = 0; i < dictionaries.length; ++i)
		{
			DictionaryInfo it = dictionaries[i];
			String src = it.getCode();
			if (null == src)
				continue;
			int idx = src.indexOf('-');
			if (idx < 0)
				continue;
			if (src.substring(0, idx).equalsIgnoreCase(lang))
			{
             	return it;
			}
		}

		int code = lang.indexOf('-');
		if (code >= 0)
			return findDictionaryFor(dictID, lang.substring(0, code));

		return null;
	}
	//--------------------------------------------------------------------------
	public String getEncoding()
	{
		if (null == engine)
			return null;
		return engine.getEncoding();
	}
	//--------------------------------------------------------------------------
	public Section getInfo()
	{
		if (null == engine)
			return null;
		return engine.getBodyBuffer();
	}
	//--------------------------------------------------------------------------
	public DictionaryInfo[] getDictionaries()
	{
		// The list is loaded once on first use and then kept. closeDictionary does not clear it.
		if (null == dictionaries)
			dictionaries = loadDictionaries();
		return dictionaries;
	}
	//--------------------------------------------------------------------------
	public abstract DictionaryInfo[] loadDictionaries();
	//--------------------------------------------------------------------------
	public String getItem(int idx)
	{
		return items[idx];
	}
	//--------------------------------------------------------------------------
	public String getDictionaryName()
	{
		if (null != engine)
			return engine.getName();
        return null;
	}
	//--------------------------------------------------------------------------
	protected abstract SeekableSource openReader(DictionaryInfo dictInfo)
	    throws Exception;
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	static class DecodedStream extends InputStream
	{
	    /**
	     * DecodedStream adapts a ByteSource to InputStream through a buffer of 65535 bytes. pos
	     * and limit mark the part not yet read.
	     */
	    byte[] buffer;
	    int pos;
	    int limit;
	    EntryReader.ByteSource baseStream;

	    public DecodedStream(EntryReader.ByteSource baseStream)
	    {
	        buffer = new byte[(1 << 16) - 1];
	        pos = 0;
	        limit = 0;
	        this.baseStream = baseStream;
	    }
	    @Override
        public void close() throws IOException
	    {
	        baseStream.close();
	        baseStream = null;
            super.close();
	    }
	    @Override
        public int read() throws IOException
	    {
	        // When the buffer is used up it is refilled in one readBlock call. A FormatException
	        // ends the stream with -1, and so does a block of zero or fewer bytes, because pos is
	        // then not below limit.
	        if (pos == limit)
	        {
	            try
	            {
	                limit = baseStream.readBlock(buffer, buffer.length);
	            }
	            catch (FormatException ex)
	            {
	                return -1;
	            }
	            pos = 0;
	        }
	        if (pos < limit)
	            return buffer[pos++] & 255;
	        return -1;
	    }
	}
}
//------------------------------------------------------------------------------
