/*
 * Wraps a DOM Document that holds settings as elements keyed by an id attribute, and reads or
 * writes their text by tag and id. setOrCreateElement updates the first matching element or
 * appends a new one under the root. getElementText and getElementLong read values back and treat a
 * missing element as empty. toBytes serialises the document through DbDocumentLoader and encodes
 * it with a fixed charset. Tag names and messages are static strings set once when the class
 * loads.
 */
package com.dalralin.backup.server.xml;

import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.backup.server.web.tree.DbDocumentLoader;
import com.dalralin.util.ServerException;

import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDocumentHelper
{
  public static String rootTag;
  public static String elementTag;
  public static String valueTag;
  /**
   * The document is held by reference, so changes made here are visible to every other holder of
   * it, and the reverse.
   */
  protected Document document;
  public static boolean pendingFlag;
  private static final String[] STRINGS;
  
  static
  {
    STRINGS = new String[] {
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars(""))
    };
    rootTag = decode(toChars(""));
    elementTag = decode(toChars(""));
    valueTag = decode(toChars(""));
  }
  
  public XmlDocumentHelper(Document document) {
    this.document = document;
  }
  
  public Document getDocument() {
    return this.document;
  }
  
  /**
   * Scans elements with the given tag in document order and compares their id attribute; the first
   * match has its text replaced and the method returns. With no match, a new element carrying that
   * id and value is appended as the last child of the root, not next to other elements of the same
   * tag.
   */
  public void setOrCreateElement(String tag, String id, String value) {
    boolean bool = pendingFlag;
    NodeList list = this.document.getElementsByTagName(tag);
    int current = 0;
    Element element;
    while (current < list.getLength()) {
      Node node = list.item(current);
      // Node type 1 is Node.ELEMENT_NODE, and getElementsByTagName yields only elements, so this
      // check just guards the cast.
      if (node.getNodeType() == 1) {
        element = (Element)node;
        if (id.equals(element.getAttribute(STRINGS[4]))) {
          element.setTextContent(value);
          return;
        }
      }
      current++;
      if (bool) {
        ScreenCounters.counter++;
        break;
      }
    }
    Element elemRoot = this.document.getDocumentElement();
    element = this.document.createElement(tag);
    element.setAttribute(STRINGS[4], id);
    element.setTextContent(value);
    elemRoot.appendChild(element);
  }
  
  /**
   * Returns the text of the first element with the given tag and id. A missing element and an
   * element without text both give the empty string, never null.
   */
  public String getElementText(String tag, String id) {
    boolean bool = pendingFlag;
    String result = null;
    NodeList list = this.document.getElementsByTagName(tag);
    int current = 0;
    while (current < list.getLength()) {
      Node node = list.item(current);
      if (node.getNodeType() == 1) {
        Element element = (Element)node;
        if (id.equals(element.getAttribute(STRINGS[4]))) {
          result = element.getTextContent();
          break;
        }
      }
      current++;
    }
    if (result == null) {
      result = "";
    }
    if (ScreenCounters.counter != 0) {
      pendingFlag = bool ? false : true;
    }
    return result;
  }
  
  /**
   * Example: the text "42" gives 42, a missing element gives 0, and the text "4x" raises a
   * ServerException with the bad value in its message.
   */
  public long getElementLong(String tag, String id) throws ServerException {
    long returnValue = 0L;
    String value = getElementText(tag, id);
    if (value.isEmpty()) {
      return returnValue;
    }
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new ServerException(STRINGS[0] + value + STRINGS[1], e);
    }
  }
  
  public byte[] toBytes() throws UnsupportedEncodingException, TransformerException {
    return DbDocumentLoader.toXmlString(this.document).getBytes(STRINGS[2]);
  }
  
  public Element getRootElement() {
    return this.document.getDocumentElement();
  }
  
  public NodeList getElementsByTag(String elemName) {
    return this.document.getElementsByTagName(elemName);
  }
  
  /**
   * Compares the root element's attribute with a fixed word, ignoring case. DOM reads an absent
   * attribute as the empty string rather than null, so no null check is needed.
   */
  public boolean isRootAttributeTrue(String attributeName) {
    return this.document.getDocumentElement().getAttribute(attributeName).equalsIgnoreCase(STRINGS[3]);
  }
  
  // A string of one character gets an extra mask on that character.
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x78;
    }
    return chars;
  }
  
  // Decodes an obfuscated string constant with a five-value XOR key.
  private static String decode(char[] chars) {
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 112;
        break;
      case 1:
        key = 85;
        break;
      case 2:
        key = 106;
        break;
      case 3:
        key = 115;
        break;
      default:
        key = 120;
        break;
      }
      chars[i] ^= key;
      i++;
    }
    return new String(chars).intern();
  }
}
