/*
 * Shared helpers: a DocumentBuilderFactory and XPathFactory configured once in the static block
 * and used by dom and XNode, reading streams, files and bytes as UTF-8 text, null and blank checks
 * over varargs, and small map and list builders. dom parses a stream into a Document, toXPath
 * wraps a node so XPath queries run against it, and readString reads a whole stream or file into a
 * string.
 */
package com.gb.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UTL
{
  /**
   * Charset for every bytes-to-text conversion here except toString(Exception).
   */
  public static final String DEFAULT_ENCODING = "UTF-8";

  // -------------------------------------------------------------------------------------------------------------------------
  // Static DOM stuff...
  // -------------------------------------------------------------------------------------------------------------------------

  private static DocumentBuilderFactory _dbf = null;
  private static XPathFactory _xpath = null;

  static {
    try {
      _dbf = DocumentBuilderFactory.newInstance();
      _dbf.setIgnoringComments(true);
      _dbf.setNamespaceAware(false);
      _dbf.setValidating(false);
      _dbf.setIgnoringElementContentWhitespace(true);

      // Keep parsed documents from pulling in external entities or DTDs
      try {
        // These calls share one try, so if one feature is unsupported the ones after it are
        // skipped, but the factory is still kept.
        _dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        _dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        _dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (Exception err) {}

      try {
        // If this fails _xpath stays null, each XNode gets a null _xp, and its methods return
        // their fallback results.
        _xpath = XPathFactory.newInstance();
      } catch (Exception err) {}
    }
    catch (Exception e) {
      System.err.print("** Issuse loading DOM: \n\n" + toString(e));
    }
  }

  public static final Document dom(InputStream in) {
    try {
      // Each call builds its own DocumentBuilder from the shared factory; any parse error becomes
      // a RuntimeException.
      return _dbf.newDocumentBuilder().parse(in);
    }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  public static final XNode toXPath(Node node) {
    return new XNode(node);
  }

  // -------------------------------------------------------------------------------------------------------------------------
  // General stuff
  // -------------------------------------------------------------------------------------------------------------------------

  public static final String toString(Exception e) {
    // The stack trace text uses the platform's default charset, not DEFAULT_ENCODING.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(baos);
    e.printStackTrace(pw);
    pw.flush();
    return baos.toString();
  }

  public static final boolean isNull(Object ... values) {
    // True when any argument is null; no arguments gives false.
    for (Object v: values)
      if (v == null) return true;
    return false;
  }

  public static final boolean isBlank(String ... texts) {
    for (String v: texts) {
      if (isNull(v)) return true;
      // Whitespace-only text counts as blank, so isBlank("a", " ") is true.
      if (v.trim().length() == 0) return true;
    }

    return false;
  }

  // -------------------------------------------------------------------------------------------------------------------------
  // Stream utils
  // -------------------------------------------------------------------------------------------------------------------------

  public static final String readString(InputStream in) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(in, out);
    try {
      // The stream is read to its end but not closed; the caller still owns it.
      return out.toString(DEFAULT_ENCODING);
    }
    catch (UnsupportedEncodingException e ){ return null; }
  }

  public static final void copy(InputStream source, OutputStream dest) {
    byte[] buf = new byte[32768];
    int size = 0;

    // With a non-empty buffer read returns at least one byte or -1, so this runs to end of stream;
    // dest is neither flushed nor closed.
    try {
      while ((size = source.read(buf)) > 0) dest.write(buf, 0, size);
    }
    catch (IOException e){ throw new RuntimeException(e); }
  }

   public static String readString(File file) throws Throwable {
    FileInputStream fis = null;
    String ret;

    try
    {
      fis = new FileInputStream(file);
      ret = readString(fis);
      fis.close();
      // Clearing fis after a successful close keeps finally from closing it again; after an
      // earlier exception finally closes it and the exception still propagates.
      fis = null;
    }
    finally
    {
      if(fis != null) close(fis);
    }

    return ret;
  }

  public static final void close(Closeable ... closeit) {
    // A null element or a failing close is ignored and the rest are still closed.
    for (Closeable c: closeit)
      try { c.close(); } catch (Exception e) {}
  }

  // -------------------------------------------------------------------------------------------------------------------------
  // Utils
  // -------------------------------------------------------------------------------------------------------------------------

  public static final <T> T get(Map map, String key, T defaultValue) {
    // The cast is unchecked; a wrong type shows up as ClassCastException where the caller uses the
    // result.
    T v = (T)map.get(key);
    if (v == null) return defaultValue;
    return v;
  }

  public static final <T> Map<T, T> toMap(T ... value) {
    HashMap<T, T> ret = new HashMap<T, T>();

    // Arguments are key, value pairs; an odd count throws at the last key, and a repeated key
    // keeps its last value.
    for (int i = 0; i < value.length; i += 2) {
      ret.put(value[i], value[i + 1]);
    }

    return ret;
  }

  public static final <T> List<T> toList(T ... value) {
    ArrayList<T> ret = new ArrayList<T>();

    for (int i = 0; i < value.length; i++){
      ret.add(value[i]);
    }

    return ret;
  }

  /**
   * Runs XPath queries against a single node, each wrapper with its own XPath instance.
   */
  public static class XNode {
    private final Node _node;
    private final XPath _xp;

    public XNode(Node node) {
      _node = node;
      if (_xpath != null) {
        _xp = _xpath.newXPath();
      }
      else
        _xp = null;
    }

    public String string(String xpath) {
      try {
        // Any XPath error, a null _xp included, gives "" instead of an exception; list and bool
        // fall back to an empty list and false the same way.
        return _xp.evaluate(xpath, _node);
      } catch (Exception e) {
        return "";
      }

    }

    public List<Node> list(String xpath) {
      ArrayList<Node> found = new ArrayList<Node>();

      try {
        NodeList list = (NodeList) _xp.evaluate(xpath, _node, XPathConstants.NODESET);
        for (int i = 0; i < list.getLength(); i++)
          found.add(list.item(i));
        return found;
      } catch (Exception e) {
        return found;
      }
    }

    public boolean bool(String xpath) {
      try {
        return (Boolean)_xp.evaluate(xpath, _node, XPathConstants.BOOLEAN);
      } catch (Exception e) {
        return false;
      }
    }

  }
  
  
  public static String getString(byte[] data)
  {
    // Null gives null; otherwise the bytes are decoded as UTF-8.
    if(data == null) return null;
    
    try
    {
      return new String(data, DEFAULT_ENCODING);
    }
    catch(Exception e)
    {
    }

    return null;
  }
  
}
