package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import com.intellij.execution.process.CapturingProcessRunner;

/**
 * Runs a started process to its end and collects what it printed.
 */
public final class CidrRunProcessUtil {
  private CidrRunProcessUtil() {
  }

  /**
   * Waits for the process at most timeoutMs milliseconds (no limit when 0 or negative); a process that runs
   * longer, or whose indicator is cancelled, is destroyed and the output is marked as timed out or
   * cancelled.
   */
  public static @NotNull ProcessOutput runProcess(@NotNull BaseProcessHandler<?> handler,
                                                  @Nullable ProgressIndicator indicator,
                                                  int timeoutMs) throws ExecutionException {
    Process process = handler.getProcess();
    ProcessOutput output = new ProcessOutput();
    Thread stdout = pump(process.getInputStream(), output::appendStdout);
    Thread stderr = pump(process.getErrorStream(), output::appendStderr);
    long deadline = timeoutMs <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
    try {
      while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
        if (indicator != null && indicator.isCanceled()) {
          handler.destroyProcess();
          output.setCancelled();
          break;
        }
        if (System.currentTimeMillis() >= deadline) {
          handler.destroyProcess();
          output.setTimeout();
          break;
        }
      }
      process.waitFor();
      stdout.join();
      stderr.join();
    }
    catch (InterruptedException e) {
      handler.destroyProcess();
      Thread.currentThread().interrupt();
      throw new ExecutionException(e);
    }
    output.setExitCode(process.exitValue());
    return output;
  }

  private static Thread pump(InputStream stream, Consumer<String> sink) {
    Thread thread = new Thread(() -> {
      byte[] buffer = new byte[8192];
      try (stream) {
        int read;
        while ((read = stream.read(buffer)) >= 0) {
          String text = new String(buffer, 0, read, Charset.defaultCharset());
          synchronized (sink) {
            sink.accept(text);
          }
        }
      }
      catch (IOException ignored) {
        // the stream closes when the process is destroyed
      }
    }, "CidrRunProcessUtil output reader");
    thread.setDaemon(true);
    thread.start();
    return thread;
  }


  /** The progress indicator of the current thread, if any. */
  public static @Nullable ProgressIndicator getProgressIndicator() {
    return com.intellij.openapi.progress.ProgressManager.getInstance().getProgressIndicator();
  }

  /** How long reading a tool's version may take on a host of the given OS: longer on Windows, where tools start slowly. */
  public static @NotNull java.time.Duration getReadVersionTimeout(@NotNull com.intellij.util.system.OS os) {
    return java.time.Duration.ofSeconds(os == com.intellij.util.system.OS.Windows ? 60 : 30);
  }
}
