/*
 * Resolves C/C++/Objective-C references by asking each registered OCExternalResolver extension for
 * the targets at a file offset. It maps every returned file path, line and column back to a PSI
 * element, turns those elements into OCSymbols, and filters or ranks the symbols for the kind of
 * reference. Every entry point first passes a gate. The gate rejects calls made under write
 * access, calls made while the per-thread prohibition counter is raised, and calls made when no
 * resolver is registered. A separate helper runs a main and a fallback resolver on pooled threads
 * under one shared progress indicator. It returns the first useful answer and cancels the other
 * resolver.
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
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.tree.ForeignLeafPsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrLogService;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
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

/**
 * Holds only static helpers. The one piece of shared state is the thread-local prohibition
 * counter.
 */
@SuppressWarnings("AssignmentToForLoopParameter")
public final class ExternalResolveUtils {
  /**
   * Nesting depth of prohibitClangResolve calls on the current thread. Any value above zero makes
   * canDoExternalResolveRelaxed log an error and refuse, and every public resolve entry point
   * checks it. The counter is per thread, so a prohibition on one thread does not affect
   * resolution started on a pooled thread.
   */
  private static final ThreadLocal<Integer> ourResolveProhibited = ThreadLocal.withInitial(() -> 0);

  /**
   * Calls may nest. Each one must later be matched by allowClangResolve on the same thread, or
   * resolution stays blocked on that thread.
   */
  public static void prohibitClangResolve() {
    assert ourResolveProhibited.get() >= 0: "Unbalanced prohibitClangResolve()";
    ourResolveProhibited.set(ourResolveProhibited.get() + 1);
  }

  /**
   * The assertion catches more allow calls than prohibit calls, but only when assertions are
   * enabled. Without them the counter can go negative.
   */
  public static void allowClangResolve() {
    assert ourResolveProhibited.get() > 0: "Unbalanced allowClangResolve()";
    ourResolveProhibited.set(ourResolveProhibited.get() - 1);
  }

  private static final @NotNull Logger LOG = Logger.getInstance(ExternalResolveUtils.class.getName());

  /**
   * Returns null when the gate refuses or no resolver produces an element. Otherwise returns every
   * symbol that passes getSymbolsFilter, so the list can be empty when all of them are filtered
   * out.
   */
  public static @Nullable List<OCSymbol> resolveSymbols(final @NotNull PsiReference ref) {
    if (!canDoExternalResolve(ref)) {
      return null;
    }

    final List<PsiElement> elements = doExternalResolve(ref);

    return elements != null
           ? toSymbolStream(elements).filter(getSymbolsFilter(ref)).collect(Collectors.toList())
           : null;
  }

  /**
   * Uses the same gate and lookup as resolveSymbols, but narrows the result to one symbol through
   * chooseBestSymbol. That step may also substitute a constructor or a class definition.
   */
  public static @Nullable OCSymbol resolveSymbol(final @NotNull PsiReference ref) {
    if (!canDoExternalResolve(ref)) {
      return null;
    }

    final List<PsiElement> elements = doExternalResolve(ref);

    return elements != null ? chooseBestSymbol(elements, ref) : null;
  }

  /**
   * Works on a raw offset with no reference, so only the relaxed gate applies and there is no
   * macro-substitution check. Returns the mapped elements unconverted and unfiltered.
   */
  public static PsiElement @Nullable [] resolveElements(final @NotNull PsiFile file, final int offset) {
    if (!canDoExternalResolveRelaxed(file.getProject())) {
      return null;
    }

    final List<PsiElement> elements = doExternalResolve(file, offset);

    return elements != null ? elements.toArray(PsiElement.EMPTY_ARRAY) : null;
  }

  /**
   * On the dispatch thread, without write access and with external resolve allowed, the two
   * resolvers race. The main resolver gets a 15 ms head start, and a null from the secondary
   * resolver counts as a final answer. Elsewhere they run sequentially on the calling thread, and
   * the secondary resolver runs only when the main one returns null.
   */
  public static <T> T findCombined(final @NotNull PsiReference ref,
                                   final @NotNull Function<PsiReference, T> mainResolver,
                                   final @NotNull Function<PsiReference, T> secondaryResolver) {
    //noinspection VariableNotUsedInsideIf
    if (ApplicationManager.getApplication().isDispatchThread() && !ApplicationManager.getApplication().isWriteAccessAllowed() &&
        canDoExternalResolve(ref)) {
      // The file itself is not used. Its presence only decides between the parallel and sequential
      // paths.
      final VirtualFile file = getRefFile(ref);
      if (file != null) {
        //noinspection SSBasedInspection
        return findInParallel(
          15,
          () -> mainResolver.apply(ref),
          () -> secondaryResolver.apply(ref),
          false,
          true);
      }
      // No containing file: resolve sequentially below
    }

    final T mainResult = mainResolver.apply(ref);
    if (mainResult != null) {
      return mainResult;
    }

    return secondaryResolver.apply(ref);
  }

  /**
   * Convenience overload in which a null from either resolver is never final, so the method keeps
   * waiting for a non-null value until both resolvers have finished.
   */
  public static <T> T findInParallel(final long mainResolverTimeoutMs,
                                     final @NotNull Callable<? extends T> mainResolver,
                                     final @NotNull Callable<? extends T> fallbackResolver) {
    return findInParallel(mainResolverTimeoutMs, mainResolver, fallbackResolver, false, false);
  }

  /**
   * Waits in four stages. First it waits for the main resolver alone up to the timeout. Then it
   * waits for either resolver, takes any non-null value (main first), or a null that the caller
   * accepts. Finally it waits for both. Example: main returns null at 5 ms while the fallback is
   * still running. The first wait yields null, and anyOf completes on main. If
   * acceptNullFromMainResolver is set, null is returned at once; otherwise the method waits for
   * the fallback and returns its value.
   */
  public static <T> T findInParallel(final long mainResolverTimeoutMs,
                                     final @NotNull Callable<? extends T> mainResolver,
                                     final @NotNull Callable<? extends T> fallbackResolver,
                                     final boolean acceptNullFromMainResolver,
                                     final boolean acceptNullFromFallbackResolver) {

    // Both tasks run inside read actions on pooled threads. A caller holding write access would
    // keep those read actions from starting while it waits for them.
    assert !ApplicationManager.getApplication().isWriteAccessAllowed();

    // Shared by both tasks, so the single cancel in the finally block stops whichever resolver is
    // still running once an answer is chosen or an exception escapes.
    ProgressIndicatorBase indicator = new ProgressIndicatorBase();
    try {
      CompletableFuture<T> mainResolveFuture = onPooledThread(mainResolver, indicator);
      CompletableFuture<T> fallbackResolveFuture = onPooledThread(fallbackResolver, indicator);

      T result = null;

      // first try wait for main resolver with some timeout
      try {
        // A timeout or a failed main resolver leaves result null, which hands control to the later
        // stages.
        result = CidrConcurrentUtilsKt.waitCancelAware(mainResolveFuture, mainResolverTimeoutMs, "main resolver");
      }
      catch (ExecutionException ex) {
        // Cancellation-type causes propagate to the caller. Any other failure is logged once and
        // treated as a missing result.
        rethrowIfNeeded(ex);
        CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
      }
      catch (TimeoutException ignored) {
        // result remains null
      }

      if (result != null) {
        return result;
      }

      // then wait for any of resolvers to complete
      try {
        CidrConcurrentUtilsKt.waitCancelAware(CompletableFuture.anyOf(mainResolveFuture, fallbackResolveFuture),
                                              "main or fallback resolver");
      }
      catch (ExecutionException ex) {
        rethrowIfNeeded(ex);
        CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
      }

      // Prefers main's value when both are non-null. A resolver that failed or has not finished
      // contributes nothing here.
      result = takeNonNull(CidrConcurrentUtilsKt.getIfCompletedNormally(mainResolveFuture),
                           CidrConcurrentUtilsKt.getIfCompletedNormally(fallbackResolveFuture));
      if (result != null) {
        return result;
      }

      // if main resolver has accepted null check its result
      if (acceptNullFromMainResolver && CidrConcurrentUtilsKt.isCompletedNormally(mainResolveFuture)) {
        return CidrConcurrentUtilsKt.getIfCompletedNormally(mainResolveFuture);
      }

      // if fallback resolver has accepted null check its result
      if (acceptNullFromFallbackResolver && CidrConcurrentUtilsKt.isCompletedNormally(fallbackResolveFuture)) {
        return CidrConcurrentUtilsKt.getIfCompletedNormally(fallbackResolveFuture);
      }

      // then wait for both resolvers to complete
      try {
        // Last resort: after both have finished, return whichever non-null value exists, or null.
        CidrConcurrentUtilsKt.waitCancelAware(CompletableFuture.allOf(mainResolveFuture, fallbackResolveFuture),
                                              "main and fallback resolver");
      }
      catch (ExecutionException ex) {
        rethrowIfNeeded(ex);
        CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
      }

      return takeNonNull(CidrConcurrentUtilsKt.getIfCompletedNormally(mainResolveFuture),
                         CidrConcurrentUtilsKt.getIfCompletedNormally(fallbackResolveFuture));
    }
    finally {
      indicator.cancel();
    }
  }

  @SuppressWarnings("unused")
  public static void assertFoundSameSymbol(@NotNull Project project, @Nullable OCSymbol clangSymbol,
                                           @NotNull Supplier<OCSymbol> clionResolver) {
    // No-op
  }

  @SuppressWarnings("unused")
  public static void assertFoundSameElement(@Nullable PsiElement clangElement, @NotNull Supplier<PsiElement> clionResolver) {
    // No-op
  }

  private static <T> @Nullable T takeNonNull(@Nullable T first, @Nullable T second) {
    return first != null ? first : second;
  }

  /**
   * Unwraps nested ExecutionException layers to find the real cause. A ControlFlowException, such
   * as a progress cancellation, must propagate rather than be logged as a resolver warning.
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
   * Plain references skip C++ operator functions, and operator references keep only C++ operator
   * functions. Nulls are dropped because declarators may have no symbol.
   */
  private static Predicate<OCSymbol> getSymbolsFilter(final @NotNull PsiReference ref) {
    if (ref instanceof OCReferenceElement) {
      // Declarators may yield null symbols
      return (sym) -> sym != null && !(sym instanceof OCFunctionSymbol && ((OCFunctionSymbol)sym).isCppOperator());
    }
    else if (ref instanceof OCOperatorReference) {
      return (sym) -> sym instanceof OCFunctionSymbol && ((OCFunctionSymbol)sym).isCppOperator();
    }
    else {
      // Other reference kinds keep every symbol, null ones included.
      return (sym) -> true;
    }
  }

  /**
   * For a plain reference it takes the first symbol that passes the filter, but replaces a struct
   * with the constructor chosen by overload resolution and a predeclared interface with its
   * definition. For an operator reference it takes the first operator function. When nothing
   * matches, it returns the first non-null symbol while ignoring the filter. For example, if the
   * only element is an operator function reached from a plain reference, the filter drops it, but
   * the last line still returns it.
   */
  private static @Nullable OCSymbol chooseBestSymbol(final @NotNull List<PsiElement> elements,
                                                     final @NotNull PsiReference ref) {
    if (ref instanceof OCReferenceElement) {
      final Optional<OCSymbol> firstSymOrNone = toSymbolStream(elements)
        .filter(getSymbolsFilter(ref))
        .findFirst();
      if (firstSymOrNone.isPresent()) {
        final OCSymbol firstSymbol = firstSymOrNone.get();
        if (firstSymbol instanceof OCStructSymbol) {
          // When no constructor can be determined (enum, no call arguments, or no match), the
          // struct symbol itself is returned below.
          final OCSymbol ctor = runClionOverloadResolutionForStruct((OCReferenceElement)ref, (OCStructSymbol)firstSymbol);
          if (ctor != null) {
            return ctor;
          }
        }
        else if (firstSymbol instanceof OCInterfaceSymbol) {
          // Find definition
          final OCInterfaceSymbol interfaceSymbol = (OCInterfaceSymbol)firstSymbol;
          // Only a forward declaration is swapped. If the project has no definition, the
          // predeclaration is kept.
          if (interfaceSymbol.isPredeclaration()) {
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
      final Optional<OCSymbol> firstOperatorOrNone = toSymbolStream(elements)
        .filter(getSymbolsFilter(ref))
        .findFirst();
      if (firstOperatorOrNone.isPresent()) {
        return firstOperatorOrNone.get();
      }
    }
    return toSymbolStream(elements).filter(sym -> sym != null).findFirst().orElse(null);
  }

  /**
   * Elements that do not declare symbols are dropped and order is kept. getSymbol may return null,
   * so the stream can carry nulls that callers filter out.
   */
  private static @NotNull Stream<OCSymbol> toSymbolStream(final @NotNull List<PsiElement> elements) {
    final Stream<OCSymbol> symStream = elements.stream()
      .filter(element -> element instanceof OCSymbolDeclarator)
      .map(element -> ((OCSymbolDeclarator)element).getSymbol());
    return symStream;
  }

  /**
   * Adds a check to the relaxed gate: references whose element is part of a macro substitution are
   * never sent to external resolvers.
   */
  private static boolean canDoExternalResolve(final @NotNull PsiReference ref) {
    if (!canDoExternalResolveRelaxed(ref.getElement().getProject())) {
      return false;
    }
    if (OCElementUtil.isPartOfMacroSubstitution(ref.getElement())) {
      return false;
    }
    return true;
  }

  /**
   * Checks in order: the PlatformUtils product check, the per-thread prohibition counter, write
   * access, then whether any OCExternalResolver extension is registered. The first failing check
   * returns false.
   */
  public static boolean canDoExternalResolveRelaxed(@NotNull Project project) {
    if (PlatformUtils.isAppCode()) {
      return false;
    }

    final int resolveProhibitedValue = ourResolveProhibited.get();

    if (resolveProhibitedValue > 0) {
      LOG.error("Clang resolving is prohibited!");
      return false;
    }

    // A negative value here means allowClangResolve was called more often than
    // prohibitClangResolve.
    assert resolveProhibitedValue == 0: "Unexpected resolve prohibited value";

    if (ApplicationManager.getApplication().isWriteAccessAllowed()) {
      return false;
    }

    return !OCExternalResolver.EP_NAME.getExtensionList().isEmpty();
  }

  private static @Nullable List<PsiElement> doExternalResolve(final @NotNull PsiReference ref) {
    final PsiElement refElement = ref.getElement();

    final PsiFile file = refElement.getContainingFile();
    if (file == null) return null;

    // The absolute offset of the reference text. For example, an element starting at file offset
    // 100 whose reference range begins at 4 gives 104.
    int offset = ref.getRangeInElement().getStartOffset() + refElement.getTextOffset();

    return doExternalResolve(file, offset);
  }

  /**
   * Tries resolvers in extension order. The first one whose results map to at least one PSI
   * element wins. A resolver whose results all fail to map lets the next one try. Returns null,
   * never an empty list.
   */
  private static @Nullable List<PsiElement> doExternalResolve(final @NotNull PsiFile file, final int offset) {
    for (OCExternalResolver resolver : OCExternalResolver.EP_NAME.getExtensionList()) {
      final List<OCExternalResolver.Resolved> resolvedList = resolver.resolve(file, offset);
      if (!ContainerUtil.isEmpty(resolvedList)) {
        final List<PsiElement> psiElements = new ArrayList<>();
        for (OCExternalResolver.Resolved resolved : resolvedList) {
          // The request file URL is used only in the error message that toPsi builds for an
          // out-of-range line.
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

  /**
   * Returns the virtual file behind the reference's containing PSI file, or null when there is no
   * containing file.
   */
  private static @Nullable VirtualFile getRefFile(final @NotNull PsiReference ref) {
    final PsiElement refElement = ref.getElement();

    final PsiFile file = refElement.getContainingFile();
    if (file == null) return null;

    return file.getViewProvider().getVirtualFile();
  }

  /**
   * Converts one resolver result into a PSI element. It picks the best file for the reported path,
   * gets its document and PSI, converts the line and column to an offset, and lets
   * findAppropriateElement choose the element there. It returns null when any of these lookups
   * fail.
   */
  private static @Nullable PsiElement toPsi(final @NotNull Project project,
                                            final @NotNull OCExternalResolver.Resolved sym,
                                            final @NotNull String requestFileUrl) {
    final String path = sym.uri.getPath();
    final VirtualFile targetVirtualFile = findBestFile(project, path, sym.line);
    if (targetVirtualFile == null) {
      // Cannot find file
      return null;
    }

    final Document document = FileDocumentManager.getInstance().getDocument(targetVirtualFile);
    if (document == null) return null;

    final PsiFile targetPsiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (targetPsiFile == null) return null;

    // findBestFile already skips files with too few lines. If the line is still out of range, this
    // reports the line count and both file URLs instead of failing deeper inside the document.
    if (sym.line >= document.getLineCount()) {
      StringBuilder message = new StringBuilder()
        .append("Requested line ").append(sym.line)
        .append(" of ").append(document.getLineCount())
        .append(" in ").append(targetVirtualFile.getUrl())
        .append(" when looking for resolved ").append(sym);
      message.append("; ");
      message.append("request file was ").append(requestFileUrl);
      throw new IndexOutOfBoundsException(message.toString());
    }

    int offset = document.getLineStartOffset(sym.line) + sym.column;

    return findAppropriateElement(targetPsiFile, offset);
  }

  /**
   * Chooses the PSI element that best represents a resolver target at an offset. The order is: the
   * symbol declarator at or just above the leaf, then a declarator of a declaration whose keyword
   * was hit, and otherwise the leaf itself. It returns null only when the offset has no element.
   */
  @Nullable
  public static PsiElement findAppropriateElement(@NotNull PsiFile file, int offset) {
    PsiElement clangElement = file.findElementAt(offset);
    if (clangElement == null) return null;

    // Inside a macro call, prefer the matching identifier among the foreign leaves that follow the call
    OCMacroCall macroCall = PsiTreeUtil.getParentOfType(clangElement, OCMacroCall.class);
    // Applies only to identifier leaves with a non-empty name. The first foreign identifier leaf
    // with the same name replaces the leaf. If none matches, the original leaf is kept.
    if (macroCall != null && clangElement instanceof LeafPsiElement && ((LeafPsiElement)clangElement).getElementType() == OCTokenTypes.IDENTIFIER) {
      String idName = OCElementUtil.getIdentifierName(clangElement);
      if (!StringUtil.isEmpty(idName)) {
        PsiElement nextSibling = macroCall.getNextSibling();
        Collection<ForeignLeafPsiElement> foreignLeafPsiElements = PsiTreeUtil.findChildrenOfType(nextSibling, ForeignLeafPsiElement.class);
        for (ForeignLeafPsiElement foreignLeaf : foreignLeafPsiElements) {
          if (foreignLeaf.getElementType() == OCTokenTypes.IDENTIFIER && idName.equals(OCElementUtil.getIdentifierName(foreignLeaf))) {
            clangElement = foreignLeaf;
            break;
          }
        }
      }
    }

    // Only the leaf itself and its direct parent are checked for being a symbol declarator. Higher
    // ancestors are not searched.
    if (clangElement instanceof OCSymbolDeclarator) {
      return clangElement;
    }
    else if (clangElement.getParent() instanceof OCSymbolDeclarator) {
      return clangElement.getParent();
    }
    else if (clangElement instanceof LeafPsiElement && OCTokenTypes.KEYWORDS.contains(((LeafPsiElement)clangElement).getElementType()) &&
             clangElement.getParent() instanceof OCDeclaration) {
      // A keyword of a declaration: take the declarator containing the offset (or the first one),
      // otherwise a symbol declarator from the type element
      OCDeclaration decl = (OCDeclaration)clangElement.getParent();
      List<OCDeclarator> declarators = decl.getDeclarators();
      PsiElement bestElement = null;
      // The first declarator is the default. A later declarator replaces it only when its text
      // range contains the offset, so the last containing declarator wins.
      for (OCDeclarator declarator : declarators) {
        if (bestElement == null) {
          bestElement = declarator;
        }
        else {
          if (declarator.getTextRange().contains(offset)) {
            bestElement = declarator;
          }
        }
      }

      // Reached only when the declaration has no declarators at all. The first symbol-declaring
      // child of the type element is used, for example a struct declared without variables.
      if (bestElement == null && decl.getTypeElement() != null) {
        OCTypeElement typeElement = decl.getTypeElement();
        for (PsiElement child : typeElement.getChildren()) {
          if (child instanceof OCSymbolDeclarator) {
            bestElement = child;
            break;
          }
        }
      }
      return bestElement != null ? bestElement : clangElement;
    }

    return clangElement;
  }

  /**
   * Returns null for enums and enum classes, and whenever the call arguments cannot be found from
   * the reference's context. Otherwise it runs constructor overload resolution limited to this one
   * struct. The caller falls back to the struct symbol whenever the result is null.
   */
  private static @Nullable OCSymbol runClionOverloadResolutionForStruct(@NotNull OCReferenceElement referenceElement,
                                                                        @NotNull OCStructSymbol clangSymbol) {
    final OCStructType type = new OCStructType(clangSymbol);
    final boolean isEnum = type.isEnum() || type.isEnumClass();
    if (isEnum) {
      return null;
    }
    else {
      // Class instantiation, try do overload resolution for constructors

      final OCResolveContext context = OCResolveContext.forPsi(referenceElement);

      final Ref<List<OCExpression>> argsRef = Ref.create();
      final Ref<OCArgumentsList<OCExpression>> argumentsRef = Ref.create();
      if (!OCReferenceElementImpl.findArgumentsFromContext(referenceElement, context, argsRef, argumentsRef)) {
        return null;
      }

      return OCReferenceElementImpl.resolveToConstructors(referenceElement, Collections.singleton(clangSymbol), type,
                                                          argumentsRef.get(), context);
    }
  }

  private static @NotNull String toMessageWithRef(final @NotNull Throwable original, final @NotNull PsiReference ref) {
    try {
      final PsiElement element = ref.getElement();
      final PsiFile file = element.getContainingFile();
      return "When resolving " +
             OCElementUtil.getElementDebugName(element) +
             " at " + file.getName() + ":" + (element.getTextOffset() + ref.getRangeInElement().getStartOffset()) +
             " happened [" + original.getMessage() + "]";
    } catch (Throwable thr) {
      return original.getMessage();
    }
  }

  private static @NotNull String toMessageWithOffset(final @NotNull Throwable original, final @NotNull PsiFile file, final int offset) {
    try {
      return "When resolving " +
             file.getName() + ":" + offset +
             " happened [" + original.getMessage() + "]";
    } catch (Throwable thr) {
      return original.getMessage();
    }
  }

  /**
   * Runs the task on a pooled thread inside a read action and under the given indicator. The
   * future carries either the return value or any Throwable the task raised. Checking cancellation
   * first means a task that starts after the indicator was cancelled completes exceptionally
   * without calling the task.
   */
  private static @NotNull <T> CompletableFuture<T> onPooledThread(final @NotNull Callable<? extends T> task,
                                                                  final @NotNull ProgressIndicator indicator) {
    CompletableFuture<T> result = new CompletableFuture<>();

    ApplicationManager.getApplication().executeOnPooledThread(() ->
      ProgressManager.getInstance().executeProcessUnderProgress(() -> ReadAction.run(() -> {
        try {
          ProgressManager.checkCanceled();
          result.complete(task.call());
        } catch (Throwable thr) {
          result.completeExceptionally(thr);
        }
      }), indicator)
    );

    return result;
  }

  /**
   * Among cached files for the path, keeps only those in project sources or libraries whose
   * document has more lines than requestedLine. The one with the highest document modification
   * stamp wins, and on a tie the first one is kept. For example, stamps 5 and 9 select the file
   * stamped 9. If none qualifies, any file found at the path is accepted, provided it has enough
   * lines.
   */
  public static @Nullable VirtualFile findBestFile(final @NotNull Project project,
                                                   final @NotNull String path,
                                                   final int requestedLine) {
    // collect all candidates and choose the best
    long targetStamp = 0;
    VirtualFile targetVirtualFile = null;
    for (VirtualFile file : LocalFileSystem.getInstance().findCachedFilesForPath(path)) {
      if (!OCSearchScope.isInProjectSourcesOrLibraries(project, file)) {
        // Outside project sources and libraries
        continue;
      }

      final Document document = FileDocumentManager.getInstance().getDocument(file);
      if (document == null || requestedLine >= document.getLineCount()) {
        continue; // Invalid file
      }

      if (targetVirtualFile == null) {
        targetVirtualFile = file;
        targetStamp = document.getModificationStamp();
      }
      else {
        // Prefer the most recently modified document
        final long curStamp = document.getModificationStamp();
        if (curStamp > targetStamp) {
          targetVirtualFile = file;
          targetStamp = curStamp;
        }
      }
    }
    if (targetVirtualFile == null) {
      // Fall back to any file at this path
      final VirtualFile file = VfsUtil.findFile(new File(path).toPath(), false);
      if (file != null) {
        final Document document = FileDocumentManager.getInstance().getDocument(file);
        if (document != null && requestedLine < document.getLineCount()) {
          targetVirtualFile = file;
        }
      }
    }

    return targetVirtualFile;
  }
}
