/*
 * Implements ClangLanguageService as a no-op fallback for when no clangd service is at hand. It
 * reports itself inactive and dummy, does nothing on document notifications, and answers each
 * future-returning request with a future that is already completed. Those futures hold null,
 * except stop and shutDownServer, which hold 0. Methods it does not override, such as
 * gotoDefinition, complete or computeWithParsed, keep the interface defaults, so consumers and
 * functions still run but receive null. ClangLanguageServiceProvider returns the shared INSTANCE
 * whenever a provider or a started service is missing.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DummyLanguageService implements ClangLanguageService {
  /**
   * The class has no fields besides this constant, so one shared object serves every caller.
   */
  public static final DummyLanguageService INSTANCE = new DummyLanguageService();

  @Override
  public boolean isActive() {
    // Returns false so that isActive checks treat the fallback like a service that is not running.
    return false;
  }

  @Nullable
  @Override
  public ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return null;
  }

  @Nullable
  @Override
  public ClangTelemetry getTelemetry() {
    return null;
  }

  @NotNull
  @Override
  public CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull final VirtualFile file,
                                                                  @NotNull final TextRange range,
                                                                  @Nullable final String overrideFormatStyle) {
    // Completes with null, not an empty list, so a caller chaining on this future must null-check
    // the edits before applying them.
    return CompletableFuture.completedFuture(null);
  }

  @NotNull
  @Override
  public CompletableFuture<List<ClangLineColReplace>> indentLine(@NotNull final VirtualFile file,
                                                                 final int lineStartOffset,
                                                                 @Nullable final String overrideFormatStyle) {
    return CompletableFuture.completedFuture(null);
  }

  @NotNull
  @Override
  public CompletableFuture<String> requestClangFormatConfiguration(@NotNull final VirtualFile file) {
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public boolean notifyDocumentOpened(@NotNull final VirtualFile file, @NotNull final OpenRequestId openRequestId) {
    // Returns false for every open request, and the close handler below does nothing either, so no
    // open state is ever recorded.
    return false;
  }

  @Override
  public void notifyDocumentClosed(@NotNull final VirtualFile file, @NotNull final OpenRequestId openRequestId) {
  }

  @Override
  public void notifyDocumentChanged(@NotNull final VirtualFile file, @NotNull final DocumentEvent event) {
  }

  @Override
  public void notifyReparseRequired(@NotNull final VirtualFile file) {
  }

  @Override
  public void notifyDocumentSaved(@NotNull final VirtualFile file) {
  }

  @Override
  public CompletableFuture<Integer> shutDownServer() {
    // Completes with 0, the same value that stop uses.
    return CompletableFuture.completedFuture(0);
  }

  @Override
  public void notifyDocumentMoved(@NotNull final VirtualFile file, @NotNull final String oldUrl, @NotNull final String newUrl) {
  }

  @NotNull
  @Override
  public CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull final List<String> cmdLine,
                                                                                      @Nullable final EnumSet<ClangOptionsFlags> flagsToInclude,
                                                                                      @Nullable final EnumSet<ClangOptionsFlags> flagsToExclude) {
    // Completes with null rather than an empty argument list, matching the other futures in this
    // class.
    return CompletableFuture.completedFuture(null);
  }

  @NotNull
  @Override
  public CompletableFuture<Integer> stop() {
    return CompletableFuture.completedFuture(0);
  }

  @Nullable
  @Override
  public ClangLocalWorkspace getLocalWorkspace() {
    return null;
  }

  @Override
  public boolean isDummy() {
    // The only override in the shown code that returns true, letting callers detect this fallback
    // without referring to the package-private class.
    return true;
  }

}
