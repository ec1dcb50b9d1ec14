/*
 * Holds one browse session over a single incremental of a partition, identified by host, set,
 * partition and incremental, plus an optional encryption password. open() acquires the partition
 * file layer, a reader, a journal writer and a snapshot handle. It then layers them into a
 * LayeredBlockStore, with a derived key when the set is encrypted, and opens the partition's file
 * system on that store. The lookup helpers all go through that file system and throw
 * IllegalStateException until open() has set it. close() releases the same resources one by one,
 * logging each failure instead of stopping.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.filelayer.bitvector.BlockIndexFile;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.partition.PartitionSession;
import com.dalralin.backup.server.filelayer.encryption.EncryptionKeyWriter;
import com.dalralin.backup.server.filelayer.journal.JournalWriter;
import com.dalralin.backup.server.fs.blocks.ContentStream;
import com.dalralin.backup.server.fs.blocks.LayeredBlockStore;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FsSession
{
	protected static Logger	logger	= Logger.getLogger( FsSession.class.getName() );
	private Host			host;
	private Set				set;
	private Partition		partition;
	private Incremental		incremental;
	protected String		encryptionPassword;
	
	protected PartitionSession				blockStoreReader;
	protected JournalWriter					blockDevice;
	protected BlockIndexFile				snapshot;
	protected FileSystem					fileSystem;
	protected LayeredBlockStore				fsHandle;
	protected CryptoKey						cipherKey;
	protected PartitionFileLayer			volume;
	
	public FsSession(Host host, Set set, Partition partition, Incremental incremental)
	{
		this( host, set, partition, incremental, null );
	}
	
	
	/**
	 * The password is needed only when the set uses encryption; the four-argument form leaves it
	 * null.
	 */
	public FsSession(Host host, Set set, Partition partition, Incremental incremental, String encryptionPassword)
	{
		this.host = host;
		this.set = set;
		this.partition = partition;
		this.incremental = incremental;
		this.encryptionPassword = encryptionPassword;
	}
	
	public String getEncryptionPassword()
	{
		return encryptionPassword;
	}
	
	public void setEncryptionPassword(String password)
	{
		this.encryptionPassword = password;
	}
	
	public Host getHost()
	{
		return host;
	}
	
	public void setHost(Host host)
	{
		this.host = host;
	}
	
	public Set getSet()
	{
		return set;
	}
	
	public void setSet(Set set)
	{
		this.set = set;
	}
	
	public Partition getPartition()
	{
		return partition;
	}
	
	public void setPartition(Partition partition)
	{
		this.partition = partition;
	}
	
	public Incremental getIncremental()
	{
		return incremental;
	}
	
	public void setIncremental(Incremental incremental)
	{
		this.incremental = incremental;
	}
	
	public void open() throws ServerException
	{
		// Each resource is stored in its field as soon as it is obtained. If a later step throws,
		// close() can still release what was already acquired.
		volume = FileLayerFactory.getInstance().getFileLayer( host, set, partition, true );
		blockStoreReader = new PartitionSession( volume );
		blockDevice = new JournalWriter( volume );
		snapshot = volume.getHandle().open( incremental );
		if ( set.isUsingEncryption() )
		{
			try
			{
				// With a null password the toCharArray call throws inside this try, so it surfaces
				// as a ServerException like a failed key derivation.
				cipherKey = EncryptionKeyWriter.deriveKey( set, encryptionPassword.toCharArray() );
				fsHandle = new LayeredBlockStore( snapshot, blockStoreReader, blockDevice, cipherKey );
			}
			catch ( Exception e )
			{
				throw new ServerException( strings[1] + ( e.getMessage() != null ? e.getMessage() : "" ), e );
			}
		}
		else
		{
			try
			{
				fsHandle = new LayeredBlockStore( snapshot, blockStoreReader, blockDevice );
			}
			catch ( InvalidArgumentException e1 )
			{
				throw new ServerException( e1 );
			}
		}
		try
		{
			// The partition supplies the file system object, which is opened on the layered store;
			// any failure is reported with the incremental, set and device path in the message.
			fileSystem = partition.getFileSystem();
			fileSystem.openEntry( fsHandle );
		}
		catch ( Exception e )
		{
			throw new ServerException( strings[3] + incremental.getIncrementalID() + strings[4] + set.getSetID() + strings[2] + partition.getDevicePath() + strings[0], e );
		}
	}
	
	public void close()
	{
		// Only fsHandle is cleared after closing.
		if ( fsHandle != null )
		{
			try
			{
				fsHandle.close();
			}
			catch ( IOException e )
			{
				logger.error( strings[12], e );
			}
			fsHandle = null;
		}
		if ( blockStoreReader != null )
		{
			try
			{
				blockStoreReader.close();
			}
			catch ( Throwable t )
			{
				logger.error( strings[10], t );
			}
		}
		if ( blockDevice != null )
		{
			try
			{
				blockDevice.close();
			}
			catch ( Throwable t )
			{
				logger.error( strings[9], t );
			}
		}
		// The snapshot is released through the volume handle, so this must run before the volume
		// itself is given back to the factory.
		if ( snapshot != null && volume != null )
		{
			try
			{
				volume.getHandle().release( snapshot );
			}
			catch ( Throwable t )
			{
				logger.error( strings[13], t );
			}
		}
		if ( volume != null )
		{
			try
			{
				FileLayerFactory.getInstance().releaseFileLayer( volume );
			}
			catch ( Throwable t )
			{
				logger.error( strings[11], t );
			}
		}
	}

	public FileHandle lookupFileHandle(String filePath) throws ServerException 
	{
		FsInode inode;
        FileStat FileStat;
        RecordTree fsr;
        if(filePath == null)
        {
            throw new ServerException(strings[17]);
        }
        try 
        {
            // getNodeByPath throws FsException for a missing path, which the catch below turns
            // into a ServerException carrying the same message.
            inode = this.fileSystem.getNodeByPath(filePath);
            FileStat = this.fileSystem.toNodeId(inode);
            int type = FsEntryType.typeOf(FileStat);
            // 32768 is the regular-file type
            if(type != 32768)
            {
                throw new ServerException(strings[15] + filePath + strings[18]);
            }
            // Only regular files reach this point, and their stored object is read as a
            // RecordTree.
            fsr = (RecordTree) this.fileSystem.getNodeObject(FileStat);
            return new FileHandle(FileStat, fsr);
        } catch (FsException ex)
        {
            throw new ServerException(ex.getMessage(), ex);
        } catch (IOException ex)
        {
            throw new ServerException(strings[16] + ex.getMessage(), ex);
        }
    }
	
	/**
	 * An inner class that pairs a file's FileStat with its RecordTree. The type and size come from
	 * the stat, and the content stream comes from the record.
	 */
	public class FileHandle
	{
		FileStat nodeId;
		RecordTree node;
		
		
		public FileHandle(FileStat nodeId ,RecordTree node)
		{
			this.nodeId = nodeId;
			this.node = node;
		}
		
		public int getType()
		{
			return FsEntryType.typeOf(nodeId);
		}
		public long getSize()
		{
			return nodeId.getSize();
		}
		public ContentStream getVolume()
		{
			return node.getContentStream();
		}
	}

	/**
	 * klass.cast throws ClassCastException when the stored object is of another kind; that
	 * exception is not wrapped. Only I/O errors become ServerException.
	 */
	protected FileEntry getNodeAs(FileStat nodeId, Class klass) throws ServerException
	{
		if ( fileSystem == null )
		{
			throw new IllegalStateException( strings[5] );
		}
		
		try
		{
			return (FileEntry) klass.cast( fileSystem.getNodeObject( nodeId ) );
		}
		catch ( IOException e )
		{
			throw new ServerException( strings[6] + klass.getSimpleName(), e );
		}
	}
	
	/**
	 * Each FsInode overload converts the inode to a FileStat first and then delegates to the
	 * FileStat overload.
	 */
	public RegularFile getRegularFile(FsInode node) throws ServerException
	{
		return getRegularFile( toFileStat( node ) );
	}
	
	public RegularFile getRegularFile(FileStat nodeId) throws ServerException
	{
		return (RegularFile) getNodeAs( nodeId, RegularFile.class );
	}
	
	public DirectoryListing getDirectory(FsInode node) throws ServerException
	{
		return getDirectory( toFileStat( node ) );
	}
	
	public DirectoryListing getDirectory(FileStat nodeId) throws ServerException
	{
		return (DirectoryListing) getNodeAs( nodeId, DirectoryListing.class );
	}
	
	public RecordTree getRecordTree(FsInode node) throws ServerException
	{
		return getRecordTree( toFileStat( node ) );
	}
	
	public RecordTree getRecordTree(FileStat nodeId) throws ServerException
	{
		return (RecordTree) getNodeAs( nodeId, RecordTree.class );
	}
	
	public FsNamedRecord getNamedRecord(FsInode node) throws ServerException
	{
		return getNamedRecord( toFileStat( node ) );
	}
	
	public FsNamedRecord getNamedRecord(FileStat nodeId) throws ServerException
	{
		return (FsNamedRecord) getNodeAs( nodeId, FsNamedRecord.class );
	}
	
	public ContentStream getContentStream(FileStat nodeId) throws ServerException
	{
		return getRecordTree( nodeId ).getContentStream();
	}
	
	/**
	 * This resolves the path with this class's own getNodeByPath, so a missing name reaches
	 * getRecordTree as a null inode.
	 */
	public ContentStream getContentStream(String path) throws ServerException
	{
		FsInode inode = getNodeByPath( path );
		return getRecordTree( inode ).getContentStream();
	}
	
	public FsInode getRootNode()
	{
		if ( fileSystem == null )
		{
			throw new IllegalStateException( strings[5] );
		}
		return fileSystem.getRoot();
	}
	
	public FileStat toFileStat(FsInode node) throws ServerException
	{
		if ( fileSystem == null )
		{
			throw new IllegalStateException( strings[5] );
		}
		try
		{
			return fileSystem.toNodeId( node );
		}
		catch ( IOException e )
		{
			throw new ServerException( strings[14], e );
		}
	}
	
	public FsInode getNodeByPath(String path) throws ServerException
	{
		if ( fileSystem == null )
		{
			throw new IllegalStateException( strings[5] );
		}
		// The path is split, and pieces matching the pattern in the table are skipped before the
		// remaining list is handed to resolvePath.
		String[] parts = path.split( "" );
		
		List path_parts = new ArrayList();
		for ( String p : parts )
		{
			if ( p.matches( strings[8]) )
				continue;
			path_parts.add( p );
		}
		
		// Every remaining component is logged at warn level.
		for ( String p : (List<String>) path_parts )
		{
			logger.warn( strings[7] + p );
			
		}
		
		try
		{
			// Unlike BaseFileSystem.getNodeByPath, this returns null rather than throwing when a
			// name is missing.
			return fileSystem.resolvePath( (List) path_parts );
		}
		catch ( FsException e )
		{
			throw new ServerException( e );
		}
		catch ( IOException e )
		{
			throw new ServerException( e );
		}
	}
	
	public Boolean isRootNode(FsInode node)
	{
		if ( fileSystem == null )
			throw new IllegalStateException( strings[5] );
		// Equality is decided by the inode's equals against the file system's root.
		return fileSystem.getRoot().equals( node );
	}
	
	public void setDirectoryOptions(DirectoryListing dir)
	{
		if ( fileSystem == null )
		{
			throw new IllegalStateException( strings[5] );
		}
		// The directory's entry map is passed as the option map; BaseFileSystem ignores it unless
		// a subclass overrides setOptions.
		fileSystem.setOptions( dir.getEntries() );
		
	}
	
	
	private static final String[]	strings;
	static
	{
		// Filled in the same order as BaseFileSystem's table. The loop stops after writing index
		// 18 when state reaches 17, so all 19 slots hold a string.
		String[] decoded = new String[19];
		int index = 0;
		String encoded = "";
		int state = -1;
		while ( true )
		{
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			// each character is XORed with a five-value repeating key
			if ( length > 0 ) do
			{
				int key;
				switch ( position % 5 )
				{
					case 0:
						key = 31;
						break;
					
					case 1:
						key = 107;
						break;
					
					case 2:
						key = 82;
						break;
					
					case 3:
						key = 1;
						break;
					
					default:
						key = 122;
						break;
				}
				chars[position] = (char) ( chars[position] ^ key );
				position++;
			}
			while ( position < length );
			decoded[index] = new String( chars ).intern();
			if ( state == 17 )
			{
				break;
			}
			index = state + 2;
			encoded = "";
			state++;
		}
		strings = decoded;
	}
}
