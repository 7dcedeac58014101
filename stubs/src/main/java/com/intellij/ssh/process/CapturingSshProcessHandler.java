// Stand-in for the host platform's CapturingSshProcessHandler: a handler that keeps an SSH process's output.
package com.intellij.ssh.process;

import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.util.io.BaseOutputReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.Charset;

public class CapturingSshProcessHandler extends BaseProcessHandler<SshProcess<?>> {
  public CapturingSshProcessHandler(@NotNull SshProcess<?> process, @Nullable Charset charset, @NotNull String commandLine) {
    super(process, commandLine);
  }

  protected @NotNull BaseOutputReader.Options readerOptions() {
    return BaseOutputReader.Options.NON_BLOCKING;
  }
}
