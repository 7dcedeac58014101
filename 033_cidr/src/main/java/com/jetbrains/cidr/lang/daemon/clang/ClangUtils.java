/*
 * Turns a file's resolve configuration into the compile command that a clangd server receives, and
 * gathers the helpers around that: project-level feature overrides, logging gated by a debug
 * level, future timeouts, locating the bundled clang tools and copying them into WSL, and scanning
 * C source text. getCompilationCommand builds compilation info from a ResolveInfo.
 * createCompilationCommand then passes the configured switches through addCompilerSwitches, a
 * chain in which each step returns a new switch list, and adds Qt and header search includes.
 * getCompilationCommand adds the driver and IDE macros in front, rewrites path arguments with
 * addPreparedCompilerOptions, and appends module options, "--" and the entry path. Shared state is
 * the cached clangd revision used for WSL paths and one scheduler thread for timeout futures.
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
import com.intellij.util.ObjectUtils;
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
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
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
import org.jetbrains.annotations.Unmodifiable;

/**
 * Groups static helpers; the nested types further down carry the data that passes between the
 * command-building steps.
 */
public final class ClangUtils {
    @NotNull
    public static final String CLANG_UNUSED_INCLUDE_DIAG_ID = "clion_unused_include";
    /**
     * Name looked up first as a JVM system property and then as an environment variable by
     * getCustomClangdPath, which lets it replace the bundled clangd.
     */
    @NonNls
    public static final String CLANGD_PATH = "CLANGD_PATH";
    /**
     * Substring searched for in header search paths by addQobjectDefsDirectories, and also the
     * subdirectory name appended to the macros parent path there.
     */
    @NonNls
    public static final String QT_CORE = "QtCore";
    /**
     * Forward-slash form of the WSL network share root. getCurrentWslMsId takes the segment after
     * it as the distribution id, so //wsl$/Distro/usr/include gives Distro.
     */
    @NonNls
    public static final String SYSTEM_INDEPENDENT_UNC_PREFIX = "//wsl$/";
    @NonNls
    public static final String DEFAULT_WSL_MNT_PATH = "/mnt/";

    /**
     * Matches the whole --version output; DOTALL lets the last group run across newlines. Inside
     * the parentheses group 2 takes everything up to the last space before "based on LLVM" and
     * group 3 takes the final token, which getWslClangdDirPath stores as the revision.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile(
      "clangd version (.*) \\((.*) (.*) based on LLVM (.*) revision\\)(.*)", Pattern.DOTALL);
    /**
     * The WSL copy lives at /tmp/clangd followed directly by the revision, e.g. revision r gives
     * /tmp/clangdr. prepareClangBinariesInsideWSL deletes every /tmp entry that shares the
     * /tmp/clangd prefix before copying.
     */
    private static final String WSL_CLANGD_DIR_PARENT_PATH = "/tmp";
    private static final String WSL_CLANGD_DIR_BASE_PATH = WSL_CLANGD_DIR_PARENT_PATH + "/clangd";

    /**
     * Project user data overrides read first by detectArchitecture, detectOS and
     * detectEnvironment; a non-null value replaces what the predefined macros would give for that
     * part of the target triple.
     */
    public static final Key<String> CLANGD_ARCHITECTURE = Key.create("CLANGD_ARCHITECTURE");
    public static final Key<String> CLANGD_OS = Key.create("CLANGD_OS");
    public static final Key<String> CLANGD_ENVIRONMENT = Key.create("CLANGD_ENVIRONMENT");
    /**
     * Project-level fallback standards read by getFallbackLanguageStandard when neither the
     * compiler features nor the switches name a standard; when unset, the latest C or C++ standard
     * is used.
     */
    public static final Key<OCLanguageStandard> CLANGD_C_LANGUAGE_STANDARD = Key.create("CLANGD_C_LANGUAGE_STANDARD");
    public static final Key<OCLanguageStandard> CLANGD_CXX_LANGUAGE_STANDARD = Key.create("CLANGD_CXX_LANGUAGE_STANDARD");

    /**
     * Cached clangd revision. Empty means not yet known, so getWslClangdDirPath runs the version
     * query again on every call until one succeeds.
     */
    @NotNull
    private static final AtomicReference <String> clangdRevision = new AtomicReference<>("");

    @NotNull
    public static final Logger LOG = Logger.getInstance(ClangUtils.class.getName());

    /**
     * Options that must match the whole argument exactly and whose path is the following argument.
     * getPathOptInfo checks this table before the prefix table, so "-imacros" alone is found here.
     */
    @NonNls
    private static final String[] ourPathOpts = {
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
      "-isysroot",
    };

    /**
     * Options that carry the path either glued on (-I/usr/include) or, when the option is the
     * whole argument, in the next argument. The first matching prefix wins, so order matters. For
     * example, -include-pch starts with -include, which is why filterOutSearchPaths tests
     * -include-pch before asking getPathOptType. None of these prefixes contain a slash.
     */
    @NonNls
    private static final String[] ourPrefixPathOpts = {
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
    };

    /**
     * Number of digits taken for the major and minor parts when detectEnvironment splits the
     * _MSC_FULL_VER value; the example there shows the split.
     */
    private static final int MSVC_MAJOR_LENGTH = 2;
    private static final int MSVC_MINOR_LENGTH = 2;
    /**
     * Matches dash-form warning switches: -w or -W, then a digit 0-4, d or e, then exactly four
     * digits, e.g. -wd1234 or -W41234. Plain -W4 or -Wall do not match.
     */
    private static final Pattern VS_WARNINGS = Pattern.compile("^-[wW](?:[0-4]|d|e)[0-9]{4}$");

    /**
     * Forced values stored on the project. null means not forced, and the matching is... method
     * then falls back to settings or the registry; hasKey and getKey read them.
     */
    private static final Key<Boolean> CLANGD_ON = Key.create("CLANGD_ON");
    private static final Key<Boolean> CLANGD_INDEXER_ON = Key.create("CLANGD_INDEXER_ON");
    private static final Key<Boolean> CLANGD_CLANG_TIDY_ON = Key.create("CLANG_TIDY_VIA_CLANGD_ON");
    public static final Key<Boolean> CLANGD_SHOW_ERRORS_ON = Key.create("CLANGD_SHOW_ERRORS_ON");
    private static final Key<Boolean> CLANGD_NAVIGATION_ON = Key.create("CLANGD_NAVIGATION_ON");
    private static final Key<Boolean> CLANGD_PARAMETER_INFO_ON = Key.create("CLANGD_PARAMETER_INFO_ON");

    /**
     * One shared scheduler thread serves every timeoutAfter and exceptTimeoutAfter future; each
     * scheduled task only completes a future.
     */
    private static final ScheduledExecutorService ourTimeoutHelper = ConcurrencyUtil.newSingleScheduledThreadExecutor("TimeoutHelper");

    /**
     * Outside unit tests this is always true. In tests only an explicit forceClangdOn, which makes
     * CLANGD_ON exactly TRUE, allows clangd; a false or unset value disallows it.
     */
    public static boolean isClangdAllowed(@NotNull Project project) {
      return !ApplicationManager.getApplication().isUnitTestMode() || project.getUserData(CLANGD_ON) == Boolean.TRUE;
    }

    /**
     * Matches by substring with a leading space, so a line such as "#define __has_include(x) 0" is
     * dropped, while text with no space before the name is kept.
     */
    public static boolean isBlacklistedPPDefine(@NotNull String macro) {
        return macro.contains(" __has_include")
               || macro.contains(" __has_cpp_attribute");
    }

    @NotNull
    public static List<String> filterPPDefines(@NotNull List<String> defines) {
        return ContainerUtil.filter(defines, define -> !isBlacklistedPPDefine(define));
    }

    /**
     * Returns null only when resolveInfo is null. Otherwise a missing compiler kind, executable or
     * working directory becomes UnknownCompilerKind, a File named "unknown" or an empty File, so
     * the compilation info never holds nulls for them.
     */
    @Nullable
    public static CLionCompilationInfo getCLionCompilationInfo(
      @NotNull Project project,
      @Nullable ResolveInfo resolveInfo
    ) {
        if (resolveInfo == null) {
            return null;
        }

        OCResolveConfiguration configuration = resolveInfo.configuration;
        VirtualFile root = resolveInfo.root;
        OCLanguageKind languageKind = resolveInfo.languageKind;

        // Settings depend on both the language kind and the root file, so one configuration can
        // give different settings for different files.
        OCCompilerSettings compilerSettings = configuration.getCompilerSettings(languageKind, root);
        OCCompilerKind compilerKind = compilerSettings.getCompilerKind() != null
                                      ? compilerSettings.getCompilerKind()
                                      : UnknownCompilerKind.INSTANCE;
        File compilerExecutable = compilerSettings.getCompilerExecutable() != null
                                  ? compilerSettings.getCompilerExecutable()
                                  : new File("unknown");
        File compilerWorkingDir = compilerSettings.getCompilerWorkingDir() != null
                                  ? compilerSettings.getCompilerWorkingDir()
                                  : new File("");

        List<HeadersSearchPath> headerPaths = compilerSettings.getHeadersSearchPaths();

        return new CLionCompilationInfo(
            project,
            configuration,
            compilerSettings,
            compilerKind,
            compilerExecutable,
            compilerWorkingDir,
            root,
            headerPaths,
            languageKind,
            resolveInfo.guessed
        );
    }

    /**
     * Prefers the C++ settings, then C, then the first settings of any kind whose list is not
     * empty; returns an empty list when none has paths.
     */
    @NotNull
    private static List<HeadersSearchPath> findHeadersSearchPaths(@NotNull OCResolveConfiguration config) {
        List<HeadersSearchPath> headersSearchPaths = config.getCompilerSettings(CLanguageKind.CPP).getHeadersSearchPaths();
        if (!headersSearchPaths.isEmpty()) {
            return headersSearchPaths;
        }

        headersSearchPaths = config.getCompilerSettings(CLanguageKind.C).getHeadersSearchPaths();
        if (!headersSearchPaths.isEmpty()) {
            return headersSearchPaths;
        }

        return config.getAllCompilerSettings()
                .map(it -> it.getHeadersSearchPaths())
                .filter(it -> !it.isEmpty())
                .findFirst()
                .orElse(Collections.emptyList());
    }

    /**
     * Picks the preselected or a suitable workspace configuration. Returns null when there is
     * none, otherwise the paths found by findHeadersSearchPaths.
     */
    @Nullable
    public static List<HeadersSearchPath> headerSearchPathsForProject(@NotNull Project project) {
        @NotNull List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();
        OCResolveConfiguration config = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).first;
        if (config == null) {
            return null;
        }
        return findHeadersSearchPaths(config);
    }

    /**
     * Returns an empty string when the registry flag is off, no configuration exists, or no
     * built-in header path lies on the WSL share. Otherwise the id comes from the first such path:
     * for //wsl$/Distro/usr/include, afterWslIndex is the slash after Distro, and the result is
     * Distro.
     */
    @NotNull
    public static String getCurrentWslMsId(@NotNull Project project) {
      if (!Registry.is("clion.clang.clangd.copy.to.wsl")) {
        return "";
      }
      List<HeadersSearchPath> headersSearchPaths = headerSearchPathsForProject(project);
      if (headersSearchPaths == null) {
        return "";
      }

      for (HeadersSearchPath path : headersSearchPaths) {
        @NotNull @NonNls String pathStr = FileUtil.toSystemIndependentName(path.getPath());
        if (path.isBuiltInHeaders() && pathStr.startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX)) {
          int afterWslIndex = pathStr.indexOf("/", SYSTEM_INDEPENDENT_UNC_PREFIX.length());
          return pathStr.substring(SYSTEM_INDEPENDENT_UNC_PREFIX.length(), afterWslIndex);
        }
      }
      return "";
    }

    /**
     * ThisWithPath: the path is glued to the option. NextWithPath: the path is the next argument.
     * NotAPathOpt: the argument carries no path.
     */
    public enum PathOptType {
        ThisWithPath,
        NextWithPath,
        NotAPathOpt
    }

    /**
     * Shortcut for callers that need only the kind, such as the filter in filterOutSearchPaths.
     */
    @NotNull
    public static PathOptType getPathOptType(@NotNull String option) {
        return getPathOptInfo(option).type;
    }

    /**
     * Pairs the kind with the matched option text, which addPreparedCompilerOptions uses to split
     * a glued option from its path; for NotAPathOpt, opt is the whole argument.
     */
    public static final class PathOptInfo {
        @NotNull
        public final PathOptType type;
        @NlsSafe
      @NotNull
        public final String opt;

        public PathOptInfo(@NotNull PathOptType type, @NlsSafe @NotNull String opt) {
            this.type = type;
            this.opt = opt;
        }
    }

    /**
     * -I- is handled first because it starts with -I and would otherwise count as -I with the path
     * "-". Exact matches come before prefixes. Examples: "-isystem" equals a prefix entry and
     * gives NextWithPath; "-isystem/opt/inc" gives ThisWithPath with opt -isystem; "-O2" gives
     * NotAPathOpt.
     */
    @NotNull
    public static PathOptInfo getPathOptInfo(@NonNls @NotNull String option) {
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
          return new PathOptInfo(option.equals(opt) ? PathOptType.NextWithPath : PathOptType.ThisWithPath, opt);
        }
      }
      return new PathOptInfo(PathOptType.NotAPathOpt, option);
    }

    /**
     * Appends each original option to transformed in order and rewrites only paths: through the
     * converter in WSL mode, otherwise into system-dependent separators. nextIsPathOption carries
     * state from one option to the next, so the argument after a NextWithPath option is treated as
     * a path and never parsed as an option. Example on Windows: [-I, C:/inc, -std:c++17] becomes
     * [-I, C:\inc, -std=c++17].
     */
    public static void addPreparedCompilerOptions(
      @NotNull List<String> transformed,
      @NotNull List<String> original,
      ClangUrlConverter converter
    ) {
        boolean nextIsPathOption = false;
        for (String option : original) {

            // A path argument is converted and appended without being looked at as an option, even
            // when it starts with a dash.
            if (nextIsPathOption) {
                if (converter.isWslMode()) {
                    option = converter.fixWslPathWhenRequired(option);
                } else {
                    option = FileUtil.toSystemDependentName(option);
                }
                nextIsPathOption = false;
            } else if (option.startsWith("-std:")) {
                // Special case to fix passing of standard
                option = option.replaceFirst(":", "=");
            } else {
                @NotNull PathOptInfo optInfo = getPathOptInfo(option);
                switch (optInfo.type) {
                    case NextWithPath:
                        nextIsPathOption = true;
                        break;
                    case ThisWithPath:
                        if (converter.isWslMode()) {
                            // Only the text after the matched prefix goes to the converter, and
                            // then it is joined back; for -I<path>, -I is kept and only <path> is
                            // converted.
                            option = optInfo.opt + converter.fixWslPathWhenRequired(option.substring(optInfo.opt.length()));
                        } else {
                            // The whole argument is converted at once. No prefix in either table
                            // contains a slash, so only the path part can change.
                            option = FileUtil.toSystemDependentName(option);
                        }
                        break;
                    case NotAPathOpt:
                        break;
                }
            }
            transformed.add(option);
        }
    }

    /**
     * Needs read access. Builds the request for one file: input file URI, entry file URI, working
     * directory, the full argument list, "/dev/null" as output, and whether predefines are used,
     * together with the macro text and a trustworthiness. Returns null when no compilation info
     * exists or when command creation fails with IOException.
     */
    @Nullable
    public static ClangdCompilationCommand getCompilationCommand(
        @NotNull ClangUrlConverter converter,
        @NotNull Project project,
        @NotNull VirtualFile file,
        @NotNull @NonNls String pathToMacrosFile,
        @NotNull Cpp20ModulesContext cpp20Paths,
        @Nullable ResolveInfo resolveInfo
    ) {
        ApplicationManager.getApplication().assertReadAccessAllowed();

        CLionCompilationInfo ccInfo = getCLionCompilationInfo(project, resolveInfo);
        if (ccInfo == null) {
          if (ClangDebugLevel.isWarnOrMore()) {
            CidrLogService.logOnce(Level.WARNING, "Failed to get or create compile command for file " + file.getPath());
          }
          return null;
        }

        // Starts at the default trustworthiness. A guessed configuration changes it below, and a
        // user-defined command resets it to the default.
        Trustworthiness trustworthiness = new Trustworthiness();

        if (ccInfo.isGuessed()) {
          trustworthiness = trustworthiness.with(2);
        }

        List<String> compilerOptions = new ArrayList<>();

        ClangCompilationCommand clangCommand;
        try {
            // false makes the entry file the resolve root rather than the input file itself.
            clangCommand = createCompilationCommand(converter, file, ccInfo, false);
        } catch (IOException ex) {
            LOG.error("Failed to get or create compile command for file " + file.getPath(), ex);
            return null;
        }

        // Computed before the user-command check, because a user command may replace it with its
        // own entry file.
        String entryFileUri = converter.toUri(clangCommand.entryFile);

        boolean isWsl = converter.isWslMode();

        // User-defined commands are keyed by the input file path and replace the whole generated
        // argument list, so the driver, no-standard-include options, IDE macros and module options
        // are all left out.
        Map<String, List<String>> userCompilationCommands = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
        if (userCompilationCommands != null && userCompilationCommands.containsKey(clangCommand.inputFile.getPath())) {
            compilerOptions.addAll(userCompilationCommands.get(clangCommand.inputFile.getPath()));
            if (compilerOptions.size() > 0) {
                // Example: options ending in an existing /src/main.cpp make that file the entry.
                // If the last option is not an existing path, it stays in the list and the entry
                // remains the resolve root.
                String userEntryFile = compilerOptions.get(compilerOptions.size() - 1);
                if (Files.exists(Paths.get(userEntryFile))) {
                    // The last user option names the entry file if it exists
                    entryFileUri = converter.toUri(new File(userEntryFile), false);
                }
            }
            // A user-provided compilation command is trusted
            trustworthiness = new Trustworthiness();
        } else {
            // Generated branch order: driver, options that disable standard includes and
            // libraries, IDE macros, prepared compiler options, macros file, module options, "--"
            // and the entry path.
            compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));

            // Disable standard includes and libraries
            compilerOptions.add("-nostdinc");
            compilerOptions.add("-nostdlib");
            compilerOptions.add("-nocudalib");
            compilerOptions.add("-nostdlibinc");

            if (Registry.is("clion.clang.clangd.use.builtin.includes")) {
                compilerOptions.add("-ibuiltininc");
            }
            compilerOptions.add("-ccc-no-implicit-pch-or-pth");

            // One -D per IDE variable, each set to the version number with an L suffix; variable X
            // and version 123 give -D__X__=123L.
            List<String> ideMacros = ContainerUtil.map(
                PredefinedVariables.getIDEVariables(),
                variable -> String.format("-D__%s__=%sL", variable, PredefinedVariables.getVersionNumber())
            );
            compilerOptions.addAll(ideMacros);

            addPreparedCompilerOptions(compilerOptions, clangCommand.compilerOptions, converter);

            // Include the macros file
            String macroFile = converter.path2ClangdPath(new File(pathToMacrosFile), false);
            // The option is glued as -imacros<path>, the ThisWithPath form.
            if (!macroFile.isEmpty()) {
                compilerOptions.add("-imacros" + macroFile);
            }

            // Enable modules
            if (!cpp20Paths.modulesCachePath.isEmpty()
                && !cpp20Paths.moduleMapPath.isEmpty()
                && !cpp20Paths.cpp20ModuleMapPath.isEmpty()) {
                // Added only when all three module paths are known; if any one is missing, no
                // module options are passed at all.
                compilerOptions.add("-fmodules");
                compilerOptions.add("-fcxx-modules");
                compilerOptions.add("-fno-implicit-module-maps");
                compilerOptions.add("-fno-builtin-module-map");
                String moduleCachePath = converter.fixWslPathWhenRequired(cpp20Paths.modulesCachePath);
                compilerOptions.add("-fprebuilt-module-path=" + moduleCachePath);
                // -Xclang forwards only the single argument that follows it to the frontend, so
                // every frontend-only flag needs its own -Xclang.
                compilerOptions.add("-Xclang");
                String moduleMapPath = converter.fixWslPathWhenRequired(cpp20Paths.moduleMapPath);
                compilerOptions.add("-fmodule-map-file=" + moduleMapPath);
                compilerOptions.add("-Xclang");
                String cpp20ModuleMapPath = converter.fixWslPathWhenRequired(cpp20Paths.cpp20ModuleMapPath);
                compilerOptions.add("-fcpp20-module-map-file=" + cpp20ModuleMapPath);
                // Allow compile module even with errors
                compilerOptions.add("-Xclang");
                compilerOptions.add("-fallow-pcm-with-compiler-errors");
            }

            // The name of the input file must come after the options
            compilerOptions.add("--");

            // Strip the leading slash before the Windows drive letter in the input file path.
            String path = URI.create(entryFileUri).getPath();
            // A file URI path on Windows looks like /C:/dir/a.cpp, and dropping the first
            // character gives C:/dir/a.cpp. In WSL mode the path keeps its leading slash.
            if (SystemInfo.isWindows && !converter.isWslMode() && path.startsWith("/")) {
                path = path.substring(1);
            }
            compilerOptions.add(path);
        }

        // An empty defines string becomes null, so no macro definitions are sent.
        String macroDefinitions =
            StringUtil.isNotEmpty(clangCommand.preprocessorDefines)
            ? clangCommand.preprocessorDefines
            : null;

        // In WSL mode the working directory is passed as URI
        String workingDir = clangCommand.workingDir;
        // Example: C:\work\build becomes C:/work/build and is then turned into a URI by the
        // converter.
        if (isWsl) {
          workingDir = FileUtil.toSystemIndependentName(workingDir);
          workingDir = converter.toUri(new File(workingDir), false);
        }
        // getCompilerKind prefers a host compiler kind from the features, so a file whose host
        // compiler is MSVC follows the MSVC predefines flag.
        OCCompilerKind compKind = getCompilerKind(ccInfo);
        boolean usePredefines =
            compKind == MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines.msvc")
            || compKind != MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines");
        // The input and entry URIs differ when the entry is the resolve root or a file named by a
        // user command.
        ClionCompileCommandParams compileCommandParams = new ClionCompileCommandParams(
            converter.toUri(clangCommand.inputFile),
            entryFileUri,
            workingDir,
            compilerOptions,
            "/dev/null",
            usePredefines
        );

        return new ClangdCompilationCommand(compileCommandParams, macroDefinitions, trustworthiness);
    }

    /**
     * Recognised only by the fixed "In included file:" message prefix.
     */
    public static boolean isFromIncludedFile(@NotNull ClangDiagnostic diag) {
        return StringUtil.startsWith(diag.getMessage(), "In included file:");
    }

    /**
     * Intermediate result of createCompilationCommand, before the driver, module options and path
     * conversion are added. compilerOptions is wrapped in an unmodifiable view, so
     * getCompilationCommand copies it through addPreparedCompilerOptions.
     */
    private static final class ClangCompilationCommand {
        @NotNull
        public final VirtualFile inputFile;
        @NotNull
        public final VirtualFile entryFile;
        @NotNull
        public final String workingDir;
        @NotNull
        public final String compilerExecutable;
        @NotNull
        public final List<String> compilerOptions;
        @Nullable
        public final String preprocessorDefines;

        ClangCompilationCommand(
            @NotNull VirtualFile inputFile,
            @NotNull VirtualFile entryFile,
            @NotNull String workingDir,
            @NotNull String compilerExecutable,
            @NotNull List<String> compilerOptions,
            @Nullable String defines
        ) {
            this.inputFile = inputFile;
            this.entryFile = entryFile;
            this.workingDir = workingDir;
            this.compilerExecutable = compilerExecutable;
            this.compilerOptions = Collections.unmodifiableList(compilerOptions);
            this.preprocessorDefines = defines;
        }
    }

    /**
     * Throws ProcessCanceledException once the project is disposed, so the caller stops instead of
     * reading its settings. Options are collected in this order: compiler switches, Qt macro
     * directories, header search paths, and finally -ferror-limit=0, which makes clang report
     * errors without a count limit.
     */
    @NotNull
    private static ClangCompilationCommand createCompilationCommand(
        @NotNull ClangUrlConverter converter,
        @NotNull VirtualFile inputVirtualFile,
        @NotNull CLionCompilationInfo info,
        boolean useInputFileAsEntryFile
    ) throws IOException {
        if (info.getProject().isDisposed()) {
            throw new ProcessCanceledException();
        }

        CidrSwitchBuilder compilerOptions = new CidrSwitchBuilder();

        VirtualFile rootVirtualFile = info.getRootVirtualFile();

        VirtualFile inputFile = inputVirtualFile;
        VirtualFile entryFile = useInputFileAsEntryFile ? inputVirtualFile : rootVirtualFile;

        OCResolveConfiguration configuration = info.getConfiguration();
        OCLanguageKind languageKind = info.getLanguageKind();
        OCCompilerKind compiler = info.getCompilerKind();
        File compilerWorkingDir = info.getCompilerWorkingDir();
        // Defines come from the settings of the root file, with the __has_include and
        // __has_cpp_attribute lines already filtered out.
        List<String> preprocessorDefines = filterPPDefines(
                configuration.getCompilerSettings(languageKind, rootVirtualFile).getPreprocessorDefines());

        String compilerExecutable;
        // For MSVC and clang-cl the configured executable is replaced by a clang driver name.
        // "clang++" is chosen when a define line defines "__cplusplus"; otherwise "clang" is used.
        if ((compiler == MSVCCompilerKind.INSTANCE || compiler == ClangClCompilerKind.INSTANCE)) {
            // Example: "#define __cplusplus 201703L" selects clang++. "#define __cplusplus_cli 1"
            // matches none of the three tests, because the prefix test needs a space after the
            // name.
            compilerExecutable = ContainerUtil.exists(preprocessorDefines, define -> define.equals("__cplusplus") ||
                                                                                   define.equals("#define __cplusplus") ||
                                                                                   define.startsWith("#define __cplusplus "))
                                 ? "clang++" : "clang";
        } else {
            // Other compiler kinds keep their configured executable as an absolute path.
            compilerExecutable = info.getCompilerExecutable().getAbsolutePath();
        }

        addCompilerSwitches(converter, info, compilerOptions);
        addQobjectDefsDirectories(info, compilerOptions);
        addIncludeDirectories(info, compilerOptions);

        compilerOptions.addSingleRaw("-ferror-limit=0");

        return new ClangCompilationCommand(
          inputFile,
          entryFile,
          compilerWorkingDir.getAbsolutePath(),
          compilerExecutable,
          compilerOptions.getArgs(),
          preparePreprocessorDefines(preprocessorDefines)
        );
    }

    /**
     * Passes the configured switches through a fixed chain; each step returns a new switch list.
     * -Xclang and /clang: arguments are taken aside first, search paths are removed, MSVC options
     * are translated, a standard, C++20 for GCC concepts and sized deallocation may be added, and
     * unsupported flags are dropped. The builder then receives the filtered switches, the
     * collected frontend arguments, and the language, target, compatibility, CUDA and user flags.
     */
    private static void addCompilerSwitches(
      @NotNull ClangUrlConverter converter,
      @NotNull CLionCompilationInfo ccInfo,
      @NotNull CidrSwitchBuilder switchBuilder
    ) {
        OCCompilerSettings compilerSettings = ccInfo.getCompilerSettings();
        CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();

        compilerSwitches = compilerSwitches != null ? compilerSwitches : CidrCompilerSwitches.EMPTY;

        // For CUDA, host compiler switches replace the configured ones when present, so the host
        // compiler's flags drive every later step.
        if (ccInfo.getLanguageKind().isCuda()) {
            Map<OCCompilerFeatures.Type<?>, ?> compilerFeatures = compilerSettings.getCompilerFeatures();
            Object hostCompilerSwitches = compilerFeatures.get(OCCompilerFeatures.HostCompilerFlags.HOST_COMPILER_FLAGS);
            if (hostCompilerSwitches instanceof CidrCompilerSwitches) {
                compilerSwitches = (CidrCompilerSwitches)hostCompilerSwitches;
            }
        }

        // The newline-joined defines are the text that detectArchitecture, detectOS and
        // detectEnvironment search by substring.
        String definesString = StringUtil.join(filterPPDefines(
                ccInfo.getConfiguration()
                        .getCompilerSettings(ccInfo.getLanguageKind(), ccInfo.getRootVirtualFile())
                        .getPreprocessorDefines()), "\n");

        List<String> XClangArgs = new ArrayList<>();
        // Runs first so that -Xclang pairs are taken out whole; a later filter that removed only
        // the argument after -Xclang would leave the -Xclang behind.
        compilerSwitches = filterOutAndCollectXClangArgs(compilerSwitches, XClangArgs);

        // Search paths are removed here because addIncludeDirectories adds them again from the
        // header search paths.
        compilerSwitches = filterOutSearchPaths(compilerSwitches);

        compilerSwitches = filterOutOrFixUnknownArguments(ccInfo, compilerSwitches);
        // Runs after the MSVC translation has turned /std: into -std=, so setLangStandard compares
        // against the final spelling.
        compilerSwitches = addLanguageStandardIfNeeded(ccInfo, definesString, compilerSwitches);
        compilerSwitches = addGccConceptsIfNeeded(ccInfo, compilerSwitches);
        // Must come after addGccConceptsIfNeeded, which has to see -fconcepts before this filter
        // drops it.
        compilerSwitches = filterOutErroneousFlags(compilerSwitches);
        compilerSwitches = addSizedDeallocation(compilerSwitches, ccInfo.getCompilerSettings());

        switchBuilder.addAll(compilerSwitches);
        // The frontend arguments follow the filtered switches in their original order, so each
        // -Xclang stays directly before its value.
        switchBuilder.addAllRaw(XClangArgs);
        addInputLanguageIfNeeded(ccInfo, compilerSwitches, switchBuilder);
        addTargetIfNeeded(ccInfo, definesString, compilerSwitches, switchBuilder);
        addCompatibilityModeIfNeeded(ccInfo, compilerSwitches, switchBuilder);
        addCudaIncludeIfNeeded(converter, ccInfo, compilerSwitches, switchBuilder);
        addCudaSwitches(ccInfo, switchBuilder);
        // User flags from the settings are appended last, after every generated switch.
        applyUserFlags(ccInfo.getProject(), switchBuilder);
    }

    /**
     * GCC only: -fconcepts is replaced by C++20. Example: [-std=c++17, -fconcepts] becomes
     * [-std=c++20], and [-fconcepts] alone becomes [-std=c++20]. Only the first -std= switch is
     * rewritten and only the first -fconcepts removed; filterOutErroneousFlags drops any others
     * later.
     */
    @NotNull
    private static CidrCompilerSwitches addGccConceptsIfNeeded(
      @NotNull CLionCompilationInfo ccInfo,
      @NotNull CidrCompilerSwitches compilerSwitches
    ) {
      if (ccInfo.getCompilerKind() != GCCCompilerKind.INSTANCE) {
        return compilerSwitches;
      }
      List<String> flags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
      boolean hasConceptsFlag = flags.stream().anyMatch(it -> it.equals("-fconcepts"));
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

    /**
     * Only for CUDALanguageKind.CUDA. Both flags reach the frontend through their own -Xclang.
     */
    private static void addCudaSwitches(
      @NotNull CLionCompilationInfo ccInfo,
      @NotNull CidrSwitchBuilder switchBuilder
    ) {
        if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) {
            return;
        }

        switchBuilder.addSingleRaw("-Xclang");
        switchBuilder.addSingleRaw("-fno-cuda-host-device-constexpr");

        switchBuilder.addSingleRaw("-Xclang");
        switchBuilder.addSingleRaw("-fcuda-allow-variadic-functions");
    }

    /**
     * An explicit -x among the switches wins and nothing is added. Otherwise -x follows the
     * language kind. A CLanguageKind other than the four listed only logs a warning, and a kind
     * that is neither CLanguageKind nor CUDALanguageKind adds nothing.
     */
    private static void addInputLanguageIfNeeded(
      @NotNull CLionCompilationInfo ccInfo,
      @NotNull CidrCompilerSwitches compilerSwitches,
      @NotNull CidrSwitchBuilder switchBuilder
    ) {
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
            }
        }
        else if (kind instanceof CUDALanguageKind) {
            switchBuilder.addSingleRaw("-x");
            switchBuilder.addSingleRaw("cuda");
        }
    }

    /**
     * Returns the host compiler kind from the features when one is recorded, otherwise the
     * settings' own kind; the cast expects the feature value to be an OCCompilerKind.
     */
    @NotNull
    private static OCCompilerKind getCompilerKind(@NotNull CLionCompilationInfo ccInfo) {
        Map<OCCompilerFeatures.Type<?>, ?> features = ccInfo.getCompilerSettings().getCompilerFeatures();
        if (features.containsKey(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND)) {
            return (OCCompilerKind)features.get(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND);
        }

        return ccInfo.getCompilerKind();
    }

    /**
     * MSVC and clang-cl kinds get -fms-compatibility. MSVC and GCC kinds get
     * -frelaxed-template-template-args for C++ when findLangStandard reports C++17 or later. Any
     * kind gets the extra compatibility flag when DATA_PLACEMENT_OPERATOR is present. The kind
     * comes from getCompilerKind, so a host compiler kind counts here.
     */
    private static void addCompatibilityModeIfNeeded(
      @NotNull CLionCompilationInfo ccInfo,
      @NotNull CidrCompilerSwitches compilerSwitches,
      @NotNull CidrSwitchBuilder switchBuilder
    ) {
        OCCompilerKind compilerKind = getCompilerKind(ccInfo);
        if (compilerKind == MSVCCompilerKind.INSTANCE || compilerKind == ClangClCompilerKind.INSTANCE) {
            switchBuilder.addSingleRaw("-fms-compatibility");
        }
        if (compilerKind == MSVCCompilerKind.INSTANCE || compilerKind == GCCCompilerKind.INSTANCE) {
            if (ccInfo.getLanguageKind().isCpp() && KnownCppStandard.isCpp17OrLater(compilerSwitches)) {
                switchBuilder.addSingleRaw("-frelaxed-template-template-args");
            }
        }
        if (ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.Feature.DATA_PLACEMENT_OPERATOR) != null) {
            switchBuilder.addSingleRaw("-fclion-iar-compatibility");
        }
    }

    /**
     * For CUDA, adds the cuda_wrappers subdirectory of the bundled clang header directory and then
     * the directory itself as system includes. Earlier -isystem entries are searched first, so the
     * wrappers take precedence.
     */
    private static void addCudaIncludeIfNeeded(
      @NotNull ClangUrlConverter converter,
      @NotNull CLionCompilationInfo ccInfo,
      @NotNull CidrCompilerSwitches compilerSwitches,
      @NotNull CidrSwitchBuilder switchBuilder
    ) {
            if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) {
                return;
            }

        String cudaWrapperPath = getClangCudaHeaderDir(converter) + "/cuda_wrappers";
        switchBuilder.addSingleRaw("-isystem" + cudaWrapperPath);

        String cudaIncludePath = getClangCudaHeaderDir(converter);
        switchBuilder.addSingleRaw("-isystem" + cudaIncludePath);
    }

    /**
     * Picks a standard from the LANGUAGE_STANDARD feature or the project fallback; a GCC compiler
     * selects the GNU variant. Example: feature CPP17 with GCC gives GNU_17, and -std=gnu++17 is
     * appended unless the last -std switch already names GNU_17. Feature values outside the listed
     * ones leave the switches unchanged.
     */
    @NotNull
    static CidrCompilerSwitches addLanguageStandardIfNeeded(
      @NotNull CLionCompilationInfo ccInfo,
      @NotNull String definesString,
      @NotNull CidrCompilerSwitches compilerSwitches
    ) {
        OCLanguageStandard featureStd = (OCLanguageStandard)ccInfo.getCompilerSettings().getCompilerFeatures().get(
            OCCompilerFeatures.LANGUAGE_STANDARD);

        boolean gnuMode = ccInfo.getCompilerKind() == GCCCompilerKind.INSTANCE; // todo revise this logic
        KnownLangStandard std = null;
        // The fallback applies only when both the feature and any -std switch are missing. With
        // -std=c++14 in the switches and no feature, featureStd stays null and c++14 is left
        // untouched.
        if (featureStd == null && findLangStandard(compilerSwitches) == null) {
            featureStd = getFallbackLanguageStandard(ccInfo.getLanguageKind(), ccInfo.getProject());
        }

        if (featureStd == OCLanguageStandard.CPP98) {
            std = gnuMode ? KnownCppStandard.GNU_98 : KnownCppStandard.CPP_98;
        } else if (featureStd == OCLanguageStandard.CPP11) {
            std = gnuMode ? KnownCppStandard.GNU_11 : KnownCppStandard.CPP_11;
        } else if (featureStd == OCLanguageStandard.CPP14) {
            std = gnuMode ? KnownCppStandard.GNU_14 : KnownCppStandard.CPP_14;
        } else if (featureStd == OCLanguageStandard.CPP17) {
            std = gnuMode ? KnownCppStandard.GNU_17 : KnownCppStandard.CPP_17;
        } else if (featureStd == OCLanguageStandard.CPP20) {
            std = gnuMode ? KnownCppStandard.GNU_20 : KnownCppStandard.CPP_20;
        } else if (featureStd == OCLanguageStandard.CPP23) {
            std = gnuMode ? KnownCppStandard.GNU_23 : KnownCppStandard.CPP_23;
        } else if (featureStd == OCLanguageStandard.C89) {
            std = gnuMode ? KnownCStandard.GNU89 : KnownCStandard.C89;
        } else if (featureStd == OCLanguageStandard.C99) {
            std = gnuMode ? KnownCStandard.GNU99 : KnownCStandard.C99;
        } else if (featureStd == OCLanguageStandard.C11) {
            std = gnuMode ? KnownCStandard.GNU11 : KnownCStandard.C11;
        } else if (featureStd == OCLanguageStandard.C17) {
            std = gnuMode ? KnownCStandard.GNU17 : KnownCStandard.C17;
        } else if (featureStd == OCLanguageStandard.C23) {
            std = gnuMode ? KnownCStandard.GNU2X : KnownCStandard.C2X;
        }

        // Because findLangStandard and clang both take the last -std, appending makes the
        // feature's standard override an earlier switch.
        if (std != null) {
            return setLangStandard(std, compilerSwitches);
        }

        return compilerSwitches;
    }

    /**
     * C++ and CUDA files take the project's C++ standard or the latest C++. Every other kind takes
     * the project's C standard or the latest C.
     */
    @NotNull
    private static OCLanguageStandard getFallbackLanguageStandard(
      @NotNull OCLanguageKind languageKind,
      @NotNull Project project
    ) {
        if (languageKind.isCpp() || languageKind.isCuda()) {
            // C++ and CUDA files use the C++ standard
            OCLanguageStandard standard = ObjectUtils.notNull(project.getUserData(CLANGD_CXX_LANGUAGE_STANDARD),
                                                              OCLanguageStandard.latestCpp());
            return standard;
        }

        OCLanguageStandard standard = ObjectUtils.notNull(project.getUserData(CLANGD_C_LANGUAGE_STANDARD),
                                                          OCLanguageStandard.latestC());
        return standard;
    }

    /**
     * Appends the flag only when the last -std differs, and returns the same instance when it
     * matches. An earlier -std stays in the list but is overridden by the later one.
     */
    @NotNull
    private static CidrCompilerSwitches setLangStandard(@NotNull KnownLangStandard std, @NotNull CidrCompilerSwitches switches) {
        if (std != findLangStandard(switches)) {
            List<String> updatedFlags = new ArrayList<>(switches.getList(CidrCompilerSwitches.Format.RAW));
            updatedFlags.add(std.getCommandLineFlag());
            return new CidrCompilerSwitches(updatedFlags);
        }
        return switches;
    }

    /**
     * An existing --target= switch is left alone. Otherwise the triple is
     * architecture-unknown-os-environment. Example: defines with __x86_64__ and __linux__ and no
     * environment macro give --target=x86_64-unknown-linux-unknown. With no known architecture,
     * the size_t width decides. A width of 4 gives le32-unknown-nacl-unknown and 8 gives
     * le64-unknown-unknown-unknown. Any other width, or no feature, adds no target.
     */
    private static void addTargetIfNeeded(
      @NotNull CLionCompilationInfo ccInfo,
      @NotNull String definesString,
      @NotNull CidrCompilerSwitches compilerSwitches,
      @NotNull CidrSwitchBuilder switchBuilder
    ) {
        boolean hasTargetParam = false;
        for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
            if (arg.startsWith("--target=")) {
                hasTargetParam = true;
                break;
            }
        }
        if (!hasTargetParam) {
            String architecture = detectArchitecture(ccInfo.getProject(), definesString);
            String vendor = "unknown";
            String os = detectOS(ccInfo.getProject(), definesString);
            String environment = detectEnvironment(ccInfo.getProject(), definesString, architecture);

            if (architecture != null) {
                switchBuilder.addSingleRaw("--target=" + architecture + "-" + vendor + "-" + os + "-" + environment);
            }
            else {
                // The cast expects SIZE_T to be stored as a Short; only the values 4 and 8 have a
                // case.
                Short sizeTSize = (Short)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.TypeSize.SIZE_T);
                if (sizeTSize != null) {
                    switch (sizeTSize) {
                        case 4: {
                            // 32-bit size_t
                            switchBuilder.addSingleRaw("--target=le32-unknown-nacl-unknown");
                            break;
                        }
                        case 8: {
                            // 64-bit size_t
                            switchBuilder.addSingleRaw("--target=le64-unknown-unknown-unknown");
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A forced project value wins. Otherwise substring tests run in order and the first matching
     * group decides, so x86_64 comes before i386, arm64 before arm, and powerpc64 before powerpc;
     * text with both __aarch64__ and __arm__ gives arm64. Returns null when nothing matches.
     */
    @Nullable
    private static String detectArchitecture(@NotNull Project project, @NotNull String defines) {
        String forced = project.getUserData(CLANGD_ARCHITECTURE);
        if (forced != null) {
            return forced;
        }

        String architecture = null;
        if (defines.contains("__x86_64__") ||
            defines.contains("__amd64__") ||
            defines.contains("_M_X64") ||
            defines.contains("_M_AMD64")) {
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
        else if (defines.contains("__arm__") ||
                 defines.contains("_M_ARM")) {
            architecture = "arm";
        }
        else if (defines.contains("__mips__")) {
            architecture = "mips";
        }
        else if (defines.contains("__powerpc64__")) {
            architecture = "powerpc64";
        }
        else if (defines.contains("__powerpc__") || defines.contains("_M_PPC")) {
            architecture = "powerpc";
        }
        else if (defines.contains("__riscv")) {
            // Example: "#define __riscv_xlen 32" gives riscv32. A missing or non-numeric value
            // defaults to 64 and gives riscv64.
            architecture = getIntValueOfMacroOr(defines, "__riscv_xlen", 64) == 32 ? "riscv32" : "riscv64";
        }
        else if (defines.contains("__AVR__")) {
            architecture = "avr";
        }
        return architecture;
    }

    /**
     * Apple and Mach macros are tested first, so text with both __APPLE__ and __linux__ gives
     * darwin. No match gives unknown.
     */
    @NotNull
    private static String detectOS(@NotNull Project project, @NotNull String defines) {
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
     * Tests a forced value first, then Cygwin, MinGW, the MSVC version, and the RISC-V ABI macros,
     * in that order; anything else gives unknown.
     */
    @NotNull
    private static String detectEnvironment(@NotNull Project project, @NotNull String defines, @Nullable String architecture) {
        String forced = project.getUserData(CLANGD_ENVIRONMENT);
        if (forced != null) {
            return forced;
        }

        if (defines.contains("__CYGWIN__")) {
            return "cygnus";
        }
        else if (defines.contains("__MINGW32__") || defines.contains("__MINGW64__")) {
            return "gnu";
        }
        else if (defines.contains("_MSC_FULL_VER")) {
            // The value starts one character after the macro name, skipping the separating space.
            // Example: "#define _MSC_FULL_VER 123456789" followed by a newline gives 123456789,
            // which is longer than four characters, so the result is msvc12.34.56789. A value of
            // four characters or fewer, or one with no newline after it, falls through to unknown.
            int versionStartPos = defines.indexOf("_MSC_FULL_VER") + "_MSC_FULL_VER".length() + 1;
            int versionEndPos = defines.indexOf('\n', versionStartPos);
            if (versionStartPos >= 0 && versionEndPos >= 0) {
                String version = defines.substring(versionStartPos, versionEndPos);
                if (version.length() > MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) {
                    return "msvc" +
                           version.substring(0, MSVC_MAJOR_LENGTH) + "." +
                           version.substring(MSVC_MAJOR_LENGTH,
                                             MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) + "." +
                           version.substring(MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH);
                }
            }
        } else if (defines.contains("__riscv_float_abi_single")) {
          // The float ABI is paired with the width: riscv32 gives ilp32f, and any other
          // architecture, including null, gives lp64f; the double case below follows the same
          // rule.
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
     * Takes the text that starts one character after the first occurrence of the name and ends at
     * the next newline. Returns null when the name is absent or no newline follows it.
     */
    @Nullable
    private static String getStringValueOfMacro(@NotNull String defines, @NotNull String macroName) {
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
     * Trims and parses the value as a decimal int. A value such as 1L returns null instead of
     * throwing.
     */
    @Nullable
    private static Integer getIntValueOfMacro(@NotNull String defines, @NotNull String macroName) {
        String stringValue = getStringValueOfMacro(defines, macroName);
        if (stringValue != null) {
            try {
                return Integer.parseInt(stringValue.trim());
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Falls back to defaultValue whenever getIntValueOfMacro returns null.
     */
    private static int getIntValueOfMacroOr(@NotNull String defines, @NotNull String macroName, int defaultValue) {
        Integer value = getIntValueOfMacro(defines, macroName);
        return value != null ? value.intValue() : defaultValue;
    }

    /**
     * Builds the macro text sent with the command. It drops #define lines for builtin feature-test
     * and target query macros, for the listed builtins with the exact parameter spelling shown,
     * and for __extension__. The remaining lines are joined one per line, each ending in a
     * newline, and the builtin-to-intrinsic lines are appended. Matching is by prefix, so "#define
     * __builtin_va_start(ap, last)" with other parameter names is kept.
     */
    private static String preparePreprocessorDefines(@NotNull List<String> defines) {
        Stream<String> definesStream = defines.stream();
        definesStream = definesStream.filter(define ->
            !define.startsWith("#define __has_feature(") &&
            !define.startsWith("#define __has_extension(") &&
            !define.startsWith("#define __has_builtin(") &&
            !define.startsWith("#define __has_attribute(") &&
            !define.startsWith("#define __has_include(") &&
            !define.startsWith("#define __has_include_next(") &&
            !define.startsWith("#define __has_warning(") &&
            !define.startsWith("#define __is_identifier(") &&
            !define.startsWith("#define __building_module(") &&
            !define.startsWith("#define __has_cpp_attribute(") &&
            !define.startsWith("#define __has_c_attribute(") &&
            !define.startsWith("#define __has_declspec(") &&
            !define.startsWith("#define __is_target_arch(") &&
            !define.startsWith("#define __is_target_vendor(") &&
            !define.startsWith("#define __is_target_os(") &&
            !define.startsWith("#define __is_target_environment(") &&
            !define.startsWith("#define __is_target_variant_os(") &&
              !define.startsWith("#define __is_target_variant_environment(")
        );
        definesStream = definesStream.filter(define ->
            !define.startsWith("#define __builtin_va_start(list, paramN)") &&
            !define.startsWith("#define __builtin_va_arg(list, type)") &&
            !define.startsWith("#define __builtin_va_end(list)") &&
            !define.startsWith("#define __builtin_va_copy(dest, src)") &&
            !define.startsWith("#define __builtin_offsetof(type, member)") &&
            !define.startsWith("#define __builtin_types_compatible_p(X,Y)") &&
            !define.startsWith("#define __builtin_choose_expr(C,T,E)")
        );
        definesStream = definesStream.filter(define -> !define.startsWith("#define __extension__"));
        StringBuilder filteredDefines = new StringBuilder();
        definesStream.forEach(define -> filteredDefines.append(define).append("\n"));

        ClangUtils.appendUnsupportedBuiltins2Intrinsics(filteredDefines);

        return filteredDefines.toString();
    }

    /**
     * Appends fixed define lines that map __builtin_ia32 names to _mm_ intrinsic names, so a call
     * written with the builtin name is preprocessed into the intrinsic call. The text block ends
     * with a newline, so the result keeps one define per line.
     */
    private static void appendUnsupportedBuiltins2Intrinsics(@NotNull StringBuilder defines) {
        defines.append("""
                #define __builtin_ia32_addps _mm_add_ps
                #define __builtin_ia32_addsd _mm_add_sd
                #define __builtin_ia32_addpd _mm_add_pd
                #define __builtin_ia32_addss _mm_add_ss
                #define __builtin_ia32_paddb128 _mm_add_epi8
                #define __builtin_ia32_paddw128 _mm_add_epi16
                #define __builtin_ia32_paddd128 _mm_add_epi32
                #define __builtin_ia32_paddq128 _mm_add_epi64
                #define __builtin_ia32_subps _mm_sub_ps
                #define __builtin_ia32_subsd _mm_sub_sd
                #define __builtin_ia32_subpd _mm_sub_pd
                #define __builtin_ia32_subss _mm_sub_ss
                #define __builtin_ia32_psubb128 _mm_sub_epi8
                #define __builtin_ia32_psubw128 _mm_sub_epi16
                #define __builtin_ia32_psubd128 _mm_sub_epi32
                #define __builtin_ia32_psubq128 _mm_sub_epi64
                #define __builtin_ia32_mulsd _mm_mul_sd
                #define __builtin_ia32_mulpd _mm_mul_pd
                #define __builtin_ia32_mulps _mm_mul_ps
                #define __builtin_ia32_mulss _mm_mul_ss
                #define __builtin_ia32_pmullw128 _mm_mullo_epi16
                #define __builtin_ia32_divsd _mm_div_sd
                #define __builtin_ia32_divpd _mm_div_pd
                #define __builtin_ia32_divps _mm_div_ps
                #define __builtin_ia32_divss _mm_div_ss
                #define __builtin_ia32_andpd _mm_and_pd
                #define __builtin_ia32_andps _mm_and_ps
                #define __builtin_ia32_pand128 _mm_and_si128
                #define __builtin_ia32_andnpd _mm_andnot_pd
                #define __builtin_ia32_andnps _mm_andnot_ps
                #define __builtin_ia32_pandn128 _mm_andnot_si128
                #define __builtin_ia32_orpd _mm_or_pd
                #define __builtin_ia32_orps _mm_or_ps
                #define __builtin_ia32_por128 _mm_or_si128
                #define __builtin_ia32_xorpd _mm_xor_pd
                #define __builtin_ia32_xorps _mm_xor_ps
                #define __builtin_ia32_pxor128 _mm_xor_si128
                #define __builtin_ia32_cvtps2dq _mm_cvtps_epi32
                #define __builtin_ia32_cvtsd2ss _mm_cvtsd_ss
                #define __builtin_ia32_cvtsi2sd _mm_cvtsi32_sd
                #define __builtin_ia32_cvtss2sd _mm_cvtss_sd
                #define __builtin_ia32_cvttsd2si _mm_cvttsd_si32
                #define __builtin_ia32_vec_ext_v2df _mm_cvtsd_f64
                #define __builtin_ia32_loadhpd _mm_loadh_pd
                #define __builtin_ia32_loadlpd _mm_loadl_pd
                #define __builtin_ia32_loadlv4si _mm_loadl_epi64
                #define __builtin_ia32_cmpeqps _mm_cmpeq_ps
                #define __builtin_ia32_cmpltps _mm_cmplt_ps
                #define __builtin_ia32_cmpleps _mm_cmple_ps
                #define __builtin_ia32_cmpgtps _mm_cmpgt_ps
                #define __builtin_ia32_cmpgeps _mm_cmpge_ps
                #define __builtin_ia32_cmpunordps _mm_cmpunord_ps
                #define __builtin_ia32_cmpneqps _mm_cmpneq_ps
                #define __builtin_ia32_cmpnltps _mm_cmpnlt_ps
                #define __builtin_ia32_cmpnleps _mm_cmpnle_ps
                #define __builtin_ia32_cmpngtps _mm_cmpngt_ps
                #define __builtin_ia32_cmpordps _mm_cmpord_ps
                #define __builtin_ia32_cmpeqss _mm_cmpeq_ss
                #define __builtin_ia32_cmpltss _mm_cmplt_ss
                #define __builtin_ia32_cmpless _mm_cmple_ss
                #define __builtin_ia32_cmpunordss _mm_cmpunord_ss
                #define __builtin_ia32_cmpneqss _mm_cmpneq_ss
                #define __builtin_ia32_cmpnltss _mm_cmpnlt_ss
                #define __builtin_ia32_cmpnless _mm_cmpnle_ss
                #define __builtin_ia32_cmpngtss _mm_cmpngt_ss
                #define __builtin_ia32_cmpngess _mm_cmpnge_ss
                #define __builtin_ia32_cmpordss _mm_cmpord_ss
                #define __builtin_ia32_movss _mm_move_ss
                #define __builtin_ia32_movsd _mm_move_sd
                #define __builtin_ia32_movhlps _mm_movehl_ps
                #define __builtin_ia32_movlhps _mm_movelh_ps
                #define __builtin_ia32_movqv4si _mm_move_epi64
                #define __builtin_ia32_unpckhps _mm_unpackhi_ps
                #define __builtin_ia32_unpckhpd _mm_unpackhi_pd
                #define __builtin_ia32_punpckhbw128 _mm_unpackhi_epi8
                #define __builtin_ia32_punpckhwd128 _mm_unpackhi_epi16
                #define __builtin_ia32_punpckhdq128 _mm_unpackhi_epi32
                #define __builtin_ia32_punpckhqdq128 _mm_unpackhi_epi64
                #define __builtin_ia32_unpcklps _mm_unpacklo_ps
                #define __builtin_ia32_unpcklpd _mm_unpacklo_pd
                #define __builtin_ia32_punpcklbw128 _mm_unpacklo_epi8
                #define __builtin_ia32_punpcklwd128 _mm_unpacklo_epi16
                #define __builtin_ia32_punpckldq128 _mm_unpacklo_epi32
                #define __builtin_ia32_punpcklqdq128 _mm_unpacklo_epi64
                #define __builtin_ia32_cmpeqpd _mm_cmpeq_pd
                #define __builtin_ia32_cmpltpd _mm_cmplt_pd
                #define __builtin_ia32_cmplepd _mm_cmple_pd
                #define __builtin_ia32_cmpgtpd _mm_cmpgt_pd
                #define __builtin_ia32_cmpgepd _mm_cmpge_pd
                #define __builtin_ia32_cmpunordpd _mm_cmpunord_pd
                #define __builtin_ia32_cmpneqpd _mm_cmpneq_pd
                #define __builtin_ia32_cmpnltpd _mm_cmpnlt_pd
                #define __builtin_ia32_cmpnlepd _mm_cmpnle_pd
                #define __builtin_ia32_cmpngtpd _mm_cmpngt_pd
                #define __builtin_ia32_cmpngepd _mm_cmpnge_pd
                #define __builtin_ia32_cmpordpd _mm_cmpord_pd
                #define __builtin_ia32_cmpeqsd _mm_cmpeq_sd
                #define __builtin_ia32_cmpltsd _mm_cmplt_sd
                #define __builtin_ia32_cmplesd _mm_cmple_sd
                #define __builtin_ia32_cmpunordsd _mm_cmpunord_sd
                #define __builtin_ia32_cmpneqsd _mm_cmpneq_sd
                #define __builtin_ia32_cmpnltsd _mm_cmpnlt_sd
                #define __builtin_ia32_cmpnlesd _mm_cmpnle_sd
                #define __builtin_ia32_cmpordsd _mm_cmpord_sd
                #define __builtin_ia32_cvtsi642ss _mm_cvtsi64_ss
                #define __builtin_ia32_cvttss2si64 _mm_cvttss_si64
                #define __builtin_ia32_shufpd _mm_shuffle_pd
                #define __builtin_ia32_pshufhw _mm_shufflehi_epi16
                #define __builtin_ia32_pshuflw _mm_shufflelo_epi16
                #define __builtin_ia32_pshufd _mm_shuffle_epi32
                #define __builtin_ia32_movshdup _mm_movehdup_ps
                #define __builtin_ia32_movsldup _mm_moveldup_ps
                #define __builtin_ia32_maxps _mm_max_ps
                #define __builtin_ia32_pslldi128 _mm_slli_epi32
                #define __builtin_ia32_vec_set_v16qi _mm_insert_epi8
                #define __builtin_ia32_vec_set_v8hi _mm_insert_epi16
                #define __builtin_ia32_vec_set_v4si _mm_insert_epi32
                #define __builtin_ia32_vec_set_v2di _mm_insert_epi64
                #define __builtin_ia32_vec_ext_v16qi _mm_extract_epi8
                #define __builtin_ia32_vec_ext_v8hi _mm_extract_epi16
                #define __builtin_ia32_vec_ext_v4si _mm_extract_epi32
                #define __builtin_ia32_vec_ext_v2di _mm_extract_epi64
                #define __builtin_ia32_vec_ext_v4sf _mm_extract_ps
                """);
    }

    /**
     * Splits the comma-separated flags from the project settings, trims each one and appends them
     * in order. A warning flag is skipped when its name is in the project's disabled warnings,
     * whether it turns the warning on or off. Example: with disabled [unused-variable], both
     * -Wunused-variable and -Wno-unused-variable are dropped and -O2 is kept.
     */
    private static void applyUserFlags(@NotNull Project project, @NotNull CidrSwitchBuilder switchBuilder) {
      ClangdSettings settings = ClangdSettings.getInstance(project);
      List<String> userFlags = ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","), item -> StringUtil.trim(item));
      List<String> disabledWarnings = project.getUserData(ClangdCommonUtil.DISABLED_WARNINGS);

      if (!ContainerUtil.isEmpty(userFlags)) {
        for (String flag : userFlags) {
          // skip disabled warnings
          if (isWarningOption(flag)) {
            String warnOptName = getWarningName(flag);
            if (disabledWarnings != null && disabledWarnings.contains(warnOptName)) {
              continue;
            }
          }

          // add
          switchBuilder.addSingleRaw(flag);
        }
      }
    }

    /**
     * Drops every path option together with its path. A glued form is removed alone, and a split
     * form also removes the next argument through skipOptionValue. Example: [-I, /inc,
     * -isystem/sys, -O2] becomes [-O2]. The filter keeps state between calls, so it is created
     * anew for each use.
     */
    @NotNull
    private static CidrCompilerSwitches filterOutSearchPaths(@NotNull CidrCompilerSwitches compilerSwitches) {
      BiFunction<String, String, Boolean> filter = new BiFunction<String, String, Boolean>() {
        private boolean skipOptionValue = false;

        @Override
        public Boolean apply(String parameter, String nextParameter) {
          if (skipOptionValue) {
            skipOptionValue = false;
            return false;
          }
          // -include-pch and its file are left for filterOutErroneousFlags.
          if (parameter.equals("-include-pch")) {
            // Kept here because it would otherwise match the -include prefix and be treated as a
            // glued path option.
            return true;
          }
          PathOptType pathOptType = getPathOptType(parameter);
          switch (pathOptType) {
            case NextWithPath:
              skipOptionValue = true;
              return false;
            case ThisWithPath:
              return false;
            case NotAPathOpt:
              return true;
          }
          return true;
        }
      };
      return compilerSwitches.filterOptions(filter);
    }

    /**
     * Moves arguments meant for the frontend into rawArgs in order: an -Xclang pair moves as two
     * entries, and /clang:opt moves as opt alone. A bare /clang: stays in the switches. Example:
     * [-Xclang, -foo, /clang:-bar, -O2] leaves [-O2] and collects [-Xclang, -foo, -bar].
     */
    @NotNull
    private static CidrCompilerSwitches filterOutAndCollectXClangArgs(
      @NotNull CidrCompilerSwitches compilerSwitches,
      @NotNull List<String> rawArgs
    ) {
        return compilerSwitches.filterOptions(new BiFunction<String,String,Boolean>() {
            boolean skipNext = false;
            @Override
            public Boolean apply(@NonNls String param, @NonNls String nextParam) {
                if (skipNext) {
                    skipNext = false;
                    return false;
                }
                if (param.equals("-Xclang")) {
                    rawArgs.add(param);
                    rawArgs.add(nextParam);
                    skipNext = true;
                    return false;
                }
                if (param.startsWith("/clang:") && param.length() > "/clang:".length()) {
                    rawArgs.add(param.substring("/clang:".length()));
                    return false;
                }
                return true;
            }
        });
    }

  /**
   * Removes -include-pch with its file, -fconcepts, -fmodules-ts, -fbuiltin-module-map, any
   * -fprebuilt-module-path= (getCompilationCommand adds its own when module paths are known), and
   * -mabi= and -mfloat-gprs= options. Only the first -arch and its value are kept; each later
   * -arch pair is removed.
   */
  @NotNull
  private static CidrCompilerSwitches filterOutErroneousFlags(@NotNull CidrCompilerSwitches compilerSwitches) {
    BiFunction<String, String, Boolean> filter = new BiFunction<String, String, Boolean>() {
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

          if (parameter.equals("-arch")) {
              // keep only the first -arch switch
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


  /**
   * Appends -fsized-deallocation once when the feature standard supports C++14, as decided by
   * OCLanguageStandard.supports. A missing or older feature standard leaves the switches
   * unchanged.
   */
  @NotNull
  private static CidrCompilerSwitches addSizedDeallocation(@NotNull CidrCompilerSwitches compilerSwitches,
                                                           @NotNull OCCompilerSettings compilerSettings) {
    OCLanguageStandard featureStd = (OCLanguageStandard)compilerSettings.getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);
    if (featureStd == null || !featureStd.supports(OCLanguageStandard.CPP14)) {
      return compilerSwitches;
    }

    List<String> switchesList = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    if (switchesList.contains("-fsized-deallocation")) {
      return compilerSwitches;
    }

    ArrayList<String> updatedFlags = new ArrayList<>(switchesList);
    updatedFlags.add("-fsized-deallocation");
    return new CidrCompilerSwitches(updatedFlags);
  }

    /**
     * Only for MSVC and clang-cl kinds; it rewrites MSVC spellings into driver ones and drops the
     * rest. /D and /FI, split or glued, become -D and -include, and /std: and -std: become -std=.
     * Removed: MT, MTd, MD and MDd in slash or dash form, any other argument starting with / or @,
     * numbered warning switches, and -bigobj. Example: [/DFOO, /FI, pre.h, /W4, -Wall] becomes
     * [-DFOO, -include, pre.h, -Wall].
     */
    @NotNull
    private static CidrCompilerSwitches filterOutOrFixUnknownArguments(@NotNull CLionCompilationInfo ccInfo,
                                                                       @NotNull CidrCompilerSwitches compilerSwitches) {
        if (ccInfo.getCompilerKind() != MSVCCompilerKind.INSTANCE && ccInfo.getCompilerKind() != ClangClCompilerKind.INSTANCE) {
            return compilerSwitches;
        }

        List<String> filtered = new ArrayList<>();
        List<String> switches = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
        boolean addNext = false;
        for (String aSwitch : switches) {
            // Each switch is trimmed before the tests, so surrounding spaces never hide a match.
            String parameter = aSwitch.trim();

            // The argument after a split /D or /FI is copied as is, even if it starts with / and
            // would otherwise be dropped.
            if (addNext) {
                filtered.add(parameter);
                addNext = false;
                continue;
            }
            if (fixParameterWithArgument(parameter, filtered, "/D", "-D")) {
                addNext = true;
                continue;
            }
            if (fixGluedParameter(parameter, filtered, "/D", "-D")) {
                continue;
            }
            if (fixParameterWithArgument(parameter, filtered, "/FI", "-include")) {
                addNext = true;
                continue;
            }
            if (fixGluedParameter(parameter, filtered, "/FI", "-include")) {
                continue;
            }
            if (fixGluedParameter(parameter, filtered, "/std:", "-std=")) {
                continue;
            }
            if (fixGluedParameter(parameter, filtered, "-std:", "-std=")) {
                continue;
            }
            // These checks ignore case, so /md and -MD are both removed.
            if (isMsvcParam(parameter, "MT")) {
                continue;
            }
            if (isMsvcParam(parameter, "MTd")) {
                continue;
            }
            if (isMsvcParam(parameter, "MD")) {
                continue;
            }
            if (isMsvcParam(parameter, "MDd")) {
                continue;
            }

            // Filter out unknown arguments
            if (parameter.startsWith("/") || parameter.startsWith("@")) {
                continue;
            }

            // Filter out MSVC warning switches
            if (VS_WARNINGS.matcher(parameter).matches()) {
                continue;
            }

            if (parameter.equalsIgnoreCase("-bigobj")) {
                continue;
            }

            filtered.add(parameter);
        }

        return filtered.isEmpty() ? CidrCompilerSwitches.EMPTY : new CidrCompilerSwitches(filtered);
    }

    /**
     * Matches only when text follows the prefix: /DFOO=1 becomes -DFOO=1, and a bare /D is left to
     * fixParameterWithArgument. Returns whether the parameter was consumed.
     */
    private static boolean fixGluedParameter(
      @NotNull String parameter,
      @NotNull List<String> filtered,
      @NotNull String from,
      @NotNull String to
    ) {
        if (parameter.startsWith(from) && parameter.length() > from.length()) {
            filtered.add(to + parameter.substring(from.length()));
            return true;
        }
        return false;
    }

    /**
     * Matches only the bare option and emits its replacement; the caller then copies the next
     * argument unchanged.
     */
    private static boolean fixParameterWithArgument(
      @NotNull String parameter,
      @NotNull List<String> filtered,
      @NotNull String from,
      @NotNull String to
    ) {
        if (parameter.equals(from)) {
            filtered.add(to);
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive and accepts either a / or a - prefix.
     */
    private static boolean isMsvcParam(@NotNull String param, @NotNull String name) {
        return param.equalsIgnoreCase('/' + name) || param.equalsIgnoreCase('-' + name);
    }

  /**
   * When any header search path contains QtCore, adds -I for the macros parent path and for its
   * QtCore subdirectory. createCompilationCommand calls this before addIncludeDirectories, so
   * these come before the ordinary header paths.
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
     * Uses the directory that holds the resolve root as the quote include directory.
     */
    private static void addIncludeDirectories(
      @NotNull CLionCompilationInfo info,
      @NotNull CidrSwitchBuilder switchBuilder
    ) {
        VirtualFile parentDirectory = info.getRootVirtualFile().getParent();
        addIncludeDirectories(info, switchBuilder, parentDirectory, false);
    }

    /**
     * Emits, in order: the quote include path for parentDirectory when it is an existing
     * directory, each header search path (each preceded by -Xclang when restrictToClang), and each
     * implicit include as a forced include.
     */
    public static void addIncludeDirectories(
      @NotNull CLionCompilationInfo info,
      @NotNull CidrSwitchBuilder switchBuilder,
      @Nullable VirtualFile parentDirectory,
      boolean restrictToClang
    ) {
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

        // Add implicit includes as forced includes
        for (VirtualFile implicitInclude : info.getCompilerSettings().getImplicitIncludes()) {
            clangSwitchBuilder.withForceInclude(implicitInclude.getPath());
        }
    }

    /**
     * Returns the clangd file and whether it came from an override. The override comes from the
     * CLANGD_PATH system property, then the environment; otherwise the bundled clangd is used,
     * with .exe on Windows.
     */
    @NotNull
    public static Pair<File, Boolean> getClangdPath() {
        boolean customClangd = true;
        File clangdPath = getCustomClangdPath();
        if (clangdPath == null) {
            customClangd = false;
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

    /**
     * Resolves a name under the bundled clang directory; also used for directories such as include
     * and cuda_includes.
     */
    @NotNull
    public static File getBuiltinClangToolPath(@NonNls @NotNull String toolName) {
        return CidrPathManager.getBinPath(ClangUtils.class, "clion/bin", "clang/" + CidrPathManager.getPlatformRelativePath(toolName), null).toFile();
    }

    /**
     * Fills the cached revision lazily by running the bundled clangd with --version and blocking
     * until it ends. Output that does not match VERSION_PATTERN, or a null result from a failed
     * run, leaves the cache empty, so the path is /tmp/clangd with no suffix and the query runs
     * again on the next call. Interruption or execution failure is logged and not rethrown.
     */
    public static String getWslClangdDirPath() {
      if (clangdRevision.get().isEmpty()) {
        try {
          getClangToolVersionAsync("clangd", getBuiltinClangToolPath("clangd").getPath(), new AbstractProgressIndicatorBase())
            .thenAccept(
              output -> {
                final Matcher matcher = StringUtil.isNotEmpty(output) ? VERSION_PATTERN.matcher(output) : null;
                if (matcher != null && matcher.matches()) {
                  clangdRevision.set(matcher.group(3));
                  return;
                }
              }
            )
            .get();
        }
        catch (InterruptedException | ExecutionException e) {
          LOG.warn("Timeout. Could not get clangd revision.");
        }
      }

      return WSL_CLANGD_DIR_BASE_PATH + clangdRevision.get();
    }

    /**
     * Prefers the bundled include directory when it exists locally, otherwise cuda_includes. In
     * WSL mode the local check still chooses the name, but the returned path is the same directory
     * in the WSL copy, converted by fromWslPath.
     */
    @NotNull
    @NonNls
    public static String getClangCudaHeaderDir(@NotNull ClangUrlConverter converter) {
        File includeDir = getBuiltinClangToolPath("include");
        File cudaIncludesDir = getBuiltinClangToolPath("cuda_includes");
        boolean isWSL = converter.isWslMode();
        if (includeDir.exists()) {
          return isWSL ? converter.fromWslPath(getWslClangdDirPath() + "/include") : includeDir.getAbsolutePath();
        }
        return isWSL ? converter.fromWslPath(getWslClangdDirPath() + "/cuda_includes") : cudaIncludesDir.getAbsolutePath();
    }

    /**
     * Unlike getClangCudaHeaderDir, the WSL path is returned without conversion.
     */
    @NotNull
    @NonNls
    public static String getClangHeaderDir(boolean isWSL) {
      return isWSL ? getWslClangdDirPath() + "/include" : getBuiltinClangToolPath("include").getAbsolutePath();
    }

    /**
     * A prefix test only, so -Wall, -Wno-foo and -Wl,x all count.
     */
    private static boolean isWarningOption(@NonNls @NotNull String option) {
        return option.startsWith("-W");
    }

    /**
     * -Wno- forms are off; every other -W form is on.
     */
    private static boolean isWarningOptionOn(@NonNls @NotNull String warning) {
        assert isWarningOption(warning);
        return !warning.startsWith("-Wno-");
    }

    private static boolean isWarningOptionOff(@NonNls @NotNull String warning) {
        return !isWarningOptionOn(warning);
    }

    /**
     * Strips -W or -Wno-: both -Wshadow and -Wno-shadow give shadow.
     */
    @NotNull
    @NlsSafe
    private static String getWarningName(@NotNull @NlsSafe String warningOption) {
        assert isWarningOption(warningOption);
        return isWarningOptionOn(warningOption)
               ? warningOption.substring("-W".length())
               : warningOption.substring("-Wno-".length());
    }

    @NotNull
    @NlsSafe
    private static String makeWarningOn(@NotNull @NlsSafe String warningOptName) {
        assert !isWarningOption(warningOptName);
        return "-W" + warningOptName;
    }

    @NotNull
    @NlsSafe
    private static String makeWarningOff(@NotNull @NlsSafe String warningOptName) {
        assert !isWarningOption(warningOptName);
        return "-Wno-" + warningOptName;
    }

    /**
     * Builds the message only when the debug level allows warnings, so it is not formatted
     * otherwise. A null message is skipped, and anything the supplier throws is swallowed.
     */
    public static void warnClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
      if (ClangDebugLevel.isWarnOrMore()) {
        try {
          String message = logTask.get();
          if (message != null) {
            logger.warn(message);
          }
        }
        catch (Throwable ignored) {
        }
      }
    }

    /**
     * Same warning-level gate, with a ready-made message.
     */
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

    /**
     * Logged at info level only when the debug level is info or higher.
     */
    public static void infoClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
        if (ClangDebugLevel.isInfoOrMore()) {
            logger.info(msg);
        }
    }

    /**
     * Trace messages are written through logger.info, gated on the trace level; failures in the
     * supplier are swallowed as in warnClangd.
     */
    public static void traceClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
      if (ClangDebugLevel.isTraceOrMore()) {
        try {
          String message = logTask.get();
          if (message != null) {
            logger.info(message);
          }
        }
        catch (Throwable ignored) {
        }
      }
    }

    public static void traceClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
      if (ClangDebugLevel.isTraceOrMore()) {
        logger.info(msg);
      }
    }

    /**
     * Outside tests, an unforced project follows the settings, and missing settings mean off. In
     * tests, or when forced, the CLANGD_ON value decides, and an unset value in tests means off.
     */
    public static boolean isClangdOn(@NotNull Project project) {
        if (!ApplicationManager.getApplication().isUnitTestMode() && !hasKey(CLANGD_ON, project)) {
            ClangdSettings settings = ClangdSettings.getInstance(project);
            return settings != null && settings.isClangdOn();
        }
        return getKey(CLANGD_ON, project);
    }

    /**
     * forceClangdOn and forceClangdOff store a value that is read before the settings;
     * nonForceClangd removes it so the settings apply again.
     */
    public static void forceClangdOn(@NotNull Project project) {
      project.putUserData(CLANGD_ON, true);
    }

    public static void forceClangdOff(@NotNull Project project) {
      project.putUserData(CLANGD_ON, false);
    }

    public static void nonForceClangd(@NotNull Project project) {
      project.putUserData(CLANGD_ON, null);
    }

    /**
     * Same pattern as isClangdOn, but an unforced value outside tests comes from the registry
     * flag.
     */
    public static boolean isClangdIndexerOn(@NotNull Project project) {
        if (!ApplicationManager.getApplication().isUnitTestMode() && !hasKey(CLANGD_INDEXER_ON, project)) {
            return Registry.is("clion.clang.clangd.index.on");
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
     * A forced value applies both in and out of tests. Otherwise clang-tidy through clangd needs
     * clangd and the tidy option both switched on in the settings.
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
     * Accepts null; true when either forced value is stored.
     */
    public static boolean isClangTidyViaClangdForced(@Nullable Project project) {
      return project != null && project.getUserData(CLANGD_CLANG_TIDY_ON) != null;
    }

    public static void forceClangdShowErrorsOn(@NotNull Project project) {
      project.putUserData(CLANGD_SHOW_ERRORS_ON, true);
    }

    public static void forceClangdShowErrorsOff(@NotNull Project project) {
      project.putUserData(CLANGD_SHOW_ERRORS_ON, false);
    }

    public static void nonForceClangdShowErrors(@NotNull Project project) {
      project.putUserData(CLANGD_SHOW_ERRORS_ON, null);
    }

    /**
     * Forced value first, then the settings; missing settings mean false.
     */
    public static boolean isClangdShowErrors(@NotNull Project project) {
      if (hasKey(CLANGD_SHOW_ERRORS_ON, project)) {
        return getKey(CLANGD_SHOW_ERRORS_ON, project);
      }
    
      ClangdSettings settings = ClangdSettings.getInstance(project);
      return settings != null && settings.isClangdShowErrors();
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
     * Same order as isClangdShowErrors: forced value, then settings, else false.
     */
    public static boolean isNavigationViaClangd(@NotNull Project project) {
      if (hasKey(CLANGD_NAVIGATION_ON, project)) {
        return getKey(CLANGD_NAVIGATION_ON, project); 
      }
    
      ClangdSettings settings = ClangdSettings.getInstance(project);
      return settings != null && settings.isNavigationViaClangd();
    }

  /**
   * Same order: forced value, then settings, else false.
   */
  public static boolean isParameterInfoViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_PARAMETER_INFO_ON, project)) {
      return getKey(CLANGD_PARAMETER_INFO_ON, project);
    }

    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isParameterInfoViaClangd();
  }

  /**
   * Any non-null value counts as set, true or false alike; a null project never has a key set.
   */
  private static boolean hasKey(@NotNull Key<?> projectKey, @Nullable Project project) {
      if (project != null) {
        Object forced = project.getUserData(projectKey);
        return forced != null;
        }
        return false;
    }

  /**
   * A null project or an unset key reads as false.
   */
  private static boolean getKey(@NotNull Key<Boolean> projectKey, @Nullable Project project) {
    if (project != null) {
      Boolean forced = project.getUserData(projectKey);
      if (forced != null) {
        return forced;
      }
    }
    return false;
  }

    /**
     * Waits through waitCancelAware and then evaluates the supplier on the calling thread; a null
     * supplier gives null.
     */
    @Nullable
    public static <T> T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future) throws ExecutionException {
        Supplier<? extends T> supplier = CidrConcurrentUtilsKt.waitCancelAware(future, "clang future");
        return supplier != null ? supplier.get() : null;
    }

    /**
     * Counts as a server failure: any JsonRpcException cause, or a ResponseErrorException whose
     * message is exactly "invalid AST" or starts with "Request cancelled".
     */
    private static boolean isServerException(@NotNull ExecutionException ex) {
        return ex.getCause() instanceof JsonRpcException ||
               ex.getCause() instanceof ResponseErrorException && Objects.equals("invalid AST", ex.getCause().getMessage()) ||
               ex.getCause() instanceof ResponseErrorException && ex.getCause().getMessage() != null && ex.getCause().getMessage().startsWith("Request cancelled");
    }

    /**
     * Server failures are logged once at warning level, timeouts as warnings, and everything else
     * as errors.
     */
    public static void logServerException(@NotNull Logger logger, @NotNull String message, @NotNull ExecutionException ex) {
        if (isServerException(ex)) {
            CidrLogService.logOnce(Level.WARNING, message, ex);
        } else if (ex.getCause() instanceof TimeoutException) {
            logger.warn(message, ex);
        } else {
            logger.error(message, ex);
        }
    }

    /**
     * Rethrows the same exception unless it counts as a server failure.
     */
    public static void logIfServerExceptionOrRethrow(@NotNull ExecutionException ex) throws ExecutionException {
        if (isServerException(ex)) {
            CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
        } else {
            throw ex;
        }
    }

    /**
     * The Ref holds the extensions last seen. On every code style change the listener recomputes
     * them and acts only when the text differs. The Ref is updated even when no server has
     * started, so the next change is compared with the newest value.
     */
    public static void subscribeToStyleChanges(@NotNull ClangdLanguageServiceProvider provider, @NotNull Project project) {
        // Shut down the server when the header extensions change
        Ref<String> headerExtensions = new Ref<>(getCurrentHeaderExtensions(project));

        CodeStyleSettingsManager.getInstance(project).addListener(new CodeStyleSettingsListener() {
          @Override
          public void codeStyleSettingsChanged(@NotNull CodeStyleSettingsChangeEvent event) {
            String currentHeaderExtensions = getCurrentHeaderExtensions(project);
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

    /**
     * Appends each header extension followed by a semicolon, so h and hpp give "h;hpp;".
     * subscribeToStyleChanges compares the whole string, so a change of order also counts.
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
   * Produces JSON such as {"Checks":"-*,bugprone-*","CheckOptions":[{"key":"k","value":"v"}]},
   * with the options in list order; the checks string is passed through unparsed.
   */
  public static @NlsSafe @NotNull String getClangTidyConfig(@NlsSafe @NotNull String checks, @NotNull List<ClangTidyCheckOption> checkOptions) {
    final JsonObject rootObject = new JsonObject();
    rootObject.addProperty("Checks", checks);

    final JsonArray checkOptionsObject = new JsonArray();
    for (ClangTidyCheckOption checkOption : checkOptions) {
      checkOptionsObject.add(toJsonObject(checkOption));
    }

    rootObject.add("CheckOptions", checkOptionsObject);
    return rootObject.toString();
  }

  @NotNull
  private static JsonElement toJsonObject(@NotNull ClangTidyCheckOption check) {
    final JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("key", check.getOptionName());
    jsonObject.addProperty("value", check.getOptionValue());
    return jsonObject;
  }

  /**
   * The returned future completes normally with null after the given number of seconds.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds) {
    return timeoutAfter(timeoutInSeconds, null);
  }

  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds, T completeValue) {
    return timeoutAfter(timeoutInSeconds, TimeUnit.SECONDS, completeValue);
  }

  /**
   * Completes the future with completeValue on the shared scheduler thread after the delay. If
   * something completes it first, the later complete has no effect.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeout, TimeUnit unit, T completeValue) {
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.complete(completeValue), timeout, unit);
    return result;
  }

  // propagate result and exception from one future to another and vice versa
  public static <T> void tie(@NotNull CompletableFuture<T> first, @NotNull CompletableFuture<T> second) {
    // Whichever future finishes first settles the other; the isDone check in propagate stops the
    // echo from completing the first one again.
    propagate(first, second);
    propagate(second, first);
  }

  /**
   * Copies the outcome, normal or exceptional, only while the target is not yet done.
   */
  private static <T> void propagate(@NotNull CompletableFuture<T> from, @NotNull CompletableFuture<T> to) {
    from.whenComplete((res, ex) -> {
      if (!to.isDone()) {
        if (ex != null) to.completeExceptionally(ex);
        else to.complete(res);
      }
    });
  }

  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeoutInSeconds) {
    return exceptTimeoutAfter(timeoutInSeconds, TimeUnit.SECONDS);
  }

  /**
   * Scheduled like timeoutAfter, but the future fails with TimeoutException. When that arrives as
   * the cause of an ExecutionException, logServerException logs it as a warning.
   */
  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeout, TimeUnit unit) {
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.completeExceptionally(new TimeoutException()), timeout, unit);
    return result;
  }

  /**
   * Runs path --version in a background task under the given indicator and completes the future
   * with the trimmed stdout. If the process cannot be run, the future completes with null; if the
   * run is cancelled, it completes exceptionally. The task has no project.
   */
  public static CompletableFuture<String> getClangToolVersionAsync(
    @NotNull String toolName,
    @NotNull String path,
    @NotNull ProgressIndicator indicator
  ) {
    CompletableFuture<String> future = new CompletableFuture<>();
    Task.Backgroundable task = new Task.Backgroundable(null, ClangdBundle.message("configurable.clangTool.version.task.title", toolName)) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          CapturingProcessHandler processHandler = new CapturingProcessHandler(new GeneralCommandLine(List.of(path, "--version")));
          String processOutput = processHandler.runProcessWithProgressIndicator(indicator).getStdout();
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
   * A null document gives 0; otherwise its immutable text is scanned.
   */
  public static int skipPreamble(@Nullable Document document) {
    return document != null ? skipPreamble(document.getImmutableCharSequence()) : 0;
  }

  /**
   * Returns the number of lines taken by the leading directives, comments and blank lines.
   */
  public static int skipPreamble(@Nullable CharSequence sequence) {
    if (sequence == null) {
      return 0;
    }

    // i is the offset of the first character outside the preamble; the line count is derived from
    // it at the end.
    int i = 0;

    while (true) {
      if (i >= sequence.length()) {
        break;
      }

      char chr = sequence.charAt(i);
      // Only a # at the current offset starts a directive. Example: "#include <a.h>\n// c\n\nint
      // x;" passes the directive, the comment and the blank line, stops at the i of int with
      // newlines at offsets 14, 19 and 20 behind it, and returns 3.
      if (chr == '#') {
        i = skipDirective(sequence, i);
        continue;
      }

      int nextI;
      if ((nextI = skipBlockComment(sequence, i)) != i) {
        i = nextI;
        continue;
      }

      if ((nextI = skipLineComment(sequence, i)) != i) {
        i = nextI;
        continue;
      }

      // A newline moves to the next line and skips that line's leading blanks, so indented
      // directives and comments are still recognised. nextSignificantChar stops at another
      // newline, so blank lines are passed one at a time.
      if (chr == '\n') {
        i = nextSignificantChar(sequence, i + 1);
        continue;
      }

      break;
    }

    // Counting newlines before i gives the number of lines consumed, which is also the 0-based
    // line where the code begins.
    int lines = 0;
    for (int k = 0; k < i; k++) {
      if (sequence.charAt(k) == '\n') {
        lines++;
      }
    }

    return lines;
  }

  /**
   * Consumes a directive up to and including its ending newline. A newline whose previous
   * non-blank character is a backslash continues the directive. Comments and quoted literals
   * inside are skipped whole, so a newline inside a block comment does not end it. Returns the
   * offset after the newline, or the text length.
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

        if ((nextI = skipLineComment(sequence, i)) != i) {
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
          // prevSignificantChar steps back over spaces and tabs, so a backslash followed by
          // trailing blanks still continues the line.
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

  /**
   * Consumes through the newline. skipUntil treats a backslash as escaping the next character, so
   * a line comment ending in a backslash runs on into the next line.
   */
  private static int skipLineComment(@NotNull CharSequence sequence, int i) {
    if (StringUtil.startsWith(sequence, i, "//")) {
      return skipUntil(sequence, i, '\n');
    }

    return i;
  }

  /**
   * Skips from the opening quote past the matching closing one, honouring backslash escapes; an
   * unterminated literal runs to the end of the text.
   */
  private static int skipStringLiteral(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '"')) {
      return skipUntil(sequence, i + 1, '"');
    }

    return i;
  }

  /**
   * Same as skipStringLiteral, with single quotes.
   */
  private static int skipCharLiteral(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '\'')) {
      return skipUntil(sequence, i + 1, '\'');
    }

    return i;
  }

  /**
   * Skips whitespace other than newline and stops at the first newline, the first non-whitespace
   * character, or the end of the text.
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

  /**
   * Backward counterpart of nextSignificantChar; it stops at index 0, so for i >= 0 the result is
   * never negative.
   */
  private static int prevSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i > 0) {
      char c = sequence.charAt(i);
      if (!Character.isWhitespace(c) || c == '\n') {
        break;
      }

      i--;
    }

    return i;
  }

  /**
   * Advances with nextSignificantChar, so runs of spaces and tabs are passed at once; the targets
   * used here, a newline or a quote, are never among them. A backslash makes the next non-blank
   * character ignored. Returns the offset just past the target, or the text length.
   */
  private static int skipUntil(@NotNull CharSequence sequence, int i, char chr) {
    boolean escaped = false;
    while (i < sequence.length()) {
      char c = sequence.charAt(i);
      if (escaped) {
        escaped = false;
      }
      else if (c == '\\') {
        escaped = true;
      }
      else if (c == chr) {
        return i + 1;
      }

      i = nextSignificantChar(sequence, i + 1);
    }

    return i;
  }

  private static boolean startsWith(@NotNull CharSequence seq, int startIndex, char chr) {
    return startIndex < seq.length() && seq.charAt(startIndex) == chr;
  }

  /**
   * Walks left over letters, digits and underscores, skips leading digits, requires a letter or
   * underscore to start, then walks right to the end of the run. Example: in "int foo_1;" offset 5
   * gives [4, 9). In "123abc" the a gives abc, and a plain number such as 42 gives null. Also null
   * when the character at offset is not an identifier character.
   */
  @Nullable
  public static TextRange findIdentifierRange(@NotNull CharSequence text, int offset) {
    if (offset < 0 || offset >= text.length() || !isCppIdentifierPart(text.charAt(offset))) {
      return null;
    }

    int curOffset = offset;
    while (curOffset >= 0 && isCppIdentifierPart(text.charAt(curOffset))) curOffset--;

    curOffset ++;
    while (Character.isDigit(text.charAt(curOffset)) && curOffset < offset) curOffset++;
    if (!isCppIdentifierStart(text.charAt(curOffset))) {
      return null;
    }

    int startRange = curOffset;

    curOffset = offset;
    while (curOffset < text.length() && isCppIdentifierPart(text.charAt(curOffset))) curOffset++;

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

  // TODO: a more performant implementation?
  @Nullable
  public static KnownLangStandard findLangStandard(@NotNull CidrCompilerSwitches switches) {
    // Scans from the end because the last -std switch is the one that takes effect, and only that
    // switch is classified; C++ ids are tried before C ones. Example: [-std=c++11, -std=gnu++17]
    // gives GNU_17, while [-std=c++11, -std=foo] gives null, not CPP_11.
    @Unmodifiable
    List<@NotNull String> list = switches.getList(CidrCompilerSwitches.Format.RAW);
    for (ListIterator<String> iterator = list.listIterator(list.size()); iterator.hasPrevious(); ) {
      String arg = iterator.previous();
      String stdArgPrefix = KnownLangStandard.isStdArgument(arg);
      if (stdArgPrefix != null) {
        KnownCppStandard cppStandard = KnownCppStandard.getCppStandard(arg);
        if (cppStandard != null) return cppStandard;

        KnownCStandard cStandard = KnownCStandard.getCStandard(arg);
        if (cStandard != null) return cStandard;

        // unknown standard in the last -std switch
        return null;
      }
    }
    return null;
  }

  /**
   * When the revision directory is missing on the distribution's share, deletes every /tmp entry
   * that shares the /tmp/clangd prefix, copies the bundled wsl directory there and marks the tools
   * executable. With id D and revision r the target is //wsl$/D/tmp/clangdr. On failure the
   * partial copy is deleted, so the next call tries again.
   */
  public static void prepareClangBinariesInsideWSL(@NotNull String wslMsId) {
    String tmpWslClangdPath = SYSTEM_INDEPENDENT_UNC_PREFIX + wslMsId + getWslClangdDirPath();
    boolean needToCopy = !FileUtil.exists(tmpWslClangdPath);
    if (needToCopy) {
      File root = new File(SYSTEM_INDEPENDENT_UNC_PREFIX + wslMsId + WSL_CLANGD_DIR_PARENT_PATH);
      File[] dirs = root.listFiles();

      if (dirs != null) {
        String clangdDirPrefix = FileUtil.toSystemDependentName(SYSTEM_INDEPENDENT_UNC_PREFIX + wslMsId + WSL_CLANGD_DIR_BASE_PATH);
        for(File dir : dirs) {
          if (dir.getPath().startsWith(clangdDirPrefix)) {
            FileUtil.delete(dir);
          }
        }
      }

        // Two levels up from the clangd file: for .../x/y/clangd this is .../x, and .../x/wsl is
        // copied.
        File clangdParentDir = getBuiltinClangToolPath("clangd").getParentFile().getParentFile();
        try {
          FileUtil.copyDirContent(new File(clangdParentDir, "wsl"), new File(tmpWslClangdPath));
          makeClangToolsExecutableInsideWSL(wslMsId);
        }
        catch (IOException | com.intellij.execution.ExecutionException e) {
          LOG.warn(e);
          FileUtil.delete(new File(tmpWslClangdPath));
        }
      }
    }

  /**
   * Runs chmod +x with sudo inside the distribution for clangd, clazy-standalone and clang-tidy in
   * the WSL copy, each call with a timeout of 5000. A failure propagates, and
   * prepareClangBinariesInsideWSL then deletes the copy.
   */
  public static void makeClangToolsExecutableInsideWSL(@NotNull String wslMsId) throws com.intellij.execution.ExecutionException {
    WSLDistribution wslDistribution = WslDistributionManager.getInstance().getOrCreateDistributionByMsId(wslMsId);
    WSLCommandLineOptions wslOptions = new WSLCommandLineOptions();
    wslOptions.setSudo(true);

    List<String> executables = ContainerUtil.immutableList("clangd", "clazy-standalone", "clang-tidy");
    for (String executable : executables) {
      wslDistribution.executeOnWsl(
        List.of("chmod", "+x", getWslClangdDirPath() + "/" + executable),
        wslOptions,
        5000,
        null
      );
    }
  }

    /**
     * Input to the compilation info lookup: the configuration, the root file whose settings apply,
     * the language kind, and the guessed flag.
     */
    public static class ResolveInfo {
        @NotNull
        public final OCResolveConfiguration configuration;
        @NotNull
        public final VirtualFile root;
        @NotNull
        public final OCLanguageKind languageKind;
        /**
         * When true, getCompilationCommand changes the trustworthiness, unless a user-defined
         * command resets it.
         */
        public final boolean guessed;

        public ResolveInfo(
            @NotNull OCResolveConfiguration configuration,
            @NotNull VirtualFile root,
            @NotNull OCLanguageKind languageKind,
            boolean guessed
        ) {
            this.configuration = configuration;
            this.root = root;
            this.languageKind = languageKind;
            this.guessed = guessed;
        }
    }

    /**
     * Its message tells a test to force clangd on.
     */
    public static class NotAllowedException extends RuntimeException {
        public NotAllowedException() {
            super("Call 'forceClangdOn()' in your test");
        }
    }

    /**
     * Common view over both standard enums, so findLangStandard can return either. ordinal() is
     * the enum's own, so comparisons only make sense within one enum.
     */
    interface KnownLangStandard {
        @NotNull
        String getCommandLineFlag();

        int ordinal();

        /**
         * Returns the matched prefix rather than a boolean: -std=, -std: or /std:, or null. For
         * /std:c++17 it returns /std:, and the id is read after it.
         */
        @Nullable
        static String isStdArgument(@NotNull String arg) {
            if (arg.startsWith("-std=")) {
                return "-std=";
            }
            if (arg.startsWith("-std:")) {
                return "-std:";
            }
            if (arg.startsWith("/std:")) {
                return "/std:";
            }
            return null;
        }
    }

    /**
     * Each constant's first id is the one getCommandLineFlag emits; the others are aliases
     * accepted when parsing. Declaration order matters: getCStandard returns the first constant
     * with an id that prefixes the value, and getLatestStandard returns the last constant.
     */
    enum KnownCStandard implements KnownLangStandard {
        C89("c89", "c90", "iso9899:1990"),
        GNU89("gnu89", "gnu90"),
        ISO9899("iso9899:199409"),
        C99("c99", "iso9899:1999"),
        GNU99("gnu99"),
        C11("c11", "iso9899:2011"),
        GNU11("gnu11"),
        C17("c17"),
        GNU17("gnu17", "gnu18"),
        C2X("c2x"),
        GNU2X("gnu2x"),
        ;

        final @NotNull String @NotNull [] myIds;

        KnownCStandard(@NotNull String @NotNull ... ids) {
            this.myIds = ids;
        }

        @Override
        public @NotNull String getCommandLineFlag() {
          return "-std=" + myIds[0];
        }

        /**
         * Example: -std=gnu18 gives GNU17; a value that no id prefixes gives null.
         */
        public static @Nullable KnownCStandard getCStandard(@NotNull String arg) {
            String stdArgPrefix = KnownLangStandard.isStdArgument(arg);
            if (stdArgPrefix != null) {
                final String rest = arg.substring(stdArgPrefix.length());

                for (KnownCStandard std : values()) {
                    for (String id : std.myIds) {
                        if (rest.startsWith(id)) return std;
                    }
                }
            }
            return null;
        }

        /**
         * The latest standard is whichever constant is declared last, currently GNU2X.
         */
        @NotNull
        public static KnownCStandard getLatestStandard() {
          return values()[values().length - 1];
        }
  }

    /**
     * Ordered oldest to newest with each GNU variant right after its ISO one, so the ordinal
     * comparison in isCpp17OrLater treats gnu++17 and c++17 alike. CPP_LATEST stays last.
     */
    enum KnownCppStandard implements KnownLangStandard {
        CPP_98("c++98"),
        GNU_98("gnu++98"),
        CPP_03("c++03"),
        GNU_03("gnu++03"),
        CPP_11("c++11", "c++0x"),
        GNU_11("gnu++11", "gnu++0x"),
        CPP_14("c++14", "c++1y"),
        GNU_14("gnu++14", "gnu++1y"),
        CPP_17("c++17", "c++1z"),
        GNU_17("gnu++17", "gnu++1z"),
        CPP_20("c++20", "c++2a"),
        GNU_20("gnu++20", "gnu++2a"),
        CPP_23("c++23", "c++2b"),
        GNU_23("gnu++23", "gnu++2b"),
        CPP_LATEST("c++latest"),
        ;

        final @NotNull String @NotNull [] myIds;

        KnownCppStandard(@NotNull String @NotNull ... ids) {
            this.myIds = ids;
        }

        @Override
        @NotNull
        public String getCommandLineFlag() {
          return "-std=" + myIds[0];
        }

        /**
         * Example: a last switch of -std=gnu++17 has an ordinal above CPP_17, so true; -std=c++14,
         * a C standard, or no standard gives false.
         */
        public static boolean isCpp17OrLater(@NotNull CidrCompilerSwitches switches) {
            KnownLangStandard std = findLangStandard(switches);
            return std instanceof KnownCppStandard && std.ordinal() >= CPP_17.ordinal();
        }

        /**
         * Ids match as prefixes of the text after the std prefix, in declaration order;
         * /std:c++latest gives CPP_LATEST.
         */
        public static @Nullable KnownCppStandard getCppStandard(@NotNull String arg) {
            String stdArgPrefix = KnownLangStandard.isStdArgument(arg);
            if (stdArgPrefix != null) {
                final String rest = arg.substring(stdArgPrefix.length());

                for (KnownCppStandard std : values()) {
                    for (String id : std.myIds) {
                        if (rest.startsWith(id)) return std;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the newest numbered standard, the one before CPP_LATEST, so its flag is a
         * concrete -std= value; the assert checks that CPP_LATEST is still last.
         */
        @NotNull
        public static KnownCppStandard getLatestStandard() {
          assert values()[values().length - 1] == CPP_LATEST;
          return values()[values().length - 2];
        }
  }
}
