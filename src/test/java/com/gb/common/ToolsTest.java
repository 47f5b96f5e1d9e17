/*
 * Tests the helper classes of com.gb.common, one area per test: date formatting and interval
 * parsing, wildcard file listing, ini reading and saving, JSON with comments and conversion to
 * Java collections, XPath queries on a DOM, stream and string helpers, and manifest reading for
 * class path jars. Files are written to JUnit temporary directories. Two assertions need more than
 * that: the pom.* pattern needs the project root as working directory, and the descriptor count
 * needs a Unix JVM.
 */
package com.gb.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.sun.management.UnixOperatingSystemMXBean;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {

  @Test
  void dateTimesAndIntervals() throws Exception {
    Date d = new Date(1234567890123L);
    assertEquals(d, DateTimeTools.parseDateTimeIsoMillis(DateTimeTools.dateTimeIsoMillis(d)));
    // The RFC form keeps whole seconds only, so the 123 ms of 1234567890123 are lost and parsing
    // gives 1234567890000.
    assertEquals(new Date(1234567890000L), DateTimeTools.parseDateTimeRfc(DateTimeTools.dateTimeRfc(d)));
    assertTrue(DateTimeTools.date(d).matches("\\d{4}-\\d\\d-\\d\\d"));
    // A date with no time part does not parse as ISO with millis; the NoEx variant returns null
    // rather than throwing.
    assertNull(DateTimeTools.parseDateTimeIsoMillisNoEx("2009-02-13"));
    // 15 m is 15 × 60 × 1000 = 900000 ms; a space between the number and the unit is allowed.
    assertEquals(900000, DateTimeTools.parseTimeInterval("15 m"));
    // Negative amounts and unknown units such as w both give -1.
    assertEquals(-1, DateTimeTools.parseTimeInterval("-5s"));
    assertEquals(-1, DateTimeTools.parseTimeInterval("5 w"));
    // Blank text returns the supplied default, here 7.
    assertEquals(7, DateTimeTools.parseTimeInterval(" ", 7));
  }

  @Test
  void expandWildcards(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("a.txt"), "");
    Files.writeString(dir.resolve("b.log"), "");
    assertEquals(List.of(dir.resolve("a.txt").toFile()), FileTools.expandWildcards(dir + "/*.txt"));
    // A directory that does not exist gives an empty list, not an exception.
    assertEquals(List.of(), FileTools.expandWildcards(dir + "/missing/*.txt"));
    // A relative pattern is matched in the working directory, and the result keeps the relative
    // path.
    assertEquals(List.of(new File("pom.xml")), FileTools.expandWildcards("pom.*"));

    UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    long open = os.getOpenFileDescriptorCount();
    // If each call leaked its directory stream, 100 calls would open about 100 descriptors; the
    // limit of 50 leaves room for descriptors opened elsewhere meanwhile.
    for (int i = 0; i < 100; i++) FileTools.expandWildcards(dir + "/*.txt");
    assertTrue(os.getOpenFileDescriptorCount() - open < 50, "directory streams left open");
  }

  @Test
  void iniReadAndSave(@TempDir Path dir) throws Exception {
    Path ini = dir.resolve("a.ini");
    // The sample holds a key before any section, a value containing =, a key with no =, a
    // non-numeric value and a section with no entries.
    Files.writeString(ini, "top=1\n[S]\nname = a=b\nflag\nnum=42\nbad=x\nyes=TRUE\n[Empty]\n");
    IniWork iw = new IniWork(ini.toString());
    assertTrue(iw.isPropertiesReaded());
    assertEquals("1", iw.getStringProperties("", "top"));
    // Only the first = splits key from value, and the spaces around it are dropped.
    assertEquals("a=b", iw.getStringProperties("S", "name"));
    assertTrue(iw.isPropertyExists("S", "flag"));
    // flag exists but has no value, so the default d is returned.
    assertEquals("d", iw.getStringProperties("S", "flag", "d"));
    assertEquals(42, iw.getIntProperties("S", "num"));
    // x is not a number, so the default 5 is returned instead.
    assertEquals(5, iw.getIntProperties("S", "bad", 5));
    assertEquals(9, iw.getLongProperties("S", "none", 9));
    assertTrue(iw.getBooleanProperties("S", "yes"));
    // S holds name, flag, num, bad and yes: five entries.
    assertEquals(5, iw.getPropertiesBySectionName("S").size());
    assertTrue(iw.isSectionExists("Empty"));
    // Section names are case-sensitive: S exists, s does not.
    assertFalse(iw.isSectionExists("s"));

    Properties p = new Properties();
    // A Section::key name is written as key under [Section]; the value with spaces, & and = must
    // survive the round trip unchanged.
    p.setProperty("X::k", "a b&c=d");
    p.setProperty("Y::n", "2");
    Path out = dir.resolve("b.ini");
    IniWork.saveProperties(p, out.toString());
    IniWork back = new IniWork(out.toString(), true);
    assertEquals("a b&c=d", back.getStringProperties("X", "k"));
    assertEquals(2, back.getIntProperties("Y", "n"));

    p.setProperty("nosection", "1");
    // A key with no :: cannot be placed in a section and is refused.
    assertThrows(RuntimeException.class, () -> IniWork.saveProperties(p, out.toString()));
    // A target in a missing directory also fails, with a RuntimeException.
    assertThrows(RuntimeException.class, () -> IniWork.saveProperties(new Properties(), dir.resolve("no/c.ini").toString()));
  }

  @Test
  void json(@TempDir Path dir) throws Throwable {
    Path file = dir.resolve("c.json");
    Files.writeString(file, "// head\n{ \"a\" : \"x // \\\"y\\\" /* z */\", /* note */\n \"b\": [1, {\"c\": true}] }");
    JSONObject obj = (JSONObject) JsonTools.readJsonFile(file.toFile());
    assertEquals("x // \"y\" /* z */", obj.getString("a"));
    // map turns the JSONArray into a List and the nested JSONObject into a Map, at every depth.
    assertEquals(List.of(1, Map.of("c", true)), JsonTools.map(obj).get("b"));

    Date d = new Date(5);
    JSONObject built = JsonTools.getJSONObject("d", d, "l", List.of(1, "x"), "m", Map.of(1, List.of(true)));
    // A Date value is stored as its ISO text with milliseconds.
    assertEquals(DateTimeTools.dateTimeIsoMillis(d), built.getString("d"));
    assertEquals("[1,\"x\"]", built.getJSONArray("l").toString());
    // The Integer map key 1 becomes the JSON string key "1".
    assertEquals("{\"1\":[true]}", JsonTools.toString(built.getJSONObject("m")));
    // The bare number text 42 makes get throw JSONException.
    assertThrows(JSONException.class, () -> JsonTools.get("42"));

    Map<String, Object> m = JsonTools.map("{\"id\":1,\"sub\":[{\"id\":2,\"x\":3}]}");
    // Every id key is replaced at any depth, including inside list elements, while other keys such
    // as x keep their values.
    JsonTools.replaceAllValues(m, "id", 0);
    assertEquals(Map.of("id", 0, "sub", List.of(Map.of("id", 0, "x", 3))), m);
  }

  @Test
  void xmlAndXPath() {
    UTL.XNode x = UTL.toXPath(UTL.dom(new ByteArrayInputStream("<r><i n='1'>a</i><i n='2'>b</i></r>".getBytes(UTF_8))));
    assertEquals("b", x.string("/r/i[@n='2']"));
    assertEquals(2, x.list("//i").size());
    // XPath expressions that yield a boolean are evaluated by bool.
    assertTrue(x.bool("count(//i) = 2"));
  }

  @Test
  void streamsAndTexts() {
    // Two-byte and three-byte UTF-8 characters must come back whole.
    assertEquals("zß€", UTL.readString(new ByteArrayInputStream("zß€".getBytes(UTF_8))));
    assertEquals("é", UTL.getString("é".getBytes(UTF_8)));
    // isBlank is true here because one of its arguments is blank.
    assertTrue(UTL.isBlank("a", " "));
    assertFalse(UTL.isBlank("a", "b"));
    assertEquals(Map.of("a", "1", "b", "2"), UTL.toMap("a", "1", "b", "2"));
  }

  @Test
  void jarsInfo(@TempDir Path dir) throws Exception {
    // Picks the org.json jar from the class path by its file name prefix and reads one attribute
    // of its manifest.
    JarTools.JarInfo json = JarTools.getJarsInfo().stream()
        .filter(j -> j.getFile().getName().startsWith("json-")).findFirst().orElseThrow();
    assertEquals("20240303.0.0", json.getManifestAttribute("Bundle-Version"));

    Path bare = dir.resolve("bare.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(bare))) {
      out.putNextEntry(new JarEntry("a.txt"));
    }
    String cp = System.getProperty("java.class.path");
    // Appends a jar with no manifest to java.class.path. getJarsInfo reads the property when
    // called, so it is restored in finally to keep later tests unaffected.
    System.setProperty("java.class.path", cp + File.pathSeparator + bare);
    try {
      JarTools.JarInfo info = JarTools.getJarsInfo().stream()
          .filter(j -> j.getFile().equals(bare.toFile())).findFirst().orElseThrow();
      // A jar without a manifest gives an empty attribute collection, not null or an exception.
      assertTrue(info.getManifestAttributesIterator().isEmpty());
    } finally {
      System.setProperty("java.class.path", cp);
    }
  }
}
