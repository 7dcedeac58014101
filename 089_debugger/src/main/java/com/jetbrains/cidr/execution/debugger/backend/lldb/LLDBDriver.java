/*
 * Runs an LLDB frontend process and talks to it over a protobuf connection. The constructor starts
 * a ProtobufServer and then the frontend. The frontend's Initialized broadcast triggers
 * haveConnection, which applies settings and only then completes myConnectedClient. Every request
 * goes through getProtobufClient, which first rethrows any stored asynchronous fatal error and
 * then blocks on that future, so commands wait for the handshake. ResponseMessageConsumer
 * subclasses judge each reply by its CommonResponse validity flag and turn failures into
 * exceptions, while consume and handleMessage turn asynchronous broadcasts into the base class
 * handle* callbacks. LLValue objects carry their frontend id, a lazy data loader and a cached
 * children count as user data, and the thread id from the last stop steers every step request.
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
import com.jetbrains.cidr.execution.debugger.backend.FileLocation;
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
import com.jetbrains.cidr.execution.debugger.backend.features.RichValueDescriptionSupport;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.Broadcasts;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.Model;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.Protocol;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.ProtocolResponses;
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

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Implements Consumer<Message> because startDriver passes this driver to the ProtobufServer
 * constructor, and consume then receives every parsed incoming message.
 */
public class LLDBDriver extends DebuggerDriver implements Consumer<Message>, RichValueDescriptionSupport {
  public static final Logger LOG = CidrDebuggerLog.LOG;
  /**
   * Read from the driver command line's user data in haveConnection, and only an exact
   * Boolean.TRUE makes it import the STL formatter script during the handshake.
   */
  public static final Key<Boolean> ENABLE_STL_RENDERERS = Key.create("LLDBDriver.synthethicsEnabled");
  /**
   * LLVALUE_ID holds the frontend's numeric id for a value and is read by valId for every
   * value-based request. LLVALUE_DATA_LOADER is attached when the value is created. getLLValueData
   * swaps it for LLVALUE_DATA once the data has been fetched.
   */
  private static final Key<Integer> LLVALUE_ID = Key.create("LLDBDriver.LLVALUE_ID");
  private static final Key<LLValueDataLoader> LLVALUE_DATA_LOADER = Key.create("LLDBDriver.LLVALUE_DATA_LOADER");
  private static final Key<LLValueData> LLVALUE_DATA = Key.create("LLDBDriver.LLVALUE_DATA");

  /**
   * Filled by getChildrenCount after the first successful query. evaluate presets it to 0 on its
   * synthetic void result so that no request is ever sent for that value's children.
   */
  private static final Key<Integer> CHILDREN_COUNT_CACHE = Key.create("LLDBDriver.CHILDREN_COUNT_CACHE");
  /**
   * Internal marker that evaluate sets when a reply is valid but carries no result value. evaluate
   * then turns it into a synthetic void value instead of an error.
   */
  public static final String NO_RESULT = "<no result>";
  /**
   * Compared for exact equality with the error text of a failed remote launch in doLaunch. A match
   * is replaced by a user-facing locked-device message.
   */
  private static final String LOCKED_DEVICE_RESPONSE = "process launch failed: Locked";

  /**
   * Prefix of the exit description that handleMessage parses on macOS to recover the signal number
   * of a target killed by a signal.
   */
  private static final String TERMINATED_DUE_TO_SIGNAL = "Terminated due to signal ";

  //initialized in the constructor
  private GeneralCommandLine myLLDBCommandLine;
  /**
   * Set once in startDriver. Its termination listener fails the connection future, closes the
   * input stream and the log readers, tears down the server and reports the exit code.
   */
  private BaseProcessHandler myLLDBFrontendHandler;
  /**
   * Completed with the server by haveConnection on success. It completes exceptionally on an IO
   * error before the handshake, on frontend termination, or when setup throws. getProtobufClient
   * blocks on it, so no request can be sent before the handshake finishes.
   */
  private final CompletableFuture<ProtobufServer<ProtocolResponses.CompositeResponse>> myConnectedClient = new CompletableFuture<>();
  /**
   * Ids of the one-shot breakpoints created by runTo. All access is synchronized on the set
   * itself, and removeTemporaryBreakpoints empties it on every interrupt broadcast.
   */
  private final Set<Integer> myTemporaryBreakpoints = new HashSet<>();
  /**
   * Stable stream handed out by getProcessInput while the real target input behind it changes
   * between launches. Each method reads the volatile field once into a local, so a concurrent
   * reset to null cannot strike between the null check and the call. Writes made while no stream
   * is set are dropped silently.
   */
  private final OutputStream myProcessInputProxy = new OutputStream() {
    @Override
    public void write(int b) throws IOException {
      OutputStream input = myProcessInput;
      if (input != null) {
        input.write(b);
      }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      OutputStream input = myProcessInput;
      if (input != null) {
        input.write(b, off, len);
      }
    }

    @Override
    public void close() throws IOException {
      OutputStream input = myProcessInput;
      if (input != null) {
        input.close();
      }
    }

    @Override
    public void flush() throws IOException {
      OutputStream input = myProcessInput;
      if (input != null) {
        input.flush();
      }
    }
  };
  /**
   * Set by the launch paths to a Windows named pipe, a Unix pty or a ProcessInputDispatcher, and
   * closed and cleared when the frontend process terminates.
   */
  private @Nullable volatile OutputStream myProcessInput;
  /**
   * Holds the pid between sending an attach request and the next ProcessRunning broadcast.
   * handleMessage reads and clears it there, so handleAttached is reported exactly once per
   * attach.
   */
  private volatile Integer myAsyncAttachingTo; //used for async attach needs

  private final LLDBDriverConfiguration myStarter;
  /**
   * Last filtering state sent to the frontend, seeded from the IDE settings in haveConnection. It
   * lets setValuesFilteringEnabled skip requests that would change nothing.
   */
  private boolean myValuesFilteringEnabled;
  /**
   * Created in startDriver before the frontend command line is built. The handshake code and
   * lldbSet send through it directly rather than through getProtobufClient, because that method
   * waits on the future the handshake has yet to complete.
   */
  private ProtobufServer<ProtocolResponses.CompositeResponse> myProtobufServer;
  private final GLogOutputReaders myGLogOutputReaders;

  /**
   * Keeps the first fatal error raised after the connection was established, for example an IO
   * failure. checkErrors rethrows it once and then clears it.
   */
  private final AtomicReference<DebuggerFatalException> myAsyncFatalException = new AtomicReference<>();

  @Nullable
  private ToolVersion myLLDBVersion;

  /**
   * Capability bit mask reported in the Initialized broadcast. addForcedFileMapping tests its
   * lowest bit.
   */
  private long myCapabilities = 0;

  /**
   * Thread id of the last ProcessInterrupted broadcast. stepOver, stepInto, stepOut and
   * stepScripted all address their request to this thread.
   */
  private volatile long myStoppedThreadID;
  /**
   * Module name to sections cache. doGetSectionsMap fills it on first use and returns the same map
   * on every later call.
   */
  @Nullable private Map<String, List<LLSection>> mySectionsMap;
  /**
   * When the autorun script name is set, haveConnection imports it. When a step class name is set,
   * the matching step goes through stepScripted with that class instead of the built-in step
   * request.
   */
  @Nullable private String myAutorunScriptName = null;
  @Nullable private String myStepIntoClassName = null;
  @Nullable private String myStepOverClassName = null;
  @Nullable private String myStepOutClassName = null;


  /**
   * Fire-and-forget send of user text for the frontend to forward to the target. The empty reply
   * handler means neither success nor failure is observed. ProcessInputDispatcher uses it for
   * remote launches.
   */
  private void dispatchInput(String input, Model.DispatchTarget target) throws ExecutionException {
    Protocol.CompositeRequest request = ProtobufMessageFactory.dispatchInput(input, target);
    getProtobufClient().sendMessage(request, ProtocolResponses.DispatchInput_Res.class, resp -> {
    });
  }

  /**
   * checkErrors runs first so that a pending asynchronous fatal error surfaces before anything is
   * sent. ExecutionResult.get then blocks until the handshake completes the future, and fails with
   * its exception if the connection never came up.
   */
  protected ProtobufServer<ProtocolResponses.CompositeResponse> getProtobufClient() throws ExecutionException {
    checkErrors();
    return ExecutionResult.get(myConnectedClient);
  }

  /**
   * compareAndSet against null keeps only the first error. Later errors are dropped until
   * checkErrors has thrown and cleared the stored one.
   */
  private void storeAsyncFatalException(DebuggerFatalException e) {
    myAsyncFatalException.compareAndSet(null, e);
  }

  @Override
  public void checkErrors() throws ExecutionException {

    DebuggerFatalException exception = myAsyncFatalException.get();
    if (exception != null) {
      // Clears the slot only if it still holds the same error, then wraps it in a fresh
      // DebuggerFatalException so that each throw carries the caller's stack.
      myAsyncFatalException.compareAndSet(exception, null);
      throw new DebuggerFatalException(exception);
    }
  }

  /**
   * Shared by jumpToLine and jumpToAddress. It sends the jump request and builds a StopPlace from
   * the frame that getNewFrame pulls out of the reply. ThrowDebuggerCommandExceptionIfNotValid
   * makes an invalid reply a DebuggerCommandException. Error text containing "is outside the
   * current function" becomes JumpToLineOutsideCurrentFunctionException, so callers can tell a
   * jump refused for leaving the function from other failures.
   */
  @NotNull
  private <R extends Message, E extends Exception> StopPlace sendAndHandleJumpRequest(@NotNull final LLThread thread,
                                                                                     @NotNull final Message message,
                                                                                     @NotNull Class<R> responseClass,
                                                                                     @NotNull Function<R, Model.LLDBFrame> getNewFrame)
    throws ExecutionException, DebuggerCommandException, E {
    ThrowDebuggerCommandExceptionIfNotValid<R> errorHandler = new ThrowDebuggerCommandExceptionIfNotValid<>(
      LLDBBundle.message("error.invalid.response"));
    try {
      R response = sendMessageAndWaitForReply(message, responseClass, errorHandler);
      Model.LLDBFrame newFrame = getNewFrame.fun(response);
      return new StopPlace(thread, newLLFrame(newFrame));
    }
    catch (DebuggerCommandException ex) {
      String errorMessage = ex.getMessage();
      if (errorMessage != null && errorMessage.contains("is outside the current function")) {
        throw new JumpToLineOutsideCurrentFunctionException(errorMessage, ex);
      }
      throw (E)ex;
    }
  }

  /**
   * Uses the default handler, which throws LLDBDriverException carrying either the frontend's
   * error text or the generic invalid-response message.
   */
  @NotNull
  public <R extends Message> R sendMessageAndWaitForReply(@NotNull final Message message, @NotNull Class<R> responseClass)
    throws ExecutionException {
    ResponseMessageConsumer<? super R, LLDBDriverException> errorHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.invalid.response"));
    return sendMessageAndWaitForReply(message, responseClass, errorHandler);
  }

  @NotNull
  public <R extends Message, E extends Exception>
  R sendMessageAndWaitForReply(@NotNull final Message message,
                               @NotNull Class<R> responseClass,
                               @NotNull ResponseMessageConsumer<? super R, E> errorHandler)
    throws ExecutionException, E {
    // Passes a timeout of 0, the same value that resume and stepOut use outside unit-test mode.
    return sendMessageAndWaitForReply(message, responseClass, errorHandler, 0);
  }

  @NotNull
  public <R extends Message, E extends Exception>
  R sendMessageAndWaitForReply(@NotNull final Message message,
                               @NotNull Class<R> responseClass,
                               @NotNull ResponseMessageConsumer<? super R, E> errorHandler,
                               long msTimeout)
    throws ExecutionException, E {
    // The reply is stored only when the handler judges it valid. After the blocking send,
    // throwIfNeeded raises the handler's exception for an invalid reply, and also for a missing
    // one, because validity starts false until a CommonResponse is seen. The null check afterwards
    // turns any remaining absence of a reply into an ExecutionException naming the message.
    Ref<R> responseRef = Ref.create();
    Consumer<R> responseHandler = reply -> {
      errorHandler.consume(reply);
      if (!errorHandler.isValid()) {
        return;
      }

      responseRef.set(reply);
    };

    getProtobufClient().sendMessageAndWaitForReply(message, responseClass, responseHandler, msTimeout);
    errorHandler.throwIfNeeded();

    R response = responseRef.get();
    if (response == null) {
      throw new ExecutionException(LLDBBundle.message("error.null.response.to.message", message));
    }
    return response;
  }


  /**
   * Read only inside haveConnection, so a name set after the handshake has already run never gets
   * imported.
   */
  public void setAutorunScriptName(@Nullable String autorunScriptName) {
    myAutorunScriptName = autorunScriptName;
  }

  /**
   * A non-null class name makes stepInto issue a scripted step with that class in place of the
   * built-in step-into request. The other two step setters work the same way for stepOver and
   * stepOut.
   */
  public void setStepIntoClassName(@Nullable String stepIntoClassName) {
    myStepIntoClassName = stepIntoClassName;
  }

  public void setStepOverClassName(@Nullable String stepOverClassName) {
    myStepOverClassName = stepOverClassName;
  }

  public void setStepOutClassName(@Nullable String stepOutClassName) {
    myStepOutClassName = stepOutClassName;
  }

  @Override
  public void setRichValueDescriptionEnabled(boolean enable) throws ExecutionException {
    // For example, enable=true produces "jb_renderers_set_markup 1". It is sent as a global
    // console command with -1 for thread and frame, like the other console commands here.
    String command = String.format("jb_renderers_set_markup %d", enable ? 1 : 0);
    executeInterpreterCommand(-1, -1, command);
  }

  /**
   * Creates the GLog readers before startDriver because startDriver puts their log directory into
   * the frontend's environment. Frontend log lines only reach the trace log. Because startDriver
   * runs here, the frontend process is already launched when the constructor returns, and a
   * failure to open the server socket surfaces as ExecutionException.
   */
  public LLDBDriver(@NotNull Handler handler,
                    @NotNull LLDBDriverConfiguration starter,
                    @NotNull ArchitectureType architectureType) throws ExecutionException {
    super(handler);
    myStarter = starter;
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

  /**
   * In unit-test mode logs go to a testlog folder under the system path, otherwise to the regular
   * log path. The same directory receives the GLog files and, with trace logging on, the lldb.log
   * that haveConnection enables.
   */
  @NotNull
  private static File getLogDir() {
    return new File(ApplicationManager.getApplication().isUnitTestMode()
                    ? PathManager.getSystemPath() + "/testlog"
                    : PathManager.getLogPath());
  }

  @Override
  public boolean supportsWatchpointLifetime() {
    return false;
  }

  @Override
  public boolean supportsJumpToLine() {
    return true;
  }

  /**
   * Returns the handler of the frontend process, not of the debuggee.
   */
  @Override
  @NotNull
  public BaseProcessHandler getProcessHandler() {
    return myLLDBFrontendHandler;
  }

  @Override
  public boolean isInPromptMode() {
    return false;
  }

  /**
   * Port of the server created in startDriver. It reads myProtobufServer, so it is valid only once
   * startDriver has created the server.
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
   * Order matters here. The server is created first because createDriverCommandLine receives this
   * driver and getPort dereferences the server. The environment is filled in before the process
   * handler is created from the command line, and the termination listener tears down the same
   * server and readers set up above.
   */
  private void startDriver(@NotNull ArchitectureType architectureType) throws ExecutionException {
    try {
      // Incoming bytes are always parsed as a CompositeResponse. decompose tells the server which
      // messages are composite wrappers, responses or broadcasts, so that it can unpack their
      // inner message before dispatching.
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
        // Used only to give the trace span the simple class name of the request packed inside a
        // composite request.
        private boolean decomposeRequest(@NotNull Message request) {
          return request instanceof Protocol.CompositeRequest;
        }

        @Override
        public <ResponseType extends Message> void sendMessageAndWaitForReply(@NotNull Message message,
                                                                              @NotNull Class<ResponseType> responseClass,
                                                                              @NotNull Consumer<? super ResponseType> responseHandler,
                                                                              long msTimeout) throws ProtobufTimedOutException, ExecutionFinishedException {
          // Wraps every blocking send in a CidrEventSpan. The name and detail suppliers are
          // lambdas, so the message is unpacked and printed only if the span actually needs the
          // text.
          try (CidrEventSpan ignored = new CidrEventSpan("debug",
                                                         () -> "sendMessageAndWaitForReply (" + ProtobufUtils.unpackComposite(message, this::decomposeRequest).getClass().getSimpleName() + ")",
                                                         () -> message.toString())) {
            super.sendMessageAndWaitForReply(message, responseClass, responseHandler, msTimeout);
          }
        }

        // Before the handshake, failing the connection future wakes every caller blocked in
        // getProtobufClient with this IO error. Once the future is already complete,
        // completeExceptionally returns false and the error is instead kept for the next
        // checkErrors.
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

    myLLDBCommandLine = myStarter.createDriverCommandLine(this, architectureType);

    Map<String, String> environment = myLLDBCommandLine.getEnvironment();
    // With trace logging on, GLog logs from level 0 without buffering and with verbosity 1, and
    // the readers start tailing those files. Otherwise minloglevel 2 keeps only errors and fatal
    // messages.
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

    myLLDBFrontendHandler = createDebugProcessHandler(myLLDBCommandLine, myStarter);
    myLLDBFrontendHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        // Failing the connection future wakes any caller still waiting for the handshake, and it
        // does nothing if the future is already done. The input stream is closed and cleared
        // before the readers and server are torn down, and handleExited runs last with the
        // frontend's exit code.
        myConnectedClient.completeExceptionally(new ExecutionFinishedException());
        OutputStream processInput = myProcessInput;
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
        // Null text is ignored. Every line is debug-logged with the frontend executable's file
        // name, but only stdout and stderr reach handleDebuggerOutput, so system-type text is just
        // logged.
        String text = event.getText();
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

  @Override
  public void setValuesFilteringEnabled(boolean enabled) throws ExecutionException {
    // Returns early when the state is unchanged, which saves a round trip. Otherwise the field is
    // updated first and the new policy is sent, and an invalid reply throws LLDBDriverException.
    if (myValuesFilteringEnabled == enabled) {
      return;
    }
    myValuesFilteringEnabled = enabled;

    sendMessageAndWaitForReply(ProtobufMessageFactory.setValuesFilteringEnabled(enabled), ProtocolResponses.ValuesFilteringPolicy_Res.class,
                               new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.set.values.filtering.policy")));
  }

  /**
   * Null and the UNKNOWN architecture id both become an empty string, which lets the frontend
   * choose. Any other id passes through unchanged.
   */
  @NotNull
  private static String getLLDBArchitectureType(@Nullable String architectureType) {
    String lldbArchitecture = StringUtil.notNullize(architectureType);
    if (lldbArchitecture.equals(ArchitectureType.UNKNOWN.getId())) {
      lldbArchitecture = "";
    }

    return lldbArchitecture;
  }

  /**
   * Installs the target and creates and configures the LLDB target right away. The launch request
   * is built lazily inside doLaunch when the returned Inferior starts, so output files and stdin
   * pipes are created only at start.
   */
  @Override
  @NotNull
  public Inferior loadForLaunch(@NotNull final Installer installer,
                                @Nullable String architecture) throws ExecutionException {
    final GeneralCommandLine targetCommandLine = installer.install();
    String lldbArchitectureId = getLLDBArchitectureType(architecture);
    // Only an exact Boolean.TRUE in the user data selects the external console, so a missing value
    // means the built-in console.
    final Boolean useExternalConsole = targetCommandLine.getUserData(USE_EXTERNAL_CONSOLE_KEY) == Boolean.TRUE;
    sendCreateTargetRequest(ProtobufMessageFactory.createTarget(installer.getExecutableFile().getPath(), lldbArchitectureId));
    configureTarget();

    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        return doLaunch(targetCommandLine, () -> {
          String stdoutPath = null;
          String stderrPath = null;
          // Output goes to reader files only when redirection is requested and no external console
          // is used. Otherwise the stdout and stderr paths stay null.
          if (myToRedirect && !useExternalConsole) {
            ProcessOutputReaders readers = initReaders(LocalHost.INSTANCE, targetCommandLine, !SystemInfo.isWindows);
            stdoutPath = readers.getOutFileAbsolutePath();
            stderrPath = readers.getErrFileAbsolutePath();
          }
          File inputFile = targetCommandLine.getInputFile();
          String stdinPath = null;

          try {

            // Stdin is chosen by precedence. An explicit input file wins, and it must be a
            // readable regular file. Otherwise, without an external console, Windows gets a named
            // pipe and other systems a pty, whose writing end becomes myProcessInput. With an
            // external console and no input file, the stdin path stays null.
            if (inputFile != null) {
              if (inputFile.isFile() && inputFile.canRead()) {
                stdinPath = inputFile.getPath();
              }
              else {
                throw new FileNotFoundException(CidrDebuggerBundle.message("debug.driver.cannotReadInputFile", inputFile.getPath()));
              }
            }
            else if (!useExternalConsole) {
              if (SystemInfo.isWindows) {
                NamedPipe pipe = WinPipe.createOutboundPipe("stdin");
                myProcessInput = pipe.getOutputStream();
                stdinPath = pipe.getName();
              }
              else {
                Pty pty = new Pty(true);
                myProcessInput = pty.getOutputStream();
                stdinPath = pty.getSlaveName();
              }
            }
          }
          catch (IOException e) {
            // FileNotFoundException is an IOException, so an unreadable input file is also logged
            // as an error and reported through the cannot-create-pipe message.
            CidrDebuggerLog.LOG.error(e);
            throw new LLDBDriverException(CidrDebuggerBundle.message("debug.driver.cannotCreatePipe", e.getMessage()));
          }

          // false marks the target as local, so doLaunch skips the locked-device check.
          return ProtobufMessageFactory.launch(targetCommandLine, useExternalConsole, stdinPath, stdoutPath, stderrPath);
        }, false);
      }

      // Every Inferior variant here maps detach and destroy onto the driver's detach and abort.
      @Override
      protected void detachImpl() throws ExecutionException {
        LLDBDriver.this.detach();
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return LLDBDriver.this.abort();
      }
    };
  }

  @Override
  @NotNull
  public Inferior loadForAttach(final int pid) throws ExecutionException {
    sendCreateTargetRequest(ProtobufMessageFactory.createTarget("", ""));
    configureTarget();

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
        return LLDBDriver.this.abort();
      }
    };
  }

  /**
   * Builds a remote target with an empty platform name and the optional sysroot. The exec search
   * paths string is passed to the setting verbatim, and the path mappings become module search
   * paths. The start step requires the debugserver socket stored as DEBUGSERVER_SOCKET user data
   * on the installed command line.
   */
  @NotNull
  public Inferior loadForRemoteAttach(@NotNull String bundleOrExecutablePath,
                                      @Nullable String architectureId,
                                      @NotNull final GeneralCommandLine installedCommandLine,
                                      final int pid,
                                      @Nullable File sysroot,
                                      @NotNull List<PathMapping> pathMappings,
                                      @Nullable String execSearchPaths) throws ExecutionException {
    sendCreateTargetRequest(
      ProtobufMessageFactory.createRemoteTarget(bundleOrExecutablePath, StringUtil.notNullize(architectureId), "",
                                                sysroot != null ? sysroot.getAbsolutePath() : "", ""));
    configureTarget();
    if (execSearchPaths != null) {
      lldbSet("target.exec-search-paths", execSearchPaths);
    }
    addPathMapping(pathMappings);

    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        myAsyncAttachingTo = pid;
        String debugserverSocket = installedCommandLine.getUserData(DebuggerDriver.DEBUGSERVER_SOCKET);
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
        return LLDBDriver.this.abort();
      }
    };
  }

  @Override
  @NotNull
  public Inferior loadForAttach(@NotNull String name, boolean wait) throws ExecutionException {
    sendCreateTargetRequest(ProtobufMessageFactory.createTarget("", ""));
    configureTarget();

    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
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
        return LLDBDriver.this.abort();
      }
    };
  }

  /**
   * Maps the host OS to the matching LLDB remote platform name. loadCoreDump uses it only when a
   * sysroot is given, and any other OS fails with ExecutionException.
   */
  private static String getLocalPlatform() throws ExecutionException {
    if (SystemInfo.isWindows) return "remote-windows";
    if (SystemInfo.isMac) return "remote-macosx";
    if (SystemInfo.isLinux) return "remote-linux";
    if (SystemInfo.isFreeBSD) return "remote-freebsd";
    throw new ExecutionException(LLDBBundle.message("error.unsupported.os"));
  }

  @Override
  @NotNull
  public Inferior loadCoreDump(@NotNull File coreFile,
                               @Nullable File symbolFile,
                               @Nullable File sysroot,
                               @NotNull List<PathMapping> sourcePathMappings) throws ExecutionException {
    return loadCoreDump(coreFile, symbolFile, sysroot, sourcePathMappings, Collections.emptyList());
  }

  /**
   * A target is created only when a symbol file is given, and the platform is set only when a
   * sysroot is also present. Each exec search path is quoted with its backslashes doubled, so
   * C:\libs becomes "C:\\libs" followed by a space. The core is loaded at once, while source
   * mappings wait for startImpl and go into target.source-map instead of module search paths.
   */
  @Override
  @NotNull
  public Inferior loadCoreDump(@NotNull File coreFile,
                               @Nullable File symbolFile,
                               @Nullable File sysroot,
                               @NotNull List<PathMapping> sourcePathMappings,
                               @NotNull List<String> execSearchPaths) throws ExecutionException {
    if (symbolFile != null) {
      String sysrootPath = sysroot != null ? sysroot.getAbsolutePath() : "";
      String platform = sysroot != null ? getLocalPlatform() : "";
      sendCreateTargetRequest(ProtobufMessageFactory.createRemoteTarget(symbolFile.getPath(), "", platform, sysrootPath, ""));
    }

    configureTarget();

    if (!execSearchPaths.isEmpty()) {
      StringBuilder execSearchPathsArgs = new StringBuilder();
      for (String path : execSearchPaths) {
        execSearchPathsArgs.append("\"").append(path.replace("\\", "\\\\")).append("\" ");
      }
      lldbSet("target.exec-search-paths", execSearchPathsArgs.toString());
    }

    sendMessageAndWaitForReply(ProtobufMessageFactory.loadCoreDump(coreFile.getPath()), ProtocolResponses.LoadCore_Res.class);

    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        addPathMapping(sourcePathMappings, true);
        return 0;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        LLDBDriver.this.detach();
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return LLDBDriver.this.abort();
      }
    };
  }

  /**
   * Creates a target on the remote-ios platform from the local executable, the optional symbols
   * directory and the remote path from the installed command line. Starting sets myProcessInput to
   * a ProcessInputDispatcher, so typed input travels over the protocol. Passing true to doLaunch
   * enables the locked-device message.
   */
  @NotNull
  public Inferior loadForRemoteLaunch(@NotNull final Installer installer,
                                      @Nullable String architectureId,
                                      @Nullable File symbolsDir,
                                      @NotNull List<PathMapping> pathMappings) throws ExecutionException {
    final GeneralCommandLine targetCommandLine = installer.install();
    final String exePath = installer.getExecutableFile().getPath();
    final String remoteExePath = targetCommandLine.getExePath();
    final String symbolsDirPath = symbolsDir != null ? symbolsDir.getAbsolutePath() : null;
    architectureId = StringUtil.notNullize(architectureId);

    CidrDebuggerLog.LOG.debug(StringUtil.join(new String[]{
      "creating remote target: exepath: ", exePath,
      " remotePath: ", remoteExePath,
      " symbols dir path: ", symbolsDirPath,
      " arch: ", architectureId}));
    sendCreateTargetRequest(
      ProtobufMessageFactory.createRemoteTarget(exePath, architectureId, "remote-ios", symbolsDirPath, remoteExePath));
    configureTarget();
    addPathMapping(pathMappings);

    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        return doLaunch(targetCommandLine, () -> {
          final String debugserverSocket = targetCommandLine.getUserData(DebuggerDriver.DEBUGSERVER_SOCKET);
          CidrDebuggerLog.LOG.assertTrue(debugserverSocket != null);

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
        return LLDBDriver.this.abort();
      }
    };
  }

  /**
   * Creates a target from the optional symbol file and sysroot, and on start connects to an
   * already running debug server. The process is resumed right after connecting, and 0 is returned
   * because no pid is known.
   */
  @Override
  @NotNull
  public Inferior loadForRemote(@NotNull final String connectionString,
                                @Nullable File symbolFile,
                                @Nullable File sysroot,
                                @NotNull List<PathMapping> pathMappings) throws ExecutionException {
    final String exePath = symbolFile != null ? symbolFile.getPath() : "";
    final String sysrootPath = sysroot != null ? sysroot.getAbsolutePath() : "";
    if (CidrDebuggerLog.LOG.isDebugEnabled()) {
      CidrDebuggerLog.LOG.debug(StringUtil.join(new String[]{
        "attaching remote process started under debug server: url: ", connectionString,
        " exePath: ", exePath,
        " sysroot: ", sysrootPath}));
    }
    sendCreateTargetRequest(ProtobufMessageFactory.createRemoteTarget(exePath, "", "", sysrootPath, ""));
    configureTarget();
    addPathMapping(pathMappings);

    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        ThrowIfNotValid<ProtocolResponses.ConnectProcess_Res> responseHandler =
          new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.attach.remote.debug.server"));
        sendMessageAndWaitForReply(ProtobufMessageFactory.connectProcess(connectionString, null), ProtocolResponses.ConnectProcess_Res.class,
                                   responseHandler);

        LLDBDriver.this.resume();
        return 0;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        LLDBDriver.this.detach();
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return LLDBDriver.this.abort();
      }
    };
  }

  @NotNull
  public Inferior loadForAttachDebugServer(@NotNull final String connectionUrl,
                                           @Nullable File executable,
                                           @Nullable final String architectureId,
                                           @NotNull final List<PathMapping> pathMappings,
                                           @Nullable final String plugin) throws ExecutionException {
    // Delegates to loadForRemote, with the executable as the symbol file and no sysroot.
    return loadForRemote(connectionUrl, executable, null, pathMappings);
  }

  private void addPathMapping(@NotNull List<PathMapping> mappings) throws ExecutionException {
    addPathMapping(mappings, false);
  }

  private void addPathMapping(@NotNull List<PathMapping> mappings, boolean useTargetSourceMap) throws ExecutionException {
    addPathMapping(-1, mappings, useTargetSourceMap);
  }

  /**
   * Builds a single console command covering all mappings, and an empty list sends nothing. For
   * example, index 2 with /a to /b in source-map mode gives: settings insert-before
   * target.source-map 2 "/a" "/b". A negative index appends or adds at the end instead. The
   * request goes straight to the server with an Integer.MAX_VALUE timeout, bypassing checkErrors.
   */
  private void addPathMapping(int index, @NotNull List<PathMapping> mappings, boolean useTargetSourceMap) throws ExecutionException {
    if (mappings.isEmpty()) return;

    final StringBuilder builder = new StringBuilder();
    if (index >= 0) {
      builder.append(index).append(' ');
    }
    for (PathMapping each : mappings) {
      builder.append("\"").append(each.from).append("\" ");
      builder.append("\"").append(each.to).append("\" ");
    }

    final String command;
    if (useTargetSourceMap) {
      command = index >= 0 ? "settings insert-before target.source-map " : "settings append target.source-map ";
    } else {
      command = index >= 0 ? "target modules search-paths insert " : "target modules search-paths add ";
    }

    myProtobufServer.sendMessageAndWaitForReply(ProtobufMessageFactory.handleConsoleCommand(-1, -1, command + builder),
                                                ProtocolResponses.HandleConsoleCommand_Res.class,
                                                new ThrowIfNotValid<>(
                                                  CidrDebuggerBundle.message("debug.command.error.cannotAddModulesSearchPaths")),
                                                Integer.MAX_VALUE);
  }

  /**
   * Protected so that subclasses can reuse it. An invalid reply throws LLDBDriverException with
   * the frontend's error text or the cannot-create-target message.
   */
  protected void sendCreateTargetRequest(@NotNull Protocol.CompositeRequest createTargetRequest) throws ExecutionException {
    ThrowIfNotValid<ProtocolResponses.CreateTarget_Res> responseHandler =
      new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.target.create"));
    sendMessageAndWaitForReply(createTargetRequest, ProtocolResponses.CreateTarget_Res.class, responseHandler);
  }

  /**
   * Every load path calls this right after creating the target and before adding mappings. It
   * limits string summaries to 256 characters.
   */
  protected void configureTarget() throws ExecutionException {
    lldbSet("target.max-string-summary-length", "256");
  }

  /**
   * Prints the command line, builds the request (which may create pipes or set myProcessInput),
   * then blocks for the reply. The handler records the pid only from a valid reply. The
   * locked-device check runs before throwIfNeeded so that it can replace the generic error, and
   * only for remote targets with that exact error text.
   */
  private long doLaunch(@NotNull final GeneralCommandLine targetCommandLine,
                        @NotNull ThrowableComputable<Protocol.CompositeRequest, ExecutionException> launchRequestSupplier,
                        boolean isRemoteTarget) throws ExecutionException {
    final Ref<Long> launchedPid = new Ref<>();
    final ResponseMessageConsumer<ProtocolResponses.Launch_Res, LLDBDriverException> responseHandler =
      new ThrowIfNotValid<ProtocolResponses.Launch_Res>(LLDBBundle.message("error.cannot.launch.process")) {
        @Override
        public void consume(ProtocolResponses.Launch_Res message) {
          super.consume(message);
          if (isValid()) {
            launchedPid.set(message.getPid());
          }
        }
      };
    printTargetCommandLine(targetCommandLine);
    Protocol.CompositeRequest launchReq = launchRequestSupplier.compute();
    getProtobufClient().sendMessageAndWaitForReply(launchReq, ProtocolResponses.Launch_Res.class, responseHandler);


    if (isRemoteTarget && !responseHandler.isValid() &&
        LOCKED_DEVICE_RESPONSE.equals(responseHandler.getMessage())) {
      throw new LLDBDriverException(CidrDebuggerBundle.message("debug.lldb.lockedDeviceUserMessage",
                                                               ApplicationNamesInfo.getInstance().getProductName()));
    }

    responseHandler.throwIfNeeded();

    return launchedPid.get();
  }

  /**
   * Sends the detach request and throws only for errors that isDetachErrorShouldBeSuppressed does
   * not accept. handleDetached runs whenever no exception was thrown, including after a suppressed
   * error.
   */
  private void detach() throws ExecutionException {
    ThrowIfNotValid<ProtocolResponses.Detach_Res> responseHandler =
      new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.detach.process"));
    getProtobufClient().sendMessageAndWaitForReply(ProtobufMessageFactory.detach(), ProtocolResponses.Detach_Res.class, responseHandler);

    if (!responseHandler.isValid() && !isDetachErrorShouldBeSuppressed(responseHandler.getMessage())) {
      responseHandler.throwIfNeeded();
    }

    handleDetached();
  }

  /**
   * Suppresses two detach failures: the exact disconnect-packet text, and text matching the
   * exited-state pattern, such as "error: process 1234 in state = exited, but cannot detach it in
   * this state.". Null and any other text are not suppressed.
   */
  private static boolean isDetachErrorShouldBeSuppressed(@Nullable String message) {
    if (message == null) return false;

    if ("Sending disconnect packet failed.".equals(message)) {
      return true;
    }

    String errorWinPattern = "error: process \\d* in state = exited, but cannot detach it in this state.";
    if (message.matches(errorWinPattern)) {
      return true;
    }
    return false;
  }

  /**
   * Returns true only when a reply arrived and was valid. With no reply the Ref stays null and the
   * result is false.
   */
  @Override
  public boolean interrupt() throws ExecutionException {
    final Ref<Boolean> result = new Ref<>();
    Protocol.CompositeRequest req = ProtobufMessageFactory.suspend();

    getProtobufClient()
      .sendMessageAndWaitForReply(req, ProtocolResponses.Suspend_Res.class, suspendRes -> result.set(suspendRes.getCommonResponse().getIsValid()));
    return !result.isNull() && result.get();
  }

  /**
   * Waits at most 30000 ms in unit-test mode and otherwise passes 0. The result stays false unless
   * a valid reply arrives.
   */
  @Override
  public boolean resume() throws ExecutionException {
    boolean[] res = new boolean[1];
    Protocol.CompositeRequest resume = ProtobufMessageFactory.resume();
    final long timeout = ApplicationManager.getApplication().isUnitTestMode() ? 30000 : 0;
    getProtobufClient().sendMessageAndWaitForReply(resume, ProtocolResponses.Continue_Res.class, continueRes -> {
      res[0] = continueRes.getCommonResponse().getIsValid();
    }, timeout);

    return res[0];
  }

  /**
   * Steps the last stopped thread. The built-in request is used unless a step-over class name is
   * set, in which case the scripted step is used.
   */
  @Override
  public void stepOver(@Nullable Boolean stepByInstruction) throws ExecutionException {
    if (myStepOverClassName == null) {
      ThrowIfNotValid<ProtocolResponses.StepOver_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.step.over"));
      Protocol.CompositeRequest request = ProtobufMessageFactory.stepOver(myStoppedThreadID);
      sendMessageAndWaitForReply(request, ProtocolResponses.StepOver_Res.class, responseHandler);
    } else {
      stepScripted(myStepOverClassName, LLDBBundle.message("error.cannot.step.over"), 0);
    }
  }

  /**
   * When forcing entry into frames without debug info, the avoid-nodebug setting is lowered only
   * for the duration of this step. The finally block restores it even if the step request throws.
   */
  @Override
  public void stepInto(boolean forceStepIntoFramesWithNoDebugInfo, @Nullable Boolean stepByInstruction) throws ExecutionException {
    if (forceStepIntoFramesWithNoDebugInfo) {
      lldbSetStepIntoNoDebug(true);
    }
    try {
      if (myStepIntoClassName == null) {
        ThrowIfNotValid<ProtocolResponses.StepInto_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.step.into"));
        Protocol.CompositeRequest request = ProtobufMessageFactory.stepInto(myStoppedThreadID);
        sendMessageAndWaitForReply(request, ProtocolResponses.StepInto_Res.class, responseHandler);
      } else {
        stepScripted(myStepIntoClassName, LLDBBundle.message("error.cannot.step.into"), 0);
      }
    }
    finally {
      if (forceStepIntoFramesWithNoDebugInfo) {
        lldbSetStepIntoNoDebug(false);
      }
    }
  }

  /**
   * Uses the same 30000 ms unit-test timeout as resume for both the built-in and the scripted
   * step-out.
   */
  @Override
  public void stepOut() throws ExecutionException {
    final long timeout = ApplicationManager.getApplication().isUnitTestMode() ? 30000 : 0;
    if (myStepOutClassName == null) {
      ThrowIfNotValid<ProtocolResponses.StepOut_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.step.out"));
      Protocol.CompositeRequest request = ProtobufMessageFactory.stepOut(myStoppedThreadID);
      sendMessageAndWaitForReply(request, ProtocolResponses.StepOut_Res.class, responseHandler, timeout);
    } else {
      stepScripted(myStepOutClassName, LLDBBundle.message("error.cannot.step.out"), timeout);
    }
  }

  /**
   * Sends the scripted step for the last stopped thread with the given class. An invalid reply
   * throws LLDBDriverException with the frontend's error text or exceptionMsg.
   */
  private void stepScripted(@NotNull String className,
                            @NlsContexts.DialogMessage @NotNull String exceptionMsg,
                            long timeout) throws ExecutionException {
    ThrowIfNotValid<ProtocolResponses.StepScripted_Res> responseHandler = new ThrowIfNotValid<>(exceptionMsg);
    Protocol.CompositeRequest request = ProtobufMessageFactory.stepScripted(myStoppedThreadID, className);
    sendMessageAndWaitForReply(request, ProtocolResponses.StepScripted_Res.class, responseHandler, timeout);
  }

  /**
   * The lock is held while the breakpoint is added and recorded, and released before resume waits
   * for its reply. removeTemporaryBreakpoints takes the same lock, so it only ever sees a
   * breakpoint after its id is recorded here, and a stop handled before that reply does not block.
   */
  @Override
  public void runTo(@NotNull String path, int line) throws ExecutionException {
    synchronized (myTemporaryBreakpoints) {
      try {
        DebuggerDriver.AddBreakpointResult breakpoint = addBreakpoint(path, line);
        myTemporaryBreakpoints.add(breakpoint.getBreakpoint().getId());
      }
      catch (DebuggerCommandException e) {
        throw new ExecutionException(LLDBBundle.message("error.cannot.set.breakpoint"), e);
      }
    }

    // When resume fails, the breakpoint remains recorded, and the next interrupt broadcast still
    // removes it.
    if (!resume()) {
      throw new ExecutionException(LLDBBundle.message("error.cannot.resume.program"));
    }
  }

  @Override
  public void runTo(@NotNull Address address) throws ExecutionException {
    synchronized (myTemporaryBreakpoints) {
      DebuggerDriver.AddBreakpointResult breakpoint = addBreakpoint(address);
      myTemporaryBreakpoints.add(breakpoint.getBreakpoint().getId());
    }

    if (!resume()) {
      throw new ExecutionException(LLDBBundle.message("error.cannot.resume.program"));
    }
  }

  @Override
  @NotNull
  public StopPlace jumpToLine(@NotNull final LLThread thread,
                              @NotNull String path,
                              int line,
                              boolean canLeaveFunction) throws ExecutionException, DebuggerCommandException {
    final @NotNull String convertedPath = myStarter.convertToProjectModelPath(path);
    Protocol.CompositeRequest req = ProtobufMessageFactory.jumpToLine(thread.getId(), convertedPath, line + 1, canLeaveFunction);
    return sendAndHandleJumpRequest(thread, req, ProtocolResponses.JumpToLine_Res.class, ProtocolResponses.JumpToLine_Res::getFrame);
  }

  @Override
  @NotNull
  public StopPlace jumpToAddress(@NotNull final LLThread thread, @NotNull Address address, boolean canLeaveFunction)
    throws ExecutionException, DebuggerCommandException {
    Protocol.CompositeRequest req = ProtobufMessageFactory.jumpToAddress(thread.getId(), address.getUnsignedLongValue(), canLeaveFunction);
    return sendAndHandleJumpRequest(thread, req, ProtocolResponses.JumpToAddress_Res.class, ProtocolResponses.JumpToAddress_Res::getFrame);
  }

  /**
   * Converts both sides of the mapping and adds a single entry to target.source-map at the given
   * index.
   */
  @Override
  public void addPathMapping(int index, @NotNull String from, @NotNull String to) throws ExecutionException {
    final String convertedFrom = myStarter.convertToProjectModelPath(from);
    final String convertedTo =  myStarter.convertToProjectModelPath(to);
    PathMapping pathMapping = new PathMapping(convertedFrom, convertedTo);
    List<PathMapping> list = Collections.singletonList(pathMapping);
    addPathMapping(index, list, true);
  }

  @Override
  public void addForcedFileMapping(int index, @NotNull String from, @Nullable DebuggerSourceFileHash hash,
                                   @NotNull String to) throws ExecutionException {
    // capability bit 0: the frontend accepts hash-based source mappings
    if ((myCapabilities & 1L) != 0 && hash != null) {
      addPathMapping(index, getSourceFileHashSchema(hash) + hash.getHash(), to);
    }
    else {
      addPathMapping(index, from, to);
    }
  }

  /**
   * Any hash type not listed gives an empty prefix, leaving the raw hash text as the source path.
   */
  @NotNull
  private static String getSourceFileHashSchema(@NotNull DebuggerSourceFileHash hash) {
    switch (hash.getType()) {
      case MD5:
        return "md5://";
      case SHA1:
        return "sha1://";
      case SHA256:
        return "sha256://";
      default:
        return "";
    }
  }

  /**
   * Sends one removal per recorded id without waiting for replies, so an interrupt broadcast is
   * not held up by them. Failures are only logged. The set is cleared under the same lock whatever
   * the replies say.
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
   * Three outcomes. A valid reply returns true. The frontend's "process not exist" reply returns
   * false without error. Any other failure throws LLDBDriverException with the frontend text, or a
   * default message when that text is blank.
   */
  private boolean abort() throws ExecutionException {
    final Ref<ExecutionException> toThrow = Ref.create();
    final Ref<Boolean> abort = Ref.create(false);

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
          if (StringUtil.isEmptyOrSpaces(errorMessage)) errorMessage = LLDBBundle.message("error.cannot.abort.process");
          toThrow.set(new LLDBDriverException(errorMessage));
        }
      }
    });

    if (!toThrow.isNull()) {
      throw toThrow.get();
    }

    return abort.get();
  }

  @Override
  protected boolean doExit() throws ExecutionException {
    // Exit is sent only once the connection future is done. It goes without a reply class or
    // handler because no answer comes back, and the return value says whether it was sent.
    boolean sendExit = myConnectedClient.isDone();
    if (sendExit) {
      ExecutionResult.get(myConnectedClient).sendMessage(ProtobufMessageFactory.exit(), null, null); // exit command does not have answer
    }
    return sendExit;
  }

  @Override
  @NotNull
  public LLWatchpoint addWatchpoint(long threadId,
                                    int frameIndex,
                                    @NotNull LLValue value,
                                    @NotNull String expr,
                                    @Nullable LLWatchpoint.Lifetime lifetime,
                                    @NotNull LLWatchpoint.AccessType accessType) throws ExecutionException, DebuggerCommandException {
    // The request names the value by its frontend id. The read flag is set for ANY and READ and
    // the write flag for ANY and WRITE, so WRITE sends read=false, write=true. The returned
    // watchpoint is labelled with the value's reference expression.
    String expression = value.getReferenceExpression();
    Protocol.CompositeRequest request =
      ProtobufMessageFactory.addWatchpoint(valId(value), null,
                                           accessType == LLWatchpoint.AccessType.ANY || accessType == LLWatchpoint.AccessType.READ,
                                           accessType == LLWatchpoint.AccessType.ANY || accessType == LLWatchpoint.AccessType.WRITE, true);
    final Ref<LLWatchpoint> result = Ref.create(null);
    final Ref<DebuggerCommandException> toThrow = Ref.create(null);

    getProtobufClient().sendMessageAndWaitForReply(request, ProtocolResponses.AddWatchpoint_Res.class, res -> {
      if (!res.getCommonResponse().getIsValid()) {
        toThrow.set(new DebuggerCommandException(res.getCommonResponse().getErrorMessage()));
      }
      else {
        result.set(new LLWatchpoint(res.getWatchpointId(), expression));
      }
    });

    if (result.isNull()) {
      throw toThrow.get();
    }
    else {
      return result.get();
    }
  }

  @NotNull
  @Override
  public AddBreakpointResult addBreakpoint(@NotNull String path, int line, @Nullable String condition, boolean ignoreSourceHash)
    throws ExecutionException {
    final String convertedPath = myStarter.convertToProjectModelPath(path);
    Protocol.CompositeRequest req = ProtobufMessageFactory.addBreakpoint(convertedPath, line + 1, ignoreSourceHash, condition);
    ProtocolResponses.AddBreakpoint_Res res = sendMessageAndWaitForReply(req, ProtocolResponses.AddBreakpoint_Res.class);
    return makeBreakpoint(res.getBreakpoint(), res.getLocationList());
  }

  @NotNull
  @Override
  public AddBreakpointResult addAddressBreakpoint(@NotNull Address address, @Nullable String condition)
    throws ExecutionException, DebuggerCommandException {
    return addBreakpoint(address, condition);
  }

  protected AddBreakpointResult addBreakpoint(@NotNull Address address) throws ExecutionException {
    return addBreakpoint(address, null);
  }
  
  /**
   * Address breakpoints send the address as an unsigned long. makeBreakpoint fills in "<address>"
   * as the file, since such replies usually lack an original path.
   */
  protected AddBreakpointResult addBreakpoint(@NotNull Address address, @Nullable String condition) throws ExecutionException {
    Protocol.CompositeRequest req = ProtobufMessageFactory.addBreakpoint(address.getUnsignedLongValue(), condition);
    ProtocolResponses.AddBreakpoint_Res res = sendMessageAndWaitForReply(req, ProtocolResponses.AddBreakpoint_Res.class);
    return makeBreakpoint(res.getBreakpoint(), res.getLocationList());
  }

  /**
   * Location ids take the form breakpoint.location, for example "3.1". Removal broadcasts build
   * the same form so that they match ids handed out earlier.
   */
  @NotNull
  private static String makeBreakpointLocationCanonicalName(int breakpointId, int locationId) {
    return breakpointId + "." + locationId;
  }
  
  @Nullable
  private static LLBreakpointLocation makeLocation(int breakpointId, @NotNull Model.LLDBBreakpointLocation loc) {
    if (!loc.getIsResolved()) { // LLBreakpointLocation is only created for resolved locations
      return null;
    }
    String  id       = makeBreakpointLocationCanonicalName(breakpointId, loc.getId());
    Address address  = Address.fromUnsignedLong(loc.getAddr());
    FileLocation location = new FileLocation(loc.getFilePath(), loc.getLine() - 1);
    return new LLBreakpointLocation(id, address, location);
  }

  @NotNull
  private static AddBreakpointResult makeBreakpoint(@NotNull Model.LLDBBreakpoint breakpoint,
                                                    @NotNull List<Model.LLDBBreakpointLocation> breakpointLocations) {
    String  orig_file_path = breakpoint.hasOrigFilePath()    ? breakpoint.getOrigFilePath()    : "<address>";
    int     orig_line      = breakpoint.hasOrigLine()        ? breakpoint.getOrigLine()        : 0;
    String  condition      = breakpoint.hasCondition()       ? breakpoint.getCondition()       : null;
    LLBreakpoint llBreakpoint = new LLBreakpoint(breakpoint.getId(), orig_file_path, orig_line - 1, condition);
    List<LLBreakpointLocation> locationList =
      ContainerUtil.mapNotNull(breakpointLocations, loc -> makeLocation(breakpoint.getId(), loc));
    return new AddBreakpointResult(llBreakpoint, locationList);
  }

  @Override
  @Nullable
  public LLSymbolicBreakpoint addSymbolicBreakpoint(@NotNull SymbolicBreakpoint symBreakpoint) throws ExecutionException {
    // Only the breakpoint id from the reply is kept. The result stays null if no reply arrives.
    Protocol.CompositeRequest req = ProtobufMessageFactory.addBreakpoint(symBreakpoint.getPattern(),
                                                                symBreakpoint.isRegexpPattern(),
                                                                symBreakpoint.getModule(),
                                                                symBreakpoint.getCondition(),
                                                                symBreakpoint.getThreadId());
    Ref<LLSymbolicBreakpoint> result = new Ref<>();
    getProtobufClient()
      .sendMessageAndWaitForReply(req, ProtocolResponses.AddBreakpoint_Res.class, res -> result.set(new LLSymbolicBreakpoint(res.getBreakpoint().getId())));
    return result.get();
  }

  @Override
  public void removeCodepoints(@NotNull Collection<Integer> ids) throws ExecutionException {
    // Removes breakpoints one request at a time and stops at the first invalid reply with
    // LLDBDriverException, so ids removed before the failure stay removed.
    for (int each : ids) {
      ThrowIfNotValid<ProtocolResponses.RemoveBreakpoint_Res> responseHandler =
        new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.remove.breakpoint"));
      final Protocol.CompositeRequest req = createRemoveBreakpointRequest(each);
      sendMessageAndWaitForReply(req, ProtocolResponses.RemoveBreakpoint_Res.class, responseHandler);
    }
  }


  private static Protocol.CompositeRequest createRemoveBreakpointRequest(int num) {
    return ProtobufMessageFactory.removeBreakpoint(num);
  }

  /**
   * A thread counts as stopped when its stop reason is anything but invalid, giving a state of
   * "STOPPED" or null. The system tid is stringified only when present.
   */
  @NotNull
  private LLThread newLLThread(@NotNull Model.LLDBThread lldbThread) {
    Model.ThreadStopReasonInfo stopReasonInfo = lldbThread.getStopReasonInfo();
    boolean isStopped = stopReasonInfo.getStopReason() != Model.ThreadStopReason.ThreadStopReasonInvalid;

    return new LLThread(lldbThread.getId(), isStopped ? "STOPPED" : null, lldbThread.getQueue(), lldbThread.getName(),
                        lldbThread.hasTid() ? String.valueOf(lldbThread.getTid()) : null);
  }

  @NotNull
  private LLFrame newLLFrame(@NotNull Model.LLDBFrame frame) {
    // The file is converted to a local path. The line becomes zero-based or -1 when missing, pc
    // defaults to 0, the optimized and inlined flags default to false, and absent strings become
    // null.
    return new LLFrame(frame.getNumber(),
                       frame.hasFunction() ? frame.getFunction() : null,
                       frame.hasFile() ? myStarter.convertToLocalPath(frame.getFile()) : null,
                       createSourceFileHash(frame.hasHashType() ? frame.getHashType() : null,
                                            frame.hasHash() ? frame.getHash() : null),
                       frame.hasLine() ? frame.getLine() - 1 : -1,
                       frame.hasPc() ? frame.getPc() : 0,
                       frame.hasLanguage() ? convertLanguage(frame.getLanguage()) : null,
                       frame.hasOptimized() && frame.getOptimized(),
                       frame.hasInlined() && frame.getInlined(),
                       frame.hasModule() ? frame.getModule() : null);
  }

  @Nullable
  private static DebuggerSourceFileHash createSourceFileHash(@Nullable Model.HashType type, @Nullable String hash) {
    // Returns a hash only when both type and text are present and the type is MD5, SHA1 or SHA256,
    // and null otherwise.
    if (type == null || hash == null) return null;

    DebuggerSourceFileHash.Type t;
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

  @Nullable
  private static DebuggerLanguage convertLanguage(@Nullable Model.Language language) {
    // Collapses LLDB's dialect variants onto one standard language each, for example C99 and C11
    // onto C. UnsupportedLanguage is logged, and it and any other unlisted value give null.
    if (language == null) {
      return null;
    }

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
      case LanguageRust:
        return StandardDebuggerLanguage.RUST;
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
      case UnsupportedLanguage:
        CidrDebuggerLog.LOG.warn("Unknown language reported by LLDB. Protocol needs to be updated");
        break;
    }
    return null;
  }

  @Nullable
  private static Model.Language convertLanguage(@Nullable DebuggerLanguage language) throws DebuggerCommandException {
    // The reverse mapping picks one representative dialect per language, for example FORTRAN
    // becomes Fortran08 and ADA becomes Ada95. Any language outside StandardDebuggerLanguage, or a
    // constant with no case, throws DebuggerCommandException.
    if (language == null) {
      return null;
    }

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

    throw new DebuggerCommandException(language.toString() + " is not supported by LLDB") ;
  }

  @NotNull
  @Override
  public List<LLThread> getThreads() throws ExecutionException, DebuggerCommandException {
    Protocol.CompositeRequest request = ProtobufMessageFactory.getThreads();
    ProtocolResponses.GetThreads_Res res = sendMessageAndWaitForReply(request, ProtocolResponses.GetThreads_Res.class);

    return ContainerUtil.map(res.getThreadList(), thread -> newLLThread(thread));
  }

  @Override
  @NotNull
  public ResultList<LLFrame> getFrames(long threadId,
                                       int from,
                                       int count,
                                       boolean untilFirstLineWithCode) throws ExecutionException, DebuggerCommandException {
    // A failure while the target is not suspended is rethrown as DebuggerCommandException, a
    // command-level error. While suspended the original ExecutionException propagates. hasMore
    // comes straight from the reply.
    final Protocol.CompositeRequest request = ProtobufMessageFactory.getFrames(threadId, from, count, untilFirstLineWithCode);

    ProtocolResponses.GetFrames_Res res;
    try {
      res = sendMessageAndWaitForReply(request, ProtocolResponses.GetFrames_Res.class);
    }
    catch (ExecutionException ex) {
      if (getState() != TargetState.SUSPENDED) {
        throw new DebuggerCommandException(ex);
      }

      throw ex;
    }

    List<LLFrame> frames = ContainerUtil.map(res.getFrameList(), frame -> newLLFrame(frame));
    return ResultList.create(frames, res.getHasMore());
  }

  @Override
  @NotNull
  public List<LLValue> getVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    // A single setting controls whether both statics and globals are loaded.
    final boolean staticsAndGlobals = myStarter.isStaticVarsLoadingEnabled();
    return getVariables(threadId, frameIndex, staticsAndGlobals, staticsAndGlobals);
  }

  @NotNull
  public List<LLValue> getVariables(long threadId, int frameIndex,
                                    boolean statics,
                                    boolean globals) throws ExecutionException, DebuggerCommandException {
    final Protocol.CompositeRequest request = ProtobufMessageFactory.getVars(threadId, frameIndex, statics, globals);
    final List<LLValue> result = new ArrayList<>();
    final Ref<String> errorMessage = new Ref<>();

    getProtobufClient().sendMessageAndWaitForReply(request, ProtocolResponses.GetVars_Res.class, res -> {
      ProtocolResponses.CommonResponse commonResponse = res.getCommonResponse();
      if (!commonResponse.getIsValid()) {
        final String message = commonResponse.getErrorMessage();
        errorMessage.set(message);
      }
      else {
        for (Model.LLDBValue lldbValue : res.getValueList()) {
          result.add(createLLValue(lldbValue, null));
        }
      }
    }, 0);

    // An invalid reply whose error message is empty does not throw. The call then returns an empty
    // list, because values are collected only from valid replies.
    if (!errorMessage.isNull() && !StringUtil.isEmpty(errorMessage.get())) {
      throw new DebuggerCommandException(errorMessage.get());
    }

    return result;
  }

  @Override
  @NotNull
  public LLValueData getData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    // Fetches data lazily on first call and returns the cached result afterwards, through
    // getLLValueData.
    return getLLValueData(value);
  }

  @Override
  @Nullable
  public String getDescription(@NotNull LLValue value, int maxLength) throws ExecutionException, DebuggerCommandException {
    // maxLength is forwarded to the frontend. A valid reply without a description returns null,
    // and an invalid one throws DebuggerCommandException.
    final Protocol.CompositeRequest req = ProtobufMessageFactory.getValueDescription(valId(value), maxLength);

    final Ref<String> description = Ref.create();
    final Ref<DebuggerCommandException> exception = Ref.create();
    getProtobufClient().sendMessageAndWaitForReply(req, ProtocolResponses.GetValueDescription_Res.class, res -> {
      ProtocolResponses.CommonResponse commonResponse = res.getCommonResponse();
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

  @NotNull
  @Override
  public ResultList<LLValue> getVariableChildren(@NotNull LLValue value, int from, int count)
    throws ExecutionException, DebuggerCommandException {
    // The count is fetched, and so cached, even when count is 0. hasMore compares the end of the
    // slice with it: from 0 and count 50 with 120 children gives true, while from 100 and count 50
    // gives false.
    Integer childrenCount = getChildrenCount(value);
    if (count == 0) {
      return ResultList.empty();
    }
    final Protocol.CompositeRequest request = ProtobufMessageFactory.getValueChildren(valId(value), from, count);
    final Ref<String> errorMessage = new Ref<>();
    final List<LLValue> result = new ArrayList<>();

    getProtobufClient().sendMessageAndWaitForReply(request, ProtocolResponses.GetValueChildren_Res.class, res -> {
      final boolean isValid = res.getCommonResponse().getIsValid();
      if (!isValid) {
        errorMessage.set(res.getCommonResponse().getErrorMessage());
      }
      else {
        convertList(res.getValueList(), result);
      }
    }, 0);

    final String message = errorMessage.get();
    if (message != null) throw new DebuggerCommandException(message);
    final boolean hasMore = from + count < childrenCount;
    return ResultList.create(result, hasMore);
  }

  @Override
  public void addSymbolsFile(@NotNull File symbols, @Nullable File module) throws ExecutionException {
    // With a module, a "target module add" command loads the module and attaches the symbols with
    // -s. Otherwise "target symbols add" attaches the symbols alone. modulePath serves only the
    // error message.
    String command = "";
    String modulePath = "";
    if (module != null) {
      command = "target module add \"" + module.getAbsolutePath() + "\" -s \"" + symbols.getAbsolutePath() + "\"";
      modulePath = module.getAbsolutePath();
    }
    else {
      command = "target symbols add \"" + symbols.getAbsolutePath() + "\"";
    }

    getProtobufClient().sendMessageAndWaitForReply(ProtobufMessageFactory.handleConsoleCommand(-1, -1, command),
                                                   ProtocolResponses.HandleConsoleCommand_Res.class,
                                                   new ThrowIfNotValid<>(
                                                     LLDBBundle.message("error.cannot.add.symbols", symbols.getAbsolutePath(), modulePath)));
  }

  /**
   * Appends converted values to the caller's list, each named by its own frontend name.
   */
  private void convertList(List<Model.LLDBValue> valuesList, List<LLValue> result) {
    for (Model.LLDBValue val : valuesList) {
      LLValue value = createLLValue(val, null);
      result.add(value);
    }
  }

  /**
   * Values created by createLLValue or evaluate carry the id. For any other value the user data is
   * null, and unboxing it throws NullPointerException.
   */
  private static int valId(@NotNull LLValue value) throws ExecutionException {
    return (int)value.getUserData(LLVALUE_ID);
  }

  public List<LLValue> arraySlice(LLValue value, int offset, int count) throws ExecutionException, DebuggerCommandException {
    // Starts with "unknown error" so that a missing reply also throws. A valid reply clears it to
    // null, and an invalid reply with empty text keeps the default.
    final Ref<String> errorMessage = Ref.create("unknown error");

    final List<LLValue> vals = new ArrayList<>();
    getProtobufClient()
      .sendMessageAndWaitForReply(ProtobufMessageFactory.arraySlice(valId(value), offset, count), ProtocolResponses.GetArraySlice_Res.class, res -> {
        if (!res.getCommonResponse().getIsValid()) {
          @NlsSafe String message = res.getCommonResponse().getErrorMessage();
          if (StringUtil.isNotEmpty(message)) {
            errorMessage.set(message);
          }
          return;
        }
        errorMessage.set(null);
        convertList(res.getValueList(), vals);
      });

    if (!errorMessage.isNull()) {
      throw new DebuggerCommandException(errorMessage.get());
    }
    return vals;
  }

  @NotNull
  private LLValue createLLValue(@NotNull Model.LLDBValue lldbValue, @Nullable String expression) {
    // Class and struct share one type class. Type classes not listed become null.
    LLValue.TypeClass typeClass;
    switch (lldbValue.getTypeClass()) {
      case TypeClassBuiltin:
        typeClass = LLValue.TypeClass.BUILTIN;
        break;
      case TypeClassClass:
      case TypeClassStruct:
        typeClass = LLValue.TypeClass.CLASS_STRUCT;
        break;
      case TypeClassObjCObjectPointer:
        typeClass = LLValue.TypeClass.OBJC_POINTER;
        break;
      case TypeClassPointer:
        typeClass = LLValue.TypeClass.POINTER;
        break;
      case TypeClassFunction:
        typeClass = LLValue.TypeClass.FUNCTION;
        break;
      default:
        typeClass = null;
        break;
    }

    String referenceExpression = lldbValue.getName();
    // The display name is the evaluated expression when one is given, otherwise the frontend name,
    // while the reference expression is always the frontend name. The loader is attached here, so
    // data is requested only when getLLValueData first needs it.
    LLValue result = new LLValue(expression == null ? lldbValue.getName() : expression,
                                 lldbValue.getType(), lldbValue.getDisplayType(),
                                 lldbValue.hasAddress() ? lldbValue.getAddress() : null, typeClass,
                                 referenceExpression);
    result.putUserData(LLVALUE_ID, lldbValue.getId());
    result.putUserData(LLVALUE_DATA_LOADER, new LLValueDataLoader());
    return result;
  }

  @NotNull
  private static LLValueData getLLValueData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    // Locking on the value makes concurrent first reads fetch once. The loader is swapped for the
    // data only after loadData succeeds, so a failed load leaves the loader in place and the next
    // call retries. A value with neither entry throws ExecutionException.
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

  @Override
  @NotNull
  public LLValue evaluate(long threadId, int frameIndex, @NotNull String expression, @Nullable DebuggerLanguage language)
    throws ExecutionException, DebuggerCommandException {
    // The language is converted before anything is sent, so an unsupported language throws
    // DebuggerCommandException without a request.
    Protocol.CompositeRequest req = ProtobufMessageFactory
      .evaluateExpression(threadId, frameIndex, expression, convertLanguage(language));

    Ref<LLValue> result = new Ref<>();
    Ref<String> errorMessage = new Ref<>();
    try (CidrEventSpan ignored = new CidrEventSpan("debug", "evaluate", expression)) {
      getProtobufClient().sendMessageAndWaitForReply(req, ProtocolResponses.EvaluateExpression_Res.class, res -> {
        if (res.getCommonResponse().getIsValid()) {
          if (res.hasResult()) {
            Model.LLDBValue lldbValue = res.getResult();
            LLValue value = createLLValue(lldbValue, expression);
            result.set(value);
          }
          else {
            errorMessage.set(NO_RESULT);
          }
        }
        else {
          String error = res.getCommonResponse().getErrorMessage();
          errorMessage.set(error);
        }
      }, 0);
    }
    catch (ProtobufTimedOutException e) {
      // A protobuf timeout becomes DebuggerEvaluationTimedOutException naming the expression.
      throw new DebuggerEvaluationTimedOutException(expression);
    }

    if (!errorMessage.isNull()) {
      String message = errorMessage.get();
      // A valid reply with no result becomes a "result" value of type void with id 0, empty data
      // and a cached children count of 0. getData and getChildrenCount then answer from user data
      // without any request.
      if (NO_RESULT.equals(message)) {
        LLValue resultValue = new LLValue("result", "void", null, null, "");
        resultValue.putUserData(LLVALUE_ID, 0);
        resultValue.putUserData(LLVALUE_DATA, new LLValueData("", null, false, false, false));
        resultValue.putUserData(CHILDREN_COUNT_CACHE, 0);
        return resultValue;
      }

      // Strips LLDB's parse-error trailer. "error: use of undeclared identifier 'x'\nerror: 1
      // error parsing expression\n" is reduced to "use of undeclared identifier 'x'". Text that
      // does not match is thrown unchanged.
      Pattern p = Pattern.compile("error: (.*)\nerror: \\d+ error[s]? parsing expression\n");
      Matcher matcher = p.matcher(message);

      if (matcher.find()) {
        message = matcher.group(1);
      }

      throw new DebuggerCommandException(message);
    }

    // Reached when no reply arrived, since every reply path sets either the result or the error.
    if (result.isNull()) {
      throw new ExecutionException(LLDBBundle.message("error.unknown.evaluation.error"));
    }

    return result.get();
  }

  @Override
  @NotNull
  public List<LLInstruction> disassembleFunction(@NotNull Address address, @NotNull AddressRange fallbackRange)
    throws ExecutionException, DebuggerCommandException {
    // Asks the frontend for the function containing the address. It falls back to the given range
    // when that query throws LLDBDriverException, returns no context, returns a range not
    // containing the address, or returns a one-byte range. Only the non-fallback path labels
    // instructions with the function name.
    assert fallbackRange.contains(address);

    Model.LLDBContextInfo contextInfo;
    try {
      ProtocolResponses.ContextInfo_Res res = sendMessageAndWaitForReply(ProtobufMessageFactory.contextInfo(address.getUnsignedLongValue()),
                                                                         ProtocolResponses.ContextInfo_Res.class);
      contextInfo = res.hasContextInfo() ? res.getContextInfo() : null;
    }
    catch (LLDBDriverException ex) {
      return disassembleRange(fallbackRange, null);
    }

    if (contextInfo == null) {
      return disassembleRange(fallbackRange, null);
    }
    Address startAddr = Address.fromUnsignedLong(contextInfo.getStartAddr());
    Address endAddr = Address.fromUnsignedLong(contextInfo.getEndAddr());
    AddressRange range = AddressUtil.addressRangeExclusive(startAddr, endAddr);

    if (!range.contains(address)) {
      return disassembleRange(fallbackRange, null);
    }

    if (range.getSize() == 1) {
      return disassembleRange(fallbackRange, null);
    }

    String functionName = contextInfo.getName();

    // Caps the view at 64 KiB. A function of 100000 bytes exceeds 65536, so only its overlap with
    // fallbackRange is disassembled.
    final int MAX_DISASSEMBLY_VIEW_LENGTH = 64 * 1024;
    AddressRange saneRange = (range.getSize() > MAX_DISASSEMBLY_VIEW_LENGTH)
                                             ? range.intersectWith(fallbackRange)
                                             : range;
    return disassembleRange(saneRange, functionName);
  }

  @Override
  @NotNull
  public List<LLInstruction> disassemble(@NotNull AddressRange range)
    throws ExecutionException {
    return disassembleRange(range, null);
  }

  @NotNull
  protected List<LLInstruction> disassembleRange(@NotNull AddressRange range, @Nullable String functionName) throws ExecutionException {
    // The end is passed through AddressUtil.getEndCoerced before being sent. Instruction offsets
    // are measured from the range start.
    long start = range.getStart().unsignedLongValue();
    long end = AddressUtil.getEndCoerced(range).unsignedLongValue();
    ProtocolResponses.Disassemble_Res disassembleRes = sendMessageAndWaitForReply(ProtobufMessageFactory.disassemble(start, end),
                                                                                  ProtocolResponses.Disassemble_Res.class);

    return convertInstructionList(disassembleRes.getInstructionsList(), functionName, start);
  }

  @NotNull
  protected List<LLInstruction> disassembleRangeWithPivot(@NotNull AddressRange range, @NotNull Address pivot,
                                                          @Nullable String functionName)
    throws ExecutionException {
    // Disassembles forward from the pivot first to learn the pivot instruction's address and size.
    // It then asks the frontend to decode from the range start up to that instruction, so earlier
    // instructions line up with it. If nothing decodes from the pivot, the empty list is returned
    // and the second request is skipped.
    assert range.contains(pivot);

    AddressRange rangePostPivot = new AddressRange(pivot, range.getEndInclusive());
    List<LLInstruction> instructionsFromPivot = disassembleRange(rangePostPivot, functionName);
    if (instructionsFromPivot.size() == 0) return instructionsFromPivot;

    LLInstruction pivotInstruction = instructionsFromPivot.get(0);
    List<LLInstruction> instructions = disassembleRangeUntilPivot(range.getStart(), pivotInstruction, functionName);
    instructions.addAll(instructionsFromPivot);
    return instructions;
  }

  @NotNull
  private List<LLInstruction> disassembleRangeUntilPivot(@NotNull Address start, @NotNull LLInstruction pivot, @Nullable String functionName) throws ExecutionException {
    long startAddr = start.unsignedLongValue();
    AddressRange pivotRange = pivot.getRange();
    long pivotAddr = pivotRange.getStart().unsignedLongValue();
    // The pivot's start address and size are both sent, so the frontend knows exactly which
    // instruction must end the decoded run.
    int pivotInstrSize = (int)pivotRange.getSize();
    ProtocolResponses.Disassemble_Res disassembleRes = sendMessageAndWaitForReply(ProtobufMessageFactory.disassembleUntilPivot(startAddr, pivotAddr, pivotInstrSize),
                                                                                  ProtocolResponses.Disassemble_Res.class);

    return convertInstructionList(disassembleRes.getInstructionsList(), functionName, startAddr);
  }

  @NotNull
  private static List<LLInstruction> convertInstructionList(@NotNull List<Model.LLDBInstruction> instructions,
                                                            @Nullable String functionName,
                                                            long functionStart) {
    List<LLInstruction> result = new ArrayList<>(instructions.size());
    for (Model.LLDBInstruction instruction : instructions) {
      long addr = instruction.getAddr();

      // Offsets are relative to functionStart, so with a start of 0x1000 an instruction at 0x1010
      // gets offset 16. Without a function name no offset is attached.
      LLSymbolOffset functionOffset = functionName == null ? null : new LLSymbolOffset(functionName, addr - functionStart);

      LLInstruction llInstruction = LLInstruction.create(Address.fromUnsignedLong(addr), instruction.getOpcodes(),
                                                         instruction.getMnemonic(), instruction.getOperands(),
                                                         instruction.getComment(),
                                                         functionOffset);
      result.add(llInstruction);
    }
    return result;
  }

  @Override
  @NotNull
  public List<LLModule> getLoadedModules() throws ExecutionException {
    // Module names are the keys of the cached sections map, so the list reflects the modules
    // present when the map was first filled.
    Map<String, List<LLSection>> sectionsMap = doGetSectionsMap();
    return ContainerUtil.map(sectionsMap.keySet(), LLModule::new);
  }

  @Override
  @NotNull
  public List<LLSection> getModuleSections(@NotNull LLModule module)
    throws ExecutionException, DebuggerCommandException {
    Map<String, List<LLSection>> sectionsMap = doGetSectionsMap();
    if (!sectionsMap.containsKey(module.getName())) {
      throw new DebuggerCommandException("Can't find module " + module);
    }
    return sectionsMap.get(module.getName());
  }

  @NotNull
  protected Map<String, List<LLSection>> doGetSectionsMap() throws ExecutionException {
    // The map is assigned before the request, so a failed or empty dump leaves an empty map cached
    // for later calls. Each section range is built with an exclusive end from the reported start
    // and end.
    if (mySectionsMap == null) {
      mySectionsMap = new HashMap<>();
      getProtobufClient().sendMessageAndWaitForReply(ProtobufMessageFactory.dumpSections(), ProtocolResponses.DumpSections_Res.class,
                                                     res -> {
                                                       for (final Model.LLDBModule module : res.getModulesList()) {
                                                         List<LLSection> llSections = ContainerUtil.map(module.getSectionsList(), section -> new LLSection(section.getName(), section.getFlagsList(),
                                                                AddressUtil.addressRangeExclusive(Address.fromUnsignedLong(section.getStart()), Address.fromUnsignedLong(section.getEnd()))));
                                                         mySectionsMap.put(module.getName(), llSections);
                                                       }
                                                     });
    }
    return mySectionsMap;
  }

  @NotNull
  @Override
  public List<LLMemoryHunk> dumpMemory(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException {
    final Ref<ByteString> result = Ref.create();
    final Ref<DebuggerCommandException> exception = Ref.create();

    // The end is sent as the inclusive end plus one. A range 0x1000..0x100F is sent as 0x1000 and
    // 0x1010, and exactly 16 bytes must come back, otherwise DebuggerCommandException is thrown.
    getProtobufClient().sendMessageAndWaitForReply(ProtobufMessageFactory.dumpMemory(range.getStart().unsignedLongValue(),
                                                                                     range.getEndInclusive().getUnsignedLongValue() + 1),
                                                   ProtocolResponses.DumpMemory_Res.class, res -> {
      if (!res.getCommonResponse().getIsValid()) {
        exception.set(new DebuggerCommandException(res.getCommonResponse().getErrorMessage()));
      }
      else if (res.getData().size() != range.getSize()) {
        exception.set(new DebuggerCommandException("Unable to read memory " + range));
      }
      else {
        result.set(res.getData());
      }
    });
    if (!exception.isNull()) {
      throw exception.get();
    }

    LLMemoryHunk hunk = new LLMemoryHunk(range, result.get().toByteArray());

    // The whole range comes back as one hunk.
    List<LLMemoryHunk> list = new LinkedList<>();
    list.add(hunk);
    return list;
  }

  @Override
  @NotNull
  public ShellCommandResult executeShellCommand(@NotNull String executable,
                                                @Nullable List<String> params,
                                                @Nullable String workingDir,
                                                int timeoutSecs) throws ExecutionException {
    final Ref<ShellCommandResult> result = new Ref<>();
    final Ref<@NlsContexts.DialogMessage String> errorMessage = new Ref<>();

    List<String> args = new LinkedList<>();
    args.add(executable);
    if (params != null) {
      args.addAll(params);
    }
    // Each argument is escaped with escapeCharCharacters and joined with spaces into a single
    // command string. The reply wait is the command timeout plus ten seconds, so 30 seconds waits
    // 40000 ms. The result is null if no reply arrives.
    String command = StringUtil.join(args, s -> StringUtil.escapeCharCharacters(s), " ");
    getProtobufClient()
      .sendMessageAndWaitForReply(ProtobufMessageFactory.executeShellCommand(command, workingDir, timeoutSecs), ProtocolResponses.ExecuteShellCommand_Res.class, res -> {
        ProtocolResponses.CommonResponse commonResponse = res.getCommonResponse();
        if (!commonResponse.getIsValid()) {
          @NlsSafe String message = commonResponse.getErrorMessage();
          errorMessage.set(!StringUtil.isEmpty(message) ? message : LLDBBundle.message("error.invalid.shell.command.response"));
        }
        else {
          result.set(new ShellCommandResult(res.getOutput(), res.getStatus(), res.getSignal()));
        }
      }, (timeoutSecs + 10) * 1000L);
    if (!errorMessage.isNull()) {
      throw new ExecutionException(errorMessage.get());
    }
    return result.get();
  }

  /**
   * Both deprecated overloads route to executeInterpreterCommand and discard its output.
   */
  @Override
  @Deprecated(forRemoval = true)
  public void executeConsoleCommand(@NotNull String command) throws ExecutionException {
    executeInterpreterCommand(-1, -1, command);
  }

  @Override
  @Deprecated(forRemoval = true)
  public void executeConsoleCommand(long threadId, int frameIndex, @NotNull String command) throws ExecutionException {
    executeInterpreterCommand(threadId, frameIndex, command);
  }

  @Override
  @NotNull
  public String executeInterpreterCommand(@NotNull String command) throws ExecutionException {
    return executeInterpreterCommand(-1, -1, command);
  }

  @Override
  @NotNull
  public String executeInterpreterCommand(long threadId, int frameIndex, @NotNull String command) throws ExecutionException {
    // Invalid replies throw through the default handler. Stderr is echoed to the debugger console
    // before stdout, and only stdout is returned, or an empty string when there is none.
    Protocol.CompositeRequest request = ProtobufMessageFactory.handleConsoleCommand(threadId, frameIndex, command);
    ProtocolResponses.HandleConsoleCommand_Res reply = sendMessageAndWaitForReply(request, ProtocolResponses.HandleConsoleCommand_Res.class);
    if (reply.hasErr()) {
      handleDebuggerOutput(asNlsSafe(reply.getErr()), ProcessOutputTypes.STDERR);
    }
    if (reply.hasOut()) {
      handleDebuggerOutput(asNlsSafe(reply.getOut()), ProcessOutputTypes.STDOUT);
      return reply.getOut();
    }
    return "";
  }

  @Override
  @NotNull
  public ResultList<String> completeConsoleCommand(@NotNull String command, int pos) throws ExecutionException {
    Protocol.CompositeRequest request = ProtobufMessageFactory.handleCompletion(command, pos);
    ProtocolResponses.HandleCompletion_Res reply = sendMessageAndWaitForReply(request, ProtocolResponses.HandleCompletion_Res.class);

    // Completions always come as a single batch, so hasMore is false.
    return ResultList.create(reply.getCompletionList(), false);
  }

  @Override
  public void handleSignal(@NotNull String signalName, boolean stop, boolean pass, boolean notify) throws ExecutionException {
    // Forwards the stop, pass and notify policy for the named signal. An invalid reply throws
    // LLDBDriverException.
    ThrowIfNotValid<ProtocolResponses.HandleSignal_Res> responseHandler = new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.handle.signal"));
    Protocol.CompositeRequest handleSignalReq = ProtobufMessageFactory.handleSignal(signalName, stop, pass, notify);
    sendMessageAndWaitForReply(handleSignalReq, ProtocolResponses.HandleSignal_Res.class, responseHandler);
  }

  @Override
  public void cancelSymbolsDownload(@NotNull String details) throws ExecutionException, DebuggerCommandException {
    Protocol.CompositeRequest cancelSymbolsDownloadReq = ProtobufMessageFactory.cancelSymbolsDownload(details);
    // Sent without a reply class or handler, so nothing waits for confirmation.
    getProtobufClient().sendMessage(cancelSymbolsDownloadReq, null, null);
  }
  
  @Override
  protected String getPromptText() {
    return "lldb";
  }

  @Override
  public OutputStream getProcessInput() {
    // Always the same proxy object, so callers may keep it across launches while the stream behind
    // it changes.
    return myProcessInputProxy;
  }

  @TestOnly
  public OutputStream getProcessInputInternalStream() {
    return myProcessInput;
  }

  @Override
  public void removeWatchpoint(@NotNull List<Integer> ids) throws ExecutionException {
    int num = ids.get(0);

    // An invalid reply throws LLDBDriverException with the frontend's error text or the
    // cannot-remove message.
    ThrowIfNotValid<ProtocolResponses.RemoveWatchpoint_Res> responseHandler =
      new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.remove.watchpoint"));
    Protocol.CompositeRequest req = ProtobufMessageFactory.removeWatchpoint(num);
    sendMessageAndWaitForReply(req, ProtocolResponses.RemoveWatchpoint_Res.class, responseHandler);
  }

  @NotNull
  @Override
  public Integer getChildrenCount(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    // A cache hit skips the request. Errors are thrown without caching, so a failed count is asked
    // for again on the next call.
    final Integer cached = (Integer)value.getUserData(CHILDREN_COUNT_CACHE);
    if (cached != null) {
      return cached;
    }
    final Protocol.CompositeRequest request = ProtobufMessageFactory.getChildrenCount(valId(value));
    final Ref<String> errorMessage = new Ref<>();
    final Ref<Integer> result = Ref.create(0);

    getProtobufClient().sendMessageAndWaitForReply(request, ProtocolResponses.GetChildrenCount_Res.class, res -> {
      final boolean isValid = res.getCommonResponse().getIsValid();
      if (!isValid) {
        errorMessage.set(res.getCommonResponse().getErrorMessage());
      }
      else {
        result.set(res.getCount());
      }
    }, 0);

    if (!errorMessage.isNull()) {
      throw new DebuggerCommandException(errorMessage.get());
    }
    value.putUserData(CHILDREN_COUNT_CACHE, result.get());
    return result.get();
  }

  public long getValueAddress(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    // Unlike the children count, the address is queried again on every call. An invalid reply
    // throws DebuggerCommandException.
    final Protocol.CompositeRequest request = ProtobufMessageFactory.getValueAddress(valId(value));
    final Ref<String> errorMessage = new Ref<>();
    final Ref<Long> result = Ref.create();

    getProtobufClient().sendMessageAndWaitForReply(request, ProtocolResponses.GetValueAddress_Res.class, res -> {
      final boolean isValid = res.getCommonResponse().getIsValid();
      if (!isValid) {
        errorMessage.set(res.getCommonResponse().getErrorMessage());
      }
      else {
        result.set(res.getAddress());
      }
    }, 0);

    if (!errorMessage.isNull()) {
      throw new DebuggerCommandException(errorMessage.get());
    }
    return result.get();
  }

  protected void lldbSet(@NotNull String setting, boolean enabled) throws ExecutionException {
    lldbSet(setting, enabled ? "true" : "false");
  }

  protected void lldbSet(@NotNull String setting, @Nullable String value) throws ExecutionException {
    // A null value removes the setting. lldbSet("target.max-string-summary-length", "256") sends
    // "settings set target.max-string-summary-length 256". The request waits only until sent and
    // goes straight to the server; going through getProtobufClient here would block haveConnection
    // on the future it has yet to complete.
    final String settingCommand = value != null ? "set " + setting + " " + value : "remove " + setting;
    myProtobufServer
      .sendMessageAndWaitUntilSent(ProtobufMessageFactory.handleConsoleCommand(-1, -1, "settings " + settingCommand),
                                   ProtocolResponses.HandleConsoleCommand_Res.class,
                                   new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.set.setting.to", setting, value)));
  }

  @Contract(pure = true)
  @NotNull
  protected String createTypeSummaryConsoleCommand(@NotNull String summaryString, @Nullable String category, String @NotNull ... typeNames) {
    // A null category becomes "default". Summary and type names pass through stringify, and the
    // type names are joined by spaces after the category.
    return String.format("type summary add --skip-pointers --summary-string %s --category %s %s",
                         stringify(summaryString), category != null ? category : "default",
                         Arrays.stream(typeNames).map(DebuggerDriver::stringify).collect(Collectors.joining(" ")));
  }

  /**
   * The argument is inverted: true means stepping may enter frames without debug info, so
   * step-in-avoid-nodebug is set to false.
   */
  private void lldbSetStepIntoNoDebug(boolean value) throws ExecutionException {
    lldbSet("target.process.thread.step-in-avoid-nodebug", !value);

  }
  /**
   * Runs when the Initialized broadcast arrives. It records version and capabilities, sets
   * stepping defaults, optionally turns on LLDB's own log, imports the autorun script, registers
   * char summaries, enables the objc category, sends the filtering policy and imports the STL
   * formatters. Only then does it complete the connection future, which releases every caller
   * waiting in getProtobufClient. Any exception fails the future instead, so those callers receive
   * it.
   */
  private void haveConnection(@NotNull String version, long capabilities) {
    handlePrompt();

    try {
      myLLDBVersion = LLDBDriverConfiguration.parseVersion(version);
      myCapabilities = capabilities;

      lldbSetStepIntoNoDebug(false);
      lldbSet("target.process.thread.step-out-avoid-nodebug", true);

      if (CidrDebuggerLog.LOG.isTraceEnabled()) {
        // With trace logging on, LLDB writes its default log channel to lldb.log in the same
        // directory as the GLog files.
        String logPath = getLogDir() + "/lldb.log";
        myProtobufServer
          .sendMessageAndWaitUntilSent(ProtobufMessageFactory.handleConsoleCommand(-1, -1, "log enable -f " + logPath + " lldb default"),
                                       ProtocolResponses.HandleConsoleCommand_Res.class, response -> {
          });
      }

      if (myAutorunScriptName != null) {
        executeConsoleCommandAndHandleOutput(String.format("command script import \"%s\"", myAutorunScriptName));
      }

      // Shows char values as both number and character, with %d for char and signed char and %u
      // for unsigned char, in the cplusplus category.
      for (String typeSummaryConsoleCommand : new String[]{
        createTypeSummaryConsoleCommand("${var%d} ${var}", "cplusplus", "char", "signed char"),
        createTypeSummaryConsoleCommand("${var%u} ${var}", "cplusplus", "unsigned char")
      }) {
        myProtobufServer
          .sendMessageAndWaitUntilSent(ProtobufMessageFactory.handleConsoleCommand(-1, -1, typeSummaryConsoleCommand),
                                       ProtocolResponses.HandleConsoleCommand_Res.class, response -> {
          });
      }

      myProtobufServer.sendMessageAndWaitUntilSent(ProtobufMessageFactory.handleConsoleCommand(-1, -1, "type category enable objc"),
                                                   ProtocolResponses.HandleConsoleCommand_Res.class, response -> {
      });

      // Seeded from the IDE settings so that later setValuesFilteringEnabled calls compare against
      // the state actually sent.
      myValuesFilteringEnabled = CidrDebuggerSettings.getInstance().isValuesFilterEnabled();
      myProtobufServer
        .sendMessageAndWaitUntilSent(ProtobufMessageFactory.setValuesFilteringEnabled(myValuesFilteringEnabled),
                                     ProtocolResponses.ValuesFilteringPolicy_Res.class,
                                     new ThrowIfNotValid<>(LLDBBundle.message("error.cannot.set.values.filtering.policy")));

      if (myLLDBCommandLine.getUserData(ENABLE_STL_RENDERERS) == Boolean.TRUE) {
        executeConsoleCommandAndHandleOutput("script import lldb_formatters.jetbrains_stl_formatters");
      }

      myConnectedClient.complete(myProtobufServer);
    }
    catch (Exception e) {
      myConnectedClient.completeExceptionally(e);
    }
  }

  /**
   * Any stdout or stderr produced by the command counts as a formatter setup problem and is shown
   * in the target console as system output.
   */
  private void executeConsoleCommandAndHandleOutput(@NonNls @NotNull String command) throws ProtobufTimedOutException {
    myProtobufServer.sendMessageAndWaitUntilSent(
      ProtobufMessageFactory.handleConsoleCommand(-1, -1, command),
      ProtocolResponses.HandleConsoleCommand_Res.class,
      res -> {
        if (res.hasOut() || res.hasErr()) {
          String message =
            LLDBBundle.message("error.during.data.formatters.setup.0.1", res.hasOut() ? "\n" + res.getOut() : "",
                               res.hasErr() ? "\n" + res.getErr() : "");
          handleTargetOutput(message, ProcessOutputTypes.SYSTEM);
        }
      }
    );
  }

  /**
   * Entry point for every message the server dispatches. The trace span's name and text are built
   * lazily.
   */
  @Override
  public void consume(@NotNull Message generatedMessage) {
    try (CidrEventSpan ignored = new CidrEventSpan("debug",
                                                   () -> "consume (" + generatedMessage.getClass().getSimpleName() + ")",
                                                   () -> generatedMessage.toString())) {
      handleMessage(generatedMessage);
    }
  }

  /**
   * Dispatches on the concrete broadcast type. Message types not listed are ignored.
   */
  private void handleMessage(@NotNull Message generatedMessage) {
    if (generatedMessage instanceof Broadcasts.Initialized_Message) {
      Broadcasts.Initialized_Message init = (Broadcasts.Initialized_Message)generatedMessage;
      haveConnection(init.getVersionString(), init.getCapabilities());
    }
    else if (generatedMessage instanceof Broadcasts.ProcessExited_Broadcast) {
      Broadcasts.ProcessExited_Broadcast exit = (Broadcasts.ProcessExited_Broadcast)generatedMessage;
      int exitCode = exit.getExitCode();
      String exitDescription = exit.hasExitDescription() ? exit.getExitDescription() : null;

      // On macOS, exit code 0 with "Terminated due to signal 9" becomes 128 + 9 = 137, and the
      // description is dropped. An unparsable number gives -1 and leaves the exit unchanged.
      if (SystemInfo.isMac && exitCode == 0 && exitDescription != null && exitDescription.startsWith(TERMINATED_DUE_TO_SIGNAL)) {
        int signal = StringUtil.parseInt(exitDescription.substring(TERMINATED_DUE_TO_SIGNAL.length()).trim(), -1);
        if (signal > 0) {
          exitCode = 0x80 + signal;
          exitDescription = null;
        }
      }

      handleTargetFinished(exitCode, exitDescription);
    }
    else if (generatedMessage instanceof Broadcasts.ProcessRunning_Broadcast) {
      // Reading and clearing the pending pid means only the first running broadcast after an
      // attach reports handleAttached.
      Integer attachedTo = myAsyncAttachingTo;
      myAsyncAttachingTo = null;
      if (attachedTo != null) {
        handleAttached(attachedTo);
      }
      handleRunning();
    }
    else if (generatedMessage instanceof Broadcasts.ProcessInterrupted_Broadcast) {
      // One-shot breakpoints are removed on every stop, whatever its reason. Removal errors are
      // ignored so that stop handling continues.
      try {
        removeTemporaryBreakpoints();
      }
      catch (ExecutionException ignore) {
      }

      Broadcasts.ProcessInterrupted_Broadcast interrupted_broadcast = (Broadcasts.ProcessInterrupted_Broadcast)generatedMessage;
      Model.LLDBThread lldbThread = interrupted_broadcast.getThread();
      LLThread thread = newLLThread(lldbThread);
      LLFrame frame = newLLFrame(interrupted_broadcast.getFrame());
      StopPlace stopPlace = new StopPlace(thread, frame);
      // Stored before the handle* callbacks run, so any step they trigger targets this thread.
      myStoppedThreadID = stopPlace.thread.getId();

      Model.ThreadStopReasonInfo stopReasonInfo = lldbThread.hasStopReasonInfo() ? lldbThread.getStopReasonInfo() : null;
      Model.ThreadStopReason stopReason = stopReasonInfo == null ? null : stopReasonInfo.getStopReason();
      // A breakpoint or watchpoint stop without a codepoint id falls through the chain to
      // handleInterrupted.
      if (stopReason == Model.ThreadStopReason.ThreadStopReasonBreakpoint && stopReasonInfo.hasCodepointId()) {
        handleBreakpoint(stopPlace, stopReasonInfo.getCodepointId());
      }
      else if (stopReason == Model.ThreadStopReason.ThreadStopReasonWatchpoint && stopReasonInfo.hasCodepointId()) {
        handleWatchpoint(stopPlace, stopReasonInfo.getCodepointId());
      }
      else if (stopReason == Model.ThreadStopReason.ThreadStopReasonSignal) {
        final int signal = stopReasonInfo.getSignal();
        final String signalName = stopReasonInfo.getSignalName();
        // A termination signal reports the target as terminated instead of a signal stop.
        // Otherwise an empty signal name falls back to the number, so signal 11 with no name is
        // reported as "11".
        if (isTargetTerminationSignal(signal)) {
          handleTargetTerminated();
        }
        else {
          //noinspection AmbiguousMethodCall
          handleSignal(stopPlace, !signalName.isEmpty() ? signalName : String.valueOf(signal), stopReasonInfo.getStopDescription());
        }
      }
      else if (stopReason == Model.ThreadStopReason.ThreadStopReasonException) {
        handleException(stopPlace, Address.fromUnsignedLong(stopReasonInfo.getAddress()), stopReasonInfo.hasFile() ? stopReasonInfo.getFile() : null,
                        createSourceFileHash(stopReasonInfo.hasHashType() ? stopReasonInfo.getHashType() : null, stopReasonInfo.hasHash() ? stopReasonInfo.getHash() : null),
                        stopReasonInfo.hasLine() ? stopReasonInfo.getLine() - 1 : -1, stopReasonInfo.getStopDescription());
      }
      else {
        handleInterrupted(stopPlace);
      }
    }
    else if (generatedMessage instanceof Broadcasts.ChangePrompt_Broadcast) {
      handlePrompt(((Broadcasts.ChangePrompt_Broadcast)generatedMessage).getPrompt());
    }
    else if (generatedMessage instanceof Broadcasts.ReadyForCommands_Broadcast) {
      // Passes true only when the ready field is 0.
      handlePrompt(((Broadcasts.ReadyForCommands_Broadcast)generatedMessage).getReady() == 0);
    }
    else if (generatedMessage instanceof Broadcasts.CommandsInterpreter_Broadcast) {
      handleDebuggerOutput(asNlsSafe(((Broadcasts.CommandsInterpreter_Broadcast)generatedMessage).getMessage()), ProcessOutputTypes.STDOUT);
    }
    else if (generatedMessage instanceof Broadcasts.TargetProcessOutput_Broadcast) {
      Broadcasts.TargetProcessOutput_Broadcast outputBroadcast = (Broadcasts.TargetProcessOutput_Broadcast)generatedMessage;
      handleTargetOutput(asNlsSafe(outputBroadcast.getText()), outputType2ProcessOutputKey(outputBroadcast.getOutputType()));
    }
    else if (generatedMessage instanceof Broadcasts.LogMessage_Broadcast) {
      final String message = ((Broadcasts.LogMessage_Broadcast)generatedMessage).getMessage();
      CidrDebuggerLog.LOG.info(message);
    }
    else if (generatedMessage instanceof Broadcasts.ModulesLoaded_Broadcast) {
      Broadcasts.ModulesLoaded_Broadcast msg = (Broadcasts.ModulesLoaded_Broadcast)generatedMessage;
      // Module names are trimmed before being reported.
      List<LLModule> lst = ContainerUtil.map(msg.getModulesList(), module -> new LLModule(module.trim()));
      handleModulesLoaded(lst);
    }
    else if (generatedMessage instanceof Broadcasts.BreakpointAdded_Broadcast) {
      Broadcasts.BreakpointAdded_Broadcast msg = (Broadcasts.BreakpointAdded_Broadcast)generatedMessage;
      Model.LLDBBreakpoint brk = msg.getBreakpoint();
      List<Model.LLDBBreakpointLocation> brkLocations  = msg.getLocationList();
      AddBreakpointResult result = makeBreakpoint(brk, brkLocations);
      // A new breakpoint is reported first and its resolved locations second, so listeners already
      // know the breakpoint when the locations arrive.
      handleBreakpointAdded(result.getBreakpoint());
      handleBreakpointLocationsUpdated(result.getBreakpoint().getId(), result.getBreakpointLocations());
    }
    else if (generatedMessage instanceof Broadcasts.BreakpointRemoved_Broadcast) {
      Broadcasts.BreakpointRemoved_Broadcast msg = (Broadcasts.BreakpointRemoved_Broadcast)generatedMessage;
      int breakpointId = msg.getBreakpointId();
      handleBreakpointRemoved(breakpointId);
    }
    else if (generatedMessage instanceof Broadcasts.BreakpointLocationsAdded_Broadcast) {
      Broadcasts.BreakpointLocationsAdded_Broadcast msg = (Broadcasts.BreakpointLocationsAdded_Broadcast)generatedMessage;
      int breakpointId = msg.getBreakpointId();
      List<Model.LLDBBreakpointLocation> locations = msg.getLocationList();
      List<LLBreakpointLocation> locationList =
        ContainerUtil.mapNotNull(locations, loc -> makeLocation(breakpointId, loc));
      handleBreakpointLocationsUpdated(breakpointId, locationList);
    }
    else if (generatedMessage instanceof Broadcasts.BreakpointLocationsRemoved_Broadcast) {
      Broadcasts.BreakpointLocationsRemoved_Broadcast msg = (Broadcasts.BreakpointLocationsRemoved_Broadcast)generatedMessage;
      int breakpointId         = msg.getBreakpointId();
      List<Integer> locationIds = msg.getLocationIdList();
      // Builds the same breakpoint.location ids that makeLocation handed out, so that listeners
      // can match them.
      List<String> locationStrids = ContainerUtil.map(locationIds, id -> makeBreakpointLocationCanonicalName(breakpointId, id));
      handleBreakpointLocationsRemoved(breakpointId, locationStrids);
    }
    else if (generatedMessage instanceof Broadcasts.BreakpointLocationsResolved_Broadcast) {
      Broadcasts.BreakpointLocationsResolved_Broadcast msg = (Broadcasts.BreakpointLocationsResolved_Broadcast)generatedMessage;
      int breakpointId = msg.getBreakpointId();
      List<Model.LLDBBreakpointLocation> locations = msg.getLocationList();
      List<LLBreakpointLocation> locationList =
        ContainerUtil.mapNotNull(locations, loc -> makeLocation(breakpointId, loc));
      handleBreakpointLocationsUpdated(breakpointId, locationList);
    }
    else if (generatedMessage instanceof Broadcasts.BreakpointChanged_Broadcast) {
      Broadcasts.BreakpointChanged_Broadcast msg = (Broadcasts.BreakpointChanged_Broadcast)generatedMessage;
      msg.getEventType();
      Model.LLDBBreakpoint brk = msg.getBreakpoint();
      List<Model.LLDBBreakpointLocation> brkLocations  = msg.getLocationList();
      AddBreakpointResult bRes = makeBreakpoint(brk, brkLocations);
      LLBreakpoint breakpoint = bRes.getBreakpoint();
      // After the breakpoint itself is updated, its locations are replaced as a whole rather than
      // merged.
      handleBreakpointUpdated(breakpoint);
      handleBreakpointLocationsReplaced(breakpoint.getId(), bRes.getBreakpointLocations());
    }
    else if (generatedMessage instanceof Broadcasts.SelectedFrameChanged_Broadcast) {
      Broadcasts.SelectedFrameChanged_Broadcast msg = (Broadcasts.SelectedFrameChanged_Broadcast)generatedMessage;
      final LLThread thread = newLLThread(msg.getThread());
      final LLFrame frame = newLLFrame(msg.getFrame());
      handleSelectedFrameChanged(thread, frame);
    }
    else if (generatedMessage instanceof Broadcasts.SymbolsDownloadStarted_Broadcast) {
      final Broadcasts.SymbolsDownloadStarted_Broadcast msg = (Broadcasts.SymbolsDownloadStarted_Broadcast)generatedMessage;
      handleSymbolsDownloadStarted(msg.getCaption(), msg.getDetails());
    }
    else if (generatedMessage instanceof Broadcasts.SymbolsDownloadProgress_Broadcast) {
      final Broadcasts.SymbolsDownloadProgress_Broadcast msg = (Broadcasts.SymbolsDownloadProgress_Broadcast)generatedMessage;
      handleSymbolsDownloadProgress(msg.getPercent());
    }
    else if (generatedMessage instanceof Broadcasts.SymbolsDownloadFinished_Broadcast) {
      handleSymbolsDownloadFinished();
    }
  }

  /**
   * Only the stdout type maps to STDOUT; every other output type is treated as STDERR.
   */
  private static Key outputType2ProcessOutputKey(Model.OutputType outputType) {
    return outputType == Model.OutputType.OutputTypeStdout ? ProcessOutputTypes.STDOUT : ProcessOutputTypes.STDERR;
  }

  /**
   * Judges a reply by scanning every set field for a CommonResponse and copying its validity flag.
   * A non-blank frontend error replaces the default message, while a blank one keeps the message
   * given to the constructor. Subclasses decide which exception throwError raises.
   */
  protected static abstract class ResponseMessageConsumer<T extends Message, E extends Exception> implements Consumer<T> {
    private @NlsContexts.DialogMessage String myMessage;

    public ResponseMessageConsumer(@NlsContexts.DialogMessage String message) {
      myMessage = message;
    }

    /**
     * Starts false, so a reply that never arrives, or one with no CommonResponse set, counts as a
     * failure.
     */
    private boolean myIsValid = false;

    @Override
    public void consume(T message) {
      Map<Descriptors.FieldDescriptor, Object> allFields = message.getAllFields();
      for (Object val : allFields.values()) {
        if (val instanceof ProtocolResponses.CommonResponse) {
          ProtocolResponses.CommonResponse commonResponse = (ProtocolResponses.CommonResponse)val;
          myIsValid = commonResponse.getIsValid();
          if (!myIsValid && commonResponse.hasErrorMessage()) {
            @NlsSafe String errorMessage = commonResponse.getErrorMessage();
            if (!StringUtil.isEmptyOrSpaces(errorMessage)) {
              myMessage = errorMessage;
            }
          }
        }
      }
    }

    public void throwIfNeeded() throws E {
      if (!myIsValid) {
        throwError();
      }
    }

    abstract void throwError() throws E;

    @NlsContexts.DialogMessage 
    public String getMessage() {
      return myMessage;
    }

    public boolean isValid() {
      return myIsValid;
    }
  }

  /**
   * Turns an invalid reply into LLDBDriverException carrying the frontend's error text or the
   * default message. The consume and throwIfNeeded overrides only forward to the base class.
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
   * Turns an invalid reply into DebuggerCommandException, so jump failures are reported as command
   * errors and not driver errors.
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
   * Inner class so that it can reach the driver's connection. It requests the value's data with a
   * 256 limit, turns an invalid reply into DebuggerCommandException and leaves the description
   * null when the reply has none.
   */
  private class LLValueDataLoader {
    @NotNull
    public LLValueData loadData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
      Protocol.CompositeRequest req = ProtobufMessageFactory.getValueData(valId(value), 256);

      Ref<Model.LLDBValueData> lldbDataRef = Ref.create();
      Ref<DebuggerCommandException> exception = Ref.create();

      getProtobufClient().sendMessageAndWaitForReply(req, ProtocolResponses.GetValueData_Res.class, res -> {
        ProtocolResponses.CommonResponse commonResponse = res.getCommonResponse();
        if (!commonResponse.getIsValid()) {
          exception.set(new DebuggerCommandException(commonResponse.getErrorMessage()));
          return;
        }
        lldbDataRef.set(res.getValue());
      });
      if (!exception.isNull()) {
        throw exception.get();
      }
      Model.LLDBValueData lldbData = lldbDataRef.get();

      return new LLValueData(lldbData.getValue(), lldbData.hasDescription() ? lldbData.getDescription() : null,
                             lldbData.getHasLongerDescription(), lldbData.getMayHaveChildren(),
                             lldbData.getIsSynthetic());
    }
  }

  /**
   * Input stream for remote launches: each written block is decoded with the frontend command
   * line's charset and dispatched to the target process over the protocol. ExecutionException is
   * rethrown as IOException to fit the OutputStream contract.
   */
  private class ProcessInputDispatcher extends OutputStream {
    @Override
    public void write(int b) throws IOException {
      // Single-byte writes are not forwarded; they only log an error.
      LOG.error("Shouldn't be here");
    }

    @Override
    public void write(byte @NotNull[] b, int off, int len) throws IOException {
      try {
        String input = new String(b, off, len, myLLDBCommandLine.getCharset());
        dispatchInput(input, Model.DispatchTarget.DispatchTargetProcess);
      }
      catch (ExecutionException e) {
        throw new IOException(e);
      }
    }
  }
}
