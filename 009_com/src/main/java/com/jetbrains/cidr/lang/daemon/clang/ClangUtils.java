/*
 * Builds the clang command line that clangd uses to analyse a C-family file, and offers clangd
 * helpers for feature switches, logging and waiting on futures. createCompilationCommand reads the
 * resolve configuration inside one read action. It then runs the configured switches through an
 * ordered chain of steps (MSVC translation, input language, target triple, concepts, CUDA, user
 * warnings); each step either rewrites the switch list or appends extra switches to a shared
 * builder. Include paths follow, and the preprocessor defines are filtered and extended with
 * builtin-to-intrinsic mappings. Project user data keys let tests or callers force clangd features
 * on or off ahead of ClangdSettings. The wait helpers poll clangd futures while honouring IDE
 * cancellation, share one scheduler thread for timeouts, and log repeated failures only once per
 * message and top of stack.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrPathManager;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.psi.OCCodeFragment;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.resolve.OCResolveUtil;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.compiler.ClangSwitchBuilder;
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
import java.util.Objects;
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All members are static; shared state lives in the log-once cache, the single timeout thread and
 * the per-project user data keys.
 */
public final class ClangUtils {

  /**
   * Project user data that, when set, replaces the architecture detectArchitecture would derive
   * from the defines, e.g. forcing "arm64" into the --target triple.
   */
  public static final Key<String> CLANGD_ARCHITECTURE = Key.create("CLANGD_ARCHITECTURE");

  /**
   * Project user data that, when set, replaces the OS part of the triple that detectOS would
   * derive.
   */
  public static final Key<String> CLANGD_OS = Key.create("CLANGD_OS");

  /**
   * Project user data that, when set, replaces the environment part of the triple that
   * detectEnvironment would derive.
   */
  public static final Key<String> CLANGD_ENVIRONMENT = Key.create("CLANGD_ENVIRONMENT");

  static final @NotNull Logger LOG = Logger.getInstance(ClangUtils.class.getName());

  /**
   * Keys of exceptions already logged by logExceptionOnce; at most 1024 are kept and each expires
   * 60 minutes after being written, after which the same failure can be logged again. The stored
   * value is only a presence marker.
   */
  private static final @NotNull Cache<StackTail, Object> myStackCache = CacheBuilder.newBuilder().maximumSize(1024).expireAfterWrite(60, TimeUnit.MINUTES).build();

  /**
   * Digit counts detectEnvironment uses to split the _MSC_FULL_VER value into a two-digit major, a
   * two-digit minor and the remaining build part.
   */
  private static final int MSVC_MAJOR_LENGTH = 2;
  private static final int MSVC_MINOR_LENGTH = 2;

  /**
   * Dedup key made of a message and the first TAIL_SIZE frames of a throwable's stack, the frames
   * nearest the throw point, so the same failure from the same place maps to one cache entry.
   */
  private static class StackTail {
    private static final int TAIL_SIZE = 5;

    private final @Nullable String myMessage;
    private final StackTraceElement @NotNull [] myStackTrace;
    private final int myHashCode;

    StackTail(final @Nullable String message, final @NotNull Throwable thr) {
      myMessage = message;

      final StackTraceElement[] stackTrace = thr.getStackTrace();
      // A throwable with fewer than five frames keeps all it has; one with none still forms a key,
      // equal only to other frame-less keys with the same message.
      final int numToTake = Math.min(stackTrace.length, TAIL_SIZE);
      myStackTrace = new StackTraceElement[numToTake];
      System.arraycopy(stackTrace, 0, myStackTrace, 0, numToTake);

      // Computed once because the key is immutable; XOR of frame hashes ignores order, but equals
      // still compares frames position by position, so reordered frames only collide in the hash.
      int hc = Objects.hash(myMessage);
      for (StackTraceElement element : myStackTrace) {
        hc ^= element.hashCode();
      }
      myHashCode = hc;
    }

    @Override
    public int hashCode() {
      return myHashCode;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) return true;
      if (!(obj instanceof StackTail)) return false;
      final StackTail other = (StackTail)obj;

      // Two null messages compare equal, so message-less exceptions are deduplicated by their
      // frames alone.
      if (!Objects.equals(myMessage, other.myMessage)) return false;

      if (myStackTrace.length != other.myStackTrace.length) return false;
      for (int i = 0; i < myStackTrace.length; i++) {
        if (!myStackTrace[i].equals(other.myStackTrace[i])) return false;
      }
      return true;
    }
  }

  /**
   * Logs the throwable only the first time its message and top frames are seen within the cache
   * window. Only SEVERE and WARNING produce output; any other level just records the key and
   * silences later calls. The message is part of the key but is not written, only the throwable
   * is.
   */
  public static void logExceptionOnce(@NotNull Level level, final @Nullable String message, final @NotNull Throwable ex) {
    StackTail stackTail = new StackTail(message, ex);
    Object present = myStackCache.getIfPresent(stackTail);
    if (present == null) {
      myStackCache.put(stackTail, true);
      if (level.equals(Level.SEVERE)) LOG.error(ex);
      else if (level.equals(Level.WARNING)) LOG.warn(ex);
    }
  }

  /**
   * Immutable description of one clang run: the checked file, the file the translation starts
   * from, working directory, executable, switches and the filtered preprocessor defines text.
   */
  public static final class ClangCompilationCommand {
    public final @NotNull String inputFile;
    public final @NotNull String entryFile;
    public final @NotNull String workingDir;
    public final @NotNull String compilerExecutable;
    public final @NotNull List<String> compilerOptions;
    public final @Nullable String preprocessorDefines;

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
      // Wrapped as an unmodifiable view rather than copied, so the caller must not change the list
      // it passed in; derive always passes a fresh list.
      this.compilerOptions = Collections.unmodifiableList(compilerOptions);
      this.preprocessorDefines = defines;
    }

    /**
     * Returns a new command with the given switches appended after the existing ones, leaving this
     * one untouched; e.g. options [-x, c++] with derive("-fsyntax-only") give [-x, c++,
     * -fsyntax-only]. With no arguments it yields an equal but separate command.
     */
    public @NotNull ClangCompilationCommand derive(String... moreOptions) {
      List<String> newOptions = new ArrayList<>(compilerOptions.size() + moreOptions.length);
      newOptions.addAll(compilerOptions);
      newOptions.addAll(Arrays.asList(moreOptions));
      return new ClangCompilationCommand(inputFile, entryFile, workingDir, compilerExecutable, newOptions, preprocessorDefines);
    }
  }

  /**
   * All PSI and configuration access happens inside one read action and results leave the lambda
   * through Ref holders. The IOException type parameter lets a checked exception from the lambda
   * pass through runReadAction to the caller. useInputFileAsEntryFile makes the checked file
   * itself the entry file instead of the configuration's root file.
   */
  public static @NotNull ClangCompilationCommand createCompilationCommand(final @NotNull OCPsiFile ocFile,
                                                                          final @NotNull ClangCompilationInfo info,
                                                                          final boolean useInputFileAsEntryFile)
    throws IOException {

    final CidrSwitchBuilder compilerOptions = new CidrSwitchBuilder();
    final Application application = ApplicationManager.getApplication();
    final Ref<String> compilerExecutableRef = Ref.create();
    final Ref<File> compilerWorkingDirRef = Ref.create();
    final Ref<String> preprocessorDefinesRef = Ref.create();
    final Ref<String> inputFileRef = Ref.create();
    final Ref<String> entryFileRef = Ref.create();

    application.runReadAction((ThrowableComputable<Object, IOException>)() -> {
      // A disposed project ends the computation as a cancellation rather than an error, so callers
      // that treat ProcessCanceledException as cancel stop quietly.
      if (info.getProject().isDisposed()) throw new ProcessCanceledException();

      final OCResolveConfiguration configuration = info.getConfiguration();
      final OCLanguageKind languageKind = info.getLanguageKind();
      final VirtualFile rootVirtualFile = info.getRootVirtualFile();
      final OCCompilerKind compiler = info.getCompilerKind();
      final File compilerExecutable = info.getCompilerExecutable();
      String ppDefines = configuration.getCompilerSettings(languageKind, rootVirtualFile).getPreprocessorDefines();
      // The chain below produces GCC-style switches (e.g. /D becomes -D), so for MSVC and clang-cl
      // a bare clang driver name replaces the configured executable: clang++ when the defines text
      // contains __cplusplus anywhere, otherwise clang.
      if (compiler == OCCompilerKind.MSVC || compiler == OCCompilerKind.CLANG_CL) {
        if (ppDefines.contains("__cplusplus")) {
          compilerExecutableRef.set("clang++");
        } else {
          compilerExecutableRef.set("clang");
        }
      } else {
        compilerExecutableRef.set(compilerExecutable.getAbsolutePath());
      }
      compilerWorkingDirRef.set(info.getCompilerWorkingDir());
      // Compiler switches go into the builder before include paths; since addCompilerSwitches
      // strips the configuration's own -I, -F and -iquote switches, the directories added next are
      // the only search paths.
      addCompilerSwitches(ocFile, info, compilerOptions);
      addIncludeDirectories(info, compilerOptions);
      preprocessorDefinesRef.set(ppDefines);
      // Files without their own virtual file fall back to the view provider's virtual file for the
      // input path.
      VirtualFile inputVirtualFile = ocFile.getVirtualFile() != null ? ocFile.getVirtualFile() : ocFile.getViewProvider().getVirtualFile();
      inputFileRef.set(inputVirtualFile.getPath());
      entryFileRef.set(rootVirtualFile.getPath());

      return null;
    });

    // Added after every configured switch and include path, outside the read action since it needs
    // no PSI; with clang a limit of 0 means errors are never cut off after a fixed count.
    compilerOptions.addSingleRaw("-ferror-limit=0");
    // Only the entry file changes with the flag; inputFile is always the checked file.
    String entryFile = useInputFileAsEntryFile ? inputFileRef.get() : entryFileRef.get();

    // The defines text is filtered and extended here, after the read action, because
    // preparePreprocessorDefines works on the string alone.
    return new ClangCompilationCommand(
      inputFileRef.get(),
      entryFile,
      compilerWorkingDirRef.get().getAbsolutePath(),
      compilerExecutableRef.get(),
      compilerOptions.getArgs(),
      preparePreprocessorDefines(preprocessorDefinesRef.get())
    );
  }

  /**
   * Each step returns the possibly rewritten switch list and may append its own switches to
   * switchBuilder; as the rewritten list is added only at the end, every appended switch (-x,
   * --target, -fms-compatibility and so on) comes before the configured ones. Order matters: the
   * MSVC /std conversion must run before filterOutOrFixUnknownArguments drops all switches
   * starting with "/", addConceptsIfNeeded must see the converted -std=c++2a, and -fconcepts is
   * removed only by the last step, after the concepts step has read it.
   */
  private static void addCompilerSwitches(@NotNull OCPsiFile ocFile,
                                          @NotNull ClangCompilationInfo ccInfo,
                                          @NotNull CidrSwitchBuilder switchBuilder) {
    OCCompilerSettings compilerSettings = ccInfo.getCompilerSettings();
    CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();
    // A configuration without switches is treated as an empty list, so every step below gets a
    // non-null value.
    if (compilerSwitches == null) compilerSwitches = CidrCompilerSwitches.EMPTY;

    compilerSwitches = adjustCudaInputLanguageIfNeeded(compilerSwitches);
    // Runs after the CUDA fix, so once a configured "-x cu" pair is removed this step finds no
    // "-x" and adds "-x cuda" for CUDA files.
    compilerSwitches = addInputLanguageIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    compilerSwitches = filterOutSearchPaths(compilerSwitches);
    compilerSwitches = correctMsvcCppVersionIfNeeded(compilerSwitches);
    compilerSwitches = filterOutOrFixUnknownArguments(ccInfo, compilerSwitches, switchBuilder);
    compilerSwitches = applyUserClangWarnings(compilerSwitches, ocFile, switchBuilder);
    compilerSwitches = addTargetIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    compilerSwitches = addCompatibilityModeIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    compilerSwitches = addConceptsIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    compilerSwitches = addCudaIncludeIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    compilerSwitches = addCudaSwitches(ccInfo, compilerSwitches, switchBuilder);
    compilerSwitches = filterOutErroneousFlags(compilerSwitches);

    switchBuilder.addAll(compilerSwitches);
  }

  /**
   * Acts on CUDA files only; other language kinds return at once, and the configured list is never
   * modified here.
   */
  private static CidrCompilerSwitches addCudaSwitches(ClangCompilationInfo ccInfo,
                                                      CidrCompilerSwitches compilerSwitches,
                                                      CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) {
      return compilerSwitches;
    }
    switchBuilder.addSingleRaw("--cuda-device-only");
    //noinspection SpellCheckingInspection
    switchBuilder.addSingleRaw("-fno-cuda-host-device-constexpr");
    return compilerSwitches;
  }

  /**
   * True only for a separate "-x" switch; a joined form such as "-xcu" does not count.
   */
  private static boolean hasLanguageOption(@NotNull CidrCompilerSwitches compilerSwitches) {
    return compilerSwitches
      .getList(CidrCompilerSwitches.Format.RAW)
      .parallelStream()
      .anyMatch(it -> it.equals("-x"));
  }

  /**
   * Removes a configured "-x cu" pair so addInputLanguageIfNeeded can add clang's own CUDA
   * language name; any switch equal to "cu" is dropped too. It acts only when a separate "-x"
   * exists, so a lone "-xcu" sets needsCorrection but leaves the list as it is. Example: [-x, cu,
   * -O2] becomes [-O2].
   */
  private static CidrCompilerSwitches adjustCudaInputLanguageIfNeeded(@NotNull CidrCompilerSwitches compilerSwitches) {
    boolean needsCorrection = compilerSwitches
      .getList(CidrCompilerSwitches.Format.RAW)
      .parallelStream()
      .anyMatch(it -> it.equals("cu") || it.equals("-xcu"));

    if (needsCorrection && hasLanguageOption(compilerSwitches)) {
      compilerSwitches = compilerSwitches.filterOptions((parameter, nextParameter) -> {
        if (parameter.equals("-x") && nextParameter != null && nextParameter.equals("cu")) {
          return false;
        }

        if (parameter.equals("cu")) {
          return false;
        }

        return true;
      });
    }

    return compilerSwitches;
  }

  /**
   * Adds an explicit language switch for the file's kind unless the configured switches already
   * have a separate "-x". Example: a CPP file without -x gets "-x c++" in the builder, ahead of
   * the configured switches. A kind that is neither CLanguageKind nor CUDALanguageKind adds
   * nothing, and an unexpected CLanguageKind value is only logged.
   */
  @NotNull
  private static CidrCompilerSwitches addInputLanguageIfNeeded(@NotNull ClangCompilationInfo ccInfo,
                                                               @NotNull CidrCompilerSwitches compilerSwitches,
                                                               @NotNull CidrSwitchBuilder switchBuilder) {
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.equals("-x")) return compilerSwitches;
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
      //noinspection SpellCheckingInspection
      switchBuilder.addSingleRaw("cuda");
    }

    return compilerSwitches;
  }

  /**
   * MSVC and clang-cl configurations get -fms-compatibility so clang accepts Microsoft extensions;
   * other compilers pass through, and the switch list itself is never changed.
   */
  private static @NotNull CidrCompilerSwitches addCompatibilityModeIfNeeded(@NotNull ClangCompilationInfo ccInfo,
                                                                            @NotNull CidrCompilerSwitches compilerSwitches,
                                                                            @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getCompilerKind() != OCCompilerKind.MSVC && ccInfo.getCompilerKind() != OCCompilerKind.CLANG_CL) {
      return compilerSwitches;
    }

    switchBuilder.addSingleRaw("-fms-compatibility");

    return compilerSwitches;
  }

  /**
   * Exact matches of these three spellings only, so -std=c++20 or -std=c++2b return false.
   */
  private static boolean isCpp20Mode(List<String> flags) {
      return flags.contains("-std=c++2a") ||
             flags.contains("-std=gnu++2a") ||
             flags.contains("-std:c++latest");
  }

  /**
   * GCC's -fconcepts switch counts as concepts mode only when the compiler kind is GCC.
   */
  private static boolean isGccConceptsMode(@NotNull ClangCompilationInfo ccInfo, @NotNull List<String> flags) {
      return ccInfo.getCompilerKind() == OCCompilerKind.GCC && flags.contains("-fconcepts");
  }

  /**
   * In C++20 mode it adds "-Xclang -fconcepts-ts"; in GCC -fconcepts mode it first drops every
   * -std= switch and adds -std=c++2a, then adds the same pair; otherwise nothing changes. Example:
   * GCC with [-std=c++17, -fconcepts] leaves [-fconcepts] plus builder switches -std=c++2a,
   * -Xclang, -fconcepts-ts, and filterOutErroneousFlags later removes the -fconcepts.
   */
  private static @NotNull CidrCompilerSwitches addConceptsIfNeeded(@NotNull ClangCompilationInfo ccInfo,
                                                                   @NotNull CidrCompilerSwitches compilerSwitches,
                                                                   @NotNull CidrSwitchBuilder switchBuilder) {

      // Captured before any filtering, so the checks below still see the original switches after
      // -std= options are removed.
      List<String> flags = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);

      if (!isCpp20Mode(flags)) {
          if (!isGccConceptsMode(ccInfo, flags)) {
              return compilerSwitches;
          } else {
              compilerSwitches = compilerSwitches.filterOptions((parameter, nextParameter) -> !parameter.startsWith("-std="));

              switchBuilder.addSingleRaw("-std=c++2a");
          }
      }

      // The two switches are checked separately anywhere in the list, not as an adjacent pair.
      if (flags.contains("-Xclang") && flags.contains("-fconcepts-ts")) return compilerSwitches;

      switchBuilder.addSingleRaw("-Xclang").addSingleRaw("-fconcepts-ts");

      return compilerSwitches;
  }

  /**
   * CUDA files get cuda_runtime.h force-included unless some configured raw switch is exactly
   * "cuda_runtime.h", as in "-include cuda_runtime.h", plus both bundled CUDA header directories.
   * The cuda_wrappers subdirectory is added first, so with clang's left-to-right -I order it is
   * searched before its parent.
   */
  private static CidrCompilerSwitches addCudaIncludeIfNeeded(@NotNull ClangCompilationInfo ccInfo,
                                                             @NotNull CidrCompilerSwitches compilerSwitches,
                                                             @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) {
      return compilerSwitches;
    }

    List<String> flags = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    if (!flags.contains("cuda_runtime.h")) {
      switchBuilder.addSingleRaw("-include");
      switchBuilder.addSingleRaw("cuda_runtime.h");
    }

    switchBuilder.addSingleRaw("-I" + getClangCudaHeaderDir().getAbsolutePath() + "/cuda_wrappers");
    switchBuilder.addSingleRaw("-I" + getClangCudaHeaderDir().getAbsolutePath());

    return compilerSwitches;
  }

  /**
   * Returns positions in the raw list of MSVC-style standard switches: any "/std:c++..." and the
   * exact "-std:c++latest". Example: [/O2, /std:c++17] gives [1].
   */
  private static List<Integer> findMsvcCppFlags(@NotNull List<String> flags) {
      List<Integer> foundIndeces = new ArrayList<>();

      for (int i = 0; i < flags.size(); i++) {
          String flag = flags.get(i);

          if (flag.startsWith("/std:c++") || flag.equals("-std:c++latest"))
              foundIndeces.add(i);
      }

      return foundIndeces;
  }

  /**
   * Rewrites the found switches inside a copy of the raw list, keeping their positions, and builds
   * a new switch list from it; with none found the original object is returned. Example: [/O2,
   * /std:c++17] becomes [/O2, -std=c++17], and /O2 is dropped later by
   * filterOutOrFixUnknownArguments.
   */
  private static @NotNull CidrCompilerSwitches correctMsvcCppVersionIfNeeded(@NotNull CidrCompilerSwitches compilerSwitches) {

      List<String> flags = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
      List<Integer> msvcFlagIndeces = findMsvcCppFlags(flags);

      if (msvcFlagIndeces.isEmpty()) return compilerSwitches;

      List<String> updatedFlags = new ArrayList<>(flags);

      for (int index: msvcFlagIndeces) {
          String cppFlag = updatedFlags.get(index);

          // "-std:c++latest" and "/std:c++latest" both become -std=c++2a. Other "/std:c++NN"
          // switches become "-std=c++NN".
          if (cppFlag.endsWith("std:c++latest")) {
              updatedFlags.set(index, "-std=c++2a");
          } else {
              // Cutting the five characters of "/std:" keeps the standard name, so "/std:c++14"
              // gives "-std=c++14".
              updatedFlags.set(index, "-std=" + cppFlag.substring("/std:".length()));
          }
      }

      return new CidrCompilerSwitches(updatedFlags);
  }

  /**
   * Adds a --target triple of architecture-vendor-os-environment derived from the defines, unless
   * a --target= switch is already configured. No triple is added when the architecture is unknown,
   * and in unit-test mode also not when the OS is unknown. Example: defines with __x86_64__ and
   * __linux__ and no environment marker give --target=x86_64-unknown-linux-unknown.
   */
  private static @NotNull CidrCompilerSwitches addTargetIfNeeded(@NotNull ClangCompilationInfo ccInfo,
                                                                 @NotNull CidrCompilerSwitches compilerSwitches,
                                                                 @NotNull CidrSwitchBuilder switchBuilder) {
    boolean hasTargetRelatedParams = false;
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.startsWith("--target=")) {
        hasTargetRelatedParams = true;
        break;
      }
    }
    if (hasTargetRelatedParams) return compilerSwitches;

    // The same defines text createCompilationCommand reads, before any filtering.
    String defines = ccInfo.getConfiguration().getCompilerSettings(ccInfo.getLanguageKind(), ccInfo.getRootVirtualFile()).getPreprocessorDefines();

    String architecture = detectArchitecture(ccInfo.getProject(), defines);
    String vendor = "unknown";
    String os = detectOS(ccInfo.getProject(), defines);
    String environment = detectEnvironment(ccInfo.getProject(), defines);

    if (architecture != null && (!ApplicationManager.getApplication().isUnitTestMode() || !os.equals("unknown"))) {
      switchBuilder.addSingleRaw("--target=" + architecture + "-" + vendor + "-" + os + "-" + environment);
    }

    return compilerSwitches;
  }

  /**
   * A project override wins. Otherwise each marker is a substring test on the whole defines text,
   * so branch order matters: _M_ARM is contained in _M_ARM64, hence arm64 is tested first. Returns
   * null when no known marker appears.
   */
  private static @Nullable String detectArchitecture(@NotNull Project project, @NotNull String defines) {
    String forced = project.getUserData(CLANGD_ARCHITECTURE);
    if (forced != null) return forced;

    String architecture = null;

    if (defines.contains("__x86_64__") || defines.contains("__amd64__") || defines.contains("_M_X64") || defines.contains("_M_AMD64")) {
      architecture = "x86_64";
    } else if (defines.contains("__i386__") || defines.contains("__i486__") || defines.contains("__i586__") ||
               defines.contains("__i686__") || defines.contains("__i786__") || defines.contains("__i886__") || defines.contains("__i986__") ||
               defines.contains("_M_IX86") || defines.contains("_M_I86") ||
               defines.contains("__X86__") || defines.contains("__I86__") || defines.contains("_X86_")) {
      architecture = "i386";
    } else if (defines.contains("__aarch64__") || defines.contains("_M_ARM64")) {
      architecture = "arm64";
    } else if (defines.contains("__arm__") || defines.contains("_M_ARM")) {
      architecture = "arm";
    } else if (defines.contains("__mips__")) {
      architecture = "mips";
    } else if (defines.contains("__powerpc64__")) {
      architecture = "powerpc64";
    } else if (defines.contains("__powerpc__") || defines.contains("_M_PPC")) {
      architecture = "powerpc";
    }
    return architecture;
  }

  /**
   * Project override first; otherwise the first matching marker wins, Apple before Windows before
   * Linux before FreeBSD, and "unknown" when none match.
   */
  private static @NotNull String detectOS(@NotNull Project project, @NotNull String defines) {
    String forced = project.getUserData(CLANGD_OS);
    if (forced != null) return forced;

    if (defines.contains("__APPLE__") || defines.contains("__MACH__")) {
      return "darwin";
    }
    if (defines.contains("_WIN32") || defines.contains("_WIN64")) {
      return "windows";
    }
    if (defines.contains("__linux__")) {
      return "linux";
    }
    if (defines.contains("__FreeBSD__")) {
      return "freebsd";
    }
    return "unknown";
  }

  /**
   * Project override first, then Cygwin, then MinGW, then an MSVC version from _MSC_FULL_VER. The
   * value runs from one character past the name to the next newline, so "#define _MSC_FULL_VER
   * 191627045" gives "191627045" and then "msvc19.16.27045". A value of four digits or fewer, or
   * that define on a last line without a newline, gives "unknown".
   */
  private static @NotNull String detectEnvironment(@NotNull Project project, @NotNull String defines) {
    String forced = project.getUserData(CLANGD_ENVIRONMENT);
    if (forced != null) return forced;

    if (defines.contains("__CYGWIN__")) return "cygnus";
    if (defines.contains("__MINGW32__") || defines.contains("__MINGW64__")) return "gnu";
    if (defines.contains("_MSC_FULL_VER")) {
      int versionStartPos = defines.indexOf("_MSC_FULL_VER") + "_MSC_FULL_VER".length() + 1;
      int versionEndPos = defines.indexOf('\n', versionStartPos);
      if (versionStartPos >= 0 && versionEndPos >= 0) {
        String version = defines.substring(versionStartPos, versionEndPos);
        if (version.length() > MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) {
          return "msvc" + version.substring(0, MSVC_MAJOR_LENGTH) + "." +
                 version.substring(MSVC_MAJOR_LENGTH, MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) + "." +
                 version.substring(MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH);
        }
      }
    }
    return "unknown";
  }

  /**
   * Holder class, so the MSVC builtin macro set and the pattern are built on first use, which
   * happens only when preparePreprocessorDefines sees MSVC defines.
   */
  private static class MacrosNames {
    private static final @NotNull Set<String> MSVC_MACORS_NAMES = new HashSet<>(MSVCCompilerKt.getBuiltinMacrosNames());

    /**
     * Captures the name after "#define "; word characters stop at "(" or a space, so "#define F(x)
     * x" gives "F" and "#define N 1" gives "N".
     */
    private static final @NotNull Pattern DEFINE_NAME = Pattern.compile("#define ([\\w]+)");

  }

  /**
   * Lines are matched by prefix, so only lines starting exactly with the listed texts are dropped.
   * MSVC builtin macros are also dropped when MSVC defines are seen on a Windows host, and the
   * intrinsic mappings are appended last. Every output line ends with a newline; an empty input
   * splits into one empty line, giving "\n" followed by the mapping block.
   */
  private static String preparePreprocessorDefines(@NotNull String defines) {
    String[] definesArray = defines.split("\n");
    // Needs both a Windows host and a line containing _MSC_VER; it scans its own stream because a
    // Java stream can be consumed only once.
    boolean isMSVC = SystemInfo.isWindows && Arrays.stream(definesArray).anyMatch(define -> define.contains("_MSC_VER"));

    // Stream steps are lazy; the filters below run only when forEach consumes the stream.
    Stream<String> definesStream = Arrays.stream(definesArray);

    // Drop definitions of builtin function-like macros and a few builtins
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
          define.startsWith("#define __is_target_environment(")) {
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
      if (define.startsWith("#define __extension__")) return false;

      return true;
    });

    // Drop MSVC builtin macros
    if (isMSVC) {
      Set<String> msvcMacrosNames = MacrosNames.MSVC_MACORS_NAMES;

      definesStream = definesStream.filter(define -> {
        // Lines that are not #define lines, and define lines whose name the pattern can't find,
        // are kept.
        if (!define.startsWith("#define ")) {
          return true;
        }

        Matcher matcher = MacrosNames.DEFINE_NAME.matcher(define);
        if (!matcher.find()) {
          return true;
        }

        String macroName = matcher.group(1);
        // Compares the name only, so both object-like and function-like definitions of a listed
        // macro are removed.
        return !msvcMacrosNames.contains(macroName);
      });
    }

    StringBuilder filteredDefines = new StringBuilder();
    // Each kept line gets a trailing newline, so the appended mapping block starts on its own
    // line.
    definesStream.forEach(define -> filteredDefines.append(define).append("\n"));
    // Replace builtins with intrinsics
    appendUnsupportedBuiltins2Intrinsics(filteredDefines);

    return filteredDefines.toString();
  }

  /**
   * Appends a fixed block of #define lines, each naming a __builtin_ia32 function and the _mm_
   * intrinsic it expands to. Java text-block rules remove the shared indentation and keep a final
   * newline, so each line starts with #define and the result ends with a newline.
   */
  private static void appendUnsupportedBuiltins2Intrinsics(@NotNull StringBuilder defines) {
    String clangBuiltinsToClionIntrinsicHeaders = """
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
      """;
    defines.append(clangBuiltinsToClionIntrinsicHeaders);
  }

  /**
   * Applies the comma-separated warning list from ClangdSettings, trimming each entry. When the
   * list is non-empty, every configured -W switch is removed and remembered as on or off. Each
   * user -W switch is then added unless its name is in DISABLED_WARNINGS, and it cancels
   * configured switches of the same name, while -Wall or -Wno-all cancels them all. Surviving
   * configured warnings are re-added after the user ones, enabled ones first. Example: configured
   * [-Wunused, -Wno-shadow] with user "-Wshadow" gives -Wshadow, then -Wunused.
   */
  private static @NotNull CidrCompilerSwitches applyUserClangWarnings(@NotNull CidrCompilerSwitches compilerSwitches,
                                                                      @NotNull OCPsiFile ocFile,
                                                                      @NotNull CidrSwitchBuilder switchBuilder) {
    ClangdSettings settings = ClangdSettings.getInstance(ocFile.getProject());

    List<String> warningsOn = new ArrayList<>();
    List<String> warningsOff = new ArrayList<>();
    final List<String> warningArguments = ContainerUtil
      .map(StringUtil.split(settings.getClangWarnings(), ","), arg -> StringUtil.trim(arg));
    // May be null; a listed user warning is skipped entirely, so it is neither added nor cancels a
    // configured switch of the same name.
    List<String> disabledWarnings = ocFile.getProject().getUserData(ClangdSettings.DISABLED_WARNINGS);

    if (!ContainerUtil.isEmpty(warningArguments)) {
      compilerSwitches = filterOutWarnings(compilerSwitches, warningsOn, warningsOff);
      for (String warnArg : warningArguments) {
        // A non-warning entry is only logged at the clangd warn level and never reaches clang.
        if (!isWarningOption(warnArg)) {
          warnClangd(LOG, "Found option not related to warnings: " + warnArg);
          continue;
        }

        String warnOptName = getWarningName(warnArg);

        if (disabledWarnings != null && disabledWarnings.contains(warnOptName))
          continue;

        if (warnOptName.contentEquals("all")) {
          warningsOn.clear();
          warningsOff.clear();
        } else {
          warningsOn.remove(warnOptName);
          warningsOff.remove(warnOptName);
        }
        switchBuilder.addSingleRaw(warnArg);
      }
      for (String warnOnArg : warningsOn) {
        switchBuilder.addSingleRaw(makeWarningOn(warnOnArg));
      }
      for (String warnOffArg : warningsOff) {
        switchBuilder.addSingleRaw(makeWarningOff(warnOffArg));
      }
    }

    return compilerSwitches;
  }

  // Search paths are added again from the header search paths of the configuration
  private static @NotNull CidrCompilerSwitches filterOutSearchPaths(@NotNull CidrCompilerSwitches compilerSwitches) {
    BiFunction<String, @Nullable String, Boolean> filter = new BiFunction<>() {
      private boolean skipOptionValue = false;

      @Override
      public Boolean apply(final String parameter, final @Nullable String nextParameter) {
        if (skipOptionValue) {
          skipOptionValue = false;
          return false;
        }

        if (parameter.equals("-F") || parameter.equals("-I") || parameter.equals("-iquote")) {
          skipOptionValue = true;
          return false;

        }

        // This prefix test catches every switch beginning with these letters, not only the joined
        // search path forms.
        if (parameter.startsWith("-F") || parameter.startsWith("-I") || parameter.startsWith("-iquote")) {
          return false;
        }

        return true;
      }
    };
    return compilerSwitches.filterOptions(filter);
  }

  // Drops precompiled header inclusion and -fconcepts
  private static @NotNull CidrCompilerSwitches filterOutErroneousFlags(@NotNull CidrCompilerSwitches compilerSwitches) {
    BiFunction<String, @Nullable String, Boolean> filter = new BiFunction<>() {
      boolean skipNext = false;

      @Override
      public Boolean apply(final String parameter, final @Nullable String nextParameter) {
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
        return true;
      }
    };

    return compilerSwitches.filterOptions(filter);
  }

  // MSVC style warning options, e.g. -wd4996
  private static final Pattern VS_WARNINGS = Pattern.compile("^-[wW](?:[0-4]|d|e)[0-9]{4}$");

  /**
   * For MSVC and clang-cl only, it rewrites /D defines to the -D form and drops switches clang
   * would reject: anything else starting with "/" or "@", MSVC warning switches and -bigobj in any
   * case. Kept switches are trimmed. Example: [/D, X, /DY=1, /EHsc, -wd4996, -bigobj, -fno-rtti]
   * becomes [-DX, -DY=1, -fno-rtti]. When nothing survives, the empty switch list is returned.
   */
  private static @NotNull CidrCompilerSwitches filterOutOrFixUnknownArguments(@NotNull ClangCompilationInfo ccInfo,
                                                                              @NotNull CidrCompilerSwitches compilerSwitches,
                                                                              @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getCompilerKind() != OCCompilerKind.MSVC && ccInfo.getCompilerKind() != OCCompilerKind.CLANG_CL) {
      return compilerSwitches;
    }

    List<String> filtered = null;
    List<String> switches = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    int size = switches.size();

    boolean skipNext = false;

    for (int i = 0; i < size; i++) {
      final String parameter = switches.get(i).trim();
      final String nextParameter = i + 1 < size ? switches.get(i + 1).trim() : null;

      if (skipNext) {
        skipNext = false;
        continue;
      }

      //replace flag '/D DEFINE' -> '-DDEFINE'
      if (parameter.equals("/D")) {
        if (filtered == null) {
          filtered = new ArrayList<>();
        }
        // The value is the following switch; skipNext then consumes it so it isn't also kept on
        // its own.
        filtered.add("-D" + nextParameter);
        skipNext = true;
        continue;
      }

      //replace flag '/DDEFINE' -> '-DDEFINE'
      if (parameter.startsWith("/D") && parameter.length() > "/D".length()) {
        if (filtered == null) {
          filtered = new ArrayList<>();
        }
        filtered.add("-D" + parameter.substring("/D".length()));
        continue;
      }

      // all things with '/' seems like 'MSVC FLAG'
      if (parameter.startsWith("/") ||
          parameter.startsWith("@")) {
        continue;
      }

      if (VS_WARNINGS.matcher(parameter).matches()) {
        continue;
      }

      if (parameter.equalsIgnoreCase("-bigobj")) {
        continue;
      }

      if (filtered == null) {
        filtered = new ArrayList<>();
      }
      filtered.add(parameter);
    }
    return filtered == null ? CidrCompilerSwitches.EMPTY : new CidrCompilerSwitches(filtered);
  }

  /**
   * Removes every -W switch and records its name in the list passed in: -Wunused adds "unused" to
   * foundOnWarnings and -Wno-shadow adds "shadow" to foundOffWarnings. A name is recorded once for
   * each time it occurs. Other switches are kept.
   */
  @NotNull
  private static CidrCompilerSwitches filterOutWarnings(@NotNull CidrCompilerSwitches compilerSwitches,
                                                        @NotNull List<String> foundOnWarnings,
                                                        @NotNull List<String> foundOffWarnings) {
    BiFunction<String, @Nullable String, Boolean> filter = (parameter, nextParameter) -> {
      if (!isWarningOption(parameter)) {
        return true;
      }

      if (isWarningOptionOn(parameter)) {
        foundOnWarnings.add(getWarningName(parameter));
      } else if (isWarningOptionOff(parameter)) {
        foundOffWarnings.add(getWarningName(parameter));
      }

      return false;
    };

    return compilerSwitches.filterOptions(filter);
  }

  /**
   * Uses the root file's parent directory as the quote include path and no -Xclang prefixes.
   */
  private static void addIncludeDirectories(@NotNull ClangCompilationInfo info, @NotNull CidrSwitchBuilder switchBuilder) {
    addIncludeDirectories(info, switchBuilder, info.getRootVirtualFile().getParent(), false);
  }

  /**
   * Writes through a ClangSwitchBuilder wrapping switchBuilder: first the parent directory as a
   * quote include path when it is non-null and a directory, then each configured header search
   * path in order. With restrictToClang, -Xclang is added before each header path.
   */
  public static void addIncludeDirectories(@NotNull ClangCompilationInfo info, @NotNull CidrSwitchBuilder switchBuilder,
                                           @Nullable VirtualFile parentDirectory, boolean restrictToClang) {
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
  }

  /**
   * Resolves toolName, in its platform-specific form, inside the clang subdirectory of the bundled
   * "clion/bin" area.
   */
  public static @NotNull File getBuiltinClangToolPath(final @NotNull String toolName) {
    return CidrPathManager.getBinFile(ClangUtils.class, "clion/bin", "clang/" + CidrPathManager.getPlatformRelativePath(toolName), null);
  }

  /**
   * Located the same way as a bundled clang tool, under the name "cuda_includes".
   */
  public static @NotNull File getClangCudaHeaderDir() {
    return getBuiltinClangToolPath("cuda_includes");
  }

  /**
   * Any switch with the -W prefix counts, including -Wno- forms.
   */
  private static boolean isWarningOption(@NotNull String option) {
    return option.startsWith("-W");
  }

  /**
   * Off means the -Wno- prefix; every other -W switch counts as on.
   */
  private static boolean isWarningOptionOn(final @NotNull String warning) {
    assert isWarningOption(warning);
    return !warning.startsWith("-Wno-");
  }

  private static boolean isWarningOptionOff(final @NotNull String warning) {
    return !isWarningOptionOn(warning);
  }

  /**
   * Strips the prefix that matches the polarity: "-Wunused" and "-Wno-unused" both give "unused".
   */
  private static @NotNull String getWarningName(final @NotNull String warningOption) {
    assert isWarningOption(warningOption);
    return isWarningOptionOn(warningOption) ? warningOption.substring("-W".length()) : warningOption.substring("-Wno-".length());
  }

  /**
   * Takes a bare name as returned by getWarningName; the assertion rejects names that already
   * start with -W.
   */
  private static @NotNull String makeWarningOn(final @NotNull String warningOptName) {
    assert !isWarningOption(warningOptName);
    return "-W" + warningOptName;
  }

  private static @NotNull String makeWarningOff(final @NotNull String warningOptName) {
    assert !isWarningOption(warningOptName);
    return "-Wno-" + warningOptName;
  }

  /**
   * Builds the message lazily, only when the clangd debug level allows warnings; a null message is
   * skipped and anything thrown while building it is swallowed, so logging never fails the caller.
   */
  public static void warnClangd(@NotNull Logger logger, @NotNull Supplier<String> logTask) {
    if (ClangDebugLevel.isWarnOrMore()) {
      try {
        String message = logTask.get();
        if (message != null) logger.warn(message);
      }
      catch (Throwable ignored) {
      }
    }
  }

  public static void warnClangd(@NotNull Logger logger, @NotNull String msg) {
    if (ClangDebugLevel.isWarnOrMore()) logger.warn(msg);
  }

  public static void warnClangd(@NotNull Logger logger, @NotNull Throwable ex) {
    if (ClangDebugLevel.isWarnOrMore()) logger.warn(ex);
  }

  /**
   * Same lazy pattern at info level: the supplier runs only when info logging is enabled.
   */
  public static void infoClangd(@NotNull Logger logger, @NotNull Supplier<String> logTask) {
    if (ClangDebugLevel.isInfoOrMore()) {
      try {
        String message = logTask.get();
        if (message != null) logger.info(message);
      }
      catch (Throwable ignored) {
      }
    }
  }

  public static void infoClangd(@NotNull Logger logger, @NotNull String msg) {
    if (ClangDebugLevel.isInfoOrMore()) logger.info(msg);
  }

  /**
   * Project override for clangd itself: TRUE or FALSE forces the state, null means follow
   * ClangdSettings.
   */
  private static final Key<Boolean> CLANGD_ON_OFF = Key.create("CLANGD_ON_OFF");

  /**
   * Outside unit tests an unset override falls back to ClangdSettings, where missing settings mean
   * off. In unit-test mode the settings are ignored and only the override counts, so clangd stays
   * off until a test calls forceClangdOn.
   */
  public static boolean isClangdOn(@NotNull Project project) {
    if (!ApplicationManager.getApplication().isUnitTestMode() &&
        !hasKey(CLANGD_ON_OFF, project)) {
      ClangdSettings settings = ClangdSettings.getInstance(project);
      return settings != null && settings.isClangdOn();
    }

    return getKey(CLANGD_ON_OFF, project);
  }

  public static class NotAllowedException extends RuntimeException {
    public NotAllowedException() {
      super("Call 'forceClangdOn()' in your test");
    }
  }

  /**
   * Always true outside unit tests; in test mode true only after forceClangdOn, since a forced-off
   * or unset override both give false.
   */
  public static boolean isClangdAllowed(@NotNull Project project) {
    return !ApplicationManager.getApplication().isUnitTestMode() ||
           project.getUserData(CLANGD_ON_OFF) == Boolean.TRUE;
  }

  public static void forceClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_ON_OFF, true);
  }

  public static void forceClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_ON_OFF, false);
  }

  /**
   * Clears the override, so isClangdOn follows ClangdSettings again outside tests and returns
   * false in tests.
   */
  public static void nonForceClangd(@NotNull Project project) {
    project.putUserData(CLANGD_ON_OFF, null);
  }

  private static final Key<Boolean> CLANGD_CLANG_TIDY_ON_OFF = Key.create("CLANG_TIDY_VIA_CLANGD_ON_OFF");

  /**
   * An override wins; otherwise settings must enable clangd and clang-tidy through clangd. It
   * checks isClangdEnabled from the settings, so the CLANGD_ON_OFF override plays no part here.
   */
  public static boolean isClangTidyViaClangdOn(@NotNull Project project) {
    if (hasKey(CLANGD_CLANG_TIDY_ON_OFF, project)) return getKey(CLANGD_CLANG_TIDY_ON_OFF, project);

    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdEnabled() &&
           settings.isClangTidyViaClangd();
  }

  public static void forceClangTidyViaClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON_OFF, true);
  }

  public static void forceClangTidyViaClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON_OFF, false);
  }

  /**
   * True for either forced value; a null project counts as not forced.
   */
  public static boolean isClangTidyViaClangdForced(@Nullable Project project) {
    return project != null && project.getUserData(CLANGD_CLANG_TIDY_ON_OFF) != null;
  }

  private static final Key<Boolean> CLANGD_SHOW_ERRORS_ON_OFF = Key.create("CLANGD_SHOW_ERRORS_ON_OFF");

  public static void forceClangdShowErrorsOn(@NotNull Project project) {
    project.putUserData(CLANGD_SHOW_ERRORS_ON_OFF, true);
  }

  public static void forceClangdShowErrorsOff(@NotNull Project project) {
    project.putUserData(CLANGD_SHOW_ERRORS_ON_OFF, false);
  }

  public static void nonForceClangdShowErrors(@NotNull Project project) {
    project.putUserData(CLANGD_SHOW_ERRORS_ON_OFF, null);
  }

  /**
   * Override first, otherwise ClangdSettings; missing settings mean errors are not shown.
   */
  public static boolean isClangdShowErrors(@NotNull Project project) {
    if (hasKey(CLANGD_SHOW_ERRORS_ON_OFF, project)) return getKey(CLANGD_SHOW_ERRORS_ON_OFF, project);

    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdShowErrors();
  }

  private static final Key<Boolean> CLANGD_NAVIGATION_ON_OFF = Key.create("CLANGD_NAVIGATION_ON_OFF");

  public static void forceClangdNavigationOn(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON_OFF, true);
  }

  public static void forceClangdNavigationOff(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON_OFF, false);
  }

  public static void stopForcingClangdNavigation(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON_OFF, null);
  }

  /**
   * Override first, otherwise ClangdSettings; missing settings mean navigation does not go through
   * clangd.
   */
  public static boolean isNavigationViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_NAVIGATION_ON_OFF, project)) {
      return getKey(CLANGD_NAVIGATION_ON_OFF, project);
    }

    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isNavigationViaClangd();
  }

  /**
   * True when the project holds any value under the key; a null project holds none.
   */
  private static boolean hasKey(@NotNull Key<?> projectKey, @Nullable Project project) {
    if (project != null) {
      Object forced = project.getUserData(projectKey);
      return forced != null;
    }

    return false;
  }

  /**
   * Returns the forced value, or false when the project is null or nothing is set, so callers
   * check hasKey first to tell unset from forced off.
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

  public static void checkCancelledEvenWithPCEDisabled() {
    // Same as ProgressIndicatorUtils.checkCancelledEvenWithPCEDisabled
    //   but if indicator == null, this still reports warning
    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    // Logged through logExceptionOnce with a fresh exception created here, so it shows once per
    // distinct chain of top stack frames within the cache window; unit tests skip it.
    if (indicator == null && !ApplicationManager.getApplication().isUnitTestMode()) {
      String msg = "Not cancellable waiting?";
      logExceptionOnce(Level.WARNING, msg, new Exception(msg));
    }
    ProgressIndicatorUtils.checkCancelledEvenWithPCEDisabled(indicator);
  }

  /**
   * The future yields a supplier, not the value; it is called on the waiting thread once the wait
   * ends. A null supplier, returned after an interruption or an ignored internal server error,
   * gives null.
   */
  public static @Nullable <T> T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future) throws ExecutionException {
    Supplier<? extends T> supplier = waitCancelAware(future, "clang future");
    return supplier != null ? supplier.get() : null;
  }

  /**
   * Same as the untimed form, but ends with TimeoutException once more than timoutMs milliseconds
   * have passed.
   */
  public static @Nullable <T> T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future, long timoutMs)
    throws ExecutionException, TimeoutException {
    Supplier<? extends T> supplier = waitCancelAware(future, timoutMs, "clang future");
    return supplier != null ? supplier.get() : null;
  }

  /**
   * The elapsed time can never exceed Long.MAX_VALUE, so the caught TimeoutException only
   * satisfies the checked signature and the wait has no practical limit.
   */
  public static <T> T waitCancelAware(@NotNull Future<T> clangFuture, @NotNull String waitingFor) throws ExecutionException {
    while (true) {
      try {
        return waitCancelAware(clangFuture, Long.MAX_VALUE, waitingFor);
      }
      catch (TimeoutException ignored) {
      }
    }
  }

  /**
   * Polls in 10 ms slices and checks for IDE cancellation before each one, so a cancelled
   * indicator ends the wait with ProcessCanceledException within about one slice. The timeout is
   * checked only after a slice runs out: with timeoutMs 500 it fires after the first slice ending
   * past 500 ms. Interruption restores the thread's interrupt flag and returns null.
   */
  public static @Nullable <T> T waitCancelAware(@NotNull Future<T> clangFuture, long timeoutMs, @NotNull String waitingFor)
    throws ExecutionException, TimeoutException {
    try {
      long start = System.currentTimeMillis();
      while (!clangFuture.isDone()) {
        OCResolveUtil.checkCanceled();
        checkCancelledEvenWithPCEDisabled();
        try {
          // Returns as soon as the result arrives within the slice; a failure raised here goes to
          // the catches below.
          return clangFuture.get(10, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException ignored) {
          if (System.currentTimeMillis() - start > timeoutMs) {
            throw new TimeoutException("Waiting for " + waitingFor + " takes more than " + timeoutMs + "ms.");
          }
        }
      }

      // Reached only when the future was already done at the loop check, so this get does not
      // block.
      assert clangFuture.isDone() : "Must be done before get.";
      return clangFuture.get();
    }
    catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      logExceptionOnce(Level.WARNING, "Interrupted", ex);
    }
    catch (ExecutionException ex) {
      // Both checks must hold to swallow the failure: a server error whose message lacks the
      // internal markers is still rethrown, and so is any other failure.
      if (!isServerException(ex)) throw ex;

      if (!isInternalException(ex)) throw ex;

      logExceptionOnce(Level.WARNING, ex.getMessage(), ex);
    }
    return null;
  }

  /**
   * Matches two message fragments by substring; a null message never matches.
   */
  public static boolean isInternalException(@NotNull Exception ex) {
    String message = ex.getMessage();
    return message != null && (message.contains("trying to get AST for non-added document") || message.contains("invalid AST"));
  }

  /**
   * Server-side failures arrive as an LSP response error or JSON-RPC exception in the cause.
   */
  private static boolean isServerException(@NotNull ExecutionException ex) {
    return ex.getCause() instanceof ResponseErrorException || ex.getCause() instanceof JsonRpcException;
  }

  /**
   * Server errors are warned once per message and top frames, a timeout cause is warned every
   * time, and anything else is logged as an error.
   */
  public static void logServerException(@NotNull Logger logger, @NotNull String message, @NotNull ExecutionException ex) {
    if (isServerException(ex)) {
      logExceptionOnce(Level.WARNING, message, ex);
    }
    else if (ex.getCause() instanceof TimeoutException) {
      logger.warn(message, ex);
    }
    else {
      logger.error(message, ex);
    }
  }

  /**
   * Never blocks, because get runs only on a future already done without cancellation or
   * exception. A normal completion with null also returns null, so callers can't tell the two
   * apart.
   */
  public static @Nullable <T> T getIfCompletedNormally(@NotNull CompletableFuture<T> future) {
    if (!future.isDone() || future.isCancelled() || future.isCompletedExceptionally()) return null;
    try {
      return future.get();
    }
    catch (InterruptedException | ExecutionException ex) {
      LOG.warn("How is it possible?!", ex);
      return null;
    }
  }

  /**
   * Code fragments have no backing document, so their text comes from the view provider; other
   * files use their document and give null when none is available.
   */
  public static @Nullable LineColumn getLineColumn(@NotNull PsiFile file, int offset) {
    if (file instanceof OCCodeFragment) {
      OCCodeFragment fragment = (OCCodeFragment)file;
      CharSequence contents = fragment.getViewProvider().getContents();
      return StringUtil.offsetToLineColumn(contents, offset);
    }

    VirtualFile vFile = file.getViewProvider().getVirtualFile();
    Document doc = FileDocumentManager.getInstance().getDocument(vFile);

    if (doc == null) return null;

    // Document lines and columns are 0-based, as in the code-fragment branch, which uses
    // StringUtil's conversion instead.
    int line = doc.getLineNumber(offset);
    int column = offset - doc.getLineStartOffset(line);
    return LineColumn.of(line, column);
  }

  /**
   * A future that completes normally with null after the given number of seconds.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds) {
    return timeoutAfter(timeoutInSeconds, null);
  }

  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds, @Nullable T completeValue) {
    return timeoutAfter(timeoutInSeconds, TimeUnit.SECONDS, completeValue);
  }

  /**
   * Returns a new future that the shared TimeoutHelper thread completes with completeValue after
   * the delay. If it was completed earlier, for example through tie, the scheduled complete has no
   * effect. Non-async callbacks attached to it can run on that single thread, so a slow one delays
   * every other pending timeout.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeout, TimeUnit unit, @Nullable T completeValue) {
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.complete(completeValue), timeout, unit);
    return result;
  }

  /**
   * Whichever future completes first, normally or exceptionally, completes the other with the same
   * outcome. Example: tying a request to exceptTimeoutAfter(5) fails the request with
   * TimeoutException after 5 seconds, while a request that finishes first completes the timeout
   * future, so its scheduled failure changes nothing.
   */
  public static <T> void tie(@NotNull CompletableFuture<T> first, @NotNull CompletableFuture<T> second) {
    propagate(first, second);
    propagate(second, first);
  }

  /**
   * The isDone check keeps an existing result; when the second future's callback fires after the
   * first completed it, it finds the first already done and does nothing.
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
   * A future that fails with TimeoutException after the given number of seconds unless completed
   * first.
   */
  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeoutInSeconds) {
    return exceptTimeoutAfter(timeoutInSeconds, TimeUnit.SECONDS);
  }

  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeout, TimeUnit unit) {
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.completeExceptionally(new TimeoutException()), timeout, unit);
    return result;
  }

  /**
   * Single scheduled thread named TimeoutHelper shared by every timeout future; declared after the
   * methods that use it, but set during class initialization, before outside callers can reach
   * them.
   */
  private static final ScheduledExecutorService ourTimeoutHelper = ConcurrencyUtil.newSingleScheduledThreadExecutor("TimeoutHelper");

}
