/*
 * Tree node for parsed markup. Each node links to its parent, its neighbouring siblings and its
 * first and last child, and carries a type, optional text, an optional Style and attribute slots.
 * append and detach maintain those links, and getNextNode and getPrevNode walk the tree in
 * document order. applyStyle resolves a node's effective Style by copying its own and inheriting
 * missing layout properties from its ancestors. Text areas hold text but no style, so style
 * resolution for them goes to their parent.
 */
package markup.codec;

import util.debug.DebugLog;

public class HtmlNode
{
	// node types; a text area holds text and has no tag name
	static final int	TOKEN_TEXT_AREA	= 1;
	static final int	TOKEN_SPAN		= 3;
	static final int	TOKEN_ANCHOR	= 7;

	protected HtmlNode	firstChild;
	protected HtmlNode	lastChild;
	protected HtmlNode	parent;
	protected HtmlNode	prev;
	protected HtmlNode	next;
	protected char[]	text;
	protected Style 	style;
	
	protected int		type;
	
	/**
	 * Created lazily with 7 slots by setAttr; indexes must be 0 to 6.
	 */
	String[]		attrs;

	/**
	 * Returns the string representation of the node.
	 * @return the string representation of the node.
	 */
	@Override
	public String toString()
	{
		// Emits the opening tag, each child's output recursively, then the node's own text after
		// its children, then the closing tag; text areas, whose type has no tag name, contribute
		// only text.
		StringBuffer buf = new StringBuffer();
		String tag = getTagName();
		if (tag != null)
		{
			buf.append( '<' );
			buf.append( getTagName() );
			buf.append( '>' );
		}
		HtmlNode node = getFirstChild();
		while (node != null)
		{
			buf.append( node.toString() );
			node = node.getNextSibling();
		}

		if (text != null && text.length > 0)
		{
			buf.append( text );
		}
		if (tag != null)
		{
			buf.append( "</" );
			buf.append( getTagName() );
			buf.append( '>' );
		}
		
		return buf.toString();
	}

	public HtmlNode getFirstChild()
	{
		return firstChild;
	}

	public HtmlNode getLastChild()
	{
		return lastChild;
	}

	public HtmlNode getNextSibling()
	{
		return this.next;		
	}

	public HtmlNode getPrevSibling()
	{
		return this.prev;
	}

	/**
	 * Pre-order successor: the first child if there is one, else the next sibling of this node or
	 * of the nearest ancestor that has one; null once the last node under the root is passed.
	 */
	public HtmlNode getNextNode()
	{
		if (getFirstChild() != null)
			return getFirstChild();
			
		HtmlNode pos = this;
		for(; pos != null; pos = pos.getParent() )
		{
			if (pos.getNextSibling() != null)
			{
				pos = pos.getNextSibling();
				break;
			}
		}
		return pos;
	}

	public String getTagName()
	{
		return tagName(getType());
	}
	
	public static String tagName(int type)
	{
		// Indexed by node type, so type 3 gives "span" and type 7 gives "a"; the null slots have
		// no tag.
		String[] tagsLut = new String[] {
				"body",
				null,
				"p",
				"span",
				"table",
				"tr",
				"td",
				"a",
				"ul",
				"li",
				"br",
				null,
				"div",
				"img",
				"h1",
				"h2",
				"h3",
				"h4",
				"h5",
				"h6",
				"strong",
				"em",
				"b",
				"italic",
				"sup",
				"sub"
			};				
		// Types at or past the table length have no tag name.
		if (type < tagsLut.length)
			return tagsLut[type];
		else
			return null;
	}

	/**
	 * Walks from this node toward the root, merging each ancestor's style for the requested flags
	 * not yet set, and stops once all of them are set, so the nearest ancestor wins.
	 */
	protected void applyStyleFlags(Style style, int flags)
	{
		if( (flags & Style.FLAGS_GOVERN_LAYOUT) == 0) 
			return;
		
		// relative heading levels are counted and applied to the inherited level
		int counter = 0;
		HtmlNode node = this;
		do {
			// A relative level of DECREMENT or INCREMENT is counted and its flag cleared, so an
			// ancestor's absolute level can be merged next. Example: a start style with DECREMENT
			// under a parent at level 3 ends at 3 - 1 = 2.
			if( (flags & style.flags & Style.FLAG_FONT_GOVERN_HEADING) != 0 )
			{
				if( style.headingLevel == Style.HEADING_LEVEL_DECREMENT )
				{
					counter--;
					style.flags &= ~Style.FLAG_FONT_GOVERN_HEADING;
				} 
				else if(style.headingLevel == Style.HEADING_LEVEL_INCREMENT)
				{
					counter++;
					style.flags &= ~Style.FLAG_FONT_GOVERN_HEADING;
				}
			}
			if((style.flags & flags) == flags)
				break;			
			if (node.getStyle() != null)
				style.mergeFrom(node.getStyle(), flags);
			node = node.getParent();
		} while (node != null );
		
		if( counter != 0)
		{
			// The summed steps apply to the inherited level and are clamped to 0..5, so level 5
			// plus one increment stays 5.
			int newVal = style.headingLevel + counter;
			if( newVal < 0 )
				style.headingLevel = 0;
			else if( newVal > 5 )
				style.headingLevel = 5;
			else
				style.headingLevel = newVal;
			
			// Expects an ancestor to have supplied an absolute level, which sets the flag again.
			DebugLog.check((style.flags & Style.FLAG_FONT_GOVERN_HEADING) != 0);
		}			
	}

	public void applyStyle(Style style, int flags)
	{
		HtmlNode start = this;
		// Text areas carry no style, so resolution starts from their parent; a text area without a
		// parent leaves style untouched.
		if (this.getType() == TOKEN_TEXT_AREA)
		{
			DebugLog.check(this.style == null);
			start = this.getParent();
			if (start == null)
				return;
		}
		
		// copy the node's own style, then inherit from the ancestors
		if (start.getStyle() != null)
			style.copyFrom(start.getStyle());
		
		// Inheritance begins at the parent and covers only layout-governing flags.
		if (start.getParent() != null)
			start.getParent().applyStyleFlags( 
					style, 
					flags & Style.FLAGS_GOVERN_LAYOUT);
	}

	public HtmlNode getParent()
	{
		return this.parent;
	}

	/**
	 * Pre-order predecessor: the deepest last descendant of the previous sibling, else the parent.
	 */
	public HtmlNode getPrevNode()
	{
		if (getPrevSibling() != null)
		{
			HtmlNode node = getPrevSibling();
			while (node.getLastChild() != null)
				node = node.getLastChild();
			return node;
		}
		return getParent();
	}

	protected HtmlNode(int type)
	{
		this.type = type;
	}
	
	public void appendText(String text)
	{
		appendChars(text, text.length());		
	}

	/**
	 * length must not exceed the string's length; each later append allocates a new array of the
	 * combined size.
	 */
	public void appendChars(String string, int length)
	{
		if (null == this.text)
			setText(string, length);
		else
		{
			char[] newText = new char[this.text.length + length];
			System.arraycopy(this.text, 0, newText, 0, this.text.length);
			string.getChars( 0, length, newText, this.text.length);
			this.text = newText;
		}
	}

	public char[] getText()
	{
		return this.text;
	}

	public int getType()
	{
		return type;
	}

	public HtmlNode appendNew(int type)
	{
		HtmlNode node = new HtmlNode(type);
		append(node);
		return node;
	}

	/**
	 * The child's next link is left as it is, so the child should arrive unlinked, as from create
	 * or detach; its prev becomes the old last child.
	 */
	public HtmlNode append(HtmlNode child)
	{	
		child.prev= lastChild;
		child.parent = this;
		
		if (null == firstChild)
		{
			firstChild = lastChild = child;
		}
		else
		{
			lastChild.next = child;
			lastChild = child;
		}
		return child;
	}

	public void setText(String text, int length)
	{
		DebugLog.check(type == TOKEN_TEXT_AREA);
		this.text = new char[length];
		text.getChars( 0, length, this.text, 0);
	}

	/**
	 * Unlinks this node from its siblings and parent, repairing the parent's first and last child,
	 * then dismantles its subtree.
	 */
	public void detach()
	{
		// unlink and discard the text
		text = null;
		style = null;
		if (getPrevSibling() != null)
			getPrevSibling().next = getNextSibling();
		else if (getParent() != null)
			getParent().firstChild = getNextSibling();

		if (getNextSibling() != null)
			getNextSibling().prev = getPrevSibling();
		else if (getParent() != null)
			getParent().lastChild = getPrevSibling();
			
		// Repeatedly descends to a node whose first child is a leaf and detaches that leaf. Each
		// recursive call therefore handles a childless node, so recursion goes only one level
		// deep. When no children remain, this node's own links are cleared.
		HtmlNode node = this;
		while (true)
		{
			if (node.getFirstChild() == null)
			{
				if (node == this)
				{
					// all children detached
					firstChild = lastChild = prev = next = parent = null;
					return;
				}
				node = node.getParent();
			} 
			while (node.getFirstChild().getFirstChild() != null)
				node = node.getFirstChild();
			
			node.getFirstChild().detach();
		}
	}

	public String getAttr(int attrType)
	{
		if (attrs != null)
			return attrs[attrType];
		else
			return null;
	}

	public void setAttr(int type, String value)
	{
		// Clearing an attribute that was never set allocates nothing.
		if (value == null && attrs == null)
			return;
		
		if (attrs == null)
			attrs = new String[7];
		
		if (value != null)
			attrs[type] = value;
		else
			attrs[type] = null;
	}

	public static HtmlNode create(int type)
	{
		return new HtmlNode(type);
	}

	public boolean isBlock()
	{
		// Text areas, spans, anchors and type 26 are inline; every other type counts as block.
		switch(getType())
		{
		case TOKEN_TEXT_AREA:
		case TOKEN_SPAN:
		case TOKEN_ANCHOR:
		case 26:
			return false;
		}
		return true;
	}

	public void setStyle(Style style)
	{
		DebugLog.check(getType() != TOKEN_TEXT_AREA);
		this.style = style;
	}
	
	public Style getStyle()
	{
		DebugLog.check(getType() != TOKEN_TEXT_AREA || style == null);
		return style;
	}
}
