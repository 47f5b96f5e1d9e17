/*
 * Checks that GBScripting runs one script file in two ways: invoke calls a named function with
 * arguments, and exec runs the whole script against a caller's ScriptContext. After the file
 * changes, both paths must pick up the new code on their next call. A file whose extension matches
 * no script engine must fail with a RuntimeException.
 */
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
    // Scope 100 is ScriptContext.ENGINE_SCOPE, so a run of exec leaves result readable through
    // ctx.getAttribute.
    Files.writeString(file.toPath(), "function calc(a, b) { return a + b; }\ncontext.setAttribute('result', 'v1', 100);");
    assertEquals(5, ((Number) GBScripting.invoke(file, "calc", 2, 3)).intValue());
    ScriptContext ctx = new SimpleScriptContext();
    GBScripting.exec(file, ctx);
    assertEquals("v1", ctx.getAttribute("result"));

    // Changed after both caches were filled, before the next call: each cache reloads on its own.
    long filled = System.currentTimeMillis();
    Thread.sleep(20);
    Files.writeString(file.toPath(), "function calc(a, b) { return a * b; }\ncontext.setAttribute('result', 'v2', 100);");
    // The modification time is set explicitly to 5 ms after the caches were filled, and the sleep
    // keeps that time in the past, so the change shows even where the file system stores coarse
    // timestamps.
    file.setLastModified(filled + 5);
    // This time exec runs before invoke, the reverse of the first half.
    GBScripting.exec(file, ctx);
    assertEquals("v2", ctx.getAttribute("result"));
    assertEquals(6, ((Number) GBScripting.invoke(file, "calc", 2, 3)).intValue());

    File unknown = dir.resolve("calc.nosuchlang").toFile();
    Files.writeString(unknown.toPath(), "x");
    assertThrows(RuntimeException.class, () -> GBScripting.exec(unknown));
  }
}
