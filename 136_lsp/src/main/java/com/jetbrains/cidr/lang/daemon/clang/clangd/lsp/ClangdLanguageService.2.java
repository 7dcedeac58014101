package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Consumer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ThrowableConsumer;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultConsumer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ThrowableFunction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionSymbolInformation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangASTReadRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangAbstractRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHeavyRequestBuilder;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangPreprocessRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.navigationLight.ClangLightSymbolInfoResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import com.jetbrains.cidr.lang.daemon.clang.usages.ClangFoundUsage;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.logging.Level;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves clangd requests for IDE files and reference-counts every parse response and AST request
 * it hands out, cancelling each one when its last user releases it.
 */
public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {

  /**
   * Key for the {@link UsagesInfo} stored as user data of a parse result or a request.
   */
  private static final Key<UsagesInfo> USAGES_MAP = new Key<UsagesInfo>("UsagesMap");

  /**
   * Only the presence of this key matters to isCanceled; the stored value is never read.
   */
  private static final Key<Object> CANCELED_FLAG = new Key<Object>("CanceledFlag");

  @NotNull
  private final ClangDaemonContext myContext;

  @NotNull
  private final ClangLocalWorkspace myWorkspace;

  @NotNull
  protected final ClangdRequestsPlanner myRequestsPlanner;

  @NotNull
  private final Set<UserDataHolder> myDebugUsagesSet;

  /**
   * This structure is for debug tracking of usages count.
   * It shows a map "Usage ID -> Exception" for each alive user of a parser response (request or parse result).
   */
  private static class UsagesInfo {
    /**
     * Values are null unless the debug cancellation registry flag is on, but the entries still
     * count as live usages.
     */
    @NotNull final Map<Integer, Exception> id2Stack = new HashMap<Integer, Exception>(12);
    int nextID = 0;
  }

  @Override
  public <E extends Throwable> void getSignatureHelp(
      @NotNull final VirtualFile file, final int offset,
      @NotNull ClangResultConsumer<SignatureHelp, E> consumer
  ) throws E {
    ClangResultImpl<SignatureHelp> result = computeWithParsedInternal("getSignatureHelp", file,
        new BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, SignatureHelp>>() {
      @Override
      public ClangASTReadRequest<?, SignatureHelp> apply(LocalWorkspaceFile wf, ClangParseResponse response) {
        return sendSignatureHelp(wf, file, offset);
      }
    });
    applyConsumer(consumer, result);
  }

  @Override
  @NotNull
  public CompletableFuture<ClionFileStats> requestTimingStats(@NotNull final VirtualFile file) {
    final CompletableFuture<ClionFileStats> result = new CompletableFuture<ClionFileStats>();
    // Sent immediately, not queued. A skipped or rejected interaction completes the future with
    // null, so callers must expect null stats.
    myRequestsPlanner.sendImmediately(
      ClangInteraction.newInteraction("RequestTimingsStat")
              .action((Consumer<ClangServer>)server -> runRequestTimingStats(file, result, server))
              .onSkipped(() -> result.complete(null))
              .onRejected(() -> result.complete(null))
              .requiresRecover()
              .create()
    );
    return result;
  }

  @Override
  public <E extends Throwable> void preprocess(
      @NotNull final VirtualFile file,
      @NotNull ClangResultConsumer<CLionClangPreprocessResult, E> consumer
  ) throws E {
    ClangResultImpl<CLionClangPreprocessResult> result = computeWithOpenedAndParsedInternal("preprocess", file,
        new BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, CLionClangPreprocessResult>>() {
      @Override
      public ClangASTReadRequest<?, CLionClangPreprocessResult> apply(LocalWorkspaceFile wf, ClangParseResponse response) {
        TextDocumentIdentifier identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
        ClangPreprocessRequest request = new ClangPreprocessRequest(wf.getUrl(), identifier);
        myRequestsPlanner.send(request);
        return request;
      }
    });
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void preprocessSubstitution(
      @NotNull final VirtualFile file, final int offset, final int depth,
      @NotNull ClangResultConsumer<CLionClangPreprocessResult, E> consumer
  ) throws E {
    ClangResultImpl<CLionClangPreprocessResult> result = computeWithOpenedAndParsedInternal("preprocessSubstitution", file,
        new BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, CLionClangPreprocessResult>>() {
      @Override
      public ClangASTReadRequest<?, CLionClangPreprocessResult> apply(LocalWorkspaceFile wf, ClangParseResponse response) {

        final Document document = myContext.getIdeFacade().getDocument(file);
        if (document == null) {
          // Without a document no position can be computed. The null request makes the caller
          // return a null-valued result.
          return null;
        }
        // The character offset is turned into an LSP line/column position against the current
        // document text.
        final Position lspPos = ClangLanguageServiceUtils.offset2LspPos(document, offset);

        final String uri = myContext.getUrlConverter().toUri(file);
        final TextDocumentIdentifier identifier = new TextDocumentIdentifier(uri);
        final ClangPreprocessRequest request = new ClangPreprocessRequest(wf.getUrl(), identifier, lspPos, depth);
        myRequestsPlanner.send(request);
        return request;
      }
    });
    applyConsumer(consumer, result);
  }

  @Override
  @NotNull
  public CompletableFuture<String> requestClangFormatConfiguration(@NotNull final VirtualFile file) {
    return ifOpened(file, wf -> sendRequestClangFormatConfiguration(file));
  }

  @Override
  @NotNull
  public CompletableFuture<List<ClangLineColReplace>> formatRange(
      @NotNull final VirtualFile file, @NotNull final TextRange range, @Nullable final String style, final int cursorOffset
  ) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> sendFormatRangeRequest(file, range, style, cursorOffset));
  }

  @Override
  @NotNull
  public CompletableFuture<List<ClangLightSymbolInfoResponse>> clionLightIndex(@NotNull final VirtualFile file) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> sendClionLightIndex(file));
  }

  @Override
  @NotNull
  public CompletableFuture<List<ClangLineColReplace>> indentLine(
      @NotNull final VirtualFile file, final int lineStartOffset, @Nullable final String style
  ) {
    return myWorkspace.applyWithRead(file.getUrl(),
      wf -> {
          // Files that are not acceptable get null, not an empty replacement list.
          if (isAcceptable(file)) return sendIndentRequest(file, lineStartOffset, style);
          return CompletableFuture.completedFuture(null);
      }
  );
  }

  @Nullable
  @Override
  public ClangParseResponse getParsed(@NotNull final VirtualFile file) {
    String url = file.getUrl();
    // No deferrer and no usage tracking here, so the returned response is not protected from
    // cancellation by this call.
    if (!myContext.getUrlConverter().isAcceptable(url)) return null;
    return myWorkspace.applyWithRead(url, wf -> getOrParse(file, wf, null, null));
  }

  @NotNull
  @Override
  public CompletableFuture<List<CLionSymbolInformation>> getSymbols(@NotNull final String query, final boolean onlyStatic) {
    final CompletableFuture<List<CLionSymbolInformation>> result = new CompletableFuture<List<CLionSymbolInformation>>();
    // Skipped or rejected searches complete with an empty list rather than null or an exception.
    myRequestsPlanner.getServerAccessor().post(ClangInteraction
            .newInteraction("workspace/symbol").requiresRecover()
            .action((Consumer<ClangServer>)server -> runGetSymbols(result, query, onlyStatic, server))
            .onSkipped(() -> result.complete(Collections.<CLionSymbolInformation>emptyList()))
            .onRejected(() -> result.complete(Collections.<CLionSymbolInformation>emptyList()))
            .create());
    return result;
  }

  @NotNull
  @Override
  public CompletableFuture<List<ClangFoundUsage>> getReferences(@NotNull final String symID, final boolean onlyStatic) {
    final CompletableFuture<List<ClangFoundUsage>> result = new CompletableFuture<List<ClangFoundUsage>>();
    // Like getSymbols, a skipped or rejected request yields an empty list.
    myRequestsPlanner.getServerAccessor().post(ClangInteraction
        .newInteraction("clionReferences").requiresRecover()
        .action((Consumer<ClangServer>)server -> runGetReferences(result, symID, onlyStatic, server))
        .onSkipped(() -> result.complete(Collections.<ClangFoundUsage>emptyList()))
        .onRejected(() -> result.complete(Collections.<ClangFoundUsage>emptyList()))
        .create());
    return result;
  }

  @Override
  public <E extends Throwable> void runWithParsed(
    @NotNull final VirtualFile file,
    @NotNull final ThrowableConsumer<ClangParseResponse, E> consumer
  ) throws E {
    // The consumer is adapted to a function that always returns null.
    computeWithParsed(file, new ThrowableFunction<ClangParseResponse, Object, E>() {
      @Override
      public Object apply(ClangParseResponse clangParseResponse) throws E {
        consumer.consume(clangParseResponse);
        return null;
      }
    });
  }

  @Override
  public <T, E extends Throwable> T computeWithParsed(
    @NotNull final VirtualFile file,
    @NotNull final ThrowableFunction<ClangParseResponse, T, E> consumer
  ) throws E {
    return computeWithCustomParsed(file, null, consumer);
  }

  @Override
  public <T, E extends Throwable> T computeWithCustomParsed(
      @NotNull final VirtualFile file,
      @Nullable final ParsingParamsTransformer transform,
      @NotNull final ThrowableFunction<ClangParseResponse, T, E> consumer
  ) throws E {
    // Refs carry the response and usage ID out of the read-action lambda so the finally block
    // below can free them.
    final Ref<ClangParseResponse> response = Ref.create();
    final Ref<Integer> usageID = Ref.create();
    try {
      ReadAction.run(() -> {
          String url = file.getUrl();
          if (!myContext.getUrlConverter().isAcceptable(url)) return;
          final ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
          try {
            myWorkspace.modify(url, workspaceFile -> {
                // A closed file is still parsed; the warning is only logged, and only once.
                if (!workspaceFile.isOpened() && ClangDebugLevel.isWarnOrMore()) {
                  CidrLogService.logOnce(Level.WARNING, "Trying to parse closed file: " + workspaceFile.getUrl(), new Exception());
                }
                response.set(getOrParse(file, workspaceFile, transform, deferrer));
                usageID.set(trackParseUsage(workspaceFile, response.get()));
            });
          } finally {
            // Heavy requests collected while parsing are started only after modify has returned,
            // even if it threw.
            deferrer.runDeferred();
          }
      });

      // The consumer runs outside the read action. The usage tracked above keeps the response from
      // being cancelled until the finally block below. It receives null when the URL is not
      // acceptable or nothing was parsed.
      return consumer.apply(response.get());
    } finally {
      // Nothing was tracked when the URL was rejected or getOrParse returned null, so there is
      // nothing to free.
      if (!response.isNull() && !usageID.isNull()) {
        freeParseUsage(response.get(), usageID.get());
      }
    }
  }

  @Override
  public <T, E extends Throwable> T computeWithOpenedAndCustomParsed(
      @NotNull final VirtualFile file,
      @Nullable final ParsingParamsTransformer transform,
      @NotNull final ThrowableFunction<ClangParseResponse, T, E> consumer
  ) throws E {
    // The identity hash of the consumer keeps the IDs of concurrent opens of the same file apart,
    // so each close matches its own open.
    final SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "computeWithOpenedAndCustomParsed for " + file.getPath()
                                                                                  + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithCustomParsed(file, transform, consumer);
    } finally {
      // The document is closed even if parsing or the consumer throws.
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <T, E extends Throwable> T computeWithOpenedAndParsed(
    @NotNull final VirtualFile file,
    @NotNull final ThrowableFunction<ClangParseResponse, T, E> consumer
  ) throws E {
    final SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "computeWithOpenedAndParsed for " + file.getPath()
                                                                                  + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsed(file, consumer);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <E extends Throwable> void runWithOpenedAndParsed(
    @NotNull final VirtualFile file,
    @NotNull final ThrowableConsumer<ClangParseResponse, E> consumer
  ) throws E {
    final SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "runWithOpenedAndParsed for " + file.getPath()
                                                                                  + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      runWithParsed(file, consumer);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * @return a result builder for @a consumer or immediate ClangResult with `null` value if a processing has not been started.
   */
  @NotNull
  private <T> ClangResultImpl<T> computeWithParsedInternal(
    @NonNls @NotNull final String title,
    @NotNull final VirtualFile file,
    @NotNull final BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, T>> consumer
  )
  {
    // The whole lookup runs in one read action. Files the URL converter rejects get a result that
    // already holds null, without touching the workspace.
    final ClangResultImpl res = ReadAction.compute(() -> {
        String url = file.getUrl();
        if (!myContext.getUrlConverter().isAcceptable(url)) {
          return new ClangResultImpl<T>(title, CompletableFuture.<T>completedFuture(null));
        }
        final ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
        ClangResultImpl<T> result = null;
        try {
          // The result is assigned before the finally block so it can be released if the deferred
          // heavy requests fail after it was built.
          return result = myWorkspace.apply(url, workspaceFile -> {
              ClangParseResponse response = getOrParse(file, workspaceFile, null, deferrer);
              if (response != null) {
                int parseUsageID = trackParseUsage(workspaceFile, response);
                try {
                  final ClangASTReadRequest<?, T> request = consumer.apply(workspaceFile, response);
                  if (request != null) {
                    int reqUsageID = trackRequestUsage(request);
                    // The release callback frees the request first and the parse response second,
                    // so the parse response stays alive while the request's data is processed.
                    return new ClangResultImpl<T>(title, request.getResponse(), () -> {
                        freeRequestUsage(request, reqUsageID);   // Free request and response (after the requests's response completed or canceled).
                        freeParseUsage(response, parseUsageID); // Free parse response - do it after the request data processing.
                    });
                  }
                } catch (Throwable thr) {}
                // This runs when the consumer returned no request or threw. No request holds the
                // parse response, so its usage is dropped at once.
                freeParseUsage(response, parseUsageID);
              }
              return new ClangResultImpl<T>(title, CompletableFuture.<T>completedFuture(null));
          });
        }
        finally {
          try {
            // Deferred heavy requests run only after myWorkspace.apply has returned, outside the
            // per-file callback.
            deferrer.runDeferred();
          }
          catch (Throwable thr) {
            // The result would otherwise escape without release, leaving its request and parse
            // usages counted for ever.
            if (result != null) result.release();
            ExceptionUtil.rethrow(thr);
          }
        }
    });
    return res;
  }

  /**
   * @return a result builder for @a consumer or immediate ClangResult with `null` value if a processing has not been started.
   */
  private <T> ClangResultImpl<T> computeWithOpenedAndParsedInternal(
    @NonNls @NotNull final String title,
    @NotNull final VirtualFile file,
    @NotNull final BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, T>> consumer
  )
  {
    final SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), title + " for " + file.getPath()
                                                                                  + "[" + System.identityHashCode(consumer) + "]");
    try {
      // The document is opened first, so the parse and the request it sends see an opened file. It
      // is closed in the finally block even when the result is still pending.
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsedInternal(title, file, consumer);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }


  protected static <T, E extends Throwable> void applyConsumer(
    @NotNull ClangResultConsumer<T, E> consumer, @NotNull ClangResultImpl<T> res
  ) throws E {
    try {
      // The result is released even when the consumer throws, freeing the request and parse usages
      // it holds.
      consumer.consume(res);
    }
    finally {
      res.release();
    }
  }
  
  /**
   * This func should be called under lock for the workspace file.
   */
  private int trackParseUsage(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    // -1 marks "no usage taken"; callers must not free it. Real IDs start at 1.
    if (response == null) return -1;
    assert wf.getUrl().contentEquals(response.getUrl());
    UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, () -> new UsagesInfo());
    // IDs grow per holder: the first user gets 1, the next 2, and so on. Each ID is freed on its
    // own, so double frees do not underflow a counter.
    int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(response));
    return ID;
  }

  private void freeParseUsage(@NotNull ClangParseResponse response, final int usageID) {
    // This takes the per-file lock, which trackParseUsage relies on its callers to hold already.
    myWorkspace.modify(response.getUrl(), workspaceFile -> {
        // When no info exists yet, an empty one is created here, so freeing reaches the emptiness
        // check below.
        UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, () -> new UsagesInfo());
        usages.id2Stack.remove(usageID);
        // Once the last usage is gone the parse is cancelled. Removing an unknown or already-freed
        // ID still reaches this check while the map is empty.
        if (usages.id2Stack.isEmpty()) {
          debugFreeUsage(response);
          cancelParse(workspaceFile, response);
        }
    });
  }

  private int trackRequestUsage(@NotNull ClangAbstractRequest<?, ?> request) {
    // The usages of a request are guarded by the request itself.
    synchronized (request) {
      UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, () -> new UsagesInfo());
      int ID = ++usages.nextID;
      usages.id2Stack.put(ID, debugTrackUsage(request));
      return ID;
    }
  }

  private void freeRequestUsage(@NotNull ClangAbstractRequest<?, ?> request, int usageID) {
    // The usages of a request are guarded by the request itself.
    synchronized (request) {
      UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, () -> new UsagesInfo());
      usages.id2Stack.remove(usageID);
      // The last user leaving cancels the request, whether or not its response has completed.
      if (usages.id2Stack.isEmpty()) {
        debugFreeUsage(request);
        cancelRequest(request);
      }
    }
  }

  @Nullable
  private Exception debugTrackUsage(@NotNull UserDataHolder usedObject) {
    // A stack is captured only with this registry flag on, to show which user still holds an
    // object.
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      myDebugUsagesSet.add(usedObject);
      return new Exception();
    }
    return null;
  }

  private void debugFreeUsage(@NotNull UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      // By the time an object is dropped from the debug set, all of its usages must be gone.
      assert usages != null && usages.id2Stack.isEmpty();
      myDebugUsagesSet.remove(usedObject);
    }
  }

  private static boolean isCanceled(@NotNull UserDataHolder something) { return something.getUserData(CANCELED_FLAG) != null; }

}
