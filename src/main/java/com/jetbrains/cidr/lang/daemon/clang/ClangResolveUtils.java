/*
 * Resolves references by asking the clangd language service for the definition at the reference's
 * offset, and maps each answer back to a PSI element and symbol. A request passes through
 * canResolveViaClang and tryFindSymbolsViaClang, which waits for the service and turns each
 * non-macro answer into a Resolved entry. The symbol finders then filter these entries by
 * reference kind and pick one. findCombined pairs this with the IDE's own resolver, either running
 * both at once or trying clangd first. In unit-test mode, answers are cached per file and offset
 * until the next PSI modification.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdClientsListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SourceLocation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.psi.impl.OCReferenceElementImpl;
import com.jetbrains.cidr.lang.resolve.OCArgumentsList;
import com.jetbrains.cidr.lang.resolve.references.OCOperatorReference;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCInterfaceSymbol;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.util.OCElementUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangResolveUtils {
    /**
     * When any value is stored under this key on the project, tryFindSymbolsViaClang opens the
     * file in clangd before the request if it is not already open locally.
     */
    public static final Key<Object> CLANG_CAN_OPEN_FILE = Key.create("ClangCanOpenFileOnResolve");
    /**
     * When set on the project, a file that tryFindSymbolsViaClang opened for the request stays
     * open afterwards instead of being closed in its finally block.
     */
    public static final Key<Object> CLANG_DONT_CLOSE_FILE = Key.create("ClangDontCloseFileIfOpenedForResolve");
    /**
     * Passed to waitForClangFuture as the wait limit: 30 seconds in unit-test mode, otherwise
     * Long.MAX_VALUE.
     */
    private static final long CLANG_RESPONSE_TIMEOUT_MS = ApplicationManager.getApplication().isUnitTestMode() ? 30_000L : Long.MAX_VALUE;

    @NotNull
    private static final Logger LOG = Logger.getInstance(ClangResolveUtils.class.getName());

    /**
     * Holds a per-file map from reference offset to resolved list, used only in unit-test mode and
     * rebuilt after any PSI change through PsiModificationTracker.MODIFICATION_COUNT.
     */
    private static final Key<CachedValue<Map<Integer, List<Resolved>>>> TEST_CLANG_RESOLVE_CACHE = Key.create("TEST_CLANG_RESOLVE_CACHE");

    /**
     * A null result means clangd was not used or the request failed; an empty list means clangd
     * answered but nothing passed conversion and filtering.
     */
    @Nullable
    public static List<OCSymbol> findTargetSymbolsViaClang(@NotNull PsiReference ref) {
        List<Resolved> clangSymbols = findSymbolsViaClang(ref);
        return clangSymbols != null
                ? toSymbolStream(clangSymbols).filter(getSymbolsFilter(ref)).collect(Collectors.toList())
                : null;
    }

    /**
     * Uses the same lookup as findTargetSymbolsViaClang, but narrows the answers to one symbol
     * through chooseBestSymbol.
     */
    @Nullable
    public static OCSymbol findTargetSymbolViaClang(@NotNull PsiReference ref) {
        List<Resolved> clangSymbols = findSymbolsViaClang(ref);
        return clangSymbols != null ? chooseBestSymbol(clangSymbols, ref) : null;
    }

    /**
     * A non-null clangd result always wins, and the IDE resolver is the fallback. On the dispatch
     * thread without write access, while the file has no parsed clang file or its answers have not
     * yet come, both resolvers are raced instead of calling clangd and waiting.
     */
    public static <T> T findCombined(
            @NotNull PsiReference ref, @NotNull Function<PsiReference, T> clangResolver, @NotNull Function<PsiReference, T> clionResolver
    ) {
        if (ApplicationManager.getApplication().isDispatchThread()
        && !ApplicationManager.getApplication().isWriteAccessAllowed()
                && canResolveViaClang(ref)) {
            ClangLanguageService service = ClangLanguageServiceProvider.getLanguageService(ref.getElement().getProject());
            VirtualFile file = getRefFile(ref);
            if (file != null) {
                ClangFile parsedFile = service.getParsedClangFile(file);
                if (parsedFile == null || !ClangFile.didAnswersCome(parsedFile)) {
                    return findInParallel(ref, clangResolver, clionResolver);
                }
            }
        }

        // Sequential path: clionResolver runs only when clangResolver returns null, so a non-null
        // clangd answer skips it entirely.
        T clangResult = clangResolver.apply(ref);
        if (clangResult != null) {
            return clangResult;
        } else {
            return clionResolver.apply(ref);
        }
    }

    /**
     * Both resolvers run on pooled threads inside read actions under one shared indicator. clangd
     * is given a head start of 15, in the same unit as CLANG_RESPONSE_TIMEOUT_MS, before the code
     * waits for either task to finish.
     */
    private static <T> T findInParallel(@NotNull PsiReference ref, @NotNull Function<PsiReference, T> clangResolver, @NotNull Function<PsiReference, T> clionResolver) {
        // The pooled tasks take read actions, which cannot start while the calling thread holds
        // write access, so waiting on them here would never end.
        assert !ApplicationManager.getApplication().isWriteAccessAllowed();
        // Cancelling this indicator in finally makes whichever task is still running stop at its
        // next checkCanceled after a result has been returned.
        ProgressIndicatorBase indicator = new ProgressIndicatorBase();
        try {
            if (LOG.isTraceEnabled()) LOG.trace("Finding in parallel: " + ref.getCanonicalText());

            CompletableFuture<T> clangResolvedFuture = offEDT(() -> clangResolver.apply(ref), indicator);
            CompletableFuture<T> clionResolveFuture = offEDT(() -> clionResolver.apply(ref), indicator);
            try {
                // A timeout or a clangd failure during the head start is ignored; the outcome is
                // read from the futures further down.
                ClangUtils.waitForClangFuture(clangResolvedFuture, 15, "clionDefinition answer");
            } catch (ClangResponseTimeoutException | ExecutionException ignored) {
            }

            // then wait for whichever of the two finishes first
            try {
                // anyOf completes as soon as either task ends; a failure of that first task is
                // ignored here, because each future is inspected on its own below.
                ClangUtils.waitForClangFuture(CompletableFuture.anyOf(clangResolvedFuture, clionResolveFuture), Long.MAX_VALUE, "clionDefinition or clion resolve");
            } catch (ExecutionException e) {
            }

            // The clangd result is used only if its future completed normally with a non-null
            // value. For example, if clangd returns null or throws, the code goes on to wait for
            // the full IDE resolver result.
            T clangResult = getIfCompletedNormally(clangResolvedFuture);
            if (clangResult != null) {
                if (LOG.isTraceEnabled()) LOG.trace("Parellel: resolved via clangd: " + clangResult);
                return clangResult;
            }
            try {
                if (LOG.isTraceEnabled()) LOG.trace("Parellel: resolving via CLion...");
                // If the IDE resolver also failed, the exception is only traced and null is
                // returned.
                return ClangUtils.waitForClangFuture(clionResolveFuture, Long.MAX_VALUE, "clion resolve");
            } catch (ExecutionException e) {
                if (LOG.isTraceEnabled()) LOG.trace(e);
                return null;
            }
        } finally {
            indicator.cancel();
        }
    }

    /**
     * Every failure except cancellation is logged and turned into null, so callers fall back to
     * the IDE resolver. ProcessCanceledException is a RuntimeException, so its rethrow must come
     * before the RuntimeException catch.
     */
    @Nullable
    private static List<Resolved> findSymbolsViaClang(@NotNull PsiReference ref) {
        if (!canResolveViaClang(ref)) return null;

        try{
            return tryFindSymbolsViaClang(ref);
        } catch(ProcessCanceledException pce) {
            throw pce;
        } catch(ClangResponseTimeoutException re) {
            LOG.warn(toMessageWithRef(re, ref));
        } catch (ExecutionException e) {
            ClangUtils.logServerException(LOG, toMessageWithRef(e, ref), e);
        } catch (RuntimeException re) {
            LOG.error(toMessageWithRef(re, ref), re);
        }
        return null;
    }

    /**
     * Reference elements keep non-null, non-function symbols; operator references keep only C++
     * operator functions; any other reference keeps everything, null included.
     */
    private static Predicate<OCSymbol> getSymbolsFilter(@NotNull PsiReference ref) {
        if (ref instanceof OCReferenceElement) {
            return sym -> sym != null && !(sym instanceof OCFunctionSymbol);
        } else if (ref instanceof OCOperatorReference) {
            return sym -> sym instanceof OCFunctionSymbol && ((OCFunctionSymbol) sym).isCppOperator();
        } else {
            return sym -> true;
        }
    }

    /**
     * Takes the first symbol that passes the kind filter and refines it: a struct may be replaced
     * by the constructor chosen through overload resolution, and an interface predeclaration by
     * its definition class if one is found.
     */
    @Nullable
    private static OCSymbol chooseBestSymbol(@NotNull List<Resolved> clangSymbols, @NotNull PsiReference ref) {
        if (ref instanceof OCReferenceElement) {
            Optional<OCSymbol> firstSymOrNone = toSymbolStream(clangSymbols).filter(getSymbolsFilter(ref)).findFirst();
            if (firstSymOrNone.isPresent()) {
                OCSymbol firstSymbol = firstSymOrNone.get();
                if (firstSymbol instanceof OCStructSymbol) {
                    OCSymbol ctor = runClionOverloadResolutionForStruct((OCReferenceElement)ref, (OCStructSymbol)firstSymbol);
                    if (ctor != null) return ctor;
                } else if (firstSymbol instanceof OCInterfaceSymbol) {
                    OCInterfaceSymbol interfaceSymbol = (OCInterfaceSymbol)firstSymbol;
                    if (interfaceSymbol.isPredeclaration()) {
                        OCClassSymbol definitionSymbolSymbol = interfaceSymbol.getDefinitionSymbol(((OCReferenceElement)ref).getProject());
                        if (definitionSymbolSymbol != null) return definitionSymbolSymbol;
                    }
                }
                return firstSymbol;
            }
        } else if (ref instanceof OCOperatorReference) {
            Optional<OCSymbol> firstOperatorOrNone = toSymbolStream(clangSymbols).filter(getSymbolsFilter(ref)).findFirst();
            if (firstOperatorOrNone.isPresent()) {
                return firstOperatorOrNone.get();
            }
        }
        // Fallback when nothing passes the kind filter: the first non-null symbol of any kind. For
        // example, a reference element whose only candidate is a function still gets that
        // function.
        return toSymbolStream(clangSymbols).filter(sym -> sym != null).findFirst().orElse(null);
    }

    /**
     * Drops entries whose element is null or not a symbol declarator; getSymbol may still yield
     * null, which is why the filters check for it.
     */
    @NotNull
    private static Stream<OCSymbol> toSymbolStream(@NotNull List<Resolved> clangSymbols) {
        return clangSymbols.stream().filter(resolved -> resolved.element instanceof OCSymbolDeclarator)
                .map(resolved -> ((OCSymbolDeclarator)resolved.element).getSymbol());
    }

    public static void assertClangResolvesSameSymbol(@NotNull Project project, @Nullable OCSymbol clangSymbol, @NotNull Supplier<OCSymbol> clionResolver) {
    }

    public static void assertClangResolvesSameElement(@Nullable PsiElement clangElement, @NotNull Supplier<PsiElement> clionResolver) {
    }

    /**
     * Requires clangd to be enabled and used for navigation, no write access, and a reference that
     * is not part of a macro substitution.
     */
    private static boolean canResolveViaClang(@NotNull PsiReference ref) {
        Project project = ref.getElement().getProject();
        if (!ClangUtils.isClangdOn(project)) return false;
        if (!ClangUtils.isNavigationViaClangd(project)) return false;
        if (ApplicationManager.getApplication().isWriteAccessAllowed()) return false;
        if (OCElementUtil.isPartOfMacroSubstitution(ref.getElement())) return false;
        return true;
    }

    /**
     * Builds the offset, serves unit-test cache hits, optionally opens the file in clangd, sends
     * the goto-definition request, waits for the answer, and converts it. Timeouts and server
     * errors propagate to findSymbolsViaClang.
     */
    @Nullable
    private static List<Resolved> tryFindSymbolsViaClang(@NotNull PsiReference ref) throws ExecutionException {
        PsiElement refElement = ref.getElement();
        PsiFile file = refElement.getContainingFile();
        if (file == null) return null;
        VirtualFile virtualFile = getRefFile(ref);
        if (virtualFile == null) return null;

        Project project = ref.getElement().getProject();
        // The offset is the reference range start plus the element's text offset. For example, an
        // element at 120 whose range starts at 4 gives 124.
        int offset = ref.getRangeInElement().getStartOffset() + refElement.getTextOffset();

        Map<Integer, List<Resolved>> cache = null;
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            CachedValuesManager manager = CachedValuesManager.getManager(project);
            CachedValueProvider<Map<Integer, List<Resolved>>> provider =
                    () -> new CachedValueProvider.Result<>(new ConcurrentHashMap<>(), PsiModificationTracker.MODIFICATION_COUNT);

            // The check uses containsKey, so a cached empty result is also returned without asking
            // clangd again.
            cache = manager.getCachedValue(file, TEST_CLANG_RESOLVE_CACHE, provider, false);
            if (cache.containsKey(offset)) {
                return cache.get(offset);
            }
        }

        ClangLanguageService service = ClangLanguageServiceProvider.getLanguageService(refElement.getProject());
        boolean wasOpened = false;
        // wasOpened records whether this call opened the file, so the finally block closes only a
        // file it opened itself.
        if (CLANG_CAN_OPEN_FILE.get(refElement.getProject()) != null) {
            ClangFilesRegistry registry = service.getClangFilesRegistry();
            if (registry != null) {
                if (!registry.isOpenedLocally(virtualFile.getUrl())) {
                    service.notifyDocumentOpened(virtualFile, new SimpleOpenRequestId("Opened [" + virtualFile.getPath() + "]"));
                    wasOpened = true;
                }
            }
        }

        CompletableFuture<List<ClangSym>> responseFuture = service.gotoDefinition(virtualFile, offset);

        // snapshot of the requesting clang file, used in error reports
        ClangFile requestClangFile = service.getLastClangFile(virtualFile);
        List<ClangSym> clangSyms;
        try {
            // The wait uses CLANG_RESPONSE_TIMEOUT_MS; a timeout or failure leaves this method
            // through the finally block and is handled by findSymbolsViaClang.
            clangSyms = ClangUtils.waitForClangFuture(responseFuture, CLANG_RESPONSE_TIMEOUT_MS, "clionDefinition answer");
        } finally {
            // This close step runs even if the wait above throws.
            if (wasOpened && CLANG_DONT_CLOSE_FILE.get(project) == null) {
                // Sends a close notice with the same request-id text that was used to open the
                // file.
                service.notifyDocumentClosed(virtualFile, new SimpleOpenRequestId("Opened [" + virtualFile.getPath() + "]"));
            }
        }

        List<Resolved> result;
        // A null or empty answer fires the failure event and yields an empty list rather than
        // null, so callers get no symbol but do not treat it as a failed request.
        if (ContainerUtil.isEmpty(clangSyms)) {
            fireFailure(file.getProject(), ref);
            result = Collections.emptyList();
        } else {
            fireSuccess(file.getProject(), ref);
            // Macro answers are dropped before conversion. An IndexOutOfBoundsException from
            // toResolved escapes to findSymbolsViaClang, so that result is never cached.
            result = clangSyms.stream().filter(ClangResolveUtils::isTrusted)
                    .map(sym -> toResolved(project, sym, requestClangFile))
                    .collect(Collectors.toList());
        }
        // Only set in unit-test mode; empty results are stored too.
        if (cache != null) {
            cache.put(offset, result);
        }

        return result;
    }

    /**
     * Returns null when the reference element has no containing file.
     */
    @Nullable
    private static VirtualFile getRefFile(@NotNull PsiReference ref) {
        PsiElement refElement = ref.getElement();
        PsiFile file = refElement.getContainingFile();
        if (file == null) return null;
        return file.getViewProvider().getVirtualFile();
    }

    /**
     * Only macro symbols are rejected.
     */
    private static boolean isTrusted(@NotNull ClangSym sym) {
        return !sym.isMacro;
    }

    /**
     * Maps a symbol reported by clangd (file URL and position) to the PSI element at that location.
     * Throws an IndexOutOfBoundsException if the reported line lies beyond the end of the target document.
     */
    @NotNull
    private static Resolved toResolved(@NotNull Project project, @NotNull ClangSym sym, @Nullable ClangFile requestClangFile) {
        // The location goes through a chain of lookups from URL to file, document and PSI file; if
        // any lookup is missing, the result keeps the clangd symbol with a null element, which
        // toSymbolStream later drops.
        SourceLocation sourceLocation = sym.location;

        VirtualFile targetVirtualFile = VirtualFileManager.getInstance().findFileByUrl(sourceLocation.url);
        if (targetVirtualFile == null) return new Resolved(sym, null);

        Document document = FileDocumentManager.getInstance().getDocument(targetVirtualFile);
        if (document == null) return new Resolved(sym, null);

        PsiFile targetPsiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
        if (targetPsiFile == null) return new Resolved(sym, null);

        if (sourceLocation.position.getLine() >= document.getLineCount()) {
            ClangLanguageService service = ClangLanguageServiceProvider.getLanguageService(project);
            ClangFile targetClangFile = service.getLastClangFile(targetVirtualFile);
            StringBuilder message = new StringBuilder();
            message.append("Requested line ").append(sourceLocation.position.getLine())
                    .append(" of ").append(document.getLineCount())
                    .append(" in ").append(targetVirtualFile.getUrl())
                    .append(" when looking for resolved ").append(sym);
            message.append("; ").append("target document is ")
                    .append(FileDocumentManager.getInstance().isDocumentUnsaved(document) ? "unsaved" : "saved")
                    .append(" locally");
            message.append("; ").append("requested file = ").append(toClangFileInfo(requestClangFile));
            message.append("; ").append("target file = ").append(toClangFileInfo(targetClangFile));
            throw new IndexOutOfBoundsException(message.toString());
        }

        // Converts the line and column into an offset in the document, then picks the element
        // there.
        int offset = sourceLocation.position.getOffset(document);
        return new Resolved(sym, findAppropriateElement(targetPsiFile, offset));
    }

    /**
     * Adds the global version of the clang file to error messages, or says that there is none.
     */
    private static String toClangFileInfo(@Nullable ClangFile clangFile) {
        return clangFile != null
                ? clangFile + " version: " + clangFile.getGlobalVersion()
                : "no clang file";
    }

    /**
     * Checks the leaf at the offset and then its parent for a symbol declarator. If neither is
     * one, the leaf itself is returned, which toSymbolStream later drops.
     */
    @Nullable
    private static PsiElement findAppropriateElement(@NotNull PsiFile file, int offset) {
        PsiElement clangElement = file.findElementAt(offset);
        if (clangElement == null) return null;

        if (clangElement instanceof OCSymbolDeclarator) return clangElement;

        if (clangElement.getParent() instanceof OCSymbolDeclarator) return clangElement.getParent();

        return clangElement;
    }

    /**
     * Enums are skipped. If call arguments cannot be found around the reference, null is returned
     * and chooseBestSymbol keeps the struct symbol.
     */
    @Nullable
    private static OCSymbol runClionOverloadResolutionForStruct(@NotNull OCReferenceElement referenceElement, @NotNull OCStructSymbol clangSymbol) {
        OCStructType type = new OCStructType(clangSymbol);
        if (type.isEnum() || type.isEnumClass()) return null;

        OCResolveContext context = OCResolveContext.forPsi(referenceElement);

        Ref<List<OCExpression>> argsRef = Ref.create();
        Ref<OCArgumentsList<OCExpression>> argumentsRef = Ref.create();
        if (!OCReferenceElementImpl.findArgumentsFromContext(referenceElement, context, argsRef, argumentsRef)) return null;

        // Runs constructor resolution with the clangd struct as the only candidate class, using
        // the arguments found above.
        return OCReferenceElementImpl.resolveToConstructors(referenceElement, Collections.singleton(clangSymbol), type, argumentsRef.get(), context);
    }

    /**
     * Publishes only in internal or unit-test mode, where ClangdClientsListener subscribers can
     * count clangd successes.
     */
    private static void fireSuccess(@NotNull Project project, @NotNull PsiReference ref) {
        if (ApplicationManager.getApplication().isInternal() || ApplicationManager.getApplication().isUnitTestMode()) {
            project.getMessageBus().syncPublisher(ClangdClientsListener.TOPIC).onResolveViaClangd(ref);
        }
    }

    /**
     * The failure event goes out under the same internal or unit-test condition as fireSuccess.
     */
    private static void fireFailure(@NotNull Project project, @NotNull PsiReference ref) {
        if (ApplicationManager.getApplication().isInternal() || ApplicationManager.getApplication().isUnitTestMode()) {
            project.getMessageBus().syncPublisher(ClangdClientsListener.TOPIC).onResolveViaClangdFailed(ref);
        }
    }

    /**
     * Describes the reference and the offset it was resolved at; if building that text throws,
     * only the original exception message is returned.
     */
    @NotNull
    private static String toMessageWithRef(@NotNull Throwable original, @NotNull PsiReference ref) {
        try {
            PsiElement element = ref.getElement();
            PsiFile file = element.getContainingFile();
            return "When resolving " + OCElementUtil.getElementDebugName(element)
                    + " at " + file.getName()
                    + ":" + (element.getTextOffset() + ref.getRangeInElement().getStartOffset())
                    + " happened [" + original.getMessage() + "]";
        } catch (Throwable thr) {
            return original.getMessage();
        }
    }

    /**
     * The task runs on a pooled thread, under the given indicator and inside a read action. The
     * early checkCanceled makes a task whose indicator is already cancelled complete exceptionally
     * without running; any Throwable also completes the future exceptionally instead of being
     * lost.
     */
    @NotNull
    private static <T> CompletableFuture<T> offEDT(@NotNull Supplier<T> task, @NotNull ProgressIndicator indicator) {
        CompletableFuture<T> result = new CompletableFuture<>();
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            ProgressManager.getInstance().executeProcessUnderProgress(() -> {
                ReadAction.run(() -> {
                    try {
                        ProgressManager.checkCanceled();
                        result.complete(task.get());
                    } catch (Throwable thr) {
                        result.completeExceptionally(thr);
                    }
                });
            }, indicator);
        });
        return result;
    }

    /**
     * Never blocks: a future that is unfinished, cancelled or failed yields null, so it cannot be
     * told apart from a null result.
     */
    @Nullable
    private static <T> T getIfCompletedNormally(@NotNull CompletableFuture<T> future) {
        if (future.isDone() && !future.isCancelled() && !future.isCompletedExceptionally()) {
            try {
                return future.get();
            } catch (InterruptedException | ExecutionException e) {
                LOG.warn("How is it possible?!", e);
            }
        }
        return null;
    }

    /**
     * Pairs a clangd answer with the PSI element at its location; the element is null when the
     * location could not be mapped, and toString then shows <invalid> instead of an offset.
     */
    public static class Resolved {
        @NotNull
        final ClangSym sym;
        @Nullable
        final PsiElement element;

        private Resolved(@NotNull ClangSym sym, @Nullable PsiElement element) {
            this.sym = sym;
            this.element = element;
        }

        @Override
        public String toString() {
            return "Resolved[" + sym.name + ", " + (element != null ? element.getTextOffset() : "<invalid>") + "]";
        }
    }
}
