/*
 * Parses the command line, then checks a fixed series of system properties and runs the action for
 * the first one that is present. The actions are timed test tasks over a file or layout path, a
 * printout of a segment layout, or key tools that generate, re-encode, export or print keys.
 * Option names, property names and messages all come from the strs table, so an option and the
 * property main tests are linked only by sharing an index, such as strs[63]. Task methods turn
 * their path arguments into File objects, build a task and pass it to runTimed. Key helpers set
 * the system property strs[0] to an alias just before each CryptoKeyUtil.loadKeyPair call.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.journal.Layout;
import com.dalralin.backup.server.task.test.FileTask;
import com.dalralin.backup.server.task.test.FlaggedRangeTask;
import com.dalralin.backup.server.task.test.IndexedTask;
import com.dalralin.backup.server.task.test.KeyedTask;
import com.dalralin.backup.server.task.test.PathTask;
import com.dalralin.backup.server.task.test.PlainTask;
import com.dalralin.backup.server.task.test.RangeTask;
import com.dalralin.backup.server.task.test.TestTask;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeyUtil;
import com.dalralin.util.crypto.KeyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class FLDriver {
  private static final int DEFAULT_BLOCK_SIZE = 4096;
  private static final int BUFFER_SIZE = 256;
  private static final String programName;
  static Logger log;
  /**
   * Set by readBlockSize from the property strs[26], or 4096 when that property is absent; of the
   * methods here, only runFileTask reads it, passing it to FileTask.
   */
  private int blockSize;
  private Options options;
  /**
   * Long names of the options that take no value, handed with requiredArgOptions to
   * ByteCodec.validateOptions; main tests most of the same names as system properties.
   */
  private String[] requiredOptions;
  /**
   * Long names of the four options that take a value; their values are read back elsewhere as the
   * system properties strs[16], strs[21], strs[6] and strs[26].
   */
  private String[] requiredArgOptions;
  /**
   * Assigned in main after parsing and used only for the dispatch checks there; the helper methods
   * call System.getProperty directly.
   */
  private Properties systemProperties;
  /**
   * Looked up everywhere by fixed index, so inserting, removing or reordering an entry shifts
   * every option name, property name and message that follows it.
   */
  private static final String[] strs;

  // The program name and the string table are stored XOR-encoded and decoded once at class load.
  static
  {
    // programName goes through the same decode routine and is later passed to
    // ByteCodec.validateOptions.
    programName = decode("");
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "" };
    // Sized to match the 102 entries of the encoded array; if the encoded array were shorter, the
    // loop would throw during class initialisation and leave the class unusable.
    String[] decoded = new String[102];
    for (int index = 0; index < decoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    strs = decoded;
    // Created last in the static block, so both the table and the logger are ready before main or
    // any instance method runs.
    log = Logger.getLogger(FLDriver.class.getName());
  }

  private static String decode(String encoded)
  {
    // Each character is XORed with one of five keys chosen by its position modulo 5, so the keys
    // repeat every five characters. Because XOR undoes itself, the same routine both encodes and
    // decodes.
    char[] chars = encoded.toCharArray();
    for (int position = 0; position < chars.length; position++)
    {
      int key;
      // Worked positions: position 7 gives 7 % 5 = 2, so key 34; position 10 gives 0, so key 74;
      // position 4 falls to the default, key 1.
      switch (position % 5)
      {
      case 0:
        key = 74;
        break;
      case 1:
        key = 39;
        break;
      case 2:
        key = 34;
        break;
      case 3:
        key = 90;
        break;
      default:
        key = 1;
        break;
      }
      chars[position] = (char)(chars[position] ^ key);
    }
    // Interning makes equal decoded strings share one instance, which is why identical option and
    // property names from the table are the same object.
    return new String(chars).intern();
  }
  
  private void initOptions()
  {
    // These 18 names are the long names of the no-value options created below, including the
    // header flag strs[32] and the help flag strs[27].
    this.requiredOptions = new String[] { strs[63], strs[39], strs[58], strs[30], strs[49], strs[34], strs[56], strs[35], strs[43], strs[44], strs[36], strs[59], strs[45], strs[60], strs[17], strs[33], strs[32], strs[27] };
    
    this.requiredArgOptions = new String[] { strs[16], strs[21], strs[6], strs[26] };
    // The commons-cli constructor takes a short name, a long name, a has-argument flag and a
    // description; every short name is empty, so these options are addressed only by their long
    // names.
    Option fileTaskOption = new Option("", strs[63], false, strs[46]);
    Option keyedTaskOption = new Option("", strs[39], false, strs[61]);
    Option pathTaskOption = new Option("", strs[58], false, strs[42]);
    Option plainTaskOption = new Option("", strs[30], false, strs[57]);
    Option rangeOption = new Option("", strs[49], false, strs[65]);
    Option indexedTaskOption = new Option("", strs[34], false, strs[54]);
    Option rangeTaskOption = new Option("", strs[56], false, strs[55]);
    Option writePrivateKey = new Option("", strs[35], false, strs[52]);
    Option decryptKey = new Option("", strs[36], false, strs[29]);
    Option encryptKey = new Option("", strs[43], false, strs[48]);
    Option writePublicKey = new Option("", strs[44], false, strs[41]);
    Option writeBinaryKeyFile = new Option("", strs[59], false, strs[38]);
    Option printKey = new Option("", strs[45], false, strs[51]);
    Option alternateOption = new Option("", strs[60], false, strs[31]);
    Option keyOption = new Option("", strs[17], false, strs[53]);
    Option printLayoutOption = new Option("", strs[33], false, strs[47]);
    
    Option displayHelp = new Option("", strs[27], false, strs[37]);
    
    // OptionBuilder keeps its settings in static state that create consumes and then resets. Each
    // group of with and hasArg calls must therefore run directly before its own create;
    // interleaving two groups would mix their settings, and concurrent callers would interfere.
    OptionBuilder.withArgName(strs[16]);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(strs[62]);
    OptionBuilder.withLongOpt(strs[16]);
    // The argument name and long name are the same table entry, so the value shows under the
    // option's own name in help text.
    Option aliasOption = OptionBuilder.create("");
    
    OptionBuilder.withArgName(strs[21]);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(strs[28]);
    OptionBuilder.withLongOpt(strs[21]);
    Option keyFileOption = OptionBuilder.create("");
    
    OptionBuilder.withArgName(strs[6]);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(strs[64]);
    OptionBuilder.withLongOpt(strs[6]);
    Option countOption = OptionBuilder.create("");
    
    OptionBuilder.withArgName(strs[26]);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(strs[40]);
    OptionBuilder.withLongOpt(strs[26]);
    Option blockSizeOption = OptionBuilder.create("");
    
    // Built without hasArg, so this is a flag like the constructor-built options; main reads its
    // value through Boolean.getBoolean on strs[32].
    OptionBuilder.withLongOpt(strs[32]);
    OptionBuilder.withDescription(strs[50]);
    Option headerOption = OptionBuilder.create();
    
    // A fresh Options set is built on every call, so calling parseArgs again does not add
    // duplicate registrations.
    this.options = new Options();
    this.options.addOption(fileTaskOption);
    this.options.addOption(keyedTaskOption);
    this.options.addOption(pathTaskOption);
    this.options.addOption(plainTaskOption);
    this.options.addOption(rangeOption);
    this.options.addOption(indexedTaskOption);
    this.options.addOption(rangeTaskOption);
    this.options.addOption(writePrivateKey);
    this.options.addOption(decryptKey);
    this.options.addOption(encryptKey);
    this.options.addOption(writePublicKey);
    this.options.addOption(writeBinaryKeyFile);
    this.options.addOption(printKey);
    this.options.addOption(alternateOption);
    this.options.addOption(keyOption);
    this.options.addOption(displayHelp);
    this.options.addOption(aliasOption);
    this.options.addOption(keyFileOption);
    this.options.addOption(countOption);
    this.options.addOption(blockSizeOption);
    this.options.addOption(printLayoutOption);
    this.options.addOption(headerOption);
  }
  
  private CommandLine parseArgs(String[] args)
  {
    // Any failure, including a ParseException or an exception from validateOptions, ends the
    // process with status 1, so whenever this method returns, line holds the parsed result.
    CommandLine line = null;
    initOptions();
    try
    {
      CommandLineParser parser = new PosixParser();
      try
      {
        line = parser.parse(this.options, args);
      }
      catch (ParseException e)
      {
        // The parser's message is printed with a prefix, then rethrown so the outer catch performs
        // the exit.
        System.err.println(strs[97] + e.getMessage());
        throw e;
      }
      // Validation runs only after a successful parse and gets both name lists plus programName.
      ByteCodec.validateOptions(line, this.options, this.requiredOptions, this.requiredArgOptions, programName);
    }
    catch (Exception localException)
    {
      System.exit(1);
    }
    return line;
  }
  
  private void readBlockSize()
    throws FileLayerException
  {
    // For example, an absent property gives 4096 and "8192" gives 8192, while "abc" raises
    // FileLayerException with the NumberFormatException as its cause. Zero and negative values are
    // not rejected here.
    if (System.getProperty(strs[26]) == null)
    {
      this.blockSize = 4096;
    }
    else
    {
      try
      {
        this.blockSize = Integer.parseInt(System.getProperty(strs[26]));
      }
      catch (NumberFormatException e)
      {
        throw new FileLayerException(strs[67], e);
      }
    }
  }
  
  private void runTimed(TestTask task)
    throws ServerException
  {
    // Only task.run is timed; loadKey, readCount and task construction all happen before runTimed
    // is called. If run throws, nothing is printed.
    long startMillis = System.currentTimeMillis();
    task.run();
    long endMillis = System.currentTimeMillis();
    System.out.println(strs[99] + new Long(endMillis - startMillis).toString() + strs[98]);
  }
  
  private KeyInfo loadKey()
    throws ServerException
  {
    KeyInfo key = null;
    // A key is loaded only when the property strs[17] is set; otherwise the method returns null
    // and the tasks receive no key.
    if (System.getProperty(strs[17]) != null)
    {
      // Both the alias (strs[16]) and the key-file path (strs[21]) must be set; if either is
      // missing, a message is printed and the JVM exits with status 1, so the method does not
      // return in that case.
      if (System.getProperty(strs[16]) == null)
      {
        System.err.println(strs[19]);
        System.exit(1);
      }
      if (System.getProperty(strs[21]) == null)
      {
        System.err.println(strs[20]);
        System.exit(1);
      }
      // loadKeyPair takes no arguments, so the alias is placed in the property strs[0] first;
      // writePublicKey, writeEncodedPublicKey and printKey set the same property before the same
      // call.
      System.setProperty(strs[0], System.getProperty(strs[16]));
      try
      {
        // The loaded key pair and the key-file path from strs[21] are combined into one KeyInfo;
        // any CryptoException is rewrapped as ServerException.
        key = CryptoKeyUtil.loadKeyInfo(CryptoKeyUtil.loadKeyPair(), System.getProperty(strs[21]));
      }
      catch (CryptoException e)
      {
        throw new ServerException(e);
      }
    }
    // Debug output logs either the fixed no-key message or the key's toString on a fresh line.
    if (log.isDebugEnabled()) {
      if (key == null) {
        log.debug(strs[18]);
      } else {
        log.debug("\n" + key.toString());
      }
    }
    return key;
  }
  
  /**
   * Returns 1 when the property strs[60] is set and 0 otherwise; FileTask receives this int as is.
   */
  private int alternatePresenceFlag()
  {
    if (System.getProperty(strs[60]) != null)
    {
      if (log.isInfoEnabled()) {
        log.info(strs[100]);
      }
      return 1;
    }
    return 0;
  }
  
  /**
   * Returns 1 exactly when strs[17] is set, which is the same condition under which loadKey loads
   * a key. So in runFileTask, a flag of 1 goes together with a non-null key, unless loadKey exits
   * first.
   */
  private int keyPresenceFlag()
  {
    if (System.getProperty(strs[17]) != null)
    {
      if (log.isInfoEnabled()) {
        log.info(strs[101]);
      }
      return 1;
    }
    return 0;
  }
  
  private int readCount()
  {
    // Defaults to 1 when strs[6] is absent, and "5" gives 5. A non-numeric value throws
    // NumberFormatException out of runFileTask, and main's catch of Exception in that branch
    // handles it.
    int count = 1;
    if (System.getProperty(strs[6]) != null) {
      count = Integer.parseInt(System.getProperty(strs[6]));
    }
    if (log.isInfoEnabled()) {
      log.info(strs[7] + count + "");
    }
    return count;
  }
  
  public void runFileTask(String imagePath, String outputPath)
    throws ServerException, InvalidArgumentException
  {
    File imageFile;
    File outputFile;
    try
    {
      // new File throws NullPointerException for a null path, and the catch below rewraps it with
      // a fixed message; the same pattern repeats in every path-taking method.
      imageFile = new File(imagePath);
      outputFile = new File(outputPath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    // Java evaluates these arguments left to right: the alternate flag, then the count, then the
    // key flag, then loadKey. Their info logs appear in that order, and loadKey can exit the JVM
    // before the task is built. The image is passed as a File, while the output is split into its
    // parent directory and name; getParentFile returns null for a bare file name.
    FileTask task = new FileTask(this.blockSize, 256, imageFile, outputFile.getParentFile(), outputFile.getName(), alternatePresenceFlag(), readCount(), keyPresenceFlag(), loadKey());
    
    runTimed(task);
  }
  
  public void printLayout(String firstSeg, String lastSeg)
    throws ServerException, InvalidArgumentException
  {
    // Non-numeric bounds throw NumberFormatException, which main's catch of Exception around this
    // call reports.
    int startSeg = Integer.parseInt(firstSeg);
    int endSeg = Integer.parseInt(lastSeg);
    
    // The segment array is printed one element per line and then passed back to
    // Layout.getSegmentMap together with the same bounds.
    int[] sortedArray = Layout.getSegmentArray(startSeg, endSeg);
    System.out.println(strs[93]);
    for (int i = 0; i < sortedArray.length; i++) {
      System.out.println(sortedArray[i]);
    }
    Map segmentMap = Layout.getSegmentMap(startSeg, endSeg, sortedArray);
    
    // The keys are copied and sorted in natural order, so the output is ordered by segment number
    // whatever the map's own iteration order. The cast below requires Integer keys; any other key
    // type throws ClassCastException.
    List segments = new ArrayList(segmentMap.keySet());
    Collections.sort(segments);
    Iterator segIt = segments.iterator();
    System.out.println(strs[95]);
    while (segIt.hasNext()) {
      Integer segNumber = (Integer)segIt.next();
      System.out.println(segNumber + strs[94] + segmentMap.get(segNumber));
    }
  }
  
  public void runKeyedTask(String imagePath, String outputPath)
    throws ServerException
  {
    File imageFile;
    File outputFile;
    try
    {
      imageFile = new File(imagePath);
      outputFile = new File(outputPath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    // Here the roles are swapped compared with runFileTask: the output is passed as a whole File,
    // and the image path is split into parent and name.
    KeyedTask task = new KeyedTask(256, outputFile, imageFile.getParentFile(), imageFile.getName(), loadKey());
    
    runTimed(task);
  }
  
  public void runDefault(String layoutPath)
    throws ServerException
  {
    // -1 for both bounds matches the values main uses when no bounds are given; the header flag is
    // false.
    runWithRange(layoutPath, -1L, -1L, false);
  }
  
  public void runWithRange(String layoutPath, long begin, long end, boolean header)
    throws ServerException
  {
    File layoutFile;
    try
    {
      layoutFile = new File(layoutPath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    // The layout path is split into parent directory and name; the bounds and header flag go to
    // FlaggedRangeTask unchanged.
    FlaggedRangeTask task = new FlaggedRangeTask(layoutFile.getParentFile(), layoutFile.getName(), begin, end, header);
    
    runTimed(task);
  }
  
  public void runPlain(String imagePath)
    throws ServerException
  {
    File output;
    try
    {
      output = new File(imagePath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    PlainTask task = new PlainTask(output.getParentFile(), output.getName());
    
    runTimed(task);
  }
  
  public void runIndexed(int offset, int height, int width, String imagePath)
    throws ServerException
  {
    File output;
    try
    {
      output = new File(imagePath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    // The numbers are passed on without checks; main parses them from positional arguments.
    IndexedTask task = new IndexedTask(offset, height, width, output.getParentFile(), output.getName());
    
    runTimed(task);
  }
  
  public void runRangeDefault(String layoutPath)
    throws ServerException
  {
    // Uses the same -1 default bounds as runDefault, but builds a RangeTask, which takes no header
    // flag.
    runRange(layoutPath, -1L, -1L);
  }
  
  public void runRange(String layoutPath, long begin, long end)
    throws ServerException
  {
    File file;
    try
    {
      file = new File(layoutPath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    // The 256 here is the same buffer size passed to FileTask and KeyedTask.
    RangeTask task = new RangeTask(256, file.getParentFile(), file.getName(), begin, end);
    
    runTimed(task);
  }
  
  public void writePrivateKey(String keyPath, int bits)
    throws ServerException
  {
    FileOutputStream fos = null;
    
    File output;
    try
    {
      output = new File(keyPath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    String b64;
    try
    {
      KeyPair pair;
      // A bits value of zero or less selects the generator's default size; main passes 0 when no
      // size argument is given. A value such as 2048 requests that size.
      if (bits > 0)
      {
        System.out.println(strs[25] + bits + strs[24]);
        pair = CryptoKeyUtil.generateKeyPair(bits);
      }
      else
      {
        System.out.println(strs[22]);
        pair = CryptoKeyUtil.generateKeyPair();
      }
      // Key generation and encoding finish before the output file is opened, so a CryptoException
      // leaves no file created or truncated.
      b64 = CryptoKeyUtil.encodePrivateKey(pair.getPrivate());
    }
    catch (CryptoException e)
    {
      throw new ServerException(e);
    }
    try
    {
      try
      {
        // Opening the stream creates the file or truncates an existing one.
        fos = new FileOutputStream(output);
      }
      catch (FileNotFoundException e)
      {
        throw new ServerException(strs[3] + keyPath + strs[2], e);
      }
      catch (SecurityException e)
      {
        throw new ServerException(strs[3] + keyPath + strs[2], e);
      }
      try
      {
        // getBytes uses the platform default charset to turn the encoded key text into bytes.
        fos.write(b64.getBytes());
      }
      catch (IOException e)
      {
        throw new ServerException(strs[23] + keyPath + strs[2], e);
      }
    }
    finally
    {
      // Runs on both success and failure, so the stream is closed whichever write step throws.
      ByteCodec.closeQuietly(fos);
    }
  }
  
  /**
   * Reads the input file as encoded key text, decodes the key pair, encrypts its private key under
   * the given password and writes the encrypted bytes to the output file.
   */
  public void decryptPrivateKey(String inputFilePath, String outputFilePath, String password)
    throws ServerException
  {
    FileInputStream fis = null;
    FileOutputStream fos = null;
    File inputFile;
    File outputFile;
    try
    {
      inputFile = new File(inputFilePath);
      outputFile = new File(outputFilePath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    try
    {
      try
      {
        fis = new FileInputStream(inputFile);
      }
      catch (FileNotFoundException e)
      {
        throw new ServerException(strs[3] + inputFilePath + strs[2], e);
      }
      catch (SecurityException e)
      {
        throw new ServerException(strs[3] + inputFilePath + strs[2], e);
      }
      String b64;
      try
      {
        // The buffer is sized from available() and filled by a single read, then the bytes are
        // turned into text with the default charset.
        byte[] keyBytes = new byte[fis.available()];
        fis.read(keyBytes);
        b64 = new String(keyBytes);
      }
      catch (IOException e)
      {
        throw new ServerException(strs[4] + inputFilePath + strs[2], e);
      }
      byte[] encryptedBytes;
      try
      {
        encryptedBytes = CryptoKeyUtil.encryptPrivateKey(CryptoKeyUtil.decodeKeyPair(b64).getPrivate(), password.toCharArray());
      }
      catch (CryptoException e)
      {
        throw new ServerException(e);
      }
      try
      {
        // The output is opened only after encryption succeeds, so a bad input or a CryptoException
        // leaves any existing output file untouched.
        fos = new FileOutputStream(outputFile);
      }
      catch (FileNotFoundException e)
      {
        throw new ServerException(strs[3] + outputFilePath + strs[2], e);
      }
      catch (SecurityException e)
      {
        throw new ServerException(strs[3] + outputFilePath + strs[2], e);
      }
      try
      {
        fos.write(encryptedBytes);
      }
      catch (IOException e)
      {
        throw new ServerException(strs[66] + outputFilePath + strs[2], e);
      }
    }
    finally
    {
      // Both streams are closed here, in the order input then output, on every path.
      ByteCodec.closeQuietly(fis);
      ByteCodec.closeQuietly(fos);
    }
  }
  
  /**
   * The reverse of decryptPrivateKey: reads encrypted bytes, decrypts the key pair with the
   * password and writes the private key back out as encoded text.
   */
  public void encryptPrivateKey(String inputFilePath, String outputFilePath, String password)
    throws ServerException
  {
    FileInputStream fis = null;
    FileOutputStream fos = null;
    File inputFile;
    File outputFile;
    try
    {
      inputFile = new File(inputFilePath);
      outputFile = new File(outputFilePath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    try
    {
      try
      {
        fis = new FileInputStream(inputFile);
      }
      catch (FileNotFoundException e)
      {
        throw new ServerException(strs[3] + inputFilePath + strs[2], e);
      }
      catch (SecurityException e)
      {
        throw new ServerException(strs[3] + inputFilePath + strs[2], e);
      }
      byte[] encodedEncryptedBytes;
      try
      {
        encodedEncryptedBytes = new byte[fis.available()];
        fis.read(encodedEncryptedBytes);
      }
      catch (IOException e)
      {
        throw new ServerException(strs[4] + inputFilePath + strs[2], e);
      }
      String b64;
      try
      {
        // Decryption and re-encoding both happen before the output is opened, so a wrong password
        // raises ServerException without touching the output file.
        b64 = CryptoKeyUtil.encodePrivateKey(CryptoKeyUtil.decryptKeyPair(encodedEncryptedBytes, password.toCharArray()).getPrivate());
      }
      catch (CryptoException e)
      {
        throw new ServerException(e);
      }
      try
      {
        fos = new FileOutputStream(outputFile);
      }
      catch (FileNotFoundException e)
      {
        throw new ServerException(strs[3] + outputFilePath + strs[2], e);
      }
      catch (SecurityException e)
      {
        throw new ServerException(strs[3] + outputFilePath + strs[2], e);
      }
      try
      {
        fos.write(b64.getBytes());
      }
      catch (IOException e)
      {
        throw new ServerException(strs[5] + outputFilePath + strs[2], e);
      }
    }
    finally
    {
      ByteCodec.closeQuietly(fis);
      ByteCodec.closeQuietly(fos);
    }
  }
  
  public void writePublicKey(String alias, String keyPath)
    throws ServerException
  {
    FileOutputStream fos = null;
    
    File output;
    try
    {
      output = new File(keyPath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    try
    {
      try
      {
        // The output file is opened, and so created or truncated, before the key pair is loaded;
        // writeEncodedPublicKey does these two steps in the opposite order.
        fos = new FileOutputStream(output);
      }
      catch (FileNotFoundException e)
      {
        throw new ServerException(strs[3] + keyPath + strs[2], e);
      }
      catch (SecurityException e)
      {
        throw new ServerException(strs[3] + keyPath + strs[2], e);
      }
      System.setProperty(strs[0], alias);
      String b64;
      try
      {
        // Only the public half of the loaded pair is encoded and written, as text.
        b64 = CryptoKeyUtil.encodePublicKey(CryptoKeyUtil.loadKeyPair().getPublic());
      }
      catch (CryptoException e)
      {
        throw new ServerException(e);
      }
      try
      {
        fos.write(b64.getBytes());
      }
      catch (IOException e)
      {
        throw new ServerException(strs[96] + keyPath + strs[2], e);
      }
    }
    finally
    {
      ByteCodec.closeQuietly(fos);
    }
  }
  
  /**
   * Loads the key pair for the alias and encodes its public key through a KeyInfo built with 1 and
   * maxSize 64. The raw encoded bytes are written to the file, not text.
   */
  public void writeEncodedPublicKey(String alias, String keyPath)
    throws ServerException
  {
    FileOutputStream fos = null;
    System.setProperty(strs[0], alias);
    KeyPair kp;
    try
    {
      kp = CryptoKeyUtil.loadKeyPair();
    }
    catch (CryptoException e)
    {
      throw new ServerException(e);
    }
    File output;
    try
    {
      output = new File(keyPath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    byte[] encodedKey;
    try
    {
      int maxSize = 64;
      KeyInfo encoder = new KeyInfo(1, maxSize);
      // The encoder is built before the file is opened, so a CryptoException from encode leaves no
      // output file.
      encodedKey = encoder.encode(kp.getPublic());
    }
    catch (CryptoException e)
    {
      throw new ServerException(e);
    }
    try
    {
      try
      {
        fos = new FileOutputStream(output);
      }
      catch (FileNotFoundException e)
      {
        throw new ServerException(strs[3] + keyPath + strs[2], e);
      }
      catch (SecurityException e)
      {
        throw new ServerException(strs[3] + keyPath + strs[2], e);
      }
      try
      {
        fos.write(encodedKey);
      }
      catch (IOException e)
      {
        // This failure reuses the write-error message strs[23] that writePrivateKey also uses.
        throw new ServerException(strs[23] + keyPath + strs[2], e);
      }
    }
    finally
    {
      ByteCodec.closeQuietly(fos);
    }
  }
  
  public void printKey(String alias, String keyPath)
    throws ServerException
  {
    System.setProperty(strs[0], alias);
    KeyInfo keystore;
    try
    {
      // keyPath is passed as the key-file argument of loadKeyInfo, the same role that strs[21]
      // plays in loadKey; the result is printed through its toString.
      keystore = CryptoKeyUtil.loadKeyInfo(CryptoKeyUtil.loadKeyPair(), keyPath);
    }
    catch (CryptoException e)
    {
      throw new ServerException(e);
    }
    System.out.println(keystore.toString());
  }
  
  public void runPathTask(String layoutPath)
    throws ServerException
  {
    File layoutFile;
    try
    {
      layoutFile = new File(layoutPath);
    }
    catch (NullPointerException e)
    {
      throw new ServerException(strs[1], e);
    }
    // PathTask receives only the layout's parent directory and name, with no key or buffer size.
    PathTask task = new PathTask(layoutFile.getParentFile(), layoutFile.getName());
    
    runTimed(task);
  }
  
  public static void main(String[] args)
  {
    // The built-in logging setup runs first so that early log calls have somewhere to go; the
    // configure call a few lines down then reapplies settings from the file named by strs[91].
    configureLogging();
    FLDriver driver = new FLDriver();
    
    // The BouncyCastle provider is registered before any key operation, so CryptoKeyUtil calls in
    // every branch run with it present.
    Security.addProvider(new BouncyCastleProvider());
    PropertyConfigurator.configure(System.getProperty(strs[91]));
    
    // parseArgs exits on any failure, so cmd is usable from here on.
    CommandLine cmd = driver.parseArgs(args);
    driver.systemProperties = System.getProperties();
    String[] requiredArgs = null;
    // The action properties are tested in this fixed order and only the first one present runs;
    // any later ones are ignored. Every branch reads positional arguments starting at index 1, and
    // index 0 is never read.
    if (driver.systemProperties.getProperty(strs[63]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      // The file task needs at least three positional arguments: the image path at index 1 and the
      // output path at index 2.
      if (requiredArgs.length < 3)
      {
        System.err.println(strs[89]);
        System.exit(1);
      }
      System.out.println(strs[73] + requiredArgs[1] + strs[75] + requiredArgs[2] + "");
      try
      {
        driver.runFileTask(requiredArgs[1], requiredArgs[2]);
      }
      catch (Exception e)
      {
        // Catches Exception rather than only ServerException, so a NumberFormatException from
        // readCount inside runFileTask is also logged and exits with status 1.
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[39]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      if (requiredArgs.length < 3)
      {
        System.err.println(strs[79]);
        System.exit(1);
      }
      System.out.println(strs[73] + requiredArgs[1] + strs[75] + requiredArgs[2] + "");
      try
      {
        driver.runKeyedTask(requiredArgs[1], requiredArgs[2]);
      }
      catch (ServerException e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[33]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      if (requiredArgs.length < 3)
      {
        System.err.println(strs[72]);
        System.exit(1);
      }
      System.out.println(strs[86] + requiredArgs[1] + strs[74] + requiredArgs[2] + "");
      try
      {
        // The bounds are parsed inside printLayout, so bad numbers are caught by the Exception
        // handler here.
        driver.printLayout(requiredArgs[1], requiredArgs[2]);
      }
      catch (Exception e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[49]) != null)
    {
      try
      {
        requiredArgs = cmd.getArgs();
        long begin = -1L;
        long end = -1L;
        try
        {
          driver.readBlockSize();
        }
        catch (FileLayerException e)
        {
          log.fatal(e.getMessage());
          System.exit(1);
        }
        // The layout path is required at index 1, begin is optional at index 2 and end at index 3.
        // For example, arguments x data 100 give begin 100 and end -1, while x data 100 200 give
        // 100 and 200. A missing path becomes a ServerException handled below.
        if (requiredArgs.length < 2) {
          throw new ServerException(strs[88]);
        }
        if (requiredArgs.length > 2) {
          try
          {
            begin = Long.parseLong(requiredArgs[2]);
            if (requiredArgs.length > 3) {
              end = Long.parseLong(requiredArgs[3]);
            }
          }
          catch (NumberFormatException e)
          {
            throw new ServerException(strs[84], e);
          }
        }
        System.out.println(strs[73] + requiredArgs[1] + "");
        // Boolean.getBoolean returns true only when the property strs[32] exists and equals
        // "true", ignoring case, so any other value means no header.
        driver.runWithRange(requiredArgs[1], begin, end, Boolean.getBoolean(strs[32]));
      }
      catch (ServerException e)
      {
        // When this logger reports no appenders, the stack trace is also printed to stderr so the
        // failure is still visible.
        if (!log.getAllAppenders().hasMoreElements()) {
          e.printStackTrace();
        }
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[58]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      if (requiredArgs.length < 2)
      {
        System.err.println(strs[68]);
        System.exit(1);
      }
      System.out.println(strs[73] + requiredArgs[1] + "");
      try
      {
        driver.runPathTask(requiredArgs[1]);
      }
      catch (ServerException e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[30]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      if (requiredArgs.length < 2)
      {
        System.err.println(strs[77]);
        System.exit(1);
      }
      System.out.println(strs[73] + requiredArgs[1] + "");
      try
      {
        driver.runPlain(requiredArgs[1]);
      }
      catch (ServerException e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[34]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      // Needs five positional arguments: offset, height and width at indexes 1 to 3 and the path
      // at index 4.
      if (requiredArgs.length < 5)
      {
        System.err.println(strs[92]);
        System.exit(1);
      }
      try
      {
        int offset;
        int height;
        int width;
        try
        {
          offset = Integer.parseInt(requiredArgs[1]);
          height = Integer.parseInt(requiredArgs[2]);
          width = Integer.parseInt(requiredArgs[3]);
        }
        catch (NumberFormatException e)
        {
          // Any one of the three numbers failing to parse rewraps the error into a single
          // ServerException.
          throw new ServerException(strs[80], e);
        }
        System.out.println(strs[69] + offset + strs[81] + height + strs[78] + width + strs[76] + requiredArgs[4] + "");
        driver.runIndexed(offset, height, width, requiredArgs[4]);
      }
      catch (ServerException e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[56]) != null)
    {
      // Uses the same optional begin and end parsing as the earlier range branch, but calls
      // runRange, which has no header flag.
      try
      {
        requiredArgs = cmd.getArgs();
        long begin = -1L;
        long end = -1L;
        try
        {
          driver.readBlockSize();
        }
        catch (FileLayerException e)
        {
          log.fatal(e.getMessage());
          System.exit(1);
        }
        if (requiredArgs.length < 2) {
          throw new ServerException(strs[88]);
        }
        if (requiredArgs.length > 2) {
          try
          {
            begin = Long.parseLong(requiredArgs[2]);
            if (requiredArgs.length > 3) {
              end = Long.parseLong(requiredArgs[3]);
            }
          }
          catch (NumberFormatException e)
          {
            throw new ServerException(strs[84], e);
          }
        }
        System.out.println(strs[73] + requiredArgs[1] + "");
        driver.runRange(requiredArgs[1], begin, end);
      }
      catch (ServerException e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[35]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      if (requiredArgs.length < 2)
      {
        System.err.println(strs[70]);
        System.exit(1);
      }
      System.out.println(strs[85] + requiredArgs[1] + "");
      // bits stays 0 unless a third positional argument is given, and writePrivateKey treats 0 as
      // a request for the default key size.
      int bits = 0;
      if (requiredArgs.length > 2) {
        bits = Integer.parseInt(requiredArgs[2]);
      }
      try
      {
        driver.writePrivateKey(requiredArgs[1], bits);
      }
      catch (ServerException e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[36]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      // Needs the input path, output path and password at indexes 1 to 3.
      if (requiredArgs.length < 4)
      {
        System.err.println(strs[29]);
        System.exit(1);
      }
      System.out.println(strs[73] + requiredArgs[1] + strs[75] + requiredArgs[2] + "");
      try
      {
        driver.decryptPrivateKey(requiredArgs[1], requiredArgs[2], requiredArgs[3]);
      }
      catch (ServerException e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[43]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      if (requiredArgs.length < 4)
      {
        System.err.println(strs[82]);
        System.exit(1);
      }
      System.out.println(strs[73] + requiredArgs[1] + strs[75] + requiredArgs[2] + "");
      try
      {
        driver.encryptPrivateKey(requiredArgs[1], requiredArgs[2], requiredArgs[3]);
      }
      catch (ServerException e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[44]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      if (requiredArgs.length < 3)
      {
        System.err.println(strs[41]);
        System.exit(1);
      }
      System.out.println(strs[73] + requiredArgs[1] + strs[75] + requiredArgs[2] + "");
      try
      {
        driver.writePublicKey(requiredArgs[1], requiredArgs[2]);
      }
      catch (ServerException e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[59]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      if (requiredArgs.length < 2)
      {
        System.err.println(strs[70]);
        System.exit(1);
      }
      // Besides the output path at index 1, this branch requires the alias property strs[16], and
      // exits with status 1 when it is missing.
      if (System.getProperty(strs[16]) == null)
      {
        System.err.println(strs[90]);
        System.exit(1);
      }
      System.out.println(strs[85] + requiredArgs[1] + strs[71] + System.getProperty(strs[16]) + strs[2]);
      try
      {
        driver.writeEncodedPublicKey(System.getProperty(strs[16]), requiredArgs[1]);
      }
      catch (ServerException e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else if (driver.systemProperties.getProperty(strs[45]) != null)
    {
      requiredArgs = cmd.getArgs();
      try
      {
        driver.readBlockSize();
      }
      catch (FileLayerException e)
      {
        log.fatal(e.getMessage());
        System.exit(1);
      }
      if (requiredArgs.length < 2)
      {
        System.err.println(strs[83]);
        System.exit(1);
      }
      // As in the branch above, the alias comes from strs[16], while index 1 gives the key-file
      // path that printKey passes to loadKeyInfo.
      if (System.getProperty(strs[16]) == null)
      {
        System.err.println(strs[90]);
        System.exit(1);
      }
      System.out.println(strs[73] + requiredArgs[1] + strs[71] + System.getProperty(strs[16]) + strs[2]);
      try
      {
        driver.printKey(System.getProperty(strs[16]), requiredArgs[1]);
      }
      catch (ServerException e)
      {
        log.fatal(e.getMessage(), e);
        System.exit(1);
      }
    }
    else
    {
      // When no action property is set, a message is printed, but control still falls through to
      // the normal exit below.
      System.err.println(strs[87]);
    }
    // A branch that completes without error reaches this exit with status 0; every handled failure
    // has already exited with status 1.
    System.exit(0);
  }
  
  private static void configureLogging()
  {
    Properties props = new Properties();
    
    // Four key and value pairs from the table are applied as the starting log4j configuration,
    // before main loads the configuration file named by strs[91].
    props.setProperty(strs[13], strs[10]);
    props.setProperty(strs[9], strs[14]);
    props.setProperty(strs[15], strs[12]);
    props.setProperty(strs[11], strs[8]);
    
    PropertyConfigurator.configure(props);
  }
}
