/*
 * Models one node of an in-memory XML tree, holding a name, optional text data, an attribute map,
 * an ordered child list and a CDATA flag, and renders it to markup with write(), which recurses
 * into every child. Static tables built once at class load map each special character to its
 * entity and back, each with a precompiled pattern. escapeXML, unescapeXML and
 * createAttributeString draw on those tables to put text and attribute values into entity form.
 * Children are attached with addChild or newChild, neither of which sets the child's parent, so
 * setParent has to be called separately for getParent to return anything.
 */
package com.dalralin.backup.server.util;

import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class XMLElement {
  public static final String APOS_ENTITY;
  public static final String QUOTE_ENTITY;
  public static final String GT_ENTITY;
  public static final String LT_ENTITY;
  public static final String AMP_ENTITY;
  private static final String[] MARKUP;
  public static final String APOS = "";
  public static final String QUOTE = "";
  public static final String GT = "";
  public static final String LT = "";
  public static final String AMP = "";
  /**
   * ESCAPE maps a special character to its entity, UNESCAPE maps the entity back, and the two
   * pattern maps hold a compiled Pattern for each key of the matching map; all four are
   * unmodifiable once the static block finishes.
   */
  protected static Map ESCAPE;
  protected static Map UNESCAPE;
  protected static Map ESCAPE_PATTERN;
  protected static Map UNESCAPE_PATTERN;
  protected String name;
  protected String data;
  protected XMLElement parent;
  protected Map attributes;
  protected List children;
  /**
   * Boxed, so setting it to null makes the unboxing in write throw NullPointerException whenever
   * data is present.
   */
  protected Boolean cdataContent;

  static {
      APOS_ENTITY = decode("");
      QUOTE_ENTITY = decode("");
      LT_ENTITY = decode("");
      AMP_ENTITY = decode("");
      GT_ENTITY = decode("");
      final String[] markup = new String[5];
      markup[0] = decode("");
      markup[1] = decode("");
      markup[2] = decode("");
      markup[3] = decode("");
      markup[4] = decode("");
      MARKUP = markup;
      XMLElement.ESCAPE = new HashMap();
      XMLElement.UNESCAPE = new HashMap();
      XMLElement.ESCAPE_PATTERN = new HashMap();
      XMLElement.UNESCAPE_PATTERN = new HashMap();
      XMLElement.ESCAPE.put(XMLElement.APOS, XMLElement.APOS_ENTITY);
      XMLElement.ESCAPE.put(XMLElement.QUOTE, XMLElement.QUOTE_ENTITY);
      XMLElement.ESCAPE.put(XMLElement.GT, XMLElement.GT_ENTITY);
      XMLElement.ESCAPE.put(XMLElement.LT, XMLElement.LT_ENTITY);
      XMLElement.ESCAPE.put(XMLElement.AMP, XMLElement.AMP_ENTITY);
      // Each character key is compiled with Pattern.compile as given, so it is matched as a
      // regular expression; the inverse map and the entity patterns are built in the same pass so
      // the four maps share one key set.
      for (final String s4 : (Set<String>)XMLElement.ESCAPE.keySet()) {
          XMLElement.ESCAPE_PATTERN.put(s4, Pattern.compile(s4));
          XMLElement.UNESCAPE.put(XMLElement.ESCAPE.get(s4), s4);
          XMLElement.UNESCAPE_PATTERN.put(XMLElement.ESCAPE.get(s4), Pattern.compile((String)XMLElement.ESCAPE.get(s4)));
      }
      // Wrapping happens only after all entries are in, since puts on the wrapped views would
      // throw UnsupportedOperationException.
      XMLElement.ESCAPE = Collections.unmodifiableMap(XMLElement.ESCAPE);
      XMLElement.UNESCAPE = Collections.unmodifiableMap(XMLElement.UNESCAPE);
      XMLElement.ESCAPE_PATTERN = Collections.unmodifiableMap(XMLElement.ESCAPE_PATTERN);
      XMLElement.UNESCAPE_PATTERN = Collections.unmodifiableMap(XMLElement.UNESCAPE_PATTERN);
  }

   // Reverses the XOR obfuscation applied to the string constants.
   private static String decode(final String s) {
      final char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 21;
               break;
            case 1:
               key = 107;
               break;
            case 2:
               key = 113;
               break;
            case 3:
               key = 69;
               break;
            default:
               key = 83;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      // Interning means equal results share one String instance, which matters where constants are
      // compared with != instead of equals.
      return new String(chars).intern();
   }
   
   public XMLElement(final String name) {
      this(name, null);
   }
   
   public XMLElement(final String name, final String data) {
      this.name = null;
      this.data = null;
      this.parent = null;
      this.attributes = new HashMap();
      this.children = new ArrayList();
      this.cdataContent = false;
      this.name = name;
      this.data = data;
   }
   
   public static String escapeXML(final String s) {
      final boolean b = KeyValueMap.controlFlag;
      if (s == null) {
         return s;
      }
      // The ampersand is replaced before any other character, so the ampersands introduced by the
      // other entities later on are not escaped a second time.
      String replaceAll = ((Pattern)XMLElement.ESCAPE_PATTERN.get(XMLElement.AMP)).matcher(s).replaceAll((String)XMLElement.ESCAPE.get(XMLElement.AMP));
      for (final String s2 : (Set<String>)XMLElement.ESCAPE.keySet()) {
         // Compares by reference; this works because the ESCAPE keys are the same constant objects
         // as AMP, so the ampersand key is matched and skipped.
         if (s2 != XMLElement.AMP || b) {
            replaceAll = ((Pattern)XMLElement.ESCAPE_PATTERN.get(s2)).matcher(replaceAll).replaceAll((String)XMLElement.ESCAPE.get(s2));
            if (b) {
               break;
            }
         }
      }
      return replaceAll;
   }
   
   public static String unescapeXML(final String s) {
      final boolean b = KeyValueMap.controlFlag;
      String s2 = s;
      // A null input is not checked here, unlike escapeXML, so matcher throws NullPointerException
      // for null.
      for (final String s3 : (Set<String>)XMLElement.UNESCAPE.keySet()) {
         s2 = ((Pattern)XMLElement.UNESCAPE_PATTERN.get(s3)).matcher(s2).replaceAll((String)XMLElement.UNESCAPE.get(s3));
         if (b) {
             break;
         }
      }
      return s2;
   }
   
   public static String createAttributeString(final String s, String s2) {
      if (s2 == null) {
         s2 = "";
      }
      final int index = s2.indexOf(XMLElement.QUOTE);
      final int index2 = s2.indexOf(XMLElement.APOS);
      // With neither quote nor apostrophe in the value, the escaped value is joined with MARKUP[4]
      // and closed with QUOTE.
      if (index == -1 && index2 == -1) {
         return s + XMLElement.MARKUP[4] + escapeXML(s2) + XMLElement.QUOTE;
      }
      String s3;
      // The delimiter is the character that occurs later or not at all: an apostrophe at index 1
      // and a quote at index 3 pick APOS, while a quote at 1 and an apostrophe at 3 pick QUOTE.
      if (index2 == -1 || index2 >= index) {
         s3 = XMLElement.QUOTE;
      }
      else {
         s3 = XMLElement.APOS;
      }
      return s + '=' + s3 + ((Pattern)XMLElement.ESCAPE_PATTERN.get(s3)).matcher(escapeXML(s2)).replaceAll((String)XMLElement.ESCAPE.get(s3)) + s3;
   }
   
   public String getName() {
      return this.name;
   }
   
   public void setName(final String name) {
      this.name = name;
   }
   
   public String getData() {
      return this.data;
   }
   
   public void setData(final String data) {
      this.data = data;
   }
   
   public XMLElement getParent() {
      return this.parent;
   }
   
   public void setParent(final XMLElement parent) {
      this.parent = parent;
   }
   
   public String getAttribute(final String s) {
      return (String)this.attributes.get(s);
   }
   
   public void setAttribute(final String s, final String s2) {
      this.attributes.put(s, s2);
   }
   
   public Map getAttributes() {
      return this.attributes;
   }
   
   public void setAttributes(final Map attributes) {
      this.attributes = attributes;
   }
   
   public Boolean removeChild(final XMLElement xmlElement) {
      // List.remove uses equals, which this class does not override, so only the identical
      // instance is removed; the result is true when it was present.
      return this.children.remove(xmlElement);
   }
   
   public void addChild(final XMLElement xmlElement) {
      this.children.add(xmlElement);
   }
   
   public XMLElement newChild(final String s) {
      return this.newChild(s, null);
   }
   
   public XMLElement newChild(final String s, final String s2) {
      final XMLElement xmlElement = new XMLElement(s, s2);
      this.addChild(xmlElement);
      return xmlElement;
   }
   
   public void addChildren(final List list) {
      this.children.addAll(list);
   }
   
   public Boolean removeChildren(final List list) {
      return this.children.removeAll(list);
   }
   
   public List getChildren() {
      // Returns the live list, so changes made through it alter what write() renders.
      return this.children;
   }
   
   public void setChildren(final List children) {
      this.children = children;
   }
   
   public Boolean isCdataContent() {
      return this.cdataContent;
   }
   
   public void setCdataContent(final Boolean cdataContent) {
      this.cdataContent = cdataContent;
   }
   
   public String write() {
      final boolean b = KeyValueMap.controlFlag;
      StringBuffer sb = new StringBuffer();
      for (final String s : (Set<String>)this.attributes.keySet()) {
         // Each attribute is written as a leading space plus its name-and-value string, in the
         // HashMap's iteration order.
         sb.append(" ").append(createAttributeString(s, (String)this.attributes.get(s)));
         if (b) {
            break;
         }
      }
      StringBuffer sb2 = new StringBuffer();
      for (final XMLElement xmlElement : (List<XMLElement>)this.children) {
         sb2.append(xmlElement.write());
         if (b) {
            break;
         }
      }
      String escapeXML = null;
      if (this.data != null) {
         // CDATA content is wrapped in MARKUP[3] and MARKUP[2] without escaping; otherwise the
         // data goes through escapeXML.
         if (this.cdataContent) {
            escapeXML = XMLElement.MARKUP[3] + this.data + XMLElement.MARKUP[2];
         }
         else {
            escapeXML = escapeXML(this.data);
         }
      }
      StringBuffer sb3 = new StringBuffer();
      writeTag: {
         // An element with no data and no rendered children is closed with MARKUP[0] straight
         // after its attributes, so no separate end tag is written.
         if (escapeXML == null && sb2.toString().equals("")) {
            sb3.append(XMLElement.LT).append(this.name).append(sb).append(XMLElement.MARKUP[0]);
            if (!b) {
               break writeTag;
            }
         }
         sb3.append(XMLElement.LT).append(this.name).append(sb).append(XMLElement.GT);
         if (escapeXML != null) {
            sb3.append(escapeXML);
         }
         sb3.append(sb2);
         sb3.append(XMLElement.MARKUP[1]).append(this.name).append(XMLElement.GT);
      }
      final String string = sb3.toString();
      if (ScreenCounter.counter != 0) {
         KeyValueMap.controlFlag = !b;
      }
      return string;
   }
}
