/*
 * Runs two helper scripts from the IDE bin directory as external processes. One takes the absolute
 * paths of binaries and returns the lines it prints as a path list; the other rewrites
 * crash-report text. Each falls back to its own input when its script is missing or cannot be run.
 */
package com.jetbrains.cidr.execution.symbolication;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.LineTokenizer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.OCPathManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SymbolicationUtils {

  private static final Logger LOG = Logger.getInstance(SymbolicationUtils.class);

  @NotNull
  public static List<String> collectBinariesForLookup(@NotNull Collection<File> binaries) {
    final List<String> result = ContainerUtil.map(binaries, (f) -> f.getAbsolutePath());
    final ArrayList<String> binPaths = new ArrayList<>(result);

    File script = OCPathManager.getBinFile("dyld_dependencies.rb");
    // Without the script, the absolute paths of the given binaries are returned as they are.
    if (!script.exists()) return binPaths;

    final ArrayList<@NonNls String> cmd = new ArrayList<>();
    cmd.add(script.getAbsolutePath());
    cmd.add("-u");
    cmd.addAll(result);

    try {
      ProcessOutput output = ExecUtil.execAndGetOutput(new GeneralCommandLine(cmd));
      // On success the script's stdout lines replace the input list entirely, so an input path
      // appears only if the script prints it.
      String[] all = LineTokenizer.tokenize(output.getStdout(), false);
      return Arrays.asList(all);
    } catch (ExecutionException e) {
      LOG.warn("error occurred while gathering dependencies", e);
      return binPaths;
    }
  }

  @NotNull
  public static String symbolicateCrashReport(@NotNull String rawContents, @Nullable String dsymDir /* optional */) {
    File script = OCPathManager.getBinFile("symbolicate_dump.rb");
    if (!script.exists()) {
      LOG.warn("can't find symbolicator script");
      return rawContents;
    }

    final ArrayList<@NonNls String> cmd = new ArrayList<>();
    cmd.add(script.getAbsolutePath());

    // A null or blank dsymDir adds no --dsym_dir option; otherwise the trimmed path is wrapped in
    // double quotes inside that single argument.
    if (dsymDir == null) dsymDir = "";
    dsymDir = dsymDir.trim();
    if (dsymDir.length() > 0) {
      cmd.add("--dsym_dir=\"" + dsymDir + "\"");
    }

    File tempDir = null;
    try {
      // A fresh directory keeps the dump file apart from other runs; the finally block deletes it
      // on every exit path.
      tempDir = FileUtil.createTempDirectory("appcode", null, true);

      if (!tempDir.exists() && !tempDir.mkdirs()) {
        throw new IOException("Can't create the temp directory");
      }

      // write out the file
      File tempFile = new File(tempDir, "dump");
      FileUtil.writeToFile(tempFile, rawContents);
      // The dump file's canonical path is the script's last argument, after the optional
      // --dsym_dir option.
      cmd.add(tempFile.getCanonicalPath());

      ProcessOutput output = ExecUtil.execAndGetOutput(new GeneralCommandLine(cmd));
      int exitCode = output.getExitCode();
      // A non-zero exit logs stderr and returns the original text unchanged.
      if (exitCode != 0) {
        LOG.warn("symbolicator returned with exit code " + exitCode + ", stderr: '" + output.getStderr() + "'");
        return rawContents;
      }

      return output.getStdout();

    } catch (IOException e) {
      LOG.warn("symbolicator preparation error", e);
    } catch (ExecutionException e) {
      LOG.warn("symbolicator execution error", e);
    } finally {
      if (tempDir != null) FileUtil.delete(tempDir);
    }

    // Reached only after an IOException or ExecutionException has been logged.
    return rawContents;
  }
}
