/*
 * Launches gdbserver on a remote host for a remote GDB-server run configuration, built on the
 * shared GdbServerLauncher. When needed, the local symbol file is first uploaded over the
 * configured host connection and marked executable, under a blocking, cancellable progress dialog.
 * The gdbserver command line is then run remotely through a PTY, elevated if the configuration
 * asks for it. Empty program parameters fall back to the configuration's default gdbserver
 * arguments.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteCredentials;
import com.jetbrains.cidr.cpp.CLionExecutionBundle;
import com.jetbrains.cidr.cpp.execution.gdbserver.GdbServerLauncher;
import com.jetbrains.cidr.cpp.execution.gdbserver.GdbServerRunConfiguration;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.system.RemoteDeploymentHelper;
import com.jetbrains.cidr.system.RemoteUtil;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteGdbServerLauncher extends GdbServerLauncher {
  public RemoteGdbServerLauncher(@NotNull ExecutionEnvironment executionEnvironment,
                                 @NotNull RemoteGdbServerRunConfiguration configuration,
                                 @NotNull CPPToolchains.Toolchain debuggerToolchain) {
    super(executionEnvironment, configuration, debuggerToolchain);
  }

  @Nullable
  @Override
  protected String getGdbServerParameters(@NotNull GdbServerRunConfiguration configuration) {
    String params = configuration.getProgramParameters();

    // Only the remote configuration supplies defaults: empty params on it give
    // getDefaultGdbServerArgs(), while "--once :1234" is returned unchanged, as are empty params
    // on any other configuration type.
    if (StringUtil.isEmpty(params) && configuration instanceof RemoteGdbServerRunConfiguration) {
      return ((RemoteGdbServerRunConfiguration)configuration).getDefaultGdbServerArgs();
    }
    return params;
  }

  @Override
  protected void prepareSymbolFile(@NotNull String filePath, @NotNull GdbServerRunConfiguration configuration) throws ExecutionException {
    RemoteGdbServerRunConfiguration debugConfig = (RemoteGdbServerRunConfiguration)configuration;
    // Returns without uploading when the download type and local file call for no transfer, so the
    // host and path checks below apply only to real uploads.
    if (!haveToBeDownloaded(debugConfig.getDownloadType(), new File(filePath))) return;

    String hostId = debugConfig.getHostId();
    if (hostId == null) {
      throw new ExecutionException(CLionExecutionBundle.message("dialog.message.credentials.are.not.valid"));
    }

    // The upload path must be set whenever an upload is required.
    String uploadFile = debugConfig.getUploadFile();
    if (uploadFile == null) {
      throw new ExecutionException(CLionExecutionBundle.message("dialog.message.upload.path.empty"));
    }

    final RemoteCredentials connectionCredentials = RemoteDeploymentHelper.getRemoteHost(hostId);

    // An upload path with no "/" (for example "app") is rejected with the same empty-path message,
    // while "/tmp/app" passes.
    int dirIndex = uploadFile.indexOf("/");
    if (dirIndex == -1) {
      throw new ExecutionException(CLionExecutionBundle.message("dialog.message.upload.path.empty"));
    }
    // The connection is checked before the progress dialog opens, so an unreachable host fails
    // fast with its own message.
    if (!RemoteDeploymentHelper.checkConnection(hostId)) {
      throw new ExecutionException(CLionExecutionBundle.message("dialog.message.cannot.connect.to.remote.host"));
    }

    // Runs inside the progress task; IO failures from the upload are wrapped as
    // ExecutionException, which the synchronous progress call rethrows to the caller.
    ThrowableComputable<Object, ExecutionException> uploadAndSetExecutable = () -> {
      ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
      try {
        RemoteDeploymentHelper.upload(hostId, getProject(), filePath, uploadFile, indicator);
      }
      catch (IOException e) {
        throw new ExecutionException(e);
      }

      // Without credentials for the host the file is still uploaded but not marked executable.
      if (connectionCredentials != null) {
        RemoteUtil.setExecutable(connectionCredentials, uploadFile, indicator);
      }
      return null;
    };

    // Blocks until the upload finishes or is cancelled; true makes the dialog cancellable.
    ProgressManager.getInstance()
      .runProcessWithProgressSynchronously(uploadAndSetExecutable, CLionExecutionBundle.message("remote.gdbserver.upload.executable.dialog.text"), true, getProject());
  }

  @Override
  protected BaseProcessHandler<?> createGdbServerProcess(@NotNull GeneralCommandLine gdbServerCommandLine) throws ExecutionException {
    final RemoteGdbServerRunConfiguration configuration = (RemoteGdbServerRunConfiguration)getConfiguration();
    final String hostId = configuration.getHostId();
    // Relies on prepareSymbolFile or the configuration having already checked that the host id and
    // its credentials exist.
    assert hostId != null;
    RemoteCredentials credentials = RemoteDeploymentHelper.getRemoteHost(hostId);
    assert credentials != null;
    // A command line with no executable defaults to the standard gdbserver location on the remote
    // machine.
    if (StringUtil.isEmpty(gdbServerCommandLine.getExePath())) gdbServerCommandLine.setExePath("/usr/bin/gdbserver");
    return RemoteUtil.createRemoteProcess(credentials)
      .withPty(true)
      .withElevated(getConfiguration().isElevated())
      .build(gdbServerCommandLine);
  }
}
