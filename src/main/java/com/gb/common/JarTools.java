/*
 * Lists class path entries as files and reads each jar's manifest into a flat name-to-value map.
 * getClassPath takes entries from the system class loader's URLs when it is a URLClassLoader, else
 * from java.class.path, and passes entries containing "*" to FileTools.expandWildcards. It can
 * also drop paths that do not exist. getJarsInfo uses only existing entries, skips directories and
 * files that cannot be opened as jars, and wraps each remaining jar in a JarInfo. main prints
 * them.
 */
package com.gb.common;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarTools {

  /**
   * Searching for "indow" matches the OS name whatever the case of its first letter.
   */
  private static final boolean IS_WINDOWS = System.getProperty("os.name").contains("indow");

  public static List<File> getClassPath() {
    return getClassPath(false);
  }

  public static List<File> getClassPath(boolean onlyExistingFilesAndFolders) {
    ArrayList<File> ret = new ArrayList<File>();

    // A URLClassLoader (up to Java 8) gives its URLs; from Java 9 on the system class loader is
    // none, and the entries of java.class.path are used instead.
    ClassLoader scl = ClassLoader.getSystemClassLoader();
    String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
    if (scl instanceof URLClassLoader) {
      URL[] urls = ((URLClassLoader) scl).getURLs();
      if (urls == null) return ret;
      entries = new String[urls.length];
      for (int i = 0; i < urls.length; i++) {
        // The URL path is percent-encoded ("%20" for a space); the URI gives it decoded.
        try {
          entries[i] = urls[i].toURI().getPath();
        } catch (URISyntaxException e) {
          // Fallback for a URL that is not a valid URI: its path as given, still percent-encoded.
          entries[i] = urls[i].getFile();
        }
      }
    }

    for (int i = 0; i < entries.length; i++) {
      String singleCp = entries[i];

      if (!singleCp.contains("*")) {
        ret.add(new File(singleCp));
      } else {
        // On Windows the entry's first character is dropped before expansion; the returned files
        // take the wildcard entry's place.
        ret.addAll(FileTools.expandWildcards(IS_WINDOWS ? singleCp.substring(1) : singleCp));
      }

    }

    if (onlyExistingFilesAndFolders) {
      // Stepping i back after a removal checks the element that shifted into slot i; without it,
      // the second of two missing entries in a row would stay.
      for (int i = 0; i < ret.size(); i++) {
        if (!ret.get(i).exists()) {
          ret.remove(i);
          i--;
        }
      }
    }

    return ret;

  }

  public static List<JarInfo> getJarsInfo() {
    ArrayList<JarInfo> ret = new ArrayList<JarInfo>();

    List<File> jars = getClassPath(true);

    for (File f : jars) {
      // Directories on the class path are skipped; only regular files are opened as jars.
      if (!f.isFile()) continue;

      JarInfo ji = new JarInfo(f);

      try (JarFile jf = new JarFile(f)) {
        Manifest mf = jf.getManifest();
        // A jar without a manifest is listed with no attributes.
        if (mf == null) mf = new Manifest();

        ji.addAttributes(null, mf.getMainAttributes());

        Iterator<Map.Entry<String, Attributes>> it = mf.getEntries().entrySet().iterator();

        while (it.hasNext()) {
          Map.Entry<String, Attributes> e = it.next();
          ji.addAttributes(e.getKey(), e.getValue());
        }
      } catch (IOException e) {
        // A file that cannot be read as a jar is left out of the result.
        continue;
      }

      ret.add(ji);
    }

    return ret;
  }

  // ---------------------------------------------------------------------------------------------
  // Implementation specific helpers...
  // ---------------------------------------------------------------------------------------------

  public static class JarInfo {
    private File _file;
    /**
     * Main attributes under their bare name, named entries' attributes as "entry.attribute";
     * "Sealed" under entry "com/x/" becomes "com/x/.Sealed".
     */
    private Map<String, String> _manifest;

    private JarInfo(File file) {
      _file = file;
      _manifest = new HashMap<String, String>();
    }

    @SuppressWarnings("unchecked")
    private void addAttributes(String sectionName, Attributes attrs) {
      Iterator<Map.Entry<Object, Object>> it = attrs.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<Object, Object> e = it.next();

        if (sectionName == null) {
          // A later attribute with the same key overwrites the earlier one.
          _manifest.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        } else {
          _manifest.put(sectionName + "." + String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
      }
    }

    /**
     * This getter and the ones after it read main-section attributes only; null when the manifest
     * lacks them.
     */
    public String getSpecificationTitle() {
      return _manifest.get("Specification-Title");
    }

    public String getSpecificationVersion() {
      return _manifest.get("Specification-Version");
    }

    public String getSpecificationVendor() {
      return _manifest.get("Specification-Vendor");
    }

    public String getImplementationTitle() {
      return _manifest.get("Implementation-Title");
    }

    public String getImplementationVersion() {
      return _manifest.get("Implementation-Version");
    }

    public String getImplementationVendor() {
      return _manifest.get("Implementation-Vendor");
    }

    public String getScmRevision() {
      return _manifest.get("SCM-Revision");
    }

    public String getBuildOn() {
      return _manifest.get("Build-On");
    }

    public File getFile() {
      return _file;
    }

    public Set<String> getManifestAttributesIterator() {
      return _manifest.keySet();
    }

    public String getManifestAttribute(String name) {
      return _manifest.get(name);
    }

    @Override
    public String toString() {
      return "JarInfo [_file=" + _file + ", _manifest=" + _manifest + "]";
    }

  }

  public static void main(String[] args) throws Exception {
    List<JarInfo> lst = getJarsInfo();

    for (JarInfo ji : lst) {
      System.out.println(ji);
    }
  }



}
