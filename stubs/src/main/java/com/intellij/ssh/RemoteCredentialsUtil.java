// Stand-in for the host platform's RemoteCredentialsUtil: builds SSH connections and commands from credentials.
package com.intellij.ssh;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.process.SshExecProcess;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteCredentialsUtil {
  private RemoteCredentialsUtil() {
  }

  public static @NotNull ConnectionBuilder connectionBuilder(@NotNull RemoteCredentials credentials, @Nullable Project project,
                                                             @Nullable ProgressIndicator indicator, boolean interactive) {
    return new ConnectionBuilder(credentials);
  }

  public static @NotNull ExecBuilder processBuilder(@NotNull ConnectionBuilder connectionBuilder, @NotNull GeneralCommandLine commandLine) {
    return new ExecBuilder(connectionBuilder, commandLine);
  }

  /** A command to run over SSH, with its options. */
  public static final class ExecBuilder {
    private final ConnectionBuilder myConnectionBuilder;
    private final GeneralCommandLine myCommandLine;

    private ExecBuilder(ConnectionBuilder connectionBuilder, GeneralCommandLine commandLine) {
      myConnectionBuilder = connectionBuilder;
      myCommandLine = commandLine;
    }

    /**
     * These three options are ignored here, while the platform's builder applies them to the
     * process it starts.
     */
    public @NotNull ExecBuilder withAllocatePty(boolean allocatePty) {
      return this;
    }

    public @NotNull ExecBuilder withSudo(@Nullable DialogSshSudoPasswordStringProvider sudo) {
      return this;
    }

    public @NotNull ExecBuilder withChangeDir(boolean changeDir) {
      return this;
    }

    public @NotNull SshExecProcess start() {
      throw new SshException("No SSH client: cannot run " + myCommandLine.getCommandLineString() + " on " +
                             myConnectionBuilder.getCredentials().getHost());
    }
  }
}
