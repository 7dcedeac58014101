/*
 * Builds the compile command, preprocessor-define text and trust level that clangd is given for a
 * file. It also keeps the project feature switches, logging gates, timeout futures, preamble
 * scanning and WSL copying that surround the server. getCompilationCommand drives the main path
 * under read access. It turns a ResolveInfo into CLionCompilationInfo, and
 * createCompilationCommand runs the configured switches through an ordered chain of filters and
 * additions. The result then gets driver options, host or WSL path conversion and the entry file,
 * unless the user stored a command for the file. Feature switches read project user-data keys
 * first and fall back to ClangdSettings.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.wsl.WSLCommandLineOptions;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.execution.wsl.WslDistributionManager;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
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
import com.intellij.util.system.CpuArch;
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
import com.jetbrains.cidr.lang.toolchains.KnownCStandard;
import com.jetbrains.cidr.lang.toolchains.KnownCppStandard;
import com.jetbrains.cidr.lang.toolchains.KnownLangStandard;
import com.jetbrains.cidr.lang.util.ClangdCommonUtil;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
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
 * Holds only static members; the mutable state shared across callers is the cached clangd
 * revision, the WSL copy-in-progress flag and the single scheduler thread behind the timeout
 * futures.
 */
public final class ClangUtils {
  public static final @NotNull String CLANG_UNUSED_INCLUDE_DIAG_ID = "clion_unused_include";
  /**
   * Looked up first as a JVM system property and then as an environment variable by
   * getCustomClangdPath; whichever is set first names a custom clangd binary.
   */
  public static final @NonNls String CLANGD_PATH = "CLANGD_PATH";
  /**
   * Matched as a substring of header search paths in addQobjectDefsDirectories, and also used as
   * the subdirectory name appended to the macros directory there.
   */
  public static final @NonNls String QT_CORE = "QtCore";
  /**
   * Both UNC forms are written with forward slashes, so they match only paths already in
   * system-independent form; the segment after either prefix is the WSL distribution id, as in
   * '//wsl$/dist/home/a' giving 'dist'.
   */
  private static final @NonNls String SYSTEM_INDEPENDENT_UNC_PREFIX = "//wsl$/";
  private static final @NonNls String SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX = "//wsl.localhost/";
  public static final @NonNls String DEFAULT_WSL_MNT_PATH = "/mnt/";
  public static final @NonNls String CLION_CUSTOM_CDB_NAME = "clion_compile_commands.json";

  /**
   * Group 1 is the dotted clangd version, with an optional 'git' or 'svn' suffix left outside it.
   * Because group 2 is greedy, group 3 is the last space-separated token before ' based on LLVM',
   * which getWslClangdDirPath stores as the revision. DOTALL lets the trailing group 5 span extra
   * output lines. For 'clangd version 1.2 (repo abc based on LLVM 1.2 revision)' group 3 is 'abc'.
   */
  public static final Pattern VERSION_PATTERN = Pattern.compile("clangd version ([\\d.]+)(?:git|svn)? \\((.*) (.*) based on LLVM (.*) revision\\)(.*)", Pattern.DOTALL);
  private static final String WSL_CLANGD_DIR_PARENT_PATH = "/tmp";
  /**
   * The revision is appended with no separator, so a revision 'abc' gives '/tmp/clangdabc'; while
   * the revision is unknown the bare '/tmp/clangd' is used. prepareClangBinariesInsideWSL deletes
   * every '/tmp' entry that starts with this base path.
   */
  private static final String WSL_CLANGD_DIR_BASE_PATH = WSL_CLANGD_DIR_PARENT_PATH + "/clangd";

  /**
   * Per-project overrides of the target triple parts; detectArchitecture, detectOS and
   * detectEnvironment return a set value before looking at any define.
   */
  public static final Key<String> CLANGD_ARCHITECTURE = Key.create("CLANGD_ARCHITECTURE");
  public static final Key<String> CLANGD_OS = Key.create("CLANGD_OS");
  public static final Key<String> CLANGD_ENVIRONMENT = Key.create("CLANGD_ENVIRONMENT");
  /**
   * Per-project fallback standards, read by getFallbackLanguageStandard only when neither the
   * compiler features nor the switches name a standard.
   */
  public static final Key<OCLanguageStandard> CLANGD_C_LANGUAGE_STANDARD = Key.create("CLANGD_C_LANGUAGE_STANDARD");
  public static final Key<OCLanguageStandard> CLANGD_CXX_LANGUAGE_STANDARD = Key.create("CLANGD_CXX_LANGUAGE_STANDARD");
  /**
   * Empty means the revision is not known yet; getWslClangdDirPath keeps querying clangd on each
   * call until a matching version line fills it.
   */
  private static final @NotNull AtomicReference<String> clangdRevision = new AtomicReference<>("");

  /**
   * Outside unit tests this is true for any project; in tests it is true only when CLANGD_ON holds
   * Boolean.TRUE, so a forced-off or unset key disallows clangd.
   */
  public static boolean isClangdAllowed(@NotNull Project project) {
    return !ApplicationManager.getApplication().isUnitTestMode() || project.getUserData(CLANGD_ON) == Boolean.TRUE;
  }

  /**
   * The message names the call a test needs so that isClangdAllowed returns true.
   */
  public static class NotAllowedException extends RuntimeException {
    public NotAllowedException() {
      super("Call 'forceClangdOn()' in your test");
    }
  }

  /**
   * The leading space ties the match to a define of the form '#define __has_include...' or
   * '#define __has_cpp_attribute...', object-like or function-like; a define that mentions either
   * name in its value after a space is dropped as well.
   */
  public static boolean isBlacklistedPPDefine(final @NotNull String macro) {
    return macro.contains(" __has_include") || macro.contains(" __has_cpp_attribute");
  }

  /**
   * Keeps the order of the remaining defines; used both for the joined define text that drives
   * target detection and for the defines sent to clangd.
   */
  public static @NotNull List<String> filterPPDefines(@NotNull List<String> defines) {
    return ContainerUtil.filter(defines, define -> !isBlacklistedPPDefine(define));
  }

  /**
   * Tri-state keys: TRUE or FALSE force a feature for the project, and null hands the decision
   * back to ClangdSettings wherever the reading method allows it.
   */
  private static final Key<Boolean> CLANGD_ON = Key.create("CLANGD_ON");

  private static final Key<Boolean> CLANGD_INDEXER_ON = Key.create("CLANGD_INDEXER_ON");

  /**
   * Unlike CLANGD_ON, an unset value here falls back to settings even in unit tests, and the
   * settings answer also needs clangd itself to be on.
   */
  private static final Key<Boolean> CLANGD_CLANG_TIDY_ON = Key.create("CLANG_TIDY_VIA_CLANGD_ON");

  private static final Key<Boolean> CLANGD_NAVIGATION_ON = Key.create("CLANGD_NAVIGATION_ON");

  private static final Key<Boolean> CLANGD_PARAMETER_INFO_ON = Key.create("CLANGD_PARAMETER_INFO_ON");

  public static final @NotNull Logger LOG = Logger.getInstance(ClangUtils.class.getName());

  /**
   * One scheduler thread shared by timeoutAfter and exceptTimeoutAfter; its tasks only complete a
   * future, so each finishes at once and does not hold the thread.
   */
  private static final ScheduledExecutorService ourTimeoutHelper =
    ConcurrencyUtil.newSingleScheduledThreadExecutor("TimeoutHelper");


  /**
   * Options that carry a path only as the next argument, written alone, such as '-isysroot /sdk';
   * getPathOptInfo checks this list before the prefix list, so exact entries here win.
   */
  private static final @NonNls String[] ourPathOpts =
    {"--include-directory", "--include-directory-after", "--include-prefix", "--include-with-prefix", "--include-with-prefix-after",
      "--include-with-prefix-before", "--imacros", "--include", "-imacros", "-include", "-isysroot"};

  /**
   * Options whose path may be glued on, as in '-I/usr/inc', or follow as the next argument when
   * the option is written alone; getPathOptInfo takes the first entry the argument starts with, so
   * list order decides which prefix is split off.
   */
  private static final @NonNls String[] ourPrefixPathOpts =
    {"-I", "--include-directory=", "-F", "-idirafter", "--include-directory-after=", "-iframework", "-iquote", "-isystem", "-iprefix",
      "--include-prefix=", "-iwithprefix", "--include-with-prefix-after=", "--include-with-prefix=",
      "-iwithprefixbefore", "--include-with-prefix-before=", "-isysroot", "-iwithsysroot", "-imacros", "--imacros=", "-include",
      "--include=", "-fmodule-map-file=", "-fcpp20-module-map-file=", "-fprebuilt-module-path="};

  /**
   * ThisWithPath means the path is glued to the option, NextWithPath means the path is the
   * following argument, NotAPathOpt means no path is involved.
   */
  public enum PathOptType {ThisWithPath, NextWithPath, NotAPathOpt}

  /**
   * For path options opt is the matched option text, so option.substring(opt.length()) is the
   * glued path; for NotAPathOpt it is the whole argument.
   */
  public static final class PathOptInfo {
    public final @NotNull PathOptType type;
    public final @NlsSafe @NotNull String opt;

    public PathOptInfo(@NotNull PathOptType type, final @NlsSafe @NotNull String opt) {
      this.type = type;
      this.opt = opt;
    }
  }

  /**
   * Splits on single spaces and treats double-quoted text as one argument with the quotes removed;
   * there is no backslash escaping and tabs are not separators. For clang -I "a b" x.c the result
   * is [clang, -I, a b, x.c], and -D"X Y" gives [-D, X Y] because text before a quote is flushed
   * as its own argument. Blank pieces outside quotes are dropped, an empty quoted string is kept,
   * and after an unclosed quote the rest of the line becomes the last argument.
   */
  public static @NotNull List<String> splitCommandLine(@NotNull String commandLine) {
    List<String> result = new ArrayList<>();

    // Start index of the argument being collected; it moves past each separator or quote.
    int arg = 0;
    boolean inString = false;

    for (int i = 0; i < commandLine.length(); ++i) {
      if (inString) {
        if (commandLine.charAt(i) == '"') {
          // Closing quote: the quoted text is added even when empty or blank.
          result.add(commandLine.substring(arg, i));
          arg = i + 1;
          inString = false;
        }
      }
      else {
        if (commandLine.charAt(i) == '"') {
          final String before = commandLine.substring(arg, i);
          if (!StringUtil.isEmptyOrSpaces(before)) {
            result.add(before);
          }
          arg = i + 1;
          inString = true;
        }
        else if (commandLine.charAt(i) == ' ') {
          final String str = commandLine.substring(arg, i);
          if (!StringUtil.isEmptyOrSpaces(str)) {
            result.add(str);
          }
          arg = i + 1;
        }
      }
    }

    // Flushes the last argument, which has no trailing space, as well as the remainder after an
    // unclosed quote.
    if (arg < commandLine.length()) {
      final String str = commandLine.substring(arg);
      if (!StringUtil.isEmptyOrSpaces(str)) {
        result.add(str);
      }
    }

    return result;
  }

  /**
   * Digit counts used by detectEnvironment to split an _MSC_FULL_VER value into major, minor and
   * the remaining build digits.
   */
  private static final int MSVC_MAJOR_LENGTH = 2;

  private static final int MSVC_MINOR_LENGTH = 2;

  /**
   * The configuration, root file and language chosen to resolve a file; guessed marks a
   * configuration that was picked rather than known, which getCompilationCommand records through
   * Trustworthiness.with(2).
   */
  public static class ResolveInfo {
    public final @NotNull OCResolveConfiguration configuration;
    public final @NotNull VirtualFile root;
    public final @NotNull OCLanguageKind languageKind;
    public final boolean guessed;

    public ResolveInfo(@NotNull OCResolveConfiguration configuration,
                       @NotNull VirtualFile root,
                       @NotNull OCLanguageKind languageKind,
                       boolean guessed) {
      this.configuration = configuration;
      this.root = root;
      this.languageKind = languageKind;
      this.guessed = guessed;
    }
  }

  /**
   * Returns null only for a null resolveInfo. Settings are read for the resolve language and root
   * file. A missing compiler kind, executable or working directory becomes UnknownCompilerKind,
   * File("unknown") or File(""), so later code can call getAbsolutePath without null checks.
   * File("") then resolves to the JVM working directory.
   */
  public static @Nullable CLionCompilationInfo getCLionCompilationInfo(@NotNull Project project,
                                                                       @Nullable ResolveInfo resolveInfo) {
    if (resolveInfo == null) {
      return null;
    }
    final OCResolveConfiguration configuration = resolveInfo.configuration;
    final VirtualFile root = resolveInfo.root;
    final OCLanguageKind languageKind = resolveInfo.languageKind;
    final OCCompilerSettings compilerSettings = configuration.getCompilerSettings(languageKind, root);
    final @NotNull OCCompilerKind compilerKind = compilerSettings.getCompilerKind() != null ? compilerSettings.getCompilerKind() : UnknownCompilerKind.INSTANCE;
    final @NotNull File compilerExecutable = compilerSettings.getCompilerExecutable() != null ? compilerSettings.getCompilerExecutable() : new File("unknown");
    final @NotNull File compilerWorkingDir = compilerSettings.getCompilerWorkingDir() != null ? compilerSettings.getCompilerWorkingDir() : new File("");
    final @NotNull List<HeadersSearchPath> headerPaths = compilerSettings.getHeadersSearchPaths();
    return new CLionCompilationInfo(project, configuration, compilerSettings, compilerKind, compilerExecutable, compilerWorkingDir, root, headerPaths, languageKind, resolveInfo.guessed);
  }

  /**
   * Prefers the C++ settings' header paths, then the C ones, then the first non-empty list among
   * all the configuration's settings, and returns an empty list when every one is empty.
   */
  private static @NotNull List<HeadersSearchPath> findHeadersSearchPaths(@NotNull OCResolveConfiguration config) {
    List<HeadersSearchPath> headersSearchPaths =
      config.getCompilerSettings(CLanguageKind.CPP).getHeadersSearchPaths();
    if (!headersSearchPaths.isEmpty()) {
      return headersSearchPaths;
    }
    headersSearchPaths = config.getCompilerSettings(CLanguageKind.C).getHeadersSearchPaths();
    if (!headersSearchPaths.isEmpty()) {
      return headersSearchPaths;
    }
    return config.getAllCompilerSettings().map(it -> it.getHeadersSearchPaths()).filter(it -> !it.isEmpty()).findFirst().orElse(
      Collections.emptyList());
  }

  /**
   * Returns an empty string for a path without a WSL UNC prefix; otherwise the segment between the
   * prefix and the next slash, e.g. '//wsl.localhost/dist/src/a.c' gives 'dist'.
   */
  private static String wslMsIdFromPath(@NotNull String path) {
    if (!startsWithAnyUNCPrefix(path)) {
      return "";
    }

    if (path.startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX)) {
      int afterWslIndex = path.indexOf("/", SYSTEM_INDEPENDENT_UNC_PREFIX.length());
      return path.substring(SYSTEM_INDEPENDENT_UNC_PREFIX.length(), afterWslIndex);
    }

    int afterWslIndex = path.indexOf("/", SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX.length());
    return path.substring(SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX.length(), afterWslIndex);
  }

  /**
   * Returns a distribution id only when the sources agree on it. A source without a WSL prefix
   * yields an empty id. Seen before any id is found, it is replaced by the next source's id; seen
   * after one, it counts as a mismatch. Example: [C:/a.c, //wsl$/d/b.c] gives 'd', while
   * [//wsl$/d/b.c, C:/a.c] gives ''.
   */
  private static String wslMsIdFromSourceFiles(@NotNull OCResolveConfiguration config) {
    if (config.getSources().isEmpty()) {
      return "";
    }

    String foundWslMsId = "";
    for (VirtualFile src : config.getSources()) {
      final @NonNls @NotNull String path = src.getPath();
      String curWslMsId = wslMsIdFromPath(path);
      if (foundWslMsId.isEmpty()) {
        foundWslMsId = curWslMsId;
      } else if (!foundWslMsId.equals(curWslMsId)){
        return ""; // wsl distribution IDs don't match
      }
    }
    return foundWslMsId;
  }

  /**
   * Returns null when no configuration can be chosen, which callers tell apart from an empty path
   * list; otherwise the paths from findHeadersSearchPaths.
   */
  public static @Nullable List<HeadersSearchPath> headerSearchPathsForProject(@NotNull Project project) {
    final @NotNull List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();
    final OCResolveConfiguration config =
      OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).first;
    if (config == null) {
      return null;
    }
    return findHeadersSearchPaths(config);
  }

  /**
   * Same configuration choice as headerSearchPathsForProject, returning '' when there is none.
   */
  private static String wslMsIdFromSourceFiles(@NotNull Project project) {
    final @NotNull List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();
    final OCResolveConfiguration config =
      OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).first;
    if (config == null) {
      return "";
    }

    return wslMsIdFromSourceFiles(config);
  }

  /**
   * An empty result means no WSL distribution. The checks run in order: the registry switch, the
   * project file's own path, then the chosen configuration. With no configuration the answer is
   * '', and with an empty header path list the source files decide. Otherwise the first built-in
   * header path under a WSL UNC prefix gives the id, and user header paths under such a prefix are
   * ignored.
   */
  public static @NotNull String getCurrentWslMsId(@NotNull Project project) {
    if (!Registry.is("clion.clang.clangd.copy.to.wsl")) {
      return "";
    }

    final @Nullable VirtualFile projFile = project.getProjectFile();
    if (projFile != null) {
      String projMsId = wslMsIdFromPath(projFile.getPath());
      if (!projMsId.isEmpty()) {
        return projMsId;
      }
    }

    final List<HeadersSearchPath> headersSearchPaths = headerSearchPathsForProject(project);
    if (headersSearchPaths == null) {
      return "";
    }

    if (headersSearchPaths.isEmpty()) {
      return wslMsIdFromSourceFiles(project);
    }

    for (HeadersSearchPath path : headersSearchPaths) {
      // Header paths may use either slash style, so they are normalized before the prefix test.
      final @NotNull @NonNls String pathStr = FileUtil.toSystemIndependentName(path.getPath());
      if (path.isBuiltInHeaders() && startsWithAnyUNCPrefix(pathStr)) {
        return wslMsIdFromPath(pathStr);
      }
    }

    return "";
  }

  public static @NotNull PathOptType getPathOptType(@NotNull String option) {
    return getPathOptInfo(option).type;
  }

  /**
   * Examples: '-I/usr/inc' gives ThisWithPath with opt '-I'; '-I' alone gives NextWithPath;
   * '--include' gives NextWithPath from the exact list; '--include=a.h' gives ThisWithPath with
   * opt '--include='; '-Wall' gives NotAPathOpt.
   */
  public static @NotNull PathOptInfo getPathOptInfo(@NonNls @NotNull String option) {
    if (option.equals("-I-")) {
      // not an option with a path at all, though it starts with "-I"
      return new PathOptInfo(PathOptType.NotAPathOpt, "-I-");
    }
    for (String opt : ourPathOpts) {
      if (option.equals(opt)) {
        // exact match means a filesystem-related argument should be separated by space
        return new PathOptInfo(PathOptType.NextWithPath, opt);
      }
    }
    for (String opt : ourPrefixPathOpts) {
      if (option.startsWith(opt)) {
        return new PathOptInfo(option.equals(opt) ? PathOptType.NextWithPath : PathOptType.ThisWithPath, opt);
      }
    }
    return new PathOptInfo(PathOptType.NotAPathOpt, option);
  }

  /**
   * Appends original to transformed, rewriting paths: the argument after a NextWithPath option and
   * the glued part of a ThisWithPath option are mapped by the converter in WSL mode, or turned to
   * host separators otherwise. nextIsPathOption carries state from an option to its value, so the
   * order of original must be kept. A NextWithPath option at the very end leaves the flag set with
   * no effect.
   */
  public static void addPreparedCompilerOptions(@NotNull List<String> transformed, @NotNull List<String> original, ClangUrlConverter converter) {
    boolean nextIsPathOption = false;
    for (String option : original) {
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
        // The MSVC-style '-std:c++17' becomes '-std=c++17'; only the first colon is replaced, and
        // a value right after a path option never reaches this rule.
        option = option.replaceFirst(":", "=");
      }
      else {
        final @NotNull PathOptInfo optInfo = getPathOptInfo(option);
        switch (optInfo.type) {
          case NextWithPath:
            nextIsPathOption = true;
            break;
          case ThisWithPath:
            if (converter.isWslMode()) {
              // Only the glued path is converted and the matched option text is kept, so
              // '-I/home/u/inc' keeps '-I' in front of the converted path.
              option = optInfo.opt + converter.fixWslPathWhenRequired(option.substring(optInfo.opt.length()));
            }
            else {
              // Outside WSL the whole argument, option text included, is turned to host
              // separators.
              option = FileUtil.toSystemDependentName(option);
            }
            break;
        }
      }
      transformed.add(option);
    }
  }

  /**
   * Must run under read access. Returns null when there is no resolve information or the command
   * cannot be built. The generated command is the compiler path, then options turning off default
   * include and library lookup, IDE macros, the prepared configuration switches, an -imacros file,
   * and module options when all three module paths are set. It ends with '--' and the entry file.
   * A command stored by putCustomCommand replaces all of that and resets trust to the default.
   */
  public static @Nullable ClangdCompilationCommand getCompilationCommand(@NotNull ClangUrlConverter converter,
                                                                         final @NotNull Project project,
                                                                         final @NotNull VirtualFile file,
                                                                         @NotNull @NonNls String pathToMacrosFile,
                                                                         @NotNull Cpp20ModulesContext cpp20Paths,
                                                                         final @Nullable ResolveInfo resolveInfo) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final CLionCompilationInfo ccInfo = getCLionCompilationInfo(project, resolveInfo);
    if (ccInfo == null) {
      if (ClangDebugLevel.isWarnOrMore()) {
        CidrLogService.logOnce(Level.WARNING, "Failed to get or create compile command for file " + file.getPath());
      }

      return null;
    }

    Trustworthiness trustworthiness = new Trustworthiness();
    if (ccInfo.isGuessed()) {
      trustworthiness = trustworthiness.with(2);
    }

    final OCCompilerKind compKind = ClangUtils.getCompilerKind(ccInfo);
    // The registry switch is chosen by compiler kind; for a CUDA configuration getCompilerKind
    // returns the host compiler kind when the features record one, so a host MSVC compiler selects
    // the MSVC switch.
    final boolean usePredefines = ((compKind == MSVCCompilerKind.INSTANCE) && Registry.is("clion.clang.clangd.use.predefines.msvc")) ||
                                  ((compKind != MSVCCompilerKind.INSTANCE) && Registry.is("clion.clang.clangd.use.predefines"));

    ClangCompilationCommand clangCommand;
    try {
      // false makes the root file of the resolve configuration the entry file, so for a header the
      // entry is the source file that resolves it while inputFile stays the header.
      clangCommand = createCompilationCommand(converter, file, ccInfo, false, usePredefines);
    }
    catch (IOException ex) {
      LOG.error("Failed to get or create compile command for file " + file.getPath(), ex);
      return null;
    }

    // Computed before the branch so a user command can replace it with its own last argument.
    String entryFileUri = converter.toUri(clangCommand.entryFile);

    final List<String> compilerOptions = new ArrayList<>();
    final Map<String, List<String>> userCompilationCommands =
      project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    final boolean isHeader = ClangdBridge.isHeaderFile(project, clangCommand.inputFile);
    final boolean isWsl = converter.isWslMode();
    List<String> userDefinedCommand = null;
    if (userCompilationCommands != null) {
      // Exact lookup by the input file's path; for headers with no entry, the map's
      // 'UseThisCommandToParseHeaders' key supplies a shared command.
      userDefinedCommand = userCompilationCommands.get(clangCommand.inputFile.getPath());
      if (userDefinedCommand == null && isHeader) {
        userDefinedCommand = userCompilationCommands.get("UseThisCommandToParseHeaders");
      }
    }

    if (userDefinedCommand == null) {
      // Default include directories, libraries and implicit precompiled headers are turned off, so
      // include lookup comes from the configuration's own search paths added by
      // createCompilationCommand.
      compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));
      compilerOptions.add("-nostdinc");
      compilerOptions.add("-nostdlib");
      compilerOptions.add("-nocudalib");
      compilerOptions.add("-nostdlibinc");

      if (Registry.is("clion.clang.clangd.use.builtin.includes")) {
        compilerOptions.add("-ibuiltininc");
      }
      compilerOptions.add("-ccc-no-implicit-pch-or-pth");

      // Each IDE variable becomes a define of its name wrapped in double underscores, set to the
      // version number with an L suffix; a variable X gives -D__X__=<version>L.
      final List<String> ideMacros = ContainerUtil.map(PredefinedVariables.getIDEVariables(),
                                                       macro -> String.format("-D__%s__=%sL", macro,
                                                                              PredefinedVariables.getVersionNumber()));
      compilerOptions.addAll(ideMacros);
      // Configuration switches follow the fixed driver options, and their paths are converted
      // here.
      addPreparedCompilerOptions(compilerOptions, clangCommand.compilerOptions, converter);

      // The macros file is converted to the path form clangd sees; an empty result skips it, and
      // the option is glued as '-imacros<path>'.
      String macroFile = converter.path2ClangdPath(new File(pathToMacrosFile), false);
      if (!macroFile.isEmpty()) {
        compilerOptions.add("-imacros" + macroFile);
      }

      // Module options are added only when the cache, module map and C++20 module map paths are
      // all non-empty; -Xclang hands each following option to the clang frontend rather than the
      // driver.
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
      // '--' ends the option list, so the entry path is read as an input file even if it starts
      // with '-'.
      compilerOptions.add("--");
      // The path of the entry URI; on Windows outside WSL it looks like '/C:/src/a.cpp', and the
      // next step turns it into 'C:/src/a.cpp'.
      String path = URI.create(entryFileUri).getPath();
      if (SystemInfo.isWindows && !converter.isWslMode() && path.startsWith("/")) {
        // drop the leading slash of the Windows path taken from the URI
        path = path.substring(1);
      }
      compilerOptions.add(path);
    }
    else {
      // The user's command is used verbatim: no driver options, path conversion or module options
      // are added.
      compilerOptions.addAll(userDefinedCommand);
      if (!compilerOptions.isEmpty()) {
        // the last argument of the user command is taken as the entry file if such a file exists
        final String userEntryFile = compilerOptions.get(compilerOptions.size() - 1);
        // The existence test runs on the host file system, so only a last argument naming an
        // existing host file becomes the entry file; otherwise the generated entry URI stays.
        if (Files.exists(Paths.get(userEntryFile))) {
          entryFileUri = converter.toUri(new File(userEntryFile), false);
        }
      }
      // If the command for the file was given by the user we consider it 100% reliable
      trustworthiness = new Trustworthiness();
    }

    // An empty define text is sent as null rather than as an empty string.
    final String macroDefinitions = StringUtil.isNotEmpty(clangCommand.preprocessorDefines) ? clangCommand.preprocessorDefines : null;
    String workingDir = clangCommand.workingDir;
    // In WSL mode the working directory is normalized to forward slashes and sent as a URI, while
    // outside WSL it stays a plain absolute path.
    if (isWsl) {
      workingDir = FileUtil.toSystemIndependentName(workingDir);
      workingDir = converter.toUri(new File(workingDir), false);
    }
    final ClionCompileCommandParams compileCommandParams =
      new ClionCompileCommandParams(converter.toUri(clangCommand.inputFile), entryFileUri, workingDir,
                                    compilerOptions, "/dev/null", usePredefines);
    return new ClangdCompilationCommand(compileCommandParams, macroDefinitions, trustworthiness);
  }

  /**
   * Recognizes diagnostics that clangd reports for an included file by their message prefix.
   */
  public static boolean isFromIncludedFile(@NotNull ClangDiagnostic diag) {
    return StringUtil.startsWith(diag.getMessage(), "In included file:");
  }

  /**
   * Intermediate result of createCompilationCommand before driver options are added;
   * compilerOptions is wrapped read-only, so later stages copy it rather than edit it.
   */
  private static final class ClangCompilationCommand {
    public final @NotNull VirtualFile inputFile;
    public final @NotNull VirtualFile entryFile;
    public final @NotNull String workingDir;
    public final @NotNull String compilerExecutable;
    public final @NotNull List<String> compilerOptions;
    public final @Nullable String preprocessorDefines;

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
      this.compilerOptions = Collections.unmodifiableList(compilerOptions);
      preprocessorDefines = defines;
    }
  }

  /**
   * Throws ProcessCanceledException for a disposed project so callers abort instead of reading its
   * settings. The switch order is fixed: configured compiler switches through addCompilerSwitches,
   * then Qt macro directories, then include directories, then -ferror-limit=0. Defines come from
   * the same settings and are filtered, then sorted by preparePreprocessorDefines.
   */
  private static @NotNull ClangCompilationCommand createCompilationCommand(@NotNull ClangUrlConverter converter,
                                                                           final @NotNull VirtualFile inputVirtualFile,
                                                                           @NotNull CLionCompilationInfo info,
                                                                           final boolean useInputFileAsEntryFile,
                                                                           boolean usePredefines) throws IOException {
    if (info.getProject().isDisposed()) {
      throw new ProcessCanceledException();
    }

    final @NotNull CidrSwitchBuilder compilerOptions = new CidrSwitchBuilder();

    final VirtualFile rootVirtualFile = info.getRootVirtualFile();
    final VirtualFile inputFile = inputVirtualFile;
    // With useInputFileAsEntryFile false the resolve root is the entry, which differs from the
    // input when a header is resolved through a source file.
    final VirtualFile entryFile = useInputFileAsEntryFile ? inputVirtualFile : rootVirtualFile;

    final OCResolveConfiguration configuration = info.getConfiguration();
    final OCLanguageKind languageKind = info.getLanguageKind();
    final OCCompilerKind compiler = info.getCompilerKind();
    final File compilerWorkingDir = info.getCompilerWorkingDir();

    List<String> preprocessorDefines =
      filterPPDefines(configuration.getCompilerSettings(languageKind, rootVirtualFile).getPreprocessorDefines());

    String compilerExecutable;
    // MSVC and clang-cl executables are not passed on. A clang driver name is used instead: the
    // C++ one when the define list defines "__cplusplus".
    if (compiler != MSVCCompilerKind.INSTANCE && compiler != ClangClCompilerKind.INSTANCE) {
      compilerExecutable = info.getCompilerExecutable().getAbsolutePath();
    }
    else if (ContainerUtil.exists(preprocessorDefines,
                                  d -> d.equals("#define __cplusplus") || d.startsWith("#define __cplusplus "))) {
      // A define equal to '#define __cplusplus' or starting with '#define __cplusplus ' counts, so
      // '#define __cplusplus 1' selects clang++ while '#define __cplusplus_cli 1' alone does not.
      compilerExecutable = "clang++";
    }
    else {
      compilerExecutable = "clang";
    }

    addCompilerSwitches(converter, info, compilerOptions);

    addQobjectDefsDirectories(info, compilerOptions);
    // Qt macro directories go in first, so they are searched before the configuration's header
    // paths.
    addIncludeDirectories(info, compilerOptions);

    // Added after every other generated switch; a limit of 0 lets clangd report all errors instead
    // of stopping at a count.
    compilerOptions.addSingleRaw("-ferror-limit=0");

    return new ClangCompilationCommand(inputFile, entryFile, compilerWorkingDir.getAbsolutePath(),
                                       compilerExecutable, compilerOptions.getArgs(),
                                       preparePreprocessorDefines(preprocessorDefines, usePredefines));
  }

  /**
   * Runs the configured switches through an ordered chain. -Xclang pairs and /clang: arguments are
   * pulled out first, so their payloads are not treated as paths or MSVC options. Search paths are
   * removed because addIncludeDirectories re-adds them, and MSVC forms are translated before the
   * standard is examined. The standard and GCC concepts edits precede filterOutErroneousFlags,
   * which also drops -fconcepts for kinds addGccConceptsIfNeeded skips. The switches, collected
   * raw arguments and generated ones follow, with user flags last.
   */
  private static void addCompilerSwitches(@NotNull ClangUrlConverter converter,
                                          @NotNull CLionCompilationInfo ccInfo,
                                          @NotNull CidrSwitchBuilder switchBuilder) {
    OCCompilerSettings compilerSettings = ccInfo.getCompilerSettings();
    CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();
    if (compilerSwitches == null) {
      compilerSwitches = CidrCompilerSwitches.EMPTY;
    }

    if (ccInfo.getLanguageKind().isCuda()) {
      // for CUDA the host compiler flags are used when they are known
      Map<OCCompilerFeatures.Type<?>, ?> compilerFeatures = compilerSettings.getCompilerFeatures();
      // Host switches replace the configuration's switches entirely, and only when the feature
      // holds CidrCompilerSwitches; any other value keeps the configuration's own switches.
      Object hostCompilerSwitches = compilerFeatures.get(OCCompilerFeatures.HostCompilerFlags.HOST_COMPILER_FLAGS);
      if (hostCompilerSwitches instanceof CidrCompilerSwitches) {
        compilerSwitches = (CidrCompilerSwitches)hostCompilerSwitches;
      }
    }
    // Defines are joined one per line; architecture, OS, environment, language standard and GNU
    // extension detection all search this text by substring.
    final String definesString = StringUtil.join(filterPPDefines(
      ccInfo.getConfiguration().getCompilerSettings(ccInfo.getLanguageKind(), ccInfo.getRootVirtualFile()).getPreprocessorDefines()
    ), "\n");

    List<String> XClangArgs = new ArrayList<>();
    compilerSwitches = filterOutAndCollectXClangArgs(compilerSwitches, XClangArgs);
    compilerSwitches = filterOutSearchPaths(compilerSwitches);
    compilerSwitches = filterOutOrFixUnknownArguments(ccInfo, compilerSwitches);
    compilerSwitches = addLanguageStandardIfNeeded(ccInfo, definesString, compilerSwitches);
    compilerSwitches = addGccConceptsIfNeeded(ccInfo, compilerSwitches);
    compilerSwitches = filterOutErroneousFlags(compilerSwitches);
    compilerSwitches = addSizedDeallocation(compilerSwitches, ccInfo.getCompilerSettings());

    switchBuilder.addAll(compilerSwitches);

    switchBuilder.addAllRaw(XClangArgs);
    addInputLanguageIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addTargetIfNeeded(ccInfo, definesString, compilerSwitches, switchBuilder);
    addCompatibilityModeIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addCudaIncludeIfNeeded(converter, ccInfo, compilerSwitches, switchBuilder);
    addCudaSwitches(ccInfo, switchBuilder);
    addGnuCVersionIfNeeded(compilerSettings.getPreprocessorDefines(), switchBuilder); // get defines without filter on generated
    applyUserFlags(ccInfo.getProject(), switchBuilder);
  }

  /**
   * Only for GCC configurations that pass -fconcepts. The first '-std=' argument of any kind
   * becomes -std=c++20, or -std=c++20 is appended, and the first -fconcepts is removed. Example:
   * [-std=c++17, -fconcepts] becomes [-std=c++20]; [-O2, -fconcepts] becomes [-O2, -std=c++20].
   */
  private static @NotNull CidrCompilerSwitches addGccConceptsIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                                      @NotNull CidrCompilerSwitches compilerSwitches) {
    if (ccInfo.getCompilerKind() != GCCCompilerKind.INSTANCE) {
      return compilerSwitches;
    }

    List<String> flags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
    boolean hasConceptsFlag = ContainerUtil.exists(flags, (flag) -> flag.equals("-fconcepts"));
    if (!hasConceptsFlag) {
      return compilerSwitches;
    }

    int cxxStandardIdx = ContainerUtil.indexOf(flags, flag -> flag.startsWith("-std="));
    final String cpp20Flag = "-std=c++20";
    if (cxxStandardIdx == -1) {
      // add C++20 flag (if no C++ standard was set before), since -fconcepts should be used with C++20 standard
      flags.add(cpp20Flag);
    }
    else {
      // adjust existing standard
      flags.set(cxxStandardIdx, cpp20Flag);
    }

    // List.remove(Object) removes only the first occurrence; filterOutErroneousFlags drops any
    // remaining ones later.
    flags.remove("-fconcepts");
    return new CidrCompilerSwitches(flags);
  }

  /**
   * Builds -fgnuc-version from the unfiltered defines, using 0 for a missing minor or patch part:
   * __GNUC__ 4 with __GNUC_MINOR__ 2 gives -fgnuc-version=4.2.0. Without __GNUC__ nothing is
   * added.
   */
  private static void addGnuCVersionIfNeeded(@NotNull List<String> defines, @NotNull CidrSwitchBuilder switchBuilder) {
    Map<String, String> versionMap = getGNUCVersions(defines);
    String majorVersion = versionMap.get("__GNUC__");
    if (majorVersion == null) {
      return;
    }
    final String gnucVersion = "-fgnuc-version=" + majorVersion + "." +
                               versionMap.getOrDefault("__GNUC_MINOR__", "0") + "." +
                               versionMap.getOrDefault("__GNUC_PATCH_LEVEL__", "0");
    switchBuilder.addSingleRaw(gnucVersion);
  }

  /**
   * Picks defines mentioning any of the three names and maps the second space-separated token to
   * the third, so '#define __GNUC__ 4' gives __GNUC__ -> 4; each picked define needs at least
   * three tokens.
   */
  private static @NotNull Map<String, String> getGNUCVersions(@NotNull List<String> defines) {
    List<String> versions = ContainerUtil.filter(defines, (define) -> define.contains("__GNUC__") ||
                                                                     define.contains("__GNUC_MINOR__") ||
                                                                     define.contains("__GNUC_PATCH_LEVEL__"));

    //noinspection UnstableApiUsage
    return ContainerUtil.map2Map(versions, (define) -> {
      @NotNull List<String> split = StringUtil.split(define, " ");
      String versionName = split.get(1);
      String versionValue = split.get(2);
      return new Pair<>(versionName, versionValue);
    });
  }

  /**
   * Only the exact CUDA kind gets these two frontend options, each preceded by -Xclang.
   */
  private static void addCudaSwitches(@NotNull CLionCompilationInfo ccInfo, @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) {
      return;
    }

    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-fno-cuda-host-device-constexpr");
    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-fcuda-allow-variadic-functions");
  }

  /**
   * A separate '-x' argument anywhere in the switches means the language is already set and
   * nothing is added; a glued form such as '-xc++' is not seen by this check. Otherwise the
   * configuration's language kind picks the -x value, and an unlisted CLanguageKind only logs a
   * warning.
   */
  private static void addInputLanguageIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                               @NotNull CidrCompilerSwitches compilerSwitches,
                                               @NotNull CidrSwitchBuilder switchBuilder) {
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.equals("-x")) {
        return;
      }
    }

    OCLanguageKind kind = ccInfo.getLanguageKind();
    if (kind instanceof CLanguageKind) {
      switch ((CLanguageKind)kind) {
        case C:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("c");
          break;
        case OBJ_C:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("objective-c");
          break;
        case CPP:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("c++");
          break;
        case OBJ_CPP:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("objective-c++");
          break;
        default:
          LOG.warn("Unexpected language kind: " + kind);
          break;
      }
    }
    else if (kind instanceof CUDALanguageKind) {
      switchBuilder.addSingleRaw("-x");
      switchBuilder.addSingleRaw("cuda");
    }
  }

  /**
   * A host compiler kind recorded in the features wins over the configuration's own kind, which
   * lets a CUDA configuration take on its host compiler's behaviour.
   */
  private static @NotNull OCCompilerKind getCompilerKind(@NotNull CLionCompilationInfo ccInfo) {
    Map<OCCompilerFeatures.Type<?>, ?> features = ccInfo.getCompilerSettings().getCompilerFeatures();
    if (features.containsKey(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND)) {
      OCCompilerKind kind = (OCCompilerKind)features.get(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND);
      return kind;
    }
    else {
      final OCCompilerKind compilerKind = ccInfo.getCompilerKind();
      return compilerKind;
    }
  }

  /**
   * Adds up to three switches. MSVC or clang-cl kinds get -fms-compatibility. MSVC or GCC kinds
   * with a C++ language and a C++17 or later standard in the switches get
   * -frelaxed-template-template-args. A configuration whose features record
   * DATA_PLACEMENT_OPERATOR gets one more compatibility switch. Kinds come from getCompilerKind,
   * so a CUDA host kind counts.
   */
  private static void addCompatibilityModeIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                   @NotNull CidrCompilerSwitches compilerSwitches,
                                                   @NotNull CidrSwitchBuilder switchBuilder) {
    OCCompilerKind compilerKind = getCompilerKind(ccInfo);

    if (compilerKind == MSVCCompilerKind.INSTANCE || compilerKind == ClangClCompilerKind.INSTANCE) {
      switchBuilder.addSingleRaw("-fms-compatibility");
    }

    if ((compilerKind == MSVCCompilerKind.INSTANCE || compilerKind == GCCCompilerKind.INSTANCE) &&
        ccInfo.getLanguageKind().isCpp() &&
        KnownCppStandard.isCpp17OrLater(compilerSwitches)) {
      switchBuilder.addSingleRaw("-frelaxed-template-template-args");
    }

    if (ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.Feature.DATA_PLACEMENT_OPERATOR) != null) {
      switchBuilder.addSingleRaw("-fclion-iar-compatibility");
    }
  }

  /**
   * The cuda_wrappers directory is added before the main CUDA header directory, so it comes first
   * among these -isystem paths; the directory is resolved twice through getClangCudaHeaderDir.
   */
  private static void addCudaIncludeIfNeeded(@NotNull ClangUrlConverter converter,
                                             @NotNull CLionCompilationInfo ccInfo,
                                             @NotNull CidrCompilerSwitches compilerSwitches,
                                             @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) {
      return;
    }
    String cudaWrapperPath = getClangCudaHeaderDir(converter) + "/cuda_wrappers";
    switchBuilder.addSingleRaw("-isystem" + cudaWrapperPath);

    String cudaIncludePath = getClangCudaHeaderDir(converter);
    switchBuilder.addSingleRaw("-isystem" + cudaIncludePath);
  }

  /**
   * The standard comes from the compiler features, or from getFallbackLanguageStandard when
   * neither the features nor the switches hold one. GNU variants are chosen when the define text
   * contains __GNUC__ without __STRICT_ANSI__. Example: feature CPP17 with GNU defines passes
   * CPP_17.toGNU() to setLangStandard. When the features have no standard but the switches do, the
   * switches are returned unchanged.
   */
  static @NotNull CidrCompilerSwitches addLanguageStandardIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                                    @NotNull String definesString,
                                                                    @NotNull CidrCompilerSwitches compilerSwitches) {
    OCLanguageStandard featureStd =
      (OCLanguageStandard)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);
    boolean hasGNUExtensions = definesString.contains("__GNUC__") && !definesString.contains("__STRICT_ANSI__");

    if (featureStd == null && KnownLangStandard.findLangStandard(compilerSwitches) == null) {
      featureStd = getFallbackLanguageStandard(ccInfo.getLanguageKind(), ccInfo.getProject());
    }

    if (featureStd == null) {
      return compilerSwitches;
    }

    KnownLangStandard std = null;
    switch (featureStd) {
      case C89:
        std = KnownCStandard.C89;
        break;
      case C99:
        std = KnownCStandard.C99;
        break;
      case C11:
        std = KnownCStandard.C11;
        break;
      case C17:
        std = KnownCStandard.C17;
        break;
      case C23:
        // C23 maps to the C2X constant.
        std = KnownCStandard.C2X;
        break;
      case CPP98:
        std = KnownCppStandard.CPP_98;
        break;
      case CPP11:
        std = KnownCppStandard.CPP_11;
        break;
      case CPP14:
        std = KnownCppStandard.CPP_14;
        break;
      case CPP17:
        std = KnownCppStandard.CPP_17;
        break;
      case CPP20:
        std = KnownCppStandard.CPP_20;
        break;
      case CPP23:
        std = KnownCppStandard.CPP_23;
        break;
    }

    final KnownLangStandard standard = std;
    return setLangStandard(hasGNUExtensions ? standard.toGNU() : standard, compilerSwitches);
  }

  /**
   * C++ and CUDA kinds use the C++ project key or the latest C++ standard; every other kind uses
   * the C key or the latest C standard.
   */
  private static @NotNull OCLanguageStandard getFallbackLanguageStandard(@NotNull OCLanguageKind languageKind,
                                                                         @NotNull Project project) {
    if (languageKind.isCpp() || languageKind.isCuda()) {
      OCLanguageStandard keyLangStandard = project.getUserData(CLANGD_CXX_LANGUAGE_STANDARD);
      OCLanguageStandard standard = (keyLangStandard != null) ? keyLangStandard : OCLanguageStandard.latestCpp();
      return standard;
    }
    else {
      OCLanguageStandard keyLangStandard = project.getUserData(CLANGD_C_LANGUAGE_STANDARD);
      OCLanguageStandard standard = (keyLangStandard != null) ? keyLangStandard : OCLanguageStandard.latestC();
      return standard;
    }
  }

  /**
   * Standards are compared in GNU form, so an existing -std=c++17 satisfies a request for gnu++17
   * and the switches stay as they are. Otherwise the new flag is appended after the existing
   * switches rather than replacing an existing -std.
   */
  private static @NotNull CidrCompilerSwitches setLangStandard(@NotNull KnownLangStandard std,
                                                               @NotNull CidrCompilerSwitches switches) {
    KnownLangStandard foundStandard = KnownLangStandard.findLangStandard(switches);
    if (foundStandard != null && std.toGNU().equals(foundStandard.toGNU())) {
      return switches;
    }

    List<String> updatedFlags = new ArrayList<>(switches.getList(CidrCompilerSwitches.Format.RAW));
    updatedFlags.add(std.getCommandLineFlag());
    return new CidrCompilerSwitches(updatedFlags);
  }

  /**
   * Skipped when any switch starts with '--target='. With a known architecture the triple is
   * arch-unknown-os-environment, so __x86_64__ and __linux__ with no ABI defines give
   * --target=x86_64-unknown-linux-unknown. With no architecture, a SIZE_T feature of 4 or 8 bytes
   * selects a generic 32- or 64-bit little-endian target, and any other or missing size adds
   * nothing.
   */
  private static void addTargetIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                        @NotNull String definesString,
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
      final String architecture = detectArchitecture(ccInfo.getProject(), definesString);
      final String vendor = "unknown";
      final String os = detectOS(ccInfo.getProject(), definesString);
      final String environment = detectEnvironment(ccInfo.getProject(), definesString, architecture);

      if (architecture != null) {
        switchBuilder.addSingleRaw("--target=" + architecture + "-" + vendor + "-" + os + "-" + environment);
      }
      else {
        Short sizeTSize = (Short)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.TypeSize.SIZE_T);
        if (sizeTSize != null) {
          switch (sizeTSize.intValue()) {
            case 4:
              switchBuilder.addSingleRaw("--target=le32-unknown-nacl-unknown");
              break;
            case 8:
              switchBuilder.addSingleRaw("--target=le64-unknown-unknown-unknown");
              break;
          }
        }
      }
    }
  }

  /**
   * Substring checks over the joined define text, where the first matching group wins. Order
   * matters: '_M_ARM' is contained in '_M_ARM64', so arm64 is tested before arm, and x86_64 is
   * preferred over i386 when both appear. For RISC-V, __riscv_xlen 32 gives riscv32, and any
   * other, missing or unparsable value gives riscv64. Returns null when nothing matches, which
   * addTargetIfNeeded handles through its size_t fallback.
   */
  private static @Nullable String detectArchitecture(@NotNull Project project, @NotNull String defines) {
    String forced = project.getUserData(CLANGD_ARCHITECTURE);
    if (forced != null) {
      return forced;
    }

    String architecture = null;
    if (defines.contains("__x86_64__") ||
        defines.contains("__amd64__") ||
        defines.contains("_M_X64") ||
        defines.contains("_M_AMD64") ) {
      architecture = "x86_64";
    }
    else if (defines.contains("__i386__") ||
             defines.contains("__i486__") ||
             defines.contains("__i586__") ||
             defines.contains("__i686__") ||
             defines.contains("__i786__") ||
             defines.contains("__i886__") ||
             defines.contains("__i986__") ||
             defines.contains("_M_IX86") ||
             defines.contains("_M_I86") ||
             defines.contains("__X86__") ||
             defines.contains("__I86__") ||
             defines.contains("_X86_")) {
      architecture = "i386";
    }
    else if (defines.contains("__aarch64__") || defines.contains("_M_ARM64")) {
      architecture = "arm64";
    }
    else if (defines.contains("__arm__") || defines.contains("_M_ARM")) {
      architecture = "arm";
    }
    else if (defines.contains("__mips__")) {
      architecture = "mips";
    }
    else if (defines.contains("__powerpc64__")) {
      architecture = "powerpc64";
    }
    else if (defines.contains("__powerpc__") ||
             defines.contains("_M_PPC")) {
      architecture = "powerpc";
    }
    else if (defines.contains("__riscv")) {
      architecture = getIntValueOfMacroOr(defines, "__riscv_xlen", 64) == 32 ? "riscv32" : "riscv64";
    }
    else if (defines.contains("__AVR__")) {
      architecture = "avr";
    }
    return architecture;
  }

  /**
   * The first match wins, with the Apple defines tested before the Windows ones; 'unknown' when no
   * OS define is present.
   */
  private static @NotNull String detectOS(@NotNull Project project, @NotNull String defines) {
    String forced = project.getUserData(CLANGD_OS);
    if (forced != null) {
      return forced;
    }

    if (defines.contains("__APPLE__") || defines.contains("__MACH__")) {
      return "darwin";
    }
    else if (defines.contains("_WIN32") || defines.contains("_WIN64")) {
      return "windows";
    }
    else if (defines.contains("__linux__")) {
      return "linux";
    }
    else if (defines.contains("__FreeBSD__")) {
      return "freebsd";
    }
    return "unknown";
  }

  /**
   * After the forced value and the __CYGWIN__, __MINGW32__ and __MINGW64__ checks, only one of the
   * remaining branches is taken. Once _MSC_FULL_VER appears, the RISC-V ABI checks are skipped
   * even if its value cannot be split.
   */
  private static @NotNull String detectEnvironment(@NotNull Project project, @NotNull String defines, @Nullable String architecture) {
    String forced = project.getUserData(CLANGD_ENVIRONMENT);
    if (forced != null) {
      return forced;
    }

    // Detect specific environment abi here.
    if (defines.contains("__CYGWIN__")) {
      return "cygnus";
    }
    else if (defines.contains("__MINGW32__") ||
             defines.contains("__MINGW64__")) {

      return "gnu";
    }

    if (defines.contains("_MSC_FULL_VER")) {
      // The value starts one character after the macro name, past the separating space, and ends
      // at the next newline; a define on the last line of the joined text has no newline after it,
      // so its value is not read and 'unknown' is returned.
      int versionStartPos = defines.indexOf("_MSC_FULL_VER") + "_MSC_FULL_VER".length() + 1;
      int versionEndPos = defines.indexOf('\n', versionStartPos);
      if (versionStartPos >= 0 && versionEndPos >= 0) {
        String version = defines.substring(versionStartPos, versionEndPos);
        // Values of five or more digits split as two, two and the rest: '123456789' gives
        // msvc12.34.56789; shorter values fall through to 'unknown'.
        if (version.length() > 4) {
          int sizeWithoutMinor = MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH;
          return "msvc" +
                 version.substring(0, MSVC_MAJOR_LENGTH) + "." +
                 version.substring(MSVC_MAJOR_LENGTH, sizeWithoutMinor) + "." +
                 version.substring(sizeWithoutMinor);
        }
      }
    } else if (defines.contains("__riscv_float_abi_single")) {
      // The float ABI suffix depends on the detected width: riscv32 gives ilp32f and anything else
      // lp64f, and the double-precision case below follows the same rule with d.
      return StringUtil.equals(architecture, "riscv32") ? "ilp32f" : "lp64f";
    } else if (defines.contains("__riscv_float_abi_double")) {
      return StringUtil.equals(architecture, "riscv32") ? "ilp32d" : "lp64d";
    } else if (defines.contains("__riscv_abi_rve")) {
      return "ilp32e";
    } else if (defines.contains("__riscv_float_abi_soft")) {
      return "unknown";
    }
    return "unknown";
  }

  /**
   * Finds the first occurrence of the name anywhere in the text and returns what lies between the
   * following character and the next newline, so the line '#define __riscv_xlen 32' followed by a
   * newline yields '32'. Returns null when the name is absent or no newline follows.
   */
  private static @Nullable String getStringValueOfMacro(@NotNull String defines, @NotNull String macroName) {
    int indexOfMacroName = defines.indexOf(macroName);
    if (indexOfMacroName >= 0) {
      int indexOfMacroValue = indexOfMacroName + macroName.length() + 1;
      int indexOfEndOfMacroDefinition = defines.indexOf('\n', indexOfMacroValue);
      if (indexOfEndOfMacroDefinition >= 0) {
        return defines.substring(indexOfMacroValue, indexOfEndOfMacroDefinition);
      }
    }
    return null;
  }

  /**
   * Whitespace is trimmed before parsing; a non-numeric value such as '32U' gives null instead of
   * throwing.
   */
  private static @Nullable Integer getIntValueOfMacro(@NotNull String defines, @NotNull String macroName) {
    String stringValue = getStringValueOfMacro(defines, macroName);
    if (stringValue != null) {
      try {
        return Integer.parseInt(stringValue.trim());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  private static int getIntValueOfMacroOr(@NotNull String defines, @NotNull String macroName, int defaultValue) {
    Integer value = getIntValueOfMacro(defines, macroName);
    return value != null ? value : defaultValue;
  }


  /**
   * Produces the define text sent with the command, one define per line, each ending in a newline.
   * The defines are sorted lexicographically, so equal sets give equal text whatever their input
   * order. Feature-test and target-query function-like macros, a few builtin function macros and
   * __extension__ are removed. The x86 builtin-to-intrinsic macros are then appended, followed by
   * address-space macros when predefines are off.
   */
  private static String preparePreprocessorDefines(@NotNull List<String> defines, boolean usePredefines) {
    Stream<String> definesStream = defines.stream().sorted();
    definesStream = definesStream.filter(define -> {
      // Only function-like forms are matched here, because each prefix ends with '(';
      // filterPPDefines has already removed __has_include and __has_cpp_attribute in either form.
      if (define.startsWith("#define __has_feature(") ||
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
          define.startsWith("#define __is_target_variant_environment(")) {
        return false;
      }
      // These prefixes include the exact parameter spelling, so a definition with other parameter
      // names or spacing is kept.
      if (define.startsWith("#define __builtin_va_start(list, paramN)")) return false;
      if (define.startsWith("#define __builtin_va_arg(list, type)")) return false;
      if (define.startsWith("#define __builtin_va_end(list)")) return false;
      if (define.startsWith("#define __builtin_va_copy(dest, src)")) return false;
      if (define.startsWith("#define __builtin_offsetof(type, member)")) return false;
      if (define.startsWith("#define __builtin_types_compatible_p(X,Y)")) return false;
      if (define.startsWith("#define __builtin_choose_expr(C,T,E)")) return false;
      if (define.startsWith("#define __extension__")) return false;
      return true;
    });

    StringBuilder filteredDefines = new StringBuilder();
    definesStream.forEach(define -> filteredDefines.append(define).append("\n"));
    // The mappings are appended for every file, after the sorted defines.
    appendUnsupportedBuiltins2Intrinsics(filteredDefines);
    appendArchitectureDefinesIfNeeded(filteredDefines, defines, usePredefines);
    return filteredDefines.toString();
  }

  /**
   * Does nothing when clangd uses its own predefines. List.contains compares whole define strings,
   * so '#define __SEG_FS 1' must appear exactly, and only an exact '#define __seg_fs' counts as an
   * existing definition.
   */
  private static void appendArchitectureDefinesIfNeeded(@NotNull StringBuilder builder, @NotNull List<String> defines, boolean usePredefines) {
    if (usePredefines) return;
    if (defines.contains("#define __SEG_FS 1") && !defines.contains("#define __seg_fs")) {
      builder.append("#define __seg_fs __attribute__((address_space(257)))\n");
    }
    if (defines.contains("#define __SEG_GS 1") && !defines.contains("#define __seg_gs")) {
      builder.append("#define __seg_gs __attribute__((address_space(256)))\n");
    }
  }

  // Maps '__builtin_ia32' builtins to the corresponding x86 intrinsics.
  private static void appendUnsupportedBuiltins2Intrinsics(@NotNull StringBuilder defines) {
    // Each line is an object-like macro, so a call such as __builtin_ia32_addps(a, b) expands to
    // _mm_add_ps(a, b) with the same arguments.
    defines.append("#define __builtin_ia32_addps _mm_add_ps\n" +
                   "#define __builtin_ia32_addsd _mm_add_sd\n" +
                   "#define __builtin_ia32_addpd _mm_add_pd\n" +
                   "#define __builtin_ia32_addss _mm_add_ss\n" +
                   "#define __builtin_ia32_paddb128 _mm_add_epi8\n" +
                   "#define __builtin_ia32_paddw128 _mm_add_epi16\n" +
                   "#define __builtin_ia32_paddd128 _mm_add_epi32\n" +
                   "#define __builtin_ia32_paddq128 _mm_add_epi64\n" +
                   "#define __builtin_ia32_subps _mm_sub_ps\n" +
                   "#define __builtin_ia32_subsd _mm_sub_sd\n" +
                   "#define __builtin_ia32_subpd _mm_sub_pd\n" +
                   "#define __builtin_ia32_subss _mm_sub_ss\n" +
                   "#define __builtin_ia32_psubb128 _mm_sub_epi8\n" +
                   "#define __builtin_ia32_psubw128 _mm_sub_epi16\n" +
                   "#define __builtin_ia32_psubd128 _mm_sub_epi32\n" +
                   "#define __builtin_ia32_psubq128 _mm_sub_epi64\n" +
                   "#define __builtin_ia32_mulsd _mm_mul_sd\n" +
                   "#define __builtin_ia32_mulpd _mm_mul_pd\n" +
                   "#define __builtin_ia32_mulps _mm_mul_ps\n" +
                   "#define __builtin_ia32_mulss _mm_mul_ss\n" +
                   "#define __builtin_ia32_pmullw128 _mm_mullo_epi16\n" +
                   "#define __builtin_ia32_divsd _mm_div_sd\n" +
                   "#define __builtin_ia32_divpd _mm_div_pd\n" +
                   "#define __builtin_ia32_divps _mm_div_ps\n" +
                   "#define __builtin_ia32_divss _mm_div_ss\n" +

                   "#define __builtin_ia32_andpd _mm_and_pd\n" +
                   "#define __builtin_ia32_andps _mm_and_ps\n" +
                   "#define __builtin_ia32_pand128 _mm_and_si128\n" +
                   "#define __builtin_ia32_andnpd _mm_andnot_pd\n" +
                   "#define __builtin_ia32_andnps _mm_andnot_ps\n" +
                   "#define __builtin_ia32_pandn128 _mm_andnot_si128\n" +
                   "#define __builtin_ia32_orpd _mm_or_pd\n" +
                   "#define __builtin_ia32_orps _mm_or_ps\n" +
                   "#define __builtin_ia32_por128 _mm_or_si128\n" +
                   "#define __builtin_ia32_xorpd _mm_xor_pd\n" +
                   "#define __builtin_ia32_xorps _mm_xor_ps\n" +
                   "#define __builtin_ia32_pxor128 _mm_xor_si128\n" +
                   "#define __builtin_ia32_cvtps2dq _mm_cvtps_epi32\n" +
                   "#define __builtin_ia32_cvtsd2ss _mm_cvtsd_ss\n" +
                   "#define __builtin_ia32_cvtsi2sd _mm_cvtsi32_sd\n" +
                   "#define __builtin_ia32_cvtss2sd _mm_cvtss_sd\n" +
                   "#define __builtin_ia32_cvttsd2si _mm_cvttsd_si32\n" +
                   "#define __builtin_ia32_vec_ext_v2df _mm_cvtsd_f64\n" +
                   "#define __builtin_ia32_loadhpd _mm_loadh_pd\n" +
                   "#define __builtin_ia32_loadlpd _mm_loadl_pd\n" +
                   "#define __builtin_ia32_loadlv4si _mm_loadl_epi64\n" +

                   "#define __builtin_ia32_cmpeqps _mm_cmpeq_ps\n" +
                   "#define __builtin_ia32_cmpltps _mm_cmplt_ps\n" +
                   "#define __builtin_ia32_cmpleps _mm_cmple_ps\n" +
                   "#define __builtin_ia32_cmpgtps _mm_cmpgt_ps\n" +
                   "#define __builtin_ia32_cmpgeps _mm_cmpge_ps\n" +
                   "#define __builtin_ia32_cmpunordps _mm_cmpunord_ps\n" +
                   "#define __builtin_ia32_cmpneqps _mm_cmpneq_ps\n" +
                   "#define __builtin_ia32_cmpnltps _mm_cmpnlt_ps\n" +
                   "#define __builtin_ia32_cmpnleps _mm_cmpnle_ps\n" +
                   "#define __builtin_ia32_cmpngtps _mm_cmpngt_ps\n" +
                   "#define __builtin_ia32_cmpordps _mm_cmpord_ps\n" +

                   "#define __builtin_ia32_cmpeqss _mm_cmpeq_ss\n" +
                   "#define __builtin_ia32_cmpltss _mm_cmplt_ss\n" +
                   "#define __builtin_ia32_cmpless _mm_cmple_ss\n" +
                   "#define __builtin_ia32_cmpunordss _mm_cmpunord_ss\n" +
                   "#define __builtin_ia32_cmpneqss _mm_cmpneq_ss\n" +
                   "#define __builtin_ia32_cmpnltss _mm_cmpnlt_ss\n" +
                   "#define __builtin_ia32_cmpnless _mm_cmpnle_ss\n" +
                   "#define __builtin_ia32_cmpngtss _mm_cmpngt_ss\n" +
                   "#define __builtin_ia32_cmpngess _mm_cmpnge_ss\n" +
                   "#define __builtin_ia32_cmpordss _mm_cmpord_ss\n" +
                   "#define __builtin_ia32_movss _mm_move_ss\n" +
                   "#define __builtin_ia32_movsd _mm_move_sd\n" +
                   "#define __builtin_ia32_movhlps _mm_movehl_ps\n" +
                   "#define __builtin_ia32_movlhps _mm_movelh_ps\n" +
                   "#define __builtin_ia32_movqv4si _mm_move_epi64\n" +
                   "#define __builtin_ia32_unpckhps _mm_unpackhi_ps\n" +
                   "#define __builtin_ia32_unpckhpd _mm_unpackhi_pd\n" +
                   "#define __builtin_ia32_punpckhbw128 _mm_unpackhi_epi8\n" +
                   "#define __builtin_ia32_punpckhwd128 _mm_unpackhi_epi16\n" +
                   "#define __builtin_ia32_punpckhdq128 _mm_unpackhi_epi32\n" +
                   "#define __builtin_ia32_punpckhqdq128 _mm_unpackhi_epi64\n" +
                   "#define __builtin_ia32_unpcklps _mm_unpacklo_ps\n" +
                   "#define __builtin_ia32_unpcklpd _mm_unpacklo_pd\n" +
                   "#define __builtin_ia32_punpcklbw128 _mm_unpacklo_epi8\n" +
                   "#define __builtin_ia32_punpcklwd128 _mm_unpacklo_epi16\n" +
                   "#define __builtin_ia32_punpckldq128 _mm_unpacklo_epi32\n" +
                   "#define __builtin_ia32_punpcklqdq128 _mm_unpacklo_epi64\n" +

                   "#define __builtin_ia32_cmpeqpd _mm_cmpeq_pd\n" +
                   "#define __builtin_ia32_cmpltpd _mm_cmplt_pd\n" +
                   "#define __builtin_ia32_cmplepd _mm_cmple_pd\n" +
                   "#define __builtin_ia32_cmpgtpd _mm_cmpgt_pd\n" +
                   "#define __builtin_ia32_cmpgepd _mm_cmpge_pd\n" +
                   "#define __builtin_ia32_cmpunordpd _mm_cmpunord_pd\n" +
                   "#define __builtin_ia32_cmpneqpd _mm_cmpneq_pd\n" +
                   "#define __builtin_ia32_cmpnltpd _mm_cmpnlt_pd\n" +
                   "#define __builtin_ia32_cmpnlepd _mm_cmpnle_pd\n" +
                   "#define __builtin_ia32_cmpngtpd _mm_cmpngt_pd\n" +
                   "#define __builtin_ia32_cmpngepd _mm_cmpnge_pd\n" +
                   "#define __builtin_ia32_cmpordpd _mm_cmpord_pd\n" +
                   "#define __builtin_ia32_cmpeqsd _mm_cmpeq_sd\n" +
                   "#define __builtin_ia32_cmpltsd _mm_cmplt_sd\n" +
                   "#define __builtin_ia32_cmplesd _mm_cmple_sd\n" +
                   "#define __builtin_ia32_cmpunordsd _mm_cmpunord_sd\n" +
                   "#define __builtin_ia32_cmpneqsd _mm_cmpneq_sd\n" +
                   "#define __builtin_ia32_cmpnltsd _mm_cmpnlt_sd\n" +
                   "#define __builtin_ia32_cmpnlesd _mm_cmpnle_sd\n" +
                   "#define __builtin_ia32_cmpordsd _mm_cmpord_sd\n" +
                   "#define __builtin_ia32_cvtsi642ss _mm_cvtsi64_ss\n" +
                   "#define __builtin_ia32_cvttss2si64 _mm_cvttss_si64\n" +
                   "#define __builtin_ia32_shufpd _mm_shuffle_pd\n" +
                   "#define __builtin_ia32_pshufhw _mm_shufflehi_epi16\n" +
                   "#define __builtin_ia32_pshuflw _mm_shufflelo_epi16\n" +
                   "#define __builtin_ia32_pshufd _mm_shuffle_epi32\n" +
                   "#define __builtin_ia32_movshdup _mm_movehdup_ps\n" +
                   "#define __builtin_ia32_movsldup _mm_moveldup_ps\n" +
                   "#define __builtin_ia32_maxps _mm_max_ps\n" +
                   "#define __builtin_ia32_pslldi128 _mm_slli_epi32\n" +
                   "#define __builtin_ia32_vec_set_v16qi _mm_insert_epi8\n" +
                   "#define __builtin_ia32_vec_set_v8hi _mm_insert_epi16\n" +
                   "#define __builtin_ia32_vec_set_v4si _mm_insert_epi32\n" +
                   "#define __builtin_ia32_vec_set_v2di _mm_insert_epi64\n" +

                   "#define __builtin_ia32_vec_ext_v16qi _mm_extract_epi8\n" +
                   "#define __builtin_ia32_vec_ext_v8hi _mm_extract_epi16\n" +
                   "#define __builtin_ia32_vec_ext_v4si _mm_extract_epi32\n" +
                   "#define __builtin_ia32_vec_ext_v2di _mm_extract_epi64\n" +
                   "#define __builtin_ia32_vec_ext_v4sf _mm_extract_ps\n");
  }

  /**
   * Reads the comma-separated clang flags from ClangdSettings, trims each and appends them in
   * order. A -W or -Wno- flag is skipped when its warning name is in the project's
   * DISABLED_WARNINGS list. Example: '-Wall, -Wno-unused' with disabled [unused] appends only
   * -Wall.
   */
  private static void applyUserFlags(@NotNull Project project, @NotNull CidrSwitchBuilder switchBuilder) {
    ClangdSettings settings = ClangdSettings.getInstance(project);
    List<String> userFlags = ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","), value -> StringUtil.trim(value));
    List<String> disabledWarnings = project.getUserData(ClangdCommonUtil.DISABLED_WARNINGS);
    if (!ContainerUtil.isEmpty(userFlags)) {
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
   * filterOptions passes each argument with its successor and drops those for which the function
   * returns false; the anonymous class keeps skipOptionValue between calls, so a new instance is
   * made per call.
   */
  private static @NotNull CidrCompilerSwitches filterOutSearchPaths(@NotNull CidrCompilerSwitches compilerSwitches) {
    // search paths are added separately, see addIncludeDirectories
    BiFunction<String, String, Boolean> filter = new BiFunction<>() {
      private boolean skipOptionValue = false;

      @Override
      public Boolean apply(String parameter, String nextParameter) {
        if (skipOptionValue) {
          skipOptionValue = false;
          return false;
        }
        // -include-pch and its file are left for filterOutErroneousFlags.
        if (parameter.equals("-include-pch")) {
          // getPathOptType would class '-include-pch' as a glued '-include' option, so it is kept
          // here, and its file name, seen next as a plain argument, is kept too.
          return true;
        }
        final ClangUtils.PathOptType pathOptType = ClangUtils.getPathOptType(parameter);
        switch (pathOptType) {
          case NextWithPath:
            // No break: control falls through so the option itself is dropped, and the flag drops
            // its value on the next call.
            skipOptionValue = true;
          case ThisWithPath:
            // skip both the option and its value for NextWithPath ones or the only option for ThisWithPath ones
            return false;
          default:
            return true;
        }
      }
    };
    CidrCompilerSwitches switches = compilerSwitches.filterOptions(filter);
    return switches;
  }

  /**
   * Moves every '-Xclang X' pair and every '/clang:X' argument (as X) into rawArgs in their
   * original order, and returns the switches without them; a bare '/clang:' stays among the
   * switches.
   */
  private static @NotNull CidrCompilerSwitches filterOutAndCollectXClangArgs(@NotNull CidrCompilerSwitches compilerSwitches,
                                                                             @NotNull List<String> rawArgs) {
    CidrCompilerSwitches switches = compilerSwitches.filterOptions(new BiFunction<String, String, Boolean>() {
      boolean skipNext = false;

      @Override
      public Boolean apply(@NonNls String param, @NonNls String nextParam) {
        if (skipNext) {
          skipNext = false;
          return false;
        }

        // skipNext removes the payload from the switches on the following call, after it has been
        // copied to rawArgs.
        if (param.equals("-Xclang")) {
          rawArgs.add(param);
          rawArgs.add(nextParam);
          skipNext = true;
          return false;
        }

        if (param.startsWith("/clang:") && param.length() > ("/clang:").length()) {
          rawArgs.add(param.substring(("/clang:").length()));
          return false;
        }

        return true;
      }
    });

    return switches;
  }

  /**
   * Drops options not passed to clangd: -include-pch with its file, -fconcepts, -fmodules-ts,
   * -fbuiltin-module-map, any -fprebuilt-module-path= (getCompilationCommand adds its own when
   * module paths are known), -mabi= and -mfloat-gprs=. Only the first -arch option and its value
   * are kept, so '-arch a -arch b' becomes '-arch a'.
   */
  private static @NotNull CidrCompilerSwitches filterOutErroneousFlags(@NotNull CidrCompilerSwitches compilerSwitches) {
    BiFunction<String, String, Boolean> filter = new BiFunction<>() {
      boolean skipNext = false;
      boolean hasArchArg = false;

      @Override
      public Boolean apply(String parameter, String nextParameter) {
        if (skipNext) {
          skipNext = false;
          return false;
        }

        if (parameter.equals("-include-pch")) {
          skipNext = true;
          return false;
        }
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

        // only the first -arch option is kept
        if (parameter.equals("-arch")) {
          // A repeated -arch drops itself and, through skipNext, its value.
          if (hasArchArg) {
            skipNext = true;
            return false;
          }
          hasArchArg = true;
        }

        return true;
      }
    };

    CidrCompilerSwitches switches = compilerSwitches.filterOptions(filter);
    return switches;
  }

  /**
   * Based on the feature standard only: C++14 or later adds -fsized-deallocation unless it is
   * already present, while a standard given only through -std switches, or a missing feature
   * standard, adds nothing.
   */
  private static @NotNull CidrCompilerSwitches addSizedDeallocation(@NotNull CidrCompilerSwitches compilerSwitches,
                                                                    @NotNull OCCompilerSettings compilerSettings) {
    OCLanguageStandard featureStd =
      (OCLanguageStandard)compilerSettings.getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);
    if (featureStd != null && featureStd.supports(OCLanguageStandard.CPP14)) {
      List<String> switchesList = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
      if (switchesList.contains("-fsized-deallocation")) {
        return compilerSwitches;
      }
      ArrayList<String> updatedFlags = new ArrayList<>(switchesList);
      updatedFlags.add("-fsized-deallocation");
      return new CidrCompilerSwitches(updatedFlags);
    }
    return compilerSwitches;
  }

  /**
   * Only for MSVC and clang-cl kinds, translating their arguments to clang driver form and
   * dropping the rest. Examples: '/D X=1' becomes '-D X=1', '/DX=1' becomes '-DX=1', '/FI pch.h'
   * becomes '-include pch.h', and '/std:c++17' or '-std:c++17' becomes '-std=c++17'. Runtime
   * options MT, MTd, MD and MDd with either prefix and any case are dropped. So are every other
   * '/' option, '@' response files, warnings matching VS_WARNINGS and -bigobj.
   */
  private static @NotNull CidrCompilerSwitches filterOutOrFixUnknownArguments(@NotNull CLionCompilationInfo ccInfo,
                                                                              @NotNull CidrCompilerSwitches compilerSwitches) {
    if (ccInfo.getCompilerKind() == MSVCCompilerKind.INSTANCE ||
        ccInfo.getCompilerKind() == ClangClCompilerKind.INSTANCE) {
      List<String> filtered = new ArrayList<>();
      List<String> switches = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
      // Set after an exact /D or /FI, so the following argument is copied as it is.
      boolean addNext = false;

      for (String aSwitch : switches) {
        // Arguments are trimmed before matching and are added trimmed.
        String parameter = aSwitch.trim();

        if (addNext) {
          filtered.add(parameter);
          addNext = false;
        }
        else if (fixParameterWithArgument(parameter, filtered, "/D", "-D")) {
          addNext = true;
        }
        else if (fixGluedParameter(parameter, filtered, "/D", "-D")) {
        }
        else if (fixParameterWithArgument(parameter, filtered, "/FI", "-include")) {
          addNext = true;
        }
        else if (fixGluedParameter(parameter, filtered, "/FI", "-include")) {
        }
        else if (fixGluedParameter(parameter, filtered, "/std:", "-std=")) {
        }
        else if (fixGluedParameter(parameter, filtered, "-std:", "-std=")) {
        }
        else if (isMsvcParam(parameter, "MT")) {
        }
        else if (isMsvcParam(parameter, "MTd")) {
        }
        else if (isMsvcParam(parameter, "MD")) {
        }
        else if (isMsvcParam(parameter, "MDd")) {
        }
        else if (parameter.startsWith("/")) {
        }
        else if (parameter.startsWith("@")) {
        }
        // MSVC warning level and warning number options
        else if (VS_WARNINGS.matcher(parameter).matches()) {
        }
        // -bigobj is an MSVC-only option
        else if (parameter.equalsIgnoreCase("-bigobj")) {
        }
        else {
          filtered.add(parameter);
        }
      }

      // A list with everything dropped becomes the shared EMPTY switches.
      return filtered.isEmpty() ? CidrCompilerSwitches.EMPTY : new CidrCompilerSwitches(filtered);
    }

    return compilerSwitches;
  }

  /**
   * Requires text after the prefix; a bare '/D' is handled by the exact-match helper, which the
   * caller tries first.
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
   * Only the translated option is added; the caller copies the following argument through addNext.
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

  /**
   * Case-insensitive and accepts both '/' and '-' prefixes, so '-md' is dropped as well as '/MD'.
   */
  private static boolean isMsvcParam(@NotNull String param, @NotNull String name) {
    return param.equalsIgnoreCase("/" + name) || param.equalsIgnoreCase("-" + name);
  }

  /**
   * Matches -w or -W, then a level 0-4, 'd' or 'e', then exactly four digits, e.g. -wd1234 or
   * -W41234; -W4 and -Wall do not match. Only the dash form is needed, since every '/' option is
   * already dropped.
   */
  private static final Pattern VS_WARNINGS = Pattern.compile("^-[wW](?:[0-4]|d|e)[0-9]{4}$");

  /**
   * When any header search path contains 'QtCore', adds the macros parent directory and its QtCore
   * subdirectory as -I paths; otherwise nothing is added.
   */
  private static void addQobjectDefsDirectories(@NotNull CLionCompilationInfo info, @NotNull CidrSwitchBuilder switchBuilder) {
    boolean hasQtCore = false;
    for (HeadersSearchPath path : info.getHeaderPaths()) {
      if (path.getPath().contains(QT_CORE)) {
        hasQtCore = true;
        break;
      }
    }

    if (hasQtCore) {
      switchBuilder.addSingleRaw("-I" + ClangRequestsHelper.getMacrosParentPath());
      switchBuilder.addSingleRaw("-I" + ClangRequestsHelper.getMacrosParentPath() + "/" + QT_CORE);
    }
  }

  /**
   * Uses the root file's directory as the quote include path, so quoted includes are looked up
   * next to the resolve root first.
   */
  private static void addIncludeDirectories(@NotNull CLionCompilationInfo info, @NotNull CidrSwitchBuilder switchBuilder) {
    addIncludeDirectories(info, switchBuilder, info.getRootVirtualFile().getParent(), false);
  }

  /**
   * Adds the quote include path when parentDirectory is an existing directory, then each header
   * search path in configuration order, each preceded by a -Xclang switch when restrictToClang is
   * set, and finally the configuration's implicit includes as forced includes.
   */
  public static void addIncludeDirectories(@NotNull CLionCompilationInfo info,
                                            @NotNull CidrSwitchBuilder switchBuilder,
                                            final @Nullable VirtualFile parentDirectory,
                                            boolean restrictToClang) {
    ClangSwitchBuilder clangSwitchBuilder = new ClangSwitchBuilder(switchBuilder);
    if (parentDirectory != null && parentDirectory.isDirectory()) {
      clangSwitchBuilder.withQuoteIncludePath(parentDirectory.getPath());
    }

    for (HeadersSearchPath path : info.getHeaderPaths()) {
      if (restrictToClang) {
        clangSwitchBuilder.withSwitch("-Xclang");
      }
      clangSwitchBuilder.withHeaderSearchPath(path);
    }

    for (VirtualFile implicitInclude : info.getCompilerSettings().getImplicitIncludes()) {
      clangSwitchBuilder.withForceInclude(implicitInclude.getPath());
    }
  }

  /**
   * Returns the binary and whether it is custom: a path from CLANGD_PATH gives true, otherwise the
   * bundled clangd (clangd.exe on Windows) gives false. Neither path is checked for existence.
   */
  public static @NotNull Pair<File, Boolean> getClangdPath() {
    boolean customClangd = true;
    File clangdPath = getCustomClangdPath();
    if (clangdPath == null) {
      customClangd = false;
      clangdPath = getBuiltinClangToolPath(SystemInfo.isWindows ? "clangd.exe" : "clangd");
    }
    return Pair.create(clangdPath, customClangd);
  }

  /**
   * The system property wins over the environment variable.
   */
  private static @Nullable File getCustomClangdPath() {
    String path = System.getProperty(CLANGD_PATH);
    if (path != null) return new File(path);

    path = System.getenv(CLANGD_PATH);
    if (path != null) return new File(path);

    return null;
  }

  public static @NotNull File getBuiltinClangToolPath(final @NonNls @NotNull String toolName) {
    return CidrPathManager.getBinPath(ClangUtils.class, "cidr-lang/bin", "clang/" + CidrPathManager.getPlatformRelativePath(toolName), null).toFile();
  }

  /**
   * Blocks the caller while the bundled clangd reports its version, on the first call and on later
   * calls until the revision is known. A null output, an unmatched line, a cancellation or an
   * interruption leaves the revision empty, and the base path is returned. Concurrent first
   * callers may each run the query, and they store the same group.
   */
  public static String getWslClangdDirPath() {
    if (clangdRevision.get().isEmpty()) {
      try {
        getClangToolVersionAsync("clangd", getBuiltinClangToolPath("clangd").getPath(), new AbstractProgressIndicatorBase())
          .thenAccept(output -> {
            final Matcher matcher = StringUtil.isNotEmpty(output) ? VERSION_PATTERN.matcher(output) : null;
            if (matcher != null && matcher.matches()) {
              // Group 3 of VERSION_PATTERN is the revision token.
              clangdRevision.set(matcher.group(3));
            }
          }).get();
      }
      catch (InterruptedException | ExecutionException e) {
        LOG.warn("Timeout. Could not get clangd revision.");
      }
    }
    return WSL_CLANGD_DIR_BASE_PATH + clangdRevision.get();
  }

  /**
   * Returns the clang headers dir used for CUDA: the builtin "include" dir if it exists, otherwise "cuda_includes".
   * In WSL mode the dir of the clangd copy inside WSL is used.
   */
  public static @NotNull @NonNls String getClangCudaHeaderDir(@NotNull ClangUrlConverter converter) {
    final File includeDir = getBuiltinClangToolPath("include");
    final File cudaIncludesDir = getBuiltinClangToolPath("cuda_includes");
    boolean isWSL = converter.isWslMode();
    // Whether the host 'include' directory exists decides between 'include' and 'cuda_includes' in
    // both modes; in WSL mode the same directory name under the WSL clangd copy is converted with
    // fromWslPath.
    return includeDir.exists()
           ? isWSL ? converter.fromWslPath(getWslClangdDirPath() + "/include") : includeDir.getAbsolutePath()
           : isWSL ? converter.fromWslPath(getWslClangdDirPath() + "/cuda_includes") : cudaIncludesDir.getAbsolutePath();
  }

  /**
   * Returns the clang headers dir: the builtin one, or the one of the clangd copy inside WSL.
   */
  public static @NotNull @NonNls String getClangHeaderDir(boolean isWSL) {
    return isWSL ? getWslClangdDirPath() + "/include" : getBuiltinClangToolPath("include").getAbsolutePath();
  }

  /**
   * Classifies by the '-W' prefix alone.
   */
  private static boolean isWarningOption(@NonNls @NotNull String option) {
    return option.startsWith("-W");
  }

  /**
   * '-Wno-' marks a disabled warning; any other -W option counts as enabled.
   */
  private static boolean isWarningOptionOn(@NonNls @NotNull String warning) {
    assert isWarningOption(warning);
    return !warning.startsWith("-Wno-");
  }

  private static boolean isWarningOptionOff(@NonNls @NotNull String warning) {
    return !isWarningOptionOn(warning);
  }

  /**
   * Strips the matching prefix: '-Wno-unused' gives 'unused' and '-Wall' gives 'all'.
   */
  private static @NotNull @NlsSafe String getWarningName(@NotNull @NlsSafe String warningOption) {
    assert isWarningOption(warningOption);
    return isWarningOptionOn(warningOption)
           ? warningOption.substring("-W".length())
           : warningOption.substring("-Wno-".length());
  }

  /**
   * Reverse of getWarningName for an enabled warning: 'unused' gives '-Wunused'; the input must
   * not already start with -W.
   */
  private static @NotNull @NlsSafe String makeWarningOn(@NotNull @NlsSafe String warningOptName) {
    assert !isWarningOption(warningOptName);
    return "-W" + warningOptName;
  }

  /**
   * 'unused' gives '-Wno-unused'.
   */
  private static @NotNull @NlsSafe String makeWarningOff(@NotNull @NlsSafe String warningOptName) {
    assert !isWarningOption(warningOptName);
    return "-Wno-" + warningOptName;
  }

  /**
   * The supplier runs only when warning-level clangd logging is on, so costly messages are built
   * lazily; a null message is skipped, and any Throwable from the supplier or the logger is
   * swallowed.
   */
  public static void warnClangd(@NotNull Logger logger,
                                @NotNull Supplier<@NonNls String> logTask) {
    if (ClangDebugLevel.isWarnOrMore()) {
      try {
        String message = logTask.get();
        if (message != null) {
          logger.warn(message);
        }
      }
      catch (Throwable ex) {
        return;
      }
    }
  }

  /**
   * Gated on the same ClangDebugLevel check as the supplier form.
   */
  public static void warnClangd(@NotNull Logger logger,
                                @NonNls final @NotNull String msg) {
    if (ClangDebugLevel.isWarnOrMore()) {
      logger.warn(msg);
    }
  }

  public static void warnClangd(@NotNull Logger logger,
                                final @NotNull Throwable ex) {
    if (ClangDebugLevel.isWarnOrMore()) {
      logger.warn(ex);
    }
  }

  /**
   * Logs at info level only when the clangd debug level is info or higher.
   */
  public static void infoClangd(@NotNull Logger logger,
                                @NonNls final @NotNull String msg) {
    if (ClangDebugLevel.isInfoOrMore()) {
      logger.info(msg);
    }
  }

  /**
   * Trace messages go to the logger's info level once the clangd debug level reaches trace; a null
   * message is skipped and failures are swallowed.
   */
  public static void traceClangd(@NotNull Logger logger,
                                 @NotNull Supplier<@NonNls String> logTask) {
    if (ClangDebugLevel.isTraceOrMore()) {
      try {
        String message = logTask.get();
        if (message != null) {
          logger.info(message);
        }
      }
      catch (Throwable ex) {
        return;
      }
    }
  }

  public static void traceClangd(@NotNull Logger logger,
                                 final @NonNls @NotNull String msg) {
    if (ClangDebugLevel.isTraceOrMore()) {
      logger.info(msg);
    }
  }

  /**
   * Creates the per-project map on first use. getCompilationCommand looks commands up by the input
   * file path, or by 'UseThisCommandToParseHeaders' for headers. A later put for the same file
   * replaces the earlier command.
   */
  public static void putCustomCommand(@NotNull Project project, @NotNull String forFile, @NotNull List<String> cmdLine) {
    Map<String, List<String>> commandsMap = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    if (commandsMap == null) {
      commandsMap = new HashMap<>();
      project.putUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS, commandsMap);
    }
    commandsMap.put(forFile, cmdLine);
  }

  /**
   * Outside unit tests an unset key defers to ClangdSettings and a set key wins; in unit tests
   * only the key counts, and unset means off.
   */
  public static boolean isClangdOn(@NotNull Project project) {
    if (!ApplicationManager.getApplication().isUnitTestMode() && !hasKey(CLANGD_ON, project)) {
      final ClangdSettings settings = ClangdSettings.getInstance(project);
      return settings != null && settings.isClangdOn();
    }

    return getKey(CLANGD_ON, project);
  }

  public static void forceClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_ON, true);
  }

  public static void forceClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_ON, false);
  }

  /**
   * Clears the forced value, so isClangdOn reads ClangdSettings again outside tests and returns
   * false in tests.
   */
  public static void nonForceClangd(@NotNull Project project) {
    project.putUserData(CLANGD_ON, null);
  }

  /**
   * Same rules as isClangdOn, using CLANGD_INDEXER_ON and the settings' indexer switch.
   */
  public static boolean isClangdIndexerOn(@NotNull Project project) {
    if (!ApplicationManager.getApplication().isUnitTestMode() && !hasKey(CLANGD_INDEXER_ON, project)) {
      final ClangdSettings settings = ClangdSettings.getInstance(project);
      return settings != null && settings.isIndexerOn();
    }

    return getKey(CLANGD_INDEXER_ON, project);
  }

  public static void forceClangdIndexerOn(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, true);
  }

  public static void forceClangdIndexerOff(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, false);
  }

  public static void nonForceClangdIndexer(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, null);
  }

  /**
   * A forced value wins in any mode; otherwise clang-tidy via clangd needs both clangd and the
   * clang-tidy switch on in the settings.
   */
  public static boolean isClangTidyViaClangdOn(@NotNull Project project) {
    if (hasKey(CLANGD_CLANG_TIDY_ON, project)) {
      return getKey(CLANGD_CLANG_TIDY_ON, project);
    }

    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn() && settings.isClangTidyViaClangd();
  }

  public static void forceClangTidyViaClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, true);
  }

  public static void forceClangTidyViaClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, false);
  }

  /**
   * True whenever a value is stored, whether true or false.
   */
  public static boolean isClangTidyViaClangdForced(@Nullable Project project) {
    return project != null && project.getUserData(CLANGD_CLANG_TIDY_ON) != null;
  }

  /**
   * These write the key held by ClangdBridge; null clears the forced value.
   */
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

  /**
   * A forced value wins; otherwise ClangdSettings decides, and missing settings mean false.
   */
  public static boolean isNavigationViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_NAVIGATION_ON, project)) {
      return getKey(CLANGD_NAVIGATION_ON, project);
    }

    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isNavigationViaClangd();
  }

  /**
   * Same pattern as isNavigationViaClangd, using CLANGD_PARAMETER_INFO_ON.
   */
  public static boolean isParameterInfoViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_PARAMETER_INFO_ON, project)) {
      return getKey(CLANGD_PARAMETER_INFO_ON, project);
    }

    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isParameterInfoViaClangd();
  }

  /**
   * True when the project stores any non-null value under the key; false for a null project.
   */
  public static boolean hasKey(@NotNull Key<?> projectKey, @Nullable Project project) {
    if (project != null) {
      Object forced = project.getUserData(projectKey);
      return forced != null;
    }
    return false;
  }

  /**
   * Returns the stored Boolean, or false when the project or value is missing, so callers check
   * hasKey first to tell forced-off from unset.
   */
  public static boolean getKey(@NotNull Key<Boolean> projectKey, @Nullable Project project) {
    if (project != null) {
      Boolean forced = project.getUserData(projectKey);
      if (forced != null) return forced;
    }
    return false;
  }

  /**
   * Divides by 1024 while the value is at least 1024 and a larger unit remains, then prints two
   * decimals in the default locale. Example: 1536 gives '1.50 KB', and 5 x 1024^5 bytes stop at TB
   * as '5120.00 TB'. Values below 1024, negatives included, stay in B.
   */
  public static @NotNull String renderHumanReadableSize(long bytes) {
    String[] suffix = {"B", "KB", "MB", "GB", "TB"};

    double dblBytes = bytes;

    int i = 0;
    for (; dblBytes >= 1024 && i < (suffix.length - 1); i++, dblBytes /= 1024) {
    }

    return String.format("%.2f %s", dblBytes, suffix[i]);
  }

  /**
   * Waits through waitCancelAware and then runs the supplier on the calling thread; a null
   * supplier gives null, and an ExecutionException from the future propagates.
   */
  public static @Nullable <T> T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future) throws ExecutionException {
    final Supplier<? extends T> supplier = CidrConcurrentUtilsKt.waitCancelAware(future, "clang future");
    return supplier != null ? supplier.get() : null;
  }

  /**
   * && binds tighter than ||, so three separate cases count: any JsonRpcException cause, a
   * ResponseErrorException whose message equals 'invalid AST', and one whose message starts with
   * 'Request cancelled'.
   */
  private static boolean isServerException(@NotNull ExecutionException ex) {
    return ex.getCause() instanceof JsonRpcException ||
           ex.getCause() instanceof ResponseErrorException && Objects.equals("invalid AST", ex.getCause().getMessage()) ||
           ex.getCause() instanceof ResponseErrorException &&
           ex.getCause().getMessage() != null &&
           ex.getCause().getMessage().startsWith("Request cancelled");
  }

  /**
   * Server-side failures are logged once as warnings, timeouts as plain warnings, and anything
   * else as an error.
   */
  public static void logServerException(@NotNull Logger logger, @NotNull String message, @NotNull ExecutionException ex) {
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

  /**
   * Only server-side failures are logged and swallowed; any other ExecutionException is rethrown
   * unchanged.
   */
  public static void logIfServerExceptionOrRethrow(@NotNull ExecutionException ex) throws ExecutionException {
    if (isServerException(ex)) {
      CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
    }
    else {
      throw ex;
    }
  }

  /**
   * Keeps the header extension string from subscription time and compares it on each code style
   * change. When it differs, the snapshot is updated first and a started clangd server is shut
   * down, so repeated events with the same extensions do nothing. If no server is running, only
   * the snapshot changes.
   */
  public static void subscribeToStyleChanges(@NotNull ClangdLanguageServiceProvider provider, @NotNull Project project) {
    final Ref<String> headerExtensions = new Ref<>(ClangUtils.getCurrentHeaderExtensions(project));
    CodeStyleSettingsManager.getInstance(project).subscribe(new CodeStyleSettingsListener() {
      @Override
      public void codeStyleSettingsChanged(@NotNull CodeStyleSettingsChangeEvent event) {

        String currentHeaderExtensions = ClangUtils.getCurrentHeaderExtensions(project);
        if (!currentHeaderExtensions.equals(headerExtensions.get())) {
          headerExtensions.set(currentHeaderExtensions);
          final ClangLanguageService service = provider.getIfStarted();
          if (service != null) {
            service.shutDownServer();
          }
        }
      }
    });
  }

  /**
   * Each header extension is followed by ';', e.g. 'h;hpp;'; no extension pairs give an empty
   * string.
   */
  public static String getCurrentHeaderExtensions(@NotNull Project project) {
    List<FileExtensionPair> extensionPairs = ClangdBridge.getFileExtensions(project);
    StringBuilder headerExtBuilder = new StringBuilder();
    for (FileExtensionPair extensionPair : extensionPairs) {
      headerExtBuilder.append(extensionPair.myHeaderExt).append(';');
    }
    return headerExtBuilder.toString();
  }

  /**
   * Builds compact JSON of the form {"Checks": checks, "CheckOptions": [{"key": name, "value":
   * value}]} with the options in list order; an empty option list gives an empty array.
   */
  public static @NotNull @NlsSafe String getClangTidyConfig(@NlsSafe @NotNull String checks,
                                                            @NotNull List<ClangTidyCheckOption> checkOptions) {
    JsonObject rootObject = new JsonObject();
    rootObject.addProperty("Checks", checks);
    JsonArray checkOptionsObject = new JsonArray();
    for (ClangTidyCheckOption checkOption : checkOptions) {
      checkOptionsObject.add(toJsonObject(checkOption));
    }
    rootObject.add("CheckOptions", checkOptionsObject);
    return rootObject.toString();
  }

  private static @NotNull JsonElement toJsonObject(@NotNull ClangTidyCheckOption check) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("key", check.getOptionName());
    jsonObject.addProperty("value", check.getOptionValue());
    return jsonObject;
  }

  /**
   * Completes with null after the given number of seconds.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds) {
    return timeoutAfter(timeoutInSeconds, null);
  }

  /**
   * Returns a CompletableFuture that will be completed with completeValue after a timeout.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds, T completeValue) {
    return timeoutAfter(timeoutInSeconds, TimeUnit.SECONDS, completeValue);
  }

  /**
   * Returns a CompletableFuture that will be completed with completeValue after a timeout.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeout, TimeUnit unit, T completeValue) {
    // The scheduled task calls complete, which has no effect once the future is done, so the
    // future can be raced against real results; the task stays scheduled even if the future
    // completes earlier.
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.complete(completeValue), timeout, unit);
    return result;
  }

  /**
   * Ties two CompletableFuture's: the completion of one completes the other (except the case of the explicit call to complete).
   */
  public static <T> void tie(@NotNull CompletableFuture<T> first, @NotNull CompletableFuture<T> second) {
    propagate(first, second);
    propagate(second, first);
  }

  /**
   * Complete {@code to} when {@code from} is completed (unless {@code to} is already done)
   */
  private static <T> void propagate(@NotNull CompletableFuture<T> from, @NotNull CompletableFuture<T> to) {
    // The result or exception of from is copied to to unless to is already done; the isDone check
    // only saves work, since complete and completeExceptionally do nothing on a done future.
    from.whenComplete((res, ex) -> {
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

  /**
   * Completes exceptionally with TimeoutException after the given number of seconds.
   */
  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeoutInSeconds) {
    return exceptTimeoutAfter(timeoutInSeconds, TimeUnit.SECONDS);
  }

  /**
   * Returns a CompletableFuture that will complete exceptionally with TimeoutException in case of a timeout.
   */
  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeout, TimeUnit unit) {
    CompletableFuture<T> result = new CompletableFuture<>();
    // As with timeoutAfter, an earlier completion by the caller wins, and the scheduled failure is
    // then ignored.
    ourTimeoutHelper.schedule(() -> result.completeExceptionally(new TimeoutException()), timeout, unit);
    return result;
  }

  /**
   * Runs '<path> --version' as a background task under the given indicator and returns at once.
   * The future completes with the trimmed standard output, with null when the process cannot be
   * started, or exceptionally with ProcessCanceledException on cancellation.
   */
  public static CompletableFuture<String> getClangToolVersionAsync(@NotNull String toolName,
                                                                   @NotNull String path,
                                                                   @NotNull ProgressIndicator indicator) {
    CompletableFuture<String> future = new CompletableFuture<>();
    Task.Backgroundable task = new Task.Backgroundable(null, ClangdBundle.message("configurable.clangTool.version.task.title", toolName)) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          final CapturingProcessHandler processHandler = new CapturingProcessHandler(new GeneralCommandLine(path, "--version"));
          final String processOutput = processHandler.runProcessWithProgressIndicator(indicator).getStdout();
          // A cancellation during the run surfaces here as ProcessCanceledException and reaches
          // the future through the catch below.
          ProgressManager.checkCanceled();
          future.complete(processOutput.trim());
        }
        catch (com.intellij.execution.ExecutionException e) {
          LOG.debug("Failed to check builtin " + toolName + " version", e);
          future.complete(null);
        }
        catch (ProcessCanceledException e) {
          LOG.debug("Failed to check builtin " + toolName + " version", e);
          future.completeExceptionally(e);
        }
      }
    };
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, indicator);
    return future;
  }

  /**
   * Returns number of lines taken by the preamble (comments, directives and empty lines).
   * Preprocessor directives are skipped with respect to line continuation.
   */
  public static int skipPreamble(@Nullable Document document) {
    return document != null ? skipPreamble(document.getImmutableCharSequence()) : 0;
  }

  /**
   * @see ClangUtils#skipPreamble(Document)
   */
  public static int skipPreamble(@Nullable CharSequence sequence) {
    if (sequence == null) return 0;
    int i = 0;

    // Consumes directives, block comments, line comments and newlines, and stops at the first
    // other character; the index it stops at marks the end of the preamble.
    while (i < sequence.length()) {
      char chr = sequence.charAt(i);

      if (chr == '#') {
        // skipDirective returns the index after the directive's last line break, so the loop
        // resumes at the first character of the next line.
        i = skipDirective(sequence, i);
        continue;
      }

      int nextI;
      if ((nextI = skipBlockComment(sequence, i)) != i) {
        i = nextI;
        continue;
      }

      if ((nextI = skipLineComment(sequence,  i)) != i) {
        i = nextI;
        continue;
      }

      if (chr == '\n') {
        // Only here is horizontal whitespace skipped, so indentation after a bare newline is
        // passed over, while blanks at the very start, after a comment or right after a directive
        // stop the scan.
        i = nextSignificantChar(sequence, i+1);
        continue;
      }

      break;
    }

    // Counts newlines before the stop index. Example: '#include <a>', a newline, an empty line and
    // 'int x;' stop at 'int' after both newlines and return 2.
    int lines = 0;
    for (int k = 0; k < i; k++)
      if (sequence.charAt(k) == '\n') lines++;
    return lines;
  }

  /**
   * Consumes from '#' to just past the first newline not preceded by a backslash, ignoring spaces
   * and tabs before that newline. Comments and quoted literals are skipped whole, so newlines or
   * quotes inside them do not end the directive early. If the text ends first, the length is
   * returned.
   */
  private static int skipDirective(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '#')) {
      i++;
      while (i < sequence.length()) {
        int nextI;
        if ((nextI = skipBlockComment(sequence, i)) != i) {
          i = nextI;
          continue;
        }

        if ((nextI = skipLineComment(sequence,  i)) != i) {
          i = nextI;
          continue;
        }

        if ((nextI = skipCharLiteral(sequence, i)) != i) {
          i = nextI;
          continue;
        }

        if ((nextI = skipStringLiteral(sequence, i)) != i) {
          i = nextI;
          continue;
        }

        if (i < sequence.length() && sequence.charAt(i) == '\n') {
          int prevIndex = prevSignificantChar(sequence, i-1);
          // prevSignificantChar steps back over spaces and tabs, so a backslash followed by
          // trailing blanks still continues the directive.
          if (sequence.charAt(prevIndex) != '\\') {
            return i+1;
          }
        }

        // Any other character is consumed, together with the horizontal whitespace after it.
        i = nextSignificantChar(sequence, i+1);
      }
    }
    return i;
  }

  /**
   * Returns i unchanged unless a block comment starts at i; an unclosed comment consumes the text
   * to its end.
   */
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

  /**
   * Returns the index just past the newline, or the text length for a comment on the last line; a
   * backslash before the newline carries the comment onto the next line through skipUntil.
   */
  private static int skipLineComment(@NotNull CharSequence sequence, int i) {
    if (StringUtil.startsWith(sequence, i, "//")) {
      return skipUntil(sequence, i, '\n');
    }
    return i;
  }

  /**
   * Scans from after the opening quote to just past the closing one, honouring backslash escapes;
   * an unclosed literal runs to the end of the text.
   */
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
   * Newlines are not skipped, so callers still see line ends.
   */
  private static int nextSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i < sequence.length()) {
      char c = sequence.charAt(i);
      if (Character.isWhitespace(c) && c != '\n') {
        i++;
      }
      else {
        break;
      }
    }
    return i;
  }

  /**
   * Stops at index 0 without examining it, so the returned index may hold whitespace when only
   * blanks precede it.
   */
  private static int prevSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i > 0) {
      char c = sequence.charAt(i);
      if (Character.isWhitespace(c) && c != '\n') {
        i--;
      }
      else {
        break;
      }
    }
    return i;
  }

  /**
   * Returns the index just past the first unescaped target, or the text length. A backslash
   * escapes the next significant character, and because each step skips spaces and tabs, a
   * backslash followed by blanks and a newline still escapes that newline.
   */
  private static int skipUntil(@NotNull CharSequence sequence, int i, char targetChar) {
    boolean escaped = false;
    while (i < sequence.length()) {
      char c = sequence.charAt(i);
      if (escaped) {
        escaped = false;
      }
      else if (c == '\\') {
        escaped = true;
      }
      else if (c == targetChar) {
        return i + 1;
      }
      // Support line continuation in preprocessor directives
      i = nextSignificantChar(sequence, i+1);
    }
    return i;
  }

  private static boolean startsWith(@NotNull CharSequence seq, int startIndex, char chr) {
    return startIndex < seq.length() && seq.charAt(startIndex) == chr;
  }

  /**
   * Determines the range of the C++ identifier around the passed offset, or returns null if there is none.
   */
  public static @Nullable TextRange findIdentifierRange(@NotNull CharSequence text, int offset) {
    // Returns null for an offset out of range or one not on a letter, digit or underscore.
    if (offset < 0 || offset >= text.length()) return null;
    final char ch = text.charAt(offset);
    // The character at the offset must belong to an identifier
    if (!isCppIdentifierPart(ch)) return null;
    // Determine the beginning of the identifier
    int curOffset = offset;
    while (curOffset >= 0 && isCppIdentifierPart(text.charAt(curOffset))) curOffset--;
    // The scan stops one position before the identifier, possibly at -1, so one is added back.
    curOffset++;
    // Identifier can't start with the number character;
    // If we iterated an invalid region with a number at the beginning we should advance the caret to the next character
    while (Character.isDigit(text.charAt(curOffset)) && curOffset < offset) curOffset++;

    // If after adjusting possible digit at the beginning the new character can't be a beginning of an identifier, we return null
    if (!isCppIdentifierStart(text.charAt(curOffset))) return null;
    // Leading digits are skipped up to the offset; if the character reached then cannot start an
    // identifier, null is returned. Example: in 'a 12bc', offset 4 gives range [4, 6) for 'bc',
    // while offset 3 on '2' gives null.
    int startRange = curOffset;
    curOffset = offset;
    while (curOffset < text.length() && isCppIdentifierPart(text.charAt(curOffset))) curOffset++;
    // The end is exclusive: the first index past the identifier, or the text length.
    int endRange = curOffset;

    return new TextRange(startRange, endRange);
  }

  /**
   * Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII ones.
   */
  private static boolean isCppIdentifierPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  private static boolean isCppIdentifierStart(char c) {
    return Character.isLetter(c) || c == '_';
  }

  //WSL-related

  private static final AtomicBoolean copyToWSLInProgress = new AtomicBoolean(false);

  public static boolean clangdCopyInWslExists(@NotNull String wslMsId) {
    // copyToWSLInProgress is set while prepareClangBinariesInsideWSL copies files, so a directory
    // still being filled is reported as missing.
    if (copyToWSLInProgress.get()) {
      return false;
    }
    // For id 'dist' on Windows 11 or later this is '//wsl.localhost/dist/tmp/clangd' plus the
    // revision; getting the revision may run clangd first.
    String tmpWslClangdPath = getSystemIndependentUNCPrefix() + wslMsId + getWslClangdDirPath();
    return FileUtil.exists(tmpWslClangdPath);
  }

  /**
   * Copies the bundled WSL clangd files into the distribution's /tmp once per revision. Returns
   * without work if the directory exists or another copy is running. It also returns if the caller
   * is on the event dispatch thread or holds read access, since the copy is slow file IO. On a
   * copy or chmod failure the partial directory is deleted, and the in-progress flag is cleared in
   * every case.
   */
  public static void prepareClangBinariesInsideWSL(@NotNull String wslMsId) {
    final @NotNull String uncPrefix = getSystemIndependentUNCPrefix();
    String tmpWslClangdPath = uncPrefix + wslMsId + getWslClangdDirPath();
    boolean needToCopy = !FileUtil.exists(tmpWslClangdPath);

    if (needToCopy && !copyToWSLInProgress.get()) {
      Application application = ApplicationManager.getApplication();
      if (application.isDispatchThread() || application.isReadAccessAllowed()) {
        LOG.warn("Can't copy clangd to WSL under read action or in EDT");
        return;
      }
      // The earlier get() is a cheap pre-check; compareAndSet lets a single caller run the copy.
      if (!copyToWSLInProgress.compareAndSet(false, true)) {
        return;
      }
      try {
        final File root = new File(uncPrefix + wslMsId + WSL_CLANGD_DIR_PARENT_PATH);
        final File[] dirs = root.listFiles();
        if (dirs != null) {
          // Every /tmp entry whose path starts with the clangd base path is deleted, which removes
          // copies made for other revisions.
          final String clangdDirPrefix = FileUtil.toSystemDependentName(uncPrefix + wslMsId + WSL_CLANGD_DIR_BASE_PATH);
          for (File dir : dirs) {
            if (dir.getPath().startsWith(clangdDirPrefix)) {
              FileUtil.delete(dir);
            }
          }
        }
        // The source is the 'wsl/aarch64' or 'wsl/x64' directory, chosen by the host CPU, three
        // levels above the bundled clangd file.
        File clangdParentDir = getBuiltinClangToolPath("clangd").getParentFile().getParentFile().getParentFile();
        try {
          FileUtil.copyDirContent(new File(clangdParentDir, "wsl/" + (CpuArch.isArm64() ? "aarch64" : "x64")),
                                  new File(tmpWslClangdPath));
          // The copied files need the executable bit set inside WSL before clangd can start there.
          makeClangToolsExecutableInsideWSL(wslMsId);
        }
        catch (IOException | com.intellij.execution.ExecutionException e) {
          LOG.warn(e);
          FileUtil.delete(new File(tmpWslClangdPath));
        }
      }
      finally {
        copyToWSLInProgress.set(false);
      }
    }
  }

  /**
   * Runs 'chmod +x' with sudo inside the distribution on clangd, clazy-standalone and clang-tidy
   * in the WSL clangd directory, one command each with a 5000 ms timeout; an ExecutionException
   * from any of them propagates to the caller.
   */
  public static void makeClangToolsExecutableInsideWSL(@NotNull String wslMsId) throws com.intellij.execution.ExecutionException {
    final WSLDistribution wslDistribution =
      WslDistributionManager.getInstance().getOrCreateDistributionByMsId(wslMsId);

    WSLCommandLineOptions wslOptions = new WSLCommandLineOptions();
    wslOptions.setSudo(true);

    List<String> executables = List.of("clangd", "clazy-standalone", "clang-tidy");
    for (String executable : executables) {
      wslDistribution.executeOnWsl(List.of("chmod", "+x", getWslClangdDirPath() + "/" + executable), wslOptions, 5000, null);
    }
  }

  /**
   * Windows 11 or newer gets the '//wsl.localhost/' form and older systems get '//wsl$/'; readers
   * accept either through startsWithAnyUNCPrefix.
   */
  public static @NotNull String getSystemIndependentUNCPrefix() {
    return SystemInfo.isWin11OrNewer ? SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX : SYSTEM_INDEPENDENT_UNC_PREFIX;
  }

  public static boolean startsWithAnyUNCPrefix(@NotNull String path) {
    return path.startsWith(SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX) || path.startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX);
  }

  /**
   * Strips whichever WSL prefix is present, leaving the distribution id first:
   * '//wsl$/dist/home/a' gives 'dist/home/a'. Other paths are returned unchanged.
   */
  public static @NotNull String pathWithoutUNCPrefix(@NotNull String path) {
    if (path.startsWith(SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX)) return path.substring(SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX.length());
    if (path.startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX)) return path.substring(SYSTEM_INDEPENDENT_UNC_PREFIX.length());
    return path;
  }

}
