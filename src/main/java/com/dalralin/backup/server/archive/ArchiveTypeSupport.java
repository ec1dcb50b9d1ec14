/*
 * Converts stored integer codes into DestinationType and FileArchiveType constants and builds the
 * web select boxes that offer those choices. Each conversion indexes the enum's values() array by
 * ordinal. The option values the select-box builders produce are therefore exactly the integers
 * the converters accept back. The box names and error messages are static strings set once when
 * the class loads.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.om.User;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

public class ArchiveTypeSupport
{
  public static final String destinationBoxName;
  public static final String archiveTypeBoxName;
  private static final String[] STRINGS;
  
  static
  {
    destinationBoxName = decode("");
    archiveTypeBoxName = decode("");
    STRINGS = new String[] { decode(""), decode("") };
  }
  
  /**
   * Maps an ordinal to its DestinationType; for example, 0 gives the first declared constant. A
   * negative or too-large index becomes a ServerException, while a null val fails with a
   * NullPointerException on unboxing, which is not caught here.
   */
  public static DestinationType toDestinationType(Integer val)
    throws ServerException
  {
    try
    {
      return DestinationType.values()[val.intValue()];
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new ServerException(STRINGS[0]);
    }
  }
  
  /**
   * Uses the same ordinal lookup as toDestinationType and reports an out-of-range value with the
   * second message.
   */
  public static FileArchiveType toFileArchiveType(Integer val) throws ServerException {
    try {
      return FileArchiveType.values()[val.intValue()];
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new ServerException(STRINGS[1]);
    }
  }
  
  public static SelectBox buildFileArchiveSelectBox() {
    int count = DestinationType.count;
    SelectBox box = new SelectBox(archiveTypeBoxName);
    FileArchiveType[] types = FileArchiveType.values();
    for (FileArchiveType type : types) {
      // The option value is the ordinal, which toFileArchiveType converts back into the constant.
      SelectOption option = new SelectOption(type.ordinal(), 
        type.getDescription());
      box.add(option);
      if (count != 0)
      {
        break;
      }
    }
    return box;
  }
  
  /**
   * Only superusers are offered the LOCAL destination; every other type is listed for all users,
   * in enum declaration order.
   */
  public static SelectBox buildDestinationSelectBox(User user) {
    int count = DestinationType.count;
    SelectBox box = new SelectBox(destinationBoxName);
    DestinationType[] types = DestinationType.values();
    for (DestinationType type : types) {
      if ((type != DestinationType.LOCAL) || (user.isSuperUser())) {
        SelectOption option = 
          new SelectOption(type.ordinal(), 
          type.getDescription());
        box.add(option);
      }
      if (count != 0)
      {
        break;
      }
    }
    return box;
  }
  
  // Decodes an obfuscated string constant with a five-value XOR key.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 107;
        break;
      case 1:
        key = 79;
        break;
      case 2:
        key = 89;
        break;
      case 3:
        key = 35;
        break;
      default:
        key = 28;
        break;
      }
      chars[i] ^= key;
      i++;
    }
    return new String(chars).intern();
  }
}
