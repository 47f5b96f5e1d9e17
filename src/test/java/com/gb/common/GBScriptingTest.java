package com.gb.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GBScriptingTest {

  @Test
  void invokeExecAndReloadOnChange(@TempDir Path dir) throws Exception {
    File file = dir.resolve("calc.js").toFile();
    Files.writeString(file.toPath(), "function calc(a, b) { return a + b; }\ncontext.setAttribute('result', 'v1', 100);");
    assertEquals(5, ((Number) GBScripting.invoke(file, "calc", 2, 3)).intValue());
    ScriptContext ctx = new SimpleScriptContext();
    GBScripting.exec(file, ctx);
    assertEquals("v1", ctx.getAttribute("result"));

    Files.writeString(file.toPath(), "function calc(a, b) { return a * b; }\ncontext.setAttribute('result', 'v2', 100);");
    file.setLastModified(System.currentTimeMillis() + 60000);
    assertEquals(6, ((Number) GBScripting.invoke(file, "calc", 2, 3)).intValue());
    GBScripting.exec(file, ctx);
    assertEquals("v2", ctx.getAttribute("result"));

    File unknown = dir.resolve("calc.nosuchlang").toFile();
    Files.writeString(unknown.toPath(), "x");
    assertThrows(RuntimeException.class, () -> GBScripting.exec(unknown));
  }
}
