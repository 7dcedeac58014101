/*
 * Runs an app on an iOS simulator through native calls on a device framework and exposes the
 * launch as a process handler whose output is read from the app's stdout and stderr files and
 * passed through an ANSI decoder. The constructor prepares the launch and queues it on a shared
 * startup queue; the queued task stops any earlier session on the same simulator unless concurrent
 * sessions are allowed, launches with a native delegate, and registers the handler in a static
 * list keyed by simulator UDID. The delegate's callbacks complete the session PID or end the
 * handler. Destroy and detach run on a pooled thread that waits for the PID, notifies listeners,
 * kills the process if destroying, and unregisters the handler.
 */
package com.jetbrains.cidr.execution.simulatorSupport;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionFinishedException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.AnsiEscapeDecoder;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.UnixProcessManager;
import com.intellij.execution.util.ExecUtil;
import com.intellij.ide.script.IdeScriptException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.ui.mac.foundation.ID;
import com.intellij.util.concurrency.QueueProcessor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppleScript;
import com.jetbrains.cidr.CocoaCommonBundle;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.JBDeviceFramework;
import com.jetbrains.cidr.execution.OutputCachingProcessHandler;
import com.jetbrains.cidr.execution.ProcessHandlerWithPID;
import com.jetbrains.cidr.execution.ProcessOutputReaders;
import com.jetbrains.cidr.execution.RunParameters;
import com.jetbrains.cidr.execution.appExtensions.AppExtensionsDebugInfo;
import com.jetbrains.cidr.xcode.ObjMapper1;
import com.jetbrains.cidr.xcode.ObjMapper2;
import com.jetbrains.cidr.xcode.XPCServiceConnectionKt;
import com.sun.jna.Callback;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class SimulatorProcessHandler extends OutputCachingProcessHandler implements ProcessHandlerWithPID, AnsiEscapeDecoder.ColoredTextAcceptor {

  /**
   * Application name sent the AppleScript quit command by quitSimulator.
   */
  @NonNls
  public static final String SIMULATOR_APP = "Simulator";

  /**
   * When a system property with this name is set, startProcess throws before launching, so failure
   * handling can be exercised.
   */
  @NonNls
  public static final String EMULATE_STARTUP_ERROR_KEY = SimulatorProcessHandler.class + ".EMULATE_STARTUP_ERROR_KEY";

  /**
   * In milliseconds: how long startProcess waits on a previous session before printing a message,
   * and the first wait slice used by killUserProcess.
   */
  private static final int PRINT_WAITING_MESSAGE_DELAY = 1000;

  /**
   * Handlers whose launch has completed, used by isRunning to find sessions per simulator UDID;
   * startProcess adds under this list's lock and doDestroyOrDetach removes.
   */
  private static final List<SimulatorProcessHandler> ourRunningProcessHandlers = Collections.synchronizedList(new ArrayList<>());
  /**
   * Launch tasks from all handlers go through this one queue, so launches are processed in order
   * rather than concurrently.
   */
  private static final QueueProcessor<Runnable> ourStartupProcessor = QueueProcessor.createRunnableQueueProcessor();

  private final GeneralCommandLine myTargetCommandLine;
  /**
   * Completed with the PID by the start callback, or with an exception when launch fails; getPID
   * and doDestroyOrDetach block on it.
   */
  private final ExecutionResult<Integer> mySessionPID = new ExecutionResult<>();
  private final ProcessOutputReaders myReaders;
  private final AnsiEscapeDecoder myAnsiEscapeDecoder = new AnsiEscapeDecoder();
  private final boolean myAllowConcurrentSessions;

  protected final String mySimulatorUDID;
  protected final List<SimulatorSessionListener> myListeners = new CopyOnWriteArrayList<>();
  /**
   * Native listener objects retained by addListenerInfo, handed to the session in startProcess,
   * then released and cleared.
   */
  private final List<ID> myListenerInfos = new CopyOnWriteArrayList<>();

  /**
   * Bundle directories recorded as installed during unit tests, so later launches of the same path
   * skip reinstalling.
   */
  protected static final Set<String> ourInstalledPaths = Collections.newSetFromMap(new ConcurrentHashMap<>());

  protected static volatile boolean ourDisableInstallationOptimization = false;

  /**
   * Keeps the JNA callbacks strongly reachable while native code may still call them; each
   * callback removes itself on its first invocation.
   */
  private static final List<Callback> ourCallbackHolder = Collections.synchronizedList(new ArrayList<>());
  private final AppExtensionsDebugInfo myAppExtensionsDebugInfo;
  protected final boolean myIsConfiguredForExtensionsDebugging;

  /**
   * Written by the end callback and read on the pooled thread that reports termination, hence
   * volatile.
   */
  private volatile int myExitCode;

  /**
   * Builds the session delegate. The start callback fails the PID and destroys on error, otherwise
   * publishes the PID; the end callback settles the exit code and destroys.
   */
  protected ID createDelegate(){
    return createDelegate((pid, error) -> {
      if (error.byteValue() != 0) {
        mySessionPID.setException(new ExecutionFinishedException(getException(error)));
        destroyProcess();
        return;
      }

      mySessionPID.set(pid);
      try {
        // Inserted at the front of the output queue so the started message precedes any buffered
        // app output.
        insertTextIntoQueueBeginning(CocoaCommonBundle.message("simulator.session.started.with.pid", pid) + "\n", ProcessOutputTypes.SYSTEM);
        for (SimulatorSessionListener listener : myListeners) {
          listener.didStart(pid);
        }

        // Only in unit tests with the optimization enabled: a directory bundle is recorded so the
        // next constructor sets shouldInstall to false for it.
        if (ApplicationManager.getApplication().isUnitTestMode() && !ourDisableInstallationOptimization) {
          String exePath = myTargetCommandLine.getExePath();
          if (!ourInstalledPaths.contains(exePath) && new File(exePath).isDirectory()) {
            ourInstalledPaths.add(exePath);
          }
        }
      }
      catch (Exception e) {
        OCSimulatorLog.LOG.warn("Failed to setup simulator session", e);
      }
    }, error -> {
      // Reset on every end; only the error case below changes it.
      myExitCode = 0;

      if (error.byteValue() != 0) {
        String domain = Foundation.toStringViaUTF8(Foundation.invoke(error, "domain"));
        int code = Foundation.invoke(error, "code").intValue();
        // Only this domain with code 1 prints the error to stderr and gives exit code 1; any other
        // error still ends with code 0.
        if ("DTiPhoneSimulatorErrorDomain".equals(domain) && code == 1) {
          sendText(Objects.requireNonNull(Foundation.getNSErrorText(error)), ProcessOutputTypes.STDERR);
          myExitCode = 1;
        }
      }

      destroyProcess();
    });
  }

  /**
   * Wraps the two handlers in JNA callbacks and creates the native delegate object from them.
   */
  private static ID createDelegate(@NotNull BiConsumer<Integer, ID> onStart, @NotNull Consumer<ID> onEnd) {
    Callback startCallback = new Callback() {
      public void callback(int pid, ID error) {
        // Removing itself lets the callback be collected once it has fired; the other callback
        // stays held until it fires too.
        ourCallbackHolder.remove(this);
        onStart.accept(pid, error);
      }
    };
    Callback endCallback = new Callback() {
      public void callback(ID error) {
        ourCallbackHolder.remove(this);
        onEnd.accept(error);
      }
    };

    ourCallbackHolder.add(startCallback);
    ourCallbackHolder.add(endCallback);

    return Foundation.invoke(
      Foundation.getObjcClass("JBSimulatorSessionDelegate"),
      "delegateWithDidStartCallback:didEndCallback:",
      startCallback, endCallback
    );
  }

  /**
   * Installs the target through the run parameters, prepares native launch arguments, and queues
   * the launch; the constructor returns before the session starts.
   */
  public SimulatorProcessHandler(@NotNull RunParameters parameters,
                                 @Nullable AppExtensionsDebugInfo extensionsDebugInfo,
                                 @NotNull String simulatorUDID,
                                 boolean isDebug,
                                 boolean allowConcurrentSessions,
                                 boolean requireExplicitQueueFlush) throws ExecutionException {
    super(requireExplicitQueueFlush);

    myTargetCommandLine = parameters.getInstaller().install();
    myAppExtensionsDebugInfo = extensionsDebugInfo;
    myIsConfiguredForExtensionsDebugging = myAppExtensionsDebugInfo != null;
    // Text read from the stdout and stderr files goes to sendText, reaching notifyTextAvailable
    // and the ANSI decoder.
    myReaders = new ProcessOutputReaders(myTargetCommandLine, true) {
      @Override
      protected void onTextAvailable(@NotNull String text, @NotNull Key type) {
        SimulatorProcessHandler.this.sendText(text, type);
      }
    };

    final GeneralCommandLine cl = myTargetCommandLine;
    myAllowConcurrentSessions = allowConcurrentSessions;
    mySimulatorUDID = simulatorUDID;

    ID stdOutPath = Foundation.nsString(myReaders.getOutFileAbsolutePath());
    ID stdErrPath = Foundation.nsString(myReaders.getErrFileAbsolutePath());
    String exePath = cl.getExePath();
    // Each command-line parameter becomes an NSString in a native array passed as launch
    // arguments.
    ID launchArgs = Foundation.fillArray(cl.getParametersList().getParameters().stream().map(Foundation::nsString).toArray());

    // Extension debugging never installs here, because startProcess installs explicitly. Otherwise
    // installation is skipped only in unit tests for a directory already recorded: e.g. a test
    // relaunching the same recorded .app directory gets false.
    final boolean shouldInstallApplication =
      !myIsConfiguredForExtensionsDebugging &&
      (!ApplicationManager.getApplication().isUnitTestMode() ||
      !new File(exePath).isDirectory() ||
      !ourInstalledPaths.contains(exePath));

    Set<Map.Entry<String, String>> entries = cl.getEnvironment().entrySet();
    // Keys and values are streamed separately from the same entry set into parallel arrays for the
    // native dictionary.
    ID launchEnv = Foundation.createDict(entries.stream().map(Map.Entry::getKey).toArray(String[]::new),
                                         entries.stream().map(Map.Entry::getValue).toArray());

    addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull final ProcessEvent event) {
        // The header line names the host application when debugging extensions, otherwise the
        // command line; it is put at the front of the queue and flushed.
        if (myIsConfiguredForExtensionsDebugging) {
          HostApplicationInfo hostApplicationInfo = myAppExtensionsDebugInfo.getHostApplicationInfo();
          insertTextIntoQueueBeginning(CocoaCommonBundle.message("simulator.launch.host.application.with.name.and.bundle.id",
                                                                    hostApplicationInfo.getDisplayedName(),
                                                                    hostApplicationInfo.getBundleId()) + "\n", ProcessOutputTypes.SYSTEM);
        } else {
          insertTextIntoQueueBeginning(myTargetCommandLine.getCommandLineString() + "\n", ProcessOutputTypes.SYSTEM);
        }
        flushOutputQueue();
      }
    });

    ourStartupProcessor.add(() -> {
      try {
        // When another launch was queued after this one, this launch is abandoned with
        // ExecutionFinishedException, so only the latest queued launch runs.
        if (ourStartupProcessor.hasPendingItemsToProcess()) {
          throw new ExecutionFinishedException();
        }

        // Converts the native reply into the session identifier string and an optional exception.
        ObjMapper2<Pair<String, ExecutionException>> mapper = XPCServiceConnectionKt.ObjMapper2((value, error) ->
            Pair.create(Foundation.toStringViaUTF8(value), getException(error))
        );

        startProcess(() -> {
          // The app waits for a debugger only when debugging without extensions; with extensions
          // the host bundle id is passed, otherwise nil.
          Pair<String, ExecutionException> values = JBDeviceFramework.getValue(mapper,
                                                                               0,
                                                                               "simulatorLaunch:shouldInstall:waitForDebugger:stdoutPath:stderrPath:bundleId:orPath:launchArgs:launchEnv:delegate:reply:",
                                                                               Foundation.nsString(mySimulatorUDID),
                                                                               shouldInstallApplication,
                                                                               !myIsConfiguredForExtensionsDebugging && isDebug,
                                                                               stdOutPath,
                                                                               stdErrPath,
                                                                               myIsConfiguredForExtensionsDebugging? Foundation.nsString(myAppExtensionsDebugInfo.getHostApplicationInfo().getBundleId()) : ID.NIL,
                                                                               Foundation.nsString(exePath),
                                                                               launchArgs,
                                                                               launchEnv,
                                                                               createDelegate());
          if (values.second != null) {
            throw values.second;
          }
          return values.first;
        });
      }
      catch (Throwable e) {
        // An abandoned launch is silent; other failures are logged and shown. Either way the PID
        // future fails, so waiters wake, and the handler is destroyed.
        if (!(e instanceof ExecutionFinishedException)) {
          OCSimulatorLog.LOG.info(e);
          sendText(e.getMessage() + "\n", ProcessOutputTypes.SYSTEM);
        }
        mySessionPID.setException(e);
        destroyProcess();
      }
    });
  }

  /**
   * Stops conflicting sessions, installs when needed, runs the launch and registers this handler;
   * throws when startup fails or this handler is stopped while waiting.
   */
  private void startProcess(ThrowableComputable<String, ExecutionException> start) throws ExecutionException {
    if (System.getProperty(EMULATE_STARTUP_ERROR_KEY) != null) {
      throw new ExecutionException("Emulated error");
    }

    if (!myAllowConcurrentSessions && isRunning(mySimulatorUDID)) {
      OCSimulatorLog.LOG.info("Waiting for previous simulator session");

      // Iterates a copy because destroyed handlers remove themselves from the shared list.
      final List<SimulatorProcessHandler> handlerList = new ArrayList<>(ourRunningProcessHandlers);
      for (SimulatorProcessHandler runningHandler : handlerList) {
        if (!runningHandler.mySimulatorUDID.equals(mySimulatorUDID)) continue;

        runningHandler.destroyProcess();

        long started = System.currentTimeMillis();
        // Polls every 300 ms. Setting started to 0 prints the message only once: e.g. still
        // waiting at 1200 ms prints it, later polls don't.
        while (!runningHandler.waitFor(300)) {
          if (started > 0 && System.currentTimeMillis() - started > PRINT_WAITING_MESSAGE_DELAY) {
            sendText(CocoaCommonBundle.message("simulator.stoppingPreviousSession") + "\n", ProcessOutputTypes.SYSTEM);
            started = 0;
          }

          // Gives up when this handler itself is being stopped while waiting.
          if (isProcessTerminating() || isProcessTerminated()) {
            throw new ExecutionFinishedException();
          }
        }
      }
    }

    // Extension debugging launches the host app, so the target is installed separately beforehand.
    if (myIsConfiguredForExtensionsDebugging) {
      installApplication(mySimulatorUDID, myTargetCommandLine.getExePath());
    }

    // Holding the list's lock across launch and registration keeps isRunning and other launches
    // from seeing a half-registered session.
    synchronized (ourRunningProcessHandlers) {
      String res = start.compute();
      // Passes the retained listener objects to the new session, then releases each once and
      // clears the list.
      JBDeviceFramework.invoke("simulatorSession:addListeners:coordinatorDelegate:", Foundation.nsString(res), Foundation.fillArray(myListenerInfos.toArray()), getCoordinatorDelegateObjcObject());
      myListenerInfos.forEach(info -> Foundation.invoke(info, "release"));
      myListenerInfos.clear();

      if (!myAllowConcurrentSessions) {
        OCSimulatorLog.LOG.assertTrue(!isRunning(mySimulatorUDID), "Previous Simulator session should have been stopped.");
      }

      ourRunningProcessHandlers.add(this);
    }
  }

  @NotNull
  protected ID getCoordinatorDelegateObjcObject() {
    return ID.NIL;
  }

  /**
   * Installs the bundle at the path on the simulator and rethrows any reported error; the
   * autorelease pool is drained even on failure.
   */
  private static void installApplication(@NotNull String simulatorUDID, @NotNull String executablePath) throws ExecutionException {
    Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
    try{
      ObjMapper1<ExecutionException> mapper = XPCServiceConnectionKt.ObjMapper1(value -> getException(value));
      ExecutionException error = JBDeviceFramework.getValue(mapper, 30, "installApplicationAtPath:simulator:reply:", Foundation.nsString(executablePath), Foundation.nsString(simulatorUDID));
      if (error != null) {
        throw error;
      }
    }
    finally {
      pool.drain();
    }
  }

  /**
   * Final so that all output passes through the ANSI escape decoder.
   */
  @Override
  public final void notifyTextAvailable(@NotNull String text, @NotNull final Key outputType) {
    myAnsiEscapeDecoder.escapeText(text, outputType, this);
  }

  /**
   * Receives decoded chunks from the ANSI decoder and passes them to the base handler, bypassing
   * the decoder so text is not decoded twice.
   */
  public void coloredTextAvailable(@NotNull String text, @NotNull final Key attributes) {
    super.notifyTextAvailable(text, attributes);
  }

  public void addListener(@NotNull SimulatorSessionListener listener) {
    myListeners.add(listener);
  }

  /**
   * Retained so the object stays alive until startProcess hands it to the session and releases it.
   */
  public void addListenerInfo(@NotNull ID listenerInfo) {
    Foundation.invoke(listenerInfo, "retain");
    myListenerInfos.add(listenerInfo);
  }

  /**
   * True when a registered handler uses the given UDID; reads under the same lock startProcess
   * registers under.
   */
  public static boolean isRunning(@NotNull String simulatorUDID) {
    synchronized (ourRunningProcessHandlers) {
      return ContainerUtil.exists(ourRunningProcessHandlers, o -> o.mySimulatorUDID.equals(simulatorUDID));
    }
  }

  /**
   * Hook run on the pooled thread after waiting for the PID, before listeners are told the session
   * ended.
   */
  protected void beforeDestroyOrDetach() {
  }

  /**
   * Hook run after the output readers are closed, still before unregistering and notification.
   */
  protected void afterDestroyOrDetach() {
  }

  @Override
  public OutputStream getProcessInput() {
    // The simulated app gets no input stream.
    return null;
  }

  @NotNull
  public GeneralCommandLine getTargetCommandLine() {
    return myTargetCommandLine;
  }

  @Override
  public int getPID() throws ExecutionException {
    // Blocks until the start callback publishes the PID, or throws the stored launch failure.
    return mySessionPID.get();
  }

  @Override
  public int getPID(long timeoutMs) throws ExecutionException, TimeoutException {
    return mySessionPID.get(timeoutMs, TimeUnit.MILLISECONDS);
  }

  @Override
  protected void destroyProcessImpl() {
    doDestroyOrDetach(false);
  }

  @Override
  protected void detachProcessImpl() {
    doDestroyOrDetach(true);
  }

  @Override
  public boolean detachIsDefault() {
    // Detaching is the default only when debugging an extension inside a host app that was already
    // running.
    return myIsConfiguredForExtensionsDebugging &&
           myAppExtensionsDebugInfo != null &&
           myAppExtensionsDebugInfo.getHostApplicationInfo().isExistingProcess();
  }

  /**
   * Runs off the calling thread because it may block for up to a minute waiting for the PID.
   * Listeners and the kill are skipped when no PID was obtained; the finally block always
   * unregisters and notifies.
   */
  private void doDestroyOrDetach(final boolean detach) {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        OCSimulatorLog.LOG.info("Stopping simulator session...");

        Integer pid = null;
        try {
          pid = mySessionPID.get(1, TimeUnit.MINUTES);
        } catch (ExecutionException | TimeoutException e) {
          OCSimulatorLog.LOG.warn("Cannot acquire launched process session", e);
        }

        beforeDestroyOrDetach();

        if (pid != null) {
          for (SimulatorSessionListener listener : myListeners) {
            listener.didEnd();
          }

          if (!detach) {
            killUserProcess(PRINT_WAITING_MESSAGE_DELAY * 10);
          }
        }

        myReaders.close();
        afterDestroyOrDetach();
      }
      finally {
        ourRunningProcessHandlers.remove(this);

        if (detach) {
          OCSimulatorLog.LOG.info("Simulator session detached ");
          notifyProcessDetached();
        } else {
          OCSimulatorLog.LOG.info("Simulator session finished with " + myExitCode);

          // Termination is reported later on the application thread with the exit code set by the
          // end callback.
          ApplicationManager.getApplication().invokeLater(() -> notifyProcessTerminated(myExitCode));
        }
      }
    });
  }

  /**
   * Called with 10000 ms: 1000 ms is split off for a first wait, leaving 9000. If the PID arrives
   * within 1000 ms it is killed at once; otherwise a stopping message is shown and up to 9000 ms
   * more are allowed. A failed launch or second timeout is ignored.
   */
  private void killUserProcess(long waitingTime) {
    try {
      if (waitingTime > PRINT_WAITING_MESSAGE_DELAY) {
        waitingTime -= PRINT_WAITING_MESSAGE_DELAY;

        try {
          UnixProcessManager.sendSignal(getPID(PRINT_WAITING_MESSAGE_DELAY), UnixProcessManager.SIGKILL);
          return;
        }
        catch (TimeoutException e) {
          sendText(CocoaCommonBundle.message("simulator.stoppingSession") + "\n", ProcessOutputTypes.SYSTEM);
        }
      }
      UnixProcessManager.sendSignal(getPID(waitingTime), UnixProcessManager.SIGKILL);
    }
    catch (ExecutionException ignored) {
    }
    catch (TimeoutException ignore) {
      // nop
    }
  }

  @Nullable
  protected static ExecutionException getException(@NotNull ID error) {
    // Nil means no error; otherwise the NSError's text is wrapped in an ExecutionException.
    return ID.NIL.equals(error) ? null : new ExecutionException(Foundation.getNSErrorText(error));
  }

  /**
   * Shuts down every simulator via simctl, then asks the Simulator app to quit and pauses two
   * seconds.
   */
  public static void quitSimulator() throws ExecutionException {
    shutdownAllSimulators();
    try {
      OCSimulatorLog.LOG.warn("Quitting simulator app");
      AppleScript.tell(SIMULATOR_APP, "quit", false);
      try {
        Thread.sleep(2000);
      }
      catch (InterruptedException e) {
        // ignore
      }
    }
    catch (IdeScriptException e) {
      // If the app is not running, quiting it will produce an error
      for (Throwable _e = e; _e != null; _e = _e.getCause()) {
        // The whole cause chain is searched, since the message may be nested; the dot in the
        // pattern matches any apostrophe character.
        String m = _e.getMessage();
        if (m != null && m.matches(".*Application isn.t running.*")) {
          return;
        }
      }
      // Any other script failure is reported as an inability to stop the simulator.
      throw new ExecutionException(CocoaCommonBundle.message("simulator.cannot.stop"), e);
    }
  }
  
  public static void shutdownAllSimulators() {
    OCSimulatorLog.LOG.warn("Shutting down simulators");
    // Output of the simctl call is not used.
    ExecUtil.execAndReadLine(new GeneralCommandLine("/usr/bin/xcrun", "simctl", "shutdown", "all"));
  }

  @TestOnly
  public static void unmarkAsInstalled(@NotNull String path) {
    // Lets a test force the next launch of this path to install again.
    ourInstalledPaths.remove(path);
  }

  @TestOnly
  public static void disableInstallationOptimization(boolean value){
    // When true, unit-test launches stop recording installed paths, so recorded paths are never
    // added.
    ourDisableInstallationOptimization = value;
  }
}
