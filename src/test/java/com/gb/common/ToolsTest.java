package com.gb.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {

  @Test
  void dateTimesAndIntervals() throws Exception {
    Date d = new Date(1234567890123L);
    assertEquals(d, DateTimeTools.parseDateTimeIsoMillis(DateTimeTools.dateTimeIsoMillis(d)));
    assertEquals(new Date(1234567890000L), DateTimeTools.parseDateTimeRfc(DateTimeTools.dateTimeRfc(d)));
    assertTrue(DateTimeTools.date(d).matches("\\d{4}-\\d\\d-\\d\\d"));
    assertNull(DateTimeTools.parseDateTimeIsoMillisNoEx("2009-02-13"));
    assertEquals(900000, DateTimeTools.parseTimeInterval("15 m"));
    assertEquals(-1, DateTimeTools.parseTimeInterval("-5s"));
    assertEquals(-1, DateTimeTools.parseTimeInterval("5 w"));
    assertEquals(7, DateTimeTools.parseTimeInterval(" ", 7));
  }

  @Test
  void expandWildcards(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("a.txt"), "");
    Files.writeString(dir.resolve("b.log"), "");
    assertEquals(List.of(dir.resolve("a.txt").toFile()), FileTools.expandWildcards(dir + "/*.txt"));
    assertEquals(List.of(), FileTools.expandWildcards(dir + "/missing/*.txt"));
  }

  @Test
  void iniReadAndSave(@TempDir Path dir) throws Exception {
    Path ini = dir.resolve("a.ini");
    Files.writeString(ini, "top=1\n[S]\nname = a=b\nflag\nnum=42\nbad=x\nyes=TRUE\n[Empty]\n");
    IniWork iw = new IniWork(ini.toString());
    assertTrue(iw.isPropertiesReaded());
    assertEquals("1", iw.getStringProperties("", "top"));
    assertEquals("a=b", iw.getStringProperties("S", "name"));
    assertTrue(iw.isPropertyExists("S", "flag"));
    assertEquals("d", iw.getStringProperties("S", "flag", "d"));
    assertEquals(42, iw.getIntProperties("S", "num"));
    assertEquals(5, iw.getIntProperties("S", "bad", 5));
    assertEquals(9, iw.getLongProperties("S", "none", 9));
    assertTrue(iw.getBooleanProperties("S", "yes"));
    assertEquals(5, iw.getPropertiesBySectionName("S").size());
    assertTrue(iw.isSectionExists("Empty"));
    assertFalse(iw.isSectionExists("s"));

    Properties p = new Properties();
    p.setProperty("X::k", "a b&c=d");
    p.setProperty("Y::n", "2");
    Path out = dir.resolve("b.ini");
    IniWork.saveProperties(p, out.toString());
    IniWork back = new IniWork(out.toString(), true);
    assertEquals("a b&c=d", back.getStringProperties("X", "k"));
    assertEquals(2, back.getIntProperties("Y", "n"));
  }

  @Test
  void json(@TempDir Path dir) throws Throwable {
    Path file = dir.resolve("c.json");
    Files.writeString(file, "// head\n{ \"a\" : \"x // \\\"y\\\" /* z */\", /* note */\n \"b\": [1, {\"c\": true}] }");
    JSONObject obj = (JSONObject) JsonTools.readJsonFile(file.toFile());
    assertEquals("x // \"y\" /* z */", obj.getString("a"));
    assertEquals(List.of(1, Map.of("c", true)), JsonTools.map(obj).get("b"));

    Date d = new Date(5);
    JSONObject built = JsonTools.getJSONObject("d", d, "l", List.of(1, "x"), "m", Map.of(1, List.of(true)));
    assertEquals(DateTimeTools.dateTimeIsoMillis(d), built.getString("d"));
    assertEquals("[1,\"x\"]", built.getJSONArray("l").toString());
    assertEquals("{\"1\":[true]}", JsonTools.toString(built.getJSONObject("m")));
    assertThrows(JSONException.class, () -> JsonTools.get("42"));

    Map<String, Object> m = JsonTools.map("{\"id\":1,\"sub\":[{\"id\":2,\"x\":3}]}");
    JsonTools.replaceAllValues(m, "id", 0);
    assertEquals(Map.of("id", 0, "sub", List.of(Map.of("id", 0, "x", 3))), m);
  }

  @Test
  void xmlAndXPath() {
    UTL.XNode x = UTL.toXPath(UTL.dom(new ByteArrayInputStream("<r><i n='1'>a</i><i n='2'>b</i></r>".getBytes(UTF_8))));
    assertEquals("b", x.string("/r/i[@n='2']"));
    assertEquals(2, x.list("//i").size());
    assertTrue(x.bool("count(//i) = 2"));
  }

  @Test
  void streamsAndTexts() {
    assertEquals("zß€", UTL.readString(new ByteArrayInputStream("zß€".getBytes(UTF_8))));
    assertEquals("é", UTL.getString("é".getBytes(UTF_8)));
    assertTrue(UTL.isBlank("a", " "));
    assertFalse(UTL.isBlank("a", "b"));
    assertEquals(Map.of("a", "1", "b", "2"), UTL.toMap("a", "1", "b", "2"));
  }

  @Test
  void jarsInfo() {
    JarTools.JarInfo json = JarTools.getJarsInfo().stream()
        .filter(j -> j.getFile().getName().startsWith("json-")).findFirst().orElseThrow();
    assertEquals("20240303.0.0", json.getManifestAttribute("Bundle-Version"));
  }
}
