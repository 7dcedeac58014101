// Stand-in for the host platform's BaseRemoteProcessHandler: the handler of a process on another machine.
package com.intellij.remote;

import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.util.io.BaseOutputReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.Charset;

public class BaseRemoteProcessHandler<T extends RemoteProcess> extends BaseProcessHandler<T> {
  private final @Nullable Charset myCharset;

  public BaseRemoteProcessHandler(@NotNull T process, @NotNull String commandLine, @Nullable Charset charset) {
    super(process, commandLine);
    myCharset = charset;
  }

  public @Nullable Charset getCharset() {
    return myCharset;
  }

  protected @NotNull BaseOutputReader.Options readerOptions() {
    return BaseOutputReader.Options.NON_BLOCKING;
  }
}
