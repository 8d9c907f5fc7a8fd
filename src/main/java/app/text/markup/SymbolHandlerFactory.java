/*
 * Supplies SymbolStyleHandler, so parsed text has combining characters split into their own styled
 * elements.
 */
package app.text.markup;

import markup.codec.StyleMap;

public class SymbolHandlerFactory implements HandlerFactory
{
	@Override
	public MarkupParser createHandler( StyleMap decoder, Decoder stringDecoder )
	{
		return new SymbolStyleHandler( decoder, stringDecoder );
	}
}
