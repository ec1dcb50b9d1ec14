/*
 * Carries one disk's path, device name, capacity, usage and free bytes plus a type code, and turns
 * them into display strings. Values come from the setters, the all-fields constructor or a
 * NativeDisk snapshot, and every field starts at the class's unknown sentinels. The string getters
 * check for the sentinel first and hand known byte counts to Quota.getFriendlyString or DiskUtil
 * for formatting. Device and path can also be escaped with commons-lang escapeJavaScript for use
 * inside JavaScript strings.
 */
package com.dalralin.backup.server.util;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.nat.NativeDisk;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class NativeDiskInfo implements Serializable {
  // Decodes the XOR-obfuscated text constant.
  static {
      final char[] chars = "".toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch(i % 5) {
         case 0:
            key = 122;
            break;
         case 1:
            key = 101;
            break;
         case 2:
            key = 91;
            break;
         case 3:
            key = 121;
            break;
         default:
            key = 122;
         }
         chars[i] = (char)(chars[i] ^ key);
      }

      UNKNOWN_TEXT = (new String(chars)).intern();
      // UNKNOWN_VALUE is a public, non-final static given -1 here, before any instance exists, so
      // every field initializer below reads -1; reassigning it changes the default for later
      // instances and the sentinel the string getters compare against.
      UNKNOWN_VALUE = -1;
   }

   private static final long serialVersionUID = 1L;
   public static int UNKNOWN_VALUE;
   private String path = UNKNOWN_TEXT;
   private String device = UNKNOWN_TEXT;
   private long capacityBytes = UNKNOWN_VALUE;
   private long usageBytes = UNKNOWN_VALUE;
   private long freeBytes = UNKNOWN_VALUE;
   private int type = UNKNOWN_VALUE;
   private static final String UNKNOWN_TEXT;

   public NativeDiskInfo() {
   }

   public NativeDiskInfo(String path, String device, long capacityBytes, long usageBytes, long freeBytes, int type) {
      this.path = path;
      this.device = device;
      this.capacityBytes = capacityBytes;
      this.usageBytes = usageBytes;
      this.freeBytes = freeBytes;
      this.type = type;
   }

   /**
    * A null disk is tolerated: every field then keeps its unknown default instead of the
    * constructor throwing.
    */
   public NativeDiskInfo(NativeDisk disk) {
      if (disk != null) {
         this.path = disk.getPath();
         this.device = disk.getDevice();
         this.capacityBytes = disk.getCapacityBytes();
         this.usageBytes = disk.getUsageBytes();
         this.freeBytes = disk.getFreeBytes();
         this.type = disk.getType();
      }

   }

   public long getCapacityBytes() {
      return this.capacityBytes;
   }

   public void setCapacityBytes(long capacityBytes) {
      this.capacityBytes = capacityBytes;
   }

   public long getUsageBytes() {
      return this.usageBytes;
   }

   public void setUsageBytes(long usageBytes) {
      this.usageBytes = usageBytes;
   }

   public String getDevice() {
      return this.device;
   }

   public void setDevice(String device) {
      this.device = device;
   }

   public long getFreeBytes() {
      return this.freeBytes;
   }

   public void setFreeBytes(long freeBytes) {
      this.freeBytes = freeBytes;
   }

   public String getPath() {
      return this.path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public int getType() {
      return this.type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public String getCapacityString() {
      // The int sentinel widens to long for the comparison, so only a stored -1 counts as unknown.
      return this.capacityBytes == UNKNOWN_VALUE ? UNKNOWN_TEXT : Quota.getFriendlyString(this.capacityBytes);
   }

   public String getUsageString() {
      return this.getUsageBytes() == UNKNOWN_VALUE ? UNKNOWN_TEXT : Quota.getFriendlyString(this.getUsageBytes());
   }

   public double getUtilization() {
      // Returns a fraction, not a percentage: capacity 200 and usage 50 give 0.25. Capacity 0 or
      // -1 returns -1.0 instead, which also avoids dividing by zero.
      return this.capacityBytes != 0L && this.capacityBytes != UNKNOWN_VALUE ? (double)this.getUsageBytes() / this.capacityBytes : -1.0D;
   }

   public String getUtilizationString() {
      // Both capacity and usage must be known; if either is -1 the unknown text is returned and
      // DiskUtil is never called.
      return this.capacityBytes == UNKNOWN_VALUE || this.getUsageBytes() == UNKNOWN_VALUE ? UNKNOWN_TEXT : (new DiskUtil()).getUtilizationString(this.capacityBytes, this.getUsageBytes());
   }

   public String getFreeSpaceString() {
      return this.freeBytes == UNKNOWN_VALUE ? UNKNOWN_TEXT : Quota.getFriendlyString(this.freeBytes);
   }

   public String getEscapedDevice() {
      // Null is checked here because the setters accept null; the escaped form suits embedding
      // inside a JavaScript string literal.
      return this.device != null ? StringEscapeUtils.escapeJavaScript(this.device) : UNKNOWN_TEXT;
   }

   public String getEscapedPath() {
      return this.path != null ? StringEscapeUtils.escapeJavaScript(this.path) : UNKNOWN_TEXT;
   }
}
