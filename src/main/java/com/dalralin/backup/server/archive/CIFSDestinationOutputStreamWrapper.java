/*
 * Opens an output stream to a file on an SMB/CIFS share through the jCIFS library, for writing a
 * backup archive. Callers set the host, optional port, credentials, optional domain, share, remote
 * path and archive-name template through the setters, and the source date through setSourceDate,
 * before calling open. open builds a URL from those fields in generateURL, resolves the archive
 * name from the template and date, and wraps the resulting SmbFile in an SmbFileOutputStream. URL,
 * SMB and host-resolution failures are all reported as a ServerException carrying the underlying
 * cause.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.ServerException;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Date;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class CIFSDestinationOutputStreamWrapper
  implements DestinationOutputStreamWrapper
{
  /**
   * This is a template for the file name, formatted with sourceDate each time a URL is built, so
   * the same wrapper can produce different names for different dates.
   */
  protected String cifsArchiveName;
  protected String cifsRemoteHost;
  protected Integer cifsRemotePort;
  protected String cifsUsername;
  protected String cifsPassword;
  protected String cifsRemotePath;
  protected String cifsDomain;
  protected String cifsShareName;
  /**
   * Stays null until setSourceDate is called and is passed as-is to FilenameTemplateUtil.format.
   */
  protected Date sourceDate = null;
  
  public String getCifsArchiveName() {
    return this.cifsArchiveName;
  }
  
  public void setCifsArchiveName(String archiveName) {
    this.cifsArchiveName = archiveName;
  }
  
  public String getCifsRemoteHost() {
    return this.cifsRemoteHost;
  }
  
  public void setCifsRemoteHost(String remoteHost) {
    this.cifsRemoteHost = remoteHost;
  }
  
  public Integer getCifsRemotePort() {
    return this.cifsRemotePort;
  }
  
  public void setCifsRemotePort(Integer remotePort) {
    this.cifsRemotePort = remotePort;
  }
  
  public String getCifsUsername() {
    return this.cifsUsername;
  }
  
  public void setCifsUsername(String username) {
    this.cifsUsername = username;
  }
  
  public String getCifsPassword() {
    return this.cifsPassword;
  }
  
  public void setCifsPassword(String password) {
    this.cifsPassword = password;
  }
  
  public String getCifsRemotePath() {
    return this.cifsRemotePath;
  }
  
  public void setCifsRemotePath(String remotePath) {
    this.cifsRemotePath = remotePath;
  }
  
  public String getCifsDomain() {
    return this.cifsDomain;
  }
  
  public void setCifsDomain(String domain) {
    this.cifsDomain = domain;
  }
  
  public String getCifsShareName() {
    return this.cifsShareName;
  }
  
  public void setCifsShareName(String share) {
    this.cifsShareName = share;
  }
  
  @Override
  public void setSourceDate(Date sourceDate) {
    this.sourceDate = sourceDate;
  }
  
  /**
   * Each call creates a new SmbFile and stream, and the caller owns the returned stream and must
   * close it. All three failure types share one message and differ only in the wrapped cause.
   */
  @Override
  public OutputStream open() throws ServerException {
    try {
      String url = generateURL();
      SmbFile file = new SmbFile(url);
      return new SmbFileOutputStream(file);
    } catch (MalformedURLException e) {
      throw new ServerException(STRINGS[1], e);
    } catch (SmbException e) {
      throw new ServerException(STRINGS[1], e);
    } catch (UnknownHostException e) {
      throw new ServerException(STRINGS[1], e);
    }
  }
  
  /**
   * Appends the parts in a fixed order: optional domain, username and password, host, optional
   * port, optional share, optional remote path, then the formatted archive name. Null optional
   * parts are left out together with their separators. Username, password and host are appended
   * even when null, which StringBuffer writes as the text "null".
   */
  protected String generateURL() {
    int count = DestinationType.count;
    StringBuffer sb = new StringBuffer(STRINGS[0]);
    if (this.cifsDomain != null) {
      sb.append(this.cifsDomain).append("");
    }
    sb
      .append(this.cifsUsername)
      .append("")
      .append(this.cifsPassword);
    sb
      .append("")
      .append(this.cifsRemoteHost);
    if (this.cifsRemotePort != null) {
      sb.append("")
        .append(this.cifsRemotePort);
    }
    sb.append("");
    if (this.cifsShareName != null) {
      sb.append(this.cifsShareName).append("");
    }
    if (this.cifsRemotePath != null)
    {
      // A match drops only the first character, and the field itself is overwritten, so a later
      // call works on the already shortened path.
      if (this.cifsRemotePath.startsWith("")) {
        this.cifsRemotePath = this.cifsRemotePath.substring(1);
      }
      sb.append(this.cifsRemotePath).append("");
    }
    // The archive name is resolved last, after all connection parts, so it always forms the final
    // segment of the URL.
    sb.append(FilenameTemplateUtil.format(this.cifsArchiveName, this.sourceDate));
    
    String returnValue = sb.toString();
    if (ScreenCounters.counter != 0) {
      count++;
      DestinationType.count = count;
    }
    return returnValue;
  }
  
  private static final String[] STRINGS;
  
  static {
    STRINGS = new String[] { decode(""), decode("") };
  }
  
  // Decodes an obfuscated string constant with a five-value XOR key.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 53;
        break;
      case 1:
        key = 77;
        break;
      case 2:
        key = 59;
        break;
      case 3:
        key = 98;
        break;
      default:
        key = 38;
        break;
      }
      chars[i] ^= key;
      i++;
    }
    return new String(chars).intern();
  }
}
