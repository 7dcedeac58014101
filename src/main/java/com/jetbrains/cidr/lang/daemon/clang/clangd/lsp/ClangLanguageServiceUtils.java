/*
 * Provides static helpers for the clangd LSP client. createClionCompileCommandParams turns the IDE
 * facade's compilation command into the parameters for a file. Along the way it fills three
 * out-refs with macro definitions, clang-tidy configs and inlay name-hint settings, and uses
 * addPreparedCompilerOptions and getPathOptType to rewrite path-bearing options for the platform.
 * Other helpers convert between document offsets and LSP positions under read access, run read
 * actions that give way to writes and honour an expiry check, complete a file's pending operation,
 * and unwrap futures that hold a Supplier.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.namehint.ClangInlayParameterHintsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangLanguageServiceUtils {
  private static final Logger LOG = Logger.getInstance(ClangLanguageServiceUtils.class.getName());

  @Nullable
  public static ClionCompileCommandParams createClionCompileCommandParams(@NotNull ClangDaemonContext context,
                                                                          @NotNull Project project,
                                                                          @NotNull VirtualFile file,
                                                                          @NotNull String pathToMacrosFile,
                                                                          @NotNull Ref<String> macroDefinitions,
                                                                          @NotNull Ref<ClionClangTidyConfigParams> clangTidyParamsRef,
                                                                          @NotNull Ref<ClionClangNamehintConfigParams> clangNamehintParamsRef) {
    // When the facade yields no command, null is returned and all three refs are left untouched;
    // otherwise every ref is set below.
    ClangIdeFacade.ClangdCompilationCommand clangdCommand = context.getIdeFacade().getCompilationCommand(project, file);
    if (clangdCommand == null) {
      ClangUtils.warnClangd(LOG, "Failed to create compilation command for " + file.getUrl());
      return null;
    }
    ClangUtils.ClangCompilationCommand clangCommand = clangdCommand.compilationCommand;
    List<String> compilerOptions = new ArrayList<>();
    Map<String, List<String>> userCompilationCommands = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    // A user-defined command stored in project user data for this input file replaces the whole
    // argument list verbatim. It gets none of the flags below, no path conversion and no -imacros.
    if (userCompilationCommands != null && userCompilationCommands.containsKey(clangCommand.inputFile)) {
      compilerOptions.addAll(userCompilationCommands.get(clangCommand.inputFile));
    }
    else {
      // The generated list runs in this order: the compiler executable, flags that drop standard
      // include and library directories and implicit PCH, the converted original options, the
      // macros file glued to -imacros, and the entry file last.
      compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));
      compilerOptions.add("-nostdinc");
      compilerOptions.add("-nostdlib");
      compilerOptions.add("-nostdlibinc");
      compilerOptions.add("-ccc-no-implicit-pch-or-pth");
      addPreparedCompilerOptions(compilerOptions, clangCommand.compilerOptions);
      compilerOptions.add("-imacros" + FileUtil.toSystemDependentName(pathToMacrosFile));
      compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.entryFile));
    }

    // An empty or null define string is stored as null, so consumers only test for null.
    if (StringUtil.isNotEmpty(clangCommand.preprocessorDefines)) {
      macroDefinitions.set(clangCommand.preprocessorDefines);
    } else {
      macroDefinitions.set(null);
    }

    String clangTidyConfig = context.getIdeFacade().getClangTidyConfig(project, file, false);
    String ourClangTidyConfig = context.getIdeFacade().getClangTidyConfig(project, file, true);

    // Tidy params are cleared only when both configs are null or empty. If just one is present,
    // the params still carry both values, one of them possibly null.
    if (!StringUtil.isNotEmpty(clangTidyConfig) && !StringUtil.isNotEmpty(ourClangTidyConfig)) {
      clangTidyParamsRef.set(null);
    } else {
      clangTidyParamsRef.set(new ClionClangTidyConfigParams(ourClangTidyConfig, clangTidyConfig));
    }

    var inlayProvider = ClangInlayParameterHintsProvider.Companion.getInstance();
    // Takes a snapshot of the inlay provider's current switches; later setting changes are not
    // reflected in these params.
    clangNamehintParamsRef.set(new ClionClangNamehintConfigParams(inlayProvider.isEnabled(), inlayProvider.isShowHintsForEnumConstants().get(),
                                                                  inlayProvider.isShowHintsForConstructorExpressions().get(), inlayProvider.isShowHintsForMacroExpressions().get(),
                                                                  inlayProvider.isShowHintsForNonConstReferences().get()));

    return new ClionCompileCommandParams(context.getUrlConverter().toUri(clangCommand.inputFile),
                                         context.getUrlConverter().toUri(clangCommand.entryFile),
                                         clangCommand.workingDir,
                                         compilerOptions,
                                         "/dev/null",
                                         false,
                                         clangdCommand.unusedIncludesInspectionMode);

  }

  @NotNull
  static void addPreparedCompilerOptions(@NotNull List<String> transformed, @NotNull List<String> original) {
    boolean nextIsPathOption = false;
    for (String option : original) {
      // The argument after a NextWithPath option is treated as a path without further
      // classification, even when it starts with a dash.
      if (nextIsPathOption) {
        option = FileUtil.toSystemDependentName(option);
        nextIsPathOption = false;
      }
      else if (option.startsWith("-std:")) {
        // Rewrites the first colon to '=' so "-std:" option forms become "-std=" ones.
        option = option.replaceFirst(":", "=");
      }
      else {
        PathOptType pathOptType = getPathOptType(option);
        switch (pathOptType) {
          case NextWithPath:
            nextIsPathOption = true;
            break;
          case ThisWithPath:
            option = FileUtil.toSystemDependentName(option);
            break;
          default:
            break;
        }
      }
      transformed.add(option);
    }
  }

  @NotNull
  static PathOptType getPathOptType(@NotNull String option) {
    // Classifies clang include-path options: path in the next argument, path glued to this one, or no path
    if (option.equals("-I-")) {
      return PathOptType.NotAPathOpt;
    }
    else if (option.equals("--include-directory") ||
             option.equals("--include-directory-after") ||
             option.equals("--include-prefix") ||
             option.equals("--include-with-prefix") ||
             option.equals("--include-with-prefix-after") ||
             option.equals("--include-with-prefix-before")) {
      return PathOptType.NextWithPath;
    }
    else if (option.startsWith("-I") ||
             option.startsWith("--include-directory=") ||
             option.startsWith("-F") ||
             option.startsWith("-idirafter") ||
             option.startsWith("--include-directory-after=") ||
             option.startsWith("-iframework") ||
             option.startsWith("-iquote") ||
             option.startsWith("-isystem") ||
             option.startsWith("-iprefix") ||
             option.startsWith("--include-prefix=") ||
             option.startsWith("-iwithprefix") ||
             option.startsWith("--include-with-prefix-after=") ||
             option.startsWith("--include-with-prefix=") ||
             option.startsWith("-iwithprefixbefore") ||
             option.startsWith("--include-with-prefix-before=") ||
             option.startsWith("-isysroot") ||
             option.startsWith("-iwithsysroot")) {
      return PathOptType.ThisWithPath;
    }
    return PathOptType.NotAPathOpt;
  }

  enum PathOptType {
    ThisWithPath,
    NextWithPath,
    NotAPathOpt,
  }

  public static int lspPos2Offset(@NotNull Document doc, @NotNull Position pos) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (doc.getLineCount() <= pos.getLine()) {
      return Math.min(doc.getTextLength(), doc.getLineStartOffset(doc.getLineCount() - 1) + pos.getCharacter());
    } else {
      return doc.getLineStartOffset(pos.getLine()) + pos.getCharacter();
    }
  }

  @NotNull
  public static Position offset2LspPos(@NotNull Document doc, int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    int lineNumber = doc.getLineNumber(offset);
    // The column is the offset from the line start in document characters.
    int columnNumber = offset - doc.getLineStartOffset(lineNumber);
    return new Position(lineNumber, columnNumber);
  }

  @NotNull
  public static Range offsets2Range(@NotNull Document doc, int from, int to) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    return new Range(offset2LspPos(doc, from), offset2LspPos(doc, to));
  }

  /**
   * Completes the file's current operation unless it is already done.
   *
   * @param success completion status; on failure all pending answers for the file are completed as well
   */
  public static void finishOperation(@NotNull ClangFile clangFile, boolean success) {
    // The done-state check prevents a second call from completing the operation again. On failure,
    // waiting answers are completed too, so they do not hang.
    if (!ClangFile.isInDoneState(clangFile)) {
      clangFile.getOperationState().complete(success);
      if (!success) {
        ClangFile.completeAnswers(clangFile);
      }
    }
  }

  /**
   * Runs {@code runnable} in a read action, retrying with write action priority off the dispatch thread
   * before falling back to a plain read action.
   *
   * @return {@code false} if {@code expireCondition} reported expiration before the runnable ran
   */
  public static boolean runClangReadAction(@NotNull Runnable runnable, @Nullable BooleanSupplier expireCondition) {
    // With read access already held, the runnable runs directly. On the dispatch thread it runs in
    // a plain read action. On any other thread the expiry check comes first.
    if (ApplicationManager.getApplication().isReadAccessAllowed()) {
      if (expireCondition != null && expireCondition.getAsBoolean()) {
        return false;
      } else {
        runnable.run();
      }
    } else if (ApplicationManager.getApplication().isDispatchThread()) {
      if (expireCondition != null && expireCondition.getAsBoolean()) {
        return false;
      } else {
        // non-cancellable in dispatch thread
        ApplicationManager.getApplication().runReadAction(runnable);
      }
    } else {
      // Up to 32 write-priority attempts are made, each preceded by an expiry check. An attempt
      // fails when a pending write action cancels it, and the thread then yields to pending writes
      // before retrying. After the last attempt a plain read action is used, so the runnable still
      // runs unless expired.
      final int RETRY_NUMBER = 32;
      for (int attempt = 0; attempt < RETRY_NUMBER; attempt++) {
        if (expireCondition != null && expireCondition.getAsBoolean()) {
          return false;
        }
        if (ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(runnable)) {
          return true;
        }
        ProgressIndicatorUtils.yieldToPendingWriteActions();
      }
      if (expireCondition != null && expireCondition.getAsBoolean()) {
        return false;
      } else {
        // non-cancellable off the dispatch thread
        ApplicationManager.getApplication().runReadAction(runnable);
      }
    }
    return true;
  }

  public static <T> T runClangReadAction(@NotNull Computable<T> computable, @Nullable BooleanSupplier expireCondition) {
    // The value stays null when the expiry check stops the run, which callers cannot tell apart
    // from a computed null.
    Ref<T> value = Ref.create();
    runClangReadAction((Runnable)() -> value.set(computable.compute()), expireCondition);
    return value.get();
  }

  /**
   * Get result from successfully completed {@code future}
   */
  @Nullable
  public static <T> T getFromClangFuture(@NotNull Future<? extends Supplier<? extends T>> future) throws ExecutionException, InterruptedException {
    // The assert holds only with assertions enabled; without them, an unfinished future would
    // block in get, and a cancelled one throws CancellationException. A null supplier gives null.
    assert future.isDone();
    // Cancellation is possible here
    Supplier<? extends T> supplier = future.get();
    if (supplier == null) {
      return null;
    }
    return supplier.get();
  }

  @Nullable
  public static <T> T waitAndGetFromClangFuture(@NotNull Future<? extends Supplier<? extends T>> future, long ms) {
    try {
      // Cancellation is possible here
      Supplier<? extends T> supplier = future.get(ms, TimeUnit.MILLISECONDS);
      if (supplier == null) {
        return null;
      }
      return supplier.get();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
