/*
 * Holds the properties of one styled element, with a bit in flags for each property that is set so
 * explicit values can be told from the defaults reset installs. mergeFrom fills unset properties
 * from an ancestor for chosen flag bits, and copyFrom makes this object a replica of another.
 * HtmlNode uses both when it resolves inherited styling.
 */
package markup.codec;

public class Style
{
	public int		borderSize;

	public int		borderSpacing;

	/**
	 * Bit mask of the properties that are set.
	 */
	public int		flags;

	public int		headingLevel;

	public int		attrFlags;

	public int		charFlags;

	public int		highlightColor;

	public int		backgroundColor;

	public long		fontSize;

	public int		fontColor;

	public int		spacing1;

	public int		spacing2;

	public int		spacing3;

	public int		spacing4;

	public int		inset1;

	public int		inset2;

	public int		inset3;

	public int		inset4;

	public int		colSpan;

	public int		verticalAlign;

	public int		lineSpacing;

	public int		fontStyle;

	public int		alignment;

	public int		borderStyle1;

	public int		borderStyle2;

	public int		borderStyle3;

	public int		borderStyle4;

	public long		paddingSize;

	/**
	 * Default value, installed again by reset.
	 */
	public long		marginSize		= 0x00ffffffL;

	public static final int	FLAG_FONT_GOVERN_HEADING			= (1 << 4);

	// flags that a node inherits from its ancestors
	public static final int	FLAGS_GOVERN_LAYOUT					= 0x39ad5;
	
	/**
	 * Levels 6 and 7 are relative steps, not levels; HtmlNode resolves them against an inherited
	 * level.
	 */
	public static final int	HEADING_LEVEL_DECREMENT				= 6;
	public static final int HEADING_LEVEL_INCREMENT				= 7;

	public Style()
	{
		reset();
	}
		
	/**
	 * Clears flags and restores the defaults it lists: heading level 2, font style -1 and the
	 * default margin; colSpan and verticalAlign are left as they were.
	 */
	public void reset()
	{		
		flags = 0;
		alignment = 0;
		attrFlags = 0;
		headingLevel = 2;
		charFlags = 0;
		highlightColor = 0;
		backgroundColor = 0;
		fontSize = 0;
		marginSize = 0x00ffffffL;
		fontColor = 0;
		
		spacing1 = 0;
		spacing2 = 0;
		spacing3 = 0;
		spacing4 = 0;
		
		inset1 = 0;
		inset2 = 0;
		inset3 = 0;
		inset4 = 0;

		lineSpacing = 0;
		fontStyle = -1;

		borderStyle1 = 0;
		borderStyle2 = 0;
		borderStyle3 = 0;
		borderStyle4 = 0;

		borderSize = 0;
		paddingSize = 0;
		borderSpacing = 0;
	}

	/**
	 * Copies a property only when it is wanted in desiredFlags, still unset here and set in
	 * parent, so calling it from the nearest ancestor outward lets the nearest value win.
	 * Properties without a branch here, such as alignment or the insets, are not taken from
	 * parent.
	 */
	public void mergeFrom(Style parent, int desiredFlags)
	{
		if ((desiredFlags & 0x1) != 0 &&
				(flags & 0x1) == 0 && 
				(parent.flags & 0x1) != 0)
		{
			fontColor = parent.fontColor;		
			flags |= 0x1;
		}
		if ((desiredFlags & 0x4) != 0 &&
				(flags & 0x4) == 0 && 
				(parent.flags & 0x4) != 0)
		{
			fontStyle = parent.fontStyle;		
			flags |= 0x4;
		}

		if ((desiredFlags & FLAG_FONT_GOVERN_HEADING) != 0 &&
				(flags & FLAG_FONT_GOVERN_HEADING) == 0 && 
				(parent.flags & FLAG_FONT_GOVERN_HEADING) != 0)
		{
			headingLevel = parent.headingLevel;		
			flags |= FLAG_FONT_GOVERN_HEADING;
		}

		if ((desiredFlags & 0x10000) != 0 &&
				(flags & 0x10000) == 0 && 
				(parent.flags & 0x10000) != 0)
		{
			backgroundColor = parent.backgroundColor;		
			flags |= 0x10000;
		}

		if ((desiredFlags & 0x40) != 0 &&
				(flags & 0x40) == 0 && 
				(parent.flags & 0x40) != 0)
		{
			// Only bit 0x2 of charFlags comes from parent: own 0x5 with parent 0x2 gives 0x7.
			charFlags = charFlags & ~2 | parent.charFlags & 2;		
			flags |= 0x40;
		}

		if ((desiredFlags & 0x1000) != 0 &&
				(flags & 0x1000) == 0 && 
				(parent.flags & 0x1000) != 0)
		{
			// Likewise takes bit 0x4 alone.
			charFlags = charFlags & ~4 | parent.charFlags & 4;		
			flags |= 0x1000;
		}

		if ((desiredFlags & 0x80) != 0 &&
				(flags & 0x80) == 0 && 
				(parent.flags & 0x80) != 0)
		{
			highlightColor = parent.highlightColor;		
			flags |= 0x80;
		}

		if ((desiredFlags & 0x200) != 0 &&
				(flags & 0x200) == 0 && 
				(parent.flags & 0x200) != 0)
		{
			fontSize = parent.fontSize;		
			flags |= 0x200;
		}

		if ((desiredFlags & 0x800) != 0 &&
				(flags & 0x800) == 0 && 
				(parent.flags & 0x800) != 0)
		{
			lineSpacing = parent.lineSpacing;		
			flags |= 0x800;
		}

		if ((desiredFlags & 0x2000) != 0 &&
				(flags & 0x2000) == 0 && 
				(parent.flags & 0x2000) != 0)
		{
			attrFlags = parent.attrFlags;		
			flags |= 0x2000;
		}
		
		if ((desiredFlags & 0x20000) != 0 &&
				(flags & 0x20000) == 0 && 
				(parent.flags & 0x20000) != 0)
		{
			borderSpacing = parent.borderSpacing;		
			flags |= 0x20000;
		}
		
		if ((desiredFlags & 0x8000) != 0 &&
				(flags & 0x8000) == 0 && 
				(parent.flags & 0x8000) != 0)
		{
			borderSize = parent.borderSize;		
			flags |= 0x8000;
		}
	}

	/**
	 * Copies every field, flags included, overwriting anything set here.
	 */
	public void copyFrom(Style src)
	{
		headingLevel = src.headingLevel;

		alignment = src.alignment;
		
		attrFlags = src.attrFlags;
		charFlags = src.charFlags;
		highlightColor = src.highlightColor;
		backgroundColor = src.backgroundColor;
		fontSize = src.fontSize;
		marginSize = src.marginSize;
		fontColor = src.fontColor;

		spacing1 = src.spacing1;
		spacing2 = src.spacing2;
		spacing3 = src.spacing3;
		spacing4 = src.spacing4;

		inset1 = src.inset1;
		inset2 = src.inset2;
		inset3 = src.inset3;
		inset4 = src.inset4;
		
		lineSpacing = src.lineSpacing;
		
		fontStyle = src.fontStyle;

		borderStyle1 = src.borderStyle1;
		borderStyle2 = src.borderStyle2;
		borderStyle3 = src.borderStyle3;
		borderStyle4 = src.borderStyle4;
		
		paddingSize = src.paddingSize;
		borderSize = src.borderSize;
		borderSpacing = src.borderSpacing;
		
		colSpan = src.colSpan;
		verticalAlign = src.verticalAlign;
		
		flags = src.flags;
	}
}
