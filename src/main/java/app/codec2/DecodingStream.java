/*
 * Decodes bytes stored across consecutive visual blocks of a SeekableSource into a plain byte
 * stream. readBlock pulls raw bytes from a tracked block number and offset and feeds them to a
 * StreamParser, which pushes decoded payload back through onPayload into the caller's array. size
 * does a trial read to learn the block number the parser looks up, then rewinds.
 */
package app.codec2;

import app.codec.StreamListener;
import app.codec.StreamParser;
import util.debug.DebugLog;
import java.io.IOException;
import app.errors.ParseException2;

public class DecodingStream implements EntryReader.ByteSource, StreamListener
{
	/**
	 * Set once the parser refuses more input; readBlock then returns 0 until reset.
	 */
	private boolean finished;
    private SeekableSource source;
	/**
	 * Current block number; remaining holds the byte offset already consumed within it.
	 */
	private int start;
	private int remaining;
	private StreamParser decoder = new StreamParser();
	private int bufferPos;
	private int bufferLength;
	private byte [] buffer;
	/**
	 * Recorded by lookupBlock, or 0 if payload arrives first; reset does not clear it, so size
	 * keeps the value found by its trial read.
	 */
	int blockIndex = -1;

	public DecodingStream(SeekableSource source,
	                      int blockIndex, int offsetInBlock)
	{
		this.source = source;
		decoder.setListener(this);
		reset(blockIndex, offsetInBlock);
	}

	void reset(int blockNumber, int blockOffset)
	{
		start = blockNumber;
		remaining = blockOffset;
		finished = false;
		decoder.reset();
	}

	@Override
	public void onBegin(int blockNumber)
	{
		DebugLog.check(false);
	}

	@Override
	public void onData(int blockNumber, byte [] data,
	                   int offsetInBlock, int length)
	{
		DebugLog.check(false);
	}

	@Override
	public void onPayload(byte [] data, int offset, int length)
	{
		DebugLog.check(buffer != null);
		DebugLog.check(bufferPos + length <= bufferLength);
		if (blockIndex < 0)
			blockIndex = 0;

		System.arraycopy(data, offset, buffer, bufferPos, length);
		bufferPos += length;
	}

	@Override
	public void onEnd(int blockNumber)
	{
		DebugLog.check(false);
	}

	@Override
	public StreamParser.Block lookupBlock(int visualBlockNumber)
	{
		DebugLog.check(blockIndex < 0 || visualBlockNumber == blockIndex);
		blockIndex = visualBlockNumber;
		return null;
	}
	
	@Override
	public void close() throws IOException
	{
		source = null;
		decoder.setListener(null);
		decoder = null;
	}

	@Override
	public int size() throws IOException, ResourceException,
		BlockMissingException, ParseException2
	{
		if (blockIndex < 0) {
			int savedBlock = this.start;
			int savedOffset = this.remaining;
			byte [] data = new byte [4];
			// One byte is enough to make the parser look up its block; the saved position is
			// restored afterwards.
			readBlock(data, 1);
			reset(savedBlock, savedOffset);
		}

		return blockIndex;
	}

	@Override
	public int readBlock(byte [] output, int length)
	    throws IOException, 
	    BlockMissingException, ResourceException, ParseException2
	{
		if (finished)
			return 0;

		buffer = output;
		bufferLength = length;
		bufferPos = 0;
		byte [] temp = new byte [1024];

		while (true)
		{
			if (!source.hasBlock(start))
			{
				if (!source.isOpen())
					source.seek(start);

				if (!source.hasBlock(start))
					throw new BlockMissingException();

				// Once the block is loaded, bytes already gathered are returned; the next call
				// resumes at this block.
				if (bufferPos > 0)
					return bufferPos;
			}

			DebugLog.check(source.getBlockSize(start) >= remaining);
			// Block used up, go on with the next one
			if (source.getBlockSize(start) == remaining)
			{
				++start;
				remaining = 0;
				continue;
			}

			int got = source.readBlock(start, remaining, temp);

			if (got < 0)
				throw new ParseException2();

			// Raw input is capped at the free output space: 1024 bytes read with 10 free feeds 10
			// and advances the offset by 10.
			int roomLeft = bufferLength - bufferPos;
			if (roomLeft < got)
				got = roomLeft;

			if (!decoder.feedBytes(temp, got))
			{
				finished = true; 
				return bufferPos;
			}

			remaining += got;

			if (bufferPos == bufferLength)
				return bufferPos;
		}
	}
}
