/*
 * Runs clangd-backed data-flow analysis on a C-family file and turns the resulting relations into
 * inspection problems with quick fixes. run takes DFA input tuples from the clangd parse and feeds
 * them through OCContextSensitiveBuilder into a relation provider. It builds the relation plan for
 * a context-sensitive and a context-insensitive variant side by side under one time limit, and
 * waits on Result.class until both are done. It then decodes named relations (constant conditions,
 * null dereferences, unreachable code, unused values, and more) with processElements and reports
 * them through the registerWarnings overloads. Fix factories and message functions receive the
 * same decoded tuples. runStandalone and main replay tuples from a JSON file and print every
 * relation.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.concurrency.SensitiveProgressWrapper;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCInspectionsBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangQuickFixFactoryKt;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow.RMLLogPanel;
import com.jetbrains.cidr.lang.dfa.OCControlFlowBuilder;
import com.jetbrains.cidr.lang.dfa.OCControlFlowGraph;
import com.jetbrains.cidr.lang.dfa.OCInstruction;
import com.jetbrains.cidr.lang.dfa.OCLocalDefinitionsSearcher;
import com.jetbrains.cidr.lang.inspections.DFARunner;
import com.jetbrains.cidr.lang.inspections.OCDFAInspection;
import com.jetbrains.cidr.lang.inspections.OCInspection;
import com.jetbrains.cidr.lang.inspections.OCInspections;
import com.jetbrains.cidr.lang.inspections.SimplifyInspectionKt;
import com.jetbrains.cidr.lang.legacy.inspections.OCSimplifyInspectionLegacy;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafElement;
import com.jetbrains.cidr.lang.psi.OCBinaryExpression;
import com.jetbrains.cidr.lang.psi.OCCallable;
import com.jetbrains.cidr.lang.psi.OCClassDeclaration;
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer;
import com.jetbrains.cidr.lang.psi.OCConditionalExpression;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCIfStatement;
import com.jetbrains.cidr.lang.psi.OCLoopStatement;
import com.jetbrains.cidr.lang.psi.OCParameterList;
import com.jetbrains.cidr.lang.psi.OCPostfixExpression;
import com.jetbrains.cidr.lang.psi.OCPrefixExpression;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCStatement;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.OCStructuredBindingDeclaration;
import com.jetbrains.cidr.lang.psi.visitors.OCRecursiveVisitor;
import com.jetbrains.cidr.lang.quickfixes.OCAddInitializerIntentionAction;
import com.jetbrains.cidr.lang.quickfixes.OCChangeElementIntentionAction;
import com.jetbrains.cidr.lang.quickfixes.OCChangeGCCAttributeIntentionAction;
import com.jetbrains.cidr.lang.quickfixes.OCInlineParameterFix;
import com.jetbrains.cidr.lang.quickfixes.OCRemoveDeclarationButInitializerIntentionAction;
import com.jetbrains.cidr.lang.quickfixes.OCRemoveDeclarationIntentionAction;
import com.jetbrains.cidr.lang.quickfixes.OCRemoveInitializerIntentionAction;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.OCSymbolWithParent;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.types.OCIntType;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeParameterType;
import com.jetbrains.cidr.lang.util.OCElementFactory;
import com.jetbrains.cidr.lang.util.OCElementUtil;
import com.jetbrains.cidr.lang.util.OCElementsRange;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;
import com.jetbrains.sourceglider.ManagerInstancesProvider;
import com.jetbrains.sourceglider.atttributes.Attribute;
import com.jetbrains.sourceglider.bdd.BDDMemoryOverflowException;
import com.jetbrains.sourceglider.contextSensitive.DFAException;
import com.jetbrains.sourceglider.contextSensitive.DFATuple;
import com.jetbrains.sourceglider.contextSensitive.DFATuplesConsumer;
import com.jetbrains.sourceglider.contextSensitive.OCContextSensitiveBuilder;
import com.jetbrains.sourceglider.relations.IRelation;
import com.jetbrains.sourceglider.repositories.RelationsRepository;
import com.jetbrains.sourceglider.scripts.rml.ProfileManager;
import com.jetbrains.sourceglider.ui.DummyThreadCallback;
import com.jetbrains.sourceglider.ui.Task;
import com.jetbrains.sourceglider.ui.ThreadCallback;
import com.jetbrains.sourceglider.ui.console.RelationsConsole;
import com.jetbrains.sourceglider.ui.console.StringConsole;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements DFARunner by doing all its work in run, while buildVisitor contributes nothing per
 * element. Only one analysis runs at a time in the JVM, because run holds the class lock for its
 * whole reporting phase.
 */
public class OCDFAInspectionRunner implements DFARunner {
  private static final Logger LOG = Logger.getInstance(OCDFAInspectionRunner.class.getName());

  /**
   * Compile-time switches: when set, RML profiling is requested through the options map, and the
   * other two run provider console commands after reporting.
   */
  private static final Boolean ENABLE_RML_PROFILING = false;
  private static final Boolean ENABLE_BDD_PROFILING = false;
  private static final Boolean ENABLE_RELATIONS_PROFILING = false;

  /**
   * Per-file user data: if it is absent or TRUE, the context-sensitive run takes place; only an
   * explicit Boolean.FALSE turns it off.
   */
  public static final Key<Boolean> CONTEXT_SENSITIVITY = Key.create("CONTEXT_SENSITIVITY");
  /**
   * Per-file user data that, when present, replaces the ProblemsHolder given to run, so all
   * warnings go to it instead.
   */
  public static final Key<ProblemsHolder> TEST_PROBLEMS_HOLDER = Key.create("TEST_PROBLEMS_HOLDER");

  /**
   * Builds quick fixes for one decoded relation tuple, or for a one-element array holding the
   * enclosing callable in the case of range warnings; element 0 is the reported PSI element. The
   * constant-parameter implementation may return null, which causes no error only because its
   * message function returns null in the same case.
   */
  private interface ElementFix {
    List<? extends IntentionAction> getFixes(@NotNull Object[] tuple);
  }

  /**
   * Enabled only when clangd is on and shows errors. Objective-C OCFiles are further limited to
   * unit-test mode, while every other file, OCFile or not, passes.
   */
  @Override
  public boolean canRun(@NotNull PsiFile file) {
    if (ClangUtils.isClangdOn(file.getProject()) &&
        ClangUtils.isClangdShowErrors(file.getProject())) {
      if (file instanceof OCFile &&
          ((OCFile)file).getKind().isObjC()) {
        return ApplicationManager.getApplication().isUnitTestMode();
      }
      return true;
    }
    return false;
  }

  /**
   * Returns a visitor with no overrides, so per-element traversal reports nothing; problems come
   * only from run.
   */
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder) {
    return new PsiElementVisitor() {};
  }

  @Override
  public void run(@NotNull OCFile file,
                  @NotNull ProblemsHolder problemsHolder,
                  @NotNull OCDFAInspection inspection) {
    Map<Object, Object> options = new HashMap<>();
    // Compares against Boolean.FALSE so that missing user data (null) keeps context sensitivity
    // on.
    boolean contextSensitivity = file.getUserData(CONTEXT_SENSITIVITY) != Boolean.FALSE;
    Project project = file.getProject();

    VirtualFile virtualFile = file.getVirtualFile();
    ClangLanguageService languageService = ClangLanguageServiceProvider.getIfStarted(file.getProject());
    // Without a started clangd service there is no parse to take DFA input from, so nothing is
    // reported.
    if (languageService == null) return;
    SimpleOpenRequestId openRequestId = null;
    // In batch (not on-the-fly) mode the file is opened in clangd under a dedicated request id.
    // The finally block below closes it whatever the outcome.
    if (!problemsHolder.isOnTheFly()) {
      openRequestId = new SimpleOpenRequestId(getClass(), virtualFile.getPath() + " opened for analysis in batch mode");
      languageService.notifyDocumentOpened(virtualFile, openRequestId);
    }
    List<DFATuple> dfaInput;
    long timeStart = System.currentTimeMillis();
    try {
      dfaInput = languageService.computeWithParsed(
        virtualFile,
        new Function<>() {
          @Override
          public List<DFATuple> fun(@Nullable ClangParseResponse response) {
            if (response == null) return null;

            Future<Supplier<List<DFATuple>>> dfaInputFuture = response.getDFAInput();
            ClangUtils.warnClangd(LOG, "Starting clangd DFA: " + file.getName());
            // Waits cancel-aware with no practical time bound; a null supplier from the wait also
            // yields null input.
            Supplier<List<DFATuple>> result = CidrConcurrentUtilsKt.waitCancelAware(dfaInputFuture, Long.MAX_VALUE, "dfaInput");
            return result != null ? result.get() : null;
          }
        });
    }
    catch (TimeoutException e) {
      // A timeout only logs a warning; the null input then ends run before any reporting.
      dfaInput = null;
      ClangUtils.warnClangd(LOG, "clangd DFA timeout: " + file.getName());
    }
    catch (ExecutionException e) {
      dfaInput = null;
      // Server-side failures are logged together with their cause.
      ClangUtils.logServerException(LOG, e.getMessage(), e);
    }
    catch (Exception e) {
      dfaInput = null;
      // ControlFlowException subclasses such as cancellation are not logged, but like every other
      // failure they leave the input null.
      if (!(e instanceof ControlFlowException)) {
        ClangUtils.warnClangd(LOG, e);
      }
    }
    finally {
      // openRequestId is non-null only in batch mode, so each notifyDocumentOpened is paired with
      // exactly one close.
      if (openRequestId != null) {
        languageService.notifyDocumentClosed(virtualFile, openRequestId);
      }
    }
    if (dfaInput == null) return;

    long timeEnd = System.currentTimeMillis();
    // Elapsed wall time in seconds, for example 2500 ms prints as 2.5 sec.
    ClangUtils.warnClangd(LOG, "clangd DFA input builder finished: " + file.getName() + " - " + (timeEnd - timeStart) / 1000. + " sec");

    if (ENABLE_RML_PROFILING) {
      options.put(ProfileManager.class, true);
    }
    // When SourceGlider logging is on, the STORE_TEMP_RELATIONS option is set to TRUE for the
    // relation build.
    if (OCSourceGliderService.logEnabled()) {
      options.put("STORE_TEMP_RELATIONS", Boolean.TRUE);
    }
    // GlobalMode is passed as an int, 1 or 0, not as a Boolean.
    options.put("GlobalMode", OCSourceGliderService.isGlobalMode(file) ? 1 : 0);

    // The test holder overrides the caller's holder, so every warning below is registered on it.
    ProblemsHolder testProblemsHolder = file.getUserData(TEST_PROBLEMS_HOLDER);
    if (testProblemsHolder != null) {
      problemsHolder = testProblemsHolder;
    }

    // The class-level lock serialises whole analyses across files. The annotation session pushed
    // here is popped in the matching finally before the lock is released.
    synchronized (OCDFAInspectionRunner.class) {
      file.pushAnnotationSession(new AnnotationSession(file));
      try {
        Ref<Result> contextSensitiveResult = Ref.create();
        Ref<Result> contextInsensitiveResult = Ref.create();
        // One measurer built from the file's time limit is shared by both runs, so both check the
        // same measurer. It is disposed once both results are in or the wait is interrupted.
        long timeLimit = OCDFAUtils.getTimeLimit(file);
        OCDFAUtils.WorkingTimeMeasurer measurer = new OCDFAUtils.WorkingTimeMeasurer(timeLimit);
        try {
          if (contextSensitivity) {
            // The context-sensitive run starts first because its main task is handed to a pooled
            // thread, which lets the context-insensitive run below execute on this thread
            // meanwhile. Each run gets its own copy of the options.
            runAnalysisInParallel(file, new HashMap<>(options), true, measurer, contextSensitiveResult, dfaInput);
          }
          // The context-insensitive run always happens, and its main task runs synchronously on
          // this thread.
          runAnalysisInParallel(file, new HashMap<>(options), false, measurer, contextInsensitiveResult, dfaInput);
          try {
            synchronized (Result.class) {
              // Reads as (contextSensitivity && sensitive result missing) || insensitive result
              // missing. The loop waits until every requested Ref is filled, relying on each run
              // to store a Result and call notifyAll under Result.class.
              while (contextSensitivity && contextSensitiveResult.isNull() || contextInsensitiveResult.isNull()) {
                //noinspection WaitWhileNotSynced
                Result.class.wait();
              }
            }
          }
          catch (InterruptedException ignored) {
            // Restores the interrupt flag and gives up without reporting; the finally blocks still
            // dispose the measurer and pop the session.
            Thread.currentThread().interrupt();
            return;
          }
        }
        finally {
          Disposer.dispose(measurer);
        }

        ManagerInstancesProvider provider;
        // Prefers the context-sensitive provider. If only the insensitive run succeeded, its
        // provider is used, with a weak warning when sensitivity was requested. If neither
        // succeeded, only that warning is reported.
        if (contextSensitivity && contextSensitiveResult.get().isFinishedSuccessfully()) {
          provider = contextSensitiveResult.get().getProvider();
        }
        else if (contextInsensitiveResult.get().isFinishedSuccessfully()) {
          provider = contextInsensitiveResult.get().getProvider();
          if (contextSensitivity) {
            reportTimeOverWarning(problemsHolder, file, OCInspectionsBundle.message("inspection.message.file.too.complex.to.perform.context.sensitive.data.flow.analysis"));
          }
        }
        else {
          reportTimeOverWarning(problemsHolder, file, OCInspectionsBundle.message("inspection.message.file.too.complex.to.perform.data.flow.analysis"));
          return;
        }

        // Elements of all four constant-condition relations are pooled so their ancestors can be
        // excluded. If both `a && b` and `a` are flagged, `a && b` is an ancestor of `a` and is
        // dropped, so only the innermost condition is reported.
        Set<Object> elements = new HashSet<>();
        Set<Object> implicitReads = new HashSet<>();
        // The false return for a missing relation is ignored here; the set simply stays unchanged.
        getElements(elements, provider, file, "AlwaysTrueStatement");
        getElements(elements, provider, file, "AlwaysFalseStatement");
        getElements(elements, provider, file, "AlwaysTrueWhenReachedStatement");
        getElements(elements, provider, file, "AlwaysFalseWhenReachedStatement");
        // ImplicitRead elements are not reported themselves; they feed the exclusion logic of
        // excludeUnusedElement.
        getElements(implicitReads, provider, file, "ImplicitRead");
        Set<PsiElement> parents = getParents(elements);
        registerWarnings(
          problemsHolder, provider, file, parents, "AlwaysTrueStatement",
          OCInspectionsBundle.message("inspection.message.condition.always.true"),
          OCInspections.ConstantConditionsOC.class, getSimplifyFixes(file, true)
        );
        registerWarnings(
          problemsHolder, provider, file, parents, "AlwaysFalseStatement",
          OCInspectionsBundle.message("inspection.message.condition.always.false"),
          OCInspections.ConstantConditionsOC.class, getSimplifyFixes(file, false)
        );
        registerWarnings(
          problemsHolder, provider, file, parents, "AlwaysTrueWhenReachedStatement",
          OCInspectionsBundle.message("inspection.message.condition.always.true.when.reached"),
          OCInspections.ConstantConditionsOC.class, getSimplifyFixes(file, true)
        );
        registerWarnings(
          problemsHolder, provider, file, parents, "AlwaysFalseWhenReachedStatement",
          OCInspectionsBundle.message("inspection.message.condition.always.false.when.reached"),
          OCInspections.ConstantConditionsOC.class, getSimplifyFixes(file, false)
        );
        // The message choice argument is 0 for Objective-C files and 1 otherwise.
        registerWarnings(
          problemsHolder, provider, file, null, "NullDereference",
          OCInspectionsBundle.message("inspection.message.reference.may.be.choice.null", file.getKind().isObjC() ? 0 : 1),
          OCInspections.NullDereference.class, getInitializeFix()
        );
        // Two-element tuples where the predicate excludes nothing. The message names the symbol at
        // tuple[1], while the problem is placed on tuple[0].
        registerWarnings(
          problemsHolder, provider, file, element -> false, "LoopConditionNotUpdated", 2,
          message(1, "inspection.message.not.updated.in.loop", true),
          OCInspections.LoopDoesntUseConditionVariableInspection.class, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null
        );
        registerWarnings(
          problemsHolder, provider, file, element -> false, "DeletedPointerUsage", 2,
          message(1, "inspection.message.may.point.to.deallocated.memory", true),
          OCInspections.DanglingPointer.class, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null
        );
        registerWarnings(
          problemsHolder, provider, file, element -> false, "OutOfScopePointerUsage", 2,
          message(1, "inspection.message.may.point.to.out.of.scope.memory", true),
          OCInspections.LocalValueEscapesScope.class, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null
        );
        registerWarnings(
          problemsHolder, provider, file, null, "EscapedObject",
          OCInspectionsBundle.message("inspection.message.address.local.variable.may.escape.function"),
          OCInspections.LocalValueEscapesScope.class, null
        );
        // tuple[1] is the decoded constant. Tuples whose constant is not a Number get a null
        // message and are skipped.
        registerWarnings(
          problemsHolder, provider, file, element -> false, "ConstantParameter", 2,
          constantParameterMessage(),
          OCInspections.ConstantParameter.class, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, getConstantParameterFix()
        );
        // Same tuple layout as ConstantParameter, but constant results of main functions are
        // excluded.
        registerWarnings(
          problemsHolder, provider, file, excludeConstFunctionResult(), "ConstantFunctionResult", 2,
          constantFunctionResultMessage(), OCInspections.ConstantFunctionResult.class, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null
        );
        // Unreachable-code reporting is on unless the project user data is explicitly FALSE.
        if (project.getUserData(OCFile.DFA_UNREACHABLE_CODE) != Boolean.FALSE) {
          // Drops a range whose first and last element are the same colon token, while every
          // multi-element range is kept.
          List<OCElementsRange> ranges = ContainerUtil.filter(
            getElementRanges(provider, file, "UnreachableRange"),
            range -> range.getFirstElement() != range.getLastElement() || OCElementUtil.getElementType(range.getFirstElement()) != OCTokenTypes.COLON
          );
          registerWarnings(
            problemsHolder,
            OCInspectionsBundle.message("inspection.message.unreachable.code"),
            OCInspections.UnreachableCode.class, ranges, ProblemHighlightType.LIKE_UNUSED_SYMBOL, null
          );
          // Single-element tuples on function declarations. FUNCTION_DECLARATION is the fallback
          // kind when the declarator has no symbol, and the subject is lower-case with the name
          // shown.
          registerWarnings(
            problemsHolder, provider, file, element -> false, "FunctionCallsUnreachable", 1,
            message(0, OCSymbolKind.FUNCTION_DECLARATION, "inspection.message.calls.unreachable", false, true),
            OCInspections.UnreachableCallsOfFunction.class, ProblemHighlightType.LIKE_UNUSED_SYMBOL, null
          );
        }
        // Endless-loop ranges are not filtered; each reported range offers to mark its enclosing
        // function noreturn.
        List<OCElementsRange> ranges = getElementRanges(provider, file, "EndlessLoop");
        registerWarnings(
          problemsHolder,
          OCInspectionsBundle.message("inspection.message.endless.loop"),
          OCInspections.EndlessLoop.class, ranges, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, getMarkNoreturnFix()
        );
        registerWarnings(
          problemsHolder, provider, file, null, "InfiniteRecursion",
          OCInspectionsBundle.message("inspection.message.infinite.recursion"),
          OCInspections.InfiniteRecursion.class, null
        );

        // Unused checks run unless the mode is DISABLED; any other value, null included, enables
        // them.
        if (project.getUserData(OCFile.DFA_UNUSED_CHECKS) != OCFile.UnusedChecksMode.DISABLED) {
          // All three relations share the implicit-reads exclusion. UnusedValue uses a fixed
          // message, while the two variable relations pick UnusedParameter or UnusedLocalVariable
          // per tuple.
          registerWarnings(
            problemsHolder, provider, file, excludeUnusedElement(implicitReads), "UnusedValue", 1,
            value -> OCInspectionsBundle.message("inspection.message.value.never.used"),
            OCInspections.UnusedValue.class, ProblemHighlightType.LIKE_UNUSED_SYMBOL, getRemoveValueFix()
          );
          registerWarnings(
            problemsHolder, provider, file, excludeUnusedElement(implicitReads), "UnusedVariable", 1,
            message(0, "inspection.message.is.never.used", false),
            unusedInspectionClass(), ProblemHighlightType.LIKE_UNUSED_SYMBOL, getRemoveVariableFix()
          );
          registerWarnings(
            problemsHolder, provider, file, excludeUnusedElement(implicitReads), "VariableNotRead", 1,
            message(0, "inspection.message.only.assigned.but.never.accessed", false),
            unusedInspectionClass(), ProblemHighlightType.LIKE_UNUSED_SYMBOL, getRemoveVariableFix()
          );
        }

        if (ENABLE_BDD_PROFILING) {
          provider.getUIInstancesProvider().getConsoleCommandProcessor().run(8, ArrayUtil.EMPTY_STRING_ARRAY, null);
        }
        if (ENABLE_RELATIONS_PROFILING) {
          provider.getUIInstancesProvider().getConsoleCommandProcessor().run(9, ArrayUtil.EMPTY_STRING_ARRAY, null);
        }
      }
      finally {
        // Pairs with pushAnnotationSession. It also drops the visitor runners registered by
        // runAnalysisInParallel so they do not carry over to the next file.
        file.popAnnotationSession();
        OCSourceGliderService.getInstance().clearVisitorRunners();
      }
    }
  }

  /**
   * Dumps every relation, including BDD nodes, to the RML log panel; run calls it after the
   * context-sensitive main task returns.
   */
  public static void printRelationsToLog(ManagerInstancesProvider provider) {
    printRelations(provider, (s1, s2) -> {
      RMLLogPanel.Companion.log(s1, s2);
    }, true);
  }

  /**
   * Prints relations in name order, each through two log calls. The first passes the relation name
   * and its rendered content. The second passes a tuple-count line with a null second argument,
   * which every log consumer must accept.
   */
  public static void printRelations(
    ManagerInstancesProvider provider,
    BiConsumer<@NonNls String, @NonNls String> log,
    boolean printBddNodes
  ) {
    RelationsRepository repository = provider.getRelationsRepository();
    for (String relationName : ContainerUtil.sorted(Arrays.asList(repository.getAvailableRelations()))) {
      StringConsole stringConsole = new StringConsole();
      RelationsConsole console = new RelationsConsole(stringConsole);
      IRelation relation = repository.getRelation(relationName);
      int domainsCnt = relation.getDomainTypes().length;
      // Identity permutation, so columns are printed in the relation's own domain order; three
      // domains give {0, 1, 2}.
      int[] permutation = new int[domainsCnt];
      for (int i = 0; i < domainsCnt; i++) {
        permutation[i] = i;
      }
      console.print(relation, relationName, -1, permutation, provider.getSymbolTable(), printBddNodes);
      log.accept(relationName, stringConsole.getContent());
      // pluralize without a count always yields "tuples", so one tuple prints as " (1 tuples)".
      log.accept(" (" + relation.getNumOfTuples() + " " + StringUtil.pluralize("tuple") + ")\n", null);
    }
  }

  /**
   * Sets up one analysis variant and either completes it synchronously or hands off its main task;
   * every path sets result. Plan tasks run in order until the first whose name starts with
   * "Running". That task is wrapped in progress and run on a pooled thread when context-sensitive,
   * or inline otherwise, and the method then returns without iterating further.
   */
  private static void runAnalysisInParallel(
    PsiFile file,
    Map<Object, Object> options,
    boolean contextSensitive,
    OCDFAUtils.WorkingTimeMeasurer measurer,
    Ref<Result> result,
    @NotNull List<DFATuple> input
  ) {
    OCSourceGliderService sourceGliderComponent = OCSourceGliderService.getInstance();
    // Provider and visitor are looked up with the same (false, contextSensitive) pair, so tuples
    // produced by the builder land in this variant's visitor.
    ManagerInstancesProvider provider = sourceGliderComponent.getProvider(false, contextSensitive);
    DFATuplesConsumer tuplesConsumer = (signature, attributes) ->
      sourceGliderComponent.getVisitor(false, contextSensitive).addTuple(signature, attributes);
    // Registers the job that turns the clangd tuples into relation tuples; run's finally block
    // clears it again.
    sourceGliderComponent.addVisitorRunner(
      false,
      contextSensitive,
      (options1, threadCallback) -> new OCContextSensitiveBuilder(provider.getSymbolTable(), tuplesConsumer, contextSensitive, threadCallback).processTuples(input)
    );
    provider.init();
    // A null plan means the target relation cannot be built, which is recorded as a failed result.
    List<Task> plan = provider.getHypoteticRepository().getRelationBuildPlan("AlwaysTrueStatement", options);
    if (plan == null) {
      result.set(new Result(provider, false));
      return;
    }
    for (Task task : plan) {
      // Tasks named with the "Running" prefix are the long-running step. Earlier tasks run
      // synchronously, and a failure among them ends the variant with an unsuccessful result.
      if (task.getName().startsWith("Running")) {
        // Created on the calling thread, so a pooled-thread run still observes cancellation of the
        // caller's indicator.
        ProgressIndicator indicator = createIndicator();
        Runnable runnable = () -> ProgressManager.getInstance().executeProcessUnderProgress(() -> {
          boolean success = false;
          try {
            provider.getConsole().println("Processing " + file.getName());
            success = runTask(file, measurer, contextSensitive, task);
            if (contextSensitive) {
              printRelationsToLog(provider);
            }
          }
          finally {
            // Publishes a Result and wakes the waiter in run even when runTask throws, so the wait
            // loop there always gets this variant's entry.
            synchronized (Result.class) {
              result.set(new Result(provider, success));
              //noinspection NotifyWhileNotSynced // This is logically possible, because two tasks can be run in parallel
              Result.class.notifyAll();
            }
          }
        }, indicator);
        // Only the context-sensitive variant goes to a pooled thread. The insensitive one runs
        // inline and so has finished before run starts waiting.
        if (contextSensitive) {
          ApplicationManager.getApplication().executeOnPooledThread(runnable);
        }
        else {
          runnable.run();
        }
        return;
      }
      else if (!runTask(file, measurer, contextSensitive, task)) {
        result.set(new Result(provider, false));
        return;
      }
    }
    // Reached only when every task succeeded but none was named "Running"; this is still recorded
    // as failure.
    result.set(new Result(provider, false));
  }

  /**
   * Wraps the current indicator so that cancelling it cancels the analysis; with no current
   * indicator, a fresh standalone one is used.
   */
  private static ProgressIndicator createIndicator() {
    ProgressIndicator mainIndicator = ProgressManager.getInstance().getProgressIndicator();
    return mainIndicator != null ? new SensitiveProgressWrapper(mainIndicator):
           new ProgressIndicatorBase();
  }

  /**
   * Runs one plan task with a callback that the task polls. It returns false on BDD memory
   * overflow or a DFA abort such as time-over, and true on completion. Other exceptions,
   * cancellation included, propagate to the caller.
   */
  private static boolean runTask(PsiFile file, OCDFAUtils.WorkingTimeMeasurer measurer, boolean contextSensitive, Task task) {
    long timeStart = System.currentTimeMillis();
    try {
      task.run(new DummyThreadCallback() {
        @Override
        public boolean checkCancelled() {
          // Cancellation is checked before the time limit, so it wins when both apply.
          ProgressManager.checkCanceled();
          if (measurer.isTimeOver()) {
            // Time-over is signalled by this exception, which is caught below; the false return
            // only means "not cancelled".
            throw new DFAException("DFA time is over" + (contextSensitive ? " (context-sensitive)" : ""));
          }
          return false;
        }
      });
    }
    catch (BDDMemoryOverflowException e) {
      OCLog.LOG.warn(file.getName() + ": " + e.getMessage());
      return false;
    }
    catch (DFAException e) {
      String message = file.getName() + ": " + e.getMessage();
      Application app = ApplicationManager.getApplication();
      // Logged at warn level only in unit-test or internal mode, otherwise at info.
      if (app.isUnitTestMode() || app.isInternal()) {
        OCLog.LOG.warn(message);
      }
      else {
        OCLog.LOG.info(message);
      }
      return false;
    }
    long timeEnd = System.currentTimeMillis();
    ClangUtils.warnClangd(LOG, "DFA task \"" + task.getName() + "\" finished: " + file.getName() + " - " + (timeEnd - timeStart) / 1000. + " sec");
    return true;
  }

  /**
   * Places a weak warning on the name of the first class declaration, struct or function
   * definition the visitor reaches. If none with a name is found, nothing is reported.
   */
  private static void reportTimeOverWarning(
    ProblemsHolder problemsHolder,
    OCFile file,
    @InspectionMessage String message
  ) {
    Ref<PsiElement> elementRef = new Ref<>();
    file.accept(new OCRecursiveVisitor() {
      @Override
      public void visitClassDeclaration(OCClassDeclaration dcl) {
        // A null name identifier leaves the Ref empty, so a later candidate fills it; once it is
        // filled, later declarations do nothing.
        if (elementRef.isNull()) elementRef.set(dcl.getNameIdentifier());
      }

      @Override
      public void visitStruct(OCStruct struct) {
        if (elementRef.isNull()) elementRef.set(struct.getNameIdentifier());
      }

      @Override
      public void visitFunctionDefinition(OCFunctionDefinition functionDefinition) {
        if (elementRef.isNull()) elementRef.set(functionDefinition.getNameIdentifier());
      }
    });
    if (!elementRef.isNull()) {
      //noinspection deprecation
      OCInspection.registerProblem(problemsHolder, null, null,
                                   problemsHolder.isOnTheFly(),
                                   elementRef.get(), message,
                                   "CIDR",
                                   ProblemHighlightType.WEAK_WARNING,
                                   OCDFAInspection.class,
                                   IntentionAction.EMPTY_ARRAY);
    }
  }

  /**
   * Decodes each tuple of a named relation into its first prefixLen attributes. Integer keys
   * become Integer, keys Double.parseDouble accepts become Double, and any other key is resolved
   * to a PSI element; keys "7" and "0.5" give 7 and 0.5. Returns false only when the relation does
   * not exist, letting callers skip reporting; an existing but empty relation returns true.
   */
  private static boolean processElements(
    int prefixLen,
    Consumer<Object[]> consumer,
    ManagerInstancesProvider provider,
    PsiFile file,
    String relationName
  ) {
    if (!provider.getRelationsRepository().containsRelation(relationName)) {
      //noinspection ConstantConditions
      return false;
    }
    IRelation relation = provider.getRelationsRepository().getRelation(relationName);
    for (Attribute[] attributes : relation.getAttributes(provider.getSymbolTable())) {
      Object[] tuple = new Object[prefixLen];
      for (int i = 0; i < prefixLen; i++) {
        String key = attributes[i].getKey();
        // A skipped slot stays null, which drops the whole tuple at the check below.
        if (key == null) continue;
        try {
          tuple[i] = Integer.parseInt(key);
        }
        catch (NumberFormatException e) {
          try {
            tuple[i] = Double.parseDouble(key);
          }
          catch (NumberFormatException e2) {
            tuple[i] = ClangQuickFixFactoryKt.locatePsiElement(key, file.getProject());
          }
        }
      }
      // A tuple is passed on only when every slot is non-null. With prefixLen 2, a tuple whose
      // location key resolves to nothing is dropped entirely.
      if (ContainerUtil.and(tuple, e -> e != null)) {
        consumer.consume(tuple);
      }
    }
    return true;
  }

  /**
   * Collects the first attribute of every tuple; duplicates collapse in the set.
   */
  private static boolean getElements(
    Set<Object> elements,
    ManagerInstancesProvider provider,
    PsiFile file,
    String relationName
  ) {
    return processElements(1, tuple -> elements.add(tuple[0]), provider, file, relationName);
  }

  /**
   * Each decoded element becomes a one-element range marked as containing a composite element,
   * then expanded. The range overload of registerWarnings merges these ranges later.
   */
  private static List<OCElementsRange> getElementRanges(
    ManagerInstancesProvider provider,
    PsiFile file,
    String relationName
  ) {
    List<OCElementsRange> ranges = new ArrayList<>();
    processElements(1, (tuple) -> {
      PsiElement element = (PsiElement)tuple[0];
      OCElementsRange range = new OCElementsRange(element, element);
      range.setContainsCompositeElement(true);
      ranges.add(range.expand());
    }, provider, file, relationName);
    return ranges;
  }


  /**
   * Gathers every ancestor of every element up the getParent chain. It serves as an exclusion set
   * so that enclosing conditions are not reported alongside inner ones.
   */
  private static Set<PsiElement> getParents(Set<Object> elements) {
    Set<PsiElement> parents = new HashSet<>();
    for (Object element : elements) {
      for (PsiElement parent = ((PsiElement)element).getParent(); parent != null; parent = parent.getParent()) {
        parents.add(parent);
      }
    }
    return parents;
  }

  /**
   * Simplest form: single-element tuples, a fixed message and generic highlighting. A null
   * exclusion set excludes nothing.
   */
  private static void registerWarnings(
    ProblemsHolder problemsHolder,
    ManagerInstancesProvider provider,
    PsiFile file,
    @Nullable Set<PsiElement> excludeElements,
    String relationName,
    @InspectionMessage String message,
    Class<? extends OCInspection> inspection,
    @Nullable ElementFix fixes
  ) {
    registerWarnings(problemsHolder, provider, file, element -> excludeElements != null && excludeElements.contains(element),
                     relationName, 1, value -> message, inspection, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes);
  }

  /**
   * Reports every tuple under the same inspection class.
   */
  private static void registerWarnings(
    ProblemsHolder problemsHolder,
    ManagerInstancesProvider provider,
    PsiFile file,
    Predicate<PsiElement> excludeElement,
    String relationName,
    int elementsInTuple,
    Function<Object[], @InspectionMessage String> messageFun,
    Class<? extends OCInspection> inspection,
    ProblemHighlightType highlightType,
    @Nullable ElementFix fixes
  ) {
    registerWarnings(problemsHolder, provider, file, excludeElement, relationName, elementsInTuple, messageFun, tuple -> inspection, highlightType, fixes);
  }

  /**
   * Core reporter. It decodes tuples of elementsInTuple attributes, drops tuples with an excluded
   * element, sorts by the last slot and registers one problem per tuple on tuple[0]. It returns
   * silently when the relation is missing.
   */
  private static void registerWarnings(
    ProblemsHolder problemsHolder,
    ManagerInstancesProvider provider,
    PsiFile file,
    Predicate<PsiElement> excludeElement,
    String relationName,
    int elementsInTuple,
    Function<Object[], @InspectionMessage String> messageFun,
    Function<Object[], Class<? extends OCInspection>> inspectionFun,
    ProblemHighlightType highlightType,
    @Nullable ElementFix fixes
  ) {
    Set<Object[]> tuples = new HashSet<>();
    if (!processElements(elementsInTuple, tuples::add, provider, file, relationName)) {
      return;
    }
    // A tuple is dropped if any of its PSI slots is excluded, not only tuple[0].
    tuples.removeIf(tuple -> ContainerUtil.exists(tuple, el -> el instanceof PsiElement && excludeElement.test((PsiElement)el)));
    ArrayList<Object[]> sorted = new ArrayList<>(tuples);
    // The sort key is the text offset of a PSI slot, or the number itself for a numeric slot. A
    // ConstantParameter tuple [param, 3] sorts by 3.0, while one-element tuples sort by their
    // element's offset.
    ContainerUtil.sort(sorted, Comparator.comparing(tuple -> {
      Object element = tuple[elementsInTuple - 1];
      return element instanceof PsiElement
             ? (double)((PsiElement)element).getTextOffset()
             : Double.parseDouble(element.toString());
    }));
    for (Object[] tuple : sorted) {
      // tuple[0] is cast to PsiElement; elements that resolved into another file are skipped.
      PsiElement element = (PsiElement)tuple[0];
      if (element.getContainingFile() != file) continue;
      // Fixes are built before the message check, so a fix factory returning null is harmless only
      // when the message is null too.
      List<? extends IntentionAction> fixesList = fixes != null ? fixes.getFixes(tuple) : Collections.emptyList();
      String message = messageFun.fun(tuple);
      // A null message suppresses the problem, for example when a constant slot did not decode to
      // a Number.
      if (message != null) {
        OCInspection.registerProblem(problemsHolder, null, null,
                                     problemsHolder.isOnTheFly(), element, message,
                                     "CIDR", highlightType,
                                     inspectionFun.fun(tuple),
                                     fixesList.toArray(IntentionAction.EMPTY_ARRAY));
      }
    }
  }

  /**
   * Range reporter. It merges overlapping ranges, lifts both ends out of macro foreign leaves and
   * skips ranges left empty after trimming. The registered range is the lifted, untrimmed one.
   * Fixes get a one-element tuple holding the enclosing callable of the start, which may be null.
   */
  private static void registerWarnings(
    ProblemsHolder problemsHolder,
    @InspectionMessage String message,
    Class<? extends OCInspection> inspection, List<OCElementsRange> ranges,
    ProblemHighlightType highlightType,
    @Nullable ElementFix fixes
  ) {
    for (OCElementsRange range : OCElementsRange.mergeRanges(ranges, false)) {
      PsiElement start = range.getFirstElement();
      PsiElement end = range.getLastElement();
      while (start instanceof OCMacroForeignLeafElement) {
        // Each end independently climbs to its parent until it is no longer a macro foreign leaf.
        start = start.getParent();
      }
      while (end instanceof OCMacroForeignLeafElement) {
        end = end.getParent();
      }
      range = new OCElementsRange(start, end);
      // The trimmed range serves only as an emptiness test; a range holding just a semicolon trims
      // to nothing and is skipped.
      OCElementsRange trimmed = range.trim(TokenSet.orSet(
        OCElementsRange.NON_IMPORTANT_TOKENS,
        TokenSet.create(OCTokenTypes.SEMICOLON)
      ));
      if (trimmed == null || trimmed.isEmpty()) continue;
      OCCallable callable = PsiTreeUtil.getParentOfType(start, OCCallable.class);
      List<? extends IntentionAction> fixesList =
        fixes != null ? fixes.getFixes(new Object[]{callable}) : Collections.emptyList();
      //noinspection deprecation
      OCInspection.registerProblem(problemsHolder, null, null,
                                   problemsHolder.isOnTheFly(),
                                   range,
                                   message,
                                   "CIDR",
                                   highlightType,
                                   inspection,
                                   fixesList.toArray(IntentionAction.EMPTY_ARRAY));
    }
  }

  /**
   * Offers replacing the condition with the boolean constant. A second fix is added when the
   * nearest enclosing if, loop or binary expression simplifies with that constant and
   * isSafeToSimplify accepts the result. A conditional-expression parent, or no parent at all,
   * yields only the first fix.
   */
  private static ElementFix getSimplifyFixes(OCFile file, boolean constantCondition) {
    return new ElementFix() {
      @Override
      public List<IntentionAction> getFixes(@NotNull Object[] tuple) {
        PsiElement element = (PsiElement)tuple[0];
        List<IntentionAction> fixes = new ArrayList<>();
        OCResolveContext context = OCResolveContext.forPsi(element);
        // Renders 1 or 0 as constant text for the bool type appropriate to this file.
        String constant = OCDFAUtils.getTypeConstant(
          OCIntType.getAppropriateBool(file),
          constantCondition ? 1 : 0,
          context, element.getContainingFile());
        OCExpression newElement = OCElementFactory.expressionFromText(constant, element, false);
        fixes.add(new OCChangeElementIntentionAction(element, newElement,
                       OCInspectionsBundle.message("intention.family.name.simplify.condition", constant)));
        OCElement parent = PsiTreeUtil.getParentOfType(
          element,
          OCIfStatement.class, OCLoopStatement.class,
          OCBinaryExpression.class, OCConditionalExpression.class
        );
        PsiElement o = null;
        if (parent instanceof OCStatement) {
          o = SimplifyInspectionKt.simplifyStatementWithConstCondition(constantCondition, (OCStatement)parent);
        }
        else if (parent instanceof OCBinaryExpression) {
          o = OCSimplifyInspectionLegacy.simplifyLogicExpression(constantCondition, (OCBinaryExpression)parent, element);
        }
        if (o != null && SimplifyInspectionKt.isSafeToSimplify(parent, o)) {
          fixes.add(SimplifyInspectionKt.getSimplifyFix(parent, o));
        }
        return fixes;
      }
    };
  }

  /**
   * Offers to add an initializer when the element is a reference that resolves to a symbol inside
   * a callable. It builds the callable's control-flow graph and searches the symbol's definitions
   * relative to the element's parent. It uses the first declarator instruction whose rvalue is a
   * declarator; in every other case there are no fixes.
   */
  private static ElementFix getInitializeFix() {
    return new ElementFix() {
      @Override
      public List<? extends IntentionAction> getFixes(Object[] tuple) {
        PsiElement element = (PsiElement)tuple[0];
        OCSymbol symbol = element instanceof OCReferenceElement ? ((OCReferenceElement)element).resolveToSymbol() : null;
        OCCallable callable = PsiTreeUtil.getParentOfType(element, OCCallable.class);
        if (symbol != null && callable != null) {
          // The graph is rebuilt from the enclosing callable each time fixes are requested.
          OCControlFlowGraph graph = new OCControlFlowGraph(callable, null);
          OCControlFlowBuilder builder = new OCControlFlowBuilder(null, graph, null);
          builder.processFirstCodeFragment(callable);
          OCLocalDefinitionsSearcher defSearcher =
            new OCLocalDefinitionsSearcher(graph, symbol, element.getParent(), false, true, true);
          defSearcher.process();
          Collection<OCInstruction> declarators = defSearcher.getInstructionsOfKind(OCInstruction.InstructionKind.DECLARATOR);
          if (!declarators.isEmpty()) {
            OCInstruction instruction = declarators.iterator().next();
            if (instruction.getRValue() instanceof OCDeclarator) {
              return Collections.singletonList(new OCAddInitializerIntentionAction((OCDeclarator)instruction.getRValue(), symbol));
            }
          }
        }
        return Collections.emptyList();
      }
    };
  }

  /**
   * tuple[0] is the enclosing callable supplied by the range reporter. Only function declarations
   * whose symbol is not a main function get the noreturn attribute fix.
   */
  private static ElementFix getMarkNoreturnFix() {
    return new ElementFix() {
      @Override
      public List<? extends IntentionAction> getFixes(Object[] tuple) {
        PsiElement callable = (PsiElement)tuple[0];
        if (callable instanceof OCFunctionDeclaration) {
          OCSymbolWithQualifiedName symbol = (OCSymbolWithQualifiedName)((OCFunctionDeclaration)callable).getSymbol();
          if (symbol != null && (!(symbol instanceof OCFunctionSymbol) || !((OCFunctionSymbol)symbol).isMainFunction())) {
            return Collections.singletonList(OCChangeGCCAttributeIntentionAction.noreturn(
              symbol, callable.getContainingFile()));
          }
        }
        return Collections.emptyList();
      }
    };
  }

  /**
   * For an increment or decrement token, the enclosing prefix or postfix expression is replaced by
   * its operand, so `++i` becomes `i`. Otherwise a declarator parent gets "remove initializer",
   * and any other parent gets the remove-statement pair.
   */
  private static ElementFix getRemoveValueFix() {
    return new ElementFix() {
      @Override
      public List<? extends IntentionAction> getFixes(Object[] tuple) {
        PsiElement element = (PsiElement)tuple[0];
        // With strict set to false the search starts at the element itself, so an element that is
        // an expression is its own expr.
        PsiElement expr = PsiTreeUtil.getParentOfType(element, OCExpression.class, false);
        if (expr == null) return Collections.emptyList();
        PsiElement parent = expr.getParent();
        List<IntentionAction> fixes = new ArrayList<>();
        IElementType type = OCElementUtil.getElementType(element);
        if (type == OCTokenTypes.PLUSPLUS || type == OCTokenTypes.MINUSMINUS) {
          if (expr instanceof OCPrefixExpression) {
            fixes.add(new OCChangeElementIntentionAction(expr, ((OCPrefixExpression)expr).getOperand(),
                                                         OCInspectionsBundle.message("intentions.remove.subj", element.getText())));
          }
          else if (expr instanceof OCPostfixExpression) {
            fixes.add(new OCChangeElementIntentionAction(expr, ((OCPostfixExpression)expr).getOperand(),
                                                         OCInspectionsBundle.message("intentions.remove.subj", element.getText())));
          }
        }
        else {
          // Steps past a compound initializer so that its declarator is the parent tested below.
          if (parent instanceof OCCompoundInitializer) {
            parent = parent.getParent();
          }
          if (parent instanceof OCDeclarator) {
            fixes.add(new OCRemoveInitializerIntentionAction((OCDeclarator)parent));
          }
          else {
            fixes.add(new OCRemoveDeclarationIntentionAction("statement", parent, element.getProject()));
            fixes.add(new OCRemoveDeclarationButInitializerIntentionAction("statement", parent, element.getProject()));
          }
        }
        return fixes;
      }
    };
  }

  /**
   * Structured-binding elements get removal of the whole binding declaration, with or without
   * keeping its initializer, plus the unused attribute when a symbol exists. Other elements with a
   * declarator symbol get the unused attribute and usually the removal pair. An element with no
   * symbol outside a binding gets no fixes.
   */
  private static ElementFix getRemoveVariableFix() {
    return new ElementFix() {
      @Override
      public List<? extends IntentionAction> getFixes(Object[] tuple) {
        PsiElement element = (PsiElement)tuple[0];
        OCSymbol symbol = element.getParent() instanceof OCDeclarator ? ((OCDeclarator)element.getParent()).getSymbol() : null;
        List<IntentionAction> fixes = new ArrayList<>();
        if (element.getParent().getParent() instanceof OCStructuredBindingDeclaration) {
          fixes.add(new OCRemoveDeclarationIntentionAction("structured binding", element.getParent().getParent(),
                                                           element.getProject()));
          fixes.add(new OCRemoveDeclarationButInitializerIntentionAction("structured binding", element.getParent().getParent(),
                                                                         element.getProject()));
          if (symbol != null) {
            fixes.add(OCChangeGCCAttributeIntentionAction.unused(symbol, "structured binding", element.getContainingFile()));
          }
        }
        else if (symbol != null) {
          // Removal is offered unless the symbol's parent is a main function symbol; the two type
          // checks make the final cast reachable only for function-symbol parents.
          if (!(symbol instanceof OCSymbolWithParent) ||
              !(((OCSymbolWithParent)symbol).getParent() instanceof OCFunctionSymbol) ||
              !((OCFunctionSymbol)((OCSymbolWithParent)symbol).getParent()).isMainFunction()) {
            fixes.add(new OCRemoveDeclarationIntentionAction(symbol, element.getProject()));
            fixes.add(new OCRemoveDeclarationButInitializerIntentionAction(symbol, element.getProject()));
          }
          fixes.add(OCChangeGCCAttributeIntentionAction.unused(symbol, element.getContainingFile()));
        }
        return fixes;
      }
    };
  }

  /**
   * A numeric constant in tuple[1] yields an inline fix with the number's text when the
   * declarator's symbol is an OCDeclaratorSymbol; Integer 0 gives "0" and Double 2.5 gives "2.5".
   * Non-numbers return null, matching constantParameterMessage, which returns null in the same
   * case.
   */
  private static ElementFix getConstantParameterFix() {
    return new ElementFix() {
      @Override
      public List<? extends IntentionAction> getFixes(Object[] tuple) {
        PsiElement element = (PsiElement)tuple[0];
        Object constant = tuple[1];
        if (constant instanceof Number) {
          PsiElement parent = element.getParent();
          OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator)parent).getSymbol() : null;
          if (symbol instanceof OCDeclaratorSymbol) {
            return Collections.singletonList(new OCInlineParameterFix(
              (OCDeclarator)parent,
              (OCDeclaratorSymbol)symbol,
              constant.toString()
            ));
          }
          return Collections.emptyList();
        }
        //noinspection ConstantConditions
        return null;
      }
    };
  }

  /**
   * Builds a message whose single argument names the declarator symbol of tuple[index]'s parent.
   * It uses the symbol's name with kind when showName is set and a symbol exists, otherwise just a
   * kind name. subjectIsFirst selects the upper-case form used when the subject starts the
   * sentence.
   */
  private static Function<Object[], String> message(
    int index, OCSymbolKind kind, String key, boolean subjectIsFirst, boolean showName
  ) {
    return elements -> {
      PsiElement parent = ((PsiElement)elements[index]).getParent();
      OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator)parent).getSymbol() : null;
      OCResolveContext context = OCResolveContext.forPsi(parent);
      String subject;
      if (symbol != null && showName) {
        subject = subjectIsFirst ? symbol.getNameWithKindUppercase(context) : symbol.getNameWithKindLowercase(context);
      }
      else {
        // Without a shown name, the kind comes from the symbol if present, else from the fallback,
        // such as FUNCTION_DECLARATION for unreachable calls.
        OCSymbolKind curKind = symbol != null ? symbol.getKind() : kind;
        subject = subjectIsFirst ? curKind.getNameUppercase() : curKind.getNameLowercase();
      }
      return OCInspectionsBundle.message(key, subject);
    };
  }

  /**
   * Falls back to LOCAL_VARIABLE and always puts the subject first.
   */
  private static Function<Object[], String> message(int index, String key, boolean showName) {
    return message(index, OCSymbolKind.LOCAL_VARIABLE, key, true, showName);
  }

  /**
   * Formats tuple[1] through the parameter's resolved type; without a symbol it keeps the raw
   * number and uses "Parameter" as the subject. Returns null for non-number constants, which
   * suppresses the warning.
   */
  private static Function<Object[], String> constantParameterMessage() {
    return elements -> {
      PsiElement parent = ((PsiElement)elements[0]).getParent();
      OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator)parent).getSymbol() : null;
      Object constant = elements[1];
      if (constant instanceof Number) {
        OCResolveContext context = OCResolveContext.forPsi(parent);
        if (symbol != null) {
          constant = OCDFAUtils.getTypeConstant(symbol.getResolvedType(context), (Number)constant, context, parent.getContainingFile());
        }
        return (symbol != null ? symbol.getNameWithKindUppercase(context) : "Parameter") + " always equals to " + constant;
      }
      //noinspection ConstantConditions
      return null;
    };
  }

  /**
   * Works like constantParameterMessage but formats with the resolved return type, and only for
   * function symbols; other symbols keep the raw number.
   */
  private static Function<Object[], String> constantFunctionResultMessage() {
    return elements -> {
      PsiElement parent = ((PsiElement)elements[0]).getParent();
      OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator)parent).getSymbol() : null;
      Object constant = elements[1];
      if (constant instanceof Number) {
        OCResolveContext context = OCResolveContext.forPsi(parent);
        if (symbol instanceof OCFunctionSymbol) {
          OCType returnType = ((OCFunctionSymbol)symbol).getType().getReturnType();
          constant = OCDFAUtils.getTypeConstant(returnType.resolve(context), (Number)constant, context, parent.getContainingFile());
        }
        return (symbol != null ? symbol.getNameWithKindUppercase(context) : "Function") + " always returns " + constant;
      }
      //noinspection ConstantConditions
      return null;
    };
  }

  /**
   * Excludes constant-result warnings only for main functions.
   */
  private static Predicate<PsiElement> excludeConstFunctionResult() {
    return element -> {
      PsiElement parent = element.getParent();
      OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator)parent).getSymbol() : null;
      return symbol instanceof OCFunctionSymbol && ((OCFunctionSymbol)symbol).isMainFunction();
    };
  }

  /**
   * Returns true to suppress an unused warning, and the first matching check decides. Colon tokens
   * are suppressed. When unused initializers are hidden, declarators and anything inside their
   * initializers are too, as are parameters of blocks, lambdas and WinMain. Elements that are
   * neither a declarator nor a child of one are kept, and symbols already marked unused are
   * suppressed.
   */
  private static Predicate<PsiElement> excludeUnusedElement(Set<Object> implicitReads) {
    return element -> {
      if (OCElementUtil.getElementType(element) == OCTokenTypes.COLON) {
        // Colon tokens are never reported as unused
        return true;
      }
      if (!OCInspections.UnusedValue.sharedShowUnusedInitializers) {
        OCDeclarator declarator = PsiTreeUtil.getParentOfType(element, OCDeclarator.class, false);
        // For `int x = f();`, both the declarator and the call inside its initializer are
        // suppressed.
        if (element == declarator || declarator != null && ContainerUtil.exists(declarator.getInitializers(), initializer -> {
          return PsiTreeUtil.isAncestor((OCExpression)initializer, element, false);
        })) {
          return true;
        }
      }
      OCParameterList parameterList = PsiTreeUtil.getParentOfType(element, OCParameterList.class);
      // The callable owning a parameter list is its parent, or the declarator's parent when that
      // parent is a declarator.
      PsiElement callable = parameterList != null ? parameterList.getParent() : null;
      if (callable instanceof OCDeclarator) callable = callable.getParent();
      OCSymbol callableSymbol = callable instanceof OCCallable ? ((OCCallable)callable).getSymbol() : null;
      if (callableSymbol != null) {
        if (callableSymbol.getKind() == OCSymbolKind.BLOCK || callableSymbol.getKind() == OCSymbolKind.LAMBDA) {
          return true;
        }
        else if (callableSymbol instanceof OCFunctionSymbol &&
                 ((OCFunctionSymbol)callableSymbol).isWinMainFunction()) { // parameters of WinMain are not reported as unused
          return true;
        }
      }
      OCSymbol symbol;
      if (element instanceof OCDeclarator) {
        symbol = ((OCDeclarator)element).getSymbol();
      }
      else if (element.getParent() instanceof OCDeclarator) {
        symbol = ((OCDeclarator)element.getParent()).getSymbol();
      }
      else {
        return false;
      }
      if (symbol != null && symbol.isUnused()){
        return true;
      }
      // An implicitly read element is reported, bypassing the type-based exclusions below.
      if (implicitReads.contains(element)) {
        return false;
      }
      if (element.getParent().getParent() instanceof OCStructuredBindingDeclaration) {
        // Structured binding elements are never excluded
        return false;
      }
      // Struct-typed variables are suppressed when the struct is marked unused, or when they are
      // locals whose struct has a non-trivial destructor. Locals whose type is a template type
      // parameter are suppressed as well.
      if (symbol instanceof OCDeclaratorSymbol) {
        boolean isLocalVariable = symbol.getKind() == OCSymbolKind.LOCAL_VARIABLE;
        OCResolveContext context = OCResolveContext.forPsi(element);
        OCType declaratorType = symbol.getType().resolve(context);
        if (declaratorType instanceof OCStructType) {
          OCStructSymbol structSymbol = ((OCStructType)declaratorType).getSymbol();
          return structSymbol.isUnused() ||
                 isLocalVariable && !structSymbol.hasTrivialDestructor(context);
        }
        return isLocalVariable && declaratorType instanceof OCTypeParameterType;
      }
      return false;
    };
  }

  /**
   * Tuples on parameters go to UnusedParameter; everything else, symbol-less declarators included,
   * goes to UnusedLocalVariable.
   */
  private static Function<Object[], Class<? extends OCInspection>> unusedInspectionClass() {
    return elements -> {
      PsiElement parent = ((PsiElement)elements[0]).getParent();
      OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator)parent).getSymbol() : null;
      if (symbol != null && symbol.getKind() == OCSymbolKind.PARAMETER) {
        return OCInspections.UnusedParameter.class;
      }
      return OCInspections.UnusedLocalVariable.class;
    };
  }

  /**
   * Expects a JSON object whose "params" object holds a "tuples" array of objects, each with a
   * "relation" string and an "attributes" array of strings. A missing key makes Gson's get return
   * null and the next call fail with a NullPointerException.
   */
  private static @NotNull List<DFATuple> readTuplesFromJson(String inputPath) throws IOException {
    String json = FileUtil.loadFile(new File(inputPath));
    JsonObject rootObject = JsonParser.parseString(json).getAsJsonObject();
    JsonObject params = rootObject.get("params").getAsJsonObject();
    JsonArray tuplesObj = params.get("tuples").getAsJsonArray();
    return ContainerUtil.map(tuplesObj, element -> {
      JsonObject object = element.getAsJsonObject();
      String relation = object.get("relation").getAsString();
      List<String> attributes = ContainerUtil.map(object.get("attributes").getAsJsonArray(), JsonElement::getAsString);
      return new DFATuple(relation, attributes);
    });
  }

  /**
   * Replays tuples from a JSON file through a freshly created provider and runs every task of the
   * AlwaysTrueStatement plan. It uses a plain DummyThreadCallback, without the time measurer and
   * progress checks of run. It returns all relations as text, with each name followed by its
   * content.
   */
  public static String runStandalone(String inputPath, HashMap<Object, Object> options, boolean logEnabled, boolean printBddNodes,
                                     boolean contextSensitivity) throws IOException {
    List<DFATuple> tuples = readTuplesFromJson(inputPath);
    ThreadCallback threadCallback = new DummyThreadCallback();
    ManagerInstancesProvider provider = OCSourceGliderService.createProvider(
      false,
      logEnabled,
      (symtable, visitor1, options1, threadCallback1) ->
        new OCContextSensitiveBuilder(symtable, (signature, attributes) -> visitor1.addTuple(signature, attributes), contextSensitivity, threadCallback1).processTuples(tuples),
      new ArrayList<>(),
      options
    );
    // Here the plan is requested before init, while runAnalysisInParallel calls init first.
    List<Task> plan = provider.getHypoteticRepository().getRelationBuildPlan("AlwaysTrueStatement", options);
    provider.init();
    for (Task task : plan) {
      task.run(threadCallback);
    }
    // Stores the BDD manager info into the caller's map, where the caller can read it after the
    // call.
    options.put("BDDStatistics", provider.getBDDManager().getInfo());
    StringBuilder result = new StringBuilder();
    // notNullize turns the null second argument of the tuple-count line into an empty string.
    printRelations(provider, (s1, s2) -> result.append(s1).append("\n").append(StringUtil.notNullize(s2)).append("\n"), printBddNodes);
    return result.toString();
  }

  /**
   * Replays the profile-sample.txt resource next to this class with profiling, global mode,
   * logging, BDD node printing and context sensitivity on; the returned text is discarded.
   */
  public static void main(String[] args) throws IOException {
    HashMap<Object, Object> options = new HashMap<>();
    options.put(ProfileManager.class, new ProfileManager());
    options.put("GlobalMode", 1);
    String path = OCDFAInspectionRunner.class.getResource("profile-sample.txt").getPath();
    runStandalone(path, options, true, true, true);
  }

  /**
   * Immutable outcome of one analysis variant, stored into the Refs that run waits on.
   */
  private static class Result {
    private final ManagerInstancesProvider myProvider;
    private final boolean myFinishedSuccessfully;

    Result(ManagerInstancesProvider provider, boolean finishedSuccessfully) {
      myProvider = provider;
      myFinishedSuccessfully = finishedSuccessfully;
    }

    public ManagerInstancesProvider getProvider() {
      return myProvider;
    }

    public boolean isFinishedSuccessfully() {
      return myFinishedSuccessfully;
    }
  }
}
