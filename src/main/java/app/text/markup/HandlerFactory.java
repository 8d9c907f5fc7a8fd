package app.text.markup;

import markup.codec.StyleMap;

/**
 * Supplies the parser used for one markup stream.
 */
public interface HandlerFactory
{
	/**
	 * Creates a markup parser.
	 * 
	 * @param decoder
	 *            Style map
	 * @param stringDecoder
	 *            Decoder for the byte data
	 */
	MarkupParser createHandler( StyleMap decoder, Decoder stringDecoder );
}
