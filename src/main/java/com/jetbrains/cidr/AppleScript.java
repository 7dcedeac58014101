/*
 * Builds AppleScript source as Java strings and runs it through the IDE's in-process AppleScript
 * engine or a separate osascript process. Every public helper funnels into execute, and adds
 * shared handlers such as splitString or isRunning whenever the generated script calls them.
 */
package com.jetbrains.cidr;

import com.intellij.execution.util.ExecUtil;
import com.intellij.ide.script.IdeScriptEngine;
import com.intellij.ide.script.IdeScriptEngineManager;
import com.intellij.ide.script.IdeScriptException;
import com.jetbrains.cidr.xcode.Xcode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class for executing applescript statements.
 */
public final class AppleScript {

  /**
   * AppleScript handler that splits a string on a delimiter. Text item delimiters are global
   * script state, so the previous value is saved and restored around the split.
   */
  @NonNls
  private static final String SPLIT_SCRIPT =
    "to splitString(aString, delimiter)\n" +
    " set retVal to {}\n" +
    " set prevDelimiter to AppleScript's text item delimiters\n" +
    " set AppleScript's text item delimiters to {delimiter}\n" +
    " set retVal to every text item of aString\n" +
    " set AppleScript's text item delimiters to prevDelimiter\n" +
    " return retVal\n" + "end splitString\n";

  private AppleScript() {
  }

  /**
   * Execute Applescript script statements.
   *
   * @script the script source code to execute
   * @boolean inProcess true to run script in-process, false to run the script in silent external process
   */
  public static void execute(@NonNls String script, boolean inProcess) throws IdeScriptException {
    // In-process mode evaluates the script synchronously in the IDE script engine. It fails with
    // IdeScriptException when no engine named AppleScript is available.
    if (inProcess) {
      IdeScriptEngine scriptEngine = IdeScriptEngineManager.getInstance().getEngineByName("AppleScript", null);
      if (scriptEngine == null) {
        throw new IdeScriptException("Cannot find AppleScript engine");
      }
      scriptEngine.eval(script);
    }
    else {
      // External mode passes the whole script as a single -e argument to osascript and returns
      // without waiting for the process. Only a failure to start the process surfaces, wrapped in
      // IdeScriptException.
      try {
        var runtime = Runtime.getRuntime();
        var cmd = new @NonNls String[]{
          ExecUtil.getOsascriptPath(),
          "-e", script
        };
        runtime.exec(cmd);
      }
      catch (IOException e) {
        throw new IdeScriptException(e);
      }
    }
  }

  public static void tell(@NonNls String app, @NonNls String action, boolean inProcess) throws IdeScriptException {
    // Wraps action in a tell block addressed to app, so that action runs in that application's
    // context.
    execute("tell application \"" + app + "\"\n " + action + "\nend tell", inProcess);
  }

  public static void tellWhenRunning(@NonNls String action, @NonNls String app, boolean inProcess) throws IdeScriptException {
    // Unlike tell, this method takes action before app. The script polls isRunning up to 200 times
    // with a 0.1 s delay, which is about 20 seconds. It runs action once as soon as the app is
    // found; if the app never appears, the loop ends without running it.
    execute("set i to 0\n" + "repeat\n" + " if isRunning(\"" + app + "\") then\n" + "  tell application \"" + app + "\"\n" + "   " + action +
            "\n" + "  end tell\n" + "  exit repeat\n" + " end if\n" + " set i to (i + 1)\n" + " if i = 200 then exit repeat\n" +
            " delay 0.1\n" + "end repeat\n" + isRunningScript(), inProcess
    );
  }

  private static String isRunningScript() {
    // Handler that asks System Events whether any process has exactly the given name. It must be
    // appended to every script that calls isRunning.
    return "on isRunning(appName)\n" +
      "  tell application \"System Events\" to set appNameIsRunning to exists (processes where name is appName)\n" +
      "  return appNameIsRunning\n" + "end isRunning\n";
  }

  public static void kill(@NonNls String appNamePattern, boolean inProcess) throws IdeScriptException {
    kill(appNamePattern, inProcess, false);
  }

  public static void kill(@NonNls String appNamePattern, boolean inProcess, boolean dashNine) throws IdeScriptException {
    // In the ps ax output, columns 1 and 5 are the PID and the command; grep keeps matching lines
    // and the last awk keeps only the PIDs. do shell script joins output lines with carriage
    // returns, so the result is split on \r. Empty items are skipped, and each kill sits in a try
    // block so that one failure does not stop the rest.
    execute(
      SPLIT_SCRIPT +
      "set appName to \"" +
      appNamePattern +
      "\"\n" +
      "set pidsString to (do shell script \"ps ax | awk '{print $1, $5}' | grep \" & (quoted form of appName) & \" | awk '{print $1}'\")\n" +
      "set pids to splitString(pidsString, \"\\r\")\n" +
      forEach("pids", "each", "if each is not \"\" then \ntry\ndo shell script (\"kill " + (dashNine ? "-9" : "") + " \" & each)\nend try\nend if"),
      inProcess);
  }

  @NonNls
  private static String forEach(@NonNls String listVar,
                                @NonNls String itVar,
                                @NonNls String closure) {
    // Emits an AppleScript repeat loop that binds itVar to each item of listVar around the closure
    // text.
    return
      "repeat with " + itVar + " in " + listVar + "\n " +
      closure + "\n" +
      "end repeat\n";
  }

  // escapes a value for use inside an AppleScript string literal
  private static String escapeString(String value) {
    // Backslashes are doubled before quotes are escaped; in the reverse order, the backslashes
    // added for quotes would be doubled too. For example, a"b becomes a\"b.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  public static void openFileInXcode(@NotNull String filePathToOpen, @Nullable File projectFile) throws IdeScriptException, IOException {
    var xcodePath = Xcode.getInstance().getApplicationFilePath();

    // With no project, both variables become AppleScript's missing value, which the script tests
    // through isProjFileDefined.
    var safeProjectFilePath = projectFile == null ? "missing value" : ("\"" + escapeString(projectFile.getPath()) + "\"");
    var safeProjectFileName = projectFile == null ? "missing value" : ("\"" + escapeString(projectFile.getName()) + "\"");
    var delayIfRunningString = "";

    // a recently created project file makes a running Xcode wait before opening it
    var MIN_MILLIS_SINCE_CREATION = 3000.0;

    if (projectFile != null) {
      // Throws IOException before any script runs if the file's attributes cannot be read.
      FileTime creationTime = Files.readAttributes(projectFile.toPath(), BasicFileAttributes.class).creationTime();
      // Clamped at zero so that a creation time ahead of the clock cannot give a negative age.
      var millisSinceCreation = Math.max(System.currentTimeMillis() - creationTime.toMillis(), 0L);

      if (millisSinceCreation < MIN_MILLIS_SINCE_CREATION) {
        var delayMillis = MIN_MILLIS_SINCE_CREATION - millisSinceCreation;
        // The remaining wait is rounded up to a tenth of a second. For example, an age of 1234 ms
        // leaves 1766 ms; 17.66 rounds up to 18, which gives delay 1.8.
        var delaySeconds = Math.ceil(delayMillis / 100.0) / 10.0;

        delayIfRunningString = "  if my isRunning(\"Xcode\")\n" +
                               "    delay " + delaySeconds + "\n" +
                               "  end if\n";
      }
    }

    // Always runs out of process. If the project is not already open, the script opens it and
    // polls up to 40 times at 0.5 s for the workspace document named projFileName to load, and
    // only then opens filePath.
    execute("on hasDocument(filePath)\n" +
            "  tell application \"" + xcodePath + "\"\n" +
            "    repeat with openedDocument in documents\n" +
            "      set openedFilePath to path of openedDocument\n" +
            "      if filePath is equal to openedFilePath then\n" +
            "        return true\n" +
            "      end if\n" +
            "    end repeat\n" +
            "  end tell\n" +
            "  \n" +
            "  return false\n" +
            "end hasDocument\n" +
            "\n" +
            isRunningScript() +
            "\n" +
            "set projFilePath to " + safeProjectFilePath + "\n" +
            "set projFileName to " + safeProjectFileName + "\n" +
            "set filePath to \"" + escapeString(filePathToOpen) + "\"\n" +
            "set isProjFileDefined to (projFilePath is not missing value)\n" +
            "\n" +
            "tell application \"" + xcodePath + "\"\n" +
            delayIfRunningString +
            "\n" +
            "  if isProjFileDefined then\n" +
            "    if not my hasDocument(projFilePath) then\n" +
            "      open projFilePath\n" +
            "        activate\n" +
            "        \n" +
            "        set workspaceDocument to workspace document projFileName\n" +
            "        repeat 40 times\n" +
            "          if loaded of workspaceDocument is true then\n" +
            "            exit repeat\n" +
            "          end if\n" +
            "          delay 0.5\n" +
            "        end repeat\n" +
            "    end if\n" +
            "    \n" +
            "    activate\n" +
            "  end if\n" +
            "  \n" +
            "  open filePath\n" +
            "  \n" +
            "  if not isProjFileDefined then\n" +
            "    activate\n" +
            "  end if\n" +
            "end tell", false);
  }

  public static void main(String[] args) throws IdeScriptException {
    // Kills processes whose ps line contains iPhone Simulator, using an external osascript
    // process.
    kill("iPhone Simulator", false);
  }
}
