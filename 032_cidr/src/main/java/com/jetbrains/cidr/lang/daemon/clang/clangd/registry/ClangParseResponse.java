/*
 * Describes the result of one clangd parse request for a document URL and version. The operation
 * state future holds true when the request finished and false when it failed. Six answer futures
 * each carry a Supplier of a result list. User-data keys attach metadata such as modification
 * counters and trustworthiness. Static helpers classify the state and bulk-complete the answers
 * that are still pending.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderEx;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDFATuple;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangHighlighting;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.namehint.ClangNamehintInfo;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public interface ClangParseResponse extends UserDataHolderEx {
  Key<Set<String>> UNSAVED_FILES = new Key<>("UnsavedFiles");
  Key<Long> MODIFICATION_STAMP = new Key<>("ModificationStamp");
  Key<Long> MODIFICATION_COUNT = new Key<>("ModificationCount");
  Key<Long> PSI_GLOBAL_MODIFICATION_COUNTER = new Key<>("PsiGlobalModificationCounter");

  Key<Trustworthiness> TRUSTWORTHINESS = new Key<>("Trustworthiness");

  @NotNull
  String getUrl();

  int getVersion();

  boolean isCancellable();

  @NotNull
  CompletableFuture<Boolean> getOperationState();

  @NotNull
  CompletableFuture<Supplier<List<ClangDiagnostic>>> getDiagnostics();

  @NotNull
  CompletableFuture<Supplier<List<ClangHighlighting>>> getHighlightings();

  @NotNull
  CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> getOurTidyDiagnostics();

  @NotNull
  CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> getTidyDiagnostics();

  @NotNull
  CompletableFuture<Supplier<List<ClangNamehintInfo>>> getNamehints();

  @NotNull
  CompletableFuture<Supplier<List<ClangDFATuple>>> getDFAInput();

  @NotNull
  default Trustworthiness getTrustworthiness() {
    // When no value was stored, a new default Trustworthiness is made on each call rather than
    // kept.
    Trustworthiness trustworthiness = getUserData(TRUSTWORTHINESS);
    return trustworthiness != null ? trustworthiness : new Trustworthiness();
  }

  static boolean isInDoneState(@NotNull ClangParseResponse file) {
    return file.getOperationState().isDone();
  }

  static boolean isInFinishedState(@NotNull ClangParseResponse file) {
    try {
      // The && makes get run only after isDone is true, so it never blocks here.
      return isInDoneState(file) && file.getOperationState().get();
    }
    catch (InterruptedException | ExecutionException ex) {
      throw new AssertionError("How can this happen?!");
    }
  }

  static boolean isInFailedState(@NotNull ClangParseResponse file) {
    try {
      return isInDoneState(file) && !file.getOperationState().get();
    }
    catch (InterruptedException | ExecutionException ex) {
      throw new AssertionError("How can this happen?!");
    }
  }

  /**
   * Lists the six answer futures in a fixed order, and the bulk helpers below act on exactly this
   * set.
   */
  static CompletableFuture<?>[] getAllAnswers(@NotNull ClangParseResponse file) {
    return new CompletableFuture<?>[]{
      file.getDiagnostics(),
      file.getHighlightings(),
      file.getOurTidyDiagnostics(),
      file.getTidyDiagnostics(),
      file.getNamehints(),
      file.getDFAInput()
    };
  }

  /**
   * Pending answers complete with null rather than a Supplier, so consumers must handle a null
   * value; answers that are already done keep their results.
   */
  static void completeAnswers(@NotNull ClangParseResponse file) {
    for (CompletableFuture<?> future : getAllAnswers(file)) {
      if (!future.isDone()) {
        future.complete(null);
      }
    }
  }

  static void completeAnswersExceptionally(@NotNull ClangParseResponse file, @NotNull Throwable ex) {
    for (CompletableFuture<?> future : getAllAnswers(file)) {
      if (!future.isDone()) {
        future.completeExceptionally(ex);
      }
    }
  }

  /**
   * True only when every answer is done and none ended exceptionally; a cancelled future also
   * counts as exceptional.
   */
  static boolean didAnswersCome(@NotNull ClangParseResponse file) {
    for (CompletableFuture<?> future : getAllAnswers(file)) {
      if (!future.isDone() || future.isCompletedExceptionally()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Unlike didAnswersCome, answers that failed or were cancelled still count here, since only
   * isDone is checked.
   */
  static boolean areAnswersCompleted(@NotNull ClangParseResponse file) {
    for (CompletableFuture<?> future : getAllAnswers(file)) {
      if (!future.isDone()) {
        return false;
      }
    }
    return true;
  }
}
