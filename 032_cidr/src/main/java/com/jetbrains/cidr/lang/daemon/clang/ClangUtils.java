/*
 * Turns an IDE file and its compilation info into a clang command line and a preprocessor prelude,
 * and provides the helpers used around the clangd server. createCompilationCommand collects the
 * compiler, directory and defines under a read action. It then runs the configured switches
 * through a fixed chain of filters and rewrites, adds language, target, compatibility, CUDA,
 * include and user flags, and returns an immutable ClangCompilationCommand. Project user-data keys
 * override the clangd settings for tests, and the waiting helpers poll futures while checking for
 * cancellation. A single shared scheduler backs the timeout futures.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.CidrPathManager;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.OCInspectionsBundle;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.psi.OCCodeFragment;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.resolve.OCResolveUtil;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.ClangSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKt;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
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

public final class ClangUtils {
  /**
   * Used as both a JVM system property name and an environment variable name by
   * getCustomClangdPath; the property is checked first.
   */
  @SuppressWarnings("SpellCheckingInspection")
  @NonNls public static final String CLANGD_PATH = "CLANGD_PATH";

  @NonNls public static final String QT_CORE = "QtCore";

  /**
   * When a project holds these user-data values, detectArchitecture, detectOS and
   * detectEnvironment return them instead of inspecting the defines.
   */
  public static final Key<String> CLANGD_ARCHITECTURE = Key.create("CLANGD_ARCHITECTURE");
  public static final Key<String> CLANGD_OS = Key.create("CLANGD_OS");
  public static final Key<String> CLANGD_ENVIRONMENT = Key.create("CLANGD_ENVIRONMENT");

  /**
   * Shared by the static helpers, including the version check and getIfCompletedNormally.
   */
  @NotNull
  static final Logger LOG = Logger.getInstance(ClangUtils.class.getName());

  /**
   * Immutable description of one clang invocation; new options are added only through derive,
   * which returns a new instance.
   */
  public static final class ClangCompilationCommand {
    @NotNull public final String inputFile; // May coincide with `entryFile`.
    @NotNull public final String entryFile; // Root file of the compilation, may include `inputFile`.
    @NotNull public final String workingDir;
    @NotNull public final String compilerExecutable;
    @NotNull public final List<String> compilerOptions;
    @Nullable public final String preprocessorDefines;

    /**
     * The options list is wrapped in an unmodifiable view rather than copied, so callers should
     * not change the list they pass in; derive always passes a freshly built list.
     */
    public ClangCompilationCommand(@NotNull String inputFile,
                                   @NotNull String entryFile,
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

    /**
     * Appends the extra options after the existing ones and keeps every other field, for example
     * options [-x, c++] plus derive("-fsyntax-only") gives [-x, c++, -fsyntax-only].
     */
    @NotNull
    public ClangCompilationCommand derive(String... moreOptions) {
      final List<String> newOptions = new ArrayList<>(compilerOptions.size() + moreOptions.length);
      newOptions.addAll(compilerOptions);
      newOptions.addAll(Arrays.asList(moreOptions));
      return new ClangCompilationCommand(inputFile, entryFile, workingDir, compilerExecutable, newOptions, preprocessorDefines);
    }
  }

  /**
   * Builds the full command for one file. Project and configuration data are read inside one read
   * action, and option assembly that needs no IDE state happens afterwards. When
   * useInputFileAsEntryFile is true the edited file itself is compiled; otherwise the
   * configuration's root file is used as the entry. Throws ProcessCanceledException if the project
   * is already disposed.
   */
  @NotNull
  public static ClangCompilationCommand createCompilationCommand(@NotNull OCPsiFile ocFile,
                                                                 @NotNull CLionCompilationInfo info,
                                                                 boolean useInputFileAsEntryFile) throws IOException {
    final CidrSwitchBuilder compilerOptions = new CidrSwitchBuilder();

    final Application application = ApplicationManager.getApplication();

    // The lambda can't assign local variables, so each result is carried out of the read action
    // through a Ref and read back after it returns.
    final Ref<String> compilerExecutableRef = Ref.create();
    final Ref<File> compilerWorkingDirRef = Ref.create();
    final Ref<List<String>> preprocessorDefinesRef = Ref.create();
    final Ref<String> inputFileRef = Ref.create();
    final Ref<String> entryFileRef = Ref.create();

    application.runReadAction((ThrowableComputable<Void, IOException>)() -> {
      // Reading settings of a disposed project would fail, so the whole build is cancelled
      // instead.
      if (info.getProject().isDisposed()) {
        throw new ProcessCanceledException();
      }

      final OCResolveConfiguration configuration = info.getConfiguration();
      final OCLanguageKind languageKind = info.getLanguageKind();
      final VirtualFile rootVirtualFile = info.getRootVirtualFile();

      final OCCompilerKind compiler = info.getCompilerKind();
      final File compilerExecutable = info.getCompilerExecutable();

      final List<String> ppDefines = configuration.getCompilerSettings(languageKind, rootVirtualFile).getPreprocessorDefines();
      // For MSVC and clang-cl the configured executable is not a clang driver, so a plain clang
      // name is chosen: clang++ when any define names __cplusplus (bare, or as a #define with or
      // without a value), otherwise clang.
      if (compiler == MSVCCompilerKind.INSTANCE || compiler == ClangClCompilerKind.INSTANCE) {
        if (ContainerUtil.exists(ppDefines, define -> define.equals("__cplusplus") ||
                                                      define.equals("#define __cplusplus") ||
                                                      define.startsWith("#define __cplusplus "))) {
          compilerExecutableRef.set("clang++");
        }
        else {
          compilerExecutableRef.set("clang");
        }
      }
      else {
        // For other compiler kinds the configured executable is used by absolute path.
        compilerExecutableRef.set(compilerExecutable.getAbsolutePath());
      }

      compilerWorkingDirRef.set(info.getCompilerWorkingDir());

      // The order matters: switches are rewritten first, then the Qt macro directories, then the
      // include directories, so the search paths come after the compiler's own flags.
      addCompilerSwitches(ocFile, info, compilerOptions);
      addQobjectDefsDirectories(info, compilerOptions);
      addIncludeDirectories(info, compilerOptions);

      preprocessorDefinesRef.set(ppDefines);

      // Falls back to the view provider's file when the PSI file has no virtual file of its own.
      final VirtualFile inputVirtualFile = ocFile.getVirtualFile() != null ?
                                           ocFile.getVirtualFile() :
                                           ocFile.getViewProvider().getVirtualFile();
      inputFileRef.set(inputVirtualFile.getPath());
      entryFileRef.set(rootVirtualFile.getPath());

      return null;
    });

    // Added after all other options, including user flags, so clang reports every error instead of
    // stopping at its default limit.
    compilerOptions.addSingleRaw("-ferror-limit=0");

    // inputFile keeps the edited file in both cases; only the entry file depends on the flag.
    final String entryFile = useInputFileAsEntryFile ? inputFileRef.get() : entryFileRef.get();
    return new ClangCompilationCommand(inputFileRef.get(),
                                       entryFile,
                                       compilerWorkingDirRef.get().getAbsolutePath(),
                                       compilerExecutableRef.get(),
                                       compilerOptions.getArgs(),
                                       preparePreprocessorDefines(preprocessorDefinesRef.get()));
  }

  /**
   * Runs the configured switches through a chain where each step sees the output of the one
   * before. correctMsvcCppVersionIfNeeded must run before filterOutOrFixUnknownArguments, because
   * the latter drops flags starting with "/" and would otherwise lose /std:c++NN. The add* steps
   * are given the filtered switches, so their checks (existing -x, --target=, -std=) see the
   * rewritten form. User flags go last so they follow every generated flag.
   */
  private static void addCompilerSwitches(@NotNull OCPsiFile ocFile,
                                          @NotNull CLionCompilationInfo ccInfo,
                                          @NotNull CidrSwitchBuilder switchBuilder) {
    final OCCompilerSettings compilerSettings = ccInfo.getCompilerSettings();
    CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();
    if (compilerSwitches == null) {
      compilerSwitches = CidrCompilerSwitches.EMPTY;
    }
    // Search paths are removed here and rebuilt later by addIncludeDirectories from the
    // configuration's header paths, so they are not passed twice.
    compilerSwitches = filterOutSearchPaths(compilerSwitches);
    compilerSwitches = correctMsvcCppVersionIfNeeded(compilerSwitches);
    compilerSwitches = filterOutOrFixUnknownArguments(ccInfo, compilerSwitches);
    // Runs before filterOutErroneousFlags; that step drops -fconcepts for every compiler, while
    // this one first turns it into a C++20 standard for GCC.
    compilerSwitches = addGccConcepts(ccInfo, compilerSwitches);
    compilerSwitches = filterOutErroneousFlags(compilerSwitches);
    switchBuilder.addAll(compilerSwitches);

    addInputLanguageIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addTargetIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addCompatibilityModeIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addCudaIncludeIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addCudaSwitches(ccInfo, switchBuilder);

    // Reads the clangd settings of the file's project, so the same compilation info can give
    // different commands in different projects.
    applyUserFlags(ocFile, switchBuilder);
  }

  /**
   * Only for GCC with -fconcepts: the first -std= argument is replaced by -std=c++20, or
   * -std=c++20 is appended if none exists, and -fconcepts is removed. Example: [-std=c++17,
   * -fconcepts, -O2] becomes [-std=c++20, -O2].
   */
  @NotNull
  private static CidrCompilerSwitches addGccConcepts(@NotNull CLionCompilationInfo ccInfo, @NotNull CidrCompilerSwitches compilerSwitches) {
    if (!(ccInfo.getCompilerKind() == GCCCompilerKind.INSTANCE)) return compilerSwitches;

    final List<String> flags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
    boolean hasConceptsFlag = flags
      .stream()
      .anyMatch(it -> it.equals("-fconcepts"));

    if (!hasConceptsFlag) return compilerSwitches;

    // Only the first -std= entry is replaced; later ones stay as they are.
    final int cxxStandardIdx = ContainerUtil.indexOf(flags, it -> it.startsWith("-std="));
    if (cxxStandardIdx == -1) {
      flags.add("-std=c++20");
    }
    else {
      flags.set(cxxStandardIdx, "-std=c++20");
    }
    // Removes only the first occurrence of -fconcepts; filterOutErroneousFlags drops any that
    // remain.
    flags.remove("-fconcepts");

    return new CidrCompilerSwitches(flags);
  }

  /**
   * For CUDA sources clang is told to compile only the device side.
   */
  private static void addCudaSwitches(@NotNull CLionCompilationInfo ccInfo,
                                      @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;
    switchBuilder.addSingleRaw("--cuda-device-only");
    switchBuilder.addSingleRaw("-fno-cuda-host-device-constexpr");
  }

  /**
   * Adds an explicit -x language unless the switches already contain a separate "-x" argument.
   * C-family kinds map to c, objective-c, c++ or objective-c++; any CUDA kind maps to cuda. An
   * unexpected C-family kind is only logged and no -x is added.
   */
  private static void addInputLanguageIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                               @NotNull CidrCompilerSwitches compilerSwitches,
                                               @NotNull CidrSwitchBuilder switchBuilder) {
    // Only the exact argument "-x" counts; a glued form such as "-xc++" does not stop the
    // addition.
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.equals("-x")) return;
    }

    final OCLanguageKind kind = ccInfo.getLanguageKind();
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
   * MSVC and clang-cl get -fms-compatibility. MSVC and GCC get -frelaxed-template-template-args,
   * but only for C++ sources whose last standard flag is C++17 or later according to
   * KnownCppStandard.
   */
  private static void addCompatibilityModeIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                   @NotNull CidrCompilerSwitches compilerSwitches,
                                                   @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getCompilerKind() == MSVCCompilerKind.INSTANCE || ccInfo.getCompilerKind() == ClangClCompilerKind.INSTANCE) {
      switchBuilder.addSingleRaw("-fms-compatibility");
    }

    // Clang-cl gets only the first flag, and GCC gets only the second.
    if ((ccInfo.getCompilerKind() == MSVCCompilerKind.INSTANCE || ccInfo.getCompilerKind() == GCCCompilerKind.INSTANCE)
        && ccInfo.getLanguageKind().isCpp()
        && KnownCppStandard.isCpp17OrLater(compilerSwitches)) {
      switchBuilder.addSingleRaw("-frelaxed-template-template-args");
    }
  }

  /**
   * For CUDA sources, cuda_runtime.h is force-included unless that exact argument is already among
   * the switches. Both bundled CUDA header directories are then added.
   */
  private static void addCudaIncludeIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                             @NotNull CidrCompilerSwitches compilerSwitches,
                                             @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;
    // The check is for the exact argument "cuda_runtime.h", such as an earlier "-include
    // cuda_runtime.h" pair, not for a path that ends with it.
    final List<String> list = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    if (!list.contains("cuda_runtime.h")) {
      switchBuilder.addSingleRaw("-include");
      switchBuilder.addSingleRaw("cuda_runtime.h");
    }

    // add path to wrappers and clang header for `cuda_runtime.h`
    switchBuilder.addSingleRaw("-I" + getClangCudaHeaderDir().getAbsolutePath() + "/cuda_wrappers");
    // The cuda_wrappers directory is added first, so it is searched before the base header
    // directory.
    switchBuilder.addSingleRaw("-I" + getClangCudaHeaderDir().getAbsolutePath());
  }

  /**
   * Returns the positions of every argument that starts with /std:c++ or equals -std:c++latest, in
   * ascending order, so the caller can rewrite them in place.
   */
  private static List<Integer> findMsvcCppFlags(@NotNull final List<String> flags) {
    List<Integer> foundIndeces = new ArrayList<>();
    for (int i = 0; i < flags.size(); i++) {
      final String flag = flags.get(i);
      if (flag.startsWith("/std:c++") || flag.equals("-std:c++latest")) {
        foundIndeces.add(i);
      }
    }
    return foundIndeces;
  }

  /**
   * Returns the same switches object when no MSVC standard flag is present; otherwise a copy with
   * each such flag rewritten at its index. The form -std:c++latest is matched only exactly, so it
   * always takes the c++latest branch and never reaches the substring step.
   */
  @NotNull
  private static CidrCompilerSwitches correctMsvcCppVersionIfNeeded(@NotNull final CidrCompilerSwitches compilerSwitches) {
    final List<String> flags = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);

    final List<Integer> msvcFlagIndeces = findMsvcCppFlags(flags);

    if (msvcFlagIndeces.isEmpty()) return compilerSwitches;

    // The list from getList is copied before editing, so the original switches are not changed.
    final List<String> updatedFlags = new ArrayList<>(flags);
    for (final int index : msvcFlagIndeces) {
      final String cppFlag = updatedFlags.get(index);
      // "latest" is mapped to C++20; other values keep their suffix in the "-std=" form, e.g.
      // "/std:c++17" becomes "-std=c++17".
      if (cppFlag.endsWith("std:c++latest")) {
        updatedFlags.set(index, "-std=c++20");
      }
      else {
        updatedFlags.set(index, "-std=" + cppFlag.substring("/std:".length()));
      }
    }

    return new CidrCompilerSwitches(updatedFlags);
  }

  /**
   * Adds --target=arch-unknown-os-env unless a --target= argument already exists. The triple is
   * derived from the configuration's predefined macros. For example, defines with __x86_64__ and
   * __linux__ and no environment macro give --target=x86_64-unknown-linux-unknown. Nothing is
   * added when no architecture is recognised.
   */
  private static void addTargetIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                        @NotNull CidrCompilerSwitches compilerSwitches,
                                        @NotNull CidrSwitchBuilder switchBuilder) {
    boolean hasTargetRelatedParams = false;
    // Only the glued form --target= is recognised.
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.startsWith("--target=")) {
        hasTargetRelatedParams = true;
        break;
      }
    }

    if (!hasTargetRelatedParams) {
      final List<String> defines = ccInfo.getConfiguration().getCompilerSettings(
        ccInfo.getLanguageKind(), ccInfo.getRootVirtualFile()).getPreprocessorDefines();
      // Joining with newlines lets the detectors use substring checks, and it gives
      // detectEnvironment a line end to find after the version number.
      final String definesString = StringUtil.join(defines, "\n");

      final String architecture = detectArchitecture(ccInfo.getProject(), definesString);
      final String vendor = "unknown";
      final String os = detectOS(ccInfo.getProject(), definesString);
      final String environment = detectEnvironment(ccInfo.getProject(), definesString);
      // In unit-test mode a target is also skipped when the OS is unknown; outside tests an
      // unknown OS still yields a triple ending in -unknown-unknown.
      if (architecture != null && (!ApplicationManager.getApplication().isUnitTestMode() || !os.equals("unknown"))) {
        switchBuilder.addSingleRaw("--target=" + architecture + "-" + vendor + "-" + os + "-" + environment);
      }
    }
  }

  /**
   * Returns null when no known architecture macro appears. The checks are plain substring tests
   * over the whole define text.
   */
  @Nullable
  private static String detectArchitecture(@NotNull Project project, @NotNull String defines) {
    final String forced = project.getUserData(ClangUtils.CLANGD_ARCHITECTURE);
    if (forced != null) return forced;

    String architecture = null;

    // The order of the branches is significant. The 64-bit checks come first, and "_M_ARM" is a
    // substring of "_M_ARM64", so arm64 must be tested before arm or an ARM64 configuration would
    // be reported as arm.
    if (defines.contains("__x86_64__") || defines.contains("__amd64__") ||
        defines.contains("_M_X64") || defines.contains("_M_AMD64")) {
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

    return architecture;
  }

  /**
   * The first match wins, so a configuration defining both __APPLE__ and __linux__ gives darwin.
   * Returns "unknown" rather than null so it can be joined into the triple directly.
   */
  @NotNull
  private static String detectOS(@NotNull Project project, @NotNull String defines) {
    final String forced = project.getUserData(ClangUtils.CLANGD_OS);
    if (forced != null) return forced;

    if (defines.contains("__APPLE__") || defines.contains("__MACH__")) return "darwin";
    if (defines.contains("_WIN32") || defines.contains("_WIN64")) return "windows";
    if (defines.contains("__linux__")) return "linux";
    if (defines.contains("__FreeBSD__")) return "freebsd";

    return "unknown";
  }

  /**
   * Cygwin gives cygnus and MinGW gives gnu; otherwise an MSVC version is derived from the
   * _MSC_FULL_VER define. Anything else gives "unknown".
   */
  @NotNull
  private static String detectEnvironment(@NotNull Project project, @NotNull String defines) {
    final String forced = project.getUserData(ClangUtils.CLANGD_ENVIRONMENT);
    if (forced != null) return forced;

    if (defines.contains("__CYGWIN__")) return "cygnus";
    if (defines.contains("__MINGW32__") || defines.contains("__MINGW64__")) return "gnu";

    if (defines.contains("_MSC_FULL_VER")) {
      // The +1 skips the single character after the macro name, the space in "#define
      // _MSC_FULL_VER 191426428". The value then runs up to the next newline, which always exists
      // because the caller joined the defines with "\n" before them.
      int versionStartPos = defines.indexOf("_MSC_FULL_VER") + "_MSC_FULL_VER".length() + 1;
      int versionEndPos = defines.indexOf('\n', versionStartPos);
      if (versionStartPos >= 0 && versionEndPos >= 0) {
        String version = defines.substring(versionStartPos, versionEndPos);
        // The value is split into two major digits, two minor digits and the rest; for example
        // 191426428 gives msvc19.14.26428. Values of four characters or fewer fall through to
        // "unknown".
        if (version.length() > 4) {
          return "msvc" +
                 version.substring(0, MSVC_MAJOR_LENGTH) + "." +
                 version.substring(MSVC_MAJOR_LENGTH, MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) + "." +
                 version.substring(MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH);
        }
      }
    }

    return "unknown";
  }

  /**
   * Digit counts used by detectEnvironment to split the _MSC_FULL_VER value.
   */
  private static final int MSVC_MAJOR_LENGTH = 2;
  private static final int MSVC_MINOR_LENGTH = 2;

  /**
   * A holder class, so the set and the pattern are built only when the MSVC branch of
   * preparePreprocessorDefines first touches it.
   */
  private static class MacrosNames {
    /**
     * Copied into a HashSet so each define is checked with a hash lookup.
     */
    @NotNull private static final Set<String> MSVC_MACORS_NAMES = new HashSet<>(MSVCCompilerKt.getBuiltinMacrosNames());
    /**
     * Captures the macro name after "#define "; for a function-like macro such as "#define F(x) x"
     * the group is F, because \w stops at the parenthesis.
     */
    @NotNull private static final Pattern DEFINE_NAME = Pattern.compile("#define ([\\w]+)");
  }

  /**
   * Turns the configuration's define lines into one prelude text, each kept line followed by "\n",
   * and then appends the builtin-to-intrinsic mappings. An empty input list still returns the
   * appended mappings.
   */
  private static String preparePreprocessorDefines(@NotNull List<String> defines) {
    // The MSVC filter applies only on a Windows host and only when some define contains _MSC_VER
    // anywhere in its text.
    boolean isMSVC = SystemInfo.isWindows && defines.stream().anyMatch(define -> define.contains("_MSC_VER"));

    // The filters below are chained lazily on this stream and run once, during the forEach that
    // builds the text.
    Stream<String> definesStream = defines.stream();

    // Drops definitions of feature-check macros, `__builtin_*` helper macros and `__extension__`.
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
          define.startsWith("#define __is_target_arch(") ||
          define.startsWith("#define __is_target_vendor(") ||
          define.startsWith("#define __is_target_os(") ||
          define.startsWith("#define __is_target_environment(") ||
          define.startsWith("#define __is_target_variant_os(") ||
          define.startsWith("#define __is_target_variant_environment(")) {
        return false;
      }

      if (define.startsWith("#define __builtin_va_start(list, paramN)") ||
          define.startsWith("#define __builtin_va_arg(list, type)") ||
          define.startsWith("#define __builtin_va_end(list)") ||
          define.startsWith("#define __builtin_va_copy(dest, src)") ||
          define.startsWith("#define __builtin_offsetof(type, member)") ||
          define.startsWith("#define __builtin_types_compatible_p(X,Y)") ||
          define.startsWith("#define __builtin_choose_expr(C,T,E)")) {
        return false;
      }

      if (define.startsWith("#define __extension__")) {
        return false;
      }

      return true;
    });

    // With MSVC on Windows, the compiler's own built-in macros are dropped.
    if (isMSVC) {
      // Lines that are not #define lines, or whose name can't be matched, are kept. A line like
      // "#define FOO 1" is dropped only when FOO is one of the builtin macro names.
      final Set<String> msvcMacrosNames = MacrosNames.MSVC_MACORS_NAMES;
      definesStream = definesStream.filter(define -> {
        if (!define.startsWith("#define ")) {
          return true;
        }
        final Matcher matcher = MacrosNames.DEFINE_NAME.matcher(define);
        if (!matcher.find()) {
          return true;
        }
        final String macroName = matcher.group(1);
        return !msvcMacrosNames.contains(macroName);
      });
    }

    // The appended mappings come after all the configuration's defines.
    final StringBuilder filteredDefines = new StringBuilder();
    definesStream.forEach(define -> filteredDefines.append(define).append("\n"));
    appendUnsupportedBuiltins2Intrinsics(filteredDefines);

    return filteredDefines.toString();
  }

  /**
   * Each line defines a builtin name as the name of an intrinsic function, so source code that
   * calls the builtin is preprocessed into a call to that function.
   */
  private static void appendUnsupportedBuiltins2Intrinsics(@NotNull final StringBuilder defines) {
    // Builtins for compilation process and corresponding binding to intrinsic methods from Clang headers.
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
   * The clang flags setting is a comma-separated string; each part is trimmed and added as its own
   * raw switch. A -W or -Wno- flag is skipped when its warning name is in the project's
   * disabled-warnings list. For example, "-Wall, -Wno-unused" with "unused" disabled adds only
   * -Wall.
   */
  private static void applyUserFlags(@NotNull OCPsiFile ocFile, @NotNull CidrSwitchBuilder switchBuilder) {
    final ClangdSettings settings = ClangdSettings.getInstance(ocFile.getProject());
    final List<String> userFlags = ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","),
                                                     flag -> StringUtil.trim(flag));
    // May be null when the project holds no such list; then every warning flag is kept.
    final List<String> disabledWarnings = ocFile.getProject().getUserData(ClangdSettings.DISABLED_WARNINGS);

    if (!ContainerUtil.isEmpty(userFlags)) {
      for (String flag : userFlags) {
        // Both the on and off forms of a disabled warning are skipped, since getWarningName
        // removes either prefix.
        if (isWarningOption(flag)) {
          final String warnOptName = getWarningName(flag);
          if (disabledWarnings != null && disabledWarnings.contains(warnOptName)) {
            continue;
          }
        }

        switchBuilder.addSingleRaw(flag);
      }
    }
  }

  /**
   * Removes -F, -I and -iquote search paths. In the separated form ("-I", "dir") both arguments
   * are dropped; in the glued form ("-Idir") only that one is. Example: [-I, inc, -DX, -Ifoo]
   * becomes [-DX].
   */
  @NotNull
  private static CidrCompilerSwitches filterOutSearchPaths(@NotNull CidrCompilerSwitches compilerSwitches) {
    // The filter has state, so a new instance is made for each call and relies on filterOptions
    // visiting the arguments in order.
    BiFunction<String, String, Boolean> filter = new BiFunction<String, String, Boolean>() {
      private boolean skipOptionValue = false;

      @Override
      public Boolean apply(String parameter, String nextParameter) {
        // Drops the value that belongs to the option dropped on the previous call.
        if (skipOptionValue) {
          skipOptionValue = false;
          return false;
        }

        // The exact-match test must come before the prefix test, because the prefix test alone
        // would drop "-I" without setting the skip flag and would keep the directory that follows.
        if (parameter.equals("-F") || parameter.equals("-I") || parameter.equals("-iquote")) {
          skipOptionValue = true;
          return false;
        }

        if (parameter.startsWith("-F") || parameter.startsWith("-I") || parameter.startsWith("-iquote")) {
          return false;
        }

        return true;
      }
    };
    return compilerSwitches.filterOptions(filter);
  }

  /**
   * Drops -include-pch together with its argument, every -fconcepts, and any -mabi= or
   * -mfloat-gprs= option. It uses the same one-shot skip flag as filterOutSearchPaths.
   */
  @NotNull
  private static CidrCompilerSwitches filterOutErroneousFlags(@NotNull CidrCompilerSwitches compilerSwitches) {
    BiFunction<String, String, Boolean> filter = new BiFunction<String, String, Boolean>() {
      boolean skipNext = false;

      @Override
      public Boolean apply(String parameter, String nextParameter) {
        if (skipNext) {
          skipNext = false;
          return false;
        }
        // The precompiled header path is the next argument, so it is skipped as well.
        if (parameter.equals("-include-pch")) {
          skipNext = true;
          return false;
        }
        if (parameter.equals("-fconcepts")) {
          return false;
        }
        if (parameter.startsWith("-mabi=")) {
          return false;
        }
        if (parameter.startsWith("-mfloat-gprs=")) {
          return false;
        }
        return true;
      }
    };
    return compilerSwitches.filterOptions(filter);
  }

  /**
   * Only for MSVC and clang-cl: defines and forced includes are rewritten into clang form, and the
   * remaining MSVC-only arguments are dropped. Examples: "/D X" gives "-D X", "/DX" gives "-DX",
   * "/FI h.h" gives "-include h.h", and "/FIh.h" gives "-includeh.h". Every argument is trimmed
   * first. An empty result is returned as the shared EMPTY switches.
   */
  @NotNull
  private static CidrCompilerSwitches filterOutOrFixUnknownArguments(@NotNull CLionCompilationInfo ccInfo,
                                                                     @NotNull CidrCompilerSwitches compilerSwitches) {
    // Other compiler kinds already use clang-style switches, so they are passed through unchanged.
    if (ccInfo.getCompilerKind() != MSVCCompilerKind.INSTANCE && ccInfo.getCompilerKind() != ClangClCompilerKind.INSTANCE) {
      return compilerSwitches;
    }

    final List<String> filtered = new ArrayList<>();
    final List<String> switches = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    boolean addNext = false;
    // The checks are ordered: the separated form needs an exact match, and the glued form needs
    // extra characters after the prefix, so "/D" on its own is never read as a glued define.
    for (String aSwitch : switches) {
      final String parameter = aSwitch.trim();
      // The value after /D or /FI is added before any other check, so a path such as
      // "/usr/inc/a.h" after /FI is kept rather than dropped as an MSVC flag.
      if (addNext) {
        filtered.add(parameter);
        addNext = false;
      }
      else if (fixParameterWithArgument(parameter, filtered, "/D", "-D")) {
        addNext = true;
      }
      else if (fixGluedParameter(parameter, filtered, "/D", "-D")) {
        // continue
      }
      else if (fixParameterWithArgument(parameter, filtered, "/FI", "-include")) {
        addNext = true;
      }
      else if (fixGluedParameter(parameter, filtered, "/FI", "-include")) {
        // continue
      }
      else if (parameter.startsWith("/") || parameter.startsWith("@") || VS_WARNINGS.matcher(parameter).matches() ||
               parameter.equalsIgnoreCase("-bigobj")) {
        // VS_WARNINGS matches dash-style MSVC warning switches such as -wd4996, -we1234 or
        // -W34996: w or W, then a level 0 to 4, d or e, then exactly four digits.
        continue; // Drop remaining MSVC-style flags and response files
      }
      else {
        filtered.add(parameter);
      }
    }
    return filtered.isEmpty() ? CidrCompilerSwitches.EMPTY
                              : new CidrCompilerSwitches(filtered);
  }

  /**
   * Handles a value glued to the MSVC prefix by putting the clang prefix in its place. The length
   * check keeps a bare prefix out of this path.
   */
  private static boolean fixGluedParameter(@NotNull String parameter,
                                           @NotNull List<String> filtered,
                                           @NotNull String from,
                                           @NotNull String to) {
    if (parameter.startsWith(from) && parameter.length() > from.length()) {
      filtered.add(to + parameter.substring(from.length()));
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Handles the MSVC prefix given as its own argument; the caller then copies the next argument
   * unchanged.
   */
  private static boolean fixParameterWithArgument(@NotNull String parameter,
                                                  @NotNull List<String> filtered,
                                                  @NotNull String from,
                                                  @NotNull String to) {
    if (parameter.equals(from)) {
      filtered.add(to);
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * If any header search path contains "QtCore", two include directories under the clangd macros
   * path are added: the parent itself and its QtCore subdirectory. Otherwise nothing is added.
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
   * Uses the root file's directory as the quote include path and keeps the arguments as normal
   * driver switches.
   */
  private static void addIncludeDirectories(@NotNull CLionCompilationInfo info, @NotNull CidrSwitchBuilder switchBuilder) {
    addIncludeDirectories(info, switchBuilder, info.getRootVirtualFile().getParent(), false);
  }

  // Adds the parent directory as a quote include path and all header search paths of the configuration.
  public static void addIncludeDirectories(@NotNull CLionCompilationInfo info,
                                           @NotNull CidrSwitchBuilder switchBuilder,
                                           @Nullable VirtualFile parentDirectory,
                                           boolean restrictToClang) {
    // Wraps the caller's builder, so every switch added here ends up in the caller's argument
    // list.
    ClangSwitchBuilder clangSwitchBuilder = new ClangSwitchBuilder(switchBuilder);

    // A null parent, or one that is not a directory, adds no quote path; the header search paths
    // are still added.
    if (parentDirectory != null && parentDirectory.isDirectory()) {
      clangSwitchBuilder.withQuoteIncludePath(parentDirectory.getPath());
    }

    for (HeadersSearchPath path : info.getHeaderPaths()) {
      // With restrictToClang, every header path is preceded by its own -Xclang.
      if (restrictToClang) {
        clangSwitchBuilder.withSwitch("-Xclang");
      }
      clangSwitchBuilder.withHeaderSearchPath(path);
    }
  }


  /**
   * Returns the clangd binary and whether it came from CLANGD_PATH (true) rather than the bundled
   * tools (false).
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
   * The system property is checked before the environment variable. The path is not checked for
   * existence here.
   */
  @Nullable
  private static File getCustomClangdPath() {
    // Any non-null value, even an empty one, is taken as the path.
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
   * Resolves a file under the bundled clang directory for the current platform, using the same
   * lookup for the clangd binary and for data directories such as the CUDA headers.
   */
  @NotNull
  public static File getBuiltinClangToolPath(@NonNls @NotNull String toolName) {
    return CidrPathManager.getBinPath(ClangUtils.class, "clion/bin", "clang/" + CidrPathManager.getPlatformRelativePath(toolName), null)
      .toFile();
  }

  /**
   * Source of the two -I directories that addCudaIncludeIfNeeded adds.
   */
  @NotNull
  public static File getClangCudaHeaderDir() {
    return getBuiltinClangToolPath("cuda_includes");
  }

  ////////////////////////////////////////////////////////////////////////////////

  private static final Pattern VS_WARNINGS = Pattern.compile("^-[wW](?:[0-4]|d|e)[0-9]{4}$");

  /**
   * Any argument starting with -W counts, including -Wno- forms and forms with a value such as
   * -Wl,....
   */
  private static boolean isWarningOption(@NonNls @NotNull String option) {
    return option.startsWith("-W");
  }

  /**
   * The caller must pass a -W option; the assertion enforces this when assertions are enabled.
   */
  private static boolean isWarningOptionOn(@NonNls @NotNull String warning) {
    assert isWarningOption(warning);
    return !warning.startsWith("-Wno-");
  }

  private static boolean isWarningOptionOff(@NonNls @NotNull String warning) {
    return !isWarningOptionOn(warning);
  }

  /**
   * Strips -W or -Wno- to give the bare name, for example -Wunused and -Wno-unused both give
   * "unused".
   */
  @NotNull
  @NlsSafe
  private static String getWarningName(@NotNull @NlsSafe String warningOption) {
    assert isWarningOption(warningOption);
    return isWarningOptionOn(warningOption) ? warningOption.substring("-W".length()) : warningOption.substring("-Wno-".length());
  }

  /**
   * The inverse of getWarningName for the on form; the argument must be a bare name without -W.
   */
  @NotNull
  @NlsSafe
  private static String makeWarningOn(@NotNull @NlsSafe String warningOptName) {
    assert !isWarningOption(warningOptName);
    return "-W" + warningOptName;
  }

  /**
   * Builds the off form, for example "unused" gives -Wno-unused.
   */
  @NotNull
  @NlsSafe
  private static String makeWarningOff(@NotNull @NlsSafe String warningOptName) {
    assert !isWarningOption(warningOptName);
    return "-Wno-" + warningOptName;
  }

  ////////////////////////////////////////////////////////////////////////////////

  public static void warnClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
    // The message supplier runs only when the clangd debug level allows warnings. A null message
    // is not logged, and any throwable from the supplier or the logger is swallowed.
    if (ClangDebugLevel.isWarnOrMore()) {
      try {
        final String message = logTask.get();
        if (message != null) {
          logger.warn(message);
        }
      }
      catch (Throwable ignored) { }
    }
  }

  /**
   * The message is built by the caller even when the level filters it out; the supplier overload
   * avoids that cost.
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
   * Logged at info level only when the clangd debug level allows info or more.
   */
  public static void infoClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    if (ClangDebugLevel.isInfoOrMore()) {
      logger.info(msg);
    }
  }

  /**
   * Trace output goes to the logger's info level, gated by the clangd trace level, and failures
   * while building or logging the message are swallowed.
   */
  public static void traceClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
    if (ClangDebugLevel.isTraceOrMore()) {
      try {
        final String message = logTask.get();
        if (message != null) {
          logger.info(message);
        }
      }
      catch (Throwable ignored) { }
    }
  }

  /**
   * Same gate as the supplier form, but the message is already built.
   */
  public static void traceClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    if (ClangDebugLevel.isTraceOrMore()) {
      logger.info(msg);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////

  public static class NotAllowedException extends RuntimeException {
    /**
     * The message tells a test to enable clangd explicitly, which matches isClangdAllowed
     * returning false in unit-test mode unless CLANGD_ON is true.
     */
    public NotAllowedException() {
      super("Call 'forceClangdOn()' in your test");
    }
  }

  /**
   * Each key is three-valued: true or false forces the feature, and null (or absent) leaves the
   * decision to ClangdSettings.
   */
  private static final Key<Boolean> CLANGD_ON = Key.create("CLANGD_ON");
  private static final Key<Boolean> CLANGD_CLANG_TIDY_ON = Key.create("CLANG_TIDY_VIA_CLANGD_ON");
  private static final Key<Boolean> CLANGD_SHOW_ERRORS_ON = Key.create("CLANGD_SHOW_ERRORS_ON");
  private static final Key<Boolean> CLANGD_NAVIGATION_ON = Key.create("CLANGD_NAVIGATION_ON");

  /**
   * Outside unit-test mode this is always true; in tests it is true only after forceClangdOn.
   */
  public static boolean isClangdAllowed(@NotNull Project project) {
    return !ApplicationManager.getApplication().isUnitTestMode() ||
           project.getUserData(CLANGD_ON) == Boolean.TRUE;
  }

  /**
   * In unit-test mode only the key decides, and an absent key means off. Otherwise a set key
   * overrides the settings, and missing settings also give false.
   */
  public static boolean isClangdOn(@NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode() || hasKey(CLANGD_ON, project)) {
      return getKey(CLANGD_ON, project);
    }

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn();
  }

  /**
   * Sets the override that isClangdOn and isClangdAllowed read.
   */
  public static void forceClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_ON, true);
  }

  public static void forceClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_ON, false);
  }

  /**
   * Clears the override, so the settings decide again outside unit tests.
   */
  public static void nonForceClangd(@NotNull Project project) {
    project.putUserData(CLANGD_ON, null);
  }

  ////////////////////////////////////////////////////////////////////////////////

  public static boolean isClangTidyViaClangdOn(@NotNull Project project) {
    // A forced value wins even if clangd itself is off; from settings, clang-tidy via clangd needs
    // clangd to be on as well.
    if (hasKey(CLANGD_CLANG_TIDY_ON, project)) return getKey(CLANGD_CLANG_TIDY_ON, project);

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn() && settings.isClangTidyViaClangd();
  }

  /**
   * Stored on the project's user data, so the override lasts until it is changed.
   */
  public static void forceClangTidyViaClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, true);
  }

  public static void forceClangTidyViaClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, false);
  }

  /**
   * Reports whether either a true or a false override is set; a null project counts as not forced.
   */
  public static boolean isClangTidyViaClangdForced(@Nullable Project project) {
    return project != null && project.getUserData(CLANGD_CLANG_TIDY_ON) != null;
  }

  ////////////////////////////////////////////////////////////////////////////////

  public static void forceClangdShowErrorsOn(@NotNull Project project) {
    // Overrides the settings value read by isClangdShowErrors.
    project.putUserData(CLANGD_SHOW_ERRORS_ON, true);
  }

  public static void forceClangdShowErrorsOff(@NotNull Project project) {
    project.putUserData(CLANGD_SHOW_ERRORS_ON, false);
  }

  public static void nonForceClangdShowErrors(@NotNull Project project) {
    project.putUserData(CLANGD_SHOW_ERRORS_ON, null);
  }

  /**
   * The override wins; otherwise the settings decide, and missing settings give false.
   */
  public static boolean isClangdShowErrors(@NotNull Project project) {
    if (hasKey(CLANGD_SHOW_ERRORS_ON, project)) return getKey(CLANGD_SHOW_ERRORS_ON, project);

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdShowErrors();
  }

  ////////////////////////////////////////////////////////////////////////////////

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
   * Same rule as the other flags: a set key wins, otherwise the settings decide, and missing
   * settings give false.
   */
  public static boolean isNavigationViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_NAVIGATION_ON, project)) return getKey(CLANGD_NAVIGATION_ON, project);

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isNavigationViaClangd();
  }

  /**
   * True only when the project is non-null and the key holds a non-null value.
   */
  private static boolean hasKey(@NotNull Key<?> projectKey, @Nullable Project project) {
    if (project != null) {
      Object forced = project.getUserData(projectKey);
      return forced != null;
    }

    return false;
  }

  /**
   * Missing project or value gives false, so callers check hasKey first when absence must fall
   * back to settings.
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

  ////////////////////////////////////////////////////////////////////////////////

  private static ProgressIndicator prepareIndicatorToBeCancelledByWA(boolean hasTimeout,
                                                                     @NotNull Disposable clangdActionHolder) {
    // Returns the current thread's progress indicator, which may be null. When the wait runs on a
    // background thread holding read access, the indicator is cancelled as soon as any write
    // action is about to start. A reader waiting on clangd would otherwise keep that write action
    // blocked. The listener is tied to clangdActionHolder, so it is removed when the caller
    // disposes the holder.
    final Application application = ApplicationManager.getApplication();
    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    // Without an indicator or a timeout the wait could only end when the future completes, so this
    // is logged once outside tests.
    if (indicator == null && !hasTimeout && !application.isUnitTestMode()) {
      final String msg = "Not cancellable waiting?";
      CidrLogService.logOnce(Level.WARNING, msg, new Exception(msg));
    }

    // Both the listener and the cancellation are skipped on the dispatch thread and when no read
    // access is held.
    if (indicator != null &&
        !application.isDispatchThread() &&
        application.isReadAccessAllowed()) {
      application.addApplicationListener(new ApplicationListener() {
        @Override
        public void beforeWriteActionStart(@NotNull Object action) {
          if (indicator.isRunning()) {
            indicator.cancel();
          }
        }
      }, clangdActionHolder);
    }

    return indicator;
  }

  /**
   * The future yields a supplier, and the result is taken from it on this thread after the wait. A
   * null result from the wait (interrupted, cancelled or an ignored server error) gives null
   * without calling the supplier.
   */
  public static <T> @Nullable T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future) throws ExecutionException {
    final Supplier<? extends T> supplier = waitCancelAware(future, "clang future");
    return supplier != null ? supplier.get() : null;
  }

  /**
   * The same as above, but the wait gives up with a TimeoutException after timoutMs milliseconds.
   */
  public static <T> @Nullable T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future, long timoutMs)
    throws ExecutionException, TimeoutException {
    final Supplier<? extends T> supplier = waitCancelAware(future, timoutMs, "clang future");
    return supplier != null ? supplier.get() : null;
  }

  /**
   * Waits without a deadline. Long.MAX_VALUE makes the elapsed-time check practically never pass,
   * and a TimeoutException would just restart the wait, so it ends only on completion,
   * cancellation or an error.
   */
  public static <T> T waitCancelAware(@NotNull Future<T> clangFuture, @NonNls @NotNull String waitingFor) throws ExecutionException {
    while (true) {
      try {
        return waitCancelAware(clangFuture, Long.MAX_VALUE, waitingFor);
      }
      catch (TimeoutException ignored) {
        // continue until cancelled
      }
    }
  }

  /**
   * Polls the future in 10 ms steps and checks for cancellation before each step, so a cancelled
   * indicator stops the wait with ProcessCanceledException. For example, with timeoutMs 500, once
   * more than 500 ms have passed a TimeoutException is thrown, naming waitingFor. Interruption,
   * ignored server errors and a ProcessCanceledException inside the future give null; other
   * failures are rethrown.
   */
  @Nullable
  public static <T> T waitCancelAware(@NotNull Future<T> clangFuture, long timeoutMs, @NonNls @NotNull String waitingFor)
    throws ExecutionException, TimeoutException {
    // A per-call disposable that owns the write-action listener, released in the finally block on
    // every exit path.
    final Disposable clangdActionHolder = Disposer.newDisposable(waitingFor);
    try {
      long start = System.currentTimeMillis();
      // Long.MAX_VALUE marks a wait with no timeout.
      final ProgressIndicator indicator = prepareIndicatorToBeCancelledByWA(timeoutMs != Long.MAX_VALUE, clangdActionHolder);

      // Both checks run on every step: the resolve-level check and the indicator check, which
      // works even where ProcessCanceledException is otherwise disabled.
      while (!clangFuture.isDone()) {
        OCResolveUtil.checkCanceled();
        ProgressIndicatorUtils.checkCancelledEvenWithPCEDisabled(indicator);
        try {
          // Returns as soon as the result is ready; a short timeout here only means another
          // cancellation check.
          return clangFuture.get(10, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e) {
          // Elapsed time is measured from before the indicator setup, so that setup counts toward
          // the timeout.
          if (System.currentTimeMillis() - start > timeoutMs) {
            throw new TimeoutException("Waiting for " + waitingFor + " takes more than " + timeoutMs + "ms.");
          }
        }
      }

      assert clangFuture.isDone() : "Must be done before get.";

      // Reached when the future was already done before the first poll; get does not block then.
      return clangFuture.get();
    }
    catch (InterruptedException ex) {
      // Restores the interrupt flag so callers further up can still see it.
      Thread.currentThread().interrupt();
      CidrLogService.logOnce(Level.WARNING, "Interrupted", ex);
      return null;
    }
    catch (ExecutionException ex) {
      // A server-side error whose message mentions a non-added document or an invalid AST is
      // logged once and treated as no result.
      if (isServerException(ex) && isInternalException(ex)) {
        CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
        return null;
      }
      // Cancellation inside the future is reported as no result rather than as an error.
      if (ex.getCause() instanceof ProcessCanceledException) {
        return null;
      }
      throw ex;
    }
    finally {
      Disposer.dispose(clangdActionHolder);
    }
  }

  /**
   * Matches on the message text only, so it depends on the wording the server uses.
   */
  private static boolean isInternalException(@NotNull ExecutionException ex) {
    final String message = ex.getMessage();

    return message != null && (message.contains("trying to get AST for non-added document") || message.contains("invalid AST"
    ));
  }

  /**
   * True when the cause is a JSON-RPC error reported by the language server or raised by the
   * transport.
   */
  private static boolean isServerException(@NotNull ExecutionException ex) {
    return ex.getCause() instanceof ResponseErrorException ||
           ex.getCause() instanceof JsonRpcException;

  }

  /**
   * Server errors are logged once at warning level, timeouts as warnings, and anything else as
   * errors.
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
   * Returns the value only when the future has already finished without failure or cancellation;
   * otherwise null, without blocking. A normal result of null is also returned as null.
   */
  @Nullable
  public static <T> T getIfCompletedNormally(@NotNull CompletableFuture<T> future) {
    // These checks ensure the following get neither blocks nor throws in normal use.
    if (!future.isDone() || future.isCancelled() || future.isCompletedExceptionally()) {
      return null;
    }
    try {
      // Don't worry if it is not ready: it is ready.
      return future.get();
    }
    catch (InterruptedException | ExecutionException ex) {
      LOG.warn("How is it possible?!", ex);
      return null;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////

  @Nullable
  public static LineColumn getLineColumn(@NotNull PsiFile file, int offset) {
    // A code fragment has no document of its own, so the position is computed from its view
    // provider's text.
    if (file instanceof OCCodeFragment) {
      OCCodeFragment fragment = (OCCodeFragment)file;
      CharSequence contents = fragment.getViewProvider().getContents();

      return StringUtil.offsetToLineColumn(contents, offset);
    }
    else {
      // For normal files the line is taken from the file's cached document, and the column is the
      // distance from the line start.
      VirtualFile vFile = file.getViewProvider().getVirtualFile();
      Document doc = FileDocumentManager.getInstance().getDocument(vFile);

      // Null when no document can be obtained for the virtual file.
      if (doc == null) {
        return null;
      }

      int line = doc.getLineNumber(offset);
      // The line and the column are zero-based, as in the code-fragment branch.
      int column = offset - doc.getLineStartOffset(line);

      return LineColumn.of(line, column);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////

  private static final ScheduledExecutorService ourTimeoutHelper = ConcurrencyUtil.newSingleScheduledThreadExecutor("TimeoutHelper");

  /**
   * Returns a future that completes normally with null after the given number of seconds, for
   * example as one side of tie.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds) {
    return timeoutAfter(timeoutInSeconds, null);
  }

  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds, T completeValue) {
    return timeoutAfter(timeoutInSeconds, TimeUnit.SECONDS, completeValue);
  }

  /**
   * The scheduled completion has no effect if something else has already completed the future.
   * Every timer runs on the single shared helper thread.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeout, TimeUnit unit, T completeValue) {
    CompletableFuture<T> result = new CompletableFuture<>();
    // The scheduled task is not cancelled when the future completes early; it just runs later with
    // no effect.
    ourTimeoutHelper.schedule(() -> result.complete(completeValue), timeout, unit);
    return result;
  }

  // Completes each future with the outcome of whichever of the two completes first.
  public static <T> void tie(@NotNull CompletableFuture<T> first, @NotNull CompletableFuture<T> second) {
    propagate(first, second);
    propagate(second, first);
  }

  /**
   * Forwards either a normal result or an exception. The isDone check leaves a target that has
   * already finished unchanged.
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
   * The exceptional counterpart of timeoutAfter: after the delay the future fails with
   * TimeoutException, unless it has already completed.
   */
  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeoutInSeconds) {
    return exceptTimeoutAfter(timeoutInSeconds, TimeUnit.SECONDS);
  }

  /**
   * Shares ourTimeoutHelper with timeoutAfter, so all these timers are queued on one thread.
   */
  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeout, TimeUnit unit) {
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.completeExceptionally(new TimeoutException()), timeout, unit);
    return result;
  }

  ////////////////////////////////////////////////////////////////////////////////

  public static CompletableFuture<String> getClangToolVersionAsync(@NotNull String toolName,
                                                                   @NotNull String path,
                                                                   @NotNull ProgressIndicator indicator) {
    // Runs "path --version" in a background task under the given indicator and completes the
    // returned future with the trimmed standard output. A failure to start or run the process
    // gives null, while cancellation completes the future exceptionally. The call returns at once,
    // before the process has run.
    CompletableFuture<String> future = new CompletableFuture<>();

    // The task has no project, so it isn't tied to one.
    final Task.Backgroundable task =
      new Task.Backgroundable(null, OCInspectionsBundle.message("configurable.clangTool.version.task.title", toolName)) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          try {
            // Only the standard output is used; error output is ignored.
            final CapturingProcessHandler processHandler = new CapturingProcessHandler(new GeneralCommandLine(path, "--version"));
            final String processOutput = processHandler.runProcessWithProgressIndicator(indicator).getStdout();
            ProgressManager.checkCanceled();

            // The cancellation check comes first, so an indicator cancelled during the run
            // completes the future exceptionally instead of with partial output.
            future.complete(processOutput.trim());
          }
          catch (com.intellij.execution.ExecutionException e) {
            // A failed start is logged at debug level only, and callers receive null.
            LOG.debug("Failed to check builtin " + toolName + " version", e);
            future.complete(null);
          }
          catch (ProcessCanceledException e) {
            // Cancellation is passed on as an exceptional completion, so callers can tell it apart
            // from a missing tool.
            LOG.debug("Failed to check builtin " + toolName + " version", e);
            future.completeExceptionally(e);
          }
        }
      };

    // The task runs under the caller's indicator, so cancelling that indicator stops the version
    // check.
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, indicator);
    return future;
  }

  ////////////////////////////////////////////////////////////////////////////////

  @Nullable
  public static TextRange findIdentifierRange(@NotNull CharSequence text, int offset) {
    // Returns the identifier that covers offset, or null if offset is out of range, is not on an
    // identifier character, or lies in a run that is only digits. Leading digits are not part of
    // the identifier: in "x+9abc" at offset 4 the range is [3, 6), which is "abc".
    if (offset < 0           ||
        offset >= text.length() ||
        !isCppIdentifierPart(text.charAt(offset))) {
      return null;
    }

    // Walks left while characters are letters, digits or underscore, then steps back onto the
    // first such character.
    int curOffset = offset;
    for (; curOffset >= 0 && isCppIdentifierPart(text.charAt(curOffset)); --curOffset);
    ++curOffset;
    // Skips leading digits, but never past offset itself. In "x+99" at offset 3 the scan stops on
    // the final '9', which can't start an identifier, so the result is null.
    for (; Character.isDigit(text.charAt(curOffset)) && curOffset < offset; ++curOffset);
    // The range is rejected when the start, after the digits are skipped, can't begin an
    // identifier.
    if (!isCppIdentifierStart(text.charAt(curOffset))) {
      return null;
    }
    int startRange = curOffset;

    // The end is exclusive and runs to the first non-identifier character or the end of the text.
    for (curOffset = offset; curOffset < text.length() && isCppIdentifierPart(text.charAt(curOffset));
         ++curOffset);
    int endRange = curOffset;

    return new TextRange(startRange, endRange);
  }

  /**
   * Uses Unicode letters and digits, so non-ASCII letters also count as part of an identifier.
   */
  private static boolean isCppIdentifierPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  /**
   * The same as above but without digits.
   */
  private static boolean isCppIdentifierStart(char c) {
    return Character.isLetter(c) || c == '_';
  }

  /**
   * The order of the constants is significant: isCpp17OrLater compares ordinals, so CPP_20 and
   * CPP_LATEST count as later than CPP_17. Each constant lists its ids, the numeric one first and
   * an alternative spelling such as 1z second.
   */
  private enum KnownCppStandard {
    CPP_98("98"),
    CPP_03("03"),
    CPP_11("11", "0x"),
    CPP_14("14", "1y"),
    CPP_17("17", "1z"),
    CPP_20("20", "2a"),
    CPP_LATEST("latest");

    /**
     * Matched as prefixes of the text after "++" in a standard flag.
     */
    @NotNull
    final String @NotNull [] myIds;

    KnownCppStandard(@NotNull String @NotNull ... ids) {
      myIds = ids;
    }

    /**
     * For example, a last standard flag of -std=gnu++1z gives CPP_17 and so true, while switches
     * without a standard flag give CPP_98 and so false.
     */
    public static boolean isCpp17OrLater(@NotNull CidrCompilerSwitches switches) {
      return findCppStandard(switches).ordinal() >= CPP_17.ordinal();
    }

    /**
     * Only the last standard flag counts, in any of the -std=, -std: or /std: forms. A flag
     * without "++", such as -std=c11, or one whose suffix matches no id, also gives CPP_98.
     */
    @NotNull
    public static KnownCppStandard findCppStandard(@NotNull CidrCompilerSwitches switches) {
      final List<String> list = switches.getList(CidrCompilerSwitches.Format.RAW);
      // The list is walked from the end, because a later flag overrides an earlier one on the
      // command line.
      final ListIterator<String> iterator = list.listIterator(list.size());
      while (iterator.hasPrevious()) {
        String arg = iterator.previous();
        if (!arg.startsWith("-std=") &&
            !arg.startsWith("-std:") &&
            !arg.startsWith("/std:")) {
          continue;
        }
        // The text after the first "++" is compared with each id in declaration order, so for
        // "c++17" the first match is CPP_17.
        final int index = arg.indexOf("++");
        if (index != -1) {
          String rest = arg.substring(index + "++".length());
          for (KnownCppStandard std : values()) {
            for (String id : std.myIds) {
              if (rest.startsWith(id)) {
                return std;
              }
            }
          }
        }
        // Reached after examining the last standard flag without a match; earlier flags are not
        // consulted.
        break;
      }
      return KnownCppStandard.CPP_98;
    }
  }
}
