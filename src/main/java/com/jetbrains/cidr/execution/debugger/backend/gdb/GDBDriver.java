/*
 * Drives a GDB process through its machine interface (GDB/MI) to launch, attach to, connect to or
 * open a core file of a target program, and to step, break, evaluate and inspect it. Each public
 * request becomes a Command run on a one-thread executor; inside it, Request and Communication
 * write a text command to GDB's stdin and then wait on myResultQueue. A listener on GDB's stdout
 * splits the output into lines and doProcessResponse parses each record: result records are queued
 * for the waiting command, stream records feed the current Communication's output, and async
 * records become handler events such as stops, library loads and exits. myCommandSemaphore keeps
 * at most one request outstanding: it is taken before each write, and GDB's "(gdb)" prompt, a
 * console continuation prompt or termination releases it. Values are loaded lazily through loaders
 * and data kept as user data on each LLValue.
 */
package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Version;
import com.intellij.util.NotNullFunction;
import com.intellij.util.concurrency.Semaphore;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLModule;
import com.jetbrains.cidr.execution.debugger.backend.LLSection;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;
import com.pty4j.unix.Pty;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.regex.Pattern;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import com.intellij.execution.CommandLineUtil;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.UnixProcessManager;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.MissingResourceException;
import java.util.concurrent.TimeUnit;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.execution.CidrDebuggerBundle;
import com.jetbrains.cidr.execution.ProcessOutputReaders;
import com.jetbrains.cidr.execution.WinPipe;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import com.intellij.execution.process.ProcessOutput;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerPathManager;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerSourceFileHash;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.util.events.CidrEventSpan;
import java.util.Objects;
import java.util.Scanner;
import java.util.regex.MatchResult;
import org.jetbrains.annotations.Nls;
import com.intellij.execution.ExecutionFinishedException;
import com.intellij.openapi.util.Pair;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.execution.debugger.backend.FileLocation;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLBreakpointLocation;
import com.jetbrains.cidr.execution.debugger.backend.LLMissingThread;
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolicBreakpoint;
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint;
import java.util.Comparator;
import static java.lang.String.format;
import java.util.Arrays;
import com.intellij.util.ObjectUtils;
import com.jetbrains.cidr.execution.debugger.backend.LLInstruction;
import com.jetbrains.cidr.execution.debugger.backend.LLMemoryHunk;
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolOffset;
import com.jetbrains.cidr.execution.debugger.memory.AddressRange;
import com.jetbrains.cidr.execution.debugger.memory.AddressUtil;
import java.util.LinkedHashMap;
import com.intellij.util.ThrowableRunnable;
import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.Contract;
import com.intellij.util.VersionUtil;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandTimedOutException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerEvaluationTimedOutException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerIllegalStateException;
import java.util.LinkedHashSet;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.cidr.execution.debugger.backend.LLRegisterSet;
import com.jetbrains.cidr.execution.debugger.backend.LLRegistersKt;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRegisterValue;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.toolchains.OSType;
import com.pty4j.WinSize;
import java.util.Set;
import com.intellij.util.ArrayUtil;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.util.NotNullProducer;
import com.jetbrains.cidr.execution.debugger.memory.AddressSpace;
import com.jetbrains.cidr.execution.debugger.memory.AddressSpaceKt;
import com.jetbrains.cidr.execution.debugger.memory.MutableAddressSpace;

/**
 * Other threads reach GDB only through executeCommand, executeCommandNoUserException or
 * executeAsyncCommand, which queue work on myCommandExecutor. The stdout listener thread only
 * parses records, fills myResultQueue and raises semaphores. Stop places are read back on the
 * executor as async commands, so they run after whatever command is current.
 */
public class GDBDriver extends DebuggerDriver {
/**
 * Deferred loader kept under LLVALUE_DATA_LOADER. doLoadVariableStatic runs it on the first load,
 * then removes it, so each value is created or evaluated in GDB at most once after a successful
 * load.
 */
private interface LLValueLoader {
    void loadValue(@NotNull LLValue v) throws ExecutionException, DebuggerCommandException;
}

/**
 * Matches GDB's banner line "GNU gdb" followed by one or more parenthesised groups (each may hold
 * one nested level of parentheses), skips any non-digits and captures major.minor with an optional
 * third part. For example, "GNU gdb (GDB) 12.1" gives "12.1".
 */
public static final Pattern VERSION_PATTERN = Pattern.compile(
        "^GNU gdb (?:\\([^()]*(?:(?:\\([^()]+\\))[^()]*)*\\))+[^\\d]*(\\d+\\.\\d+(?:\\.\\d+)?).*");
/**
 * Read from the GDB command line's user data in doSetUpGDB. When this path is set, the Python
 * pretty printers below it are registered.
 */
public static final Key<String> PRETTY_PRINTERS_PATH = Key.create("GDBDriver.PRETTY_PRINTERS_PATH");
/**
 * When TRUE, doSetUpGDB also registers the libstdc++ printers, unless GDB already lists them, and
 * then applies the patch module.
 */
public static final Key<Boolean> ENABLE_STL_PRETTY_PRINTERS = Key.create("GDBDriver.ENABLE_STL_PRETTY_PRINTERS");

/**
 * User data keys on LLValue: the pending loader, the loaded data, the cached class children tuple
 * and children count, the key/value pair of a map element, and the variable whose children are a
 * compound register's fields.
 */
private static final Key<LLValueLoader> LLVALUE_DATA_LOADER = Key.create("GDBDriver.LLVALUE_DATA_LOADER");
private static final Key<LLValueLoadedData> LLVALUE_DATA = Key.create("GDBDriver.LLVALUE_DATA");
private static final Key<GDBTuple> LLVALUE_CLASS_CHILDREN_CACHE = Key.create("GDBDriver.LLVALUE_CLASS_CHILDREN");
private static final Key<Integer> LLVALUE_CLASS_CHILDREN_COUNT_CACHE = Key.create("GDBDriver.LLVALUE_CLASS_CHILDREN_COUNT_CACHE");
private static final Key<MapElement> LLVALUE_MAP_ELEMENT = Key.create("GDBDriver.LLVALUE_MAP_ELEMENT");
private static final Key<LLValue> REGISTER_CHILDREN_VAR = Key.create("GDBDriver.REGISTER_CHILDREN_VAR");

/**
 * Error text GDB returns for -exec-interrupt when nothing runs. Communication.waitFor compares
 * against the same text so that this case is not logged as unexpected.
 */
@NonNls private static final String INFERIOR_NOT_EXECUTING = "mi_cmd_exec_interrupt: Inferior not executing.";
/**
 * Marker that GDB puts at the end of the "complete" output when it truncated the list.
 * doCompleteConsoleCommand checks the same text and reports hasMore.
 */
@NonNls private static final String MAX_COMPLETIONS_REACHED = "*** List may be truncated, max-completions reached. ***";
@NonNls private static final String FINISH_NOT_MEANINGFUL_IN_THE_OUTERMOST_FRAME =
        "\"finish\" not meaningful in the outermost frame.";
@NonNls private static final String CANNOT_SET_WATCHPOINT_FOR_EXPRESSION = "Cannot set a watchpoint for this expression";
/**
 * parseInstruction drops disassembly lines whose text matches this pattern, because no instruction
 * could be read there.
 */
private static final Pattern CANNOT_ACCESS_MEMORY_AT_ADDRESS = Pattern.compile("Cannot access memory at address 0x([0-9a-f]+)(?: .*)?");
/**
 * Groups of a "disassemble /r" line: 1 is the hex address, 2 is the optional "<func+off>", 3 is
 * the space-separated opcode bytes and 4 is the instruction text. Up to four leading characters
 * are allowed for GDB's "=>" marker on the current instruction. For example, "   0x401136
 * <main+4>:\t48 83 ec 10\tsub $0x10,%rsp" gives 401136, <main+4>, "48 83 ec 10 " and the text.
 */
private static final Pattern INSTRUCTION_LINE = Pattern.compile("^.{0,4}0x([0-9a-f]+)(?: (<.*>))?:\t((?:[0-9a-f]{2} ?)+) *\t(.*)$");
/**
 * Matches when "(bad)" appears before any '#' comment. parseInstruction then shows the opcode
 * bytes instead of the text.
 */
private static final Pattern BAD_INSTRUCTION_WITH_PREFIX_SUFFIX = Pattern.compile("^[^#]*(\\(bad\\)).*$");
private static final Pattern WHATIS_TYPE_OUTPUT = Pattern.compile("^(?:\\+.*?\\n)*type = (?:(?:/\\* real type = (.*) \\*/\\n.*)|(.*))\\n");
/**
 * doCreateVar removes every run of non-word characters from the expression to build a
 * variable-object name.
 */
private static final Pattern NON_ID_PATTERN = Pattern.compile("\\W+");
/**
 * A console continuation prompt: optional spaces, then '>'. Its length becomes the prompt level,
 * so ">" is level 1 and " >" is level 2.
 */
private static final Pattern PROMPT = Pattern.compile("[ ]*>");
/**
 * Two header forms of "maintenance info sections": group 1 from "  Object file: path" and group 2
 * from "Exec file: `path', file type ...".
 */
private static final Pattern OBJECT_FILE_HEADER = Pattern.compile("^(?: {2}Object file: (.*)|\\w+ file: `(.+)', file type .+\\.)$");
/**
 * A section line with an optional "[n]" index, start->end addresses, an optional " at offset", the
 * section name (group 3) and the remaining flags (group 4).
 */
private static final Pattern SECTIONS_INFO = Pattern
        .compile("^(?: \\[\\d+])?\\s*(0x[0-9a-f]+)->(0x[0-9a-f]+)(?: at 0x[0-9a-f]+): (\\S+)(.*)$");
/**
 * Output of "info line" for a line with code. Group 2 is the start address that jumpToLine
 * collects.
 */
private static final Pattern LINE_INFO_RESULT = Pattern
        .compile("^Line ([0-9]+) of .* starts at address 0x([0-9a-f]+)(?: (<.*>))? and ends at 0x([0-9a-f]+)(?: (<.*>))?.*");
/**
 * "info line" output for a line without code. Its address, also group 2, is still accepted as a
 * jump target.
 */
private static final Pattern LINE_INFO_NO_CODE_RESULT = Pattern
        .compile("^Line ([0-9]+) of .* is at address 0x([0-9a-f]+)(?: (<.*>))? but contains no code.*");
/**
 * Commands prefixed with token 0 get results beginning "0^", which doProcessResponse drops.
 * createMI2Command, the poke command and the fflush call use this token.
 */
private static final int IGNORE_RESPONSE_COMMAND_TOKEN = 0;

/**
 * Splits a pointer value such as 0x4006f4 <sym> "hello" into the hex value (group 1) and the
 * quoted text with its optional one-letter prefix and "..." (group 2).
 */
private static final Pattern VALUE_DESCRIPTION_PATTERN = Pattern.compile("^(0x\\p{XDigit}+)(?: <.+?>)?(?: (\\w?\".*\"(?:\\.\\.\\.)?))?$");
/**
 * The two forms of "show architecture" output that computeArchitecture recognises before it falls
 * back to Python.
 */
private static final Pattern SHOW_ARCH_PATTERN =
        Pattern.compile("^The target architecture is set to \"auto\" \\(currently \"(.*)\"\\)\\.$");
private static final Pattern SHOW_ARCH_PATTERN_GDB9 =
        Pattern.compile("^The target architecture is set automatically \\(currently (.*)\\)$");

/**
 * Data for frame variables whose type could not be read: an empty id, no children and an empty
 * value.
 */
private static final LLValueLoadedData EMPTY_LOADED_VALUE =
        new LLValueLoadedData("", null, 0, false, false, "", "");

/**
 * Static, so the /bin/sh probe in isBourneShellAvailable runs once per JVM and all drivers share
 * the cached result.
 */
@Nullable
private static Boolean ourShellAvailable;

/**
 * Volatile because setters run on a test thread while the stdout listener reads it once for each
 * line.
 */
@TestOnly
@Nullable
private volatile MIResponseFilter myMIResponseFilter;

// Filter MI command response for tests.
public interface MIResponseFilter extends BiFunction<String, String, String> {
  @Override
  String apply(@NotNull String request, @NotNull String response);
}

/**
 * Rewrites every response with replaceAll and ignores the request text.
 */
@TestOnly
public void setMIOutputFilterInTests(@NotNull @RegExp String regexp, @NotNull String replacement) {
  setMIOutputFilterInTests(s -> s.replaceAll(regexp, replacement));
}

/**
 * A null filter clears any filter; otherwise the function is applied to each response line.
 */
@TestOnly
public void setMIOutputFilterInTests(@Nullable NotNullFunction<? super String, String> miOutputFilter) {
  setMIResponseFilterInTests(miOutputFilter == null
                             ? null
                             : (request, response) -> miOutputFilter.fun(response));
}

@TestOnly
public void setMIResponseFilterInTests(@Nullable MIResponseFilter miResponseFilter) {
  myMIResponseFilter = miResponseFilter;
}

/**
 * One unit of work run on myCommandExecutor. executeCommandNoUserException waits getTimeout()
 * milliseconds for it, and a negative timeout means waiting without a limit.
 */
public interface Command<T> {
    @Nullable
    T call() throws ExecutionException, DebuggerCommandException;
    default long getTimeout() {
        return getTimeoutMs();
    }
}

/**
 * Uses an unknown architecture when it creates the GDB command line.
 */
@Deprecated(forRemoval = true)
public GDBDriver(final @NotNull Handler handler, @NotNull DebuggerDriverConfiguration c) throws ExecutionException {
  this(handler, c, ArchitectureType.UNKNOWN);
}

/**
 * Gives the GDB command line, path conversions between local and GDB-side paths, the host machine
 * and the elevation flag.
 */
@NotNull
private final DebuggerDriverConfiguration myStarter;
/**
 * Signal name without the "SIG" prefix, such as "STOP" or "INT". It is used to interrupt the
 * target and to recognise interrupt stops.
 */
@NlsSafe
@NotNull
private final String myInterruptSignalName;
/**
 * Parsed from GDB's console output. It stays null, and parsing is retried on each console line,
 * until a line matches VERSION_PATTERN.
 */
@Nullable
private Version myGdbVersion;
/**
 * Set by doSelectWinbreakBinary only on Windows in synchronous MI mode. doInterruptWinBreak fails
 * while it is null.
 */
@Nullable
private String myWinBreakPath;
/**
 * Computed alongside the version from the banner line: Windows, not Cygwin, GDB 8 or newer, not
 * forced off by the registry and no external console requested.
 */
private boolean myWindowsIoRedirectionEnabled;
/**
 * Set in loadForLaunch from the target command line's USE_EXTERNAL_CONSOLE_KEY.
 */
private boolean myUseExternalConsoleRequested;
@NotNull
private final GeneralCommandLine myGdbCommandLine;
@NotNull
private final BaseProcessHandler myProcessHandler;
/**
 * On macOS "step-mode" is switched on once in doSetUpGDB, and doSetStepMode only tracks the flag.
 */
private final boolean myEmulateStepMode;
/**
 * Whether GDB runs its MI in async mode. In that mode interrupts use -exec-interrupt instead of a
 * signal.
 */
private volatile boolean myMIAsyncMode = false;
private volatile boolean myStepMode = false;
/**
 * Prompt levels of nested console continuation prompts, guarded by synchronising on the deque. Its
 * size is the prompt level, and zero means the driver is not in prompt mode.
 */
private final Deque<Integer> myPromptLevelStack = new ArrayDeque<>();
/**
 * Writer over GDB's stdin in the process handler's charset. doWriteIO writes each command plus a
 * newline and flushes.
 */
@NotNull
private final Writer mySink;
/**
 * Stream to the target's stdin (a pty, a named pipe or a Windows pipe) chosen in launch.
 * cleanupOnTermination closes it and sets it to null.
 */
@Nullable
private volatile OutputStream myProcessInput;
@Nullable
private Pty myPty;
/**
 * Names of variable objects created by doCreateVar. setState deletes them all and clears the list
 * when the target is suspended again. Its size also numbers the next name.
 */
private final Collection<String> allocatedVariables = new ArrayList<>();
/**
 * Architecture and register layout. It is cleared when GDB reports that the "architecture"
 * parameter changed, so the next getArchInfo asks again.
 */
private final AtomicReference<GDBArchInfo> myCachedArchInfo = new AtomicReference<>();
/**
 * Null until the first stop runs checkSupportsFreezeOtherThreads. After that,
 * supportsFreezeOtherThreads returns the result.
 */
@Nullable
private volatile Boolean mySupportsFreezeOtherThreads;
/**
 * The scheduler-locking mode to restore when threads are unfrozen. It is recorded as "off" when
 * GDB's default was already "on".
 */
@Nullable
private volatile String myDefaultSchedulerLockingMode;
/**
 * Which thread, if any, runs alone under scheduler locking. Changes go through
 * updateExclusiveThread's compare-and-set.
 */
private final AtomicReference<@NotNull GDBExclusiveThread> myExclusiveThread = new AtomicReference<>(GDBExclusiveThread.None.INSTANCE);

// Forwards to the current process input, if there is one.
private final OutputStream myProcessInputProxy = new OutputStream() {
  @Override
  public void write(final int b) throws IOException {
    OutputStream input = myProcessInput;
    if (input != null) {
      input.write(b);
    }
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException {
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
 * Taken when a request is written and released by GDB's "(gdb)" prompt, a console continuation
 * prompt or termination. sendRequestOrSpecialCommunication waits for it before each write.
 */
private final Semaphore myCommandSemaphore = new Semaphore();
/**
 * Pool bounded to one thread, so commands run one at a time in the order they were submitted.
 */
private final ExecutorService myCommandExecutor;
/**
 * Holds result responses, error responses from parsing or async commands, and Response.NULL
 * markers for prompts. Waiters poll it in order.
 */
private final BlockingQueue<Response> myResultQueue = new LinkedBlockingQueue<>();
/**
 * doInterruptAndWait takes it before interrupting. The next exec stop (through tryUp) or target
 * termination releases it.
 */
private final Semaphore myStopSemaphore = new Semaphore();
/**
 * True when the last stop that released myStopSemaphore was a signal-received stop for SIGINT,
 * SIGTRAP or the configured interrupt signal.
 */
private boolean myIsInterruptedStop;
/**
 * AttachConnectCommand takes it before attaching. The first *stopped record after that releases it
 * through tryUp, and that stop is not reported.
 */
private final Semaphore myPendingForAttachNotification =
        new Semaphore();
/**
 * Set from the "pid" of each thread-group-started notification. launch requires it once -exec-run
 * has answered.
 */
@Nullable
private volatile Integer myTargetPID = null;
// A core file's target: no process of it runs, so none is killed and no signal ends it.
private volatile boolean myTargetIsCoreFile = false;
/**
 * Loaded on macOS from the target's command line. isIndirectSymbolFrame checks program counters
 * against it.
 */
@Nullable
private volatile LongSet myIndirectSymbols;
/**
 * Cache of "maintenance info sections" by object file path. Library load and unload notifications
 * reset it to null.
 */
private @Nullable Map<String, List<LLSection>> mySectionsMap;
private final @NotNull ModuleMap myModuleMap = new ModuleMap();
/**
 * Main executable found by doReadTargetInfo. doReadFrame uses it as the module of an address that
 * no loaded library covers.
 */
private volatile @Nullable LLModule myTargetModule = null;
/**
 * Last reported stop. It is cleared when a ^running result arrives, and it supplies the default
 * thread and frame for console commands.
 */
private volatile @Nullable StopPlace myStopPlace = null;
/**
 * The request most recently written. Its flags decide which events are suppressed, and result
 * records and console output are attributed to it.
 */
private volatile @NotNull Communication myCommunication = new Communication("");
/**
 * Display text of the last command, logged when a command times out.
 */
private volatile @Nullable String myLastCommand = null;
/**
 * Set for each command in doExecuteCommand. Prompt lines are only recognised, and prompt mode only
 * allowed, while a ConsoleCommand runs.
 */
private boolean myIsConsoleCommand;
private ThreadFrameInfoDriverDelegate myThreadFrameInfoDriverDelegate =
        new ThreadFrameInfoDriverDelegate() {
        };
/**
 * Exposes the private do* methods to the delegate. They run on the caller's thread, so the
 * delegate wraps them in executeCommand to put them on the executor.
 */
private final Bridge myBridge = new Bridge() {
  @NotNull
  @Override
  public <T> CompletableFuture<T> executeAsyncCommand(@NotNull Command<T> c) {
    return GDBDriver.this.executeAsyncCommand(c);
  }

  @NotNull
  @Override
  public <T> T executeCommand(@NotNull Command<T> c) throws ExecutionException, DebuggerCommandException {
    return GDBDriver.this.executeCommand(c);
  }

  @NotNull
  @Override
  public String sendSilentRequestAndGetOutput(@NonNls @NotNull String command,
                                              Object @NotNull ... args)
          throws ExecutionException, GDBCommandException {
    // Returns the console output collected for the command, with output events, running events and
    // the running result suppressed.
    return GDBDriver.this.sendSilentRequestAndWaitForDone(command, args).getOutput();
  }

  @NotNull
  @Override
  public LLFrame doReadFrame(int level, @NotNull GDBTuple frameTuple) throws ExecutionException, DebuggerCommandException {
    return GDBDriver.this.doReadFrame(level, frameTuple);
  }

  @NotNull
  @Override
  public DebuggerDriver.ResultList<LLFrame> doGetFrames(long threadId, int from, int count, boolean untilFirstLineWithCode)
          throws ExecutionException, DebuggerCommandException {
    return GDBDriver.this.doGetFrames(threadId, from, count, untilFirstLineWithCode);
  }

  @NotNull
  @Override
  public List<LLValue> doGetFrameVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    return GDBDriver.this.doGetFrameVariables(threadId, frameIndex);
  }

  @NotNull
  @Override
  public LLValueData doEvaluateAndLoad(long threadId, int frameIndex, String expression, @Nullable String language) throws ExecutionException, DebuggerCommandException {
    // Creates the variable object and loads its data at once, unlike evaluate, which may leave the
    // loading deferred.
    LLValue value = GDBDriver.this.doEvaluate(threadId, frameIndex, expression, language);
    return GDBDriver.this.doLoadVariable(value).data;
  }

  @Nullable
  @Override
  public StopPlace getStopPlace() {
    return myStopPlace;
  }

  @NotNull
  @Override
  public LLValueData doLoadVariableData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    return GDBDriver.this.doLoadVariable(value).data;
  }

  @NotNull
  @Override
  public DebuggerDriver.ResultList<LLValue> doGetVariableChildren(@NotNull LLValue var, int offset, int count)
          throws ExecutionException, DebuggerCommandException {
    return GDBDriver.this.doGetVariableChildren(var, offset, count);
  }

  @NotNull
  @Override
  public LLValue doEvaluate(long threadId, int frameIndex, String expression, @Nullable DebuggerLanguage language)
          throws ExecutionException, DebuggerCommandException {
    // Maps the language to GDB's name; convertLanguage throws for any language other than C, C++
    // and Objective-C.
    String debuggerLanguage = GDBDriver.convertLanguage(language);
    return GDBDriver.this.doEvaluate(threadId, frameIndex, expression, debuggerLanguage);
  }

  @Nullable
  @Override
  public LLValue doReadReturnValue(@NotNull GDBTuple stopTuple, long threadId, int frameIndex)
          throws ExecutionException, DebuggerCommandException {
    return GDBDriver.this.doReadReturnValue(stopTuple, threadId, frameIndex);
  }
};

  /**
   * Adapts a side-effect-only action to Command by returning null.
   */
  protected interface VoidCommand extends Command<Void> {
    @Override
    @Nullable
    default Void call() throws ExecutionException, DebuggerCommandException {
      run();
      return null;
    }

    void run() throws ExecutionException, DebuggerCommandException;
  }

  /**
   * Void command with StartCommand's load timeout, used for the setup done by the load methods.
   */
  protected interface LoadingCommand extends StartCommand<Void>, VoidCommand {}

  /**
   * Start command whose Integer result is a process id, or -1 where none applies.
   */
  protected interface LaunchCommand extends StartCommand<Integer> {}

  /**
   * The listener must be installed before anything is written, because GDB's banner and its first
   * "(gdb)" prompt arrive on their own.
   */
  public GDBDriver(@NotNull Handler handler, @NotNull DebuggerDriverConfiguration starter, @NotNull ArchitectureType architectureType)
    throws ExecutionException {

    super(handler);
    myStarter = starter;
    myInterruptSignalName = getInterruptSignalName();

    myEmulateStepMode = isMac();

    // A single thread serialises every exchange with GDB. Async commands queue behind the current
    // one instead of interleaving writes.
    myCommandExecutor = AppExecutorUtil.createBoundedApplicationPoolExecutor(getClass().getSimpleName(), 1);

    myGdbCommandLine = myStarter.createDriverCommandLine(this, architectureType);

    myProcessHandler = createDebugProcessHandler(myGdbCommandLine, myStarter);

    myProcessHandler.addProcessListener(new ProcessAdapter() {
      // Holds the trailing part of stdout that is not yet a complete line.
      @NotNull private StringBuilder myBuffer = new StringBuilder();
      private Boolean myGotAnyStdout = false;

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        @NotNull String text = event.getText();

        // Until GDB writes anything to stdout, stderr text is treated as the target's output.
        if (outputType == ProcessOutputTypes.STDERR && !myGotAnyStdout) {
          // until anything arrives on stdout, stderr text is passed on as target output
          handleTargetOutput(text, outputType);
        }
        // Stdout is cut at each newline. For example, a chunk "^done\n(gd" processes "^done" and
        // keeps "(gd" for the next chunk.
        if (outputType == ProcessOutputTypes.STDOUT) {
          myGotAnyStdout = true;

          myBuffer.append(text);
          String content = myBuffer.toString();
          boolean changed = false;

          int end;
          while ((end = content.indexOf("\n")) != -1) {
            String response = content.substring(0, end).trim();
            content = content.substring(end + 1);
            changed = true;

            // The filter is read once per line, so a test that swaps it changes only later lines.
            final MIResponseFilter filter = myMIResponseFilter;
            if (filter != null) {
              for (String line : StringUtil.splitByLines(filter.apply(myCommunication.command, response))) {
                processResponse(line);
              }
            }
            else {
              processResponse(response);
            }
          }

          // The buffer is rebuilt only when a full line was taken off; otherwise the appended text
          // stays in place.
          if (changed) {
            myBuffer = new StringBuilder(content);
          }
        }
        else {
          // Non-stdout text is only logged at debug level, and stderr text goes to the debugger
          // console, subject to the current request's suppression flag.
          if (CidrDebuggerLog.LOG.isDebugEnabled()) {
            CidrDebuggerLog.LOG.debug("<" + text);
          }
          if (ProcessOutputType.isStderr(outputType)) {
            handleDebuggerOutput(text, outputType);
          }
        }
      }

      // cleanupOnTermination wakes all waiters and shuts down the executor before the handler
      // hears of the exit.
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        CidrDebuggerLog.LOG.debug("<[terminated]");
        cleanupOnTermination();
        handleExited(event.getExitCode());
      }
    });

    OutputStream input = myProcessHandler.getProcessInput();
    Charset charset = myProcessHandler.getCharset();
    assert charset != null;
    mySink = new OutputStreamWriter(input, charset);

    // The semaphore starts taken, so the first request written waits until GDB's startup "(gdb)"
    // prompt releases it.
    myCommandSemaphore.down();
    // Runs the handler's prompt step as the first command on the executor and waits for it.
    executeCommandNoUserException((VoidCommand)this::handlePrompt);
  }

  @Override
  public boolean supportsWatchpointLifetime() { return true; }

  @Override
  public boolean supportsJumpToLine() { return true; }

  /**
   * After termination the executor is shut down; this waits in 30-second slices, ignoring
   * interrupts, until queued commands have drained and only then defers to the base class.
   */
  @Override
  @TestOnly
  public void waitHandlerProcessed() {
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
    // Always returns the proxy, never null, so a caller keeps working across changes of the target
    // input.
    return myProcessInputProxy;
  }

  @Override
  public void removeWatchpoint(@NotNull List<Integer> ids) throws ExecutionException, DebuggerCommandException {
    // Watchpoints share GDB's breakpoint numbering, so they are deleted with -break-delete like
    // breakpoints.
    removeCodepoints(ids);
  }

  @Override
  public void addSymbolsFile(@NotNull File file, @Nullable File module) {
  }

  @Override
  public boolean isInPromptMode() {
    // Prompt mode lasts while at least one continuation prompt level is on the stack.
    return getPromptLevel() > 0;
  }

  @Override
  public String getPromptText() {
    return "gdb";
  }

  /**
   * After each new suspension, queues deletion of every variable object created so far. The
   * command runs after the commands already queued, and failures only get logged.
   */
  @Override
  protected void setState(@NotNull TargetState state) {
    super.setState(state);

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

  private void doDeleteVar(String varId) {
    try {
      sendRequestAndWaitForDone("-var-delete %s", varId);
    }
    catch (ExecutionException | DebuggerCommandException e) {
      CidrDebuggerLog.LOG.debug(e);
    }
  }

  /**
   * On Windows this is always INT. Elsewhere it comes from the registry, trimmed, upper-cased and
   * without a leading "SIG": " sigusr1" becomes "USR1". A name with non-alphanumeric characters,
   * or a missing key, falls back to STOP; on a local host an unknown name only draws a warning.
   */
  @NotNull
  private String getInterruptSignalName() {
    if (isWindows()) {
      return "INT";
    }

    String signalName;
    try {
      String signalNameFromRegistry = Registry.stringValue("cidr.debugger.gdb.interrupt.signal");
      signalName = StringUtil.trimStart(StringUtil.toUpperCase(signalNameFromRegistry.trim()), "SIG");
      if (!StringUtil.isLatinAlphanumeric(signalName)) {
        warnUser("Invalid interrupt signal name '" + signalNameFromRegistry + "'; falling back to SIGSTOP");
        signalName = "STOP";
      }
    }
    catch (MissingResourceException e) {
      signalName = "STOP";
    }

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
      return format("'%s'", s.replace("'", "'\\''"));
    }
  }

  private void warnUser(@NlsSafe @NotNull String message) {
    warnUser(message, null);
  }

  /**
   * Trims the message, shows it to the user as a warning notification and logs it with the
   * optional cause.
   */
  private void warnUser(@NlsSafe @NotNull String message, @Nullable Throwable e) {
    message = message.trim();
    myHandler.handleNotification(message, DebuggerDriver.NotificationType.WARNING);
    CidrDebuggerLog.LOG.warn(message, e);
  }

  @Override
  public void setValuesFilteringEnabled(boolean enabled) {}

  /**
   * Applies GDB settings (element limit, demangling, backtrace past main and entry, python stack
   * traces, MI async mode, interrupt signal handling), then registers pretty printers. Settings
   * errors only draw a warning, so a partial setup does not stop the session.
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
      // Async MI is used for remote targets, elevated sessions or when the registry forces it;
      // otherwise interrupts are sent as signals.
      doSetMIAsync(isRemoteTarget || isElevated || Registry.is("cidr.debugger.gdb.forceMIAsync", false));

      // For a local target interrupted by a signal other than SIGINT, GDB is told to stop on that
      // signal without passing it to the program.
      if (!isRemoteTarget && !"INT".equals(myInterruptSignalName)) {
        try {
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
      // The whole script is one line joined by semicolons because it is sent as a single "python"
      // console command.
      @NonNls String script = "import sys; sys.dont_write_bytecode = True; ";

      String printersPath = myGdbCommandLine.getUserData(PRETTY_PRINTERS_PATH);
      if (printersPath != null) {
        script += "sys.path.insert(0, " + stringify(toEnvPath(printersPath)) + "); ";
        script += "from default.printers import register_default_printers; register_default_printers(None); ";

        // libstdc++ printers are registered only when "info pretty-printer" does not already list
        // them, so they are not registered twice. The patch module is applied either way.
        if (myGdbCommandLine.getUserData(ENABLE_STL_PRETTY_PRINTERS) == Boolean.TRUE) {
          Response response = sendSilentRequestAndWaitForDone("info pretty-printer");
          boolean hasSTLprinters = response.getOutput().contains("libstdc++-v6");

          if (!hasSTLprinters) {
            script += "from libstdcxx.v6.printers import register_libstdcxx_printers; register_libstdcxx_printers(None); ";
          }
          script += "from default.libstdcxx_printers import patch_libstdcxx_printers_module; patch_libstdcxx_printers_module(); ";
        }

        sendSilentRequestAndWaitForDone("python " + "%s", script);

        // Dynamic variable objects come into use only after the printers are in place.
        sendRequestAndWaitForDone("-enable-pretty-printing");
      }
    }
    catch (GDBCommandException e) {
      warnUser("Error during pretty printers setup: " + e.getMessage() + "\n\nSome features and performance optimizations will not be available.\n\n" +
               e.getResponse().getOutput(), e);
    }
  }

  /**
   * Does nothing when the mode is unchanged. On macOS only the flag changes, since step-mode stays
   * on.
   */
  private void doSetStepMode(boolean enabled) throws ExecutionException, DebuggerCommandException {
    if (myStepMode == enabled) return;
    if (!myEmulateStepMode) {
      gdbSet("step-mode", enabled);
    }
    myStepMode = enabled;
  }

  public boolean isMIAsyncMode() {
    return myMIAsyncMode;
  }

  /**
   * Reads the current mi-async value and sets it only when it differs. If show or set fails, it
   * tries the older "target-async" setting instead; if that also fails, the error propagates and
   * myMIAsyncMode keeps its old value.
   */
  private void doSetMIAsync(boolean enabled) throws ExecutionException, DebuggerCommandException {
    try {
      boolean actualAsync = gdbShow("mi-async").getBoolean("value");
      if (enabled == actualAsync) {
        myMIAsyncMode = actualAsync;
        return;
      }
      gdbSet("mi-async", enabled);
    }
    catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.warn("Can't enable 'mi-async' mode (too old GDB?); falling back to 'target-async'");
      gdbSet("target-async", enabled);
    }
    myMIAsyncMode = enabled;
  }

  /**
   * 256 elements is the normal limit; 0 lifts it in GDB, which getDescription uses for longer
   * descriptions.
   */
  private void doSetMaxDescription(boolean enabled) throws ExecutionException, DebuggerCommandException {
    gdbSet("print elements", enabled ? 256 : 0);
  }

  protected void gdbSet(@NonNls @NotNull String setting, boolean enabled) throws ExecutionException, DebuggerCommandException {
    gdbSet(setting, enabled ? "on" : "off");
  }

  protected void gdbSet(@NonNls @NotNull String setting, int value) throws ExecutionException, DebuggerCommandException {
    gdbSet(setting, String.valueOf(value));
  }

  /**
   * A null value sends "unset setting", as for "env ARGV0". A value with a line break is wrapped
   * by createMI2Command into a quoted argument whose own "0^" result is dropped.
   */
  protected void gdbSet(@NonNls @NotNull String setting, @NonNls @Nullable String value) throws ExecutionException, DebuggerCommandException {
    String command = (value != null ? format("-gdb-set %s %s", setting, value) : format("unset %s", setting));
    if (StringUtil.containsLineBreak(command)) {
      command = createMI2Command(command, -1, -1);
    }
    sendRequestAndWaitForDone("%s", command);
  }

  @NotNull
  protected GDBTuple gdbShow(@NonNls @NotNull String setting) throws ExecutionException, DebuggerCommandException {
    // The current value is under the "value" key of the returned tuple.
    return sendRequestAndWaitForDone("-gdb-show %s", setting).getResultList();
  }

  /**
   * Installs the target, records whether an external console was requested and, on macOS, loads
   * indirect symbols. It then sets up GDB and loads the executable within the load timeout, and
   * returns an Inferior whose start runs launch.
   */
  @Override
  @NotNull
  public Inferior loadForLaunch(@NotNull Installer installer, @Nullable String architecture) throws ExecutionException {
    final GeneralCommandLine targetCommandLine = installer.install();

    myUseExternalConsoleRequested = targetCommandLine.getUserData(USE_EXTERNAL_CONSOLE_KEY) == Boolean.TRUE;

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
    // Attaching by process name is not supported; this always throws.
    throw new ExecutionException(GDBBundle.message("error.attaching.by.name.not.implemented"));
  }

  @Override
  @NotNull
  public Inferior loadCoreDump(@NotNull File coreFile,
                               @Nullable File symbolFile,
                               @Nullable File sysroot,
                               @NotNull List<DebuggerDriver.PathMapping> sourcePathMappings)
    throws ExecutionException {
    // Delegates with no executable search paths.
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
    // Sets up GDB, then loads the symbol file, sysroot and path mappings when given. The core file
    // itself is opened only when the Inferior starts.
    executeCommandNoUserException((LoadingCommand)() -> {
      doSetUpGDB(false);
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
        // The Inferior reports 0 as its id because a core file has no running process.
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

  /**
   * Reads target info first, then opens the core with -target-select, which must answer
   * "connected". The frame in that answer and the thread from $_gthread (1 when it cannot be
   * evaluated) are reported as an interrupted stop.
   */
  private void targetSelectCore(@NotNull final File coreFile) throws ExecutionException {
    executeCommandNoUserException((LaunchCommand)() -> {
      doReadTargetInfo();
      myTargetIsCoreFile = true;

      Response response = sendRequest("-target-select core %s", toEnvPath(coreFile.getPath()))
        .waitFor(GDBResponse.ResultRecord.Type.connected);

      GDBTuple frameTuple = response.getResultList().getRequiredTuple("frame");
      LLFrame frame = doReadFrame(frameTuple.getInt("level", 0), frameTuple);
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

      // No process id exists for a core file.
      return -1;
    });
  }

  @Override
  @NotNull
  public Inferior loadForAttach(final int pid) throws ExecutionException {
    // Attaching to a process is rejected on a macOS host before GDB is set up.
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

  @Override
  public @NotNull
  Inferior loadForRemote(@NotNull String connectionString, @Nullable File symbolFile, @Nullable File sysroot,
                         @NotNull List<PathMapping> pathMappings) throws ExecutionException {
    return loadForRemote(connectionString, symbolFile, sysroot, pathMappings, Collections.emptyList());
  }

  public @NotNull
  Inferior loadForRemote(@NotNull String connectionString, @Nullable File symbolFile, @Nullable File sysroot,
                         @NotNull List<PathMapping> pathMappings, @NotNull List<String> additionalCommands) throws ExecutionException {
    // Set up with async MI for a remote target. Symbol file and sysroot failures are rethrown with
    // context so the user sees which step failed.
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

    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        // Returns 0 because a remote target's process id is not known here.
        GDBDriver.this.connectTo(connectionString, additionalCommands);
        return 0;
      }

      @Override
      protected void detachImpl() throws ExecutionException {
        // Passing true makes detach report a disconnection instead of a detach.
        GDBDriver.this.detach(true);
      }

      @Override
      protected boolean destroyImpl() throws ExecutionException {
        return GDBDriver.this.abort();
      }
    };
  }

  /**
   * As the other remote loads, but the target is reached by running the connection script: its GDB/MI commands
   * (target selection, console commands, download...) are sent one by one, each waited for. The name of the target
   * stands in the connection message and in the error of a failed command.
   */
  public @NotNull
  Inferior loadForRemote(@NotNull List<String> connectionScript, @Nullable File symbolFile, @Nullable File sysroot,
                         @NotNull List<PathMapping> pathMappings, @NotNull String targetName) throws ExecutionException {
    return loadForRemote(connectionScript, targetName, symbolFile, sysroot, pathMappings, true);
  }

  /**
   * As above; a session beside another one on the same target (which reads it while the other one debugs it) passes
   * false for {@code reportConnected}, so its connection is not reported to the handler as the target's.
   */
  public @NotNull
  Inferior loadForRemote(@NotNull List<String> connectionScript, @NotNull String targetName, @Nullable File symbolFile,
                         @Nullable File sysroot, @NotNull List<PathMapping> pathMappings, boolean reportConnected)
    throws ExecutionException {
    // Runs the same loading steps as a connection-string load, with the target name in that place.
    // The Inferior it returns is dropped and never started, so the name is never sent as a
    // connection string.
    loadForRemote(targetName, symbolFile, sysroot, pathMappings);
    return new Inferior() {
      @Override
      protected long startImpl() throws ExecutionException {
        executeCommandNoUserException(new AttachConnectCommand() {
          @Override
          protected int attach() throws ExecutionException, DebuggerCommandException {
            // Each script command must answer "done" or "connected"; the first failure aborts the
            // connection with the target's name in the message.
            for (String command : connectionScript) {
              try {
                sendRequest("%s", command)
                  .waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.connected);
              }
              catch (DebuggerCommandException e) {
                throw new DebuggerCommandException("Cannot connect to " + targetName + ": " + e.getMessage(), e);
              }
            }
            return -1;
          }

          @Override
          protected void whenAttached() {
            if (reportConnected) handleConnected(targetName);
          }
        });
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

  /**
   * Each mapping is sent with system-independent paths and, when the GDB-side form of the source
   * path differs, once more in that form, so GDB can match either spelling.
   */
  private void doAddPathMapping(@NotNull List<PathMapping> pathMappings) throws ExecutionException, DebuggerCommandException {
    for (PathMapping each : pathMappings) {
      String from = FileUtil.toSystemIndependentName(each.from);
      String to = FileUtil.toSystemIndependentName(each.to);

      try {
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

  /**
   * On failure the set stays null, and isIndirectSymbolFrame then returns false for every frame.
   */
  private void tryLoadIndirectSymbols(@NotNull GeneralCommandLine line) {
    try {
      myIndirectSymbols = MacOSDebugSymbols.load(line);
    }
    catch (IOException e) {
      warnUser("Cannot create and read debug symbols: " + ExceptionUtil.getMessage(e), e);
    }
  }

  /**
   * Loads the executable and its symbols from the GDB-side path, then reports it as a loaded
   * module.
   */
  private void doLoadExecutable(@NotNull File file) throws ExecutionException, DebuggerCommandException {
    String path = toEnvPath(file.getPath());
    sendRequestAndWaitForDone("-file-exec-and-symbols %s", stringify(FileUtil.toSystemIndependentName(path)));
    handleModulesLoaded(Collections.singletonList(new LLModule(path)));
  }

  /**
   * Prepares GDB to run the target (charset, working directory, environment, stdin, output
   * redirection, arguments), then sends -exec-run. It returns the pid that the
   * thread-group-started notification stored.
   */
  private int launch(@NotNull GeneralCommandLine targetCommandLine) throws ExecutionException {
    return executeCommandNoUserException((LaunchCommand)() -> {
      printTargetCommandLine(targetCommandLine);

      Charset charset = targetCommandLine.getCharset();
      try {
        // A charset GDB rejects is only logged; the launch goes on.
        gdbSet("charset", charset.name());
      }
      catch (DebuggerCommandException e) {
        CidrDebuggerLog.LOG.warn(e.getMessage());
      }

      File workDirectory = targetCommandLine.getWorkDirectory();
      if (workDirectory != null) {
        sendRequestAndWaitForDone("-environment-cd %s", stringify(toEnvPath(workDirectory.getPath())));
      }

      // GDB's own environment, used both to diff the target environment and to find the shell GDB
      // starts the target with.
      Map<String, String> gdbEnv = myGdbCommandLine.getEffectiveEnvironment();
      // On a remote host, LD_PRELOAD is taken out of the target environment and applied through an
      // "env LD_PRELOAD=..." exec wrapper instead.
      if (getHostMachine().isRemote()) {
        String ldPreloadValue = targetCommandLine.getEnvironment().remove("LD_PRELOAD");
        if (ldPreloadValue != null) {
          doWrapExec(format("env LD_PRELOAD=%s", shellQuote(ldPreloadValue)));
        }
      }

      doPrepareInferiorEnv(targetCommandLine, gdbEnv);

      // True for a local host on a Mac whose registry flag is on (it is on by default), whatever
      // the macOS version.
      boolean useStartupWithShellWorkaroundOnSierra = isMacOSSierra() && Registry.is(
        "cidr.debugger.gdb.workaround.macOS.startupWithShell", true);
      Request execRunRequest = buildRequest("-exec-run");
      // Arguments are left unquoted under the Mac workaround, because with startup-with-shell off
      // no shell parses them.
      String params = getInferiorArgs(
        targetCommandLine.getParametersList(), !useStartupWithShellWorkaroundOnSierra, isWindowsIoRedirectionEnabled());

      boolean emulateTerminal = myStarter.emulateTerminal();

      try {
        // An input file must exist and be readable on the host; it is then fed with a "< file"
        // redirection in the arguments.
        File inputFile = targetCommandLine.getInputFile();
        if (inputFile != null) {
          Path inputPath = getHostMachine().getPath(inputFile.getPath());
          if (!Files.exists(inputPath) || !Files.isReadable(inputPath)) {
            throw new FileNotFoundException(CidrDebuggerBundle.message("debug.driver.cannotReadInputFile", inputFile.getPath()));
          }
          params += format(" < %s ", shellQuote(toEnvPath(inputFile.getPath())));

          // With an input file, terminal emulation on a local Unix host gets a pty for output
          // only. Clearing myToRedirect skips the file-based output redirection below.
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
          // On local Windows, stdin goes through a pipe only when I/O redirection is enabled. The
          // redirection is put before the arguments.
          if (isWindowsIoRedirectionEnabled()) {
            NamedPipe pipe = WinPipe.createOutboundPipe("stdin");
            params = format(" < %s ", shellQuote(pipe.getName())) + params;
            myProcessInput = pipe.getOutputStream();
          }
        }
      }
      catch (IOException e) {
        CidrDebuggerLog.LOG.error(e);
        throw new ExecutionException(CidrDebuggerBundle.message("debug.driver.cannotCreatePipe", e.getMessage()));
      }

      // Output goes to files that the readers created by initReaders follow, except on Windows
      // without redirection, where the target gets its own console.
      if (myToRedirect) {
        if (isWindows() && !isWindowsIoRedirectionEnabled()) {
          gdbSet("new-console", true);
        }
        else {
          ProcessOutputReaders readers = initReaders(getHostMachine(), targetCommandLine, !isWindows(), false);
          String redirectParams =
            format(" 1> %s 2> %s ", shellQuote(toEnvPath(readers.getOutFileAbsolutePath())),
                   shellQuote(toEnvPath(readers.getErrFileAbsolutePath())));

          // The shell GDB starts the target with decides the redirection syntax; /bin/sh is
          // assumed when SHELL is unset.
          String gdbShell = gdbEnv.getOrDefault("SHELL", "/bin/sh");

          boolean isCsh = isUnix() && gdbShell.endsWith("csh");

          // With startup-with-shell off, redirections in the arguments would not be parsed.
          // Instead, breakpoints on early start-up symbols let the target reopen fd 1 and 2 on the
          // output files at the first hit.
          if (useStartupWithShellWorkaroundOnSierra) {
            gdbSet("startup-with-shell", false);

            String[] symbolNames = {"main", "__cxx_global_var_init", "__libc_csu_init", "__static_initialization_and_destruction_0"};

            List<Integer> startBreakpointNumbers = new ArrayList<>(symbolNames.length);
            for (String symbolName : symbolNames) {
              startBreakpointNumbers.add(doInsertSymbolicBreakpoint(symbolName, null, true).getId());
            }

            // Returns false so processBreakpointHit does not report the stop. The queued command
            // deletes all start breakpoints, redirects both streams and resumes. It reports the
            // hit instead when the breakpoint is not one of them or resuming fails.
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

            // The running event is suppressed, so the stop and resume at the start breakpoint are
            // not shown to the user.
            execRunRequest = execRunRequest.withThreadPlan(startThreadPlan).suppressRunningEvent();

            // Arguments with whitespace cannot be passed intact without a shell, so the user is
            // warned.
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
            // For zsh, an ARGV0 that GDB has but the target does not is unset in the target's
            // environment.
            boolean isZsh = gdbShell.endsWith("zsh");
            String ARGV0 = "ARGV0";
            if (isZsh && gdbEnv.containsKey(ARGV0) && !targetCommandLine.getEnvironment().containsKey(ARGV0)) {
              gdbSet("env " + ARGV0, null);
            }
            params += redirectParams;
          }
          else if (isBourneShellAvailable()) {
            doWrapExec(getShellCommandLineString("exec \"$@\" " + redirectParams));
          }
          else {
            // Without /bin/sh, csh's ">&!" merges both streams into the output file.
            params += format(" >&! %s", shellQuote(toEnvPath(readers.getOutFileAbsolutePath())));
            warnUser(gdbShell + " doesn't support separate IO redirection.\n"
                     + "The output will appear without stderr coloring");
          }
        }
      }

      // Reads the target module and, on Windows, selects the winbreak helper before the program
      // runs.
      doReadTargetInfo();

      gdbSet("args", params);

      try {
        // A synchronous run answers "done" and an async one answers "running"; both are accepted.
        execRunRequest.send().waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
      }
      catch (GDBCommandException e) {
        if (isMacOSSierra() && e.getMessage().startsWith("During startup program terminated with")) {
          throw new MacOSSierraDuringStartupProgramTerminatedException(e);
        }
        throw e;
      }

      Integer pid = myTargetPID;
      // thread-group-started must have arrived before the run's result, so the pid is set here.
      CidrDebuggerLog.LOG.assertTrue(pid != null);
      return pid;
    });
  }

  protected boolean isWindowsIoRedirectionEnabled() {
    return myWindowsIoRedirectionEnabled;
  }

  /**
   * Casts open and dup2 to explicit function types so GDB can call them even without their debug
   * info. For path p and fd 2 the result is ((int (*)(int, int))dup2)(((int (*)(const char *,
   * int))open)(p, 1), 2), with p stringified and the open flag value 1.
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
   * Puts the new wrapper in front of any existing exec-wrapper, so wrappers nest. For example, an
   * existing "foo" becomes "env LD_PRELOAD='x' foo".
   */
  protected void doWrapExec(@NotNull String wrapper) throws ExecutionException, DebuggerCommandException {
    String oldWrapper = gdbShow("exec-wrapper").getString("value");
    if (oldWrapper != null) {
      wrapper += " " + oldWrapper;
    }

    gdbSet("exec-wrapper", wrapper);
  }

  /**
   * Runs /bin/sh once with a command that exits with its first argument, 0. A successful run marks
   * the shell available for every driver.
   */
  protected static boolean isBourneShellAvailable() throws ExecutionException {
    if (ourShellAvailable == null) {
      ourShellAvailable = ExecUtil.execAndGetOutput(getShellWrapper("exit \"$@\" 1> /dev/null 2> /dev/null", "0"))
        .checkSuccess(CidrDebuggerLog.LOG);
    }
    return ourShellAvailable;
  }

  /**
   * In sh -c, the "--" becomes $0, so the given parameters become $1 onward and "$@" in the
   * command.
   */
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
    // Each part of the command line is shell-quoted and the parts are joined with spaces into one
    // string.
    return commandLine.getCommandLineList(null)
      .stream()
      .map(part -> shellQuote(part))
      .collect(Collectors.joining(" "));
  }

  /**
   * Joins the arguments with spaces. Without escaping they go through as they are; on Unix each is
   * shell-quoted; on Windows each is escaped with platform rules, or with
   * quoteParametersForIORedirectionOnWindows when redirection is on.
   */
  @NotNull
  protected String getInferiorArgs(@NotNull ParametersList parametersList,
                                   boolean escapeParameters,
                                   boolean escapeForIORedirectionOnWindows) {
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

  @NotNull
  private static List<String> quoteParametersForIORedirectionOnWindows(@NotNull List<String> params) {
    List<String> quotedParams = new ArrayList<>(params.size());

    // The quote state is kept across parameters, so an unbalanced quote in one affects how the
    // next ones are read.
    boolean quote = false;
    for (String parameter : params) {
      String escapedParameter = CommandLineUtil.escapeParameterOnWindows(parameter, false);

      StringBuilder sb = new StringBuilder();
      boolean wildRedirection = false;
      char prev = 0;
      for (int i = 0; i < escapedParameter.length(); i++) {
        char ch = escapedParameter.charAt(i);

        // Outside quotes, a '"' toggles the quote state. After a backslash the backslash is
        // appended once more and the state stays.
        if (ch == '"') {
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

      // A parameter with '<' or '>' outside quotes is protected so it is not taken as a
      // redirection. Unquoted "a<b" becomes "\"a<b\"", and one starting with '"' gets a backslash
      // in front.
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
    // When the parent environment is not passed, GDB's inferior environment is emptied. Every
    // target variable then differs from the empty map and is set.
    if (!targetCommandLine.isPassParentEnvironment()) {
      sendSilentRequestAndWaitForDone("unset env");
      gdbEnv = Collections.emptyMap();
    }

    Map<String, String> targetEnv = targetCommandLine.getEffectiveEnvironment();
    // Only variables whose values differ between target and GDB are sent. Keys with '=' cannot be
    // expressed in "env KEY value" and are skipped; a null value becomes "unset env KEY".
    for (Map.Entry<String, Couple<String>> entry : ContainerUtil.diff(targetEnv, gdbEnv).entrySet()) {
      String key = StringUtil.escapeLineBreak(entry.getKey());
      String value = entry.getValue().first;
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
    // The first line naming "`path', file type type." supplies the main module and its file type.
    // For example, "`/work/a.out', file type elf64-x86-64." gives /work/a.out and elf64-x86-64.
    final Response response = sendSilentRequestAndWaitForDone("maintenance info sections");
    String consoleOutput = response.getOutput();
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

  /**
   * Marker interface: doExecuteCommand rejects such commands while the target is running.
   */
  public interface SuspendedCommand<T> extends Command<T> {}

  protected void doSelectWinbreakBinary(@NotNull String targetFileType) throws ExecutionException {
    // Only needed on Windows in synchronous MI mode, where interrupts go through winbreak.
    // "pei-i386" picks winbreak32.exe, "pei-x86-64" picks winbreak64.exe, and other file types
    // fail.
    if (isWindows() && !myMIAsyncMode) {
      final String winBreakName;
      if (targetFileType.matches(".*\\bi\\d86\\b.*")) {
        winBreakName = "winbreak32.exe";
      }
      else {
        if (!targetFileType.contains("86_64") && !targetFileType.contains("86-64")) {
          throw new ExecutionException(GDBBundle.message("error.cannot.determine.architecture.target", targetFileType));
        }
        winBreakName = "winbreak64.exe";
      }
      CidrDebuggerLog.LOG.debug("Winbreak selected: " + winBreakName + " for: " + targetFileType);
      final File winBreakFile = CidrDebuggerPathManager.getWinbreakFile(winBreakName);
      if (!winBreakFile.exists()) {
        throw new ExecutionException(GDBBundle.message("error.cannot.find.winbreak.executable", winBreakFile.getPath()));
      }
      myWinBreakPath = winBreakFile.getPath();
    }
  }

  private void attachTo(final int pid) throws ExecutionException {
    executeCommandNoUserException(new AttachConnectCommand() {
      @Override
      protected int attach() throws ExecutionException, DebuggerCommandException {
        // On Windows the running event from the attach is suppressed; a synchronous attach answers
        // "done" and an async one "running".
        buildRequest("-target-attach %d", pid)
          .suppressRunningEvent(isWindows())
          .send()
          .waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
        return pid;
      }

      @Override
      protected void whenAttached() {
        handleAttached(pid);
      }
    });
  }

  /**
   * Interrupts a running target first, because GDB can detach only from a stopped one. Known
   * remote or detach errors become warnings, "not being run" is accepted, and other errors are
   * thrown. The exit event from the detach is suppressed.
   */
  private void detach(boolean isRemoteTarget) throws ExecutionException {
    executeCommandNoUserException((VoidCommand)() -> {
      doInterruptAndWait();

      final GDBDriver.Response response = buildRequest("-target-detach")
        .suppressTargetFinishedEvent()
        .send()
        .waitFor();
      final String message = response.getGDBErrorMessage();

      if (message != null) {
        if(message.equals("Remote connection closed")
            || message.matches("Remote communication error\\. *Target disconnected\\..*")
            || message.equals("Remote doesn't know how to detach")
            || message.equals("Can't detach process.")) {
          warnUser(message);
        } else if (message.equals("The program is not being run.")) {
          // it should be ok
        } else {
          throw new GDBCommandException(response, message);
        }
      }

      if (isRemoteTarget) {
        handleDisconnected();
      } else {
        handleDetached();
      }
    });
  }

  private void connectTo(@NotNull final String connectionString, @NotNull final List<String> additionalCommands) throws ExecutionException {
    executeCommandNoUserException(new AttachConnectCommand() {
      @Override
      protected int attach() throws ExecutionException, DebuggerCommandException {
        sendRequest("-target-select remote %s", connectionString)
          .waitFor(GDBResponse.ResultRecord.Type.connected);

        for (String command : additionalCommands) {
          sendRequest("%s", command)
            .waitFor(GDBResponse.ResultRecord.Type.done);
        }
        return -1;
      }

      @Override
      protected void whenAttached() {
        // the remote target stands stopped where it was found (its stop went to the attach notification)
        setState(TargetState.SUSPENDED);
        handleConnected(connectionString);
      }
    });
  }

  @Override
  public boolean interrupt() throws ExecutionException {
    return executeCommandNoUserException(() -> doInterrupt(false));
  }

  /**
   * Interrupts only when a pid is known and the target is running, or is finishing after having
   * run. Otherwise it returns false, which callers such as addBreakpoint read as "nothing to
   * resume later".
   */
  private boolean doInterrupt(boolean tearDownRequest) throws ExecutionException {
    throwIfTerminatedOrHasPendingErrors(tearDownRequest);

    final Integer pid = myTargetPID;
    final TargetStateTransition transition = getStateTransition();

    final boolean needInterrupt =
        transition.getCurrentState() == TargetState.RUNNING ||
        transition.getCurrentState() == TargetState.FINISHING &&
        transition.getPreviousState() == TargetState.RUNNING;

    if (pid != null && needInterrupt) {
      if (myMIAsyncMode) {
        return doInterruptAsync(tearDownRequest);
      }

      doInterruptWithSignal(pid, tearDownRequest);

      return true;
    }

    return false;
  }

  /**
   * Failures are logged and return false instead of throwing, so callers treat the target as not
   * interrupted.
   */
  protected boolean doInterruptAsync(boolean tearDownRequest) throws ExecutionException {
    try {
      buildRequest("-exec-interrupt")
        .tearDownRequest(tearDownRequest)
        .send()
        .waitFor(GDBResponse.ResultRecord.Type.done);
      return true;
    } catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.warn(e);
      return false;
    }
  }

  protected void doInterruptWithSignal(final int pid, boolean tearDownRequest) throws ExecutionException {
    // Goes through the command semaphore like a request, so the signal is not sent while another
    // request awaits its prompt. The prompt that follows the stop releases the semaphore again.
    sendRequestOrSpecialCommunication("interrupt", tearDownRequest, () -> {
      if (CidrDebuggerLog.LOG.isDebugEnabled()) {
        CidrDebuggerLog.LOG.debug(">interrupt");
      }
      if (isWindows()) {
        doInterruptWinBreak(pid);
      } else {
        doInterruptUnixSignal(pid);
      }
    });
  }

  /**
   * Runs the selected winbreak executable with the target's pid. A non-zero exit turns the
   * "ERROR:" lines of its stderr into the exception message.
   */
  private void doInterruptWinBreak(int pid) throws ExecutionException {
    CidrDebuggerLog.LOG.debug(">Sending interrupt signal using 'winbreak'");
    if (myWinBreakPath == null) {
      throw new ExecutionException(GDBBundle.message("error.winbreak.was.not.selected"));
    }
    final ProcessOutput output = ExecUtil.execAndGetOutput(new GeneralCommandLine(myWinBreakPath, Integer.toString(pid)));
    final String stderr = output.getStderr();
    CidrDebuggerLog.LOG.debug(stderr);

    final int exitCode = output.getExitCode();
    if (exitCode != 0) {
      CidrDebuggerLog.LOG.debug("winbreak failed with exit code " + exitCode);
      throw new ExecutionException(extractErrorLinesFromOutput(stderr));
    }
  }

  @NlsSafe
  @NotNull
  private static String extractErrorLinesFromOutput(@Nls @NotNull String stderr) {
    // Joins the text after "ERROR: " from each line with newlines: "x\nERROR: a\nERROR: b" gives
    // "a\nb".
    try (final Scanner scanner = new Scanner(stderr)) {
      final StringBuilder errorMessage = new StringBuilder();
      while (scanner.hasNext()) {
        if (scanner.findInLine("ERROR: (.*)") != null) {
          final MatchResult result = scanner.match();
          if (errorMessage.length() > 0) {
            errorMessage.append('\n');
          }
          errorMessage.append(result.group(1));
        }
        scanner.nextLine();
      }
      return errorMessage.toString();
    }
  }

  private void doInterruptUnixSignal(int pid) throws ExecutionException {
    @NlsSafe String SIG = "SIG";
    String signalDisplayName = SIG + myInterruptSignalName;
    String signalCommand = "Sending " + signalDisplayName + " to " + pid;
    CidrDebuggerLog.LOG.debug(">" + signalCommand);
    // Sent through the host machine so it also works on a remote host. -1 means the signal could
    // not be sent.
    final int err = getHostMachine().sendSignal(pid, myInterruptSignalName, myProcessHandler.getProcess());
    if (err == -1) {
      throw new ExecutionException(GDBBundle.message("error.cannot.send.signal.to.pid", signalDisplayName, pid));
    }
  }

  private boolean doInterruptAndWait() throws ExecutionException {
    return doInterruptAndWait(false);
  }

  /**
   * The stop semaphore is taken before interrupting so that the stop record cannot release it
   * before the wait starts. A teardown allows 1.5 seconds for the stop. The result is whether the
   * stop was caused by the interrupt signal.
   */
  private boolean doInterruptAndWait(boolean tearDownRequest) throws ExecutionException {
    myStopSemaphore.down();
    try {
      if (!doInterrupt(tearDownRequest)) {
        return false;
      }
      if (tearDownRequest) {
        if (!waitForSemaphore(myStopSemaphore, 1500)) {
          throw new ExecutionException(GDBBundle.message("error.cannot.interrupt.gdb.to.request.exit"));
        }
      }
      waitForSemaphore(myStopSemaphore);
      return myIsInterruptedStop;
    } finally {
      myStopSemaphore.up();
    }
  }

  @TestOnly
  public String @NotNull [] listVarObjects() throws ExecutionException, DebuggerCommandException {
    return executeCommand(new SuspendedCommand<String[]>() {
      @Override
      public String[] call() throws ExecutionException, DebuggerCommandException {
        // "-var-update 0 *" lists every variable object GDB still holds, by name.
        final Response response = sendRequestAndWaitForDone("-var-update 0 *");
        final GDBTuple changelist = Objects.requireNonNull(response.getResultList().getTuple("changelist"));
        return changelist.stream().map(t -> ((GDBTuple)t).getString("name")).toArray(String[]::new);
      }
    });
  }

  @Override
  public boolean resume() throws ExecutionException {
    return executeCommandNoUserException(this::doResume);
  }

  private boolean doResume() throws ExecutionException, DebuggerCommandException {
    return doResume(false);
  }

  private boolean doResume(boolean suppressRunningEvent) throws ExecutionException, DebuggerCommandException {
    // A target that is not ready yet cannot be resumed; this returns false without sending
    // anything.
    if (getState() == TargetState.NOT_READY) {
      return false;
    }
    return doResumeInternal(suppressRunningEvent);
  }

  private boolean doResumeInternal(boolean suppressRunningEvent) throws ExecutionException, GDBCommandException {
    try {
      final GDBExclusiveThread exclusiveThread = myExclusiveThread.get();
      final Long exclusiveThreadId = exclusiveThread.getThreadId();
      // With an exclusive thread only that thread is continued; otherwise the stopped thread and
      // frame are passed.
      buildRequest("-exec-continue %s", exclusiveThreadId != null ? onThread(exclusiveThreadId.longValue()) : onStoppedThreadAndFrame())
                .suppressRunningEvent(suppressRunningEvent)
                .send()
                .waitFor(GDBResponse.ResultRecord.Type.running);
      return true;
    } catch (GDBCommandException e) {
      // when all inferiors have exited
      if (messageContains(e, "The program is not being run.")) {
        return false;
      }
      // GDB refuses to continue without a live selected thread. The last stop is then reported
      // again and the user warned, so the session stays suspended instead of failing.
      StopPlace stopPlace = myStopPlace;
      if (stopPlace != null && messageContains(e, "Cannot execute this command without a live selected thread")) {
        myHandler.handleInterrupted(stopPlace);
        myHandler.handleNotification(GDBBundle.message("notification.failed.to.resume.no.live.thread"), NotificationType.WARNING);
        return false;
      }
      throw e;
    }
  }

  @Override
  public void stepInto(boolean forceStepIntoFramesWithNoDebugInfo, boolean stepByInstruction)
      throws ExecutionException{
    // The step methods without a thread act on the thread of the last stop.
    stepInto(getLastStopThread(), forceStepIntoFramesWithNoDebugInfo, stepByInstruction);
  }

  @Override
  public void stepOver(boolean stepByInstruction)
      throws ExecutionException{
    stepOver(getLastStopThread(), stepByInstruction);
  }

  @Override
  public void stepOut(boolean stopInFramesWithNoDebugInfo)
      throws ExecutionException{
    stepOut(getLastStopThread(), stopInFramesWithNoDebugInfo);
  }

  @NotNull
  private LLThread getLastStopThread() throws ExecutionException {
    StopPlace stopPlace = myStopPlace;
    if (stopPlace == null) {
      throw new ExecutionException(GDBBundle.message("error.cannot.retrieve.stopped.thread"));
    }
    final LLThread thread = stopPlace.thread;
    return thread;
  }

  @Override
  public void stepInto(@NotNull LLThread thread, boolean forceStepIntoFramesWithNoDebugInfo, final boolean stepByInstruction)
      throws ExecutionException {
     executeCommandNoUserException((VoidCommand)() -> {
             // Step mode applies only to line steps. It decides whether GDB steps into functions
             // without debug info.
             if (!stepByInstruction) {
               doSetStepMode(forceStepIntoFramesWithNoDebugInfo);
             }
             buildRequest("-exec-step%s %s", withInstructionMode(stepByInstruction), onThread(thread.getId()))
            .onSteppingFinished(stopPlace -> {
              // The stop is reported for instruction steps, forced steps or frames with debug
              // info. A macOS indirect symbol stub is stepped again without reporting; other
              // frames are finished until one with debug info is reached.
              if (stepByInstruction || forceStepIntoFramesWithNoDebugInfo || stopPlace.frame.hasDebugInfo()) {
                return true;
              } else if (isMac() && isIndirectSymbolFrame(stopPlace.frame)) {
                executeAsyncCommand(() -> sendSilentRequest("-exec-step %s", onThread(thread.getId())));
                return false;
              } else {
                return asyncStepOutUntilFrameWithDebugInfo(stopPlace);
              }
            })
            .send()
            .waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
      });
  }

  @Override
  public void stepOver(@NotNull LLThread thread, boolean stepByInstruction)
      throws ExecutionException {
    executeCommandNoUserException((VoidCommand)() -> {
      try (final CidrEventSpan ignored = new CidrEventSpan("debug", "stepOver", null)) {
        if (!stepByInstruction) {
          doSetStepMode(false);
        }
        // Line steps that end in frames without debug info keep finishing outward; instruction
        // steps report every stop.
        buildRequest("-exec-next%s %s", withInstructionMode(stepByInstruction), onThread(thread.getId()))
          .onSteppingFinished(stepByInstruction ? null : this::asyncStepOutUntilFrameWithDebugInfo)
          .send()
          .waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
      }
    });
  }

  @Override
  public void stepOut(@NotNull LLThread thread, boolean stopInFramesWithNoDebugInfo)
      throws ExecutionException{
    executeCommandNoUserException((VoidCommand)() -> {
        doSetStepMode(false);
        try {
          buildRequest("-exec-finish %s", onThread(thread.getId()))
            .onSteppingFinished(stopInFramesWithNoDebugInfo ? null : this::asyncStepOutUntilFrameWithDebugInfo)
            .send()
            .waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
        } catch (GDBCommandException e) {
          // This happens when current frame is outermost
          if (messageContains(e, "\"finish\" not meaningful in the outermost frame.")) {
            // In the outermost frame "finish" is not possible, so the step-out becomes a resume.
            // If resuming also fails, the original error is thrown.
            if (doResume()) {
              return;
            }
          }
          throw e;
        }
      });
  }

  /**
   * Returns whether the stop should be reported. Otherwise it queues another -exec-finish with
   * itself as plan, which repeats until a frame with debug info is reached.
   */
  private boolean asyncStepOutUntilFrameWithDebugInfo(@NotNull StopPlace stopPlace) {
    boolean shouldStop = stopPlace.frame.hasDebugInfo();
    if (!shouldStop) {
      final LLThread thread = stopPlace.thread;
      // keep stepping out until a frame with debug info is reached
      executeAsyncCommand(() -> buildRequest("-exec-finish %s", onThread(thread.getId()))
        .onSteppingFinished(this::asyncStepOutUntilFrameWithDebugInfo)
        .send());
    }
    return shouldStop;
  }

  @Override
  public void runTo(@NotNull String path, int line)
      throws ExecutionException{
    runTo(atSourceLine(toEnvPath(path), line));
  }

  @Override
  public void runTo(@NotNull Address address) throws ExecutionException {
    runTo(atAddress(address));
  }

  protected void runTo(@NotNull final String location) throws ExecutionException {
    executeCommandNoUserException(() -> {
      // The "advance" console command runs in the thread and frame of the last stop, and either
      // result type is accepted.
      String command = format("advance %s", location);
      command = createConsoleCommand(command, myStopPlace);
      return sendRequestAndWaitForRunning("%s", command);
    });
  }

  @Override
  @NotNull
  public StopPlace jumpToLine(@NotNull final LLThread thread, @NotNull final String path, final int line, boolean canLeaveFunction)
      throws ExecutionException, DebuggerCommandException {
    // Resolves the line through "info line" and jumps only when exactly one address comes back. No
    // address, or several (for example in inlined or template code), is an error listing the
    // candidates.
    final StopPlace place = executeCommand(() -> {
      final String sourceLine = atSourceLine(toEnvPath(path), line);
      final Response lineInfoResponse = sendSilentRequestAndWaitForDone("info line %s", sourceLine);
      final String[] outputLines = StringUtil.splitByLines(lineInfoResponse.getOutput(), true);
      final ArrayList<String> result = new ArrayList<>(outputLines.length);
      for (String lineInfo : outputLines) {
        Matcher lineMatcher = LINE_INFO_RESULT.matcher(lineInfo);
        if (lineMatcher.matches()) {
          result.add("0x" + lineMatcher.group(2));
        }
        else {
          lineMatcher = LINE_INFO_NO_CODE_RESULT.matcher(lineInfo);
          if (lineMatcher.matches()) {
            result.add("0x" + lineMatcher.group(2));
          }
        }
      }
      if (result.size() == 0) {
        throw new DebuggerCommandException(String.format("Can't resolve address for line %s", sourceLine));
      }
      if (result.size() > 1) {
        final StringBuilder errMsg = new StringBuilder("Too many candidates found :\n");
        for (String addr : result) {
          errMsg.append("\t").append(addr).append("\n");
        }
        throw new DebuggerCommandException(errMsg.toString());
      }
      final String address = result.get(0);
      return doJumpToAddress(thread, address);
    });
    return place;
  }

  @Override
  @NotNull
  public StopPlace jumpToAddress(@NotNull final LLThread thread, @NotNull final Address address, boolean canLeaveFunction)
      throws ExecutionException, DebuggerCommandException {
    final StopPlace place = executeCommand(() -> doJumpToAddress(thread, address.toString()));
    return place;
  }

  /**
   * Moves the program counter, then reads only the top frame to build the new stop place.
   */
  @NotNull
  private StopPlace doJumpToAddress(@NotNull LLThread thread, @NotNull final String value) throws ExecutionException, DebuggerCommandException {
    // move the program counter to the target address
    sendRequestAndWaitForDone("-gdb-set $pc=%s", value);
    
    final ResultList<LLFrame> frames = doGetFrames(thread.getId(), 0, 1, false);
    return new StopPlace(thread, frames.list.get(0));
  }

  @Override
  public void addPathMapping(int index, @NotNull String from, @NotNull String to)
      throws ExecutionException{
    final PathMapping pathMapping = new PathMapping(from, to);
    final List<PathMapping> list = Collections.singletonList(pathMapping);
    executeCommandNoUserException((VoidCommand)() -> doAddPathMapping(list));
  }

  @Override
  public void addForcedFileMapping(int index, @NotNull String from, @Nullable DebuggerSourceFileHash hash, @NotNull String to)
    throws ExecutionException
  {
    // Handled as a plain path mapping.
    addPathMapping(index, from, to);
  }

  /**
   * Returns false when there is nothing to kill: not started, already finished, or GDB answers
   * that the program is not being run.
   */
  private boolean abort() throws ExecutionException {
    return executeCommandNoUserException(() -> {
      TargetState state = getState();
      if (state == TargetState.NOT_READY || state == TargetState.FINISHED) {
        return false;
      }

      doInterruptAndWait();

      try {
        sendSilentRequest("kill").waitFor(GDBResponse.ResultRecord.Type.done);
      }
      catch (GDBCommandException e) {
        if ("The program is not being run.".equals(e.getMessage())) {
          return false;
        }

        throw e;
      }

      return true;
    });
  }

  @Override
  protected boolean doExit() throws ExecutionException {
    return executeCommandNoUserException((DestroyCommand)() -> {
      // In prompt mode no exit is sent and false is returned. Otherwise the target is interrupted
      // for teardown, ignoring an already finished session, and -gdb-exit is sent without waiting,
      // as GDB ends.
      boolean sendGdbExit = !isInPromptMode();

      if (sendGdbExit) {
        try {
          doInterruptAndWait(true);
        }
        catch (ExecutionFinishedException ignore) {
        }

        // the exit request tears down the communication once sent
        GDBDriver.this.buildRequest("-gdb-exit")
          .tearDownRequest(true)
          .send();
      }
      return sendGdbExit;
    });
  }

  /**
   * Destroy commands have a fixed 1.5-second timeout and are exempt from the prompt-mode check in
   * doExecuteCommand.
   */
  protected interface DestroyCommand extends Command<Boolean> {
    @Override
    default long getTimeout() {
      return 1500L;
    }
  }

  @Override
  public @NotNull LLWatchpoint addWatchpoint(long threadId,
                                             int frameIndex,
                                             @NotNull LLValue value,
                                             @NotNull final String expr,
                                             @Nullable LLWatchpoint.Lifetime lifetime,
                                             final @NotNull LLWatchpoint.AccessType accessType)
    throws ExecutionException, DebuggerCommandException {
    // Refused while the target runs. The access type picks both the -break-watch option and the
    // result tuple to read.
    LLWatchpoint watchpoint = executeCommand(() -> {
      if (getState() == TargetState.RUNNING) {
        throw new ExecutionException(GDBBundle.message("error.cannot.set.watchpoint.while.program.running"));
      }
      String watchpointExpression = doGetWatchpointExpression(threadId, frameIndex, lifetime, expr);

      Response response = sendRequestAndWaitForDone("-break-watch %s %s", accessType.getParamString(), stringify(watchpointExpression));
      return readWatchpoint(response.getResultList(), accessType);
    });
    if (watchpoint == null) $$$reportNull$$$0(84);
    return watchpoint;
  }

  private @NotNull String doGetWatchpointExpression(long threadId, int frameIndex, LLWatchpoint.Lifetime lifetime, String expression) throws ExecutionException, DebuggerCommandException {
    // A persistent watchpoint watches the address of the expression, so it does not depend on the
    // expression's scope. For x whose address loads as 0x7ffe10, the watch expression becomes
    // "*0x7ffe10".
    if (lifetime == LLWatchpoint.Lifetime.PERSISTENT) {
      final LLValue evaluated = doEvaluate(threadId, frameIndex, "&("+expression+")", null);
      final String value = doLoadVariable(evaluated).data.getValue();
      if (value.isEmpty()) {
        throw new DebuggerCommandException("Cannot set a watchpoint for this expression");
      }
      expression = "*" + value;
    }
    if (expression == null) $$$reportNull$$$0(85);
    //noinspection ConstantConditions
    return expression;
  }

  private static LLWatchpoint readWatchpoint(GDBTuple resultList,
                                             LLWatchpoint.AccessType accessType) throws ExecutionException {
    GDBTuple tuple = resultList.getRequiredTuple(accessType.getTupleKey());

    return new LLWatchpoint(
      tuple.getRequiredInt("number"),
      tuple.getRequiredString("exp")
    );
  }

  @Override
  public @NotNull AddBreakpointResult addBreakpoint(@NotNull final String path,
                                                    final int line,
                                                    @Nullable final String condition,
                                                    boolean ignoreSourceHash)
    throws ExecutionException, DebuggerCommandException {
    AddBreakpointResult result = executeCommand(() -> {
      // A running target is interrupted for the insertion and then resumed with the running event
      // suppressed, so the user sees no stop.
      final boolean interrupted = doInterruptAndWait();
      try {
        return doInsertBreakpoint(atSourceLine(toEnvPath(path), line), condition);
      }
      finally {
        if (interrupted) {
          doResume(true);
        }
      }
    });
    if (result == null) $$$reportNull$$$0(87);
    return result;
  }

  @Override
  public @NotNull AddBreakpointResult addAddressBreakpoint(final @NotNull Address address, @Nullable final String condition)
    throws ExecutionException, DebuggerCommandException {
    AddBreakpointResult result = executeCommand(() -> {
      final boolean interrupted = doInterruptAndWait();
      try {
        return doInsertAddressBreakpoint(address, condition);
      }
      finally {
        if (interrupted) {
          doResume(true);
        }
      }
    });
    if (result == null) $$$reportNull$$$0(89);
    return result;
  }

  public String interruptAndExecuteConsole(@NotNull final String command) throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> {
      final boolean interrupted = doInterruptAndWait();
      try {
        final String miCommand = createConsoleCommand(command);
        return sendSilentRequestAndWaitForDone("%s", miCommand).getOutput();
      }
      finally {
        if (interrupted) {
          doResume(true);
        }
      }
    });
  }

  private @NotNull AddBreakpointResult doInsertBreakpoint(final @NotNull String location,
                                                         final @Nullable String condition) throws ExecutionException, DebuggerCommandException {
    GDBTuple resultList = doGdbBreakInsert(location, condition, false);
    return readBreakpoint(resultList);
  }

  private @NotNull AddBreakpointResult doInsertAddressBreakpoint(final @NotNull Address address, final @Nullable String condition)
    throws ExecutionException, DebuggerCommandException {
    // Address breakpoints are inserted without -f, so an address GDB cannot place fails at once
    // instead of staying pending.
    GDBTuple resultList = sendRequestAndWaitForDone("-break-insert %s *%s", withCondition(condition),
                                                    address.toString())
      .getResultList();
    return readBreakpoint(resultList);
  }

  private @NotNull GDBTuple doGdbBreakInsert(@NotNull String location, @Nullable String condition, boolean temporary)
    throws ExecutionException, GDBCommandException {
    // -f keeps an unresolved location as a pending breakpoint, -t makes it temporary, and -c adds
    // the condition.
    final Response response = sendRequestAndWaitForDone("-break-insert -f %s %s %s",
                                                        temporary ? "-t" : "", withCondition(condition), location);
    final GDBTuple resultList = response.getResultList();
    if (resultList == null) $$$reportNull$$$0(94);
    return resultList;
  }

  @Override
  public @NotNull LLSymbolicBreakpoint addSymbolicBreakpoint(@NotNull SymbolicBreakpoint symBreakpoint)
    throws ExecutionException, DebuggerCommandException {
    LLSymbolicBreakpoint breakpoint =
      executeCommand(() -> doInsertSymbolicBreakpoint(symBreakpoint.getPattern(), symBreakpoint.getCondition(), false));
    if (breakpoint == null) $$$reportNull$$$0(96);
    return breakpoint;
  }

  private @NotNull LLSymbolicBreakpoint doInsertSymbolicBreakpoint(@NotNull String function, @Nullable String condition, boolean temporary)
    throws ExecutionException, DebuggerCommandException {
    // Symbolic breakpoints are inserted by function name with --function.
    final GDBTuple bkpt = doGdbBreakInsert(atFunction(function), condition, temporary).getRequiredTuple("bkpt");
    int number = bkpt.getRequiredInt("number");
    return new LLSymbolicBreakpoint(number);
  }

  @Override
  public void removeCodepoints(@NotNull Collection<Integer> ids) throws ExecutionException, DebuggerCommandException {
    executeCommand((VoidCommand)() -> {
      final boolean interrupted = doInterruptAndWait();
      try {
        // Each id gets its own -break-delete; the first failure stops the loop, and the finally
        // block still resumes a target that was interrupted.
        for (Integer each : ids) {
          sendRequestAndWaitForDone("-break-delete %d", each);
        }
      }
      finally {
        if (interrupted) {
          doResume(true);
        }
      }
    });
  }

  private static @Nullable LLBreakpointLocation readBreakpointLocation(final @NotNull GDBTuple info, @NotNull String id) {
    final String addr = info.getString("addr");
    // A pending breakpoint may lack fullname and line, so its "pending" location text is used.
    // Without a parseable address no location is returned.
    final boolean pending = "<PENDING>".equals(addr);

    FileLocation location = info.getLocation("fullname", "line");
    if (location == null && pending) {
      location = info.getLocation("pending");
    }

    Address address = info.getAddress("addr");
    if (address == null) {
      return null;
    }
    return new LLBreakpointLocation(id, address, location);
  }

  private static @NotNull AddBreakpointResult readBreakpoint(final @NotNull GDBTuple info) throws ExecutionException, DebuggerCommandException {
    // The bkpt tuple is followed by one tuple per location when GDB reports several. "<MULTIPLE>"
    // in addr selects reading those; otherwise the breakpoint itself is location number.1, so
    // breakpoint 3 gives "3.1".
    final Pair<GDBTuple, List<GDBTuple>> breakpointWithLocations =
      info.getWithSuccessors("bkpt", GDBTuple.class);
    final GDBTuple breakpointTuple = breakpointWithLocations.first;
    final List<GDBTuple> multipleLocationTuples = breakpointWithLocations.second;

    if (breakpointTuple == null) {
      throw new DebuggerCommandException("No code at this line");
    }

    // GDB breakpoint number is an integer, but its locations are numbered like 2.1
    final int number = breakpointTuple.getRequiredInt("number");

    final String addr = breakpointTuple.getString("addr");
    final boolean multipleLocations = "<MULTIPLE>".equals(addr) && !multipleLocationTuples.isEmpty();

    final List<LLBreakpointLocation> locations;
    if (multipleLocations) {
      locations = new SmartList<>();
      for (final GDBTuple locTuple : multipleLocationTuples) {
        final String locId = locTuple.getRequiredString("number");
        final LLBreakpointLocation location = readBreakpointLocation(locTuple, locId);
        if (location != null) {
          locations.add(location);
        }
      }
    }
    else {
      final String locId = number + ".1";
      final LLBreakpointLocation location = readBreakpointLocation(breakpointTuple, locId);
      if (location != null) locations = Collections.singletonList(location);
      else locations = Collections.emptyList();
    }

    final FileLocation originalLocation = breakpointTuple.getLocation("original-location");

    final String origFilePath = originalLocation != null ? originalLocation.getPath() : "<address>";
    final int origLine = originalLocation != null ? originalLocation.getLine() : 0;

    final String condition = breakpointTuple.getString("cond");

    return new AddBreakpointResult(new LLBreakpoint(number, origFilePath, origLine, condition), locations);
  }

  private @NotNull StopPlace doReadStopPlace(@NotNull final GDBTuple stopTuple) throws ExecutionException, DebuggerCommandException {
    final Integer optionalThreadId = stopTuple.getInteger("thread-id", null);
    if (optionalThreadId == null) {
      // A stop without a thread id gets a placeholder thread and an empty frame at the null
      // address.
      final LLThread thread = new LLMissingThread();
      final LLFrame frame = new LLFrame(0, null, null, null, 0, Address.NULL, null, false, false, null);
      return new StopPlace(thread, frame);
    }
    final int threadId = optionalThreadId;

    // doGetThread sends a request that becomes the current Communication. Restoring the saved one
    // keeps later output and events attributed to the request that was current when the stop
    // arrived.
    final Communication savedCommunication = myCommunication;
    final LLThread thread = doGetThread(threadId);
    myCommunication = savedCommunication;

    final GDBTuple frameTuple = stopTuple.getRequiredTupleOrThrow("frame", () -> new ExecutionException(
      GDBBundle.message("error.cannot.read.stop.place", stopTuple)));

    final LLFrame frame = doReadFrame(0, frameTuple);

    return new StopPlace(thread, frame, doReadReturnValue(stopTuple, threadId, frame.getIndex()));
  }

  private @Nullable LLValue doReadReturnValue(final @NotNull GDBTuple stopTuple,
                                              final long threadId,
                                              int frameIndex
  ) throws ExecutionException, DebuggerCommandException {
    // Only a stop in frame 0 can carry a function's return value, found under "gdb-result-var".
    if (frameIndex != 0) {
      return null;
    }
    final String returnVarName = stopTuple.getString("gdb-result-var");
    if (returnVarName == null || returnVarName.isBlank()) {
      return null;
    }

    // The return value variable, such as "$1", is loaded like a frame variable of frame 0.
    final String frameAddress = doGetFrameAddr(threadId, 0);
    return doLoadFrameVariable(returnVarName, threadId, 0, frameAddress);
  }

  private @NotNull CompletableFuture<StopPlace> doReadStopPlaceAsync(final @NotNull GDBTuple stopTuple) {
    // The delegate decides how the stop place is read; by default it runs doReadStopPlace as an
    // async command.
    var future = myThreadFrameInfoDriverDelegate.doReadStopPlaceAsync(myBridge, this, stopTuple);
    if (future == null) $$$reportNull$$$0(105);
    return future;
  }

  private @NotNull CompletableFuture<@Nullable Pair<LLThread, LLFrame>> doReadSelectedFrameChangedAsync(final @NotNull GDBTuple resultTuple) {
    // Reads the thread and frame of a "thread-selected" notification. Without a frame or level the
    // result is null and no event is sent; errors are logged and also give null.
    final CompletableFuture<Pair<LLThread, LLFrame>> future = executeAsyncCommand(() -> {
      final int threadId = resultTuple.getRequiredInt("id");

      final GDBTuple frameInfo = resultTuple.getTuple("frame");
      if (frameInfo == null) return null;

      final Integer frameIdx = frameInfo.getInteger("level", null);
      if (frameIdx == null) return null; // omit "=thread-selected" records without level

      return new Pair<>(doGetThread(threadId), doReadFrame(frameIdx, frameInfo));
    }).handle((result, throwable) -> {
      if (throwable != null) {
        CidrDebuggerLog.LOG.error(throwable);
      }

      return result;
    });
    if (future == null) $$$reportNull$$$0(107);
    return future;
  }

  @Override
  public @NotNull List<LLThread> getThreads() throws ExecutionException, DebuggerCommandException {
    List<LLThread> threads = myThreadFrameInfoDriverDelegate.getThreads(myBridge, this);
    if (threads == null) $$$reportNull$$$0(108);
    return threads;
  }

  private @NotNull List<LLThread> doGetThreads() throws ExecutionException, DebuggerCommandException {
    // Every thread is read from one -thread-info and sorted by id, so the order does not depend on
    // GDB's list order.
    final Response response = sendRequestAndWaitForDone("-thread-info");
    //noinspection unchecked
    final List<GDBTuple> threads = (List<GDBTuple>)(List<?>)response.getResultList().getRequiredTuple("threads");
    final List<LLThread> result = new ArrayList<>(threads.size());
    for (GDBTuple each : threads) {
      result.add(doReadThreadInfo(each, myExclusiveThread.get()));
    }
    result.sort(Comparator.comparingLong(LLThread::getId));
    if (result == null) $$$reportNull$$$0(109);
    return result;
  }

  private @NotNull LLThread doGetThread(int threadId) throws DebuggerCommandException, ExecutionException {
    // Exactly one thread must come back for the id, otherwise this fails.
    final Response response = sendRequestAndWaitForDone("-thread-info %d", threadId);
    //noinspection unchecked
    final List<GDBTuple> threads = (List<GDBTuple>)(List<?>)response.getResultList().getRequiredTuple("threads");
    if (threads.size() != 1) {
      throw new ExecutionException(GDBBundle.message("error.cannot.get.thread.info.by.id", threadId));
    }
    return doReadThreadInfo(threads.get(0), myExclusiveThread.get());
  }

  /**
   * The state is upper-cased ("stopped" becomes "STOPPED"), and the thread counts as frozen when
   * the current exclusive-thread state says so.
   */
  private static @NotNull LLThread doReadThreadInfo(final @NotNull GDBTuple threadTuple, final @NotNull GDBExclusiveThread exclusiveThread) throws ExecutionException {
    final int id = threadTuple.getRequiredInt("id");
    final String name = threadTuple.getString("name");
    @NonNls final String state = threadTuple.getRequiredString("state");

    String tid = threadTuple.getString("target-id");
    if (tid != null) {
      tid = extractThreadId(tid);
    }
    boolean frozen = exclusiveThread.isFrozen(id);

    return new LLThread(id, StringUtil.toUpperCase(state), null, name, tid, frozen);
  }

  private static @NotNull String extractThreadId(@NotNull String tid) {
    // Removes the "Thread " prefix of GDB's target id: "Thread 0x7ff0 (LWP 42)" gives "0x7ff0 (LWP
    // 42)".
    tid = StringUtil.trimStart(tid, "Thread ");
    if (tid == null) $$$reportNull$$$0(113);
    //noinspection ConstantConditions
    return tid;
  }

  @Override
  public @NotNull ResultList<LLFrame> getFrames(final @NotNull LLThread thread,
                                                final int from, final int count,
                                                final boolean untilFirstLineWithCode)
    throws ExecutionException, DebuggerCommandException {
    ResultList<LLFrame> frames = myThreadFrameInfoDriverDelegate.getFrames(myBridge, thread, from, count, untilFirstLineWithCode);
    if (frames == null) $$$reportNull$$$0(115);
    return frames;
  }

  private @NotNull ResultList<LLFrame> doGetFrames(final long threadId,
                                                   final int from,
                                                   final int count,
                                                   final boolean untilFirstLineWithCode)
    throws ExecutionException, DebuggerCommandException {
    // MI frame bounds are inclusive, so from..from+count asks for count+1 frames. The extra one
    // only shows whether more exist: from 0 and count 20 requests 21, keeps 20 and sets hasMore.
    final Response response = sendRequest("-stack-list-frames --thread %d %d %d", threadId, from, from + count).waitFor();
    final GDBTuple stack = response.getResultList().getTuple("stack");
    final List<GDBTuple> frames = stack == null ? null : stack.getAll("frame", GDBTuple.class);
    String msg = response.getGDBErrorMessage();

    if (frames == null) {
      // GDB's "Not enough frames in stack" error is reported as an empty list.
      if (msg != null && msg.contains(" Not enough frames in stack")) {
        // GDB raw error, report an empty list instead
        ResultList<LLFrame> list = ResultList.empty();
        if (list == null) $$$reportNull$$$0(116);
        return list;
      }
      throw new DebuggerCommandException(msg != null ? msg : "Cannot collect frames");
    }

    // A message that comes alongside the frames is shown as a warning without failing.
    if (msg != null) {
      warnUser(msg);
    }

    final List<LLFrame> result = new ArrayList<>(frames.size());

    // untilFirstLineWithCode stops after the first frame with a known line, which also makes
    // hasMore true.
    for (int i = 0, Max = Math.min(frames.size(), count); i < Max; i++) {
      final GDBTuple each = frames.get(i);
      final LLFrame frame = doReadFrame(each.getRequiredInt("level"), each);

      result.add(frame);

      if (untilFirstLineWithCode && frame.getLine() != -1)
        break;
    }

    boolean hasMore = result.size() < frames.size();
    ResultList<LLFrame> list = ResultList.create(result, hasMore);
    if (list == null) $$$reportNull$$$0(117);
    return list;
  }

  private @NotNull LLFrame doReadFrame(int level, final @NotNull GDBTuple frameTuple) {
    String func = frameTuple.getString("func");
    final String addrStr = frameTuple.getString("addr");
    final String fullname = frameTuple.getString("fullname");
    // fullname is preferred over file, and both are converted to local paths. The line is only
    // read when a file is known.
    String file = myStarter.convertToLocalPath(fullname != null ? fullname : frameTuple.getString("file"));
    String module = frameTuple.getString("from");
    int line = -1;
    if (file != null) {
      // convert the reported line to a zero-based one
      line = frameTuple.getInt("line", 0) - 1;
    }

    Address addr = Address.NULL;
    if (addrStr != null) {
      try {
        addr = parseAddress(addrStr);
      }
      catch (ExecutionException e) {
        CidrDebuggerLog.LOG.warn(e);
      }
    }

    // Without "from", the module is looked up by address in the loaded libraries and falls back to
    // the main module; only its file name is kept.
    if (module == null && !addr.isNull()) {
      final LLModule mod = myModuleMap.findModuleByAddress(addr);
      if (mod != null) {
        module = mod.getPath();
      } else {
        final LLModule targetModule = myTargetModule;
        if (targetModule != null) {
          module = targetModule.getPath();
        }
      }
    }
    if (module != null) {
      module = PathUtil.getFileName(module);
    }

    if (func != null) {
      // Keeps the text after a '!' module prefix, so "lib!func" becomes "func". "??" means an
      // unknown function and becomes null.
      func = func.substring(func.indexOf('!') + 1);
    }

    return new LLFrame(level, "??".equals(func) ? null : func, file, null, line, addr, null, false, false, module);
  }

  private boolean isIndirectSymbolFrame(@NotNull LLFrame frame) {
    final LongSet indirectSymbols = myIndirectSymbols;
    // A frame is an indirect symbol stub when it has neither debug nor symbol information and its
    // program counter is in the loaded set.
    if (indirectSymbols == null) return false;
    return !frame.hasDebugInfo() && !frame.hasSymbolInfo() &&
           indirectSymbols.contains(frame.getProgramCounter().unsignedLongValue());
  }

  @Override
  @NotNull
  public List<LLValue> getVariables(@NotNull LLThread thread, @NotNull LLFrame frame) throws ExecutionException, DebuggerCommandException {
    return myThreadFrameInfoDriverDelegate.getVariables(myBridge, thread, frame);
  }

  @Override
  @NotNull
  public List<LLValue> getVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    // Reads the variables of the given thread and frame on the executor; this is refused while the
    // target runs.
    return executeCommand((SuspendedCommand<List<LLValue>>)() -> doGetFrameVariables(threadId, frameIndex));
  }

  /**
   * The frame pointer of the thread and frame becomes part of each frame variable's key.
   */
  @NotNull
  private String doGetFrameAddr(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    final Response frameAddressResponse = sendRequestAndWaitForDone("-data-evaluate-expression %s $fp", onThreadAndFrame(threadId, frameIndex));
    return frameAddressResponse.getResultList().getRequiredStringOrThrow(
      "value", () -> new ExecutionException(GDBBundle.message("error.cannot.evaluate.frame.address.for.thread.frame", threadId, frameIndex)));
  }

  /**
   * get LLValue list of frame variable symbols
   */
  @NotNull
  private List<LLValue> doGetFrameVariables(long threadId, int frameIndex)
    throws ExecutionException, DebuggerCommandException {
    // Names come first; each variable becomes a lazy value, so no variable object is created until
    // its data is needed.
    final List<LLValue> result = new SmartList<>();
    final String frameAddr = doGetFrameAddr(threadId, frameIndex);
    for (String varName : doListFrameVariables(threadId, frameIndex)) {
      result.add(doLoadFrameVariable(varName, threadId, frameIndex, frameAddr));
    }
    return result;
  }

  @NotNull
  private LLValue doLoadFrameVariable(String varName, long threadId, int frameIndex, String frameAddr) throws ExecutionException {
    // "whatis" gives the type without creating a variable object. Only variables whose type could
    // be read get a loader; others carry empty data and the error text or "<unknown>" as type.
    Pair<Boolean, String> result = doGetExpressionType(varName, threadId, frameIndex);
    LLValue llValue = new LLValue(varName.isEmpty() ? "<unknown>" : varName, result.second, null, null, varName);
    if (result.first) {
      // Key of the form "<frame pointer>-<name>", such as "0x7ffe20-count".
      final String fvKey = makeFVKey(frameAddr, varName);
      LLValueLoader loader = new FrameValueLoader(fvKey, threadId, frameIndex);
      llValue.putUserData(LLVALUE_DATA_LOADER, loader);
    }
    else {
      doUpdateLoadedData(llValue, EMPTY_LOADED_VALUE);
    }
    return llValue;
  }

  @Override
  @NotNull
  public LLValueData getData(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    return myThreadFrameInfoDriverDelegate.getData(myBridge, value);
  }


  @Override
  @Nullable
  public String getDescription(@NotNull LLValue value, int maxLength) throws ExecutionException, DebuggerCommandException {
    // A maxLength other than 256 lifts GDB's element limit for one evaluation. The variable is
    // refreshed without values and then read, and the limit is restored in a finally block. Only
    // the description part of the value is returned.
    return executeCommand((SuspendedCommand<String>)() -> {
      String id = doLoadVariable(value).id;

      boolean limitDescLength = maxLength != 256;
      if (limitDescLength) {
        doSetMaxDescription(false);
      }

      final Response evalResponse;
      try {
        if (limitDescLength) {
          sendRequestAndWaitForDone("-var-update --no-values %s", stringify(id));
        }
        evalResponse = sendRequestAndWaitForDone("-var-evaluate-expression %s", stringify(id));
      }
      finally {
        if (limitDescLength) {
          doSetMaxDescription(true);
        }
      }

      return getDescriptionFromValue(evalResponse.getResultList().getRequiredString("value")).second;
    });
  }

  // used by test
  @TestOnly
  @NotNull
  public String getVariableID(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    return executeCommand((SuspendedCommand<String>)() -> doLoadVariable(value).id);
  }

  @Override
  @NotNull
  public DebuggerDriver.ResultList<LLValue> getVariableChildren(@NotNull LLValue value, final int from, int count)
    throws ExecutionException, DebuggerCommandException {
    return myThreadFrameInfoDriverDelegate.getVariableChildren(myBridge, value, from, count);
  }

  @NotNull
  protected ResultList<LLValue> doGetVariableChildren(@NotNull LLValue var, final int offset, int count)
    throws ExecutionException, DebuggerCommandException {
    // A map element returns its key and value as children 0 and 1: offset 1 with count 5 gives
    // just the value, with hasMore false.
    LLValueLoadedData data = doLoadVariable(var);
    MapElement mapElement = var.getUserData(LLVALUE_MAP_ELEMENT);
    if (mapElement != null) {
      final int endOffset = offset + count;
      final List<LLValue> all = Arrays.asList(mapElement.getKey(), mapElement.getValue());
      List<LLValue> list = all.subList(Math.min(offset, 2), Math.min(endOffset, 2));
      boolean hasMore = endOffset < 2;
      return ResultList.create(list, hasMore);
    }

    if (data.isMap) {
      return doGetMapChildren(var, offset, count);
    }

    if (data.isRegister) {
      return doGetRegisterChildren(var, offset, count);
    }

    final List<LLValue> result = new ArrayList<>();
    // Class-like values with at most ten direct children are walked child by child so grouping
    // children can be flattened; other values are listed as a plain range.
    boolean readAsStruct = doVisitCppClassChildren(var, new StructChildrenVisitor() {

      int currentOffset = offset, restCount = count;

      @Override
      public boolean visitRealChild(@NotNull GDBTuple child) {
        // skip children before the requested offset
        if (currentOffset >= 1) {
          --currentOffset;
          return true;
        }
        // The real child is read with the parent's reference expression as prefix, and the visit
        // stops once the requested count is reached.
        result.add(doReadVariable(child, var.getReferenceExpression(), null));
        --restCount;
        currentOffset = Math.max(0, currentOffset - 1);
        return restCount != 0;
      }

      @Override
      public boolean visitFakeChild(@NotNull LLValue fakeChild, int childrenCount) throws ExecutionException, DebuggerCommandException {
        // a fake child groups several real children; skip it whole if all of them lie before the offset
        if (currentOffset >= childrenCount) {
          // For example, a group of 5 with currentOffset 2 and restCount 10 reads its children 2
          // to 5 and leaves restCount at 7.
          currentOffset -= childrenCount;
          return true;
        }
        final int innerEndPos = Math.min(currentOffset + restCount, childrenCount);
        result.addAll(doGetPlainVariableChildren(fakeChild, currentOffset, innerEndPos).list);
        restCount -= (innerEndPos - currentOffset);
        currentOffset = 0;
        return restCount != 0;
      }
    });
    if (readAsStruct) {
      // The total comes from doGetChildrenCount, which counts grouped children one by one, so
      // hasMore refers to the flattened list.
      final int childrenCount = doGetChildrenCount(var);
      boolean hasMore = offset + result.size() < childrenCount;
      return ResultList.create(result, hasMore);
    }
    return doGetPlainVariableChildren(var, offset, offset + count);
  }

  @NotNull
  private ResultList<LLValue> doGetPlainVariableChildren(@NotNull LLValue var, int offset, int endPos)
    throws ExecutionException, DebuggerCommandException {
    // Rejects a reversed range. A child GDB failed to evaluate ends the list and clears hasMore.
    if (offset > endPos) throw new ExecutionException(GDBBundle.message("error.incorrect.children.range.from.to", offset, endPos));
    final Pair<GDBTuple,Boolean> childList = doListChildren(var, offset, endPos);
    final List<LLValue> result = new ArrayList<>();
    boolean hasMore = childList.second;
    for (Object obj : childList.first) {
      final GDBTuple child = getChildTuple(childList.first, obj);
      if (child == null) {
        hasMore = false;
        break;
      }
      result.add(doReadVariable(child, var.getReferenceExpression(), null));
    }
    return ResultList.create(result, hasMore);
  }

  @NotNull
  private Pair<GDBTuple, Boolean> doListChildren(@NotNull LLValue var, int offset, int endPos) throws ExecutionException, DebuggerCommandException {
    LLValueLoadedData loaded = doLoadVariable(var);
    // A value without children is answered with an empty tuple and no request.
    if (!loaded.mayHaveChildren()) {
      return Pair.create(new GDBTuple(), false);
    }
    String id = loaded.id;

    // The registry can make GDB list children without values; each child's value is then loaded
    // later through CreatedValueLoader.
    String listChildrenArg = Registry.is("cidr.debugger.gdb.listChildrenWithoutValues", false) ? "--no-values" : "--all-values";

    Response chResp = sendRequestAndWaitForDone("-var-list-children %s %s %d %d", listChildrenArg, stringify(id), offset, endPos);

    final GDBTuple resultList = chResp.getResultList();
    final GDBTuple children = resultList.getTupleOrEmpty("children");
    final boolean hasMore = resultList.getBoolean("has_more");
    // When GDB reports more children, the update range is widened to 0..endPos so later updates
    // cover every child listed so far.
    if (hasMore) {
      sendRequestAndWaitForDone("-var-set-update-range %s 0 %d", stringify(id), endPos);
    }
    return Pair.create(children, hasMore);
  }

  private boolean doVisitCppClassChildren(@NotNull LLValue var, @NotNull StructChildrenVisitor visitor) throws ExecutionException, DebuggerCommandException {
    // A null count (a dynamic value) returns false so the caller lists a plain range; zero
    // children count as visited. More than ten also falls back to a plain range.
    final Integer childrenCount = doLoadVariable(var).childrenCount;
    if (childrenCount == null) return false;
    if (childrenCount == 0) return true;

    if (childrenCount > 10) return false;

    GDBTuple children = var.getUserData(LLVALUE_CLASS_CHILDREN_CACHE);
    if (children == null) {
      // -1 for both bounds lists every child. The tuple is cached on the value, so repeated paging
      // sends only one request.
      children = doListChildren(var, -1, -1).first;
      var.putUserData(LLVALUE_CLASS_CHILDREN_CACHE, children);
    }
    for (final Object obj : children) {
      final GDBTuple child = getChildTuple(children, obj);
      if (child == null) break;
      final boolean resume;
      if (child.getString("type") != null) {
        resume = visitor.visitRealChild(child);
      }
      else {
        // a child without a type is a fake one grouping other children
        final String fakeChildName = child.getRequiredStringOrThrow("name", msg -> new ExecutionException(GDBBundle.message("error.unexpected.gdb.fake.variable", msg)));
        // A typeless child is a grouping node; it gets a fake value with its name as id, so its
        // own children can be listed through doGetPlainVariableChildren.
        final LLValue fakeChild = new LLValue("", "", null, null, fakeChildName);
        final int numchild = child.getInt("numchild", 0);
        doUpdateLoadedData(fakeChild, new LLValueLoadedData(fakeChildName, null, numchild, false, false, "", null));
        resume = visitor.visitFakeChild(fakeChild, numchild);
      }
      if (!resume) break;
    }
    return true;
  }

  @NotNull
  private ResultList<LLValue> doGetRegisterChildren(LLValue var, int offset, int count) throws ExecutionException, DebuggerCommandException {
    // Only compound registers have a children variable; others have no children.
    LLValue childrenVar = var.getUserData(REGISTER_CHILDREN_VAR);
    if (childrenVar != null) {
      return doGetVariableChildren(childrenVar, offset, count);
    }
    return ResultList.create(Collections.emptyList(), false);
  }

  // map children come as alternating key and value entries
  @NotNull
  private ResultList<LLValue> doGetMapChildren(LLValue var, int offset, int count) throws ExecutionException, DebuggerCommandException {
    // Keys and values alternate, so element offsets are doubled: offset 1 with count 2 lists raw
    // children 2 to 6.
    final Pair<GDBTuple, Boolean> childList = doListChildren(var, offset * 2, (offset + count) * 2);
    final List<LLValue> result = new ArrayList<>();
    boolean hasMore = childList.second;
    final int size = childList.first.size();
    // Pairs are taken two at a time; an odd trailing child is left out.
    for (int i = 0; i < size-1; i += 2) {
      final GDBTuple keyTuple = getChildTuple(childList.first, childList.first.get(i));
      final GDBTuple valueTuple = getChildTuple(childList.first, childList.first.get(i + 1));
      if (keyTuple == null || valueTuple == null) {
        hasMore = false;
        break;
      }
      LLValue key = doReadVariable(keyTuple, var.getReferenceExpression(), "first");
      LLValue value = doReadVariable(valueTuple, var.getReferenceExpression(), "second");
      // Each element is named by its position and typed as std::pair of the key and value types;
      // the value's reference expression stands for the element.
      LLValue element = new LLValue("[" + (offset + i / 2) + "]",
                                    "std::pair<" + key.getType() + ", " + value.getType() + ">", null, null,
                                    value.getReferenceExpression());
      element.putUserData(LLVALUE_DATA,
                          new LLValueLoadedData("<map element>", null, 2, false, false, "", null));
      element.putUserData(LLVALUE_MAP_ELEMENT, new MapElement(key, value));
      result.add(element);
    }

    return ResultList.create(result, hasMore);
  }

  @Nullable
  private static GDBTuple getChildTuple(GDBTuple varObjList, Object o) throws ExecutionException {
    // Each list entry must be a ("child", tuple) pair; anything else is an error.
    if (!(o instanceof Pair)) throw new ExecutionException(GDBBundle.message("error.invalid.object.in.list", varObjList));
    final Pair<String, GDBTuple> pair = (Pair<String, GDBTuple>)o;
    if (!"child".equals(pair.first)) throw new ExecutionException(GDBBundle.message("error.pair.first.required.to.be.child", pair));
    final GDBTuple result = pair.second;

    String name = result.getString("name");
    // children GDB failed to evaluate are reported with an '<error at' name
    return name != null && name.matches(".*\\.<error at.*") ? null : result;
  }

  @NotNull
  private GDBResponse.Record doCreateVar(@NotNull final String expr, long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    // The name joins a running number and the expression's word characters: with two names already
    // allocated, "a->b" becomes "var3_ab". It is recorded before creation so that it is deleted at
    // the next suspension even if creation fails.
    String id = format("var%d_%s", allocatedVariables.size() + 1, NON_ID_PATTERN.matcher(expr).replaceAll(""));
    allocatedVariables.add(id);

    // The create command runs in the given thread and frame; the expression is quoted when it
    // contains '#'.
    final String command = createMI2Command(
      format("-var-create %s * %s", id,
             stringify(escapeVariadicArgIfNeeded(expr))),
      threadId, frameIndex
    );
    GDBCommandException err = null;
    Response response = null;
    try {
      response = sendRequestAndWaitForDone("%s", command);
    }
    catch (GDBCommandException e) {
      err = e;
    }

    // If creation failed or signals arrived while it evaluated, the variable object is frozen so
    // later updates do not evaluate it again.
    if (response == null || response.getReceivedSignalCount() != 0) {
      // freeze the created variable object
      try {
        sendRequestAndWaitForDone("-var-set-frozen %s 1", stringify(id));
      }
      catch (GDBCommandException e) {
        // "Variable object not found" after a failed create is expected and dropped; other freeze
        // errors are attached to the create error.
        if (!"Variable object not found".equals(e.getResponse().getGDBErrorMessage()) && err != null) {
          err.addSuppressed(e);
        }
      }
      finally {
        if (err != null) throw err;
      }
    }

    return response.getRecord();
  }

  @NotNull
  private LLValue doReadVariable(@NotNull GDBTuple varTuple, @NotNull String parentRef, @Nullable String displayName) {
    String name = varTuple.getString("name");
    String type = varTuple.getString("type");
    boolean invalid = name == null || type == null;
    name = StringUtil.notNullize(name, "<unknown>");
    type = StringUtil.notNullize(type, "<unknown>");
    final String id = name;
    final String value = varTuple.getString("value");
    final String displayHint = varTuple.getString("displayhint");
    final String exp = varTuple.getString("exp");
    if (exp != null) {
      // anonymous members are named like '<number>_anonymous' and get an empty name
      final String childName = StringUtil.substringAfterLast(name, ".");
      boolean isAnonymous = childName != null && childName.endsWith("_anonymous") &&
                            StringUtil.parseInt(StringUtil.trimEnd(childName, "_anonymous"), -1) != -1;
      name = isAnonymous ? "" : exp;
    }
    LLValue result = new LLValue(displayName != null ? displayName : name, fixType(type), null, null,
                                 parentRef.isEmpty() ? name : parentRef + "." + name);
    // Without a name or type the value gets data with no children, so nothing is ever requested
    // for it.
    if (invalid) {
      doUpdateLoadedData(result, new LLValueLoadedData("", null, 0, false, false, StringUtil.notNullize(value), displayHint));
    }
    else {
      LLValueLoadedData data = doReadLoadedData(varTuple, id, null, StringUtil.notNullize(value));
      // Children listed without values keep a loader that fetches the value on first use; others
      // are complete at once.
      if (value == null) {
        result.putUserData(LLVALUE_DATA_LOADER, new CreatedValueLoader(data));
      }
      else {
        doUpdateLoadedData(result, data);
      }
    }
    return result;
  }

  @NotNull
  private static LLValueLoadedData doLoadVariableStatic(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
    // The loader is removed only after it succeeds; a failed load leaves it in place and is tried
    // again next time.
    LLValueLoader loader = value.getUserData(LLVALUE_DATA_LOADER);
    if (loader != null) {
      loader.loadValue(value);
      value.putUserData(LLVALUE_DATA_LOADER, null);
    }
    LLValueLoadedData data = value.getUserData(LLVALUE_DATA);
    if (data == null) {
      throw new ExecutionException(GDBBundle.message("error.variable.not.initialized", value));
    }
    return data;
  }

    @NotNull
    protected LLValueLoadedData doLoadVariable(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
        return doLoadVariableStatic(value);
    }

    @NotNull
    private static LLValueLoadedData doReadLoadedData(@NotNull GDBTuple varTuple, @NotNull String id, @Nullable String fvKey, @NotNull String value) {
        Integer childrenCount = null;
        boolean isDynamic = varTuple.getBoolean("dynamic");
        boolean hasDynamicChildren = false;
        if (isDynamic) {
            hasDynamicChildren = varTuple.getBoolean("has_more", true);
        }
        else {
            childrenCount = varTuple.getInt("numchild", 0);
        }
        String displayHint = varTuple.getString("displayhint");
        return new LLValueLoadedData(id, fvKey, childrenCount, isDynamic, hasDynamicChildren, value, displayHint);
    }

    private static void doUpdateLoadedData(@NotNull LLValue var, @NotNull LLValueLoadedData data) {
        var.putUserData(LLVALUE_DATA, data);
    }

    @Override
    @Nullable
    public Integer getChildrenCount(@NotNull final LLValue var) throws ExecutionException, DebuggerCommandException {
        return executeCommand((SuspendedCommand<Integer>)() -> doGetChildrenCount(var));
    }

    @Nullable
    private Integer doGetChildrenCount(LLValue var) throws ExecutionException, DebuggerCommandException {
        LLValueLoadedData data = doLoadVariable(var);
        final Integer nullableChildrenCount = data.childrenCount;
        if (nullableChildrenCount == null) return null;
        MapElement mapElement = var.getUserData(LLVALUE_MAP_ELEMENT);
        if (mapElement != null) {
            // A map element reports its own count, 2, without visiting children.
            return nullableChildrenCount;
        }
        Integer classChildrenCountCache = var.getUserData(LLVALUE_CLASS_CHILDREN_COUNT_CACHE);
        if (classChildrenCountCache != null) {
            return classChildrenCountCache;
        }
        final int[] childrenCount = {nullableChildrenCount};
        if (doVisitCppClassChildren(var, new StructChildrenVisitor() {
            @Override
            public boolean visitFakeChild(@NotNull LLValue fakeChild, int fakeChildrenCount) {
                childrenCount[0]--;
                childrenCount[0] += fakeChildrenCount;
                return true;
            }
        })) {
            var.putUserData(LLVALUE_CLASS_CHILDREN_COUNT_CACHE, childrenCount[0]);
        }
        return childrenCount[0];
    }

    // strips single quotes from a type name
    private static String fixType(@Nullable String type) {
        // Removes every single quote, so 'Foo' becomes Foo.
        return type == null ? null : type.replace("'", "");
    }

    @Override
    @NotNull
    public LLValue evaluate(final long threadId, final int frameIndex, @NotNull final String expression,
                            @Nullable final DebuggerLanguage language) throws ExecutionException, DebuggerCommandException {
        final String debuggerLanguage = convertLanguage(language);
        // As an EvaluationCommand this uses the evaluation timeout, and a timeout is reported with
        // the expression.
        final LLValue result = executeCommand(new EvaluationCommand<LLValue>(expression) {
            @Override
            public LLValue call() throws ExecutionException, DebuggerCommandException {
                return doEvaluate(threadId, frameIndex, expression, debuggerLanguage);
            }
        });
        return result;
    }

    @Override
    @NotNull
    public LLValue evaluate(@NotNull LLThread thread,
                            @NotNull LLFrame frame,
                            @NotNull String expression,
                            @Nullable DebuggerLanguage language) throws ExecutionException, DebuggerCommandException {

        LLValue result = myThreadFrameInfoDriverDelegate.evaluate(myBridge, thread, frame, expression, language);
        return result;
    }

    @Override
    @NotNull
    public List<LLInstruction> disassembleFunction(@NotNull final Address address, @NotNull final AddressRange fallbackRange)
            throws ExecutionException, DebuggerCommandException {
        final List<LLInstruction> instructions = executeCommand(() -> doDisassembleFunction(address, fallbackRange));
        return instructions;
    }

    @Override
    @NotNull
    public List<LLInstruction> disassemble(@NotNull final AddressRange range) throws ExecutionException, DebuggerCommandException {
        final List<LLInstruction> instructions = executeCommand(() -> doDisassembleRange(range));
        return instructions;
    }

    @NotNull
    protected ArrayList<LLInstruction> doDisassembleFunction(@NotNull Address address, @NotNull AddressRange fallbackRange)
            throws ExecutionException, DebuggerCommandException {

        // The fallback range must contain the address.
        assert fallbackRange.contains(address);

        // Without a known enclosing function, or more than 64 KiB from its start, the fallback
        // range is disassembled.
        Pair<Address, String> functionStart = doGetFunctionStart(address);
        if (functionStart == null) {
            // fallback address range is a worst-case disassembling approach
            ArrayList<LLInstruction> list = doDisassembleRange(fallbackRange);
            return list;
        }

        Address startAddress = functionStart.first;
        String functionName = functionStart.second;

        // address is too far from the function start

        if (address.minus(startAddress) > 64 * 1024) {
            ArrayList<LLInstruction> list = doDisassembleRange(fallbackRange);
            return list;
        }

        // disassembling over function range - we've got not a function

        Pair<Address, String> pastFunctionEnd = doGetFunctionStart(startAddress.plus(64 * 1024));

        // If the address 64 KiB past the start still resolves to the same function start, the
        // function is too large to disassemble whole; only the part from its start to the fallback
        // end is read.
        if (pastFunctionEnd != null && pastFunctionEnd.first.equals(startAddress)) {
            AddressRange startUntilFallbackEndRange = AddressUtil.addressRangeInclusive(startAddress, fallbackRange.getEndInclusive());
            ArrayList<LLInstruction> list = doDisassembleRange(fallbackRange.intersectWith(startUntilFallbackEndRange));
            return list;
        }

        // normal case

        return doDisassemble(startAddress.toString(), functionName);
    }

    @NotNull
    protected ArrayList<LLInstruction> doDisassembleRange(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException {
        // The range is written as "start,+size", which GDB reads as that many bytes from the
        // start.
        return doDisassemble(format("%s,+%d", range.getStart(), range.getSize()), null);
    }

    @NotNull
    private ArrayList<LLInstruction> doDisassemble(@NotNull String disassembleAddressArg, @Nullable String functionName)
            throws ExecutionException, GDBCommandException {
        // /r adds the raw opcode bytes, which parseInstruction needs. Lines that are not
        // instruction lines are skipped.
        Response response = sendSilentRequestAndWaitForDone("disassemble /r %s", disassembleAddressArg);
        String[] outputLines = StringUtil.splitByLines(response.getOutput(), true);
        ArrayList<LLInstruction> result = new ArrayList<>(outputLines.length);
        for (String line : outputLines) {
            Matcher lineMatcher = INSTRUCTION_LINE.matcher(line);
            if (!lineMatcher.matches()) continue;

            LLInstruction instruction = parseInstruction(functionName, lineMatcher.group(1), lineMatcher.group(2), lineMatcher.group(3), lineMatcher.group(4));
            if (instruction != null) result.add(instruction);
        }
        return result;
    }

    @Nullable
    protected static LLInstruction parseInstruction(@Nullable String functionName,
                                                    @NotNull String addressString,
                                                    @Nullable String functionOffsetStr,
                                                    @NotNull String opcodes,
                                                    @NotNull String disassembly) {
        // A line reporting unreadable memory yields no instruction.
        if (CANNOT_ACCESS_MEMORY_AT_ADDRESS.matcher(disassembly).matches()) {
            return null;
        }

        String instruction = null;
        String comment = null;
        if (!BAD_INSTRUCTION_WITH_PREFIX_SUFFIX.matcher(disassembly).matches()) {
            instruction = disassembly;
        }

        Address address = Address.parseHexString(addressString);
        LLSymbolOffset functionOffset = functionOffsetStr == null ? null : LLSymbolOffset.parseAngleBrackets(functionOffsetStr, functionName);
        List<Byte> bytes = parseOpcodeBytes(opcodes);
        if (bytes == null) {
            CidrDebuggerLog.LOG.warn("Failed to parse opcodes '" + opcodes + "'");
            return null;
        }
        return LLInstruction.create(address, bytes, ObjectUtils.notNull(instruction, "/* BAD: " + opcodes + " */"), comment, functionOffset);
    }

    @Nullable
    private static List<Byte> parseOpcodeBytes(@NotNull String opcodes) {
        // "48 83 ec" gives the bytes 0x48, 0x83 and 0xec. An odd count of hex digits or a non-hex
        // pair returns null, and the line is dropped.
        String hex = opcodes.replace(" ", "");
        if (hex.length() % 2 != 0) return null;
        List<Byte> result = new ArrayList<>();
        int i = 0;
        while (i < hex.length()) {
            try {
                int b = Integer.parseUnsignedInt(hex.substring(i, i + 2), 16);
                if (!(0 <= b && b <= 0xff)) return null; // just to be sure in parseUnsignedInt
                result.add((byte)b);
                i += 2;
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        return result;
    }

    @Nullable
    protected Pair<Address, String> doGetFunctionStart(@NotNull Address address) throws ExecutionException, DebuggerCommandException {
        // Disassembles one byte at the address in mode 2 to learn the enclosing function and the
        // offset into it. The start is address minus offset, so 0x401136 at offset 4 gives
        // 0x401132.
        Response response = doDataDisassemble(AddressUtil.addressToRange(address, 1));
        if (response.getRecord().getType() == GDBResponse.ResultRecord.Type.error) return null;
        List<GDBTuple> asmInsns = (List<GDBTuple>)(List)response.getResultList().getRequiredTuple("asm_insns");
        if (asmInsns.isEmpty()) return null;
        GDBTuple insn = asmInsns.get(0);
        String funcName = insn.getString("func-name");
        Integer offset = insn.getInteger("offset", null);
        if (funcName == null || offset == null) return null;
        Address functionStart = insn.getRequiredAddress("address").minus(offset);
        if (functionStart.equals(Address.NULL)) return null;
        return Pair.create(functionStart, funcName);
    }

    @NotNull
    private Response doDataDisassemble(@NotNull AddressRange range) throws ExecutionException, DebuggerCommandException {
        // Waits for "done" or "error", so a failed lookup returns the error record instead of
        // throwing.
        Response response = sendRequest("-data-disassemble -s %s -e %s -- 2", range.getStart(), AddressUtil.getEndCoerced(range))
                .waitFor(GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.error);
        return response;
    }

    @Override
    @NotNull
    public List<LLModule> getLoadedModules() throws ExecutionException, DebuggerCommandException {
        final List<LLModule> modules = executeCommand(() -> {
            // Module names are the object file paths of the section map, in the order GDB listed
            // them.
            final Map<String, List<LLSection>> sectionsMap = doGetSectionsMap();
            return ContainerUtil.map(sectionsMap.keySet(), LLModule::new);
        });
        return modules;
    }

    @NotNull
    @Override
    public List<LLSection> getModuleSections(@NotNull final LLModule module) throws ExecutionException, DebuggerCommandException {
        final List<LLSection> sections = executeCommand(() -> {
            final Map<String, List<LLSection>> sectionsMap = doGetSectionsMap();
            final List<LLSection> sections1 = sectionsMap.get(module.getPath());
            // A module not present in the map is reported as unknown.
            if (sections1 == null) throw new DebuggerCommandException("Unknown module '" + module + "'");
            return sections1;
        });
        return sections;
    }

    @NotNull
    protected Map<String, List<LLSection>> doGetSectionsMap() throws ExecutionException, GDBCommandException {
        if (mySectionsMap == null) {
            // Before GDB 11, or with an unknown version, the flag is ALLOBJ; newer versions take
            // -all-objects.
            String allObjectsFlag = myGdbVersion == null || myGdbVersion.lessThan(11) ? "ALLOBJ" : "-all-objects";
            final Response response = sendSilentRequestAndWaitForDone("%s",
                                                                      createConsoleCommand("maintenance info sections " + allObjectsFlag));
            mySectionsMap = doReadSectionsMap(response.getOutput());
        }
        return mySectionsMap;
    }

    @NotNull
    protected static Map<String, List<LLSection>> doReadSectionsMap(@NotNull String output) throws ExecutionException {
        Map<String, List<LLSection>> sectionsMap = new LinkedHashMap<>();
        List<LLSection> sections = null;
        // Sections belong to the object header before them, and lines before the first header are
        // ignored. For a repeated header putIfAbsent keeps the first list, and later sections go
        // to a list that is not stored.
        for (String line : output.split("\n")) {
            Matcher headerMatcher = OBJECT_FILE_HEADER.matcher(line);
            if (headerMatcher.matches()) {
                String objectName = headerMatcher.group(1);
                if (objectName == null) {
                    objectName = headerMatcher.group(2);
                }
                sections = new ArrayList<>();
                sectionsMap.putIfAbsent(objectName, Collections.unmodifiableList(sections));
            }
            else if (sections != null) {
                final Matcher matcher = SECTIONS_INFO.matcher(line);
                if (matcher.matches()) {
                    // "0x1000->0x2000 ... : .text ALLOC LOAD" gives .text over [0x1000, 0x2000)
                    // with flags ALLOC and LOAD.
                    Address start = parseAddress(matcher.group(1));
                    Address end = parseAddress(matcher.group(2));
                    final String name = matcher.group(3);
                    final List<String> flags = StringUtil.split(matcher.group(4), " ");
                    sections.add(new LLSection(name, flags, AddressUtil.addressRangeExclusive(start, end)));
                }
            }
        }
        return sectionsMap;
    }

    @NotNull
    @Override
    public List<LLMemoryHunk> dumpMemory(@NotNull final AddressRange range) throws ExecutionException, DebuggerCommandException {
        final List<LLMemoryHunk> hunks = executeCommand(() -> {
            Response response = sendRequestAndWaitForDone("-data-read-memory-bytes %s %d", range.getStart(), range.getSize());
            List<LLMemoryHunk> list = new ArrayList<>();
            for (Object o : response.getResultList().getRequiredTuple("memory")) {
                GDBTuple tuple = (GDBTuple)o;
                // GDB may return several blocks; each one's range runs from begin plus offset up
                // to its end.
                Address begin = tuple.getRequiredAddress("begin").plus(tuple.getInt("offset", 0));
                Address end = tuple.getRequiredAddress("end");
                AddressRange hunkRange = AddressUtil.addressRangeExclusive(begin, end);
                String contents = tuple.getRequiredString("contents");
                byte[] bytes = bytesFromString(contents);
                // Each hunk is checked against the size of its own range, so a hunk whose content
                // does not fill it is logged and dropped.
                if (bytes.length != hunkRange.getSize()) {
                    CidrDebuggerLog.LOG.warn("Memory range of size " + hunkRange.getSize() + "; content size is " + bytes.length);
                    continue;
                }
                LLMemoryHunk hunk = new LLMemoryHunk(hunkRange, bytes);
                list.add(hunk);
            }
            return list;
        });
        return hunks;
    }

    private static byte[] bytesFromString(@NotNull String data) {
        // Two hex digits per byte: "0aff" gives 0x0a and 0xff. An odd trailing digit is dropped.
        final byte[] bytes = new byte[data.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)((Character.digit(data.charAt(2 * i), 16) << 4)
                              + Character.digit(data.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    private LLValue doEvaluate(final long threadId, final int frameIndex, final String expression, @Nullable String language)
            throws ExecutionException, DebuggerCommandException {
        // A requested language is set only for this evaluation and reset to "auto" in a finally
        // block, even when the evaluation fails.
        if (language != null) {
            sendRequestAndWaitForDone("-gdb-set language %s", language);
        }
        try (@SuppressWarnings("unused") CidrEventSpan ignored = new CidrEventSpan("debug", "doEvaluate", expression)) {
            GDBResponse.Record response = doCreateVar(expression, threadId, frameIndex);
            return doReadVariable(response.getResultList(), "", null);
        } finally {
            if (language != null) {
                sendRequestAndWaitForDone("-gdb-set language auto");
            }
        }
    }

    @Nullable
    private static String convertLanguage(@Nullable DebuggerLanguage language) throws DebuggerCommandException {
        // A null language leaves GDB's setting alone. C, C++ and Objective-C map to GDB's names,
        // and anything else throws.
        if (language == null) {
            return null;
        }
        else if (language instanceof StandardDebuggerLanguage) {
            switch ((StandardDebuggerLanguage) language) {
                case C:
                    return "c";
                case C_PLUS_PLUS:
                    return "c++";
                case OBJC:
                    return "objective-c";
            }
        }
        throw new DebuggerCommandException(language + " is not supported by GDB");
    }

    @Override
    @NotNull
    public ShellCommandResult executeShellCommand(@NotNull String executable, @Nullable List<String> params,
                                                  @Nullable String workingDir, int timeoutSecs) throws ExecutionException {
        // Shell commands are not supported by this driver; this always throws.
        throw new ExecutionException(GDBBundle.message("error.executing.shell.commands.not.implemented.yet"));
    }
  private void setPromptMode(int promptLevel) {
    // A positive level drops deeper levels and pushes the new one if it is deeper: stack [1, 2]
    // with level 1 becomes [1], and with level 3 becomes [1, 2, 3]. Zero clears the stack.
    synchronized (myPromptLevelStack) {
      Deque<Integer> stack = myPromptLevelStack;
      if (promptLevel > 0) {
        while (!stack.isEmpty() && stack.getLast() > promptLevel) stack.removeLast();
        if (stack.isEmpty() || stack.getLast() < promptLevel) stack.addLast(promptLevel);
      }
      else {
        stack.clear();
      }
    }
    handlePrompt(promptLevel);
  }

  /**
   * Marks a command as a console command, so prompt lines are recognised and prompt mode does not
   * block it.
   */
  private abstract static class ConsoleCommand<T> extends EvaluationCommand<T> {
    ConsoleCommand(@NotNull String expression) { super(expression); }
  }

  private int getPromptLevel() {
    synchronized (myPromptLevelStack) {
      return myPromptLevelStack.size();
    }
  }

  private boolean isTerminated() {
    // True from the moment termination begins, not only once it has finished.
    return myProcessHandler.isProcessTerminating() || myProcessHandler.isProcessTerminated();
  }

  @NotNull
  @Override
  public String executeInterpreterCommand(@NotNull String command) throws ExecutionException, DebuggerCommandException {
    return executeInterpreterCommand(-1L, -1, command);
  }

  @NotNull
  @Override
  public String executeInterpreterCommand(long threadId, int frameIndex, @NotNull String command)
    throws ExecutionException, DebuggerCommandException {
    return executeCommand(new ConsoleCommand<String>(command) {
      @Override
      public String call() throws ExecutionException {
        String[] command_ = new String[1];
        // In prompt mode the raw line continues the pending multi-line command. Otherwise it is
        // wrapped in -interpreter-exec, defaulting to the thread and frame of the last stop.
        if (checkIsInPromptModeWhenSettled(300)) {
          command_[0] = command;
        } else {
          long threadId_ = threadId;
          int frameIndex_ = frameIndex;
          StopPlace stopPlace = GDBDriver.this.myStopPlace;

          if (threadId_ < 0 && stopPlace != null) {
            threadId_ = stopPlace.thread.getId();
            frameIndex_ = stopPlace.frame.getIndex();
          }
          final String trimmed = command.trim();
          // "run" is refused in the console, with a message, and nothing is sent.
          if ("run".equals(trimmed)) {
            handleDebuggerOutput( GDBBundle.message("command.0.is.not.supported", trimmed) + "\n", ProcessOutputTypes.STDOUT);
            return "";
          }
          command_[0] = createConsoleCommand(trimmed, threadId_, frameIndex_);
        }
        // Waits up to the evaluation timeout, writing a blank line after each empty poll, so a
        // continuation prompt is seen even without a result.
        return sendRequest("%s", command_[0]).waitAndPokeForPrompt((int)getTimeout()).getOutput();
      }
    });
  }

  @NotNull
  @Override
  public ResultList<String> completeConsoleCommand(@NotNull String command, int pos) throws ExecutionException {
    final String commandPrefix = StringUtil.trimLeading(command.substring(0, pos));
    // Shell escapes starting with '!' are not completed. Command failures give an empty list
    // instead of an error.
    if (commandPrefix.startsWith("!")) return ResultList.empty();
    try {
      return executeCommand(() -> doCompleteConsoleCommand(commandPrefix));
    }
    catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.debug(e);
      return ResultList.empty();
    }
  }

  @NotNull
  private ResultList<String> doCompleteConsoleCommand(@NotNull String commandPrefix) throws ExecutionException, GDBCommandException {
    if (checkIsInPromptModeWhenSettled(300)) {
      return ResultList.empty();
    }
    // GDB answers with whole command lines. For "break ma" it may return "break main"; everything
    // up to the last space, "break ", is cut, leaving "main".
    Response response = sendSilentRequestAndWaitForDone("complete %s", commandPrefix);
    final String[] outputLines = StringUtil.splitByLines(response.getOutput(), true);
    boolean hasMore = false;
    if (outputLines.length > 0 && outputLines[outputLines.length - 1].endsWith("*** List may be truncated, max-completions reached. ***")) {
      outputLines[outputLines.length - 1] = "";
      hasMore = true;
    }
    List<String> fullCompletions = ContainerUtil.filter(outputLines, GDBDriver::isCompletionLine);
    if (fullCompletions.isEmpty()) return ResultList.empty();
    final int i = commandPrefix.lastIndexOf(' ');
    final String trimPrefix = i == -1 ? "" : commandPrefix.substring(0, i + 1);
    List<String> completions = ContainerUtil.map(fullCompletions, s -> completionLine(trimPrefix, s));
    return DebuggerDriver.ResultList.create(completions, hasMore);
  }

  @Override
  public void handleSignal(@NotNull String signalName, boolean stop, boolean pass, boolean notify)
    throws ExecutionException, DebuggerCommandException {
    executeCommand((VoidCommand)() -> {
      final List<String> options = new ArrayList<>(3);
      options.add(handleSignalOption(stop, "stop"));
      options.add(handleSignalOption(pass, "pass"));
      options.add(handleSignalOption(notify, "print"));
      // Builds GDB's "handle" command, prefixing each option with "no" when it is off: stop=false
      // gives "nostop".
      final String command = format("handle %s %s", signalName, StringUtil.join(options, " "));
      sendRequestAndWaitForDone("%s", createConsoleCommand(command));
    });
  }

  @Override
  public void cancelSymbolsDownload(@NotNull String details) throws ExecutionException, DebuggerCommandException {
  }

  private static String handleSignalOption(boolean on, String option) {
    String prefix = "";
    if (!on) {
      prefix = "no";
    }
    return prefix + option;
  }

  @NotNull
  public static String createConsoleCommand(@NotNull String request) {
    return createConsoleCommand(request, -1L, -1);
  }

  @NotNull
  protected static String createConsoleCommand(@NotNull String request, @Nullable StopPlace stopPlace) {
    // A null stop place gives no thread or frame options, so GDB's current thread is used.
    return createConsoleCommand(request, onThreadAndFrame(stopPlace));
  }

  @NotNull
  protected static String createConsoleCommand(@NotNull String request, long threadId, int frameIndex) {
    return createConsoleCommand(request, onThreadAndFrame(threadId, frameIndex));
  }

  @NotNull
  protected static String createConsoleCommand(@NotNull String request, @NotNull String onThreadAndFrame) {
    // Produces -interpreter-exec with optional --thread and --frame, "console" and the stringified
    // request.
    return format("-interpreter-exec %s console %s", onThreadAndFrame, stringify(request));
  }

  @NotNull
  protected static String createMI2Command(@NotNull String request, long threadId, int frameIndex) {
    // Token 0 drops the wrapper's own result; the request runs through the mi2 interpreter in the
    // given thread and frame.
    return format("%d-interpreter-exec %s %s %s", 0, onThreadAndFrame(threadId, frameIndex), "mi2", stringify(request));
  }

  @NotNull
  private String onStoppedThreadAndFrame() {
    return onThreadAndFrame(myStopPlace);
  }

  private static String onThreadAndFrame(@Nullable StopPlace stopPlace) {
    long threadId = stopPlace != null ? stopPlace.thread.getId() : -1;
    int frameIndex = stopPlace != null ? stopPlace.frame.getIndex() : -1;
    return onThreadAndFrame(threadId, frameIndex);
  }

  @Contract(pure = true)
  @NotNull
  private static String onThread(long threadId) {
    // A negative thread id gives an empty option, which leaves GDB's selected thread in place.
    return threadId >= 0 ? format("--thread %d", threadId) : "";
  }

  private static String onThreadAndFrame(long threadId, int frameIndex) {
    // The frame is only given together with a thread; a negative thread id gives no options at
    // all.
    return threadId >= 0 ? format("--thread %d --frame %d", threadId, frameIndex) : "";
  }

  private static String atSourceLine(@NotNull String source, int line) {
    // Lines are zero-based on this side and one-based in GDB.
    return stringify(format("%s:%d", source, line + 1));
  }

  private static String atAddress(@NotNull Address address) {
    return format("*%s", address);
  }

  private static String atFunction(@NotNull String func) {
    return format("--function %s", stringify(func));
  }

  private static String withCondition(@Nullable String condition) {
    return condition != null ? format("-c %s", stringify(condition)) : "";
  }

  private static String withInstructionMode(boolean instructionMode) {
    return instructionMode ? "-instruction" : "";
  }

  @Contract(pure = true)
  @NotNull protected Request buildRequest(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args) {
    // The command is formatted when the request is built; the flags added afterwards only affect
    // how its events are handled.
    return new Request(format(command, args));
  }

  @NotNull
  protected Communication sendRequest(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args) throws ExecutionException {
    return buildRequest(command, args).send();
  }

  @NotNull
  protected Response sendRequestAndWaitForDone(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args)
    throws ExecutionException, GDBCommandException {
    return sendRequest(command, args).waitFor(GDBResponse.ResultRecord.Type.done);
  }

  @NotNull
  protected Response sendRequestAndWaitForRunning(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args)
    throws ExecutionException, GDBCommandException {
    return sendRequest(command, args).waitFor(
      GDBResponse.ResultRecord.Type.done, GDBResponse.ResultRecord.Type.running);
  }

  @NotNull
  private Communication sendSilentRequest(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args)
    throws ExecutionException {
    // Silent requests suppress output events, running events and the ^running result, but not
    // target-finished events.
    return buildRequest(command, args).suppressAll().send();
  }

  @NotNull
  protected Response sendSilentRequestAndWaitForDone(@PrintFormat @NotNull @NonNls String command, @NotNull Object... args)
    throws ExecutionException, GDBCommandException {
    return sendSilentRequest(command, args).waitFor(GDBResponse.ResultRecord.Type.done);
  }

  protected void sendRequestOrSpecialCommunication(@NotNull String commandDisplayString,
                                                   boolean tearDownRequest,
                                                   @NotNull ThrowableRunnable<? extends ExecutionException> r)
    throws ExecutionException {
    // Waits until the previous request's prompt frees the semaphore, then checks termination and
    // queued errors again, since either may have changed during the wait, before taking it and
    // writing.
    waitForSemaphore(myCommandSemaphore);
    throwIfTerminatedOrHasPendingErrors(tearDownRequest);
    myCommandSemaphore.down();
    myLastCommand = commandDisplayString;
    r.run();
  }

  private void throwIfTerminatedOrHasPendingErrors(boolean tearDownRequest) throws ExecutionException {
    // Because of operator precedence, a teardown request may still be sent while GDB is
    // terminating, but no request once it has terminated.
    if (!tearDownRequest && myProcessHandler.isProcessTerminating() || myProcessHandler.isProcessTerminated()) {
      throw new ExecutionFinishedException();
    }
    checkErrors();
  }

  @Override
  public void checkErrors() throws ExecutionException {
    // Drains the whole queue. An error response throws unless caused by the session finishing, and
    // ordinary results still queued are discarded.
    while (!myResultQueue.isEmpty()) {
      Response response = myResultQueue.remove();
      try {
        response.checkError();
      }
      catch (ExecutionException e) {
        if (ExceptionUtil.causedBy(e, ExecutionFinishedException.class)) {
          continue;
        }
        else {
          throw e;
        }
      }
    }
  }

  @Override
  protected void handleDebuggerOutput(@Nls @NotNull String text, @NotNull Key type) {
    // The current request's flags decide whether GDB's console output, running events and
    // target-finished events reach the handler.
    if (!myCommunication.suppressOutputEvent) {
      super.handleDebuggerOutput(text, type);
    }
  }

  @Override
  protected void handleRunning() {
    if (!myCommunication.suppressRunningEvent) {
      super.handleRunning();
    }
  }

  @Override
  protected void handleTargetTerminated(@NotNull ExitStatus exitStatus) {
    if (myCommunication.suppressTargetFinishedEvent) {
      return;
    }
    // Termination also releases a doInterruptAndWait waiting for a stop that will never come.
    myStopSemaphore.up();
    super.handleTargetTerminated(exitStatus);
  }

  protected boolean checkIsInPromptModeWhenSettled(int promptSettleMs) {
    // Keeps polling while prompt markers keep arriving. A result or a quiet period of
    // promptSettleMs ends the wait; any response taken here is discarded.
    while (isInPromptMode()) {
      try {
        Response response = myResultQueue.poll(promptSettleMs, TimeUnit.MILLISECONDS);
        if (response != Response.NULL) break;
      }
      catch (InterruptedException ignored) {
        break;
      }
    }
    return isInPromptMode();
  }

  private static ExecutionException unexpectedResponse(Object response) {
    return new ExecutionException(GDBBundle.message("error.unexpected.response", response));
  }

  private static void waitForSemaphore(@NotNull Semaphore s) throws ExecutionException {
    try {
      s.waitForUnsafe();
    }
    catch (InterruptedException e) {
      throw new ExecutionException(GDBBundle.message("error.execution.interrupted"), e);
    }
  }

  private static boolean waitForSemaphore(@NotNull Semaphore s, long msTimeout) throws ExecutionException {
    try {
      return s.waitForUnsafe(msTimeout);
    }
    catch (InterruptedException e) {
      throw new ExecutionException(GDBBundle.message("error.execution.interrupted"), e);
    }
  }

  private static boolean messageContains(@NotNull Exception e, @NotNull String string) {
    final String message = e.getMessage();
    return message != null && message.contains(string);
  }

  private boolean enterPromptMode(String line) {
    // The prompt's length becomes its level. The NULL marker wakes the waiting command, and
    // releasing the semaphore lets the next line be written.
    if (!PROMPT.matcher(line).matches()) return false;
    CidrDebuggerLog.LOG.assertTrue(myIsConsoleCommand, "Prompt mode is only expected as a result of a console command");
    setPromptMode(line.length());
    myResultQueue.offer(Response.NULL);
    myCommandSemaphore.up();
    return true;
  }

  private void processResponse(@NotNull String record) {
    try (CidrEventSpan ignored = new CidrEventSpan("debug", "processResponse", record)) {
      try {
        // Any failure is queued as an error for the waiting command, so the listener thread itself
        // keeps running.
        doProcessResponse(record);
      }
      catch (Throwable throwable) {
        myResultQueue.offer(new ErrorResponse(GDBBundle.message("error.cannot.process.mi.record", myCommunication.command, record), throwable));
      }
    }
  }

  private void doProcessResponse(@NotNull String record) throws GDBResponse.ResponseParseException, ExecutionException {
    if (CidrDebuggerLog.LOG.isDebugEnabled()) {
      CidrDebuggerLog.LOG.debug("<" + record);
    }
    // The "(gdb)" prompt ends a request and frees the semaphore for the next one.
    if ("(gdb)".equals(record)) {
      CidrDebuggerLog.LOG.assertTrue(!isInPromptMode(), "Prompt mode should have been reset on ^result record");
      myCommandSemaphore.up();
    }
    else if (record.startsWith("0^")) {
      // results of commands sent with token 0 are ignored
    }
    else {
      GDBResponse response = GDBResponse.parse(record);
      if (response instanceof GDBResponse.StreamRecord) {
        doProcessStreamRecord((GDBResponse.StreamRecord)response);
      }
      else if (response instanceof GDBResponse.ResultRecord) {
        doProcessResultRecord((GDBResponse.ResultRecord)response);
      }
      else if (response instanceof GDBResponse.AsyncRecord) {
        doProcessAsyncRecord((GDBResponse.AsyncRecord)response);
      }
      else {
        throw unexpectedResponse(record);
      }
    }
  }

  private static String completionLine(String trimPrefix, String line) {
    String result = line;
    if (trimPrefix.length() < result.length()) {
      result = result.substring(trimPrefix.length());
    }
    return result;
  }

  /**
   * Drops empty lines and GDB's answer to an empty command.
   */
  private static boolean isCompletionLine(String s) {
    return !s.isEmpty() && !"Undefined command: \"\".  Try \"help\".".equals(s);
  }

  private void doProcessStreamRecord(GDBResponse.StreamRecord record) {
    String text = record.getText();
    switch (record.getCategory()) {
      case target -> handleTargetOutput(text, ProcessOutputTypes.STDOUT);
      case console -> {
        // A console line that is a prompt switches to prompt mode and is not added to the output.
        if (myIsConsoleCommand && enterPromptMode(text)) {
          break;
        }
        // The version, and with it the Windows redirection flag, is parsed from the first console
        // line that matches the banner.
        if (myGdbVersion == null) {
          myGdbVersion = VersionUtil.parseVersion(text, VERSION_PATTERN);
          myWindowsIoRedirectionEnabled = isWindows() && !StringUtil.containsIgnoreCase(text, "cygwin")
                                          && myGdbVersion != null && myGdbVersion.major >= 8
                                          && !Registry.is("cidr.debugger.gdb.workaround.windows.forceExternalConsole", false)
                                          && !myUseExternalConsoleRequested;
        }
        myCommunication.consoleOutput.append(text);
        // Console output is also shown in the debugger console
        handleDebuggerOutput(text, ProcessOutputTypes.STDOUT);
      }
      case log -> handleDebuggerOutput(text, ProcessOutputTypes.STDOUT);
    }
  }

  private void doProcessResultRecord(GDBResponse.ResultRecord record) throws ExecutionException {
    // Any result record ends prompt mode.
    setPromptMode(0);

    switch (record.getType()) {
      // "continuing" and "stepping" results are neither queued nor reported, so no waiter is woken
      // by them.
      case continuing, stepping -> {
        return;
      }
      case running -> {
        // A running target has no stop place. A silent request's running result is not queued.
        myStopPlace = null;
        handleRunning();
        if (myCommunication.suppressRunningResult) return;
      }
      case done -> {
        GDBTuple tuple = record.getResultList();
        String reason = tuple.getString("reason");
        // A "done" result that carries a breakpoint hit is handled like a stop, once the stop
        // place has been read.
        if ("breakpoint-hit".equals(reason)) {
          doReadStopPlaceAsync(tuple).thenAccept(stopPlace -> {
            myStopPlace = stopPlace;
            try {
              processBreakpointHit(stopPlace, tuple, myCommunication);
            } catch (ExecutionException e) {
              throw new CompletionException(e);
            }
          });
        }
      }
    }

    // The response takes a snapshot of the console output and signal count collected so far for
    // the request.
    myResultQueue.offer(myCommunication.createResponse(record));
  }

  private void doProcessAsyncRecord(GDBResponse.AsyncRecord record) throws ExecutionException {
    String type = record.getType().getValue();
    switch (record.getCategory()) {
      case exec -> {
        if (!type.equals("stopped")) return;

        // Exit stops are not handled as stops here. The state is expected to be FINISHED already, but for a program a
        // signal ended, whose signal this stop names.
        if (record.getResultList().getAll("reason", String.class).stream().anyMatch(reason -> reason.startsWith("exited"))) {
          // An exited-signalled stop reports the signal unless the target already finished. GDB
          // names signals without a system name by number, so "SIG34" gives 34 and "SIGSEGV" is
          // looked up.
          TargetState state = getState();
          if (state != TargetState.FINISHED && record.getResultList().getString("reason", "").equals("exited-signalled")) {
            String signalName = record.getResultList().getString("signal-name", "");
            // gdb names a signal that has no name on the system by its number (SIG32 to SIG64, the real-time ones)
            int signal = signalName.matches("SIG\\d+") ? Integer.parseInt(signalName.substring(3)) : UnixProcessManager.getSignalNumber(signalName);
            handleTargetTerminated(signal == -1 ? ExitStatus.UNKNOWN : ExitStatus.fromSignal(signal));
            return;
          }
          CidrDebuggerLog.LOG.assertTrue(state == TargetState.FINISHED, "Finished state should have been reported already: " + state);
          return;
        }

        // The first stop after an attach only wakes the attaching command and is not reported.
        if (myPendingForAttachNotification.tryUp()) {
          return;
        }

        myIsInterruptedStop = record.getResultList().getString("reason", "").equals("signal-received") &&
                              (record.getResultList().getString("signal-name", "").equals("SIGINT") ||
                               record.getResultList().getString("signal-name", "").equals("SIGTRAP") ||
                               record.getResultList().getString("signal-name", "").equals("SIG" + myInterruptSignalName));
        // When doInterruptAndWait is waiting, tryUp wakes it; a stop caused by the interrupt is
        // then not reported, since the interrupting command decides what happens next.
        if (myStopSemaphore.tryUp() && myIsInterruptedStop) return;

        // Captured now, because reading the stop place sends requests that replace the current
        // Communication.
        Communication commited = myCommunication;
        doReadStopPlaceAsync(record.getResultList())
          .thenAccept(sp -> {
            myStopPlace = sp;
            try {
              doProcessAsyncStopPlace(sp, record.getResultList(), commited);
            } catch (ExecutionException e) {
              throw new CompletionException(e);
            }
          });
      }

      case notify -> {
        @NotNull GDBTuple resultTuple = record.getResultList();
        switch (type) {
          case "library-loaded" -> {
            // Each loaded library is reported, and its non-empty address ranges are mapped to it
            // for frame module lookup; the section cache is dropped.
            String moduleName = resultTuple.getString("id");
            if (moduleName != null) {
              LLModule module = new LLModule(moduleName);
              handleModulesLoaded(Collections.singletonList(module));

              GDBTuple ranges = resultTuple.getTuple("ranges");
              if (ranges != null) {
                for (Object o : ranges) {
                  GDBTuple range = (GDBTuple)o;
                  Address from = range.getAddress("from");
                  Address to = range.getAddress("to");
                  if (from != null && to != null) {
                    AddressRange addressRange = AddressUtil.addressRangeExclusive(from, to);
                    if (!addressRange.isEmpty()) {
                      myModuleMap.addModule(addressRange, module);
                    }
                  }
                }
              }
            }
            mySectionsMap = null;
          }
          case "library-unloaded" -> {
            // An unloaded library is reported and removed from the address map, and the section
            // cache is dropped.
            String moduleName = resultTuple.getString("id");
            if (moduleName != null) {
              LLModule module = new LLModule(moduleName);
              handleModulesUnloaded(Collections.singletonList(module));
              myModuleMap.removeModule(module);
            }
            mySectionsMap = null;
          }
          case "breakpoint-modified" -> {
            try {
              // A breakpoint GDB changed on its own (for example resolved after a library load) is
              // read again, and its locations are replaced.
              AddBreakpointResult breakpointRes = readBreakpoint(resultTuple);
              LLBreakpoint breakpoint = breakpointRes.getBreakpoint();
              handleBreakpointUpdated(breakpoint);
              handleBreakpointLocationsReplaced(breakpoint.getId(), breakpointRes.getBreakpointLocations());
            } catch (DebuggerCommandException e) {
              throw new ExecutionException(e);
            }
          }
          case "thread-group-exited" -> {
            // A missing exit code: a signal ended the program. The exit stop that follows a running program's end names
            // it; a program gdb killed itself (kill, exit) got SIGKILL. A core file has no process: no signal ended it.
            Integer code = resultTuple.getInteger("exit-code", null);
            // With an exit code the target exited normally. Without one while running, the
            // exited-signalled stop reports it; otherwise a core file gets an unknown status and a
            // killed process SIGKILL.
            if (code != null || getState() != TargetState.RUNNING) {
              handleTargetTerminated(code != null ? new ExitStatus(code)
                                                  : myTargetIsCoreFile ? ExitStatus.UNKNOWN : ExitStatus.fromSignal(UnixProcessManager.SIGKILL));
            }
          }
          // Each new thread group records its pid, which launch and doInterrupt rely on.
          case "thread-group-started" -> myTargetPID = resultTuple.getRequiredInt("pid");
          case "thread-selected" -> doReadSelectedFrameChangedAsync(resultTuple).thenAccept(pair -> {
            if (pair != null) {
              handleSelectedFrameChanged(pair.first, pair.second);
            }
          });
          case "thread-exited" -> {
            TargetState state = getState();
            // Only before finishing: if the exited thread is the exclusive one, the user is told
            // and the state becomes Exited, which unfreezeAllThreads checks.
            if (state.ordinal() < TargetState.FINISHING.ordinal()
              && myExclusiveThread.get() instanceof GDBExclusiveThread.Exclusive.Alive current) {
              Integer exitedThreadId = resultTuple.getInteger("id", null);
              if (exitedThreadId != null && current.getExclusiveThreadId() == exitedThreadId) {
                myHandler.handleNotification(GDBBundle.message("notification.exclusive.thread.exited"), NotificationType.INFO);
                updateExclusiveThread(current, it -> {
                  return new GDBExclusiveThread.Exclusive.Exited(current.getExclusiveThreadId());
                });
              }
            }
          }
          case "cmd-param-changed" -> {
            // Remove cached value for architecture to make sure that updated value will be asked from debugger
            if ("architecture".equals(resultTuple.getString("param"))) {
              myCachedArchInfo.set(null);
            }
          }
        }
      }
    }
  }

  private void doProcessAsyncStopPlace(@NotNull StopPlace stopPlace, @NotNull GDBTuple resultTuple, @NotNull Communication commited) throws ExecutionException {
    // Scheduler-locking support is probed on the first stop only.
    initSupportsFreezeOtherThreads(stopPlace);
    switch (resultTuple.getString("reason", "")) {
      case "signal-received" -> {
        // doCreateVar checks this count and freezes a variable whose evaluation was interrupted by
        // a signal.
        commited.receivedSignalCount++;
        String signalName = resultTuple.getString("signal-name", "UNKNOWN");
        // A termination signal ends the target with that signal's status; other signals are
        // reported as a stop with their meaning.
        if (isTargetTerminationSignal(signalName)) {
          final int signal = UnixProcessManager.getPortableSignalNumber(StringUtil.trimStart(signalName, "SIG"));
          handleTargetTerminated(signal == -1 ? ExitStatus.UNKNOWN : ExitStatus.fromSignal(signal));
        }
        else {
          final String meaning = resultTuple.getString("signal-meaning", "");
          handleSignal(stopPlace, signalName, meaning);
          tryToFlushOnWindows();
        }
        return;
      }
      case "breakpoint-hit" -> {
        processBreakpointHit(stopPlace, resultTuple, commited);
        tryToFlushOnWindows();
        return;
      }
      case "function-finished", "end-stepping-range" -> {
        // The request's plan decides; stepping plans return false while they keep stepping, and a
        // true result falls through to an interrupted stop.
        boolean shouldHandle = commited.myThreadPlan.onSteppingFinished(stopPlace);
        if (!shouldHandle) return;
      }
      case "watchpoint-trigger", "read-watchpoint-trigger", "access-watchpoint-trigger" -> {
        GDBTuple wpt = null;
        // The watchpoint number is under one of three keys depending on the access type; when none
        // is present the stop is reported as interrupted.
        for (String key : new String[]{"wpt", "hw-rwpt", "hw-awpt"}) {
          wpt = resultTuple.getTuple(key);
          if (wpt != null) break;
        }
        if (wpt != null) {
          int number = wpt.getRequiredInt("number");
          handleWatchpoint(stopPlace, number);
          tryToFlushOnWindows();
          return;
        }
      }
      case "watchpoint-scope" -> {
        int wpnum = resultTuple.getRequiredInt("wpnum");
        handleWatchpointScope(wpnum);
        tryToFlushOnWindows();
        return;
      }
      case "location-reached" -> {
      }
    }
    // Every other reason, location-reached included, is reported as an interrupted stop.
    handleInterrupted(stopPlace);
    tryToFlushOnWindows();
  }

  protected void tryToFlushOnWindows() throws ExecutionException {
    // With Windows redirection on and the target suspended, fflush(0) is called in the target so
    // buffered output reaches the files. It is written directly with token 0, outside the
    // semaphore, and its result is dropped.
    if (myWindowsIoRedirectionEnabled &&
        Registry.is("cidr.debugger.gdb.workaround.windows.flushStreamsOnSuspend", true) &&
        getState() == TargetState.SUSPENDED) {
      String fflushCall = "((int(*)(void*))fflush)(0)";
      String command = format("0-data-evaluate-expression %s", fflushCall);
      new Communication(command).doInitiate();
    }
  }

  private void processBreakpointHit(@NotNull StopPlace stopPlace, @NotNull GDBTuple resultTuple, @NotNull Communication commited) throws ExecutionException {
    int num = resultTuple.getRequiredInt("bkptno");
    // The request's plan may take over the hit, as the start-up redirection plan in launch does.
    boolean shouldHandle = commited.myThreadPlan.onBreakpointHit(stopPlace, num);
    if (shouldHandle) {
      handleBreakpoint(stopPlace, num);
    }
  }

  private void cleanupOnTermination() {
    // Closes the target input, queues a finished error for any waiter, releases every semaphore so
    // blocked threads wake, and shuts down the executor so later commands are rejected as
    // finished.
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

    myResultQueue.offer(new ErrorResponse(ExecutionFinishedException::new));
    myCommandSemaphore.up();
    myStopSemaphore.up();
    myPendingForAttachNotification.up();

    myCommandExecutor.shutdown();
  }

  protected <T> T executeCommandNoUserException(final Command<T> c) throws ExecutionException {
    final long timeout = c.getTimeout();
    try {
      final Future<T> future = doExecuteCommand(c, false);
      // A negative timeout waits without limit. On a timeout the command keeps running on the
      // executor; only the caller stops waiting.
      return timeout < 0 ? ExecutionResult.get(future) : ExecutionResult.get(future, timeout, TimeUnit.MILLISECONDS);
    }
    catch (ExecutionException e) {
      // Unwraps the future's exception to the ExecutionException thrown inside the command, if
      // any.
      CompletionException ce = (CompletionException)ExceptionUtil.findCause(e, CompletionException.class);
      ExecutionException cause = (ExecutionException)ExceptionUtil.findCause((ce != null ? ce : e).getCause(), ExecutionException.class);
      throw cause != null ? cause : e;
    }
    catch (RejectedExecutionException e) {
      throw new ExecutionFinishedException(e);
    }
    catch (TimeoutException e) {
      CidrDebuggerLog.LOG.warn("Command timed out (" + timeout + "): " + myLastCommand);
      // Evaluation timeouts name the expression; other commands get a general timed-out error.
      if (c instanceof EvaluationCommand) {
        throw new DebuggerEvaluationTimedOutException(((EvaluationCommand<?>)c).getExpression());
      }
      throw new DebuggerCommandTimedOutException(CidrDebuggerBundle.message("debug.command.error.timedOut"));
    }
  }

  protected <T> T executeCommand(final Command<T> c) throws ExecutionException, DebuggerCommandException {
    try {
      return executeCommandNoUserException(c);
    }
    catch (ExecutionException e) {
      // A user-facing command error anywhere in the cause chain is thrown again as a
      // DebuggerCommandException with the same message.
      DebuggerCommandException cause = (DebuggerCommandException)ExceptionUtil.findCause(e, DebuggerCommandException.class);
      if (cause != null) {
        throw new DebuggerCommandException(cause.getMessage(), cause);
      }
      throw e;
    }
  }

  private <T> CompletableFuture<T> executeAsyncCommand(final Command<T> c) {
    return doExecuteCommand(c, true);
  }

  private <T> CompletableFuture<T> doExecuteCommand(final Command<T> c, boolean async) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        try (var ignored = new CidrEventSpan("debug", "doExecuteCommand", c.getClass().getName())) {
          if (c instanceof SuspendedCommand<?> && getState() == TargetState.RUNNING) {
            throw new DebuggerIllegalStateException(CidrDebuggerBundle.message("debug.command.error.notSuspended"));
          }
          myIsConsoleCommand = c instanceof ConsoleCommand;
          // Check if we're already in prompt mode.
          if (!myIsConsoleCommand && !(c instanceof DestroyCommand) && checkIsInPromptModeWhenSettled(500)) {
            throw new DebuggerIllegalStateException(CidrDebuggerBundle.message("debug.command.error.inPrompt"));
          }
          return c.call();
        }
      }
      catch (Throwable e) {
        // Async commands have no caller waiting, so their errors are also queued for the next
        // waiter or checkErrors to see.
        if (async) {
          myResultQueue.offer(new ErrorResponse(e));
        }
        throw new CompletionException(e);
      }
    }, myCommandExecutor);
  }

  @NotNull
  public static Pair<String, String> getDescriptionFromValue(@NotNull String value) {
    String description = null;
    var matcher = VALUE_DESCRIPTION_PATTERN.matcher(value);
    if (matcher.matches()) {
      value = matcher.group(1);
      description = matcher.group(2);
    }
    if (description == null) {
      description = value;
    }
    return Pair.create(value, description);
  }

  private @NotNull Collection<String> doListFrameVariables(long threadId, int frameIndex) throws ExecutionException, DebuggerCommandException {
    Response response = sendRequestAndWaitForDone("-stack-list-variables %s --no-values", onThreadAndFrame(threadId, frameIndex));
    GDBTuple variables = response.getResultList().getRequiredTuple("variables");
    // A linked set keeps GDB's order and drops repeated names, so a shadowed variable appears
    // once.
    return variables.stream().map(var -> ((GDBTuple)var).getString("name", "")).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private @NotNull Pair<Boolean, String> doGetExpressionType(@NotNull String expr, long threadId, int frameIndex) throws ExecutionException {
    // Blank names get the "<unknown>" type without asking GDB.
    if (StringUtil.isEmptyOrSpaces(expr)) {
      return new Pair<>(false, "<unknown>");
    }
    String command = createConsoleCommand(format("whatis/rmt %s", escapeVariadicArgIfNeeded(expr)), threadId, frameIndex);
    try {
      final String output = sendSilentRequestAndWaitForDone("%s", command).getOutput();
      Matcher m = WHATIS_TYPE_OUTPUT.matcher(output);
      if (m.matches()) {
        String substring = m.group(1) != null ? m.group(1) : m.group(2);
        return new Pair<>(true, StringUtil.convertLineSeparators(substring, " ").trim());
      }
      else {
        return new Pair<>(false, "<unknown>");
      }
    }
    catch (GDBCommandException e) {
      final String error = e.getMessage();
      // An optimized-out variable gets "<optimized out>" as its type; other errors become "error:
      // " plus the message.
      if ("value has been optimized out".equals(error)) {
        return new Pair<>(false, "<optimized out>");
      }
      return new Pair<>(false, "error: " + error);
    }
  }

  // Quotes expressions containing '#', unless they already contain a single quote
  private static @NotNull String escapeVariadicArgIfNeeded(@NotNull String expr) {
    // An expression with '#' and no single quote is wrapped in single quotes: a#b becomes 'a#b'.
    if (StringUtil.containsChar(expr, '#')
        && !StringUtil.containsChar(expr, '\'')) {
      return "'" + expr + "'";
    }
    return expr;
  }

  @NotNull
  private static String makeFVKey(@NotNull String frameAddr, @NotNull String name) {
    // For example "0x7ffe20-count" for count in the frame at 0x7ffe20.
    return frameAddr + "-" + name;
  }

  private boolean isWindows() {
    return getHostMachine().getOSType() == OSType.WIN;
  }

  private boolean isMac() {
    return getHostMachine().getOSType() == OSType.MAC;
  }

  private boolean isUnix() {
    // Every host that is not Windows counts as Unix here, macOS included.
    return !isWindows();
  }

  private boolean isMacOSSierra() {
    // True for a local host whenever the IDE itself runs on macOS, whatever the version.
    return !getHostMachine().isRemote() && SystemInfo.isMac;
  }

  private boolean isLinux() {
    return getHostMachine().getOSType() == OSType.LINUX;
  }

  private void initSupportsFreezeOtherThreads(@NotNull StopPlace stopPlace) throws ExecutionException {
    if (mySupportsFreezeOtherThreads == null) {
      mySupportsFreezeOtherThreads = checkSupportsFreezeOtherThreads(stopPlace);
    }
  }

  /**
   * Support is taken as given when scheduler-locking is already "on" (the default is then recorded
   * as "off" and the stopped thread made exclusive), or when switching it on succeeds; the
   * previous mode is restored after the probe.
   */
  private boolean checkSupportsFreezeOtherThreads(@NotNull StopPlace stopPlace) throws ExecutionException {
    final GDBTuple defaultMode;
    try {
      defaultMode = gdbShow("scheduler-locking");
    }
    catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.debug("Failed to show scheduler-locking, assume it is not supported");
      return false;
    }
    myDefaultSchedulerLockingMode = defaultMode.getString("value");
    if (myDefaultSchedulerLockingMode == null) {
      CidrDebuggerLog.LOG.debug("Empty default scheduler-locking value, disable freeze thread support");
      return false;
    }
    // if value is 'on' we can freeze
    if ("on".equals(myDefaultSchedulerLockingMode)) {
      // so update to off
      myDefaultSchedulerLockingMode = "off";
      updateExclusiveThread(myExclusiveThread.get(), it -> new GDBExclusiveThread.Exclusive.Alive(stopPlace.thread.getId()));
      return true;
    }
    // try to set scheduler-locking to 'on'
    try {
      gdbSet("scheduler-locking", "on");
    }
    catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.debug("Scheduler-locking is not supported");
      return false;
    }
    // try to restore previous value
    try {
      gdbSet("scheduler-locking", myDefaultSchedulerLockingMode);
    }
    catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.warn("Failed to restore default scheduler-locking mode");
    }
    return true;
  }

  @Override
  public boolean supportsFreezeOtherThreads() {
    return ObjectUtils.notNull(mySupportsFreezeOtherThreads, false);
  }

  @Override
  public void freezeOtherThreads(@NotNull LLThread thread) throws ExecutionException, DebuggerCommandException {

    // Locks the scheduler first, then makes the given thread exclusive; the compare-and-set drops
    // the change if the state changed meanwhile.
    gdbSet("scheduler-locking", "on");

    updateExclusiveThread(myExclusiveThread.get(), it -> new GDBExclusiveThread.Exclusive.Alive(thread.getId()));
  }

  @Override
  public void unfreezeAllThreads(@NotNull LLThread thread) throws ExecutionException, DebuggerCommandException {
    // If the exclusive thread has exited, select the given thread before turning scheduler-locking off.

    final GDBExclusiveThread exclusiveThread = myExclusiveThread.get();

    // If the exclusive thread has exited, another thread is selected first, so the
    // scheduler-locking change has a live thread to act on.
    if (exclusiveThread instanceof GDBExclusiveThread.Exclusive.Exited) {
      sendRequestAndWaitForDone("-thread-select %d", thread.getId());
    }

    gdbSet("scheduler-locking", myDefaultSchedulerLockingMode);

    updateExclusiveThread(exclusiveThread, it -> GDBExclusiveThread.None.INSTANCE);
  }

  @Override
  public void resize(int columns, int rows) throws DebuggerCommandException, ExecutionException {
    // Only a launched target with an open pty can be resized; failures are logged.
    if (myPty != null && !myPty.isClosed()) {
      try {
        myPty.setWindowSize(new WinSize(columns, rows), null);
      }
      catch (IOException e) {
        CidrDebuggerLog.LOG.warn(e);
      }
    }
  }

  private void updateExclusiveThread(@NotNull GDBExclusiveThread currentExclusiveThread, @NotNull Function<GDBExclusiveThread, GDBExclusiveThread> transition) {
    // The new state is stored only if the current state is still the one the transition was
    // computed from.
    final GDBExclusiveThread newState = transition.apply(currentExclusiveThread);
    myExclusiveThread.compareAndSet(currentExclusiveThread, newState);
  }

  @Override
  public boolean supportsMemoryWrite() {
    return true;
  }

  @Override
  public void writeMemory(@NotNull Address address, byte[] bytes) throws ExecutionException, DebuggerCommandException {
    // The bytes are sent as one hex string to the given address.
    sendRequestAndWaitForDone("-data-write-memory-bytes %s \"%s\"", address, StringUtil.toHexString(bytes));
  }

  @Override
  public boolean supportsRegisters() {
    return true;
  }

  @NotNull
  @Override
  public List<LLValue> getRegisters(@NotNull LLThread thread, @NotNull LLFrame frame)
    throws ExecutionException, DebuggerCommandException {
    // An empty name set asks for all registers.
    return getRegisters(thread.getId(), frame.getIndex(), Set.of());
  }

  @NotNull
  @Override
  public List<LLValue> getRegisters(@NotNull LLThread thread, @NotNull LLFrame frame, @NotNull Set<String> registerNames)
    throws ExecutionException, DebuggerCommandException {
    return getRegisters(thread.getId(), frame.getIndex(), registerNames);
  }

  @NotNull
  private List<LLValue> getRegisters(long threadId, int frameIndex, @NotNull Set<String> registerNames)
    throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> doGetRegisters(threadId, frameIndex, registerNames));
  }

  @NotNull
  private List<LLValue> doGetRegisters(long threadId, int frameIndex, @NotNull Set<String> registerNames)
    throws ExecutionException, DebuggerCommandException {
    // Registers can only be read from a suspended target; otherwise the list is empty.
    if (getState() != TargetState.SUSPENDED) {
      // getting err when target isn't frozen. e.g. when target is already exited
      return Collections.emptyList();
    }

    String regNums = "";
    List<String> names = getArchInfo().getRegisterNames();

    // Names map to GDB register numbers by index. With names [rax, rbx, rcx], asking for rcx sends
    // " 2"; if no name matches, nothing is requested.
    if (!registerNames.isEmpty()) {
      StringBuilder regNumsBuilder = new StringBuilder();

      for (int i = 0; i < names.size(); i++) {
        String registerName = names.get(i);
        if (registerNames.contains(registerName)) {
          regNumsBuilder.append(" ").append(i);
        }
      }

      if (regNumsBuilder.isEmpty()) {
        return Collections.emptyList();
      }

      regNums = regNumsBuilder.toString();
    }

    // Raw values ("r") and natural values ("N") are read for the same registers and paired by
    // position.
    GDBTuple rawValues = sendRequestAndWaitForDone(
      "-data-list-register-values --thread %d --frame %d --skip-unavailable r%s",
      threadId, frameIndex, regNums).getResultList().getTupleOrEmpty("register-values");

    GDBTuple naturalValues = sendRequestAndWaitForDone(
      "-data-list-register-values --thread %d --frame %d --skip-unavailable N%s",
      threadId, frameIndex, regNums).getResultList().getTupleOrEmpty("register-values");

    List<LLValue> result = new ArrayList<>(rawValues.size());
    for (int i = 0; i < rawValues.size(); i++) {
      GDBTuple value = ObjectUtils.tryCast(rawValues.get(i), GDBTuple.class);
      if (value == null) {
        continue;
      }
      // Entries with an unknown register number or without a raw value are skipped.
      int regNumber = value.getInt("number", -1);
      String rawValue = value.getString("value", null);
      String registerName = 0 <= regNumber && regNumber < names.size() ? names.get(regNumber) : null;
      if (rawValue != null && registerName != null) {
        GDBTuple naturalValueTuple = i < naturalValues.size() ? ObjectUtils.tryCast(naturalValues.get(i), GDBTuple.class) : null;
        String naturalValue = naturalValueTuple != null ? naturalValueTuple.getString("value", null) : null;

        GDBRegisterValue parsedRawValue = GDBRegistersKt.parseRawValue(rawValue);

        boolean modifiable = true;
        if (parsedRawValue.isCompound || parsedRawValue.width >= 16) {
          // compound and wide registers are read-only and get no alternative value
          modifiable = false;
          naturalValue = null;
        }

        if (naturalValue != null) {
          // The natural value loses its surrounding brackets: "[ ZF PF ]" becomes "ZF PF".
          naturalValue = StringUtil.trimEnd(StringUtil.trimStart(naturalValue, "["), "]").trim();
        }

        LLValue register = new LLValue(registerName, "", null, null, "$" + registerName);
        register.putUserData(LLVALUE_DATA, new LLValueLoadedData(registerName, null, null, false, parsedRawValue.isCompound, parsedRawValue.hex, null, true));
        register.putUserData(CidrRegisterValue.IS_REGISTER_VALUE, true);
        register.putUserData(CidrRegisterValue.RAW_VALUE, parsedRawValue.hex);
        register.putUserData(CidrRegisterValue.ALTERNATIVE_VALUE, naturalValue);
        register.putUserData(CidrRegisterValue.MODIFIABLE, modifiable);

        // A compound register's fields are listed through a variable named "$reg", created on
        // first use in the same thread and frame.
        if (parsedRawValue.isCompound) {
          final LLValue childrenVar = new LLValue("$" + registerName, "", null, null, "");
          childrenVar.putUserData(LLVALUE_DATA_LOADER, new FrameValueLoader(registerName, threadId, frameIndex));

          register.putUserData(REGISTER_CHILDREN_VAR, childrenVar);
        }

        result.add(register);
      }
    }

    return result;
  }

  @Override
  public @Nullable String getArchitecture() throws ExecutionException, DebuggerCommandException {
    return getArchInfo().getArchitecture();
  }

  @Override
  public @NotNull List<LLRegisterSet> getRegisterSets() throws ExecutionException, DebuggerCommandException {
    return getArchInfo().getRegisterSets();
  }

  @NotNull
  private GDBArchInfo getArchInfo() throws DebuggerCommandException, ExecutionException {
    // Computed when nothing is cached; registerNames keeps GDB's numbering for later lookups.
    GDBArchInfo result = myCachedArchInfo.get();
    if (result != null) {
      return result;
    }

    String architecture = computeArchitecture();
    List<String> registerNames = computeRegisterNames();
    List<LLRegisterSet> registerSets = computeRegisterSets(architecture, registerNames);

    result = new GDBArchInfo(architecture, registerSets, registerNames);
    myCachedArchInfo.set(result);
    return result;
  }

  @NotNull
  public String computeArchitecture() throws ExecutionException, DebuggerCommandException {
    // A set architecture is used as it is. For "auto" the console output is parsed in both known
    // formats, then Python is asked for the selected frame's architecture.
    String architecture = gdbShow("architecture").getString("value");
    if (StringUtil.isNotEmpty(architecture) && !architecture.equals("auto")) {
      return architecture;
    }

    String showArchitectureOutput =
      sendRequestAndWaitForRunning("%s", createConsoleCommand("show architecture")).getOutput().trim();

    Matcher matcher = SHOW_ARCH_PATTERN.matcher(showArchitectureOutput);

    if (matcher.matches()) {
      return matcher.group(1).trim();
    }

    matcher = SHOW_ARCH_PATTERN_GDB9.matcher(showArchitectureOutput);

    if (matcher.matches()) {
      return matcher.group(1).trim();
    }

    CidrDebuggerLog.LOG.debug("The 'show architecture' output doesn't match the pattern");

    // fall back to asking Python for the selected frame's architecture
    Response response = sendRequestAndWaitForRunning("%s", createConsoleCommand("python print(gdb.selected_frame().architecture().name())"));
    return response.getOutput().trim();
  }

  @NotNull
  private List<String> computeRegisterNames() throws GDBCommandException, ExecutionException {
    // The index in the list is GDB's register number; entries that are not strings become "" to
    // keep the numbering.
    GDBTuple names = sendRequestAndWaitForDone("-data-list-register-names").getResultList().getTupleOrEmpty("register-names");
    List<String> result = new ArrayList<>();
    for (int i = 0; i < names.size(); i++) {
      String regName = ObjectUtils.tryCast(names.get(i), String.class);
      result.add(StringUtil.notNullize(regName));
    }
    return result;
  }

  @NotNull
  private List<LLRegisterSet> computeRegisterSets(@NotNull String architecture, @NotNull List<String> registerNames)
    throws ExecutionException {
    // Known architectures get curated sets; others use GDB's own register groups.
    List<LLRegisterSet> result = getUserFriendlyRegisterSets(architecture, registerNames);
    return result != null ? result : getInternalGdbRegisterSets();
  }

  @Nullable
  private static List<LLRegisterSet> getUserFriendlyRegisterSets(@NotNull String architecture, @NotNull List<String> registerNames) {
    try {
      List<LLRegisterSet> wellKnownSets = getWellKnownRegisterSets(architecture);
      if (wellKnownSets == null) {
        return null;
      }

      List<LLRegisterSet> result = new ArrayList<>();
      // Each register is taken from the pool by the first set that lists it, so it appears only
      // once. Registers no set lists go to "Other", and any failure gives null.
      LinkedHashSet<String> registers = new LinkedHashSet<>(registerNames);
      registers.remove("");

      // Our register sets should be a subset of the given register names
      for (LLRegisterSet regSet : wellKnownSets) {
        List<String> availableRegisters = ContainerUtil.filter(regSet.getRegisters(), name -> registers.remove(name));
        if (!availableRegisters.isEmpty()) {
          result.add(new LLRegisterSet(regSet.getName(), availableRegisters));
        }
      }

      if (!registers.isEmpty()) {
        result.add(new LLRegisterSet("Other", new ArrayList<>(registers)));
      }

      return result;
    }
    catch (Exception e) {
      return null;
    }
  }

  @Nullable
  private static List<LLRegisterSet> getWellKnownRegisterSets(@Nullable String arch) {
    if (arch == null) {
      return null;
    }
    // "x86" also matches names such as i386:x86-64.
    if (arch.contains("x86")) {
      return LLRegistersKt.getX86();
    }
    else if (arch.contains("aarch64")) {
      return LLRegistersKt.getAarch64();
    }
    else {
      return null;
    }
  }

  @NotNull
  private List<LLRegisterSet> getInternalGdbRegisterSets() throws ExecutionException {
    String registerGroupsTable = executeCommandNoUserException(
      () -> sendSilentRequestAndWaitForDone("maintenance print register-groups").getOutput());

    String[] lines = StringUtil.splitByLines(registerGroupsTable);
    if (lines.length == 0) {
      return Collections.emptyList();
    }
    Map<String, List<String>> groupRegisters = new LinkedHashMap<>();

    // Rows shorter than the header put their register in "other"; for the rest, the last column
    // holds comma-separated groups, so "general,all" adds the register to both.
    String header = lines[0];
    // columns may be shifted when a line splits into more items than the header,
    // that's why the last item is taken instead of a fixed index
    int columnCount = StringUtil.split(header, " ").size();

    for (int i = 1; i < lines.length; i++) {
      String line = lines[i];
      List<String> columns = StringUtil.split(line, " ");
      String regName = columns.isEmpty() ? null : columns.get(0);
      // Rows starting with '*' and the "''" placeholder are not registers.
      if (regName != null && !regName.startsWith("*") && !regName.equals("''")) {
        String concatenatedGroupNames = (columns.size() < columnCount) ? "other" : ContainerUtil.getLastItem(columns);
        for (String group : StringUtil.split(concatenatedGroupNames, ",")) {
          List<String> registers = groupRegisters.get(group);
          if (registers == null) {
            registers = new ArrayList<>();
            groupRegisters.put(group, registers);
          }
          registers.add(regName);
        }
      }
    }

    List<LLRegisterSet> result = new ArrayList<>();
    for (Map.Entry<String, List<String>> entry : groupRegisters.entrySet()) {
      String groupName = entry.getKey();
      List<String> registers = entry.getValue();
      result.add(new LLRegisterSet(groupName, registers));
    }
    return result;
  }

  public @NotNull ThreadFrameInfoDriverDelegate getThreadFrameInfoDriverDelegate() {
    return myThreadFrameInfoDriverDelegate;
  }

  public void setThreadFrameInfoDriverDelegate(@NotNull ThreadFrameInfoDriverDelegate driverDelegate) {
    // A replacement delegate applies to later requests only.
    myThreadFrameInfoDriverDelegate = driverDelegate;
  }

  @Override
  @NotNull
  public HostMachine getHostMachine() {
    // Host and path conversion come from the configuration, so remote and local hosts share the
    // rest of the code.
    return myStarter.getHostMachine();
  }

  @NotNull
  private String toEnvPath(@NotNull String path) {
    return myStarter.convertToEnvPath(path);
  }
  // Builds and throws the exception for a failed @NotNull check: a null return value
  // gives an IllegalStateException, a null argument an IllegalArgumentException.
  private static void $$$reportNull$$$0(int index) {
    // Return-value indexes get the "must not return null" text and an IllegalStateException;
    // parameter indexes get the argument text and an IllegalArgumentException. For example, index
    // 8 gives "Argument for @NotNull parameter 'ids' of <class>.removeWatchpoint must not be
    // null".
    String format;
    switch (index) {
      case 7:
      case 11:
      case 13:
      case 14:
      case 21:
      case 26:
      case 33:
      case 42:
      case 46:
      case 48:
      case 50:
      case 52:
      case 54:
      case 59:
      case 60:
      case 61:
      case 71:
      case 74:
      case 84:
      case 85:
      case 87:
      case 89:
      case 94:
      case 96:
      case 105:
      case 107:
      case 108:
      case 109:
      case 113:
      case 115:
      case 116:
      case 117:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 128:
      case 131:
      case 133:
      case 135:
      case 136:
      case 138:
      case 140:
      case 141:
      case 144:
      case 145:
      case 146:
      case 148:
      case 151:
      case 153:
      case 162:
      case 166:
      case 169:
      case 171:
      case 174:
      case 175:
      case 176:
      case 179:
      case 186:
      case 187:
      case 189:
      case 190:
      case 192:
      case 194:
      case 198:
      case 200:
      case 202:
      case 203:
      case 204:
      case 206:
      case 207:
      case 208:
      case 216:
      case 218:
      case 219:
      case 227:
      case 230:
      case 233:
      case 236:
      case 239:
      case 258:
      case 259:
      case 262:
      case 263:
      case 266:
      case 267:
      case 269:
      case 284:
      case 286:
      case 287:
      case 288:
      case 289:
      case 290:
      case 291:
      case 292:
      case 293:
      case 294:
      case 295:
      case 296:
      case 301:
      case 302:
        format = "@NotNull method %s.%s must not return null";
        break;
      default:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    // The return message has two placeholders (class, method), the parameter message three (name,
    // class, method).
    int argCount;
    switch (index) {
      case 7:
      case 11:
      case 13:
      case 14:
      case 21:
      case 26:
      case 33:
      case 42:
      case 46:
      case 48:
      case 50:
      case 52:
      case 54:
      case 59:
      case 60:
      case 61:
      case 71:
      case 74:
      case 84:
      case 85:
      case 87:
      case 89:
      case 94:
      case 96:
      case 105:
      case 107:
      case 108:
      case 109:
      case 113:
      case 115:
      case 116:
      case 117:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 128:
      case 131:
      case 133:
      case 135:
      case 136:
      case 138:
      case 140:
      case 141:
      case 144:
      case 145:
      case 146:
      case 148:
      case 151:
      case 153:
      case 162:
      case 166:
      case 169:
      case 171:
      case 174:
      case 175:
      case 176:
      case 179:
      case 186:
      case 187:
      case 189:
      case 190:
      case 192:
      case 194:
      case 198:
      case 200:
      case 202:
      case 203:
      case 204:
      case 206:
      case 207:
      case 208:
      case 216:
      case 218:
      case 219:
      case 227:
      case 230:
      case 233:
      case 236:
      case 239:
      case 258:
      case 259:
      case 262:
      case 263:
      case 266:
      case 267:
      case 269:
      case 284:
      case 286:
      case 287:
      case 288:
      case 289:
      case 290:
      case 291:
      case 292:
      case 293:
      case 294:
      case 295:
      case 296:
      case 301:
      case 302:
        argCount = 2;
        break;
      default:
        argCount = 3;
        break;
    }
    // Slot 0 holds the parameter name, or the class path for return-value indexes.
    Object[] args = new Object[argCount];
    switch (index) {
      case 1:
        args[0] = "replacement";
        break;
      case 2:
      case 4:
        args[0] = "handler";
        break;
      case 3:
      case 5:
        args[0] = "starter";
        break;
      case 6:
        args[0] = "architectureType";
        break;
      case 7:
      case 11:
      case 13:
      case 14:
      case 21:
      case 26:
      case 33:
      case 42:
      case 46:
      case 48:
      case 50:
      case 52:
      case 54:
      case 59:
      case 60:
      case 61:
      case 71:
      case 74:
      case 84:
      case 85:
      case 87:
      case 89:
      case 94:
      case 96:
      case 105:
      case 107:
      case 108:
      case 109:
      case 113:
      case 115:
      case 116:
      case 117:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 128:
      case 131:
      case 133:
      case 135:
      case 136:
      case 138:
      case 140:
      case 141:
      case 144:
      case 145:
      case 146:
      case 148:
      case 151:
      case 153:
      case 162:
      case 166:
      case 169:
      case 171:
      case 174:
      case 175:
      case 176:
      case 179:
      case 186:
      case 187:
      case 189:
      case 190:
      case 192:
      case 194:
      case 198:
      case 200:
      case 202:
      case 203:
      case 204:
      case 206:
      case 207:
      case 208:
      case 216:
      case 218:
      case 219:
      case 227:
      case 230:
      case 233:
      case 236:
      case 239:
      case 258:
      case 259:
      case 262:
      case 263:
      case 266:
      case 267:
      case 269:
      case 284:
      case 286:
      case 287:
      case 288:
      case 289:
      case 290:
      case 291:
      case 292:
      case 293:
      case 294:
      case 295:
      case 296:
      case 301:
      case 302:
        args[0] = "com/jetbrains/cidr/execution/debugger/backend/gdb/GDBDriver";
        break;
      case 8:
      case 98:
        args[0] = "ids";
        break;
      case 9:
      case 39:
        args[0] = "file";
        break;
      case 10:
        args[0] = "state";
        break;
      case 12:
      case 247:
      case 248:
        args[0] = "s";
        break;
      case 15:
      case 16:
        args[0] = "message";
        break;
      case 17:
      case 18:
      case 19:
      case 20:
        args[0] = "setting";
        break;
      case 22:
        args[0] = "installer";
        break;
      case 23:
      case 265:
        args[0] = "name";
        break;
      case 24:
      case 27:
      case 30:
        args[0] = "coreFile";
        break;
      case 25:
      case 28:
        args[0] = "sourcePathMappings";
        break;
      case 29:
        args[0] = "execSearchPaths";
        break;
      case 31:
      case 34:
      case 56:
        args[0] = "connectionString";
        break;
      case 32:
      case 35:
      case 37:
        args[0] = "pathMappings";
        break;
      case 36:
      case 57:
        args[0] = "additionalCommands";
        break;
      case 38:
        args[0] = "line";
        break;
      case 40:
        args[0] = "targetCommandLine";
        break;
      case 41:
      case 66:
      case 70:
      case 86:
      case 268:
        args[0] = "path";
        break;
      case 43:
        args[0] = "wrapper";
        break;
      case 44:
      case 47:
      case 90:
      case 197:
      case 199:
      case 201:
      case 223:
      case 225:
      case 228:
      case 231:
      case 234:
      case 237:
        args[0] = "command";
        break;
      case 45:
        args[0] = "parameters";
        break;
      case 49:
        args[0] = "commandLine";
        break;
      case 51:
        args[0] = "parametersList";
        break;
      case 53:
        args[0] = "params";
        break;
      case 55:
        args[0] = "targetFileType";
        break;
      case 58:
        args[0] = "stderr";
        break;
      case 62:
      case 63:
      case 64:
      case 69:
      case 72:
      case 75:
      case 114:
      case 120:
      case 163:
      case 273:
      case 274:
      case 278:
      case 280:
        args[0] = "thread";
        break;
      case 65:
      case 251:
      case 254:
      case 271:
      case 272:
        args[0] = "stopPlace";
        break;
      case 67:
      case 73:
      case 88:
      case 92:
      case 167:
      case 172:
      case 184:
      case 221:
      case 277:
        args[0] = "address";
        break;
      case 68:
      case 91:
      case 93:
        args[0] = "location";
        break;
      case 76:
      case 81:
      case 127:
      case 129:
      case 130:
      case 132:
      case 152:
      case 154:
      case 157:
      case 257:
        args[0] = "value";
        break;
      case 77:
      case 79:
        args[0] = "from";
        break;
      case 78:
      case 80:
        args[0] = "to";
        break;
      case 82:
      case 260:
      case 261:
        args[0] = "expr";
        break;
      case 83:
        args[0] = "accessType";
        break;
      case 95:
        args[0] = "symBreakpoint";
        break;
      case 97:
        args[0] = "function";
        break;
      case 99:
      case 101:
        args[0] = "info";
        break;
      case 100:
      case 156:
        args[0] = "id";
        break;
      case 102:
      case 103:
      case 104:
        args[0] = "stopTuple";
        break;
      case 106:
      case 252:
      case 255:
        args[0] = "resultTuple";
        break;
      case 110:
        args[0] = "threadTuple";
        break;
      case 111:
        args[0] = "exclusiveThread";
        break;
      case 112:
        args[0] = "tid";
        break;
      case 118:
        args[0] = "frameTuple";
        break;
      case 119:
      case 121:
      case 164:
      case 279:
      case 281:
        args[0] = "frame";
        break;
      case 134:
      case 137:
      case 139:
      case 142:
      case 158:
      case 160:
        args[0] = "var";
        break;
      case 143:
        args[0] = "visitor";
        break;
      case 147:
      case 161:
      case 165:
        args[0] = "expression";
        break;
      case 149:
      case 155:
        args[0] = "varTuple";
        break;
      case 150:
        args[0] = "parentRef";
        break;
      case 159:
      case 195:
        args[0] = "data";
        break;
      case 168:
      case 173:
        args[0] = "fallbackRange";
        break;
      case 170:
      case 177:
      case 185:
      case 193:
        args[0] = "range";
        break;
      case 178:
        args[0] = "disassembleAddressArg";
        break;
      case 180:
        args[0] = "addressString";
        break;
      case 181:
      case 183:
        args[0] = "opcodes";
        break;
      case 182:
        args[0] = "disassembly";
        break;
      case 188:
        args[0] = "module";
        break;
      case 191:
      case 249:
      case 250:
        args[0] = "output";
        break;
      case 196:
        args[0] = "executable";
        break;
      case 205:
        args[0] = "completionPrefix";
        break;
      case 209:
        args[0] = "signalName";
        break;
      case 210:
        args[0] = "details";
        break;
      case 211:
      case 212:
      case 213:
      case 214:
      case 217:
        args[0] = "request";
        break;
      case 215:
        args[0] = "onThreadAndFrame";
        break;
      case 220:
        args[0] = "source";
        break;
      case 222:
        args[0] = "func";
        break;
      case 224:
      case 226:
      case 229:
      case 232:
      case 235:
      case 238:
        args[0] = "args";
        break;
      case 240:
        args[0] = "commandDisplayString";
        break;
      case 241:
        args[0] = "r";
        break;
      case 242:
        args[0] = "text";
        break;
      case 243:
        args[0] = "type";
        break;
      case 244:
        args[0] = "exitStatus";
        break;
      case 245:
        args[0] = "e";
        break;
      case 246:
        args[0] = "string";
        break;
      case 253:
      case 256:
        args[0] = "communication";
        break;
      case 264:
        args[0] = "frameAddr";
        break;
      case 270:
        args[0] = "driverDelegate";
        break;
      case 275:
        args[0] = "currentExclusiveThread";
        break;
      case 276:
        args[0] = "transition";
        break;
      case 282:
      case 283:
      case 285:
      case 298:
      case 300:
        args[0] = "registerNames";
        break;
      case 297:
      case 299:
        args[0] = "architecture";
        break;
      default:
        args[0] = "regexp";
        break;
    }
    // Slot 1 holds the method name for return-value indexes and the class path otherwise.
    switch (index) {
      case 7:
        args[1] = "getProcessHandler";
        break;
      case 11:
        args[1] = "getInterruptSignalName";
        break;
      case 13:
      case 14:
        args[1] = "shellQuote";
        break;
      case 21:
        args[1] = "gdbShow";
        break;
      case 26:
        args[1] = "loadCoreDump";
        break;
      case 33:
        args[1] = "loadForRemote";
        break;
      case 42:
        args[1] = "createDupFdCall";
        break;
      case 46:
        args[1] = "getShellWrapper";
        break;
      case 48:
      case 50:
        args[1] = "getShellCommandLineString";
        break;
      case 52:
        args[1] = "getInferiorArgs";
        break;
      case 54:
        args[1] = "quoteParametersForIORedirectionOnWindows";
        break;
      case 59:
        args[1] = "extractErrorLinesFromOutput";
        break;
      case 60:
        args[1] = "listVarObjects";
        break;
      case 61:
        args[1] = "getLastStopThread";
        break;
      case 71:
        args[1] = "jumpToLine";
        break;
      case 74:
        args[1] = "jumpToAddress";
        break;
      case 84:
        args[1] = "addWatchpoint";
        break;
      case 85:
        args[1] = "doGetWatchpointExpression";
        break;
      case 87:
        args[1] = "addBreakpoint";
        break;
      case 89:
        args[1] = "addAddressBreakpoint";
        break;
      case 94:
        args[1] = "doGdbBreakInsert";
        break;
      case 96:
        args[1] = "addSymbolicBreakpoint";
        break;
      case 105:
        args[1] = "doReadStopPlaceAsync";
        break;
      case 107:
        args[1] = "doReadSelectedFrameChangedAsync";
        break;
      case 108:
        args[1] = "getThreads";
        break;
      case 109:
        args[1] = "doGetThreads";
        break;
      case 113:
        args[1] = "extractThreadId";
        break;
      case 115:
        args[1] = "getFrames";
        break;
      case 116:
      case 117:
        args[1] = "doGetFrames";
        break;
      case 122:
      case 123:
        args[1] = "getVariables";
        break;
      case 124:
        args[1] = "doGetFrameAddr";
        break;
      case 125:
        args[1] = "doGetFrameVariables";
        break;
      case 126:
        args[1] = "doLoadFrameVariable";
        break;
      case 128:
        args[1] = "getData";
        break;
      case 131:
        args[1] = "getVariableID";
        break;
      case 133:
        args[1] = "getVariableChildren";
        break;
      case 135:
      case 136:
        args[1] = "doGetVariableChildren";
        break;
      case 138:
        args[1] = "doGetPlainVariableChildren";
        break;
      case 140:
      case 141:
        args[1] = "doListChildren";
        break;
      case 144:
      case 145:
        args[1] = "doGetRegisterChildren";
        break;
      case 146:
        args[1] = "doGetMapChildren";
        break;
      case 148:
        args[1] = "doCreateVar";
        break;
      case 151:
        args[1] = "doReadVariable";
        break;
      case 153:
        args[1] = "doLoadVariableStatic";
        break;
      case 162:
      case 166:
        args[1] = "evaluate";
        break;
      case 169:
        args[1] = "disassembleFunction";
        break;
      case 171:
        args[1] = "disassemble";
        break;
      case 174:
      case 175:
      case 176:
        args[1] = "doDisassembleFunction";
        break;
      case 179:
        args[1] = "doDisassemble";
        break;
      case 186:
        args[1] = "doDataDisassemble";
        break;
      case 187:
        args[1] = "getLoadedModules";
        break;
      case 189:
        args[1] = "getModuleSections";
        break;
      case 190:
        args[1] = "doGetSectionsMap";
        break;
      case 192:
        args[1] = "doReadSectionsMap";
        break;
      case 194:
        args[1] = "dumpMemory";
        break;
      case 198:
      case 200:
        args[1] = "executeInterpreterCommand";
        break;
      case 202:
      case 203:
      case 204:
        args[1] = "completeConsoleCommand";
        break;
      case 206:
      case 207:
      case 208:
        args[1] = "doCompleteConsoleCommand";
        break;
      case 216:
        args[1] = "createConsoleCommand";
        break;
      case 218:
        args[1] = "createMI2Command";
        break;
      case 219:
        args[1] = "onStoppedThreadAndFrame";
        break;
      case 227:
        args[1] = "sendRequest";
        break;
      case 230:
        args[1] = "sendRequestAndWaitForDone";
        break;
      case 233:
        args[1] = "sendRequestAndWaitForRunning";
        break;
      case 236:
        args[1] = "sendSilentRequest";
        break;
      case 239:
        args[1] = "sendSilentRequestAndWaitForDone";
        break;
      case 258:
        args[1] = "getDescriptionFromValue";
        break;
      case 259:
        args[1] = "doListFrameVariables";
        break;
      case 262:
      case 263:
        args[1] = "escapeVariadicArgIfNeeded";
        break;
      case 266:
        args[1] = "makeFVKey";
        break;
      case 267:
        args[1] = "getHostMachine";
        break;
      case 269:
        args[1] = "toEnvPath";
        break;
      case 284:
        args[1] = "getRegisters";
        break;
      case 286:
      case 287:
      case 288:
        args[1] = "doGetRegisters";
        break;
      case 289:
        args[1] = "getRegisterSets";
        break;
      case 290:
      case 291:
        args[1] = "getArchInfo";
        break;
      case 292:
      case 293:
      case 294:
      case 295:
        args[1] = "computeArchitecture";
        break;
      case 296:
        args[1] = "computeRegisterNames";
        break;
      case 301:
      case 302:
        args[1] = "getInternalGdbRegisterSets";
        break;
      default:
        args[1] = "com/jetbrains/cidr/execution/debugger/backend/gdb/GDBDriver";
        break;
    }
    // Slot 2 holds the method name for parameter indexes and stays unset for return-value indexes.
    switch (index) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        args[2] = "<init>";
        break;
      case 7:
      case 11:
      case 13:
      case 14:
      case 21:
      case 26:
      case 33:
      case 42:
      case 46:
      case 48:
      case 50:
      case 52:
      case 54:
      case 59:
      case 60:
      case 61:
      case 71:
      case 74:
      case 84:
      case 85:
      case 87:
      case 89:
      case 94:
      case 96:
      case 105:
      case 107:
      case 108:
      case 109:
      case 113:
      case 115:
      case 116:
      case 117:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 128:
      case 131:
      case 133:
      case 135:
      case 136:
      case 138:
      case 140:
      case 141:
      case 144:
      case 145:
      case 146:
      case 148:
      case 151:
      case 153:
      case 162:
      case 166:
      case 169:
      case 171:
      case 174:
      case 175:
      case 176:
      case 179:
      case 186:
      case 187:
      case 189:
      case 190:
      case 192:
      case 194:
      case 198:
      case 200:
      case 202:
      case 203:
      case 204:
      case 206:
      case 207:
      case 208:
      case 216:
      case 218:
      case 219:
      case 227:
      case 230:
      case 233:
      case 236:
      case 239:
      case 258:
      case 259:
      case 262:
      case 263:
      case 266:
      case 267:
      case 269:
      case 284:
      case 286:
      case 287:
      case 288:
      case 289:
      case 290:
      case 291:
      case 292:
      case 293:
      case 294:
      case 295:
      case 296:
      case 301:
      case 302:
        break;
      case 8:
        args[2] = "removeWatchpoint";
        break;
      case 9:
        args[2] = "addSymbolsFile";
        break;
      case 10:
        args[2] = "setState";
        break;
      case 12:
        args[2] = "shellQuote";
        break;
      case 15:
      case 16:
        args[2] = "warnUser";
        break;
      case 17:
      case 18:
      case 19:
        args[2] = "gdbSet";
        break;
      case 20:
        args[2] = "gdbShow";
        break;
      case 22:
        args[2] = "loadForLaunch";
        break;
      case 23:
        args[2] = "loadForAttach";
        break;
      case 24:
      case 25:
      case 27:
      case 28:
      case 29:
        args[2] = "loadCoreDump";
        break;
      case 30:
        args[2] = "targetSelectCore";
        break;
      case 31:
      case 32:
      case 34:
      case 35:
      case 36:
        args[2] = "loadForRemote";
        break;
      case 37:
        args[2] = "doAddPathMapping";
        break;
      case 38:
        args[2] = "tryLoadIndirectSymbols";
        break;
      case 39:
        args[2] = "doLoadExecutable";
        break;
      case 40:
        args[2] = "launch";
        break;
      case 41:
        args[2] = "createDupFdCall";
        break;
      case 43:
        args[2] = "doWrapExec";
        break;
      case 44:
      case 45:
        args[2] = "getShellWrapper";
        break;
      case 47:
      case 49:
        args[2] = "getShellCommandLineString";
        break;
      case 51:
        args[2] = "getInferiorArgs";
        break;
      case 53:
        args[2] = "quoteParametersForIORedirectionOnWindows";
        break;
      case 55:
        args[2] = "doSelectWinbreakBinary";
        break;
      case 56:
      case 57:
        args[2] = "connectTo";
        break;
      case 58:
        args[2] = "extractErrorLinesFromOutput";
        break;
      case 62:
        args[2] = "stepInto";
        break;
      case 63:
        args[2] = "stepOver";
        break;
      case 64:
        args[2] = "stepOut";
        break;
      case 65:
        args[2] = "asyncStepOutUntilFrameWithDebugInfo";
        break;
      case 66:
      case 67:
      case 68:
        args[2] = "runTo";
        break;
      case 69:
      case 70:
        args[2] = "jumpToLine";
        break;
      case 72:
      case 73:
        args[2] = "jumpToAddress";
        break;
      case 75:
      case 76:
        args[2] = "doJumpToAddress";
        break;
      case 77:
      case 78:
        args[2] = "addPathMapping";
        break;
      case 79:
      case 80:
        args[2] = "addForcedFileMapping";
        break;
      case 81:
      case 82:
      case 83:
        args[2] = "addWatchpoint";
        break;
      case 86:
        args[2] = "addBreakpoint";
        break;
      case 88:
        args[2] = "addAddressBreakpoint";
        break;
      case 90:
        args[2] = "interruptAndExecuteConsole";
        break;
      case 91:
        args[2] = "doInsertBreakpoint";
        break;
      case 92:
        args[2] = "doInsertAddressBreakpoint";
        break;
      case 93:
        args[2] = "doGdbBreakInsert";
        break;
      case 95:
        args[2] = "addSymbolicBreakpoint";
        break;
      case 97:
        args[2] = "doInsertSymbolicBreakpoint";
        break;
      case 98:
        args[2] = "removeCodepoints";
        break;
      case 99:
      case 100:
        args[2] = "readBreakpointLocation";
        break;
      case 101:
        args[2] = "readBreakpoint";
        break;
      case 102:
        args[2] = "doReadStopPlace";
        break;
      case 103:
        args[2] = "doReadReturnValue";
        break;
      case 104:
        args[2] = "doReadStopPlaceAsync";
        break;
      case 106:
        args[2] = "doReadSelectedFrameChangedAsync";
        break;
      case 110:
      case 111:
        args[2] = "doReadThreadInfo";
        break;
      case 112:
        args[2] = "extractThreadId";
        break;
      case 114:
        args[2] = "getFrames";
        break;
      case 118:
        args[2] = "doReadFrame";
        break;
      case 119:
        args[2] = "isIndirectSymbolFrame";
        break;
      case 120:
      case 121:
        args[2] = "getVariables";
        break;
      case 127:
        args[2] = "getData";
        break;
      case 129:
        args[2] = "getDescription";
        break;
      case 130:
        args[2] = "getVariableID";
        break;
      case 132:
        args[2] = "getVariableChildren";
        break;
      case 134:
        args[2] = "doGetVariableChildren";
        break;
      case 137:
        args[2] = "doGetPlainVariableChildren";
        break;
      case 139:
        args[2] = "doListChildren";
        break;
      case 142:
      case 143:
        args[2] = "doVisitCppClassChildren";
        break;
      case 147:
        args[2] = "doCreateVar";
        break;
      case 149:
      case 150:
        args[2] = "doReadVariable";
        break;
      case 152:
        args[2] = "doLoadVariableStatic";
        break;
      case 154:
        args[2] = "doLoadVariable";
        break;
      case 155:
      case 156:
      case 157:
        args[2] = "doReadLoadedData";
        break;
      case 158:
      case 159:
        args[2] = "doUpdateLoadedData";
        break;
      case 160:
        args[2] = "getChildrenCount";
        break;
      case 161:
      case 163:
      case 164:
      case 165:
        args[2] = "evaluate";
        break;
      case 167:
      case 168:
        args[2] = "disassembleFunction";
        break;
      case 170:
        args[2] = "disassemble";
        break;
      case 172:
      case 173:
        args[2] = "doDisassembleFunction";
        break;
      case 177:
        args[2] = "doDisassembleRange";
        break;
      case 178:
        args[2] = "doDisassemble";
        break;
      case 180:
      case 181:
      case 182:
        args[2] = "parseInstruction";
        break;
      case 183:
        args[2] = "parseOpcodeBytes";
        break;
      case 184:
        args[2] = "doGetFunctionStart";
        break;
      case 185:
        args[2] = "doDataDisassemble";
        break;
      case 188:
        args[2] = "getModuleSections";
        break;
      case 191:
        args[2] = "doReadSectionsMap";
        break;
      case 193:
        args[2] = "dumpMemory";
        break;
      case 195:
        args[2] = "bytesFromString";
        break;
      case 196:
        args[2] = "executeShellCommand";
        break;
      case 197:
      case 199:
        args[2] = "executeInterpreterCommand";
        break;
      case 201:
        args[2] = "completeConsoleCommand";
        break;
      case 205:
        args[2] = "doCompleteConsoleCommand";
        break;
      case 209:
        args[2] = "handleSignal";
        break;
      case 210:
        args[2] = "cancelSymbolsDownload";
        break;
      case 211:
      case 212:
      case 213:
      case 214:
      case 215:
        args[2] = "createConsoleCommand";
        break;
      case 217:
        args[2] = "createMI2Command";
        break;
      case 220:
        args[2] = "atSourceLine";
        break;
      case 221:
        args[2] = "atAddress";
        break;
      case 222:
        args[2] = "atFunction";
        break;
      case 223:
      case 224:
        args[2] = "buildRequest";
        break;
      case 225:
      case 226:
        args[2] = "sendRequest";
        break;
      case 228:
      case 229:
        args[2] = "sendRequestAndWaitForDone";
        break;
      case 231:
      case 232:
        args[2] = "sendRequestAndWaitForRunning";
        break;
      case 234:
      case 235:
        args[2] = "sendSilentRequest";
        break;
      case 237:
      case 238:
        args[2] = "sendSilentRequestAndWaitForDone";
        break;
      case 240:
      case 241:
        args[2] = "sendRequestOrSpecialCommunication";
        break;
      case 242:
      case 243:
        args[2] = "handleDebuggerOutput";
        break;
      case 244:
        args[2] = "handleTargetTerminated";
        break;
      case 245:
      case 246:
        args[2] = "messageContains";
        break;
      case 247:
      case 248:
        args[2] = "waitForSemaphore";
        break;
      case 249:
        args[2] = "processResponse";
        break;
      case 250:
        args[2] = "doProcessResponse";
        break;
      case 251:
      case 252:
      case 253:
        args[2] = "doProcessAsyncStopPlace";
        break;
      case 254:
      case 255:
      case 256:
        args[2] = "processBreakpointHit";
        break;
      case 257:
        args[2] = "getDescriptionFromValue";
        break;
      case 260:
        args[2] = "doGetExpressionType";
        break;
      case 261:
        args[2] = "escapeVariadicArgIfNeeded";
        break;
      case 264:
      case 265:
        args[2] = "makeFVKey";
        break;
      case 268:
        args[2] = "toEnvPath";
        break;
      case 270:
        args[2] = "setThreadFrameInfoDriverDelegate";
        break;
      case 271:
        args[2] = "initSupportsFreezeOtherThreads";
        break;
      case 272:
        args[2] = "checkSupportsFreezeOtherThreads";
        break;
      case 273:
        args[2] = "freezeOtherThreads";
        break;
      case 274:
        args[2] = "unfreezeAllThreads";
        break;
      case 275:
      case 276:
        args[2] = "updateExclusiveThread";
        break;
      case 277:
        args[2] = "writeMemory";
        break;
      case 278:
      case 279:
      case 280:
      case 281:
      case 282:
      case 283:
        args[2] = "getRegisters";
        break;
      case 285:
        args[2] = "doGetRegisters";
        break;
      case 297:
      case 298:
        args[2] = "computeRegisterSets";
        break;
      case 299:
      case 300:
        args[2] = "getUserFriendlyRegisterSets";
        break;
      default:
        args[2] = "setMIOutputFilterInTests";
        break;
    }
    String errorMessage = String.format(format, args);
    RuntimeException throwable;
    switch (index) {
      case 7:
      case 11:
      case 13:
      case 14:
      case 21:
      case 26:
      case 33:
      case 42:
      case 46:
      case 48:
      case 50:
      case 52:
      case 54:
      case 59:
      case 60:
      case 61:
      case 71:
      case 74:
      case 84:
      case 85:
      case 87:
      case 89:
      case 94:
      case 96:
      case 105:
      case 107:
      case 108:
      case 109:
      case 113:
      case 115:
      case 116:
      case 117:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 128:
      case 131:
      case 133:
      case 135:
      case 136:
      case 138:
      case 140:
      case 141:
      case 144:
      case 145:
      case 146:
      case 148:
      case 151:
      case 153:
      case 162:
      case 166:
      case 169:
      case 171:
      case 174:
      case 175:
      case 176:
      case 179:
      case 186:
      case 187:
      case 189:
      case 190:
      case 192:
      case 194:
      case 198:
      case 200:
      case 202:
      case 203:
      case 204:
      case 206:
      case 207:
      case 208:
      case 216:
      case 218:
      case 219:
      case 227:
      case 230:
      case 233:
      case 236:
      case 239:
      case 258:
      case 259:
      case 262:
      case 263:
      case 266:
      case 267:
      case 269:
      case 284:
      case 286:
      case 287:
      case 288:
      case 289:
      case 290:
      case 291:
      case 292:
      case 293:
      case 294:
      case 295:
      case 296:
      case 301:
      case 302:
        throwable = new IllegalStateException(errorMessage);
        break;
      default:
        throwable = new IllegalArgumentException(errorMessage);
        break;
    }
    throw throwable;
  }

  /**
   * Start commands wait up to the load timeout, which is meant for slower work such as loading and
   * launching.
   */
  protected interface StartCommand<T> extends Command<T> {
    @Override
    default long getTimeout() {
      return getLoadTimeoutMs();
    }
  }

  /**
   * Takes the pending-attach semaphore before attaching, so the first stop afterwards only wakes
   * this command. It then reads target info, reports the attach and continues the target unless
   * the configuration says not to.
   */
  protected abstract class AttachConnectCommand implements LaunchCommand {
    @Override
    @NotNull
    public Integer call() throws ExecutionException, DebuggerCommandException {
      myPendingForAttachNotification.down();
      int pid;
      try {
        pid = attach();
        waitForSemaphore(myPendingForAttachNotification);
      }
      finally {
        // Released in finally so a failed attach does not leave the next stop swallowed.
        myPendingForAttachNotification.up();
      }

      doReadTargetInfo();
      whenAttached();
      // The target continues for any other configuration type, or when the GDB configuration asks
      // for it.
      if (!(myStarter instanceof GDBDriverConfiguration gdbConfiguration) || gdbConfiguration.getContinueAfterAttachNeeded()) {
        sendRequestAndWaitForRunning("-exec-continue");
      }
      return pid;
    }

    protected abstract int attach() throws ExecutionException, DebuggerCommandException;

    protected abstract void whenAttached() throws ExecutionException, DebuggerCommandException;
  }

  // Default visitor over struct children: accepts every real and fake child
  private static class StructChildrenVisitor {
    boolean visitRealChild(@NotNull GDBTuple child) {
      return true;
    }

    boolean visitFakeChild(@NotNull LLValue fakeChild, int childrenCount) throws ExecutionException, DebuggerCommandException {
      return true;
    }
  }

  /**
   * One request written to GDB: its command, event flags, thread plan, the console output
   * collected for it and the signals received while it was current.
   */
  protected class Communication {

    public Communication(@NotNull String command) {
      this(command, false, false, false, false, false, ThreadPlan.DEFAULT);
    }

    public Communication(@NotNull String command,
                         boolean suppressOutputEvent,
                         boolean suppressRunningEvent,
                         boolean suppressTargetFinishedEvent,
                         boolean suppressRunningResult,
                         boolean tearDownRequest,
                         @NotNull ThreadPlan threadPlan) {
      this.command = command;
      // Newlines would split the command into several MI lines; only the "end" of a multi-line
      // console command may contain them.
      CidrDebuggerLog.LOG.assertTrue(!StringUtil.containsLineBreak(command) || isMultilineCommand(),
                     "MI command must not contain unescaped newlines: " + command);
      this.suppressOutputEvent = suppressOutputEvent;
      this.suppressRunningEvent = suppressRunningEvent;
      this.suppressTargetFinishedEvent = suppressTargetFinishedEvent;
      this.suppressRunningResult = suppressRunningResult;
      this.tearDownRequest = tearDownRequest;
      myThreadPlan = threadPlan;
    }

    @NotNull public final String command;
    public final boolean suppressOutputEvent;
    public final boolean suppressRunningEvent;
    public final boolean suppressTargetFinishedEvent;
    public final boolean suppressRunningResult;
    public final boolean tearDownRequest;
    @NotNull public final ThreadPlan myThreadPlan;
    /**
     * A StringBuffer, appended by the output listener while the command thread may read it.
     */
    @NotNull public final StringBuffer consoleOutput = new StringBuffer();
    public int receivedSignalCount;

    protected boolean isMultilineCommand() {
      // Either "end" typed at the first continuation level or a whole block ending in "\nend" sent
      // outside prompt mode.
      int promptLevel = getPromptLevel();
      return promptLevel == 1 && command.equals("end") ||
             promptLevel == 0 && command.endsWith("\nend");
    }

    protected boolean usePokeCommandWorkaround() {
      // On Linux -exec-run and -target-attach, and on Windows multi-line commands, get an extra
      // token-0 command written right after them.
      if (isLinux() && command.startsWith("-exec-run")) {
        return true;
      }
      if (isLinux() && command.startsWith("-target-attach")) {
        return true;
      }
      if (isWindows() && isMultilineCommand()) {
        return true;
      }
      return false;
    }

    public void initiate() throws ExecutionException {
      // Becomes the current request only once the semaphore is taken, so earlier records are not
      // attributed to it.
      sendRequestOrSpecialCommunication(command, tearDownRequest, () -> {
        myCommunication = this;
        doInitiate();
      });
    }

    public void doInitiate() throws ExecutionException {
      doWrite(command);
      if (usePokeCommandWorkaround()) {
        doWrite(GDB_POKE_COMMAND);
      }
    }

    protected void doWrite(@NotNull String command) throws ExecutionException {
      try {
        doWriteIO(command);
      }
      catch (IOException e) {
        // A write failure after termination means the session ended rather than a real I/O error.
        if (isTerminated()) {
          throw new ExecutionFinishedException(e);
        }
        throw new ExecutionException(GDBBundle.message("error.cannot.send.request"), e);
      }
    }

    protected void doWriteIO(@NotNull String command) throws IOException {
      if (CidrDebuggerLog.LOG.isDebugEnabled()) CidrDebuggerLog.LOG.debug(">" + command);
      mySink.write(command + "\n");
      mySink.flush();
    }

    public Response createResponse(GDBResponse.@NotNull Record record) {
      return new ResultResponse(record, consoleOutput.toString(), receivedSignalCount);
    }

    @SuppressWarnings("SameParameterValue")
    public Response waitAndPokeForPrompt(int timeout) throws ExecutionException {
      return doWaitForResponse(true, timeout);
    }

    public @NotNull Response waitFor(GDBResponse.ResultRecord.Type... expectedTypes) throws ExecutionException, GDBCommandException {
      // Waits without a time limit; the command's own timeout in executeCommandNoUserException
      // bounds it. No expected types means any result is accepted.
      Response response = doWaitForResponse(false, 0);

      GDBResponse.Record result = response.getRecord();
      GDBResponse.RecordType resultType = result.getType();
      if (expectedTypes.length == 0 ||
          ArrayUtil.contains(resultType, expectedTypes)) return response;

      String errorMessage = response.getGDBErrorMessage();
      if (!"-exec-interrupt".equals(command) || !"mi_cmd_exec_interrupt: Inferior not executing.".equals(errorMessage)) {
        CidrDebuggerLog.LOG.warn("[UNEXPECTED] >" + command);
        CidrDebuggerLog.LOG.warn("[UNEXPECTED] <" + result);
      }
      if (getState() != TargetState.NOT_READY) {
        // GDB losing the process ends the target with an unknown status. A finished target cannot
        // answer "running", so that case also ends as finished.
        if ("ptrace: No such process.".equals(errorMessage)) {
          handleTargetTerminated(ExitStatus.UNKNOWN);
          throw new ExecutionFinishedException();
        }
        if (getState() == TargetState.FINISHED && ArrayUtil.contains(GDBResponse.ResultRecord.Type.running, expectedTypes)) {
          throw new ExecutionFinishedException();
        }
      }

      if (resultType == GDBResponse.ResultRecord.Type.error) {
        throw response.createGDBError();
      }
      throw unexpectedResponse(result);
    }

    @NotNull
    private Response doWaitForResponse(boolean isConsoleCommand, int timeout) throws ExecutionException {
      try (final CidrEventSpan ignored = new CidrEventSpan("debug", "doWaitForResponse", command)) {
        int totalTime = 0;
        // Poll intervals double from 125 ms. With timeout 1000, polls of 125, 250 and 500 ms total
        // 875, and the next 1000 ms poll brings the total to 1875, which fails.
        int timeStep = 125;
        //noinspection ConstantConditions
        final int EXP_BACK_OFF = 2;
        //noinspection InfiniteLoopStatement
        while (true) {
          Response result = myResultQueue.poll(timeStep, TimeUnit.MILLISECONDS);
          if (result != null) {
            return result;
          }

          totalTime += timeStep;
          if (timeout > 0 && totalTime > timeout) {
            throw new ExecutionException(GDBBundle.message("error.no.result.response.or.multiline.prompt.within.reasonable.amount.time"));
          }

          if (isConsoleCommand) {
            // poke a console command with an empty line while waiting
            doWrite("\n");
          }

          timeStep *= EXP_BACK_OFF;
        }
      }
      catch (InterruptedException e) {
        throw new ExecutionException(GDBBundle.message("error.execution.interrupted"), e);
      }
    }

    /**
     * Sets a convenience variable; token 0 makes its result dropped.
     */
    private static final String GDB_POKE_COMMAND = "0-gdb-set $__poke_gdb=1";
  }

  /**
   * Decides per request whether a stop is reported. false means the plan has taken over, for
   * example to keep stepping.
   */
  protected interface ThreadPlan {
    ThreadPlan DEFAULT = new ThreadPlan() {};

    default boolean onSteppingFinished(@NotNull StopPlace stopPlace) throws ExecutionException {
      return true;
    }

    default boolean onBreakpointHit(@NotNull StopPlace stopPlace, int breakpointNumber) throws ExecutionException {
      return true;
    }

    @FunctionalInterface
    interface SteppingFinished extends ThreadPlan {
      @Override
      boolean onSteppingFinished(@NotNull StopPlace stopPlace) throws ExecutionException;
    }

    @FunctionalInterface
    interface BreakpointHit extends ThreadPlan {
      @Override
      boolean onBreakpointHit(@NotNull StopPlace stopPlace, int breakpointNumber) throws ExecutionException;
    }
  }

  /**
   * Suspended command with the evaluation timeout, whose expression names the timeout error.
   */
  public abstract static class EvaluationCommand<T> implements SuspendedCommand<T> {
    public EvaluationCommand(@NotNull String expression) {
      myExpression = expression;
    }

    @NotNull
    public String getExpression() { return myExpression; }

    @Override
    public long getTimeout() {
      return getEvaluationTimeoutMs();
    }

    @NotNull private final String myExpression;
  }

  /**
   * Builder for one request: the formatted command, which events to suppress and the thread plan;
   * send() turns it into a Communication.
   */
  protected class Request {
    @NotNull private final String myCommand;
    private boolean mySuppressOutputEvent;
    private boolean mySuppressRunningEvent;
    private boolean mySuppressTargetFinishedEvent;
    private boolean mySuppressRunningResult;
    @NotNull private ThreadPlan myThreadPlan = ThreadPlan.DEFAULT;
    private boolean myTearDownRequest;

    public Request(@NotNull String command) {
      myCommand = command;
    }

    @NotNull
    public Communication send() throws ExecutionException {
      Communication communication = new Communication(myCommand, mySuppressOutputEvent, mySuppressRunningEvent, mySuppressTargetFinishedEvent, mySuppressRunningResult, myTearDownRequest,
                                                      myThreadPlan);
      communication.initiate();
      return communication;
    }

    @NotNull
    public String getCommand() { return myCommand; }

    public Request suppressAll() {
      // Does not suppress target-finished events, so an exit during a silent request is still
      // reported.
      return suppressOutputEvent().suppressRunningEvent().suppressRunningResult();
    }

    public Request suppressOutputEvent() {
      return suppressOutputEvent(true);
    }

    public Request suppressOutputEvent(boolean suppressOutputEvent) {
      mySuppressOutputEvent = suppressOutputEvent;
      return this;
    }

    public Request suppressRunningEvent() {
      return suppressRunningEvent(true);
    }

    public Request suppressRunningEvent(boolean suppressRunningEvent) {
      mySuppressRunningEvent = suppressRunningEvent;
      return this;
    }

    public Request suppressTargetFinishedEvent() {
      return suppressTargetFinishedEvent(true);
    }

    public Request suppressTargetFinishedEvent(boolean suppressTargetFinishedEvent) {
      mySuppressTargetFinishedEvent = suppressTargetFinishedEvent;
      return this;
    }

    public Request suppressRunningResult() {
      return suppressRunningResult(true);
    }

    public Request suppressRunningResult(boolean suppressRunningResult) {
      mySuppressRunningResult = suppressRunningResult;
      return this;
    }

    /**
     * Teardown requests may be sent while GDB is already terminating.
     */
    private Request tearDownRequest(boolean tearDownRequest) {
      myTearDownRequest = tearDownRequest;
      return this;
    }

    public Request withThreadPlan(@Nullable ThreadPlan threadPlan) {
      // Null restores the default plan, which reports every stop.
      myThreadPlan = threadPlan != null ? threadPlan : ThreadPlan.DEFAULT;
      return this;
    }

    public Request onSteppingFinished(@Nullable ThreadPlan.SteppingFinished threadPlan) {
      return withThreadPlan(threadPlan);
    }
  }

  /**
   * Creates a variable object for the value's name in the remembered thread and frame on first
   * load, and keeps the frame key with the data.
   */
  private class FrameValueLoader implements LLValueLoader {
    @NotNull private final String myFvKey;
    private final long myThreadId;
    private final int myFrameIndex;

    FrameValueLoader(@NotNull String fvKey, long threadId, int frameIndex) {
      myFvKey = fvKey;
      myThreadId = threadId;
      myFrameIndex = frameIndex;
    }

    @Override
    public void loadValue(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
      String name = value.getName();

      GDBResponse.Record varObj = doCreateVar(name, myThreadId, myFrameIndex);
      String id = varObj.getResultList().getRequiredString("name");
      String v = varObj.getResultList().getString("value", "");

      LLValueLoadedData data = doReadLoadedData(varObj.getResultList(), id, myFvKey, v);
      doUpdateLoadedData(value, data);
    }
  }

  /**
   * For children listed without values: keeps the counts already read and fetches only the value
   * and display hint.
   */
  private class CreatedValueLoader implements LLValueLoader {
    @NotNull private final LLValueLoadedData partialLoadedData;

    CreatedValueLoader(@NotNull LLValueLoadedData partialLoadedData) {
      this.partialLoadedData = partialLoadedData;
    }

    @Override
    public void loadValue(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
      String id = partialLoadedData.id;

      GDBTuple varObj = sendRequestAndWaitForDone("-var-evaluate-expression %s", stringify(id)).getResultList();
      String val = varObj.getRequiredString("value");
      String displayHint = varObj.getString("displayhint", "");

      doUpdateLoadedData(value, new LLValueLoadedData(
        id, partialLoadedData.fvKey, partialLoadedData.childrenCount, partialLoadedData.isDynamic, partialLoadedData.hasDynamicChildren,
        val, displayHint));
    }
  }

  /**
   * A result record together with the console output and signal count collected up to it.
   */
  private static class ResultResponse implements Response {
    @NotNull private final GDBResponse.Record myRecord;
    @NotNull private final String myOutput;
    private final int myReceivedSignalCount;

    ResultResponse(@NotNull GDBResponse.Record record, @NotNull String output, int receivedSignalCount) {
      myRecord = record;
      myOutput = output;
      myReceivedSignalCount = receivedSignalCount;
    }

    @Override
    @NotNull
    public GDBResponse.Record getRecord() {
      return myRecord;
    }

    @Override
    @NotNull
    public String getOutput() {
      return myOutput;
    }

    @Override
    public int getReceivedSignalCount() {
      return myReceivedSignalCount;
    }
  }

  protected interface Response {
    /**
     * Queued when a continuation prompt appears; only getOutput works on it, and it returns "".
     */
    Response NULL = new Response() {
      @Override
      @NotNull
      public GDBResponse.Record getRecord() {
        throw new UnsupportedOperationException();
      }

      @Override
      @NotNull
      public String getOutput() {
        return "";
      }

      @Override
      public int getReceivedSignalCount() {
        throw new UnsupportedOperationException();
      }
    };

    @NotNull
    GDBResponse.Record getRecord() throws ExecutionException;

    @NotNull
    default GDBTuple getResultList() throws ExecutionException {
      return getRecord().getResultList();
    }

    @NotNull
    @NlsSafe
    String getOutput() throws ExecutionException;

    default void checkError() throws ExecutionException {
    }

    /**
     * Uses GDB's "msg" text, or a generic message when there is none.
     */
    @NotNull
    default GDBCommandException createGDBError() throws ExecutionException {
      String error = getGDBErrorMessage();
      if (error == null) {
        error = "Unknown GDB error";
      }
      return new GDBCommandException(this, error);
    }

    @Nullable
    default String getGDBErrorMessage() throws ExecutionException {
      return getRecord().getResultList().getString("msg");
    }

    int getReceivedSignalCount() throws ExecutionException;
  }

  /**
   * Queued failure; each access throws a freshly built exception.
   */
  private static class ErrorResponse implements Response {

    @NotNull private final NotNullProducer<ExecutionException> myErrorSupplier;

    ErrorResponse(@Nullable Throwable cause) {
      this(() -> new ExecutionException(cause));
    }

    ErrorResponse(@NlsContexts.DialogMessage @Nullable String message, @Nullable Throwable cause) {
      this(() -> new ExecutionException(message, cause));
    }

    ErrorResponse(@NotNull NotNullProducer<ExecutionException> errorSupplier) {
      myErrorSupplier = errorSupplier;
    }

    @NotNull
    public ExecutionException getError() {
      return myErrorSupplier.produce();
    }

    @Override
    @NotNull
    public GDBResponse.Record getRecord() throws ExecutionException {
      throw getError();
    }

    @Override
    @NotNull
    public String getOutput() throws ExecutionException {
      throw getError();
    }

    @Override
    public void checkError() throws ExecutionException {
      throw getError();
    }

    @Override
    public int getReceivedSignalCount() throws ExecutionException {
      throw getError();
    }
  }

  /**
   * The key and value of one map element; doGetVariableChildren returns them as its two children.
   */
  private static class MapElement {
    @NotNull
    private final LLValue myKey;
    @NotNull
    private final LLValue myValue;

    MapElement(@NotNull LLValue key, @NotNull LLValue value) {
      myKey = key;
      myValue = value;
    }

    @NotNull
    public LLValue getKey() {
      return myKey;
    }

    @NotNull
    public LLValue getValue() {
      return myValue;
    }
  }

  /**
   * Everything known about a loaded value: its variable object id, frame key, children facts and
   * the LLValueData shown to the user.
   */
  protected static class LLValueLoadedData {
    @NotNull public final String id;
    @Nullable public final String fvKey;
    @Nullable public final Integer childrenCount;
    public final boolean isDynamic;
    public final boolean isMap;
    public final boolean isRegister;
    public final boolean hasDynamicChildren;

    @NotNull public final LLValueData data;

    public LLValueLoadedData(@NotNull String id,
                             @Nullable String fvKey,
                             @Nullable Integer childrenCount,
                             boolean isDynamic,
                             boolean hasDynamicChildren,
                             @NotNull String value,
                             @Nullable String displayHint) {
      this(id, fvKey, childrenCount, isDynamic, hasDynamicChildren, value, displayHint, false);
    }

    public LLValueLoadedData(@NotNull String id,
                             @Nullable String fvKey,
                             @Nullable Integer childrenCount,
                             boolean isDynamic,
                             boolean hasDynamicChildren,
                             @NotNull String value,
                             @Nullable String displayHint,
                             boolean isRegister) {
      this.id = id;
      this.fvKey = fvKey;
      this.childrenCount = childrenCount;
      this.isDynamic = isDynamic;
      this.hasDynamicChildren = hasDynamicChildren;
      // The value is a map when the display hint, before any '=', is "map".
      this.isMap = displayHint != null && "map".equals(displayHint.split("=", 2)[0]);
      this.isRegister = isRegister;

      // A collapsed "{...}" value is replaced by the description carried in the display hint
      String descriptionFromDisplayHint = extractDescriptionFromDisplayHint(displayHint);
      // A collapsed "{...}" is replaced by the text after '=' in the display hint.
      if (descriptionFromDisplayHint != null && value.equals("{...}")) {
        value = descriptionFromDisplayHint;
      }

      Pair<String, String> valueAndDescription = getDescriptionFromValue(value);
      value = valueAndDescription.first;
      String description = valueAndDescription.second;

      // 256 matches GDB's element limit, so a description this long may have been cut short.
      boolean hasLongerDescription = description != null && description.length() >= 256;
      // Children may exist when the count is positive or the value is dynamic.
      boolean mayHaveChildren = (childrenCount != null && childrenCount > 0) || hasDynamicChildren || isDynamic;

      data = new LLValueData(value, description, hasLongerDescription, mayHaveChildren, isDynamic);
    }

    public boolean mayHaveChildren() {
      return data.mayHaveChildren();
    }

    @Nullable
    private static String extractDescriptionFromDisplayHint(@Nullable String displayHint) {
      if (displayHint != null) {
        int eqIndex = displayHint.indexOf('=');
        if (eqIndex != -1) {
          return displayHint.substring(eqIndex + 1);
        }
      }
      return null;
    }
  }

  /**
   * Keeps the response, so callers can show GDB's full output along with the message.
   */
  private static class GDBCommandException extends DebuggerCommandException {
    @NotNull
    private final Response myResponse;

    GDBCommandException(@NotNull Response response, @NotNull String error) {
      super(error);
      myResponse = response;
    }

    @NotNull
    public Response getResponse() {
      return myResponse;
    }
  }

  @SuppressWarnings("UnusedReturnValue")
  public interface Bridge {
    @NotNull
    <T> CompletableFuture<T> executeAsyncCommand(@NotNull Command<T> command);

    @NotNull
    <T> T executeCommand(@NotNull Command<T> command) throws ExecutionException, DebuggerCommandException;

    @NotNull
    String sendSilentRequestAndGetOutput(@PrintFormat @NonNls @NotNull String command, Object @NotNull ... args)
      throws ExecutionException, GDBCommandException;

    @NotNull
    LLFrame doReadFrame(int level, @NotNull GDBTuple frame) throws ExecutionException, DebuggerCommandException;

    @NotNull
    DebuggerDriver.ResultList<LLFrame> doGetFrames(long threadId, int from, int count, boolean untilFirstLineWithCode)
      throws ExecutionException, DebuggerCommandException;

    @NotNull
    List<LLValue> doGetFrameVariables(final long threadId, final int frameIndex) throws ExecutionException, DebuggerCommandException;

    @NotNull
    LLValueData doEvaluateAndLoad(long threadId, int frameIndex, final String expression, @Nullable String origin)
      throws ExecutionException, DebuggerCommandException;

    @Nullable
    StopPlace getStopPlace();

    @NotNull
    LLValueData doLoadVariableData(@NotNull LLValue var) throws ExecutionException, DebuggerCommandException;

    @NotNull
    ResultList<LLValue> doGetVariableChildren(@NotNull LLValue var, int offset, int count) throws ExecutionException, DebuggerCommandException;

    @NotNull
    LLValue doEvaluate(final long threadId, final int frameIndex, final String expression, final @Nullable DebuggerLanguage language)
      throws ExecutionException, DebuggerCommandException;

    @Nullable
    LLValue doReadReturnValue(@NotNull GDBTuple tuple, long threadId, int frameIndex)
      throws ExecutionException, DebuggerCommandException;

    /** The variables of the frame in the thread gdb has in focus (thread id -1: no --thread argument). */
    @NotNull
    default List<LLValue> doGetVariables(@NotNull LLFrame frame) throws ExecutionException, DebuggerCommandException {
      return doGetFrameVariables(-1, frame.getIndex());
    }

    /** Evaluates the expression in the frame of the thread gdb has in focus. */
    @NotNull
    default LLValue doEvaluate(@NotNull LLFrame frame, String expression, @Nullable DebuggerLanguage language)
      throws ExecutionException, DebuggerCommandException {
      return doEvaluate(-1, frame.getIndex(), expression, language);
    }
  }

  /**
   * Forwards stop-place, thread, frame, variable and evaluation requests through a bridge.
   */
  public interface ThreadFrameInfoDriverDelegate {
    /**
     * Runs as an async command, so the stop place is read after the command current when the stop
     * arrived.
     */
    @NotNull
    default CompletableFuture<DebuggerDriver.StopPlace> doReadStopPlaceAsync(@NotNull GDBDriver.Bridge bridge, @NotNull GDBDriver driver, @NotNull GDBTuple stopTuple) {
      // Failures are logged; the future then completes with a null result
      return driver.executeAsyncCommand(() -> driver.doReadStopPlace(stopTuple)).handle((result, throwable) -> {
        if (throwable != null) CidrDebuggerLog.LOG.error(throwable);
        return result;
      });
    }

    @NotNull
    default List<LLThread> getThreads(@NotNull GDBDriver.Bridge bridge, @NotNull GDBDriver driver) throws ExecutionException, DebuggerCommandException {
      // Thread listing is a suspended command and is refused while the target runs.
      return bridge.executeCommand((SuspendedCommand<List<LLThread>>)driver::doGetThreads);
    }

    @NotNull
    default ResultList<LLFrame> getFrames(@NotNull GDBDriver.Bridge bridge, @NotNull LLThread thread, int from, int count, boolean untilFirstLineWithCode) throws ExecutionException, DebuggerCommandException {
      // Frame listing is not marked as suspended, so it is not refused while running.
      return bridge.executeCommand(() -> bridge.doGetFrames(thread.getId(), from, count, untilFirstLineWithCode));
    }

    @NotNull
    default List<LLValue> getVariables(@NotNull GDBDriver.Bridge bridge, @NotNull LLThread thread, @NotNull LLFrame frame) throws ExecutionException, DebuggerCommandException {
      return bridge.executeCommand((SuspendedCommand<List<LLValue>>)() -> bridge.doGetFrameVariables(thread.getId(), frame.getIndex()));
    }

    @NotNull
    default ResultList<LLValue> getVariableChildren(@NotNull GDBDriver.Bridge bridge, @NotNull LLValue value, int from, int count) throws ExecutionException, DebuggerCommandException {
      return bridge.executeCommand((SuspendedCommand<ResultList<LLValue>>)() -> bridge.doGetVariableChildren(value, from, count));
    }

    @NotNull
    default LLValueData getData(@NotNull GDBDriver.Bridge bridge, @NotNull LLValue var) throws ExecutionException, DebuggerCommandException {
      // Loads the value's data directly, running any pending loader.
      return bridge.executeCommand((SuspendedCommand<LLValueData>)() -> doLoadVariableStatic(var).data);
    }

    @NotNull
    default LLValue evaluate(@NotNull GDBDriver.Bridge bridge, @NotNull LLThread thread, @NotNull LLFrame frame, @NotNull String expression, @Nullable DebuggerLanguage language) throws ExecutionException, DebuggerCommandException {
      return bridge.executeCommand(new EvaluationCommand<LLValue>(expression) {
        @Override
        public LLValue call() throws ExecutionException, DebuggerCommandException {
          return bridge.doEvaluate(thread.getId(), frame.getIndex(), expression, language);
        }
      });
    }
  }

  /**
   * Equal by range and module, so a stored region can be found again for removal.
   */
  private static class ModuleRegion implements AddressSpace.Region {
    @NotNull
    private final AddressRange myRange;
    @NotNull
    private final LLModule myModule;

    private ModuleRegion(@NotNull AddressRange range, @NotNull LLModule module) {
      myRange = range;
      myModule = module;
    }

    @Override
    @NotNull
    public AddressRange getRange() {
      return myRange;
    }

    @NotNull
    public LLModule getModule() {
      return myModule;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ModuleRegion that = (ModuleRegion)o;
      return myRange.equals(that.myRange) &&
             myModule.equals(that.myModule);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myRange, myModule);
    }
  }

  /**
   * Synchronised, because library notifications update it on the listener thread while frame
   * reading queries it on the executor.
   */
  private static class ModuleMap {
    @NotNull
    private final MutableAddressSpace<ModuleRegion> myAddressSpace = AddressSpaceKt.mutableAddressSpace();

    public synchronized void addModule(@NotNull AddressRange range, @NotNull LLModule module) throws ExecutionException {
      myAddressSpace.reallocate(new ModuleRegion(range, module));
    }

    /**
     * Removes every region belonging to the module.
     */
    public synchronized void removeModule(@NotNull LLModule module) {
      myAddressSpace.filterRegions().forEach(it -> {
        if (it.getModule().equals(module)) {
          myAddressSpace.unallocate(it);
        }
      });
    }

    @Nullable
    public synchronized LLModule findModuleByAddress(@NotNull Address address) {
      ModuleRegion region = myAddressSpace.getRegion(address);
      return region != null ? region.getModule() : null;
    }
  }

  /**
   * Immutable snapshot of the architecture, register sets and register names; the lists are
   * wrapped read-only when returned.
   */
  private static class GDBArchInfo {
    private final String myArchitecture;
    private final List<LLRegisterSet> myRegisterSets;
    private final List<String> myRegisterNames;

    private GDBArchInfo(@NotNull String architecture, @NotNull List<LLRegisterSet> registerSets, @NotNull List<String> registerNames) {
      myArchitecture = architecture;
      myRegisterSets = registerSets;
      myRegisterNames = registerNames;
    }

    @NotNull
    private String getArchitecture() {
      return myArchitecture;
    }

    @NotNull
    private List<LLRegisterSet> getRegisterSets() {
      return Collections.unmodifiableList(myRegisterSets);
    }

    @NotNull
    private List<String> getRegisterNames() {
      return Collections.unmodifiableList(myRegisterNames);
    }
  }
}
