/*
 * Opens a FileOutputStream for a backup archive on the server's local file system. The archive
 * name is a template that FilenameTemplateUtil formats with the source date, then joined to the
 * configured directory with the platform separator. Both fields start null and must be set before
 * open is called.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class LocalFSOutputStreamWrapper
  implements DestinationOutputStreamWrapper
{
  protected String localArchiveName = null;
  protected String localArchivePath = null;
  protected Date sourceDate = null;
  
  /**
   * The constructor does nothing, and its declared FileNotFoundException is never thrown here.
   */
  public LocalFSOutputStreamWrapper() throws FileNotFoundException {}
  
  @Override
  public OutputStream open() throws ServerException {
    String fname = FilenameTemplateUtil.format(this.localArchiveName, 
      this.sourceDate);
    // Example: the path /backups and a formatted name db.tar give /backups/db.tar on Unix-like
    // systems. A null path would put the text "null" at the start.
    String fullPath = this.localArchivePath + File.separator + fname;
    try {
      // Opening the stream creates or truncates the file. A missing directory or denied permission
      // raises FileNotFoundException, an IOException that the handler reports with the archive
      // error message.
      FileOutputStream fOut = new FileOutputStream(fullPath);
      return fOut;
    }
    catch (IOException e) {
      throw new ServerException(archiveError, e);
    }
  }
  
  public String getLocalArchiveName() {
    return this.localArchiveName;
  }
  
  public void setLocalArchiveName(String archiveName) {
    this.localArchiveName = archiveName;
  }
  
  public String getLocalArchivePath() {
    return this.localArchivePath;
  }
  
  public void setLocalArchivePath(String archivePath) {
    this.localArchivePath = archivePath;
  }
  
  @Override
  public void setSourceDate(Date sourceDate) {
    this.sourceDate = sourceDate;
  }
  
  private static final String archiveError;
  
  static
  {
    archiveError = decode("");
  }
  
  // Decodes an obfuscated string constant with a five-value XOR key.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 80;
        break;
      case 1:
        key = 79;
        break;
      case 2:
        key = 126;
        break;
      case 3:
        key = 101;
        break;
      default:
        key = 51;
        break;
      }
      chars[i] ^= key;
      i++;
    }
    return new String(chars).intern();
  }
}
