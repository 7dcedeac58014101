package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A named pipe (a FIFO made by mkfifo) on a Unix host reached through its processes: what is written goes into the
 * FIFO through tee running on the host. Closing removes the FIFO.
 */
public class RemoteUnixPipe implements NamedPipe {
  private final @NotNull HostMachine myHost;
  private final @NotNull String myPipeName;
  private @Nullable Process myInputProcess;

  public RemoteUnixPipe(@NotNull HostMachine host) throws ExecutionException {
    this(host, CidrToolsUtil.generateTempFileName(host));
  }

  /** Makes the FIFO at the given path of the host. */
  public RemoteUnixPipe(@NotNull HostMachine host, @NotNull String pipeName) throws ExecutionException {
    myHost = host;
    myPipeName = pipeName;
    GeneralCommandLine mkfifo = new GeneralCommandLine("mkfifo", myPipeName);
    ProcessOutput output = host.runProcess(mkfifo, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT);
    if (!CidrToolsUtil.checkSuccess(mkfifo, output, RemoteHostUtil.LOG)) {
      throw new ExecutionException("Cannot create a named pipe on " + host.getHostId() + ": " + CidrToolsUtil.extractError(output));
    }
  }

  @Override
  public @NotNull String getName() {
    return myPipeName;
  }

  @Override
  public @NotNull OutputStream getOutputStream() throws IOException {
    try {
      // A PTY makes destroying the local handler end tee on the host too.
      BaseProcessHandler<?> handler = myHost.createProcessBuilder().withPty(true).build(new GeneralCommandLine("tee", myPipeName));
      myInputProcess = handler.getProcess();
    }
    catch (ExecutionException e) {
      throw new IOException(e);
    }
    return new BufferedOutputStream(myInputProcess.getOutputStream()) {
      @Override
      public void close() throws IOException {
        try {
          super.close();
        }
        finally {
          RemoteUnixPipe.this.close();
        }
      }
    };
  }

  /** Ends tee and removes the FIFO; a failed removal is only logged. */
  @Override
  public void close() {
    if (myInputProcess != null) myInputProcess.destroy();
    try {
      Files.deleteIfExists(myHost.getPath(myPipeName));
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.warn("cannot remove file: " + myPipeName, e);
    }
  }
}
