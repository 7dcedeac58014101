/*
 * Turns clangd's notifications into IDE data: each one is matched by URI and version to a waiting
 * file, its lists are converted, and the file's matching future is completed. Answers for a
 * version nobody waits for are logged and dropped. Standard LSP messages are only logged, and a
 * message request is answered at once with no choice. The URL converter, files registry and
 * telemetry handler all come from the shared daemon context.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangHighlighting;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishNamehintParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Receives what clangd publishes for a document version and hands it to the waiting
 * {@link ClangFile} of that version.
 */
public class ClangClientImpl implements ClangClient {
  private static final Logger LOG = Logger.getInstance(ClangClientImpl.class.getName());

  /**
   * Source of the URI-to-URL conversion, the files registry and the telemetry handler used below.
   */
  @NotNull private final ClangDaemonContext myContext;

  public ClangClientImpl(@NotNull ClangDaemonContext context) {
    myContext = context;
  }

  @Override
  public void clionPublishDiagnostics(ClionPublishDiagnosticsParams params) {
    ClangFile file = findFile(params.getUri(), params.getVersion());
    // A stale answer is dropped here, so the futures of a newer version are never filled with old
    // results.
    if (file == null) return;
    List<ClangDiagnostic> diagnostics = convert(params.getDiagnostics(), ClangClientImpl::toClangDiagnostic);
    List<ClangHighlighting> highlightings = convert(params.getHighlightings(), h -> {
      Range range = h.getRange();
      return new ClangHighlighting(h.getType(), range.getStart().getLine(), range.getStart().getCharacter(),
                                   range.getEnd().getLine(), range.getEnd().getCharacter());
    });
    // Both futures come from one notification. CompletableFuture.complete has no effect on an
    // already completed future, so a repeated notification for the same version keeps the first
    // results.
    complete(file.getDiagnostics(), diagnostics);
    complete(file.getHighlightings(), highlightings);
  }

  @Override
  public void clionPublishOurTidyDiagnostics(ClionPublishTidyDiagnosticsParams params) {
    ClangFile file = findFile(params.getUri(), params.getVersion());
    if (file == null) return;
    // Goes to its own future of the file, kept apart from the clionPublishTidyDiagnostics results,
    // though both use the same conversion.
    complete(file.getOurTidyDiagnostics(), convert(params.getDiagnostics(), ClangClientImpl::toTidyDiagnostic));
  }

  @Override
  public void clionPublishTidyDiagnostics(ClionPublishTidyDiagnosticsParams params) {
    ClangFile file = findFile(params.getUri(), params.getVersion());
    if (file == null) return;
    complete(file.getTidyDiagnostics(), convert(params.getDiagnostics(), ClangClientImpl::toTidyDiagnostic));
  }

  @Override
  public void clionPublishClazyDiagnostics(ClionPublishDiagnosticsParams params) {
    ClangFile file = findFile(params.getUri(), params.getVersion());
    if (file == null) return;
    // Clazy diagnostics share the compiler diagnostics' parameters and conversion but fill a
    // separate future.
    complete(file.getClazyDiagnostics(), convert(params.getDiagnostics(), ClangClientImpl::toClangDiagnostic));
  }

  @Override
  public void clionPublishNamehints(ClionPublishNamehintParams params) {
    ClangFile file = findFile(params.getUri(), params.getVersion());
    if (file == null) return;
    // The identity conversion still copies the hints into a new list, and a null list becomes an
    // empty one.
    complete(file.getNamehints(), convert(params.getNamehints(), h -> h));
  }

  @Override
  public void telemetryEvent(Object object) {
    // Only telemetry the context's handler refuses (handle returns false) is logged.
    if (!myContext.getTelemetry().handle(object)) {
      ClangUtils.infoClangd(LOG, "Telemetry: " + object);
    }
  }

  @Override
  public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
    // Files are fed only through clionPublishDiagnostics; standard diagnostics are logged and
    // otherwise dropped.
    ClangUtils.infoClangd(LOG, "Standard diagnostics for " + diagnostics.getUri() + " are ignored");
  }

  @Override
  public void showMessage(MessageParams messageParams) {
    ClangUtils.warnClangd(LOG, "clangd: " + messageParams.getMessage());
  }

  @Override
  public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
    ClangUtils.warnClangd(LOG, "clangd asks: " + requestParams.getMessage());
    // A null result tells clangd no action was chosen, so the request does not stay pending.
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public void logMessage(MessageParams message) {
    ClangUtils.infoClangd(LOG, "clangd: " + message.getMessage());
  }

  /**
   * The registered file of exactly this version; an answer for another version is dropped.
   */
  @Nullable
  private ClangFile findFile(@NotNull String uri, int version) {
    // The registry is keyed by IDE URLs, so clangd's URI is converted before the lookup.
    String url = myContext.getUrlConverter().fromUriToUrl(uri);
    ClangFile file = myContext.getFilesRegistry().getFile(url, version);
    if (file == null) {
      ClangUtils.infoClangd(LOG, "Answer for " + url + "[" + version + "] came too late, nobody waits for it");
    }
    return file;
  }

  /**
   * The future holds a supplier of the list rather than the list itself; here the supplier just
   * returns the list already converted.
   */
  private static <T> void complete(@NotNull CompletableFuture<Supplier<List<T>>> future, @NotNull List<T> values) {
    future.complete(() -> values);
  }

  @NotNull
  private static <P, T> List<T> convert(@Nullable List<P> params, @NotNull Function<P, T> converter) {
    // A missing list becomes an unmodifiable empty list, so a file's futures never hold null.
    if (params == null) return Collections.emptyList();
    List<T> result = new ArrayList<>(params.size());
    for (P param : params) {
      result.add(converter.apply(param));
    }
    return result;
  }

  @NotNull
  static ClangDiagnostic toClangDiagnostic(@NotNull ClionDiagnostic d) {
    // The IDE-specific range wins over the standard one when both are sent; at least one of them
    // must be present.
    Range range = d.getClionRange() != null ? d.getClionRange() : d.getRange();
    // The code is an Either, and get() yields whichever side is set, so a numeric code 42 becomes
    // "42". A missing code stays null, a missing message becomes "", and missing code actions
    // become an empty list.
    return new ClangDiagnostic(d.getCode() != null ? String.valueOf(d.getCode().get()) : null,
                               d.getSource(),
                               d.getMessage() != null ? d.getMessage() : "",
                               null,
                               d.getCodeActions() != null ? d.getCodeActions() : Collections.emptyList(),
                               toSeverity(d.getSeverity()),
                               range.getStart().getLine(), range.getStart().getCharacter(),
                               range.getEnd().getLine(), range.getEnd().getCharacter());
  }

  @NotNull
  static ClangTidyDiagnostic toTidyDiagnostic(@NotNull ClionDiagnostic d) {
    Range range = d.getClionRange() != null ? d.getClionRange() : d.getRange();
    // Unlike the compiler diagnostic, a missing check code becomes "" rather than null.
    return new ClangTidyDiagnostic(d.getCode() != null ? String.valueOf(d.getCode().get()) : "",
                                   d.getMessage() != null ? d.getMessage() : "",
                                   range.getStart().getLine(), range.getStart().getCharacter(),
                                   range.getEnd().getLine(), range.getEnd().getCharacter());
  }

  @NotNull
  static HighlightSeverity toSeverity(@Nullable DiagnosticSeverity severity) {
    // A diagnostic without a severity is shown as a warning.
    if (severity == null) return HighlightSeverity.WARNING;
    switch (severity) {
      case Error:
        return HighlightSeverity.ERROR;
      case Warning:
        return HighlightSeverity.WARNING;
      case Information:
        // Every level is shown one step lighter from here on: Information becomes a weak warning,
        // and Hint, the only severity left for the default branch, becomes INFORMATION.
        return HighlightSeverity.WEAK_WARNING;
      default:
        return HighlightSeverity.INFORMATION;
    }
  }
}
