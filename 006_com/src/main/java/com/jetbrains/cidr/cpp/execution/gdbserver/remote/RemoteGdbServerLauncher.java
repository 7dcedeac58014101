/*
 * Starts gdbserver on a remote host over SSH. When the download type calls for it,
 * prepareSymbolFile first validates the host and upload path, checks the connection, uploads the
 * local executable and sets its execute bit. createGdbServerProcess then runs the gdbserver
 * command line on that host through the host's credentials, with a pty and optional elevation.
 * When no program parameters are typed, the gdbserver arguments fall back to the defaults the
 * settings form saved.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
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

  @Override
  protected @Nullable String getGdbServerParameters(@NotNull GdbServerRunConfiguration configuration) {
    // Typed parameters win; when they are empty, a remote configuration supplies its saved
    // defaults, such as ":1234 /tmp/CLion/debug/app".
    String programParameters = configuration.getProgramParameters();
    if (StringUtil.isEmpty(programParameters) && configuration instanceof RemoteGdbServerRunConfiguration) {
      return ((RemoteGdbServerRunConfiguration)configuration).getDefaultGdbServerArgs();
    }
    return programParameters;
  }

  @Override
  protected void prepareSymbolFile(@NotNull String filePath, @NotNull GdbServerRunConfiguration configuration) throws ExecutionException {
    RemoteGdbServerRunConfiguration remoteConfiguration = (RemoteGdbServerRunConfiguration)configuration;

    // The base class decides from the download type and the local file whether an upload is
    // needed; if not, nothing here runs.
    if (!haveToBeDownloaded(remoteConfiguration.getDownloadType(), new File(filePath))) {
      return;
    }

    // The checks run in order (host id, upload path, slash in the path, reachable host), and each
    // one throws before any upload starts.
    String hostId = remoteConfiguration.getHostId();
    if (hostId == null) {
      throw new ExecutionException(CLionExecutionBundle.message("dialog.message.credentials.are.not.valid"));
    }

    String uploadFilePath = remoteConfiguration.getUploadFile();
    if (uploadFilePath == null) {
      throw new ExecutionException(CLionExecutionBundle.message("dialog.message.upload.path.empty"));
    }

    // Credentials are looked up before the upload; when they are null the file is still uploaded,
    // but its execute bit is not set.
    RemoteCredentials credentials = RemoteDeploymentHelper.getRemoteHost(hostId);
    // A bare file name, which the settings form produces when its upload folder is empty, gets the
    // same message as a missing path.
    if (!uploadFilePath.contains("/")) {
      throw new ExecutionException(CLionExecutionBundle.message("dialog.message.upload.path.empty"));
    }

    if (!RemoteDeploymentHelper.checkConnection(hostId)) {
      throw new ExecutionException(CLionExecutionBundle.message("dialog.message.cannot.connect.to.remote.host"));
    }

    try {
      // Runs the upload as a cancellable task under modal progress and blocks until it finishes;
      // the indicator is the one the progress manager provides inside that task.
      ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
        ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
        RemoteDeploymentHelper.upload(hostId, getProject(), filePath, uploadFilePath, indicator);
        return null;
      }, CLionExecutionBundle.message("remote.gdbserver.upload.executable.dialog.text"), true, getProject());
      if (credentials != null) {
        RemoteUtil.setExecutable(credentials, uploadFilePath);
      }
    }
    catch (IOException e) {
      // Upload failures surface as an ExecutionException wrapping the IOException.
      throw new ExecutionException(e);
    }
  }

  @Override
  protected BaseProcessHandler<?> createGdbServerProcess(@NotNull GeneralCommandLine gdbServerCommandLine) throws ExecutionException {
    RemoteGdbServerRunConfiguration configuration = (RemoteGdbServerRunConfiguration)getConfiguration();
    String hostId = configuration.getHostId();
    // Expects the configuration to name a host whose credentials resolve, as prepareSymbolFile
    // checks when it uploads.
    assert hostId != null;

    RemoteCredentials credentials = RemoteDeploymentHelper.getRemoteHost(hostId);
    assert credentials != null;

    // An empty gdbserver path defaults to "/usr/bin/gdbserver", the same path the settings form
    // shows as its hint.
    if (StringUtil.isEmpty(gdbServerCommandLine.getExePath())) {
      gdbServerCommandLine.setExePath("/usr/bin/gdbserver");
    }

    // The command runs on the remote host with a pty, elevated only when the configuration asks
    // for it.
    return RemoteUtil.createRemoteProcess(credentials)
      .withPty(true)
      .withElevated(getConfiguration().isElevated())
      .build(gdbServerCommandLine);
  }

}
