/*
 * Turns xcodebuild process output into build messages and progress text. Standard output is cut
 * into complete lines, and each line goes to the current Phase. A line that starts with a prefix
 * from PHASES finishes that phase and swaps in a new one, which parses the lines that follow.
 * Standard error text, unless it is filtered out, becomes an error-category message directly.
 * Per-stream OutputState hides OS log entries and assertion blocks, and seenMessages drops repeats
 * before they reach the message view. A message-bus callback for the matching build id calls
 * finished, which flushes the current phase and posts the final result.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.execution.configurations.CommandLineTokenizer;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.pom.Navigatable;
import com.intellij.util.containers.ConcurrentFactoryMap;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The listener passes itself as both the MessageConsumer and the IXcodeBuildListener of every
 * phase it creates. Phases therefore report messages and progress text back through it.
 */
@SuppressWarnings({"HardCodedStringLiteral", "SpellCheckingInspection"})
public class XcodeBuildListener extends ProcessAdapter implements MessageConsumer, IXcodeBuildListener {
  // Ordered table of line prefixes that open a new phase. Phase.process scans it top to bottom and
  // takes the first prefix followed by whitespace or the end of the line. For example,
  // "ProcessPCH++ x" skips "ProcessPCH" because "+" follows it, then matches "ProcessPCH++".
  // Entries with a class build that class. Entries with only a description build an anonymous
  // DefaultPhase, and their integer, when present, is the header token position of the file name.
  private static final List<Descriptor> PHASES = Arrays.asList(
    new Descriptor("=== BUILD", BuildTargetPhase.class),
    new Descriptor("Build target", BuildTargetPhase.class),

    new Descriptor("Check dependencies", CheckDependenciesPhase.class),

    new Descriptor("Write auxiliary files", WriteAuxFilesPhase.class),
    new Descriptor("WriteAuxiliaryFile", WriteOneAuxFilePhase.class),

    new Descriptor("Create product structure", CreateProductStructurePhase.class),

    new Descriptor("CreateBuildDirectory", CreateBuildDirectoryPhase.class),
    new Descriptor("MkDir", CreateBuildDirectoryPhase.class),

    new Descriptor("Preprocess", ProcessInfoPlistFilePhase.class),
    new Descriptor("ProcessInfoPlistFile", ProcessInfoPlistFilePhase.class),

    new Descriptor("Prepare build", PrepareBuildPhase.class),
    new Descriptor("Build system information", PrepareBuildPhase.class),
    new Descriptor("ProcessPCH", ProcessPCHPhase.class),
    new Descriptor("ProcessPCH++", ProcessPCHPhase.class),
    new Descriptor("Lex", Phase.FILENAME_WHOLE_LINE, AppCodeBundle.messagePointer("build.phase.lex")),

    new Descriptor("CompileC", CompilePhase.class),
    new Descriptor("CompileSwiftSources", Phase.FILENAME_NONE, AppCodeBundle.messagePointer("build.phase.compile")),
    new Descriptor("CompileSwift", SwiftCompilePhase.class),
    new Descriptor("SwiftCodeGeneration", 3, AppCodeBundle.messagePointer("build.phase.swiftCodeGen")),
    new Descriptor("MergeSwiftModule", 3, AppCodeBundle.messagePointer("build.phase.mergeSwiftModule")),
    new Descriptor("AnalyzeShallow", 1, AppCodeBundle.messagePointer("build.phase.analyzeShallow")),

    new Descriptor("Ld", LinkPhase.class),
    new Descriptor("Libtool", 1, AppCodeBundle.messagePointer("build.phase.libtool")),
    new Descriptor("GenerateDSYMFile", AppCodeBundle.messagePointer("build.phase.generateDebugSymbols")),
    new Descriptor("Analyze", 1, AppCodeBundle.messagePointer("build.phase.analyze")),

    new Descriptor("PBXCp", AppCodeBundle.messagePointer("build.phase.copyPBX")),
    new Descriptor("CopyPlistFile", AppCodeBundle.messagePointer("build.phase.copyPlistFile")),
    new Descriptor("CopyTiffFile", AppCodeBundle.messagePointer("build.phase.copyTiffFile")),
    new Descriptor("CopyPNGFile", AppCodeBundle.messagePointer("build.phase.copyPNGFile")),
    new Descriptor("CpHeader", 1, AppCodeBundle.messagePointer("build.phase.copyHeader")),
    new Descriptor("CpResource", AppCodeBundle.messagePointer("build.phase.copyResource")),
    new Descriptor("CopyStringsFile", AppCodeBundle.messagePointer("build.phase.copyStringsFile")),
    new Descriptor("Ditto", 2, AppCodeBundle.messagePointer("build.phase.copy")),
    new Descriptor("CopySwiftLibs", CopySwiftLibsPhase.class),

    new Descriptor("CompileStoryboard", CompileStoryboardPhase.class),
    new Descriptor("DataModelCompile", AppCodeBundle.messagePointer("build.phase.compileDataModels")),
    new Descriptor("DataModelVersionCompile", AppCodeBundle.messagePointer("build.phase.compileDataModels")),
    new Descriptor("CompileXIB", CompileXIBPhase.class),
    new Descriptor("CompileAssetCatalog", CompileAssetsPhase.class),
    new Descriptor("StripNIB", 1, AppCodeBundle.messagePointer("build.phase.stripNIB")),
    new Descriptor("LinkStoryboards", AppCodeBundle.messagePointer("build.phase.linkStoryboards")),

    new Descriptor("PhaseScriptExecution", ExecuteScriptPhase.class),

    new Descriptor("CreateUniversalBinary", AppCodeBundle.messagePointer("build.phase.createUniversalBinary")),

    new Descriptor("ProcessProductPackaging", ProcessProductPackagingPhase.class),
    new Descriptor("CodeSign", CodeSignPhase.class),
    new Descriptor("SymLink", AppCodeBundle.messagePointer("build.phase.createSymLinks")),
    new Descriptor("Touch", 1, AppCodeBundle.messagePointer("build.phase.touch")),
    new Descriptor("** BUILD SUCCEEDED **", NullPhase.class),

    new Descriptor("=== CLEAN", CleanTargetPhase.class),
    new Descriptor("Clean.Remove", AppCodeBundle.messagePointer("build.phase.clean")),
    new Descriptor("** CLEAN SUCCEEDED **", NullPhase.class)
  );

  // Section-key suffixes that CompileUIPhase checks to decide whether lines in a section are
  // passed on.
  @NonNls private static final String WARNINGS = "warnings";
  @NonNls private static final String NOTICES = "notices";
  @NonNls private static final String ERRORS = "errors";
  // Clang fix-it lines are dropped when pending compile lines are flushed.
  @NonNls private static final String FIX_IT = "fix-it:";
  @NonNls private static final String UNDEFINED_SYMBOL = "Undefined symbol";
  @NonNls private static final String BUILD_FAILED = "** BUILD FAILED **";
  // Used to stop a line such as "Ld error: ..." or "Touch warning: ..." from being read as the
  // start of a phase, even though it begins with a table prefix and a space.
  @NonNls private static final String ERROR_SUFFIX = " error:";
  @NonNls private static final String WARNING_SUFFIX = " warning:";

  // Prefixes that processMessage strips to choose a category; matching is case-sensitive and only
  // at the start of the text.
  @NonNls private static final String ERROR_PREFIX = "error:";
  @NonNls private static final String FATAL_ERROR_PREFIX = "fatal error:";
  @NonNls private static final String WARN_PREFIX = "warning:";
  @NonNls private static final String NOTE_PREFIX = "note:";
  @NonNls private static final String NOTICE_PREFIX = "notice:";
  // Only CheckDependenciesPhase looks for this marker.
  @NonNls private static final String BEROR_PREFIX = "[BEROR]";

  private final BuildConfiguration myBuildConfiguration;
  private final List<ArchitectureValue> myArchitectures;
  private final MessageViewAdapter myMessageView;
  private final ProgressIndicator myIndicator;
  // Holds the unfinished tail of standard output after the last newline, so a line split across
  // two chunks is parsed once it is complete.
  private final StringBuilder myBuilder = new StringBuilder();
  // Relies on BuildMessage equality; a second equal message is dropped in addMessage.
  @NotNull private final Set<BuildMessage> seenMessages = new HashSet<>();
  // Current parser for standard output lines, created lazily as a NullPhase and replaced by each
  // return value of Phase.process.
  private Phase myPhase;

  // Matches an OS log style chunk: digits and dashes, a time, a process name, a bracketed hex id,
  // then text. DOTALL lets the text span several lines, so one chunk that opens with such a header
  // is hidden whole.
  private static final Pattern XCODEBUILD_LOG_MESSAGES = Pattern
    .compile("[\\d-]+ [\\d:.]+ [\\w\\s]+\\[[\\p{XDigit}:]+\\] .+", Pattern.DOTALL);
  // Start and end markers of an assertion details block that follows a log line; everything
  // between them is hidden.
  private static final Pattern XCODEBUILD_LOG_ASSERTION_START = Pattern.compile("Details:.*", Pattern.DOTALL);
  private static final Pattern XCODEBUILD_LOG_ASSERTION_END = Pattern.compile("Please file a bug at.*", Pattern.DOTALL);

  // Header of the failed-commands summary on standard error; once it is seen, the rest of that
  // stream is suppressed.
  private static final Pattern BUILD_FAILURES_PATTER = Pattern.compile("The following .+ failed:");

  // Log-filter and skip flags for one output stream, kept apart so interleaved stdout and stderr
  // chunks don't disturb each other's state.
  private static final class OutputState {
    private boolean skipFollowingErrorOutput;
    private boolean processingLogError;
    private boolean processingLogErrorDetails;
  }

  // Keyed by isErrorOutput, so only two entries can ever exist; the factory creates a stream's
  // state on its first lookup.
  private final Map<Boolean, OutputState> myPerOutputState = ConcurrentFactoryMap.createMap(stdErr -> new OutputState());

  // Older target header form; the groups are target, project and configuration.
  private static final Pattern BUILD_TARGET_PATTERN =
    Pattern.compile("=== (?:BUILD|CLEAN) .*?TARGET (.+?) OF PROJECT (.+?) WITH CONFIGURATION (.+?) ===");
  // Newer target header form, which carries only the target name.
  private static final Pattern BUILD_TARGET_PATTERN_NEW = Pattern.compile("Build target (.*)");
  // Example: "Command /bin/sh failed with exit code 1" captures "1" and becomes an error-category
  // message, while "... exit code 0" gets category 1.
  private static final Pattern COMMAND_EXIT_CODE_PATTERN = Pattern.compile("Command .* exit code (\\d+)");
  // Example: "/a/b.m:12:5: warning: x" gives path "/a/b.m", line "12", column "5" and message
  // "warning: x". "Note: hi" gives path "Note" with no position, so processPatternMessage returns
  // null for it.
  private static final Pattern BASIC_MESSAGE = Pattern.compile("^(\\S.*?):(?:(?: line )?(\\d+):)?(?:(\\d+):)? (.*)$");
  // Searched anywhere in a line by processBasicMessage, ignoring case.
  private static final Pattern ERROR_PATTERN = Pattern.compile("(\\berror:.+)|(\\bError, could not.+)", Pattern.CASE_INSENSITIVE);
  private static final Pattern WARNING_PATTERN = Pattern.compile("\\bwarning:.+", Pattern.CASE_INSENSITIVE);
  // Swift timing lines such as "12.5ms ..." are skipped before any compile parsing.
  private static final Pattern SWIFT_DEBUG_TIME = Pattern.compile("^\\d+\\.\\d+ms\\s+.*");
  // Example: "In file included from /a/b.h:3:" gives path "/a/b.h" and line "3", with no column.
  // The line must end in a comma or a colon.
  private static final Pattern INCLUDED_FROM_PATTERN = Pattern.compile("^.*from (\\S.*?):(\\d+)(?::(\\d+))?(?:,|:)$");
  // Groups: 1 path, 2–3 line and column, 4–7 first range, 8–11 second range (which needs a
  // trailing colon), 12 message, 13 the bracketed suffix, and 14 its last comma-separated entry.
  // Example: "/a.m:4:2: warning: unused [-Wunused-variable]" gives message "warning: unused " and
  // suffix "[-Wunused-variable]".
  private static final Pattern CLANG_MESSAGE_PATTERN = Pattern.compile(
    "^(\\S.*?):(?:(\\d+):)?(?:(\\d+):)?(?:\\{(\\d+):(\\d+)-(\\d+):(\\d+)\\})?(?:\\{(\\d+):(\\d+)-(\\d+):(\\d+)\\}:)? (.*?)(\\[(?:[^\\[\\],]*,)*([^,\\[\\]]*)\\])?$");
  // Summary lines such as "1 warning generated." are dropped when pending compile lines are
  // flushed.
  private static final Pattern CLANG_XXX_GENERATED_PATTERN = Pattern.compile("^\\d.* generated.$");
  // Matches a path made only of digits and colons, such as "2". That shape shows the compile
  // pattern has matched the tail of a wrapped line rather than a whole message.
  private static final Pattern NUMBER_WITH_COLON = Pattern.compile(":?\\d+:?");
  // Example: `  "_foo", referenced from:` captures the symbol `_foo`.
  private static final Pattern LINKER_UNDEFINED_SYMBOL_REFERENCE_PATTERN = Pattern.compile("^\\s+\"(.+?)\", referenced from:$");
  // A location line under an undefined symbol, such as "  _main in a.o".
  private static final Pattern LINKER_UNDEFINED_SYMBOL_LOCATION_PATTERN = Pattern.compile("^\\s*(.+) in (.+)$");
  private static final Pattern LINKER_DUPLICATE_SYMBOL_PATTERN = Pattern.compile("^ld: duplicate symbol (\\S+) in (/.+) and (/.+)$");
  // Multi-line duplicate-symbol form; the object files follow on later lines.
  private static final Pattern LINKER_DUPLICATE_SYMBOL_PATTERN_2 = Pattern.compile("duplicate symbol (\\S+) in:");

  // Reads the build architectures once. If there are several, it posts a message whose navigation
  // sets ONLY_ACTIVE_ARCH to YES. It then subscribes to build-finish events, because the final
  // status arrives from the build system and not from process output.
  public XcodeBuildListener(@NotNull Project project,
                            @NotNull BuildConfiguration configuration,
                            @NotNull CidrBuildId buildId,
                            @NotNull MessageViewAdapter messageView,
                            @NotNull ProgressIndicator indicator) {
    myBuildConfiguration = configuration;
    myArchitectures = myBuildConfiguration.getRealBuildArchitecturesForXcodeBuild();
    myMessageView = messageView;
    myIndicator = indicator;
    if (myArchitectures.size() > 1) {
      final String settingChange = "ONLY_ACTIVE_ARCH=YES";
      myMessageView.addMessage(3, null, AppCodeBundle.message("build.building.multipleArchsWarning",
                                                              myArchitectures.size(), settingChange),
                               new Navigatable() {
                                 @Override
                                 public void navigate(boolean requestFocus) {
                                   // The setting change runs in a write action and waits for it,
                                   // then confirms with a balloon in the Messages tool window.
                                   WriteAction.runAndWait(() -> {
                                     final BuildSetting setting = myBuildConfiguration.getBuildSetting("ONLY_ACTIVE_ARCH");
                                     setting.setUnresolvedString("YES");
                                     myBuildConfiguration.setBuildSetting(setting);
                                     ToolWindowManager.getInstance(project).notifyByBalloon("Messages", MessageType.INFO,
                                                                                            AppCodeBundle
                                                                                              .message("execution.popup.content.set",
                                                                                                       settingChange), null, null);
                                   });
                                 }

                                 @Override
                                 public boolean canNavigate() {
                                   return true;
                                 }

                                 @Override
                                 public boolean canNavigateToSource() {
                                   return true;
                                 }
                               });
    }

    // The connection is disconnected only when the finish event for this build id arrives.
    final MessageBusConnection connection = project.getMessageBus().connect();
    connection.subscribe(CidrBuildListener.TOPIC, new CidrBuildListener() {
      @Override
      public void afterFinished(@NotNull CidrBuildEvent buildEvent, @NotNull CidrBuildResult result) {
        // Other builds publish on the same topic; their events are ignored.
        if (!buildId.equals(buildEvent.getBuildId())) {
          return;
        }
        XcodeBuildListener.this.finished(result.getMessageType(), result.getMessage());
        connection.disconnect();
      }
    });
  }

  @Override
  public void onTextAvailable(@NotNull final ProcessEvent event, @NotNull final Key outputType) {
    // Console system text, such as the command line and exit notices, is not xcodebuild output and
    // is not parsed.
    if (outputType == ProcessOutputTypes.SYSTEM) return;

    processOutput(event.getText(), ProcessOutputType.isStderr(outputType));
  }

  // Synchronized because both streams share myPhase, myBuilder and seenMessages. The log filter
  // runs on the raw text, before trimming.
  public synchronized void processOutput(@NotNull String text, boolean isErrorOutput) {
    final OutputState state = myPerOutputState.get(isErrorOutput);

    if (isLogOrAssertion(state, text)) {
      return;
    }

    if (isErrorOutput) {
      // Standard error chunks are trimmed, and chunks that are empty or blank produce nothing.
      text = text.trim();
      if (StringUtil.isEmptyOrSpaces(text)) return;

      // The failure banner is skipped because the build result message reports the outcome.
      if (BUILD_FAILED.equals(text)) {
        return;
      }

      // skipFollowingErrorOutput is never reset, so after the summary header no later stderr text
      // of this listener is shown.
      if (state.skipFollowingErrorOutput || BUILD_FAILURES_PATTER.matcher(text).matches()) {
        state.skipFollowingErrorOutput = true;
        return;
      }

      // Each remaining stderr chunk becomes an error-category message with no path or position.
      addMessage(new BuildMessage(4, null, null, text, null, null, null, null, null, null, null, false));
    }
    else {
      processStdOutput(text);
    }
  }

  // State machine per stream. A log line is hidden and arms the filter. If the next chunk starts
  // with "Details:", everything is hidden up to and including a chunk that starts with "Please
  // file a bug at". Any other chunk after a log line resets the state and is then tested as a new
  // log line.
  private static boolean isLogOrAssertion(@NotNull OutputState state, String text) {
    //hiding messages from OS log and assertions
    if (state.processingLogError) {
      if (state.processingLogErrorDetails) {
        if (XCODEBUILD_LOG_ASSERTION_END.matcher(text).matches()) {
          state.processingLogError = false;
          state.processingLogErrorDetails = false;
        }
        return true;
      }

      if (XCODEBUILD_LOG_ASSERTION_START.matcher(text).matches()) {
        state.processingLogErrorDetails = true;
        return true;
      }
    }

    // Reached when not inside a details block; resets the state so a non-log chunk ends the
    // filter.
    state.processingLogError = false;
    state.processingLogErrorDetails = false;
    if (XCODEBUILD_LOG_MESSAGES.matcher(text).matches()) {
      state.processingLogError = true;
      state.processingLogErrorDetails = false;
      return true;
    }

    return false;
  }

  // Appends the chunk, then feeds each complete line to the current phase, keeping whatever phase
  // process returns. Example: with "a\nb" buffered, "a" is processed and "b" is kept; the next
  // chunk "c\n" makes "bc" a full line. When there is no newline, lastIndexOf returns -1, and
  // delete(0, 0) keeps the whole buffer.
  private void processStdOutput(String text) {
    if (myPhase == null) {
      myPhase = new NullPhase(this, this);
    }

    myBuilder.append(text);
    for (int prev = -1, next; (next = myBuilder.indexOf("\n", prev + 1)) != -1; prev = next) {
      myPhase = myPhase.process(myBuilder.substring(prev + 1, next));
    }
    myBuilder.delete(0, myBuilder.lastIndexOf("\n") + 1);
  }

  // Called from the build-finish event. Flushing the phase first makes held compile and link
  // messages appear before the result. Error maps to category 4, warning to 5, and any other type
  // to 3.
  public void finished(@NotNull MessageType messageType, @NotNull final String message) {
    if (myPhase != null) {
      myPhase.finish();
    }

    int messageCategory = 3;
    if (messageType == MessageType.ERROR) {
      messageCategory = 4;
    }
    if (messageType == MessageType.WARNING) {
      messageCategory = 5;
    }
    addMessage(new BuildMessage(messageCategory, message));
  }

  // Every message from the phases and from this listener passes through here, so duplicates are
  // filtered in one place.
  @Override
  public void addMessage(@NotNull BuildMessage message) {
    if (seenMessages.contains(message)) {
      return;
    }

    seenMessages.add(message);
    myMessageView.addMessage(message, null, true);
  }

  @Override
  public void setText(@NlsContexts.ProgressText String text) {
    myIndicator.setText(text);
  }

  @Override
  public void setText2(@NlsContexts.ProgressDetails String text) {
    myIndicator.setText2(text);
  }

  @Override
  public BuildConfiguration getBuildConfiguration() {
    return myBuildConfiguration;
  }

  @Override
  public List<ArchitectureValue> getArchitectures() {
    return myArchitectures;
  }

  // Parses one compiler message outside a build. The CompilePhase has no listener, so no progress
  // text is set. The text goes straight to processOutput, bypassing header handling and phase
  // switching. finish then pushes pending lines and the held message to the consumer.
  public static void processCompilerMessage(String message, MessageConsumer consumer) {
    CompilePhase compilePhase = new CompilePhase(consumer, null);
    compilePhase.processOutput(message);
    compilePhase.finish();
  }

  // Base parser for one build step. It decides when a line starts another phase, which lines are
  // header lines and what the step's file name is. Subclasses only parse output lines.
  private abstract static class Phase {
    /**
     * Shape of a possible phase header: a token, a space and more text. Only unindented lines can
     * match.
     */
    private static final Pattern POSSIBLE_PHASE_PATTERN = Pattern.compile("(\\S+) .+", Pattern.DOTALL);
    /**
     * An indented "cd" line right after a possible header shows the header opened a phase that is
     * not in PHASES.
     */
    @NonNls private static final String PHASE_HEADER_MARKER = "    cd ";

    /**
     * Special values of the file-name position: the whole text after the prefix, or no file name
     * at all.
     */
    private static final int FILENAME_WHOLE_LINE = -1;
    private static final int FILENAME_NONE = -2;

    protected MessageConsumer myMessageConsumer;
    @Nullable protected IXcodeBuildListener myListener;

    /**
     * 1-based token position of the file name in the header parameters; 0 means the prefix itself.
     */
    private final int myFileNameParameterPosition;
    /**
     * An unindented line held back for one line, because only the next line shows whether it opens
     * an unlisted phase.
     */
    private String myPossibleHeader;
    /**
     * False until a blank or unindented line is seen. Until then, lines go to processHeader, and
     * the header handlers shown ignore lines that start with whitespace.
     */
    private boolean isHeaderPassed = false;
    @Nullable protected String myFileName = null;

    protected Phase(@NlsContexts.ProgressText String title, MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      this(title, 2, messageConsumer, listener);
    }

    /**
     * Sets the progress title and clears the detail text. A null listener, as in
     * processCompilerMessage, skips this.
     */
    protected Phase(@NlsContexts.ProgressText String title, int filenameParameterPosition, MessageConsumer messageConsumer, @Nullable IXcodeBuildListener listener) {
      myMessageConsumer = messageConsumer;
      myListener = listener;
      myFileNameParameterPosition = filenameParameterPosition;
      if (myListener != null) {
        myListener.setText(title);
        myListener.setText2("");
      }
      setFileName(null);
    }

    /**
     * Flushes a held line as an ordinary line of this phase. Subclass overrides call this first so
     * the held line is handled before their own buffered output.
     */
    public void finish() {
      if (myPossibleHeader != null) {
        String possibleHeader = myPossibleHeader;
        myPossibleHeader = null;
        doProcessLine(possibleHeader);
      }
    }

    /**
     * Returns the phase that must parse the next line, either this one or a new one. A held line
     * is settled first: if the current line starts with the cd marker, the held line becomes the
     * header of a new anonymous phase. Example: holding "FooTool a b" and then reading "    cd
     * /dir" starts a phase titled "FooTool" with file name "b".
     */
    public Phase process(String line) {
      if (myPossibleHeader != null) {
        String possibleHeader = myPossibleHeader;
        myPossibleHeader = null;
        if (line.startsWith(PHASE_HEADER_MARKER)) {
          // myPossibleHeader was cleared above, so this finish does not replay the held line into
          // the old phase.
          finish();

          Matcher matcher = POSSIBLE_PHASE_PATTERN.matcher(possibleHeader);
          // find always succeeds here, because a line is held only after it has matched this
          // pattern.
          matcher.find();
          String prefix = matcher.group(1);
          Phase phase = new DefaultPhase(prefix, myMessageConsumer, myListener) {};
          phase.processHeader(possibleHeader, prefix);
          // The cd line goes to the new phase; its header is not passed yet, so the line is
          // treated as a header line there.
          return phase.process(line);
        }
        // The next line was not a cd line, so the held line is ordinary output of this phase and
        // is processed before the current line.
        doProcessLine(possibleHeader);
      }

      for (Descriptor each : PHASES) {
        String prefix = each.getPrefix();
        if (line.startsWith(prefix) &&
            (line.length() == prefix.length() || Character.isWhitespace(line.charAt(prefix.length()))) &&
            !line.startsWith(prefix + ERROR_SUFFIX) &&
            !line.startsWith(prefix + WARNING_SUFFIX)) {
          // The old phase is finished before the new one is created, so its buffered messages are
          // emitted first.
          finish();

          Phase phase = each.create(myMessageConsumer, myListener);
          phase.processHeader(line, prefix);
          return phase;
        }
      }
      // A blank or unindented line ends the header block; indented lines before it stay header
      // lines.
      if (StringUtil.isEmptyOrSpaces(line) || !StringUtil.startsWithWhitespace(line)) {
        isHeaderPassed = true;
      }
      // Any unindented line with a space is held instead of processed. Its output is therefore
      // always one line late, and finish flushes the last one.
      if (POSSIBLE_PHASE_PATTERN.matcher(line).matches()) {
        myPossibleHeader = line;
        return this;
      }

      doProcessLine(line);
      return this;
    }

    private void doProcessLine(String line) {
      if (isHeaderPassed) {
        processOutput(line);
      }
      else {
        processHeader(line);
      }
    }

    /**
     * Picks the file name from the header for the progress detail. Example: with position 2,
     * "CompileC /b/x.o /s/x.m normal" gives parameters "/b/x.o /s/x.m normal", whose second token
     * is "/s/x.m". A position past the last token leaves the file name null.
     */
    protected void processHeader(String line, String phasePrefix) {
      if (myFileNameParameterPosition == FILENAME_NONE) return;

      if (StringUtil.startsWithWhitespace(line)) return;

      @NlsSafe String fileName = null;
      String parameters = line.substring(phasePrefix.length()).trim();
      if (myFileNameParameterPosition == FILENAME_WHOLE_LINE) {
        fileName = parameters;
      }
      else if (myFileNameParameterPosition == 0) {
        fileName = phasePrefix;
      }
      else {
        int i = 1;
        for (String each : StringUtil.tokenize(new CommandLineTokenizer(parameters, true))) {
          if (i++ == myFileNameParameterPosition) {
            fileName = each;
            break;
          }
        }
      }
      setFileName(fileName);
    }

    /**
     * Used for header lines that did not come from a table match; the first space-separated word
     * plays the prefix.
     */
    private void processHeader(String line) {
      int space = line.indexOf(" ");
      String phaseName = space == -1 ? line : line.substring(0, space);
      processHeader(line, phaseName);
    }

    protected abstract void processOutput(String line);

    /**
     * Also reported as progress detail, with null shown as an empty string.
     */
    protected void setFileName(@Nullable @NlsContexts.ProgressDetails String fileName) {
      myFileName = fileName;
      if (myListener != null) {
        myListener.setText2(fileName == null ? "" : fileName);
      }
    }
  }

  // Ignores every line. It is the starting phase, the phase after the success markers, and the
  // fallback when a phase class cannot be constructed.
  private static class NullPhase extends Phase {
    NullPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super("", messageConsumer, listener);
    }

    @Override
    protected void processHeader(String line, String phasePrefix) { }

    @Override
    protected void processOutput(String line) { }
  }

  // Handles target headers. The header posts one message with the target, the project and
  // configuration when known, the architecture count and ids, and the SDK display name. Output
  // lines are ignored. Without a listener nothing is posted, since the architectures and SDK come
  // from it.
  private abstract static class BaseBuildTargetPhase extends Phase {
    private final String myActionTitle;

    BaseBuildTargetPhase(@NlsContexts.ProgressText String actionTitle, MessageConsumer messageConsumer, final IXcodeBuildListener listener) {
      super(actionTitle + "...", messageConsumer, listener);
      myActionTitle = actionTitle;
    }

    @Override
    protected void processHeader(String line, String phasePrefix) {
      if (myListener == null) {
        return;
      }

      String targetName = null;
      String projectName = null;
      String configName = null;

      Matcher newMatcher = BUILD_TARGET_PATTERN_NEW.matcher(line);
      if (newMatcher.matches()) {
        targetName = newMatcher.group(1);
      }
      else {
        Matcher m = BUILD_TARGET_PATTERN.matcher(line);
        if (m.matches()) {
          targetName = m.group(1);
          projectName = m.group(2);
          configName = m.group(3);
        }
      }

      // A header matching neither form falls back to plain file-name extraction.
      if (targetName != null) {
        // Architecture ids are joined with spaces, for example "arm64 x86_64".
        String archsString = StringUtil.join(myListener.getArchitectures(), ArchitectureValue::getId, " ");
        String projectAndConfig = projectName != null ? AppCodeBundle.message("from.0.with.config.1", projectName, configName) : "";

        myMessageConsumer.addMessage(new BuildMessage(
          3, AppCodeBundle.message(
          "build.phase.build", myActionTitle, targetName, projectAndConfig, myListener.getArchitectures().size(), archsString,
          myListener.getBuildConfiguration().getSdk().getDisplayName())));
      }
      else {
        super.processHeader(line, phasePrefix);
      }
    }

    @Override
    protected void processOutput(String line) { }
  }

  private static class BuildTargetPhase extends BaseBuildTargetPhase {
    BuildTargetPhase(MessageConsumer messageConsumer, final IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.build.build"), messageConsumer, listener);
    }
  }

  // Generic output parser. An exit-code line is checked first, then the phase's message pattern,
  // then the error and warning word search. The two flags let subclasses drop lines that fit no
  // known shape.
  private abstract static class DefaultPhase extends Phase {
    private boolean myUnknownMessageTypesEnabled = true;
    private boolean myBasicMessagesEnabled = true;

    private DefaultPhase(@NlsContexts.ProgressText String title, MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(title, messageConsumer, listener);
    }

    private DefaultPhase(@NlsContexts.ProgressText String title, int filenamePosition, MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(title, filenamePosition, messageConsumer, listener);
    }

    public void disableUnknownMessageTypes() {
      myUnknownMessageTypesEnabled = false;
    }

    public void disableBasicMessages() {
      myBasicMessagesEnabled = false;
    }

    /**
     * When true, the message path is also given as the third BuildMessage argument;
     * ExecuteScriptPhase turns this off.
     */
    protected boolean supportsFileGrouping() {
      return true;
    }

    @Override
    protected void processOutput(String line) {
      if (StringUtil.isEmptyOrSpaces(line)) return;

      Matcher matcher = COMMAND_EXIT_CODE_PATTERN.matcher(line);
      if (matcher.matches()) {
        int category = 1;
        if (matcher.matches() && !"0".equals(matcher.group(1))) {
          category = 4;
        }
        doAddMessage(category, line.trim(), myFileName);
        return;
      }

      BuildMessage patternMessage = processPatternMessage(line);
      if (patternMessage != null) {
        doAddMessage(patternMessage);
      }
      else if (myBasicMessagesEnabled) {
        processBasicMessage(line, myUnknownMessageTypesEnabled);
      }
    }

    /**
     * Returns null when the line doesn't fit getPattern. A line that itself starts with "error:"
     * and similar prefixes is reported against the phase file name. Otherwise the category comes
     * from the prefix of the captured message part. Lines with no prefix are kept as category 1
     * only when they have a position and unknown types are allowed.
     */
    @Nullable
    protected BuildMessage processPatternMessage(String line) {
      Matcher matcher = getPattern().matcher(line);
      if (!matcher.matches()) {
        return null;
      }

      Pair<String, Integer> messageAndCategory = processMessage(line);
      if (messageAndCategory != null) {
        return createMessage(messageAndCategory.second, messageAndCategory.first, myFileName);
      }

      MessageInfo info = getInfo(matcher);
      String path = info.path;
      String message = info.message;

      Position pos = null;
      Range range1 = null;
      Range range2 = null;
      // A line or column too large for an int is logged, and the values not parsed yet stay null;
      // the message is still produced.
      try {
        pos = info.pos.parse(true);
        range1 = info.range1.parse();
        range2 = info.range2.parse();
      } catch (NumberFormatException e) {
        OCLog.LOG.warn("cannot parse line or column number: " + line, e);
      }

      int category = -1;

      messageAndCategory = processMessage(message);
      if (messageAndCategory != null) {
        message = messageAndCategory.first;
        category = messageAndCategory.second;
      }

      if (category == -1) {
        if (pos == null || !myUnknownMessageTypesEnabled) {
          return null;
        }

        category = 1;
      }

      return createMessage(category, message.trim(), info.group, info.diagnosticGroup, path, pos, range1, range2);
    }

    /**
     * Strips a known prefix and trims the rest. Fatal error and error give 4, warning gives 5,
     * note and notice give 6. Any other text gives null, and the caller then treats the category
     * as unknown.
     */
    @Nullable
    private Pair<String, Integer> processMessage(@NotNull String message) {
      int category;
      if (message.startsWith(FATAL_ERROR_PREFIX)) {
        message = message.substring(FATAL_ERROR_PREFIX.length());
        category = 4;
      }
      else if (message.startsWith(ERROR_PREFIX)) {
        message = message.substring(ERROR_PREFIX.length());
        category = 4;
      }
      else if (message.startsWith(WARN_PREFIX)) {
        message = message.substring(WARN_PREFIX.length());
        category = 5;
      }
      else if (message.startsWith(NOTE_PREFIX)) {
        message = message.substring(NOTE_PREFIX.length());
        category = 6;
      }
      else if (message.startsWith(NOTICE_PREFIX)) {
        message = message.substring(NOTICE_PREFIX.length());
        category = 6;
      }
      else {
        return null;
      }

      return Pair.create(message.trim(), category);
    }

    protected Pattern getPattern() {
      return BASIC_MESSAGE;
    }

    /**
     * BASIC_MESSAGE groups are read in order: path, line, column, message.
     */
    protected MessageInfo getInfo(Matcher matcher) {
      int i = 1;
      MessageInfo result = new MessageInfo();
      result.path = matcher.group(i++);
      i = readPosition(matcher, i, result.pos);
      result.message = matcher.group(i);
      return result;
    }

    /**
     * Returns the next unread group index, so callers can chain position and range reads.
     */
    protected static int readPosition(Matcher matcher, int group, StrPosition pos) {
      pos.line = matcher.group(group++);
      pos.column = matcher.group(group++);
      return group;
    }

    protected static int readRange(Matcher matcher, int group, StrRange pos) {
      group = readPosition(matcher, group, pos.start);
      group = readPosition(matcher, group, pos.finish);
      return group;
    }

    /**
     * The words may appear anywhere in the line. For example, "ld: warning: x" gets 5, while a
     * line with neither word is added as 1 only when addIfUnknown is set.
     */
    private void processBasicMessage(String line, boolean addIfUnknown) {
      int category = 1;
      if (ERROR_PATTERN.matcher(line).find()) {
        category = 4;
      }
      else if (WARNING_PATTERN.matcher(line).find()) {
        category = 5;
      }
      else if (!addIfUnknown) {
        return;
      }

      doAddMessage(category, line, myFileName);
    }

    protected void doAddMessage(@NotNull BuildMessage message) {
      myMessageConsumer.addMessage(message);
    }

    protected void doAddMessage(int category, @NotNull String message, @Nullable String path) {
      doAddMessage(createMessage(category, message, path));
    }

    @NotNull
    protected BuildMessage createMessage(int category, @NotNull String message, @Nullable String path) {
      return createMessage(category, message, null, null, path, null, null, null);
    }

    @NotNull
    private BuildMessage createMessage(int category,
                                       @NotNull String message,
                                       @Nullable String group,
                                       @Nullable String diagnosticGroup,
                                       @Nullable String path,
                                       @Nullable Position pos,
                                       @Nullable Range range1,
                                       @Nullable Range range2) {
      // The category and texts are kept as given, and the last three constructor arguments stay
      // null and false.
      return new BuildMessage(category, path, supportsFileGrouping() ? path : null, message, group, diagnosticGroup, pos, range1, range2, null, null, false);
    }

    /**
     * Raw captured strings, turned into positions and ranges only after the whole match is read.
     */
    protected static class MessageInfo {
      String path;
      StrPosition pos = new StrPosition();
      StrRange range1 = new StrRange();
      StrRange range2 = new StrRange();
      String message;
      String diagnosticGroup;
      String group;
    }

    private static class StrPosition {
      String line;
      String column;

      /**
       * Converts 1-based output to 0-based values: line "12" and column "5" become (11, 4). A line
       * alone gives column -1 when that is allowed; otherwise the result is null.
       */
      Position parse(boolean missingColumnOk) {
        if (line != null && column != null) {
          return new Position(Integer.parseInt(line) - 1, Integer.parseInt(column) - 1);
        }
        else if (line != null && missingColumnOk) {
          return new Position(Integer.parseInt(line) - 1, -1);
        }
        else {
          return null;
        }
      }
    }

    /**
     * A range needs both ends with line and column, or it is null.
     */
    private static class StrRange {
      StrPosition start = new StrPosition();
      StrPosition finish = new StrPosition();

      Range parse() {
        Position start = this.start.parse(false);
        Position finish = this.finish.parse(false);
        if (start != null && finish != null) {
          return new Range(start, finish);
        }
        else {
          return null;
        }
      }
    }
  }

  private static class CheckDependenciesPhase extends DefaultPhase {
    CheckDependenciesPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.checkDependencies"), messageConsumer, listener);
    }

    @Override
    protected void processOutput(String line) {
      // The marker is cut off and the rest becomes an error-category message with no path.
      if (line.startsWith(BEROR_PREFIX)) {
        myMessageConsumer.addMessage(new BuildMessage(4, line.substring(BEROR_PREFIX.length())));
      }
      else {
        super.processOutput(line);
      }
    }
  }

  private static class ProcessInfoPlistFilePhase extends DefaultPhase {
    ProcessInfoPlistFilePhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.processInfoPlistFiles"), messageConsumer, listener);
    }

    @Override
    protected void processOutput(String line) {
      // Plain "error:" and "warning:" lines of this step are attached to the phase file name.
      if (line.startsWith(ERROR_PREFIX)) {
        myMessageConsumer.addMessage(createMessage(4, line.substring(ERROR_PREFIX.length()).trim(), myFileName));
      }
      else if (line.startsWith(WARN_PREFIX)) {
        myMessageConsumer.addMessage(createMessage(5, line.substring(WARN_PREFIX.length()).trim(), myFileName));
      }
      else {
        super.processOutput(line);
      }
    }
  }

  // Compiler output parser that joins wrapped lines and collects include chains and notes. Each
  // line is added to a pending list, and suffixes from the newest line backwards are joined
  // without separators and tested. Example: "/a/b.m:1" does not match, and "2:3: error: x" alone
  // gives path "2", which isCompleteMessage rejects. Joined, "/a/b.m:12:3: error: x" is accepted.
  private static class BaseCompilePhase extends DefaultPhase {
    /**
     * Include chain collected from "included from" lines; the next emitted message takes it as
     * children.
     */
    public List<IncludedFromLine> myIncludedFromLines;
    /**
     * Held so that note-category messages that follow can be attached to it as children.
     */
    private BuildMessage myLastMessage = null;
    private final List<String> myUnprocessedLines = new ArrayList<>();

    BaseCompilePhase(@NlsContexts.ProgressText String title, int filenamePosition, MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(title, filenamePosition, messageConsumer, listener);
      // Unrecognised compile lines yield nothing, except exit-code lines and prefixed messages
      // when pending lines are flushed.
      disableUnknownMessageTypes();
      disableBasicMessages();
    }

    @Override
    protected void processOutput(String line) {
      if (SWIFT_DEBUG_TIME.matcher(line).matches()) {
        return;
      }

      myUnprocessedLines.add(line);

      StringBuilder multilineBuilder = new StringBuilder();
      for (int i = myUnprocessedLines.size() - 1; i >= 0; i--) {
        multilineBuilder.insert(0, myUnprocessedLines.get(i));
        String multiline = multilineBuilder.toString();

        // Include lines are checked before messages, since their text ending in a colon could also
        // fit the message pattern.
        IncludedFromLine includedFrom = processIncludedFrom(multiline);
        if (includedFrom != null) {
          processUnprocessedLines(i);
          if (myIncludedFromLines == null) {
            myIncludedFromLines = new ArrayList<>(10);
          }
          myIncludedFromLines.add(includedFrom);
          return;
        }

        BuildMessage patternMessage = processPatternMessage(multiline);
        if (patternMessage != null && isCompleteMessage(patternMessage)) {
          processUnprocessedLines(i);
          doAddMessage(patternMessage);
          return;
        }
      }
    }

    /**
     * Rejects partial matches: empty text or path, no line number, or a path made only of digits
     * with no column, which means the match began in the middle of a wrapped location.
     */
    private boolean isCompleteMessage(@NotNull BuildMessage patternMessage) {
      if (StringUtil.isEmptyOrSpaces(patternMessage.getMessage())) return false;

      String path = patternMessage.getPath();
      if (StringUtil.isEmptyOrSpaces(path)) return false;

      Position position = patternMessage.getPosition();
      if (position == null) return false;

      if (position.getLine() == -1) return false;

      if (position.getColumn() == -1 && NUMBER_WITH_COLON.matcher(path).matches()) return false;

      return true;
    }

    /**
     * Passes the pending lines before the matched one to the generic parser, skipping indented
     * lines, fix-it lines and "generated." summaries. It then clears the whole list, including the
     * lines that formed the match.
     */
    private void processUnprocessedLines(int indexOfMatchedLine) {
      for (int i = 0; i < indexOfMatchedLine; i++) {
        String unprocessedLine = myUnprocessedLines.get(i);
        if (!StringUtil.startsWithWhitespace(unprocessedLine) &&
            !unprocessedLine.startsWith(FIX_IT) &&
            !CLANG_XXX_GENERATED_PATTERN.matcher(unprocessedLine).matches()) {
          super.processOutput(unprocessedLine);
        }
      }
      myUnprocessedLines.clear();
    }

    /**
     * Example: "In file included from /a/b.h:3:" gives path "/a/b.h" at (2, -1). A missing column
     * gives -1, and a number that fails to parse leaves -1 and is logged.
     */
    @Nullable
    private IncludedFromLine processIncludedFrom(String line) {
      Matcher m = INCLUDED_FROM_PATTERN.matcher(line);
      if (m.find()) {
        int group = 0;
        String path = m.group(++group);
        String sLine = m.group(++group);
        String sColumn = m.groupCount() == 3 ? m.group(++group) : null;

        int lineNumber = -1;
        int columnNumber = -1;
        try {
          lineNumber = Integer.valueOf(sLine) - 1;
          columnNumber = sColumn == null ? -1 : Integer.valueOf(sColumn) - 1;
        } catch (NumberFormatException e) {
          OCLog.LOG.warn("Unexpected output: " + line, e);
        }

        return new IncludedFromLine(path, new Position(lineNumber, columnNumber));
      }
      return null;
    }

    @Override
    protected Pattern getPattern() {
      return CLANG_MESSAGE_PATTERN;
    }

    /**
     * Reads the compile pattern groups in order and takes the diagnostic group from text after
     * "-W" up to a comma or bracket. Example: "[-Wunused-variable]" gives "unused-variable";
     * "[-W]" gives none, because the end does not move past the start.
     */
    @Override
    protected MessageInfo getInfo(Matcher matcher) {
      int i = 1;
      MessageInfo result = new MessageInfo();
      result.path = matcher.group(i++);
      i = readPosition(matcher, i, result.pos);
      i = readRange(matcher, i, result.range1);
      i = readRange(matcher, i, result.range2);
      result.message = matcher.group(i++);
      String groupText = matcher.group(i++);
      result.group = matcher.group(i);
      int diagGroupStart = groupText != null ? groupText.indexOf("-W") : -1;
      if (diagGroupStart != -1) {
        diagGroupStart += 2;
        int diagGroupEnd = diagGroupStart;
        while (diagGroupEnd < groupText.length()) {
          char symbol = groupText.charAt(diagGroupEnd);
          if (symbol == ',' || symbol == ']') {
            break;
          }
          diagGroupEnd++;
        }
        if (diagGroupEnd > diagGroupStart) {
          result.diagnosticGroup = groupText.substring(diagGroupStart, diagGroupEnd);
        }
      }

      return result;
    }

    /**
     * A pending include chain is added first, as a heading child and one child per location, and
     * then cleared. A note joins the held message. Any other message emits the held one and takes
     * its place. A note with nothing held becomes the held message itself.
     */
    @Override
    protected void doAddMessage(@NotNull BuildMessage buildMessage) {
      if (myIncludedFromLines != null) {
        buildMessage.addChild(new BuildMessage(1, null, buildMessage.getPath(), AppCodeBundle.message(
          "build.phase.compile.includedFrom"), null, null, null, null, null, null, null, false));
        for (IncludedFromLine each : myIncludedFromLines) {
          buildMessage.addChild(new BuildMessage(1, each.path, buildMessage.getPath(), each.path, null, null,
                                                 each.pos, buildMessage.getRange1(), buildMessage.getRange2(), null, null, false));
        }
        myIncludedFromLines = null;
      }

      if (buildMessage.getCategory() == 6 && myLastMessage != null) {
        myLastMessage.addChild(buildMessage);
      }
      else {
        if (myLastMessage != null) {
          myMessageConsumer.addMessage(myLastMessage);
        }
        myLastMessage = buildMessage;
      }
    }

    /**
     * Order matters: the held header line, then the pending lines (which may replace
     * myLastMessage), then the final held message.
     */
    @Override
    public void finish() {
      super.finish();
      processUnprocessedLines(myUnprocessedLines.size());
      if (myLastMessage != null) {
        myMessageConsumer.addMessage(myLastMessage);
      }
    }

    private static final class IncludedFromLine {
      String path;
      Position pos;

      private IncludedFromLine(String path, Position pos) {
        this.path = path.trim();
        this.pos = pos;
      }
    }
  }

  private static class ProcessPCHPhase extends BaseCompilePhase {
    ProcessPCHPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.processPCH"), 2, messageConsumer, listener);
    }
  }

  private static class CompilePhase extends BaseCompilePhase {
    CompilePhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.compile"), 2, messageConsumer, listener);
    }
  }

  // Swift compile headers carry the file as the third parameter, unlike the second for C compiles.
  private static class SwiftCompilePhase extends BaseCompilePhase {
    SwiftCompilePhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.compile"), 3, messageConsumer, listener);
    }
  }

  // Linker output parser that groups undefined and duplicate symbol reports. Each pending message
  // collects indented detail lines as children. An unindented line ends both modes and emits the
  // pending message. Lines outside both modes go to the generic parser.
  private static class LinkPhase extends DefaultPhase {
    boolean isUndefinedSymbols;
    boolean isDuplicateSymbols;
    BuildMessage myLastMessage = null;

    LinkPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.link"), 1, messageConsumer, listener);
    }

    @Override
    protected void processOutput(String line) {
      if (!StringUtil.startsWithWhitespace(line)) {
        isUndefinedSymbols = false;
        isDuplicateSymbols = false;
        addLastMessage();
      }

      // The "Undefined symbol" heading itself adds no message; it only turns on the mode for the
      // indented lines that follow.
      if (line.startsWith(UNDEFINED_SYMBOL)) {
        isUndefinedSymbols = true;
        return;
      }

      // The one-line duplicate form gives a complete message at once, with both object paths as
      // children.
      Matcher m = LINKER_DUPLICATE_SYMBOL_PATTERN.matcher(line);
      if (m.matches()) {
        addLastMessage();

        String symbol = m.group(1);
        String f1 = m.group(2);
        String f2 = m.group(3);
        BuildMessage message = new BuildMessage(4, AppCodeBundle.message("build.phase.link.duplicateSymbol", symbol),
                                                myFileName);
        message.addChild(new BuildMessage(1, AppCodeBundle.message("build.phase.link.foundIn")));
        message.addChild(new BuildMessage(1, f1.trim(), myFileName));
        message.addChild(new BuildMessage(1, f2.trim(), myFileName));
        doAddMessage(message);
        return;
      }

      m = LINKER_DUPLICATE_SYMBOL_PATTERN_2.matcher(line);
      if (m.matches()) {
        addLastMessage();

        isDuplicateSymbols = true;
        String message = AppCodeBundle.message("build.phase.link.duplicateSymbol", m.group(1));
        myLastMessage = new BuildMessage(4, message, myFileName);
        myLastMessage.addChild(new BuildMessage(1, AppCodeBundle.message("build.phase.link.foundIn")));
        return;
      }

      // Indented lines after a multi-line duplicate header are object files, added under "found
      // in".
      if (isDuplicateSymbols) {
        BuildMessage child = new BuildMessage(1, line.trim(), myFileName);
        if (myLastMessage != null) {
          myLastMessage.addChild(child);
        }
      }
      else if (isUndefinedSymbols) {
        // findMatches returns the captured symbol names; a match starts a new pending message for
        // that symbol.
        List<String> matches = StringUtil.findMatches(line, LINKER_UNDEFINED_SYMBOL_REFERENCE_PATTERN);
        if (!matches.isEmpty()) {
          addLastMessage();

          String message = AppCodeBundle.message("build.phase.link.undefinedSymbol", matches.get(0));
          myLastMessage = new BuildMessage(4, message, myFileName);
          myLastMessage.addChild(new BuildMessage(1, AppCodeBundle.message("build.phase.link.referencedFrom")));
          return;
        }

        // In undefined mode, lines that are neither a reference header nor a location are dropped.
        m = LINKER_UNDEFINED_SYMBOL_LOCATION_PATTERN.matcher(line);
        if (m.matches()) {
          BuildMessage child = new BuildMessage(1, line.trim(), myFileName);
          if (myLastMessage != null) {
            myLastMessage.addChild(child);
          }
        }
      }
      else {
        super.processOutput(line);
      }
    }

    /**
     * The generic finish runs first, then the last pending symbol message is emitted.
     */
    @Override
    public void finish() {
      super.finish();

      addLastMessage();
    }


    /**
     * Goes through doAddMessage so subclass behaviour applies, then clears the slot so a message
     * is not sent twice.
     */
    private void addLastMessage() {
      if (myLastMessage != null) {
        doAddMessage(myLastMessage);
        myLastMessage = null;
      }
    }
  }

  // Gathers every message from one script run as children of a single message titled with the
  // script name. That parent is added at finish even when the script printed nothing.
  private static class ExecuteScriptPhase extends DefaultPhase {
    private final List<BuildMessage> messages = new ArrayList<>();
    private String scriptName = "";

    ExecuteScriptPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.executeScript"), 2, messageConsumer, listener);
    }

    /**
     * Besides the file name at position 2, keeps the first header token as the script name;
     * indented header lines leave it unchanged.
     */
    @Override
    protected void processHeader(String line, String phasePrefix) {
      super.processHeader(line, phasePrefix);

      if (!StringUtil.startsWithWhitespace(line)) {
        CommandLineTokenizer tokenizer = new CommandLineTokenizer(line.substring(phasePrefix.length()), true);
        if (tokenizer.hasMoreTokens()) {
          scriptName = tokenizer.nextToken();
        }
      }
    }

    /**
     * Messages are held here instead of being sent, and finish adds them under the run message.
     */
    @Override
    protected void doAddMessage(@NotNull BuildMessage message) {
      messages.add(message);
    }

    @Override
    protected boolean supportsFileGrouping() {
      return false;
    }

    @Override
    public void finish() {
      super.finish();

      String title = AppCodeBundle.message("build.running.script.0", scriptName);
      BuildMessage runScriptMessage = new BuildMessage(3, null, null, title, null, null, null, null, null, null, null, false);
      for (BuildMessage message : messages) {
        runScriptMessage.addChild(message);
      }
      myMessageConsumer.addMessage(runScriptMessage);
    }
  }

  private abstract static class CompileUIPhase extends DefaultPhase {
    public static final Pattern SECTION_PATTERN = Pattern.compile("/\\* (com\\.apple\\..+\\..+) \\*/");

    boolean isProcessingMessages;
    int currentCategory = -1;
    String myLastMessage;

    CompileUIPhase(@NlsContexts.ProgressText String title, int filenamePosition, MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(title, filenamePosition, messageConsumer, listener);
    }

    @Override
    protected void processOutput(String line) {
      Matcher matcher = SECTION_PATTERN.matcher(line);
      if (matcher.matches()) {
        isProcessingMessages = true;
        String key = matcher.group(1);

        if (key.endsWith(WARNINGS)) {
          currentCategory = 5;
        }
        else if (key.endsWith(NOTICES)) {
          currentCategory = 6;
        }
        else if (key.endsWith(ERRORS)) {
          currentCategory = 4;
        }
        else {
          currentCategory = -1;
        }
      }
      else if (!isProcessingMessages) {
        super.processOutput(line);
      }
      else if (!line.equals(myLastMessage)) {
        myLastMessage = null;
        if (currentCategory != -1) {
          super.processOutput(line);
        }
      }
    }

    @Override
    protected void doAddMessage(@NotNull BuildMessage message) {
      super.doAddMessage(message);
      myLastMessage = message.getMessage();
    }
  }

  private static class CompileXIBPhase extends CompileUIPhase {
    CompileXIBPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.compileUIResources"), 1, messageConsumer, listener);
    }
  }

  private static class CompileStoryboardPhase extends CompileUIPhase {
    CompileStoryboardPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.compileStoryboards"), 1, messageConsumer, listener);
    }
  }

  private static class CompileAssetsPhase extends CompileUIPhase {
    CompileAssetsPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.compileAssets"), 2, messageConsumer, listener);
    }
  }

  // Like the other small phases below, it drops lines with no known prefix or error or warning
  // word.
  private static class WriteAuxFilesPhase extends DefaultPhase {
    WriteAuxFilesPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.writeAuxFiles"), Phase.FILENAME_NONE, messageConsumer, listener);
      disableUnknownMessageTypes();
    }
  }

  private static class WriteOneAuxFilePhase extends DefaultPhase {
    WriteOneAuxFilePhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.writeAuxFiles"), 1, messageConsumer, listener);
      disableUnknownMessageTypes();
    }
  }

  private static class CreateProductStructurePhase extends DefaultPhase {
    CreateProductStructurePhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.createProductStructure"), Phase.FILENAME_NONE, messageConsumer, listener);
      disableUnknownMessageTypes();
    }
  }

  private static class CreateBuildDirectoryPhase extends DefaultPhase {
    CreateBuildDirectoryPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      // Shares the title of the product structure step, but takes the directory from the first
      // parameter.
      super(AppCodeBundle.message("build.phase.createProductStructure"), 1, messageConsumer, listener);
      disableUnknownMessageTypes();
    }
  }


  private static class CodeSignPhase extends DefaultPhase {
    CodeSignPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.signing"), Phase.FILENAME_NONE, messageConsumer, listener);
      disableUnknownMessageTypes();
    }
  }

  private static class ProcessProductPackagingPhase extends DefaultPhase {
    ProcessProductPackagingPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.processProductPackaging"), Phase.FILENAME_NONE, messageConsumer, listener);
      disableUnknownMessageTypes();
    }
  }

  private static class CopySwiftLibsPhase extends DefaultPhase {
    CopySwiftLibsPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.copySwiftLib"), messageConsumer, listener);
      disableUnknownMessageTypes();
    }
  }

  private static class PrepareBuildPhase extends DefaultPhase {
    PrepareBuildPhase(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.prepare.build"), Phase.FILENAME_NONE, messageConsumer, listener);
      disableUnknownMessageTypes();
    }
  }

  private static class CleanTargetPhase extends BaseBuildTargetPhase {
    CleanTargetPhase(MessageConsumer messageConsumer, final IXcodeBuildListener listener) {
      super(AppCodeBundle.message("build.phase.build.clean"), messageConsumer, listener);
    }
  }

  // One PHASES entry. It either names a Phase class, built through its (MessageConsumer,
  // IXcodeBuildListener) constructor, or gives a title and optional file-name position for an
  // anonymous DefaultPhase.
  private static final class Descriptor {
    @NotNull
    private final String myPrefix;
    @Nullable
    final Integer myFileNameIndex;

    @Nullable
    private final Supplier<@NlsContexts.ProgressText String> myDescription;
    @Nullable
    private final Class<? extends Phase> myPhaseClass;

    private Descriptor(@NotNull @NonNls String prefix, @NotNull Supplier<@NlsContexts.ProgressText String> description) {
      this(prefix, null, description);
    }

    private Descriptor(@NotNull @NonNls String prefix, @Nullable Integer fileNameIndex, @NotNull Supplier<@NlsContexts.ProgressText String> description) {
      myPrefix = prefix;
      myFileNameIndex = fileNameIndex;
      myDescription = description;
      myPhaseClass = null;
    }

    private Descriptor(@NotNull @NonNls String prefix, @NotNull Class<? extends Phase> phaseClass) {
      myPrefix = prefix;
      myFileNameIndex = -1;
      myDescription = null;
      myPhaseClass = phaseClass;
    }

    @NotNull
    public String getPrefix() {
      return myPrefix;
    }

    @NotNull
    public Phase create(MessageConsumer messageConsumer, IXcodeBuildListener listener) {
      if (myPhaseClass != null) {
        // Reflection requires every listed class to declare exactly this two-argument constructor.
        // On failure the error is logged and a NullPhase is returned, which ignores output until
        // the next table prefix.
        try {
          Constructor constructor = myPhaseClass.getDeclaredConstructor(MessageConsumer.class, IXcodeBuildListener.class);
          Phase result = (Phase)constructor.newInstance(messageConsumer, listener);
          return result;
        }
        catch (Exception e) {
          OCLog.LOG.error(e);
          return new NullPhase(messageConsumer, listener);
        }
      }
      else {
        // The title is resolved each time a phase is created. A null position uses the default
        // position 2.
        @NlsContexts.ProgressText String title = myDescription == null ? null : myDescription.get();
        return (myFileNameIndex == null
                ? new DefaultPhase(title, messageConsumer, listener) {}
                : new DefaultPhase(title, myFileNameIndex, messageConsumer, listener) {});
      }
    }
  }
}
