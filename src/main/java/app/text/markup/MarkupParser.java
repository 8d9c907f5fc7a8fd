/*
 * Builds an HtmlNode tree from TokenSink callbacks. onStart creates the root on the first call and
 * otherwise appends a child element with its tag's default style; onValue decodes attributes onto
 * that element; onData decodes bytes into text nodes of type 1; onEnd climbs back to the parent.
 * The field current is the insertion point, and a text node stays current only while text is
 * appended, so the next start or end first steps out of it. Bytes of a character split across
 * onData calls wait in pendingBytes and are dropped at every end tag.
 */
package app.text.markup;

import markup.codec.HtmlNode;
import markup.codec.StreamDecoder.TagDef;
import markup.codec.Style;
import markup.codec.StyleMap;
import markup.codec.TokenSink;

public class MarkupParser implements TokenSink
{
	/**
	 * getTag indexes this array directly, so ids outside 0 to 19 get null instead of an entry.
	 */
	protected static final TagDef	TAG_DEFS[]	=
												{
			new TagDef( 0, 1 ),
			new TagDef( 0, 0 ),
			new TagDef( 2, 0 ),
			new TagDef( 3, 0 ),
			new TagDef( 7, 0 ),
			new TagDef( 4, 0 ),
			new TagDef( 5, 0 ),
			new TagDef( 6, 0 ),
			new TagDef( 8, 0 ),
			new TagDef( 9, 0 ),
			new TagDef( 10, 0 ),
			new TagDef( 1, 1 ),
			new TagDef( 2, 1 ),
			new TagDef( 12, 0 ),
			new TagDef( 13, 0 ),
			new TagDef( 3, 1 ),
			new TagDef( 4, 1 ),
			new TagDef( 6, 1 ),
			new TagDef( 5, 1 ),
			new TagDef( 0, 2 ),
																												};

	protected HtmlNode				root;
	protected HtmlNode				current;

	protected Decoder				sink;
	protected StyleMap			decoder;
	/**
	 * Count of undecoded bytes carried to the next onData call; pendingBytes holds at most 4, and
	 * a longer undecodable tail throws "bad encoding".
	 */
	protected int						pendingCount;
	protected byte					pendingBytes[]	= new byte[4];

	/**
	 * Set whenever text is appended; cleared once closeOpenText adds its type-11 node, or when a
	 * type-10 element ends.
	 */
	protected boolean				hasText;

	public MarkupParser( StyleMap decoder, Decoder sink )
	{
		this.decoder = decoder;
		this.sink = sink;
		hasText = false;
	}

	@Override
	public void onData( byte[] buf, int offset, int length )
	{
		// Data needs an open element, so bytes arriving before the first onStart throw.
		if ( current == null )
		{
			throw new RuntimeException( "misplaced data" );
		}
		if ( length == 0 )
		{
			return;
		}

		ByteSpan bytes = new ByteSpan();
		do
		{
			// Appends one new byte at a time to the carried bytes and retries; a 3-byte UTF-8
			// character split 2+1 is held as 2 pending bytes, then decodes once the third byte
			// arrives.
			if ( pendingCount > 0 )
			{
				pendingBytes[pendingCount++] = buf[offset++];
				length--;
				bytes.setData( pendingBytes, 0, pendingCount );
				CharSpan chars = CharSpan.allocate( pendingCount );
				sink.decode( bytes, chars );

				if ( chars.getPosition() > chars.getOffset() )
				{
					emitText( chars.toString() );
					int index;
					// Shifts any unconsumed pending bytes to the front; when all 3 of 3 were
					// consumed the loop doesn't run and pendingCount becomes 3 - 3 = 0, so the
					// next pass decodes buf directly.
					for ( index = bytes.getPosition() - bytes.getOffset(); index < pendingCount; index++ )
					{
						pendingBytes[index - bytes.getPosition()] = pendingBytes[index];
					}
					pendingCount = index - bytes.getPosition();
				}
			}
			else
			{
				bytes.setData( buf, offset, length );
				CharSpan chars = CharSpan.allocate( length );
				sink.decode( bytes, chars );

				if ( chars.getPosition() > chars.getOffset() )
				{
					emitText( chars.toString() );
					// Advances past the consumed bytes and loops to decode whatever remains.
					offset += ( bytes.getPosition() - bytes.getOffset() );
					length -= ( bytes.getPosition() - bytes.getOffset() );
					continue;
				}

				// Nothing decoded, so the rest is kept as the start of an incomplete character for
				// the next call.
				if ( pendingBytes.length < length )
				{
					throw new RuntimeException( "bad encoding" );
				}

				for ( int i = 0; i < length; i++ )
				{
					pendingBytes[i] = buf[offset + i];
				}
				pendingCount = length;
				break;
			}
		}
		while ( length > 0 );
	}

	/**
	 * Delivers end of tag element and moves up to the parent node.
	 */
	@Override
	public void onEnd( int id )
	{
		if ( current == null )
		{
			throw new RuntimeException( "Unexpected" );
		}

		// Pending bytes and decoder state are dropped so a partial character can't join bytes on
		// the other side of the tag.
		pendingCount = 0;
		sink.reset();

		// The end tag closes an element, not text, so step out of an open text node first.
		if ( current != null && current.getType() == 1 )
		{
			current = current.getParent();
		}

		// Clamped the same way as onStart, so onStart(30) makes a type-26 node and onEnd(30) still
		// matches it.
		id = clampTag( id );

		// Mismatched nesting, where the end id isn't the current element's type, throws.
		if ( current == null || id != current.getType() )
		{
			throw new RuntimeException( "Misplaced tag" );
		}

		// Clearing hasText here means text inside a type-10 element adds no type-11 node at a
		// later text tag.
		if ( current.getType() == 10 )
		{
			hasText = false;
		}
		current.isBlock();

		// Runs before moving up, so the type-11 node lands inside the element being closed.
		closeOpenText( id );

		HtmlNode parent = current.getParent();
		current = parent;
	}

	@Override
	public TagDef getTag( int id )
	{
		if ( id < 0 || id >= TAG_DEFS.length )
		{
			return null;
		}
		return TAG_DEFS[id];
	}

	public void emitText( String text )
	{
		if ( current == null )
		{
			throw new RuntimeException( "misplaced data" );
		}

		if ( text.length() == 0 )
		{
			return;
		}
		// Opens a text child and makes it current, so consecutive calls with no tag between share
		// one text node.
		if ( current.getType() != 1 )
		{
			current = current.appendNew( 1 );
		}

		hasText = true;
		current.appendText( text );
	}

	/**
	 * Appends at most one type-11 node per run of text: it descends last children from current
	 * until it reaches a text node or a childless node, appends there, and clears hasText.
	 */
	void closeOpenText( int id )
	{
		if ( hasText && isTextTag( id ) )
		{
			HtmlNode leaf = current;
			while ( leaf.getLastChild() != null && leaf.getType() != 1 )
			{
				leaf = leaf.getLastChild();
			}

			leaf.appendNew( 11 );
			hasText = false;
		}
	}

	@Override
	public void onValue( int id, byte[] buf, int offset, int length )
	{
		// Attributes apply only to elements; a value arriving while a text node is current throws.
		if ( current == null || current.getType() == 1 )
		{
			throw new RuntimeException( "Unexpected" );
		}

		// attribute 0 selects a style, looked up as "tag.value" and then as ".value"
		if ( id == 0 )
		{
			// Builds "tag.value" in one char array, with typeLength marking the '.', so tag "p"
			// and value "note" try "p.note" and then the substring ".note"; with no tag name both
			// keys are ".note".
			CharSpan chars = CharSpan.allocate( length + 10 );
			String type = current.getTagName();

			if ( type != null )
			{
				type.getChars( 0, type.length(), chars.getChars(), 0 );
				chars.setPosition( type.length() );
			}
			int typeLength = chars.getPosition();
			chars.getChars()[chars.getPosition()] = '.';
			chars.setPosition( chars.getPosition() + 1 );

			ByteSpan bytes = new ByteSpan();
			bytes.setData( buf, offset, length );

			sink.decode( bytes, chars );
			Style style = decoder.get( chars.toString() );
			if ( style == null )
			{
				style = decoder.get( new String( chars.getChars(), typeLength, chars.getPosition() - typeLength ) );
			}
			if ( style != null )
			{
				current.setStyle( style );
			}
		}
		else
		{
			// An empty value is stored as "" without calling the decoder.
			if ( length > 0 )
			{
				ByteSpan bytes = new ByteSpan();
				bytes.setData( buf, offset, length );
				CharSpan chars = CharSpan.allocate( length );
				sink.decode( bytes, chars );

				current.setAttr( id, chars.toString() );
			}
			else
			{
				current.setAttr( id, "" );
			}
		}
	}

	public HtmlNode getRoot()
	{
		return root;
	}

	@Override
	public void onStart( int id )
	{
		id = clampTag( id );

		if ( root == null )
		{
			// The first start tag becomes the root, with no parent to attach to.
			current = root = HtmlNode.create( id );
		}
		else
		{
			if ( current.getType() == 1 )
			{
				// current node says, it cannot have children, so its parent has to
				current = current.getParent();
			}

			// Runs before appending, so the type-11 node ends the preceding content rather than
			// sitting inside the new element.
			closeOpenText( id );

			current = current.appendNew( id );
			current.isBlock();
		}

		String type = HtmlNode.tagName( id );
		if ( type != null )
		{
			// This default style comes from the tag name; a later id-0 attribute replaces it
			// through onValue.
			current.setStyle( decoder.get( type ) );
		}
	}

	/**
	 * Clamps tag ids: every id from 26 up is mapped to 26.
	 * 
	 * @param id
	 *          Old id
	 * @return New id.
	 */
	int clampTag( int id )
	{
		return id < 26 ? id : 26;
	}

	/**
	 * Tags at which pending text gets closed.
	 * 
	 * @param id
	 *          Id of the node
	 * @return True if it is such a tag.
	 */
	boolean isTextTag( int id )
	{
		switch ( id )
		{
			case 0:
			case 2:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				return true;
		}
		return false;
	}
}
