package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderEx;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangHighlighting;
import com.jetbrains.cidr.lang.daemon.clang.namehint.ClangNamehintInfo;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic;
import com.jetbrains.cidr.lang.dfa.attributes.DFARawTuple;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-file state for one clangd file: change markers kept as user data, the current operation, and
 * futures for each kind of answer.
 */
public interface ClangFile extends UserDataHolderEx {
  Key<Set<String>> UNSAVED_FILES = Key.create("UnsavedFiles");
  Key<Long> MODIFICATION_STAMP = Key.create("ModificationStamp");
  Key<Long> MODIFICATION_COUNT = Key.create("ModificationCount");

  Key<Long> PSI_GLOBAL_MODIFICATION_COUNTER = Key.create("PsiGlobalModificationCounter");

  @SuppressWarnings("EnumeratedConstantNamingConvention")
  enum Operation {
    Open(false),
    Close(false),
    Delete(false),
    Change(false),
    Reparse(true),
    StrongReparse(true),
    CancelParse(false);

    private final boolean myExpectDiagnostics;

    Operation(boolean expectDiagnostics) {
      myExpectDiagnostics = expectDiagnostics;
    }

    public boolean isReparseEvent() {
      return this == Reparse || this == StrongReparse;
    }

    public boolean getExpectDiagnostics() {
      return myExpectDiagnostics;
    }

    /**
     * StrongReparse is the only operation another operation cannot cancel.
     */
    public boolean isCancellable() {
      return this != StrongReparse;
    }

    /**
     * CancelParse, Close and Delete are the operations that can cancel a pending one.
     */
    public boolean isCanceller() {
      return this == CancelParse || this == Close || this == Delete;
    }
  }

  long getGlobalVersion();

  @NotNull
  String getUrl();

  @NotNull
  String getName();

  @Nullable
  <T> T withVirtualFile(@NotNull Function<VirtualFile, T> function);

  @Nullable
  <T> T withVirtualFile(@NotNull Function<VirtualFile, T> function, @Nullable BooleanSupplier condition);

  int getVersion();

  boolean isOpened();

  @NotNull
  Operation getOperation();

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

  /** Clazy's diagnostics, which clangd sends only when it runs clazy checks; not among the answers below. */
  @NotNull
  CompletableFuture<Supplier<List<ClangDiagnostic>>> getClazyDiagnostics();

  /**
   * The data-flow input clangd built for this parse. This service layer's client takes no DFA input
   * from clangd, so the answer is already there and holds nothing (null, as for an answer that never
   * came); not among the answers below.
   */
  @NotNull
  default CompletableFuture<Supplier<List<DFARawTuple>>> getDFAInput() {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * The size in bytes of the DFA input before clangd compressed it; -1 when the answer does not
   * tell, as with every answer of this service layer (see getDFAInput).
   */
  static int getOriginalDFAMemoryUsage(@NotNull CompletableFuture<?> dfaInput) {
    return -1;
  }

  /**
   * The size in bytes of the DFA input as clangd sent it, compressed; -1 when the answer does not
   * tell (see getOriginalDFAMemoryUsage).
   */
  static int getCompressedDFAMemoryUsage(@NotNull CompletableFuture<?> dfaInput) {
    return -1;
  }

  static boolean isInDoneState(@NotNull ClangFile file) {
    return file.getOperationState().isDone();
  }

  static boolean isInFinishedState(@NotNull ClangFile file) {
    try {
      // get() is reached only after isDone() is true, so it never blocks here.
      return isInDoneState(file) && file.getOperationState().get();
    }
    catch (InterruptedException | ExecutionException ex) {
      throw new AssertionError("How can this happen?!");
    }
  }

  static boolean isInFailedState(@NotNull ClangFile file) {
    try {
      // get() is reached only after isDone() is true, so it never blocks here.
      return isInDoneState(file) && !file.getOperationState().get();
    }
    catch (InterruptedException | ExecutionException ex) {
      throw new AssertionError("How can this happen?!");
    }
  }

  /**
   * A new array on each call, always in this order. The bulk helpers below treat these five
   * futures together.
   */
  static CompletableFuture<?>[] getAllAnswers(@NotNull ClangFile file) {
    return new CompletableFuture<?>[]{
      file.getDiagnostics(),
      file.getHighlightings(),
      file.getOurTidyDiagnostics(),
      file.getTidyDiagnostics(),
      file.getNamehints()
    };
  }

  /**
   * Only pending futures get a null result, so answers that already arrived keep their values.
   * Callers may then get a null Supplier rather than a list.
   */
  static void completeAnswers(@NotNull ClangFile file) {
    for (CompletableFuture<?> future : getAllAnswers(file)) {
      if (!future.isDone()) {
        future.complete(null);
      }
    }
  }

  /**
   * Futures that are already done keep their result. Only the pending ones fail with ex.
   */
  static void completeAnswersExceptionally(@NotNull ClangFile file, @NotNull Throwable ex) {
    for (CompletableFuture<?> future : getAllAnswers(file)) {
      if (!future.isDone()) {
        future.completeExceptionally(ex);
      }
    }
  }

  /**
   * True only when all five futures completed normally. A null result from completeAnswers still
   * counts as arrived.
   */
  static boolean didAnswersCome(@NotNull ClangFile file) {
    CompletableFuture<?>[] answers = getAllAnswers(file);
    for (CompletableFuture<?> answer : answers) {
      if (!answer.isDone() || answer.isCompletedExceptionally()) {
        return false;
      }
    }
    return true;
  }
}
