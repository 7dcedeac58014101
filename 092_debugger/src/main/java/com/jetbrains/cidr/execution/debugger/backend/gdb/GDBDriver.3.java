package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.CommandLineUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.execution.CidrDebuggerBundle;
import com.jetbrains.cidr.execution.ProcessOutputReaders;
import com.jetbrains.cidr.execution.WinPipe;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.LLModule;
import com.pty4j.unix.Pty;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs GDB/MI commands to launch or attach a target, and to set up its arguments, environment and
 * I/O redirection.
 */
public class GDBDriver extends DebuggerDriver {
  /**
   * Cached result of isBourneShellAvailable(); null until the first check. It is static, so the
   * check runs once per JVM, not once per driver.
   */
  private static @Nullable Boolean ourShellAvailable;

  /**
   * Adapts a command with no result to Command<Void>, so lambdas only need to implement run().
   */
  protected interface VoidCommand extends Command<Void> {
    @Nullable
    @Override
    default Void call() throws ExecutionException, DebuggerCommandException {
      run();
      return null;
    }

    void run() throws ExecutionException, DebuggerCommandException;
  }

  protected interface LoadingCommand extends StartCommand<Void>, VoidCommand { }

  protected interface LaunchCommand extends StartCommand<Integer> { }

  @NotNull
  private final DebuggerDriverConfiguration myStarter;

  private boolean myWindowsIoRedirectionEnabled;

  @NotNull
  private final GeneralCommandLine myGdbCommandLine;

  @Nullable
  private volatile OutputStream myProcessInput;

  @Nullable
  private Pty myPty;

  @Nullable
  private volatile Integer myTargetPID = null;

  @Nullable
  private volatile LongSet myIndirectSymbols;

  @Nullable
  private volatile LLModule myTargetModule = null;

  @Override
  public @NotNull
  Inferior loadForRemote(@NotNull String connectionString, @Nullable File symbolFile, @Nullable File sysroot,
                         @NotNull List<PathMapping> pathMappings) throws ExecutionException {
    return loadForRemote(connectionString, symbolFile, sysroot, pathMappings, Collections.emptyList());
  }

  public @NotNull
  Inferior loadForRemote(@NotNull String connectionString, @Nullable File symbolFile, @Nullable File sysroot,
                         @NotNull List<PathMapping> pathMappings, @NotNull List<String> additionalCommands) throws ExecutionException {
    executeCommandNoUserException((LoadingCommand)() -> {
      doSetUpGDB(true);
      if (symbolFile != null) {
        try {
          doLoadExecutable(symbolFile);
        }
        catch (DebuggerCommandException e) {
          throw new DebuggerCommandException("Cannot load symbol file: " + e.getMessage(), e);
        }
      }
      if (sysroot != null) {
        try {
          gdbSet("sysroot", sysroot.getPath());
        }
        catch (DebuggerCommandException e) {
          throw new DebuggerCommandException("Cannot set sysroot: " + e.getMessage(), e);
        }
      }
      doAddPathMapping(pathMappings);
    });

    // A remote target has no local process id, so startImpl() reports 0 once connectTo() returns.
    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        GDBDriver.this.connectTo(connectionString, additionalCommands);
        return 0;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        GDBDriver.this.detach(true);
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return GDBDriver.this.abort();
      }
    };
  }

  private void doAddPathMapping(@NotNull List<PathMapping> pathMappings) throws ExecutionException, DebuggerCommandException {
    for (PathMapping each : pathMappings) {
      String from = FileUtil.toSystemIndependentName(each.from);
      String to = FileUtil.toSystemIndependentName(each.to);

      try {
        // Each mapping is registered as given and again in its environment-path form when that
        // differs, so either spelling of a source path is substituted.
        sendRequestAndWaitForDone("-gdb-set substitute-path %s %s", stringify(from), stringify(to));
        String envFrom = toEnvPath(from);
        if (!from.equals(envFrom)) {
          sendRequestAndWaitForDone("-gdb-set substitute-path %s %s", stringify(envFrom), stringify(to));
        }
      }
      catch (DebuggerCommandException e) {
        throw new DebuggerCommandException("Cannot set path mapping: " + e.getMessage(), e);
      }
    }

  }

  private void tryLoadIndirectSymbols(@NotNull GeneralCommandLine line) {
    try {
      myIndirectSymbols = MacOSDebugSymbols.load(line);
    }
    catch (IOException e) {
      warnUser("Cannot create and read debug symbols: " + ExceptionUtil.getMessage(e), e);
    }
  }

  private void doLoadExecutable(@NotNull File file) throws ExecutionException, DebuggerCommandException {
    String path = toEnvPath(file.getPath());
    sendRequestAndWaitForDone("-file-exec-and-symbols %s", stringify(FileUtil.toSystemIndependentName(path)));
    handleModulesLoaded(Collections.singletonList(new LLModule(path)));
  }

  private int launch(@NotNull GeneralCommandLine targetCommandLine) throws ExecutionException {
    // The order below matters: charset, working directory, wrappers and environment go first, then
    // the stdin and PTY setup, then output redirection, and "args" is set last, just before
    // -exec-run.
    return executeCommandNoUserException((LaunchCommand)() -> {
      printTargetCommandLine(targetCommandLine);

      Charset charset = targetCommandLine.getCharset();
      // A charset GDB rejects is only logged, so launching still goes ahead.
      try {
        gdbSet("charset", charset.name());
      }
      catch (DebuggerCommandException e) {
        CidrDebuggerLog.LOG.warn(e.getMessage());
      }

      File workDirectory = targetCommandLine.getWorkDirectory();
      if (workDirectory != null) {
        sendRequestAndWaitForDone("-environment-cd %s", stringify(toEnvPath(workDirectory.getPath())));
      }

      Map<String, String> gdbEnv = myGdbCommandLine.getEffectiveEnvironment();
      if (getHostMachine().isRemote()) {
        // On a remote host LD_PRELOAD is taken out of the target environment. It is then applied
        // through the exec wrapper, so only the launched program gets it.
        String ldPreloadValue = targetCommandLine.getEnvironment().remove("LD_PRELOAD");
        if (ldPreloadValue != null) {
          doWrapExec(format("env LD_PRELOAD=%s", shellQuote(ldPreloadValue)));
        }
      }

      doPrepareInferiorEnv(targetCommandLine, gdbEnv);

      // With this workaround no shell starts the target. Arguments are then left unescaped, and
      // redirection is done from inside the process.
      boolean useStartupWithShellWorkaroundOnSierra = isMacOSSierra() && Registry.is(
        "cidr.debugger.gdb.workaround.macOS.startupWithShell", true);
      Request execRunRequest = buildRequest("-exec-run");
      String params = getInferiorArgs(
        targetCommandLine.getParametersList(), !useStartupWithShellWorkaroundOnSierra, isWindowsIoRedirectionEnabled());

      boolean emulateTerminal = myStarter.emulateTerminal();

      try {
        File inputFile = targetCommandLine.getInputFile();
        if (inputFile != null) {
          Path inputPath = getHostMachine().getPath(inputFile.getPath());
          if (!Files.exists(inputPath) || !Files.isReadable(inputPath)) {
            throw new FileNotFoundException(CidrDebuggerBundle.message("debug.driver.cannotReadInputFile", inputFile.getPath()));
          }
          params += format(" < %s ", shellQuote(toEnvPath(inputFile.getPath())));

          // With an input file and terminal emulation, stdin comes from the file and output goes
          // to a PTY the IDE reads itself. Clearing myToRedirect skips file-based output
          // redirection.
          if (emulateTerminal) {
            // if file is provided && terminal emulation => use file for input && output to terminal
            if (!isWindows()) {
              if (!getHostMachine().isRemote()) {
                myPty = new Pty();
                sendRequestAndWaitForDone("-inferior-tty-set %s", stringify(myPty.getSlaveName()));
                myProcessInput = myPty.getOutputStream();
                myToRedirect = false;
                initTerminalReader(targetCommandLine, myPty.getInputStream());
              }
            }
          }
        }
        else if (!isWindows() && !getHostMachine().isRemote()) {
          myPty = new Pty();
          sendRequestAndWaitForDone("-inferior-tty-set %s", stringify(myPty.getSlaveName()));
          myProcessInput = myPty.getOutputStream();

          if (emulateTerminal) {
            myToRedirect = false;
            initTerminalReader(targetCommandLine, myPty.getInputStream());
          }
        }
        else if (getHostMachine().isRemote()) {
          NamedPipe pipe = getHostMachine().openNamedPipe();
          params += format(" < %s ", shellQuote(pipe.getName()));
          myProcessInput = pipe.getOutputStream();
        }
        else {
          if (isWindowsIoRedirectionEnabled()) {
            NamedPipe pipe = WinPipe.createOutboundPipe("stdin");
            // The stdin pipe redirection goes in front of the arguments here, unlike the other
            // branches, which append it.
            params = format(" < %s ", shellQuote(pipe.getName())) + params;
            myProcessInput = pipe.getOutputStream();
          }
        }
      }
      catch (IOException e) {
        CidrDebuggerLog.LOG.error(e);
        throw new ExecutionException(CidrDebuggerBundle.message("debug.driver.cannotCreatePipe", e.getMessage()));
      }

      if (myToRedirect) {
        if (isWindows() && !isWindowsIoRedirectionEnabled()) {
          gdbSet("new-console", true);
        }
        else {
          ProcessOutputReaders readers = initReaders(getHostMachine(), targetCommandLine, !isWindows(), false);
          String redirectParams =
            format(" 1> %s 2> %s ", shellQuote(toEnvPath(readers.getOutFileAbsolutePath())),
                   shellQuote(toEnvPath(readers.getErrFileAbsolutePath())));

          // The shell that GDB uses to start the target decides which redirection syntax is valid
          // below.
          String gdbShell = gdbEnv.getOrDefault("SHELL", "/bin/sh");

          boolean isCsh = isUnix() && gdbShell.endsWith("csh");

          if (useStartupWithShellWorkaroundOnSierra) {
            gdbSet("startup-with-shell", false);

            // Breakpoints go on several early-running symbols, so the first one hit stops the
            // target before user code writes output.
            String[] symbolNames = {"main", "__cxx_global_var_init", "__libc_csu_init", "__static_initialization_and_destruction_0"};

            List<Integer> startBreakpointNumbers = new ArrayList<>(symbolNames.length);
            for (String symbolName : symbolNames) {
              startBreakpointNumbers.add(doInsertSymbolicBreakpoint(symbolName, null, true).getId());
            }

            // On the first stop, all start breakpoints are deleted and fds 1 and 2 are pointed at
            // the output files. Execution then resumes only if the stop was one of these
            // breakpoints and resuming succeeds. Otherwise the stop is handled as a normal
            // breakpoint.
            ThreadPlan.BreakpointHit startThreadPlan = (stopPlace, breakpointNumber) -> {
              executeAsyncCommand((VoidCommand)() -> {
                sendSilentRequestAndWaitForDone("-break-delete %s", StringUtil.join(startBreakpointNumbers, " "));
                try {
                  sendSilentRequestAndWaitForDone(
                    "-data-evaluate-expression %s %s", onThreadAndFrame(stopPlace),
                    stringify(createDupFdCall(toEnvPath(readers.getOutFileAbsolutePath()), 1))
                  );
                  sendSilentRequestAndWaitForDone(
                    "-data-evaluate-expression %s %s", onThreadAndFrame(stopPlace),
                    stringify(createDupFdCall(toEnvPath(readers.getErrFileAbsolutePath()), 2)));
                }
                catch (GDBCommandException e) {
                  warnUser("Unable to setup IO redirection: " + e.getMessage(), e);
                }

                if (!startBreakpointNumbers.contains(breakpointNumber) || !doResumeInternal(false)) {
                  handleBreakpoint(stopPlace, breakpointNumber);
                }
              });
              return false;
            };

            execRunRequest = execRunRequest.withThreadPlan(startThreadPlan).suppressRunningEvent();

            if (ContainerUtil.find(targetCommandLine.getParametersList().getList(),
                                   StringUtil::containsWhitespaces) != null) {
              warnUser("'startup-with-shell' is turned off in order to make GDB run on macOS Sierra and higher.\n" +
                       "The program arguments might be passed incorrectly");
            }
          }
          else if (isWindows()) {
            params = redirectParams + params;
          }
          else if (!isCsh) {
            boolean isZsh = gdbShell.endsWith("zsh");
            String ARGV0 = "ARGV0";
            // In zsh, ARGV0 sets argv[0] of the commands it runs. A value inherited from GDB's
            // environment that the target does not set is therefore unset.
            if (isZsh && gdbEnv.containsKey(ARGV0) && !targetCommandLine.getEnvironment().containsKey(ARGV0)) {
              gdbSet("env " + ARGV0, null);
            }
            params += redirectParams;
          }
          else if (isBourneShellAvailable()) {
            doWrapExec(getShellCommandLineString("exec \"$@\" " + redirectParams));
          }
          else {
            // Fallback: '>&!' sends stdout and stderr to the output file together.
            params += format(" >&! %s", shellQuote(toEnvPath(readers.getOutFileAbsolutePath())));
            warnUser(gdbShell + " doesn't support separate IO redirection.\n"
                     + "The output will appear without stderr coloring");
          }
        }
      }

      doReadTargetInfo();

      gdbSet("args", params);

      try {
        // Either 'done' or 'running' is accepted as the run acknowledgement.
        execRunRequest.send().waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
      }
      catch (GDBCommandException e) {
        if (isMacOSSierra() && e.getMessage().startsWith("During startup program terminated with")) {
          throw new MacOSSierraDuringStartupProgramTerminatedException(e);
        }
        throw e;
      }

      Integer pid = myTargetPID;
      // myTargetPID is filled in outside this method while the run request is handled. The run is
      // expected to have set it by now.
      CidrDebuggerLog.LOG.assertTrue(pid != null);
      return pid;
    });
  }

  protected boolean isWindowsIoRedirectionEnabled() {
    return myWindowsIoRedirectionEnabled;
  }

  /**
   * Builds an inferior expression that opens path and dup2()s it onto fd. GDB needs the casts to
   * call functions that lack debug info. Example: path "/tmp/o", fd 2 gives dup2's cast applied to
   * (open's cast applied to (stringify("/tmp/o"), 1), 2). The flag is printed with %o, so 1 shows
   * as "1".
   */
  @NotNull
  protected static String createDupFdCall(@NotNull String path, int fd) {
    String open = "((int (*)(const char *, int))open)";
    String dup2 = "((int (*)(int, int))dup2)";

    String openCall = format("%s(%s, %o)", open, stringify(path), 1);
    String s = format("%s(%s, %d)", dup2, openCall, fd);
    return s;
  }

  /**
   * Chains wrappers: the new one runs first and hands off to the existing one. Example: old "env
   * A=1", new "env B=2" gives "env B=2 env A=1".
   */
  protected void doWrapExec(@NotNull String wrapper) throws ExecutionException, DebuggerCommandException {
    String oldWrapper = gdbShow("exec-wrapper").getString("value");
    if (oldWrapper != null) {
      wrapper += " " + oldWrapper;
    }

    gdbSet("exec-wrapper", wrapper);
  }

  /**
   * Runs /bin/sh -c 'exit "$@" ...' -- 0. It succeeds only if sh exists and accepts "$@" and the
   * redirection syntax.
   */
  protected static boolean isBourneShellAvailable() throws ExecutionException {
    if (ourShellAvailable == null) {
      ourShellAvailable = ExecUtil.execAndGetOutput(getShellWrapper("exit \"$@\" 1> /dev/null 2> /dev/null", "0"))
        .checkSuccess(CidrDebuggerLog.LOG);
    }
    return ourShellAvailable;
  }

  @NotNull
  protected static GeneralCommandLine getShellWrapper(@NotNull String command, String @NotNull ... parameters) {
    return new GeneralCommandLine("/bin/sh", "-c", command, "--").withParameters(parameters);
  }

  @NotNull
  protected String getShellCommandLineString(@NotNull String command) {
    return getShellCommandLineString(getShellWrapper(command));
  }

  @NotNull
  protected String getShellCommandLineString(@NotNull GeneralCommandLine commandLine) {
    // Every part, including /bin/sh and -c, is shell-quoted, so the result can be used as one
    // exec-wrapper string.
    return commandLine.getCommandLineList(null)
      .stream()
      .map(part -> shellQuote(part))
      .collect(Collectors.joining(" "));
  }

  @NotNull
  protected String getInferiorArgs(@NotNull ParametersList parametersList,
                                   boolean escapeParameters,
                                   boolean escapeForIORedirectionOnWindows) {
    // Arguments pass through unchanged when escapeParameters is false.
    Function<String, String> quoteFunction = s -> s;
    List<String> params = parametersList.getList();
    if (escapeParameters) {
      if (!isWindows()) {
        quoteFunction = s -> shellQuote(s);
      }
      else {
        if (!escapeForIORedirectionOnWindows) {
          quoteFunction = s -> CommandLineUtil.escapeParameterOnWindows(s, false);
        }
        else {
          params = quoteParametersForIORedirectionOnWindows(params);
        }
      }
    }
    return params
      .stream()
      .map(quoteFunction)
      .collect(Collectors.joining(" "));
  }

  /**
   * Escapes each argument for Windows. An argument with '<' or '>' outside quotes is wrapped so it
   * is not read as a redirection. Example: a>b becomes "a>b", and one already starting with '"'
   * gets a leading backslash instead.
   */
  @NotNull
  private static List<String> quoteParametersForIORedirectionOnWindows(@NotNull List<String> params) {
    List<String> quotedParams = new ArrayList<>(params.size());

    // The quote state is declared outside the loop, so it carries over from one argument to the
    // next.
    boolean quote = false;
    for (String parameter : params) {
      String escapedParameter = CommandLineUtil.escapeParameterOnWindows(parameter, false);

      StringBuilder sb = new StringBuilder();
      boolean wildRedirection = false;
      char prev = 0;
      for (int i = 0; i < escapedParameter.length(); i++) {
        char ch = escapedParameter.charAt(i);

        if (ch == '"') {
          // An escaped quote does not toggle the quote state, and its backslash is written twice.
          if (prev == '\\') {
            sb.append(prev);
          }
          else {
            quote = !quote;
          }
        }

        if ((ch == '<' || ch == '>') && !quote) {
          wildRedirection = true;
        }

        sb.append(ch);
        prev = ch;
      }

      if (wildRedirection) {
        if (sb.charAt(0) == '"') {
          sb.insert(0, '\\');
        }
        else {
          sb.insert(0, '"');
          sb.append('"');
        }
      }

      quotedParams.add(sb.toString());
    }

    return quotedParams;
  }

  protected void doPrepareInferiorEnv(GeneralCommandLine targetCommandLine, Map<String, String> gdbEnv)
    throws ExecutionException, DebuggerCommandException {
    // Without the parent environment, GDB's environment is cleared. Diffing against an empty map
    // then sets every target variable explicitly.
    if (!targetCommandLine.isPassParentEnvironment()) {
      sendSilentRequestAndWaitForDone("unset env");
      gdbEnv = Collections.emptyMap();
    }

    Map<String, String> targetEnv = targetCommandLine.getEffectiveEnvironment();
    // Only variables that differ between the target and GDB environments are sent. The value used
    // is the target's side of each pair.
    for (Map.Entry<String, Couple<String>> entry : ContainerUtil.diff(targetEnv, gdbEnv).entrySet()) {
      String key = StringUtil.escapeLineBreak(entry.getKey());
      String value = entry.getValue().first;
      // Names containing '=' cannot be expressed as 'set env NAME VALUE', so they are skipped.
      if (key.contains("=")) {
        CidrDebuggerLog.LOG.warn("Ignoring '" + key + "' env variable.");
        continue;
      }
      gdbSet("env " + key, value);
    }


    if (isMac()) {
      boolean unbufferedIO = "YES".equalsIgnoreCase(targetEnv.get("NSUnbufferedIO"));
      if (!unbufferedIO) {
        warnUser("NSUnbufferedIO is not set, output may be delayed");
      }
    }
  }

  protected void doReadTargetInfo() throws ExecutionException, DebuggerCommandException {
    final Response response = sendSilentRequestAndWaitForDone("maintenance info sections");
    String consoleOutput = response.getOutput();
    // Matches a line such as "`/path/a.out', file type elf64-x86-64." Group 1 is the path and
    // group 2 the file type. Only the first matching line is used.
    Pattern pattern = Pattern.compile(".*`(.+)', file type (.+)\\.");
    for (final String eachLine : StringUtil.splitByLines(consoleOutput)) {
      final Matcher matcher = pattern.matcher(eachLine);
      if (matcher.matches()) {
        final String target = matcher.group(1);
        myTargetModule = new LLModule(target);
        String fileType = matcher.group(2);
        doSelectWinbreakBinary(fileType);
        break;
      }
    }
  }

}
