/*
 * Resolves PSI references to symbols by asking the clangd language service for go-to-definition
 * and mapping each returned location back to a PSI element and its OCSymbol. findSymbolsViaClang
 * first checks canResolveViaClang, then tryFindSymbolsViaClang may temporarily open the file in
 * clangd, blocks on gotoDefinition, drops macro results, and turns each location into a Resolved
 * using findBestFile and findAppropriateElement. findTargetSymbolsViaClang and
 * findTargetSymbolViaClang then filter or pick symbols according to the kind of reference.
 * findCombined uses a clang resolver with a CLion fallback, or runs both at once on pooled threads
 * under a shared progress indicator. A per-thread counter lets callers fence off code that must
 * not reach clang, so prohibitClangResolve and allowClangResolve calls must be balanced.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SourceLocation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.psi.impl.OCReferenceElementImpl;
import com.jetbrains.cidr.lang.resolve.OCArgumentsList;
import com.jetbrains.cidr.lang.resolve.references.OCOperatorReference;
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCInterfaceSymbol;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.util.OCElementUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Holds only static members and keeps no state except the per-thread prohibition counter and the
 * project keys.
 */
public final class ClangResolveUtils {
  @NotNull
  private static final Logger LOG = Logger.getInstance(ClangResolveUtils.class.getName());

  /**
   * When any non-null value is stored under this key on the project, tryFindSymbolsViaClang may
   * tell clangd that a file not yet opened is opened, so that clangd can answer for it.
   */
  public static final Key<Object> CLANG_CAN_OPEN_FILE = Key.create("ClangCanOpenFileOnResolve");
  /**
   * When this key is set on the project, a file opened for a resolve stays open in clangd instead
   * of being closed in the finally block of tryFindSymbolsViaClang.
   */
  public static final Key<Object> CLANG_DONT_CLOSE_FILE = Key.create("ClangDontCloseFileIfOpenedForResolve");
  /**
   * Passed to waitForResult: in unit test mode the wait is at most 30 * 1_000 = 30,000 ms, and
   * otherwise Long.MAX_VALUE, which makes the wait effectively unbounded.
   */
  private static final long CLANG_RESPONSE_TIMEOUT_MS = ApplicationManager.getApplication().isUnitTestMode() ?
                                                          /* 30 sec */ 30 * 1_000 :
                                                          /* endless */ Long.MAX_VALUE;
  /**
   * Holds the nesting depth of prohibitClangResolve calls on the current thread, starting at 0 for
   * each thread; while it is above zero, canResolveViaClang refuses and logs an error.
   */
  private static final ThreadLocal<Integer> ourResolveProhibited = ThreadLocal.withInitial(() -> 0);

  /**
   * Raises the current thread's prohibition depth by one, and each call must be paired with
   * allowClangResolve. The assert only runs when assertions are enabled.
   */
  public static void prohibitClangResolve() {
    assert ourResolveProhibited.get() >= 0 : "Unbalanced prohibitClangResolve()";
    ourResolveProhibited.set(ourResolveProhibited.get() + 1);
  }

  /**
   * Lowers the depth by one. After two prohibits and one allow the depth is 1, so clang resolve is
   * still refused on this thread.
   */
  public static void allowClangResolve() {
    assert ourResolveProhibited.get() > 0 : "Unbalanced allowClangResolve()";
    ourResolveProhibited.set(ourResolveProhibited.get() - 1);
  }

  /**
   * Returns null when clang could not or may not be asked, which differs from an empty list
   * meaning clang answered with nothing usable. Results pass through the reference-kind predicate
   * from getSymbolsFilter.
   */
  @Nullable
  public static List<OCSymbol> findTargetSymbolsViaClang(@NotNull PsiReference ref) {
    final List<Resolved> clangSymbols = findSymbolsViaClang(ref);

    return clangSymbols != null ? (
        toSymbolStream(clangSymbols).filter(ClangResolveUtils.getSymbolsFilter(ref)).collect(Collectors.toList())
    ): null;
  }

  /**
   * Has the same null contract as the list variant, but leaves the choice of a single symbol to
   * chooseBestSymbol.
   */
  @Nullable
  public static OCSymbol findTargetSymbolViaClang(@NotNull PsiReference ref) {
    final List<Resolved> clangSymbols = findSymbolsViaClang(ref);

    return clangSymbols != null ? chooseBestSymbol(clangSymbols, ref) : null;
  }

  /**
   * Used only in unit test mode, this per-file cache maps a reference's absolute offset to the
   * clang result and is rebuilt after any PSI modification.
   */
  @TestOnly
  private static final Key<CachedValue<Map<Integer, List<Resolved>>>> TEST_CLANG_RESOLVE_CACHE = Key.create("TEST_CLANG_RESOLVE_CACHE");

  /**
   * Normally tries clangResolver first and calls clionResolver only when the clang result is null.
   * On the dispatch thread outside a write action, when clang is usable and the file's parse
   * response is missing or has no answers yet, both resolvers run at the same time through
   * findInParallel.
   */
  public static <T> T findCombined(
    @NotNull PsiReference ref,
    @NotNull Function<PsiReference, T> clangResolver,
    @NotNull Function<PsiReference, T> clionResolver
  ) {
    if (ApplicationManager.getApplication().isDispatchThread() &&
        !ApplicationManager.getApplication().isWriteAccessAllowed() &&
        canResolveViaClang(ref))
    {
      final ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(ref.getElement().getProject());
      final VirtualFile file = getRefFile(ref);
      if (file != null) {
        // A ref with no virtual file, or a file whose parse response has answers, falls through to
        // the sequential path below.
        final ClangParseResponse parsedFile = service.getParsed(file);
        // we use async clangd flavor here
        if (parsedFile == null || !ClangParseResponse.didAnswersCome(parsedFile)) {
          // we are under read lock, so it's ok for the following service call, it shouldn't modify anything
          return findInParallel(ref, clangResolver, clionResolver);
        }
      }
    }

    // An empty but non-null clang result is returned as is and does not trigger the CLion
    // fallback.
    T clangResult = clangResolver.apply(ref);
    if (clangResult != null) {
      return clangResult;
    }
    return clionResolver.apply(ref);
  }

  /**
   * Starts both resolvers on pooled threads under one fresh indicator and first waits briefly on
   * the clang future alone. It then waits for whichever future finishes first and returns a
   * non-null clang value if there is one; otherwise it waits for CLion. Failures of either future
   * become null.
   */
  private static <T> T findInParallel(
    @NotNull PsiReference ref,
    @NotNull Function<PsiReference, T> clangResolver,
    @NotNull Function<PsiReference, T> clionResolver
  ) {
    // The pooled tasks run inside ReadAction.run, which cannot proceed while this thread holds
    // write access, so the waits below would never finish.
    assert !ApplicationManager.getApplication().isWriteAccessAllowed();

    // we need side indicator, because we will be checkCanceled() during execution
    // together with cancellation of calling processes, it will stop our parallel processes
    ProgressIndicatorBase indicator = new ProgressIndicatorBase();
    try {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Finding in parallel: " + ref.getCanonicalText());
      }

      // Both futures share the indicator, so cancelling it in the finally block makes
      // checkCanceled throw in whichever task is still running.
      final CompletableFuture<T> clangResolvedFuture = offEDT(() -> clangResolver.apply(ref), indicator);
      final CompletableFuture<T> clionResolveFuture = offEDT(() -> clionResolver.apply(ref), indicator);

      // try to prefer clangd answer
      try {
        // This gives clang a head start of 15 in the units ClangUtils.waitCancelAware uses. A
        // timeout or failure here is ignored because the next wait covers both futures.
        ClangUtils.waitCancelAware(clangResolvedFuture, 15, "clionDefinition answer");
      }
      catch (TimeoutException | ExecutionException ignored) {
      }

      // then wait for someone
      try {
        // anyOf completes as soon as either future completes, normally or exceptionally, so a
        // failing clang future ends this wait early and control moves on to CLion.
        ClangUtils.waitCancelAware(CompletableFuture.anyOf(clangResolvedFuture, clionResolveFuture),
                                   Long.MAX_VALUE, "clionDefinition or clion resolve");
      }
      catch (TimeoutException | ExecutionException ignored) {
      }

      // Only a non-null clang value is returned here; in every other case the code goes on to wait
      // for the CLion future.
      T clangResult = ClangUtils.getIfCompletedNormally(clangResolvedFuture);
      if (clangResult != null) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("Parellel: resolved via clangd: " + clangResult);
        }
        return clangResult;
      }

      try {
        if (LOG.isTraceEnabled()) {
          LOG.trace("Parellel: resolving via CLion...");
        }
        // Waits for CLion without a limit; if it fails, the exception is only traced and null is
        // returned, so callers see a failure as "not found".
        return ClangUtils.waitCancelAware(clionResolveFuture, Long.MAX_VALUE, "clion resolve");
      }
      catch (TimeoutException | ExecutionException ex) {
        if (LOG.isTraceEnabled()) {
          LOG.trace(ex);
        }

        return null;
      }
    }
    finally {
      // Runs on every exit, including the early clang return, so a CLion task that is still
      // running sees cancellation at its next checkCanceled.
      indicator.cancel();
    }
  }

  /**
   * Turns failures into a null result. Timeouts are logged as warnings, execution failures go to
   * ClangUtils.logServerException, and other runtime exceptions are logged as errors, while
   * ControlFlowException such as cancellation is rethrown so the platform can unwind.
   */
  @Nullable
  private static List<Resolved> findSymbolsViaClang(@NotNull PsiReference ref) {
    if (!canResolveViaClang(ref)) {
      return null;
    }

    try {
      return tryFindSymbolsViaClang(ref);
    }
    catch (TimeoutException e) {
      LOG.warn(toMessageWithRef(e, ref));
    }
    catch (ExecutionException e) {
      ClangUtils.logServerException(LOG, toMessageWithRef(e, ref), e);
    }
    catch (RuntimeException e) {
      if (e instanceof ControlFlowException) {
        throw e;
      }
      LOG.error(toMessageWithRef(e, ref), e);
    }
    return null;
  }

  /**
   * For reference elements the filter keeps non-null symbols that are not functions; for operator
   * references it keeps only C++ operator functions; any other reference passes everything. For
   * example, a clang answer of [function foo, struct foo] seen through an OCReferenceElement keeps
   * only the struct.
   */
  private static Predicate<OCSymbol> getSymbolsFilter(@NotNull PsiReference ref) {
    if (ref instanceof OCReferenceElement) {
      return sym -> sym != null && !(sym instanceof OCFunctionSymbol);
    }
    else if (ref instanceof OCOperatorReference) {
      return sym -> sym instanceof OCFunctionSymbol && ((OCFunctionSymbol)sym).isCppOperator();
    }

    return sym -> true;
  }

  /**
   * Takes the first symbol accepted by the kind filter, refining a struct to a constructor and a
   * predeclared interface to its definition. If the filter drops everything, or the ref is neither
   * kind, it falls back to the first non-null symbol in clang's order.
   */
  @Nullable
  private static OCSymbol chooseBestSymbol(@NotNull List<Resolved> clangSymbols, @NotNull PsiReference ref) {
    if (ref instanceof OCReferenceElement) {
      final Optional<OCSymbol> firstSymOrNone = toSymbolStream(clangSymbols)
          .filter(getSymbolsFilter(ref))
          .findFirst();

      if (firstSymOrNone.isPresent()) {
        final OCSymbol firstSymbol = firstSymOrNone.get();

        if (firstSymbol instanceof OCStructSymbol) {
          // we need to have further resolve to understand which constructor to choose, because
          // clangd doesn't do overload resolution for temporaries like "string("bla")" and
          // simply refers to the struct symbol

          final OCSymbol ctor = runClionOverloadResolutionForStruct((OCReferenceElement)ref, (OCStructSymbol)firstSymbol);
          // When CLion finds no matching constructor, or the struct is an enum, the struct symbol
          // itself is returned below.
          if (ctor != null) {
            return ctor;
          }
        }
        else if (firstSymbol instanceof OCInterfaceSymbol) {
          final OCInterfaceSymbol interfaceSymbol = (OCInterfaceSymbol)firstSymbol;
          // A predeclared interface is replaced by its class definition when the project has one;
          // otherwise the predeclaration itself is returned.
          if (interfaceSymbol.isPredeclaration()) {
            final OCClassSymbol definitionSymbolSymbol = ((OCInterfaceSymbol)interfaceSymbol)
                .getDefinitionSymbol(((OCReferenceElement)ref).getProject());
            if (definitionSymbolSymbol != null) {
              return definitionSymbolSymbol;
            }
          }
        }

        return firstSymbol;
      }
    }
    else if (ref instanceof OCOperatorReference) {
      final Optional<OCSymbol> firstOperatorOrNone = toSymbolStream(clangSymbols)
          .filter(getSymbolsFilter(ref))
          .findFirst();

      if (firstOperatorOrNone.isPresent()) {
        return firstOperatorOrNone.get();
      }
    }

    // This fallback ignores the kind filter, so an OCReferenceElement whose results are all
    // functions still resolves to the first function.
    return toSymbolStream(clangSymbols)
        .filter(sym -> sym != null)
        .findFirst()
        .orElse(null);
  }

  @NotNull
  private static Stream<OCSymbol> toSymbolStream(@NotNull List<Resolved> clangSymbols) {
    return clangSymbols.stream()
        .filter(resolved -> resolved.element instanceof OCSymbolDeclarator)
        .map(resolved -> ((OCSymbolDeclarator)resolved.element).getSymbol());
  }

  public static void assertClangResolvesSameSymbol(
      @NotNull Project project,
      @Nullable OCSymbol clangSymbol,
      @NotNull Supplier<OCSymbol> clionResolver) {
   // we don't have resolve flags now
  }

  public static void assertClangResolvesSameElement(
        @Nullable PsiElement clangElement,
        @NotNull Supplier<PsiElement> clionResolver) {
    // we don't have resolve flags now
  }

  /**
   * The checks run in this order: AppCode platform, thread prohibition, clangd enabled, navigation
   * via clangd enabled, no write access, and the element not being part of a macro substitution.
   * Only the prohibition case logs anything.
   */
  private static boolean canResolveViaClang(@NotNull PsiReference ref) {
    final Project project = ref.getElement().getProject();

    if (PlatformUtils.isAppCode()) {
      return false;
    }

    final int resolveProhibitedValue = ourResolveProhibited.get();
    if (resolveProhibitedValue > 0) {
      LOG.error("Clang resolving is prohibited!");
      return false;
    }

    // This line is reached only when the depth is not positive, so the assert catches a negative
    // depth left by an allowClangResolve call without a matching prohibit.
    assert resolveProhibitedValue == 0 : "Unexpected resolve prohibited value";

    if (!ClangUtils.isClangdOn(project)) {
      return false;
    }

    if (!ClangUtils.isNavigationViaClangd(project)) {
      return false;
    }

    if (ApplicationManager.getApplication().isWriteAccessAllowed()) {
      return false;
    }

    if (OCElementUtil.isPartOfMacroSubstitution(ref.getElement())) {
      return false;
    }

    return true;
  }

  /**
   * Pairs a clang symbol with the PSI element found at its location. element is null when the
   * target file, its document or its PSI file could not be found.
   */
  public static final class Resolved {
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
      // Shows the element's text offset, or "<invalid>" when no element was found.
      return "Resolved[" + sym.name + ", " + (element != null ? element.getTextOffset() : "<invalid>") + "]";
    }
  }

  /**
   * Finds the request file, computes the absolute offset, checks the test cache, opens the file in
   * clangd if allowed, blocks on gotoDefinition, closes the file again, drops macros, maps each
   * answer to a Resolved, and stores the result in the cache.
   */
  @Nullable
  private static List<Resolved> tryFindSymbolsViaClang(@NotNull PsiReference ref)
    throws ExecutionException, TimeoutException {
    final PsiElement refElement = ref.getElement();
    final PsiFile file = refElement.getContainingFile();
    if (file == null) {
      return null;
    }
    final VirtualFile virtualFile = getRefFile(ref);
    if (virtualFile == null) {
      return null;
    }
    final String requestFileUrl = virtualFile.getUrl();

    final Project project = ref.getElement().getProject();
    // Gives the absolute offset of the reference start in the file: an element at text offset 120
    // whose reference range starts at 4 gives 124.
    final int offset = ref.getRangeInElement().getStartOffset() + refElement.getTextOffset();

    Map<Integer, List<Resolved>> cache = null;
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      final CachedValuesManager manager = CachedValuesManager.getManager(project);
      final CachedValueProvider<Map<Integer, List<Resolved>>> provider = () -> new CachedValueProvider.Result<>(
          new ConcurrentHashMap<>(),
          PsiModificationTracker.MODIFICATION_COUNT);

      // The provider builds a ConcurrentHashMap tied to this file, because pooled resolver threads
      // may write to it. Its dependency on MODIFICATION_COUNT discards the map after any PSI
      // change, so stale offsets are not reused.
      cache = manager.getCachedValue(file, TEST_CLANG_RESOLVE_CACHE, provider, false);
      // Empty results are cached too, so a lookup that found nothing is also served from the
      // cache.
      if (cache.containsKey(offset)) {
        return cache.get(offset);
      }
    }

    final ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(refElement.getProject());

    SimpleOpenRequestId openRequestId = null;
    // A file is opened only when the project has CLANG_CAN_OPEN_FILE and the workspace reports the
    // file as not opened. Otherwise openRequestId stays null, which tells the finally block there
    // is nothing to close.
    if (CLANG_CAN_OPEN_FILE.get(refElement.getProject()) != null) {
      final ClangLocalWorkspace workspace = service.getLocalWorkspace();
      if (workspace != null) {
        if (!workspace.apply(virtualFile.getUrl(), wf -> wf.isOpened())) {
          openRequestId = new SimpleOpenRequestId(ClangResolveUtils.class, "Opened [" + virtualFile.getPath() + "]");
          service.notifyDocumentOpened(virtualFile, openRequestId);
        }
      }
    }

    // The callback stores its value in a Ref because a lambda cannot assign a local variable. If
    // the callback never runs, the Ref stays null and the result becomes an empty list.
    final Ref<List<ClangSym>> clangSymsRef = Ref.create();
    try {
      // forced reading of lazy .get()
      service.gotoDefinition(virtualFile, offset, result ->
          clangSymsRef.set(result.waitForResult(CLANG_RESPONSE_TIMEOUT_MS)));
    }
    catch (ExecutionException | TimeoutException e) {
      // Timeouts and execution failures reach findSymbolsViaClang unchanged; any other exception
      // is rethrown by ExceptionUtil.rethrow.
      throw e;
    }
    catch (Exception e) {
      ExceptionUtil.rethrow(e);
    }
    finally {
      // The temporary open is undone unless CLANG_DONT_CLOSE_FILE is set on the project, also
      // when gotoDefinition throws.
      if (openRequestId != null && CLANG_DONT_CLOSE_FILE.get(project) == null) {
        service.notifyDocumentClosed(virtualFile, openRequestId);
      }
    }

    final List<ClangSym> clangSyms = clangSymsRef.get();

    // A null or empty answer becomes an empty list. Macro symbols are dropped by isTrusted, and
    // each remaining symbol becomes a Resolved with its URL, line and PSI element looked up.
    final List<Resolved> result = !ContainerUtil.isEmpty(clangSyms) ? (
        clangSyms.stream()
            .filter(ClangResolveUtils::isTrusted)
            .map(sym -> toResolved(project, sym, requestFileUrl))
            .collect(Collectors.toList())
    ) : Collections.emptyList();

    if (cache != null) {
      cache.put(offset, result);
    }

    return result;
  }

  @Nullable
  private static VirtualFile getRefFile(@NotNull PsiReference ref) {
    final PsiElement refElement = ref.getElement();
    final PsiFile file = refElement.getContainingFile();
    if (file == null) {
      return null;
    }
    return file.getViewProvider().getVirtualFile();
  }

  /**
   * Clang symbols that are macros are left out of every result list.
   */
  private static boolean isTrusted(@NotNull ClangSym sym) {
    return !sym.isMacro;
  }

  @NotNull
  private static Resolved toResolved(@NotNull Project project, @NotNull ClangSym sym, @NotNull String requestFileUrl) {
    final SourceLocation sourceLocation = sym.location;

    final int protocolSepIndex = sourceLocation.url.indexOf("://");
    String path = sourceLocation.url.substring(protocolSepIndex + "://".length());

    final VirtualFile targetVirtualFile = findBestFile(project, path, sourceLocation.position.getLine());
    if (targetVirtualFile == null) {
      return new Resolved(sym, null);
    }

    final Document document = FileDocumentManager.getInstance().getDocument(targetVirtualFile);
    if (document == null) {
      return new Resolved(sym, null);
    }

    final PsiFile targetPsiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (targetPsiFile == null) {
      return new Resolved(sym, null);
    }

    // something went seriously wrong and we are trying to resolve contents of files
    // that are asynchronously changing in clangd.
    // This tries to gather more knowledge about this error
    if (sourceLocation.position.getLine() >= document.getLineCount()) {
      // IndexOutOfBoundsException is a RuntimeException, so findSymbolsViaClang logs it as an
      // error and the whole resolve returns null.
      StringBuilder message = new StringBuilder("Requested line ")
          .append(sourceLocation.position.getLine())
          .append(" of ")
          .append(document.getLineCount())
          .append(" in ")
          .append(targetVirtualFile.getUrl())
          .append(" when looking for resolved ")
          .append(sym);
      message.append("; ");
      message.append("request file was ").append(requestFileUrl);
      throw new IndexOutOfBoundsException(message.toString());
    }

    // The line was checked above to exist in this document, and the position is converted against
    // the document's current text.
    final int offset = sourceLocation.position.getOffset(document);

    return new Resolved(sym, findAppropriateElement(targetPsiFile, offset));
  }

  /**
   * Returns the declarator when the leaf at the offset is one or sits directly under one, such as
   * a name identifier whose parent is a declaration. Otherwise it returns the raw leaf, which
   * toSymbolStream then ignores.
   */
  @Nullable
  public static PsiElement findAppropriateElement(@NotNull PsiFile file, int offset) {
    final PsiElement clangElement = file.findElementAt(offset);
    if (clangElement == null) {
      return null;
    }

    if (clangElement instanceof OCSymbolDeclarator) {
      return clangElement;
    }

    if (clangElement.getParent() instanceof OCSymbolDeclarator) {
      return clangElement.getParent();
    }

    return clangElement;
  }

  @Nullable
  private static OCSymbol runClionOverloadResolutionForStruct(@NotNull OCReferenceElement referenceElement, @NotNull OCStructSymbol clangSymbol) {
    final OCStructType type = new OCStructType(clangSymbol);
    if (type.isEnum() || type.isEnumClass()) {
      return null;
    }

    final OCResolveContext context = OCResolveContext.forPsi(referenceElement);

    final Ref<List<OCExpression>> argsRef = Ref.create();
    final Ref<OCArgumentsList<OCExpression>> argumentsRef = Ref.create();

    if (!OCReferenceElementImpl.findArgumentsFromContext(referenceElement, context, argsRef, argumentsRef)) {
      return null;
    }

    return OCReferenceElementImpl.resolveToConstructors(
        referenceElement, Collections.singleton(clangSymbol), type, argumentsRef.get(), context
    );
  }

  @NotNull
  private static String toMessageWithRef(@NotNull Throwable original, @NotNull PsiReference ref) {
    try {
      final PsiElement element = ref.getElement();
      final PsiFile file = element.getContainingFile();

      return "When resolving " + OCElementUtil.getElementDebugName(element) + " at " + file.getName() + ':' +
             (element.getTextOffset() + ref.getRangeInElement().getStartOffset()) +
             " happened [" + original.getMessage() + ']';
    }
    catch (Throwable thr) {
      return original.getMessage();
    }
  }

  @NotNull
  private static <T> CompletableFuture<T> offEDT(@NotNull Supplier<T> task, @NotNull ProgressIndicator indicator) {
    final CompletableFuture<T> result = new CompletableFuture<>();

    ApplicationManager.getApplication().executeOnPooledThread(
        () -> ProgressManager.getInstance().executeProcessUnderProgress(
            () -> ReadAction.run(() -> {
              try {
                ProgressManager.checkCanceled();
                result.complete(task.get());
              }
              catch (Throwable thr) {
                result.completeExceptionally(thr);
              }
            }),
            indicator
        )
    );

    return result;
  }

  @Nullable
  public static VirtualFile findBestFile(@NotNull Project project, @NotNull String path, int requestedLine) {
    // Among cached files for the path that belong to project sources or libraries and whose
    // document has the requested line, picks the one with the highest modification stamp. Because
    // the comparison is strict, stamps 5 then 9 choose the second file, while 9 then 9 keep the
    // first.
    long targetStamp = 0;
    VirtualFile targetVirtualFile = null;
    for (VirtualFile file : LocalFileSystem.getInstance().findCachedFilesForPath(path)) {
      if (!OCSearchScope.isInProjectSourcesOrLibraries(project, file)) {
        continue;
      }

      final Document document = FileDocumentManager.getInstance().getDocument(file);
      if (document != null) {
        // file is project source and contains line we requested
        if (requestedLine < document.getLineCount()) {
          if (targetVirtualFile == null) {
            targetVirtualFile = file;
            targetStamp = document.getModificationStamp();
          }
          else {
            final long curStamp = document.getModificationStamp();
            if (curStamp > targetStamp) {
              targetVirtualFile = file;
              targetStamp = curStamp;
            }
          }
        }
      }
    }

    // Used when no cached project file qualifies: looks up the path through VfsUtil without a
    // refresh and accepts it, whatever its scope, only if its document has the requested line.
    if (targetVirtualFile == null) {
      final VirtualFile file = VfsUtil.findFile(new File(path).toPath(), false);
      if (file != null) {
        final Document document = FileDocumentManager.getInstance().getDocument(file);
        if (document != null) {
          // file contains line we requested
          if (requestedLine < document.getLineCount()) {
            targetVirtualFile = file;
          }
        }
      }
    }

    return targetVirtualFile;
  }
}
