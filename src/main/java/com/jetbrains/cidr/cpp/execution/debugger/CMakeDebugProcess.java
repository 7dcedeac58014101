/*
 * Runs a debugger session against a CMake process that speaks a binary packet protocol over a
 * local IPv4 socket. connect() opens the socket on a pooled thread and checks the banner. It then
 * starts a sender loop that drains a bounded queue and a receiver loop that turns stop packets
 * into session suspend events and hands every other reply to the one request awaiting an answer.
 * sendRequest() pairs requests with replies through a one-permit semaphore, so breakpoint,
 * variable and expression queries take turns. Frames and variables are built from stop packets,
 * the PSI of the stopped file and expression replies; stopAsync() asks the target to terminate,
 * then cancels both loops and closes the socket.
 */
package com.jetbrains.cidr.cpp.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.icons.AllIcons;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerBundle;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProviderBase;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback;
import com.intellij.xdebugger.frame.XNamedValue;
import com.intellij.xdebugger.frame.XNavigatable;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XErrorValuePresentation;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.intellij.xdebugger.impl.XDebuggerManagerImpl;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.execution.debugger.CMakeDebugConstants.*;
import com.jetbrains.cidr.cpp.execution.debugger.CMakePackets.*;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cmake.CMakeListsFileType;
import com.jetbrains.cmake.psi.CMakeArgument;
import com.jetbrains.cmake.psi.CMakeCommand;
import com.jetbrains.cmake.psi.CMakeCommandArguments;
import com.jetbrains.cmake.psi.CMakeFile;
import com.jetbrains.cmake.psi.CMakeForeachCommand;
import com.jetbrains.cmake.psi.CMakeFunctionCommand;
import com.jetbrains.cmake.psi.CMakeIfCommand;
import com.jetbrains.cmake.psi.CMakeMacroCommand;
import com.jetbrains.cmake.psi.CMakeRoutine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.Icon;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;
import org.jetbrains.debugger.ProcessHandlerWrapper;

import static com.jetbrains.cidr.cpp.execution.debugger.CMakePackets.*;

public class CMakeDebugProcess extends XDebugProcess {
  static final Logger LOG = Logger.getInstance(CMakeDebugProcess.class);

  /**
   * Token sent in the handshake reply; the file is deleted by the process listener once the CMake
   * process terminates.
   */
  private String myDebugToken;
  private File myDebugTokenFile;
  private final @NotNull ExecutionResult myExecutionResult;
  /**
   * Taken from the run's process handler; findVirtualFile uses it to turn paths reported by CMake
   * into local paths.
   */
  private final CPPEnvironment myCPPEnvironment;

  /**
   * Written by the connecting thread and read by UI-side state checks, hence volatile.
   */
  private volatile @Nullable Socket mySocket;
  private @Nullable InputStream myInput;
  private @Nullable OutputStream myOutput;
  /**
   * Outgoing packets for the sender loop; capacity 100, and sendPacket(packet) keeps offering for
   * one second at a time until stopped.
   */
  private final BlockingQueue<CMakePacket> mySendQueue = new ArrayBlockingQueue<>(100);
  /**
   * Becomes true only after the handshake succeeds; gates command checks and which breakpoint
   * handlers are exposed.
   */
  private volatile boolean myConnected;
  /**
   * Set once by stopAsync; both loops, the enqueue retry and the request wait all check it to give
   * up.
   */
  private volatile boolean myStop;
  /**
   * Stays false until the initial breakpoints are registered, so stop packets arriving earlier are
   * not reported to the session.
   */
  private volatile boolean myUpdatePosition;

  /**
   * Counted down when the target-exited packet arrives; stopAsync waits on it and error paths poll
   * it to stay quiet after exit.
   */
  private final CountDownLatch myTargetExited = new CountDownLatch(1);
  /**
   * Holds the promise of the first stopAsync call; non-null means shutdown has begun, and later
   * calls return the same promise.
   */
  private final AtomicReference<Promise<Object>> myStopPromise = new AtomicReference<>();

  private volatile @Nullable Future<?> mySender;
  private volatile @Nullable Future<?> myReceiver;
  /**
   * Callback of the one request awaiting its reply; the receiver routes every packet that is not a
   * stop, exit or debug message here.
   */
  private volatile @Nullable Consumer<@NotNull CMakePacket> myPacketConsumer = null;
  /**
   * Single permit, taken in sendRequest and released only when the reply arrives, so at most one
   * request is in flight.
   */
  private final Semaphore myRequestSemaphore = new Semaphore(1);

  private final XBreakpointHandler<?>[] myBreakpointHandlers = new XBreakpointHandler<?>[]{new CMakeLineBreakpointHandler()};
  /**
   * Server breakpoint id to IDE breakpoint, with the reverse map below; both are filled on a
   * successful create and cleared on a confirmed delete.
   */
  private final Map<Integer, XBreakpoint<CMakeLineBreakpointProperties>> myBreakpoints = new ConcurrentHashMap<>();
  private final Map<XBreakpoint<CMakeLineBreakpointProperties>, Integer> myBreakpointIds = new ConcurrentHashMap<>();
  /**
   * Server id of the temporary breakpoint made by runToPosition; the next stop of any kind asks
   * the server to delete it.
   */
  private volatile Integer myRunToPositionBreakpointId = null;
  /**
   * Stack captured by startStepInto and consumed by the next stop to detect a step into a file
   * outside the project.
   */
  private final AtomicReference<List<CMakeBacktraceEntry>> myStackBeforeStepIn = new AtomicReference<>();
  /**
   * Breakpoint create requests sent but not yet answered; connect waits for this to reach zero
   * before reporting the initial stop.
   */
  private final AtomicInteger myPendingBreakpointCount = new AtomicInteger();

  /**
   * Functions whose frame is followed by a placeholder native frame in the stack view.
   */
  private static final Set<String> NATIVE_FUNCTIONS = Set.of("project");

  protected CMakeDebugProcess(@NotNull ExecutionResult executionResult, @NotNull XDebugSession session) {
    super(session);
    myExecutionResult = executionResult;
    // Environment stored on the handler under CMakeRunProfileState's key; used for path mapping in
    // findVirtualFile.
    myCPPEnvironment = myExecutionResult.getProcessHandler().getUserData(CMakeRunProfileState.CPP_ENVIRONMENT_KEY);
    // The listener prints the exit code to the debugger console and removes the token file
    // whenever the CMake process ends.
    myExecutionResult.getProcessHandler().addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        int exitCode = event.getExitCode();
        ConsoleView console = getSession().getConsoleView();
        if (console != null) {
          console.print("Process terminated with exit code " + exitCode + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
        }
        if (myDebugTokenFile != null) {
          FileUtil.delete(myDebugTokenFile);
        }
      }
    });
  }

  @Override
  public @NotNull XDebuggerEditorsProvider getEditorsProvider() {
    // Watch and evaluate fields use the CMake lists file type, but the typed text is parsed as
    // plain text in a file named expression.cmake.
    return new XDebuggerEditorsProviderBase() {
      @Override
      public @NotNull FileType getFileType() {
        return CMakeListsFileType.INSTANCE;
      }

      @Override
      protected PsiFile createExpressionCodeFragment(@NotNull Project project, @NotNull String text, @Nullable PsiElement context, boolean isPhysical) {
        return PsiFileFactory.getInstance(project).createFileFromText("expression.cmake", PlainTextLanguage.INSTANCE, text);
      }
    };
  }

  /**
   * Returns at once; all socket work runs on one pooled thread. Order: wait for the session,
   * connect, read the banner, start the sender, handshake, mark connected, start the receiver,
   * register breakpoints and wait for their replies, then report or resume the initial stop. Any
   * exception on that thread logs, shows an error notification and stops the session.
   */
  public void connect(int debugPort, @NotNull String debugToken, @NotNull File debugTokenFile) throws ExecutionException {
    myDebugToken = debugToken;
    myDebugTokenFile = debugTokenFile;

    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      SocketAddress address = null;
      try {
        // Blocks until the debugger manager lists this session.
        waitForDebugSessionInit();
        // Uses the first IPv4 address of localhost; getLocalHostAddress throws if there is none.
        address = new InetSocketAddress(getLocalHostAddress(), debugPort);
        mySocket = connect(address);
        myInput = mySocket.getInputStream();
        myOutput = mySocket.getOutputStream();

        // The banner precedes all framed packets, so it must be read before the first readPacket
        // call.
        readBanner(myInput);
        // The sender must be running before runHandshake, because the handshake reply goes out
        // through the queue.
        mySender = ApplicationManager.getApplication().executeOnPooledThread(() -> {
          while (!myStop) {
            try {
              // Polling with a one second timeout lets the loop recheck myStop at least once a
              // second.
              CMakePacket packet = mySendQueue.poll(1, TimeUnit.SECONDS);
              if (packet != null) {
                try {
                  sendPacket(myOutput, packet);
                }
                catch (IOException e) {
                  // Write failures after the target has exited are expected and are not logged.
                  if (!isTargetExited()) {
                    LOG.warn("Failed to send cmake debugger packet " + packet, e);
                  }
                }
              }
            }
            catch (InterruptedException e) {
              if (!myStop) {
                LOG.warn(e);
              }
            }
          }
        });

        // The handshake reads the stream on this thread; the receiver is started only afterwards,
        // so nothing else reads myInput yet.
        CMakePacketScTargetStopped initialStop = runHandshake();
        myConnected = true;

        // From here on the receiver is the only reader of the input stream.
        myReceiver = ApplicationManager.getApplication().executeOnPooledThread(() -> {
          while (!myStop) {
            try {
              CMakePacket packet = readPacket(myInput);
              if (packet instanceof CMakePacketScTargetExited) {
                myTargetExited.countDown();
              }
              else if (packet instanceof CMakePacketScTargetStopped) {
                // Once shutdown has begun, any stop is answered with terminate instead of being
                // shown.
                if (isShutdownStarted()) {
                  sendPacket(new CMakePacketCsTerminate());
                }
                else if (myUpdatePosition) {
                  // getAndSet(null) makes the captured pre-step stack apply to this one stop only.
                  List<CMakeBacktraceEntry> prevStack = myStackBeforeStepIn.getAndSet(null);
                  CMakeTargetStopReason stopReason = ((CMakePacketScTargetStopped)packet).stopReason;
                  CMakeSuspendContext suspendContext = new CMakeSuspendContext((CMakePacketScTargetStopped)packet);
                  Integer runToPositionBreakpointId = myRunToPositionBreakpointId;
                  // The temporary run-to-position breakpoint is deleted at the first stop after it
                  // was set, whatever the stop reason.
                  if (runToPositionBreakpointId != null) {
                    sendRequest(new CMakePacketCsDeleteBreakpoint(runToPositionBreakpointId)).onSuccess(response -> {
                      if (response instanceof CMakePacketScBreakpointUpdated) { // can get CMakePacketScError with obsolete breakpoint id, ignore it
                        myRunToPositionBreakpointId = null;
                      }
                    });
                  }
                  // For a breakpoint stop, intArg is the server breakpoint id. A known id is
                  // reported as that breakpoint, and if the session chooses not to suspend the
                  // target is continued; an unknown id, such as the temporary run-to-position one,
                  // is reported as a plain position.
                  if (stopReason == CMakeTargetStopReason.Breakpoint) {
                    int breakpointId = ((CMakePacketScTargetStopped)packet).intArg;
                    XBreakpoint<CMakeLineBreakpointProperties> breakpoint = myBreakpoints.get(breakpointId);
                    if (breakpoint != null) {
                      if (!getSession().breakpointReached(breakpoint, null, suspendContext)) {
                        resume(suspendContext);
                      }
                    }
                    else {
                      getSession().positionReached(suspendContext);
                    }
                  }
                  else if (stopReason == CMakeTargetStopReason.Exception) {
                    suspendContext.setErrorDetails(((CMakePacketScTargetStopped)packet).strArg);
                    XBreakpoint<CMakeExceptionBreakpointProperties> breakpoint = CMakeExceptionBreakpointType.findDefaultErrorBreakpoint(getSession().getProject());
                    if (breakpoint != null) {
                      if (!getSession().breakpointReached(breakpoint, null, suspendContext)) {
                        resume(suspendContext);
                      }
                    }
                    else {
                      getSession().positionReached(suspendContext);
                    }
                  }
                  else if (isSteppedIntoLibraryCode(prevStack, ((CMakePacketScTargetStopped)packet).backtrace)) {
                    sendPacket(new CMakePacketCsStepOut());
                  }
                  else {
                    getSession().positionReached(suspendContext);
                  }
                }
              }
              else if (packet instanceof CMakePacketDebugMessage) {
                // debug messages are ignored
              }
              else {
                // Any other packet is the reply to the pending request; the field is read once
                // because the consumer clears it itself.
                Consumer<CMakePacket> consumer = myPacketConsumer;
                if (consumer != null) {
                  consumer.accept(packet);
                }
              }
            }
            catch (CMakeParsePacketException e) {
              // Failures while interrupted, after target exit or during shutdown are expected and
              // stay silent.
              if (!Thread.currentThread().isInterrupted() && !isTargetExited() && !isShutdownStarted()) {
                String payload = e.getPayload();
                if (StringUtil.isNotEmpty(payload)) {
                  LOG.warn("Failed to parse cmake packet: " + payload);
                }
                LOG.warn(e);
                showErrorNotification("cmake.dbg.failed.to.parse.packet", e);
              }
            }
            catch (IOException e) {
              if (!Thread.currentThread().isInterrupted() && !isTargetExited() && !isShutdownStarted()) {
                LOG.warn("Failed to read cmake debugger packet", e);
                showErrorNotification("cmake.dbg.failed.to.parse.packet", e);
              }
              // An I/O error ends the receiver loop.
              break;
            }
          }
        });

        // initBreakpoints calls registerBreakpoint for each breakpoint; each call raises the
        // pending count before queuing its request on a pooled thread.
        ReadAction.run(() -> getSession().initBreakpoints());
        // Exits when stopped, or when the request semaphore is momentarily free and no breakpoint
        // creation is still unanswered.
        while (true) {
          if (myStop) {
            LOG.info("Stop waiting for breakpoints initialization: debug session stopped");
            return;
          }

          // Taking and releasing the permit at once only tests that no request is in flight.
          if (myRequestSemaphore.tryAcquire(1, TimeUnit.SECONDS)) {
            myRequestSemaphore.release();
            if (myPendingBreakpointCount.get() == 0) {
              break;
            }
          }
        }

        // From now on stops are reported; views are rebuilt and pausing becomes available.
        myUpdatePosition = true;
        getSession().rebuildViews();
        getSession().setPauseActionSupported(true);
        // The initial break-in is shown only if a breakpoint sits on its top frame line; otherwise
        // the target continues.
        reachInitialBreakPositionOrResume(initialStop);
      }
      catch (Exception e) {
        // Covers every failure above, including a wrong banner, an unexpected handshake packet, a
        // refused connection and a terminated process.
        CMakeParsePacketException parsePacketException = ObjectUtils.tryCast(e, CMakeParsePacketException.class);
        String payload = parsePacketException != null ? parsePacketException.getPayload() : null;
        if (StringUtil.isNotEmpty(payload)) {
          LOG.warn("Failed to parse cmake packet: " + payload);
        }
        LOG.warn("Connection to " + (address != null ? address : "cmake") + " failed", e);
        myConnected = false;
        showErrorNotification("cmake.dbg.failed.to.connect", e);
        getSession().stop();
      }
    });
  }

  private void showErrorNotification(@NotNull String messageKey, Exception e) {
    String details = e.getMessage();
    // The bundle message takes the exception message as its argument.
    String msg = CLionCMakeBundle.message(messageKey, details);
    XDebuggerManagerImpl.getNotificationGroup().createNotification(msg, NotificationType.ERROR).notify(getSession().getProject());
  }

  private boolean isTargetExited() {
    try {
      // A zero timeout makes this a non-blocking check of whether the exit packet has arrived.
      return myTargetExited.await(0, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      return false;
    }
  }

  /**
   * Tries at most three refused connections with growing sleeps: fail, sleep 100 ms; fail, sleep
   * 500 ms; fail, sleep 2500 ms, then rethrow. Each attempt may block up to 30 seconds. Other I/O
   * errors propagate at once, and an ended process yields ExecutionException.
   */
  private @NotNull Socket connect(@NotNull SocketAddress address) throws IOException, InterruptedException, ExecutionException {
    int connectAttemptLeft = 3;
    long backoffMillis = 100;

    ProcessHandler processHandler = myExecutionResult.getProcessHandler();
    while (!processHandler.isProcessTerminated()) {
      Socket socket;
      try {
        socket = new Socket();
        socket.connect(address, (int)TimeUnit.SECONDS.toMillis(30));
        LOG.debug("Connected to cmake debugger (" + address + ")");
      }
      catch (ConnectException ce) {
        Thread.sleep(backoffMillis);
        backoffMillis *= 5;
        if (--connectAttemptLeft == 0) {
          throw ce;
        }
        LOG.debug("Failed to connect to cmake debugger (" + address + "), attempts left " + connectAttemptLeft);
        // A refused connection is retried because the debugger server may not be listening yet.
        continue; // debugger server may not be up yet
      }
      return socket;
    }
    throw new ExecutionException(CLionCMakeBundle.message("cmake.dbg.cmake.terminated"));
  }

  /**
   * Matches the initial stop's top frame against registered breakpoints by file and line,
   * converting CMake's one-based line: a top frame at line1 10 matches a breakpoint whose position
   * line is 9. The first match is reported; with no match the target continues.
   */
  private void reachInitialBreakPositionOrResume(@NotNull CMakePacketScTargetStopped initialStop) {
    // An empty backtrace gives a null top frame, findVirtualFile returns null, and the target is
    // resumed.
    CMakeBacktraceEntry initialBreakTopFrame = ContainerUtil.getFirstItem(initialStop.backtrace);
    VirtualFile vfile = findVirtualFile(initialBreakTopFrame);
    XBreakpoint<CMakeLineBreakpointProperties> reachedBreakpoint = null;
    if (vfile != null) {
      for (XBreakpoint<CMakeLineBreakpointProperties> breakpoint : myBreakpoints.values()) {
        XSourcePosition position = breakpoint.getSourcePosition();
        if (position != null && position.getLine() == line0(initialBreakTopFrame.line1) && vfile.equals(position.getFile())) {
          reachedBreakpoint = breakpoint;
          break;
        }
      }
    }

    if (reachedBreakpoint != null) {
      CMakeSuspendContext suspendContext = new CMakeSuspendContext(initialStop);
      if (!getSession().breakpointReached(reachedBreakpoint, null, suspendContext)) {
        resume(suspendContext);
      }
    }
    else {
      resume(null);
    }
  }

  /**
   * True only when the stack grew by exactly one frame, the previous top file lies in project
   * scope, and the new top file is unresolved or outside it. Example: a previous stack of 2 with
   * its top in the project and a new stack of 3 whose top is outside gives true.
   */
  private boolean isSteppedIntoLibraryCode(@Nullable List<CMakeBacktraceEntry> prevStack, @NotNull List<CMakeBacktraceEntry> curStack) {
    if (prevStack == null || prevStack.isEmpty() || curStack.size() != prevStack.size() + 1) {
      return false;
    }

    Project project = getSession().getProject();
    GlobalSearchScope projectScope = ProjectScope.getProjectScope(project);
    VirtualFile prevVFile = findVirtualFile(prevStack.get(0));
    if (prevVFile == null || !projectScope.accept(prevVFile)) {
      return false;
    }

    VirtualFile curVFile = findVirtualFile(curStack.get(0));
    return curVFile == null || !projectScope.accept(curVFile);
  }

  /**
   * Reads the expected banner text plus one byte, which must be a zero terminator; a mismatch
   * throws RuntimeException, which connect's handler reports.
   */
  static void readBanner(InputStream in) throws IOException {
    String expectedBanner = "Sysprogs High-Level Debug Protocol";
    byte[] buf = CMakePackets.readFully(in, expectedBanner.length() + 1);
    String actualBanner = new String(buf, 0, expectedBanner.length(), StandardCharsets.US_ASCII);
    if (buf[expectedBanner.length()] != 0 || !expectedBanner.equals(actualBanner)) {
      LOG.debug("Expected banner: '" + expectedBanner + "', got: '" + actualBanner + "'");
      throw new RuntimeException(CLionCMakeBundle.message("cmake.dbg.unexpected.banner"));
    }
  }

  /**
   * Expects the server handshake, answers with the debug token, then requires a stop with reason
   * InitialBreakIn, which is returned for connect to act on after breakpoint setup.
   */
  private @NotNull CMakePacketScTargetStopped runHandshake() throws IOException, CMakeParsePacketException {
    CMakePacket packet = readPacket(myInput);
    if (!(packet instanceof CMakePacketScHandshake)) {
      throw new RuntimeException("Unexpected cmake packet " + packet.type.name());
    }
    sendPacket(new CMakePacketCsHandshake(myDebugToken));
    packet = readPacket(myInput);
    if (!(packet instanceof CMakePacketScTargetStopped) ||
        ((CMakePacketScTargetStopped)packet).stopReason != CMakeTargetStopReason.InitialBreakIn) {
      throw new RuntimeException("Unexpected cmake packet " + packet.type.name());
    }
    return (CMakePacketScTargetStopped)packet;
  }

  @NotNull
  static CMakePacket readPacket(InputStream in) throws IOException, CMakeParsePacketException {
    Payload header = new Payload(readFully(in, 8));
    int packetType = header.readInt();
    int payloadSize = header.readInt();
    byte[] data;
    try {
      // A short payload read is raised as CMakeParsePacketException carrying the type and size,
      // not as a plain IOException.
      data = readFully(in, payloadSize);
    }
    catch (IOException e) {
      throw new CMakeParsePacketException(CLionCMakeBundle.message("cmake.dbg.failed.to.read.packet", packetType, payloadSize), e);
    }
    Payload payload = new Payload(packetType, data);
    CMakePacket packet;
    switch (CMakePacketType.values()[packetType]) {
      case scHandshake: packet = readHandshake(payload);                         break;
      case scTargetStopped: packet = readTargetStopped(payload);                 break;
      case scExpressionCreated: packet = readScExpressionCreated(payload);       break;
      case scExpressionChildrenQueried: packet = readScExpressionChildrenQueried(payload); break;
      case scError: packet = readScError(payload);                               break;
      case scDebugMessage: packet = readDebugMessage(payload);                   break;
      case scBreakpointCreated: packet = readBreakpointCreated(payload);         break;
      case scBreakpointUpdated: packet = readBreakpointUpdated();                break;
      case scTargetRunning: packet = readTargetRunning();                        break;
      case scTargetExited: packet = readTargetExited(payload);                   break;
      case scVarsOut: packet = readVarsOut(payload);                             break;
      // Types without a dedicated reader are kept as generic packets.
      default: packet = readGenericPacket(packetType, payload);
    }
    LOG.debug("in:  " + packet);
    return packet;
  }

  /**
   * Only the sender loop calls this, so socket writes never interleave; the flush pushes each
   * packet out at once.
   */
  static void sendPacket(@NotNull OutputStream out, @NotNull CMakePacket packet) throws IOException {
    LOG.debug("out: " + packet);
    packet.writeToStream(out);
    out.flush();
  }

  /**
   * Polls every 30 ms; an interrupt becomes a RuntimeException, which connect's handler reports.
   */
  private void waitForDebugSessionInit() {
    XDebugSession session = getSession();
    XDebuggerManager debuggerManager = XDebuggerManager.getInstance(session.getProject());
    while (true) {
      if (ContainerUtil.exists(debuggerManager.getDebugSessions(), it -> it == session)) {
        break;
      }

      try {
        Thread.sleep(30);
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Enqueues for the sender, waiting up to a second per try and retrying until stopped; after
   * stop, or on interrupt, the packet is dropped.
   */
  private void sendPacket(CMakePacket packet) {
    while (!myStop) {
      try {
        if (mySendQueue.offer(packet, 1, TimeUnit.SECONDS)) {
          break;
        }
      }
      catch (InterruptedException e) {
        LOG.warn("Failed to enqueue cmake packet " + packet, e);
        break;
      }
    }
  }

  @Override
  public @NotNull ExecutionConsole createConsole() {
    ExecutionResult executionResult = myExecutionResult;
    // Shows the run's own console in the debugger.
    ExecutionConsole console = executionResult == null ? super.createConsole() : executionResult.getExecutionConsole();
    return console;
  }

  @Override
  protected @NotNull ProcessHandler doGetProcessHandler() {
    ProcessHandler handler = myExecutionResult != null ? myExecutionResult.getProcessHandler() : null;
    return handler == null
           ? new DefaultDebugProcessHandler() {
             @Override
             public boolean isSilentlyDestroyOnClose() {
               return true;
             }
           }
           : new ProcessHandlerWrapper(this, handler);
  }

  @Override
  public boolean checkCanPerformCommands() {
    Socket socket = mySocket;
    // Commands are allowed only after a successful handshake while the socket is connected.
    return myConnected && socket != null && socket.isConnected();
  }

  @Override
  public boolean checkCanInitBreakpoints() {
    // connect calls initBreakpoints itself once the receiver runs, so the session must not
    // register breakpoints earlier.
    return false;
  }

  @Override
  public void resume(@Nullable XSuspendContext context) {
    // Any context is ignored; one continue packet resumes the target.
    sendPacket(new CMakePacketCsContinue());
  }

  @Override
  public @Nls String getCurrentStateMessage() {
    // A closed socket reads as disconnected, a connected one uses the default message, and
    // anything else, including no socket yet, as connecting.
    if (mySocket != null && mySocket.isClosed()) return XDebuggerBundle.message("debugger.state.message.disconnected");
    if (mySocket != null && mySocket.isConnected()) return super.getCurrentStateMessage();
    return XDebuggerBundle.message("debugger.state.message.connecting");
  }

  private boolean isShutdownStarted() {
    return myStopPromise.get() != null;
  }

  @Override
  public @NotNull Promise<Object> stopAsync() {
    AsyncPromise<Object> newPromise = new AsyncPromise<>();
    if (myStopPromise.compareAndSet(null, newPromise)) {
      Promises.runAsync(() -> {
        try {
          if (mySender != null) {
            try {
              // A 1 ms wait serves as a quick check that the target is still running.
              if (!myTargetExited.await(1, TimeUnit.MILLISECONDS)) {
                // Break-in stops the target; the receiver answers that stop with another terminate
                // because shutdown has already begun.
                sendPacket(new CMakePacketCsBreakIn());
                sendPacket(new CMakePacketCsTerminate());
                myTargetExited.await(5, TimeUnit.SECONDS);
              }
            }
            catch (InterruptedException e) {
              LOG.debug("Failed to stop debug session gracefully", e);
            }
          }
          try {
            // myStop is set before cancelling, so the interrupted loops treat the interrupt as
            // shutdown and log nothing.
            myStop = true;
            Future<?> sender = mySender;
            if (sender != null) {
              sender.cancel(true);
            }
            Future<?> receiver = myReceiver;
            if (receiver != null) {
              receiver.cancel(true);
            }
            if (mySocket != null) {
              mySocket.close();
            }
          }
          catch (IOException e) {
            LOG.warn("Error while stopping cmake debug session", e);
          }
        }
        finally {
          newPromise.setResult(new Object());
        }
        getSession().stop();

        return null;
      });

      return newPromise;
    }
    return myStopPromise.get();
  }

  /**
   * Steps in without recording the stack, so the automatic step out of non-project files does not
   * apply.
   */
  public void startForceStepInto(@Nullable XSuspendContext context) {
    sendPacket(new CMakePacketCsStepIn());
  }

  /**
   * Records the current stack so the next stop can detect a step into a non-project file; with no
   * context it steps in plainly.
   */
  @Override
  public void startStepInto(@Nullable XSuspendContext context) {
    if (context == null) {
      sendPacket(new CMakePacketCsStepIn());
      return;
    }

    // Assumes the context and its stack were created by this process.
    CMakeExecutionStack currentStack = (CMakeExecutionStack)((CMakeSuspendContext)context).getActiveExecutionStack();
    myStackBeforeStepIn.set(currentStack.myStack);
    sendPacket(new CMakePacketCsStepIn());
  }

  @Override
  public void startStepOver(@Nullable XSuspendContext context) {
    sendPacket(new CMakePacketCsStepOver());
  }

  @Override
  public void startStepOut(@Nullable XSuspendContext context) {
    sendPacket(new CMakePacketCsStepOut());
  }

  @Override
  public void startPausing() {
    sendPacket(new CMakePacketCsBreakIn());
  }

  @Override
  public void runToPosition(@NotNull XSourcePosition position, @Nullable XSuspendContext context) {
    VirtualFile file = position.getFile();
    // Runs on a pooled thread because sendRequest may block waiting for the request permit.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      sendRequest(new CMakePacketCsCreateBreakpoint(file.getPath(), line1(position.getLine())))
        .onError(err -> {
          XDebuggerManagerImpl.getNotificationGroup()
                              .createNotification(CLionCMakeBundle.message("cmake.dbg.failed.to.create.tmp.breakpoint"),
                                                  NotificationType.WARNING)
                              .notify(getSession().getProject());
          sendPacket(new CMakePacketCsContinue());
        })
        .onSuccess(response -> {
          CMakePacketScBreakpointCreated createdPacket = (CMakePacketScBreakpointCreated)response;
          myRunToPositionBreakpointId = createdPacket.breakpointId;
          sendPacket(new CMakePacketCsContinue());
        });
    });
  }

  /**
   * CMake reports one-based lines while IDE positions are zero-based.
   */
  private static int line0(int oneBasedLine) {
    return oneBasedLine - 1;
  }

  private static int line1(int zeroBasedLine) {
    return zeroBasedLine + 1;
  }

  /**
   * Line of the given document offset, one-based.
   */
  private static int getLineNumber1(@NotNull Document doc, int cmdOffset) {
    return line1(doc.getLineNumber(cmdOffset));
  }

  /**
   * Mirrors IDE line breakpoints as server breakpoints, keeping both id maps in step.
   */
  private final class CMakeLineBreakpointHandler extends XBreakpointHandler<XLineBreakpoint<CMakeLineBreakpointProperties>> {
    private CMakeLineBreakpointHandler() {
      super(CMakeLineBreakpointType.class);
    }

    @Override
    public void registerBreakpoint(@NotNull XLineBreakpoint<CMakeLineBreakpointProperties> breakpoint) {
      XSourcePosition breakpointPosition = breakpoint.getSourcePosition();
      if (breakpointPosition == null) {
        return;
      }

      myPendingBreakpointCount.incrementAndGet();
      VirtualFile file = breakpointPosition.getFile();
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        sendRequest(new CMakePacketCsCreateBreakpoint(file.getPath(), line1(breakpoint.getLine()))).
          onError(err -> {
            getSession().setBreakpointInvalid(breakpoint, err.getMessage());
            myPendingBreakpointCount.decrementAndGet();
          })
          .onSuccess(response -> {
            CMakePacketScBreakpointCreated createdPacket = (CMakePacketScBreakpointCreated)response;
            getSession().setBreakpointVerified(breakpoint);
            myBreakpoints.put(createdPacket.breakpointId, breakpoint);
            myBreakpointIds.put(breakpoint, createdPacket.breakpointId);
            myPendingBreakpointCount.decrementAndGet();
          });
      });
    }

    @Override
    public void unregisterBreakpoint(@NotNull XLineBreakpoint<CMakeLineBreakpointProperties> breakpoint, boolean temporary) {
      XSourcePosition breakpointPosition = breakpoint.getSourcePosition();
      if (breakpointPosition == null) {
        return;
      }

      Integer breakpointId = myBreakpointIds.get(breakpoint);
      if (breakpointId == null) {
        return;
      }

      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        sendRequest(new CMakePacketCsDeleteBreakpoint(breakpointId))
          .onError(err -> {
            XDebuggerManagerImpl.getNotificationGroup()
                                .createNotification(CLionCMakeBundle.message("cmake.dbg.failed.to.remove.breakpoint"),
                                                    NotificationType.ERROR)
                                .notify(getSession().getProject());
          })
          .onSuccess(response -> {
            if (response instanceof CMakePacketScBreakpointUpdated) {
              myBreakpoints.remove(breakpointId);
              myBreakpointIds.remove(breakpoint);
            }
            else {
              XDebuggerManagerImpl.getNotificationGroup()
                                  .createNotification(CLionCMakeBundle.message("cmake.dbg.failed.to.remove.breakpoint"),
                                                      NotificationType.ERROR)
                                  .notify(getSession().getProject());
            }
          });
      });
    }
  }

  /**
   * Returns the first IPv4 address among localhost's addresses, or throws ExecutionException if
   * none.
   */
  private static @NotNull InetAddress getLocalHostAddress() throws UnknownHostException, ExecutionException {
    for (InetAddress address : InetAddress.getAllByName("localhost")) {
      if (address instanceof Inet4Address) {
        return address;
      }
    }
    throw new ExecutionException(CLionCMakeBundle.message("cmake.dbg.ipv4.address.not.found"));
  }

  static boolean isEnabled() {
    // Reads the registry flag that turns the CMake debugger on.
    return Registry.is("cmake.debugger.enabled");
  }

  @Contract("null -> null")
  private @Nullable VirtualFile findVirtualFile(@Nullable CMakeBacktraceEntry entry) {
    String filePath = entry != null ? entry.file : null;
    String localPath = StringUtil.isNotEmpty(filePath) ? myCPPEnvironment.toLocalPath(null, filePath) : null;
    return localPath != null ? VfsUtil.findFileByIoFile(new File(localPath), true) : null;
  }

  /**
   * Wraps the stop packet's backtrace as the single execution stack; error details are set only
   * for exception stops and read when building the top frame's children.
   */
  public class CMakeSuspendContext extends XSuspendContext {
    private final CMakeExecutionStack myStack;
    private volatile String myErrorDetails;

    public CMakeSuspendContext(CMakePacketScTargetStopped packet) {
      myStack = new CMakeExecutionStack(packet.backtrace);
    }

    @Override
    public @NotNull XExecutionStack getActiveExecutionStack() {
      return myStack;
    }

    public void setErrorDetails(@Nullable String errorDetails) {
      myErrorDetails = errorDetails;
    }

    public String getErrorDetails() {
      return myErrorDetails;
    }
  }

  /**
   * Result of the PSI scan around a stop line: the line of the enclosing function definition, the
   * line of the innermost enclosing if, and variables found there.
   */
  private static class CMakePsiVarsInfo {
    private Integer funcLine1;
    private Integer ifLine1;
    private final List<CMakeVarValue> vars = new ArrayList<>();
  }

  /**
   * Holds the backtrace, top frame first.
   */
  class CMakeExecutionStack extends XExecutionStack {
    private final List<CMakeBacktraceEntry> myStack;
    /**
     * The top frame is built once and cached so each call returns the same object;
     * CMakeStackFrame.computeChildren compares against it by identity.
     */
    private volatile AtomicReference<CMakeStackFrame> myTopFrame;

    CMakeExecutionStack(List<CMakeBacktraceEntry> stack) {
      super(CLionCMakeBundle.message("cmake.dbg.execution.stack.display.name"));
      myStack = stack;
    }

    @Override
    public @Nullable XStackFrame getTopFrame() {
      if (myTopFrame == null) {
        CMakeBacktraceEntry top = ContainerUtil.getFirstItem(myStack);
        myTopFrame = new AtomicReference<>(top == null ? null : new CMakeStackFrame(getSession().getProject(), top));
      }
      return myTopFrame.get();
    }

    @Override
    public void computeStackFrames(int firstFrameIndex, XStackFrameContainer container) {
      List<XStackFrame> frames = new ArrayList<>();
      addFrame(frames, getTopFrame());
      if (myStack.size() > 1) {
        List<CMakeBacktraceEntry> entries = myStack.subList(1, myStack.size());
        for (CMakeBacktraceEntry entry : entries) {
          addFrame(frames, new CMakeStackFrame(getSession().getProject(), entry));
        }
      }
      container.addStackFrames(frames, true);
    }

    /**
     * Null frames are skipped; after a frame whose function is in NATIVE_FUNCTIONS a grayed native
     * placeholder frame is inserted.
     */
    private void addFrame(@NotNull List<XStackFrame> frames, @Nullable XStackFrame frame) {
      if (frame != null) {
        frames.add(frame);
        String function = frame instanceof CMakeStackFrame ? ((CMakeStackFrame)frame).myEntry.function : null;
        if (NATIVE_FUNCTIONS.contains(function)) {
          frames.add(new CMakeNativeStackFrame());
        }
      }
    }
  }

  /**
   * Placeholder frame with a label and icon only, with no source position or variables.
   */
  static class CMakeNativeStackFrame extends XStackFrame {
    @Override
    public void customizePresentation(@NotNull ColoredTextContainer component) {
      component.append(CLionCMakeBundle.message("cmake.dbg.native.code.frame"), SimpleTextAttributes.GRAYED_ATTRIBUTES);
      component.setIcon(AllIcons.Debugger.Frame);
    }
  }

  /**
   * One backtrace entry. Routine lookup and its parameter list are lazy because they need PSI and
   * a read action.
   */
  class CMakeStackFrame extends XStackFrame {
    private final Project myProject;
    private final CMakeBacktraceEntry myEntry;
    private final Lazy<CMakeRoutine> myRoutine;
    private final Lazy<List<CMakeArgument>> myRoutineArgs;
    private volatile Map<String, CMakeVarValue> myVars;

    CMakeStackFrame(@NotNull Project project, @NotNull CMakeBacktraceEntry entry) {
      myProject = project;
      myEntry = entry;
      // Resolves the function or macro definition enclosing the entry's line and returns it only
      // if its name equals the entry's function; otherwise, or with no function name, file,
      // document or CMake PSI, returns null.
      myRoutine = LazyKt.lazy(() -> {
        String funcName = myEntry.function;
        if (funcName == null) {
          return null;
        }
        return ReadAction.compute(() -> {
          VirtualFile file = findVirtualFile(myEntry);
          Document doc = file != null ? FileDocumentManager.getInstance().getDocument(file) : null;
          CMakeFile cmakeFile = doc != null ? ObjectUtils.tryCast(PsiDocumentManager.getInstance(myProject).getPsiFile(doc), CMakeFile.class) : null;
          if (cmakeFile != null) {
            int offset = doc.getLineStartOffset(line0(myEntry.line1));
            PsiElement element = cmakeFile.findElementAt(offset);
            CMakeRoutine routine = PsiTreeUtil.getParentOfType(element, CMakeRoutine.class);
            return routine != null && funcName.equals(routine.getName()) ? routine : null;
          }
          return null;
        });
      });
      // Parameters of the resolved function or macro definition without the first argument: for
      // function(foo a b) this gives [a, b]; any other routine gives an empty list.
      myRoutineArgs = LazyKt.lazy(() -> ReadAction.compute(() -> {
        CMakeRoutine routine = myRoutine.getValue();
        CMakeCommandArguments arguments = null;
        if (routine instanceof CMakeFunctionCommand) {
          arguments = ((CMakeFunctionCommand)routine).getCMakeCommandArguments();
        }
        else if (routine instanceof CMakeMacroCommand) {
          arguments = ((CMakeMacroCommand)routine).getCMakeCommandArguments();
        }
        List<CMakeArgument> result = arguments != null ? arguments.getCMakeArgumentList() : Collections.emptyList();
        if (!result.isEmpty()) {
          // The first argument of a definition is the routine's own name.
          result = result.subList(1, result.size());
        }
        return result;
      }));
    }

    @Override
    public @Nullable XSourcePosition getSourcePosition() {
      VirtualFile vfile = findVirtualFile(myEntry);
      return vfile != null ? XDebuggerUtil.getInstance().createPosition(vfile, line0(myEntry.line1)) : null;
    }

    @Override
    public @Nullable Object getEqualityObject() {
      // The key joins frame id, file and function, with null taken as empty, so frames can be
      // matched across stops.
      return myEntry.frameId + ":" + myEntry.file + ":" + StringUtil.notNullize(myEntry.function);
    }

    @Override
    public void customizePresentation(@NotNull ColoredTextContainer component) {
      XSourcePosition position = getSourcePosition();
      if (position != null) {
        VirtualFile file = position.getFile();
        VirtualFile dir = file.getParent();
        String fileName = file.getName();
        String funcName = myEntry.function;
        if (StringUtil.isNotEmpty(funcName)) {
          component.append(funcName + " ", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
        }
        component.append(
        (fileName.equals("CMakeLists.txt") && dir != null ? dir.getName() + "/" : "") + fileName, SimpleTextAttributes.REGULAR_ATTRIBUTES);
        component.append(":" + line1(position.getLine()), SimpleTextAttributes.REGULAR_ATTRIBUTES);

        component.setIcon(AllIcons.Debugger.Frame);
      }
      else {
        component.append(XDebuggerBundle.message("invalid.frame"), SimpleTextAttributes.ERROR_ATTRIBUTES);
      }
    }

    @Override
    public void computeChildren(@NotNull XCompositeNode node) {
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        // The variables request is queued first, so the PSI scan below runs while the reply is
        // pending.
        Promise<List<CMakeVarValue>> writesPromise = getVars();
        XValueChildrenList list = new XValueChildrenList();
        CMakeSuspendContext context =
          ObjectUtils.tryCast(getSession().getSuspendContext(), CMakeSuspendContext.class);
        if (context != null) {
          XExecutionStack stack = context.getActiveExecutionStack();
          String error = context.getErrorDetails();
          // The identity check limits the error node to the cached top frame.
          if (StringUtil.isNotEmpty(error) && this == stack.getTopFrame()) {
            list.add(new CMakeErrorXValue(this, error));
          }
        }
        list.add(new CMakeEnvXValue(this));
        list.add(new CMakeCacheTxtXValue(this));
        list.add(new CMakeTargetsXValue(this));

        CMakePsiVarsInfo psiVarsInfo = ReadAction.compute(() -> collectCommandsFromPsi(myEntry));
        writesPromise.then(writes -> {
          Map<String, CMakeVarValue> vars = new HashMap<>();
          ArrayList<CMakeVarValue> all = new ArrayList<>(writes);
          all.addAll(psiVarsInfo.vars);
          // Sorts by line, then by name: (x, 5), (a, 5), (b, 3) becomes b, a, x.
          Collections.sort(all, (o1, o2) -> {
            if (o1.line1 == o2.line1) {
              return o1.varName.compareTo(o2.varName);
            }
            return Integer.compare(o1.line1, o2.line1);
          });

          Set<String> processed = new HashSet<>();
          for (CMakeVarValue v : all) {
            // CMAKE_MATCH_ variables are kept only when written on the line of the innermost
            // enclosing if.
            if (v.varName.startsWith("CMAKE_MATCH_") && (psiVarsInfo.ifLine1 == null || v.line1 != psiVarsInfo.ifLine1)) {
              continue; // some regex matches did not happen within `if` command
            }

            // For a repeated name only the first entry after sorting, the lowest line, is kept.
            if (processed.add(v.varName)) {
              CMakeXValue value = new CMakeXValue(AllIcons.Debugger.Value, this, v.varName);
              // Values from the server or from call arguments are shown without a request; foreach
              // variables have a null value and are fetched later.
              value.setPrecomputedValue(v.varValue);
              list.add(value);
              vars.put(v.varName, v);
            }
          }

          // funcLine1 is set only inside function definitions; ARGN is then asked for and added
          // only when non-empty. onProcessed posts the children on success or error alike.
          if (psiVarsInfo.funcLine1 != null) {
            sendRequest(new CMakePacketCsCreateExpression(myEntry.frameId, "ARGN")).onProcessed(response -> {
              if (response instanceof CMakePacketScExpressionCreated) {
                String value = ((CMakePacketScExpressionCreated)response).value;
                if (StringUtil.isNotEmpty(value)) {
                  // the shown value is requested later in computePresentation
                  vars.put("ARGN", new CMakeVarValue("ARGN", value, psiVarsInfo.funcLine1));
                  list.add(new CMakeXValue(AllIcons.Debugger.Value, this, "ARGN"));
                }
              }

              // Publishing the map lets computeSourcePosition find each variable's line.
              myVars = vars;
              node.addChildren(list, true);
            });
          }
          else {
            myVars = vars;
            node.addChildren(list, true);
          }

          return null;
        });
      });
    }

    /**
     * Asks for the frame's variables at the entry's line; any reply other than VarsOut becomes an
     * empty list.
     */
    private @NotNull Promise<List<CMakeVarValue>> getVars() {
      return sendRequest(new CMakePacketCsVarsIn(myEntry.frameId, 1, myEntry.line1)).then(response -> {
        return response instanceof CMakePacketScVarsOut ? ((CMakePacketScVarsOut)response).vars : Collections.<CMakeVarValue>emptyList();
      });
    }

    @Nullable
    public XDebuggerEvaluator getEvaluator() {
      return new CMakeEvaluator(this);
    }
  }

  /**
   * A null command or a command without arguments gives an empty list.
   */
  private static @NotNull List<CMakeArgument> getArgs(@Nullable CMakeCommand cmd) {
    if (cmd == null) return Collections.emptyList();
    CMakeCommandArguments args = cmd.getCMakeCommandArguments();
    return args != null ? args.getCMakeArgumentList() : Collections.emptyList();
  }

  /**
   * Strips one ${...} wrapper and rejects names still holding a dollar: "${x}" gives "x", "x"
   * stays "x", and "${a_${b}}" gives null.
   */
  private static @Nullable String getVarNameForEval(@Nullable String name) {
    if (name == null) return null;
    if (name.startsWith("${") && name.endsWith("}")) {
      name = name.substring(2, name.length() - 1);
    }
    if (name.contains("$")) {
      return null;
    }
    return name;
  }

  /**
   * Walks from the element at the start of the stop line up through its parents, collecting
   * foreach loop variables and the innermost if's line, and stops at the definition of the frame's
   * function or at the file root. Must be called inside a read action. Any lookup failure returns
   * an empty result.
   */
  private @NotNull CMakePsiVarsInfo collectCommandsFromPsi(@NotNull CMakeBacktraceEntry position) {
    VirtualFile vfile = findVirtualFile(position);
    if (vfile == null) {
      return new CMakePsiVarsInfo();
    }

    Document doc = FileDocumentManager.getInstance().getDocument(vfile);
    if (doc == null) {
      return new CMakePsiVarsInfo();
    }

    CMakeFile file = ObjectUtils.tryCast(PsiDocumentManager.getInstance(getSession().getProject()).getPsiFile(doc), CMakeFile.class);
    if (file == null) {
      return new CMakePsiVarsInfo();
    }

    int offset = doc.getLineStartOffset(line0(position.line1));
    PsiElement element = file.findElementAt(offset);
    if (element == null) {
      return new CMakePsiVarsInfo();
    }

    CMakePsiVarsInfo result = new CMakePsiVarsInfo();
    Set<String> uniq = new HashSet<>();

    while (element != null) {
      if (element instanceof CMakeForeachCommand) {
        List<CMakeArgument> argList = getArgs((CMakeCommand)element);
        CMakeArgument var = ContainerUtil.getFirstItem(argList);
        String varName = getVarNameForEval(var != null ? var.getName() : null);
        // Inner scopes are seen first, so uniq keeps the innermost of nested loops using the same
        // variable.
        if (varName != null && uniq.add(varName)) {
          int cmdOffset = element.getTextRange().getStartOffset();
          result.vars.add(new CMakeVarValue(varName, null, getLineNumber1(doc, cmdOffset)));
        }
      }
      else if (element instanceof CMakeIfCommand && result.ifLine1 == null) {
        int cmdOffset = element.getTextRange().getStartOffset();
        result.ifLine1 = getLineNumber1(doc, cmdOffset);
      }
      else if (element instanceof CMakeRoutine && Objects.equals(position.function, ((CMakeRoutine)element).getName())) {
        CMakeCommandArguments arguments = null;
        if (element instanceof CMakeFunctionCommand) {
          arguments = ((CMakeFunctionCommand)element).getCMakeCommandArguments();
          int cmdOffset = element.getTextRange().getStartOffset();
          // Only function definitions set funcLine1, so ARGN is queried for functions but not
          // macros.
          result.funcLine1 = getLineNumber1(doc, cmdOffset);
        }
        else if (element instanceof CMakeMacroCommand) {
          arguments = ((CMakeMacroCommand)element).getCMakeCommandArguments();
        }

        List<CMakeArgument> argList = arguments != null ? arguments.getCMakeArgumentList() : Collections.emptyList();
        if (!argList.isEmpty()) {
          argList = argList.subList(1, argList.size());
        }
        for (int i = 0; i < argList.size(); i++) {
          CMakeArgument argument = argList.get(i);
          String varName = argument.getName();
          if (varName != null && uniq.add(varName)) {
            // Parameter i takes the frame's argument i; a missing argument gives a null value,
            // which is then fetched from the server.
            String value = ContainerUtil.getOrElse(position.args, i, null);
            int argOffset = argument.getTextRange().getStartOffset();
            result.vars.add(new CMakeVarValue(varName, value, getLineNumber1(doc, argOffset)));
          }
        }
        break;
      }
      else if (element instanceof CMakeFile) {
        // Reaching the file means the stop line is outside any matching routine.
        break;
      }
      element = element.getParent();
    }

    return result;
  }

  @Override
  public XBreakpointHandler<?> @NotNull [] getBreakpointHandlers() {
    Socket socket = mySocket;
    return myConnected && socket != null && socket.isConnected() ? myBreakpointHandlers : super.getBreakpointHandlers();
  }

  @NotNull
  Promise<CMakePacket> sendRequest(@NotNull CMakePacket packet) {
    AsyncPromise<CMakePacket> response = new AsyncPromise<>();
    // only one request may wait for its response at a time
    try {
      while (!myRequestSemaphore.tryAcquire(1, TimeUnit.SECONDS)) {
        if (myStop) {
          response.setError(CLionCMakeBundle.message("cmake.dbg.request.canceled"));
          return response;
        }
      }
    }
    catch (InterruptedException e) {
      response.setError(CLionCMakeBundle.message("cmake.dbg.request.interrupted"));
      return response;
    }

    myPacketConsumer = responsePacket -> {
      myPacketConsumer = null;
      myRequestSemaphore.release();
      if (responsePacket instanceof CMakePacketScError) {
        response.setError(((CMakePacketScError)responsePacket).details);
      }
      else {
        response.setResult(responsePacket);
      }
    };
    sendPacket(packet);
    return response;
  }

  /**
   * Named value shown in the variables view; the value is either precomputed or fetched through a
   * create-expression request, whose id later allows a children query.
   */
  class CMakeXValue extends XNamedValue {
    protected final Icon myIcon;
    protected final CMakeStackFrame myFrame;
    protected volatile Integer myExprId = null;
    protected volatile boolean myCanHaveChildren = false;
    protected volatile CMakeExpressionType myExprType = null;
    protected volatile String myPrecomputedValue = null;
    protected volatile int myExprSubType = 0;
    private volatile boolean myIsWatch;
    private volatile String myCustomEvaluationExpression = null;

    CMakeXValue(@Nullable Icon icon, @NotNull CMakeStackFrame frame, @NotNull String name) {
      super(name);
      myIcon = icon;
      myFrame = frame;
    }

    void setPrecomputedValue(@Nullable String precomputedValue) {
      myPrecomputedValue = precomputedValue;
    }

    void setCanHaveChildren(boolean canHaveChildren) {
      myCanHaveChildren = canHaveChildren;
    }

    void setExprType(CMakeExpressionType exprType) {
      myExprType = exprType;
    }

    void setExprSubType(int exprSubType) {
      myExprSubType = exprSubType;
    }

    void setExprId(Integer exprId) {
      myExprId = exprId;
    }

    @NotNull
    String getCmakeName() {
      return getName();
    }

    void setWatch() {
      myIsWatch = true;
    }

    @Override
    public void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place) {
      String precomputedValue = myPrecomputedValue;
      if (precomputedValue != null) {
        drawToNode(node, precomputedValue);
        return;
      }

      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        sendRequest(new CMakePacketCsCreateExpression(myFrame.myEntry.frameId, getCmakeName()))
          .onError(err -> {
            String message = err.getMessage();
            // The server's generic failure text gets a hint appended; other error texts are shown
            // as they are.
            if ("Failed to create expression".equals(message)) {
              message += ". Evaluation is supported only for variables and targets.";
              node.setPresentation(
                null,
                new XErrorValuePresentation(message),
                false);
            }
            else {
              node.setPresentation(
                null,
                new XErrorValuePresentation(message),
                false);
            }
          })
          .onSuccess(response -> {
            if (response instanceof CMakePacketScExpressionCreated) {
              myExprId = ((CMakePacketScExpressionCreated)response).exprId;
              // A nonzero child count makes the node expandable.
              myCanHaveChildren = ((CMakePacketScExpressionCreated)response).childCount != 0;
              myExprType = ((CMakePacketScExpressionCreated)response).exprType;
              myExprSubType = ((CMakePacketScExpressionCreated)response).exprSubType;
              drawToNode(node, ((CMakePacketScExpressionCreated)response).value);
            }
            else {
              node.setPresentation(
                null,
                new XErrorValuePresentation("Failed to compute value"),
                false);
            }
          });
      });
    }

    @Override
    public void computeChildren(@NotNull XCompositeNode node) {
      Integer exprId = myExprId;
      if (exprId == null || !myCanHaveChildren) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }

      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        sendRequest(new CMakePacketCsQueryExpressionChildren(exprId))
          .onError(err -> node.setErrorMessage(err.getMessage()))
          .onSuccess(response -> {
            if (response instanceof CMakePacketScExpressionChildrenQueried) {
              XValueChildrenList list = new XValueChildrenList();
              List<CMakePacketScExpressionCreated> children = ((CMakePacketScExpressionChildrenQueried)response).getChildren();
              Collections.sort(children, Comparator.comparing(o -> o.name));
              for (CMakePacketScExpressionCreated child : children) {
                CMakeXValue childValue = createChildNode(child.name);
                // A null or empty value becomes an empty string, so the child never triggers a
                // fetch of its own.
                childValue.setPrecomputedValue(StringUtil.isEmpty(child.value) ? "" : child.value);
                childValue.setCanHaveChildren(child.childCount != 0);
                childValue.setExprType(child.exprType);
                childValue.setExprId(child.exprId);
                childValue.setExprSubType(child.exprSubType);
                list.add(childValue);
              }
              node.addChildren(list, true);
            }
            else {
              node.setErrorMessage(CLionCMakeBundle.message("cmake.dbg.failed.to.compute.children"));
            }
          });
      });
    }

    @NotNull
    protected CMakeXValue createChildNode(@NotNull String childName) {
      return new CMakeXValue(AllIcons.Debugger.Value, myFrame, childName);
    }

    /**
     * A Target expression shows its type label taken from the subtype; any other shows the value
     * as a string.
     */
    protected void drawToNode(@NotNull XValueNode node, @Nullable String value) {
      if (myExprType == CMakeExpressionType.Target) {
        node.setPresentation(myIcon, new CMakeTargetPresentation(myExprSubType), myCanHaveChildren);
      }
      else {
        node.setPresentation(myIcon, new CMakeStringPresentation(value), myCanHaveChildren);
      }
    }

    @Override
    public @NotNull ThreeState computeInlineDebuggerData(@NotNull XInlineDebuggerDataCallback callback) {
      if (myIsWatch) {
        return ThreeState.NO;
      }

      computeSourcePosition(callback::computed);
      return ThreeState.YES;
    }

    @Override
    public void computeSourcePosition(@NotNull XNavigatable navigatable) {
      String cmakeVarName = getCmakeName();
      Map<String,CMakeVarValue> vars = myFrame.myVars;
      CMakeVarValue varValue = vars != null ? vars.get(cmakeVarName) : null;
      VirtualFile vfile = varValue != null ? findVirtualFile(myFrame.myEntry) : null;
      XSourcePosition pos = vfile != null ? XDebuggerUtil.getInstance().createPosition(vfile, line0(varValue.line1)) : null;
      navigatable.setSourcePosition(pos);
    }

    @Override
    public boolean canNavigateToSource() {
      return true;
    }

    @Override
    public boolean canNavigateToTypeSource() {
      return false;
    }

    @Override
    public @Nullable String getEvaluationExpression() {
      return myCustomEvaluationExpression != null ? myCustomEvaluationExpression : getCmakeName();
    }

    void setCustomEvaluationExpression(@Nullable String customEvaluationExpression) {
      myCustomEvaluationExpression = customEvaluationExpression;
    }
  }

  /**
   * Node for the cache; with a Cache type it shows an empty expandable row when it has children
   * and a "cache is not used" comment otherwise. It cannot be copied as a watch expression.
   */
  class CMakeCacheTxtXValue extends CMakeXValue {
    CMakeCacheTxtXValue(@NotNull CMakeStackFrame frame) {
      super(null, frame,"CMakeCache.txt");
    }

    @Override
    protected void drawToNode(@NotNull XValueNode node, @Nullable String value) {
      if (myExprType != CMakeExpressionType.Cache) {
        super.drawToNode(node, value);
      }
      else {
        if (myCanHaveChildren) {
          node.setPresentation(myIcon, EMPTY_PRESENTATION, true);
        }
        else {
          node.setPresentation(myIcon, new XValuePresentation() {
            @Override
            public @NotNull String getSeparator() {
              return " ";
            }

            @Override
            public void renderValue(@NotNull XValueTextRenderer renderer) {
              renderer.renderComment("cache is not used");
            }
          }, false);
        }
      }
    }

    @Override
    public @Nullable String getEvaluationExpression() {
      return null;
    }
  }

  /**
   * Shows the exception text as an error row with no name and no separator; the empty name is
   * never sent because the value is precomputed.
   */
  class CMakeErrorXValue extends CMakeXValue {
    CMakeErrorXValue(@NotNull CMakeStackFrame frame, @NotNull String errorDetails) {
      super(AllIcons.Debugger.Db_exception_breakpoint, frame, "");
      setPrecomputedValue(errorDetails);
    }

    @Override
    protected void drawToNode(@NotNull XValueNode node, @Nullable String value) {
      node.setPresentation(myIcon, new XErrorValuePresentation(myPrecomputedValue) {
        @Override
        public @NotNull String getSeparator() {
          return "";
        }

        @Override
        public boolean isShowName() {
          return false;
        }
      }, false);
    }
  }

  /**
   * Environment container; each child evaluates as ENV{name}, so a child PATH gets the expression
   * ENV{PATH}.
   */
  class CMakeEnvXValue extends CMakeXValue {
    CMakeEnvXValue(@NotNull CMakeStackFrame frame) {
      super(null, frame, "ENV");
    }

    @Override
    protected void drawToNode(@NotNull XValueNode node, @Nullable String value) {
      node.setPresentation(myIcon, EMPTY_PRESENTATION, myCanHaveChildren);
    }

    @Override
    protected @NotNull CMakeXValue createChildNode(@NotNull String childName) {
      CMakeXValue child = super.createChildNode(childName);
      child.setCustomEvaluationExpression("ENV{" + childName + "}");
      return child;
    }

    @Override
    public @Nullable String getEvaluationExpression() {
      return null;
    }
  }

  /**
   * Shown as "targets" but requested from the server under the name ".targets".
   */
  class CMakeTargetsXValue extends CMakeXValue {
    CMakeTargetsXValue(@NotNull CMakeStackFrame frame) {
      super(null, frame,"targets");
    }

    @Override
    @NotNull String getCmakeName() {
      return ".targets";
    }

    @Override
    protected void drawToNode(@NotNull XValueNode node, @Nullable String value) {
      node.setPresentation(myIcon, EMPTY_PRESENTATION, myCanHaveChildren);
    }

    @Override
    public @Nullable String getEvaluationExpression() {
      return null;
    }
  }

  /**
   * Shows only a type label, chosen by using the subtype as an ordinal of CMakeTargetType.
   */
  private static final class CMakeTargetPresentation extends XValuePresentation {
    private final int myTargetType;

    private CMakeTargetPresentation(int targetType) {
      myTargetType = targetType;
    }

    @Override
    public @NotNull String getType() {
      // An out-of-range subtype, such as -1 or one past the last constant, falls back to Invalid
      // and the default label.
      CMakeTargetType targetType = 0 <= myTargetType && myTargetType < CMakeTargetType.values().length
                                   ? CMakeTargetType.values()[myTargetType]
                                   : CMakeTargetType.Invalid;
      switch (targetType) {
        case Executable:
          return "executable";
        case StaticLibrary:
          return "static library";
        case SharedLibrary:
          return "shared library";
        case ModuleLibrary:
          return "module library";
        case ObjectLibrary:
          return "object library";
        case GlobalTarget:
          return "global target";
        case InterfaceLibrary:
          return "interface library";
        case UnknownLibrary:
          return "unknown library";
        default:
          return "Unknown target type";
      }
    }

    @Override
    public void renderValue(@NotNull XValueTextRenderer renderer) {
    }
  }

  /**
   * A null value renders as an empty string.
   */
  private static final class CMakeStringPresentation extends XValuePresentation {
    private final String myValue;

    private CMakeStringPresentation(@Nullable String value) {
      myValue = StringUtil.notNullize(value);
    }

    @Override
    public void renderValue(@NotNull XValueTextRenderer renderer) {
      renderer.renderStringValue(myValue);
    }
  }

  /**
   * No separator and no value, used for container rows whose content lives in their children.
   */
  private static final XValuePresentation EMPTY_PRESENTATION = new XValuePresentation() {
    @Override
    public @NotNull String getSeparator() {
      return "";
    }

    @Override
    public void renderValue(@NotNull XValueTextRenderer renderer) {
    }
  };

  /**
   * Within a macro frame, an expression equal to a macro parameter name is answered from the
   * frame's call arguments by position. Any other expression becomes a watch node whose value is
   * fetched from the server when shown.
   */
  class CMakeEvaluator extends XDebuggerEvaluator {
    CMakeStackFrame myFrame;

    CMakeEvaluator(@NotNull CMakeStackFrame frame) {
      myFrame = frame;
    }

    @Override
    public void evaluate(@NotNull String expression, @NotNull XEvaluationCallback callback, @Nullable XSourcePosition expressionPosition) {
      // Runs in a read action on a pooled thread because resolving the routine and its parameters
      // touches PSI.
      ApplicationManager.getApplication().executeOnPooledThread(() -> ReadAction.run(() -> {
        CMakeRoutine routine = myFrame.myRoutine.getValue();
        if (routine instanceof CMakeMacroCommand) {
          List<CMakeArgument> args = myFrame.myRoutineArgs.getValue();
          for (int i = 0; i < args.size(); i++) {
            CMakeArgument arg = args.get(i);
            if (expression.equals(arg.getName())) {
              String value = ContainerUtil.getOrElse(myFrame.myEntry.args, i, null);
              if (value != null) {
                CMakeXValue cmakeXValue = new CMakeXValue(AllIcons.Debugger.Watch, myFrame, expression);
                cmakeXValue.setWatch();
                cmakeXValue.setPrecomputedValue(value);
                callback.evaluated(cmakeXValue);
                return;
              }
            }
          }
        }

        // No precomputed value is set, so computePresentation asks the server to create the
        // expression.
        CMakeXValue watch = new CMakeXValue(AllIcons.Debugger.Watch, myFrame, expression);
        watch.setWatch();
        callback.evaluated(watch);
      }));
    }
  }
}
