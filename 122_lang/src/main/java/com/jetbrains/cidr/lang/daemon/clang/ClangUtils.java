/*
 * Builds the compile command that the IDE sends to clangd for one file, and collects the helpers
 * around that job. getCompilationCommand turns a ResolveInfo into a CLionCompilationInfo.
 * createCompilationCommand then passes the configured compiler switches through a fixed chain of
 * filters and additions (search paths, MSVC translation, language standard, target triple, CUDA,
 * user flags) and builds a preprocessor-define text; the result is wrapped with a trust level. The
 * rest covers several areas: project user-data keys that force clangd features on or off and take
 * precedence over ClangdSettings, locating the bundled or custom clangd and its WSL copy, log
 * helpers gated by ClangDebugLevel, timeout futures, a preamble line counter and identifier
 * lookup. Shared state is the cached clangd revision, one scheduler thread for timeouts and the
 * WSL-copy flag.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsChangeEvent;
import com.intellij.psi.codeStyle.CodeStyleSettingsListener;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.CidrPathManager;
import com.jetbrains.cidr.PredefinedVariables;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.util.ClangdCommonUtil;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.compiler.CUDAToolkitInfo;
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.ClangSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.lsp4j.jsonrpc.JsonRpcException;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members plus small nested types; the mutable static state is clangdRevision,
 * the timeout scheduler and copyToWSLInProgress, so every method here may be called from any
 * thread that can reach those.
 */
public final class ClangUtils {
  @NotNull
  public static final String CLANG_UNUSED_INCLUDE_DIAG_ID = "clion_unused_include";
  /**
   * Used both as a JVM system property name and as an environment variable name by
   * getCustomClangdPath; the system property is checked first and wins when both are set.
   */
  @NonNls public static final String CLANGD_PATH = "CLANGD_PATH";
  /**
   * Substring searched in header search paths by addQobjectDefsDirectories, and also the
   * subdirectory name it appends to the macros parent path.
   */
  @NonNls public static final String QT_CORE = "QtCore";
  /**
   * Older WSL UNC form; getSystemIndependentUNCPrefix chooses it below Windows 11, while
   * startsWithAnyUNCPrefix and pathWithoutUNCPrefix accept both prefixes regardless of OS version.
   */
  @NonNls public static final String SYSTEM_INDEPENDENT_UNC_PREFIX = "//wsl$/";
  @NonNls public static final String SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX = "//wsl.localhost/";
  @NonNls public static final String DEFAULT_WSL_MNT_PATH = "/mnt/";
  @NonNls public static final String CLION_CUSTOM_CDB_NAME = "clion_compile_commands.json";

  /**
   * DOTALL lets the trailing optional group swallow every remaining line, so matches() succeeds on
   * multi-line --version output; group 1 is the first run of non-space characters after "clangd
   * version", e.g. "clangd version 17.0.3\nFeatures: x" gives "17.0.3".
   */
  public static final Pattern VERSION_PATTERN = Pattern.compile("clangd version (\\S*)(?:.*)?", Pattern.DOTALL);

  public static final String WSL_CLANGD_DIR_PARENT_PATH = "/tmp";
  /**
   * getWslClangdDirPath appends the clangd revision directly with no separator, e.g. revision
   * "17.0.3" yields "/tmp/clangd17.0.3".
   */
  public static final String WSL_CLANGD_DIR_BASE_PATH = WSL_CLANGD_DIR_PARENT_PATH + "/clangd";

  /**
   * When set on a project, this and the two keys below replace the macro-based result of
   * detectArchitecture, detectOS and detectEnvironment, so the target triple can be pinned
   * regardless of the compiler's defines.
   */
  public static final Key<String> CLANGD_ARCHITECTURE = Key.create("CLANGD_ARCHITECTURE");
  public static final Key<String> CLANGD_OS = Key.create("CLANGD_OS");
  public static final Key<String> CLANGD_ENVIRONMENT = Key.create("CLANGD_ENVIRONMENT");
  /**
   * Consulted by getFallbackLanguageStandard only when neither the compiler features nor the
   * command line give a standard; unset means the latest known C or C++ standard.
   */
  public static final Key<OCLanguageStandard> CLANGD_C_LANGUAGE_STANDARD = Key.create("CLANGD_C_LANGUAGE_STANDARD");
  public static final Key<OCLanguageStandard> CLANGD_CXX_LANGUAGE_STANDARD = Key.create("CLANGD_CXX_LANGUAGE_STANDARD");

  @NotNull
  private static final AtomicReference<String> clangdRevision = new AtomicReference<>("");

  @NotNull
  public static final Logger LOG = Logger.getInstance(ClangUtils.class.getName());

  /**
   * Compiler switches which take a path as the next argument.
   */
  @NonNls private static final String[] ourPathOpts = new String[]{
  "--include-directory",
  "--include-directory-after",
  "--include-prefix",
  "--include-with-prefix",
  "--include-with-prefix-after",
  "--include-with-prefix-before",
  "--imacros",
  "--include",
  "-imacros",
  "-include",
  "-isysroot"};
  /**
   * Compiler switches which have the path glued to them.
   */
  @NonNls private static final String[] ourPrefixPathOpts = new String[]{
  "-I",
  "--include-directory=",
  "-F",
  "-idirafter",
  "--include-directory-after=",
  "-iframework",
  "-iquote",
  "-isystem",
  "-iprefix",
  "--include-prefix=",
  "-iwithprefix",
  "--include-with-prefix-after=",
  "--include-with-prefix=",
  "-iwithprefixbefore",
  "--include-with-prefix-before=",
  "-isysroot",
  "-iwithsysroot",
  "-imacros",
  "--imacros=",
  "-include",
  "--include=",
  "-fmodule-map-file=",
  "-fcpp20-module-map-file=",
  "-fprebuilt-module-path=",
  };
  /**
   * Digit counts cut from the _MSC_FULL_VER value in detectEnvironment: two for major, two for
   * minor, the rest is the build number.
   */
  private static final int MSVC_MAJOR_LENGTH = 2;
  private static final int MSVC_MINOR_LENGTH = 2;
  /**
   * Matches "-w" or "-W", then one of 0-4, d or e, then exactly four digits; "-We4996" and
   * "-w34100" match, "-Wall" and "-W4" do not.
   */
  private static final Pattern VS_WARNINGS = Pattern.compile("^-[wW](?:[0-4]|d|e)[0-9]{4}$");

  /**
   * These keys hold a per-project forced Boolean; null means not forced, so the corresponding is*
   * method falls back to settings or Registry.
   */
  private static final Key<Boolean> CLANGD_ON = Key.create("CLANGD_ON");
  private static final Key<Boolean> CLANGD_INDEXER_ON = Key.create("CLANGD_INDEXER_ON");
  private static final Key<Boolean> CLANGD_STATELESS_INDEXER_ON = Key.create("CLANGD_STATELESS_INDEXER_ON");
  private static final Key<Boolean> CLANGD_CLANG_TIDY_ON = Key.create("CLANG_TIDY_VIA_CLANGD_ON");
  private static final Key<Boolean> CLANGD_NAVIGATION_ON = Key.create("CLANGD_NAVIGATION_ON");
  private static final Key<Boolean> CLANGD_PARAMETER_INFO_ON = Key.create("CLANGD_PARAMETER_INFO_ON");
  /**
   * One shared daemon-style thread serves every timeoutAfter and exceptTimeoutAfter call;
   * scheduled tasks only complete a future, so they stay short and do not block each other for
   * long.
   */
  private static final ScheduledExecutorService ourTimeoutHelper = ConcurrencyUtil.newSingleScheduledThreadExecutor("TimeoutHelper");
  /**
   * While true, clangdCopyInWslExists reports false without touching the file system.
   */
  private static final AtomicBoolean copyToWSLInProgress = new AtomicBoolean(false);


  /**
   * Only an exact Boolean.TRUE stored under CLANGD_ON passes in unit-test mode; forceClangdOn
   * stores that value.
   */
  public static boolean isClangdAllowed(@NotNull Project project) {
    // Outside of unit tests clangd is always allowed; in tests it has to be forced on
    return !ApplicationManager.getApplication().isUnitTestMode() || project.getUserData(CLANGD_ON) == Boolean.TRUE;
  }

  /**
   * The leading space means the name must follow a space, as in "#define __has_include(x) 1"; it
   * is a substring test, so "#define __has_include_next(x) 1" is matched too.
   */
  public static boolean isBlacklistedPPDefine(@NotNull final String macro) {
    return macro.contains(" __has_include") || macro.contains(" __has_cpp_attribute");
  }

  @NotNull
  public static List<String> filterPPDefines(@NotNull final List<String> defines) {
    // Returns a new list in the input order; the argument list is not modified.
    return ContainerUtil.filter(defines, i -> !isBlacklistedPPDefine(i));
  }

  /**
   * Splits a command line on spaces; double-quoted parts form single arguments.
   * Escape sequences are not processed.
   *
   * @param commandLine command line to split
   * @return parsed argument list
   */
  @NotNull
  public static List<String> splitCommandLine(@NotNull final String commandLine) {
    // Example: `cc -I"my dir" x.c` yields [cc, -I, my dir, x.c], because text before an opening
    // quote becomes its own argument and the quoted part ends at the closing quote.
    List<String> args = new ArrayList<>();

    int argStart = 0;
    boolean inQuotes = false;
    for (int i = 0; i < commandLine.length(); i++) {
      // Inside quotes spaces are literal; a closing quote always adds the quoted text, even "" as
      // an empty argument, and text right after it starts a new argument.
      if (inQuotes) {
        // switch back to normal mode if right quote is present
        if (commandLine.charAt(i) == '"') {
          args.add(commandLine.substring(argStart, i));
          argStart = i + 1;
          inQuotes = false;
        }
      } else {
        // switch to quoted mode if left quote is present
        if (commandLine.charAt(i) == '"') {
          String before = commandLine.substring(argStart, i);
          if (!StringUtil.isEmptyOrSpaces(before)) {
            args.add(before);
          }
          argStart = i + 1;
          inQuotes = true;
        } else if (commandLine.charAt(i) == ' ') {
          String newArg = commandLine.substring(argStart, i);
          if (!StringUtil.isEmptyOrSpaces(newArg)) {
            args.add(newArg);
          }
          argStart = i + 1;
        }
      }
    }
    // Emits the tail after the last space, or after an unterminated opening quote, e.g. `a "b c`
    // ends with [a, b c].
    if (argStart < commandLine.length()) {
      String newArg = commandLine.substring(argStart);
      if (!StringUtil.isEmptyOrSpaces(newArg)) {
        args.add(newArg);
      }
    }
    return args;
  }

  /// Wraps OCResolveConfiguration with compilation arguments.
  public static class ResolveInfo {
    @NotNull public final OCResolveConfiguration configuration;
    @NotNull public final VirtualFile root;
    @NotNull public final OCLanguageKind languageKind;
    /**
     * When true, getCompilationCommand lowers the resulting command's trust with
     * Trustworthiness.with(2), unless a user-defined command replaces it.
     */
    public final boolean guessed;

    public ResolveInfo(@NotNull OCResolveConfiguration configuration, @NotNull VirtualFile root, @NotNull OCLanguageKind languageKind,
                       boolean guessed) {
      this.configuration = configuration;
      this.root = root;
      this.languageKind = languageKind;
      this.guessed = guessed;
    }
  }

  @Nullable
  public static CLionCompilationInfo getCLionCompilationInfo(@NotNull final Project project, @Nullable final ResolveInfo resolveInfo) {
    if (resolveInfo == null) {
      return null;
    }

    final OCResolveConfiguration configuration = resolveInfo.configuration;
    final VirtualFile root = resolveInfo.root;
    final OCLanguageKind languageKind = resolveInfo.languageKind;
    final OCCompilerSettings compilerSettings = configuration.getCompilerSettings(languageKind, root);

    final OCCompilerKind kind = compilerSettings.getCompilerKind() != null ? compilerSettings.getCompilerKind() : UnknownCompilerKind.INSTANCE;
    final File compilerExecutable = compilerSettings.getCompilerExecutable() != null ?
                                    compilerSettings.getCompilerExecutable() : new File("unknown");
    final File compilerWorkingDir = compilerSettings.getCompilerWorkingDir() != null ?
     compilerSettings.getCompilerWorkingDir() : new File("");
    final List<HeadersSearchPath> headerPaths = compilerSettings.getHeadersSearchPaths();
    return new CLionCompilationInfo(project, configuration, compilerSettings, kind, compilerExecutable, compilerWorkingDir, root, headerPaths, languageKind, resolveInfo.guessed);
  }

  @NotNull
  private static List<HeadersSearchPath> findHeadersSearchPaths(@NotNull OCResolveConfiguration config) {
    List<HeadersSearchPath> headersSearchPaths = config.getCompilerSettings(CLanguageKind.CPP).getHeadersSearchPaths();
    if (!headersSearchPaths.isEmpty()) return headersSearchPaths;
    headersSearchPaths = config.getCompilerSettings(CLanguageKind.C).getHeadersSearchPaths();
    if (!headersSearchPaths.isEmpty()) return headersSearchPaths;

    return config.getAllCompilerSettings().map(OCCompilerSettings::getHeadersSearchPaths)
      .filter(list -> !list.isEmpty())
      .findFirst()
      .orElse(Collections.emptyList());
  }

  // returns null if the `project` has no preselected or suitable configuration
  @Nullable
  public static List<HeadersSearchPath> headerSearchPathsForProject(@NotNull Project project) {
    @NotNull List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();
    OCResolveConfiguration config = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).getFirst();
    if (config == null) {
      return null;
    }
    return findHeadersSearchPaths(config);
  }

  /**
   * ThisWithPath: the path is glued to the switch ("-I/usr/include"); NextWithPath: the path is
   * the following argument ("-isystem /usr/include"); NotAPathOpt: anything else.
   */
  public enum PathOptType {
    ThisWithPath,
    NextWithPath,
    NotAPathOpt,
  }

  @NotNull
  public static PathOptType getPathOptType(@NotNull final String option) {
    return getPathOptInfo(option).type;
  }

  /**
   * Pairs the detected kind with the switch text that matched, so callers can split a glued option
   * into switch and path by the length of opt.
   */
  public static final class PathOptInfo {
    @NotNull public final PathOptType type;
    @NlsSafe @NotNull public final String opt;

    public PathOptInfo(final @NotNull PathOptType type, final @NlsSafe @NotNull String opt) {
      this.type = type;
      this.opt = opt;
    }
  }

  @NotNull
  public static PathOptInfo getPathOptInfo(@NonNls @NotNull final String option) {
    // "-I-" would otherwise match the "-I" prefix and be taken as a glued path of "-".
    if (option.equals("-I-")) {
      return new PathOptInfo(PathOptType.NotAPathOpt, "-I-");
    }
    for (String opt : ourPathOpts) {
      if (option.equals(opt)) {
        return new PathOptInfo(PathOptType.NextWithPath, opt);
      }
    }
    for (String opt : ourPrefixPathOpts) {
      if (option.startsWith(opt)) {
        // A prefix entry that equals the whole option means the path follows separately, e.g. "-I"
        // then "/x" is NextWithPath, while "-I/x" is ThisWithPath with opt "-I".
        return new PathOptInfo(option.equals(opt) ? PathOptType.NextWithPath : PathOptType.ThisWithPath, opt);
      }
    }
    return new PathOptInfo(PathOptType.NotAPathOpt, option);
  }

  /// @param converter Is used to fix WSL path, when required.
  public static void addPreparedCompilerOptions(@NotNull List<String> transformed,
                                                @NotNull List<String> original,
                                                final ClangUrlConverter converter) {
    boolean nextIsPathOption = false;

    for (String option : original) {
      // A separated path argument is converted for WSL when the converter is in WSL mode,
      // otherwise only its separators are made system-dependent.
      if (nextIsPathOption) {
        if (converter.isWslMode()) {
          option = converter.fixWslPathWhenRequired(option);
        }
        else {
          option = FileUtil.toSystemDependentName(option);
        }
        nextIsPathOption = false;
      }
      else if (option.startsWith("-std:")) {
        option = option.replaceFirst(":", "=");
      }
      else {
        @NotNull final PathOptInfo optInfo = getPathOptInfo(option);
        switch (optInfo.type) {
          case NextWithPath -> nextIsPathOption = true;
          // In WSL mode only the part after the matched switch is converted, e.g. "-I/mnt/c/x"
          // keeps "-I" and converts "/mnt/c/x"; elsewhere the whole option is made
          // system-dependent.
          case ThisWithPath -> {
            if (converter.isWslMode()) {
              option = optInfo.opt + converter.fixWslPathWhenRequired(option.substring(optInfo.opt.length()));
            }
            else {
              option = FileUtil.toSystemDependentName(option);
            }
          }
        }
      }
      transformed.add(option);
    }
  }

  /**
   * Returns null when no compilation info exists or building the command fails with IOException.
   * Otherwise it returns the input URI, entry URI, working directory, argument list, defines and
   * trust. User-defined commands for the file replace the generated argument list entirely.
   */
  @Nullable
  public static ClangdCompilationCommand getCompilationCommand(@NotNull ClangUrlConverter converter,
                                                               @NotNull Project project,
                                                               @NotNull VirtualFile file,
                                                               @NotNull @NonNls String pathToMacrosFile,
                                                               @NotNull Cpp20ModulesContext cpp20Paths,
                                                               @Nullable ResolveInfo resolveInfo) {
    CLionCompilationInfo ccInfo = getCLionCompilationInfo(project, resolveInfo);
    if (ccInfo == null) {
      if (ClangDebugLevel.isWarnOrMore())
        CidrLogService.logOnce(Level.WARNING, "Failed to get or create compile command for file " + file.getPath());
      return null;
    }
    // Don't trust "guessed" cdb: its compilation command is emulated
    Trustworthiness trustworthiness = new Trustworthiness();
    if (ccInfo.isGuessed())
      trustworthiness = trustworthiness.with(2);

    OCCompilerKind compKind = getCompilerKind(ccInfo);
    // The predefines setting is read from an MSVC-specific registry key when the host compiler
    // kind is MSVC and from the general key otherwise; the choice also steers
    // preparePreprocessorDefines.
    boolean usePredefines = compKind == MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines.msvc") ||
                            compKind != MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines");
    ClangCompilationCommand clangCommand;
    try {
      // Passing false makes the root file of the resolve configuration the entry file, so a header
      // is parsed in the context of its including source.
      clangCommand = createCompilationCommand(converter, file, ccInfo, false, usePredefines);
    }
    catch (IOException ex) {
      LOG.error("Failed to get or create compile command for file " + file.getPath(), ex);
      return null;
    }

    // Computed before user commands are checked because a user command may replace it with its own
    // last argument.
    String entryFileUri = converter.toUri(clangCommand.entryFile);
    List<String> compilerOptions = new ArrayList<>();

    Map<String, List<String>> userCompilationCommands = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    // Only matters when no user command is stored under the file's own path; headers then fall
    // back to the shared "UseThisCommandToParseHeaders" entry.
    boolean isHeader = ClangdBridge.isHeaderFile(project, clangCommand.inputFile);

    boolean isWsl = converter.isWslMode();

    List<String> userDefinedCommand = null;
    if (userCompilationCommands != null) {
      userDefinedCommand = userCompilationCommands.get(clangCommand.inputFile.getPath());
      // If header file is opened directly, check if user pointed compile command for that.
      if (userDefinedCommand == null && isHeader) {
        userDefinedCommand = userCompilationCommands.get("UseThisCommandToParseHeaders");
      }
    }

    // Do not add the following flags when we are using user-defined compile commands
    if (userDefinedCommand == null) {
      // The first element is the compiler; the -nostd* flags stop clang from adding its own
      // default include and library lookups, so the include directories come only from the
      // configuration.
      compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));
      compilerOptions.add("-nostdinc");
      compilerOptions.add("-nostdlib");
      compilerOptions.add("-nocudalib");
      compilerOptions.add("-nostdlibinc");
      if (Registry.is("clion.clang.clangd.use.builtin.includes")) {
        compilerOptions.add("-ibuiltininc");
      }
      compilerOptions.add("-ccc-no-implicit-pch-or-pth");

      // Each IDE variable name becomes a macro with the IDE version as a long literal, e.g. name X
      // and version 123 give "-D__X__=123L".
      List<String> ideMacros = ContainerUtil.map(PredefinedVariables.getIDEVariables(), name ->
        String.format("-D__%s__=%sL", name, PredefinedVariables.getVersionNumber())
      );
      compilerOptions.addAll(ideMacros);
      addPreparedCompilerOptions(compilerOptions, clangCommand.compilerOptions, converter);
      // Add the flag to add macros into preamble
      final String macroFile = converter.path2ClangdPath(new File(pathToMacrosFile), false);

      if (!macroFile.isEmpty()) {
        compilerOptions.add("-imacros" + macroFile);
      }
      // Module support is enabled only when all three module paths are non-empty; each path is
      // passed through fixWslPathWhenRequired, and the map options go to the clang frontend
      // through -Xclang.
      if (!cpp20Paths.modulesCachePath.isEmpty() && !cpp20Paths.moduleMapPath.isEmpty() && !cpp20Paths.cpp20ModuleMapPath.isEmpty()) {
        compilerOptions.add("-fmodules");
        compilerOptions.add("-fcxx-modules");
        compilerOptions.add("-fno-implicit-module-maps");
        compilerOptions.add("-fno-builtin-module-map");

        String moduleCachePath = converter.fixWslPathWhenRequired(cpp20Paths.modulesCachePath);
        compilerOptions.add("-fprebuilt-module-path=" + moduleCachePath);

        compilerOptions.add("-Xclang");
        String moduleMapPath = converter.fixWslPathWhenRequired(cpp20Paths.moduleMapPath);
        compilerOptions.add("-fmodule-map-file=" + moduleMapPath);

        compilerOptions.add("-Xclang");
        String cpp20ModuleMapPath = converter.fixWslPathWhenRequired(cpp20Paths.cpp20ModuleMapPath);
        compilerOptions.add("-fcpp20-module-map-file=" + cpp20ModuleMapPath);
        compilerOptions.add("-Xclang");
        compilerOptions.add("-fallow-pcm-with-compiler-errors");
      }

      // "--" ends option parsing, so the entry path that follows is read as the input file even if
      // it begins with "-".
      compilerOptions.add("--");
      String path = URI.create(entryFileUri).getPath();
      // On Windows a file URI path looks like "/C:/src/a.cpp"; dropping the first slash gives
      // "C:/src/a.cpp". In WSL mode the leading slash belongs to a Linux path and is kept.
      if (SystemInfo.isWindows && !converter.isWslMode() && path.startsWith("/")) {
        path = path.substring(1);
      }
      compilerOptions.add(path);
    } else {
      // The user command is used verbatim; none of the generated flags, IDE macros or module
      // options are added.
      compilerOptions.addAll(userDefinedCommand);
      // The last argument of the user command may name the entry file
      if (!compilerOptions.isEmpty()) {
        // If the last user argument names an existing file, it becomes the entry file; otherwise
        // the root-file URI stays.
        String userEntryFile = compilerOptions.get(compilerOptions.size() - 1);
        if (Files.exists(Paths.get(userEntryFile))) {
          entryFileUri = converter.toUri(new File(userEntryFile), false);
        }
      }
      trustworthiness = new Trustworthiness(); // Trust user compile command
    }

    // An empty define text is sent as null.
    String macroDefinitions = StringUtil.isNotEmpty(clangCommand.preprocessorDefines) ?
                              clangCommand.preprocessorDefines :
                              null;

    String workingDir = clangCommand.workingDir;
    // In WSL mode the working directory is sent as a URI with forward slashes instead of a host
    // path.
    if (isWsl) {
      workingDir = FileUtil.toSystemIndependentName(workingDir);
      workingDir = converter.toUri(new File(workingDir), false);
    }

    ClionCompileCommandParams compileCommandParams = new ClionCompileCommandParams(
      converter.toUri(clangCommand.inputFile),
      entryFileUri,
      workingDir,
      compilerOptions,
      "/dev/null",
      usePredefines);
    // trustworthiness is a reduced level only for guessed configurations without a user command.
    return new ClangdCompilationCommand(compileCommandParams, macroDefinitions, trustworthiness);
  }

  /**
   * Intermediate result of createCompilationCommand; compilerOptions are the prepared switches
   * without executable, entry file or IDE-added flags, which getCompilationCommand adds.
   */
  private static final class ClangCompilationCommand {
    @NotNull public final VirtualFile inputFile;
    @NotNull public final VirtualFile entryFile;
    @NotNull public final String workingDir;
    @NotNull public final String compilerExecutable;
    @NotNull public final List<String> compilerOptions;
    @Nullable public final String preprocessorDefines;

    ClangCompilationCommand(@NotNull VirtualFile inputFile,
                            @NotNull VirtualFile entryFile,
                            @NotNull String workingDir,
                            @NotNull String compilerExecutable,
                            @NotNull List<String> compilerOptions,
                            @Nullable String defines) {
      this.inputFile = inputFile;
      this.entryFile = entryFile;
      this.workingDir = workingDir;
      this.compilerExecutable = compilerExecutable;
      // Stored as a read-only view over the builder's list, so callers cannot add to it.
      this.compilerOptions = Collections.unmodifiableList(compilerOptions);
      this.preprocessorDefines = defines;
    }
  }

  public static boolean isFromIncludedFile(@NotNull final ClangDiagnostic diag) {
    // Diagnostics whose message starts with this prefix are the ones reported for a file included
    // from the current one.
    return StringUtil.startsWith(diag.getMessage(), "In included file:");
  }

  @NotNull
  private static ClangCompilationCommand createCompilationCommand(@NotNull ClangUrlConverter converter,
                                                                  @NotNull final VirtualFile inputVirtualFile,
                                                                  @NotNull final CLionCompilationInfo info,
                                                                  final boolean useInputFileAsEntryFile,
                                                                  boolean usePredefines) throws IOException {
    if (info.getProject().isDisposed()) {
      throw new ProcessCanceledException();
    }
    CidrSwitchBuilder compilerOptions = new CidrSwitchBuilder();

    final VirtualFile rootVirtualFile = info.getRootVirtualFile();
    final VirtualFile inputFile = inputVirtualFile;
    final VirtualFile entryFile = !useInputFileAsEntryFile ? rootVirtualFile : inputVirtualFile;
    final OCResolveConfiguration configuration = info.getConfiguration();
    final OCLanguageKind languageKind = info.getLanguageKind();
    OCCompilerKind compiler = info.getCompilerKind();
    File compilerWorkingDir = info.getCompilerWorkingDir();
    // Defines come from the root file's settings, the same ones addCompilerSwitches reads,
    // filtered with filterPPDefines.
    List<String> preprocessorDefines =
      filterPPDefines(configuration.getCompilerSettings(languageKind, rootVirtualFile).getPreprocessorDefines
        ());

    String compilerExecutable;
    if (compiler == MSVCCompilerKind.INSTANCE || compiler == ClangClCompilerKind.INSTANCE) {
      // For MSVC-like compilers use the clang driver matching the language
      if (hasMacro(preprocessorDefines, "__cplusplus")) {
        compilerExecutable = "clang++";
      } else {
        compilerExecutable = "clang";
      }
    }
    else {
      compilerExecutable = info.getCompilerExecutable().getAbsolutePath();
    }

    addCompilerSwitches(converter, info, compilerOptions);
    addQobjectDefsDirectories(info, compilerOptions);
    addIncludeDirectories(info, compilerOptions);

    // there might be thousands of errors: make sure we report all of them
    compilerOptions.addSingleRaw("-ferror-limit=0");
    return new ClangCompilationCommand(inputFile, entryFile, compilerWorkingDir.getAbsolutePath(),
                                       compilerExecutable, compilerOptions.getArgs(),
                                       preparePreprocessorDefines(info, preprocessorDefines, usePredefines));
  }

  /**
   * The switch chain order matters: -Xclang and /clang: arguments are pulled out first so later
   * filters cannot split them; MSVC switches are translated before the language standard is
   * checked, so "/std:c++17" is seen as "-std=c++17"; the add* steps after switchBuilder.addAll
   * inspect the final filtered switches.
   */
  private static void addCompilerSwitches(@NotNull final ClangUrlConverter converter,
                                          @NotNull final CLionCompilationInfo ccInfo,
                                          @NotNull final CidrSwitchBuilder switchBuilder) {
    final OCCompilerSettings compilerSettings = ccInfo.getCompilerSettings();
    CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();
    if (compilerSwitches == null) {
      compilerSwitches = CidrCompilerSwitches.EMPTY;
    }

    // For CUDA the host compiler flags, when present, replace the configured switches entirely
    // rather than being merged with them.
    if (ccInfo.getLanguageKind().isCuda()) {
      Map<OCCompilerFeatures.Type<?>, ?> compilerFeatures = compilerSettings.getCompilerFeatures();
      Object hostCompilerSwitches = compilerFeatures.get(OCCompilerFeatures.HostCompilerFlags.HOST_COMPILER_FLAGS);
      if (hostCompilerSwitches instanceof CidrCompilerSwitches) {
        compilerSwitches = (CidrCompilerSwitches)hostCompilerSwitches;
      }
    }

    List<String> defines =
      filterPPDefines(ccInfo.getConfiguration().getCompilerSettings(ccInfo.getLanguageKind(), ccInfo.getRootVirtualFile()).getPreprocessorDefines());
    List<String> XClangArgs = new ArrayList<>();
    compilerSwitches = filterOutAndCollectXClangArgs(compilerSwitches, XClangArgs);
    // Search paths are removed here because addIncludeDirectories adds them again from the header
    // search paths of the compilation info.
    compilerSwitches = filterOutSearchPaths(compilerSwitches);
    compilerSwitches = filterOutOrFixUnknownArguments(ccInfo, compilerSwitches);
    compilerSwitches = addLanguageStandardIfNeeded(ccInfo, defines, compilerSwitches);
    compilerSwitches = addGccConceptsIfNeeded(ccInfo, compilerSwitches);
    compilerSwitches = translateExperimentalCoroutines(compilerSwitches);
    compilerSwitches = filterOutErroneousFlags(compilerSwitches);
    compilerSwitches = addSizedDeallocation(compilerSwitches, ccInfo.getCompilerSettings());
    switchBuilder.addAll(compilerSwitches);

    // The collected frontend arguments are re-added unfiltered after the filtered switches,
    // keeping their original order.
    switchBuilder.addAllRaw(XClangArgs);

    addInputLanguageIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addTargetIfNeeded(ccInfo, defines, compilerSwitches, switchBuilder);
    addCompatibilityModeIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addCudaPathIfNeeded(converter, ccInfo, switchBuilder);
    addCudaIncludeIfNeeded(converter, ccInfo, compilerSwitches, switchBuilder);
    addCudaSwitches(ccInfo, switchBuilder);
    addGnuCVersionIfNeeded(compilerSettings.getPreprocessorDefines(), switchBuilder);
    addGccArmSveSupportIfNeeded(ccInfo, defines, switchBuilder);
    // User flags from settings come last, after every generated flag.
    applyUserFlags(ccInfo.getProject(), switchBuilder);
  }

  @NotNull
  private static CidrCompilerSwitches addGccConceptsIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                             @NotNull CidrCompilerSwitches compilerSwitches) {
    if (ccInfo.getCompilerKind() != GCCCompilerKind.INSTANCE) {
      return compilerSwitches;
    }

    List<String> flags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
    boolean hasConceptsFlag = ContainerUtil.exists(flags, flag -> flag.equals("-fconcepts"));
    if (!hasConceptsFlag) {
      return compilerSwitches;
    }

    int cxxStandardIdx = ContainerUtil.indexOf(flags, flag -> flag.startsWith("-std="));
    if (cxxStandardIdx == -1) {
      flags.add("-std=c++20");
    }
    else {
      flags.set(cxxStandardIdx, "-std=c++20");
    }
    flags.remove("-fconcepts");
    return new CidrCompilerSwitches(flags);
  }

  /// Replace experimental coroutines flag with non-experimental analog.
  /// If flag -fcoroutines, -fcoroutines-ts, /await or /await:strict is set
  /// Then -Xclang -fcoroutines flags added to the command
  @NotNull
  private static CidrCompilerSwitches translateExperimentalCoroutines(@NotNull CidrCompilerSwitches compilerSwitches) {
    ArrayList<String> compilerFlags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
    // Every occurrence of each listed flag is removed, and the frontend pair is appended once at
    // the end, e.g. ["/await", "-O2"] becomes ["-O2", "-Xclang", "-fcoroutines"].
    boolean hadCoroutineFlag = ContainerUtil.removeAll(compilerFlags, "-fcoroutines", "-fcoroutines-ts", "/await", "/await:strict");
    if (!hadCoroutineFlag) {
      return compilerSwitches;
    }

    compilerFlags.add("-Xclang");
    compilerFlags.add("-fcoroutines");
    return new CidrCompilerSwitches(compilerFlags);
  }

  private static void addGnuCVersionIfNeeded(@NotNull List<String> defines, @NotNull CidrSwitchBuilder switchBuilder) {
    // With "#define __GNUC__ 11" and "#define __GNUC_MINOR__ 2" this adds "-fgnuc-version=11.2.0";
    // missing minor or patch values become 0, and no flag is added without a major value.
    Map<String, String> versionMap = getGNUCVersions(defines);
    String majorVersion = versionMap.get("__GNUC__");
    if (majorVersion == null) return;
    String gnucVersion = "-fgnuc-version=" + majorVersion + "." + versionMap.getOrDefault("__GNUC_MINOR__", "0") + "." + versionMap.getOrDefault("__GNUC_PATCH_LEVEL__", "0");
    switchBuilder.addSingleRaw(gnucVersion);
  }

  private static void addGccArmSveSupportIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                  @NotNull List<String> defines,
                                                  @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getCompilerKind() != GCCCompilerKind.INSTANCE) return;
    if (!hasMacro(defines, "__ARM_NEON")) return;
    // The workaround can be disabled by a compiler define or by the exact user flag
    // "-D__CLION_DISABLE_ARM_SVE_WORKAROUND"; a user flag with a value such as "=1" is not
    // recognized by the exact-match lookup.
    if (hasMacro(defines, "__CLION_DISABLE_ARM_SVE_WORKAROUND") ||
        hasControllingMacroInUserFlags(ccInfo.getProject(), "__CLION_DISABLE_ARM_SVE_WORKAROUND")) return;
    // For GCC ARM targets enable SVE in clangd and include the workaround header;
    // can be turned off with __CLION_DISABLE_ARM_SVE_WORKAROUND
    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-target-feature");
    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("+sve");
    switchBuilder.addSingleRaw("-include" + ClangRequestsHelper.getArmSveWorkaroundPath());
  }

  private static boolean hasMacro(@NotNull List<String> defines, @NotNull String name) {
    // A substring test over whole define lines, so the name also matches inside longer names or
    // values, e.g. "__riscv" matches "#define __riscv_xlen 64".
    return ContainerUtil.exists(defines, macro -> macro.contains(name));
  }

  private static boolean hasAnyMacro(@NotNull List<String> defines, @NotNull String... names) {
    // True if any define line contains any of the names; an empty names array gives false.
    return ContainerUtil.exists(defines, macro -> ContainerUtil.or(names, macro::contains));
  }

  @NotNull
  private static Map<String, String> getGNUCVersions(@NotNull List<String> defines) {
    List<String> versions = ContainerUtil.filter(
      defines, define -> define.contains("__GNUC__")
                         || define.contains("__GNUC_MINOR__")
                         || define.contains("__GNUC_PATCH_LEVEL__"));

    return ContainerUtil.map2Map(
      versions, define -> {
        List<String> split = StringUtil.split(define, " ");
        String versionName = split.get(1);
        String versionValue = split.get(2);
        return new Pair<>(versionName, versionValue);
      });
  }

  private static void addCudaSwitches(@NotNull final CLionCompilationInfo ccInfo, @NotNull final CidrSwitchBuilder switchBuilder) {
    // Runs only for plain CUDA sources and adds the two frontend options after the host flags.
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-fno-cuda-host-device-constexpr");
    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-fcuda-allow-variadic-functions");
  }

  private static void addInputLanguageIfNeeded(@NotNull final CLionCompilationInfo ccInfo, @NotNull final CidrCompilerSwitches switches,
                                               @NotNull final CidrSwitchBuilder switchBuilder) {
    // Any explicit "-x" in the switches, wherever it appears, leaves the input language untouched.
    for (String arg : switches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.equals("-x")) return;
    }

    // Maps C, Objective-C, C++ and Objective-C++ to their driver names and any CUDA kind to
    // "cuda"; other kinds add nothing (other CLanguageKind values are logged).
    OCLanguageKind kind = ccInfo.getLanguageKind();
    if (kind instanceof CLanguageKind) {
      switch ((CLanguageKind)kind) {
        case C -> {
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("c");
        }
        case OBJ_C -> {
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("objective-c");
        }
        case CPP -> {
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("c++");
        }
        case OBJ_CPP -> {
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("objective-c++");
        }
        default -> LOG.warn("Unexpected language kind: " + kind);
      }
    }
    else if (kind instanceof CUDALanguageKind) {
      switchBuilder.addSingleRaw("-x");
      switchBuilder.addSingleRaw("cuda");
    }

  }

  @NotNull
  private static OCCompilerKind getCompilerKind(@NotNull CLionCompilationInfo ccInfo) {
    Map<OCCompilerFeatures.Type<?>, ?> features = ccInfo.getCompilerSettings().getCompilerFeatures();
    if (features.containsKey(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND)) {
      final OCCompilerKind kind = (OCCompilerKind)features.get(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND);
      return kind;
    }
    return ccInfo.getCompilerKind();
  }

  private static boolean isCpp17OrLater(@NotNull CidrCompilerSwitches switches) {
    // False when no standard can be found in the switches.
    final List<String> asList = switches.getList(CidrCompilerSwitches.Format.RAW);
    final OCLanguageStandard stdArg = OCLanguageStandard.findLanguageStandard(asList);
    return stdArg != null && stdArg.supports(OCLanguageStandard.CPP17);
  }

  /// Adds compatibility flags for MSVC-like and IAR compilers.
  private static void addCompatibilityModeIfNeeded(@NotNull final CLionCompilationInfo ccInfo,
                                                   @NotNull final CidrCompilerSwitches compilerSwitches,
                                                   @NotNull final CidrSwitchBuilder switchBuilder) {
    OCCompilerKind compilerKind = getCompilerKind(ccInfo);
    if (compilerKind == MSVCCompilerKind.INSTANCE || compilerKind == ClangClCompilerKind.INSTANCE)
      switchBuilder.addSingleRaw("-fms-compatibility");

    // Any non-null value for the data-placement feature turns on the IAR compatibility flag; it is
    // independent of the MSVC check above.
    if (ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.Feature.DATA_PLACEMENT_OPERATOR) != null) {
      switchBuilder.addSingleRaw("-fclion-iar-compatibility");
    }
  }

  private static void addCudaPathIfNeeded(@NotNull ClangUrlConverter converter,
                                          @NotNull final CLionCompilationInfo ccInfo,
                                          @NotNull final CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    CUDAToolkitInfo cudaInstallInfo = (CUDAToolkitInfo)ccInfo.getCompilerSettings().getCompilerFeatures()
      .get(OCCompilerFeatures.CUDA_TOOLKIT);

    if (cudaInstallInfo == null) {
      LOG.info("No CUDA_INSTALL_INFO present");
      return;
    }

    String cudaToolkitPath = cudaInstallInfo.getInstallPath();
    boolean isWslToolchain = cudaInstallInfo.isWslInstall();

    if (StringUtil.isEmptyOrSpaces(cudaToolkitPath)) {
      LOG.info("No CUDA path given" + (isWslToolchain ? " under WSL" : ""));
      return;
    }

    String cudaPath = isWslToolchain ? converter.fixWslPathWhenRequired(cudaToolkitPath)
                                     : cudaToolkitPath;
    switchBuilder.addSingleRaw("--cuda-path=" + cudaPath);
  }

  private static void addCudaIncludeIfNeeded(@NotNull ClangUrlConverter converter,
                                             @NotNull final CLionCompilationInfo ccInfo,
                                             @NotNull final CidrCompilerSwitches compilerSwitches,
                                             @NotNull final CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    String cudaWrapperPath = getClangCudaHeaderDir(converter) + "/cuda_wrappers";
    switchBuilder.addSingleRaw("-isystem" + cudaWrapperPath);

    String cudaIncludePath = getClangCudaHeaderDir(converter);
    switchBuilder.addSingleRaw("-isystem" + cudaIncludePath);
  }

  // Adds the language standard flag (with GNU extensions when the compiler defines them) unless an equivalent one is already present.
  @NotNull static CidrCompilerSwitches addLanguageStandardIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                                   @NotNull List<String> defines,
                                                                   @NotNull CidrCompilerSwitches switches) {
    // std comes from compiler features and cla from the command line; the project fallback is used
    // only when both are missing. With __GNUC__ defined and no __STRICT_ANSI__ the GNU form is
    // chosen, e.g. c++17 becomes gnu++17.
    OCLanguageStandard std = (OCLanguageStandard)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);

    OCLanguageStandard cla = OCLanguageStandard.findLanguageStandard(switches.getList(CidrCompilerSwitches.Format.RAW));

    if (std == null && cla == null)
      std = getFallbackLanguageStandard(ccInfo.getLanguageKind(), ccInfo.getProject());
    if (std == null) return switches;
    boolean hasGNUExtensions = hasMacro(defines, "__GNUC__") && !hasMacro(defines, "__STRICT_ANSI__");

    return setLangStandard(hasGNUExtensions ? std.toGNU() : std, cla, switches);
  }

  @NotNull
  private static OCLanguageStandard getFallbackLanguageStandard(@NotNull OCLanguageKind languageKind, @NotNull Project project) {
    if (languageKind.isCpp() || languageKind.isCuda()) {
      final OCLanguageStandard langStandard = project.getUserData(CLANGD_CXX_LANGUAGE_STANDARD);
      return langStandard != null ? langStandard : OCLanguageStandard.latestCpp();
    }
    else {
      final OCLanguageStandard langStandard = project.getUserData(CLANGD_C_LANGUAGE_STANDARD);
      return langStandard != null ? langStandard : OCLanguageStandard.latestC();
    }
  }

  /**
   * @param switches list of arguments in targeted GCC-like format (very close to plain arguments representation, not a Cidr* nominal one)
   */
  @NotNull
  private static CidrCompilerSwitches setLangStandard(@NotNull OCLanguageStandard std,
                                                      @Nullable OCLanguageStandard cla,
                                                      @NotNull CidrCompilerSwitches switches) {
    // Comparing GNU forms treats c++17 and gnu++17 as equal, so an existing "-std=c++17" is kept
    // without adding "-std=gnu++17". When they differ, the flag of std is appended after the
    // existing one.
    if (cla != null && std.toGNU().equals(cla.toGNU())) return switches;
    List<String> updatedFlags = new ArrayList<>(switches.getList(CidrCompilerSwitches.Format.RAW));
    updatedFlags.add(std.getCommandLineFlag());
    return new CidrCompilerSwitches(updatedFlags);
  }

  private static void addTargetIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                        @NotNull List<String> defines,
                                        @NotNull CidrCompilerSwitches compilerSwitches,
                                        @NotNull CidrSwitchBuilder switchBuilder) {
    boolean hasTargetParam = false;
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.startsWith("--target=")) {
        hasTargetParam = true;
        break;
      }
    }

    if (!hasTargetParam) {
      String architecture = detectArchitecture(ccInfo.getProject(), defines);
      String vendor = "unknown";
      String os = detectOS(ccInfo.getProject(), defines);
      String environment = detectEnvironment(ccInfo.getProject(), defines, architecture);

      if (architecture != null) {
        switchBuilder.addSingleRaw("--target=" + architecture + "-" + vendor + "-" + os + "-" + environment);
      }
      else {
        // Unknown architecture: pick a generic little-endian target by the size of size_t
        Short sizeTSize = (Short) ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.TypeSize.SIZE_T);
        if (sizeTSize != null) {
          switch (sizeTSize) {
            case 4 -> switchBuilder.addSingleRaw("--target=le32-unknown-nacl-unknown");
            case 8 -> switchBuilder.addSingleRaw("--target=le64-unknown-unknown-unknown");
          }
        }
      }
    }
  }

  @Nullable
  private static String detectArchitecture(@NotNull Project project, @NotNull List<String> defines) {
    String forced = project.getUserData(CLANGD_ARCHITECTURE);
    if (forced != null) {
      return forced;
    }

    String architecture = null;
    if (hasAnyMacro(defines, "__x86_64__", "__amd64__", "_M_X64", "_M_AMD64")) {
      architecture = "x86_64";
    }
    else if (hasAnyMacro(defines, "__i386__", "__i486__", "__i586__", "__i686__", "__i786__", "__i886__", "__i986__", "_M_IX86", "_M_I86", "__X86__", "__I86__", "_X86_")) {
      architecture = "i386";
    }
    else if (hasAnyMacro(defines, "__aarch64__", "_M_ARM64")) {
      architecture = "arm64";
    }
    else if (hasAnyMacro(defines, "__arm__", "_M_ARM")) {
      architecture = "arm";
    }
    else if (hasMacro(defines, "__mips__")) {
      architecture = "mips";
    }
    else if (hasMacro(defines, "__powerpc64__")) {
      architecture = "powerpc64";
    }
    else if (hasAnyMacro(defines, "__powerpc__", "_M_PPC")) {
      architecture = "powerpc";
    }
    else if (hasMacro(defines, "__riscv")) {
      architecture = getIntValueOfMacroOr(defines, "__riscv_xlen", 64) == 32 ? "riscv32" : "riscv64";
    }
    else if (hasMacro(defines, "__AVR__")) {
      architecture = "avr";
    }

    return architecture;
  }

  @NotNull
  private static String detectOS(@NotNull Project project, @NotNull List<String> defines) {
    String forced = project.getUserData(CLANGD_OS);
    if (forced != null) {
      return forced;
    }

    if (hasAnyMacro(defines, "__APPLE__", "__MACH__")) {
      return "darwin";
    }
    else if (hasAnyMacro(defines, "_WIN32", "_WIN64")) {
      return "windows";
    }
    else if (hasMacro(defines, "__linux__")) {
      return "linux";
    }
    else if (hasMacro(defines, "__FreeBSD__")) {
      return "freebsd";
    }
    else {
      return "unknown";
    }
  }

  @NotNull
  private static String detectEnvironment(@NotNull Project project, @NotNull List<String> defines, @Nullable String architecture) {
    String forced = project.getUserData(CLANGD_ENVIRONMENT);
    if (forced != null) {
      return forced;
    }

    if (hasMacro(defines, "__CYGWIN__")) {
      return "cygnus";
    }
    else if (hasAnyMacro(defines, "__MINGW32__", "__MINGW64__")) {
      return "gnu";
    }
    else if (hasMacro(defines, "_MSC_FULL_VER")) {
      String version = getStringValueOfMacro(defines, "_MSC_FULL_VER");
      if (version != null && version.length() > MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) {
        String environment = "msvc" + version.substring(0, MSVC_MAJOR_LENGTH) +
                             "." + version.substring(MSVC_MAJOR_LENGTH, MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) +
                             "." + version.substring(MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH);
        return environment;
      }
    }
    else {
      if (hasMacro(defines, "__riscv_float_abi_single")) {
        // Single-float ABI gives ilp32f for riscv32 and lp64f for any other architecture,
        // including a null one.
        return StringUtil.equals(architecture, "riscv32") ? "ilp32f" : "lp64f";
      }
      else if (hasMacro(defines, "__riscv_float_abi_double")) {
        return StringUtil.equals(architecture, "riscv32") ? "ilp32d" : "lp64d";
      }
      else if (hasMacro(defines, "__riscv_abi_rve")) {
        return "ilp32e";
      }
      else if (hasMacro(defines, "__riscv_float_abi_soft")) {
        return "unknown";
      }
    }

    return "unknown";
  }

  @Nullable
  private static String getStringValueOfMacro(@NotNull List<String> defines, @NotNull String macroName) {
    String macro = ContainerUtil.find(defines, define -> define.contains(macroName));

    if (macro == null) {
      return null;
    }

    int indexOfMacroName = macro.indexOf(macroName);
    int indexOfMacroValue = indexOfMacroName + macroName.length() + 1;
    return macro.substring(indexOfMacroValue);
  }

  @Nullable
  private static Integer getIntValueOfMacro(@NotNull List<String> defines, @NotNull String macroName) {
    String stringValue = getStringValueOfMacro(defines, macroName);
    if (stringValue != null) {
      try {
        return Integer.parseInt(stringValue.trim());
      }
      catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  private static int getIntValueOfMacroOr(@NotNull List<String> defines, @NotNull String macroName, int defaultValue) {
    // Falls back to defaultValue both when the macro is absent and when its value is not an
    // integer.
    Integer value = getIntValueOfMacro(defines, macroName);
    return value != null ? value : defaultValue;
  }

  /**
   * Drops defines of builtins that clangd provides itself and appends extra definitions.
   */
  private static String preparePreprocessorDefines(@NotNull CLionCompilationInfo info, @NotNull List<String> defines, boolean usePredefines) {
    // Three filters drop builtin-like defines; the kept lines are joined with "\n". After that the
    // intrinsic aliases are appended unconditionally, then the segment aliases only when
    // predefines are off, and then the static-call-operator undef only when they are on.
    Stream<String> definesStream = defines.stream();
    definesStream = definesStream.filter(define -> !(define.startsWith("#define __has_feature(") ||
                                                     define.startsWith("#define __has_extension(") ||
                                                     define.startsWith("#define __has_builtin(") ||
                                                     define.startsWith("#define __has_attribute(") ||
                                                     define.startsWith("#define __has_include(") ||
                                                     define.startsWith("#define __has_include_next(") ||
                                                     define.startsWith("#define __has_warning(") ||
                                                     define.startsWith("#define __is_identifier(") ||
                                                     define.startsWith("#define __building_module(") ||
                                                     define.startsWith("#define __has_cpp_attribute(") ||
                                                     define.startsWith("#define __has_c_attribute(") ||
                                                     define.startsWith("#define __has_declspec(") ||
                                                     define.startsWith("#define __is_target_arch(") ||
                                                     define.startsWith("#define __is_target_vendor(") ||
                                                     define.startsWith("#define __is_target_os(") ||
                                                     define.startsWith("#define __is_target_environment(") ||
                                                     define.startsWith("#define __is_target_variant_os(") ||
                                                     define.startsWith("#define __is_target_variant_environment(")
      ));
    definesStream = definesStream.filter(define -> !(define.startsWith("#define __builtin_va_start(list, paramN)") ||
                                                     define.startsWith("#define __builtin_va_arg(list, type)") ||
                                                     define.startsWith("#define __builtin_va_end(list)") ||
                                                     define.startsWith("#define __builtin_va_copy(dest, src)") ||
                                                     define.startsWith("#define __builtin_offsetof(type, member)") ||
                                                     define.startsWith("#define __builtin_types_compatible_p(X,Y)") ||
                                                     define.startsWith("#define __builtin_choose_expr(C,T,E)")
      ));
    // sometimes there is generated definition `#define __extension__` which messes up all parsing
    definesStream = definesStream.filter(define -> !(define.startsWith("#define __extension__")));

    StringBuilder filteredDefines = new StringBuilder();

    definesStream.forEach(define -> filteredDefines.append(define).append("\n"));
    appendUnsupportedBuiltins2Intrinsics(filteredDefines);
    appendArchitectureDefinesIfNeeded(filteredDefines, defines, usePredefines);
    undefStaticCallOperatorUnlessPresent(filteredDefines, defines, usePredefines);

    return filteredDefines.toString();
  }

  private static void undefStaticCallOperatorUnlessPresent(@NotNull final StringBuilder builder, @NotNull final List<String> defines, boolean usePredefines) {
    // Tests list elements for exact equality with the bare name, unlike hasMacro's substring test;
    // the undef is appended without a trailing newline and is the last text written.
    if (!usePredefines) {
      return;
    }
    if (!defines.contains("__cpp_static_call_operator")) {
      builder.append("#undef __cpp_static_call_operator");
    }
  }

  private static void appendArchitectureDefinesIfNeeded(@NotNull final StringBuilder builder, @NotNull final List<String> defines, boolean usePredefines) {
    if (usePredefines) {
      return;
    }
    // Map `__seg_fs`/`__seg_gs` to address spaces when the compiler reports segment support but doesn't define them
    if (defines.contains("#define __SEG_FS 1") && !defines.contains("#define __seg_fs")) {
      builder.append("#define __seg_fs __attribute__((address_space(257)))\n");
    }
    if (defines.contains("#define __SEG_GS 1") && !defines.contains("#define __seg_gs")) {
      builder.append("#define __seg_gs __attribute__((address_space(256)))\n");
    }
  }

  /**
   * Appends a fixed block of aliases from __builtin_ia32_* names to _mm_* intrinsic names, for
   * every language and target; nothing is checked against the defines.
   */
  private static void appendUnsupportedBuiltins2Intrinsics(@NotNull StringBuilder defines) {
    defines.append("#define __builtin_ia32_addps _mm_add_ps\n"
                   + "#define __builtin_ia32_addsd _mm_add_sd\n"
                   + "#define __builtin_ia32_addpd _mm_add_pd\n"
                   + "#define __builtin_ia32_addss _mm_add_ss\n"
                   + "#define __builtin_ia32_paddb128 _mm_add_epi8\n"
                   + "#define __builtin_ia32_paddw128 _mm_add_epi16\n"
                   + "#define __builtin_ia32_paddd128 _mm_add_epi32\n"
                   + "#define __builtin_ia32_paddq128 _mm_add_epi64\n"
                   + "#define __builtin_ia32_subps _mm_sub_ps\n"
                   + "#define __builtin_ia32_subsd _mm_sub_sd\n"
                   + "#define __builtin_ia32_subpd _mm_sub_pd\n"
                   + "#define __builtin_ia32_subss _mm_sub_ss\n"
                   + "#define __builtin_ia32_psubb128 _mm_sub_epi8\n"
                   + "#define __builtin_ia32_psubw128 _mm_sub_epi16\n"
                   + "#define __builtin_ia32_psubd128 _mm_sub_epi32\n"
                   + "#define __builtin_ia32_psubq128 _mm_sub_epi64\n"
                   + "#define __builtin_ia32_mulsd _mm_mul_sd\n"
                   + "#define __builtin_ia32_mulpd _mm_mul_pd\n"
                   + "#define __builtin_ia32_mulps _mm_mul_ps\n"
                   + "#define __builtin_ia32_mulss _mm_mul_ss\n"
                   + "#define __builtin_ia32_pmullw128 _mm_mullo_epi16\n"
                   + "#define __builtin_ia32_divsd _mm_div_sd\n"
                   + "#define __builtin_ia32_divpd _mm_div_pd\n"
                   + "#define __builtin_ia32_divps _mm_div_ps\n"
                   + "#define __builtin_ia32_divss _mm_div_ss\n"
                   + "#define __builtin_ia32_andpd _mm_and_pd\n"
                   + "#define __builtin_ia32_andps _mm_and_ps\n"
                   + "#define __builtin_ia32_pand128 _mm_and_si128\n"
                   + "#define __builtin_ia32_andnpd _mm_andnot_pd\n"
                   + "#define __builtin_ia32_andnps _mm_andnot_ps\n"
                   + "#define __builtin_ia32_pandn128 _mm_andnot_si128\n"
                   + "#define __builtin_ia32_orpd _mm_or_pd\n"
                   + "#define __builtin_ia32_orps _mm_or_ps\n"
                   + "#define __builtin_ia32_por128 _mm_or_si128\n"
                   + "#define __builtin_ia32_xorpd _mm_xor_pd\n"
                   + "#define __builtin_ia32_xorps _mm_xor_ps\n"
                   + "#define __builtin_ia32_pxor128 _mm_xor_si128\n"
                   + "#define __builtin_ia32_cvtps2dq _mm_cvtps_epi32\n"
                   + "#define __builtin_ia32_cvtsd2ss _mm_cvtsd_ss\n"
                   + "#define __builtin_ia32_cvtsi2sd _mm_cvtsi32_sd\n"
                   + "#define __builtin_ia32_cvtss2sd _mm_cvtss_sd\n"
                   + "#define __builtin_ia32_cvttsd2si _mm_cvttsd_si32\n"
                   + "#define __builtin_ia32_vec_ext_v2df _mm_cvtsd_f64\n"
                   + "#define __builtin_ia32_loadhpd _mm_loadh_pd\n"
                   + "#define __builtin_ia32_loadlpd _mm_loadl_pd\n"
                   + "#define __builtin_ia32_loadlv4si _mm_loadl_epi64\n"
                   + "#define __builtin_ia32_cmpeqps _mm_cmpeq_ps\n"
                   + "#define __builtin_ia32_cmpltps _mm_cmplt_ps\n"
                   + "#define __builtin_ia32_cmpleps _mm_cmple_ps\n"
                   + "#define __builtin_ia32_cmpgtps _mm_cmpgt_ps\n"
                   + "#define __builtin_ia32_cmpgeps _mm_cmpge_ps\n"
                   + "#define __builtin_ia32_cmpunordps _mm_cmpunord_ps\n"
                   + "#define __builtin_ia32_cmpneqps _mm_cmpneq_ps\n"
                   + "#define __builtin_ia32_cmpnltps _mm_cmpnlt_ps\n"
                   + "#define __builtin_ia32_cmpnleps _mm_cmpnle_ps\n"
                   + "#define __builtin_ia32_cmpngtps _mm_cmpngt_ps\n"
                   + "#define __builtin_ia32_cmpordps _mm_cmpord_ps\n"
                   + "#define __builtin_ia32_cmpeqss _mm_cmpeq_ss\n"
                   + "#define __builtin_ia32_cmpltss _mm_cmplt_ss\n"
                   + "#define __builtin_ia32_cmpless _mm_cmple_ss\n"
                   + "#define __builtin_ia32_cmpunordss _mm_cmpunord_ss\n"
                   + "#define __builtin_ia32_cmpneqss _mm_cmpneq_ss\n"
                   + "#define __builtin_ia32_cmpnltss _mm_cmpnlt_ss\n"
                   + "#define __builtin_ia32_cmpnless _mm_cmpnle_ss\n"
                   + "#define __builtin_ia32_cmpngtss _mm_cmpngt_ss\n"
                   + "#define __builtin_ia32_cmpngess _mm_cmpnge_ss\n"
                   + "#define __builtin_ia32_cmpordss _mm_cmpord_ss\n"
                   + "#define __builtin_ia32_movss _mm_move_ss\n"
                   + "#define __builtin_ia32_movsd _mm_move_sd\n"
                   + "#define __builtin_ia32_movhlps _mm_movehl_ps\n"
                   + "#define __builtin_ia32_movlhps _mm_movelh_ps\n"
                   + "#define __builtin_ia32_movqv4si _mm_move_epi64\n"
                   + "#define __builtin_ia32_unpckhps _mm_unpackhi_ps\n"
                   + "#define __builtin_ia32_unpckhpd _mm_unpackhi_pd\n"
                   + "#define __builtin_ia32_punpckhbw128 _mm_unpackhi_epi8\n"
                   + "#define __builtin_ia32_punpckhwd128 _mm_unpackhi_epi16\n"
                   + "#define __builtin_ia32_punpckhdq128 _mm_unpackhi_epi32\n"
                   + "#define __builtin_ia32_punpckhqdq128 _mm_unpackhi_epi64\n"
                   + "#define __builtin_ia32_unpcklps _mm_unpacklo_ps\n"
                   + "#define __builtin_ia32_unpcklpd _mm_unpacklo_pd\n"
                   + "#define __builtin_ia32_punpcklbw128 _mm_unpacklo_epi8\n"
                   + "#define __builtin_ia32_punpcklwd128 _mm_unpacklo_epi16\n"
                   + "#define __builtin_ia32_punpckldq128 _mm_unpacklo_epi32\n"
                   + "#define __builtin_ia32_punpcklqdq128 _mm_unpacklo_epi64\n"
                   + "#define __builtin_ia32_cmpeqpd _mm_cmpeq_pd\n"
                   + "#define __builtin_ia32_cmpltpd _mm_cmplt_pd\n"
                   + "#define __builtin_ia32_cmplepd _mm_cmple_pd\n"
                   + "#define __builtin_ia32_cmpgtpd _mm_cmpgt_pd\n"
                   + "#define __builtin_ia32_cmpgepd _mm_cmpge_pd\n"
                   + "#define __builtin_ia32_cmpunordpd _mm_cmpunord_pd\n"
                   + "#define __builtin_ia32_cmpneqpd _mm_cmpneq_pd\n"
                   + "#define __builtin_ia32_cmpnltpd _mm_cmpnlt_pd\n"
                   + "#define __builtin_ia32_cmpnlepd _mm_cmpnle_pd\n"
                   + "#define __builtin_ia32_cmpngtpd _mm_cmpngt_pd\n"
                   + "#define __builtin_ia32_cmpngepd _mm_cmpnge_pd\n"
                   + "#define __builtin_ia32_cmpordpd _mm_cmpord_pd\n"
                   + "#define __builtin_ia32_cmpeqsd _mm_cmpeq_sd\n"
                   + "#define __builtin_ia32_cmpltsd _mm_cmplt_sd\n"
                   + "#define __builtin_ia32_cmplesd _mm_cmple_sd\n"
                   + "#define __builtin_ia32_cmpunordsd _mm_cmpunord_sd\n"
                   + "#define __builtin_ia32_cmpneqsd _mm_cmpneq_sd\n"
                   + "#define __builtin_ia32_cmpnltsd _mm_cmpnlt_sd\n"
                   + "#define __builtin_ia32_cmpnlesd _mm_cmpnle_sd\n"
                   + "#define __builtin_ia32_cmpordsd _mm_cmpord_sd\n"
                   + "#define __builtin_ia32_cvtsi642ss _mm_cvtsi64_ss\n"
                   + "#define __builtin_ia32_cvttss2si64 _mm_cvttss_si64\n"
                   + "#define __builtin_ia32_shufpd _mm_shuffle_pd\n"
                   + "#define __builtin_ia32_pshufhw _mm_shufflehi_epi16\n"
                   + "#define __builtin_ia32_pshuflw _mm_shufflelo_epi16\n"
                   + "#define __builtin_ia32_pshufd _mm_shuffle_epi32\n"
                   + "#define __builtin_ia32_movshdup _mm_movehdup_ps\n"
                   + "#define __builtin_ia32_movsldup _mm_moveldup_ps\n"
                   + "#define __builtin_ia32_maxps _mm_max_ps\n"
                   + "#define __builtin_ia32_pslldi128 _mm_slli_epi32\n"
                   + "#define __builtin_ia32_vec_set_v16qi _mm_insert_epi8\n"
                   + "#define __builtin_ia32_vec_set_v8hi _mm_insert_epi16\n"
                   + "#define __builtin_ia32_vec_set_v4si _mm_insert_epi32\n"
                   + "#define __builtin_ia32_vec_set_v2di _mm_insert_epi64\n"
                   + "#define __builtin_ia32_vec_ext_v16qi _mm_extract_epi8\n"
                   + "#define __builtin_ia32_vec_ext_v8hi _mm_extract_epi16\n"
                   + "#define __builtin_ia32_vec_ext_v4si _mm_extract_epi32\n"
                   + "#define __builtin_ia32_vec_ext_v2di _mm_extract_epi64\n"
                   + "#define __builtin_ia32_vec_ext_v4sf _mm_extract_ps\n");
  }

  private static boolean hasControllingMacroInUserFlags(@NotNull final Project project, @NotNull final String macroName) {
    // Settings flags are split on commas and trimmed; only an exact "-D<name>" entry counts.
    ClangdSettings settings = ClangdSettings.getInstance(project);
    List<String> userFlags = ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","), it -> StringUtil.trim(it));

    return userFlags.contains("-D" + macroName);
  }

  private static void applyUserFlags(@NotNull Project project, @NotNull CidrSwitchBuilder switchBuilder) {
    // Each comma-separated, trimmed flag is added raw in order, except warning flags whose name is
    // in the project's disabled-warnings list; both the on and off forms are dropped, e.g.
    // "-Wno-unused" is skipped when "unused" is disabled.
    ClangdSettings settings = ClangdSettings.getInstance(project);
    List<String> userFlags = ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","), it -> StringUtil.trim(it));
    List<String> disabledWarnings = project.getUserData(ClangdCommonUtil.DISABLED_WARNINGS);

    if (!(ContainerUtil.isEmpty(userFlags))) {
      for (String flag : userFlags) {
        if (isWarningOption(flag)) {
          String warnOptName = getWarningName(flag);
          if (disabledWarnings != null && disabledWarnings.contains(warnOptName)) {
            continue;
          }
        }
        switchBuilder.addSingleRaw(flag);
      }
    }
  }

  /**
   * @param compilerSwitches list of arguments in targeted GCC-like format (very close to plain arguments representation, not a Cidr* nominal one)
   */
  @NotNull
  private static CidrCompilerSwitches filterOutSearchPaths(@NotNull CidrCompilerSwitches compilerSwitches) {
    // filterOptions calls apply once per parameter with its successor and keeps the parameter when
    // true; the skip flag lives in this instance, so each call of filterOutSearchPaths starts
    // clean. ["-I/a", "-isystem", "/b", "-O2"] becomes ["-O2"].
    BiFunction<String, String, Boolean> filter = new BiFunction<>() {
      // When the switch is a filtered out option with a separated value, the switch itself is filtered out and the value of the switch is filtered out by the next function invocation
      private boolean skipOptionValue = false;

      @Override
      public Boolean apply(String parameter, String nextParameter) {
        if (skipOptionValue) {
          skipOptionValue = false;
          return false; // Option values are always filtered out
        }
        // -include-pch and its file are left for filterOutErroneousFlags.
        if (parameter.equals("-include-pch")) {
          return true;
        }
        PathOptType pathOptType = getPathOptType(parameter);
        switch (pathOptType) {
          case ThisWithPath -> {
            return false;
          }
          case NextWithPath -> {
            skipOptionValue = true;
            return false;
          }
          default -> {
            return true;
          }
        }
      }
    };
    return compilerSwitches.filterOptions(filter);
  }

  @NotNull
  private static CidrCompilerSwitches filterOutAndCollectXClangArgs(@NotNull CidrCompilerSwitches compilerSwitches,
                                                                    @NotNull List<String> rawArgs) {
    return compilerSwitches.filterOptions(new BiFunction<>() {
      boolean skipNext = false;

      @Override
      public Boolean apply(@NonNls String param, @NonNls String nextParam) {
        if (skipNext) {
          skipNext = false;
          return false;
        }

        // -Xclang passes 2 arguments
        if (param.equals("-Xclang")) {
          rawArgs.add(param);
          rawArgs.add(nextParam);
          skipNext = true;
          return false;
        }

        // /clang:<arg> passes <arg> as argument
        if (param.startsWith("/clang:") && param.length() > "/clang:".length()) {
          rawArgs.add(param.substring("/clang:".length()));
          return false;
        }

        return true;
      }
    });
  }

  /**
   * Removes flags that clangd can't handle.
   *
   * @param compilerSwitches list of arguments in targeted GCC-like format (very close to plain arguments representation, not a Cidr* nominal one)
   */
  @NotNull
  private static CidrCompilerSwitches filterOutErroneousFlags(@NotNull CidrCompilerSwitches compilerSwitches) {
    BiFunction<String, String, Boolean> filter = new BiFunction<>() {
      boolean skipNext = false;
      boolean hasArchArg = false;

      @Override
      public Boolean apply(String parameter, String nextParameter) {
        if (skipNext) {
          skipNext = false;
          return false;
        }
        // Drop -include-pch together with its argument
        if (parameter.equals("-include-pch")) {
          skipNext = true;
          return false;
        }
        // Dropped for every compiler; for GCC addGccConceptsIfNeeded has already turned it into
        // "-std=c++20", which runs earlier in the chain.
        if (parameter.equals("-fconcepts")) {
          return false;
        }
        if (parameter.equals("-fmodules-ts")) {
          return false;
        }
        if (parameter.equals("-fbuiltin-module-map")) {
          return false;
        }
        if (parameter.startsWith("-fprebuilt-module-path=")) {
          return false;
        }
        if (parameter.startsWith("-mabi=")) {
          return false;
        }
        if (parameter.startsWith("-mfloat-gprs=")) {
          return false;
        }

        // Keep only the first -arch option with its argument
        if (parameter.equals("-arch")) {
          if (hasArchArg) {
            skipNext = true;
            return false;
          }
          hasArchArg = true;
        }

        return true;
      }
    };

    return compilerSwitches.filterOptions(filter);
  }

  @NotNull
  private static CidrCompilerSwitches addSizedDeallocation(@NotNull CidrCompilerSwitches compilerSwitches, @NotNull OCCompilerSettings compilerSettings) {
    OCLanguageStandard std = (OCLanguageStandard)compilerSettings.getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);

    if (std == null || !std.supports(OCLanguageStandard.CPP14)) {
      return compilerSwitches;
    }

    final List<String> switchesList = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    if (switchesList.contains("-fsized-deallocation")) {
      return compilerSwitches;
    }
    final ArrayList<String> updatedFlags = new ArrayList<>(switchesList);
    updatedFlags.add("-fsized-deallocation");
    return new CidrCompilerSwitches(updatedFlags);
  }

  /**
   * For MSVC-like compilers translates arguments to their clang form and removes the ones clang doesn't understand.
   */
  @NotNull
  private static CidrCompilerSwitches filterOutOrFixUnknownArguments(@NotNull CLionCompilationInfo ccInfo,
                                                                     @NotNull CidrCompilerSwitches compilerSwitches) {
    if (ccInfo.getCompilerKind() != MSVCCompilerKind.INSTANCE && ccInfo.getCompilerKind() != ClangClCompilerKind.INSTANCE) {
      return compilerSwitches;
    }

    List<String> filtered = new ArrayList<>();
    final List<String> switches = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    boolean addNext = false;
    for (String aSwitch : switches) {
      String parameter = aSwitch.trim();
      // The argument after a separated "/D" or "/FI" is copied unchanged, even if it starts with
      // "/".
      if (addNext) {
        filtered.add(parameter);
        addNext = false;
      }
      else {
        if (fixParameterWithArgument(parameter, filtered, "/D", "-D")) {
          addNext = true;
        }
        else if (fixGluedParameter(parameter, filtered, "/D", "-D")) {
          continue;
        }
        else if (fixParameterWithArgument(parameter, filtered, "/FI", "-include")) {
          addNext = true;
        }
        else if (fixGluedParameter(parameter, filtered, "/FI", "-include")) {
          continue;
        }
        else if (fixGluedParameter(parameter, filtered, "/std:", "-std=")) {
          continue;
        }
        else if (fixGluedParameter(parameter, filtered, "-std:", "-std=")) {
          continue;
        }
        else if (isMsvcParam(parameter, "MT") ||
                 isMsvcParam(parameter, "MTd") ||
                 isMsvcParam(parameter, "MD") ||
                 isMsvcParam(parameter, "MDd")) {
          // runtime library selection: dropped
        }
        else if (parameter.startsWith("/")) {
          // other MSVC-style options: dropped
        }
        else if (parameter.startsWith("@")) {
          // response files: dropped
        }
        else if (VS_WARNINGS.matcher(parameter).matches()) {
          // MSVC warning options like -wd4820 or -w14101: dropped
        }
        else if (parameter.equalsIgnoreCase("-bigobj")) {
          // dropped
        }
        else {
          filtered.add(parameter);
        }
      }
    }

    return filtered.isEmpty() ? CidrCompilerSwitches.EMPTY : new CidrCompilerSwitches(filtered);
  }

  /**
   * Rewrites a switch with its value glued on; a bare prefix with no value does not match and
   * falls to later branches.
   */
  private static boolean fixGluedParameter(@NotNull String parameter,
                                           @NotNull List<String> filtered,
                                           @NotNull String from,
                                           @NotNull String to) {
    if (parameter.startsWith(from) && parameter.length() > from.length()) {
      filtered.add(to + parameter.substring(from.length()));
      return true;
    }
    return false;
  }

  /**
   * Matches only the switch standing alone and writes the replacement; the caller copies the
   * following value.
   */
  private static boolean fixParameterWithArgument(@NotNull String parameter,
                                                  @NotNull List<String> filtered,
                                                  @NotNull String from,
                                                  @NotNull String to) {
    if (parameter.equals(from)) {
      filtered.add(to);
      return true;
    }
    return false;
  }

  private static boolean isMsvcParam(@NotNull String param, @NotNull String name) {
    return param.equalsIgnoreCase("/" + name) || param.equalsIgnoreCase("-" + name);
  }

  /**
   * Any header search path containing "QtCore" adds the macros parent directory and its QtCore
   * subdirectory as -I switches; they are added before addIncludeDirectories, so they are searched
   * first.
   */
  private static void addQobjectDefsDirectories(@NotNull final CLionCompilationInfo info, @NotNull final CidrSwitchBuilder switchBuilder) {
    boolean hasQtCore = false;
    for (HeadersSearchPath path : info.getHeaderPaths()) {
      if (path.getPath().contains(QT_CORE)) {
        hasQtCore = true;
        break;
      }
    }

    if (hasQtCore) {
      // Add both the macros directory and its QtCore subdirectory
      switchBuilder.addSingleRaw("-I" + ClangRequestsHelper.getMacrosParentPath());
      switchBuilder.addSingleRaw("-I" + ClangRequestsHelper.getMacrosParentPath() + "/" + QT_CORE);
    }
  }

  private static void addIncludeDirectories(@NotNull final CLionCompilationInfo info, @NotNull final CidrSwitchBuilder switchBuilder) {
    addIncludeDirectories(info, switchBuilder, info.getRootVirtualFile().getParent(), false);
  }

  public static void addIncludeDirectories(@NotNull final CLionCompilationInfo info, @NotNull final CidrSwitchBuilder switchBuilder,
                                           @Nullable final VirtualFile parentDirectory, boolean restrictToClang) {
    final ClangSwitchBuilder clangSwitchBuilder = new ClangSwitchBuilder(switchBuilder);
    if (parentDirectory != null && parentDirectory.isDirectory()) {
      clangSwitchBuilder.withQuoteIncludePath(parentDirectory.getPath());
    }

    for (HeadersSearchPath path : info.getHeaderPaths()) {
      if (restrictToClang) clangSwitchBuilder.withSwitch("-Xclang");
      clangSwitchBuilder.withHeaderSearchPath(path);
    }

    for (VirtualFile implicitInclude : info.getCompilerSettings().getImplicitIncludes()) {
      clangSwitchBuilder.withForceInclude(implicitInclude.getPath());
    }
  }

  // Returns the clangd binary and whether it is a custom one
  @NotNull
  public static Pair<File, Boolean> getClangdPath() {
    // A custom clangd can be set via the CLANGD_PATH system property or environment variable
    boolean customClangd = true;
    File clangdPath = getCustomClangdPath();

    if (clangdPath == null) {
      customClangd = false;
      // Without an override the bundled binary is used, with ".exe" on Windows.
      clangdPath = getBuiltinClangToolPath(SystemInfo.isWindows ? "clangd.exe" : "clangd");
    }

    return Pair.create(clangdPath, customClangd);
  }

  @Nullable
  private static File getCustomClangdPath() {
    String path = System.getProperty(CLANGD_PATH);
    if (path != null) {
      return new File(path);
    }
    path = System.getenv(CLANGD_PATH);
    if (path != null) {
      return new File(path);
    }
    return null;
  }

  @NotNull
  public static File getBuiltinClangToolPath(@NonNls @NotNull final String toolName) {
    if (PluginManagerCore.isRunningFromSources() && (toolName.equals("clangd") || toolName.equals("clangd.exe"))){
      final String relPath = CidrPathManager.getPlatformRelativePath(toolName);
      return Paths.get(PathManager.getHomePath(), "../../prebuilts/tools/clion/bin/clang", relPath).normalize().toFile();
    }
    return CidrPathManager.getBinPath(ClangUtils.class, "cidr-lang/bin", "clang/" + CidrPathManager.getPlatformRelativePath(toolName), null).toFile();
  }

  @NlsSafe
  public static String getWslClangdDirPath() {
    if (clangdRevision.get().isEmpty()) {
      try {
        getClangToolVersionAsync("clangd", getBuiltinClangToolPath("clangd").getPath(), new AbstractProgressIndicatorBase())
          .thenAccept(output -> {
            Matcher matcher = StringUtil.isNotEmpty(output) ? VERSION_PATTERN.matcher(output) : null;
            if (matcher != null && matcher.matches()) {
              clangdRevision.set(matcher.group(1));
            }
          }).get();
      }
      catch (InterruptedException | ExecutionException e) {
        LOG.warn("Timeout. Could not get clangd revision.");
      }
    }
    return WSL_CLANGD_DIR_BASE_PATH + clangdRevision.get();
  }

  // Depending on the mode returns a WSL or a host path
  @NlsSafe
  @NotNull
  @NonNls
  public static String getClangCudaHeaderDir(@NotNull final ClangUrlConverter converter) {
    final File includeDir = getBuiltinClangToolPath("include");
    final File cudaIncludesDir = getBuiltinClangToolPath("cuda_includes");
    boolean isWSL = converter.isWslMode();

    // Prefer the `include` directory if it exists; otherwise use `cuda_includes`
    if (includeDir.exists()) {
      return isWSL ? converter.fromWslPath(getWslClangdDirPath() + "/include") : includeDir.getAbsolutePath();
    } else {
      return isWSL ? converter.fromWslPath(getWslClangdDirPath() + "/cuda_includes") : cudaIncludesDir.getAbsolutePath();
    }
  }

  @NlsSafe
  @NotNull
  @NonNls
  public static String getClangHeaderDir(boolean isWSL) {
    // In WSL mode the path is in the copied clangd directory, otherwise it is the bundled host
    // include directory.
    return isWSL ? getWslClangdDirPath() + "/include" : getBuiltinClangToolPath("include").getAbsolutePath();
  }

  private static boolean isWarningOption(@NonNls @NotNull final String option) {
    return option.startsWith("-W");
  }

  private static boolean isWarningOptionOn(@NonNls @NotNull String warning) {
    assert isWarningOption(warning);
    // Any "-W" option not starting with "-Wno-" counts as on, e.g. "-Werror" and "-Wall".
    return !warning.startsWith("-Wno-");
  }

  private static boolean isWarningOptionOff(@NonNls @NotNull String warning) {
    return !isWarningOptionOn(warning);
  }

  @NlsSafe
  @NotNull
  private static String getWarningName(@NlsSafe @NotNull String warningOption) {
    assert isWarningOption(warningOption);
    final String name = isWarningOptionOn(warningOption) ? warningOption.substring("-W".length())
                                                         : warningOption.substring("-Wno-".length());
    return name;
  }

  @NotNull
  @NlsSafe
  private static String makeWarningOn(@NlsSafe @NotNull String warningOptName) {
    // Expects a bare name without "-W"; "shadow" gives "-Wshadow".
    assert !isWarningOption(warningOptName);
    final String option = "-W" + warningOptName;
    return option;
  }

  @NotNull
  @NlsSafe
  private static String makeWarningOff(@NlsSafe @NotNull String warningOptName) {
    assert !isWarningOption(warningOptName);
    final String option = "-Wno-" + warningOptName;
    return option;
  }

  //region Logging methods
  public static void warnClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
    if (ClangDebugLevel.isWarnOrMore()) {
      try {
        String message = logTask.get();
        if (message != null) {
          logger.warn(message);
        }
      }
      catch (Throwable ignored) {}
    }
  }

  public static void warnClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    if (ClangDebugLevel.isWarnOrMore()) {
      logger.warn(msg);
    }
  }

  public static void warnClangd(@NotNull Logger logger, @NotNull Throwable ex) {
    if (ClangDebugLevel.isWarnOrMore()) {
      logger.warn(ex);
    }
  }

  public static void infoClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    if (ClangDebugLevel.isInfoOrMore()) {
      logger.info(msg);
    }
  }

  /**
   * Trace output is written at info level once the trace debug level is enabled.
   */
  public static void traceClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
    if (ClangDebugLevel.isTraceOrMore()) {
      try {
        String message = logTask.get();
        if (message != null) {
          logger.info(message);
        }
      }
      catch (Throwable ignored) {}
    }
  }

  public static void traceClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    if (ClangDebugLevel.isTraceOrMore()) {
      logger.info(msg);
    }
  }

  //endregion

  public static void putCustomCommand(@NotNull Project project, @NotNull String forFile, @NotNull List<String> cmdLine) {
    Map<String, List<String>> commandsMap = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    if (commandsMap == null) {
      commandsMap = new HashMap<>();
      project.putUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS, commandsMap);
    }
    commandsMap.put(forFile, cmdLine);
  }

  public static boolean isClangdOn(@NotNull Project project) {
    // In unit-test mode only the forced value counts, so an unforced test project gives false;
    // outside tests a forced value still overrides settings.
    if (ApplicationManager.getApplication().isUnitTestMode() || hasKey(CLANGD_ON, project)) return getKey(CLANGD_ON, project);

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn();
  }

  /**
   * Turn ON clangd in tests.
   */
  public static void forceClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_ON, true);
  }

  /**
   * Turn OFF clangd in tests.
   */
  public static void forceClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_ON, false);
  }

  public static void nonForceClangd(@NotNull Project project) {
    // Clearing the key lets settings decide again outside tests.
    project.putUserData(CLANGD_ON, null);
  }

  public static boolean isClangdIndexerOn(@NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode() || hasKey(CLANGD_INDEXER_ON, project)) return getKey(CLANGD_INDEXER_ON, project);

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isIndexerOn();
  }

  public static boolean isClangdStatelessIndexerOn(@NotNull Project project) {
    // Outside tests and without an override the registry flag decides, not ClangdSettings.
    if (ApplicationManager.getApplication().isUnitTestMode() || hasKey(CLANGD_STATELESS_INDEXER_ON, project))
      return getKey(CLANGD_STATELESS_INDEXER_ON, project);

    return Registry.is("clion.clang.clangd.index.stateless.on");
  }

  public static void forceClangdIndexerOn(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, true);
  }

  public static void forceClangdStatelessIndexerOn(@NotNull Project project) {
    project.putUserData(CLANGD_STATELESS_INDEXER_ON, true);
  }

  public static void forceClangdIndexerOff(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, false);
  }

  public static void nonForceClangdIndexer(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, null);
  }

  public static boolean isClangTidyViaClangdOn(@NotNull Project project) {
    // Not gated by test mode; without an override it needs both clangd and the clang-tidy setting
    // to be on.
    if (hasKey(CLANGD_CLANG_TIDY_ON, project)) return getKey(CLANGD_CLANG_TIDY_ON, project);

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn() && settings.isClangTidyViaClangd();
  }

  public static void forceClangTidyViaClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, true);
  }

  public static void forceClangTidyViaClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, false);
  }

  public static boolean isClangTidyViaClangdForced(@Nullable Project project) {
    // True when either forced value is set, including forced off.
    return project != null && project.getUserData(CLANGD_CLANG_TIDY_ON) != null;
  }

  public static void forceClangdShowErrorsOn(@NotNull Project project) {
    project.putUserData(ClangdBridge.CLANGD_SHOW_ERRORS_ON, true);
  }

  public static void forceClangdShowErrorsOff(@NotNull Project project) {
    project.putUserData(ClangdBridge.CLANGD_SHOW_ERRORS_ON, false);
  }

  public static void nonForceClangdShowErrors(@NotNull Project project) {
    project.putUserData(ClangdBridge.CLANGD_SHOW_ERRORS_ON, null);
  }

  public static void forceClangdNavigationOn(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, true);
  }

  public static void forceClangdNavigationOff(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, false);
  }

  public static void stopForcingClangdNavigation(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, null);
  }

  public static boolean isNavigationViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_NAVIGATION_ON, project)) return getKey(CLANGD_NAVIGATION_ON, project);
    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isNavigationViaClangd();
  }

  public static boolean isParameterInfoViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_PARAMETER_INFO_ON, project)) return getKey(CLANGD_PARAMETER_INFO_ON, project);
    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isParameterInfoViaClangd();
  }

  public static boolean hasKey(@NotNull final Key<?> projectKey, @Nullable final Project project) {
    // True only for a non-null project with a non-null value under the key.
    if (project != null) {
      Object forced = project.getUserData(projectKey);
      return forced != null;
    }
    else {
      return false;
    }
  }

  public static boolean getKey(@NotNull final Key<Boolean> projectKey, @Nullable final Project project) {
    // Unset keys and a null project both read as false, so callers check hasKey first to tell
    // "forced off" from "not forced".
    if (project != null) {
      Boolean forced = project.getUserData(projectKey);
      if (forced != null) {
        return forced;
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }

  public static class NotAllowedException extends RuntimeException {
    public NotAllowedException() {
      // The message tells test authors how to enable clangd.
      super("Call 'forceClangdOn()' in your test");
    }
  }

  @NotNull
  public static String renderHumanReadableSize(long bytes) {
    final String[] unit = new String[]{"B", "KB", "MB", "GB", "TB"};
    int index = 0;
    double size = bytes;
    while (size >= 1024 && index < unit.length - 1) {
      size /= 1024;
      index++;
    }
    return String.format("%.2f %s", size, unit[index]);
  }

  /**
   * Waits for the future while staying responsive to cancellation and write actions.
   * See {@link CidrConcurrentUtilsKt#waitCancelAndWriteActionAware(Future, String)}.
   */
  @Nullable
  public static <T> T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future) throws ExecutionException {
    Supplier<? extends T> supplier = CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(future, "clang future");
    // A null supplier from the wait yields null without calling get.
    return supplier != null ? supplier.get() : null;
  }

  private static boolean isServerException(@NotNull ExecutionException e) {
    // Server-side failures are JSON-RPC errors, an "invalid AST" response, or a response whose
    // message starts with "Request cancelled".
    return e.getCause() instanceof JsonRpcException ||
           e.getCause() instanceof ResponseErrorException && Objects.equals("invalid AST", e.getCause().getMessage()) ||
           e.getCause() instanceof ResponseErrorException && e.getCause().getMessage() != null && e.getCause().getMessage().startsWith("Request cancelled");
  }

  public static void logServerException(@NotNull Logger logger, @NotNull String message, @NotNull ExecutionException ex) {
    // Server failures are logged once as warnings and timeouts as warnings; anything else is
    // logged as an error.
    if (isServerException(ex)) {
      CidrLogService.logOnce(Level.WARNING, message, ex);
    }
    else if (ex.getCause() instanceof TimeoutException) {
      logger.warn(message, ex);
    }
    else {
      logger.error(message, ex);
    }
  }

  public static void logIfServerExceptionOrRethrow(@NotNull ExecutionException ex) throws ExecutionException {
    // Server failures are only logged once; any other failure is thrown again to the caller.
    if (isServerException(ex)) {
      CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
    }
    else {
      throw ex;
    }
  }

  public static void subscribeToStyleChanges(@NotNull ClangdLanguageServiceProvider provider, @NotNull final Project project) {
    // Keeps the last seen header-extension string in a Ref; on a style change the running server
    // is shut down only if that string changed, and a server that is not started is left alone
    // while the snapshot is still updated.
    Ref<String> headerExtensions = new Ref<>(ClangUtils.getCurrentHeaderExtensions(project));

    CodeStyleSettingsManager.getInstance(project).subscribe(new CodeStyleSettingsListener() {
      @Override
      public void codeStyleSettingsChanged(@NotNull CodeStyleSettingsChangeEvent event) {
        String currentHeaderExtensions = ClangUtils.getCurrentHeaderExtensions(project);
        if (!currentHeaderExtensions.equals(headerExtensions.get())) {
          headerExtensions.set(currentHeaderExtensions);
          ClangLanguageService service = provider.getIfStarted();
          if (service != null) {
            service.shutDownServer();
          }
        }
      }
    });
  }

  public static String getCurrentHeaderExtensions(@NotNull Project project) {
    // Joins the header extension of each pair with ';', including a trailing one, e.g. "h;hpp;";
    // the string is only compared, not parsed.
    final List<FileExtensionPair> extensionPairs = ClangdBridge.getFileExtensions(project);
    final StringBuilder headerExtBuilder = new StringBuilder();
    for (FileExtensionPair extensionPair : extensionPairs) {
      headerExtBuilder.append(extensionPair.myHeaderExt).append(';');
    }
    return headerExtBuilder.toString();
  }

  @NotNull
  public static @NlsSafe String getClangTidyConfig(@NlsSafe @NotNull String checks, @NotNull List<ClangTidyCheckOption> checkOptions) {
    JsonObject rootObject = new JsonObject();
    rootObject.addProperty("Checks", checks);
    JsonArray checkOptionsObject = new JsonArray();
    for (ClangTidyCheckOption checkOption : checkOptions) {
      checkOptionsObject.add(toJsonObject(checkOption));
    }
    rootObject.add("CheckOptions", checkOptionsObject);
    return rootObject.toString();
  }

  @NotNull
  private static JsonElement toJsonObject(@NotNull ClangTidyCheckOption check) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("key", check.getOptionName());
    jsonObject.addProperty("value", check.getOptionValue());
    return jsonObject;
  }

  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds) {
    // Completes normally with null after the delay; nothing is cancelled, so callers combine it
    // with other futures.
    return timeoutAfter(timeoutInSeconds, null);
  }

  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds, T value) {
    return timeoutAfter(timeoutInSeconds, TimeUnit.SECONDS, value);
  }

  public static <T> CompletableFuture<T> timeoutAfter(long time, TimeUnit timeUnit, T value) {
    // The returned future completes with value once the shared scheduler fires.
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.complete(value),  time, timeUnit);
    return result;
  }

  /**
   * Whichever future finishes first completes the other with the same result or exception; the
   * isDone check leaves an already finished future unchanged.
   */
  public static <T> void tie(@NotNull CompletableFuture<T> first, @NotNull CompletableFuture<T> second) {
    propagate(first, second);
    propagate(second, first);
  }

  /**
   * Makes {@code to} complete when {@code from} completes.
   */
  private static <T> void propagate(@NotNull CompletableFuture<T> from, @NotNull CompletableFuture<T> to) {
    from.whenComplete((res, ex) -> {
      // Don't touch an already completed future
      if (!to.isDone()) {
        if (ex != null) {
          to.completeExceptionally(ex);
        }
        else {
          to.complete(res);
        }
      }
    });
  }

  // Returns a future that completes with a TimeoutException after the given time
  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeoutInSeconds) {
    return exceptTimeoutAfter(timeoutInSeconds, TimeUnit.SECONDS);
  }

  public static <T> CompletableFuture<T> exceptTimeoutAfter(long time, TimeUnit timeUnit) {
    // Completes exceptionally with TimeoutException after the delay on the shared scheduler
    // thread.
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.completeExceptionally(new TimeoutException()),  time, timeUnit);
    return result;
  }

  public static CompletableFuture<@NlsSafe String> getClangToolVersionAsync(@NlsSafe @NotNull String toolName,
                                                                            @NlsSafe @NotNull String path,
                                                                            @NotNull ProgressIndicator indicator) {
    final CompletableFuture<String> future = new CompletableFuture<>();
    final Task.Backgroundable task = new Task.Backgroundable(null,
                                                             ClangdBundle.message("configurable.clangTool.version.task.title", toolName)) {

      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          final CapturingProcessHandler processHandler = new CapturingProcessHandler(new GeneralCommandLine(path, "--version"));
          final String processOutput = processHandler.runProcessWithProgressIndicator(indicator).getStdout();
          ProgressManager.checkCanceled();
          future.complete(processOutput.trim());
        }
        catch (com.intellij.execution.ExecutionException e) {
          ClangUtils.LOG.debug("Failed to check builtin " + toolName + " version", e);
          future.complete(null);
        }
        catch (ProcessCanceledException e) {
          ClangUtils.LOG.debug("Failed to check builtin " + toolName + " version", e);
          future.completeExceptionally(e);
        }
      }
    };
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, indicator);
    return future;
  }

  public static int skipPreamble(@Nullable Document document) {
    // A null document counts as zero preamble lines.
    return document != null ? skipPreamble(document.getImmutableCharSequence()) : 0;
  }

  /**
   * Returns how many newlines lie before the first code character, skipping directives, comments
   * and blank lines; "#include <a>\n\nint x;" stops at 'i' (index 14) with 2 newlines before it,
   * so it returns 2.
   */
  public static int skipPreamble(@Nullable CharSequence sequence) {
    if (sequence == null) return 0;
    int i = 0;
    while (i < sequence.length()) {
      char c = sequence.charAt(i);

      if (c == '#') {
        i = skipDirective(sequence, i);
        continue;
      }

      int i2 = skipBlockComment(sequence, i);
      if (i2 != i) {
        i =  i2;
        continue;
      }

      i2 = skipLineComment(sequence, i);
      if (i2 != i) {
        i = i2;
        continue;
      }

      // After a newline, spaces and tabs are skipped so indented directives and comments still
      // count as preamble; any other character ends the scan.
      if (c == '\n') {
        i = nextSignificantChar(sequence, i + 1);
      } else {
        break;
      }
    }

    int lines = 0;
    for (int k = 0; k < i; k++) {
      if (sequence.charAt(k) == '\n') {
        lines += 1;
      }
    }

    return lines;
  }

  private static int skipDirective(@NotNull CharSequence sequence, int i) {
    // Scans past block comments, line comments and literals so their contents cannot end the
    // directive, and returns the index after the directive's final newline, or the text length at
    // the end.
    if (startsWith(sequence, i, '#')) {
      i++;
      while (i < sequence.length()) {
        int i2 = skipBlockComment(sequence, i);
        if (i2 != i) {
          i =  i2;
          continue;
        }

        i2 = skipLineComment(sequence, i);
        if (i2 != i) {
          i = i2;
          continue;
        }

        i2 = skipCharLiteral(sequence, i);
        if (i2 != i) {
          i = i2;
          continue;
        }

        i2 = skipStringLiteral(sequence, i);
        if (i2 != i) {
          i = i2;
          continue;
        }

        if (i < sequence.length() && sequence.charAt(i) == '\n') {
          // Trailing spaces or tabs before the newline are skipped, so a backslash followed by
          // spaces still continues the directive onto the next line.
          int prevIndex = prevSignificantChar(sequence, i - 1);
          if (sequence.charAt(prevIndex) != '\\') {
            return i + 1;
          }
        }

        i = nextSignificantChar(sequence, i + 1);
      }
    }
    return i;
  }

  private static int skipBlockComment(@NotNull CharSequence sequence, int i) {
    if (StringUtil.startsWith(sequence, i, "/*")) {
      i += 2;
      while (i < sequence.length()) {
        if (StringUtil.startsWith(sequence, i, "*/")) {
          return i + 2;
        }
        i++;
      }
    }
    return i;
  }

  private static int skipLineComment(@NotNull CharSequence sequence, int i) {
    // Returns the index after the line's newline, or the text length when none follows.
    if (StringUtil.startsWith(sequence, i, "//")) {
      return skipUntil(sequence, i, '\n');
    }
    return i;
  }

  private static int skipStringLiteral(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '"')) {
      return skipUntil(sequence, i + 1, '"');
    }
    return i;
  }

  private static int skipCharLiteral(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '\'')) {
      return skipUntil(sequence, i + 1, '\'');
    }
    return i;
  }

  /**
   * Skips spaces and tabs but stops on a newline, which the callers treat as significant.
   */
  private static int nextSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i < sequence.length()) {
      char c = sequence.charAt(i);
      if (!Character.isWhitespace(c) || c == '\n') {
        break;
      }
      i++;
    }
    return i;
  }

  private static int prevSignificantChar(@NotNull CharSequence sequence, int i) {
    // Walks back over whitespace other than newline and stops at index 0 at the latest.
    while (i > 0) {
      char c = sequence.charAt(i);
      if (!Character.isWhitespace(c) || c == '\n') {
        break;
      }
      i--;
    }
    return i;
  }

  private static int skipUntil(@NotNull CharSequence sequence, int i, char c) {
    // A backslash escapes the next character, so "a\"b\"" ends at the final quote; returns the
    // index after the terminator or the text length.
    boolean escaped = false;
    while (i < sequence.length()) {
      char c1 = sequence.charAt(i);
      if (escaped) {
        escaped = false;
      } else if (c1 == '\\') {
        escaped = true;
      } else if (c1 == c) {
        return i + 1;
      }
      i = nextSignificantChar(sequence, i + 1);
    }
    return i;
  }

  private static boolean startsWith(@NotNull CharSequence seq, int i, char c) {
    return i < seq.length() && seq.charAt(i) == c;
  }

  @Nullable
  public static TextRange findIdentifierRange(@NotNull CharSequence text, int offset) {
    if (offset >= 0 && offset < text.length() && isCppIdentifierPart(text.charAt(offset))) {
      int curOffset = offset;
      while (curOffset >= 0 && isCppIdentifierPart(text.charAt(curOffset))) {
        curOffset--;
      }
      curOffset++;
      while (Character.isDigit(text.charAt(curOffset)) && curOffset < offset) {
        curOffset++;
      }

      if (isCppIdentifierStart(text.charAt(curOffset))) {
        int startRange = curOffset;

        curOffset = offset;
        while (curOffset < text.length() && isCppIdentifierPart(text.charAt(curOffset))) {
          curOffset++;
        }
        int endRange = curOffset;

        return new TextRange(startRange, endRange);
      }
    }

    return null;
  }

  private static boolean isCppIdentifierPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  private static boolean isCppIdentifierStart(char c) {
    // Character.isLetter also accepts non-ASCII letters.
    return Character.isLetter(c) || c == '_';
  }

  //region WSL Utilities
  /**
   * Checks whether the directory containing clangd exists on the specified WSL machine.
   *
   * @param wslMsId The ID of the WSL machine on which the search is performed
   */
  public static boolean clangdCopyInWslExists(@NotNull String wslMsId) {
    // Also calls getWslClangdDirPath, which can block on running clangd --version the first time.
    if (copyToWSLInProgress.get()) return false;

    String tmpWslClangdPath = getSystemIndependentUNCPrefix() + wslMsId + getWslClangdDirPath();
    return FileUtil.exists(tmpWslClangdPath);
  }

  @NotNull
  public static String getSystemIndependentUNCPrefix() {
    // Windows 11 and newer get the wsl.localhost form; older systems get the wsl$ form.
    return SystemInfo.isWin11OrNewer ? SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX : SYSTEM_INDEPENDENT_UNC_PREFIX;
  }

  /**
   * Checks whether the given path starts with any UNC prefix related to WSL.
   * This method verifies if the path starts with either the host WSL UNC prefix
   * or the localhost WSL UNC prefix.
   *
   * @param path the file path to check, represented as a {@code String}.
   * @return {@code true} if the path starts with either the host or localhost
   *         WSL UNC prefix; {@code false} otherwise.
   */
  public static boolean startsWithAnyUNCPrefix(@NotNull String path) {
    return path.startsWith(SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX) ||
           path.startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX);
  }

  /**
   * Removes a predefined UNC (Universal Naming Convention) prefix from the provided path.
   * The method identifies specific prefixes (SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX or SYSTEM_INDEPENDENT_UNC_PREFIX)
   * and returns the portion of the string following the matched prefix.
   * If no prefix is matched, the input path is returned unchanged.
   *
   * @param path the input file path as a String, containing the UNC prefix and potentially additional path elements.
   * @return the substring of the input path following the matched prefix or the original input path if no prefix is matched.
   */
  @NotNull
  public static String pathWithoutUNCPrefix(@NotNull String path) {
    if (path.startsWith(SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX)) {
      return path.substring(SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX.length());
    } else if (path.startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX)) {
      return path.substring(SYSTEM_INDEPENDENT_UNC_PREFIX.length());
    }
    return path;
  }
  //endregion
}
