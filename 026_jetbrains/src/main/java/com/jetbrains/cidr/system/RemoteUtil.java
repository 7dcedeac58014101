/*
 * Static helpers that run commands on a remote Unix host over SSH and build process handlers for
 * them. A command goes through createRemoteProcess: its local paths are mapped to remote ones, a
 * connection builder is made from the credentials with a timeout, an exec process is started with
 * the pty, sudo and change-dir options from the builder's Parameters, and the process is wrapped
 * in one of three handler classes that let those Parameters adjust output reading. Small Unix
 * tools (mktemp, test, touch, which, chmod, mkfifo, find with grep) run either through
 * runRemoteProcess or through a CommandRunner, and their exit code and stdout become results or
 * ExecutionExceptions. A remote named pipe streams data through a FIFO with tee and cat processes
 * and deletes the FIFO on close. Status checks test the connection first and then look for rsync
 * or tar depending on registry keys.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.CommandLineUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.progress.ProgressIndicator;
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
import com.intellij.ssh.SshTransportException;
import com.intellij.ssh.config.unified.SshConfig;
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
import com.jetbrains.cidr.cpp.toolchains.WSLCidrUtil;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members and nested types; the private constructor below blocks instances.
 */
public final class RemoteUtil {
  @NlsSafe
  public static final String DEFAULT_CMAKE_PATH = "/usr/bin/cmake";

  @NlsSafe
  public static final String DEFAULT_GDB_PATH = "/usr/bin/gdb";

  private RemoteUtil() { }

  /**
   * Balloon notification group with the id "Remote Development" and a display name taken from the
   * toolchains bundle.
   */
  public static final NotificationGroup NOTIFICATION_GROUP =
    NotificationGroup.balloonGroup("Remote Development", ToolchainsBundle.message("remote.development"));

  /**
   * Connection timeout in milliseconds for each remote process start. It is read once, when the
   * class loads, from the system property, and falls back to 3000 when the property is absent or
   * not a number.
   */
  public static final int CONNECTION_TIMEOUT =
    StringUtil.parseInt(System.getProperty("clion.remote.connection.timeout"), 3000);
  /**
   * Timeout in milliseconds used only by checkConnection; it defaults to 5000 in the same way as
   * CONNECTION_TIMEOUT.
   */
  public static final int TEST_CONNECTION_TIMEOUT =
    StringUtil.parseInt(System.getProperty("clion.remote.test.connection.timeout"), 5000);

  /**
   * Delegates to the deployment helper and is true when its remote deployment service is
   * available.
   */
  public static boolean isFullRemoteModeAvailable() {
    return RemoteDeploymentHelper.isRemoteDeploymentServiceAvailable();
  }

  private static @NotNull ConnectionBuilder createConnectionBuilder(@NotNull RemoteCredentials credentials) {
    return createConnectionBuilder(credentials, null);
  }

  /**
   * Wraps RemoteCredentialsUtil.connectionBuilder and passes the optional indicator through.
   * Callers add their own timeout to the builder that comes back.
   */
  private static @NotNull ConnectionBuilder createConnectionBuilder(@NotNull RemoteCredentials credentials,
                                                                        @Nullable ProgressIndicator indicator) {
    boolean allowDialogs = false;
    ConnectionBuilder connectionBuilder = RemoteCredentialsUtil.connectionBuilder(credentials, null, indicator, false);
    return connectionBuilder;
  }

  /**
   * Same as the two-argument form with no path mapper, so command paths reach the host unchanged.
   */
  public static @NotNull CidrProcessBuilder createRemoteProcess(final @NotNull RemoteCredentials credentials) {
    return createRemoteProcess(credentials, null);
  }

  /**
   * Returns a builder whose build step runs the command over SSH with these credentials. The
   * builder supplies the Parameters (pty, elevation, color, capture, indicator), and the path
   * mapper is applied at build time rather than here.
   */
  public static @NotNull CidrProcessBuilder createRemoteProcess(final @NotNull RemoteCredentials credentials,
                                                                                  final @Nullable PathMapper pathMapper) {
    return new CidrProcessBuilder() {
      @Override
      protected @NotNull BaseProcessHandler<?> build(@NotNull GeneralCommandLine cmd, @NotNull CidrProcessBuilder.Parameters parameters)
        throws ExecutionException {
        return RemoteUtil.createRemoteProcess(cmd, credentials, parameters, pathMapper);
      }
    };
  }

  /**
   * Maps local paths to remote ones, opens an SSH exec process and wraps it in a handler chosen
   * from the parameters. Colored output wins over captured output, and when neither is set a plain
   * remote handler is used. Any exception on the way, including connection errors, is logged and
   * rethrown as an ExecutionException.
   */
  private static @NotNull BaseProcessHandler<?> createRemoteProcess(@NotNull GeneralCommandLine cmd,
                                                                        @NotNull RemoteCredentials credentials,
                                                                        @NotNull CidrProcessBuilder.Parameters params,
                                                                        @Nullable PathMapper pathMapper) throws ExecutionException {
    // Mutates cmd in place, so the logged command string and the handler's command line both show
    // remote paths.
    prepare(cmd, pathMapper);

    try {
      if (RemoteHostUtil.LOG.isTraceEnabled()) {
        RemoteHostUtil.LOG.trace("Create remote process: " + cmd.getCommandLineString());
      }
      // Each start opens its own connection builder, limited to CONNECTION_TIMEOUT milliseconds
      // (3000 by default).
      ConnectionBuilder connectionBuilder =
        createConnectionBuilder(credentials, params.getProgressIndicator()).withConnectionTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
      // The start runs inside SystemUtil.executeOrRunTask. The lambda sets the pty flag, sudo with
      // a dialog-based password provider when elevation is requested, and change-dir so the remote
      // command runs in its work directory.
      SshExecProcess process = SystemUtil.executeOrRunTask(
        () -> RemoteCredentialsUtil
          .processBuilder(connectionBuilder, cmd)
          .withAllocatePty(params.isPty())
          .withSudo(params.isElevated(), new DialogSshSudoPasswordStringProvider(credentials))
          .withChangeDir(true)
          .start());
      if (params.isColored()) {
        return new ParameterizedColoredRemoteProcessHandler(process, cmd.getCommandLineString(), cmd.getCharset(), params);
      }
      else if (params.isCapturedOutput()) {
        // Cast to SshProcess because the capturing handler's constructor takes that type.
        return new ParameterizedCapturingSshProcessHandler((SshProcess<?>)process, cmd.getCharset(), cmd.getCommandLineString(), params);
      }
      else {
        return new ParameterizedRemoteProcessHandler<>(process, cmd.getCommandLineString(), cmd.getCharset(), params);
      }
    }
    catch (Exception e) {
      RemoteHostUtil.LOG.warn(e);
      throw new ExecutionException(e);
    }
  }

  /**
   * Rewrites the work directory, executable and input file from local to remote paths through the
   * mapper; it returns early with no mapper. Arguments and environment are left as they are.
   */
  private static void prepare(@NotNull GeneralCommandLine cl, @Nullable PathMapper pathMapper) {
    if (pathMapper == null) return;

    File wd = cl.getWorkDirectory();
    if (wd != null) {
      cl.setWorkDirectory(pathMapper.convertToRemote(wd.getPath()));
    }

    String exe = cl.getExePath();
    // The executable is always converted, while the work directory and input file are converted
    // only when they are set.
    cl.setExePath(pathMapper.convertToRemote(exe));

    File inputFile = cl.getInputFile();
    if (inputFile != null) {
      cl.withInput(new File(pathMapper.convertToRemote(inputFile.getPath())));
    }
  }

  /**
   * Convenience form with no progress indicator.
   */
  public static @NotNull ProcessOutput runRemoteProcess(@NotNull GeneralCommandLine cl,
                                                            @NotNull RemoteCredentials credentials,
                                                            int timeout) throws ExecutionException {
    return runRemoteProcess(cl, credentials, null, timeout);
  }

  /**
   * Builds a handler through the credentials-based builder and runs it until it finishes,
   * collecting its output. The timeout is handed unchanged to CidrToolsUtil.runProcess.
   */
  public static @NotNull ProcessOutput runRemoteProcess(@NotNull GeneralCommandLine cl,
                                                            @NotNull RemoteCredentials credentials,
                                                            @Nullable ProgressIndicator indicator,
                                                            int timeout) throws ExecutionException {
    BaseProcessHandler<?> handler =
      createRemoteProcess(credentials)
        .withProgressIndicator(indicator)
        .build(cl);

    return CidrToolsUtil.runProcess(handler, indicator, timeout);
  }

  /**
   * Acts only when the handler's process is a RemoteProcess; for any other process nothing is
   * killed.
   */
  public static void killProcessTree(@NotNull BaseProcessHandler<?> handler) {
    Process process = handler.getProcess();
    if (process instanceof RemoteProcess) {
      ((RemoteProcess)process).killProcessTree();
    }
  }

  /**
   * Opens a new connection limited to TEST_CONNECTION_TIMEOUT (5000 ms by default) and reports
   * whether it is connected; the finally block closes it either way. Any exception from connecting
   * or checking yields false instead of propagating.
   */
  public static boolean checkConnection(@NotNull RemoteCredentials credentials) {
    try {
      return SystemUtil.executeOrRunTask(() -> {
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

  /**
   * Rejects Windows hosts, then creates the FIFO on the host right away. The caller owns the pipe
   * and must close it to remove the FIFO.
   */
  public static @NotNull NamedPipe openPipe(@NotNull HostMachine host) throws ExecutionException {
    assertUnixOnly(host.getOSType());
    return new RemoteUnixPipe(host);
  }

  /**
   * Deletes a file on the host and logs instead of throwing. WSL hosts go through
   * WSLCidrUtil.delete, and a false result is logged. Other hosts use Files.delete on the host's
   * NIO path, and its IOException, which includes a missing file, is logged.
   */
  private static void rmSilently(@NotNull HostMachine host, @NotNull String path) {
    try {
      Path nioPath = host.getPath(path);
      if (host instanceof WSLCidrUtil.WSLHost) {
        if (!WSLCidrUtil.delete(nioPath)) {
          RemoteHostUtil.LOG.warn("cannot remove file: " + path);
        }
      }
      else {
        Files.delete(nioPath);
      }
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.warn("cannot remove file: " + path, e);
    }
  }

  /**
   * Runs mktemp -u through the host's own runProcess with the default command timeout.
   */
  public static @NotNull String generateTempFileName(@NotNull HostMachine host) throws ExecutionException {
    return getTempFileName(command -> host.runProcess(command, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), host.getOSType());
  }

  private static @NotNull String getTempFileName(@NotNull CommandRunner runner,
                                                     @NotNull OSType osType) throws ExecutionException {
    assertUnixOnly(osType);

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: get temporary file name");
    }

    // With -u, mktemp prints a unique name without creating anything, so the caller can put
    // something else there, such as the FIFO in createNamedPipe.
    GeneralCommandLine command = new GeneralCommandLine("mktemp", "-u");
    ProcessOutput output = runner.run(command);
    if (!output.checkSuccess(RemoteHostUtil.LOG)) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.generate.temp.path.ext", output.getExitCode()));
    }
    // The trailing newline is trimmed; empty output becomes null and gets its own error, separate
    // from a failing exit code.
    String result = StringUtil.nullize(output.getStdout().trim());
    if (result == null) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.generate.temp.path"));
    }
    return result;
  }

  /**
   * Two remote steps: reserve a name, then create a FIFO there. Another process could take the
   * name between the two steps, in which case mkfifo fails and an exception is thrown.
   */
  private static @NotNull String createNamedPipe(final @NotNull HostMachine host) throws ExecutionException {
    String tmpFileName = generateTempFileName(host);
    // create named pipe in temp-file
    GeneralCommandLine cmd = new GeneralCommandLine("mkfifo", tmpFileName);

    ProcessOutput output = host.runProcess(cmd, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug(CidrToolsUtil.logInfo(cmd, output));
    }
    // On failure the message carries the error extracted from mkfifo's output, and no name is
    // returned.
    if (!CidrToolsUtil.checkSuccess(cmd, output, RemoteHostUtil.LOG)) {
      throw new ExecutionException("cannot create named pipe: " + CidrToolsUtil.extractError(output));
    }
    return tmpFileName;
  }

  /**
   * Create temporary file with provided credentials.
   */
  public static @NotNull String mktemp(@NotNull RemoteCredentials credentials,
                                           @NotNull OSType osType,
                                           boolean createDir) throws ExecutionException {
    assertUnixOnly(osType);

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: mktemp");
    }

    // Without -d mktemp creates a file; with it, a directory. Either way it prints the created
    // path.
    GeneralCommandLine command = new GeneralCommandLine("mktemp");
    if (createDir) {
      command.addParameter("-d");
    }

    ProcessOutput output = runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);

    // A timeout is reported as "Timed out"; otherwise the text reads, for example, "Exit code 1".
    // The exit code is also passed as a second message argument.
    if (output.isTimeout() || output.getExitCode() != 0) {
      throw new ExecutionException(
        ToolchainsBundle.message("remote.exception.cannot.create.temp.file.ext", output.isTimeout()
                                                                                 ? "Timed out"
                                                                                 : "Exit code " + output.getExitCode(),
                                 output.getExitCode()));
    }

    String path = StringUtil.nullize(output.getStdout().trim());
    if (path == null) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.create.temp.file"));
    }
    return path;
  }

  /**
   * Check if a file or a directory exists on an UNIX machine with provided credentials.
   */
  public static boolean fileExists(@NotNull RemoteCredentials credentials,
                                   @NotNull String path) throws ExecutionException {
    // Assumes a Linux host, so the Unix check here always passes.
    return fileExists(OSType.LINUX, credentials, path);
  }

  /**
   * Check if a file or a directory exists on an UNIX machine with provided credentials.
   */
  public static boolean fileExists(@NotNull OSType osType,
                                   @NotNull RemoteCredentials credentials,
                                   @NotNull String path) throws ExecutionException {
    assertUnixOnly(osType);

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: file exists: " + path);
    }

    // test -e exits 0 when the path exists as a file, directory or other entry. Any other exit
    // code gives false, and no exception is thrown for it.
    GeneralCommandLine command = new GeneralCommandLine("test", "-e", path);
    ProcessOutput output = runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    return output.getExitCode() == 0;
  }

  /**
   * Creates an empty file, or updates the last modified date if the file exists.
   */
  public static void touch(@NotNull OSType osType,
                           @NotNull RemoteCredentials credentials,
                           @NotNull String path) throws ExecutionException {
    assertUnixOnly(osType);

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: touch: " + path);
    }

    GeneralCommandLine command = new GeneralCommandLine("touch", path);
    ProcessOutput output = runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    // A failed touch is only logged; the caller gets no exception and cannot tell it failed.
    if (!output.checkSuccess(RemoteHostUtil.LOG)) {
      RemoteHostUtil.LOG.warn("Command 'touch' has been failed: " + path);
    }
  }

  /**
   * Uses the host's own OS type and process runner, so a Windows host is rejected by the Unix
   * check.
   */
  public static @Nullable String resolveToExecutable(@NotNull HostMachine host, @NotNull String name)
    throws ExecutionException {
    return resolveToExecutable(command -> host.runProcess(command, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), host.getOSType(), name);
  }

  /**
   * Runs over SSH with the credentials and assumes a Linux host.
   */
  public static @Nullable String resolveToExecutable(@NotNull RemoteCredentials credentials, @NotNull String name)
    throws ExecutionException {
    return resolveToExecutable(command -> runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), OSType.LINUX,
                               name);
  }

  private static @Nullable String resolveToExecutable(@NotNull CommandRunner runner,
                                                          @NotNull OSType osType,
                                                          @NotNull String name) throws ExecutionException {
    assertUnixOnly(osType);

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: resolve to executable: " + name);
    }

    // which prints the matching path found on PATH. A failing run logs a warning and returns null,
    // and blank output also becomes null.
    GeneralCommandLine command = new GeneralCommandLine("which", name);
    ProcessOutput output = runner.run(command);

    if (!output.checkSuccess(RemoteHostUtil.LOG)) {
      RemoteHostUtil.LOG.warn("Cannot resolve '" + name + "' to executable.");
      return null;
    }

    return StringUtil.nullize(output.getStdout().trim());
  }

  /**
   * Decouples the helpers from how a command reaches the host, so the same logic runs through
   * HostMachine.runProcess or through SSH credentials.
   */
  public interface CommandRunner {
    @NotNull
    ProcessOutput run(@NotNull GeneralCommandLine commandLine) throws ExecutionException;
  }

  public static boolean isTarInstalled(@NotNull CommandRunner commandRunner) {
    return isToolAvailable(commandRunner, "tar");
  }

  public static boolean isRsyncInstalled(@NotNull CommandRunner commandRunner) {
    return isToolAvailable(commandRunner, "rsync");
  }

  public static boolean isTarInstalled(@NotNull RemoteCredentials credentials) {
    return isToolAvailable(command -> runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT), "tar");
  }

  /**
   * A tool counts as present if "<tool> --version" succeeds; for example "tar --version" exiting 0
   * gives true. A failing run returns false with an info log, while an ExecutionException is
   * logged as an error and also returns false.
   */
  private static boolean isToolAvailable(@NotNull CommandRunner commandRunner, @NotNull @NonNls String tool) {
    try {
      ProcessOutput output = commandRunner.run(new GeneralCommandLine(tool, "--version"));
      if (!output.checkSuccess(RemoteHostUtil.LOG)) {
        RemoteHostUtil.LOG.info("RemoteUtil: " + tool + " not found");
        return false;
      }

      if (RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("RemoteUtil: " + tool + " version: " + ContainerUtil.getFirstItem(output.getStdoutLines()));
      }

      return true;
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.error("Error during execution of `" + tool + "` command", e);
      return false;
    }
  }

  /**
   * Adds the user execute bit to the uploaded file and does not run the Unix check first. On
   * failure the message is the exit code, a colon and stderr, so exit 1 gives text starting with
   * "1: ".
   */
  public static void setExecutable(@NotNull RemoteCredentials credentials,
                                   @NotNull String uploadPath,
                                   @NotNull ProgressIndicator indicator) throws ExecutionException {
    GeneralCommandLine cmd = new GeneralCommandLine("chmod", "u+x", uploadPath);

    ProcessOutput output = runRemoteProcess(cmd, credentials, indicator, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
    if (!CidrToolsUtil.checkSuccess(cmd, output, RemoteHostUtil.LOG)) {
      throw new ExecutionException(output.getExitCode() + ": " + output.getStderr());
    }
  }

  /**
   * Colored remote handler that lets the Parameters adjust the default output reader options.
   */
  private static final class ParameterizedColoredRemoteProcessHandler extends ColoredRemoteProcessHandler<RemoteProcess> {
    private final @NotNull CidrProcessBuilder.Parameters myParameters;

    private ParameterizedColoredRemoteProcessHandler(@NotNull RemoteProcess process,
                                                     String commandLine,
                                                     @Nullable Charset defaultCharset,
                                                     @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, commandLine, defaultCharset);

      myParameters = parameters;
    }

    @Override
    protected @NotNull BaseOutputReader.Options readerOptions() {
      // HostUtilKt.readerOptions derives the options from the parameters, starting from the
      // superclass defaults; the other two handler classes use the same override.
      return HostUtilKt.readerOptions(myParameters, super.readerOptions());
    }
  }

  /**
   * Capturing SSH handler with the same reader-options override as the colored one.
   */
  private static final class ParameterizedCapturingSshProcessHandler extends CapturingSshProcessHandler {
    private final @NotNull CidrProcessBuilder.Parameters myParameters;

    private ParameterizedCapturingSshProcessHandler(@NotNull SshProcess<?> process,
                                                    @Nullable Charset defaultCharset,
                                                    @NotNull String commandLine,
                                                    @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, defaultCharset, commandLine);

      myParameters = parameters;
    }

    @Override
    protected @NotNull BaseOutputReader.Options readerOptions() {
      return HostUtilKt.readerOptions(myParameters, super.readerOptions());
    }
  }

  /**
   * Plain remote handler, generic over the process type, with the same reader-options override.
   */
  private static final class ParameterizedRemoteProcessHandler<T extends RemoteProcess> extends BaseRemoteProcessHandler<T> {
    private final @NotNull CidrProcessBuilder.Parameters myParameters;

    private ParameterizedRemoteProcessHandler(@NotNull T process,
                                              @NotNull String commandLine,
                                              @Nullable Charset defaultCharset,
                                              @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, commandLine, defaultCharset);

      myParameters = parameters;
    }

    @Override
    protected @NotNull BaseOutputReader.Options readerOptions() {
      return HostUtilKt.readerOptions(myParameters, super.readerOptions());
    }
  }

  /**
   * FIFO on a remote host, reached through two remote processes: tee writes into it and cat reads
   * from it. The process fields stay null until the matching stream is requested.
   */
  private static class RemoteUnixPipe implements NamedPipe {
    final @NotNull HostMachine myHost;

    final @NotNull String pipeName;
    @Nullable Process myInputProcess;
    @Nullable Process myOutputProcess;

    RemoteUnixPipe(@NotNull HostMachine host) throws ExecutionException {
      myHost = host;
      // Creates the FIFO on the host; if that fails the constructor throws, so there is no pipe
      // object to clean up.
      pipeName = createNamedPipe(host);
    }

    @Override
    public @NotNull String getName() {
      return pipeName;
    }

    @Override
    public @NotNull OutputStream getOutputStream() throws IOException {
      // tee writes what it gets on stdin into the FIFO. Opening a FIFO blocks until both ends are
      // open, so on the host tee and cat wait for each other.
      myInputProcess = runProcess(new GeneralCommandLine("tee", pipeName));
      return new BufferedOutputStream(myInputProcess.getOutputStream()) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          }
          finally {
            // Closing either stream closes the whole pipe: both processes are destroyed and the
            // FIFO is removed, so the other stream stops working too.
            RemoteUnixPipe.this.close();
          }
        }
      };
    }

    @Override
    public @NotNull InputStream getInputStream() throws IOException {
      // cat reads the FIFO and prints its content on stdout, which the returned stream reads.
      myOutputProcess = runProcess(new GeneralCommandLine("cat", pipeName));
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
     * Can run more than once, for example once from each stream's close. A later run destroys the
     * processes again and tries the removal again, which then only logs a warning.
     */
    @Override
    public void close() {
      if (myInputProcess != null) myInputProcess.destroy();
      if (myOutputProcess != null) myOutputProcess.destroy();
      rmSilently(myHost, pipeName);
    }

    /**
     * Starts the command through the host's builder with a pseudo-terminal and returns the raw
     * Process. Transport and execution errors become IOException to match the stream methods.
     */
    private Process runProcess(@NotNull GeneralCommandLine cmd) throws IOException {
      try {
        BaseProcessHandler<?> handler = myHost.createProcessBuilder().withPty(true).build(cmd);
        return handler.getProcess();
      }
      catch (SshTransportException | ExecutionException e) {
        throw new IOException(e);
      }
    }
  }

  /**
   * Returns early when the connection check fails, and otherwise goes on to check for sync tools.
   * The assert relies on verifyConnection turning null credentials into an error and giving OK
   * only when connected.
   */
  @SuppressWarnings("BlockingMethodInNonBlockingContext")
  public static @NotNull CidrToolsUtil.Status verifyConnectionAndRemoteEnvironment(@Nullable RemoteCredentials credentials) {
    CidrToolsUtil.Status status = verifyConnection(credentials);
    if (status.code == CidrToolsUtil.StatusCode.ERROR) return status;
    assert status.code == CidrToolsUtil.StatusCode.OK && credentials != null;

    return verifyRemoteEnvironment(status, command -> runRemoteProcess(command, credentials, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT));
  }

  /**
   * When the rsync registry key is on and RSyncUtil allows rsync, a missing rsync is an error.
   * Otherwise, with tar compression on, a missing tar is only a warning. With no problem found,
   * the connection status is returned unchanged.
   */
  static @NotNull CidrToolsUtil.Status verifyRemoteEnvironment(@NotNull CidrToolsUtil.Status connectionStatus,
                                                                   @NotNull CommandRunner commandRunner) {
    if (Registry.is("clion.remote.use.rsync") && RSyncUtil.canUseRSync()) {
      if (!isRsyncInstalled(commandRunner)) {
        return CidrToolsUtil.Status.error(ToolchainsBundle.message("remote.status.missing.rsync"));
      }
    }
    else {
      if (Registry.is("clion.remote.compress.tar") && !isTarInstalled(commandRunner)) {
        return new CidrToolsUtil.Status(CidrToolsUtil.StatusCode.WARNING, ToolchainsBundle.message("remote.status.missing.tar"));
      }
    }

    return connectionStatus;
  }

  @SuppressWarnings({"BlockingMethodInNonBlockingContext"})
  public static @NotNull CidrToolsUtil.Status verifyConnection(@Nullable RemoteCredentials credentials) {
    if (credentials == null) return CidrToolsUtil.Status.error(ToolchainsBundle.message("remote.status.empty.credentials"));

    boolean connected = checkConnection(credentials);
    return
      connected ?
      new CidrToolsUtil.Status(CidrToolsUtil.StatusCode.OK, ToolchainsBundle.message("remote.status.connected"))
                : CidrToolsUtil.Status.error(ToolchainsBundle.message("remote.status.connection.problem"));
  }

  /**
   * Runs the filter over SSH with the credentials; returns outputFile on success or null after an
   * IOException is logged.
   */
  public static @Nullable Path filterTextFiles(@NotNull RemoteCredentials credentials,
                                                   @NotNull String workingDir,
                                                   @NotNull Path outputFile) {
    return filterTextFilesInternal(cl -> runRemoteProcess(cl, credentials, textFilesFilterTimeout()), workingDir, outputFile);
  }

  /**
   * Same as the credentials form, but commands run through the host's own runProcess.
   */
  public static @Nullable Path filterTextFiles(@NotNull HostMachine host,
                                                   @NotNull String workingDir,
                                                   @NotNull Path outputFile) {
    return filterTextFilesInternal(cl -> host.runProcess(cl, textFilesFilterTimeout()), workingDir, outputFile);
  }

  public static boolean isTextFilesSyncEnabled() {
    return Registry.is("clion.remote.sync.text.files", true);
  }

  /**
   * Registry value that defaults to 4 * 60 * 1000 = 240000.
   */
  private static int textFilesFilterTimeout() {
    return Registry.intValue("clion.remote.filter.text.files.timeout", 4 * 60 * 1000);
  }

  /**
   * Turns the IOException from the filter into a logged warning and a null result.
   */
  private static @Nullable Path filterTextFilesInternal(@NotNull CommandRunner runner,
                                                        @NotNull String workingDir,
                                                        @NotNull Path outputFile) {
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
   * Lists, relative to workingDir, every symbolic link plus the regular files that grep sees as
   * non-binary and non-empty: -I skips binary files, -l prints only names, and the pattern . needs
   * at least one character. If outputFile is on the remote file system, the shell redirects the
   * list straight into it; otherwise stdout is written to the local file after the run.
   */
  public static void filterTextFiles(@NotNull CommandRunner runner,
                                     @NotNull String workingDir,
                                     @NotNull Path outputFile) throws IOException {
    try {
      boolean isRemotePath = UnixSshFileSysProvider.isRemotePath(outputFile);
      final GeneralCommandLine find = new GeneralCommandLine("sh", "-c");
      String script = "find . -type l -print -o -type f -exec grep -Il . {} +";
      // The path is POSIX-quoted so spaces or quotes in it stay one word for sh.
      if (isRemotePath) script += " > " + CommandLineUtil.posixQuote(outputFile.toString());
      // The redirection is part of the single script argument, so sh applies it after the
      // argument is passed through intact.
      find.addParameter(script);
      find.setWorkDirectory(workingDir);

      final ProcessOutput output = runner.run(find);
      // A failing command throws before anything is written, so a local output file is left as it
      // was.
      if (!CidrToolsUtil.checkSuccess(find, output, RemoteHostUtil.LOG)) {
        throw new IOException("cannot get list of non-binary files: " + CidrToolsUtil.extractError(output));
      }

      if (!isRemotePath) {
        PathKt.write(outputFile, output.getStdout());
      }
    }
    catch (ExecutionException e) {
      throw new IOException(e);
    }
  }

  /**
   * A null config maps to null; otherwise the config copies itself into credentials.
   */
  public static @Nullable RemoteCredentials toCredentials(@Nullable SshConfig sshConfig) {
    return sshConfig != null ? sshConfig.copyToCredentials() : null;
  }

  /**
   * Only RemoteHost instances carry credentials; any other host yields null.
   */
  public static @Nullable RemoteCredentials getCredentials(@NotNull HostMachine host) {
    return host instanceof RemoteHost ? ((RemoteHost)host).getCredentials() : null;
  }

  /**
   * Only Windows is refused, and every other OSType passes. The UnsupportedOperationException,
   * named after the OS type, is wrapped so callers see an ExecutionException.
   */
  static void assertUnixOnly(@NotNull OSType osType) throws ExecutionException {
    if (osType == OSType.WIN) throw new ExecutionException(new UnsupportedOperationException(osType.name()));
  }
}
