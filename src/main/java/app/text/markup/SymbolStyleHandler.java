/*
 * Refines MarkupParser text output: emitText puts each combining code point in its own type-3
 * element, styled by one of three styles that the constructor looks up or registers in the
 * StyleMap. Each call zeroes a scratch Style and passes it to the current node's applyStyle, then
 * reads it: fontColor 1, 2 or 3 lets text through whole, and otherwise fontWeight 0, 2 or 1 picks
 * the symbol, superscript or subscript style.
 */
package app.text.markup;

import app.text2.CodePoints;
import app.text2.HtmlEntities;
import markup.codec.Style;
import markup.codec.StyleMap;

public class SymbolStyleHandler extends MarkupParser
{
	private Style				symbolStyle;
	private Style				superscriptStyle;
	private Style				subscriptStyle;
	/**
	 * Scratch Style reused by every emitText call and zeroed at the start of each.
	 */
	private Style				currentStyle	= new Style();

	public SymbolStyleHandler( StyleMap decoder, Decoder charDecoder )
	{
		super( decoder, charDecoder );

		// A style already stored under this key is reused; otherwise a new one is put and then
		// read back from the map.
		this.symbolStyle = decoder.get( "_prvSymbolStyle_432958" );
		if ( symbolStyle == null )
		{
			// Add the style if it isn't already defined
			Style newStyle = new Style();
			newStyle.fontColor = 1;
			newStyle.flags |= 0x80;
			decoder.put( "_prvSymbolStyle_432958", newStyle );
			symbolStyle = decoder.get( "_prvSymbolStyle_432958" );
		}

		this.superscriptStyle = decoder.get( "_prvSupSymbolStyle_239488" );
		if ( superscriptStyle == null )
		{
			// Add the style if it isn't already defined
			Style newStyle = new Style();
			newStyle.fontColor = 1;
			newStyle.fontWeight = 2;
			newStyle.flags |= 0x80;
			newStyle.flags |= 0x20;
			decoder.put( "_prvSupSymbolStyle_239488", newStyle );
			superscriptStyle = decoder.get( "_prvSupSymbolStyle_239488" );
		}

		this.subscriptStyle = decoder.get( "_prvSubSymbolStyle_937453" );
		if ( subscriptStyle == null )
		{
			// Add the style if it isn't already defined
			Style newStyle = new Style();
			newStyle.fontColor = 1;
			newStyle.fontWeight = 1;
			newStyle.flags |= 0x80;
			newStyle.flags |= 0x20;
			decoder.put( "_prvSubSymbolStyle_937453", newStyle );
			subscriptStyle = decoder.get( "_prvSubSymbolStyle_937453" );
		}
	}

	@Override
	public void emitText( String text )
	{
		// Cleared first so values from an earlier call can't affect this decision.
		currentStyle.flags = 0;
		currentStyle.fontColor = 0;
		currentStyle.fontWeight = 0;

		current.applyStyle( currentStyle, 160 );

		if ( currentStyle.fontColor == 2 || currentStyle.fontColor == 1
				|| currentStyle.fontColor == 3 )
		{
			super.emitText( text );
			return;
		}

		// Tracing "ab", a combining mark, then "c": emit "ab", wrap the mark in a type-3 element,
		// move lastEmitIndex to 3, find no more marks, and emit "c" after the loop.
		int lastEmitIndex = 0;
		int index = 0;
		do
		{
			// search the first combining character
			index = HtmlEntities.indexOfAnyCodePoint( text, lastEmitIndex, text.length() - lastEmitIndex, CodePoints.COMBINING,
					true );

			// emit the string since last combining character
			if ( index > lastEmitIndex )
			{
				super.emitText( text.substring( lastEmitIndex, index ) );
			}

			if ( index == -1 )
			{
				break;
			}
			else
			{
				// onStart leaves any open text node and makes a new type-3 element current; a
				// fontWeight other than 0, 1 or 2 keeps its default style.
				onStart( 3 );
				if ( currentStyle.fontWeight == 0 )
				{
					current.setStyle( symbolStyle );
				}
				else if ( currentStyle.fontWeight == 2 )
				{
					current.setStyle( superscriptStyle );
				}
				else if ( currentStyle.fontWeight == 1 )
				{
					current.setStyle( subscriptStyle );
				}

				// Moves past the whole code point, using the char count HtmlEntities reports at
				// index.
				int codePointCount = HtmlEntities.charCount( text, index );
				lastEmitIndex = index + codePointCount;

				// emit one combining character
				super.emitText( text.substring( index, lastEmitIndex ) );

				// Closes the element, stepping out of its text node, so the following text returns
				// to the enclosing element.
				onEnd( 3 );
			}
		}
		while ( lastEmitIndex < text.length() && index >= 0 );

		// Emits any text after the last combining code point.
		if ( lastEmitIndex < text.length() )
		{
			super.emitText( text.substring( lastEmitIndex ) );
		}
	}
}
