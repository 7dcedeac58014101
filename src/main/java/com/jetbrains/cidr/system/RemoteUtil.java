/*
 * Static helpers for running commands on a remote Unix host over SSH and reading their results.
 * createRemoteProcess returns a CidrProcessBuilder whose build step maps local paths to remote
 * ones, opens a connection with a timeout, starts the SSH process and wraps it in a handler chosen
 * from the builder parameters. runRemoteProcess runs such a handler to completion, and the mktemp,
 * mkdir, test, touch, which and "--version" probes are built on top of it.
 * verifyConnectionAndRemoteEnvironment chains verifyConnection and verifyRemoteEnvironment into a
 * single status. The text-file filter runs find and grep through a HostMachine, and can first
 * write resolved symlink targets into the same output file.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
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
import com.intellij.ssh.SshException;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.ssh.nio.UnixSshFileSysProvider;
import com.intellij.ssh.process.CapturingSshProcessHandler;
import com.intellij.ssh.process.SshExecProcess;
import com.intellij.ssh.process.SshProcess;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.LineSeparator;
import com.intellij.util.PathMapper;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.BaseOutputReader;
import com.intellij.util.io.PathKt;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.execution.CidrRunProcessUtil;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.Charsets;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteUtil {
  @NlsSafe
  public static final String DEFAULT_CMAKE_PATH = "/usr/bin/cmake";

  @NlsSafe
  public static final String DEFAULT_GDB_PATH = "/usr/bin/gdb";

  /**
   * Created lazily, so the balloon group is registered only when the Lazy value is first read.
   */
  public static final Lazy<@NotNull NotificationGroup> NOTIFICATION_GROUP =
    LazyKt.lazy(() -> NotificationGroup.balloonGroup("Remote Development", ToolchainsBundle.message("remote.development")));

  @NlsSafe
  public static final String PIGZ_EXECUTABLE = "pigz";

  /**
   * Milliseconds. StringUtil.parseInt falls back to 3000 when the system property is absent or not
   * an integer, so the default is a three-second connect timeout.
   */
  public static final int CONNECTION_TIMEOUT = StringUtil.parseInt(System.getProperty("clion.remote.connection.timeout"), 3000);

  private RemoteUtil() {}

  public static boolean isFullRemoteModeAvailable() {
    return RemoteDeploymentHelper.isRemoteDeploymentServiceAvailable();
  }

  /**
   * Overload with no progress indicator, used by checkConnection.
   */
  private static ConnectionBuilder createConnectionBuilder(final @NotNull RemoteCredentials credentials) {
    return createConnectionBuilder(credentials, null);
  }

  /**
   * Passes the optional indicator through to RemoteCredentialsUtil so connection setup can report
   * progress and be cancelled.
   */
  public static @NotNull ConnectionBuilder createConnectionBuilder(@NotNull final RemoteCredentials credentials,
                                                                   @Nullable final ProgressIndicator indicator) {
    return RemoteCredentialsUtil.connectionBuilder(credentials, null, indicator, false);
  }

  public static @NotNull CidrProcessBuilder createRemoteProcess(@NotNull final RemoteCredentials credentials) {
    return createRemoteProcess(credentials, null);
  }

  /**
   * The returned builder keeps the credentials and mapper; each build call goes to the private
   * overload below, so one builder can start several processes.
   */
  public static @NotNull CidrProcessBuilder createRemoteProcess(@NotNull final RemoteCredentials credentials,
                                                                @Nullable final PathMapper pathMapper) {
    return new CidrProcessBuilder() {
      @Override
      protected @NotNull BaseProcessHandler<?> build(@NotNull GeneralCommandLine cl, @NotNull Parameters params) throws ExecutionException {
        return createRemoteProcess(cl, credentials, params, pathMapper);
      }
    };
  }

  /**
   * prepare runs first and edits cl in place, so both the traced command string and the started
   * process use remote paths.
   */
  private static @NotNull BaseProcessHandler<?> createRemoteProcess(@NotNull final GeneralCommandLine cl,
                                                                    @NotNull final RemoteCredentials credentials,
                                                                    @NotNull final CidrProcessBuilder.Parameters params,
                                                                    @Nullable final PathMapper pathMapper) throws ExecutionException {
    prepare(cl, pathMapper);

    try {
      if (RemoteHostUtil.LOG.isTraceEnabled()) {
        RemoteHostUtil.LOG.trace("Create remote process: " + cl.getCommandLineString());
      }

      final ConnectionBuilder connectionBuilder = createConnectionBuilder(credentials, params.getProgressIndicator())
        .withConnectionTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

      // Starting the process goes through executeOrRunTask so that, on the dispatch thread, the
      // blocking SSH start runs under a modal progress task. The sudo password provider is
      // attached only for elevated runs.
      final SshExecProcess process = executeOrRunTask(() -> RemoteCredentialsUtil.processBuilder(connectionBuilder, cl)
                                                      .withAllocatePty(params.isPty())
                                                      .withSudo(params.isElevated() ? new DialogSshSudoPasswordStringProvider(credentials) : null)
                                                      .withChangeDir(true)
                                                      .start());
      // The flags are checked in a fixed order and the first true one wins: terminal emulation,
      // then colored output, then captured output, then the plain handler.
      if (params.isEmulateTerminal()) {
        return new TerminalEmulatorRemoteProcessHandler(process, cl.getCommandLineString(), cl.getCharset());
      }
      else if (params.isColored()) {
        return new ParameterizedColoredRemoteProcessHandler(process, cl.getCommandLineString(), cl.getCharset(), params);
      }
      else if (params.isCapturedOutput()) {
        // The captured-output handler takes an SshProcess, so the exec process is cast to that
        // type here.
        return new ParameterizedCapturingSshProcessHandler((SshProcess)process, cl.getCharset(), cl.getCommandLineString(), params);
      }
      else {
        return new ParameterizedRemoteProcessHandler<>(process, cl.getCommandLineString(), cl.getCharset(), params);
      }
    }
    catch (SshException e) {
      RemoteHostUtil.LOG.warn(e);
      // When the SSH exception wraps a cause that has a message, that cause is wrapped directly so
      // the user sees the underlying reason rather than the SSH wrapper.
      Throwable cause = e.getCause();
      if (cause != null && cause.getMessage() != null) {
        throw new ExecutionException(e.getCause());
      }
      else {
        throw new ExecutionException(e);
      }
    }
    catch (ProcessCanceledException pce) {
      // ProcessCanceledException is a RuntimeException; without this clause the generic catch
      // below would wrap it and cancellation would no longer propagate as such.
      throw pce;
    }
    catch (final Exception e) {
      RemoteHostUtil.LOG.warn(e);
      throw new ExecutionException(e);
    }
  }

  /**
   * Does nothing without a mapper. Only the working directory, executable path and input file are
   * converted. The working directory is normalized first, so /home/u/proj/../src is mapped as
   * /home/u/src.
   */
  private static void prepare(final @NotNull GeneralCommandLine cl, final @Nullable PathMapper pathMapper) {
    if (pathMapper == null) {
      return;
    }

    final Path wd = cl.getWorkingDirectory();
    if (wd != null) {
      cl.withWorkingDirectory(Path.of(pathMapper.convertToRemote(wd.normalize().toString())));
    }
    final String exe = cl.getExePath();
    cl.setExePath(pathMapper.convertToRemote(exe));

    final File inputFile = cl.getInputFile();
    if (inputFile != null) {
      cl.withInput(new File(pathMapper.convertToRemote(inputFile.getPath())));
    }
  }

  public static @NotNull ProcessOutput runRemoteProcess(@NotNull GeneralCommandLine cl,
                                                        @NotNull RemoteCredentials credentials,
                                                        int commandTimeoutInMilliseconds)
    throws ExecutionException {
    return runRemoteProcess(cl, credentials, null, commandTimeoutInMilliseconds);
  }

  public static @NotNull ProcessOutput runRemoteProcess(@NotNull GeneralCommandLine cl,
                                                        @NotNull RemoteCredentials credentials,
                                                        @Nullable ProgressIndicator indicator,
                                                        int commandTimeoutInMilliseconds)
    throws ExecutionException {
    // The builder takes the indicator so connecting can be cancelled;
    // CidrRunProcessUtil.runProcess then waits for the handler up to the given timeout.
    final BaseProcessHandler<?> handler = createRemoteProcess(credentials).withProgressIndicator(indicator).build(cl);
    return CidrRunProcessUtil.runProcess(handler, indicator, commandTimeoutInMilliseconds);
  }

  /**
   * Only RemoteProcess instances can kill their remote process tree; for any other process type
   * this does nothing.
   */
  public static void killProcessTree(@NotNull final BaseProcessHandler<?> handler) {
    final Process process = handler.getProcess();
    if (process instanceof RemoteProcess) {
      ((RemoteProcess)process).killProcessTree();
    }
  }

  /**
   * Any exception, whether from connecting or authenticating, is reported as false rather than
   * thrown.
   */
  public static boolean checkConnection(@NotNull final RemoteCredentials credentials) {
    try {
      return executeOrRunTask(() -> createConnectionBuilder(credentials).checkCanAuthenticate(false));
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Runs mktemp on the remote host, adding -d for a directory, and returns the trimmed path it
   * prints. Success with empty output still throws, and the failure message names either the
   * timeout or the exit code.
   */
  public static String mktemp(@NotNull RemoteCredentials credentials, @NotNull OS osType,
                              boolean createDir) throws ExecutionException {
    CidrToolsUtil.assertUnixOnly(osType);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: mktemp");
    }
    final GeneralCommandLine cl = new GeneralCommandLine("mktemp");
    if (createDir) {
      cl.addParameter("-d");
    }
    final ProcessOutput output = RemoteUtil.runRemoteProcess(cl, credentials, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT);
    if (!output.isTimeout() && output.getExitCode() == 0) {
      String res = StringUtil.nullize(output.getStdout().trim());
      if (res == null) {
        throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.create.temp.file"));
      }
      return res;
    }
    throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.create.temp.file.ext",
                                                           output.isTimeout() ? "Timed out" : "Exit code " + output.getExitCode(),
                                                           output.getExitCode()));
  }

  /**
   * Calls plain mkdir without -p, so a missing parent or an existing directory gives a nonzero
   * exit and an exception. The timeout is checked before the exit code.
   */
  public static void mkdir(@NotNull RemoteCredentials credentials,
                           @NotNull OS osType,
                           String dirName) throws ExecutionException {
    CidrToolsUtil.assertUnixOnly(osType);
    final GeneralCommandLine cl = new GeneralCommandLine("mkdir", dirName);
    final ProcessOutput output = RemoteUtil.runRemoteProcess(cl, credentials, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT);
    if (output.isTimeout()) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.create.dir.timed.out", output.getExitCode()));
    }
    if (output.getExitCode() != 0) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.create.dir", output.getExitCode()));
    }
  }

  public static boolean fileExists(@NotNull RemoteCredentials credentials, @NotNull String path) throws ExecutionException {
    // remote host is UNIX only
    return fileExists(OS.Linux, credentials, path);
  }

  /**
   * Uses test -e and returns true only for exit code 0; the timeout flag is not checked, so a run
   * that timed out counts as a missing file unless its exit code is 0.
   */
  public static boolean fileExists(@NotNull OS osType,
                                   @NotNull RemoteCredentials credentials,
                                   @NotNull String path) throws ExecutionException {
    CidrToolsUtil.assertUnixOnly(osType);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: file exists: " + path);
    }
    final GeneralCommandLine cl = new GeneralCommandLine("test", "-e", path);
    final ProcessOutput output = RemoteUtil.runRemoteProcess(cl, credentials, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT);
    return output.getExitCode() == 0;
  }

  /**
   * A failed touch is only logged; no exception reaches the caller.
   */
  public static void touch(@NotNull OS osType, @NotNull RemoteCredentials credentials, @NotNull String path) throws ExecutionException {
    CidrToolsUtil.assertUnixOnly(osType);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: touch: " + path);
    }
    final GeneralCommandLine cl = new GeneralCommandLine("touch", path);
    final ProcessOutput output = RemoteUtil.runRemoteProcess(cl, credentials, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT);
    if (!output.checkSuccess(RemoteHostUtil.LOG)) {
      RemoteHostUtil.LOG.warn("Command 'touch' has been failed: " + path);
    }
  }

  /**
   * Runs the which lookup on the given host with the default command timeout, using the host's own
   * OS.
   */
  public static @Nullable String resolveToExecutable(@NotNull HostMachine host, @NotNull String name) throws ExecutionException {
    return resolveToExecutable(cmd -> host.runProcess(cmd, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT), host.getOS(), name);
  }

  public static @Nullable String resolveToExecutable(@NotNull RemoteCredentials credentials, @NotNull String name)
    throws ExecutionException {
    // For bare credentials the remote OS is taken to be Linux.
    return resolveToExecutable(cmd -> runRemoteProcess(cmd, credentials, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT), OS.Linux, name);
  }

  /**
   * Runs which through the given runner and returns the first-trimmed stdout. Null comes back both
   * when the command fails and when it succeeds with empty output.
   */
  private static @Nullable String resolveToExecutable(@NotNull final CidrToolsUtil.CommandRunner runner,
                                                      @NotNull OS osType,
                                                      @NotNull String name) throws ExecutionException {
    CidrToolsUtil.assertUnixOnly(osType);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteUtil: resolve to executable: " + name);
    }
    final GeneralCommandLine cl = new GeneralCommandLine("which", name);
    final ProcessOutput output = runner.run(cl);
    if (!output.checkSuccess(RemoteHostUtil.LOG)) {
      RemoteHostUtil.LOG.warn("Cannot resolve '" + name + "' to executable.");
      return null;
    }
    return StringUtil.nullize(output.getStdout().trim());
  }

  public static boolean isTarInstalled(@NotNull final CidrToolsUtil.CommandRunner commandRunner) {
    return isToolAvailable(commandRunner, "tar");
  }

  public static boolean isRsyncInstalled(@NotNull final CidrToolsUtil.CommandRunner commandRunner) {
    return isToolAvailable(commandRunner, "rsync");
  }

  public static boolean isPigzInstalled(@NotNull final RemoteCredentials credentials) {
    return isToolAvailable(cmd -> runRemoteProcess(cmd, credentials, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT), "pigz");
  }

  public static boolean isPigzInstalled(@NotNull final CidrToolsUtil.CommandRunner commandRunner) {
    return isToolAvailable(commandRunner, "pigz");
  }

  public static boolean isTarInstalled(@NotNull final RemoteCredentials credentials) {
    return isToolAvailable(cmd -> runRemoteProcess(cmd, credentials, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT), "tar");
  }

  /**
   * Probes a tool by running "tool --version". An unsuccessful run gives false with an info log,
   * an ExecutionException gives false with an error log, and on success only the first stdout line
   * is debug-logged.
   */
  private static boolean isToolAvailable(@NotNull CidrToolsUtil.CommandRunner commandRunner, @NotNull @NonNls String tool) {
    try {
      ProcessOutput output = commandRunner.run(new GeneralCommandLine(tool, "--version"));
      if (!output.checkSuccess(RemoteHostUtil.LOG)) {
        RemoteHostUtil.LOG.info("RemoteUtil: " + tool + " not found");
        return false;
      }
      else {
        if (RemoteHostUtil.LOG.isDebugEnabled()) {
          RemoteHostUtil.LOG.debug("RemoteUtil: " + tool + " version: " + ContainerUtil.getFirstItem(output.getStdoutLines()));
        }
        return true;
      }
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.error("Error during execution of `" + tool + "` command", e);
      return false;
    }
  }

  /**
   * This class and the two that follow differ only in their base class; each adjusts the base
   * reader options from the builder parameters through HostUtilKt.readerOptions.
   */
  private static final class ParameterizedCapturingSshProcessHandler extends CapturingSshProcessHandler {
    private final @NotNull CidrProcessBuilder.Parameters myParameters;

    private ParameterizedCapturingSshProcessHandler(@NotNull SshProcess<?> process,
                                                    @Nullable Charset charset,
                                                    @NotNull String commandLine,
                                                    @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, charset, commandLine);
      myParameters = parameters;
    }

    @Override
    protected @NotNull BaseOutputReader.Options readerOptions() {
      return HostUtilKt.readerOptions(myParameters, super.readerOptions());
    }
  }

  private static final class ParameterizedColoredRemoteProcessHandler extends ColoredRemoteProcessHandler<RemoteProcess> {
    private final @NotNull CidrProcessBuilder.Parameters myParameters;

    private ParameterizedColoredRemoteProcessHandler(@NotNull RemoteProcess process,
                                                     String commandLine,
                                                     @Nullable Charset charset,
                                                     @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, commandLine, charset);
      myParameters = parameters;
    }

    @Override
    protected @NotNull BaseOutputReader.Options readerOptions() {
      return HostUtilKt.readerOptions(myParameters, super.readerOptions());
    }
  }

  private static final class ParameterizedRemoteProcessHandler<T extends RemoteProcess> extends BaseRemoteProcessHandler<T> {
    private final @NotNull CidrProcessBuilder.Parameters myParameters;

    private ParameterizedRemoteProcessHandler(@NotNull T process,
                                              @NotNull String commandLine,
                                              @Nullable Charset charset,
                                              @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, commandLine, charset);
      myParameters = parameters;
    }

    @Override
    protected @NotNull BaseOutputReader.Options readerOptions() {
      return HostUtilKt.readerOptions(myParameters, super.readerOptions());
    }
  }

  /**
   * Uses the PTY terminal reader options and ignores the builder parameters entirely.
   */
  private static final class TerminalEmulatorRemoteProcessHandler extends BaseRemoteProcessHandler<RemoteProcess> {

    private TerminalEmulatorRemoteProcessHandler(@NotNull RemoteProcess process, String commandLine, @Nullable Charset charset) {
      super(process, commandLine, charset);
    }

    @Override
    protected @NotNull BaseOutputReader.Options readerOptions() {
      return BaseOutputReader.Options.forTerminalPtyProcess();
    }
  }

  public static void setExecutable(@NotNull final RemoteCredentials credentials,
                                   @NotNull final String uploadPath,
                                   @NotNull ProgressIndicator indicator) throws ExecutionException {
    // u+x adds execute permission for the owner only. On failure the exception text is the exit
    // code followed by stderr.
    GeneralCommandLine cl = new GeneralCommandLine("chmod", "u+x", uploadPath);
    final ProcessOutput output = runRemoteProcess(cl, credentials, indicator, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT);
    if (!CidrToolsUtil.checkSuccess(cl, output, RemoteHostUtil.LOG)) {
      throw new ExecutionException(output.getExitCode() + ": " + output.getStderr());
    }
  }

  /**
   * Checks the connection first and returns early on ERROR.
   */
  public static @NotNull CidrToolsUtil.Status verifyConnectionAndRemoteEnvironment(final @Nullable RemoteCredentials credentials) {
    final CidrToolsUtil.Status status = verifyConnection(credentials);
    if (status.code == CidrToolsUtil.StatusCode.ERROR) {
      return status;
    }

    // verifyConnection returns only OK or ERROR, and ERROR for null credentials, so past the early
    // return the status is OK and the credentials are non-null.
    assert status.code == CidrToolsUtil.StatusCode.OK && credentials != null;
    return verifyRemoteEnvironment(status, cmd -> runRemoteProcess(cmd, credentials, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT));
  }

  /**
   * When RSyncUtil reports rsync support, a missing remote rsync is an error and tar is not
   * checked. Otherwise a missing tar matters only when the clion.remote.compress.tar registry flag
   * is on, and then it is just a warning. In every other case the connection status comes back
   * unchanged.
   */
  public static @NotNull CidrToolsUtil.Status verifyRemoteEnvironment(
    @NotNull CidrToolsUtil.Status connectionStatus,
    @NotNull CidrToolsUtil.CommandRunner commandRunner
  ) {
    if (RSyncUtil.checkRsyncInstalled()) {
      if (!isRsyncInstalled(commandRunner)) {
        final String message = ToolchainsBundle.message("remote.status.missing.rsync");
        return CidrToolsUtil.Status.error(message);
      }
    }
    else if (Registry.is("clion.remote.compress.tar") && !isTarInstalled(commandRunner)) {
      final String message = ToolchainsBundle.message("remote.status.missing.tar");
      return new CidrToolsUtil.Status(CidrToolsUtil.StatusCode.WARNING, message);
    }

    return connectionStatus;
  }

  /**
   * Null credentials give an error status without any connection attempt.
   */
  public static @NotNull CidrToolsUtil.Status verifyConnection(final @Nullable RemoteCredentials credentials) {
    if (credentials == null) {
      final String message = ToolchainsBundle.message("remote.status.empty.credentials");
      return CidrToolsUtil.Status.error(message);
    }
    final boolean connected = RemoteUtil.checkConnection(credentials);
    return connected ? new CidrToolsUtil.Status(CidrToolsUtil.StatusCode.OK, ToolchainsBundle.message("remote.status.connected"))
                     : CidrToolsUtil.Status.error(ToolchainsBundle.message("remote.status.connection.problem"));
  }


  /**
   * Returns outputFile on success. Any IOException, including one from a failed remote command, is
   * logged and turned into null.
   */
  public static @Nullable Path filterTextFiles(@NotNull HostMachine host,
                                               @NotNull String workingDir,
                                               @NotNull Path outputFile,
                                               boolean useAbsolutePaths,
                                               boolean dereferenceSymlinks) {
    try {
      filterTextFilesInternal(host, workingDir, outputFile, useAbsolutePaths, dereferenceSymlinks);
      return outputFile;
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.warn(e);
      return null;
    }
  }

  public static boolean isTextFilesSyncEnabled() {
    return Registry.is("clion.remote.sync.text.files", true);
  }

  private static int textFilesFilterTimeout() {
    // The default is 4 * 60 * 1000 = 240000 ms, that is, four minutes, and it also applies to the
    // symlink listing.
    return Registry.intValue("clion.remote.filter.text.files.timeout", 4 * 60 * 1000);
  }

  private static void filterTextFilesInternal(@NotNull HostMachine host,
                                              @NotNull String workingDir,
                                              @NotNull Path outputFile,
                                              boolean useAbsolutePaths,
                                              boolean dereferenceSymlinks) throws IOException {
    try {
      boolean remotePath = UnixSshFileSysProvider.isRemotePath(outputFile);
      // Symlinks are resolved only when the caller asks for it and the registry flag is also on.
      boolean symlinksResolved = dereferenceSymlinks && Registry.is("clion.resolve.symlinks.before.download");
      if (symlinksResolved) {
        resolveSymlinks(host, workingDir, outputFile);
      }

      final GeneralCommandLine cl = new GeneralCommandLine("sh", "-c");
      // With relative paths the search starts at ".", and because the work directory is set to
      // workingDir below, listed names come out as ./sub/file.
      final String findIn = useAbsolutePaths ? shellQuote(workingDir) : ".";
      // find prints every symlink, and passes regular files in batches to grep. With -I binary
      // files never match, -l prints only file names, and "." needs at least one character, so
      // empty files are left out as well.
      String script = "find " + findIn +
                      " -type l -print" +
                      " -o -type f -exec grep -Il . {} +";
      // When the output file lives on the remote file system, the shell appends to it with >> on
      // that host, so the listing follows any symlink lines already written there.
      if (remotePath) {
        script += " >> " + shellQuote(outputFile.toString());
      }
      // The redirection is part of the single script argument, so sh applies it after the
      // argument is passed through intact.
      cl.addParameter(script);
      cl.setWorkDirectory(workingDir);

      // Runs through the HostMachine rather than raw credentials, so the same script works for any
      // host implementation.
      ProcessOutput output = host.runProcess(cl, textFilesFilterTimeout());
      if (!CidrToolsUtil.checkSuccess(cl, output, RemoteHostUtil.LOG)) {
        throw new IOException("cannot get list of non-binary files: " + CidrToolsUtil.extractError(output));
      }

      if (!remotePath) {
        // Local case: the captured listing is appended after resolved symlinks, otherwise the file is overwritten.
        if (symlinksResolved) {
          Files.writeString(outputFile, output.getStdout(), StandardOpenOption.APPEND);
        }
        else {
          PathKt.write(outputFile, output.getStdout());
        }
      }
    }
    catch (ExecutionException e) {
      // ExecutionException is converted so callers only have to handle IOException.
      throw e.toIOException();
    }
  }

  /**
   * Creates the parent directories, then appends each resolved path as UTF-8 followed by an LF,
   * creating the file if needed. The set has no fixed order, so neither do the lines.
   */
  public static void resolveSymlinks(HostMachine host, String workingDir, Path outputFile) throws IOException {
    try {
      Set<String> symlinksAndFiles = resolveAllSymlinks(host, workingDir);
      Files.createDirectories(outputFile.getParent());
      try (OutputStream sftpOutputStream = Files.newOutputStream(outputFile, StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
        symlinksAndFiles.forEach(file -> {
          try {
            sftpOutputStream.write(file.getBytes(Charsets.UTF_8));
            sftpOutputStream.write(LineSeparator.LF.getSeparatorBytes());
          }
          catch (IOException e) {
            // The lambda cannot throw IOException, so the exception is tunnelled out inside a
            // RuntimeException and unwrapped by the catch below.
            throw new RuntimeException(e);
          }
        });
      }
    }
    catch (RuntimeException e) {
      // This also unwraps the IOException that getSymlinksInDir wraps in a RuntimeException; any
      // other runtime exception is rethrown as is.
      if (e.getCause() instanceof IOException ioException) throw ioException;
      else throw e;
    }
    catch (ExecutionException e) {
      throw e.toIOException();
    }
  }

  /**
   * The result starts with the symlinks that find reports under workingDir.
   */
  private static Set<String> resolveAllSymlinks(HostMachine runner, String workingDir) throws ExecutionException {
    List<String> symlinksAndFilesToBeResolved = getSymlinksInDir(runner, workingDir);
    HashSet<String> result = new HashSet<>(symlinksAndFilesToBeResolved);
    int level = 0;
    int lastSize = -1;
    // Each round resolves the entries produced by the previous round and adds the results to the
    // set. The loop stops when a round leaves the set size unchanged, or after the registry depth
    // limit. lastSize starts at -1, so with a limit of 3 there is at least one round and at most
    // three resolve calls.
    while (lastSize != result.size() && level < Registry.intValue("clion.resolve.symlink.depth")) {
      level++;
      lastSize = result.size();
      String[] resolvedSymlinks = RemoteHostUtil.resolveSymlink(runner, symlinksAndFilesToBeResolved);
      // Only the newest results are resolved in the next round, not the whole accumulated set.
      symlinksAndFilesToBeResolved = List.of(resolvedSymlinks);
      result.addAll(symlinksAndFilesToBeResolved);
    }
    return result;
  }


  /**
   * The failure is thrown as a RuntimeException wrapping an IOException, which resolveSymlinks
   * unwraps again.
   */
  private static List<String> getSymlinksInDir(HostMachine runner, String workingDir) throws ExecutionException {
    final GeneralCommandLine cmd = new GeneralCommandLine("sh", "-c", "find " + shellQuote(workingDir) + " -type l");
    final ProcessOutput output = runner.runProcess(cmd, textFilesFilterTimeout());

    if (!CidrToolsUtil.checkSuccess(cmd, output, RemoteHostUtil.LOG)) {
      throw new RuntimeException(new IOException("cannot get list of symlinks: " + CidrToolsUtil.extractError(output)));
    }

    return output.getStdoutLines();
  }

  /**
   * Wraps the value in single quotes for sh and turns each embedded quote into '\'' so it closes,
   * escapes and reopens the quoting; it's becomes 'it'\''s'.
   */
  private static @NotNull String shellQuote(@NotNull String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }

  public static @Nullable RemoteCredentials toCredentials(final @Nullable SshConfig config) {
    return config != null ? config.copyToCredentials() : null;
  }

  /**
   * Only AuthenticatedHost instances carry credentials; any other host gives null.
   */
  public static @Nullable RemoteCredentials getCredentials(@NotNull HostMachine host) {
    return host instanceof AuthenticatedHost ? ((AuthenticatedHost)host).getCredentials() : null;
  }

  /**
   * Drops the leading slash, makes each segment file-name-safe and rejoins them. For example,
   * /home/user/proj is split into home, user and proj, and each part passes through
   * PathUtil.suggestFileName before FileUtil.join puts them back together.
   */
  public static String suggestLocalPathName(@NotNull String remotePath) {
    remotePath = StringUtil.trimStart(FileUtil.toSystemIndependentName(remotePath), "/");
    List<String> elements = ContainerUtil.map(FileUtilRt.splitPath(remotePath, '/'), p -> PathUtil.suggestFileName(p, true, true));
    return FileUtil.join(elements.toArray(String[]::new));
  }

  /**
   * Off the dispatch thread the supplier runs directly. On the dispatch thread it runs inside a
   * cancellable modal Task.WithResult without a project, and that task's result is returned, so
   * blocking SSH work does not run inline on the UI thread.
   */
  private static <T> T executeOrRunTask(@NotNull Supplier<T> processBuilder) {
    if (!ApplicationManager.getApplication().isDispatchThread()) {
      return processBuilder.get();
    }
    return ProgressManager.getInstance()
      .run(new Task.WithResult<T, RuntimeException>(null, SshBundle.message("remote.process.start"), true) {
        @Override
        protected T compute(@NotNull ProgressIndicator indicator) throws RuntimeException {
          return processBuilder.get();
        }
      });
  }

  public static Path suggestRemoteCacheDirectory(@NotNull Path baseDir,
                                                 @Nullable String resourceId, @NotNull RemoteCredentials credentials) {
    // The key is the host with ':' (as in IPv6 literals) replaced by '-', then an underscore and
    // the port. For example, host fe80::1 with port 22 gives fe80--1_22.
    String hostName = credentials.getHost().replace(":", "-") + "_" + credentials.getPort();
    String presentableId = resourceId != null ? resourceId : hostName;
    // The result is baseDir/.remote/<host key>/<resourceId>; without a resourceId, the host key is
    // used again as the last segment.
    return baseDir.resolve(".remote").resolve(hostName).resolve(presentableId);
  }

  public static @NotNull RemoteCredentials getCredentials(@NotNull SshConfig config) {
    // Looks up the current UI data for this config id through SshConfigManager with no project. If
    // an entry is found, it is copied to credentials; otherwise the config itself is wrapped in a
    // new SshUiData.
    SshUiData sshUiData = SshConfigManager.getInstance(null).findCurrentDataById(config.getId());
    return (RemoteCredentials)(sshUiData == null ? new SshUiData(config) : sshUiData.copyToCredentials());
  }
}
