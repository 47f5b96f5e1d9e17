/*
 * Loads a line-based INI file into one flat Properties map keyed "section::name" and reads typed
 * values back by section and name. The constructor parses everything once: a "[name]" line sets
 * the current section, a "name=value" line is stored under it, and a line without "=" is stored
 * with an empty value. Any failure only leaves isPropertiesReaded false. saveProperties goes the
 * other way, regrouping flat keys under headers and URL-encoding values, so such a file gives back
 * the stored text only when read with urlDecodeValues true.
 */
package com.gb.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class IniWork
{
  /**
   * Shared by every instance as the charset for URL-decoding on load and URL-encoding in
   * saveProperties; the first constructor call sets it to "Cp1252" if the system property is
   * absent.
   */
  private static String defaultEncoding = System.getProperty("file.encoding");

  private String x_originalFilename;
  private Properties x_prop;
  /**
   * Header names in file order, duplicates kept; used only by isSectionExists, so a header with no
   * keys still counts there.
   */
  private Vector x_sectionName;

  private boolean x_propReaded = false;

  public IniWork(String fn)
  {
    this(fn, false);
  }

  // konstruktori
  public IniWork(String fn, boolean urlDecodeValues)
  {
    x_originalFilename = fn;
    x_prop = new Properties();
    if(defaultEncoding == null) defaultEncoding = "Cp1252";

    x_sectionName = new Vector();

    BufferedReader br = null;
    InputStreamReader isr;
    // Keys before any header get the empty prefix, so "a=1" at the top of the file is stored as
    // "::a".
    String cur_prefix = "";

    try
    {
    isr = new InputStreamReader(new FileInputStream(fn));
    br = new BufferedReader(isr);

    int idx;
    String line = "", names, value;

    while( (line = br.readLine()) != null )
    {
      line = prepareString(line.trim());
      if(line == null ||
         line.equals("")
        ) continue;

      if(line.indexOf("[") == 0)
      {
        // A "[" line must also contain "]", or substring throws and the catch ends reading,
        // keeping what was stored so far. Text after "]" is ignored, so "[db] x" gives section
        // "db".
        cur_prefix = line.substring(1, line.indexOf("]"));
        x_sectionName.add(cur_prefix);
      }
      else
      {
        // Only the first "=" splits, so "url=a=b" stores name "url" with value "a=b".
        idx = line.indexOf('=');
        if(idx == -1)
        {
          x_prop.setProperty(cur_prefix + "::" + line.trim(), "");
          continue;
        }

        names = line.substring(0, idx).trim();
        value = line.substring(idx + 1).trim();
        if(urlDecodeValues) value = URLDecoder.decode(value, defaultEncoding);

        // A repeated name in one section overwrites the earlier value; "db::host" and "web::host"
        // stay separate.
        x_prop.setProperty(cur_prefix + "::" + names, value);
      }

    }

    x_propReaded = true;

    br.close();
    isr.close();

    }
    catch(Exception e)
    {
      x_propReaded = false;
    }
    finally
    {
      try
      {
        if(br != null) br.close();
      }
      catch(Exception e)
      {
      }
    }
  }

  public int getPropertiesCount()
  {
    return x_prop.size();
  }

  public boolean isPropertiesReaded()
  {
    return x_propReaded;
  }

  // normaliseri merkkijonoa, ettei loppuun/alkuun jaa ylimaarasta whitespacea
  protected static String prepareString(String s)
  {
    s = s.trim();

    return s;
  }

  /**
   * Writes keys sorted, grouped under "[section]" headers, with values URL-encoded. Every key must
   * contain "::". Any failure, such as a key without it or an unwritable path, throws
   * RuntimeException, and the file may be left partly written.
   */
  public static void saveProperties(Properties prop, String fn)
  {
    FileOutputStream fos = null;
    BufferedWriter bw = null;
    OutputStreamWriter osw;
    String cur_prefix = "";

    try
    {
      fos = new FileOutputStream(fn);
      osw = new OutputStreamWriter(fos);
      bw = new BufferedWriter(osw);

      Enumeration nam = prop.propertyNames();
      Vector v = new Vector();

      while(nam.hasMoreElements()) v.add(nam.nextElement());
      // Sorting puts keys with the same prefix next to each other, so each header is written once.
      // Keys with the empty prefix match the starting cur_prefix and are written before any
      // header, where the constructor reads them back under that same empty prefix.
      Collections.sort(v);

      for(int i = 0; i < v.size(); i++)
      {
        String key = (String)v.elementAt(i);
        String prefix = key.substring(0, key.indexOf("::"));

        if(!prefix.equals(cur_prefix))
        {
          if(!cur_prefix.equals(""))
          {
            bw.newLine();
          }

          cur_prefix = prefix;
          bw.write("[" + cur_prefix + "]", 0, cur_prefix.length() + 2); //[cur_prefix]
          bw.newLine();
        }

        String names = key.substring(key.indexOf("::") + 2);
        bw.write(names + "=", 0, names.length() + 1);

        String val = prop.getProperty(key);
        val = URLEncoder.encode(val, defaultEncoding);

        bw.write(val, 0, val.length());
        bw.newLine();
      }

      bw.flush();
      fos.flush();
      fos.close();
    }
    catch(Exception e)
    {
      throw new RuntimeException("Cannot save " + fn, e);
    }
    finally
    {
      try
      {
        if(fos != null) fos.close();
      }
      catch(Exception e)
      {
      }
    }
  }


  public boolean isPropertyExists(String section, String prop)
  {
    return x_prop.getProperty(section + "::" + prop) != null;
  }

  // lue merkkijonon, jos ei asetettu -> palauta default
  public String getStringProperties(String section, String prop, String defaultValue)
  {
    // getProperty gives defaultValue only for an absent key; the check below also covers a present
    // but empty value. Example: "port=" with default "80" gives "80", with a null default it gives
    // "".
    String ret = x_prop.getProperty(section + "::" + prop, defaultValue);

    if((defaultValue != null) &&
       (ret == null ||
       ret.length() == 0)
      )
    {
      return defaultValue;
    }

    return ret;
  }

  // lue merkkijonon, jos ei asetettu, palauta null
  public String getStringProperties(String section, String prop)
  {
    return getStringProperties(section, prop, null);
  }

  public int getIntProperties(String section, String prop)
  {
    return getIntProperties(section, prop, 0);
  }

  public int getIntProperties(String section, String prop, int defaultValue)
  {
    // An absent key gives the default, and an empty or non-numeric value fails parsing and gives
    // it too: "x" with default 5 returns 5.
    String text = getStringProperties(section, prop, null);

    if(text == null)
    {
      return defaultValue;
    }

    int ret = 0;

    try
    {
      ret = Integer.parseInt(text);
    }
    catch(Exception ex)
    {
      ret = defaultValue;
    }

    return ret;
  }

  public long getLongProperties(String section, String prop)
  {
    return getLongProperties(section, prop, 0);
  }

  public long getLongProperties(String section, String prop, long defaultValue)
  {
    String text = getStringProperties(section, prop, null);

    if(text == null)
    {
      return defaultValue;
    }

    long ret = 0;

    try
    {
      ret = Long.parseLong(text);
    }
    catch(Exception ex)
    {
      ret = defaultValue;
    }

    return ret;
  }

  public boolean getBooleanProperties(String section, String prop)
  {
    // Boolean.valueOf is true only for "true" in any case; an absent key, "yes" or "1" give false.
    String text = getStringProperties(section, prop);
    boolean ret = false;

    try
    {
      ret = Boolean.valueOf(text).booleanValue();
    }
    catch(Exception ex)
    {
      ret = false;
    }

    return ret;
  }

  public String getOriginalFileName()
  {
    return x_originalFilename;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer(1024);
    Enumeration en = x_prop.keys();
    Vector v = new Vector();

    while(en.hasMoreElements())
    {
      Object key = en.nextElement();
      Object value = x_prop.get(key);

      v.add(key + " = " + value);
    }

    Collections.sort(v);

    for(Iterator it = v.iterator(); it.hasNext();)
    {
      sb.append(it.next());
      sb.append("\r\n");
    }

    return sb.toString();
  }

  public Properties getPropertiesBySectionName(String sectionName)
  {
    // The "::" suffix keeps section "d" from matching keys of section "db"; returned names lose
    // the prefix, so "db::host" becomes "host".
    String str2compare = sectionName + "::";
    Properties ret = new Properties();

    for (Enumeration en = x_prop.keys(); en.hasMoreElements();)
    {
      String key = (String) en.nextElement();

      if (!key.startsWith(str2compare))
      {
        continue;
      }

      ret.setProperty(key.substring(str2compare.length()), (String) x_prop.
                      get(key));
    }

    return ret;
  }

  public boolean isSectionExists(String name)
  {
    for(int i = 0; i < x_sectionName.size(); i++)
    {
      String sname = (String)x_sectionName.elementAt(i);
      if(sname.equals(name))
      {
        return true;
      }
    }

    return false;
  }
}
