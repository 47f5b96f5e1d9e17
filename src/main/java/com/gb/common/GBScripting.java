/*
 * Runs script files through the javax.script engine chosen by file extension. It caches the
 * compiled form of a script for exec and an evaluated engine for invoke. Both caches are keyed by
 * toScriptKey of the file URI, and each entry is paired with the time it was built; a later
 * lastModified on the file makes the next lookup rebuild and replace the entry. Each build creates
 * a fresh ScriptEngineManager and engine, so cached scripts do not share engines.
 */
package com.gb.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

public class GBScripting
{

   private static final Map<String, Invocable> _invokeScripts = new ConcurrentHashMap<String, Invocable>();
   private static final Map<String, CompiledScript> _cachedScripts = new ConcurrentHashMap<String, CompiledScript>();
   private static final Map<String, Long> _cachedScriptsCreateTimestamp = new ConcurrentHashMap<String, Long>();
   private static final Map<String, Long> _invokeScriptsCreateTimestamp = new ConcurrentHashMap<String, Long>();

   public static final String toScriptKey(String filepath)
   {
      // Keeps the last two slash-separated parts joined by an underscore: "file:/x/jobs/run.js"
      // gives "jobs_run.js". Files with the same parent-folder name and file name in different
      // locations therefore map to one cache entry.
      String[] path = filepath.split("/");
      if (path.length > 2)
      {
         return path[path.length - 2] + "_" + path[path.length - 1];
      }
      else
      {
         return path[path.length - 1];
      }
   }

   public static final void exec(File file, ScriptContext... ctx)
   throws Exception
   {
      try
      {
         CompiledScript script = getScript(file);
         // Only the first supplied context is used; with none, the script runs in a new, empty
         // SimpleScriptContext.
         ScriptContext usectx = ctx.length > 0 ? ctx[0] : new SimpleScriptContext();
         script.eval(usectx);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }
   
   public static final Object invoke(File file, String func, Object ... args)
   throws Exception
   {
      try
      {
         Invocable script = getInvokeScript(file);
         return script.invokeFunction(func, args);
      }
      catch (Exception e)
      {
         // Only the text of the caught exception survives here, whereas exec keeps the exception
         // itself as the cause.
         throw new RuntimeException(e.toString());
      }
   }

   public static final CompiledScript getScript(File file)
   {
      String key = toScriptKey(file.toURI().toString());
      CompiledScript script = _cachedScripts.get(key);
      if (script != null)
      {
         Long timestamp = _cachedScriptsCreateTimestamp.get(key);
         // The stored value is the clock time at compilation, not the file's own timestamp, so any
         // edit made after caching triggers a recompile.
         if (file.lastModified() > timestamp)
         {
            script = null;
         }
      }
      if (script == null)
      {
         script = compileScript(file);
         _cachedScripts.put(key, script);
         _cachedScriptsCreateTimestamp.put(key, System.currentTimeMillis());
      }
      return script;
   }
   
   public static final Invocable getInvokeScript(File file)
   {
      String key = toScriptKey(file.toURI().toString());
      Invocable script = _invokeScripts.get(key);
      if (script != null)
      {
         Long timestamp = _invokeScriptsCreateTimestamp.get(key);
         if (file.lastModified() > timestamp)
         {
            script = null;
         }
      }
      if (script == null)
      {
         // Evaluating the whole file defines its top-level functions in the engine. Because this
         // engine is cached, any global state it holds persists across invoke calls until the file
         // changes.
         script = invokeScript(file);
         _invokeScripts.put(key, script);
         _invokeScriptsCreateTimestamp.put(key, System.currentTimeMillis());
      }
      return script;
   }
   
   public static final CompiledScript compileScript(File file)
   {
      ScriptEngineManager sem = new ScriptEngineManager();

      String filename = file.getName();
      // The text after the last dot picks the engine; a name with no dot uses the whole file name
      // as the extension.
      String ext = filename.substring(filename.lastIndexOf('.')+1, filename.length());
      ScriptEngine engine = sem.getEngineByExtension(ext);

      if (engine == null)
      {
         throw new RuntimeException("Cannot locate Script Engine for [" + file.getAbsolutePath() + "]");
      }

      InputStream in = null;
      try
      {
         // An engine that cannot compile fails this cast, and the ClassCastException is rethrown
         // as a RuntimeException like any read or compile error.
         Compilable compiler = (Compilable) engine;
         in = new FileInputStream(file);
         return compiler.compile(UTL.readString(in));
      }
      catch (Exception e)
      {
         throw new RuntimeException("compileScript : " + e.toString());
      }
      finally
      {
         UTL.close(in);
      }
   }

   public static final Invocable invokeScript(File file)
   {
      ScriptEngineManager sem = new ScriptEngineManager();

      String filename = file.getName();
      String ext = filename.substring(filename.lastIndexOf('.')+1, filename.length());
      ScriptEngine engine = sem.getEngineByExtension(ext);

      if (engine == null)
      {
         throw new RuntimeException("Cannot locate Script Engine for [" + file.getAbsolutePath() + "]");
      }

      InputStream in = null;
      try
      {
         in = new FileInputStream(file);
         engine.eval(UTL.readString(in));
         return (Invocable)engine;
      }
      catch (Exception e)
      {
         throw new RuntimeException("invokeScript : " + e.toString());
      }
      finally
      {
         UTL.close(in);
      }
   }
   
}
