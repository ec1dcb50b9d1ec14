/*
 * Builds and parses one message exchanged with an agent over an AgentSocket. Outgoing values are
 * encoded by ByteCodec into an in-memory buffer, and flush() hands that buffer to the socket's
 * sendMac. Incoming data is readable only after receive() checks the expected command, decrypts
 * the body and wraps it as the input stream that every read method consumes. The output buffer
 * keeps its contents across flushes until reset() is called, so callers reset before composing a
 * new message. Encoding failures surface as ServerException.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ByteCodec;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class AgentMessage 
{
	protected AgentSocket socket;
	/**
	 * Null until receive() runs, so every read method, available() and readString need a prior
	 * receive().
	 */
	protected ByteArrayInputStream input;
	/**
	 * Created once in the constructor and reused for every message; size() reports how many bytes
	 * are pending.
	 */
	protected ByteArrayOutputStream output;
	
	public AgentMessage(AgentSocket socket)
	{
		this.socket = socket;
		this.output = new ByteArrayOutputStream();
	}
	
	public void writeLong(long val) throws ServerException
	{
		byte[] b = new byte[8];
		
		try {
			ByteCodec.encodeLong(b, 0, val);
		
			output.write(b);
		} catch (Exception e){
			throw new ServerException(e);
		}
	}
	
	/**
	 * Takes a long but emits four bytes, the same width that readInt decodes back into a long.
	 */
	public void writeInt(long val) throws ServerException
	{
		byte[] b = new byte[4];
		
		try {
			ByteCodec.encodeInt(b, 0, val);
		
			output.write(b);
		} catch (Exception e){
			throw new ServerException(e);
		}
	}
	
	public void writeShort(int val) throws ServerException
	{
		byte[] b = new byte[2];
		
		try {
			ByteCodec.encodeShort(b,0, val);
		
			output.write(b);
		} catch (Exception e){
			throw new ServerException(e);
		}
	}
	
	public void writeBoolean(boolean val) throws ServerException
	{
		byte[] b = new byte[1];
		
		try {
			ByteCodec.encodeBoolean(b, 0, val);
		
			output.write(b);
		} catch (Exception e){
			throw new ServerException(e);
		}
	}
	
	public void writeString(String str) throws ServerException
	{
		try {
			// The string goes out as a four-byte count followed by its encoded bytes, so the count
			// is of bytes in the charset named by strings[2], not of characters.
			writeInt(str.getBytes(strings[2]).length);
			writeBytes(str.getBytes(strings[2]));
		} catch(UnsupportedEncodingException e){
			throw new ServerException(strings[1], e);
		}
	}
	
	public long echoInt() throws ServerException
	{
		long val = 0;
		val = readInt();
		// The value read is reported to the socket before it is returned to the caller.
		this.socket.handleMessage(val);
		
		return val;
	}
	
	public long expectInt(long val) throws ServerException
	{
		long rval = 0;
		rval = readInt();
		if (val != rval){
			throw new ServerException(strings[4] + val + strings[3] + rval + strings[5]);
		}
		
		return rval;
	}
	
	/**
	 * On a mismatch, altVal picks the error: a read equal to altVal raises altMsg, and anything
	 * else raises the generic text with both numbers. For example, val 1 and altVal 2 with a read
	 * of 2 throws altMsg.
	 */
	public long expectInt(long val, long altVal, String altMsg) throws ServerException
	{
		long rval = 0;
		rval = readInt();
		if (val != rval)
		{
			if (altVal == rval)
			{
				throw new ServerException(altMsg);
			}
			else
			{
				throw new ServerException(strings[4] + val + strings[3] + rval + strings[5] );
			}
		}
		
		return rval;
	}
	
	public long readLong() throws ServerException
	{
		try {
			byte[] b8 = new byte[8];
			// ByteArrayInputStream copies fewer than eight bytes when the message is short, and
			// the rest of b8 then stays zero before decoding.
			this.input.read(b8);
			
			return ByteCodec.decodeLong(b8, 0);
		} catch (UtilException e){
			throw new ServerException(e);
		} catch (IOException ioe){
			throw new ServerException(strings[0] );
		}
	}
	
	public long readInt() throws ServerException
	{
		try {
			byte[] b4 = new byte[4];
			this.input.read(b4);
			
			return ByteCodec.decodeInt(b4, 0);
		} catch (UtilException e){
			throw new ServerException(e);
		} catch (IOException ioe){
			throw new ServerException(strings[0]);
		}
	}
	
	public int readShort() throws ServerException
	{
		try {
			byte[] b2 = new byte[2];
			this.input.read(b2);
			
			return ByteCodec.decodeShort(b2, 0);
		} catch (UtilException e){
			throw new ServerException(e);
		} catch (IOException ioe){
			throw new ServerException(strings[0]);
		}
	}
	
	public boolean readBoolean() throws ServerException
	{
		try {
			byte[] b1 = new byte[1];
			this.input.read(b1);
			
			return ByteCodec.decodeBoolean(b1, 0);
		} catch (UtilException e){
			throw new ServerException(e);
		} catch (IOException ioe){
			throw new ServerException(strings[0]);
		}
	}
	
	public String readString() throws ServerException
	{
		long rawLen = readInt();
		// The length is checked against the bytes still unread, so a negative or oversized count
		// is rejected before any allocation; with 10 bytes left, a length of 12 throws.
		if (rawLen < 0 || rawLen > this.input.available())
		{
			throw new ServerException("Invalid string length: " + rawLen);
		}
		// The cast keeps every bit, since rawLen is at most available(), which is an int.
		int len = (int)rawLen;
		byte[] str = new byte[len];
		readFully(str);
		String result = "";
		
		try
		{
			result = new String(str, strings[6]);
		} catch (UnsupportedEncodingException e){
			throw new ServerException(strings[1],e);
		}
		
		return result;
	}
	
	public void readFully(byte[] buffer) throws ServerException
	{
		try {
			this.input.read(buffer);
		} catch (IOException ioe){
			throw new ServerException(strings[0]);
		}
	}
	
	public void writeBytes(byte[] bytes, int pos, int length)
	{
		this.output.write(bytes, pos, length);
	}
	
	public void writeBytes(byte[] bytes)
	{
		writeBytes(bytes, 0, bytes.length);
	}
	
	public void flush() throws ServerException
	{
		byte[] data = this.output.toByteArray();
		// Sends the whole buffered output; the buffer is not cleared here.
		this.socket.sendMac(data, 0, data.length);
	}
	
	public void receive() throws ServerException, CryptoException
	{
		// The socket must confirm this command value before the body is decrypted.
		this.socket.expectCommand(3790071285L);
		ByteBuffer src = this.socket.decryptMessage();
		// Only the buffer's unread region, from its position for its remaining bytes, becomes the
		// readable input.
		this.input = new ByteArrayInputStream(src.array(), src.position(), src.remaining());
	}
	
	public void reset()
	{
		this.output.reset();
	}
	
	public int available()
	{
		return this.input.available();
	}
	
	public int size()
	{
		return this.output.size();
	}
	
	private static final String[] strings;
	
	// Message texts are stored XOR-obfuscated and decoded on class load.
	static
	{
		String[] encoded = {
			"\"b@)\fsC",
			"U\001\032\027\036M+@NK\005\001\0267\005YMK\022E\0228b,lP%\002\026<8b<kL-\021\b=u\"iFKC%v<wFnM",
			"H\035:OetL",
			"E\033\030\002FZ?@THE+\035",
			"I-\031\017JW",
			"4cg<WTy<",
			"U\030:Je"
		};
		// Character j of each entry is XORed with key[j % 5], so the key repeats every five
		// characters; the seventh character (j = 6) uses key[1]. The results are interned.
		int[] key = { 46, 59, 108, 52, 2 };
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
