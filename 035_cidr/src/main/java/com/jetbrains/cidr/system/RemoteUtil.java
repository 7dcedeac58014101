/*
 * Runs commands and small file operations on a remote Unix host over SSH for toolchain and
 * remote-development code. Every remote command goes through createRemoteProcess: an optional
 * PathMapper first rewrites the command's paths to remote ones, then an SSH exec process is
 * started, under a modal progress task when on the dispatch thread, and finally it is wrapped in a
 * colored, capturing or plain handler chosen from CidrProcessBuilder parameters. Helpers such as
 * mktemp, fileExists, which, tool version probes and text-file filtering build short shell command
 * lines and run them through a CommandRunner, which targets either bare credentials or a
 * HostMachine. Exit code, timeout and stdout are then turned into results or an
 * ExecutionException. File removal uses an SFTP channel instead of a command, and RemoteUnixPipe
 * combines mkfifo, tee, cat and that removal into a named pipe. Connection probes feed
 * verifyConnection and verifyRemoteEnvironment, which produce a CidrToolsUtil.Status.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.CommandLineUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.BaseRemoteProcessHandler;
import com.intellij.remote.ColoredRemoteProcessHandler;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteProcess;
import com.intellij.ssh.ConnectionBuilder;
import com.intellij.ssh.DialogSshSudoPasswordStringProvider;
import com.intellij.ssh.RSyncUtil;
import com.intellij.ssh.RemoteCredentialsUtil;
import com.intellij.ssh.SshBundle;
import com.intellij.ssh.SshTransportException;
import com.intellij.ssh.channels.SftpChannel;
import com.intellij.ssh.nio.UnixSshFileSysProvider;
import com.intellij.ssh.process.CapturingSshProcessHandler;
import com.intellij.ssh.process.SshExecProcess;
import com.intellij.ssh.process.SshProcess;
import com.intellij.util.PathMapper;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.BaseOutputReader;
import com.intellij.util.io.PathKt;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers and nested types; the private constructor keeps it from being
 * instantiated.
 */
public final class RemoteUtil {
  private RemoteUtil() {
  }

  /**
   * Balloon notification group exposed for remote-development code to report to the user.
   */
  public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.balloonGroup("Remote Development", ToolchainsBundle.message("remote.development"));

  /**
   * Millisecond connect timeout applied to each process start in createRemoteProcess; the system
   * property overrides the 3000 default, and an absent or non-numeric value falls back to it.
   */
  public static final int CONNECTION_TIMEOUT = StringUtil.parseInt(System.getProperty("clion.remote.connection.timeout"), 3000);
  /**
   * Connect timeout used by checkConnection, 5000 ms unless its own system property overrides it,
   * so a connectivity probe waits longer than a normal process start.
   */
  public static final int TEST_CONNECTION_TIMEOUT = StringUtil.parseInt(System.getProperty("clion.remote.test.connection.timeout"), 5000);

  /**
   * Full remote mode depends solely on whether the remote deployment service is present.
   */
  public static boolean isFullRemoteModeAvailable() {
    return RemoteDeploymentHelper.isRemoteDeploymentServiceAvailable();
  }

  /**
   * Convenience overload for callers that have no progress indicator to pass on.
   */
  @NotNull
  private static ConnectionBuilder createConnectionBuilder(@NotNull RemoteCredentials credentials) {
    return createConnectionBuilder(credentials, null);
  }

  /**
   * The indicator is handed to RemoteCredentialsUtil unchanged; timeouts are added by callers on
   * the returned builder, as createRemoteProcess does with CONNECTION_TIMEOUT.
   */
  @NotNull
  private static ConnectionBuilder createConnectionBuilder(final @NotNull RemoteCredentials credentials,
                                                           final @Nullable ProgressIndicator indicator) {
    ConnectionBuilder connectionBuilder = RemoteCredentialsUtil.connectionBuilder(credentials, null, indicator, false);
    return connectionBuilder;
  }

  // On the dispatch thread the work is run under a modal progress task instead of blocking the UI directly.
  private static <T> T executeOrRunTask(final @NotNull Supplier<T> processBuilder) {
    // Off the dispatch thread the supplier runs directly on the caller's thread, so any blocking
    // is the caller's concern.
    if (!ApplicationManager.getApplication().isDispatchThread())
        return processBuilder.get();
    // The task is cancellable (third constructor argument true) and titled with the SSH bundle's
    // start-process message; its result, or a RuntimeException from the supplier, is handed back
    // to the caller.
    return ProgressManager.getInstance().run(new Task.WithResult<T, RuntimeException>(null, SshBundle.message("remote.process.start"), true) {
      @Override
      protected T compute(@NotNull ProgressIndicator indicator) throws RuntimeException {
        return processBuilder.get();
      }
    });
  }


  /**
   * Builder with no path mapping and no indicator, so command paths reach the remote side exactly
   * as given.
   */
  @NotNull
  public static CidrProcessBuilder createRemoteProcess(final @NotNull RemoteCredentials credentials) {
    return createRemoteProcess(credentials, null, null);
  }

  /**
   * The returned builder captures the credentials, mapper and indicator, and each build call
   * creates a new ConnectionBuilder before starting the process.
   */
  @NotNull
  public static CidrProcessBuilder createRemoteProcess(final @NotNull RemoteCredentials credentials,
                                                       final @Nullable PathMapper pathMapper,
                                                       final @Nullable ProgressIndicator indicator) {
    return new CidrProcessBuilder() {
      @NotNull
      @Override
      protected BaseProcessHandler<?> build(@NotNull GeneralCommandLine cmd, @NotNull Parameters parameters) throws ExecutionException {
        return createRemoteProcess(cmd, credentials, parameters, pathMapper, indicator);
      }
    };
  }

  /**
   * Shared path for every remote process started here: map paths, start the SSH exec process, then
   * pick a handler.
   */
  @NotNull
  private static BaseProcessHandler createRemoteProcess(@NotNull GeneralCommandLine cmd,
                                                        @NotNull RemoteCredentials credentials,
                                                        @NotNull CidrProcessBuilder.Parameters params,
                                                        @Nullable PathMapper pathMapper,
                                                        @Nullable ProgressIndicator indicator) throws ExecutionException {
    // prepare changes cmd in place, so the traced command line and each handler's command string
    // show the remote paths.
    prepare(cmd, pathMapper);
    try {
      // The guard avoids building the command string when trace logging is off.
      if (RemoteHostUtil.LOG.isTraceEnabled()) {
        RemoteHostUtil.LOG.trace("Create remote process: " + cmd.getCommandLineString());
      }

      // Only this path sets CONNECTION_TIMEOUT on the builder; checkConnection passes its own
      // timeout to connect, and the SFTP channel used by rm gets none here.
      ConnectionBuilder connectionBuilder = createConnectionBuilder(credentials, indicator)
        .withConnectionTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
      // PTY allocation and sudo elevation follow the parameters; a sudo password, when needed,
      // comes from a dialog provider bound to these credentials.
      final SshExecProcess process = executeOrRunTask(() -> RemoteCredentialsUtil.processBuilder(connectionBuilder, cmd)
                                                                                 .withAllocatePty(params.isPty())
                                                                                 .withSudo(params.isElevated(), new DialogSshSudoPasswordStringProvider(credentials))
                                                                                 .withChangeDir(true)
                                                                                 .start());
      // Colored output wins when both colored and captured are requested; the plain handler in the
      // last branch ignores isSplitToLines.
      if (params.isColored()) {
        return new MyColoredRemoteProcessHandler(process, cmd.getCommandLineString(), cmd.getCharset(), params.isSplitToLines());
      } else if (params.isCapturedOutput()) {
        return new MyCapturingSshProcessHandler((SshProcess<?>)process, cmd.getCharset(), cmd.getCommandLineString(), params.isSplitToLines());
      } else {
        return new BaseRemoteProcessHandler(process, cmd.getCommandLineString(), cmd.getCharset());
      }
    } catch (Exception e) {
      RemoteHostUtil.LOG.warn(e);
      throw new ExecutionException(e);
    }
  }

  /**
   * Rewrites the work directory, executable and input file to remote paths; with no mapper the
   * command is left untouched, and parameters are not converted here, so path arguments must
   * already be remote.
   */
  private static void prepare(@NotNull GeneralCommandLine cl, @Nullable PathMapper pathMapper) {
    if (pathMapper == null) return;

    File wd = cl.getWorkDirectory();
    if (wd != null) {
      cl.setWorkDirectory(pathMapper.convertToRemote(wd.getPath()));
    }

    String exe = cl.getExePath();
    // The executable is converted unconditionally, unlike the work directory and input file, which
    // are skipped when absent.
    cl.setExePath(pathMapper.convertToRemote(exe));

    final File inputFile = cl.getInputFile();
    if (inputFile != null) {
      cl.withInput(new File(pathMapper.convertToRemote(inputFile.getPath())));
    }
  }

  /**
   * Runs a command to completion with path mapping and an optional indicator and returns its
   * collected output; timeout is forwarded to CidrToolsUtil.runProcess.
   */
  @NotNull
  public static ProcessOutput runRemoteProcess(
    @NotNull PathMapper pathMapper,
    @NotNull GeneralCommandLine cl,
    @NotNull RemoteCredentials credentials,
    @Nullable ProgressIndicator indicator,
    int timeout
  ) throws ExecutionException {
    BaseProcessHandler process = createRemoteProcess(credentials, pathMapper, indicator).build(cl);
    return CidrToolsUtil.runProcess(process, indicator, timeout);
  }

  /**
   * Unmapped, indicator-free variant that most helpers below call with
   * RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT.
   */
  @NotNull
  public static ProcessOutput runRemoteProcess(@NotNull GeneralCommandLine cl,
                                               @NotNull RemoteCredentials credentials,
                                               int timeout) throws ExecutionException {
    BaseProcessHandler process = createRemoteProcess(credentials, null, null).build(cl);
    return CidrToolsUtil.runProcess(process, null, timeout);
  }

  /**
   * Only handlers backed by a RemoteProcess are affected; for any other process the call does
   * nothing.
   */
  public static void killProcessTree(@NotNull BaseProcessHandler handler) {
    Process process = handler.getProcess();
    if (process instanceof RemoteProcess) {
      ((RemoteProcess)process).killProcessTree();
    }
  }

  /**
   * Returns true only if a test connection opens within TEST_CONNECTION_TIMEOUT and reports itself
   * connected; any exception yields false instead of propagating.
   */
  public static boolean checkConnection(final @NotNull RemoteCredentials credentials) {
    try {
      return executeOrRunTask(() -> {
        ConnectionBuilder connectionBuilder = createConnectionBuilder(credentials);
        var connection = connectionBuilder.connect(TEST_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        try {
          return connection.isConnected();
        }
        finally {
          // The probe connection is closed even on success, so the check keeps no connection open.
          connection.close();
        }
      });
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Colored handler whose output reader can be set to split output into lines.
   */
  private static final class MyColoredRemoteProcessHandler extends ColoredRemoteProcessHandler<RemoteProcess> {
    private final boolean mySplitLines;

    private MyColoredRemoteProcessHandler(@NotNull RemoteProcess process,
                                  String commandLine,
                                  @Nullable Charset defaultCharset,
                                  boolean splitLines) {
      super(process, commandLine, defaultCharset);
      mySplitLines = splitLines;
    }

    @NotNull
    @Override
    protected BaseOutputReader.Options readerOptions() {
      final BaseOutputReader.Options delegate = super.readerOptions();
      // With splitting requested, the parent's options are passed into
      // HostUtil.SplitLinesReaderOptions instead of being dropped.
      return mySplitLines ? new HostUtil.SplitLinesReaderOptions(delegate): delegate;
    }
  }

  /**
   * Windows is rejected before any remote work; constructing the pipe runs mktemp -u and then
   * mkfifo on the host, so this call blocks on two remote commands.
   */
  @NotNull
  public static NamedPipe openPipe(final @NotNull RemoteCredentials credentials, @NotNull OSType osType) throws ExecutionException {
    assertUnixOnly(osType);
    return new RemoteUnixPipe(credentials, osType);
  }

  /**
   * A failed removal is only logged, whether rm returns false or throws ExecutionException, so
   * RemoteUnixPipe.close does not surface it.
   */
  private static void rmSilently(@NotNull RemoteCredentials credentials, @NotNull String path) {
    try {
      if (!rm(credentials, path)) {
        RemoteHostUtil.LOG.warn("cannot remove file: " + path);
      }
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("cannot remove file: " + path, e);
    }
  }

  /**
   * Removes a remote file through a freshly opened SFTP channel and returns what the channel's rm
   * reports; a failure while closing the channel is logged and does not replace that result.
   */
  public static boolean rm(@NotNull RemoteCredentials credentials, @NotNull String path) throws ExecutionException {
    final SftpChannel channel = getSftpChannel(credentials);
    try {
      return channel.file(path).rm();
    }
    finally {
      try {
        channel.close();
      }
      catch (IOException e) {
        RemoteHostUtil.LOG.warn(e);
      }
    }
  }

  /**
   * SSH transport errors become ExecutionException to match the other helpers.
   */
  @NotNull
  private static SftpChannel getSftpChannel(final @NotNull RemoteCredentials credentials) throws ExecutionException {
    try {
      ConnectionBuilder connectionBuilder = createConnectionBuilder(credentials);
      return connectionBuilder.openSftpChannel();
    }
    catch (SshTransportException e) {
      throw new ExecutionException(e);
    }
  }

  /**
   * Abstracts where a command runs, so the shell helpers work with bare credentials as well as
   * with a HostMachine.
   */
  public interface CommandRunner {
    @NotNull
    ProcessOutput run(@NotNull GeneralCommandLine cl) throws ExecutionException;
  }

  /**
   * Relies on mktemp -u, which prints a fresh name without creating a file; the caller must create
   * it, as createNamedPipe does with mkfifo.
   */
  @NotNull
  public static String generateTempFileName(final @NotNull RemoteCredentials credentials, @NotNull OSType osType) throws ExecutionException {
    return getTempFileName(cl -> RemoteUtil.runRemoteProcess(cl, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), osType);
  }

  @NotNull
  public static String generateTempFileName(@NotNull HostMachine host) throws ExecutionException {
    return getTempFileName(cl -> host.runProcess(cl, null, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), host.getOSType());
  }

  /**
   * Shared by both generateTempFileName overloads; Windows is rejected before anything runs.
   */
  @NotNull
  private static String getTempFileName(@NotNull CommandRunner cr, @NotNull OSType osType) throws ExecutionException {
    assertUnixOnly(osType);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: get temporary file name");
    }

    GeneralCommandLine cl = new GeneralCommandLine("mktemp", "-u");
    ProcessOutput output = cr.run(cl);
    if (!output.checkSuccess(RemoteHostUtil.LOG)) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.generate.temp.path.ext", output.getExitCode()));
    }

    // Trimming drops the trailing newline, and empty output counts as failure even when mktemp
    // exited with 0.
    String answer = StringUtil.nullize(output.getStdout().trim());
    if (answer == null) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.generate.temp.path"));
    }

    return answer;
  }

  /**
   * Runs two remote commands: one to pick a fresh name and one to create the FIFO at that name.
   */
  @NotNull
  private static String createNamedPipe(@NotNull RemoteCredentials credentials, @NotNull OSType osType) throws ExecutionException {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: mkfifo");
    }
    String tmpFileName = generateTempFileName(credentials, osType);
    GeneralCommandLine cl = new GeneralCommandLine("mkfifo", tmpFileName);
    ProcessOutput output = RemoteUtil.runRemoteProcess(cl, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    // A failed mkfifo is reported as an exception instead of returning a name with no FIFO behind it.
    if (!output.checkSuccess(RemoteHostUtil.LOG)) {
      throw new ExecutionException("cannot create named pipe: " + RemoteUtil.extractError(output));
    }
    return tmpFileName;
  }

  /**
   * Creates a regular temporary file rather than a directory.
   */
  @NotNull
  public static String mktemp(@NotNull RemoteCredentials credentials, @NotNull OSType osType) throws ExecutionException {
    return mktemp(credentials, osType, false);
  }

  /**
   * Unlike generateTempFileName this runs plain mktemp, so the file, or with directory set the
   * directory, already exists when the path is returned.
   */
  @NotNull
  public static String mktemp(@NotNull RemoteCredentials credentials, @NotNull OSType osType, boolean directory) throws ExecutionException {
    assertUnixOnly(osType);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: mktemp");
    }
    GeneralCommandLine cl = new GeneralCommandLine("mktemp");
    if (directory) {
      cl.addParameter("-d");
    }
    ProcessOutput output = RemoteUtil.runRemoteProcess(cl, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    // Timeout and exit code are checked together; the message says which happened, e.g. "Exit code
    // 1" for a failed mktemp.
    if (output.isTimeout() || output.getExitCode() != 0) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.create.temp.file.ext",
                                                    output.isTimeout() ? "Timed out" : "Exit code " + output.getExitCode(),
                                                    output.getExitCode()));
    }
    final String path = StringUtil.nullize(output.getStdout().trim());
    if (path == null) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.create.temp.file"));
    }

    return path;
  }

  /**
   * Assumes a Linux host.
   */
  public static boolean fileExists(final @NotNull RemoteCredentials credentials, @NotNull String path) throws ExecutionException {
    return fileExists(OSType.LINUX, credentials, path);
  }

  public static boolean fileExists(@NotNull OSType osType, final @NotNull RemoteCredentials credentials,
                                   final @NotNull String path)
    throws ExecutionException {
    assertUnixOnly(osType);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: file exists: " + path);
    }
    GeneralCommandLine cl = new GeneralCommandLine("test", "-e", path);
    ProcessOutput output = RemoteUtil.runRemoteProcess(cl, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    // Only exit code 0 counts as existing; any other code reads as false rather than an exception.
    return output.getExitCode() == 0;
  }

  /**
   * A failed touch is only logged; the caller gets no exception and no return value to detect it.
   */
  public static void touch(@NotNull OSType osType, final @NotNull RemoteCredentials credentials, @NotNull String path) throws ExecutionException {
    assertUnixOnly(osType);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: touch: " + path);
    }
    GeneralCommandLine cl = new GeneralCommandLine("touch", path);
    ProcessOutput output = RemoteUtil.runRemoteProcess(cl, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    if(!output.checkSuccess(RemoteHostUtil.LOG)) {
      RemoteHostUtil.LOG.warn("Command 'touch' has been failed");
    }
  }

  /**
   * Host variant: the command runs through host.runProcess with no indicator.
   */
  @Nullable
  public static String resolveToExecutable(@NotNull HostMachine host, @NotNull String name) throws ExecutionException {
    return resolveToExecutable(cl -> host.runProcess(cl, null, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), host.getOSType(), name);
  }

  /**
   * Credentials variant, which assumes a Linux host.
   */
  @Nullable
  public static String resolveToExecutable(@NotNull RemoteCredentials credentials, @NotNull String name) throws ExecutionException {
    return resolveToExecutable(cl -> RemoteUtil.runRemoteProcess(cl, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), OSType.LINUX, name);
  }

  /**
   * Returns null when which fails or prints nothing; otherwise the whole trimmed stdout, which for
   * a single match is its absolute path.
   */
  @Nullable
  private static String resolveToExecutable(@NotNull CommandRunner cr, @NotNull OSType osType, @NotNull String name) throws ExecutionException {
    assertUnixOnly(osType);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: resolve to executable: " + name);
    }
    ProcessOutput processOutput = cr.run(new GeneralCommandLine("which", name));
    if(!processOutput.checkSuccess(RemoteHostUtil.LOG)) {
      RemoteHostUtil.LOG.warn("Cannot resolve '" + name + "' to executable.");
      return null;
    }
    return StringUtil.nullize(processOutput.getStdout().trim());
  }

  /**
   * Probes for tar through any CommandRunner, e.g. one backed by a HostMachine.
   */
  public static boolean isTarInstalled(@NotNull CommandRunner cr) {
    return isToolAvailable(cr, "tar");
  }

  public static boolean isRsyncInstalled(@NotNull CommandRunner cr) {
    return isToolAvailable(cr, "rsync");
  }

  public static boolean isTarInstalled(@NotNull RemoteCredentials credentials) {
    return isToolAvailable(cl -> RemoteUtil.runRemoteProcess(cl, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), "tar");
  }

  /**
   * A tool counts as present when "tool --version" succeeds; an unsuccessful run logs at info and
   * yields false, and an ExecutionException is logged as an error and also yields false.
   */
  private static boolean isToolAvailable(@NotNull CommandRunner cr, @NotNull @NonNls String tool) {
    try {
      GeneralCommandLine cl = new GeneralCommandLine(tool, "--version");
      ProcessOutput output = cr.run(cl);
      if (!output.checkSuccess(RemoteHostUtil.LOG)) {
        RemoteHostUtil.LOG.info("RemoteUtil: " + tool + " not found");
        return false;
      }
      if (RemoteHostUtil.LOG.isDebugEnabled()) {
        // Only the first stdout line is logged, where such tools usually print their version.
        RemoteHostUtil.LOG.debug("RemoteUtil: " + tool + " version: " + ContainerUtil.getFirstItem(output.getStdoutLines()));
      }
      return true;
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.error("Error during execution of `" + tool + "` command", e);
    }
    return false;
  }

  /**
   * Grants execute permission to the owner only; failure throws with exit code and stderr, e.g.
   * "1: chmod: ...".
   */
  public static void setExecutable(@NotNull RemoteCredentials credentials, @NotNull String uploadPath) throws ExecutionException {
    ProcessOutput chmodOut = RemoteUtil.runRemoteProcess(new GeneralCommandLine("chmod", "u+x", uploadPath),
                                                         credentials,
                                                         RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    if (!chmodOut.checkSuccess(RemoteHostUtil.LOG)) {
      throw new ExecutionException(chmodOut.getExitCode() + ": " + chmodOut.getStderr());
    }
  }

  /**
   * Stops at a connection error; otherwise the assert records that verifyConnection returned OK,
   * which it does only for non-null credentials, before the tools are probed.
   */
  public static @NotNull CidrToolsUtil.Status verifyConnectionAndRemoteEnvironment(@Nullable RemoteCredentials credentials) {
    CidrToolsUtil.Status connectionStatus = verifyConnection(credentials);
    if (connectionStatus.code == CidrToolsUtil.StatusCode.ERROR) return connectionStatus;
    assert connectionStatus.code == CidrToolsUtil.StatusCode.OK && credentials != null;
    return verifyRemoteEnvironment(connectionStatus, cl -> RemoteUtil.runRemoteProcess(cl, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT));
  }

  /**
   * rsync is required when the clion.remote.use.rsync flag is set and RSyncUtil allows it, and its
   * absence is an error; otherwise tar is checked only when clion.remote.compress.tar is set, and
   * its absence is a warning. With the needed tools present, the connection status passes through
   * unchanged.
   */
  static @NotNull CidrToolsUtil.Status verifyRemoteEnvironment(@NotNull CidrToolsUtil.Status connectionStatus, @NotNull CommandRunner commandRunner) {
    boolean canUseRsync = Registry.is("clion.remote.use.rsync") && RSyncUtil.canUseRSync();
    if (canUseRsync) {
      if(!isRsyncInstalled(commandRunner)) {
        return CidrToolsUtil.Status.error(ToolchainsBundle.message("remote.status.missing.rsync"));
      }
    }
    else if (Registry.is("clion.remote.compress.tar") && !isTarInstalled(commandRunner)) {
      return new CidrToolsUtil.Status(CidrToolsUtil.StatusCode.WARNING, ToolchainsBundle.message("remote.status.missing.tar"));
    }
    return connectionStatus;
  }

  /**
   * Null credentials give an error status without any network access; otherwise checkConnection
   * picks OK or error.
   */
  public static @NotNull CidrToolsUtil.Status verifyConnection(@Nullable RemoteCredentials credentials) {
    if (credentials == null) {
      return CidrToolsUtil.Status.error(ToolchainsBundle.message("remote.status.empty.credentials"));
    }
    boolean connectionResult = checkConnection(credentials);
    return connectionResult ? new CidrToolsUtil.Status(CidrToolsUtil.StatusCode.OK, ToolchainsBundle.message("remote.status.connected")) :
           CidrToolsUtil.Status.error(ToolchainsBundle.message("remote.status.connection.problem"));
  }

  /**
   * For a remote host this returns the pid of the first listed process whose command line starts
   * with processBinaryPath, ignoring the given Process; for a local host it asks the OS for that
   * Process's id. -1 means no match or a failed process listing.
   */
  public static int getProcessId(@NotNull String processBinaryPath, @NotNull Process process, @NotNull HostMachine host) {
    try {
      if (host.isRemote()) {
        // Matching is by prefix, so any process whose command line begins with the same path can
        // match, and list order decides which one wins.
        for (ProcessInfo processInfo : host.getProcessList()) {
          if (processInfo.getCommandLine().startsWith(processBinaryPath)) {
            return processInfo.getPid();
          }
        }
      }
      else {
        return OSProcessUtil.getProcessID(process);
      }
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Failed to get process id: " + e.toString());
    }
    return -1;
  }

  /**
   * Enabled when the registry key is unset.
   */
  public static boolean isTextFilesSyncEnabled() {
    return Registry.is("clion.remote.sync.text.files", true);
  }

  /**
   * Defaults to 240000 ms, four minutes, because the scan walks the whole working tree.
   */
  private static int textFilesFilterTimeout() {
    return Registry.intValue("clion.remote.filter.text.files.timeout", 240_000);
  }

  /**
   * Runs the scan through raw credentials with the text-filter timeout.
   */
  public static void filterTextFiles(@NotNull RemoteCredentials credentials, @NotNull String workingDir, @NotNull Path outputFile)
    throws IOException {
    filterTextFiles(cl -> runRemoteProcess(cl, credentials, textFilesFilterTimeout()), workingDir, outputFile);
  }

  /**
   * Runs the scan through the host with the text-filter timeout.
   */
  public static void filterTextFiles(@NotNull HostMachine host, @NotNull String workingDir, @NotNull Path outputFile)
    throws IOException {
    filterTextFiles(cl -> host.runProcess(cl, null, textFilesFilterTimeout()), workingDir, outputFile);
  }

  /**
   * Writes to outputFile the paths, relative to workingDir and prefixed with "./", of symlinks and
   * of files grep treats as text.
   */
  private static void filterTextFiles(@NotNull CommandRunner cr, @NotNull String workingDir, @NotNull Path outputFile)
    throws IOException {
    try {
      boolean isRemotePath = UnixSshFileSysProvider.isRemotePath(outputFile);

      GeneralCommandLine cl = new GeneralCommandLine("sh", "-c");
      // grep -I treats binary files as non-matching and -l prints each matching name once; the
      // pattern . needs at least one non-empty line, so empty files are not listed, while symlinks
      // are printed by find without reading their target.
      String script = "find . -type l -print -or -type f -exec grep -Il . {} +";
      // A remote output file is written by the shell redirect itself, a local one from the captured stdout.
      if (isRemotePath) {
        script += " > " + CommandLineUtil.posixQuote(outputFile.toString());
      }
      // The redirection is part of the single script argument, so sh applies it after the
      // argument is passed through intact.
      cl.addParameter(script);
      cl.setWorkDirectory(workingDir);

      ProcessOutput output = cr.run(cl);
      // Uses the private checkSuccess, which treats a timeout like a non-zero exit and logs the
      // command with its error text.
      if (!RemoteUtil.checkSuccess(cl, output, RemoteHostUtil.LOG)) {
        throw new IOException("cannot get list of non-binary files: " + RemoteUtil.extractError(output));
      }
      // For a local output file the captured stdout is written only after the command succeeded,
      // so a failed run leaves the file untouched.
      if (!isRemotePath) {
        PathKt.write(outputFile, output.getStdout());
      }
    }
    catch (ExecutionException e) {
      throw new IOException(e);
    }
  }

  /**
   * Only Windows is rejected, and every other OSType passes; the wrapped
   * UnsupportedOperationException carries the OS name as its message.
   */
  static void assertUnixOnly(@NotNull OSType osType) throws ExecutionException {
    if (osType == OSType.WIN) {
      throw new ExecutionException(new UnsupportedOperationException(osType.name()));
    }
  }

  /**
   * Logs the failing command line followed by extractError's text at info level and reports
   * whether the run succeeded.
   */
  private static boolean checkSuccess(@NotNull GeneralCommandLine cl, @NotNull ProcessOutput output, @NotNull Logger logger) {
    if (output.getExitCode() != 0 || output.isTimeout()) {
      logger.info(cl.getCommandLineString() + " " + RemoteUtil.extractError(output));
      return false;
    }
    return true;
  }

  /**
   * Builds "(timed out)" on timeout, else "(exit code N) " followed by stderr, or by stdout when
   * stderr is empty; e.g. exit 2 with stderr "x" gives "(exit code 2) x".
   */
  @NotNull
  private static String extractError(@NotNull ProcessOutput output) {
    StringBuilder sb = new StringBuilder();
    if (output.isTimeout()) {
      sb.append("(timed out)");
    }
    else {
      sb.append("(exit code ").append(output.getExitCode()).append(") ");
      if (!output.getStderr().isEmpty()) {
        sb.append(output.getStderr());
      }
      else {
        sb.append(output.getStdout());
      }
    }
    return sb.toString();
  }

  /**
   * Capturing handler that, like the colored one, can split its output into lines.
   */
  private static final class MyCapturingSshProcessHandler extends CapturingSshProcessHandler {
    private final boolean mySplitLines;

    private MyCapturingSshProcessHandler(@NotNull SshProcess<?> process, @Nullable Charset charset, @NotNull String commandLine, boolean splitLines) {
      super(process, charset, commandLine);
      mySplitLines = splitLines;
    }

    @NotNull
    @Override
    protected BaseOutputReader.Options readerOptions() {
      final BaseOutputReader.Options delegate = super.readerOptions();
      return mySplitLines ? new HostUtil.SplitLinesReaderOptions(delegate) : delegate;
    }
  }

  /**
   * Remote named pipe backed by a FIFO: writes go through a remote tee and reads through a remote
   * cat, each on its own SSH process.
   */
  private static class RemoteUnixPipe implements NamedPipe {
    @NotNull final OSType myOSType;
    @NotNull final RemoteCredentials myCredentials;
    @NotNull final String pipeName;
    /**
     * Set by getOutputStream and getInputStream respectively; either stays null if that side is
     * never opened.
     */
    @Nullable SshExecProcess myInputProcess;
    @Nullable SshExecProcess myOutputProcess;

    RemoteUnixPipe(@NotNull RemoteCredentials credentials, @NotNull OSType osType) throws ExecutionException {
      myOSType = osType;
      myCredentials = credentials;
      // The FIFO is created in the constructor, so a failed mkfifo means no pipe object is
      // returned.
      pipeName = createNamedPipe(credentials, osType);
    }

    @Override
    @NotNull
    public String getName() {
      return pipeName;
    }

    @NotNull
    @Override
    public OutputStream getOutputStream() throws IOException {
      // tee copies its stdin into the FIFO; the PTY is requested for this process as for the
      // reader.
      final GeneralCommandLine cl = new GeneralCommandLine("tee", pipeName);
      ConnectionBuilder connectionBuilder = createConnectionBuilder(myCredentials);
      try {
        // A second call replaces the stored process, and close destroys only the stored one.
        myInputProcess = RemoteUtil.executeOrRunTask(() -> RemoteCredentialsUtil.processBuilder(connectionBuilder, cl)
                                                                                .withAllocatePty(true)
                                                                                .start());
      }
      catch (SshTransportException e) {
        throw new IOException(e);
      }
      // Closing this stream closes the whole pipe, including the reader process and the remote
      // FIFO file, so the reading side must be finished first.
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

    @NotNull
    @Override
    public InputStream getInputStream() throws IOException {
      // Opening a FIFO for reading blocks on the host until a writer opens it, so cat waits for
      // the tee side.
      final GeneralCommandLine cl = new GeneralCommandLine("cat", pipeName);
      ConnectionBuilder connectionBuilder = createConnectionBuilder(myCredentials);
      try {
        myOutputProcess = RemoteUtil.executeOrRunTask(() -> RemoteCredentialsUtil.processBuilder(connectionBuilder, cl)
                                                                                 .withAllocatePty(true)
                                                                                 .start());
      }catch (SshTransportException e) {
        throw new IOException(e);
      }
      return new BufferedInputStream(myOutputProcess.getInputStream()) {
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

    /**
     * Destroys whichever processes were started, then removes the FIFO over SFTP; both streams
     * call this on close, so closing both repeats it, and the second removal failure is only
     * logged.
     */
    @Override
    public void close() {
      if (myInputProcess != null) myInputProcess.destroy();
      if (myOutputProcess != null) myOutputProcess.destroy();
      rmSilently(myCredentials, pipeName);
    }
  }
}
