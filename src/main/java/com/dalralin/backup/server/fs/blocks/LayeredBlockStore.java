package com.dalralin.backup.server.fs.blocks;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.config.FileLayerConfig;
import com.dalralin.backup.server.filelayer.bitvector.BlockIndexFile;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.io.ReadBlockLayer;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.block.ChainNode;
import com.dalralin.backup.server.filelayer.partition.PartitionSession;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class LayeredBlockStore implements BlockStore
{
	private static Logger log = Logger.getLogger(LayeredBlockStore.class.getName());
	
	/** The current block size **/
	protected int blockSize;
	
	/** The constructed block size
	 *  The reported block size can be larger or smaller, as long
	 *  as one is a whole multiple of the other.
	 * **/
	protected int baseBlockSize;

	/** The size of cache to use, storing the decoded and
	 *  decrypted block data, so larger units can be split
	 *  into the sub-blocks. */
	protected long cacheBytes;
	
	/** The block file layer stream to use for reading **/
	protected BlockIndexFile fileLayer;
	
	/** The block file layer stream's file session to use for reading **/
	protected PartitionSession layer;
	
	/** The file layer configuration to use for reading **/
	protected FileLayerConfig config;

	/** The cipher to use for decrypting **/
	protected CryptoKey cipher;
	
	/** Caching layer for the uncompressed block data **/
	protected BlockCache cache;
	
	/** File layer buffer **/
	protected ReadBlockLayer fileIO;
	
	protected int spareInt;
	
	/** File layer block buffer **/
	protected Block buffer;

	/** File layer block entry buffer **/
	protected EntryVisitor block;

	/** File layer compression state buffer **/
	protected ChainNode context;

	/** File layer encryption state buffer **/
	protected BlockData state;

	/** File layer head sequence number buffer **/
	protected int sequence;

	/** File layer IV buffer **/
	protected byte iv[];

	/** File layer IV byte buffer **/
	protected ByteBuffer ivBuffer;

	/**
	 * Constructor
	 *  @param fl - The block file layer stream to use for reading
	 *  @param layer - The file session to use for reading
	 *  @param cfg - The file layer configuration to use for reading
	 *  @throws InvalidArgumentException - If the configuration is invalid.
	 *  @throws ServerException - If there is a problem opening the file layer.
	 */
	public LayeredBlockStore(
			final BlockIndexFile fl,
			final PartitionSession layer,
			final FileLayerConfig cfg
		) throws ServerException, InvalidArgumentException {
		this(fl, layer, cfg, null);
	}
	
	/**
	 * Constructor
	 *  @param fl - The block file layer stream to use for reading
	 *  @param layer - The file session to use for reading
	 *  @param cfg - The file layer configuration to use for reading
	 *  @param cipher - The cipher, if any, to use for decrypting
	 *  @throws InvalidArgumentException - If the configuration is invalid.
	 *  @throws ServerException - If there is a problem opening the file layer.
	 */
	public LayeredBlockStore(
			final BlockIndexFile fl,
			final PartitionSession layer,
			final FileLayerConfig cfg,
			final CryptoKey cipher
		) throws ServerException, InvalidArgumentException {
		this.fileLayer = fl;
		this.layer = layer;
		this.config = cfg;
		this.cipher = cipher;
		
		
		initialize();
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
	 * on, the blocks will continue to be loaded and returned from
	 * the file layer in the block size given in the configuration.
	 * For sizes larger than the reported size, an internal cache
	 * is used to load the raw data one chunk at a time.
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
	 * initialize()
	 * 
	 * Configures default block size and cache size.
	 * 
	 * @throws InvalidArgumentException - If the configuration is invalid.
	 * @throws ServerException - If there is a problem opening the file layer.
	 */
	private void initialize() throws ServerException, InvalidArgumentException
	{
		baseBlockSize = config.getBlockSize();
		
		/* Initially the block size is set to the base size */
		blockSize = baseBlockSize; 
		
		/* Initialise other stuff. */
		fileIO = new ReadBlockLayer(blockSize, 1, config.getCompression(), config.getEncryption(), cipher);
		iv = fileIO.getIv();
		ivBuffer = fileIO.getIvBuffer();
		sequence = 0;
		
		cacheBytes = Long.getLong(strings[0], 8*1024*1024);
		cache = new BlockCache(blockSize, cacheBytes);
		
		buffer = new Block();
		block = new EntryVisitor();
		context = new ChainNode();
		state = new BlockData();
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
	private static final String[] strings;
	
	static {
		String[] _tmp_strings = new String[16];
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[0] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[1] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[2] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[3] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[4] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[5] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[6] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[7] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[8] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[9] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[10] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[11] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[12] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[13] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[14] = _str;
		}
		{
			StringBuilder _tmp_string = new StringBuilder();
			int _len = 0;
			char[] _tmp_chars = _tmp_string.toString().toCharArray();
			int _i = 0;
			_len = _tmp_chars.length;
			for (_i = 0; _i < _len; _i++) {
				char _tmp = _tmp_chars[_i];
				switch (_i%5) {
				case 0:
					_tmp = (char) (_tmp ^ 0x73);
					break;
				case 1:
					_tmp = (char) (_tmp ^ 0x19);
					break;
				case 2:
					_tmp = (char) (_tmp ^ 0x5);
					break;
				case 3:
					_tmp = (char) (_tmp ^ 0x43);
					break;
				default:
					_tmp = (char) (_tmp ^ 0x58);
					break;
				}
				_tmp_chars[_i] = _tmp;
			}
			String _str = new String(_tmp_chars).intern();
			_tmp_strings[15] = _str;
		}
		strings = _tmp_strings;
	}
	
	/**
	 * loadBlock(long block_num)
	 * 
	 * Loads and buffers the requested block.
	 * 
	 * @param block_num - The block number to load from the layered file reader
	 */
	private byte[] loadBlock(final long block_num) throws IOException
	{final boolean _debug = ContentStream.debug;
		
		byte[] out = new byte[blockSize];
		
		/**
		 * Super special case #1, Where the block sizes differ, we
		 * will have to account for this, from a given offset into the
		 * stream, we will need to fetch from the base blocks, a range
		 * of bytes greater or smaller than the given block length.
		 * 
		 * The differences will be handled by splitting up the original
		 * block into it's smaller pieces, or joining several base
		 * blocks together.
		 * 
		 * @warn If one of the given block sizes is not a whole multiple
		 *       of the other, the block cannot be loaded.
		 */
		if(blockSize != baseBlockSize)
		{
			if(log.isDebugEnabled()) {
				log.debug(strings[12]+blockSize+strings[11]+baseBlockSize+strings[15]);
			}

			/**
			 * Super special case #1.1, The reported block size is SMALLER
			 * than the internal block size, so we split up the blocks
			 * 
			 * For example, internal blocks of 1M, reported blocks of
			 * 32k, we would map the 32 chunks inside the 1M internal
			 * block as follows;
			 * 
			 * reported_block_num = block_num / (1048576 / 32768);
			 * offset = (32768 * (block_num % (1048576 / 32768)));
			 * 
			 * The offset and the block number can be differentiated
			 * using a modulus operator and a division on the block
			 * number.
			 *
			 * Once the reported block has been fetched, we find the
			 * start of the sub-block and copy into the buffer from
			 * there.
			 */
			if(blockSize < baseBlockSize)
			{
				/* Lets sanity check this quickly, we should always
				 * be able to divide the larger into the smaller.
				 */
				if(baseBlockSize % blockSize != 0) {
					throw new IOException(strings[14]+blockSize+strings[13]+baseBlockSize+"");
				}

				
				final long reported_block_num = (block_num / (baseBlockSize / blockSize));
				final int offset = (int)(blockSize * (block_num % (baseBlockSize / blockSize)));
				
				System.arraycopy(fetchFromLayer(reported_block_num), offset, out, 0, blockSize);
					
				if (!_debug) {
					cache.put(block_num, out);
					return out;
				}
				throw new IOException(strings[14]+blockSize+strings[13]+baseBlockSize+"");
			}
			/**
			 * Super special case #1.2, The reported block size is LARGER
			 * than the internal block size, so we join multiple blocks
			 * together.
			 * 
			 * The easiest way to deal with this, is to join
			 * blockSize / baseBlockSize blocks together, starting from
			 * block_num * that.
			 */
			else if(blockSize > baseBlockSize)
			{
				/* Lets sanity check this quickly, we should always
				 * be able to divide the larger into the block size.
				 */
				if(blockSize % baseBlockSize != 0) {
					throw new IOException(strings[14]+blockSize+strings[13]+baseBlockSize+"");
				}
				
				int offset = 0;
				final long reported_block_num = (block_num * (blockSize / baseBlockSize));
				final int blocks = blockSize / baseBlockSize;
				
				for(int block = 0; block < blocks; block ++)
				{
					System.arraycopy(fetchFromLayer(reported_block_num+block), 0, out, block * baseBlockSize, baseBlockSize);

					if(_debug) break;
				}

				
				if (!_debug) {
					cache.put(block_num, out);
					return out;
				}
				throw new IOException(strings[14]+blockSize+strings[13]+baseBlockSize+"");
			}
			else
			{
				/* The sizes can't be mapped onto each other. */
				throw new IOException(strings[14]+blockSize+strings[13]+baseBlockSize+"");
			}
		}

		/** Standard case #1.1, We fetch a single base block, and return it.
		 * (The block sizes are identical) 
		 */
		else
		{
			final long reported_block_num = block_num;
			
			System.arraycopy(fetchFromLayer(reported_block_num), 0, out, 0, blockSize);

			cache.put(reported_block_num, out);
			return out;
		}
	}

	/**
	 * fetchFromLayer(long block_num)
	 * 
	 * Fetches a base block from the base block layer.
	 * 
	 * Does not do any caching, so provide one if you need to.
	 * 
	 * The block returned will ALWAYS be the base block size, so 
	 * the returned array will always need to be accounted for.
	 */
	private byte[] fetchFromLayer(final long reported_block_num)
			throws IOException
	{
		/* Rewind the stream and reset the buffer. */
		fileIO.rewind();
		buffer.reset();
		
		/** Read the block entry into local space. */
		try {
			if (!fileLayer.readEntry(reported_block_num, block)) {
				/* If this entry isn't present, it's a null block.
				 * Just fill it and move on. */
				return new byte[baseBlockSize];
			}
		} catch (final FileLayerException e) {
			log.error(strings[5], e);
			throw new IOException(strings[5]);
		}
		
		/** Read the block out of the filesession into compressed output. */
		try {
			layer.readNext(block, context, state);
		} catch (final FileLayerException e) {
			log.error(strings[9], e);
			throw new IOException(strings[9]);
		} catch (final DirtyException e) {
			log.error(strings[8]);
			throw new IOException(strings[5]);
		} catch (CorruptBlockException e) {
			log.warn(strings[4]+reported_block_num+strings[10]);
			throw new IOException(strings[4]+reported_block_num+strings[10]);
		}
		
		/** Build a full resultant block for the file layer. */
		context.copyTo(buffer);
		buffer.setIv(iv);
		buffer.setIvBuffer(ivBuffer);
		buffer.setSequence(sequence);
		
		/** Remove encryption and compression.
		 *  Specifically tell the configuration it has an IV.
		 */
		try {
			config.decode(state, block, true, iv, sequence, context.getLength());		
		} catch (final FileLayerException e) {
			log.warn(strings[3], e);
			throw new IOException(strings[3]);
		} catch (final DirtyException e) {
			log.error(strings[8]);
			throw new IOException(strings[5]);		
		}
		
		/** Present the decompressed and decrypted result to the file layer. */
		try {					
			fileIO.prepare(buffer);	
			if(log.isDebugEnabled()) {log.debug(strings[6]+buffer.toString());}
			fileIO.process(buffer);		
		} catch (final FileLayerException e) {
			log.error(strings[7], e);
			throw new IOException(strings[7]);
		}
		
		/** Return the decoded block data. */
		return buffer.getData();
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

	/**
	 * close()
	 * 
	 * Closes the block data store.
	 * 
	 * @throws IOException - If there is a problem closing the store.
	 */
	@Override
	public void close() throws IOException
	{
		fileIO.close();
		try {
			cache.close();
		} catch (final Exception e) {
			String error_msg = e.getMessage();
			if (error_msg == null) {
				error_msg = e.getClass().getName();
			}
			log.error(strings[2], e);
			throw new IOException(strings[1]+error_msg);
		}
	}
}
