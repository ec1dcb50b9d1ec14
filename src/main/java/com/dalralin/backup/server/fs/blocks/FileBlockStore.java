package com.dalralin.backup.server.fs.blocks;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileBlockStore implements BlockStore
{	
	/** The base block size **/
	protected int blockSize;
	
	/** Caching layer for the uncompressed block data **/
	protected BlockCache cache;
	
	/** The file to read the blocks from **/
	protected RandomAccessFile file;
	
	/** Oft-ignored offset value, reported blocks might not start
	 *  at the base of the file... **/
	protected long offset;

	/** The size of a cache to create (by default) **/
	private static final int CACHE_SIZE = 1024 * 1024;

	/** Constructor
	 * 
	 * @param file - The file object to read from
	 * @param size - The block size to use
	 */
	public FileBlockStore(final RandomAccessFile file, final int size)
	{this(file, size, 0);}
	

	/** Constructor
	 * 
	 * @param file - The file object to read from
	 * @param size - The block size to use
	 * @param offset - The position in the file where the blocks start
	 */
	public FileBlockStore(final RandomAccessFile file, final int size, final long offset)
	{
		this.file = file;
		this.blockSize = size;
		this.offset = offset;
		
		this.cache = new BlockCache(size, CACHE_SIZE);
	}
	
	/**
	 * getBlockSize()
	 * 
	 * @return - The reported block size inside the file
	 */
	@Override
	public int getBlockSize()
	{
		return blockSize;
	}
	
	/**
	 * setBlockSize(int size)
	 * 
	 * Sets the block size that this backing store should report
	 * on; the cache is resized to match.
	 * 
	 * @param size - The length of blocks to report to the block decoder
	 */
	@Override
	public synchronized void setBlockSize(final int size)
	{
		cache.setBlockSize(size);
		blockSize = size;
	}
	
	/**
	 * readCached(long block_num)
	 * 
	 * Checks the internal cache to see if the given block is found in it.
	 * 
	 * @param block_num - The block number to get from the cache
	 */
	private byte[] readCached(final long block_num)
	{
		return (byte[])cache.get(block_num);
	}
	

	/**
	 * loadBlock(long block_num)
	 * 
	 * Loads and buffers the requested block from the file.
	 * 
	 * @param block_num - The block number to load from the file
	 */
	private byte[] loadBlock(final long block_num)
			throws IOException
	{
		final byte[] out = new byte[blockSize];
		
		file.seek((block_num * blockSize) + offset);
		file.readFully(out);
		cache.put(block_num, out);

		return out;
	}

	/**
	 * readBlock(long block_num)
	 * 
	 * Returns bytes from the underlying block store, correcting for
	 * slack space, headers and any other inconsistencies with the 
	 * block size inside the store.
	 * 
	 * @param block_num - The block number to be read.
	 * @throws IOException - If there is a problem fetching the data requested.
	 */
	@Override
	public synchronized byte[] readBlock(final long block_num)
			throws IOException
	{
		byte[] result = readCached(block_num);
		
		if(result != null) {
			return result;
		} else {
			return loadBlock(block_num);
		}
	}

	private static final String closeErrorMessage;

	static {
		StringBuilder _tmp_string = new StringBuilder();

		char[] _tmp_chars = _tmp_string.toString().toCharArray();
		for (int _i = 0, _len = _tmp_chars.length; _i < _len; _i++) {
			char _tmp = _tmp_chars[_i];
			switch (_i%5) {
			case 0:
				_tmp = (char) (_tmp ^ 0x3a);
				break;
			case 1:
				_tmp = (char) (_tmp ^ 0x2b);
				break;
			case 2:
				_tmp = (char) (_tmp ^ 0x32);
				break;
			case 3:
				_tmp = (char) (_tmp ^ 0x5f);
				break;
			default:
				_tmp = (char) (_tmp ^ 0xa);
				break;
			}
			_tmp_chars[_i] = _tmp;
		}

		closeErrorMessage = new String(_tmp_chars).intern();
	}	

	/**
	 * close()
	 * 
	 * Closes the block data store.
	 * 
	 * @throws IOException - If there is a problem closing the store.
	 */
	@Override
	public void close() throws IOException {
		file.close();
		try {
			cache.close();
		} catch (final Exception e) {
			throw new IOException(closeErrorMessage);
		}
	}	
}
