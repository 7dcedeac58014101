// Stand-in for the host platform's ColoredRemoteProcessHandler: a remote process handler whose output keeps its colours.
package com.intellij.remote;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.Charset;

public class ColoredRemoteProcessHandler<T extends RemoteProcess> extends BaseRemoteProcessHandler<T> {
  public ColoredRemoteProcessHandler(@NotNull T process, @NotNull String commandLine, @Nullable Charset charset) {
    super(process, commandLine, charset);
  }
}
