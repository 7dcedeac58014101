package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.CommandLineUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.UnixProcessManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.concurrency.Semaphore;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class GDBDriver extends DebuggerDriver {

  public static final Key<String> PRETTY_PRINTERS_PATH = Key.create("GDBDriver.PRETTY_PRINTERS_PATH");

  public static final Key<Boolean> ENABLE_STL_PRETTY_PRINTERS = Key.create("GDBDriver.ENABLE_STL_PRETTY_PRINTERS");


  @TestOnly
  @Nullable
  private volatile MIResponseFilter myMIResponseFilter;

  public interface MIResponseFilter extends BiFunction<String, String, String> {
    @Override
    String apply(@NotNull String command, @NotNull String response);
  }

  @NotNull private final DebuggerDriverConfiguration myStarter;
  @NlsSafe @NotNull private final String myInterruptSignalName;
  private boolean myUseExternalConsoleRequested;

  @NotNull private final GeneralCommandLine myGdbCommandLine;
  @NotNull private final BaseProcessHandler myProcessHandler;
  private final boolean myEmulateStepMode;

  private volatile boolean myMIAsyncMode = false;
  private volatile boolean myStepMode = false;

  @NotNull private final Writer mySink;
  private final Collection<String> allocatedVariables = new ArrayList<>();

  private final Semaphore myCommandSemaphore = new Semaphore();
  private final ExecutorService myCommandExecutor;

  @NotNull private volatile Communication myCommunication = new Communication("");

  protected interface VoidCommand extends Command<Void> {
    @Override
    @Nullable
    default Void call() throws ExecutionException, DebuggerCommandException {
      run();
      return null;
    }

    void run() throws ExecutionException, DebuggerCommandException;
  }

  protected interface LoadingCommand extends StartCommand<Void>, VoidCommand {}

  protected interface LaunchCommand extends StartCommand<Integer> {}

  public GDBDriver(@NotNull Handler handler, @NotNull DebuggerDriverConfiguration starter, @NotNull ArchitectureType architectureType)
    throws ExecutionException {

    super(handler);
    myStarter = starter;
    myInterruptSignalName = getInterruptSignalName();

    // On macOS step-mode is switched on once during setup, and doSetStepMode then only tracks the
    // flag.
    myEmulateStepMode = isMac();

    // A pool of size one runs driver commands one at a time, in submission order.
    myCommandExecutor = AppExecutorUtil.createBoundedApplicationPoolExecutor(getClass().getSimpleName(), 1);

    myGdbCommandLine = myStarter.createDriverCommandLine(this, architectureType);

    myProcessHandler = createDebugProcessHandler(myGdbCommandLine, myStarter);

    myProcessHandler.addProcessListener(new ProcessAdapter() {
      @NotNull private StringBuilder myBuffer = new StringBuilder();
      // Once set, this flag is never cleared, so only stderr arriving before any stdout is treated
      // as target output.
      private Boolean myGotAnyStdout = false;

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        @NotNull String text = event.getText();

        // Stderr seen before the first stdout also falls through to the else branch below, so it
        // reaches handleDebuggerOutput as well.
        if (outputType == ProcessOutputTypes.STDERR && !myGotAnyStdout) {
          // until anything arrives on stdout, stderr text is passed on as target output
          handleTargetOutput(text, outputType);
        }
        if (outputType == ProcessOutputTypes.STDOUT) {
          myGotAnyStdout = true;

          myBuffer.append(text);
          String content = myBuffer.toString();
          boolean changed = false;

          int end;
          // Splits the accumulated stdout into complete lines; text after the last newline stays
          // buffered until a later event completes it. For example, a buffer of "^done\n*stop"
          // handles "^done" and keeps "*stop".
          while ((end = content.indexOf("\n")) != -1) {
            String response = content.substring(0, end).trim();
            content = content.substring(end + 1);
            changed = true;

            // The volatile field is read once per line so the filter can't change between the null
            // check and the call.
            final MIResponseFilter filter = myMIResponseFilter;
            if (filter != null) {
              // The filter may expand one response into several lines; each one is processed
              // separately, in order.
              for (String line : StringUtil.splitByLines(filter.apply(myCommunication.command, response))) {
                processResponse(line);
              }
            }
            else {
              processResponse(response);
            }
          }

          // The buffer is rebuilt only when at least one full line was consumed; otherwise the
          // appended text is already in it.
          if (changed) {
            myBuffer = new StringBuilder(content);
          }
        }
        else {
          if (CidrDebuggerLog.LOG.isDebugEnabled()) {
            CidrDebuggerLog.LOG.debug("<" + text);
          }
          if (ProcessOutputType.isStderr(outputType)) {
            handleDebuggerOutput(text, outputType);
          }
        }
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        CidrDebuggerLog.LOG.debug("<[terminated]");
        cleanupOnTermination();
        handleExited(event.getExitCode());
      }
    });

    OutputStream input = myProcessHandler.getProcessInput();
    Charset charset = myProcessHandler.getCharset();
    // With assertions disabled, a null charset would reach the OutputStreamWriter constructor and
    // throw there instead.
    assert charset != null;
    mySink = new OutputStreamWriter(input, charset);

    // The command semaphore is taken before the first command is queued.
    myCommandSemaphore.down();
    executeCommandNoUserException((VoidCommand)this::handlePrompt);
  }

  @Override
  public boolean supportsWatchpointLifetime() { return true; }

  @Override
  public boolean supportsJumpToLine() { return true; }

  @Override
  @TestOnly
  public void waitHandlerProcessed() {
    // Test-only: once shutdown is requested, waits in 30-second slices until the executor
    // terminates, ignoring interrupts.
    if (myCommandExecutor.isShutdown()) {
      //noinspection StatementWithEmptyBody
      while (true) try {
        if (myCommandExecutor.awaitTermination(30 * 1000, TimeUnit.MILLISECONDS)) break;
      }
      catch (InterruptedException e) {  }
    }

    super.waitHandlerProcessed();
  }

  @Override
  @NotNull
  public BaseProcessHandler getProcessHandler() {
    return myProcessHandler;
  }

  @Override
  @Nullable
  public OutputStream getProcessInput() {
    return myProcessInputProxy;
  }

  @Override
  public void removeWatchpoint(@NotNull List<Integer> ids) throws ExecutionException, DebuggerCommandException {
    removeCodepoints(ids);
  }

  @Override
  public void addSymbolsFile(@NotNull File file, @Nullable File module) {
  }

  @Override
  public boolean isInPromptMode() {
    return getPromptLevel() > 0;
  }

  @Override
  public String getPromptText() {
    return "gdb";
  }

  @Override
  protected void setState(@NotNull TargetState state) {
    super.setState(state);

    // On every suspend, the variable objects collected so far are deleted on the command executor,
    // so the list is only cleared from that thread.
    if (getState() == TargetState.SUSPENDED) {
      executeAsyncCommand(new VoidCommand() {
        @Override
        public void run() {
          allocatedVariables.forEach(GDBDriver.this::doDeleteVar);
          allocatedVariables.clear();
        }
      });
    }
  }

  /**
   * Failures are only logged so one bad variable doesn't stop the remaining deletions.
   */
  private void doDeleteVar(String varId) {
    try {
      sendRequestAndWaitForDone("-var-delete %s", varId);
    }
    catch (ExecutionException | DebuggerCommandException e) {
      CidrDebuggerLog.LOG.debug(e);
    }
  }

  @NotNull
  private String getInterruptSignalName() {
    // On Windows the registry setting is ignored.
    if (isWindows()) {
      return "INT";
    }

    String signalName;
    try {
      String signalNameFromRegistry = Registry.stringValue("cidr.debugger.gdb.interrupt.signal");
      // Normalizes the registry value, e.g. " sigstop " becomes "STOP".
      signalName = StringUtil.trimStart(StringUtil.toUpperCase(signalNameFromRegistry.trim()), "SIG");
      if (!StringUtil.isLatinAlphanumeric(signalName)) {
        warnUser("Invalid interrupt signal name '" + signalNameFromRegistry + "'; falling back to SIGSTOP");
        signalName = "STOP";
      }
    }
    catch (MissingResourceException e) {
      signalName = "STOP";
    }

    // The signal number is checked only for a local host; an unknown name only produces a warning
    // and is still returned.
    if (!getHostMachine().isRemote() && UnixProcessManager.getSignalNumber(signalName) == -1) {
      warnUser("Unknown interrupt signal " + "SIG" + signalName);
    }

    return signalName;
  }

  @NotNull
  protected String shellQuote(@NotNull String s) {
    if (isWindows()) {
      return CommandLineUtil.escapeParameterOnWindows(s, false);
    }
    else {
      // POSIX single quoting: each quote closes the string, adds an escaped quote and reopens it,
      // e.g. it's becomes 'it'\''s'.
      return format("'%s'", s.replace("'", "'\\''"));
    }
  }

  private void warnUser(@NlsSafe @NotNull String message) {
    warnUser(message, null);
  }

  private void warnUser(@NlsSafe @NotNull String message, @Nullable Throwable e) {
    message = message.trim();
    myHandler.handleNotification(message, DebuggerDriver.NotificationType.WARNING);
    CidrDebuggerLog.LOG.warn(message, e);
  }

  @Override
  public void setValuesFilteringEnabled(boolean enabled) {}

  /**
   * A DebuggerCommandException in the defaults block skips the remaining defaults but not the
   * pretty-printer setup; ExecutionException propagates.
   */
  private void doSetUpGDB(boolean isRemoteTarget) throws ExecutionException {
    boolean isElevated = myStarter.isElevated();
    try {
      doSetMaxDescription(true);
      gdbSet("print repeats", 0);
      gdbSet("print object", true);
      gdbSet("print asm-demangle", true);
      gdbSet("python print-stack", "full");
      if (myEmulateStepMode) {
        gdbSet("step-mode", true);
      }
      gdbSet("backtrace past-main", true);
      gdbSet("backtrace past-entry", true);
      // MI async mode is forced for remote or elevated sessions, or by the registry flag.
      doSetMIAsync(isRemoteTarget || isElevated || Registry.is("cidr.debugger.gdb.forceMIAsync", false));

      // No handle command is sent for INT or for remote targets.
      if (!isRemoteTarget && !"INT".equals(myInterruptSignalName)) {
        try {
          // A failure here is caught separately and only warns.
          sendSilentRequestAndWaitForDone("handle SIG%s stop nopass", myInterruptSignalName);
        }
        catch (GDBCommandException e) {
          warnUser("Unable to setup interrupt signal '" + myInterruptSignalName + "': " + e.getMessage());
        }
      }
    }
    catch (DebuggerCommandException e) {
      warnUser("Cannot configure GDB defaults: " + e.getMessage(), e);
    }


    try {
      // The script is built up piece by piece and sent as one python command; bytecode writing is
      // turned off so no .pyc files are written.
      @NonNls String script = "import sys; sys.dont_write_bytecode = True; ";

      String printersPath = myGdbCommandLine.getUserData(PRETTY_PRINTERS_PATH);
      if (printersPath != null) {
        // Inserted at the front of sys.path so modules from the printers path are found before
        // others.
        script += "sys.path.insert(0, " + stringify(toEnvPath(printersPath)) + "); ";
        script += "from default.printers import register_default_printers; register_default_printers(None); ";

        if (myGdbCommandLine.getUserData(ENABLE_STL_PRETTY_PRINTERS) == Boolean.TRUE) {
          Response response = sendSilentRequestAndWaitForDone("info pretty-printer");
          // libstdc++ printers are registered only when GDB doesn't already list them, so they
          // aren't registered twice; the patch is applied in both cases.
          boolean hasSTLprinters = response.getOutput().contains("libstdc++-v6");

          if (!hasSTLprinters) {
            script += "from libstdcxx.v6.printers import register_libstdcxx_printers; register_libstdcxx_printers(None); ";
          }
          script += "from default.libstdcxx_printers import patch_libstdcxx_printers_module; patch_libstdcxx_printers_module(); ";
        }

        // The script is passed as a format argument so percent signs in it aren't read as format
        // directives.
        sendSilentRequestAndWaitForDone("python " + "%s", script);

        // Pretty printing is enabled only when a printers path is set.
        sendRequestAndWaitForDone("-enable-pretty-printing");
      }
    }
    catch (GDBCommandException e) {
      warnUser("Error during pretty printers setup: " + e.getMessage() + "\n\nSome features and performance optimizations will not be available.\n\n" +
               e.getResponse().getOutput(), e);
    }
  }

  private void doSetStepMode(boolean enabled) throws ExecutionException, DebuggerCommandException {
    // No-op when the requested mode is already active.
    if (myStepMode == enabled) return;
    if (!myEmulateStepMode) {
      gdbSet("step-mode", enabled);
    }
    myStepMode = enabled;
  }

  public boolean isMIAsyncMode() {
    return myMIAsyncMode;
  }

  private void doSetMIAsync(boolean enabled) throws ExecutionException, DebuggerCommandException {
    try {
      // The current value is read first; if it already matches, no set command is sent.
      boolean actualAsync = gdbShow("mi-async").getBoolean("value");
      if (enabled == actualAsync) {
        myMIAsyncMode = actualAsync;
        return;
      }
      gdbSet("mi-async", enabled);
    }
    catch (DebuggerCommandException e) {
      // If the target-async fallback also fails, the exception propagates and myMIAsyncMode keeps
      // its old value.
      CidrDebuggerLog.LOG.warn("Can't enable 'mi-async' mode (too old GDB?); falling back to 'target-async'");
      gdbSet("target-async", enabled);
    }
    myMIAsyncMode = enabled;
  }

  private void doSetMaxDescription(boolean enabled) throws ExecutionException, DebuggerCommandException {
    // 256 limits printed elements; 0 means no limit in GDB.
    gdbSet("print elements", enabled ? 256 : 0);
  }

  protected void gdbSet(@NonNls @NotNull String setting, boolean enabled) throws ExecutionException, DebuggerCommandException {
    gdbSet(setting, enabled ? "on" : "off");
  }

  protected void gdbSet(@NonNls @NotNull String setting, int value) throws ExecutionException, DebuggerCommandException {
    gdbSet(setting, String.valueOf(value));
  }

  protected void gdbSet(@NonNls @NotNull String setting, @NonNls @Nullable String value) throws ExecutionException, DebuggerCommandException {
    // A null value produces an unset command instead of -gdb-set.
    String command = (value != null ? format("-gdb-set %s %s", setting, value) : format("unset %s", setting));
    if (StringUtil.containsLineBreak(command)) {
      command = createMI2Command(command, -1, -1);
    }
    sendRequestAndWaitForDone("%s", command);
  }

  @NotNull
  protected GDBTuple gdbShow(@NonNls @NotNull String setting) throws ExecutionException, DebuggerCommandException {
    return sendRequestAndWaitForDone("-gdb-show %s", setting).getResultList();
  }

  @Override
  @NotNull
  public Inferior loadForLaunch(@NotNull Installer installer, @Nullable String architecture) throws ExecutionException {
    final GeneralCommandLine targetCommandLine = installer.install();

    // Only an explicit TRUE requests the external console; null counts as false.
    myUseExternalConsoleRequested = targetCommandLine.getUserData(USE_EXTERNAL_CONSOLE_KEY) == Boolean.TRUE;

    // On macOS indirect symbols are loaded before GDB setup and executable loading are queued.
    if (isMac()) {
      tryLoadIndirectSymbols(targetCommandLine);
    }

    executeCommandNoUserException((LoadingCommand)() -> {
      doSetUpGDB(false);
      doLoadExecutable(installer.getExecutableFile());
    });

    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        return GDBDriver.this.launch(targetCommandLine);
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        GDBDriver.this.detach(false);
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return GDBDriver.this.abort();
      }
    };
  }

  @Override
  @NotNull
  public Inferior loadForAttach(@NotNull String name, boolean wait) throws ExecutionException {
    // Attaching by process name is not supported and always fails.
    throw new ExecutionException(GDBBundle.message("error.attaching.by.name.not.implemented"));
  }

  @Override
  @NotNull
  public Inferior loadCoreDump(@NotNull File coreFile,
                               @Nullable File symbolFile,
                               @Nullable File sysroot,
                               @NotNull List<DebuggerDriver.PathMapping> sourcePathMappings)
    throws ExecutionException {
    return loadCoreDump(coreFile, symbolFile, sysroot, sourcePathMappings, Collections.emptyList());
  }

  @Override
  @NotNull
  public Inferior loadCoreDump(@NotNull final File coreFile,
                               @Nullable File symbolFile,
                               @Nullable File sysroot,
                               @NotNull List<PathMapping> sourcePathMappings,
                               @NotNull List<String> execSearchPaths)
    throws ExecutionException {
    executeCommandNoUserException((LoadingCommand)() -> {
      doSetUpGDB(false);
      // Without a symbol file no executable is loaded; the sysroot is set only when given.
      if (symbolFile != null) {
        doLoadExecutable(symbolFile);
      }
      if (sysroot != null) {
        gdbSet("sysroot", sysroot.getPath());
      }
      doAddPathMapping(sourcePathMappings);
    });

    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        // Core dumps have no live process, so 0 is returned.
        GDBDriver.this.targetSelectCore(coreFile);
        return 0;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        GDBDriver.this.detach(false);
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return GDBDriver.this.abort();
      }
    };
  }

  private void targetSelectCore(@NotNull final File coreFile) throws ExecutionException {
    executeCommandNoUserException((LaunchCommand)() -> {
      doReadTargetInfo();

      // Selecting a core target completes with a "connected" result record instead of "done".
      Response response = sendRequest("-target-select core %s", toEnvPath(coreFile.getPath()))
        .waitFor(GDBResponse.ResultRecord.Type.connected);

      GDBTuple frameTuple = response.getResultList().getRequiredTuple("frame");
      LLFrame frame = doReadFrame(frameTuple.getInt("level", 0), frameTuple);
      // Thread 1 is used when $_gthread can't be evaluated.
      int threadId = 1;
      try {
        LLValue threadIdValue = doEvaluate(-1, -1, "$_gthread", null);
        threadId = (int)doLoadVariable(threadIdValue).data.intValue();
      } catch(DebuggerCommandException e) {
        CidrDebuggerLog.LOG.warn("Unable to retrieve thread id using $_gthread: " + e.getMessage());
      }
      LLThread thread = doGetThread(threadId);

      StopPlace stopPlace = new StopPlace(thread, frame);
      handleInterrupted(stopPlace);

      return -1;
    });
  }

  @Override
  @NotNull
  public Inferior loadForAttach(final int pid) throws ExecutionException {
    // Rejected before any setup command is queued.
    if (isMac()) {
      throw new ExecutionException(GDBBundle.message("error.attaching.unsupported.for.gdb.on.os.x"));
    }

    executeCommandNoUserException((LoadingCommand)() -> doSetUpGDB(false));

    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        GDBDriver.this.attachTo(pid);
        return pid;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        GDBDriver.this.detach(false);
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return GDBDriver.this.abort();
      }
    };
  }
}
