/*
 * Builds clangd compile commands from a project's resolve configurations and holds the helpers
 * clangd integration needs around them. The main path is getCompilationCommand, which calls
 * getCLionCompilationInfo, then createCompilationCommand, then addCompilerSwitches.
 * addCompilerSwitches passes the configured switches through a fixed chain of filters and
 * additions: path options are dropped, MSVC spellings are converted, and a language standard,
 * target triple and user flags are added. Include directories and a filtered block of #define
 * lines are attached after that chain. Per-project feature toggles are kept in project user data
 * keys, which take priority over ClangdSettings or the registry when set. Other helper groups
 * cover future timeouts, clang-tidy JSON config, preamble line counting, identifier ranges and
 * copying the bundled clang binaries into a WSL distribution.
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
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageServiceProvider;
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
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorBase;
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

/**
 * Only static members and nested types are declared here, so every piece of state lives in
 * constants, project user data or the shared timeout executor.
 */
public final class ClangUtils {
  @NotNull
  public static final String CLANG_UNUSED_INCLUDE_DIAG_ID = "clion_unused_include";
  @NonNls public static final String CLANGD_PATH = "CLANGD_PATH";
  @NonNls public static final String QT_CORE = "QtCore";
  /**
   * Forward-slash UNC prefix of WSL paths; the distribution id is the path segment directly after
   * it, which getCurrentWslMsId extracts and prepareClangBinariesInsideWSL puts back.
   */
  @NonNls public static final String SYSTEM_INDEPENDENT_UNC_PREFIX = "//wsl$/";
  @NonNls public static final String WSL_MNT_PATH = "/mnt/";
  /**
   * Matched against `clangd --version` output. Group 3 is the single token just before " based on
   * LLVM" (group 2 is greedy and takes everything up to the last space before it), and
   * prepareClangBinariesInsideWSL stores it as the revision. DOTALL lets the trailing group run
   * over further lines.
   */
  public static final Pattern VERSION_PATTERN = Pattern.compile("clangd version (.*) \\((.*) (.*) based on LLVM (.*) revision\\)(.*)", Pattern.DOTALL);
  /**
   * Linux-side directory inside the WSL distribution that holds the copied clang binaries; in WSL
   * mode the header directory helpers return paths under it.
   */
  public static final String WSL_CLANGD_DIR_PATH = "/tmp/clangd";
  /**
   * The three keys below hold project user data that, when non-null, replace the architecture, OS
   * and environment parts that addTargetIfNeeded would otherwise derive from the #define lines.
   */
  public static final Key<String> CLANGD_ARCHITECTURE = Key.create("CLANGD_ARCHITECTURE");
  public static final Key<String> CLANGD_OS = Key.create("CLANGD_OS");
  public static final Key<String> CLANGD_ENVIRONMENT = Key.create("CLANGD_ENVIRONMENT");

  @NotNull
  public static final Logger LOG = Logger.getInstance(ClangUtils.class.getName());

  // options whose path is passed as the next argument
  @NonNls
  private static final String[] ourPathOpts = new String[]{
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

  // options whose path is glued to the option itself
  @NonNls
  private static final String[] ourPrefixPathOpts = new String[]{
    "-I", "--include-directory=",
    "-F",
    "-idirafter", "--include-directory-after=",
    "-iframework",
    "-iquote",
    "-isystem",
    "-iprefix", "--include-prefix=",
    "-iwithprefix", "--include-with-prefix-after=", "--include-with-prefix=",
    "-iwithprefixbefore", "--include-with-prefix-before=",
    "-isysroot", "-iwithsysroot",
    "-imacros", "--imacros=",
    "-include", "--include=",
  };

  /**
   * Exception whose message tells a test to call forceClangdOn; its constructor takes no
   * arguments.
   */
  public static class NotAllowedException extends RuntimeException {
    public NotAllowedException() {
      super("Call 'forceClangdOn()' in your test");
    }
  }

  /**
   * Outside unit-test mode this is always true. In tests it holds only when CLANGD_ON is exactly
   * Boolean.TRUE, as forceClangdOn sets it; a null or false value denies.
   */
  public static boolean isClangdAllowed(@NotNull Project project) {
    return !ApplicationManager.getApplication().isUnitTestMode() || project.getUserData(CLANGD_ON) == Boolean.TRUE;
  }

  /**
   * Input bundle for getCLionCompilationInfo: the configuration, the root file whose compiler
   * settings are read, the language kind, and whether the pairing was guessed, which later lowers
   * the command's trustworthiness.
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

  /**
   * Both checks include a leading space, so they match the macro name inside a whole "#define
   * __has_include..." line and not at the start of the string.
   */
  public static boolean isBlacklistedPPDefine(@NotNull String macro) {
    return macro.contains(" __has_include")
           ||
           macro.contains(" __has_cpp_attribute");
  }

  /**
   * Returns a new list without the lines isBlacklistedPPDefine rejects; the input list is not
   * modified.
   */
  @NotNull
  public static List<String> filterPPDefines(@NotNull List<String> defines) {
    return ContainerUtil.filter(defines, define -> !isBlacklistedPPDefine(define));
  }

  @Nullable
  public static CLionCompilationInfo getCLionCompilationInfo(@NotNull Project project, @Nullable ResolveInfo resolveInfo) {
    if (resolveInfo == null) return null;

    final OCResolveConfiguration configuration = resolveInfo.configuration;
    final VirtualFile root = resolveInfo.root;

    final OCLanguageKind languageKind = resolveInfo.languageKind;

    // Settings are looked up per language kind and per root file, so the same configuration can
    // give different flags for C and C++.
    final OCCompilerSettings compilerSettings = configuration.getCompilerSettings(languageKind, root);
    final OCCompilerKind compilerKind =
      (compilerSettings.getCompilerKind() != null) ? compilerSettings.getCompilerKind() : UnknownCompilerKind.INSTANCE;
    final File compilerExecutable =
      (compilerSettings.getCompilerExecutable() != null) ? compilerSettings.getCompilerExecutable() : new File("unknown");
    final File compilerWorkingDir =
      (compilerSettings.getCompilerWorkingDir() != null) ? compilerSettings.getCompilerWorkingDir() : new File("");
    final List<HeadersSearchPath> headerPaths = compilerSettings.getHeadersSearchPaths();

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
      resolveInfo.guessed);
  }

  @Nullable
  public static ResolveInfo getResolveInfoForFileFromWorkspace(@NotNull Project project, @NotNull VirtualFile vf) {
    List<OCResolveConfiguration> configurations = OCWorkspace.getInstance(project).getConfigurationsForFile(vf);
    OCResolveConfiguration config = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configurations).first;
    final OCLanguageKind kind = OCLanguageKindCalculatorBase.calculateMinimalKindByExtension(project, vf.getName());

    return (config != null && kind != null) ? new ResolveInfo(config, vf, kind, false) : null;
  }

  @NotNull
  public static String getCurrentWslMsId(@NotNull Project project) {
    if (!Registry.is("clion.clang.clangd.copy.to.wsl")) return "";

    @NotNull List<OCResolveConfiguration> configurations = OCWorkspace.getInstance(project).getConfigurations();
    OCResolveConfiguration config = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configurations).first;

    if (config == null) return "";

    // try to guess the wsl toolchain from the builtin header paths, C++ first, then C
    @NotNull OCCompilerSettings compiler = config.getCompilerSettings(CLanguageKind.CPP);
    // C++ settings are tried first, and C settings are used only when the C++ settings list no
    // header search paths at all.
    if (compiler.getHeadersSearchPaths().isEmpty()) {
      compiler = config.getCompilerSettings(CLanguageKind.C);
    }

    for (HeadersSearchPath path : compiler.getHeadersSearchPaths()) {
      if (path.isBuiltInHeaders() && path.getPath().startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX)) {
        String pathStr = path.getPath();
        // The distribution id ends at the first slash after the prefix.
        int afterWslIndex = pathStr.indexOf("/", SYSTEM_INDEPENDENT_UNC_PREFIX.length());
        String msId = pathStr.substring(SYSTEM_INDEPENDENT_UNC_PREFIX.length(), afterWslIndex);
        return msId;
      }
    }

    return "";
  }

  /**
   * ThisWithPath means the path is glued to the option ("-I/usr/inc"). NextWithPath means the path
   * is the following argument ("-isystem", "/usr/inc"). NotAPathOpt covers everything else.
   */
  public enum PathOptType {
    ThisWithPath,
    NextWithPath,
    NotAPathOpt
  }

  @NotNull
  public static PathOptType getPathOptType(@NotNull String option) {
    return getPathOptInfo(option).type;
  }

  @NotNull
  public static PathOptInfo getPathOptInfo(@NonNls @NotNull String option) {
    if (option.equals("-I-")) return new PathOptInfo(PathOptType.NotAPathOpt, "-I-");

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
   * Appends a converted copy of each original option to transformed, keeping their order. A
   * one-option memory (nextIsPathOption) marks the argument after a NextWithPath option as a path.
   * Paths are rewritten for WSL when isWsl is set, and otherwise converted to the local separator.
   * For example, non-WSL input "-isystem", "C:/inc" keeps the flag and converts only "C:/inc".
   */
  public static void addPreparedCompilerOptions(@NotNull List<String> transformed,
                                                @NotNull List<String> original,
                                                boolean isWsl) {
    boolean nextIsPathOption = false;
    for (String option : original) {
      // This branch comes first, so a path value is never itself read as an option even if it
      // starts with "-".
      if (nextIsPathOption) {
        if (isWsl) {
          option = ClangUrlConverter.fixWslPathWhenRequired(option, true);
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
        @NotNull PathOptInfo optInfo = getPathOptInfo(option);
        switch (optInfo.type) {
          case NextWithPath:
            nextIsPathOption = true;
            break;
          case ThisWithPath:
            if (isWsl) {
              // Only the text after the matched prefix is converted, so the option spelling
              // survives; "-I/mnt/x" keeps "-I" and passes "/mnt/x" to the WSL converter.
              option = optInfo.opt + ClangUrlConverter.fixWslPathWhenRequired(option.substring(optInfo.opt.length()), true);
            }
            else {
              option = FileUtil.toSystemDependentName(option);
            }
            break;
          default:
            break;
        }
      }
      transformed.add(option);
    }
  }

  @Nullable
  public static ClangdCompilationCommand getCompilationCommand(@NotNull ClangUrlConverter converter,
                                                               @NotNull Project project,
                                                               @NotNull VirtualFile file,
                                                               @NonNls @NotNull String pathToMacrosFile,
                                                               @Nullable ResolveInfo resolveInfo) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    CLionCompilationInfo ccInfo = getCLionCompilationInfo(project, resolveInfo);
    if (ccInfo == null) {
      if (ClangDebugLevel.isWarnOrMore()) {
        CidrLogService.logOnce(Level.WARNING, "Failed to get or create compile command for file " + file.getPath());
      }
      return null;
    }

    // A guessed configuration lowers trust through with(2); user-supplied commands reset it to the
    // default further down.
    Trustworthiness trustworthiness = new Trustworthiness();
    if (ccInfo.isGuessed()) {
      trustworthiness = trustworthiness.with(2);
    }

    final ClangCompilationCommand clangCommand;
    try {
      // Passing false makes the root file of the resolve info the entry file, which may differ
      // from the file being opened.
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

    // The user command list is expected to end with the entry file, as the generated list does.
    // That last element replaces the entry URI only if it names an existing file, and an empty
    // list changes nothing.
    if (userCompilationCommands != null && userCompilationCommands.containsKey(clangCommand.inputFile.getPath())) {
      compilerOptions.addAll(userCompilationCommands.get(clangCommand.inputFile.getPath()));
      if (compilerOptions.size() > 0) {
        String userEntryFile = compilerOptions.get(compilerOptions.size() - 1);
        if (Files.exists(Paths.get(userEntryFile))) {
          entryFileUri = converter.toUri(new File(userEntryFile), false);
        }
      }
      // We trust options that user passed
      trustworthiness = new Trustworthiness();
    }
    else {
      // Generated order: compiler executable, flags that switch off the standard include and
      // library paths, IDE version macros, prepared switches, the -imacros file, and finally the
      // entry file path.
      compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));
      compilerOptions.add("-nostdinc");
      compilerOptions.add("-nostdlib");
      compilerOptions.add("-nostdlibinc");
      compilerOptions.add("-ccc-no-implicit-pch-or-pth");
      // Each IDE variable X becomes a define of the form "-D__X__=<version>L", using the same
      // version number for every variable.
      List<String> ideMacros = ContainerUtil.map(PredefinedVariables.getIDEVariables(), (macro) ->
        String.format("-D__%s__=%sL", macro, PredefinedVariables.getVersionNumber()));
      compilerOptions.addAll(ideMacros);

      addPreparedCompilerOptions(compilerOptions, clangCommand.compilerOptions, isWsl);

      // The macros file path is converted to the path clangd sees (a Linux path in WSL mode) and
      // glued to "-imacros", so it is one argument.
      String macroFile = converter.path2ClangdPath(new File(pathToMacrosFile), false);
      compilerOptions.add("-imacros" + macroFile);
      compilerOptions.add(URI.create(entryFileUri).getPath());
    }

    // An empty define block is sent as null rather than "".
    final String macroDefinitions = StringUtil.isNotEmpty(clangCommand.preprocessorDefines) ? clangCommand.preprocessorDefines : null;

    String workingDir = clangCommand.workingDir;
    // In WSL mode the working directory is first made separator-independent and then converted
    // through the same converter as the file URIs.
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
      Registry.is("clion.clang.clangd.use.predefines"));

    return new ClangdCompilationCommand(compileCommandParams, macroDefinitions, trustworthiness);
  }

  /**
   * Immutable result of createCompilationCommand; compilerOptions is wrapped read-only, so later
   * stages copy the list before adding to it.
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
      this.compilerOptions = Collections.unmodifiableList(compilerOptions);
      this.preprocessorDefines = defines;
    }
  }

  @NotNull
  private static ClangCompilationCommand createCompilationCommand(@NotNull ClangUrlConverter converter,
                                                                  @NotNull VirtualFile inputVirtualFile,
                                                                  @NotNull CLionCompilationInfo info,
                                                                  boolean useInputFileAsEntryFile) throws IOException {
    if (info.getProject().isDisposed()) throw new ProcessCanceledException();

    final CidrSwitchBuilder compilerOptions = new CidrSwitchBuilder();

    final VirtualFile rootVirtualFile = info.getRootVirtualFile();

    final VirtualFile inputFile = inputVirtualFile;
    final VirtualFile entryFile = useInputFileAsEntryFile ? inputVirtualFile : rootVirtualFile;

    final OCResolveConfiguration configuration = info.getConfiguration();
    final OCLanguageKind languageKind = info.getLanguageKind();
    final OCCompilerKind compiler = info.getCompilerKind();

    final File compilerWorkingDir = info.getCompilerWorkingDir();
    final List<String> preprocessorDefines =
      filterPPDefines(configuration.getCompilerSettings(languageKind, rootVirtualFile).getPreprocessorDefines());

    // MSVC and clang-cl are replaced with the clang driver
    String compilerExecutable;
    // Entries are full "#define" lines, so a line defining "__cplusplus" selects clang++.
    if (compiler != MSVCCompilerKind.INSTANCE && compiler != ClangClCompilerKind.INSTANCE) {
      compilerExecutable = info.getCompilerExecutable().getAbsolutePath();
    }
    else {
      // Three spellings count as defining __cplusplus: the bare name, "#define __cplusplus", and
      // "#define __cplusplus " followed by a value.
      if (ContainerUtil.exists(preprocessorDefines, define -> define.equals("__cplusplus") ||
                                                              define.equals("#define __cplusplus") ||
                                                              define.startsWith("#define __cplusplus "))) {
        compilerExecutable = "clang++";
      }
      else {
        compilerExecutable = "clang";
      }
    }

    addCompilerSwitches(converter, info, compilerOptions);

    addQobjectDefsDirectories(info, compilerOptions);

    addIncludeDirectories(info, compilerOptions);

    // An error limit of 0 makes clang report every error instead of stopping after its default
    // count.
    compilerOptions.addSingleRaw("-ferror-limit=0");

    return new ClangCompilationCommand(
      inputFile,
      entryFile,
      compilerWorkingDir.getAbsolutePath(),
      compilerExecutable,
      compilerOptions.getArgs(),
      preparePreprocessorDefines(preprocessorDefines));
  }

  /**
   * Runs the transformation steps in an order they depend on. Search paths are dropped because
   * addIncludeDirectories adds them again from the header search paths. addGccConceptsIfNeeded
   * must run before filterOutErroneousFlags, which would remove "-fconcepts" first. The "if
   * needed" steps inspect the filtered switches, not the builder, and user flags come last so they
   * follow every generated flag.
   */
  private static void addCompilerSwitches(@NotNull ClangUrlConverter converter, @NotNull CLionCompilationInfo ccInfo, @NotNull CidrSwitchBuilder switchBuilder) {
    final OCCompilerSettings compilerSettings = ccInfo.getCompilerSettings();

    CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();
    if (compilerSwitches == null) {
      compilerSwitches = CidrCompilerSwitches.EMPTY;
    }

    // The defines are joined into one newline-separated string because the target detectors do
    // plain substring searches on it.
    final String definesString = StringUtil.join(
      filterPPDefines(ccInfo.getConfiguration().getCompilerSettings(ccInfo.getLanguageKind(),
                                                                    ccInfo.getRootVirtualFile()).getPreprocessorDefines()),
      "\n");

    compilerSwitches = filterOutSearchPaths(compilerSwitches);

    compilerSwitches = filterOutOrFixUnknownArguments(ccInfo, compilerSwitches);

    compilerSwitches = addLanguageStandardIfNeeded(ccInfo, definesString, compilerSwitches);

    compilerSwitches = addGccConceptsIfNeeded(ccInfo, compilerSwitches);

    compilerSwitches = filterOutErroneousFlags(compilerSwitches);

    switchBuilder.addAll(compilerSwitches);

    addInputLanguageIfNeeded(ccInfo, compilerSwitches, switchBuilder);

    addTargetIfNeeded(ccInfo, definesString, compilerSwitches, switchBuilder);

    addCompatibilityModeIfNeeded(ccInfo, compilerSwitches, switchBuilder);

    addCudaIncludeIfNeeded(converter, ccInfo, compilerSwitches, switchBuilder);

    addCudaSwitches(ccInfo, switchBuilder);

    applyUserFlags(ccInfo.getProject(), switchBuilder);
  }

  @NotNull
  private static CidrCompilerSwitches addGccConceptsIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                             @NotNull CidrCompilerSwitches compilerSwitches) {
    if (ccInfo.getCompilerKind() != GCCCompilerKind.INSTANCE) {
      return compilerSwitches;
    }
    List<String> flags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
    boolean hasConceptsFlag = flags.stream().anyMatch(it -> it.equals("-fconcepts"));
    if (!hasConceptsFlag) {
      return compilerSwitches;
    }
    int cxxStandardIdx = ContainerUtil.indexOf(flags, it -> it.startsWith("-std="));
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
   * For CUDA sources only, clang is told to compile device code only, and a cc1 option is passed
   * through "-Xclang".
   */
  private static void addCudaSwitches(@NotNull CLionCompilationInfo ccInfo, @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    switchBuilder.addSingleRaw("--cuda-device-only");
    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-fno-cuda-host-device-constexpr");
  }

  /**
   * Any bare "-x" argument already present leaves the input language alone; a glued form such as
   * "-xc++" is not detected here. Otherwise the C-family kind or CUDA is mapped to its clang "-x"
   * name, and an unexpected C-family kind is only logged.
   */
  private static void addInputLanguageIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                               @NotNull CidrCompilerSwitches compilerSwitches,
                                               @NotNull CidrSwitchBuilder switchBuilder) {
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.equals("-x")) return;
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
   * MSVC and clang-cl get "-fms-compatibility". MSVC and GCC C++ builds also get relaxed
   * template-template matching when the last standard flag is C++17 or later (GNU variants
   * included, by enum order).
   */
  private static void addCompatibilityModeIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                   @NotNull CidrCompilerSwitches compilerSwitches,
                                                   @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getCompilerKind() == MSVCCompilerKind.INSTANCE || ccInfo.getCompilerKind() == ClangClCompilerKind.INSTANCE) {
      switchBuilder.addSingleRaw("-fms-compatibility");
    }

    if ((ccInfo.getCompilerKind() == MSVCCompilerKind.INSTANCE || ccInfo.getCompilerKind() == GCCCompilerKind.INSTANCE) &&
        ccInfo.getLanguageKind().isCpp() &&
        KnownCppStandard.isCpp17OrLater(compilerSwitches)) {
      switchBuilder.addSingleRaw("-frelaxed-template-template-args");
    }
  }

  /**
   * CUDA only. "-include cuda_runtime.h" is added unless an argument equal to that header name
   * already exists. The cuda_wrappers directory is added before its parent, so the wrappers are
   * searched first.
   */
  private static void addCudaIncludeIfNeeded(@NotNull ClangUrlConverter converter,
                                             @NotNull CLionCompilationInfo ccInfo,
                                             @NotNull CidrCompilerSwitches compilerSwitches,
                                             @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    final List<String> flags = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    if (!flags.contains("cuda_runtime.h")) {
      switchBuilder.addSingleRaw("-include");
      switchBuilder.addSingleRaw("cuda_runtime.h");
    }

    final boolean isWSl = converter.isWslMode();
    switchBuilder.addSingleRaw("-I" + getClangCudaHeaderDir(isWSl) + "/cuda_wrappers");
    switchBuilder.addSingleRaw("-I" + getClangCudaHeaderDir(isWSl));
  }

  @NotNull
  static CidrCompilerSwitches addLanguageStandardIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                          @NotNull String definesString,
                                                          @NotNull CidrCompilerSwitches compilerSwitches) {
    final OCLanguageStandard featureStd =
      (OCLanguageStandard)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);
    if (featureStd != null) {
      final boolean gnuMode = ccInfo.getCompilerKind() == GCCCompilerKind.INSTANCE;
      KnownLangStandard std = null;
      if (featureStd == OCLanguageStandard.CPP98) {
        std = gnuMode ? KnownCppStandard.GNU_98 : KnownCppStandard.CPP_98;
      }
      else if (featureStd == OCLanguageStandard.CPP11) {
        std = gnuMode ? KnownCppStandard.GNU_11 : KnownCppStandard.CPP_11;
      }
      else if (featureStd == OCLanguageStandard.CPP14) {
        std = gnuMode ? KnownCppStandard.GNU_14 : KnownCppStandard.CPP_14;
      }
      else if (featureStd == OCLanguageStandard.CPP17) {
        std = gnuMode ? KnownCppStandard.GNU_17 : KnownCppStandard.CPP_17;
      }
      else if (featureStd == OCLanguageStandard.CPP20) {
        std = gnuMode ? KnownCppStandard.GNU_20 : KnownCppStandard.CPP_20;
      }
      else if (featureStd == OCLanguageStandard.CPP23) {
        std = gnuMode ? KnownCppStandard.GNU_23 : KnownCppStandard.CPP_23;
      }
      else if (featureStd == OCLanguageStandard.C89) {
        std = gnuMode ? KnownCStandard.GNU89 : KnownCStandard.C89;
      }
      else if (featureStd == OCLanguageStandard.C99) {
        std = gnuMode ? KnownCStandard.GNU99 : KnownCStandard.C99;
      }
      else if (featureStd == OCLanguageStandard.C11) {
        std = gnuMode ? KnownCStandard.GNU11 : KnownCStandard.C11;
      }
      else if (featureStd == OCLanguageStandard.C17) {
        std = gnuMode ? KnownCStandard.GNU17 : KnownCStandard.C17;
      }
      else if (featureStd == OCLanguageStandard.C23) {
        std = gnuMode ? KnownCStandard.GNU2X : KnownCStandard.C2X;
      }

      if (std != null) {
        return setLangStandard(std, compilerSwitches);
      }
    }
    return compilerSwitches;
  }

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
   * Common view of the C and C++ standard enums. The enums supply ordinal() themselves, and
   * isStdArgument returns whichever of the three std prefixes the argument uses, or null.
   */
  interface KnownLangStandard {
    @Nullable
    static String isStdArgument(@NotNull String arg) {
      if (arg.startsWith("-std=")) return "-std=";
      if (arg.startsWith("-std:")) return "-std:";
      if (arg.startsWith("/std:")) return "/std:";
      return null;
    }

    @NotNull
    String getCommandLineFlag();

    int ordinal();
  }

  /**
   * Ids are matched as prefixes, in declaration order, against the text after the std prefix; the
   * first id of each constant is the spelling it emits. For example, "-std=gnu18" resolves to
   * GNU17 and is written back as "-std=gnu17".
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
    GNU2X("gnu2x");

    @NotNull @NonNls final String[] myIds;

    KnownCStandard(@NotNull @NonNls String @NotNull ... ids) {
      myIds = ids;
    }

    @NotNull
    @Override
    public String getCommandLineFlag() {
      return "-std=" + myIds[0];
    }

    @Nullable
    public static KnownCStandard getCStandard(@NotNull String arg) {
      String stdArgPrefix = KnownLangStandard.isStdArgument(arg);
      if (stdArgPrefix != null) {
        String rest = arg.substring(stdArgPrefix.length());
        for (KnownCStandard std : values()) {
          for (String id : std.myIds) {
            if (rest.startsWith(id)) {
              return std;
            }
          }
        }
      }
      return null;
    }
  }

  /**
   * Declaration order is significant: isCpp17OrLater compares ordinals, so GNU_17, all later
   * standards and CPP_LATEST count as C++17 or later. For example, "/std:c++latest" parses to
   * CPP_LATEST and "-std=c++2a" to CPP_20.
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
    CPP_23("c++2b"),
    GNU_23("gnu++2b"),
    CPP_LATEST("c++latest");

    @NotNull @NonNls final String[] myIds;

    KnownCppStandard(@NotNull @NonNls String @NotNull ... ids) {
      myIds = ids;
    }

    @NotNull
    @Override
    public String getCommandLineFlag() {
      return "-std=" + myIds[0];
    }

    /**
     * A C standard, an unrecognized std flag or no std flag at all yields false.
     */
    public static boolean isCpp17OrLater(@NotNull CidrCompilerSwitches switches) {
      KnownLangStandard std = findLangStandard(switches);
      return std instanceof KnownCppStandard && std.ordinal() >= CPP_17.ordinal();
    }

    @Nullable
    public static KnownCppStandard getCppStandard(@NotNull String arg) {
      String stdArgPrefix = KnownLangStandard.isStdArgument(arg);
      if (stdArgPrefix != null) {
        String rest = arg.substring(stdArgPrefix.length());
        for (KnownCppStandard std : values()) {
          for (String id : std.myIds) {
            if (rest.startsWith(id)) {
              return std;
            }
          }
        }
      }
      return null;
    }

    @NotNull
    public static KnownCppStandard getLatestStandard() {
      KnownCppStandard[] values = values();
      // The last standard is `CPP_LATEST`, which is not a concrete standard; the one before it is returned.
      assert values[values.length - 1] == CPP_LATEST;
      return values[values.length - 2];
    }
  }

  @Nullable
  public static KnownLangStandard findLangStandard(@NotNull CidrCompilerSwitches switches) {
    final List<@NotNull String> list = switches.getList(CidrCompilerSwitches.Format.RAW);
    final ListIterator<String> iterator = list.listIterator(list.size());
    while (iterator.hasPrevious()) {
      final String arg = iterator.previous();
      String stdArgPrefix = KnownLangStandard.isStdArgument(arg);
      if (stdArgPrefix != null) {
        KnownCppStandard cppStandard = KnownCppStandard.getCppStandard(arg);
        if (cppStandard != null) return cppStandard;

        KnownCStandard cStandard = KnownCStandard.getCStandard(arg);
        if (cStandard != null) return cStandard;

        return null;
      }
    }
    return null;
  }

  /**
   * Requires text after the prefix, so a bare "/D" falls through to fixParameterWithArgument; for
   * example "/DFOO" is added as "-DFOO".
   */
  private static boolean fixGluedParameter(@NotNull String parameter, @NotNull List<String> filtered, @NotNull String from, @NotNull String to) {
    if (parameter.startsWith(from) && parameter.length() > from.length()) {
      filtered.add(to + parameter.substring(from.length()));
      return true;
    }
    return false;
  }

  /**
   * Handles the separated form. The caller then copies the next argument verbatim through its
   * addNext flag.
   */
  private static boolean fixParameterWithArgument(@NotNull String parameter, @NotNull List<String> filtered, @NotNull String from, @NotNull String to) {
    if (parameter.equals(from)) {
      filtered.add(to);
      return true;
    }
    return false;
  }

  /**
   * Matches the MSVC option spelled with either "/" or "-", ignoring case, so "-md" counts as
   * "MD".
   */
  private static boolean isMsvcParam(@NotNull String param, @NotNull String name) {
    return param.equalsIgnoreCase("/" + name) || param.equalsIgnoreCase("-" + name);
  }

  /**
   * Skipped when any "--target=" switch exists. Otherwise builds
   * architecture-unknown-OS-environment; for example, defines with __x86_64__ and __linux__ give
   * "--target=x86_64-unknown-linux-unknown". With no known architecture, a 4- or 8-byte size_t
   * picks a generic 32- or 64-bit target. Any other size, or none, adds nothing.
   */
  private static void addTargetIfNeeded(@NotNull CLionCompilationInfo ccInfo, @NotNull String definesString, @NotNull CidrCompilerSwitches compilerSwitches, @NotNull CidrSwitchBuilder switchBuilder) {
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
        // unknown architecture: pick a generic target by the size of size_t
        final Short sizeTSize = (Short)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.TypeSize.SIZE_T);
        if (sizeTSize != null) {
          switch (sizeTSize) {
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

  @Nullable
  private static String detectArchitecture(@NotNull Project project, @NotNull String defines) {
    String preDefined = project.getUserData(CLANGD_ARCHITECTURE);
    if (preDefined != null) return preDefined;

    String architecture = null;
    if (defines.contains("__x86_64__") ||
        defines.contains("__amd64__") ||
        defines.contains("_M_X64") ||
        defines.contains("_M_AMD64")) {
      architecture = "x86_64";
    }
    else if (defines.contains("__i386__") || defines.contains("__i486__") || defines.contains("__i586__") ||
             defines.contains("__i686__") || defines.contains("__i786__") || defines.contains("__i886__") ||
             defines.contains("__i986__") || defines.contains("_M_IX86") || defines.contains("_M_I86") ||
             defines.contains("__X86__") || defines.contains("__I86__") || defines.contains("_X86_")) {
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
    else if (defines.contains("__powerpc__") || defines.contains("_M_PPC")) {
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

  @NotNull
  private static String detectOS(@NotNull Project project, @NotNull String defines) {
    String preDefined = project.getUserData(CLANGD_OS);
    if (preDefined != null) return preDefined;

    String os = "unknown";
    if (defines.contains("__APPLE__") ||
        defines.contains("__MACH__")) {
      os = "darwin";
    }
    else if (defines.contains("_WIN32") ||
             defines.contains("_WIN64")) {
      os = "windows";
    }
    else if (defines.contains("__linux__")) {
      os = "linux";
    }
    else if (defines.contains("__FreeBSD__")) {
      os = "freebsd";
    }
    return os;
  }

  @NotNull
  private static String detectEnvironment(@NotNull Project project, @NotNull String defines, @Nullable String architecture) {
    String preDefined = project.getUserData(CLANGD_ENVIRONMENT);
    if (preDefined != null) return preDefined;

    String environment = "unknown";
    if (defines.contains("__CYGWIN__")) {
      environment = "cygnus";
    }
    else if (defines.contains("__MINGW32__") || defines.contains("__MINGW64__")) {
      environment = "gnu";
    }
    else if (defines.contains("_MSC_FULL_VER")) {
      // The +1 skips the single space between the macro name and its value.
      int versionStartPos = defines.indexOf("_MSC_FULL_VER") + "_MSC_FULL_VER".length() + 1;
      int versionEndPos = defines.indexOf('\n', versionStartPos);
      if (versionStartPos >= 0 && versionEndPos >= 0) {
        String version = defines.substring(versionStartPos, versionEndPos);
        if (version.length() > MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) {
          environment = "msvc" + version.substring(0, MSVC_MAJOR_LENGTH) +
                        "." +
                        version.substring(MSVC_MAJOR_LENGTH, MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) +
                        "." +
                        version.substring(MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH);
          return environment;
        }
      }
    }
    else if (defines.contains("__riscv_float_abi_single")) {
      environment = StringUtil.equals(architecture, "riscv32") ? "ilp32f" : "lp64f";
    }
    else if (defines.contains("__riscv_float_abi_double")) {
      environment = StringUtil.equals(architecture, "riscv32") ? "ilp32d" : "lp64d";
    }
    else if (defines.contains("__riscv_abi_rve")) {
      environment = "ilp32e";
    }
    else if (defines.contains("__riscv_float_abi_soft")) {
      // soft-float ABI keeps the unknown environment
    }
    return environment;
  }

  /**
   * Digit counts for the major and minor parts of the MSVC version formatting in
   * detectEnvironment.
   */
  private static final int MSVC_MAJOR_LENGTH = 2;
  private static final int MSVC_MINOR_LENGTH = 2;

  @Nullable
  private static String getStringValueOfMacro(@NotNull String defines,
                                              @NotNull String macroName) {
    int indexOfMacroName = defines.indexOf(macroName);
    if (indexOfMacroName >= 0) {
      int indexOfMacroValue = indexOfMacroName + macroName.length() + 1;
      int indexOfEndOfMacroDefinition = defines.indexOf(10, indexOfMacroValue);
      if (indexOfEndOfMacroDefinition >= 0) {
        return defines.substring(indexOfMacroValue, indexOfEndOfMacroDefinition);
      }
    }
    return null;
  }

  @Nullable
  private static Integer getIntValueOfMacro(@NotNull String defines,
                                            @NotNull String macroName) {
    String stringValue = getStringValueOfMacro(defines, macroName);
    if (stringValue != null) {
      try {
        return Integer.parseInt(stringValue.trim());
      }
      catch (NumberFormatException ignored) {
      }
    }
    return null;
  }

  /**
   * Falls back to defaultValue when the macro is missing or not an integer.
   */
  private static int getIntValueOfMacroOr(@NotNull String defines,
                                          @NotNull String macroName,
                                          int defaultValue) {
    Integer value = getIntValueOfMacro(defines, macroName);
    return value != null ? value : defaultValue;
  }

  /**
   * Drops three groups of lines: function-like feature-test macros such as "__has_include(", fixed
   * builtin definitions such as va_arg and offsetof, and "__extension__". Each surviving line is
   * ended with '\n', and the builtin-to-intrinsic block is appended last, so even an empty input
   * produces a non-empty string.
   */
  private static String preparePreprocessorDefines(@NotNull List<String> defines) {
    Stream<String> definesStream = defines.stream();

    definesStream =
      definesStream.filter(
        define -> {
          return !(
            define.startsWith("#define __has_feature(") ||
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
            define.startsWith("#define __is_target_variant_environment("));
        });

    definesStream =
      definesStream.filter(
        define -> {
          return !(
            define.startsWith("#define __builtin_va_start(list, paramN)") ||
            define.startsWith("#define __builtin_va_arg(list, type)") ||
            define.startsWith("#define __builtin_va_end(list)") ||
            define.startsWith("#define __builtin_va_copy(dest, src)") ||
            define.startsWith("#define __builtin_offsetof(type, member)") ||
            define.startsWith("#define __builtin_types_compatible_p(X,Y)") ||
            define.startsWith("#define __builtin_choose_expr(C,T,E)"));
        });

    definesStream = definesStream.filter(define -> !define.startsWith("#define __extension__"));

    StringBuilder filteredDefines = new StringBuilder();
    definesStream.forEach(define -> {
      filteredDefines.append(define).append("\n");
    });

    appendUnsupportedBuiltins2Intrinsics(filteredDefines);

    return filteredDefines.toString();
  }

  /**
   * Appends #define lines that rename x86 __builtin_ia32_* builtins to the matching SSE _mm_*
   * intrinsic names. Each line already ends with '\n', so text appended after this block still
   * starts on a new line.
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

  /**
   * User flags come from a comma-separated settings string and are trimmed one by one. A warning
   * flag is skipped when its bare name appears in the project's disabled-warnings list, whether it
   * turns the warning on or off. For example, with "unused" disabled, "-Wunused, -O2" adds only
   * "-O2".
   */
  private static void applyUserFlags(@NotNull Project project, @NotNull CidrSwitchBuilder switchBuilder) {
    final ClangdSettings settings = ClangdSettings.getInstance(project);
    final List<String> userFlags = ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","), StringUtil::trim);
    @SuppressWarnings("unchecked")
    final List<String> disabledWarnings = project.getUserData(ClangdCommonUtil.DISABLED_WARNINGS);

    if (!ContainerUtil.isEmpty(userFlags)) {
      for (String flag : userFlags) {
        if (isWarningOption(flag)) {
          String warnOptName = getWarningName(flag);
          if (disabledWarnings != null && disabledWarnings.contains(warnOptName)) continue;
        }
        switchBuilder.addSingleRaw(flag);
      }
    }
  }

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
          return true;
        }

        PathOptType pathOptType = ClangUtils.getPathOptType(parameter);
        switch (pathOptType) {
          case NextWithPath:
            skipOptionValue = true;
            return false;
          case ThisWithPath:
            return false;
          default:
            return true;
        }
      }
    };

    return compilerSwitches.filterOptions(filter);
  }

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

        if (parameter.equals("-include-pch")) { // drop the option together with its file
          skipNext = true;

          return false;
        }

        if (parameter.equals("-fconcepts")) { // handled in addGccConceptsIfNeeded
          return false;
        }

        if (parameter.startsWith("-mabi=")) {
          return false;
        }

        if (parameter.startsWith("-mfloat-gprs=")) {
          return false;
        }

        if (parameter.equals("-arch")) {
          if (hasArchArg) {
            skipNext = true;
            return false;
          }
          else {
            hasArchArg = true;
          }
        }

        return true;
      }
    };

    return compilerSwitches.filterOptions(filter);
  }

  @NotNull
  private static CidrCompilerSwitches filterOutOrFixUnknownArguments(@NotNull CLionCompilationInfo ccInfo, @NotNull CidrCompilerSwitches compilerSwitches) {
    if (ccInfo.getCompilerKind() != MSVCCompilerKind.INSTANCE && ccInfo.getCompilerKind() != ClangClCompilerKind.INSTANCE) {
      return compilerSwitches;
    }

    List<String> filtered = new ArrayList<>();
    List<String> switches = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    boolean addNext = false;
    for (String aSwitch : switches) {
      String parameter = aSwitch.trim();

      if (addNext) {
        // The value after a separated /D or /FI is kept even if it starts with "/", because this
        // check runs before the slash filter.
        filtered.add(parameter);
        addNext = false;
        continue;
      }

      // Convert "/D", "extra" -> "-D", "extra"
      // Convert "/Dfoo" -> "-Dfoo"
      if (fixParameterWithArgument(parameter, filtered, "/D", "-D")) {
        addNext = true;
        continue;
      }
      if (fixGluedParameter(parameter, filtered, "/D", "-D")) {
        continue;
      }
      // Convert "/FI", "extra" -> "-include", "extra"
      // Convert "/FIfoo" -> "-includefoo"
      if (fixParameterWithArgument(parameter, filtered, "/FI", "-include")) {
        addNext = true;
        continue;
      }
      if (fixGluedParameter(parameter, filtered, "/FI", "-include")) {
        continue;
      }
      // Convert "/std:c++14" -> "-std=c++14"
      if (fixGluedParameter(parameter, filtered, "/std:", "-std=") ||
          fixGluedParameter(parameter, filtered, "-std:", "-std=")) {
        continue;
      }
      // Runtime library options
      if (isMsvcParam(parameter, "MT") ||
          isMsvcParam(parameter, "MTd") ||
          isMsvcParam(parameter, "MD") ||
          isMsvcParam(parameter, "MDd")) {
        continue;
      }
      // Drop the remaining MSVC-style switches
      if (parameter.startsWith("/")) {
        continue;
      }
      if (parameter.startsWith("@")) {
        continue;
      }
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
   * Matches numbered warning switches: -w or -W, then a level 0-4, d or e, then exactly four
   * digits, as in "-wd4996" or "-W44996".
   */
  private static final Pattern VS_WARNINGS = Pattern.compile("^-[wW](?:[0-4]|d|e)[0-9]{4}$");

  /**
   * Triggered when any header search path contains "QtCore" as a substring. It then adds the
   * macros parent directory and its QtCore subdirectory as -I paths.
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
   * The parent of the root file becomes the quote include directory, so "..." includes resolve
   * next to it first.
   */
  private static void addIncludeDirectories(@NotNull CLionCompilationInfo info, @NotNull CidrSwitchBuilder switchBuilder) {
    addIncludeDirectories(info, switchBuilder, info.getRootVirtualFile().getParent(), false);
  }

  /**
   * Order: the quote include directory (skipped when null or not a directory), then each header
   * search path, then each implicit include as a forced include. With restrictToClang set,
   * "-Xclang" is written before every header path.
   */
  public static void addIncludeDirectories(@NotNull CLionCompilationInfo info, @NotNull CidrSwitchBuilder switchBuilder, @Nullable VirtualFile parentDirectory, boolean restrictToClang) {
    final ClangSwitchBuilder clangSwitchBuilder = new ClangSwitchBuilder(switchBuilder);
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
    if (path != null) return new File(path);
    path = System.getenv(CLANGD_PATH);
    if (path != null) return new File(path);
    return null;
  }

  @NotNull
  public static File getBuiltinClangToolPath(@NonNls @NotNull String toolName) {
    return CidrPathManager.getBinPath(ClangUtils.class, "clion/bin", "clang/" + CidrPathManager.getPlatformRelativePath(toolName), null).toFile();
  }

  @NotNull
  @NonNls
  public static String getClangCudaHeaderDir(boolean isWSL) {
    final File includeDir = getBuiltinClangToolPath("include");
    final File cudaIncludesDir = getBuiltinClangToolPath("cuda_includes");
    if (includeDir.exists()) {
      return isWSL ? WSL_CLANGD_DIR_PATH + "/include" : includeDir.getAbsolutePath();
    }
    else {
      return isWSL ? WSL_CLANGD_DIR_PATH + "/cuda_includes" : cudaIncludesDir.getAbsolutePath();
    }
  }

  @NotNull
  @NonNls
  public static String getClangHeaderDir(boolean isWSL) {
    return isWSL ? WSL_CLANGD_DIR_PATH + "/include" : getBuiltinClangToolPath("include").getAbsolutePath();
  }

  private static boolean isWarningOption(@NonNls @NotNull String option) {
    // Any option starting with "-W" counts, so both enabling and "-Wno-" forms are included.
    return option.startsWith("-W");
  }

  private static boolean isWarningOptionOn(@NonNls @NotNull String warning) {
    // The assertion requires a warning option; "-Wno-" means off and every other "-W" form means
    // on.
    assert isWarningOption(warning);
    return !warning.startsWith("-Wno-");
  }

  private static boolean isWarningOptionOff(@NonNls @NotNull String warning) {
    return !isWarningOptionOn(warning);
  }

  @NotNull
  @NlsSafe
  private static String getWarningName(@NotNull @NlsSafe String warningOption) {
    // Strips whichever prefix applies; for example, "-Wunused" and "-Wno-unused" both give
    // "unused".
    assert isWarningOption(warningOption);
    String name = isWarningOptionOn(warningOption) ? warningOption.substring("-W".length()) : warningOption.substring("-Wno-".length());
    return name;
  }

  @NotNull
  @NlsSafe
  private static String makeWarningOn(@NotNull @NlsSafe String warningOptName) {
    // Expects a bare warning name; the assertion rejects input that already carries a -W prefix.
    assert !isWarningOption(warningOptName);
    return "-W" + warningOptName;
  }

  @NotNull
  @NlsSafe
  private static String makeWarningOff(@NotNull @NlsSafe String warningOptName) {
    // Expects a bare name; for example "unused" becomes "-Wno-unused".
    assert !isWarningOption(warningOptName);
    return "-Wno-" + warningOptName;
  }

  /**
   * Result of getPathOptInfo: opt is the matched option spelling for path options and the whole
   * input for other options, and callers strip opt from glued options.
   */
  public static final class PathOptInfo {
    @NotNull public final PathOptType type;
    @NotNull @NlsSafe public final String opt;

    public PathOptInfo(@NotNull PathOptType type, @NotNull @NlsSafe String opt) {
      this.type = type;
      this.opt = opt;
    }
  }

  // warn & logs

  public static void warnClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
    // The message is built only when warnings are enabled. Any throwable from the supplier is
    // swallowed, and a null message is not logged.
    if (ClangDebugLevel.isWarnOrMore()) {
      try {
        String message = logTask.get();
        if (message != null) {
          logger.warn(message);
        }
      }
      catch (Throwable ignore) {
      }
    }
  }

  public static void warnClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    // The message is logged only when the clangd debug level allows warnings.
    if (ClangDebugLevel.isWarnOrMore()) {
      logger.warn(msg);
    }
  }

  public static void warnClangd(@NotNull Logger logger, @NotNull Throwable ex) {
    // The throwable is logged only when the clangd debug level allows warnings.
    if (ClangDebugLevel.isWarnOrMore()) {
      logger.warn(ex);
    }
  }

  public static void infoClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    // The message is logged only when the clangd debug level allows info.
    if (ClangDebugLevel.isInfoOrMore()) {
      logger.info(msg);
    }
  }

  public static void traceClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
    // Trace output is written at info level, but only when the trace level is on; supplier
    // failures and null messages are ignored as in warnClangd.
    if (ClangDebugLevel.isTraceOrMore()) {
      try {
        String message = logTask.get();
        if (message != null) {
          logger.info(message);
        }
      }
      catch (Throwable ignore) {
      }
    }
  }

  public static void traceClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    // Like the supplier form, but the message is already built.
    if (ClangDebugLevel.isTraceOrMore()) {
      logger.info(msg);
    }
  }

  /**
   * Tri-state project overrides: true or false forces a feature, and null (set by the
   * nonForce/stopForcing methods) falls back to settings or the registry.
   */
  private static final Key<Boolean> CLANGD_ON = Key.create("CLANGD_ON");
  private static final Key<Boolean> CLANGD_INDEXER_ON = Key.create("CLANGD_INDEXER_ON");
  private static final Key<Boolean> CLANGD_CLANG_TIDY_ON = Key.create("CLANG_TIDY_VIA_CLANGD_ON");
  private static final Key<Boolean> CLANGD_SHOW_ERRORS_ON = Key.create("CLANGD_SHOW_ERRORS_ON");
  private static final Key<Boolean> CLANGD_NAVIGATION_ON = Key.create("CLANGD_NAVIGATION_ON");
  private static final Key<Boolean> CLANGD_PARAMETER_INFO_ON = Key.create("CLANGD_PARAMETER_INFO_ON");

  /**
   * Outside unit tests, an unset key falls back to ClangdSettings. In unit tests only the key
   * counts, and an unset key means off.
   */
  public static boolean isClangdOn(@NotNull Project project) {
    if (!ApplicationManager.getApplication().isUnitTestMode() && !hasKey(CLANGD_ON, project)) {
      ClangdSettings settings = ClangdSettings.getInstance(project);
      return settings != null && settings.isClangdOn();
    }

    return getKey(CLANGD_ON, project);
  }

  /**
   * Makes isClangdOn and isClangdAllowed true for this project regardless of settings.
   */
  public static void forceClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_ON, true);
  }

  /**
   * Forces clangd off in every mode until the key is cleared.
   */
  public static void forceClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_ON, false);
  }

  /**
   * Clearing the key restores settings-based behavior outside tests and makes clangd off in tests.
   */
  public static void nonForceClangd(@NotNull Project project) {
    project.putUserData(CLANGD_ON, null);
  }

  /**
   * Same pattern as isClangdOn, but the fallback outside tests is a registry flag.
   */
  public static boolean isClangdIndexerOn(@NotNull Project project) {
    if (!ApplicationManager.getApplication().isUnitTestMode() && !hasKey(CLANGD_INDEXER_ON, project)) {
      return Registry.is("clion.clang.clangd.index.on");
    }
    return getKey(CLANGD_INDEXER_ON, project);
  }

  /**
   * Forces the clangd indexer on until the key is cleared.
   */
  public static void forceClangdIndexerOn(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, true);
  }

  /**
   * Forces the clangd indexer off until the key is cleared.
   */
  public static void forceClangdIndexerOff(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, false);
  }

  /**
   * Clears the indexer override; tests then read false and other runs read the registry flag.
   */
  public static void nonForceClangdIndexer(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, null);
  }

  /**
   * The override is honored in every mode. Without it, clang-tidy via clangd also requires clangd
   * itself to be on in settings.
   */
  public static boolean isClangTidyViaClangdOn(@NotNull Project project) {
    if (hasKey(CLANGD_CLANG_TIDY_ON, project)) {
      return getKey(CLANGD_CLANG_TIDY_ON, project);
    }

    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn() && settings.isClangTidyViaClangd();
  }

  /**
   * Forces clang-tidy via clangd on, even when clangd is off in settings.
   */
  public static void forceClangTidyViaClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, true);
  }

  /**
   * Forces clang-tidy via clangd off until the key is set again.
   */
  public static void forceClangTidyViaClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, false);
  }

  /**
   * True when either value is set, and false for a null project.
   */
  public static boolean isClangTidyViaClangdForced(@Nullable Project project) {
    return project != null &&
           project.getUserData(CLANGD_CLANG_TIDY_ON) != null;
  }

  /**
   * Forces clangd error display on until the key is cleared.
   */
  public static void forceClangdShowErrorsOn(@NotNull Project project) {
    project.putUserData(CLANGD_SHOW_ERRORS_ON, true);
  }

  /**
   * Forces clangd error display off until the key is cleared.
   */
  public static void forceClangdShowErrorsOff(@NotNull Project project) {
    project.putUserData(CLANGD_SHOW_ERRORS_ON, false);
  }

  /**
   * Clears the error-display override so ClangdSettings decides again.
   */
  public static void nonForceClangdShowErrors(@NotNull Project project) {
    project.putUserData(CLANGD_SHOW_ERRORS_ON, null);
  }

  /**
   * Without an override, ClangdSettings decides; a missing settings instance means false.
   */
  public static boolean isClangdShowErrors(@NotNull Project project) {
    if (hasKey(CLANGD_SHOW_ERRORS_ON, project)) {
      return getKey(CLANGD_SHOW_ERRORS_ON, project);
    }
    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdShowErrors();
  }

  /**
   * Forces navigation via clangd on until the key is cleared.
   */
  public static void forceClangdNavigationOn(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, true);
  }

  /**
   * Forces navigation via clangd off until the key is cleared.
   */
  public static void forceClangdNavigationOff(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, false);
  }

  /**
   * Clears the navigation override so ClangdSettings decides again.
   */
  public static void stopForcingClangdNavigation(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, null);
  }

  /**
   * Without an override, ClangdSettings decides; a missing settings instance means false.
   */
  public static boolean isNavigationViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_NAVIGATION_ON, project)) {
      return getKey(CLANGD_NAVIGATION_ON, project);
    }
    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isNavigationViaClangd();
  }

  /**
   * Without an override, ClangdSettings decides; a missing settings instance means false.
   */
  public static boolean isParameterInfoViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_PARAMETER_INFO_ON, project)) {
      return getKey(CLANGD_PARAMETER_INFO_ON, project);
    }
    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isParameterInfoViaClangd();
  }

  /**
   * Reports whether the key holds any value; a null project has none.
   */
  private static boolean hasKey(@NotNull  Key<?> projectKey,
                                @Nullable Project project) {
    Object forced;
    if (project != null) {
      forced = project.getUserData(projectKey);
      return forced != null;
    }
    return false;
  }

  /**
   * Reads the forced value, treating a null project or an unset key as false.
   */
  private static boolean getKey(@NotNull  Key<Boolean> projectKey,
                                @Nullable Project project) {
    Boolean forced;
    if (project != null && (forced = project.getUserData(projectKey)) != null) {
      return forced;
    }
    return false;
  }

  @Nullable
  public static <T> T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future) throws ExecutionException {
    Supplier<? extends T> supplier = CidrConcurrentUtilsKt.waitCancelAware(future, "clang future");
    return supplier != null ? supplier.get() : null;
  }

  /**
   * `&&` binds tighter than `||`, so there are three cases: any JsonRpcException, a
   * ResponseErrorException with the exact message "invalid AST", or one whose message starts with
   * "Request cancelled".
   */
  private static boolean isServerException(@NotNull ExecutionException ex) {
    return ex.getCause() instanceof JsonRpcException ||
           ex.getCause() instanceof ResponseErrorException &&
           Objects.equals("invalid AST", ex.getCause().getMessage()) ||
           ex.getCause() instanceof ResponseErrorException &&
           ex.getCause().getMessage() != null &&
           ex.getCause().getMessage().startsWith("Request cancelled");
  }

  /**
   * Server-side failures are logged once as warnings, timeouts as ordinary warnings, and anything
   * else as an error.
   */
  public static void logServerException(@NotNull Logger logger,
                                        @NotNull String message,
                                        @NotNull ExecutionException ex) {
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
   * Server-side failures are logged once and swallowed; any other cause is rethrown unchanged to
   * the caller.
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
   * The Ref captured by the listener holds the last seen header extension string. When a code
   * style change alters that string, a running language service is shut down, and nothing happens
   * if none was started.
   */
  public static void subscribeToStyleChanges(@NotNull ClangdLanguageServiceProvider provider, @NotNull Project project) {
    Ref<String> headerExtensions = new Ref<>(getCurrentHeaderExtensions(project));

    CodeStyleSettingsManager.getInstance(project).addListener(new CodeStyleSettingsListener() {
      @Override
      public void codeStyleSettingsChanged(@NotNull CodeStyleSettingsChangeEvent event) {
        String currentHeaderExtensions = getCurrentHeaderExtensions(project);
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
   * Joins header extensions with a trailing ';' after each, for example "h;hpp;". The string is
   * only compared for equality.
   */
  public static String getCurrentHeaderExtensions(@NotNull Project project) {
    final ImmutableList<FileExtensionPair> extensionPairs = ClangdBridge.getFileExtensions(project);
    StringBuilder headerExtBuilder = new StringBuilder();
    for (FileExtensionPair extensionPair : extensionPairs) {
      headerExtBuilder.append(extensionPair.myHeaderExt).append(';');
    }
    return headerExtBuilder.toString();
  }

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
   * One shared single-thread scheduler serves every timeout future below, so scheduled tasks only
   * complete futures and do no other work.
   */
  private static final ScheduledExecutorService ourTimeoutHelper = ConcurrencyUtil.newSingleScheduledThreadExecutor("TimeoutHelper");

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
   * complete is a no-op on a future that is already done, so a future tied to another one can
   * finish earlier without conflict.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeout, TimeUnit unit, T completeValue) {
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.complete(completeValue), timeout, unit);
    return result;
  }

  /**
   * Links two futures both ways: whichever finishes first passes its value or exception to the
   * other. For example, tying a request to timeoutAfter(5) makes an unfinished request complete
   * with null after 5 seconds.
   */
  public static <T> void tie(@NotNull CompletableFuture<T> first, @NotNull CompletableFuture<T> second) {
    propagate(first, second);
    propagate(second, first);
  }

  /**
   * The isDone check keeps an already finished target untouched.
   */
  private static <T> void propagate(@NotNull CompletableFuture<T> from, @NotNull CompletableFuture<T> to) {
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
   * Like timeoutAfter, but the future fails with a TimeoutException instead of completing
   * normally.
   */
  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeoutInSeconds) {
    return exceptTimeoutAfter(timeoutInSeconds, TimeUnit.SECONDS);
  }

  /**
   * Fails with a TimeoutException after the delay, which logServerException logs as a warning
   * rather than an error.
   */
  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeout, TimeUnit unit) {
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.completeExceptionally(new TimeoutException()), timeout, unit);
    return result;
  }

  /**
   * Runs "<path> --version" as a background task on the given indicator and returns at once. The
   * future gets the trimmed stdout, or null when the process cannot be run, or fails with the
   * cancellation exception when the task is cancelled.
   */
  public static CompletableFuture<String> getClangToolVersionAsync(@NotNull String toolName,
                                                                   @NotNull String path,
                                                                   @NotNull ProgressIndicator indicator) {
    CompletableFuture<String> future = new CompletableFuture<>();
    Task.Backgroundable task = new Task.Backgroundable(null, ClangdBundle.message("configurable.clangTool.version.task.title", toolName)) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          CapturingProcessHandler processHandler = new CapturingProcessHandler(new GeneralCommandLine(path, "--version"));
          String processOutput = processHandler.runProcessWithProgressIndicator(indicator).getStdout();
          // Checked after the process ends, so a cancellation during the run fails the future
          // instead of completing it with partial output.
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

  public static int skipPreamble(@Nullable Document document) {
    // A null document counts as having no preamble lines.
    return document != null ? skipPreamble(document.getImmutableCharSequence()) : 0;
  }

  /**
   * Walks past leading preprocessor directives, comments and blank lines, then returns the number
   * of newlines before the first other character. For example, "#include <a>\n// c\nint x;" gives
   * 2. A space at the start of a line ends the scan, unless it follows a newline that the
   * blank-line branch skipped.
   */
  public static int skipPreamble(@Nullable CharSequence sequence) {
    if (sequence == null) return 0;

    int i = 0;
    while (i < sequence.length()) {
      char chr = sequence.charAt(i);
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
      if (chr == '\n') {
        // Spaces and tabs after a newline are skipped, so an indented directive or comment is
        // still part of the preamble.
        i = nextSignificantChar(sequence, i + 1);
        continue;
      }
      // file beginning looks like C++ code
      break;
    }
    int lines = 0;
    for (int k = 0; k < i; ++k) {
      if (sequence.charAt(k) == '\n') lines++;
    }
    return lines;
  }

  /**
   * Returns the index after the newline that ends the directive, or the end of the text. Comments
   * and character or string literals are skipped whole, so newlines inside them do not end the
   * directive.
   */
  private static int skipDirective(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '#')) {
      ++i;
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
          // A newline whose last non-blank character before it is a backslash continues the
          // directive on the next line.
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

  /**
   * An unterminated block comment consumes the rest of the text.
   */
  private static int skipBlockComment(@NotNull CharSequence sequence, int i) {
    if (StringUtil.startsWith(sequence, i, "/*")) {
      i += 2;
      while (i < sequence.length()) {
        if (StringUtil.startsWith(sequence, i, "*/")) return i + 2;

        i++;
      }
    }
    return i;
  }

  /**
   * Goes through skipUntil, so a backslash before the newline carries the comment onto the next
   * line, as in C.
   */
  private static int skipLineComment(@NotNull CharSequence sequence, int i) {
    if (StringUtil.startsWith(sequence, i, "//")) {
      return skipUntil(sequence, i, '\n');
    }
    return i;
  }

  /**
   * Skips to just past the closing quote, with backslash escapes respected.
   */
  private static int skipStringLiteral(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '"')) {
      return skipUntil(sequence, i + 1, '"');
    }
    return i;
  }

  /**
   * Skips to just past the closing apostrophe, with backslash escapes respected.
   */
  private static int skipCharLiteral(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '\'')) {
      return skipUntil(sequence, i + 1, '\'');
    }
    return i;
  }

  /**
   * Stops at a newline or any non-blank character, so callers still see line ends.
   */
  private static int nextSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i < sequence.length()) {
      char c = sequence.charAt(i);
      if (!Character.isWhitespace(c) || c == '\n') break;

      i++;
    }
    return i;
  }

  /**
   * Walks backward over blanks but never goes below index 0, so at the start of the text it
   * returns 0 even if that character is blank.
   */
  private static int prevSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i > 0) {
      char c = sequence.charAt(i);
      if (!Character.isWhitespace(c) || c == '\n') break;
      i--;
    }
    return i;
  }

  /**
   * Returns the index after the first unescaped targetChar, or the length if none is found. Moving
   * forward through nextSignificantChar skips blanks, so a backslash escapes the next non-blank
   * character or newline.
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
      i = nextSignificantChar(sequence, i + 1);
    }
    return i;
  }

  /**
   * Checks bounds first, so an index at or past the end gives false.
   */
  private static boolean startsWith(@NotNull CharSequence seq, int startIndex, char chr) {
    return startIndex < seq.length() && seq.charAt(startIndex) == chr;
  }

  /**
   * Grows the range outward from offset over letters, digits and underscores, skipping leading
   * digits that come before offset. For example, "a foo1 b" at offset 3 gives [2,6), and "12ab" at
   * offset 3 gives [2,4). Returns null when offset is out of range or not on an identifier
   * character, or when digit skipping stops on a character that cannot start an identifier.
   */
  @Nullable
  public static TextRange findIdentifierRange(@NotNull CharSequence text, int offset) {
    if (offset < 0 || offset >= text.length()) return null;

    if (isCppIdentifierPart(text.charAt(offset))) {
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
    return Character.isLetter(c) || c == '_';
  }

  /**
   * clangdRevision must hold a non-null string. An empty value means the revision is unknown, and
   * it is then filled by running the bundled clangd's version check and waiting for it. The
   * binaries are copied into the distribution when the target directory is missing, the revision
   * is unknown, or the revision marker file is absent. The copy deletes the old directory, copies
   * the "wsl" folder, writes the marker and sets execute bits. Failures are only logged.
   */
  public static void prepareClangBinariesInsideWSL(@NotNull ClangUrlConverter converter, @NotNull AtomicReference<String> clangdRevision) {
    if (clangdRevision.get().isEmpty()) {
      try {
        getClangToolVersionAsync("clangd", getBuiltinClangToolPath("clangd").getPath(), new AbstractProgressIndicatorBase())
          .thenAccept(output -> {
            Matcher matcher = StringUtil.isNotEmpty(output) ? VERSION_PATTERN.matcher(output) : null;
            if (matcher != null && matcher.matches()) {
              clangdRevision.set(matcher.group(3));
            }
          }).get();
      }
      catch (InterruptedException | ExecutionException e) {
        LOG.warn("Timeout. Could not get clangd revision.");
      }
    }

    final @NotNull String wslMsId = converter.getWslMsId();
    final String tmpWslClangdPath = SYSTEM_INDEPENDENT_UNC_PREFIX + wslMsId + WSL_CLANGD_DIR_PATH;
    // The marker file named after the revision is how a copy of the same version is recognized and
    // kept.
    final boolean needToCopy = !FileUtil.exists(tmpWslClangdPath) ||
                               clangdRevision.get().isEmpty() ||
                               !FileUtil.exists(tmpWslClangdPath + "/" + clangdRevision.get());
    if (needToCopy) {
      FileUtil.delete(new File(tmpWslClangdPath));
      // The "wsl" folder sits two directories above the bundled clangd binary.
      File clangdParentDir = getBuiltinClangToolPath("clangd").getParentFile().getParentFile();
      try {
        FileUtil.copyDirContent(new File(clangdParentDir, "wsl"), new File(tmpWslClangdPath));
        // With an unknown revision no marker is written, so the copy is repeated on every call.
        if (!clangdRevision.get().isEmpty()) {
          FileUtil.writeToFile(new File(tmpWslClangdPath + "/" + clangdRevision.get()), "");
        }
        makeClangToolsExecutableInsideWSL(wslMsId);
      }
      catch (IOException | com.intellij.execution.ExecutionException e) {
        LOG.warn(e);
      }
    }
  }

  /**
   * Runs "chmod +x" with sudo on clangd, clazy-standalone and clang-tidy inside
   * WSL_CLANGD_DIR_PATH, with 5000 as each call's timeout argument. The first failing call throws
   * and stops the loop.
   */
  private static void makeClangToolsExecutableInsideWSL(@NotNull String wslMsId) throws com.intellij.execution.ExecutionException {
    final WSLDistribution wslDistribution = WslDistributionManager.getInstance().getOrCreateDistributionByMsId(wslMsId);
    final WSLCommandLineOptions wslOptions = new WSLCommandLineOptions();
    wslOptions.setSudo(true);
    List<String> executables = ContainerUtil.immutableList("clangd", "clazy-standalone", "clang-tidy");
    for (String executable : executables) {
      wslDistribution.executeOnWsl(List.of("chmod", "+x", WSL_CLANGD_DIR_PATH + "/" + executable), wslOptions, 5000, null);
    }
  }
}
