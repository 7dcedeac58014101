// Stand-in for the host platform's ProcessOutputType: the stream a piece of process output came from.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessOutputType extends Key<Object> {
  private final ProcessOutputType myStreamType;

  public ProcessOutputType(@NotNull String name) {
    super(name);
    myStreamType = this;
  }

  public ProcessOutputType(@NotNull String name, @NotNull ProcessOutputType streamType) {
    super(name);
    myStreamType = streamType;
  }

  public @NotNull ProcessOutputType getBaseOutputType() {
    return myStreamType;
  }

  public boolean isStdout() {
    return myStreamType == ProcessOutputTypes.STDOUT;
  }

  public boolean isStderr() {
    return myStreamType == ProcessOutputTypes.STDERR;
  }

  public static boolean isStdout(@Nullable Key<?> key) {
    return key instanceof ProcessOutputType type && type.isStdout();
  }

  public static boolean isStderr(@Nullable Key<?> key) {
    return key instanceof ProcessOutputType type && type.isStderr();
  }

  public static final ProcessOutputType SYSTEM = new ProcessOutputType("system");
  public static final ProcessOutputType STDOUT = new ProcessOutputType("stdout");
  public static final ProcessOutputType STDERR = new ProcessOutputType("stderr");
}
