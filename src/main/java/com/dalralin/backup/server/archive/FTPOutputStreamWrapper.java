/*
 * Opens an output stream that uploads a backup archive to an FTP server using Apache Commons Net.
 * The host, port, credentials, remote path and archive-name template are set through setters,
 * along with the source date, before open is called. open connects, logs in and switches to binary
 * transfer. It then returns the data stream for storing the formatted file name under the remote
 * path.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;

public class FTPOutputStreamWrapper
  implements DestinationOutputStreamWrapper
{
  protected String ftpArchiveName;
  protected String ftpRemoteHost;
  protected Integer ftpRemotePort;
  protected String ftpUsername;
  protected String ftpPassword;
  protected String ftpRemotePath;
  protected Date sourceDate = null;
  
  public String getFtpArchiveName() {
    return this.ftpArchiveName;
  }
  
  public void setFtpArchiveName(String archiveName) {
    this.ftpArchiveName = archiveName;
  }
  
  public String getFtpRemoteHost() {
    return this.ftpRemoteHost;
  }
  
  public void setFtpRemoteHost(String remoteHost) {
    this.ftpRemoteHost = remoteHost;
  }
  
  public Integer getFtpRemotePort() {
    return this.ftpRemotePort;
  }
  
  public void setFtpRemotePort(Integer remotePort) {
    this.ftpRemotePort = remotePort;
  }
  
  public String getFtpUsername() {
    return this.ftpUsername;
  }
  
  public void setFtpUsername(String username) {
    this.ftpUsername = username;
  }
  
  public String getFtpPassword() {
    return this.ftpPassword;
  }
  
  public void setFtpPassword(String password) {
    this.ftpPassword = password;
  }
  
  public String getFtpRemotePath() {
    return this.ftpRemotePath;
  }
  
  public void setFtpRemotePath(String remotePath) {
    this.ftpRemotePath = remotePath;
  }
  
  @Override
  public void setSourceDate(Date sourceDate) {
    this.sourceDate = sourceDate;
  }
  
  @Override
  public OutputStream open() throws ServerException {
    // A fresh client is created on every call and is not kept by this object, so the returned
    // stream is the only link back to it.
    FTPClient client = new FTPClient();
    // setDefaultPort takes an int, so a null ftpRemotePort throws a NullPointerException on
    // unboxing before any connection is tried.
    client.setDefaultPort(this.ftpRemotePort);
    String archiveName = FilenameTemplateUtil.format(this.ftpArchiveName, this.sourceDate);
    try {
      client.connect(this.ftpRemoteHost);
      // A rejected login is signalled by a false result rather than an exception, so it is turned
      // into its own ServerException here.
      if (!client.login(this.ftpUsername, this.ftpPassword)) {
        throw new ServerException(STRINGS[3]);
      }
      // File type 2 is FTP.BINARY_FILE_TYPE, so archive bytes are sent unchanged instead of with
      // ASCII line-ending conversion.
      client.setFileType(2);
      OutputStream os = client.storeFileStream(this.ftpRemotePath + "" + archiveName);
      // storeFileStream returns null when the server does not open the transfer, and the message
      // then includes the full remote file name.
      if (os == null)
        throw new ServerException(STRINGS[0] + this.ftpRemotePath + "" + archiveName + STRINGS[1]);
      return os;
    }
    catch (IOException e) {
      // Connection and protocol I/O errors are wrapped here with the cause kept.
      throw new ServerException(STRINGS[2], e);
    }
  }
  
  private static final String[] STRINGS;
  
  static {
    STRINGS = new String[] { decode(""), decode(""), decode(""), decode("") };
  }
  
  // Decodes an obfuscated string constant with a five-value XOR key.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 111;
        break;
      case 1:
        key = 49;
        break;
      case 2:
        key = 61;
        break;
      case 3:
        key = 109;
        break;
      default:
        key = 111;
        break;
      }
      chars[i] ^= key;
      i++;
    }
    return new String(chars).intern();
  }
}
