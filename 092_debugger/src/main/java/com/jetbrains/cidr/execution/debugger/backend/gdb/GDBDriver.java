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

public class GDBDriver extends DebuggerDriver {
private interface LLValueLoader {
    void loadValue(@NotNull LLValue v) throws ExecutionException, DebuggerCommandException;
}

/**
 * Accepts "GNU gdb", then one or more parenthesized groups that may nest one level deep, then any
 * non-digits. Group 1 captures major.minor with an optional third part, so "GNU gdb (GDB) 12.1"
 * yields "12.1".
 */
public static final Pattern VERSION_PATTERN = Pattern.compile(
        "^GNU gdb (?:\\([^()]*(?:(?:\\([^()]+\\))[^()]*)*\\))+[^\\d]*(\\d+\\.\\d+(?:\\.\\d+)?).*");
public static final Key<String> PRETTY_PRINTERS_PATH = Key.create("GDBDriver.PRETTY_PRINTERS_PATH");
public static final Key<Boolean> ENABLE_STL_PRETTY_PRINTERS = Key.create("GDBDriver.ENABLE_STL_PRETTY_PRINTERS");

private static final Key<LLValueLoader> LLVALUE_DATA_LOADER = Key.create("GDBDriver.LLVALUE_DATA_LOADER");
private static final Key<LLValueLoadedData> LLVALUE_DATA = Key.create("GDBDriver.LLVALUE_DATA");
private static final Key<GDBTuple> LLVALUE_CLASS_CHILDREN_CACHE = Key.create("GDBDriver.LLVALUE_CLASS_CHILDREN");
private static final Key<Integer> LLVALUE_CLASS_CHILDREN_COUNT_CACHE = Key.create("GDBDriver.LLVALUE_CLASS_CHILDREN_COUNT_CACHE");
private static final Key<MapElement> LLVALUE_MAP_ELEMENT = Key.create("GDBDriver.LLVALUE_MAP_ELEMENT");
private static final Key<LLValue> REGISTER_CHILDREN_VAR = Key.create("GDBDriver.REGISTER_CHILDREN_VAR");

@NonNls private static final String INFERIOR_NOT_EXECUTING = "mi_cmd_exec_interrupt: Inferior not executing.";
@NonNls private static final String MAX_COMPLETIONS_REACHED = "*** List may be truncated, max-completions reached. ***";
@NonNls private static final String FINISH_NOT_MEANINGFUL_IN_THE_OUTERMOST_FRAME =
        "\"finish\" not meaningful in the outermost frame.";
@NonNls private static final String CANNOT_SET_WATCHPOINT_FOR_EXPRESSION = "Cannot set a watchpoint for this expression";
/**
 * Group 1 is the address in hex without "0x". Any text after a following space is ignored.
 */
private static final Pattern CANNOT_ACCESS_MEMORY_AT_ADDRESS = Pattern.compile("Cannot access memory at address 0x([0-9a-f]+)(?: .*)?");
/**
 * Up to four characters may precede the address, and the fields are tab-separated. Group 1 is the
 * address without "0x", group 2 the optional "<symbol>", group 3 the space-separated raw bytes and
 * group 4 the instruction text.
 */
private static final Pattern INSTRUCTION_LINE = Pattern.compile("^.{0,4}0x([0-9a-f]+)(?: (<.*>))?:\t((?:[0-9a-f]{2} ?)+) *\t(.*)$");
private static final Pattern BAD_INSTRUCTION_WITH_PREFIX_SUFFIX = Pattern.compile("^[^#]*(\\(bad\\)).*$");
private static final Pattern WHATIS_TYPE_OUTPUT = Pattern.compile("^(?:\\+.*?\\n)*type = (?:(?:/\\* real type = (.*) \\*/\\n.*)|(.*))\\n");
private static final Pattern NON_ID_PATTERN = Pattern.compile("\\W+");
private static final Pattern PROMPT = Pattern.compile("[ ]*>");
/**
 * Covers two header forms. Group 1 is set for the indented "Object file:" line and group 2 for the
 * backquoted "...file: `path', file type ..." line, so both groups must be checked.
 */
private static final Pattern OBJECT_FILE_HEADER = Pattern.compile("^(?: {2}Object file: (.*)|\\w+ file: `(.+)', file type .+\\.)$");
/**
 * Groups 1 and 2 are the start and end addresses, with their "0x" prefix kept. Group 3 is the
 * section name and group 4 whatever follows it. The " at 0x..." part is required, and an optional
 * "[n]" index may lead.
 */
private static final Pattern SECTIONS_INFO = Pattern
        .compile("^(?: \\[\\d+])?\\s*(0x[0-9a-f]+)->(0x[0-9a-f]+)(?: at 0x[0-9a-f]+): (\\S+)(.*)$");
/**
 * Group 1 is the line number, group 2 the start address without "0x" and group 3 its optional
 * symbol. Group 4 is the end address without "0x" and group 5 its optional symbol.
 */
private static final Pattern LINE_INFO_RESULT = Pattern
        .compile("^Line ([0-9]+) of .* starts at address 0x([0-9a-f]+)(?: (<.*>))? and ends at 0x([0-9a-f]+)(?: (<.*>))?.*");
/**
 * Group 1 is the line number, group 2 the address without "0x" and group 3 the optional symbol.
 */
private static final Pattern LINE_INFO_NO_CODE_RESULT = Pattern
        .compile("^Line ([0-9]+) of .* is at address 0x([0-9a-f]+)(?: (<.*>))? but contains no code.*");
private static final int IGNORE_RESPONSE_COMMAND_TOKEN = 0;

/**
 * Matches a pointer with an optional "<symbol>" and an optional quoted string. The string may
 * carry a one-character prefix and a trailing "...". For example, `0x4006f4 "hi"` gives group 1
 * "0x4006f4" and group 2 "\"hi\"".
 */
private static final Pattern VALUE_DESCRIPTION_PATTERN = Pattern.compile("^(0x\\p{XDigit}+)(?: <.+?>)?(?: (\\w?\".*\"(?:\\.\\.\\.)?))?$");
private static final Pattern SHOW_ARCH_PATTERN =
        Pattern.compile("^The target architecture is set to \"auto\" \\(currently \"(.*)\"\\)\\.$");
/**
 * Same as SHOW_ARCH_PATTERN, but for the wording without quotes or a trailing period, so both
 * patterns have to be tried.
 */
private static final Pattern SHOW_ARCH_PATTERN_GDB9 =
        Pattern.compile("^The target architecture is set automatically \\(currently (.*)\\)$");

private static final LLValueLoadedData EMPTY_LOADED_VALUE =
        new LLValueLoadedData("", null, 0, false, false, "", "");

@Nullable
private static Boolean ourShellAvailable;

@TestOnly
@Nullable
private volatile MIResponseFilter myMIResponseFilter;

// Filter MI command response for tests.
public interface MIResponseFilter extends BiFunction<String, String, String> {
  @Override
  String apply(@NotNull String request, @NotNull String response);
}

@TestOnly
public void setMIOutputFilterInTests(@NotNull @RegExp String regexp, @NotNull String replacement) {
  // The arguments go straight to String.replaceAll, so "$1" in the replacement refers to a group,
  // and a literal "$" or "\" must be escaped.
  setMIOutputFilterInTests(s -> s.replaceAll(regexp, replacement));
}

@TestOnly
public void setMIOutputFilterInTests(@Nullable NotNullFunction<? super String, String> miOutputFilter) {
  // Passing null removes the filter. A filter given this way sees only the response, never the
  // request.
  setMIResponseFilterInTests(miOutputFilter == null
                             ? null
                             : (request, response) -> miOutputFilter.fun(response));
}

@TestOnly
public void setMIResponseFilterInTests(@Nullable MIResponseFilter miResponseFilter) {
  myMIResponseFilter = miResponseFilter;
}

public interface Command<T> {
    @Nullable
    T call() throws ExecutionException, DebuggerCommandException;
    /**
     * Defaults to the driver-wide timeout; override it to give a command its own limit.
     */
    default long getTimeout() {
        return getTimeoutMs();
    }
}

@Deprecated(forRemoval = true)
public GDBDriver(final @NotNull Handler handler, @NotNull DebuggerDriverConfiguration c) throws ExecutionException {
  // Delegates with the architecture left as UNKNOWN. It is marked for removal, so callers should
  // pass an architecture explicitly.
  this(handler, c, ArchitectureType.UNKNOWN);
}

@NotNull
private final DebuggerDriverConfiguration myStarter;
@NlsSafe
@NotNull
private final String myInterruptSignalName;
@Nullable
private Version myGdbVersion;
@Nullable
private String myWinBreakPath;
private boolean myWindowsIoRedirectionEnabled;
private boolean myUseExternalConsoleRequested;
@NotNull
private final GeneralCommandLine myGdbCommandLine;
@NotNull
private final BaseProcessHandler myProcessHandler;
private final boolean myEmulateStepMode;
private volatile boolean myMIAsyncMode = false;
private volatile boolean myStepMode = false;
private final Deque<Integer> myPromptLevelStack = new ArrayDeque<>();
@NotNull
private final Writer mySink;
@Nullable
private volatile OutputStream myProcessInput;
@Nullable
private Pty myPty;
private final Collection<String> allocatedVariables = new ArrayList<>();
private final AtomicReference<GDBArchInfo> myCachedArchInfo = new AtomicReference<>();
@Nullable
private volatile Boolean mySupportsFreezeOtherThreads;
@Nullable
private volatile String myDefaultSchedulerLockingMode;
/**
 * Starts as None rather than null, so readers never need a null check.
 */
private final AtomicReference<@NotNull GDBExclusiveThread> myExclusiveThread = new AtomicReference<>(GDBExclusiveThread.None.INSTANCE);

// Forwards to the current process input, if there is one.
private final OutputStream myProcessInputProxy = new OutputStream() {
  @Override
  public void write(final int b) throws IOException {
    // The volatile field is read once into a local, so a concurrent switch to null between the
    // check and the call cannot throw a NullPointerException. While no input is set, writes,
    // flushes and close are silently dropped.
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
private final Semaphore myCommandSemaphore = new Semaphore();
private final ExecutorService myCommandExecutor;
private final BlockingQueue<Response> myResultQueue = new LinkedBlockingQueue<>();
private final Semaphore myStopSemaphore = new Semaphore();
private boolean myIsInterruptedStop;
private final Semaphore myPendingForAttachNotification =
        new Semaphore();
@Nullable
private volatile Integer myTargetPID = null;
@Nullable
private volatile LongSet myIndirectSymbols;
private @Nullable Map<String, List<LLSection>> mySectionsMap;
private final @NotNull ModuleMap myModuleMap = new ModuleMap();
private volatile @Nullable LLModule myTargetModule = null;
private volatile @Nullable StopPlace myStopPlace = null;
private volatile @NotNull Communication myCommunication = new Communication("");
private volatile @Nullable String myLastCommand = null;
private boolean myIsConsoleCommand;
private ThreadFrameInfoDriverDelegate myThreadFrameInfoDriverDelegate =
        new ThreadFrameInfoDriverDelegate() {
        };
/**
 * Exposes the driver's private operations through the Bridge interface, delegating each call
 * directly.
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
    // Only the loaded data is returned; the LLValue from the evaluation is not kept.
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
    // Converts the language enum to the string form that the driver's own doEvaluate takes.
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
}
