/*
 * Runs commands and file operations on a remote Unix host over SSH and turns their results into
 * values, statuses or ExecutionExceptions. Most helpers build a GeneralCommandLine and pass it to
 * a CommandRunner, which either opens an SSH process from credentials or delegates to a
 * HostMachine. The credential path goes through createRemoteProcess: it maps local paths to remote
 * ones, starts the SSH exec process (under a progress task when on the event dispatch thread) and
 * wraps it in a handler chosen from the builder parameters. RemoteUnixPipe builds a remote FIFO
 * from mktemp and mkfifo, streams through it with remote tee and cat processes, and removes it
 * over SFTP on close. Windows targets are rejected by assertUnixOnly before any remote command
 * runs.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.CommandLineUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.util.NlsSafe;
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
 * Holder of static helpers only; the private constructor below keeps it from being instantiated.
 */
public final class RemoteUtil {
  @NlsSafe public static final String DEFAULT_CMAKE_PATH = "/usr/bin/cmake";
  @NlsSafe public static final String DEFAULT_GDB_PATH = "/usr/bin/gdb";

  private RemoteUtil() { }

  /**
   * Balloon-style notification group shared by callers for remote development messages, with its
   * display name taken from ToolchainsBundle.
   */
  public static final NotificationGroup NOTIFICATION_GROUP =
    NotificationGroup.balloonGroup("Remote Development", ToolchainsBundle.message("remote.development"));

  /**
   * Availability depends on the deployment service alone; no connection or credentials are checked
   * here.
   */
  public static boolean isFullRemoteModeAvailable() {
    return RemoteDeploymentHelper.isRemoteDeploymentServiceAvailable();
  }

  /**
   * Read once when the class initializes; StringUtil.parseInt falls back to 3000 when the system
   * property is missing or not an integer, and the value is applied as milliseconds to every
   * process connection, so changing the property later has no effect.
   */
  public static final int CONNECTION_TIMEOUT = StringUtil.parseInt(System.getProperty("clion.remote.connection.timeout"), 3000);
  /**
   * Same parsing rule as the connection timeout, with a 5000 default; it is used only by
   * checkConnection as milliseconds.
   */
  public static final int TEST_CONNECTION_TIMEOUT = StringUtil.parseInt(System.getProperty("clion.remote.test.connection.timeout"), 5000);

  @NotNull
  private static ConnectionBuilder createConnectionBuilder(@NotNull final RemoteCredentials credentials) {
    return createConnectionBuilder(credentials, null);
  }

  @NotNull
  private static ConnectionBuilder createConnectionBuilder(@NotNull final RemoteCredentials credentials,
                                                           @Nullable ProgressIndicator indicator) {
    // Every connection made in this class goes through this method, so all of them are built with
    // dialogs disallowed and a null second argument.
    boolean allowDialogs = false;
    return RemoteCredentialsUtil.connectionBuilder(credentials, null, indicator, allowDialogs);
  }

  /**
   * Off the dispatch thread the supplier runs directly on the caller's thread; on the dispatch
   * thread it runs inside a cancellable Task.WithResult with no project, so the blocking SSH work
   * happens under a progress dialog instead of freezing the UI. Unchecked exceptions from the
   * supplier reach the caller in both branches, which is why the callers catch
   * SshTransportException around this call.
   */
  private static <T> T executeOrRunTask(@NotNull Supplier<T> processBuilder) {
    if (!ApplicationManager.getApplication().isDispatchThread()) {
      return processBuilder.get();
    }
    else {
      //noinspection NullableProblems
      return ProgressManager.getInstance().run(new Task.WithResult<T, RuntimeException>(null, SshBundle.message(
        "remote.process.start"), true) {
        @Override
        protected T compute(@NotNull ProgressIndicator indicator) throws RuntimeException {
          return processBuilder.get();
        }
      });
    }
  }

  @NotNull
  public static CidrProcessBuilder createRemoteProcess(@NotNull final RemoteCredentials credentials) {
    return createRemoteProcess(credentials, null, null);
  }

  /**
   * Nothing connects here; the returned builder captures the credentials, mapper and indicator and
   * opens a new SSH process on each build call.
   */
  @NotNull
  public static CidrProcessBuilder createRemoteProcess(@NotNull final RemoteCredentials credentials,
                                                       @Nullable PathMapper pathMapper,
                                                       @Nullable ProgressIndicator indicator) {
    return new CidrProcessBuilder() {
      @NotNull
      @Override
      protected BaseProcessHandler<?> build(@NotNull GeneralCommandLine cmd, @NotNull Parameters parameters) throws ExecutionException {
        return createRemoteProcess(cmd, credentials, parameters, pathMapper, indicator);
      }
    };
  }

  @NotNull
  private static BaseProcessHandler<?> createRemoteProcess(@NotNull GeneralCommandLine cmd,
                                                           @NotNull RemoteCredentials credentials,
                                                           @NotNull CidrProcessBuilder.Parameters params,
                                                           @Nullable PathMapper pathMapper,
                                                           @Nullable ProgressIndicator indicator) throws ExecutionException {
    // Mutates the caller's command line in place, so after this call its work directory,
    // executable and input file hold remote paths.
    prepare(cmd, pathMapper);
    try {
      // The guard avoids building the command-line string when tracing is off.
      if (RemoteHostUtil.LOG.isTraceEnabled()) {
        RemoteHostUtil.LOG.trace("Create remote process: " + cmd.getCommandLineString());
      }

      final ConnectionBuilder connectionBuilder = createConnectionBuilder(credentials, indicator)
        .withConnectionTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

      // The process is started inside executeOrRunTask so a call from the UI thread runs under
      // progress; PTY allocation and sudo come from the builder parameters, with a sudo password
      // supplied by a dialog provider bound to these credentials.
      SshExecProcess process = executeOrRunTask(() -> RemoteCredentialsUtil.processBuilder(connectionBuilder, cmd)
        .withAllocatePty(params.isPty())
        .withSudo(params.isElevated(), new DialogSshSudoPasswordStringProvider(credentials))
        .withChangeDir(true)
        .start());

      // Colored output wins over captured output: a builder with both flags set gets the colored
      // handler, and one with neither gets the plain parametrized handler.
      if (params.isColored()) {
        return new ParametrizedColoredRemoteProcessHandler(process, cmd.getCommandLineString(), cmd.getCharset(), params);
      }
      else if (params.isCapturedOutput()) {
        return new ParametrizedCapturingSshProcessHandler((SshProcess)process, cmd.getCharset(), cmd.getCommandLineString(), params);
      }
      else {
        return new ParametrizedRemoteProcessHandler<>(process, cmd.getCommandLineString(), cmd.getCharset(), params);
      }
    }
    catch (Exception e) {
      // Any exception from connecting, starting or wrapping, including unchecked SSH errors, is
      // logged and rethrown as one checked ExecutionException.
      RemoteHostUtil.LOG.warn(e);
      throw new ExecutionException(e);
    }
  }

  /**
   * Without a mapper the command line is left untouched. Only the work directory, executable path
   * and input file are converted; parameters are not, so paths passed as arguments must already be
   * remote.
   */
  private static void prepare(@NotNull GeneralCommandLine cl, @Nullable PathMapper pathMapper) {
    if (pathMapper == null) {
      return;
    }
    File wd = cl.getWorkDirectory();
    //noinspection ConstantConditions
    if (wd != null) {
      cl.setWorkDirectory(pathMapper.convertToRemote(wd.getPath()));
    }
    String exe = cl.getExePath();
    // The executable path is converted without a null check, unlike the work directory and input
    // file.
    cl.setExePath(pathMapper.convertToRemote(exe));
    File inputFile = cl.getInputFile();
    if (inputFile != null) {
      cl.withInput(new File(pathMapper.convertToRemote(inputFile.getPath())));
    }
  }

  @NotNull
  public static ProcessOutput runRemoteProcess(@NotNull GeneralCommandLine cl,
                                               @NotNull RemoteCredentials credentials,
                                               int timeout) throws ExecutionException {
    return runRemoteProcess(cl, credentials, null, timeout);
  }

  @NotNull
  public static ProcessOutput runRemoteProcess(@NotNull GeneralCommandLine cl,
                                               @NotNull RemoteCredentials credentials,
                                               @Nullable ProgressIndicator indicator,
                                               int timeout) throws ExecutionException {
    // No path mapper is used here, so the command line must already carry remote paths; the
    // handler is then run to completion by CidrToolsUtil.runProcess with the given timeout and
    // indicator.
    BaseProcessHandler<?> process = createRemoteProcess(credentials, null, indicator).build(cl);
    return CidrToolsUtil.runProcess(process, indicator, timeout);
  }

  /**
   * Only a RemoteProcess is killed as a tree; any other process type is left running without
   * error.
   */
  public static void killProcessTree(@NotNull BaseProcessHandler<?> handler) {
    Process process = handler.getProcess();
    if (process instanceof RemoteProcess) {
      ((RemoteProcess)process).killProcessTree();
    }
  }

  /**
   * Opens a fresh connection with the test timeout, reports whether it is connected and closes it
   * in finally. Any exception, such as a timeout, refused connection or authentication failure,
   * yields false instead of propagating.
   */
  public static boolean checkConnection(@NotNull final RemoteCredentials credentials) {
    try {
      return executeOrRunTask(() -> {
        var connection = createConnectionBuilder(credentials).connect(TEST_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        try {
          return connection.isConnected();
        }
        finally {
          connection.close();
        }
      });
    }
    catch (Exception e) {
      return false;
    }
  }

  @NotNull
  public static NamedPipe openPipe(@NotNull RemoteCredentials credentials, @NotNull OSType osType) throws ExecutionException {
    // Windows is rejected before the constructor runs any remote command to create the FIFO.
    assertUnixOnly(osType);
    return new RemoteUnixPipe(credentials, osType);
  }

  //@formatter:off
  private static class RemoteUnixPipe implements NamedPipe {
    @NotNull final OSType myOSType;
    @NotNull final RemoteCredentials myCredentials;
    @NotNull final String pipeName;

    /**
     * Process behind getOutputStream, named from the pipe's side as its input; null until that
     * getter is called.
     */
    @Nullable SshExecProcess myInputProcess;
    /**
     * Process behind getInputStream; null until that getter is called.
     */
    @Nullable SshExecProcess myOutputProcess;

    RemoteUnixPipe(@NotNull RemoteCredentials credentials, @NotNull OSType osType) throws ExecutionException {
      myOSType = osType;
      myCredentials = credentials;
      // The FIFO is created eagerly, so a failed mktemp or mkfifo throws from the constructor and
      // no pipe object is returned.
      this.pipeName = createNamedPipe(credentials, osType);
    }

    @NotNull
    @Override
    public String getName() {
      return pipeName;
    }

    @NotNull
    @Override
    public OutputStream getOutputStream() throws IOException {
      // tee copies what is written to its stdin into the FIFO; its own stdout is never read here.
      final GeneralCommandLine cmd = new GeneralCommandLine("tee", pipeName);

      final ConnectionBuilder connectionBuilder = createConnectionBuilder(myCredentials);
      try {
        myInputProcess = executeOrRunTask(() -> RemoteCredentialsUtil.processBuilder(connectionBuilder,
                                                                                     cmd)
                                                                     .withAllocatePty(true)
                                                                     .start());
      } catch (SshTransportException e) {
        // Only SshTransportException is wrapped, turning it into the IOException the stream getter
        // is declared to throw.
        throw new IOException(e);
      }

      // Closing this stream closes the whole pipe: both remote processes are destroyed and the
      // FIFO removed, even if the reading side is still open.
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
      // By standard FIFO behaviour the remote cat blocks on opening until a writer opens the same
      // path, so reading needs the output stream to be opened as well.
      final GeneralCommandLine cmd = new GeneralCommandLine("cat", pipeName);

      final ConnectionBuilder connectionBuilder = createConnectionBuilder(myCredentials);
      try {
        myOutputProcess = executeOrRunTask(() -> RemoteCredentialsUtil.processBuilder(connectionBuilder,
                                                                                      cmd)
                                                                      .withAllocatePty(true)
                                                                      .start());
      } catch (SshTransportException e) {
        throw new IOException(e);
      }

      // As with the output stream, closing this reader tears down the whole pipe, not just the
      // reading side.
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
     * Either stream's close calls this, so it can run more than once; it destroys whichever
     * processes were started and then removes the FIFO, with removal problems only logged.
     */
    @Override
    public void close() {
      if (myInputProcess != null) myInputProcess.destroy();
      if (myOutputProcess != null) myOutputProcess.destroy();
      rmSilently(myCredentials, pipeName);
    }
  }
  //@formatter:on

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
   * Deletes over SFTP rather than with a shell command; the channel is closed in finally, and a
   * failing close is only logged so it cannot hide the result or an earlier exception.
   */
  public static boolean rm(@NotNull final RemoteCredentials credentials, @NotNull String path) throws ExecutionException {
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

  @NotNull
  private static SftpChannel getSftpChannel(@NotNull RemoteCredentials credentials) throws ExecutionException {
    try {
      return createConnectionBuilder(credentials).openSftpChannel();
    }
    catch (SshTransportException e) {
      // SSH transport failures surface as ExecutionException, matching the other remote helpers.
      throw new ExecutionException(e);
    }
  }

  /**
   * The two public overloads differ only in how the command runs: directly from credentials with a
   * caller-supplied OS type, or through a HostMachine that also supplies its own OS type.
   */
  @NotNull
  public static String generateTempFileName(@NotNull RemoteCredentials credentials,
                                            @NotNull OSType osType) throws ExecutionException {
    return getTempFileName(command -> runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), osType);
  }

  @NotNull
  public static String generateTempFileName(@NotNull HostMachine host) throws ExecutionException {
    return getTempFileName(command -> host.runProcess(command, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), host.getOSType());
  }

  @NotNull
  private static String getTempFileName(@NotNull CommandRunner runner, @NotNull OSType osType) throws ExecutionException {
    assertUnixOnly(osType);

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: get temporary file name");
    }

    // With -u, mktemp prints a fresh unique path without creating anything, which leaves the path
    // free for mkfifo to create the FIFO node there.
    final GeneralCommandLine command = new GeneralCommandLine("mktemp", "-u");
    final ProcessOutput output = runner.run(command);
    // A failed run becomes an exception carrying the exit code; a successful run with blank output
    // is rejected separately below.
    if (!output.checkSuccess(RemoteHostUtil.LOG)) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.generate.temp.path.ext", output.getExitCode()));
    }
    // trim removes the trailing newline, and nullize turns an empty result into null, so blank
    // output raises the second exception.
    final String result = StringUtil.nullize(output.getStdout().trim());
    if (result == null) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.generate.temp.path"));
    }
    return result;
  }

  @NotNull
  private static String createNamedPipe(@NotNull RemoteCredentials credentials, @NotNull OSType osType) throws ExecutionException {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: mkfifo");
    }

    // Naming and creating are two separate remote commands, each on its own SSH connection, so the
    // path is only reserved once mkfifo succeeds.
    final String tmpFileName = generateTempFileName(credentials, osType);

    final GeneralCommandLine cmd = new GeneralCommandLine("mkfifo", tmpFileName);
    final ProcessOutput output = runRemoteProcess(cmd, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    // A failed mkfifo is reported as an exception instead of returning a name with no FIFO behind it.
    if (!output.checkSuccess(RemoteHostUtil.LOG)) {
      throw new ExecutionException("cannot create named pipe: " + CidrToolsUtil.extractError(output));
    }
    return tmpFileName;
  }

  @NotNull
  public static String mktemp(@NotNull RemoteCredentials credentials, @NotNull OSType osType) throws ExecutionException {
    return mktemp(credentials, osType, false);
  }

  /**
   * Unlike getTempFileName, this mktemp creates the file, or a directory when createDir adds -d,
   * and returns its path.
   */
  @NotNull
  public static String mktemp(@NotNull RemoteCredentials credentials, @NotNull OSType osType, boolean createDir) throws ExecutionException {
    assertUnixOnly(osType);

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: mktemp");
    }

    final GeneralCommandLine command = new GeneralCommandLine("mktemp");
    if (createDir) {
      command.addParameter("-d");
    }

    final ProcessOutput output = runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    // The timeout is checked explicitly so the message says either "Timed out" or the exit code;
    // the exit code is passed as a second argument as well.
    if (output.isTimeout() || output.getExitCode() != 0) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.create.temp.file.ext",
                                            output.isTimeout() ? "Timed out" : "Exit code " + output.getExitCode(),
                                            output.getExitCode()));
    }
    // Output such as "/tmp/tmp.abc\n" becomes "/tmp/tmp.abc"; blank output means no path and is
    // reported as an error.
    final String path = StringUtil.nullize(output.getStdout().trim());
    if (path == null) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.create.temp.file"));
    }
    return path;
  }

  public static boolean fileExists(@NotNull RemoteCredentials credentials, @NotNull String path) throws ExecutionException {
    // Assumes Linux, so the Unix-only check always passes for this overload.
    return fileExists(OSType.LINUX, credentials, path);
  }

  public static boolean fileExists(@NotNull OSType osType,
                                   @NotNull RemoteCredentials credentials,
                                   @NotNull String path) throws ExecutionException {
    assertUnixOnly(osType);

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: file exists: " + path);
    }

    // test -e exits with 0 only when the path exists, but any nonzero exit reads as absent here,
    // so a remote error looks the same as a missing file.
    final GeneralCommandLine command = new GeneralCommandLine("test", "-e", path);

    final ProcessOutput output = runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    return output.getExitCode() == 0;
  }

  public static void touch(@NotNull OSType osType,
                           @NotNull RemoteCredentials credentials,
                           @NotNull String path) throws ExecutionException {
    assertUnixOnly(osType);

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: touch: " + path);
    }

    final GeneralCommandLine command = new GeneralCommandLine("touch", path);

    final ProcessOutput output = runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    // A failed touch is only logged; the method returns normally and callers cannot detect it.
    if (!output.checkSuccess(RemoteHostUtil.LOG)) {
      RemoteHostUtil.LOG.warn("Command 'touch' has been failed");
    }
  }

  @Nullable
  public static String resolveToExecutable(@NotNull HostMachine host, @NotNull String name) throws ExecutionException {
    return resolveToExecutable(command -> host.runProcess(command, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), host.getOSType(), name);
  }

  @Nullable
  public static String resolveToExecutable(@NotNull RemoteCredentials credentials,
                                           @NotNull String name) throws ExecutionException {
    // The credentials overload assumes Linux, while the HostMachine overload uses the host's
    // reported OS type.
    return resolveToExecutable(command -> runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT),
                               OSType.LINUX, name);
  }

  @Nullable
  private static String resolveToExecutable(@NotNull CommandRunner runner,
                                            @NotNull OSType osType,
                                            @NotNull String name) throws ExecutionException {
    assertUnixOnly(osType);

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: resolve to executable: " + name);
    }

    // A nonzero exit from which means the name was not found on the remote PATH and gives null; a
    // successful run with blank output also gives null through nullize. For example, output
    // "/usr/bin/gdb\n" for gdb returns "/usr/bin/gdb".
    final ProcessOutput out = runner.run(new GeneralCommandLine("which", name));
    if (!out.checkSuccess(RemoteHostUtil.LOG)) {
      RemoteHostUtil.LOG.warn("Cannot resolve '" + name + "' to executable.");
      return null;
    } else {
      return StringUtil.nullize(out.getStdout().trim());
    }
  }

  public static boolean isTarInstalled(@NotNull CommandRunner commandRunner) {
    return isToolAvailable(commandRunner, "tar");
  }

  public static boolean isRsyncInstalled(@NotNull CommandRunner commandRunner) {
    return isToolAvailable(commandRunner, "rsync");
  }

  public static boolean isTarInstalled(@NotNull final RemoteCredentials credentials) {
    return isToolAvailable(command -> runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), "tar");
  }

  /**
   * Runs "tool --version": a failed run logs at info level and returns false, an
   * ExecutionException is logged as an error and also returns false, so nothing propagates. On
   * success only the first stdout line is logged, at debug level.
   */
  private static boolean isToolAvailable(@NotNull CommandRunner commandRunner, @NonNls @NotNull String tool) {
    try {
      ProcessOutput output = commandRunner.run(new GeneralCommandLine(tool, "--version"));
      if (!output.checkSuccess(RemoteHostUtil.LOG)) {
        RemoteHostUtil.LOG.info("RemoteUtil: " + tool + " not found");
        return false;
      }
      else if (RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("RemoteUtil: " + tool + " version: " + ContainerUtil.getFirstItem(output.getStdoutLines()));
      }
      return true;
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.error("Error during execution of `" + tool + "` command", e);
    }

    return false;
  }

  public static void setExecutable(@NotNull final RemoteCredentials credentials,
                                   @NotNull final String uploadPath,
                                   @NotNull final ProgressIndicator indicator) throws ExecutionException {
    // Grants execute permission to the owner only; the caller's indicator is passed on so the run
    // can show progress.
    final ProcessOutput output =
      runRemoteProcess(new GeneralCommandLine("chmod", "u+x", uploadPath), credentials, indicator, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    if (!output.checkSuccess(RemoteHostUtil.LOG)) {
      // The message combines exit code and stderr, for example "1: chmod: cannot access ...".
      throw new ExecutionException(output.getExitCode() + ": " + output.getStderr());
    }
  }

  /**
   * All three handler subclasses follow one pattern: keep the builder parameters and let
   * HostUtil.readerOptions derive the output reader options from them and the base class defaults.
   * This one wraps any RemoteProcess without coloring or capturing.
   */
  private static final class ParametrizedRemoteProcessHandler<T extends RemoteProcess> extends BaseRemoteProcessHandler<T> {
    @NotNull private final CidrProcessBuilder.Parameters myParameters;

    private ParametrizedRemoteProcessHandler(@NotNull T process,
                                             @NotNull String commandLine,
                                             @Nullable Charset charset,
                                             @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, commandLine, charset);
      myParameters = parameters;
    }

    @Override
    @NotNull
    protected BaseOutputReader.Options readerOptions() {
      return HostUtil.INSTANCE.readerOptions(myParameters, super.readerOptions());
    }
  }

  /**
   * Chosen when the parameters ask for colored output; it takes precedence over captured output.
   */
  private static final class ParametrizedColoredRemoteProcessHandler extends ColoredRemoteProcessHandler<RemoteProcess> {
    @NotNull private final CidrProcessBuilder.Parameters myParameters;

    private ParametrizedColoredRemoteProcessHandler(@NotNull RemoteProcess process,
                                                    String commandLine,
                                                    @Nullable Charset charset,
                                                    @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, commandLine, charset);
      myParameters = parameters;
    }

    @NotNull
    @Override
    protected BaseOutputReader.Options readerOptions() {
      return HostUtil.INSTANCE.readerOptions(myParameters, super.readerOptions());
    }
  }

  /**
   * Chosen when captured output is requested without coloring; it needs an SshProcess rather than
   * a generic RemoteProcess.
   */
  private static final class ParametrizedCapturingSshProcessHandler extends CapturingSshProcessHandler {
    @NotNull private final CidrProcessBuilder.Parameters myParameters;

    private ParametrizedCapturingSshProcessHandler(@NotNull SshProcess<?> process,
                                                   @Nullable Charset charset,
                                                   @NotNull String commandLine,
                                                   @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, charset, commandLine);
      myParameters = parameters;
    }

    @Override
    @NotNull
    protected BaseOutputReader.Options readerOptions() {
      return HostUtil.INSTANCE.readerOptions(myParameters, super.readerOptions());
    }
  }

  @NotNull
  static CidrToolsUtil.Status verifyRemoteEnvironment(@NotNull CidrToolsUtil.Status connectionStatus, @NotNull CommandRunner commandRunner) {
    // The rsync branch takes priority: when the registry flag is on and RSyncUtil allows rsync,
    // only rsync is checked and a missing rsync is an error. Otherwise, with tar compression
    // enabled, a missing tar is only a warning. In every other case the connection status is
    // returned unchanged.
    if (Registry.is("clion.remote.use.rsync") && RSyncUtil.canUseRSync()) {
      if (!isRsyncInstalled(commandRunner)) {
        return CidrToolsUtil.Status.error(ToolchainsBundle.message("remote.status.missing.rsync"));
      }
    }
    else if (Registry.is("clion.remote.compress.tar")) {
      if (!isTarInstalled(commandRunner)) {
        return new CidrToolsUtil.Status(CidrToolsUtil.StatusCode.WARNING, ToolchainsBundle.message("remote.status.missing.tar"));
      }
    }
    return connectionStatus;
  }

  @NotNull
  public static CidrToolsUtil.Status verifyConnectionAndRemoteEnvironment(@Nullable RemoteCredentials credentials) {
    CidrToolsUtil.Status status = verifyConnection(credentials);
    // verifyConnection returns either an OK status or an error, and null credentials always
    // produce the error, so past this check the assert holds.
    if (status.code == CidrToolsUtil.StatusCode.ERROR) return status;
    assert status.code == CidrToolsUtil.StatusCode.OK && credentials != null;
    return verifyRemoteEnvironment(status,
                                   command -> runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT));
  }

  @NotNull
  public static CidrToolsUtil.Status verifyConnection(@Nullable RemoteCredentials credentials) {
    // Null credentials fail immediately without any network access.
    if (credentials == null) {
      return CidrToolsUtil.Status.error(ToolchainsBundle.message("remote.status.empty.credentials"));
    }
    boolean connected = checkConnection(credentials);
    return connected
           ? new CidrToolsUtil.Status(CidrToolsUtil.StatusCode.OK, ToolchainsBundle.message("remote.status.connected"))
           : CidrToolsUtil.Status.error(ToolchainsBundle.message("remote.status.connection.problem"));
  }

  /**
   * Writes the list of text files from {@code workingDir} directory to {@code outputFile}.
   *
   * @return Path of the result file or null
   *
   * @see #filterTextFiles(CommandRunner, String, Path)
   */
  @Nullable
  public static Path filterTextFiles(@NotNull final RemoteCredentials credentials,
                                     @NotNull String workingDir,
                                     @NotNull Path outputFile) {
    // Commands run directly from the credentials with the registry-controlled timeout; an
    // IOException becomes a null result.
    return filterTextFilesInternal(cl -> runRemoteProcess(cl, credentials, textFilesFilterTimeout()), workingDir, outputFile);
  }

  @Nullable
  public static Path filterTextFiles(@NotNull HostMachine host,
                                     @NotNull String workingDir,
                                     @NotNull Path outputFile) {
    return filterTextFilesInternal(cl -> host.runProcess(cl, textFilesFilterTimeout()), workingDir, outputFile);
  }

  public static boolean isTextFilesSyncEnabled() {
    // The second argument is the fallback used when the registry key is not defined.
    return Registry.is("clion.remote.sync.text.files", true);
  }

  private static int textFilesFilterTimeout() {
    // Fallback is 240000 (4 × 60 × 1000) when the registry key is not set.
    return Registry.intValue("clion.remote.filter.text.files.timeout", 4 * 60 * 1000);
  }

  /**
   * Returns the same outputFile that was passed in on success and null after logging any
   * IOException, so callers only need a null check.
   */
  @Nullable
  private static Path filterTextFilesInternal(@NotNull CommandRunner runner, @NotNull String workingDir, @NotNull Path outputFile) {
    try {
      filterTextFiles(runner, workingDir, outputFile);
      return outputFile;
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.warn(e);
      return null;
    }
  }

  /**
   * Writes the list of text files' paths from {@code workingDir} directory to {@code outputFile}.
   * <p>
   * Files and symlinks are considered, binary files are excluded.
   * </p>
   *
   * @param outputFile a local or remote {@link Path path to file} the list of text files will be written to
   *
   * @see #filterTextFiles(RemoteCredentials, String, Path)
   */
  public static void filterTextFiles(@NotNull CommandRunner runner,
                                     @NotNull String workingDir,
                                     @NotNull Path outputFile)
    throws IOException {
    try {
      boolean isRemotePath = UnixSshFileSysProvider.isRemotePath(outputFile);
      GeneralCommandLine find = new GeneralCommandLine("sh", "-c");
      // Symlinks are printed without inspecting their contents; for regular files grep -I skips
      // those it treats as binary and -l prints the names of files with at least one matching
      // character, so empty files are left out. Paths are printed relative to workingDir, such as
      // "./src/main.cpp".
      String script = "find . -type l -print -o -type f -exec grep -Il . {} +";
      if (isRemotePath) {
        // For a remote output file the list is redirected on the remote side; posixQuote keeps a
        // path with spaces or quotes as one shell word.
        script += " > " + CommandLineUtil.posixQuote(outputFile.toString());
      }
      find.addParameter(script);
      find.setWorkDirectory(workingDir);

      // The redirection is part of the single script argument, so "sh" applies it after the
      // argument is passed through intact.

      ProcessOutput output = runner.run(find);
      // A failed run becomes an IOException carrying the extracted error text, so nothing is
      // written in the local case.
      if (!CidrToolsUtil.checkSuccess(find, output, RemoteHostUtil.LOG)) {
        throw new IOException("cannot get list of non-binary files: " + CidrToolsUtil.extractError(output));
      }
      if (!isRemotePath) {
        // A local output file receives the captured stdout, since no redirection was added to the
        // script.
        PathKt.write(outputFile, output.getStdout());
      }
    }
    catch (ExecutionException e) {
      // ExecutionException from the runner is rewrapped so callers handle only IOException.
      throw new IOException(e);
    }
  }

  /**
   * Abstracts how a command is executed, so each helper can run either from credentials or through
   * a HostMachine by passing a lambda.
   */
  public interface CommandRunner {
    @NotNull
    ProcessOutput run(@NotNull GeneralCommandLine cl) throws ExecutionException;
  }

  /**
   * Only WIN is rejected; every other OSType value passes. The UnsupportedOperationException
   * carries the enum name and is wrapped so callers handle a single checked type.
   */
  static void assertUnixOnly(@NotNull OSType osType) throws ExecutionException {
    if (osType == OSType.WIN) {
      throw new ExecutionException(new UnsupportedOperationException(osType.name()));
    }
  }
}
