/*
 * Resolves slash-style paths to inodes over an abstract on-disk layout and picks which layout a
 * snapshot uses. Subclasses supply the root inode, the inode-to-FileStat mapping (toNodeId) and
 * the loading of the stored object (getNodeObject). The shared path code here chains these calls
 * for each name, descending only through DirectoryListing objects. openFileSystem probes three
 * format classes in a fixed order against one index stream. Message text comes from a static table
 * built once when the class loads.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.filelayer.blockstore.BlockInfo;
import com.dalralin.backup.server.filelayer.blockstore.IndexStream;
import com.dalralin.backup.server.fs.blocks.BlockStore;
import com.dalralin.backup.server.fs.v1.FileSystemV1;
import com.dalralin.backup.server.fs.v2.FileSystemV2;
import com.dalralin.backup.server.fs.v3.FileSystemV3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

public abstract class BaseFileSystem implements FileSystem
{
	protected static Logger	logger	= Logger.getLogger( BaseFileSystem.class.getName() );
	
	@Override
	public abstract FsRecord openEntry(BlockStore content) throws FsException, IOException;
	
	@Override
	public abstract void init() throws IOException;
	
	@Override
	public abstract FsInode getRoot();
	
	@Override
	public FsInode getNodeByPath(String path) throws FsException, IOException
	{
		// An empty path or one made only of separators gives an empty list, so resolvePath returns
		// the root.
		ArrayList<String> parts = splitPath( path );
		FsInode inode = resolvePath( parts );
		
		// resolvePath yields null when a name is missing, and that becomes an FsException here.
		if ( inode == null )
		{
			throw new FsException( "" + path + strings[3] );
		}
		
		return inode;
	}
	
	@Override
	public FsInode resolvePath(List path) throws IOException, FsException
	{
		// The walk starts at the root, and each name replaces node with the child of that name, so
		// an empty list returns the root itself.
		FsInode node = getRoot();
		if ( node == null )
			logger.warn( strings[9] );
		for ( String p : (List<String>) path )
		{
			logger.warn( strings[8] + p );
			FileStat nodeId = toNodeId( node );
			if ( nodeId == null )
				logger.warn( strings[4] );
			FileEntry record = getNodeObject( nodeId );
			if ( record == null )
				logger.warn( strings[5] );
			// A null record also fails this test, so a missing or non-directory intermediate node
			// ends the walk with an FsException rather than a null result.
			if ( !( record instanceof DirectoryListing ) )
				throw new FsException( strings[7] );
			
			DirectoryListing dir = (DirectoryListing) DirectoryListing.class.cast( record );
			
			if ( dir == null )
				logger.warn( strings[10] );
			
			if ( record == null )
				logger.warn( strings[5] );
			
			node = (FsInode) dir.getEntries().get( p );
			if ( node == null )
				logger.warn( strings[6] );
			
			// A missing name stops the walk and returns null; the caller decides whether that is
			// an error.
			if ( node == null )
				break;
		}
		
		return node;
	}
	
	public ArrayList splitPath(String str)
	{
		ArrayList<String> array = new ArrayList<String>();
		
		// The split pattern is the separator followed by a suffix from the table, and it is used
		// as a regular expression.
		String[] parts = str.split( "" + getSeparator() + strings[0] );
		
		for ( String part : parts )
		{
			// Empty pieces are dropped, so the list holds only non-empty names.
			if ( !part.isEmpty() )
			{
				array.add( part );
			}
		}
		
		return array;
	}
	
	/**
	 * This is the recursive form of path resolution. Each level pops one name, so the caller must
	 * push the names with the first component on top. Returning parent on an empty stack ends the
	 * recursion.
	 */
	protected FsInode walkPath(String path, Stack stack, FsInode parent, boolean first) throws FsException, IOException
	{
		DirectoryListing dir;
		
		if ( stack.isEmpty() )
		{
			return parent;
		}
		
		FileStat nodeId = toNodeId( parent );
		
		FsInode next = null;
		try
		{
			dir = (DirectoryListing) DirectoryListing.class.cast( getNodeObject( nodeId ) );
			next = (FsInode) dir.getEntries().get( stack.pop() );
		}
		catch ( ClassCastException e )
		{
			next = null;
		}
		
		if ( next == null )
		{
			throw new FsException( "" + path + "" + strings[2] );
		}
		
		return walkPath( path, stack, next, false );
	}
	
	@Override
	public abstract FileStat toNodeId(FsInode node) throws FsException, IOException;
	
	@Override
	public abstract FileEntry getNodeObject(FileStat nodeId) throws FsException, IOException;
	
	/** The walker over the blocks that the file system uses. */
	public abstract BlockTreeWalker getTreeWalker();
	
	@Override
	public void setOptions(Map map)
	{
	}
	
	public static FileSystem openFileSystem(BlockInfo snapshot) throws FsException
	{
		// All three attempts read from this same stream instance.
		IndexStream source = new IndexStream( snapshot );
		
		// try each known on-disk format in turn; an I/O error ends the search
		try
		{
			try
			{
				FileSystem fs = new FileSystemV1();
				fs.openEntry( source );
				return fs;
			}
			catch ( FsException ex )
			{
				try
				{
					FileSystem fs = new FileSystemV2();
					fs.openEntry( source );
					return fs;
				}
				catch ( FsException ex2 )
				{
					try
					{
						FileSystem fs = new FileSystemV3();
						fs.openEntry( source );
						return fs;
					}
					catch ( FsException ex3 )
					{
						
					}
				}
			}
		}
		catch ( IOException ex )
		{
			
		}
		
		throw new FsException( strings[1] );
	}
	
	@Override
	public List splitPathList(String path)
	{
		return splitPath( path );
	}
	
	private static final String[]	strings;
	static
	{
		// The loop fills index 0 first, then 1, 2 and so on, because index becomes state + 2
		// before state is incremented. It stops after writing index 10 when state reaches 9,
		// filling all 11 slots.
		String[] decoded = new String[11];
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
						key = 48;
						break;
					
					case 1:
						key = 18;
						break;
					
					case 2:
						key = 60;
						break;
					
					case 3:
						key = 95;
						break;
					
					default:
						key = 104;
						break;
				}
				chars[position] = (char) ( chars[position] ^ key );
				position++;
			}
			while ( position < length );
			decoded[index] = new String( chars ).intern();
			if ( state == 9 )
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
