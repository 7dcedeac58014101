/*
 * Runs an LLDB frontend process and drives it as a debugger backend over a protobuf channel. The
 * constructor builds a ProtobufServer that hands every decoded message to consume, then starts the
 * frontend. The frontend's Initialized broadcast triggers haveConnection, which applies LLDB
 * settings and formatters and then completes myConnectedClient. getProtobufClient waits on that
 * future, so every later request blocks until setup has finished. Requests come from
 * ProtobufMessageFactory and are sent synchronously; ResponseMessageConsumer subclasses check the
 * CommonResponse inside each reply. Broadcasts are routed by handleMessage to the inherited
 * handle* callbacks. Callers pick a load* method, which creates the LLDB target and returns an
 * Inferior whose startImpl performs the actual launch, attach or connect. Line numbers are 0-based
 * on this side and 1-based in LLDB, so they are shifted by one each way.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionFinishedException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.execution.CidrDebuggerBundle;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.GLogOutputReaders;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.ProcessOutputReaders;
import com.jetbrains.cidr.execution.WinPipe;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerEvaluationTimedOutException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerFatalException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerSourceFileHash;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpointLocation;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLInstruction;
import com.jetbrains.cidr.execution.debugger.backend.LLMemoryHunk;
import com.jetbrains.cidr.execution.debugger.backend.LLModule;
import com.jetbrains.cidr.execution.debugger.backend.LLSection;
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolOffset;
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolicBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.Broadcasts;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.Model;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.Protocol;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.ProtocolResponses;
import com.jetbrains.cidr.execution.debugger.backend.lldb.lang.LLDBLanguage;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.execution.debugger.memory.AddressRange;
import com.jetbrains.cidr.execution.debugger.memory.AddressUtil;
import com.jetbrains.cidr.execution.ipcUtils.ProtobufServer;
import com.jetbrains.cidr.execution.ipcUtils.ProtobufTimedOutException;
import com.jetbrains.cidr.execution.ipcUtils.ProtobufUtils;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.system.LocalHost;
import com.jetbrains.cidr.util.events.CidrEventSpan;
import com.pty4j.unix.Pty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Implements Consumer<Message> so that the ProtobufServer built in startDriver can deliver every
 * response and broadcast to consume, which passes them on to handleMessage.
 */
public class LLDBDriver extends DebuggerDriver implements Consumer<Message> {
  public static final Logger LOG = CidrDebuggerLog.LOG;

  /**
   * Read from the frontend command line's user data in haveConnection; only the exact value
   * Boolean.TRUE causes the STL formatter script to be imported.
   */
  public static final Key<Boolean> ENABLE_STL_RENDERERS = Key.create("LLDBDriver.synthethicsEnabled");
  /**
   * Backend id of a value, stored by createLLValue and read by valId for every per-value request
   * (children, description, address, data, watchpoints, slices).
   */
  private static final Key<Integer> LLVALUE_ID = Key.create("LLDBDriver.LLVALUE_ID");
  /**
   * Present until the value's data is first requested; getLLValueData runs it once and then swaps
   * it for LLVALUE_DATA.
   */
  private static final Key<LLValueDataLoader> LLVALUE_DATA_LOADER = Key.create("LLDBDriver.LLVALUE_DATA_LOADER");
  /**
   * Holds the loaded data after the first successful load, or the synthetic empty data that
   * evaluate attaches to a void result.
   */
  private static final Key<LLValueData> LLVALUE_DATA = Key.create("LLDBDriver.LLVALUE_DATA");
  /**
   * Set by getChildrenCount after its first successful request, and preset to 0 for the synthetic
   * void result, so later calls skip the round trip.
   */
  private static final Key<Integer> CHILDREN_COUNT_CACHE = Key.create("LLDBDriver.CHILDREN_COUNT_CACHE");
  /**
   * Sentinel stored as the error text when an evaluation reply is valid but carries no result;
   * evaluate turns it into a void value instead of throwing.
   */
  public static final String NO_RESULT = "<no result>";

  /**
   * Compared by exact equality with the backend's launch error text, and only for remote targets,
   * to replace it with a locked-device message.
   */
  private static final String LOCKED_DEVICE_RESPONSE = "process launch failed: Locked";
  /**
   * Prefix of a process-exit description that handleMessage parses on macOS to recover a signal
   * number from a zero exit code.
   */
  private static final String TERMINATED_DUE_TO_SIGNAL = "Terminated due to signal ";

  /**
   * When set, haveConnection imports this script into LLDB with "command script import" after the
   * connection is established.
   */
  @Nullable
  private String myAutorunScriptName = null;
  /**
   * When non-null, stepInto sends a scripted step with this class instead of the native step-into
   * request; the other two step fields work the same way for step over and step out.
   */
  @Nullable
  private String myStepIntoClassName = null;
  @Nullable
  private String myStepOverClassName = null;
  @Nullable
  private String myStepOutClassName = null;

  /**
   * Assigned in startDriver and used later for the frontend's charset (ProcessInputDispatcher),
   * its executable name in debug logs, and its user data in haveConnection.
   */
  private GeneralCommandLine myLLDBCommandLine;
  private BaseProcessHandler myLLDBFrontendHandler;
  /**
   * Completed normally only at the end of haveConnection. It completes exceptionally on an I/O
   * error before connection, on any setup failure, or when the frontend process terminates, so
   * waiting callers are released in each case.
   */
  private final CompletableFuture<ProtobufServer<ProtocolResponses.CompositeResponse>> myConnectedClient = new CompletableFuture<>();
  /**
   * Ids of breakpoints set by runTo. They are removed on the next stop, and the set's own monitor
   * guards both adding and clearing.
   */
  private final Set<Integer> myTemporaryBreakpoints = new HashSet<>();

  /**
   * Stable stream handed out by getProcessInput. Each write is forwarded to whatever
   * myProcessInput holds at that moment and is dropped while it is null, which is the case before
   * launch and after the frontend exits.
   */
  private final OutputStream myProcessInputProxy = new OutputStream() {
    @Override
    public void write(int b) throws IOException {
      // The volatile field is read once into a local so a concurrent reset to null between the
      // check and the write cannot cause a NullPointerException.
      final OutputStream input = myProcessInput;
      if (input != null) input.write(b);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
      final OutputStream input = myProcessInput;
      if (input != null) input.write(bytes, offset, length);
    }

    @Override
    public void close() throws IOException {
      final OutputStream input = myProcessInput;
      if (input != null) input.close();
    }

    @Override
    public void flush() throws IOException {
      final OutputStream input = myProcessInput;
      if (input != null) input.flush();
    }
  };
  /**
   * Set during launch to a pty, a Windows named pipe or a ProcessInputDispatcher, depending on the
   * target kind; the termination listener closes it and sets it back to null.
   */
  @Nullable
  private volatile OutputStream myProcessInput;
  /**
   * Pid stored just before an attach request; the next ProcessRunning broadcast reads it, clears
   * it and reports handleAttached once.
   */
  private volatile Integer myAsyncAttachingTo;
  /**
   * Supplies the frontend command line, the host machine, the static-variables option and the
   * conversions between local and project-model paths.
   */
  private final LLDBDriverConfiguration myStarter;
  /**
   * Mirrors the filtering policy last sent to the backend; haveConnection initialises it from
   * settings, and setValuesFilteringEnabled skips the request when nothing changes.
   */
  private boolean myValuesFilteringEnabled;
  private ProtobufServer<ProtocolResponses.CompositeResponse> myProtobufServer;
  private final GLogOutputReaders myGLogOutputReaders;
  /**
   * Holds the first I/O failure reported after the connection was established; checkErrors
   * rethrows it on the next request and clears it.
   */
  private final AtomicReference<DebuggerFatalException> myAsyncFatalException = new AtomicReference<>();
  @Nullable
  private ToolVersion myLLDBVersion;

  /**
   * Thread id of the most recent stop, written by handleMessage on the message thread and read by
   * the step requests, hence volatile.
   */
  private volatile long myStoppedThreadID;
  /**
   * Module-to-sections cache filled on the first doGetSectionsMap call and never reset by this
   * class.
   */
  @Nullable
  private Map<String, List<LLSection>> mySectionsMap;

  /**
   * Surfaces any stored asynchronous failure first, then blocks until haveConnection has finished,
   * so no request can reach the backend before setup is done.
   */
  protected ProtobufServer<ProtocolResponses.CompositeResponse> getProtobufClient() throws ExecutionException {
    checkErrors();
    return ExecutionResult.get(myConnectedClient);
  }

  /**
   * compareAndSet against null keeps only the first failure; later ones are dropped until
   * checkErrors has consumed it.
   */
  private void storeAsyncFatalException(DebuggerFatalException e) {
    myAsyncFatalException.compareAndSet(null, e);
  }

  @Override
  public void checkErrors() throws ExecutionException {
    // The slot is cleared only if it still holds the same exception, so a failure stored
    // concurrently stays for the next check; a new wrapper is thrown each time.
    final DebuggerFatalException exception = myAsyncFatalException.get();
    if (exception != null) {
      myAsyncFatalException.compareAndSet(exception, null);
      throw new DebuggerFatalException(exception);
    }
  }

  /**
   * Convenience overload: invalid replies raise LLDBDriverException with a generic message, and
   * the timeout argument is 0L.
   */
  @NotNull
  public <R extends Message> R sendMessageAndWaitForReply(@NotNull Message message, @NotNull Class<R> responseClass)
    throws ExecutionException {
    final ResponseMessageConsumer<? super R, LLDBDriverException> errorHandler =
      new ThrowIfNotValid<R>(LLDBBundle.message("error.invalid.response"));
    return sendMessageAndWaitForReply(message, responseClass, errorHandler, 0L);
  }

  @NotNull
  public <R extends Message, E extends Exception> R sendMessageAndWaitForReply(@NotNull Message message,
                                                                              @NotNull Class<R> responseClass,
                                                                              @NotNull ResponseMessageConsumer<? super R, E> errorHandler)
    throws ExecutionException, E {
    return sendMessageAndWaitForReply(message, responseClass, errorHandler, 0L);
  }

  /**
   * Core request path. Each reply goes through errorHandler and is kept only when valid. After the
   * wait, throwIfNeeded raises the handler's exception type for an invalid reply, and a valid
   * handler with no stored reply yields an ExecutionException naming the message.
   */
  @NotNull
  public <R extends Message, E extends Exception> R sendMessageAndWaitForReply(@NotNull Message message,
                                                                              @NotNull Class<R> responseClass,
                                                                              @NotNull ResponseMessageConsumer<? super R, E> errorHandler,
                                                                              long msTimeout) throws ExecutionException, E {
    final Ref<R> responseRef = Ref.create();
    final Consumer<R> responseHandler = responseMessage -> {
      errorHandler.consume(responseMessage);
      if (errorHandler.isValid()) {
        responseRef.set(responseMessage);
      }
    };
    getProtobufClient().sendMessageAndWaitForReply(message, responseClass, responseHandler, msTimeout);
    // A handler that never received a reply is still invalid, so it throws here with its default
    // message before the null check below is reached.
    errorHandler.throwIfNeeded();
    final R response = responseRef.get();
    if (response == null) {
      throw new ExecutionException(LLDBBundle.message("error.null.response.to.message", message));
    }
    return response;
  }

  public void setAutorunScriptName(@Nullable String autorunScriptName) {
    myAutorunScriptName = autorunScriptName;
  }

  public void setStepIntoClassName(@Nullable String stepIntoClassName) {
    myStepIntoClassName = stepIntoClassName;
  }

  public void setStepOverClassName(@Nullable String stepOverClassName) {
    myStepOverClassName = stepOverClassName;
  }

  public void setStepOutClassName(@Nullable String stepOutClassName) {
    myStepOutClassName = stepOutClassName;
  }

  /**
   * The GLog readers must exist before startDriver, which reads their log directory into the
   * frontend's environment and may initialise them. The frontend is started inside the
   * constructor, so a constructed driver always has a running process handler.
   */
  public LLDBDriver(@NotNull Handler handler, @NotNull LLDBDriverConfiguration starter, @NotNull ArchitectureType architectureType)
    throws ExecutionException {
    super(handler);
    myStarter = starter;
    // Frontend log lines are only traced, and only when trace logging is enabled.
    myGLogOutputReaders = new GLogOutputReaders(getLogDir(), "LLDBFrontend") {
      @Override
      protected void onTextAvailable(@NotNull String text, @NotNull LogType type) {
        if (LOG.isTraceEnabled()) {
          LOG.trace(text.trim());
        }
      }
    };
    startDriver(architectureType);
  }

  @NotNull
  private static File getLogDir() {
    return new File(ApplicationManager.getApplication().isUnitTestMode() ? PathManager.getSystemPath() + "/testlog" :
                      PathManager.getLogPath());
  }

  @Override
  public boolean supportsWatchpointLifetime() {
    return false;
  }

  @Override
  public boolean supportsDisasm() {
    return true;
  }

  @Override
  public boolean supportsJumpToLine() {
    return true;
  }

  @NotNull
  @Override
  public Language getConsoleLanguage() {
    return LLDBLanguage.INSTANCE;
  }

  @NotNull
  @Override
  public BaseProcessHandler getProcessHandler() {
    return myLLDBFrontendHandler;
  }

  /**
   * Always false: this driver never reports itself as waiting at an interactive prompt.
   */
  @Override
  public boolean isInPromptMode() {
    return false;
  }

  /**
   * The local ProtobufServer's port; valid once startDriver has created the server, which happens
   * before the frontend command line is built.
   */
  public int getPort() {
    return myProtobufServer.getPort();
  }

  @NotNull
  @Override
  public HostMachine getHostMachine() {
    return myStarter.getHostMachine();
  }

  /**
   * Order matters. The server is created first so the command line built by
   * createDriverCommandLine can be given this driver, the environment is then adjusted, and
   * finally the frontend is started with a listener that tears everything down when it exits.
   */
  private void startDriver(@NotNull ArchitectureType architectureType) throws ExecutionException {
    try {
      // Incoming bytes are parsed as CompositeResponse, and decompose marks the two composite
      // wrapper types, responses and broadcasts.
      myProtobufServer = new ProtobufServer<ProtocolResponses.CompositeResponse>(this, new ProtobufServer.ProtobufParser<ProtocolResponses.CompositeResponse>() {
        @Override
        public ProtocolResponses.CompositeResponse parse(byte[] buffer) throws IOException {
          return ProtocolResponses.CompositeResponse.parseFrom(buffer);
        }

        @Override
          public boolean decompose(Message response) {
            return response instanceof ProtocolResponses.CompositeResponse || response instanceof Broadcasts.CompositeBroadcast;
          }
        }) {
          // Used only to unwrap an outgoing request so the tracing span can be named after the
          // inner request's class.
          private boolean decomposeRequest(@NotNull Message request) {
            return request instanceof Protocol.CompositeRequest;
          }

          @Override
          public <ResponseType extends Message> void sendMessageAndWaitForReply(
            @NotNull Message message,
            @NotNull Class<ResponseType> responseClass,
            @NotNull Consumer<? super ResponseType> responseHandler,
            long msTimeout)
            throws ProtobufTimedOutException, ExecutionFinishedException {
            // Each synchronous send is wrapped in a "debug" event span whose name and details are
            // computed lazily from the message.
            try (CidrEventSpan ignored = new CidrEventSpan("debug",
                                                           () -> "sendMessageAndWaitForReply (" + ProtobufUtils.unpackComposite(message, this::decomposeRequest).getClass().getSimpleName() + ")",
                                                           message::toString)) {
              super.sendMessageAndWaitForReply(message, responseClass, responseHandler, msTimeout);
            }
          }

          // Before the connection completes, an I/O error fails myConnectedClient so every waiting
          // caller gets it. Once the connection has completed, completeExceptionally returns false
          // and the error is stored for checkErrors instead.
          @Override
          protected void handleIOException(IOException e) {
            CidrDebuggerLog.LOG.warn(e);
            if (!myConnectedClient.completeExceptionally(e)) {
              storeAsyncFatalException(new DebuggerFatalException(e));
            }
          }
        };
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }

    // Built after the server exists and before the environment is changed below, because the
    // environment map belongs to this command line.
    myLLDBCommandLine = myStarter.createDriverCommandLine(this, architectureType);

    final Map<String, String> environment = myLLDBCommandLine.getEnvironment();
    // GLog writes into the readers' directory. With trace enabled, every level is logged
    // unbuffered at verbosity 1 and the readers are started; otherwise only error level 2 and
    // above is kept.
    environment.put("GLOG_log_dir", myGLogOutputReaders.getLogDir().getPath());
    if (LOG.isTraceEnabled()) {
      environment.put("GLOG_minloglevel", "0");
      environment.put("GLOG_logbufsecs", "0");
      environment.put("GLOG_v", "1");
      myGLogOutputReaders.init();
    }
    else {
      environment.put("GLOG_minloglevel", "2");
    }


    // The listener is attached right after the handler is created.
    myLLDBFrontendHandler = createDebugProcessHandler(myLLDBCommandLine, myStarter);
    myLLDBFrontendHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        myConnectedClient.completeExceptionally(new ExecutionFinishedException());
        final OutputStream processInput = myProcessInput;
        if (processInput != null) {
          try {
            processInput.close();
          }
          catch (IOException e) {
            CidrDebuggerLog.LOG.warn(e);
          }
        }
        myProcessInput = null;
        myGLogOutputReaders.close();
        if (myProtobufServer != null) {
          myProtobufServer.tearDown();
        }
        handleExited(event.getExitCode());
      }

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        final String text = event.getText();
        if (text == null) {
          return;
        }
        if (CidrDebuggerLog.LOG.isDebugEnabled()) {
          CidrDebuggerLog.LOG.debug(PathUtil.getFileName(myLLDBCommandLine.getExePath()) + ": " + text);
        }
        if (ProcessOutputType.isStderr(outputType) || ProcessOutputType.isStdout(outputType)) {
          handleDebuggerOutput(text, outputType);
        }
      }
    });
  }

  /**
   * Returns early when the value is unchanged. Otherwise the field is updated before the request,
   * and an invalid reply raises LLDBDriverException.
   */
  @Override
  public void setValuesFilteringEnabled(boolean enabled) throws ExecutionException {
    if (myValuesFilteringEnabled == enabled) {
      return;
    }
    myValuesFilteringEnabled = enabled;
    sendMessageAndWaitForReply(ProtobufMessageFactory.setValuesFilteringEnabled(enabled),
                               ProtocolResponses.ValuesFilteringPolicy_Res.class,
                               new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.set.values.filtering.policy")));
  }

  /**
   * Maps null to "" and the UNKNOWN architecture id to "" as well, for example null gives "" and
   * "x86_64" passes through unchanged; an empty architecture leaves the choice to LLDB.
   */
  @NotNull
  private static String getLLDBArchitectureType(@Nullable String architectureType) {
    String lldbArchitecture = StringUtil.notNullize(architectureType);
    if (lldbArchitecture.equals(ArchitectureType.UNKNOWN.getId())) {
      lldbArchitecture = "";  // by default LLDB chooses architecture
    }
    return lldbArchitecture;
  }

  /**
   * Installs the target and creates the LLDB target right away, but the process is only launched
   * when the returned Inferior's startImpl runs.
   */
  @Override
  @NotNull
  public Inferior loadForLaunch(@NotNull Installer installer,
                                @Nullable String architecture) throws ExecutionException {
    GeneralCommandLine targetCommandLine = installer.install();

    final String lldbArchitectureId = getLLDBArchitectureType(architecture);
    // Identity comparison with Boolean.TRUE, so a missing user-data entry counts as false.
    final Boolean useExternalConsole = targetCommandLine.getUserData(USE_EXTERNAL_CONSOLE_KEY) == Boolean.TRUE;

    sendCreateTargetRequest(ProtobufMessageFactory.createTarget(installer.getExecutableFile().getPath(), lldbArchitectureId));
    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        // The request is built lazily inside doLaunch, after the command line has been printed, so
        // pipes and readers are only created when the launch actually happens.
        return doLaunch(targetCommandLine,
                        () -> {
                          String stdoutPath = null;
                          String stderrPath = null;
                          // Output files are only used when redirection is on and no external
                          // console is requested; the readers are initialised with a flag that is
                          // false on Windows.
                          if (myToRedirect && !useExternalConsole) {
                            final ProcessOutputReaders readers = initReaders(LocalHost.INSTANCE, targetCommandLine, !SystemInfo.isWindows);
                            stdoutPath = readers.getOutFileAbsolutePath();
                            stderrPath = readers.getErrFileAbsolutePath();
                          }

                          // Stdin source, in order of precedence: a readable input file, then a
                          // Windows named pipe or a pty when no external console is used. With an
                          // external console and no input file, stdinPath stays null.
                          final File inputFile = targetCommandLine.getInputFile();
                          String stdinPath = null;
                          try {
                            if (inputFile != null) {
                              // A missing, non-regular or unreadable input file becomes a
                              // FileNotFoundException, which the catch below reports as a
                              // pipe-creation failure.
                              if (!inputFile.isFile() || !inputFile.canRead()) {
                                throw new FileNotFoundException(CidrDebuggerBundle.message("debug.driver.cannotReadInputFile", inputFile.getPath()));
                              }
                              stdinPath = inputFile.getPath();
                            }
                            else if (!useExternalConsole) {
                              // The write end becomes myProcessInput, so text written through
                              // getProcessInput reaches the target, while its name is passed to
                              // LLDB as the stdin path.
                              if (SystemInfo.isWindows) {
                                final NamedPipe pipe = WinPipe.createOutboundPipe("stdin");
                                myProcessInput = pipe.getOutputStream();
                                stdinPath = pipe.getName();
                              }
                              else {
                                final Pty pty = new Pty(true);
                                myProcessInput = pty.getOutputStream();
                                stdinPath = pty.getSlaveName();
                              }
                            }
                          }
                          catch (IOException e) {
                            // Any I/O failure while preparing stdin is logged and turned into
                            // LLDBDriverException, aborting the launch before the request is sent.
                            CidrDebuggerLog.LOG.error(e);
                            throw new LLDBDriverException(CidrDebuggerBundle.message("debug.driver.cannotCreatePipe", e.getMessage()));
                          }
                          // With an external console, the target's output never reaches the IDE,
                          // so a system message is printed to say so.
                          if (useExternalConsole) {
                            handleTargetOutput(LLDBBundle.message("output.redirection.disabled.process.is.running.in.an.external.console") +
                                               "\n", ProcessOutputTypes.SYSTEM);
                          }
                          return ProtobufMessageFactory.launch(targetCommandLine, useExternalConsole, stdinPath, stdoutPath, stderrPath);
                        },
                        false);
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        LLDBDriver.this.detach();
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return abort();
      }
    };
  }

  /**
   * Creates an empty target, since the executable is taken from the attached process. startImpl
   * stores the pid before sending the request so the ProcessRunning broadcast can report
   * handleAttached, and it returns the same pid.
   */
  @Override
  @NotNull
  public Inferior loadForAttach(int pid) throws ExecutionException {
    sendCreateTargetRequest(ProtobufMessageFactory.createTarget("", ""));
    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        myAsyncAttachingTo = pid;
        ThrowIfNotValid<ProtocolResponses.Attach_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.attach"));
        sendMessageAndWaitForReply(ProtobufMessageFactory.attach(pid), ProtocolResponses.Attach_Res.class, responseHandler);
        return pid;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        LLDBDriver.this.detach();
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return abort();
      }
    };
  }

  /**
   * Creates a remote target from the bundle or executable, with an empty platform and the sysroot
   * path if one is given. It applies the exec search paths and module search-path mappings before
   * attaching, then attaches in startImpl through the debugserver socket stored on the installed
   * command line.
   */
  @NotNull
  public Inferior loadForRemoteAttach(@NotNull String bundleOrExecutablePath,
                                      @Nullable String architectureId,
                                      @NotNull GeneralCommandLine installedCommandLine,
                                      int pid,
                                      @Nullable File sysroot,
                                      @NotNull List<PathMapping> pathMappings,
                                      @Nullable String execSearchPaths) throws ExecutionException {
    sendCreateTargetRequest(ProtobufMessageFactory.createRemoteTarget(bundleOrExecutablePath,
                                                                      StringUtil.notNullize(architectureId),
                                                                      "",
                                                                      sysroot != null ? sysroot.getAbsolutePath() : "",
                                                                      ""));
    if (execSearchPaths != null) {
      lldbSet("target.exec-search-paths", execSearchPaths);
    }
    addPathMapping(pathMappings);
    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        myAsyncAttachingTo = pid;
        // The socket comes from the installed command line's user data; its absence is reported
        // through assertTrue before the request is sent.
        final String debugserverSocket = installedCommandLine.getUserData(DEBUGSERVER_SOCKET);
        CidrDebuggerLog.LOG.assertTrue(debugserverSocket != null);
        ThrowIfNotValid<ProtocolResponses.Attach_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.attach"));
        sendMessageAndWaitForReply(ProtobufMessageFactory.remoteAttach(pid, debugserverSocket), ProtocolResponses.Attach_Res.class, responseHandler);
        return pid;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        LLDBDriver.this.detach();
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return abort();
      }
    };
  }

  /**
   * Attach by name cannot know the pid in advance, so myAsyncAttachingTo is not set,
   * handleAttached is not called from the running broadcast, and startImpl returns 0.
   */
  @Override
  @NotNull
  public Inferior loadForAttach(@NotNull String name, boolean wait) throws ExecutionException {
    sendCreateTargetRequest(ProtobufMessageFactory.createTarget("", ""));
    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        // The wait flag is passed to the backend unchanged together with the process name.
        ThrowIfNotValid<ProtocolResponses.AttachByName_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.attach"));
        sendMessageAndWaitForReply(ProtobufMessageFactory.attachByName(name, wait), ProtocolResponses.AttachByName_Res.class, responseHandler);
        return 0;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        LLDBDriver.this.detach();
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return abort();
      }
    };
  }

  /**
   * Maps the host OS to an LLDB platform name, for example Linux gives "remote-linux"; any other
   * OS raises ExecutionException.
   */
  private static String getLocalPlatform() throws ExecutionException {
    if (SystemInfo.isWindows) {
      return "remote-windows";
    }
    if (SystemInfo.isMac) {
      return "remote-macosx";
    }
    if (SystemInfo.isLinux) {
      return "remote-linux";
    }
    if (SystemInfo.isFreeBSD) {
      return "remote-freebsd";
    }
    throw new ExecutionException(LLDBBundle.message("error.unsupported.os"));
  }

  /**
   * A target is created only when a symbol file is given, and the platform is chosen only when a
   * sysroot is also given. The core is loaded immediately, while the path mappings are deferred to
   * startImpl and go into target.source-map.
   */
  @Override
  @NotNull
  public Inferior loadCoreDump(@NotNull File coreFile,
                               @Nullable File symbolFile,
                               @Nullable File sysroot,
                               @NotNull List<PathMapping> pathMappings) throws ExecutionException {
    if (symbolFile != null) {
      final String sysrootPath = sysroot != null ? sysroot.getAbsolutePath() : "";
      final String platform = sysroot != null ? getLocalPlatform() : "";
      sendCreateTargetRequest(ProtobufMessageFactory.createRemoteTarget(symbolFile.getPath(),
                                                                        "",
                                                                        platform,
                                                                        sysrootPath,
                                                                        ""));
    }
    // The one-argument overload is used, so an invalid reply raises LLDBDriverException with the
    // generic invalid-response message.
    sendMessageAndWaitForReply(ProtobufMessageFactory.loadCoreDump(coreFile.getPath()), ProtocolResponses.LoadCore_Res.class);
    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        addPathMapping(pathMappings, true);
        return 0;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        LLDBDriver.this.detach();
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return abort();
      }
    };
  }

  /**
   * The local executable provides symbols while the installed command line's exe path is the path
   * on the device; the platform is fixed to "remote-ios" and module search paths are added before
   * launch.
   */
  @NotNull
  public Inferior loadForRemoteLaunch(@NotNull Installer installer,
                                      @Nullable String architectureId,
                                      @Nullable File symbolsDir,
                                      @NotNull List<PathMapping> pathMappings) throws ExecutionException {
    GeneralCommandLine targetCommandLine = installer.install();
    final String exePath = installer.getExecutableFile().getPath();
    final String remoteExePath = targetCommandLine.getExePath();
    String symbolsDirPath = symbolsDir != null ? symbolsDir.getAbsolutePath() : null;
    architectureId = StringUtil.notNullize(architectureId);
    CidrDebuggerLog.LOG.debug(StringUtil.join("creating remote target: exepath: ", exePath,
                            " remotePath: ", remoteExePath,
                            " symbols dir path: ", symbolsDirPath,
                            " arch: ", architectureId));
    sendCreateTargetRequest(ProtobufMessageFactory.createRemoteTarget(exePath, architectureId, "remote-ios", symbolsDirPath, remoteExePath));
    addPathMapping(pathMappings);
    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        return doLaunch(targetCommandLine, () -> {
          final String debugserverSocket = targetCommandLine.getUserData(DEBUGSERVER_SOCKET);
          CidrDebuggerLog.LOG.assertTrue(debugserverSocket != null);
          // Remote targets have no local pipe, so target input goes to ProcessInputDispatcher,
          // which forwards it to LLDB as dispatch-input requests.
          myProcessInput = new ProcessInputDispatcher();
          return ProtobufMessageFactory.remoteLaunch(installer.getExecutableFile().getAbsolutePath(), targetCommandLine, debugserverSocket);
        }, true);
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        LLDBDriver.this.detach();
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return abort();
      }
    };
  }

  /**
   * The target is created from the optional executable, with an empty path when none is given, and
   * the architecture is normalised as for local launches. startImpl connects to the given URL
   * using the optional plugin name.
   */
  @NotNull
  public Inferior loadForAttachDebugServer(@NotNull String connectionUrl,
                                           @Nullable File executable,
                                           @Nullable String architectureId,
                                           @NotNull List<PathMapping> pathMappings,
                                           @Nullable String plugin) throws ExecutionException {
    final String exePath = executable != null ? executable.getPath() : "";
    architectureId = getLLDBArchitectureType(architectureId);
    if (CidrDebuggerLog.LOG.isDebugEnabled()) {
      CidrDebuggerLog.LOG.debug(StringUtil.join("attaching remote process started under debug server: url: ",
                              connectionUrl,
                              " exePath: ", exePath,
                              " arch: ", architectureId));
    }

    sendCreateTargetRequest(ProtobufMessageFactory.createTarget(exePath, architectureId));
    addPathMapping(pathMappings);

    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        ThrowIfNotValid<ProtocolResponses.ConnectProcess_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.attach.remote.debug.server"));
        sendMessageAndWaitForReply(ProtobufMessageFactory.connectProcess(connectionUrl, plugin), ProtocolResponses.ConnectProcess_Res.class, responseHandler);
        // Execution continues right after connecting; the result of resume is ignored, and 0 is
        // returned as the pid.
        resume();
        return 0;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        LLDBDriver.this.detach();
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return abort();
      }
    };
  }

  /**
   * Defaults to module search paths rather than target.source-map, and to appending.
   */
  private void addPathMapping(@NotNull List<PathMapping> mappings) throws ExecutionException {
    addPathMapping(mappings, false);
  }

  private void addPathMapping(@NotNull List<PathMapping> mappings, boolean useTargetSourceMap) throws ExecutionException {
    addPathMapping(-1, mappings, useTargetSourceMap);
  }

  /**
   * A negative index appends and a non-negative one inserts at that position. For index 2 and a
   * single mapping from a to b with useTargetSourceMap, the command is: settings insert-before
   * target.source-map 2 "a" "b".
   */
  private void addPathMapping(int index, @NotNull List<PathMapping> mappings, boolean useTargetSourceMap) throws ExecutionException {
    // An empty list sends nothing, so no command is issued with only a keyword and no pairs.
    if (mappings.isEmpty()) {
      return;
    }
    final StringBuilder builder = new StringBuilder();
    if (index >= 0) {
      builder.append(index).append(' ');
    }
    // Each mapping adds a quoted "from" and a quoted "to" path, each followed by a space; the
    // paths themselves are not escaped.
    for (PathMapping each : mappings) {
      builder.append("\"").append(each.from).append("\" ");
      builder.append("\"").append(each.to).append("\" ");
    }
    String command;
    if (useTargetSourceMap) {
      command = index >= 0 ? "settings insert-before target.source-map " : "settings append target.source-map ";
    }
    else {
      command = index >= 0 ? "target modules search-paths insert " : "target modules search-paths add ";
    }
    // Goes straight to myProtobufServer instead of getProtobufClient, so stored asynchronous
    // errors are not checked and the connection future is not awaited; the wait limit is
    // Integer.MAX_VALUE.
    myProtobufServer
      .sendMessageAndWaitForReply(
        ProtobufMessageFactory.handleConsoleCommand(-1, -1, (command + builder)),
        ProtocolResponses.HandleConsoleCommand_Res.class,
        new ThrowIfNotValid<>(CidrDebuggerBundle.message("debug.command.error.cannotAddModulesSearchPaths")),
        Integer.MAX_VALUE);
  }

  /**
   * Every load* method goes through here; an invalid reply raises LLDBDriverException carrying the
   * backend's error text when one is present.
   */
  protected void sendCreateTargetRequest(@NotNull Protocol.CompositeRequest createTargetRequest) throws ExecutionException {
    ThrowIfNotValid<ProtocolResponses.CreateTarget_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.target.create"));
    sendMessageAndWaitForReply(createTargetRequest, ProtocolResponses.CreateTarget_Res.class, responseHandler);
  }

  /**
   * Sends the launch request and returns the pid from a valid reply. The handler is subclassed to
   * capture the pid while still recording validity and the error text.
   */
  private long doLaunch(@NotNull GeneralCommandLine targetCommandLine,
                        @NotNull ThrowableComputable<Protocol.CompositeRequest, ExecutionException> launchRequestSupplier,
                        boolean isRemoteTarget) throws ExecutionException {
    final Ref<Long> launchedPid = new Ref<>();
    final ThrowIfNotValid<ProtocolResponses.Launch_Res> responseHandler = new ThrowIfNotValid<ProtocolResponses.Launch_Res>(LLDBBundle.message("error.cannot.launch.process")) {
      @Override
      public void consume(ProtocolResponses.Launch_Res message) {
        super.consume(message);
        if (isValid()) {
          launchedPid.set(message.getPid());
        }
      }
    };
    // The command line is printed before the supplier runs, so it is shown even when preparing
    // stdin fails.
    printTargetCommandLine(targetCommandLine);
    final Protocol.CompositeRequest launchReq = launchRequestSupplier.compute();
    // Sent directly rather than through sendMessageAndWaitForReply, so the error text can be
    // examined before anything is thrown.
    getProtobufClient().sendMessageAndWaitForReply(launchReq, ProtocolResponses.Launch_Res.class, responseHandler);
    // For remote targets, the exact locked-device text is replaced by a product-specific message;
    // any other failure is raised by throwIfNeeded with the backend's text.
    if (isRemoteTarget && !responseHandler.isValid() && LOCKED_DEVICE_RESPONSE.equals(responseHandler.getMessage())) {
      throw new LLDBDriverException(CidrDebuggerBundle.message("debug.lldb.lockedDeviceUserMessage", ApplicationNamesInfo.getInstance().getProductName()));
    }
    responseHandler.throwIfNeeded();
    return launchedPid.get();
  }

  /**
   * A failed detach is ignored when its message matches a known harmless case. handleDetached runs
   * whenever nothing was thrown, including after such an ignored failure.
   */
  private void detach() throws ExecutionException {
    ThrowIfNotValid<ProtocolResponses.Detach_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.detach.process"));
    getProtobufClient().sendMessageAndWaitForReply(ProtobufMessageFactory.detach(), ProtocolResponses.Detach_Res.class, responseHandler);
    if (!responseHandler.isValid() && !isDetachErrorShouldBeSuppressed(responseHandler.getMessage())) {
      responseHandler.throwIfNeeded();
    }
    handleDetached();
  }

  /**
   * Returns true only for the exact disconnect-failure text or a whole-string match of the Windows
   * pattern. For example "error: process 4120 in state = exited, but cannot detach it in this
   * state." matches, because \d* takes the digits and the unescaped dots match any character.
   */
  private static boolean isDetachErrorShouldBeSuppressed(@Nullable String message) {
    if (message == null) {
      return false;
    }
    if ("Sending disconnect packet failed.".equals(message)) {
      return true;
    }
    //Windows:
    String errorWinPattern = "error: process \\d* in state = exited, but cannot detach it in this state.";
    if (message.matches(errorWinPattern)) {
      return true;
    }
    return false;
  }

  /**
   * Returns true only if a reply arrived and was valid; a missing reply leaves the Ref null, which
   * counts as false.
   */
  @Override
  public boolean interrupt() throws ExecutionException {
    Ref<Boolean> result = new Ref<>();
    Protocol.CompositeRequest req = ProtobufMessageFactory.suspend();
    getProtobufClient().sendMessageAndWaitForReply(req, ProtocolResponses.Suspend_Res.class, suspendRes -> {
      result.set(suspendRes.getCommonResponse().getIsValid());
    });
    return !result.isNull() && result.get();
  }

  /**
   * In unit tests the wait is limited to 30 seconds; otherwise 0 is passed. The method returns
   * false when no reply set the flag.
   */
  @Override
  public boolean resume() throws ExecutionException {
    final boolean[] resumed = new boolean[1];
    Protocol.CompositeRequest resume = ProtobufMessageFactory.resume();
    long timeout = ApplicationManager.getApplication().isUnitTestMode() ? 30_000 : 0;
    getProtobufClient().sendMessageAndWaitForReply(resume,
                                                   ProtocolResponses.Continue_Res.class,
                                                   continueRes -> {
                                                     resumed[0] = continueRes.getCommonResponse().getIsValid();
                                                   }, timeout);
    return resumed[0];
  }

  /**
   * A configured step-over script class takes precedence; the native request steps the thread of
   * the last stop recorded in myStoppedThreadID.
   */
  @Override
  public void stepOver(@Nullable Boolean stepByInstruction) throws ExecutionException {
    if (myStepOverClassName != null) {
      stepScripted(myStepOverClassName, LLDBBundle.message("error.cannot.step.over"), 0);
    }
    else {
      ThrowIfNotValid<ProtocolResponses.StepOver_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.step.over"));
      Protocol.CompositeRequest request = ProtobufMessageFactory.stepOver(myStoppedThreadID);
      sendMessageAndWaitForReply(request, ProtocolResponses.StepOver_Res.class, responseHandler);
    }
  }

  /**
   * To force stepping into frames without debug info, LLDB's step-in-avoid-nodebug is switched off
   * for this one step; the finally block restores it even if the step throws.
   */
  @Override
  public void stepInto(boolean forceStepIntoFramesWithNoDebugInfo, @Nullable Boolean stepByInstruction) throws ExecutionException {
    if (forceStepIntoFramesWithNoDebugInfo) {
      lldbSetStepIntoNoDebug(true);
    }
    try {
      if (myStepIntoClassName != null) {
        stepScripted(myStepIntoClassName, LLDBBundle.message("error.cannot.step.into"), 0);
      }
      else {
        ThrowIfNotValid<ProtocolResponses.StepInto_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.step.into"));
        Protocol.CompositeRequest request = ProtobufMessageFactory.stepInto(myStoppedThreadID);
        sendMessageAndWaitForReply(request, ProtocolResponses.StepInto_Res.class, responseHandler);
      }
    }
    finally {
      if (forceStepIntoFramesWithNoDebugInfo) {
        lldbSetStepIntoNoDebug(false);
      }
    }
  }

  /**
   * Uses the same 30-second unit-test limit as resume for both the scripted and the native step
   * out; the other steps pass 0.
   */
  @Override
  public void stepOut() throws ExecutionException {
    final long timeout = ApplicationManager.getApplication().isUnitTestMode() ? 30_000 : 0;
    if (myStepOutClassName != null) {
      stepScripted(myStepOutClassName, LLDBBundle.message("error.cannot.step.out"), timeout);
    }
    else {
      ThrowIfNotValid<ProtocolResponses.StepOut_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.step.out"));
      Protocol.CompositeRequest request = ProtobufMessageFactory.stepOut(myStoppedThreadID);
      sendMessageAndWaitForReply(request, ProtocolResponses.StepOut_Res.class, responseHandler, timeout);
    }
  }

  /**
   * Shared by all three step kinds; it targets myStoppedThreadID, and an invalid reply raises
   * LLDBDriverException with the given message unless the backend supplies its own text.
   */
  private void stepScripted(@NotNull String className,
                            @NlsContexts.DialogMessage @NotNull String exceptionMsg,
                            long timeout) throws ExecutionException {
    ThrowIfNotValid<ProtocolResponses.StepScripted_Res> responseHandler = new ThrowIfNotValid<>(exceptionMsg);
    Protocol.CompositeRequest request = ProtobufMessageFactory.stepScripted(myStoppedThreadID, className);
    sendMessageAndWaitForReply(request, ProtocolResponses.StepScripted_Res.class, responseHandler, timeout);
  }

  @Override
  public void runTo(@NotNull String path, int line) throws ExecutionException {
    // The breakpoint is registered as temporary before resuming, under the same lock that the
    // interrupt handler uses to remove it. A stop therefore cannot clear the set before this
    // breakpoint is recorded. The resume waits for its reply outside the lock, so a stop handled
    // before that reply does not block on it.
    synchronized (myTemporaryBreakpoints) {
      try {
        final LLBreakpoint breakpoint = addBreakpoint(path, line);
        myTemporaryBreakpoints.add(breakpoint.getId());
      }
      catch (DebuggerCommandException e) {
        throw new ExecutionException(LLDBBundle.message("error.cannot.set.breakpoint"), e);
      }
    }
    // Resume runs after the monitor is released, and a false result means the reply was missing or
    // invalid.
    if (!resume()) {
      throw new ExecutionException(LLDBBundle.message("error.cannot.resume.program"));
    }
  }

  /**
   * Same pattern as the line-based runTo, but failures from addBreakpoint propagate without being
   * wrapped.
   */
  @Override
  public void runTo(@NotNull Address address) throws ExecutionException {
    synchronized (myTemporaryBreakpoints) {
      final LLBreakpoint breakpoint = addBreakpoint(address);
      myTemporaryBreakpoints.add(breakpoint.getId());
    }
    if (!resume()) {
      throw new ExecutionException(LLDBBundle.message("error.cannot.resume.program"));
    }
  }

  @NotNull
  @Override
  public StopPlace jumpToLine(@NotNull LLThread thread, @NotNull String path, int line, boolean canLeaveFunction)
    throws ExecutionException, DebuggerCommandException {
    final String convertedPath = myStarter.convertToProjectModelPath(path);
    final Protocol.CompositeRequest req = ProtobufMessageFactory.jumpToLine(thread.getId(), convertedPath, line + 1, canLeaveFunction);
    return sendAndHandleJumpRequest(thread, req, ProtocolResponses.JumpToLine_Res.class, ProtocolResponses.JumpToLine_Res::getFrame);
  }

  @NotNull
  @Override
  public StopPlace jumpToAddress(@NotNull LLThread thread, @NotNull Address address, boolean canLeaveFunction) throws ExecutionException, DebuggerCommandException {
    final Protocol.CompositeRequest req = ProtobufMessageFactory.jumpToAddress(thread.getId(), address.getUnsignedLongValue(), canLeaveFunction);
    return sendAndHandleJumpRequest(thread, req, ProtocolResponses.JumpToAddress_Res.class, ProtocolResponses.JumpToAddress_Res::getFrame);
  }

  /**
   * Builds the new stop place from the frame in the reply. Command errors whose text contains "is
   * outside the current function" become JumpToLineOutsideCurrentFunctionException; any other
   * command error is rethrown unchanged through the unchecked cast.
   */
  @NotNull
  private <R extends Message, E extends Exception> StopPlace sendAndHandleJumpRequest(
    @NotNull LLThread thread,
    @NotNull Message message,
    @NotNull Class<R> responseClass,
    @NotNull Function<R, Model.LLDBFrame> getNewFrame) throws ExecutionException, DebuggerCommandException, E {
    final ThrowDebuggerCommandExceptionIfNotValid<R> errorHandler = new ThrowDebuggerCommandExceptionIfNotValid<>(LLDBBundle.message("error.invalid.response"));
    try {
      final R response = sendMessageAndWaitForReply(message, responseClass, errorHandler);
      final Model.LLDBFrame newFrame = getNewFrame.fun(response);
      return new StopPlace(thread, newLLFrame(newFrame));
    }
    catch (DebuggerCommandException ex) {
      final String errorMessage = ex.getMessage();
      if (errorMessage != null && errorMessage.contains("is outside the current function")) {
        throw new JumpToLineOutsideCurrentFunctionException(errorMessage, ex);
      }
      else {
        throw (E)ex;
      }
    }
  }

  /**
   * Converts both ends to project-model paths and inserts a single pair into target.source-map at
   * the given index; a negative index appends.
   */
  @Override
  public void addPathMapping(int index, @NotNull String from, @NotNull String to) throws ExecutionException {
    final String convertedFrom = myStarter.convertToProjectModelPath(from);
    final String convertedTo = myStarter.convertToProjectModelPath(to);
    final PathMapping pathMapping = new PathMapping(convertedFrom, convertedTo);
    final List<PathMapping> list = Collections.singletonList(pathMapping);

    addPathMapping(index, list, true);
  }

  /**
   * Runs on each stop. Removals are sent without waiting for replies and failures are only logged,
   * and the set is cleared in every case, so each temporary breakpoint gets one removal attempt.
   */
  private void removeTemporaryBreakpoints() throws ExecutionException {
    synchronized (myTemporaryBreakpoints) {
      for (int num : myTemporaryBreakpoints) {
        final Protocol.CompositeRequest request = createRemoveBreakpointRequest(num);
        getProtobufClient().sendMessage(request, ProtocolResponses.RemoveBreakpoint_Res.class, res -> {
          if (!res.getCommonResponse().getIsValid()) {
            CidrDebuggerLog.LOG.error("Couldn't remove breakpoint. error: " + res.getCommonResponse().getErrorMessage());
          }
        });
      }
      myTemporaryBreakpoints.clear();
    }
  }

  /**
   * Returns true when the kill succeeded and false when the backend reports "process not exist".
   * Any other failure throws LLDBDriverException with the backend's text, or with a default
   * message when that text is blank.
   */
  private boolean abort() throws ExecutionException {
    Ref<ExecutionException> toThrow = Ref.create();
    Ref<Boolean> abort = Ref.create(false);
    getProtobufClient().sendMessageAndWaitForReply(ProtobufMessageFactory.kill(), ProtocolResponses.Kill_Res.class, res -> {
      ProtocolResponses.CommonResponse commonResponse = res.getCommonResponse();
      if (commonResponse.getIsValid()) {
        abort.set(true);
      }
      else {
        @NlsSafe String errorMessage = commonResponse.getErrorMessage();
        if ("process not exist".equals(errorMessage)) {
          abort.set(false);
        }
        else {
          if (StringUtil.isEmptyOrSpaces(errorMessage)) {
            errorMessage = LLDBBundle.message("error.cannot.abort.process");
          }
          toThrow.set(new LLDBDriverException(errorMessage));
        }
      }
    });
    if (!toThrow.isNull()) {
      throw toThrow.get();
    }
    return abort.get();
  }

  /**
   * Sends exit only if the connection future is done, without waiting for a reply, and returns
   * whether it was sent.
   */
  @Override
  protected boolean doExit() throws ExecutionException {
    boolean sendExit = myConnectedClient.isDone();
    if (sendExit) {
      ExecutionResult.get(myConnectedClient).sendMessage(ProtobufMessageFactory.exit(), null, null);
    }
    return sendExit;
  }

  /**
   * The watchpoint is placed on the value's backend id. READ sets only the read flag, WRITE only
   * the write flag, and ANY sets both, so WRITE sends read=false and write=true. The reference
   * expression is kept as the watchpoint's label.
   */
  @NotNull
  @Override
  public LLWatchpoint addWatchpoint(long threadId,
                                    int frameIndex,
                                    @NotNull LLValue value,
                                    @NotNull String expr,
                                    @Nullable LLWatchpoint.Lifetime lifetime,
                                    @NotNull LLWatchpoint.AccessType accessType) throws ExecutionException, DebuggerCommandException {
    final String expression = value.getReferenceExpression();
    Protocol.CompositeRequest request = ProtobufMessageFactory.addWatchpoint(valId(value),
                                                                             null,
                                                                             accessType == LLWatchpoint.AccessType.ANY ||
                                                                             accessType == LLWatchpoint.AccessType.READ,  //willReadFlag
                                                                             accessType == LLWatchpoint.AccessType.ANY ||
                                                                             accessType == LLWatchpoint.AccessType.WRITE, //willWriteFlag
                                                                             true); //trackPointerFlag
    Ref<LLWatchpoint> result = Ref.create(null);
    Ref<DebuggerCommandException> toThrow = Ref.create(null);
    getProtobufClient().sendMessageAndWaitForReply(request, ProtocolResponses.AddWatchpoint_Res.class, res -> {
      if (!res.getCommonResponse().getIsValid()) {
        toThrow.set(new DebuggerCommandException(res.getCommonResponse().getErrorMessage()));
      }
      else {
        result.set(new LLWatchpoint(res.getWatchpointId(), expression));
      }
    });
    // The result is null when the reply was invalid, in which case toThrow holds the backend error
    // that is thrown here.
    if (result.isNull()) {
      throw toThrow.get();
    }
    return result.get();
  }

  /**
   * The converted path and the 1-based line (0-based line + 1) are sent, and the reply's
   * breakpoint is mapped back by makeBreakpoint.
   */
  @NotNull
  @Override
  public LLBreakpoint addBreakpoint(@NotNull String path, int line, @Nullable String condition) throws ExecutionException {
    final String convertedPath = myStarter.convertToProjectModelPath(path);
    Protocol.CompositeRequest req = ProtobufMessageFactory.addBreakpoint(convertedPath, line + 1, condition);
    ProtocolResponses.AddBreakpoint_Res res = sendMessageAndWaitForReply(req, ProtocolResponses.AddBreakpoint_Res.class);
    final Model.LLDBBreakpoint breakpoint = res.getBreakpoint();
    final LLBreakpoint llb = makeBreakpoint(breakpoint);
    return llb;
  }

  protected LLBreakpoint addBreakpoint(@NotNull Address address) throws ExecutionException {
    return addBreakpoint(address, null);
  }

  /**
   * Address breakpoints have no source file in the reply, so makeBreakpoint records them under the
   * "<address>" placeholder.
   */
  protected LLBreakpoint addBreakpoint(@NotNull Address address, @Nullable String condition) throws ExecutionException {
    Protocol.CompositeRequest req = ProtobufMessageFactory.addBreakpoint(address.getUnsignedLongValue(), condition);
    ProtocolResponses.AddBreakpoint_Res res = sendMessageAndWaitForReply(req, ProtocolResponses.AddBreakpoint_Res.class);
    final Model.LLDBBreakpoint breakpoint = res.getBreakpoint();
    final LLBreakpoint llb = makeBreakpoint(breakpoint);
    return llb;
  }

  /**
   * Combines breakpoint and location ids, for example breakpoint 3, location 2 gives "3.2".
   */
  private static String makeBreakpointLocationCanonicalName(@NotNull Model.LLDBBreakpoint breakpoint,
                                                            @NotNull Model.LLDBBreakpointLocation location) {
    return breakpoint.getId() + "." + location.getId();
  }

  /**
   * Converts 1-based lines to 0-based for the breakpoint and each of its locations. A missing
   * original path becomes "<address>" and a missing original line becomes -1 (0 − 1).
   */
  @NotNull
  private static LLBreakpoint makeBreakpoint(@NotNull Model.LLDBBreakpoint breakpoint) {
    final List<LLBreakpointLocation> locationList = ContainerUtil.map(breakpoint.getLocationList(), loc -> new LLBreakpointLocation(
      makeBreakpointLocationCanonicalName(breakpoint, loc), loc.getFilePath(), loc.getLine() - 1, loc.getIsResolved()));
    String orig_file_path = breakpoint.hasOrigFilePath() ? breakpoint.getOrigFilePath() : null;
    int orig_line = breakpoint.hasOrigLine() ? breakpoint.getOrigLine() : 0;
    final String condition = breakpoint.hasCondition() ? breakpoint.getCondition() : null;
    return new LLBreakpoint(breakpoint.getId(), orig_file_path != null ? orig_file_path : "<address>", orig_line - 1, condition, locationList);
  }

  /**
   * The reply's validity is not checked here: any reply yields a breakpoint with the backend id,
   * and the method returns null only when no reply arrived.
   */
  @Nullable
  @Override
  public LLSymbolicBreakpoint addSymbolicBreakpoint(@NotNull SymbolicBreakpoint symBreakpoint) throws ExecutionException {
    Protocol.CompositeRequest req = ProtobufMessageFactory.addBreakpoint(symBreakpoint.getPattern(), symBreakpoint.isRegexpPattern(),
                                                                         symBreakpoint.getModule(), symBreakpoint.getCondition(),
                                                                         symBreakpoint.getThreadId());
    Ref<LLSymbolicBreakpoint> result = new Ref<>();
    getProtobufClient().sendMessageAndWaitForReply(req, ProtocolResponses.AddBreakpoint_Res.class, res -> {
      result.set(new LLSymbolicBreakpoint(res.getBreakpoint().getId()));
    });
    return result.get();
  }

  /**
   * Sends one request per id in iteration order and stops at the first invalid reply, so ids after
   * a failure are not sent.
   */
  @Override
  public void removeCodepoints(@NotNull Collection<Integer> ids) throws ExecutionException {
    for (Integer each : ids) {
      final ThrowIfNotValid<ProtocolResponses.RemoveBreakpoint_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.remove.breakpoint"));
      final Protocol.CompositeRequest req = createRemoveBreakpointRequest(each);
      sendMessageAndWaitForReply(req, ProtocolResponses.RemoveBreakpoint_Res.class, responseHandler);
    }
  }

  private static Protocol.CompositeRequest createRemoveBreakpointRequest(int num) {
    return ProtobufMessageFactory.removeBreakpoint(num);
  }

  /**
   * The thread state is "STOPPED" when any stop reason other than the invalid one is present, and
   * null otherwise.
   */
  @NotNull
  private LLThread newLLThread(@NotNull Model.LLDBThread lldbThread) {
    final Model.ThreadStopReasonInfo stopReasonInfo = lldbThread.getStopReasonInfo();
    final boolean isStopped = stopReasonInfo.getStopReason() != Model.ThreadStopReason.ThreadStopReasonInvalid;
    return new LLThread(lldbThread.getId(), isStopped ? "STOPPED" : null, lldbThread.getQueue(), lldbThread.getName());
  }

  /**
   * Missing fields get defaults: function, file, language and hash become null, the line becomes
   * -1, the pc becomes 0, and "optimized" counts as false unless it is present and true. The file
   * is converted to a local path and the line to 0-based.
   */
  @NotNull
  private LLFrame newLLFrame(@NotNull Model.LLDBFrame frame) {
    return new LLFrame(
      frame.getNumber(),
      frame.hasFunction() ? frame.getFunction() : null,
      frame.hasFile() ? myStarter.convertToLocalPath(frame.getFile()) : null,
      createSourceFileHash(frame.hasHashType() ? frame.getHashType() : null,
                           frame.hasHash() ? frame.getHash() : null),
      frame.hasLine() ? frame.getLine() - 1 : -1,
      frame.hasPc() ? frame.getPc() : 0L,
      frame.hasLanguage() ? convertLanguage(frame.getLanguage()) : null,
      frame.hasOptimized() && frame.getOptimized()
    );
  }

  /**
   * Returns null when the type or the hash is missing, or when the type is not MD5, SHA1 or
   * SHA256.
   */
  @Nullable
  private static DebuggerSourceFileHash createSourceFileHash(@Nullable Model.HashType type, @Nullable String hash) {
    if (type == null || hash == null) return null;
    final DebuggerSourceFileHash.Type t;
    switch (type) {
      case HashTypeMD5:
        t = DebuggerSourceFileHash.Type.MD5;
        break;
      case HashTypeSHA1:
        t = DebuggerSourceFileHash.Type.SHA1;
        break;
      case HashTypeSHA256:
        t = DebuggerSourceFileHash.Type.SHA256;
        break;
      default:
        return null;
    }
    return new DebuggerSourceFileHash(t, hash);
  }

  /**
   * Collapses LLDB's dialect-specific languages into one family each, for example C99 and C11 both
   * give C. UnsupportedLanguage logs a warning and, like any unlisted value, yields null.
   */
  @Nullable
  private static DebuggerLanguage convertLanguage(@Nullable Model.Language language) {
    if (language == null) return null;
    switch (language) {
      case LanguageC:
      case LanguageC89:
      case LanguageC99:
      case LanguageC11:
        return StandardDebuggerLanguage.C;

      case LanguageC_plus_plus:
      case LanguageC_plus_plus_03:
      case LanguageC_plus_plus_11:
      case LanguageC_plus_plus_14:
        return StandardDebuggerLanguage.C_PLUS_PLUS;

      case LanguageObjC:
        return StandardDebuggerLanguage.OBJC;
      case LanguageObjC_plus_plus:
        return StandardDebuggerLanguage.OBJC_PLUS_PLUS;

      case LanguageSwift:
        return StandardDebuggerLanguage.SWIFT;

      case LanguageFortran77:
      case LanguageFortran90:
      case LanguageFortran95:
      case LanguageFortran03:
      case LanguageFortran08:
        return StandardDebuggerLanguage.FORTRAN;

      case LanguageAda83:
      case LanguageAda95:
        return StandardDebuggerLanguage.ADA;

      case LanguageCobol74:
      case LanguageCobol85:
        return StandardDebuggerLanguage.COBOL;

      case LanguagePascal83:
        return StandardDebuggerLanguage.PASCAL;

      case LanguageModula2:
      case LanguageModula3:
        return StandardDebuggerLanguage.MODULA;

      case LanguageD:
        return StandardDebuggerLanguage.D;

      case LanguageOpenCL:
        return StandardDebuggerLanguage.OPENCL;

      case LanguageGo:
        return StandardDebuggerLanguage.GO;

      case LanguageHaskell:
        return StandardDebuggerLanguage.HASKELL;

      case LanguageOCaml:
        return StandardDebuggerLanguage.OCAML;

      case LanguageRust:
        return StandardDebuggerLanguage.RUST;

      case UnsupportedLanguage:
        CidrDebuggerLog.LOG.warn("Unknown language reported by LLDB. Protocol needs to be updated");
    }
    return null;
  }

  /**
   * Reverse mapping that picks one dialect per family, for example FORTRAN gives Fortran08 and
   * MODULA gives Modula3. Null stays null, while an unlisted or non-standard language throws
   * DebuggerCommandException.
   */
  @Nullable
  private static Model.Language convertLanguage(@Nullable DebuggerLanguage language) throws DebuggerCommandException {
    if (language == null) return null;

    if (language instanceof StandardDebuggerLanguage) {
      switch ((StandardDebuggerLanguage)language) {
        case C:
          return Model.Language.LanguageC;
        case C_PLUS_PLUS:
          return Model.Language.LanguageC_plus_plus;
        case OBJC:
          return Model.Language.LanguageObjC;
        case OBJC_PLUS_PLUS:
          return Model.Language.LanguageObjC_plus_plus;
        case SWIFT:
          return Model.Language.LanguageSwift;
        case FORTRAN:
          return Model.Language.LanguageFortran08;
        case RUST:
          return Model.Language.LanguageRust;

        case ADA:
          return Model.Language.LanguageAda95;
        case COBOL:
          return Model.Language.LanguageCobol85;
        case PASCAL:
          return Model.Language.LanguagePascal83;
        case MODULA:
          return Model.Language.LanguageModula3;
        case D:
          return Model.Language.LanguageD;
        case OPENCL:
          return Model.Language.LanguageOpenCL;
        case GO:
          return Model.Language.LanguageGo;
        case HASKELL:
          return Model.Language.LanguageHaskell;
        case OCAML:
          return Model.Language.LanguageOCaml;
      }
    }
    throw new DebuggerCommandException(language + " is not supported by LLDB");
  }

  /**
   * Every thread in the reply is converted by newLLThread, so only stopped threads carry a state.
   */
  @Override
  @NotNull
  public List<LLThread> getThreads() throws ExecutionException, DebuggerCommandException {
    final Protocol.CompositeRequest request = ProtobufMessageFactory.getThreads();
    final ProtocolResponses.GetThreads_Res res = sendMessageAndWaitForReply(request, ProtocolResponses.GetThreads_Res.class);
    final List<LLThread> list = ContainerUtil.map(res.getThreadList(), lldbThread -> newLLThread(lldbThread));
    return list;
  }

  /**
   * The backend reports whether more frames exist beyond from + count; that flag is passed through
   * unchanged.
   */
  @Override
  @NotNull
  public ResultList<LLFrame> getFrames(long threadId, int from, int count, boolean untilFirstLineWithCode)
    throws ExecutionException, DebuggerCommandException {
    final Protocol.CompositeRequest request = ProtobufMessageFactory.getFrames(threadId, from, count, untilFirstLineWithCode);
    final ProtocolResponses.GetFrames_Res res = sendMessageAndWaitForReply(request, ProtocolResponses.GetFrames_Res.class);
    final List<LLFrame> frames = ContainerUtil.map(res.getFrameList(), frame -> newLLFrame(frame));
    return ResultList.create(frames, res.getHasMore());
  }

  /**
   * One setting controls both statics and globals.
   */
  @NotNull
  @Override
  public List<LLValue> getVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    final boolean staticsAndGlobals = myStarter.isStaticVarsLoadingEnabled();
    return getVariables(threadId, frameIndex, staticsAndGlobals, staticsAndGlobals);
  }

  /**
   * An invalid reply with an empty error message is not treated as a failure, so the method
   * returns an empty list instead of throwing.
   */
  @NotNull
  public List<LLValue> getVariables(long threadId,
                                    int frameIndex,
                                    boolean statics,
                                    boolean globals) throws ExecutionException, DebuggerCommandException {
    final Protocol.CompositeRequest request = ProtobufMessageFactory.getVars(threadId, frameIndex, statics, globals);
    final List<LLValue> result = new ArrayList<>();
    final Ref<String> errorMessage = new Ref<>();

    getProtobufClient().sendMessageAndWaitForReply(request, ProtocolResponses.GetVars_Res.class, res -> {
      final ProtocolResponses.CommonResponse commonResponse = res.getCommonResponse();
      if (!commonResponse.getIsValid()) {
        final String message = commonResponse.getErrorMessage();
        errorMessage.set(message);
      } else {
        for (Model.LLDBValue lldbValue : res.getValueList()) {
          result.add(createLLValue(lldbValue, null));
        }
      }
    }, 0L);

    if (!errorMessage.isNull() && !StringUtil.isEmpty(errorMessage.get())) {
      throw new DebuggerCommandException(errorMessage.get());
    }

    return result;
  }

  @NotNull
  @Override
  public LLValueData getData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    return getLLValueData(value);
  }

  /**
   * Returns null when the reply is valid but has no description; an invalid reply throws with the
   * backend's text.
   */
  @Override
  @Nullable
  public String getDescription(@NotNull LLValue value, int maxLength)
    throws ExecutionException, DebuggerCommandException {
    final Protocol.CompositeRequest req = ProtobufMessageFactory.getValueDescription(valId(value), maxLength);
    final Ref<String> description = Ref.create();
    final Ref<DebuggerCommandException> exception = Ref.create();

    getProtobufClient().sendMessageAndWaitForReply(req, ProtocolResponses.GetValueDescription_Res.class, res -> {
      final ProtocolResponses.CommonResponse commonResponse = res.getCommonResponse();
      if (!commonResponse.getIsValid()) {
        exception.set(new DebuggerCommandException(commonResponse.getErrorMessage()));
        return;
      }
      if (res.hasDescription()) {
        description.set(res.getDescription());
      }
    });

    if (!exception.isNull()) {
      throw exception.get();
    }

    return description.get();
  }

  /**
   * The child count is fetched and cached first, because it decides hasMore. For example from 0,
   * count 100 and 250 children gives hasMore = true, while from 200, count 100 gives false.
   */
  @NotNull
  @Override
  public ResultList<LLValue> getVariableChildren(@NotNull LLValue value, int from, int count)
    throws ExecutionException, DebuggerCommandException {
    final Integer childrenCount = getChildrenCount(value);
    // A count of zero returns an empty list without a children request, although the count request
    // above has already been made.
    if (count == 0) {
      return ResultList.empty();
    }

    final Protocol.CompositeRequest request = ProtobufMessageFactory.getValueChildren(valId(value), from, count);
    final Ref<String> errorMessage = new Ref<>();
    final List<LLValue> result = new ArrayList<>();
    getProtobufClient().sendMessageAndWaitForReply(request, ProtocolResponses.GetValueChildren_Res.class, res -> {
      boolean isValid = res.getCommonResponse().getIsValid();
      if (!isValid) {
        errorMessage.set(res.getCommonResponse().getErrorMessage());
      }
      else {
        convertList(res.getValueList(), result);
      }
    }, 0L);
    if (errorMessage.get() != null) {
      throw new DebuggerCommandException(errorMessage.get());
    }

    final boolean hasMore = from + count < childrenCount;
    return ResultList.create(result, hasMore);
  }

  /**
   * Adds the module first and then its symbol file as two console commands; the second is not sent
   * if the first fails.
   */
  @Override
  public void addSymbolsFile(@NotNull File dSYM, @NotNull File module) throws ExecutionException {
    getProtobufClient().sendMessageAndWaitForReply(
      ProtobufMessageFactory.handleConsoleCommand(-1, -1, "target module add \"" + module.getAbsolutePath() + "\""),
      ProtocolResponses.HandleConsoleCommand_Res.class,
      new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.add.module", module.getAbsolutePath()))
    );
    getProtobufClient().sendMessageAndWaitForReply(
      ProtobufMessageFactory.handleConsoleCommand(-1, -1, "target symbols add \"" + dSYM.getAbsolutePath() + "\""),
      ProtocolResponses.HandleConsoleCommand_Res.class,
      new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.add.dsym", dSYM.getAbsolutePath()))
    );
  }

  private void convertList(List<Model.LLDBValue> valuesList,
                           List<LLValue> result) {
    for (Model.LLDBValue val : valuesList) {
      LLValue value = createLLValue(val, null);
      result.add(value);
    }
  }

  /**
   * Reads the id stored by createLLValue; unboxing fails for a value that never received one.
   */
  private static int valId(@NotNull LLValue value) throws ExecutionException {
    return value.getUserData(LLVALUE_ID);
  }

  /**
   * The error text starts as "unknown error" and is cleared only by a valid reply. A missing
   * reply, or an invalid one with empty text, therefore still throws with that default.
   */
  public List<LLValue> arraySlice(LLValue container, int offset, int count) throws ExecutionException, DebuggerCommandException {
    Ref<String> errorMessage = Ref.create("unknown error");
    List<LLValue> vals = new ArrayList<>();
    getProtobufClient().sendMessageAndWaitForReply(
      ProtobufMessageFactory.arraySlice(valId(container), offset, count),
      ProtocolResponses.GetArraySlice_Res.class,
      res -> {
        if (!res.getCommonResponse().getIsValid()) {
          final String message = res.getCommonResponse().getErrorMessage();
          if (StringUtil.isNotEmpty(message)) {
            errorMessage.set(message);
          }
        }
        else {
          errorMessage.set(null);
          convertList(res.getValueList(), vals);
        }
      }
    );
    if (!errorMessage.isNull()) {
      throw new DebuggerCommandException(errorMessage.get());
    }
    return vals;
  }

  /**
   * Creates a value whose data loads lazily. A given expression replaces the display name, but the
   * reference expression is always the backend's name.
   */
  @NotNull
  private LLValue createLLValue(@NotNull Model.LLDBValue lldbValue, @Nullable String expression) {
    final LLValue.TypeClass typeClass;
    switch (lldbValue.getTypeClass()) {
      case TypeClassFunction:
        typeClass = LLValue.TypeClass.FUNCTION;
        break;
      case TypeClassBuiltin:
        typeClass = LLValue.TypeClass.BUILTIN;
        break;
      // Structs and classes share one type class; kinds not listed here get a null type class.
      case TypeClassStruct:
      case TypeClassClass:
        typeClass = LLValue.TypeClass.CLASS_STRUCT;
        break;
      case TypeClassObjCObjectPointer:
        typeClass = LLValue.TypeClass.OBJC_POINTER;
        break;
      default:
        typeClass = null;
    }
    String referenceExpression = lldbValue.getName();
    LLValue result = new LLValue(expression == null ? lldbValue.getName() : expression,
                                 lldbValue.getType(),
                                 typeClass,
                                 referenceExpression);
    result.putUserData(LLVALUE_ID, lldbValue.getId());
    // A fresh loader per value defers the data request until getData is first called.
    result.putUserData(LLVALUE_DATA_LOADER, new LLValueDataLoader());
    return result;
  }

  /**
   * Synchronising on the value makes the loader run at most once even with concurrent callers. If
   * loadData throws, the loader stays in place so a later call can retry. A value with neither
   * loader nor data raises ExecutionException.
   */
  @NotNull
  private static LLValueData getLLValueData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    synchronized (value) {
      final LLValueDataLoader loader = value.getUserData(LLVALUE_DATA_LOADER);
      if (loader != null) {
        final LLValueData data = loader.loadData(value);
        value.putUserData(LLVALUE_DATA_LOADER, null);
        value.putUserData(LLVALUE_DATA, data);
        return data;
      }

      final LLValueData data = value.getUserData(LLVALUE_DATA);
      if (data == null) {
        throw new ExecutionException(LLDBBundle.message("error.variable.not.initialized", value));
      }
      return data;
    }
  }

  /**
   * An evaluation that times out becomes DebuggerEvaluationTimedOutException carrying the
   * expression. Backend errors become DebuggerCommandException, a valid reply without a result
   * becomes a void value, and no reply at all raises ExecutionException.
   */
  @NotNull
  @Override
  public LLValue evaluate(long threadId, int frameIndex, @NotNull String expression, @Nullable DebuggerLanguage language)
    throws ExecutionException, DebuggerCommandException {
    final Protocol.CompositeRequest req = ProtobufMessageFactory.evaluateExpression(threadId, frameIndex, expression,
                                                                                          convertLanguage(language));
    final Ref<LLValue> result = new Ref<>();
    final Ref<String> errorMessage = new Ref<>();
    try (CidrEventSpan ignored = new CidrEventSpan("debug", "evaluate", expression)){
      getProtobufClient().sendMessageAndWaitForReply(req, ProtocolResponses.EvaluateExpression_Res.class, res -> {
        if (res.getCommonResponse().getIsValid()) {
          if (res.hasResult()) {
            final Model.LLDBValue lldbValue = res.getResult();

            final LLValue value = createLLValue(lldbValue, expression);
            result.set(value);
          }
          else {
            errorMessage.set(NO_RESULT);
          }
        }
        else {
          final String error = res.getCommonResponse().getErrorMessage();
          errorMessage.set(error);
        }
      }, 0L);
    }
    catch (ProtobufTimedOutException e) {
      throw new DebuggerEvaluationTimedOutException(expression);
    }
    if (!errorMessage.isNull()) {
      String message = errorMessage.get();
      if (NO_RESULT.equals(message)) {
        // The synthetic void result has backend id 0, empty data and a cached child count of 0, so
        // displaying it never needs a request.
        LLValue resultValue = new LLValue("result", "void", null, "");
        resultValue.putUserData(LLVALUE_ID, 0);
        resultValue.putUserData(LLVALUE_DATA, new LLValueData("", null, false, false, false));
        resultValue.putUserData(CHILDREN_COUNT_CACHE, 0);
        return resultValue;
      }
      // Strips LLDB's parse-error wrapper. For example "error: use of undeclared identifier
      // 'x'\nerror: 1 error parsing expression\n" gives "use of undeclared identifier 'x'"; text
      // that does not match is kept whole.
      final Pattern p = Pattern.compile("error: (.*)\nerror: \\d+ error[s]? parsing expression\n");
      final Matcher matcher = p.matcher(message);
      if (matcher.find()) {
        message = matcher.group(1);
      }
      throw new DebuggerCommandException(message);
    }
    if (result.isNull()) {
      throw new ExecutionException(LLDBBundle.message("error.unknown.evaluation.error"));
    }
    return result.get();
  }

  /**
   * Uses LLDB's function bounds for the address when they can be obtained and contain it.
   * Otherwise it disassembles the fallback range without a function name.
   */
  @NotNull
  @Override
  public List<LLInstruction> disassembleFunction(@NotNull Address address, @NotNull AddressRange fallbackRange)
    throws ExecutionException, DebuggerCommandException {
    // Precondition: the fallback range must contain the address, since it stands in whenever the
    // function bounds are unusable.
    assert fallbackRange.contains(address);

    final Model.LLDBContextInfo contextInfo;
    try {
      final ProtocolResponses.ContextInfo_Res res =
        sendMessageAndWaitForReply(ProtobufMessageFactory.contextInfo(address.getUnsignedLongValue()), ProtocolResponses.ContextInfo_Res.class);
      contextInfo = res.hasContextInfo() ? res.getContextInfo() : null;
    }
    catch (LLDBDriverException ex) {
      // A failed context request falls back silently to the given range without a symbol name.
      return disassembleRange(fallbackRange, null);
    }
    if (contextInfo == null) {
      return disassembleRange(fallbackRange, null);
    }

    final Address startAddr = Address.fromUnsignedLong(contextInfo.getStartAddr());
    final Address endAddr = Address.fromUnsignedLong(contextInfo.getEndAddr());
    final AddressRange range = AddressUtil.addressRangeExclusive(startAddr, endAddr);
    if (!range.contains(address)) {
      return disassembleRange(fallbackRange, null);
    }

    final String functionName = contextInfo.getName();
    // Function ranges larger than 64 KiB are clipped to the fallback range. For example bounds
    // from 0x1000 to 0x31000 (196608 bytes) are intersected, while a 4 KiB function is used whole.
    final AddressRange saneRange = range.getSize() > 64 * 1024 ? range.intersectWith(fallbackRange) : range;
    return disassembleRange(saneRange, functionName);
  }

  @NotNull
  @Override
  public List<LLInstruction> disassemble(@NotNull AddressRange range) throws ExecutionException {
    return disassembleRange(range, null);
  }

  /**
   * The end is coerced from the range before sending. When a function name is given, each
   * instruction's offset is its address minus the range start, so 0x1010 in a range starting at
   * 0x1000 gets offset 16.
   */
  protected List<LLInstruction> disassembleRange(@NotNull AddressRange range, @Nullable String functionName)
    throws ExecutionException {
    final long start = range.getStart().unsignedLongValue();
    final long end = AddressUtil.getEndCoerced(range).unsignedLongValue();
    final ProtocolResponses.Disassemble_Res disassembleRes =
      sendMessageAndWaitForReply(ProtobufMessageFactory.disassemble(start, end), ProtocolResponses.Disassemble_Res.class);
    final List<LLInstruction> instructions = new ArrayList<>(disassembleRes.getInstructionsCount());
    for (Model.LLDBInstruction instruction : disassembleRes.getInstructionsList()) {
      final long addr = instruction.getAddr();
      final LLSymbolOffset functionOffset = functionName == null ? null : new LLSymbolOffset(functionName, addr - start);
      final LLInstruction llInstruction = LLInstruction.create(Address.fromUnsignedLong(addr), instruction.getOpcodes(),
                                                               instruction.getMnemonic(), instruction.getOperands(),
                                                               instruction.getComment(), functionOffset);
      instructions.add(llInstruction);
    }
    return instructions;
  }

  /**
   * Module names are the keys of the cached section map, so the list reflects the modules present
   * when that map was first filled.
   */
  @NotNull
  @Override
  public List<LLModule> getLoadedModules() throws ExecutionException {
    final Map<String, List<LLSection>> sectionsMap = doGetSectionsMap();
    final List<LLModule> list = ContainerUtil.map(sectionsMap.keySet(), name -> new LLModule(name));
    return list;
  }

  @NotNull
  @Override
  public List<LLSection> getModuleSections(@NotNull LLModule module) throws ExecutionException, DebuggerCommandException {
    final Map<String, List<LLSection>> sectionsMap = doGetSectionsMap();
    if (!sectionsMap.containsKey(module.getName())) {
      throw new DebuggerCommandException("Can't find module " + module);
    }
    return sectionsMap.get(module.getName());
  }

  /**
   * The map is created before the request and reused on every later call, so sections are fetched
   * at most once per driver. A module name that appears twice keeps the sections from its last
   * occurrence.
   */
  @NotNull
  protected Map<String, List<LLSection>> doGetSectionsMap() throws ExecutionException {
    if (mySectionsMap == null) {
      mySectionsMap = new HashMap<>();
      getProtobufClient().sendMessageAndWaitForReply(ProtobufMessageFactory.dumpSections(), ProtocolResponses.DumpSections_Res.class, res -> {
        for (Model.LLDBModule module : res.getModulesList()) {
          final List<LLSection> llSections = ContainerUtil.map(module.getSectionsList(),
                                                               section -> new LLSection(section.getName(),
                                                                                        section.getFlagsList(),
                                                                                        AddressUtil.addressRangeExclusive(
                                                                                          Address.fromUnsignedLong(section.getStart()),
                                                                                          Address.fromUnsignedLong(section.getEnd())
                                                                                        )));
          mySectionsMap.put(module.getName(), llSections);
        }
      });
    }
    return mySectionsMap;
  }

  /**
   * Requests the half-open range [start, endInclusive + 1). A reply whose byte count differs from
   * the range size counts as a failure, and a successful read is returned as a single hunk.
   */
  @NotNull
  @Override
  public List<LLMemoryHunk> dumpMemory(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException {
    final Ref<ByteString> result = Ref.create();
    final Ref<DebuggerCommandException> exception = Ref.create();
    getProtobufClient().sendMessageAndWaitForReply(
      ProtobufMessageFactory.dumpMemory(range.getStart().unsignedLongValue(), range.getEndInclusive().getUnsignedLongValue() + 1),
      ProtocolResponses.DumpMemory_Res.class,
      res -> {
        if (!res.getCommonResponse().getIsValid()) {
          exception.set(new DebuggerCommandException(res.getCommonResponse().getErrorMessage()));
        }
        else if (res.getData().size() != range.getSize()) {
            exception.set(new DebuggerCommandException("Unable to read memory "+ range));
          }
        else {
          result.set(res.getData());
        }
      });
    if (!exception.isNull()) {
      throw exception.get();
    }
    final LLMemoryHunk hunk = new LLMemoryHunk(range, result.get().toByteArray());
    List<LLMemoryHunk> list = new LinkedList<>();
    list.add(hunk);
    return list;
  }

  /**
   * Joins the executable and its parameters with spaces after escaping each one. The reply wait is
   * the command timeout plus 10 seconds, for example 5 seconds gives 15000 ms. An invalid reply
   * throws with the backend's text or a default message.
   */
  @Override
  @NotNull
  public ShellCommandResult executeShellCommand(@NotNull String executable,
                                                @Nullable List<String> params,
                                                @Nullable String workingDir,
                                                int timeoutSecs)
    throws ExecutionException {
    final Ref<ShellCommandResult> result = new Ref<>();
    final Ref<@NlsContexts.DialogMessage String> errorMessage = new Ref<>();
    final List<String> args = new LinkedList<>();
    args.add(executable);
    if (params != null) {
      args.addAll(params);
    }
    final String command = StringUtil.join(args, arg -> StringUtil.escapeCharCharacters(arg), " ");
    getProtobufClient().sendMessageAndWaitForReply(
      ProtobufMessageFactory.executeShellCommand(command, workingDir, timeoutSecs),
      ProtocolResponses.ExecuteShellCommand_Res.class,
      res -> {
        ProtocolResponses.CommonResponse commonResponse = res.getCommonResponse();
        if (!commonResponse.getIsValid()) {
          @NlsSafe final String message = commonResponse.getErrorMessage();
          errorMessage.set(!StringUtil.isEmpty(message) ? message : LLDBBundle.message("error.invalid.shell.command.response"));
        }
        else {
          result.set(new ShellCommandResult(res.getOutput(), res.getStatus(), res.getSignal()));
        }
      },
      (timeoutSecs + 10) * 1000L);
    if (!errorMessage.isNull()) {
      throw new ExecutionException(errorMessage.get());
    }
    return result.get();
  }

  /**
   * Deprecated forwarder; the command runs with thread and frame -1, and its output is discarded.
   */
  @Override
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2021.3")
  public void executeConsoleCommand(@NotNull String command) throws ExecutionException {
    executeInterpreterCommand(-1, -1, command);
  }

  @Override
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2021.3")
  public void executeConsoleCommand(long threadId, int frameIndex, @NotNull String command) throws ExecutionException {
    executeInterpreterCommand(threadId, frameIndex, command);
  }

  @Override
  @NotNull
  public String executeInterpreterCommand(@NotNull String command) throws ExecutionException {
    return executeInterpreterCommand(-1, -1, command);
  }

  /**
   * Echoes the command's stderr and then its stdout to the debugger console, and returns the
   * stdout text, or "" when the reply has none.
   */
  @NotNull
  @Override
  public String executeInterpreterCommand(long threadId, int frameIndex, @NotNull String command) throws ExecutionException {
    final Protocol.CompositeRequest request = ProtobufMessageFactory.handleConsoleCommand(threadId, frameIndex, command);
    final ProtocolResponses.HandleConsoleCommand_Res reply = sendMessageAndWaitForReply(request, ProtocolResponses.HandleConsoleCommand_Res.class);
    if (reply.hasErr()) {
      handleDebuggerOutput(asNlsSafe(reply.getErr()), ProcessOutputTypes.STDERR);
    }
    if (reply.hasOut()) {
      handleDebuggerOutput(asNlsSafe(reply.getOut()), ProcessOutputTypes.STDOUT);
      return reply.getOut();
    }
    return "";
  }

  /**
   * The completion list is returned as a single page with hasMore set to false.
   */
  @NotNull
  @Override
  public ResultList<String> completeConsoleCommand(@NotNull String command, int pos) throws ExecutionException {
    final Protocol.CompositeRequest request = ProtobufMessageFactory.handleCompletion(command, pos);
    final ProtocolResponses.HandleCompletion_Res reply = sendMessageAndWaitForReply(request, ProtocolResponses.HandleCompletion_Res.class);
    final ResultList<String> list = ResultList.create(reply.getCompletionList(), false);
    return list;
  }

  /**
   * Passes the stop, pass and notify flags to LLDB unchanged; an invalid reply raises
   * LLDBDriverException.
   */
  @Override
  public void handleSignal(@NotNull String signalName, boolean stop, boolean pass, boolean notify)
    throws ExecutionException {
    final ThrowIfNotValid<ProtocolResponses.HandleSignal_Res> responseHandler =
      new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.handle.signal"));
    final Protocol.CompositeRequest handleSignalReq =
      ProtobufMessageFactory.handleSignal(signalName, stop, pass, notify);
    sendMessageAndWaitForReply(handleSignalReq, ProtocolResponses.HandleSignal_Res.class, responseHandler);
  }

  @Override
  protected String getPromptText() {
    return "lldb";
  }

  /**
   * Always returns the same proxy, so callers may keep it across launches; writes go to the
   * current target input.
   */
  @Override
  public OutputStream getProcessInput() {
    return myProcessInputProxy;
  }

  /**
   * Exposes the underlying stream directly, which may be null before launch or after the frontend
   * exits.
   */
  @TestOnly
  public OutputStream getProcessInputInternalStream() {
    return myProcessInput;
  }

  /**
   * Only ids.get(0) is sent, and an empty list throws from get before any request is made.
   */
  @Override
  public void removeWatchpoint(@NotNull List<Integer> ids) throws ExecutionException {
    final int num = ids.get(0);
    final ThrowIfNotValid<ProtocolResponses.RemoveWatchpoint_Res> responseHandler =
      new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.remove.watchpoint"));
    final Protocol.CompositeRequest req = ProtobufMessageFactory.removeWatchpoint(num);
    sendMessageAndWaitForReply(req, ProtocolResponses.RemoveWatchpoint_Res.class, responseHandler);
  }

  /**
   * Failures are not cached, so a later call asks the backend again; a successful count is cached
   * on the value.
   */
  @NotNull
  @Override
  public Integer getChildrenCount(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    final Integer cached = value.getUserData(CHILDREN_COUNT_CACHE);
    if (cached != null) {
      return cached;
    }

    final Protocol.CompositeRequest request = ProtobufMessageFactory.getChildrenCount(valId(value));
    final Ref<String> errorMessage = new Ref<>();
    final Ref<Integer> result = Ref.create(0);
    getProtobufClient().sendMessageAndWaitForReply(request, ProtocolResponses.GetChildrenCount_Res.class, res -> {
      boolean isValid = res.getCommonResponse().getIsValid();
      if (!isValid) {
        errorMessage.set(res.getCommonResponse().getErrorMessage());
      }
      else {
        result.set(res.getCount());
      }
    }, 0L);
    if (!errorMessage.isNull()) {
      throw new DebuggerCommandException(errorMessage.get());
    }

    value.putUserData(CHILDREN_COUNT_CACHE, result.get());
    return result.get();
  }

  /**
   * Returns the address reported by a valid reply and throws the backend's error text otherwise.
   */
  public long getValueAddress(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    final Protocol.CompositeRequest request = ProtobufMessageFactory.getValueAddress(valId(value));
    final Ref<String> errorMessage = new Ref<>();
    final Ref<Long> result = Ref.create();
    getProtobufClient().sendMessageAndWaitForReply(request, ProtocolResponses.GetValueAddress_Res.class, res -> {
      boolean isValid = res.getCommonResponse().getIsValid();
      if (!isValid) {
        errorMessage.set(res.getCommonResponse().getErrorMessage());
      }
      else {
        result.set(res.getAddress());
      }
    }, 0L);
    if (!errorMessage.isNull()) {
      throw new DebuggerCommandException(errorMessage.get());
    }
    return result.get();
  }

  /**
   * Fetches a value's data on first access. It is always paired with getLLValueData, which runs it
   * once and discards it afterwards.
   */
  private class LLValueDataLoader {
    @NotNull
    public LLValueData loadData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
      // The second argument is passed to the factory as given; the reply's description is optional
      // and becomes null when absent.
      final Protocol.CompositeRequest req = ProtobufMessageFactory.getValueData(valId(value), 1000);
      final Ref<Model.LLDBValueData> lldbDataRef = Ref.create();
      final Ref<DebuggerCommandException> exception = Ref.create();

      getProtobufClient().sendMessageAndWaitForReply(req, ProtocolResponses.GetValueData_Res.class, res -> {
        final ProtocolResponses.CommonResponse commonResponse = res.getCommonResponse();
        if (!commonResponse.getIsValid()) {
          exception.set(new DebuggerCommandException(commonResponse.getErrorMessage()));
          return;
        }
        lldbDataRef.set(res.getValue());
      });

      if (!exception.isNull()) {
        throw exception.get();
      }

      final Model.LLDBValueData lldbData = lldbDataRef.get();
      return new LLValueData(
        lldbData.getValue(),
        lldbData.hasDescription() ? lldbData.getDescription() : null,
        lldbData.getHasLongerDescription(),
        lldbData.getMayHaveChildren(),
        lldbData.getIsSynthetic()
      );
    }
  }

  /**
   * Entry point for every message the ProtobufServer delivers; each one is traced in a "debug"
   * span named after its class.
   */
  @Override
  public void consume(@NotNull Message generatedMessage) {
    try (CidrEventSpan ignored = new CidrEventSpan("debug", () -> "consume (" + generatedMessage.getClass().getSimpleName() + ")",
                                                   generatedMessage::toString)) {
      handleMessage(generatedMessage);
    }
  }

  /**
   * Dispatches by broadcast type; types not listed here are ignored.
   */
  private void handleMessage(@NotNull Message generatedMessage) {
    if (generatedMessage instanceof Broadcasts.Initialized_Message) {
      final Broadcasts.Initialized_Message init = (Broadcasts.Initialized_Message)generatedMessage;
      // The first broadcast from the frontend; haveConnection finishes setup and completes the
      // connection future.
      haveConnection(init.getVersionString());
    }
    else if (generatedMessage instanceof Broadcasts.ProcessExited_Broadcast) {
      final Broadcasts.ProcessExited_Broadcast exit = (Broadcasts.ProcessExited_Broadcast)generatedMessage;
      int exitCode = exit.getExitCode();
      String exitDescription = exit.hasExitDescription() ? exit.getExitDescription() : null;
      // On macOS, an exit code of 0 together with a "Terminated due to signal N" description is
      // rewritten to 128 + N and the description is dropped, so "Terminated due to signal 9" gives
      // 137. Unparsable text gives -1 and leaves both unchanged.
      if (SystemInfo.isMac && exitCode == 0 && exitDescription != null && exitDescription.startsWith(TERMINATED_DUE_TO_SIGNAL)) {
        int signal = StringUtil.parseInt(exitDescription.substring(TERMINATED_DUE_TO_SIGNAL.length()).trim(), -1);
        if (signal > 0) {
          exitCode = 128 + signal;
          exitDescription = null;
        }
      }
      handleTargetFinished(exitCode, exitDescription);
    }
    else if (generatedMessage instanceof Broadcasts.ProcessRunning_Broadcast) {
      // Reading and clearing the pending pid means only the first running broadcast after an
      // attach reports handleAttached.
      final Integer attachedTo = myAsyncAttachingTo;
      myAsyncAttachingTo = null;
      if (attachedTo != null) {
        handleAttached(attachedTo);
      }
      handleRunning();
    }
    else if (generatedMessage instanceof Broadcasts.ProcessInterrupted_Broadcast) {
      // Temporary breakpoints from runTo are removed on every stop, whatever its reason; failures
      // are ignored so the stop is still reported.
      try {
        removeTemporaryBreakpoints();
      }
      catch (ExecutionException ignored) {
      }
      final Broadcasts.ProcessInterrupted_Broadcast interrupted_broadcast = (Broadcasts.ProcessInterrupted_Broadcast)generatedMessage;
      Model.LLDBThread lldbThread = interrupted_broadcast.getThread();
      final LLThread thread = newLLThread(lldbThread);
      final LLFrame frame = newLLFrame(interrupted_broadcast.getFrame());
      final StopPlace stopPlace = new StopPlace(thread, frame);
      // Recorded before the stop is reported, so step requests issued from the handlers target
      // this thread.
      myStoppedThreadID = stopPlace.thread.getId();

      final Model.ThreadStopReasonInfo stopReasonInfo = lldbThread.hasStopReasonInfo() ? lldbThread.getStopReasonInfo() : null;
      final Model.ThreadStopReason stopReason = stopReasonInfo == null ? null : stopReasonInfo.getStopReason();
      // Breakpoint and watchpoint stops need a codepoint id. Without one they fall through to the
      // final branch and are reported as a plain interruption.
      if (stopReason == Model.ThreadStopReason.ThreadStopReasonBreakpoint && stopReasonInfo.hasCodepointId()) {
        handleBreakpoint(stopPlace, stopReasonInfo.getCodepointId());
      }
      else if (stopReason == Model.ThreadStopReason.ThreadStopReasonWatchpoint && stopReasonInfo.hasCodepointId()) {
        handleWatchpoint(stopPlace, stopReasonInfo.getCodepointId());
      }
      else if (stopReason == Model.ThreadStopReason.ThreadStopReasonSignal) {
        final int signal = stopReasonInfo.getSignal();
        final String signalName = stopReasonInfo.getSignalName();
        // Signals that end the target are reported as termination, not as a stop. Otherwise the
        // signal name is shown, or the number when the name is empty.
        if (isTargetTerminationSignal(signal)) {
          handleTargetTerminated();
        } else {
          handleSignal(stopPlace, !signalName.isEmpty() ? signalName : String.valueOf(signal), stopReasonInfo.getStopDescription());
        }
      }
      else if (stopReason == Model.ThreadStopReason.ThreadStopReasonException) {
        // The exception location is passed with its optional file and hash, and its line converted
        // to 0-based (-1 when absent).
        handleException(stopPlace,
                        Address.fromUnsignedLong(stopReasonInfo.getAddress()),
                        stopReasonInfo.hasFile() ? stopReasonInfo.getFile() : null,
                        createSourceFileHash(stopReasonInfo.hasHashType() ? stopReasonInfo.getHashType() : null,
                                             stopReasonInfo.hasHash() ? stopReasonInfo.getHash() : null),
                        stopReasonInfo.hasLine() ? stopReasonInfo.getLine() - 1 : -1,
                        stopReasonInfo.getStopDescription());
      }
      else {
        handleInterrupted(stopPlace);
      }
    }
    else if (generatedMessage instanceof Broadcasts.ChangePrompt_Broadcast) {
      final Broadcasts.ChangePrompt_Broadcast prompt = (Broadcasts.ChangePrompt_Broadcast)generatedMessage;
      handlePrompt(prompt.getPrompt());
    }
    else if (generatedMessage instanceof Broadcasts.ReadyForCommands_Broadcast) {
      final Broadcasts.ReadyForCommands_Broadcast msg = (Broadcasts.ReadyForCommands_Broadcast)generatedMessage;
      // The prompt callback receives true only when the ready value is 0.
      handlePrompt(msg.getReady() == 0);
    }
    else if (generatedMessage instanceof Broadcasts.CommandsInterpreter_Broadcast) {
      final Broadcasts.CommandsInterpreter_Broadcast msg = (Broadcasts.CommandsInterpreter_Broadcast)generatedMessage;
      handleDebuggerOutput(asNlsSafe(msg.getMessage()), ProcessOutputTypes.STDOUT);
    }
    else if (generatedMessage instanceof Broadcasts.TargetProcessOutput_Broadcast) {
      final Broadcasts.TargetProcessOutput_Broadcast outputBroadcast = (Broadcasts.TargetProcessOutput_Broadcast)generatedMessage;
      // LLDB reports target output separately from its own console output; stdout maps to STDOUT
      // and every other type to STDERR.
      handleTargetOutput(asNlsSafe(outputBroadcast.getText()), outputType2ProcessOutputKey(outputBroadcast.getOutputType()));
    }
    else if (generatedMessage instanceof Broadcasts.LogMessage_Broadcast) {
      final Broadcasts.LogMessage_Broadcast msg = (Broadcasts.LogMessage_Broadcast)generatedMessage;
      final String message = msg.getMessage();
      // Backend log lines go to the IDE log at info level.
      CidrDebuggerLog.LOG.info(message);
    }
    else if (generatedMessage instanceof Broadcasts.ModulesLoaded_Broadcast) {
      final Broadcasts.ModulesLoaded_Broadcast msg = (Broadcasts.ModulesLoaded_Broadcast)generatedMessage;
      // Module names are trimmed before being reported.
      final List<LLModule> lst = ContainerUtil.map(msg.getModulesList(), moduleName -> new LLModule(moduleName.trim()));
      handleModulesLoaded(lst);
    }
    else if (generatedMessage instanceof Broadcasts.BreakpointChanged_Broadcast) {
      final Broadcasts.BreakpointChanged_Broadcast msg = (Broadcasts.BreakpointChanged_Broadcast)generatedMessage;
      final Model.LLDBBreakpoint brk = msg.getBreakpoint();
      // Every location-level change (added, removed or resolved) is reported as an update of the
      // whole breakpoint, rebuilt from the broadcast.
      switch (msg.getEventType()) {
        case Added:
          handleBreakpointAdded(makeBreakpoint(brk));
          break;
        case Removed:
          handleBreakpointRemoved(makeBreakpoint(brk));
          break;
        case LocationsAdded:
        case LocationsRemoved:
        case LocationsResolved:
          handleBreakpointUpdated(makeBreakpoint(brk));
      }
    }
  }

  /**
   * Only the explicit stdout type maps to STDOUT; every other output type is treated as stderr.
   */
  private static Key outputType2ProcessOutputKey(Model.OutputType outputType) {
    return outputType == Model.OutputType.OutputTypeStdout ? ProcessOutputTypes.STDOUT : ProcessOutputTypes.STDERR;
  }

  /**
   * Reply checker used as the response handler. consume records validity and error text, and
   * throwIfNeeded later raises the subclass's exception when the reply was invalid or never
   * arrived.
   */
  protected abstract static class ResponseMessageConsumer<T extends Message, E extends Exception> implements Consumer<T> {
    private @NlsContexts.DialogMessage String myMessage;

    public ResponseMessageConsumer(@NlsContexts.DialogMessage String message) {
      myMessage = message;
    }

    /**
     * Stays false until a valid CommonResponse is seen, so a handler that never received a reply
     * reports failure.
     */
    private boolean myIsValid = false;

    /**
     * Subclasses choose the exception type; throwIfNeeded is the only caller.
     */
    abstract void throwError() throws E;

    @Override
    public void consume(T message) {
      // Scans every set field for a CommonResponse. When several are present, the last one scanned
      // decides validity.
      final Map<Descriptors.FieldDescriptor, Object> allFields = message.getAllFields();
      for (Object val : allFields.values()) {
        if (val instanceof ProtocolResponses.CommonResponse) {
          ProtocolResponses.CommonResponse commonResponse = (ProtocolResponses.CommonResponse)val;
          myIsValid = commonResponse.getIsValid();
          if (!myIsValid && commonResponse.hasErrorMessage()) {
            @NlsSafe String errorMessage = commonResponse.getErrorMessage();
            // A non-blank backend error replaces the default message; a blank one keeps it.
            if (!StringUtil.isEmptyOrSpaces(errorMessage)) {
              myMessage = errorMessage;
            }
          }
        }
      }
    }

    /**
     * Throws only when the recorded state is invalid; call it after the reply has been waited for.
     */
    public void throwIfNeeded() throws E {
      if (!myIsValid) {
        throwError();
      }
    }

    @NlsContexts.DialogMessage
    public String getMessage() {
      return myMessage;
    }

    public boolean isValid() {
      return myIsValid;
    }
  }

  /**
   * Invalid replies raise LLDBDriverException with the backend's text or the default message.
   */
  protected static class ThrowIfNotValid<T extends Message> extends ResponseMessageConsumer<T, LLDBDriverException> {
    public ThrowIfNotValid(@NlsContexts.DialogMessage String message) {
      super(message);
    }

    @Override
    public void consume(T message) {
      super.consume(message);
    }

    @Override
    public void throwIfNeeded() throws LLDBDriverException {
      super.throwIfNeeded();
    }

    @Override
    public void throwError() throws LLDBDriverException {
      throw new LLDBDriverException(getMessage());
    }
  }

  /**
   * Variant used where callers expect a command failure rather than a driver failure, as in the
   * jump requests.
   */
  protected static class ThrowDebuggerCommandExceptionIfNotValid<T extends Message> extends ResponseMessageConsumer<T, DebuggerCommandException> {
    public ThrowDebuggerCommandExceptionIfNotValid(@NlsContexts.DialogMessage String message) {
      super(message);
    }

    @Override
    public void throwError() throws DebuggerCommandException {
      throw new DebuggerCommandException(getMessage());
    }
  }

  /**
   * Target input for remote launches: bytes are decoded with the frontend command line's charset
   * and sent to LLDB as process input. Dispatch failures are rethrown as IOException.
   */
  private class ProcessInputDispatcher extends OutputStream {
    @Override
    public void write(int b) throws IOException {
      LOG.error("Shouldn't be here");
    }

    @Override
    public void write(byte @NotNull [] bytes, int offset, int length) throws IOException {
      try {
        String input = new String(bytes, offset, length, myLLDBCommandLine.getCharset());
        dispatchInput(input, Model.DispatchTarget.DispatchTargetProcess);
      }
      catch (ExecutionException e) {
        throw new IOException(e);
      }
    }
  }

  /**
   * Sent without waiting, with a handler that ignores the reply, so a write to the target's input
   * does not block on the backend.
   */
  private void dispatchInput(String input, Model.DispatchTarget target) throws ExecutionException {
    Protocol.CompositeRequest request = ProtobufMessageFactory.dispatchInput(input, target);
    getProtobufClient()
      .sendMessage(request, ProtocolResponses.DispatchInput_Res.class, res -> {});
  }

  /**
   * The flag is inverted: passing true sets step-in-avoid-nodebug to false, so stepping enters
   * frames without debug info.
   */
  private void lldbSetStepIntoNoDebug(boolean value) throws ExecutionException {
    lldbSet("target.process.thread.step-in-avoid-nodebug", !value);
  }

  /**
   * Runs when the Initialized broadcast arrives. It uses myProtobufServer directly, because
   * getProtobufClient would wait on the very future this method completes. Settings, logging, the
   * autorun script, type summaries, the objc category, the filtering policy and the STL formatters
   * are applied in that order before the future completes, and any exception fails it instead.
   */
  private void haveConnection(@NotNull String version) {
    handlePrompt();
    try {
      // The version string is parsed and kept before any setting is sent.
      myLLDBVersion = LLDBDriverConfiguration.parseVersion(version);
      lldbSetStepIntoNoDebug(false);
      lldbSet("target.process.thread.step-out-avoid-nodebug", true);
      if (CidrDebuggerLog.LOG.isTraceEnabled()) {
        // With trace logging, LLDB's own default log channel is written to lldb.log in the same
        // log directory.
        final String logPath = getLogDir() + "/lldb.log";
        myProtobufServer.sendMessageAndWaitUntilSent(
          ProtobufMessageFactory.handleConsoleCommand(-1, -1, "log enable -f " + logPath + " lldb default"),
          ProtocolResponses.HandleConsoleCommand_Res.class,
          res -> {
          });
      }
      if (myAutorunScriptName != null) {
        executeConsoleCommandAndHandleOutput(String.format("command script import \"%s\"", myAutorunScriptName));
      }

      // Char types are summarised as their number followed by the usual character display, signed
      // for char and signed char and unsigned for unsigned char.
      final String[] typeSummaryConsoleCommands = {
        createTypeSummaryConsoleCommand("${var%d} ${var}", "cplusplus", "char", "signed char"),
        createTypeSummaryConsoleCommand("${var%u} ${var}", "cplusplus", "unsigned char")
      };
      for (String typeSummaryConsoleCommand : typeSummaryConsoleCommands) {
        myProtobufServer.sendMessageAndWaitUntilSent(ProtobufMessageFactory.handleConsoleCommand(-1, -1, typeSummaryConsoleCommand), ProtocolResponses.HandleConsoleCommand_Res.class, res -> {});
      }
      myProtobufServer.sendMessageAndWaitUntilSent(ProtobufMessageFactory.handleConsoleCommand(-1, -1, "type category enable objc"), ProtocolResponses.HandleConsoleCommand_Res.class, res -> {});

      // Read from the global settings and recorded first, so setValuesFilteringEnabled later
      // compares against the value actually sent.
      myValuesFilteringEnabled = CidrDebuggerSettings.getInstance().VALUES_FILTER_ENABLED;
      myProtobufServer.sendMessageAndWaitUntilSent(ProtobufMessageFactory.setValuesFilteringEnabled(myValuesFilteringEnabled),
                                                   ProtocolResponses.ValuesFilteringPolicy_Res.class,
                                                   new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.set.values.filtering.policy")));

      // Only the exact value Boolean.TRUE on the frontend command line enables the STL formatter
      // import.
      if (myLLDBCommandLine.getUserData(ENABLE_STL_RENDERERS) == Boolean.TRUE) {
        executeConsoleCommandAndHandleOutput("script import lldb_formatters.jetbrains_stl_formatters");
      }
      // From here on, getProtobufClient stops blocking and requests from other callers can
      // proceed.
      myConnectedClient.complete(myProtobufServer);
    }
    catch (Exception e) {
      // Any setup failure fails the future, so every waiting and later request fails with the same
      // cause.
      this.myConnectedClient.completeExceptionally(e);
    }
  }

  /**
   * These setup commands are expected to print nothing, so any stdout or stderr they produce is
   * shown to the user as a formatter-setup error message.
   */
  private void executeConsoleCommandAndHandleOutput(@NonNls @NotNull String command) throws ProtobufTimedOutException {
    myProtobufServer.sendMessageAndWaitUntilSent(ProtobufMessageFactory.handleConsoleCommand(-1, -1, command),
                                                 ProtocolResponses.HandleConsoleCommand_Res.class,
                                                 res -> {
                                                   if (res.hasOut() || res.hasErr()) {
                                                     String message = LLDBBundle.message("error.during.data.formatters.setup.0.1",
                                                                                         res.hasOut() ? "\n" + res.getOut() : "",
                                                                                         res.hasErr() ? "\n" + res.getErr() : "");
                                                     handleTargetOutput(message, ProcessOutputTypes.SYSTEM);
                                                   }
                                                 });
  }

  /**
   * Builds an LLDB "type summary add" command. For example "${var%u} ${var}", category "cplusplus"
   * and type "unsigned char" give the summary and type name, each passed through stringify, with
   * "--category cplusplus"; a null category becomes "default".
   */
  @Contract(pure = true)
  @NotNull
  protected String createTypeSummaryConsoleCommand(@NotNull String summaryString, @Nullable String category, String @NotNull ... typeNames) {
    return String.format("type summary add --skip-pointers --summary-string %s --category %s %s",
                         stringify(summaryString),
                         category != null ? category : "default",
                         Arrays.stream(typeNames).map(DebuggerDriver::stringify).collect(Collectors.joining(" ")));
  }

 /**
  * Booleans are written as LLDB's "true" or "false" literals.
  */
 protected void lldbSet(@NotNull String setting, boolean enabled) throws ExecutionException {
    lldbSet(setting, enabled ? "true" : "false");
  }

  /**
   * A non-null value sends "settings set <setting> <value>" and null sends "settings remove
   * <setting>". It uses myProtobufServer directly, so it also works inside haveConnection before
   * the connection future completes.
   */
  protected void lldbSet(@NotNull String setting, @Nullable String value) throws ExecutionException {
    final String settingCommand = value != null ? "set " + setting + " " + value : "remove " + setting;
    myProtobufServer.sendMessageAndWaitUntilSent(ProtobufMessageFactory.handleConsoleCommand(-1, -1, "settings " + settingCommand),
                                                 ProtocolResponses.HandleConsoleCommand_Res.class,
                                                 new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.set.setting.to", setting,
                                                                                          value)));
  }
}
