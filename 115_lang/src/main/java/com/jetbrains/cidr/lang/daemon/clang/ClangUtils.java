/*
 * Builds the compile command that is sent to clangd for one source file, along with the helpers
 * around that clangd integration. getCompilationCommand either takes a user-defined command from
 * project data or calls createCompilationCommand. That method's addCompilerSwitches pipeline
 * rewrites the configured switches before include directories and filtered preprocessor defines
 * are attached. Project user-data keys act as tri-state overrides: a set value wins over
 * ClangdSettings, and for the clangd and indexer switches in unit-test mode the key alone decides.
 * The remaining members locate the bundled or custom clangd, copy it into a WSL distribution, gate
 * logging, build timeout futures on one shared scheduler, write clang-tidy JSON and scan C/C++
 * text.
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
import com.intellij.util.PathUtil;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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

/**
 * Static helpers only; the shared mutable state is clangdRevision, filled lazily by
 * getWslClangdDirPath, and the single-thread ourTimeoutHelper scheduler behind the timeout
 * futures.
 */
public final class ClangUtils {
    @NotNull public static final String CLANG_UNUSED_INCLUDE_DIAG_ID = "clion_unused_include";
    @NonNls public static final String CLANGD_PATH = "CLANGD_PATH";
    @NonNls public static final String QT_CORE = "QtCore";
    /**
     * System-independent form of the WSL UNC share; in a path such as //wsl$/Distro/home/a.cpp the
     * text between this prefix and the next slash, Distro, is what the WSL id helpers cut out.
     */
    @NonNls public static final String SYSTEM_INDEPENDENT_UNC_PREFIX = "//wsl$/";
    @NonNls public static final String DEFAULT_WSL_MNT_PATH = "/mnt/";
    /**
     * Matches the whole output of clangd --version, with DOTALL letting the optional tail span
     * lines; group 1 is the version token, and group 3, the token just before ' based on LLVM', is
     * what getWslClangdDirPath stores as the revision.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("clangd version (\\S*)(?: \\((.*) (.*) based on LLVM (.*) revision\\)(.*))?", Pattern.DOTALL);
    private static final String WSL_CLANGD_DIR_PARENT_PATH = "/tmp";
    /**
     * The revision is appended directly to this base, so each clangd revision gets its own
     * directory under /tmp inside the distribution, and prepareClangBinariesInsideWSL removes
     * other entries that share the base as prefix.
     */
    private static final String WSL_CLANGD_DIR_BASE_PATH = WSL_CLANGD_DIR_PARENT_PATH + "/clangd";

    /**
     * Project overrides for the target triple parts: when one is set, detectArchitecture, detectOS
     * or detectEnvironment returns it without looking at the defines.
     */
    public static final Key<String> CLANGD_ARCHITECTURE = Key.create("CLANGD_ARCHITECTURE");
    public static final Key<String> CLANGD_OS = Key.create("CLANGD_OS");
    public static final Key<String> CLANGD_ENVIRONMENT = Key.create("CLANGD_ENVIRONMENT");
    /**
     * Consulted by getFallbackLanguageStandard only when neither the LANGUAGE_STANDARD feature nor
     * the switches name a standard; unset keys fall back to the latest C or C++ standard.
     */
    public static final Key<OCLanguageStandard> CLANGD_C_LANGUAGE_STANDARD = Key.create("CLANGD_C_LANGUAGE_STANDARD");
    public static final Key<OCLanguageStandard> CLANGD_CXX_LANGUAGE_STANDARD = Key.create("CLANGD_CXX_LANGUAGE_STANDARD");

    /**
     * Tool names that getBuiltinClangToolPath may redirect into the prebuilts tree; other names
     * such as include or cuda_includes always resolve through CidrPathManager.
     */
    private static final List<String> CLANG_BINARIES = Arrays.asList("clangd", "clangd.exe", "clang-tidy", "clang-tidy.exe");
    /**
     * Empty until a version query succeeds; the AtomicReference publishes the value across
     * threads, but two first callers may both run the query.
     */
    @NotNull private static final AtomicReference<String> clangdRevision = new AtomicReference<>("");

    @NotNull public static final Logger LOG = Logger.getInstance(ClangUtils.class.getName());

    /**
     * Matched exactly; the path is the following argument, e.g. --include-directory followed by
     * /usr/include.
     */
    @NonNls
    private static final String[] ourPathOpts = {"--include-directory", "--include-directory-after", "--include-prefix",
            "--include-with-prefix", "--include-with-prefix-after", "--include-with-prefix-before", "--imacros",
            "--include", "-imacros", "-include", "-isysroot"};
    /**
     * Matched as prefixes in this order, and the first hit decides: an exact match means the path
     * follows as the next argument, a longer string carries the path glued on, e.g. -I/usr/include
     * or --include-directory=/usr/include.
     */
    @NonNls
    private static final String[] ourPrefixPathOpts = {"-I", "--include-directory=", "-F", "-idirafter",
            "--include-directory-after=", "-iframework", "-iquote", "-isystem", "-iprefix", "--include-prefix=",
            "-iwithprefix", "--include-with-prefix-after=", "--include-with-prefix=", "-iwithprefixbefore",
            "--include-with-prefix-before=", "-isysroot", "-iwithsysroot", "-imacros", "--imacros=", "-include",
            "--include="};
    /**
     * Digit counts detectEnvironment uses to split an _MSC_FULL_VER value into major and minor
     * parts before the rest.
     */
    private static final int MSVC_MAJOR_LENGTH = 2;
    private static final int MSVC_MINOR_LENGTH = 2;
    /**
     * Dash-written MSVC warning switches: -w or -W, then a level 0-4 or d or e, then exactly four
     * digits, e.g. -wd4996 or -W14996; filterOutOrFixUnknownArguments drops them.
     */
    private static final Pattern VS_WARNINGS = Pattern.compile("^-[wW](?:[0-4]|d|e)[0-9]{4}$");

    /**
     * Outside unit-test mode this is always true; inside tests only a CLANGD_ON forced to true
     * allows clangd.
     */
    public static boolean isClangdAllowed(@NotNull Project project) {
        return !ApplicationManager.getApplication().isUnitTestMode() || project.getUserData(CLANGD_ON) == Boolean.TRUE;
    }

    /**
     * Same rule for the indexer, keyed by CLANGD_INDEXER_ON.
     */
    public static boolean isClangdIndexerAllowed(@NotNull Project project) {
        return !ApplicationManager.getApplication().isUnitTestMode() || project.getUserData(CLANGD_INDEXER_ON) == Boolean.TRUE;
    }

    /**
     * Define entries are full '#define ...' lines, so the space before the name matches entries
     * such as '#define __has_include(x) 1'.
     */
    public static boolean isBlacklistedPPDefine(@NotNull String macro) {
        return macro.contains(" __has_include") || macro.contains(" __has_cpp_attribute");
    }

    /**
     * Returns a new filtered list; both define lists this class builds pass through it before
     * reaching clangd or the target detection.
     */
    @NotNull
    public static List<String> filterPPDefines(@NotNull List<String> defines) {
        return ContainerUtil.filter(defines, (define) -> !isBlacklistedPPDefine(define));
    }

    /**
     * Resolves the compiler settings for the language kind and root file and substitutes
     * placeholders for a missing compiler kind (UnknownCompilerKind), executable (a File named
     * unknown) or working directory (an empty File), so these three are never null afterwards. A
     * null resolveInfo yields null, which getCompilationCommand logs and gives up on.
     */
    @Nullable
    public static CLionCompilationInfo getCLionCompilationInfo(@NotNull Project project, @Nullable ResolveInfo resolveInfo) {
        if (resolveInfo == null) return null;
        final OCResolveConfiguration configuration = resolveInfo.configuration;
        final VirtualFile root = resolveInfo.root;
        final OCLanguageKind languageKind = resolveInfo.languageKind;
        final OCCompilerSettings compilerSettings = configuration.getCompilerSettings(languageKind, root);
        OCCompilerKind compilerKind = compilerSettings.getCompilerKind() != null ? compilerSettings.getCompilerKind() : UnknownCompilerKind.INSTANCE;
        File compilerExecutable = compilerSettings.getCompilerExecutable() != null ? compilerSettings.getCompilerExecutable() : new File("unknown");
        File compilerWorkingDir = compilerSettings.getCompilerWorkingDir() != null ? compilerSettings.getCompilerWorkingDir() : new File("");
        final List<HeadersSearchPath> headerPaths = compilerSettings.getHeadersSearchPaths();
        return new CLionCompilationInfo(project, configuration, compilerSettings, compilerKind, compilerExecutable, compilerWorkingDir, root, headerPaths, languageKind, resolveInfo.guessed);
    }

    /**
     * Prefers C++ search paths, then C, then the first non-empty list among all compiler settings;
     * returns an empty list when none has any.
     */
    @NotNull
    private static List<HeadersSearchPath> findHeadersSearchPaths(@NotNull final OCResolveConfiguration config) {
        List<HeadersSearchPath> headersSearchPaths = config.getCompilerSettings(CLanguageKind.CPP).getHeadersSearchPaths();
        if (!headersSearchPaths.isEmpty()) {
            return headersSearchPaths;
        }

        headersSearchPaths = config.getCompilerSettings(CLanguageKind.C).getHeadersSearchPaths();
        if (!headersSearchPaths.isEmpty()) return headersSearchPaths;

        return config.getAllCompilerSettings().map(it -> it.getHeadersSearchPaths()).filter(it -> !it.isEmpty()).findFirst().orElse(Collections.emptyList());
    }

    /**
     * Returns the distribution id shared by all sources, or empty when there are no sources, a
     * source lies outside //wsl$/, or two sources name different distributions. Example:
     * //wsl$/D/a.cpp and //wsl$/D/b.cpp give D; adding //wsl$/E/c.cpp gives empty.
     */
    private static String wslMsIdFromSourceFiles(@NotNull final OCResolveConfiguration config) {
        if (config.getSources().isEmpty()) {
            return "";
        }
        String foundWslMsId = "";
        for (VirtualFile src : config.getSources()) {
            final @NonNls @NotNull String path = src.getPath();
            if (!src.getPath().startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX)) {
                return "";
            }
            final int afterWslIndex = path.indexOf("/", SYSTEM_INDEPENDENT_UNC_PREFIX.length());
            final String curWslMsId = path.substring(SYSTEM_INDEPENDENT_UNC_PREFIX.length(), afterWslIndex);
            if (foundWslMsId.isEmpty()) {
                foundWslMsId = curWslMsId;
            } else if (!foundWslMsId.equals(curWslMsId)) {
                return "";
            }
        }
        return foundWslMsId;
    }

    /**
     * Null means no configuration could be picked, which getCurrentWslMsId treats as not WSL; an
     * empty list means the picked configuration has no search paths.
     */
    @Nullable
    public static List<HeadersSearchPath> headerSearchPathsForProject(@NotNull final Project project) {
        @NotNull final List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();
        final OCResolveConfiguration config = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).first;
        if (config == null) {
            return null;
        }
        return findHeadersSearchPaths(config);
    }

    /**
     * Fallback for getCurrentWslMsId when the picked configuration has no header search paths; no
     * configuration gives empty.
     */
    private static String wslMsIdFromSourceFiles(@NotNull final Project project) {
        @NotNull final List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();
        final OCResolveConfiguration config = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).first;
        if (config == null) {
            return "";
        }
        return wslMsIdFromSourceFiles(config);
    }

    /**
     * Returns empty when the registry flag is off or no distribution is found. The first built-in
     * header path under //wsl$/ decides, e.g. //wsl$/D/usr/include yields D; non-built-in paths
     * are ignored, and the source files decide only when the configuration has no search paths at
     * all.
     */
    @NotNull
    public static String getCurrentWslMsId(@NotNull final Project project) {
        if (!Registry.is("clion.clang.clangd.copy.to.wsl")) {
            return "";
        }
        final List<HeadersSearchPath> headersSearchPaths = headerSearchPathsForProject(project);
        if (headersSearchPaths == null) {
            return "";
        }

        if (headersSearchPaths.isEmpty()) {
            return wslMsIdFromSourceFiles(project);
        }

        for (HeadersSearchPath path : headersSearchPaths) {
            // Normalised to forward slashes first, so a backslash-written UNC path also matches
            // the prefix.
            final @NonNls @NotNull String pathStr = FileUtil.toSystemIndependentName(path.getPath());
            if (path.isBuiltInHeaders() && pathStr.startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX)) {
                final int afterWslIndex = pathStr.indexOf("/", SYSTEM_INDEPENDENT_UNC_PREFIX.length());
                return pathStr.substring(SYSTEM_INDEPENDENT_UNC_PREFIX.length(), afterWslIndex);
            }
        }
        return "";
    }

    /**
     * ThisWithPath: the path is glued to the option; NextWithPath: the next argument is the path;
     * NotAPathOpt: neither.
     */
    public enum PathOptType {ThisWithPath, NextWithPath, NotAPathOpt}

    @NotNull
    public static PathOptType getPathOptType(@NotNull String option) {
        return getPathOptInfo(option).type;
    }

    /**
     * Carries the matched prefix as well as the type, so callers can split a glued option into
     * prefix and path.
     */
    public static final class PathOptInfo {
        @NotNull public final PathOptType type;
        @NlsSafe @NotNull public final String opt;

        public PathOptInfo(@NotNull PathOptType type, @NlsSafe @NotNull String opt) {
            this.type = type;
            this.opt = opt;
        }
    }

    /**
     * Checks the special case, then exact options, then prefixes. Examples: -isystem alone is
     * NextWithPath; -isystem/usr/inc is ThisWithPath with opt -isystem; -include-pch is
     * ThisWithPath under the -include prefix, which is why filterOutSearchPaths intercepts it
     * first; -O2 is NotAPathOpt with opt equal to the input.
     */
    @NotNull
    public static PathOptInfo getPathOptInfo(@NonNls @NotNull String option) {
        // -I- carries no path even though it starts with -I, so it is excluded before the prefix
        // loop would classify it as ThisWithPath.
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
     * Appends each option to transformed, converting paths for where clangd runs: through the
     * converter in WSL mode, otherwise as system-dependent names. nextIsPathOption carries a
     * NextWithPath decision into the next iteration. Example on Windows: [-I, C:/inc,
     * -isystemC:/sys] becomes [-I, C:\inc, -isystemC:\sys]. MSVC-style -std:c++17 becomes
     * -std=c++17.
     */
    public static void addPreparedCompilerOptions(@NotNull List<String> transformed, @NotNull List<String> original, ClangUrlConverter converter) {
        boolean nextIsPathOption = false;
        for (String option : original) {
            if (nextIsPathOption) {
                if (converter.isWslMode()) {
                    option = converter.fixWslPathWhenRequired(option);
                } else {
                    option = FileUtil.toSystemDependentName(option);
                }
                nextIsPathOption = false;
            } else if (option.startsWith("-std:")) {
                option = option.replaceFirst(":", "=");
            } else {
                final @NotNull PathOptInfo optInfo = getPathOptInfo(option);
                switch (optInfo.type) {
                    case NextWithPath -> nextIsPathOption = true;
                    case ThisWithPath -> {
                        if (converter.isWslMode()) {
                            // Only the part after the matched prefix is converted, so the option
                            // prefix itself stays unchanged.
                            option = optInfo.opt + converter.fixWslPathWhenRequired(option.substring(optInfo.opt.length()));
                        } else {
                            option = FileUtil.toSystemDependentName(option);
                        }
                    }
                }
            }
            transformed.add(option);
        }
    }
    /**
     * Builds the clangd compile command for file. A user-defined command for the input file is
     * used verbatim. Otherwise the arguments are, in order: executable, isolation flags, IDE
     * version macros, the prepared switches, the macros file, optional C++20 module flags, '--'
     * and the entry file. Returns null when no compilation info exists or the command cannot be
     * built.
     */
    public static @Nullable ClangdCompilationCommand getCompilationCommand(@NotNull ClangUrlConverter converter, @NotNull Project project,
                                                                           @NotNull VirtualFile file, @NotNull @NonNls String pathToMacrosFile,
                                                                           @NotNull Cpp20ModulesContext cpp20Paths, @Nullable ResolveInfo resolveInfo) {
        // Reading configurations and compiler settings needs read access, so callers must already
        // hold it.
        ApplicationManager.getApplication().assertReadAccessAllowed();

        final CLionCompilationInfo ccInfo = getCLionCompilationInfo(project, resolveInfo);
        if (ccInfo == null) {
            if (ClangDebugLevel.isWarnOrMore()) CidrLogService.logOnce(Level.WARNING, "Failed to get or create compile command for file " + file.getPath());
            return null;
        }

        // Starts at the default; guessed configurations are marked with with(2), and a
        // user-defined command resets it to the default again.
        Trustworthiness trustworthiness = new Trustworthiness();
        if (ccInfo.isGuessed()) {
            trustworthiness = trustworthiness.with(2);
        }

        final ClangCompilationCommand clangCommand;
        try {
            // false makes the resolve root the entry file, so for any file other than the root the
            // command compiles the root while inputFile still names file.
            clangCommand = createCompilationCommand(converter, file, ccInfo, false);
        }
        catch (IOException ex) {
            LOG.error("Failed to get or create compile command for file " + file.getPath(), ex);
            return null;
        }

        String entryFileUri = converter.toUri(clangCommand.entryFile);

        final List<String> compilerOptions = new ArrayList<>();
        final Map<String, List<String>> userCompilationCommands = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
        final boolean isWsl = converter.isWslMode();
        // User commands are keyed by the host path of the input file.
        if (userCompilationCommands != null && userCompilationCommands.containsKey(clangCommand.inputFile.getPath())) {
            compilerOptions.addAll(userCompilationCommands.get(clangCommand.inputFile.getPath()));
            // the last user option, if it is an existing file, becomes the entry file
            if (compilerOptions.size() > 0) {
                String userEntryFile = compilerOptions.get(compilerOptions.size() - 1);
                // Checked on the host file system; when the last option is a flag or an absent
                // path, the URI of the resolve root is kept.
                if (Files.exists(Paths.get(userEntryFile))) {
                    entryFileUri = converter.toUri(new File(userEntryFile), false);
                }
            }
            trustworthiness = new Trustworthiness();
        } else {
            // The executable comes first, followed by switches that keep clang from adding its own
            // standard include and library directories, so the search paths come from the
            // configuration; -ibuiltininc re-enables clang's builtin headers when the registry
            // flag is on.
            compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));
            compilerOptions.add("-nostdinc");
            compilerOptions.add("-nostdlib");
            compilerOptions.add("-nocudalib");
            compilerOptions.add("-nostdlibinc");
            if (Registry.is("clion.clang.clangd.use.builtin.includes")) {
                compilerOptions.add("-ibuiltininc");
            }
            compilerOptions.add("-ccc-no-implicit-pch-or-pth");

            // One define per IDE variable; with name FOO and version number N this gives
            // -D__FOO__=NL.
            final List<String> ideMacros =
                    ContainerUtil.map(PredefinedVariables.getIDEVariables(), (macro) -> String.format("-D__%s__=%sL", macro, PredefinedVariables.getVersionNumber()));
            compilerOptions.addAll(ideMacros);

            addPreparedCompilerOptions(compilerOptions, clangCommand.compilerOptions, converter);

            // An empty converted path suppresses the option; otherwise the path is glued directly
            // onto -imacros.
            final String macroFile = converter.path2ClangdPath(new File(pathToMacrosFile), false);
            if (!macroFile.isEmpty()) {
                compilerOptions.add("-imacros" + macroFile);
            }
            // Emitted only when all three module paths are set; each path is converted for WSL,
            // and each -Xclang forwards the option that follows it to the frontend.
            if (!cpp20Paths.modulesCachePath.isEmpty() && !cpp20Paths.moduleMapPath.isEmpty() && !cpp20Paths.cpp20ModuleMapPath.isEmpty()) {
                compilerOptions.add("-fmodules");
                compilerOptions.add("-fcxx-modules");
                compilerOptions.add("-fno-implicit-module-maps");
                compilerOptions.add("-fno-builtin-module-map");
                final String moduleCachePath = converter.fixWslPathWhenRequired(cpp20Paths.modulesCachePath);
                compilerOptions.add("-fprebuilt-module-path=" + moduleCachePath);
                compilerOptions.add("-Xclang");
                final String moduleMapPath = converter.fixWslPathWhenRequired(cpp20Paths.moduleMapPath);
                compilerOptions.add("-fmodule-map-file=" + moduleMapPath);
                compilerOptions.add("-Xclang");
                final String cpp20ModuleMapPath = converter.fixWslPathWhenRequired(cpp20Paths.cpp20ModuleMapPath);
                compilerOptions.add("-fcpp20-module-map-file=" + cpp20ModuleMapPath);
                compilerOptions.add("-Xclang");
                compilerOptions.add("-fallow-pcm-with-compiler-errors");
            }

            // '--' ends option parsing, so the entry file after it is never read as an option.
            compilerOptions.add("--");

            // The entry file is passed as the path part of its URI; on Windows outside WSL
            // /C:/src/a.cpp loses its leading slash and becomes C:/src/a.cpp.
            String path = URI.create(entryFileUri).getPath();
            if (SystemInfo.isWindows && !converter.isWslMode() && path.startsWith("/")) {
                // URI path starts with a slash on Windows, so remove it
                path = path.substring(1);
            }
            compilerOptions.add(path);
        }

        // An empty define string is sent as null.
        final String macroDefinitions = StringUtil.isNotEmpty(clangCommand.preprocessorDefines) ? clangCommand.preprocessorDefines : null;

        // In WSL mode the working directory is sent as the converter's URI; otherwise it stays the
        // absolute host path from createCompilationCommand.
        String workingDir = clangCommand.workingDir;
        if (isWsl) {
            workingDir = FileUtil.toSystemIndependentName(workingDir);
            workingDir = converter.toUri(new File(workingDir), false);
        }
        // Uses the host compiler kind when the features carry one, so a configuration whose host
        // compiler is MSVC follows the MSVC registry flag.
        final OCCompilerKind compKind = getCompilerKind(ccInfo);
        boolean usePredefines = compKind == MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines.msvc")
                                || compKind != MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines");

        // Input and entry file go in as URIs, while the argument list carries the entry file as a
        // plain path after '--'.
        final ClionCompileCommandParams compileCommandParams =
                new ClionCompileCommandParams(converter.toUri(clangCommand.inputFile), entryFileUri, workingDir,
                                              compilerOptions, "/dev/null", usePredefines);

        return new ClangdCompilationCommand(compileCommandParams, macroDefinitions, trustworthiness);
    }

    /**
     * Recognises these diagnostics by message prefix alone.
     */
    public static boolean isFromIncludedFile(@NotNull ClangDiagnostic diag) {
        return StringUtil.startsWith(diag.getMessage(), "In included file:");
    }

    /**
     * Collects, in order, the rewritten compiler switches, the Qt macro directories, the include
     * directories and -ferror-limit=0, which removes clang's limit on reported errors. Throws
     * ProcessCanceledException if the project was disposed. Defines pass filterPPDefines and then
     * preparePreprocessorDefines, which also appends the intrinsic aliases.
     */
    private static @NotNull ClangCompilationCommand createCompilationCommand(@NotNull ClangUrlConverter converter, @NotNull VirtualFile inputVirtualFile,
                                                                             @NotNull CLionCompilationInfo info, boolean useInputFileAsEntryFile) throws IOException {
        if (info.getProject().isDisposed()) {
            throw new ProcessCanceledException();
        }

        final CidrSwitchBuilder compilerOptions = new CidrSwitchBuilder();

        final VirtualFile rootVirtualFile = info.getRootVirtualFile();

        VirtualFile inputFile = inputVirtualFile;
        VirtualFile entryFile = useInputFileAsEntryFile ? inputVirtualFile : rootVirtualFile;

        final OCResolveConfiguration configuration = info.getConfiguration();
        final OCLanguageKind languageKind = info.getLanguageKind();
        final OCCompilerKind compiler = info.getCompilerKind();
        final File compilerWorkingDir = info.getCompilerWorkingDir();

        List<String> preprocessorDefines = filterPPDefines(configuration.getCompilerSettings(languageKind, rootVirtualFile).getPreprocessorDefines());
        String compilerExecutable;
        // For MSVC and clang-cl the command names clang or clang++ instead of the configured
        // executable; any other kind keeps the configured executable's absolute path.
        if (compiler == MSVCCompilerKind.INSTANCE || compiler == ClangClCompilerKind.INSTANCE) {
            // Entries are full "#define" lines, so a line defining "__cplusplus" selects clang++.
            if (ContainerUtil.exists(preprocessorDefines, define -> define.equals("__cplusplus") ||
                                                                    define.equals("#define __cplusplus") ||
                                                                    define.startsWith("#define __cplusplus "))) {
                compilerExecutable = "clang++";
            } else {
                compilerExecutable = "clang";
            }
        } else {
            compilerExecutable = info.getCompilerExecutable().getAbsolutePath();
        }

        addCompilerSwitches(converter, info, compilerOptions);
        addQobjectDefsDirectories(info, compilerOptions);
        addIncludeDirectories(info, compilerOptions);
        compilerOptions.addSingleRaw("-ferror-limit=0");

        return new ClangCompilationCommand(inputFile, entryFile, compilerWorkingDir.getAbsolutePath(),
                                           compilerExecutable, compilerOptions.getArgs(), preparePreprocessorDefines(preprocessorDefines));
    }

    /**
     * Rewrites the configured switches in a fixed order and appends them to switchBuilder. -Xclang
     * pairs and /clang: options are pulled out first so later filters cannot drop their payloads;
     * an -Xclang -I/x pair would otherwise lose -I/x in filterOutSearchPaths. They are appended
     * raw after the other switches. Search paths are dropped here, and addIncludeDirectories later
     * adds the header paths from the compilation info. Flags that only add run after the rewritten
     * switches, with user flags from settings last.
     */
    private static void addCompilerSwitches(@NotNull ClangUrlConverter converter, @NotNull CLionCompilationInfo ccInfo, @NotNull CidrSwitchBuilder switchBuilder) {
        OCCompilerSettings compilerSettings = ccInfo.getCompilerSettings();
        CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();
        if (compilerSwitches == null) {
            compilerSwitches = CidrCompilerSwitches.EMPTY;
        }

        // For CUDA the host compiler flags replace the regular switches when the features hold
        // them as a CidrCompilerSwitches value.
        if (ccInfo.getLanguageKind().isCuda()) {
            Map<OCCompilerFeatures.Type<?>, ?> compilerFeatures = compilerSettings.getCompilerFeatures();
            Object hostCompilerSwitches = compilerFeatures.get(OCCompilerFeatures.HostCompilerFlags.HOST_COMPILER_FLAGS);
            if (hostCompilerSwitches instanceof CidrCompilerSwitches) {
                compilerSwitches = (CidrCompilerSwitches) hostCompilerSwitches;
            }
        }

        // Newline-joined defines; the target helpers search this text by substring and read macro
        // values up to the next newline.
        final String definesString = StringUtil.join(filterPPDefines(ccInfo.getConfiguration()
                .getCompilerSettings(ccInfo.getLanguageKind(), ccInfo.getRootVirtualFile())
                .getPreprocessorDefines()), "\n");

        final List<String> XClangArgs = new ArrayList<>();
        compilerSwitches = filterOutAndCollectXClangArgs(compilerSwitches, XClangArgs);

        compilerSwitches = filterOutSearchPaths(compilerSwitches);
        compilerSwitches = filterOutOrFixUnknownArguments(ccInfo, compilerSwitches);

        compilerSwitches = addLanguageStandardIfNeeded(ccInfo, definesString, compilerSwitches);

        compilerSwitches = addGccConceptsIfNeeded(ccInfo, compilerSwitches);

        // Runs after the standard was pinned, so addGccConceptsIfNeeded has already turned a GCC
        // -fconcepts into -std=c++20; this filter drops -fconcepts for the other kinds too.
        compilerSwitches = filterOutErroneousFlags(compilerSwitches);
        compilerSwitches = addSizedDeallocation(compilerSwitches, ccInfo.getCompilerSettings());

        switchBuilder.addAll(compilerSwitches);

        switchBuilder.addAllRaw(XClangArgs);

        // These additions look at the rewritten compilerSwitches, so an existing -x or --target=
        // there suppresses the one they would add.
        addInputLanguageIfNeeded(ccInfo, compilerSwitches, switchBuilder);
        addTargetIfNeeded(ccInfo, definesString, compilerSwitches, switchBuilder);
        addCompatibilityModeIfNeeded(ccInfo, compilerSwitches, switchBuilder);
        addCudaIncludeIfNeeded(converter, ccInfo, compilerSwitches, switchBuilder);
        addCudaSwitches(ccInfo, switchBuilder);
        applyUserFlags(ccInfo.getProject(), switchBuilder);
    }

    /**
     * With {@code -fconcepts} flag enabled, we need to set the std of the translation unit to C++20.
     */
    private static @NotNull CidrCompilerSwitches addGccConceptsIfNeeded(@NotNull CLionCompilationInfo ccInfo, @NotNull CidrCompilerSwitches compilerSwitches) {
        if (ccInfo.getCompilerKind() != GCCCompilerKind.INSTANCE) return compilerSwitches;
        List<String> flags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
        boolean hasConceptsFlag = flags.stream().anyMatch(it -> it.equals("-fconcepts"));
        if (!hasConceptsFlag) return compilerSwitches;

        int cxxStandardIdx = ContainerUtil.indexOf(flags, it -> it.startsWith("-std="));
        if (cxxStandardIdx == -1) flags.add("-std=c++20");
        else flags.set(cxxStandardIdx, "-std=c++20");
        flags.remove("-fconcepts");
        return new CidrCompilerSwitches(flags);
    }

    /**
     * Only for the CUDA language kind; each -Xclang forwards the flag after it to the clang
     * frontend.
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
     * Adds -x with the matching language unless the switches already contain a separate -x
     * argument; the four C family kinds and CUDA are mapped, and other CLanguageKind values only
     * log a warning.
     */
    private static void addInputLanguageIfNeeded(@NotNull CLionCompilationInfo ccInfo, @NotNull CidrCompilerSwitches compilerSwitches, @NotNull CidrSwitchBuilder switchBuilder) {
        for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
            if (arg.equals("-x")) {
                return;
            }
        }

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
        } else if (kind instanceof CUDALanguageKind) {
            switchBuilder.addSingleRaw("-x");
            switchBuilder.addSingleRaw("cuda");
        }
    }

    /**
     * The host compiler kind from the compiler features wins over the configured kind; this choice
     * drives the compatibility flags and the predefines setting.
     */
    private static @NotNull OCCompilerKind getCompilerKind(@NotNull CLionCompilationInfo ccInfo) {
        Map<OCCompilerFeatures.Type<?>, ?> features = ccInfo.getCompilerSettings().getCompilerFeatures();
        if (features.containsKey(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND)) {
            return (OCCompilerKind)features.get(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND);
        }
        return ccInfo.getCompilerKind();
    }

    /**
     * Three independent additions: -fms-compatibility for MSVC and clang-cl;
     * -frelaxed-template-template-args for MSVC or GCC compiling C++ at C++17 or later; and one
     * more compatibility flag whenever the DATA_PLACEMENT_OPERATOR feature is present.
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
     * cuda_wrappers is added before the header directory itself, so its headers are found first;
     * both are glued -isystem options.
     */
    private static void addCudaIncludeIfNeeded(@NotNull ClangUrlConverter converter, @NotNull CLionCompilationInfo ccInfo, @NotNull CidrCompilerSwitches compilerSwitches, @NotNull CidrSwitchBuilder switchBuilder) {
        if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) {
            return;
        }

        String cudaWrapperPath = getClangCudaHeaderDir(converter) + "/cuda_wrappers";
        switchBuilder.addSingleRaw("-isystem" + cudaWrapperPath);
        String cudaIncludePath = getClangCudaHeaderDir(converter);
        switchBuilder.addSingleRaw("-isystem" + cudaIncludePath);
    }

    /**
     * Picks the standard to pin. It takes the LANGUAGE_STANDARD feature, or, when the switches
     * name no standard either, the value from getFallbackLanguageStandard. GCC gets the GNU
     * variant and other kinds the strict one, e.g. CPP17 under GCC maps to GNU_17. If the feature
     * is absent but the switches already name a standard, nothing changes.
     */
    @NotNull
    static CidrCompilerSwitches addLanguageStandardIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                            @NotNull String definesString,
                                                            @NotNull CidrCompilerSwitches compilerSwitches) {
        OCLanguageStandard featureStd = (OCLanguageStandard)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);
        final boolean gnuMode = ccInfo.getCompilerKind() == GCCCompilerKind.INSTANCE;

        Object knownStd = null;
        if (featureStd == null && KnownLangStandard.findLangStandard(compilerSwitches) == null) {
            featureStd = getFallbackLanguageStandard(ccInfo.getLanguageKind(), ccInfo.getProject());
        }

        if (featureStd == OCLanguageStandard.CPP98) {
            knownStd = gnuMode ? KnownCppStandard.GNU_98 : KnownCppStandard.CPP_98;
        } else if (featureStd == OCLanguageStandard.CPP11) {
            knownStd = gnuMode ? KnownCppStandard.GNU_11 : KnownCppStandard.CPP_11;
        } else if (featureStd == OCLanguageStandard.CPP14) {
            knownStd = gnuMode ? KnownCppStandard.GNU_14 : KnownCppStandard.CPP_14;
        } else if (featureStd == OCLanguageStandard.CPP17) {
            knownStd = gnuMode ? KnownCppStandard.GNU_17 : KnownCppStandard.CPP_17;
        } else if (featureStd == OCLanguageStandard.CPP20) {
            knownStd = gnuMode ? KnownCppStandard.GNU_20 : KnownCppStandard.CPP_20;
        } else if (featureStd == OCLanguageStandard.CPP23) {
            knownStd = gnuMode ? KnownCppStandard.GNU_23 : KnownCppStandard.CPP_23;
        } else if (featureStd == OCLanguageStandard.C89) {
            knownStd = gnuMode ? KnownCStandard.GNU89 : KnownCStandard.C89;
        } else if (featureStd == OCLanguageStandard.C99) {
            knownStd = gnuMode ? KnownCStandard.GNU99 : KnownCStandard.C99;
        } else if (featureStd == OCLanguageStandard.C11) {
            knownStd = gnuMode ? KnownCStandard.GNU11 : KnownCStandard.C11;
        } else if (featureStd == OCLanguageStandard.C17) {
            knownStd = gnuMode ? KnownCStandard.GNU17 : KnownCStandard.C17;
        } else if (featureStd == OCLanguageStandard.C23) {
            knownStd = gnuMode ? KnownCStandard.GNU2X : KnownCStandard.C2X;
        }

        if (knownStd != null) {
            return setLangStandard((KnownLangStandard)knownStd, compilerSwitches);
        }

        return compilerSwitches;
    }

    /**
     * C++ and CUDA read the C++ key, every other kind the C key; an unset key gives the latest
     * known standard.
     */
    private static @NotNull OCLanguageStandard getFallbackLanguageStandard(@NotNull OCLanguageKind languageKind, @NotNull Project project) {
        if (languageKind.isCpp() || languageKind.isCuda()) {
            OCLanguageStandard keyLangStandard = project.getUserData(CLANGD_CXX_LANGUAGE_STANDARD);
            return keyLangStandard != null ? keyLangStandard : OCLanguageStandard.latestCpp();
        } else {
            OCLanguageStandard keyLangStandard = project.getUserData(CLANGD_C_LANGUAGE_STANDARD);
            return keyLangStandard != null ? keyLangStandard : OCLanguageStandard.latestC();
        }
    }

    /**
     * Appends the flag only when the switches don't already resolve to this standard; a different
     * existing -std stays in the list ahead of the new one.
     */
    @NotNull
    private static CidrCompilerSwitches setLangStandard(@NotNull KnownLangStandard std, @NotNull CidrCompilerSwitches switches) {
        if (std != KnownLangStandard.findLangStandard(switches)) {
            final List<String> updatedFlags = new ArrayList<>(switches.getList(CidrCompilerSwitches.Format.RAW));
            updatedFlags.add(std.getCommandLineFlag());
            return new CidrCompilerSwitches(updatedFlags);
        }
        return switches;
    }

    /**
     * Adds --target= unless a glued --target= is already present. The triple is
     * architecture-unknown-os-environment, e.g. defines containing __x86_64__ and __linux__ give
     * x86_64-unknown-linux-unknown. Without a known architecture, a 4-byte size_t picks le32 and
     * an 8-byte one le64; any other size adds nothing.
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
            String architecture = detectArchitecture(ccInfo.getProject(), definesString);
            String vendor = "unknown";
            String os = detectOS(ccInfo.getProject(), definesString);
            String environment = detectEnvironment(ccInfo.getProject(), definesString, architecture);

            if (architecture != null) {
                switchBuilder.addSingleRaw("--target=" + architecture + "-" + vendor + "-" + os + "-" + environment);
            } else {
                Short sizeTSize = (Short)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.TypeSize.SIZE_T);
                if (sizeTSize != null) {
                    // pick a generic target matching the size of size_t
                    switch (sizeTSize) {
                        case 4 -> switchBuilder.addSingleRaw("--target=le32-unknown-nacl-unknown");
                        case 8 -> switchBuilder.addSingleRaw("--target=le64-unknown-unknown-unknown");
                        default -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the key is unset and no family matches. RISC-V width comes from
     * __riscv_xlen: 32 gives riscv32, and any other, absent or unparsable value gives riscv64.
     */
    private static @Nullable String detectArchitecture(@NotNull Project project, @NotNull String defines) {
        String forced = project.getUserData(CLANGD_ARCHITECTURE);
        if (forced != null) return forced;
        String architecture = null;

        // The order matters because the checks use substring matching. 64-bit x86 is tested before
        // the i386 family, and "__powerpc64__" is tested before "__powerpc__", so a define set
        // containing both reports powerpc64.
        if (defines.contains("__x86_64__") ||
            defines.contains("__amd64__") ||
            defines.contains("_M_X64") ||
            defines.contains("_M_AMD64")) {
            architecture = "x86_64";
        } else if (defines.contains("__i386__") ||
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
        } else if (defines.contains("__aarch64__") ||
                   defines.contains("_M_ARM64")) {
            architecture = "arm64";
        } else if (defines.contains("__arm__") ||
                   defines.contains("_M_ARM")) {
            architecture = "arm";
        } else if (defines.contains("__mips__")) {
            architecture = "mips";
        } else if (defines.contains("__powerpc64__")) {
            architecture = "powerpc64";
        } else if (defines.contains("__powerpc__") ||
                   defines.contains("_M_PPC")) {
            architecture = "powerpc";
        } else if (defines.contains("__riscv")) {
            architecture = getIntValueOfMacroOr(defines, "__riscv_xlen", 64) == 32 ? "riscv32" : "riscv64";
        } else if (defines.contains("__AVR__")) {
            architecture = "avr";
        }
        return architecture;
    }


    /**
     * The project key wins; Apple defines are checked before Windows, Linux and FreeBSD, and
     * anything else reports unknown.
     */
    private static @NotNull String detectOS(@NotNull Project project, @NotNull String defines) {
        String forced = project.getUserData(CLANGD_OS);
        if (forced != null) return forced;
        if (defines.contains("__APPLE__") ||
            defines.contains("__MACH__")) {
            return "darwin";
        } else if (defines.contains("_WIN32") ||
                   defines.contains("_WIN64")) {
            return "windows";
        } else if (defines.contains("__linux__")) {
            return "linux";
        } else if (defines.contains("__FreeBSD__")) {
            return "freebsd";
        }
        return "unknown";
    }

    /**
     * Chooses the environment part of the triple. For MSVC the _MSC_FULL_VER value splits into two
     * digits, two digits and the rest, e.g. 193331630 gives msvc19.33.31630; a value of four
     * characters or fewer falls through to unknown. RISC-V float ABI defines choose ilp32 names
     * for riscv32 and lp64 names otherwise.
     */
    private static @NotNull String detectEnvironment(@NotNull Project project, @NotNull String defines, @Nullable String architecture) {
        String forced = project.getUserData(CLANGD_ENVIRONMENT);
        if (forced != null) return forced;
        if (defines.contains("__CYGWIN__")) {
            return "cygnus";
        } else if (defines.contains("__MINGW32__") ||
                   defines.contains("__MINGW64__")) {
            return "gnu";
        } else if (defines.contains("_MSC_FULL_VER")) {
            // The +1 skips the separator after the name; the value runs to the next newline, and
            // without one the result is unknown.
            int versionStartPos = defines.indexOf("_MSC_FULL_VER") + "_MSC_FULL_VER".length() + 1;
            int versionEndPos = defines.indexOf('\n', versionStartPos);
            if (versionStartPos < 0 || versionEndPos < 0) {
                return "unknown";
            }
            String version = defines.substring(versionStartPos, versionEndPos);
            if (version.length() > 4) {
                return "msvc" + version.substring(0, MSVC_MAJOR_LENGTH) +
                       "." + version.substring(MSVC_MAJOR_LENGTH, MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) +
                       "." + version.substring(MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH);
            }

        } else if (defines.contains("__riscv_float_abi_single")) {
            return StringUtil.equals(architecture, "riscv32") ? "ilp32f" : "lp64f";
        } else if (defines.contains("__riscv_float_abi_double")) {
            return StringUtil.equals(architecture, "riscv32") ? "ilp32d" : "lp64d";
        } else if (defines.contains("__riscv_abi_rve")) {
            return "ilp32e";
        } else if (defines.contains("__riscv_float_abi_soft")) {
            // no default environment yet for riscv
            return "unknown";
        }

        return "unknown";
    }

    /**
     * Reads from one character past the first occurrence of macroName up to the next newline. It
     * returns null when the name is absent or no newline follows, as for a value on the last line.
     * Example: '#define W 32\n' with W gives '32'.
     */
    @Nullable
    private static String getStringValueOfMacro(@NotNull String defines, @NotNull String macroName) {
        int indexOfMacroName = defines.indexOf(macroName);
        if (indexOfMacroName >= 0) {
            int indexOfMacroValue = indexOfMacroName + macroName.length() + 1; // skip the separator after the macro name
            int indexOfEndOfMacroDefinition = defines.indexOf('\n', indexOfMacroValue);
            if (indexOfEndOfMacroDefinition >= 0) {
                return defines.substring(indexOfMacroValue, indexOfEndOfMacroDefinition);
            }
        }
        return null;
    }

    /**
     * Parses the trimmed value; a value such as 32U fails to parse and yields null.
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
        return null;
    }

    private static int getIntValueOfMacroOr(@NotNull String defines, @NotNull String macroName, int defaultValue) {
        Integer value = getIntValueOfMacro(defines, macroName);
        return value != null ? value : defaultValue;
    }

    /**
     * Drops defines whose text starts with a definition of a feature-test or target-test function
     * macro, of several GCC builtins spelled with exactly these parameter lists, or of
     * __extension__. Every remaining entry is followed by a newline, and the intrinsic aliases are
     * appended after them.
     */
    private static String preparePreprocessorDefines(@NotNull List<String> defines) {
        Stream<String> definesStream = defines.stream();
        definesStream = definesStream.filter(define -> {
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
                // clang macros
                define.startsWith("#define __is_target_arch(") ||
                define.startsWith("#define __is_target_vendor(") ||
                define.startsWith("#define __is_target_os(") ||
                define.startsWith("#define __is_target_environment(") ||
                define.startsWith("#define __is_target_variant_os(") ||
                define.startsWith("#define __is_target_variant_environment(")

                // gcc builtin macros
                || define.startsWith("#define __builtin_va_start(list, paramN)") ||
                define.startsWith("#define __builtin_va_arg(list, type)") ||
                define.startsWith("#define __builtin_va_end(list)") ||
                define.startsWith("#define __builtin_va_copy(dest, src)") ||
                define.startsWith("#define __builtin_offsetof(type, member)") ||
                define.startsWith("#define __builtin_types_compatible_p(X,Y)") ||
                define.startsWith("#define __builtin_choose_expr(C,T,E)")
                // gcc extensions that do not take any arguments
                || define.startsWith("#define __extension__")) {
                return false;
            }
            return true;
        });

        StringBuilder filteredDefines = new StringBuilder();
        definesStream.forEach(define -> filteredDefines.append(define).append("\n"));
        appendUnsupportedBuiltins2Intrinsics(filteredDefines);
        return filteredDefines.toString();
    }

    /**
     * Each line defines a __builtin_ia32_* name as the corresponding _mm_* intrinsic name, so code
     * calling these builtins is preprocessed into calls to the intrinsics.
     */
    private static void appendUnsupportedBuiltins2Intrinsics(@NotNull StringBuilder defines) {
        defines.append("#define __builtin_ia32_addps _mm_add_ps\n");
        defines.append("#define __builtin_ia32_addsd _mm_add_sd\n");
        defines.append("#define __builtin_ia32_addpd _mm_add_pd\n");
        defines.append("#define __builtin_ia32_addss _mm_add_ss\n");
        defines.append("#define __builtin_ia32_paddb128 _mm_add_epi8\n");
        defines.append("#define __builtin_ia32_paddw128 _mm_add_epi16\n");
        defines.append("#define __builtin_ia32_paddd128 _mm_add_epi32\n");
        defines.append("#define __builtin_ia32_paddq128 _mm_add_epi64\n");
        defines.append("#define __builtin_ia32_subps _mm_sub_ps\n");
        defines.append("#define __builtin_ia32_subsd _mm_sub_sd\n");
        defines.append("#define __builtin_ia32_subpd _mm_sub_pd\n");
        defines.append("#define __builtin_ia32_subss _mm_sub_ss\n");
        defines.append("#define __builtin_ia32_psubb128 _mm_sub_epi8\n");
        defines.append("#define __builtin_ia32_psubw128 _mm_sub_epi16\n");
        defines.append("#define __builtin_ia32_psubd128 _mm_sub_epi32\n");
        defines.append("#define __builtin_ia32_psubq128 _mm_sub_epi64\n");
        defines.append("#define __builtin_ia32_mulsd _mm_mul_sd\n");
        defines.append("#define __builtin_ia32_mulpd _mm_mul_pd\n");
        defines.append("#define __builtin_ia32_mulps _mm_mul_ps\n");
        defines.append("#define __builtin_ia32_mulss _mm_mul_ss\n");
        defines.append("#define __builtin_ia32_pmullw128 _mm_mullo_epi16\n");
        defines.append("#define __builtin_ia32_divsd _mm_div_sd\n");
        defines.append("#define __builtin_ia32_divpd _mm_div_pd\n");
        defines.append("#define __builtin_ia32_divps _mm_div_ps\n");
        defines.append("#define __builtin_ia32_divss _mm_div_ss\n");
        defines.append("#define __builtin_ia32_andpd _mm_and_pd\n");
        defines.append("#define __builtin_ia32_andps _mm_and_ps\n");
        defines.append("#define __builtin_ia32_pand128 _mm_and_si128\n");
        defines.append("#define __builtin_ia32_andnpd _mm_andnot_pd\n");
        defines.append("#define __builtin_ia32_andnps _mm_andnot_ps\n");
        defines.append("#define __builtin_ia32_pandn128 _mm_andnot_si128\n");
        defines.append("#define __builtin_ia32_orpd _mm_or_pd\n");
        defines.append("#define __builtin_ia32_orps _mm_or_ps\n");
        defines.append("#define __builtin_ia32_por128 _mm_or_si128\n");
        defines.append("#define __builtin_ia32_xorpd _mm_xor_pd\n");
        defines.append("#define __builtin_ia32_xorps _mm_xor_ps\n");
        defines.append("#define __builtin_ia32_pxor128 _mm_xor_si128\n");
        defines.append("#define __builtin_ia32_cvtps2dq _mm_cvtps_epi32\n");
        defines.append("#define __builtin_ia32_cvtsd2ss _mm_cvtsd_ss\n");
        defines.append("#define __builtin_ia32_cvtsi2sd _mm_cvtsi32_sd\n");
        defines.append("#define __builtin_ia32_cvtss2sd _mm_cvtss_sd\n");
        defines.append("#define __builtin_ia32_cvttsd2si _mm_cvttsd_si32\n");
        defines.append("#define __builtin_ia32_vec_ext_v2df _mm_cvtsd_f64\n");
        defines.append("#define __builtin_ia32_loadhpd _mm_loadh_pd\n");
        defines.append("#define __builtin_ia32_loadlpd _mm_loadl_pd\n");
        defines.append("#define __builtin_ia32_loadlv4si _mm_loadl_epi64\n");
        defines.append("#define __builtin_ia32_cmpeqps _mm_cmpeq_ps\n");
        defines.append("#define __builtin_ia32_cmpltps _mm_cmplt_ps\n");
        defines.append("#define __builtin_ia32_cmpleps _mm_cmple_ps\n");
        defines.append("#define __builtin_ia32_cmpgtps _mm_cmpgt_ps\n");
        defines.append("#define __builtin_ia32_cmpgeps _mm_cmpge_ps\n");
        defines.append("#define __builtin_ia32_cmpunordps _mm_cmpunord_ps\n");
        defines.append("#define __builtin_ia32_cmpneqps _mm_cmpneq_ps\n");
        defines.append("#define __builtin_ia32_cmpnltps _mm_cmpnlt_ps\n");
        defines.append("#define __builtin_ia32_cmpnleps _mm_cmpnle_ps\n");
        defines.append("#define __builtin_ia32_cmpngtps _mm_cmpngt_ps\n");
        defines.append("#define __builtin_ia32_cmpordps _mm_cmpord_ps\n");
        defines.append("#define __builtin_ia32_cmpeqss _mm_cmpeq_ss\n");
        defines.append("#define __builtin_ia32_cmpltss _mm_cmplt_ss\n");
        defines.append("#define __builtin_ia32_cmpless _mm_cmple_ss\n");
        defines.append("#define __builtin_ia32_cmpunordss _mm_cmpunord_ss\n");
        defines.append("#define __builtin_ia32_cmpneqss _mm_cmpneq_ss\n");
        defines.append("#define __builtin_ia32_cmpnltss _mm_cmpnlt_ss\n");
        defines.append("#define __builtin_ia32_cmpnless _mm_cmpnle_ss\n");
        defines.append("#define __builtin_ia32_cmpngtss _mm_cmpngt_ss\n");
        defines.append("#define __builtin_ia32_cmpngess _mm_cmpnge_ss\n");
        defines.append("#define __builtin_ia32_cmpordss _mm_cmpord_ss\n");
        defines.append("#define __builtin_ia32_movss _mm_move_ss\n");
        defines.append("#define __builtin_ia32_movsd _mm_move_sd\n");
        defines.append("#define __builtin_ia32_movhlps _mm_movehl_ps\n");
        defines.append("#define __builtin_ia32_movlhps _mm_movelh_ps\n");
        defines.append("#define __builtin_ia32_movqv4si _mm_move_epi64\n");
        defines.append("#define __builtin_ia32_unpckhps _mm_unpackhi_ps\n");
        defines.append("#define __builtin_ia32_unpckhpd _mm_unpackhi_pd\n");
        defines.append("#define __builtin_ia32_punpckhbw128 _mm_unpackhi_epi8\n");
        defines.append("#define __builtin_ia32_punpckhwd128 _mm_unpackhi_epi16\n");
        defines.append("#define __builtin_ia32_punpckhdq128 _mm_unpackhi_epi32\n");
        defines.append("#define __builtin_ia32_punpckhqdq128 _mm_unpackhi_epi64\n");
        defines.append("#define __builtin_ia32_unpcklps _mm_unpacklo_ps\n");
        defines.append("#define __builtin_ia32_unpcklpd _mm_unpacklo_pd\n");
        defines.append("#define __builtin_ia32_punpcklbw128 _mm_unpacklo_epi8\n");
        defines.append("#define __builtin_ia32_punpcklwd128 _mm_unpacklo_epi16\n");
        defines.append("#define __builtin_ia32_punpckldq128 _mm_unpacklo_epi32\n");
        defines.append("#define __builtin_ia32_punpcklqdq128 _mm_unpacklo_epi64\n");
        defines.append("#define __builtin_ia32_cmpeqpd _mm_cmpeq_pd\n");
        defines.append("#define __builtin_ia32_cmpltpd _mm_cmplt_pd\n");
        defines.append("#define __builtin_ia32_cmplepd _mm_cmple_pd\n");
        defines.append("#define __builtin_ia32_cmpgtpd _mm_cmpgt_pd\n");
        defines.append("#define __builtin_ia32_cmpgepd _mm_cmpge_pd\n");
        defines.append("#define __builtin_ia32_cmpunordpd _mm_cmpunord_pd\n");
        defines.append("#define __builtin_ia32_cmpneqpd _mm_cmpneq_pd\n");
        defines.append("#define __builtin_ia32_cmpnltpd _mm_cmpnlt_pd\n");
        defines.append("#define __builtin_ia32_cmpnlepd _mm_cmpnle_pd\n");
        defines.append("#define __builtin_ia32_cmpngtpd _mm_cmpngt_pd\n");
        defines.append("#define __builtin_ia32_cmpngepd _mm_cmpnge_pd\n");
        defines.append("#define __builtin_ia32_cmpordpd _mm_cmpord_pd\n");
        defines.append("#define __builtin_ia32_cmpeqsd _mm_cmpeq_sd\n");
        defines.append("#define __builtin_ia32_cmpltsd _mm_cmplt_sd\n");
        defines.append("#define __builtin_ia32_cmplesd _mm_cmple_sd\n");
        defines.append("#define __builtin_ia32_cmpunordsd _mm_cmpunord_sd\n");
        defines.append("#define __builtin_ia32_cmpneqsd _mm_cmpneq_sd\n");
        defines.append("#define __builtin_ia32_cmpnltsd _mm_cmpnlt_sd\n");
        defines.append("#define __builtin_ia32_cmpnlesd _mm_cmpnle_sd\n");
        defines.append("#define __builtin_ia32_cmpordsd _mm_cmpord_sd\n");
        defines.append("#define __builtin_ia32_cvtsi642ss _mm_cvtsi64_ss\n");
        defines.append("#define __builtin_ia32_cvttss2si64 _mm_cvttss_si64\n");
        defines.append("#define __builtin_ia32_shufpd _mm_shuffle_pd\n");
        defines.append("#define __builtin_ia32_pshufhw _mm_shufflehi_epi16\n");
        defines.append("#define __builtin_ia32_pshuflw _mm_shufflelo_epi16\n");
        defines.append("#define __builtin_ia32_pshufd _mm_shuffle_epi32\n");
        defines.append("#define __builtin_ia32_movshdup _mm_movehdup_ps\n");
        defines.append("#define __builtin_ia32_movsldup _mm_moveldup_ps\n");
        defines.append("#define __builtin_ia32_maxps _mm_max_ps\n");
        defines.append("#define __builtin_ia32_pslldi128 _mm_slli_epi32\n");
        defines.append("#define __builtin_ia32_vec_set_v16qi _mm_insert_epi8\n");
        defines.append("#define __builtin_ia32_vec_set_v8hi _mm_insert_epi16\n");
        defines.append("#define __builtin_ia32_vec_set_v4si _mm_insert_epi32\n");
        defines.append("#define __builtin_ia32_vec_set_v2di _mm_insert_epi64\n");
        defines.append("#define __builtin_ia32_vec_ext_v16qi _mm_extract_epi8\n");
        defines.append("#define __builtin_ia32_vec_ext_v8hi _mm_extract_epi16\n");
        defines.append("#define __builtin_ia32_vec_ext_v4si _mm_extract_epi32\n");
        defines.append("#define __builtin_ia32_vec_ext_v2di _mm_extract_epi64\n");
        defines.append("#define __builtin_ia32_vec_ext_v4sf _mm_extract_ps\n");
    }


    /**
     * Splits the clang flags setting on commas and trims each piece. Warning flags whose name is
     * in the project's DISABLED_WARNINGS are skipped; everything else is added as given. Example:
     * '-O2, -Wall, -Wno-shadow' with shadow disabled adds -O2 and -Wall.
     */
    private static void applyUserFlags(@NotNull Project project, @NotNull CidrSwitchBuilder switchBuilder) {
        ClangdSettings settings = ClangdSettings.getInstance(project);
        List<String> userFlags = ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","), (v) -> StringUtil.trim(v));
        //noinspection unchecked
        List<String> disabledWarnings = project.getUserData(ClangdCommonUtil.DISABLED_WARNINGS);

        if (!ContainerUtil.isEmpty(userFlags)) {
            for (String flag : userFlags) {
                if (isWarningOption(flag)) {
                    final @NlsSafe String warnOptName = getWarningName(flag);
                    if (disabledWarnings != null && disabledWarnings.contains(warnOptName)) continue;
                }

                switchBuilder.addSingleRaw(flag);
            }
        }
    }

    /**
     * Removes every search-path option with its path: a glued form is dropped alone, and an option
     * whose path follows also drops the next argument. Example: [-I, /a, -isystem/b, -O2] keeps
     * [-O2].
     */
    @NotNull
    private static CidrCompilerSwitches filterOutSearchPaths(@NotNull CidrCompilerSwitches compilerSwitches) {
        BiFunction<String, String, Boolean> filter =
          new BiFunction<>() {
              // Carries a NextWithPath decision to the following argument; a new filter object is
              // made per call, so the state never carries over between switch lists.
              private boolean skipOptionValue = false;

              @Override
              public Boolean apply(String parameter, String nextParameter) {
                  if (skipOptionValue) {
                      skipOptionValue = false;
                      return false;
                  }
                  // -include-pch and its file are left for filterOutErroneousFlags.
                  if (parameter.equals("-include-pch")) {
                      return true;
                  }

                  final ClangUtils.PathOptType pathOptType = getPathOptType(parameter);
                  switch (pathOptType) {
                      case NextWithPath -> {
                          skipOptionValue = true;
                          return false;
                      }
                      default -> {
                          return !(pathOptType == ClangUtils.PathOptType.ThisWithPath);
                      }
                  }
              }
          };
        return compilerSwitches.filterOptions(filter);
    }

    /**
     * Moves -Xclang pairs and /clang:-prefixed options from the switches into rawArgs in order,
     * stripping the /clang: prefix; a bare /clang: stays among the switches. Example: [-Xclang,
     * -foo, /clang:-O2, -g] leaves [-g] and collects [-Xclang, -foo, -O2].
     */
    @NotNull
    private static CidrCompilerSwitches filterOutAndCollectXClangArgs(@NotNull CidrCompilerSwitches compilerSwitches, @NotNull List<String> rawArgs) {
        return compilerSwitches.filterOptions(new BiFunction<>() {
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
                } else if (param.startsWith("/clang:") && param.length() > "/clang:".length()) {
                    // '/clang:' prefix should be removed for clangd
                    rawArgs.add(param.substring("/clang:".length()));
                    return false;
                }

                return true;
            }
        });
    }

    /**
     * Drops -include-pch with its file, several module and ABI flags, and every -arch after the
     * first together with its value. Example: [-arch, x86_64, -arch, arm64] keeps [-arch, x86_64].
     */
    @NotNull
    private static CidrCompilerSwitches filterOutErroneousFlags(@NotNull CidrCompilerSwitches compilerSwitches) {
        BiFunction<String, String, Boolean> filter =
          new BiFunction<>() {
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
                  if (parameter.equals("-fconcepts")) return false;
                  if (parameter.equals("-fmodules-ts")) return false;
                  if (parameter.equals("-fbuiltin-module-map")) return false;
                  if (parameter.startsWith("-fprebuilt-module-path=")) return false;
                  if (parameter.startsWith("-mabi=")) return false;
                  if (parameter.startsWith("-mfloat-gprs=")) return false;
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

    /**
     * Adds -fsized-deallocation once when the LANGUAGE_STANDARD feature supports C++14; a standard
     * given only as a switch does not trigger it.
     */
    @NotNull
    private static CidrCompilerSwitches addSizedDeallocation(@NotNull CidrCompilerSwitches compilerSwitches,
                                                             @NotNull OCCompilerSettings compilerSettings) {
        OCLanguageStandard featureStd =
          (OCLanguageStandard)compilerSettings.getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);
        if (featureStd != null && featureStd.supports(OCLanguageStandard.CPP14)) {
            List<String> switchesList = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
            if (switchesList.contains("-fsized-deallocation")) {
                return compilerSwitches;
            }
            List<String> updatedFlags = new ArrayList<>(switchesList);
            updatedFlags.add("-fsized-deallocation");
            return new CidrCompilerSwitches(updatedFlags);
        }

        return compilerSwitches;
    }

    /**
     * For MSVC and clang-cl, maps options that have clang equivalents and drops the rest. /D and
     * /FI become -D and -include, glued or separate, and /std: and -std: become -std=. Dropped:
     * runtime library options in either case, any other slash option, @ response files,
     * VS_WARNINGS codes and -bigobj. Example: [/D, FOO, /DBAR=1, /W4, /std:c++20] gives [-D, FOO,
     * -DBAR=1, -std=c++20]. Other kinds pass through.
     */
    @NotNull
    private static CidrCompilerSwitches filterOutOrFixUnknownArguments(@NotNull CLionCompilationInfo ccInfo, @NotNull CidrCompilerSwitches compilerSwitches) {
        if (ccInfo.getCompilerKind() == MSVCCompilerKind.INSTANCE || ccInfo.getCompilerKind() == ClangClCompilerKind.INSTANCE) {
            List<String> filtered = new ArrayList<>();
            List<String> switches = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
            boolean addNext = false;
            for (String aSwitch : switches) {
                String parameter = aSwitch.trim();
                // The argument after a separate /D or /FI is copied unchanged, without further
                // checks.
                if (addNext) {
                    filtered.add(parameter);
                    addNext = false;
                    continue;
                }

                // The exact /D check comes first; the glued check needs text after the prefix, so
                // a bare /D is handled only by the exact check.
                if (fixParameterWithArgument(parameter, filtered, "/D", "-D")) {
                    addNext = true;
                    continue;
                }
                if (fixGluedParameter(parameter, filtered, "/D", "-D")) continue;

                if (fixParameterWithArgument(parameter, filtered, "/FI", "-include")) {
                    addNext = true;
                    continue;
                }
                if (fixGluedParameter(parameter, filtered, "/FI", "-include")) continue;

                if (fixGluedParameter(parameter, filtered, "/std:", "-std=")) continue;
                if (fixGluedParameter(parameter, filtered, "-std:", "-std=")) continue;

                if (isMsvcParam(parameter, "MT")) continue;
                if (isMsvcParam(parameter, "MTd")) continue;
                if (isMsvcParam(parameter, "MD")) continue;
                if (isMsvcParam(parameter, "MDd")) continue;

                // Every remaining slash option is dropped, so only the translations above survive
                // from that syntax.
                if (parameter.startsWith("/")) continue;

                if (parameter.startsWith("@")) continue;

                if (VS_WARNINGS.matcher(parameter).matches()) continue;

                if (parameter.equalsIgnoreCase("-bigobj")) continue;

                filtered.add(parameter);
            }

            // An empty result maps to the shared EMPTY instance.
            return filtered.isEmpty() ? CidrCompilerSwitches.EMPTY : new CidrCompilerSwitches(filtered);
        }
        return compilerSwitches;
    }

    /**
     * Replaces prefix from with to when text follows it, e.g. /FIpch.h with /FI and -include gives
     * -includepch.h.
     */
    private static boolean fixGluedParameter(@NotNull String parameter, @NotNull List<String> filtered, @NotNull String from,
                                             @NotNull String to) {
        if (parameter.startsWith(from) && parameter.length() > from.length()) {
            filtered.add(to + parameter.substring(from.length()));
            return true;
        }
        return false;
    }

    private static boolean fixParameterWithArgument(@NotNull String parameter, @NotNull List<String> filtered, @NotNull String from, @NotNull String to) {
        if (parameter.equals(from)) {
            filtered.add(to);
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive match of /name or -name, e.g. /md and -MD both match MD.
     */
    private static boolean isMsvcParam(@NotNull String param, @NotNull String name) {
        return param.equalsIgnoreCase("/" + name) || param.equalsIgnoreCase("-" + name);
    }

    /**
     * If any header path contains QtCore, adds the macros parent directory and its QtCore
     * subdirectory as -I paths, ahead of the include directories added next.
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
            switchBuilder.addSingleRaw("-I" + ClangRequestsHelper.getMacrosParentPath() + "/QtCore");
        }
    }

    /**
     * Uses the root file's parent as the quote include directory, without -Xclang prefixes.
     */
    private static void addIncludeDirectories(@NotNull CLionCompilationInfo info, @NotNull CidrSwitchBuilder switchBuilder) {
        addIncludeDirectories(info, switchBuilder, info.getRootVirtualFile().getParent(), false);
    }

    /**
     * Adds a quote include path for parentDirectory if it is an existing directory, then each
     * header search path, each preceded by -Xclang when restrictToClang is set, then each implicit
     * include as a forced include.
     */
    public static void addIncludeDirectories(@NotNull CLionCompilationInfo info,
                                             @NotNull CidrSwitchBuilder switchBuilder,
                                             @Nullable VirtualFile parentDirectory,
                                             boolean restrictToClang) {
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

    /**
     * Returns path to clangd and whether this clangd is custom or built-in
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

    /**
     * The system property named CLANGD_PATH wins over the environment variable of that name; the
     * file is not checked for existence.
     */
    @Nullable
    private static File getCustomClangdPath() {
        String path = System.getProperty(CLANGD_PATH);
        if (path != null) return new File(path);
        path = System.getenv(CLANGD_PATH);
        if (path != null) return new File(path);
        return null;
    }

    /**
     * Checks whether the IDE home lies inside a studio source tree with prebuilt binaries.
     */
    private static boolean isRunningFromStudioSources() {
        return PathUtil.toSystemIndependentName(PathManager.getHomePath()).contains("/prebuilts/studio/intellij-sdk/");
    }

    /**
     * Climbs six directories from the IDE home, seven on macOS, and normalises the result;
     * getBuiltinClangToolPath resolves prebuilts/tools under it.
     */
    private static Path getStudioSourcesRoot() {
        String relative = "../../../../../../";
        if (SystemInfo.isMac) {
            relative += "../";
        }
        return Paths.get(PathManager.getHomePath(), relative).normalize();
    }

    /**
     * When the IDE home lies in that prebuilts tree, clangd and clang-tidy come from the clang
     * directory under prebuilts/tools. Every other name, and every tool outside that tree, comes
     * from the cidr-lang/bin clang directory found via CidrPathManager.
     */
    @NotNull
    public static File getBuiltinClangToolPath(@NonNls @NotNull String toolName) {
        if (isRunningFromStudioSources() && CLANG_BINARIES.contains(toolName)) {
            Path sourcesRoot = getStudioSourcesRoot();
            Path prebuilts = sourcesRoot.resolve("prebuilts/tools");
            return prebuilts.resolve("clion/bin/clang/" + CidrPathManager.getPlatformRelativePath(toolName)).toFile();
        }

        return CidrPathManager.getBinPath(ClangUtils.class, "cidr-lang/bin", "clang/" + CidrPathManager.getPlatformRelativePath(toolName), null).toFile();
    }

    /**
     * Lazily fills clangdRevision by running the bundled clangd with --version and blocking on the
     * result, then returns the base path followed by the revision. When the output does not match
     * VERSION_PATTERN or the query fails, the revision stays empty, the bare base path is
     * returned, and the next call queries again.
     */
    public static String getWslClangdDirPath() {
        if (clangdRevision.get().isEmpty()) {
            try {
                getClangToolVersionAsync("clangd", getBuiltinClangToolPath("clangd").getPath(), new AbstractProgressIndicatorBase())
                        .thenAccept(output -> {
                            // A failed run completes with null, which isNotEmpty screens out along
                            // with empty output.
                            Matcher matcher = StringUtil.isNotEmpty(output) ? VERSION_PATTERN.matcher(output) : null;
                            if (matcher != null && matcher.matches()) {
                                clangdRevision.set(matcher.group(3));
                            }
                        }).get();
            } catch (InterruptedException | ExecutionException e) {
                LOG.warn("Timeout. Could not get clangd revision.");
            }
        }
        return WSL_CLANGD_DIR_BASE_PATH + clangdRevision.get();
    }

    /**
     * Prefers the bundled include directory and falls back to cuda_includes when it doesn't exist
     * on the host; in WSL mode the same choice selects the directory copied into the distribution,
     * converted back with fromWslPath.
     */
    @NotNull
    public static @NonNls String getClangCudaHeaderDir(@NotNull ClangUrlConverter converter) {
        File includeDir = getBuiltinClangToolPath("include");
        File cudaIncludesDir = getBuiltinClangToolPath("cuda_includes");
        boolean isWSL = converter.isWslMode();
        if (includeDir.exists()) {
            return isWSL ? converter.fromWslPath(getWslClangdDirPath() + "/include") : includeDir.getAbsolutePath();
        } else {
            return isWSL ? converter.fromWslPath(getWslClangdDirPath() + "/cuda_includes") : cudaIncludesDir.getAbsolutePath();
        }
    }

    /**
     * The WSL case returns the Linux-side path without conversion.
     */
    @NotNull
    public static @NonNls String getClangHeaderDir(boolean isWSL) {
        return isWSL ? getWslClangdDirPath() + "/include" : getBuiltinClangToolPath("include").getAbsolutePath();
    }

    private static boolean isWarningOption(@NonNls @NotNull String option) {
        return option.startsWith("-W");
    }

    /**
     * Any -W option not starting with -Wno- counts as on.
     */
    private static boolean isWarningOptionOn(@NonNls @NotNull String warning) {
        assert isWarningOption(warning);
        return !warning.startsWith("-Wno-");
    }

    private static boolean isWarningOptionOff(@NonNls @NotNull String warning) {
        return !isWarningOptionOn(warning);
    }

    /**
     * Strips -Wno- or -W, e.g. -Wno-shadow gives shadow and -Wall gives all; the asserts require a
     * -W option.
     */
    @NotNull
    private static @NlsSafe String getWarningName(@NotNull @NlsSafe String warningOption) {
        assert isWarningOption(warningOption);
        return isWarningOptionOn(warningOption) ? warningOption.substring("-W".length()) : warningOption.substring("-Wno-".length());
    }

    /**
     * Builds -Wname from a bare name; makeWarningOff builds -Wno-name the same way.
     */
    @NotNull
    private static @NlsSafe String makeWarningOn(@NotNull @NlsSafe String warningOptName) {
        assert !isWarningOption(warningOptName);
        return "-W" + warningOptName;
    }

    @NotNull
    private static @NlsSafe String makeWarningOff(@NotNull @NlsSafe String warningOptName) {
        assert !isWarningOption(warningOptName);
        return "-Wno-" + warningOptName;
    }

    /**
     * The supplier runs only when the warn level is enabled; a null message is skipped and
     * anything the supplier throws is swallowed.
     */
    public static void warnClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
        if (ClangDebugLevel.isWarnOrMore()) {
            try {
                final String message = logTask.get();
                if (message != null) logger.warn(message);
            } catch (Throwable ignored) {
            }
        }
    }

    public static void warnClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
        if (ClangDebugLevel.isWarnOrMore()) logger.warn(msg);
    }

    public static void warnClangd(@NotNull Logger logger, @NotNull Throwable ex) {
        if (ClangDebugLevel.isWarnOrMore()) logger.warn(ex);
    }

    public static void infoClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
        if (ClangDebugLevel.isInfoOrMore()) logger.info(msg);
    }

    /**
     * Trace messages go out at info level, gated by the trace debug level, with supplier failures
     * swallowed the same way.
     */
    public static void traceClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
        if (ClangDebugLevel.isTraceOrMore()) {
            try {
                final String message = logTask.get();
                if (message != null) logger.info(message);
            } catch (Throwable ignored) {
            }
        }
    }

    public static void traceClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
        if (ClangDebugLevel.isTraceOrMore()) logger.info(msg);
    }

    /**
     * Tri-state overrides: true or false force the feature, while null, the default, defers to
     * ClangdSettings; the force, nonForce and stopForcing methods set them.
     */
    private static final Key<Boolean> CLANGD_ON = Key.create("CLANGD_ON");
    private static final Key<Boolean> CLANGD_INDEXER_ON = Key.create("CLANGD_INDEXER_ON");
    private static final Key<Boolean> CLANGD_CLANG_TIDY_ON = Key.create("CLANG_TIDY_VIA_CLANGD_ON");
    public static final Key<Boolean> CLANGD_SHOW_ERRORS_ON = Key.create("CLANGD_SHOW_ERRORS_ON");
    private static final Key<Boolean> CLANGD_NAVIGATION_ON = Key.create("CLANGD_NAVIGATION_ON");
    private static final Key<Boolean> CLANGD_PARAMETER_INFO_ON = Key.create("CLANGD_PARAMETER_INFO_ON");

    /**
     * In unit-test mode the key alone decides and an absent key means off; otherwise a set key
     * wins and the project settings decide the rest.
     */
    public static boolean isClangdOn(@NotNull Project project) {
        if (ApplicationManager.getApplication().isUnitTestMode() || hasKey(CLANGD_ON, project)) {
            return getKey(CLANGD_ON, project);
        } else {
            ClangdSettings settings = ClangdSettings.getInstance(project);
            return settings != null && settings.isClangdOn();
        }
    }

    public static void forceClangdOn(@NotNull Project project) {
        project.putUserData(CLANGD_ON, true);
    }

    public static void forceClangdOff(@NotNull Project project) {
        project.putUserData(CLANGD_ON, false);
    }

    public static void nonForceClangd(@NotNull Project project) {
        project.putUserData(CLANGD_ON, null);
    }

    public static boolean isClangdIndexerOn(@NotNull Project project) {
        if (ApplicationManager.getApplication().isUnitTestMode() || hasKey(CLANGD_INDEXER_ON, project)) {
            return getKey(CLANGD_INDEXER_ON, project);
        } else {
            ClangdSettings settings = ClangdSettings.getInstance(project);
            return settings != null && settings.isIndexerOn();
        }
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
     * A set key wins even outside tests; from settings, clang-tidy via clangd also requires clangd
     * itself to be on.
     */
    public static boolean isClangTidyViaClangdOn(@NotNull Project project) {
        if (hasKey(CLANGD_CLANG_TIDY_ON, project)) {
            return getKey(CLANGD_CLANG_TIDY_ON, project);
        } else {
            ClangdSettings settings = ClangdSettings.getInstance(project);
            return settings != null && settings.isClangdOn() && settings.isClangTidyViaClangd();
        }
    }

    public static void forceClangTidyViaClangdOn(@NotNull Project project) {
        project.putUserData(CLANGD_CLANG_TIDY_ON, true);
    }

    public static void forceClangTidyViaClangdOff(@NotNull Project project) {
        project.putUserData(CLANGD_CLANG_TIDY_ON, false);
    }

    /**
     * True when either value is forced; false for a null project.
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

    public static boolean isClangdShowErrors(@NotNull Project project) {
        if (hasKey(CLANGD_SHOW_ERRORS_ON, project)) {
            return getKey(CLANGD_SHOW_ERRORS_ON, project);
        } else {
            ClangdSettings settings = ClangdSettings.getInstance(project);
            return settings != null && settings.isClangdShowErrors();
        }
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
        if (hasKey(CLANGD_NAVIGATION_ON, project)) {
            return getKey(CLANGD_NAVIGATION_ON, project);
        } else {
            ClangdSettings settings = ClangdSettings.getInstance(project);
            return settings != null && settings.isNavigationViaClangd();
        }
    }

    public static boolean isParameterInfoViaClangd(@NotNull Project project) {
        if (hasKey(CLANGD_PARAMETER_INFO_ON, project)) {
            return getKey(CLANGD_PARAMETER_INFO_ON, project);
        } else {
            ClangdSettings settings = ClangdSettings.getInstance(project);
            return settings != null && settings.isParameterInfoViaClangd();
        }
    }

    private static boolean hasKey(@NotNull Key<?> projectKey, @Nullable Project project) {
        if (project != null) {
            final Object forced = project.getUserData(projectKey);
            return forced != null;
        }
        return false;
    }

    /**
     * Returns false both for an unset key and for a null project, so callers check hasKey first
     * whenever absence must defer to settings.
     */
    private static boolean getKey(@NotNull Key<Boolean> projectKey, @Nullable Project project) {
        if (project != null) {
            final Boolean forced = project.getUserData(projectKey);
            if (forced != null) return forced;
        }
        return false;
    }

    /**
     * Its message tells tests to force clangd on, matching isClangdAllowed's rule in unit-test
     * mode.
     */
    public static class NotAllowedException extends RuntimeException {
        public NotAllowedException() {
            super("Call 'forceClangdOn()' in your test");
        }
    }

    /**
     * Waits through waitCancelAware, then calls the supplier on the calling thread; a null
     * supplier gives null.
     */
    @Nullable
    public static <T> T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future) throws ExecutionException {
        Supplier<? extends T> supplier = CidrConcurrentUtilsKt.waitCancelAware(future, "clang future");
        return supplier != null ? supplier.get() : null;
    }

    /**
     * Counts as a server-side failure when the cause is any JsonRpcException, or a
     * ResponseErrorException whose message is exactly 'invalid AST' or starts with 'Request
     * cancelled'; && binds tighter than ||, so these are three alternatives.
     */
    private static boolean isServerException(@NotNull ExecutionException ex) {
        return ex.getCause() instanceof JsonRpcException || ex.getCause() instanceof ResponseErrorException &&
            Objects.equals("invalid AST", ex.getCause().getMessage()) || ex.getCause() instanceof ResponseErrorException &&
            ex.getCause().getMessage() != null && ex.getCause().getMessage().startsWith("Request cancelled");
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
     * Logs server failures once and returns; any other ExecutionException is rethrown to the
     * caller.
     */
    public static void logIfServerExceptionOrRethrow(@NotNull ExecutionException ex) throws ExecutionException {
        if (isServerException(ex)) {
            CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
        } else {
            throw ex;
        }
    }

    /**
     * Keeps the last header extension list in a Ref. When a code style change alters it, the new
     * list is stored and the clangd server is shut down if one has been started; changes that
     * leave the list equal do nothing.
     */
    public static void subscribeToStyleChanges(@NotNull ClangdLanguageServiceProvider provider, @NotNull Project project) {
        Ref<String> headerExtensions = new Ref<>(getCurrentHeaderExtensions(project));
        CodeStyleSettingsManager.getInstance(project).subscribe(
                new CodeStyleSettingsListener() {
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
                }
        );
    }

    /**
     * Each pair contributes its header extension followed by ';', e.g. h and hpp give 'h;hpp;',
     * which makes the result comparable as a plain string.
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
     * Produces JSON of the form {"Checks":checks,"CheckOptions":[{"key":name,"value":value}]}; an
     * empty option list still yields an empty CheckOptions array.
     */
    @NlsSafe
    @NotNull
    public static String getClangTidyConfig(@NlsSafe @NotNull String checks, @NotNull List<ClangTidyCheckOption> checkOptions) {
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

    /**
     * The shared scheduler completes the returned future normally after the delay, here with null.
     */
    public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds) {
        return timeoutAfter(timeoutInSeconds, null);
    }

    public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds, T completeValue) {
        return timeoutAfter(timeoutInSeconds, TimeUnit.SECONDS, completeValue);
    }

    public static <T> CompletableFuture<T> timeoutAfter(long timeout, TimeUnit unit, T completeValue) {
        CompletableFuture<T> result = new CompletableFuture<>();
        ourTimeoutHelper.schedule(() -> result.complete(completeValue), timeout, unit);
        return result;
    }

    /**
     * Links two futures both ways: whichever completes first, normally or exceptionally, completes
     * the other with the same outcome, and the isDone check leaves an already completed target
     * alone. Tied to a future from timeoutAfter or exceptTimeoutAfter, this races a result against
     * a deadline.
     */
    public static <T> void tie(@NotNull CompletableFuture<T> first, @NotNull CompletableFuture<T> second) {
        propagate(first, second);
        propagate(second, first);
    }

    private static <T> void propagate(@NotNull CompletableFuture<T> from, @NotNull CompletableFuture<T> to) {
        from.whenComplete((res, ex) -> {
            if (!to.isDone()) {
                if (ex != null) {
                    to.completeExceptionally(ex);
                } else {
                    to.complete(res);
                }
            }
        });
    }

    public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeoutInSeconds) {
        return exceptTimeoutAfter(timeoutInSeconds, TimeUnit.SECONDS);
    }

    /**
     * Completes exceptionally with TimeoutException after the delay; logServerException logs that
     * cause as a warning rather than an error.
     */
    public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeout, TimeUnit unit) {
        CompletableFuture<T> result = new CompletableFuture<>();
        ourTimeoutHelper.schedule(() -> result.completeExceptionally(new TimeoutException()), timeout, unit);
        return result;
    }

    /**
     * One scheduling thread shared by all timeout futures of this class; its tasks only complete
     * futures.
     */
    private static final ScheduledExecutorService ourTimeoutHelper = ConcurrencyUtil.newSingleScheduledThreadExecutor("TimeoutHelper");

    /**
     * Runs path --version in a background task and completes the future with the trimmed stdout.
     * If the process cannot be run it completes with null; on cancellation it completes
     * exceptionally. The caller's indicator is handed to the task runner, and the task reads the
     * indicator it is run with.
     */
    public static CompletableFuture<String> getClangToolVersionAsync(@NotNull String toolName,
                                                                     @NotNull String path,
                                                                     @NotNull ProgressIndicator indicator) {
        final CompletableFuture<String> future = new CompletableFuture<>();
        final Task.Backgroundable task = new Task.Backgroundable(null, ClangdBundle.message("configurable.clangTool.version.task.title", toolName)) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    final CapturingProcessHandler processHandler = new CapturingProcessHandler(new GeneralCommandLine(path, "--version"));
                    final String processOutput = processHandler.runProcessWithProgressIndicator(indicator).getStdout();
                    ProgressManager.checkCanceled();
                    future.complete(processOutput.trim());
                } catch (com.intellij.execution.ExecutionException e) {
                    LOG.debug("Failed to check builtin " + toolName + " version", e);
                    future.complete(null);
                } catch (ProcessCanceledException e) {
                    LOG.debug("Failed to check builtin " + toolName + " version", e);
                    future.completeExceptionally(e);
                }
            }
        };
        ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, indicator);
        return future;
    }

    /**
     * A null document counts as having no preamble.
     */
    public static int skipPreamble(@Nullable Document document) {
        return document != null ? skipPreamble(document.getImmutableCharSequence()) : 0;
    }

    /**
     * Returns how many lines the preamble takes: leading preprocessor directives, comments and
     * blank lines, up to the first other character. Example: for '#include <a>\n// c\nint x;' the
     * scan stops at index 18 on int, and the two newlines before it give 2.
     */
    public static int skipPreamble(@Nullable CharSequence sequence) {
        if (sequence == null) return 0;

        int i = 0;
        while (i < sequence.length()) {
            char chr = sequence.charAt(i);
            if (chr == '#') {
                i = skipDirective(sequence, i);
            } else {
                int nextI;
                if ((nextI = skipBlockComment(sequence, i)) != i) {
                    i = nextI;
                } else if ((nextI = skipLineComment(sequence, i)) != i) {
                    i = nextI;
                } else if (chr == '\n') {
                    // nextSignificantChar skips spaces and tabs but stops on a newline, so blank
                    // lines are consumed one newline at a time.
                    i = nextSignificantChar(sequence, i + 1);
                } else {
                    break;
                }
            }
        }

        int lines = 0;
        for (int k = 0; k < i; k++) {
            if (sequence.charAt(k) == '\n') lines++;
        }
        return lines;
    }

    /**
     * Skips from # to just past the newline ending the directive; a newline whose last non-blank
     * character before it is a backslash continues the directive. Comments and quoted literals are
     * skipped whole, so a newline or quote inside them does not end it early. Returns the sequence
     * length if no ending newline exists.
     */
    private static int skipDirective(@NotNull CharSequence sequence, int i) {
        if (startsWith(sequence, i, '#')) {
            i++;
            while (i < sequence.length()) {
                int nextIndex;
                if ((nextIndex = skipBlockComment(sequence, i)) != i) {
                    i = nextIndex;
                } else if ((nextIndex = skipLineComment(sequence, i)) != i) {
                    i = nextIndex;
                } else if ((nextIndex = skipCharLiteral(sequence, i)) != i) {
                    i = nextIndex;
                } else if ((nextIndex = skipStringLiteral(sequence, i)) != i) {
                    i = nextIndex;
                } else {
                    if (i < sequence.length() && sequence.charAt(i) == '\n') {
                        // Looks back past spaces before the newline, so '#define A \' followed by
                        // trailing spaces and a newline still sees the backslash and continues.
                        int prevIndex = prevSignificantChar(sequence, i - 1);
                        if (sequence.charAt(prevIndex) != '\\') {
                            return i + 1;
                        }
                    }
                    i = nextSignificantChar(sequence, i + 1);
                }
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
     * skipUntil returns the index after the newline, so that newline belongs to the comment.
     */
    private static int skipLineComment(@NotNull CharSequence sequence, int i) {
        if (StringUtil.startsWith(sequence, i, "//")) {
            return skipUntil(sequence, i, '\n');
        }
        return i;
    }

    /**
     * Scanning starts after the opening quote so it is not taken as the closing one.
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
     * Stops at the first non-whitespace character or at a newline, whichever comes first.
     */
    private static int nextSignificantChar(@NotNull CharSequence sequence, int i) {
        while (i < sequence.length()) {
            final char c = sequence.charAt(i);
            if (!Character.isWhitespace(c) || c == '\n') {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Walks backwards by the same rule but stops at index 0.
     */
    private static int prevSignificantChar(@NotNull CharSequence sequence, int i) {
        while (i > 0) {
            final char c = sequence.charAt(i);
            if (!Character.isWhitespace(c) || c == '\n') {
                return i;
            }
            i--;
        }
        return i;
    }

    /**
     * Returns the index after targetChar, where a backslash makes the next character count as
     * ordinary, so an escaped quote does not end a literal; returns the length if the target never
     * appears.
     */
    private static int skipUntil(@NotNull CharSequence sequence, int i, char targetChar) {
        boolean escaped = false;
        while (i < sequence.length()) {
            final char c = sequence.charAt(i);
            if (escaped) {
                escaped = false;
            } else {
                if (c == '\\') {
                    escaped = true;
                } else if (c == targetChar) {
                    return i + 1;
                }
            }
            i = nextSignificantChar(sequence, i + 1);
        }
        return i;
    }

    private static boolean startsWith(@NotNull final CharSequence seq, int startIndex, final char chr) {
        return startIndex < seq.length() && seq.charAt(startIndex) == chr;
    }

    /**
     * Scans back over identifier characters, skips leading digits up to offset, and requires a
     * letter or underscore there before extending forward. Example: in 'x = 12ab', offset 6 (a)
     * gives range 6-8, while offset 4 (the 1) gives null because the digit skip cannot pass offset
     * and a digit cannot start an identifier.
     */
    @Nullable
    public static TextRange findIdentifierRange(@NotNull final CharSequence text, final int offset) {
        if (offset >= 0 && offset < text.length() && isCppIdentifierPart(text.charAt(offset))) {
            int curOffset = offset;
            while (curOffset >= 0 && isCppIdentifierPart(text.charAt(curOffset))) curOffset--;
            curOffset++;
            while (Character.isDigit(text.charAt(curOffset)) && curOffset < offset) curOffset++;
            if (isCppIdentifierStart(text.charAt(curOffset))) {
                final int startRange = curOffset;
                curOffset = offset;
                while (curOffset < text.length() && isCppIdentifierPart(text.charAt(curOffset))) {
                    curOffset++;
                }
                final int endRange = curOffset;
                return new TextRange(startRange, endRange);
            }
        }

        return null;
    }

    private static boolean isCppIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static boolean isCppIdentifierStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    /**
     * Ensures the bundled WSL build of the clang tools sits in the revision directory under /tmp
     * inside distribution wslMsId, reached through its //wsl$/ share. When that directory is
     * absent, other /tmp entries sharing the clangd base prefix are deleted. The aarch64 or x64
     * folder, chosen by host CPU, is then copied from the wsl directory three levels above the
     * bundled clangd, and the tools are made executable. On failure the partial copy is removed,
     * so the next call tries again.
     */
    public static void prepareClangBinariesInsideWSL(@NotNull String wslMsId) {
        final String tmpWslClangdPath = SYSTEM_INDEPENDENT_UNC_PREFIX + wslMsId + getWslClangdDirPath();

        final boolean needToCopy = !FileUtil.exists(tmpWslClangdPath);

        if (needToCopy) {
            final File root = new File(SYSTEM_INDEPENDENT_UNC_PREFIX + wslMsId + WSL_CLANGD_DIR_PARENT_PATH);
            final File[] dirs = root.listFiles();
            if (dirs != null) {
                final String clangdDirPrefix = FileUtil.toSystemDependentName(SYSTEM_INDEPENDENT_UNC_PREFIX + wslMsId + WSL_CLANGD_DIR_BASE_PATH);
                for (File dir : dirs) {
                    if (dir.getPath().startsWith(clangdDirPrefix)) {
                        FileUtil.delete(dir);
                    }
                }
            }

            final File clangdParentDir = getBuiltinClangToolPath("clangd").getParentFile().getParentFile().getParentFile();
            try {
                FileUtil.copyDirContent(new File(clangdParentDir, "wsl/" + (CpuArch.isArm64() ? "aarch64" : "x64")), new File(tmpWslClangdPath));
                makeClangToolsExecutableInsideWSL(wslMsId);
            } catch (IOException | com.intellij.execution.ExecutionException e) {
                LOG.warn(e);
                FileUtil.delete(new File(tmpWslClangdPath));
            }
        }
    }

    /**
     * Runs chmod +x through sudo inside the distribution for clangd, clazy-standalone and
     * clang-tidy in the revision directory, one command each with a timeout value of 5000;
     * failures propagate as ExecutionException.
     */
    public static void makeClangToolsExecutableInsideWSL(@NotNull final String wslMsId) throws com.intellij.execution.ExecutionException {
        final WSLDistribution wslDistribution = WslDistributionManager.getInstance().getOrCreateDistributionByMsId(wslMsId);
        final WSLCommandLineOptions wslOptions = new WSLCommandLineOptions();
        wslOptions.setSudo(true);
        List<String> executables = List.of("clangd", "clazy-standalone", "clang-tidy");
        for (String executable : executables) {
            wslDistribution.executeOnWsl(
                    List.of("chmod", "+x", getWslClangdDirPath() + '/' + executable),
                    wslOptions,
                    5000,
                    null
            );
        }
    }

    /**
     * Result of createCompilationCommand in host terms, before any URI conversion; the option list
     * is wrapped read-only.
     */
    private static final class ClangCompilationCommand {
        @NotNull public final VirtualFile inputFile;
        @NotNull public final VirtualFile entryFile;
        @NotNull public final String workingDir;
        @NotNull public final String compilerExecutable;
        @NotNull public final List<String> compilerOptions;
        /**
         * getCompilationCommand turns an empty value into null before sending it.
         */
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
            this.compilerOptions = Collections.unmodifiableList(compilerOptions);
            this.preprocessorDefines = defines;
        }
    }

    /**
     * Input to getCLionCompilationInfo: the resolve configuration, the root file compiled as
     * entry, its language kind, and guessed, which lowers the command's Trustworthiness through
     * with(2).
     */
    public static class ResolveInfo {
        @NotNull public final OCResolveConfiguration configuration;
        @NotNull public final VirtualFile root;
        @NotNull public final OCLanguageKind languageKind;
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
}
