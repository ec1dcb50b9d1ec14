/*
 * Collects outgoing bytes into a fixed-size array and sends them in chunks of at most bufferSize
 * bytes. write() fills the array and calls flush() whenever it becomes full. flush() sends the
 * filled part either through an AgentMessage, which resets, copies and sends it with sendMac, or
 * straight to AgentSocket.writeBuffer. A ByteBuffer wraps the same array, so puts land in buffer,
 * and a final partial chunk stays there until flush() is called.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ByteCodec;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class BufferedSocketWriter 
{
	private static Logger logger = Logger.getLogger(BufferedSocketWriter.class.getName());
	
	private boolean viaStream;
	private int bufferSize;
	private byte[] buffer;
	private ByteBuffer byteBuffer;
	/**
	 * Count of bytes filled so far, kept equal to byteBuffer's position between calls.
	 */
	private int position;
	
	private int pingCount;
	private AgentSocket socket;
	private AgentMessage stream;

	public BufferedSocketWriter(AgentSocket socket, int bufferSize, boolean viaStream, AgentMessage stream)
	{
		this.socket = socket;
		this.viaStream = viaStream;
		this.bufferSize = bufferSize;
		this.stream = stream;
		this.buffer = new byte[bufferSize];
		this.byteBuffer = ByteBuffer.wrap(this.buffer);
		this.position = 0;
		this.pingCount = 0;
	}
	
	public void flush()
		throws ServerException
	{
		if (logger.isDebugEnabled())
			logger.debug(strings[1]);
		int limit = this.byteBuffer.limit();
		// Setting the limit to position and rewinding exposes exactly the filled bytes to
		// writeBuffer; the saved limit is restored afterwards.
		this.byteBuffer.limit(this.position);
		this.byteBuffer.rewind();
		if (this.viaStream)
		{
			if (logger.isDebugEnabled())
				logger.debug(strings[0]);
			this.stream.reset();
			this.stream.writeBytes(this.buffer, 0, this.position);
			this.stream.flush();
			if (AgentSocket.debugMode)
				this.socket.writeBuffer(this.byteBuffer);
		}
		else
		{
			this.socket.writeBuffer(this.byteBuffer);
		}
		// Rewinding sets the ByteBuffer's position back to zero to match position = 0, so the next
		// put starts at the array's beginning.
		this.byteBuffer.rewind();
		this.position = 0;
		this.byteBuffer.limit(limit);
		// The counter runs only when the socket supports version 65540, and it wraps from 20 back
		// to 0.
		if (this.socket.supportsVersion(65540L))
		{
			this.pingCount += 1;
			if (this.pingCount == 20)
			{
				this.pingCount = 0;
			}
		}
	}
	
	public void write(byte[] buffer, int startOffset, int endOffset)
		throws ServerException
	{
		boolean done = false;
		int offset = startOffset;
		// endOffset acts as an exclusive end index, so the bytes written run from offset to
		// endOffset - 1.
		int length = endOffset;
		// With bufferSize 8, position 5 and write(b, 0, 10), the loop puts 3 bytes, fills the
		// array and flushes; the remaining 7 bytes then fit, and position ends at 7. With
		// debugMode set, the loop stops after one flush.
		while (this.position + length - offset > this.bufferSize && !done)
		{
			this.byteBuffer.put(buffer, offset, this.bufferSize - this.position);
			offset += this.bufferSize - this.position;
			this.position += this.bufferSize - this.position;
			flush();
			if (AgentSocket.debugMode)
				done = true;
		}
		this.byteBuffer.put(buffer, offset, length - offset);
		this.position += length - offset;
		offset += length - offset;
		// A write that exactly fills the array sends it at once instead of waiting for the next
		// call.
		if (this.position == this.bufferSize)
			flush();
	}
	
	public void write(byte[] buffer)
		throws ServerException
	{
		write(buffer, 0, buffer.length);
	}
	
	public void writeShort(int val)
		throws ServerException
	{
		byte[] b2 = new byte[2];
		try {
			ByteCodec.encodeShort(b2, 0, val);
		} catch (UtilException e) {
			throw new ServerException(e);
		}
		write(b2);
	}

	public void writeInt(long val)
		throws ServerException
	{
		byte[] b4 = new byte[4];
		try {
			ByteCodec.encodeInt(b4, 0, val);
		} catch (UtilException e) {
			throw new ServerException(e);
		}
		write(b4);
	}
	
	public void writeLong(long val)
		throws ServerException
	{
		byte[] b8 = new byte[8];
		try {
			ByteCodec.encodeLong(b8, 0, val);
		} catch (UtilException e) {
			throw new ServerException(e);
		}
		write(b8);
	}
	
	private static final String[] strings;
	
	// Message texts are stored XOR-obfuscated and decoded on class load.
	static
	{
		String[] encoded = {
			"",
			""
		};
		int[] key = { 7, 5, 87, 110, 93 };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
				chars[j] = (char) (chars[j] ^ key[j % key.length]);
			strings[i] = new String(chars).intern();
		}
	}
}
