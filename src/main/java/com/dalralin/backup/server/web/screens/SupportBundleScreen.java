/*
 * Streams a zip archive back to a super user. The archive is built from server information, three
 * single files, selected directory contents, host and storage-disk tables, and a last entry
 * holding any errors collected along the way. handleRequest checks the user, sets the response
 * headers, wraps the response output in one ZipOutputStream, and calls the write helpers in a
 * fixed order, each adding one or more entries. The helpers share one list of exceptions: most
 * failures to find or read a source are recorded there and the helper moves on, so one missing
 * file does not stop the bundle. writeErrors runs last so it can print every exception recorded
 * before it.
 */
package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class SupportBundleScreen extends BaseScreen {

	private static Logger log = Logger.getLogger(SupportBundleScreen.class.getName());
	public static final String screenName;
	/**
	 * Literal text is read by position in this array throughout the class. It holds 58 entries and
	 * the highest index read is 57, so inserting or reordering entries in the encoded list shifts
	 * every reference below.
	 */
	private static final String[] strings;

	// Strings are stored XOR-encoded and decoded once when the class loads.
	static {
		screenName = decode("");
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		// Each entry is decoded at the same position it had in the encoded array, so indices used
		// elsewhere refer to the decoded text.
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		// The final field is assigned only once the whole array is decoded.
		strings = decoded;
	}

	/**
	 * Each character is XORed with a key picked by its position modulo 5, so the key pattern
	 * repeats every five characters; for example, positions 2 and 7 both take the case-2 key.
	 * Because XOR undoes itself, running this on its own output gives back the input. The result
	 * is interned, so equal decoded strings share one instance.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 58;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 91;
					break;
				default:
					key = 26;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void prepare(WebRequest req) throws WebException, InvalidUserException {
		// Adds nothing beyond the base preparation.
		super.prepare(req);
		
	}
	
	@Override
	public void handleRequest(WebRequest req) throws WebException, InvalidUserException {
		prepare(req);
		
		// Non-super users get an error added and proceed set to false. The method returns before
		// any header is set or the output stream is opened, so no zip is sent.
		if (!user.isSuperUser()) {
			req.getErrors().addError(strings[11], strings[14]);
			req.setProceed(false);
			return;
		}
		// Headers and flags are set before the response output stream is taken, because headers
		// must be in place before body bytes are written.
		req.getResponse().setContentType(strings[13]);
		req.getResponse().setHeader(strings[16], strings[15]);
		req.setRenderView(false);
		req.setStreamed(true);
		req.setCacheable(false);
		

		ArrayList<Exception> exceptions = new ArrayList<Exception>();
		// With debug logging on, a made-up exception is queued, so the errors entry always appears
		// in the archive and that path can be checked.
		if (log.isDebugEnabled()) {
			// Simulate an error
			WebException we = new WebException(strings[12]);
			exceptions.add(we);
		}
		ZipOutputStream zip = null;
		try {
			// The order of the helper calls below fixes the order of entries in the archive.
			// writeErrors must stay last, or exceptions recorded by later helpers would be left
			// out.
			zip = new ZipOutputStream(req.getResponse().getOutputStream());
			writeAboutEntry(zip, exceptions);
			writeFileEntry(zip, exceptions);
			writeConfigEntry(zip, exceptions);
			writeDirectoryEntries(zip, exceptions);
			writeFileAsNamedEntry(zip, exceptions);
			writePrefixedFiles(zip, exceptions);
			writeHostList(zip, exceptions);
			writeStorageDiskList(zip, exceptions);
			writeErrors(zip, exceptions);
			
		} catch (org.mortbay.http.EOFException ex) {
			// dont throw this exception.
		} catch (IOException e) {
			// An IOException that escapes a helper, for example from putNextEntry or closeEntry,
			// skips all remaining helpers. It is logged but not added to the bundle.
			log.error(strings[9], e);
		} finally {
			// zip stays null only if getOutputStream threw. Closing writes the archive's central
			// directory, and it runs even after a failure.
			if (zip != null) {
				try {
					zip.close();
				} catch (org.mortbay.http.EOFException ex) {
					// dont throw this exception.
				} catch (IOException e) {
					log.error(strings[10], e);
				}
			}
		}
		

		
		
	}
	/**
	 * Has no try block and records nothing in exceptions; any write failure propagates to
	 * handleRequest and ends the bundle.
	 */
	protected void writeAboutEntry(ZipOutputStream zip, ArrayList<Exception> exceptions) throws IOException {
		ZipEntry ze = new ZipEntry(strings[57]);
		zip.putNextEntry(ze);
		String rawData = new ServerAbout().toString();
		zip.write(rawData.getBytes());
		zip.closeEntry();
	}
	/**
	 * Copies one file from the directory named by system property strings[56] into an entry,
	 * recording an exception instead when the file is missing or is not a regular file.
	 */
	protected void writeFileEntry(ZipOutputStream zip, ArrayList<Exception> exceptions) throws IOException {
		byte[] buffer = new byte[1024];
		File f = new File(System.getProperty(strings[56]), strings[54]);
		if(!f.exists()){
			exceptions.add(new FileNotFoundException(strings[55]+f.getAbsolutePath()+""));
			return;
		} else if(!f.isFile()){
			exceptions.add(new FileNotFoundException(strings[55]+f.getAbsolutePath()+""));
			return;
		} else {
			// The entry name is the strings[8] prefix plus the file's own name. writeConfigEntry
			// uses the same prefix, so if both files had the same name the second putNextEntry
			// would throw a duplicate-entry ZipException and end the bundle.
			ZipEntry ze = new ZipEntry(strings[8]+f.getName());
			zip.putNextEntry(ze);
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				int len;
				// read returns -1 at end of file, which stops the loop. For example, a 2500-byte
				// file is copied as writes of 1024, 1024 and 452 bytes.
				while ((len = in.read(buffer)) > 0) {
					zip.write(buffer, 0, len);
				}
			} catch (org.mortbay.http.EOFException ex) {
				// dont throw this exception.
			} catch(IOException e){
				String errMsg = strings[4] + f.getAbsolutePath() + strings[1];
				log.error(errMsg, e);
				exceptions.add(new WebException(errMsg, e));
			} finally {
				// in is still null when the FileInputStream constructor itself threw, so there is
				// nothing to close.
				if(in!=null){
					try{
						in.close();
					} catch(IOException e){
						String errMsg = strings[6] + f.getAbsolutePath() + strings[1];
						log.error(errMsg, e);
						exceptions.add(new WebException(errMsg, e));
					}
				}
			}
			// Runs after the finally block, so the entry is closed even when reading failed
			// partway; bytes already copied stay in the archive.
			zip.closeEntry();
		}
	}
	
	/**
	 * Same copy as writeFileEntry, but the source path comes from ConfigOptionProperties and a
	 * different message prefix is used for failures.
	 */
	protected void writeConfigEntry(ZipOutputStream zip, ArrayList<Exception> exceptions) throws IOException {
		byte[] buffer = new byte[1024];
		File f = new File(ConfigOptionProperties.getConfigOptionPropertiesLocation());
		if(!f.exists()){
			exceptions.add(new FileNotFoundException(strings[7]+f.getAbsolutePath()+""));
			return;
		} else if(!f.isFile()){
			exceptions.add(new FileNotFoundException(strings[7]+f.getAbsolutePath()+""));
			return;
		} else {
			ZipEntry ze = new ZipEntry(strings[8]+f.getName());
			zip.putNextEntry(ze);
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				int len;
				while ((len = in.read(buffer)) > 0) {
					zip.write(buffer, 0, len);
				}
			} catch (org.mortbay.http.EOFException ex) {
				// dont throw this exception.
			} catch(IOException e){
				String errMsg = strings[4] + f.getAbsolutePath() + strings[1];
				log.error(errMsg, e);
				exceptions.add(new WebException(errMsg, e));
			} finally {
				if(in!=null){
					try{
						in.close();
					} catch(IOException e){
						String errMsg = strings[6] + f.getAbsolutePath() + strings[1];
						log.error(errMsg, e);
						exceptions.add(new WebException(errMsg, e));
					}
				}
			}
			zip.closeEntry();
		}
	}
	/**
	 * Copies the files of the directory named by system property strings[30] into entries prefixed
	 * by strings[34].
	 */
	protected void writeDirectoryEntries(ZipOutputStream zip, ArrayList<Exception> exceptions) throws IOException {
		byte[] buffer = new byte[1024];
		File dir = new File(System.getProperty(strings[30]));
		if(!dir.exists()){
			exceptions.add(new FileNotFoundException(strings[29]+dir.getAbsolutePath()+""));
			return;
		} else if(!dir.isDirectory()){
			exceptions.add(new FileNotFoundException(strings[29]+dir.getAbsolutePath()+""));
			return;
		} else {
			File[] files = null;
			// When this boolean property is true, only the two named children strings[35] and
			// strings[32] are taken, and only those that exist; otherwise every listed child is
			// taken.
			if(PropertyConfig.getBooleanProperty(strings[33])){
				// only the two known sub-entries are collected
				File firstSubDir = new File(dir,strings[35]);
				File secondSubDir = new File(dir,strings[32]);
				ArrayList<File> fileList = new ArrayList<File>();
				if(firstSubDir.exists()){
					fileList.add(firstSubDir);
				}
				if(secondSubDir.exists()){
					fileList.add(secondSubDir);
				}
				files = fileList.toArray(new File[fileList.size()]);
			} else {
				files = dir.listFiles();
			}
			// listFiles returns null when the directory cannot be listed; then no entries are
			// added and nothing is recorded.
			if(files != null){
				for(File f : files){
					// Names starting with strings[31] are skipped, including when they come from
					// the two named children.
					if(!f.getName().startsWith(strings[31])){
						ZipEntry ze = new ZipEntry(strings[34]+f.getName());
						zip.putNextEntry(ze);
						FileInputStream in = null;
						try {
							in = new FileInputStream(f);
							int len;
							while ((len = in.read(buffer)) > 0) {
								zip.write(buffer, 0, len);
							}
						} catch (org.mortbay.http.EOFException ex) {
							// dont throw this exception.
						} catch(IOException e){
							String errMsg = strings[4] + f.getAbsolutePath() + strings[1];
							log.error(errMsg, e);
							exceptions.add(new WebException(errMsg, e));
						} finally {
							if(in!=null){
								try{
									in.close();
								} catch(IOException e){
									String errMsg = strings[6] + f.getAbsolutePath() + strings[1];
									log.error(errMsg, e);
									exceptions.add(new WebException(errMsg, e));
								}
							}
						}
						zip.closeEntry();
					}
				}
			}
		}
	}
	/**
	 * Copies files from the directory named by system property strings[3], keeping only names that
	 * begin with strings[5], under the strings[2] prefix.
	 */
	protected void writePrefixedFiles(ZipOutputStream zip, ArrayList<Exception> exceptions) throws IOException {
		byte[] buffer = new byte[1024];
		File dir = new File(System.getProperty(strings[3]));
		if(!dir.exists()){
			exceptions.add(new FileNotFoundException(strings[0]+dir.getAbsolutePath()+""));
			return;
		} else if(!dir.isDirectory()){
			exceptions.add(new FileNotFoundException(strings[0]+dir.getAbsolutePath()+""));
			return;
		} else {
			File[] files = dir.listFiles();
			for(File f : files){
				if(f.getName().startsWith(strings[5])){
					ZipEntry ze = new ZipEntry(strings[2]+f.getName());
					zip.putNextEntry(ze);
					FileInputStream in = null;
					try {
						in = new FileInputStream(f);
						int len;
						while ((len = in.read(buffer)) > 0) {
							zip.write(buffer, 0, len);
						}
					} catch (org.mortbay.http.EOFException ex) {
						// dont throw this exception.
					} catch(IOException e){
						String errMsg = strings[4] + f.getAbsolutePath() + strings[1];
						log.error(errMsg, e);
						exceptions.add(new WebException(errMsg, e));
					} finally {
						if(in!=null){
							try{
								in.close();
							} catch(IOException e){
								String errMsg = strings[6] + f.getAbsolutePath() + strings[1];
								log.error(errMsg, e);
								exceptions.add(new WebException(errMsg, e));
							}
						}
					}
					zip.closeEntry();
				}
			}
		}
	}
	/**
	 * Unlike the other single-file helpers, the entry gets the fixed name strings[36] rather than
	 * the file's own name.
	 */
	protected void writeFileAsNamedEntry(ZipOutputStream zip, ArrayList<Exception> exceptions) throws IOException {
		byte[] buffer = new byte[1024];
		File f = new File(System.getProperty(strings[37]), strings[38]);
		if(!f.exists()){
			exceptions.add(new FileNotFoundException(strings[39]+f.getAbsolutePath()+""));
			return;
		} else if(!f.isFile()){
			exceptions.add(new FileNotFoundException(strings[39]+f.getAbsolutePath()+""));
			return;
		} else {
			ZipEntry ze = new ZipEntry(strings[36]);
			zip.putNextEntry(ze);
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				int len;
				while ((len = in.read(buffer)) > 0) {
					zip.write(buffer, 0, len);
				}
			} catch (org.mortbay.http.EOFException ex) {
				// dont throw this exception.
			} catch(IOException e){
				String errMsg = strings[4] + f.getAbsolutePath() + strings[1];
				log.error(errMsg, e);
				exceptions.add(new WebException(errMsg, e));
			} finally {
				if(in!=null){
					try{
						in.close();
					} catch(IOException e){
						String errMsg = strings[6] + f.getAbsolutePath() + strings[1];
						log.error(errMsg, e);
						exceptions.add(new WebException(errMsg, e));
					}
				}
			}
			zip.closeEntry();
		}
	}
	/**
	 * Writes a text table of all hosts. The header pieces go out before the query, so they appear
	 * even if it fails.
	 */
	protected void writeHostList(ZipOutputStream zip, ArrayList<Exception> exceptions) throws IOException {
		ZipEntry ze = new ZipEntry(strings[27]);
		zip.putNextEntry(ze);
		
		zip.write(strings[22].getBytes());
		zip.write(strings[25].getBytes());
		try {
			// Asking for rows 0 to Integer.MAX_VALUE fetches every host in one call, ordered by
			// host name.
			Records hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, Integer.MAX_VALUE);
			zip.write(strings[21].getBytes());
			zip.write(strings[18].getBytes());
			Iterator iterator = hosts.iterator();
			while (iterator.hasNext()) {
				Host h = (Host) iterator.next();
				StringBuffer sb = new StringBuffer();
				
				// Each row is strings[19], then ID, name, type label and control-panel flag
				// separated by strings[17], closed by strings[24].
				sb.append(strings[19])
					.append(h.getHostID())
						.append(strings[17])
							.append(h.getHostName())
								.append(strings[17])
									.append(h.getHostTypeLabel())
										.append(strings[17])
											.append(h.isControlPanelModuleEnabled())
												.append(strings[24]);
				zip.write(sb.toString().getBytes());
			}
		} catch (OMException e) {
			// A failed query is logged and recorded; rows already written stay, and the entry
			// still gets its trailer below.
			String errMsg = strings[26];
			log.error(errMsg, e);
			exceptions.add(new WebException(errMsg, e));
		} catch (OMNotFoundException e) {
			// When no hosts are found, strings[20] is written in place of the rows.
			zip.write(strings[20].getBytes());
		}
		// Reached after success or either caught exception, so the trailer is written and the
		// entry closed on each of those paths.
		zip.write(strings[23].getBytes());
		zip.closeEntry();
	}
	/**
	 * Same table layout as writeHostList, but for storage disks ordered by path, with each disk's
	 * native usage figures added.
	 */
	protected void writeStorageDiskList(ZipOutputStream zip, ArrayList<Exception> exceptions) throws IOException {
		ZipEntry ze = new ZipEntry(strings[47]);
		zip.putNextEntry(ze);
		
		zip.write(strings[53].getBytes());
		zip.write(strings[25].getBytes());
		try {
			Records disks = PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doGetAllOrderByPath(0, Integer.MAX_VALUE);
			zip.write(strings[21].getBytes());
			zip.write(strings[52].getBytes());
			Iterator iterator = disks.iterator();
			while (iterator.hasNext()) {
				StorageDisk disk = (StorageDisk) iterator.next();
				// The inherited clusterNode field is set to this disk's node before
				// getClusterNodeClient() is called for it below.
				clusterNode = disk.getClusterNode();
				StringBuffer sb = new StringBuffer();	
				sb.append(strings[51]);
				sb.append(strings[50]).append(disk.getStorageDiskID()).append(strings[44]);
				sb.append(strings[50]).append(disk.getPath()).append(strings[44]);
				// A disk without a storage pool gets strings[45] in that cell instead of a pool
				// name.
				if(disk.getStoragePool() != null){
					sb.append(strings[50]).append(disk.getStoragePool().getStoragePoolName()).append(strings[44]);
				} else {
					sb.append(strings[45]);
				}
				try {
					// A failure here affects only this row: the message goes into the row, the
					// exception is logged and recorded, and the loop goes on to the next disk.
					NativeDiskInfo nativeDiskInfo = disk.getNativeDiskInfo(getClusterNodeClient());
					sb.append(strings[50]).append(nativeDiskInfo.getDevice()).append(strings[44]);
					sb.append(strings[50]).append(nativeDiskInfo.getCapacityString()).append(strings[44]);
					sb.append(strings[50]).append(nativeDiskInfo.getUsageString()).append(strings[44]);
					sb.append(strings[50]).append(nativeDiskInfo.getFreeSpaceString()).append(strings[44]);
					sb.append(strings[50]).append(nativeDiskInfo.getUtilizationString()).append(strings[44]);
				} catch (WebException e) {
					sb.append(strings[41]).append(strings[43]).append(ExceptionMessages.getMessage(e)).append(strings[44]);
					String errMsg = strings[48] + disk.getStorageDiskID() + strings[49] + disk.getPath() +"";
					log.error(errMsg, e);
					exceptions.add(new WebException(errMsg, e));
				}
				// The row is closed by strings[40] whether or not the native disk info was read.
				sb.append(strings[40]);
				zip.write(sb.toString().getBytes());
			}
		} catch (OMException e) {
			String errMsg = strings[46];
			log.error(errMsg, e);
			exceptions.add(new WebException(errMsg, e));
		} catch (OMNotFoundException e) {
			zip.write(strings[42].getBytes());
		}
		zip.write(strings[23].getBytes());
		zip.closeEntry();
	}

	protected void writeErrors(ZipOutputStream zip, ArrayList<Exception> exceptions) throws IOException {
		// No errors entry is added when nothing was recorded.
		if (!exceptions.isEmpty()) {
			ZipEntry ze = new ZipEntry(strings[28]);
			zip.putNextEntry(ze);
			for(Exception e : exceptions){
				// A PrintStream is wrapped around the zip for each exception and left unclosed,
				// because closing it would also close the zip stream.
				e.printStackTrace(new PrintStream(zip));
			}
			zip.closeEntry();
		}
	}
	@Override
	public String getName() {
		return screenName;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
}
