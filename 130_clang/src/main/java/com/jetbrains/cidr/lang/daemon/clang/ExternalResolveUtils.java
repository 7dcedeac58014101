/*
 * Resolves C/C++ references through the registered OCExternalResolver extensions and maps each
 * returned file, line and column location back to a PSI element and then to an OCSymbol. The
 * public resolve methods first pass the canDoExternalResolve checks: a per-thread prohibition
 * counter, write access and whether any extension is registered. doExternalResolve then asks the
 * resolvers in turn, and toPsi with findAppropriateElement turns each location into a declaring
 * element. findCombined and findInParallel race a main resolver against a fallback on pooled
 * threads, which share one progress indicator that is cancelled once the caller gets its answer.
 * prohibitClangResolve and allowClangResolve must be called in balanced pairs on the same thread.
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
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.tree.ForeignLeafPsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.CidrLangUtil;
import com.jetbrains.cidr.lang.documentation.ClangdBridgeCompletionItem;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCExternalResolver;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.psi.OCTypeElement;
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
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExternalResolveUtils {
  /**
   * Nesting depth of prohibitClangResolve calls on the current thread, starting at 0. Any positive
   * value makes canDoExternalResolveRelaxed log an error and refuse.
   */
  private static final ThreadLocal<Integer> ourResolveProhibited = ThreadLocal.withInitial(() -> 0);

  @NotNull
  private static final Logger LOG = Logger.getInstance(ExternalResolveUtils.class.getName());

  /**
   * Raises the counter by one; each call needs a matching allowClangResolve on the same thread.
   * The assertion catches a counter that earlier unbalanced allow calls drove below zero.
   */
  public static void prohibitClangResolve() {
    assert ourResolveProhibited.get() >= 0 : "Unbalanced prohibitClangResolve()";
    ourResolveProhibited.set(ourResolveProhibited.get() + 1);
  }

  /**
   * Lowers the counter by one, asserting that a prohibit call is still open.
   */
  public static void allowClangResolve() {
    assert ourResolveProhibited.get() > 0 : "Unbalanced allowClangResolve()";
    ourResolveProhibited.set(ourResolveProhibited.get() - 1);
  }

  /**
   * Returns null when external resolve is refused or no resolver produced any element. Otherwise
   * it returns the filtered symbols in resolver order, which may be an empty list.
   */
  @Nullable
  public static List<OCSymbol> resolveSymbols(@NotNull PsiReference ref) {
    if (!canDoExternalResolve(ref)) return null;

    final List<PsiElement> elements = doExternalResolve(ref);
    return elements != null ? toSymbolStream(elements).filter(getSymbolsFilter(ref)).collect(Collectors.toList()) : null;
  }

  /**
   * Same gating and lookup as resolveSymbols, but reduces the elements to one symbol through
   * chooseBestSymbol.
   */
  @Nullable
  public static OCSymbol resolveSymbol(@NotNull PsiReference ref) {
    if (!canDoExternalResolve(ref)) return null;

    final List<PsiElement> elements = doExternalResolve(ref);
    return elements != null ? chooseBestSymbol(elements, ref) : null;
  }

  /**
   * Works on a raw offset, so only the project-level checks apply; the macro-substitution check in
   * canDoExternalResolve needs a reference and is skipped.
   */
  public static PsiElement @Nullable [] resolveElements(@NotNull PsiFile file, int offset) {
    if (!canDoExternalResolveRelaxed(file.getProject())) return null;

    final List<PsiElement> elements = doExternalResolve(file, offset);
    return elements != null ? elements.toArray(PsiElement.EMPTY_ARRAY) : null;
  }

  public static <T> T findCombined(@NotNull PsiReference ref,
                                   @NotNull Function<PsiReference, T> mainResolver,
                                   @NotNull Function<PsiReference, T> secondaryResolver) {
    // Parallel mode needs the dispatch thread without write access, because findInParallel asserts
    // there is no write access and blocks while waiting. The main resolver gets 15 ms, and a null
    // from the fallback is accepted as the final answer.
    if (ApplicationManager.getApplication().isDispatchThread() &&
        !ApplicationManager.getApplication().isWriteAccessAllowed() &&
        canDoExternalResolve(ref)) {
      VirtualFile file = getRefFile(ref);
      if (file != null) {
        // Run both resolvers in parallel so the secondary one serves as a backup.
        return findInParallel(15, () -> mainResolver.apply(ref), () -> secondaryResolver.apply(ref), false, true);
      }
    }

    // Otherwise try the main resolver first, then the secondary one

    final T mainResult = mainResolver.apply(ref);
    if (mainResult != null) return mainResult;

    return secondaryResolver.apply(ref);
  }

  /**
   * Neither null is accepted here, so this returns null only after both tasks have finished
   * without a non-null value.
   */
  public static <T> T findInParallel(long mainResolverTimeoutMs, @NotNull Callable<? extends T> mainResolver,
                                     @NotNull Callable<? extends T> fallbackResolver) {
    return findInParallel(mainResolverTimeoutMs, mainResolver, fallbackResolver, false, false);
  }

  /**
   * Waits up to the timeout for main, then for whichever task finishes first, then for both. At
   * each stage a non-null main result beats a non-null fallback result. Example with a 15 ms
   * timeout: fallback returns null at 5 ms and main returns X at 40 ms. The timed wait expires,
   * anyOf returns at once through the finished fallback, and both values are null. If
   * acceptNullFromFallbackResolver is true, null is returned; otherwise the allOf wait yields X.
   */
  public static <T> T findInParallel(long mainResolverTimeoutMs, @NotNull Callable<? extends T> mainResolver,
                                     @NotNull Callable<? extends T> fallbackResolver, boolean acceptNullFromMainResolver,
                                     boolean acceptNullFromFallbackResolver) {
    // Both tasks run inside read actions on pooled threads, so waiting for them while this thread
    // holds write access would keep them from starting.
    assert !ApplicationManager.getApplication().isWriteAccessAllowed();
    // Shared by both tasks; cancelling it in the finally block stops whichever task is still
    // running at its next cancellation check.
    ProgressIndicatorBase indicator = new ProgressIndicatorBase();

    try {
      CompletableFuture<T> mainResolveFuture = onPooledThread(mainResolver, indicator);
      CompletableFuture<T> fallbackResolveFuture = onPooledThread(fallbackResolver, indicator);

      T result = null;

      try {
        result = CidrConcurrentUtilsKt.waitCancelAware(mainResolveFuture, mainResolverTimeoutMs, "main resolver");
      }
      catch (ExecutionException ex) {
        // A failure of main is logged and treated like a null result, so the code goes on to the
        // fallback.
        rethrowIfNeeded(ex);
        CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
      }
      catch (TimeoutException ignored) {
      }

      if (result != null) {
        return result;
      }

      try {
        // No timeout here. anyOf fails if the first task to finish failed, and that failure is
        // logged the same way.
        CidrConcurrentUtilsKt.waitCancelAware(CompletableFuture.anyOf(mainResolveFuture, fallbackResolveFuture), "main or fallback resolver");
      }
      catch (ExecutionException ex) {
        rethrowIfNeeded(ex);
        CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
      }

      result = takeNonNull(CidrConcurrentUtilsKt.getIfCompletedNormally(mainResolveFuture),
                           CidrConcurrentUtilsKt.getIfCompletedNormally(fallbackResolveFuture));
      if (result != null) {
        return result;
      }

      // A null from main counts as an answer only when the caller allows it and main actually
      // finished without failing.
      if (acceptNullFromMainResolver && CidrConcurrentUtilsKt.isCompletedNormally(mainResolveFuture)) {
        return CidrConcurrentUtilsKt.getIfCompletedNormally(mainResolveFuture);
      }

      if (acceptNullFromFallbackResolver && CidrConcurrentUtilsKt.isCompletedNormally(fallbackResolveFuture)) {
        return CidrConcurrentUtilsKt.getIfCompletedNormally(fallbackResolveFuture);
      }


      try {
        // Last stage: waits for both tasks, then returns the first non-null value, or null.
        CidrConcurrentUtilsKt.waitCancelAware(CompletableFuture.allOf(mainResolveFuture, fallbackResolveFuture), "main and fallback resolver");
      }
      catch (ExecutionException ex) {
        rethrowIfNeeded(ex);
        CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
      }
      return takeNonNull(CidrConcurrentUtilsKt.getIfCompletedNormally(mainResolveFuture),
                         CidrConcurrentUtilsKt.getIfCompletedNormally(fallbackResolveFuture));
    }
    finally {
      // Runs on every exit path, including exceptions, so no task is left running after the caller
      // has its result.
      indicator.cancel();
    }
  }

  public static void assertFoundSameSymbol(@NotNull Project project,
                                           @Nullable OCSymbol clangSymbol,
                                           @NotNull Supplier<OCSymbol> clionResolver) {
  }

  public static void assertFoundSameElement(@Nullable PsiElement clangElement,
                                            @NotNull Supplier<PsiElement> clionResolver) {
  }

  @Nullable
  private static <T> T takeNonNull(@Nullable T first, @Nullable T second) {
    return first != null ? first : second;
  }

  /**
   * Unwraps nested ExecutionExceptions down to the root cause. Control-flow exceptions such as the
   * platform's process cancellation must propagate instead of being logged; any other cause
   * returns normally so the caller can log it.
   */
  private static void rethrowIfNeeded(@NotNull ExecutionException ex) {
    Throwable thr = ex.getCause();
    while (thr instanceof ExecutionException) {
      thr = thr.getCause();
    }
    if (thr instanceof ControlFlowException) {
      ExceptionUtil.rethrow(thr);
    }
  }

  /**
   * Plain references drop C++ operator functions and null symbols; operator references keep only C++
   * operator functions; any other reference keeps everything, including nulls.
   */
  private static Predicate<OCSymbol> getSymbolsFilter(@NotNull PsiReference ref) {
    if (ref instanceof OCReferenceElement) {
      return sym -> sym != null && !(sym instanceof OCFunctionSymbol && ((OCFunctionSymbol)sym).isCppOperator());
    }
    else if (ref instanceof OCOperatorReference) {
      return sym -> (sym instanceof OCFunctionSymbol &&
                     ((OCFunctionSymbol)sym).isCppOperator());
    }
    else {
      // This branch keeps null symbols, so resolveSymbols can return nulls for references that are
      // neither plain nor operator references.
      return sym -> true;
    }
  }

  /**
   * For a plain reference it takes the first filtered symbol, with two substitutions: a struct is
   * replaced by the constructor chosen by overload resolution, and an interface predeclaration by
   * its definition. For an operator reference it takes the first operator function. When nothing
   * passes the filter, it falls back to the first non-null symbol of any kind, so a plain
   * reference that resolved only to operators still gets one.
   */
  @Nullable
  private static OCSymbol chooseBestSymbol(@NotNull List<PsiElement> elements, @NotNull PsiReference ref) {
    if (ref instanceof OCReferenceElement) {
      final Optional<OCSymbol> firstSymOrNone = toSymbolStream(elements).filter(getSymbolsFilter(ref)).findFirst();

      if (firstSymOrNone.isPresent()) {
        final OCSymbol firstSymbol = firstSymOrNone.get();

        // For example, the struct name in a call such as Foo(1, 2) becomes the matching
        // constructor; if no arguments or constructor are found, the struct itself is returned.
        if (firstSymbol instanceof OCStructSymbol) {
          final OCSymbol ctor = runClionOverloadResolutionForStruct((OCReferenceElement)ref, (OCStructSymbol)firstSymbol);
          if (ctor != null) {
            return ctor;
          }
        }
        else if (firstSymbol instanceof OCInterfaceSymbol) {
          final OCInterfaceSymbol interfaceSymbol = (OCInterfaceSymbol)firstSymbol;

          if (interfaceSymbol.isPredeclaration()) {
            // for a predeclaration try to get its definition if it exists
            final OCClassSymbol definitionSymbolSymbol = interfaceSymbol.getDefinitionSymbol(((OCReferenceElement)ref).getProject());

            if (definitionSymbolSymbol != null) {
              return definitionSymbolSymbol;
            }
          }
        }

        return firstSymbol;
      }
    }
    else if (ref instanceof OCOperatorReference) {
      final Optional<OCSymbol> firstOperatorOrNone = toSymbolStream(elements).filter(getSymbolsFilter(ref)).findFirst();
      if (firstOperatorOrNone.isPresent()) {
        return firstOperatorOrNone.get();
      }
    }
    return toSymbolStream(elements).filter(Objects::nonNull).findFirst().orElse(null);
  }

  @NotNull
  private static Stream<OCSymbol> toSymbolStream(@NotNull List<PsiElement> elements) {
    // Elements that are not symbol declarators are dropped, but a null from getSymbol stays in the
    // stream; callers remove nulls through their filters.
    return elements.stream().
      filter(element -> element instanceof OCSymbolDeclarator)
      .map(element -> ((OCSymbolDeclarator)element).getSymbol());
  }

  private static boolean canDoExternalResolve(@NotNull PsiReference ref) {
    if (!canDoExternalResolveRelaxed(ref.getElement().getProject())) {
      return false;
    } else if (OCElementUtil.isPartOfMacroSubstitution(ref.getElement())) {
      return false;
    }

    return true;
  }

  /**
   * Refuses when the PlatformUtils product check matches, when the prohibition counter is positive
   * (logging an error), when write access is held, or when no OCExternalResolver extension is
   * registered.
   */
  public static boolean canDoExternalResolveRelaxed(@NotNull Project project) {
    if (PlatformUtils.isAppCode()) return false;

    final int v = ourResolveProhibited.get();
    if (v > 0) {
      LOG.error("Clang resolving is prohibited!");
      return false;
    }
    else assert v == 0 : "Unexpected resolve prohibited value";

    if (ApplicationManager.getApplication().isWriteAccessAllowed()) {
      return false;
    }
    return !OCExternalResolver.EP_NAME.getExtensionList().isEmpty();
  }

  @Nullable
  private static List<PsiElement> doExternalResolve(@NotNull PsiReference ref) {
    PsiElement refElement = ref.getElement();
    PsiFile file = refElement.getContainingFile();
    if (file == null) return null;

    // File offset of the reference text: the element's text offset plus the range start inside it.
    // For example, 100 + 2 gives 102.
    final int offset = ref.getRangeInElement().getStartOffset() + refElement.getTextOffset();
    return doExternalResolve(file, offset);
  }

  @Nullable
  private static List<PsiElement> doExternalResolve(@NotNull PsiFile file, int offset) {
    // Resolvers are asked in extension-list order. The first one whose results map to at least one
    // PSI element wins, and later resolvers are not called. Empty results, or results that all
    // fail to map, move on to the next resolver.
    for(OCExternalResolver resolver : OCExternalResolver.EP_NAME.getExtensionList()) {
      final List<OCExternalResolver.Resolved> resolvedList = resolver.resolve(file, offset);
      if (!ContainerUtil.isEmpty(resolvedList)) {
        final List<PsiElement> psiElements = new ArrayList<>();
        for(OCExternalResolver.Resolved resolved : resolvedList) {
          // The request file URL is used only in the error message that toPsi builds.
          final PsiElement elem = toPsi(file.getProject(), resolved, file.getViewProvider().getVirtualFile().getUrl());
          if (elem != null) {
            psiElements.add(elem);
          }
        }
        if (!psiElements.isEmpty()) {
          return psiElements;
        }
      }
    }
    return null;
  }

  @Nullable
  private static VirtualFile getRefFile(@NotNull PsiReference ref) {
    PsiElement refElement = ref.getElement();
    PsiFile file = refElement.getContainingFile();
    if (file == null) return null;
    return file.getViewProvider().getVirtualFile();
  }

  @Nullable
  private static PsiElement toPsi(@NotNull final Project project, @NotNull OCExternalResolver.Resolved sym, @NotNull String requestFileUrl) {
    String path = sym.uri.getPath();
    // Candidate files are limited to project sources and libraries, and the resolved line is
    // passed along to help pick between them. Without a match the location is dropped.
    VirtualFile targetVirtualFile = CidrLangUtil.findBestFile(project, path, sym.line, vf -> OCSearchScope.isInProjectSourcesOrLibraries(project, vf));
    if (targetVirtualFile == null) return null;

    final Document document = FileDocumentManager.getInstance().getDocument(targetVirtualFile);
    if (document == null) return null;
    final PsiFile targetPsiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (targetPsiFile == null) return null;

    // Lines are zero-based, as getLineStartOffset expects, so a line equal to the line count is
    // already out of range. Throwing here aborts the whole resolve rather than skipping this one
    // location.
    if (sym.line >= document.getLineCount()) {
      StringBuilder message = new StringBuilder("Requested line ").append(sym.line).append(" of ").append(document.getLineCount()).append(" in ").append(targetVirtualFile.getUrl()).append(" when looking for resolved ").append(sym);
      message.append("; ");
      message.append("request file was ").append(requestFileUrl);
      throw new IndexOutOfBoundsException(message.toString());
    }
    // The column is added as a character count with no check against the line length. For example,
    // a line starting at 120 with column 4 gives 124.
    final int offset = document.getLineStartOffset(sym.line) + sym.column;
    return findAppropriateElement(targetPsiFile, offset);
  }

  @Nullable
  public static PsiElement findAppropriateElement(@NotNull PsiFile file, int offset) {
    PsiElement clangElement = file.findElementAt(offset);
    if (clangElement == null) return null;

    // special case for symbols in macros
    final OCMacroCall macroCall = PsiTreeUtil.getParentOfType(clangElement, OCMacroCall.class);
    if (macroCall != null && clangElement instanceof LeafPsiElement && ((LeafPsiElement)clangElement).getElementType() == OCTokenTypes.IDENTIFIER) {
      String idName = OCElementUtil.getIdentifierName(clangElement);
      if (!StringUtil.isEmpty(idName)) {
        for (ForeignLeafPsiElement foreignLeaf : PsiTreeUtil.findChildrenOfType(macroCall.getNextSibling(), ForeignLeafPsiElement.class)) {
          if (foreignLeaf.getElementType() == OCTokenTypes.IDENTIFIER && idName.equals(OCElementUtil.getIdentifierName(foreignLeaf))) {
            clangElement = foreignLeaf;
            break;
          }
        }
      }
    }

    // The found element or its direct parent is returned when it declares a symbol.
    if (clangElement instanceof OCSymbolDeclarator) return clangElement;
    if (clangElement.getParent() instanceof OCSymbolDeclarator) return clangElement.getParent();

    // Handles a keyword leaf directly inside a declaration. The first declarator is the default,
    // and any later declarator whose range contains the offset replaces it. For example, with
    // declarators a and b and the offset inside b, the result is b; with the offset in neither, it
    // is a.
    if (clangElement instanceof LeafPsiElement &&
        OCTokenTypes.KEYWORDS.contains(((LeafPsiElement)clangElement).getElementType()) &&
        clangElement.getParent() instanceof OCDeclaration) {
      OCDeclaration decl = (OCDeclaration)clangElement.getParent();
      List<OCDeclarator> declarators = decl.getDeclarators();
      PsiElement bestDeclarator = null;

      for (OCDeclarator declarator : declarators) {
        if (bestDeclarator == null) {
          bestDeclarator = declarator;
        }
        else if (declarator.getTextRange().contains(offset)) {
          bestDeclarator = declarator;
        }
      }

      // A declaration without declarators falls back to the first symbol-declaring child of its
      // type element.
      if (bestDeclarator == null && decl.getTypeElement() != null) {
        OCTypeElement typeElement = decl.getTypeElement();
        for (PsiElement child : typeElement.getChildren()) {
          if (child instanceof OCSymbolDeclarator) {
            bestDeclarator = child;
            break;
          }
        }
      }

      // Without any candidate, the keyword leaf itself is returned.
      return bestDeclarator != null ? bestDeclarator : clangElement;
    }
    return clangElement;
  }

  /**
   * The item's offset counts characters in the file's on-disk content, which can differ from the
   * document. It is decoded with the file charset, converted to a line and column, and then back
   * to an offset in the document text. When the conversion yields no line and column, the raw
   * offset is kept; a read failure or a negative result gives null.
   */
  @Nullable
  public static PsiElement clangdCompletionItem2PsiElement(@NotNull Project project,
                                                           @NotNull ClangdBridgeCompletionItem item) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    if (item.getFromFile() == null) return null;

    final VirtualFile virtualFile = VirtualFileManager.getInstance().findFileByUrl(VfsUtilCore.pathToUrl(item.getFromFile()));
    if (virtualFile == null) return null;

    final PsiManager psiManager = PsiManager.getInstance(project);
    final PsiFile psiFile = psiManager.findFile(virtualFile);
    if (psiFile == null) return null;

    final Document document = PsiDocumentManager.getInstance(psiManager.getProject()).getDocument(psiFile);
    if (document == null) return null;

    int offset = item.getFromFileOffset();
    if (offset < 0) return null;

    try {
      final String rawContent = new String(virtualFile.contentsToByteArray(), virtualFile.getCharset());

      LineColumn lc = StringUtil.offsetToLineColumn(rawContent, offset);
      if (lc != null) {
        offset = StringUtil.lineColToOffset(document.getCharsSequence(), lc.line, lc.column);
      }
    }
    catch (IOException ignored) {
      return null;
    }

    if (offset < 0) return null;

    return findAppropriateElement(psiFile, offset);
  }

  @Nullable
  private static OCSymbol runClionOverloadResolutionForStruct(@NotNull OCReferenceElement referenceElement,
                                                              @NotNull OCStructSymbol clangSymbol) {
    final OCStructType type = new OCStructType(clangSymbol);

    // Enums are not run through constructor resolution, and the caller keeps the struct symbol.
    if (type.isEnum() || type.isEnumClass()) {
      return null;
    }

    OCResolveContext context = OCResolveContext.forPsi(referenceElement);

    Ref<List<OCExpression>> argsRef = Ref.create();
    Ref<OCArgumentsList<OCExpression>> argumentsRef = Ref.create();
    // Collects the call arguments around the reference. When none can be found, null is returned
    // and chooseBestSymbol falls back to the struct.
    if (!OCReferenceElementImpl.findArgumentsFromContext(referenceElement, context, argsRef, argumentsRef)) return null;

    // Overload resolution runs with this struct as the only candidate.
    return OCReferenceElementImpl.resolveToConstructors(
      referenceElement,
      Collections.singleton(clangSymbol),
      type,
      argumentsRef.get(),
      context
    );
  }

  @NotNull
  private static String toMessageWithRef(@NotNull Throwable original, @NotNull PsiReference ref) {
    try {
      final PsiElement element = ref.getElement();
      final PsiFile file = element.getContainingFile();
      return "When resolving " + OCElementUtil.getElementDebugName(element) + " at " + file.getName() + ":" + (element.getTextOffset() + ref.getRangeInElement().getStartOffset()) + " happened [" + original.getMessage() + "]";
    }
    catch (Throwable thr) {
      return original.getMessage();
    }
  }

  @NotNull
  private static String toMessageWithOffset(@NotNull Throwable original, @NotNull PsiFile file, int offset) {
    try {
      return "When resolving " + file.getName() + ":" + offset + " happened [" + original.getMessage() + "]";
    }
    catch (Throwable thr) {
      return original.getMessage();
    }
  }

  /**
   * Runs the task on a pooled thread inside a read action and under the shared indicator. Every
   * outcome, including thrown exceptions and cancellation, is passed through the returned future
   * rather than thrown on the pool thread.
   */
  private static <T> @NotNull CompletableFuture<T> onPooledThread(@NotNull Callable<? extends T> task, @NotNull ProgressIndicator indicator) {
    CompletableFuture<T> result = new CompletableFuture<>();

    ApplicationManager.getApplication().
      executeOnPooledThread(
        () -> ProgressManager.getInstance().executeProcessUnderProgress(
          () -> ReadAction.run(() -> {
            try {
              // A task whose indicator was cancelled before it started fails at once without
              // calling the task.
              ProgressManager.checkCanceled();
              result.complete(task.call());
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
}
