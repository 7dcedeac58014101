/*
 * Holds one parse response: the URL, version and cancellable flag fixed at construction, plus one
 * future for the operation state and one for each answer kind. The futures are created once and
 * never replaced, so every getter call returns the same instance for others to complete or wait
 * on. At trace level the constructor also hooks timing logs onto five of the answer futures.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import com.intellij.openapi.util.UserDataHolderBase;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDFATuple;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangHighlighting;
import com.jetbrains.cidr.lang.daemon.clang.namehint.ClangNamehintInfo;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

class ClangParseResponseImpl extends UserDataHolderBase implements ClangParseResponse {
  @NotNull
  private final String myUrl;
  private final int myVersion;
  private final boolean myIsCancellable;


  @NotNull
  private final CompletableFuture<Boolean> myOperationState = new CompletableFuture<>();
  @NotNull
  private final CompletableFuture<Supplier<List<ClangDiagnostic>>> myDiagnostics = new CompletableFuture<>();
  @NotNull
  private final CompletableFuture<Supplier<List<ClangHighlighting>>> myHighlightings = new CompletableFuture<>();
  @NotNull
  private final CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> myOurTidyDiagnostics = new CompletableFuture<>();
  @NotNull
  private final CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> myTidyDiagnostics = new CompletableFuture<>();
  @NotNull
  private final CompletableFuture<Supplier<List<ClangNamehintInfo>>> myNamehints = new CompletableFuture<>();
  @NotNull
  private final CompletableFuture<Supplier<List<ClangDFATuple>>> myDFAInput = new CompletableFuture<>();

  /**
   * path is used only to name the file in the trace messages; only url, version and the
   * cancellable flag are kept.
   */
  ClangParseResponseImpl(@NotNull String url, @NotNull String path, int version, boolean isCancellable) {
    myUrl = url;
    myVersion = version;
    myIsCancellable = isCancellable;

    if (ClangDebugLevel.isTraceOrMore()) {
      // The start time is taken at construction, so each logged duration runs from creating the
      // response to that future completing.
      long startTime = System.currentTimeMillis();

      final String fileName = new File(path).getName();

      // thenAccept runs only on normal completion, so an answer completed exceptionally logs no
      // time; a null completion from completeAnswers still logs.
      myDiagnostics.thenAccept(res -> {
        long diagnosticsCalculationDuration = System.currentTimeMillis() - startTime;
        ClangUtils.traceClangd(ClangLocalWorkspaceImpl.LOG, "Calculation of diagnostics for " + fileName + " took " + diagnosticsCalculationDuration + " ms");
      });

      myHighlightings.thenAccept(res -> {
        long highlightingsCalculationDuration = System.currentTimeMillis() - startTime;
        ClangUtils.traceClangd(ClangLocalWorkspaceImpl.LOG,"Calculation of highlightings for " + fileName + " took " + highlightingsCalculationDuration + " ms");
      });

      myOurTidyDiagnostics.thenAccept(res -> {
        long calculationDuration = System.currentTimeMillis() - startTime;
        ClangUtils.traceClangd(ClangLocalWorkspaceImpl.LOG,"Calculation of our clang-tidy diagnostics for " + fileName + " took " + calculationDuration + " ms");
      });

      myTidyDiagnostics.thenAccept(res -> {
        long tidyDiagnosticsCalculationDuration = System.currentTimeMillis() - startTime;
        ClangUtils.traceClangd(ClangLocalWorkspaceImpl.LOG,"Calculation of clang-tidy diagnostics for " + fileName + " took " + tidyDiagnosticsCalculationDuration + " ms");
      });

      // myDFAInput and myOperationState get no timing callback.
      myNamehints.thenAccept(res -> {
        long namehintCalculationDuration = System.currentTimeMillis() - startTime;
        ClangUtils.traceClangd(ClangLocalWorkspaceImpl.LOG,"Calculation of clang namehints diagnostics for " + fileName + " took " + namehintCalculationDuration + " ms");
      });
    }
  }

  @Override
  public @NotNull String getUrl() {
    return myUrl;
  }

  @Override
  public int getVersion() {
    // The sign of the stored version is dropped here, e.g. a stored -7 reports as 7, and toString
    // shows the same value.
    return Math.abs(myVersion);
  }

  @Override
  public boolean isCancellable() {
    return myIsCancellable;
  }

  @NotNull
  @Override
  public CompletableFuture<Boolean> getOperationState() {
    return myOperationState;
  }

  @NotNull
  @Override
  public CompletableFuture<Supplier<List<ClangDiagnostic>>> getDiagnostics() {
    return myDiagnostics;
  }

  @NotNull
  @Override
  public CompletableFuture<Supplier<List<ClangHighlighting>>> getHighlightings() {
    return myHighlightings;
  }

  @NotNull
  @Override
  public CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> getOurTidyDiagnostics() {
    return myOurTidyDiagnostics;
  }

  @NotNull
  @Override
  public CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> getTidyDiagnostics() {
    return myTidyDiagnostics;
  }

  @NotNull
  @Override
  public CompletableFuture<Supplier<List<ClangNamehintInfo>>> getNamehints() {
    return myNamehints;
  }

  @NotNull
  @Override
  public CompletableFuture<Supplier<List<ClangDFATuple>>> getDFAInput() {
    return myDFAInput;
  }

  @Override
  public String toString() {
    // Renders the URL followed by the absolute version in square brackets.
    return getUrl() + "[" + getVersion() + "]";
  }
}
