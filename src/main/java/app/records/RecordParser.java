/*
 * Decodes one tagged record from a byte array into the fields of a RecordParser. The constructor
 * runs the inner Listener, which TokenParser calls back with start, value, data and end events.
 * Listener tracks nesting depth and a small state byte. Record-level values fill scalar and string
 * fields, tags 2 and 3 collect raw bytes into header and payload, and four list blocks fill the
 * sections, tables, indexes and chunks arrays item by item. A list's size tag must come before its
 * items, because each item is written into a preallocated slot chosen by count.
 */
package app.records;

import codec.TokenParser;
import codec.TokenParser.TagDef;
import markup.codec.TokenSink;
import app.uri.UriException;
import app.uri.UriSyntaxException;
import java.io.UnsupportedEncodingException;
import holder.IntHolder;
import util.debug.DebugLog;

public class RecordParser {
	/**
	 * getTag looks entries up by array position, so each entry must sit at the index it is built
	 * with; tag indexes above 30 get null.
	 */
	protected static final TagDef[] lookupTable = { new TagDef(0, 0),
							new TagDef(1, 1),
							new TagDef(2, 0),
							new TagDef(3, 0),
							new TagDef(4, 1),
							new TagDef(5, 1),
							new TagDef(6, 1),
							new TagDef(7, 0),
							new TagDef(8, 1),
							new TagDef(9, 0),
							new TagDef(10, 1),
							new TagDef(11, 1),
							new TagDef(12, 1),
							new TagDef(13, 1),
							new TagDef(14, 1),
							new TagDef(15, 1),
							new TagDef(16, 1),
							new TagDef(17, 1),
							new TagDef(18, 1),
							new TagDef(19, 1),
							new TagDef(20, 1),
							new TagDef(21, 0),
							new TagDef(22, 0),
							new TagDef(23, 1),
							new TagDef(24, 1),
							new TagDef(25, 1),
							new TagDef(26, 1),
							new TagDef(27, 0),
							new TagDef(28, 1),
							new TagDef(29, 1),
							new TagDef(30, 1) };
	/**
	 * One list item: tags 10 and 11 inside the item give start and length, and tag 12 gives the
	 * bytes copied into data.
	 */
	public static class Segment {
		public byte[] data;
		public int start;
		public int length;
	}

	private boolean enabled;
	private String productName = null;
	private String encoding = null;
	private String vendor = null;
	private String copyright = null;
	private int width;
	private int depth;
	private int rows;
	private byte colorType = (byte) 0;
	private byte bitDepth = (byte) 0;
	private byte mode;
	private byte flags;
	private byte interlace;
	/**
	 * Stays 65535 when tag 23 never appears; readInt's two-byte limit keeps parsed values within 0
	 * to 65535.
	 */
	private int height = 65535;
	/**
	 * Each list stays null until its block carries a tag 8 size; items arriving before that are
	 * rejected by checkSlot.
	 */
	private Segment[] sections = null;
	private Segment[] indexes = null;
	private Segment[] tables = null;
	private Segment[] chunks;
	protected Segment[] getIndexes() {
		return indexes;
	}

	protected int getHeight() {
		return height;
	}

	/**
	 * 65535 marks the pair as absent: getSecondRange reports no range while startOffset is 65535
	 * or more, so a parsed 65535 reads the same as a missing tag.
	 */
	private int startOffset = 65535;
	private int endOffset = 65535;

	private byte[] blob = null;

	/**
	 * Same sentinel rule, checked by getFirstRange on firstOffset only.
	 */
	private int firstOffset = 65535;
	private int secondOffset = 65535;

	// Walks the tag tree: level 1 is the record, level 2 its blocks, level 3 the items of a list block.
	protected class Listener implements
			TokenSink {
		/**
		 * Nesting level of the current tag, 1 inside the record; it shadows the outer depth field.
		 */
		private int depth;
		/**
		 * Slot of the list item being filled; reset to 0 when a list block opens and advanced when
		 * an item closes.
		 */
		private int count;

		/**
		 * 0 before the record, 1 at record level, 2 and 3 inside a byte block, even values 4 to 10
		 * inside a list block and the next odd value inside one of its items.
		 */
		protected byte state;
		/**
		 * Bytes gathered for the open byte block, moved to header or payload when it closes.
		 */
		private byte[] buffer;

		@Override
		public void onData(byte[] bs, int startPos, int length) {
			// Data is kept only inside byte blocks; each chunk grows buffer by copying, e.g.
			// chunks of 3 and then 2 bytes leave a 5-byte buffer.
			if (state == 2 || state == 3) {
				int bufLen = buffer == null ? 0 : buffer.length;
				byte[] newBuffer = new byte[bufLen + length];
				if (bufLen != 0)
					System.arraycopy(buffer, 0, newBuffer, 0, bufLen);
				System.arraycopy(bs, startPos, newBuffer, bufLen, length);
				buffer = newBuffer;
			}
		}

		@Override
		public void onEnd(int idx) {
			depth--;
			// Depth 1 after decrementing means a level-2 block just closed, so any collected bytes
			// are handed over and the state returns to record level.
			if (depth == 1) {
				if (state == 2) {
					DebugLog.assertTrue(header == null);
					header = buffer;
					buffer = null;
				} else if (state == 3) {
					DebugLog.assertTrue(payload == null);
					payload = buffer;
					buffer = null;
				}
				state = (byte) 1;
			} else if (depth == 2) {
				// A level-3 tag closed: only closing an item (odd state) returns to its list state
				// and moves count to the next slot; other level-3 tags return early.
				if (state == 5)
					state = (byte) 4;
				else if (state == 7)
					state = (byte) 6;
				else if (state == 9)
					state = (byte) 8;
				else if (state == 11)
					state = (byte) 10;
				else
					return;
				count++;
			}
		}

		@Override
		public TagDef getTag(int index) {
			if (index < lookupTable.length)
				return lookupTable[index];
			return null;
		}

		void parse(byte[] data)
				throws UriSyntaxException {
			// Reset on each call; count is reset instead by each list block's onStart.
			state = (byte) 0;
			depth = 0;
			buffer = null;
			TokenParser parser
				= new TokenParser();
			parser.setHandler(this);
			try {
				if (parser.writeAll(data))
					throw new UriSyntaxException();
				// State 1 at the end shows that a record tag opened and that every list, item or
				// byte block inside it closed.
				if (state != 1)
					throw new UriSyntaxException();
			} catch (ReadFailure failure) {
				// ReadFailure is how the callbacks raise a UriSyntaxException; a
				// UriSyntaxException from unwindStack is rethrown, any other UriException only
				// trips the debug assertion.
				try {
					failure.unwindStack();
				} catch (UriSyntaxException uriSyntaxException) {
					throw uriSyntaxException;
				} catch (UriException uriException) {
					DebugLog.assertTrue(false);
				}
			}
			buffer = null;
		}

		@Override
		public void onValue(int index, byte[] data, int startPos, int length) {
			// Record-level values; tags under an unrecognized level-2 block keep state 1 but
			// arrive at depth 2, so they are ignored.
			if (depth == 1 && state == 1) {
				switch (index) {
					default:
                        if (index == 13) {
							width = readInt(data, startPos, length);
    					} else if (index == 14) {
							// The Listener's own depth field shadows this one, so the outer field
							// is named explicitly.
							RecordParser.this.depth = readInt(data, startPos, length);
    					} else if (index == 16) {
							startOffset = readInt(data, startPos, length);
    					} else if (index == 17) {
							endOffset = readInt(data, startPos, length);
    					} else if (index == 23) {
							height = readInt(data, startPos, length);
    					} else if (index == 24) {
							rows = readInt(data, startPos, length);
    					} else if (index == 28) {
							firstOffset = readInt(data, startPos, length);
    					} else if (index == 29) {
							secondOffset = readInt(data, startPos, length);
    					}
						break;
					case 1:
						DebugLog.assertTrue(productName == null);
						try {
							// productName is decoded as UTF-8 while the other strings use ASCII;
							// an encoding failure is rethrown unchecked.
							productName = new String(data, startPos, length, "utf-8");
						} catch (UnsupportedEncodingException e) {
							throw new IllegalArgumentException(e.toString());
						}
						break;
					case 4:
						DebugLog.assertTrue(length == 1);
						// This reads the byte at startPos. Cases 5, 6, 25 and 26 behave the same
						// way.
						bitDepth = data[startPos];
						break;
					case 5:
						DebugLog.assertTrue(length == 1);
						colorType = data[startPos];
						break;
					case 6:
						DebugLog.assertTrue(length == 1);
						interlace = data[startPos];
						break;
					case 18:
						DebugLog.assertTrue(copyright == null);
						try {
							copyright = new String(data, startPos, length, "ASCII");
						} catch (UnsupportedEncodingException e) {
							throw new IllegalArgumentException(e.toString());
						}
						break;
					case 19:
						DebugLog.assertTrue(encoding == null);
						try {
							encoding = new String(data, startPos, length, "ASCII");
						} catch (UnsupportedEncodingException e) {
							throw new IllegalArgumentException(e.toString());
						}
						break;
					case 15:
						DebugLog.assertTrue(vendor == null);
						try {
							vendor = new String(data, startPos, length, "ASCII");
						} catch (UnsupportedEncodingException e) {
							throw new IllegalArgumentException(e.toString());
						}
						break;
					case 20:
						// Any nonzero value enables, e.g. bytes 0x01 0x00 read as 256.
						enabled = (readInt(data, startPos, length)
							!= 0);
						break;
					case 25:
						DebugLog.assertTrue(length == 1);
						mode = data[startPos];
						break;
					case 26:
						DebugLog.assertTrue(length == 1);
						flags = data[startPos];
						break;
					case 30:
						DebugLog.assertTrue(blob == null);
						// Copied out of the callback's array into a buffer of exactly length
						// bytes.
						blob = new byte[length];
						System.arraycopy(data, startPos, blob, 0, length);
						break;
				}
			} else if (depth == 2 && state == 4) {
				switch (index) {
					case 8:
						DebugLog.assertTrue(sections == null);
						// Tag 8 gives the item count; the local array shadows the field and is
						// filled from the end, e.g. 3 fills slots 2, 1, 0, before being stored in
						// the field.
						int i = readInt(data, startPos, length);
						Segment[] sections = new Segment[i];
						while (i != 0) {
							sections[--i] = new Segment();
						}

						RecordParser.this.sections = sections;
				}
				
			} else if (2 == depth && 6 == state) {
				switch (index) {
					case 8:
						DebugLog.assertTrue(tables == null);
						// Same allocation as sections; every slot gets an empty Segment so items
						// can set fields directly.
						tables = new Segment[readInt(data, startPos, length)];
						for (int i = 0; i < tables.length; i++)
							tables[i] = new Segment();
				}
				
			} else if (2 == depth && 10 == state) {
				switch (index) {
					case 8:
						DebugLog.assertTrue(chunks == null);
						chunks = new Segment[readInt(data, startPos, length)];
						for (int i = 0; i < chunks.length; i++)
							chunks[i] = new Segment();
				}
				
			} else if (2 == depth && 8 == state) {
				switch (index) {
					case 8:
						DebugLog.assertTrue(indexes == null);
						indexes = new Segment[readInt(data, startPos, length)];
						for (int i = 0; i < indexes.length; i++)
							indexes[i] = new Segment();
				}
				
			} else if (depth == 3 && state == 5) {
				switch (index) {
					case 10:
						// count was checked against the array bounds by checkSlot when this item
						// opened.
						sections[count].start = readInt(data, startPos, length);
						break;
					case 11:
						sections[count].length = readInt(data, startPos, length);
						break;
					case 12:
						DebugLog.assertTrue(sections[count].data == null);
						sections[count].data = new byte[length];
						System.arraycopy(data, startPos, sections[count].data, 0, length);
						break;
				}
			} else if (3 == depth && 7 == state) {
				switch (index) {
					case 10:
						tables[count].start = readInt(data, startPos, length);
						break;
					case 11:
						tables[count].length = readInt(data, startPos, length);
						break;
					case 12:
						// Unlike sections, a repeated tag 12 in one item replaces the earlier
						// bytes without an assertion.
						tables[count].data = new byte[length];
						System.arraycopy(data, startPos, tables[count].data, 0, length);
						break;
				}
				
			} else if (3 == depth && 11 == state) {
				switch (index) {
					case 10:
						chunks[count].start = readInt(data, startPos, length);
						break;
					case 11:
						chunks[count].length = readInt(data, startPos, length);
						break;
					case 12:
						chunks[count].data = new byte[length];
						System.arraycopy(data, startPos, chunks[count].data, 0, length);
						break;
				}
			} else if (3 == depth && 9 == state) {
				switch (index) {
					case 10:
						indexes[count].start = readInt(data, startPos, length);
						break;
					case 11:
						indexes[count].length = readInt(data, startPos, length);
						break;
					case 12:
						indexes[count].data = new byte[length];
						System.arraycopy(data, startPos, indexes[count].data, 0, length);
						break;
				}
			}
		}

		@Override
		public void onStart(int index) {
			depth++;
			// Only tag 0 may open the record; anything else aborts parsing with a syntax error.
			if (depth == 1) {
				if (index != 0)
					throw new ReadFailure(new UriSyntaxException());
				state = (byte) 1;
			} else if (depth == 2) {
				// Tags 2 and 3 open byte blocks; 7, 21, 22 and 27 open the section, table, index
				// and chunk lists; other tags leave state 1 so their contents are ignored.
				if (index == 2)
					state = (byte) 2;
				else if (index == 3)
					state = (byte) 3;
				else if (index == 7) {
					count = 0;
					state = (byte) 4;
				} else if (index == 21) {
					count = 0;
					state = (byte) 6;
				} else if (index == 27) {
					count = 0;
					state = (byte) 10;
				} else if (index == 22) {
					count = 0;
					state = (byte) 8;
				}
			} else if (depth == 3) {
				// Byte-block tags are rejected one level down; of the rest, only tag 9 opens a
				// list item.
				if (index == 2 || index == 3)
					throw new ReadFailure(new UriSyntaxException());
                if (index != 9) {
                    return;
                }
				// The item's slot must already exist, so the list's size tag must have come
				// earlier.
				if (state == 4) {
					checkSlot(sections);
					state = (byte) 5;
				} else if (state == 8) {
					checkSlot(indexes);
					state = (byte) 9;
				} else if (state == 6) {
					checkSlot(tables);
					state = (byte) 7;
				} else if (state == 10) {
					checkSlot(chunks);
					state = (byte) 11;
				} else
					DebugLog.assertTrue(false);
			}
		}

		private void checkSlot(Segment[] list) {
			// Rejects a missing list and any count outside 0 to length-1, e.g. a fourth item in a
			// list sized 3.
			if (list == null || count < 0 || count >= list.length)
				throw new ReadFailure(new UriSyntaxException());
		}
	}

	/**
	 * Raw bytes of the tag 2 block; the debug assertion in onEnd expects it to be set at most
	 * once.
	 */
	private byte[] header = null;

	/**
	 * Raw bytes of the tag 3 block, under the same at-most-once assertion.
	 */
	private byte[] payload = null;

	public RecordParser(byte[] inputData)
			throws UriSyntaxException {
		Listener listener = new Listener();
		listener.parse(inputData);
	}

	/**
	 * Reads up to 2 big-endian unsigned bytes: 0x01 0x2C gives 1*256 + 44 = 300, and zero bytes
	 * give 0.
	 */
	protected static int readInt(byte[] data, int startBytePos, int bytesToRead) {
		int result = 0;
		DebugLog.assertTrue(bytesToRead <= 2);
		int bytePos = startBytePos;
		int tempVal = 0;
		while (bytePos < startBytePos + bytesToRead) {
			// The mask makes 0xFF count as 255 rather than -1.
			tempVal = ((byte) data[bytePos]) & 0xff;
			result = (result << 8) + tempVal;
			bytePos++;
		}
		return result;
	}

	byte[] getBlob() {
		return blob;
	}

	String getVendor() {
		return vendor;
	}

	Segment[] getTables() {
		return tables;
	}

	boolean getFirstRange(IntHolder firstOffsetHolder, IntHolder secondOffsetHolder) {
		// Holders are written only when a range exists; on false they keep their previous values.
		if (firstOffset >= 65535)
			return false;
		firstOffsetHolder.value = firstOffset;
		secondOffsetHolder.value = secondOffset;
		return true;
	}

	Segment[] getSections() {
		return sections;
	}

	public short getBitDepth() {
		// Masks to the unsigned value, so a stored byte of -1 returns 255.
		return (short) (bitDepth & 0xff);
	}

	public short getColorType() {
		return (short) (colorType & 0xff);
	}

	boolean getSecondRange(IntHolder startOffsetHolder, IntHolder endOffsetHolder) {
		// Same sentinel test as getFirstRange, applied to startOffset.
		if (startOffset >= 65535)
			return false;
		startOffsetHolder.value = startOffset;
		endOffsetHolder.value = endOffset;
		return true;
	}

	/**
	 * Both width and depth stay 0 when their record-level tags (13 and 14) are absent.
	 */
	int getWidth() {
		return width;
	}

	int getDepth() {
		return depth;
	}
}
