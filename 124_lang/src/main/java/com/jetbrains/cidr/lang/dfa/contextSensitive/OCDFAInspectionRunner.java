/*
 * Runs a relation-based data flow analysis over a C/C++ file from tuples computed by the clang
 * language service, then turns the derived relations into inspection problems with quick fixes.
 * `run` gets the input tuples and builds relations from them. It always runs a context-insensitive
 * plan on the calling thread, and may also run a context-sensitive plan on a pooled thread; both
 * publish a `Result` under the `Result.class` monitor, and `run` waits there for them. It then
 * reads named output relations from the chosen provider as string tuples. Inside a read action it
 * resolves them to numbers or PSI elements, filters and sorts them, and registers problems. A
 * standalone path reads tuples from a JSON file and returns the printed relations.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive;

import com.google.gson.JsonArray;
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
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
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
import com.jetbrains.cidr.lang.parser.OCLexerTokenTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafElement;
import com.jetbrains.cidr.lang.psi.OCBinaryExpression;
import com.jetbrains.cidr.lang.psi.OCCallable;
import com.jetbrains.cidr.lang.psi.OCClassDeclaration;
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer;
import com.jetbrains.cidr.lang.psi.OCConditionalExpression;
import com.jetbrains.cidr.lang.psi.OCConstructorFieldInitializer;
import com.jetbrains.cidr.lang.psi.OCCoyieldStatement;
import com.jetbrains.cidr.lang.psi.OCCppCoawaitExpression;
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
import com.jetbrains.cidr.lang.psi.impl.OCCppCoreturnStatementImpl;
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
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("all")
public class OCDFAInspectionRunner implements DFARunner {
  private static final Logger LOG = Logger.getInstance(OCDFAInspectionRunner.class.getName());

  /**
   * When true, `run` passes a `ProfileManager` option into both relation build plans.
   */
  private final static Boolean ENABLE_RML_PROFILING = false;
  /**
   * When true, `run` sends a console command to the chosen provider after the output relations are
   * read; the next flag does the same with another command.
   */
  private final static Boolean ENABLE_BDD_PROFILING = false;
  private final static Boolean ENABLE_RELATIONS_PROFILING = false;

  /**
   * Read from the file's user data by `run`. Only a stored `Boolean.FALSE` skips the
   * context-sensitive pass; an absent value leaves it on.
   */
  public final static Key<Boolean> CONTEXT_SENSITIVITY = Key.create("CONTEXT_SENSITIVITY");
  /**
   * When set on the file, `run` registers every problem into this holder instead of the holder it
   * was given.
   */
  public final static Key<ProblemsHolder> TEST_PROBLEMS_HOLDER = Key.create("TEST_PROBLEMS_HOLDER");

  @Override
  public boolean canRun(@NotNull PsiFile file) {
    // Requires clangd to be on and showing errors. Objective-C `OCFile`s are refused outside unit
    // test mode; a file that is not an `OCFile` passes the last check.
    return ClangUtils.isClangdOn(file.getProject()) &&
           ClangUtils.isClangdShowErrors(file.getProject()) &&
           (!(file instanceof OCFile) || !((OCFile)file).getKind().isObjC() || ApplicationManager.getApplication().isUnitTestMode());
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder) {
    // The visitor overrides nothing, so visiting reports nothing; all reporting is done by `run`.
    return new PsiElementVisitor() {
    };
  }


  /**
   * Gets the DFA input, runs the analyses, extracts relation tuples while the providers are still
   * alive, then reports problems in a read action. It returns without reporting if the service is
   * not started, the input is missing or failed, or the thread is interrupted. When both analyses
   * fail it reports only a "too complex" warning.
   */
  public void run(@NotNull OCFile file, @NotNull ProblemsHolder problemsHolder, @NotNull OCDFAInspection inspection) {
    Map<Object, Object> options = new HashMap<>();

    boolean contextSensitivity = file.getUserData(CONTEXT_SENSITIVITY) != Boolean.FALSE;
    Project project = file.getProject();
    VirtualFile virtualFile = file.getVirtualFile();
    ClangLanguageService languageService = ClangLanguageServiceProvider.getIfStarted(file.getProject());
    // Without a started clangd service there is no input, so nothing is reported.
    if (languageService == null) return;
    SimpleOpenRequestId openRequestId = null;
    // In batch mode the document is opened in the service under a request id. The `finally` below
    // closes it with the same id, so the open and close stay paired even when computing the input
    // throws.
    if (!problemsHolder.isOnTheFly()) {
      openRequestId = new SimpleOpenRequestId(
        this.getClass(), virtualFile.getPath() + " opened for analysis in batch mode");
      languageService.notifyDocumentOpened(virtualFile, openRequestId);
    }
    List<DFATuple> dfaInput;
    long timeStart = System.currentTimeMillis();
    try {
      // A null parse response makes the input null. Otherwise the future is awaited with
      // `Long.MAX_VALUE` as the limit, and the returned supplier is called to build the tuple
      // list.
      dfaInput = languageService.computeWithParsed(virtualFile, response -> {
        if (response == null) {
          return null;
        }
        Future<Supplier<List<DFATuple>>> dfaInputFuture = response.getDFAInput();
        ClangUtils.warnClangd(LOG, "Starting clangd DFA: " + file.getName());
        Supplier<List<DFATuple>> result = CidrConcurrentUtilsKt.waitCancelAware(dfaInputFuture, Long.MAX_VALUE, "dfaInput");
        return result != null ? result.get() : null;
      });
    }
    catch (TimeoutException e) {
      dfaInput = null;
      ClangUtils.warnClangd(LOG, "clangd DFA timeout: " + file.getName());
    }
    catch (ExecutionException e) {
      dfaInput = null;
      ClangUtils.logServerException(LOG, e.getMessage(), e);
    }
    catch (Exception e) {
      dfaInput = null;
      if (!(e instanceof ControlFlowException)) {
        ClangUtils.warnClangd(LOG, e);
      }
    }
    finally {
      if (openRequestId != null) {
        languageService.notifyDocumentClosed(virtualFile, openRequestId);
      }
    }
    // A null result from the callback and a caught failure both end here without reporting
    // anything.
    if (dfaInput == null) {
      return;
    }
    long timeEnd = System.currentTimeMillis();
    // Elapsed time is in milliseconds divided by 1000.0; for example, 1500 ms prints as "1.5 sec".
    ClangUtils.warnClangd(LOG, "clangd DFA input builder finished: " + file.getName() + " - " + (timeEnd - timeStart) / 1000.0 + " sec");


    if (ENABLE_RML_PROFILING) {
      options.put(ProfileManager.class, true);
    }

    // Keeps intermediate relations when service logging is on.
    if (OCSourceGliderService.logEnabled()) {
      options.put("STORE_TEMP_RELATIONS", Boolean.TRUE);
    }

    // Passed as an int, 1 for global mode and 0 otherwise.
    options.put("GlobalMode", OCSourceGliderService.isGlobalMode(file) ? 1 : 0);

    ProblemsHolder testProblemsHolder = file.getUserData(TEST_PROBLEMS_HOLDER);
    ProblemsHolder holder = testProblemsHolder != null ? testProblemsHolder : problemsHolder;

    List<String[]> alwaysTrueStmts, alwaysFalseStmts, nullDereferences, alwaysTrueWhenReachedStmts, alwaysFalseWhenReachedStmts;
    List<String[]> unusedValues, unusedVariables, unreadVariables, implicitReads;
    List<String[]> unreachableStmts, unreachableFunctionCalls;
    List<String[]> invalidatedPointerUsages, deletedPointerUsages, outOfScopePointerUsages, escapedObjects;
    List<String[]> loopConditionNotUpdatedStmts;
    List<String[]> constantParameters, constantFunctionResults;
    List<String[]> endlessLoops;
    List<String[]> infiniteRecursions;
    // These two lists are filled inside the locked block. Each other list is assigned exactly once
    // there, which keeps it effectively final for the lambda at the end; any path that skips an
    // assignment returns before the lambda.
    List<String[]> conditions = new ArrayList<>();
    implicitReads = new ArrayList<>();

    // Only one analysis runs at a time across all runner instances. The service's providers and
    // visitor runners are shared per mode and are disposed and cleared in the `finally` below, so
    // overlapping runs would see each other's state.
    synchronized (OCDFAInspectionRunner.class) {
      // The pushed session is popped in the `finally`, on every path out of the block.
      file.pushAnnotationSession(new AnnotationSession(file));
      try {
        // Filled by `runAnalysisInParallel` while holding the `Result.class` monitor; null means
        // that run has not finished yet.
        Ref<Result> contextSensitiveResult = Ref.create();
        Ref<Result> contextInsensitiveResult = Ref.create();

        long timeLimit = OCDFAUtils.getTimeLimit(file);

        // One measurer with the file's time limit is shared by both runs, so both stop against the
        // same deadline and the same cancel.
        OCDFAUtils.WorkingTimeMeasurer measurer = new OCDFAUtils.WorkingTimeMeasurer(timeLimit);
        try {
          if (contextSensitivity) {
            // The context-sensitive run is started first because it only schedules work on a
            // pooled thread and returns. The insensitive run then executes on this thread, so the
            // two overlap. Each run gets its own copy of the options map.
            runAnalysisInParallel(file, new HashMap<>(options), true, measurer, contextSensitiveResult, dfaInput);
          }
          runAnalysisInParallel(file, new HashMap<>(options), false, measurer, contextInsensitiveResult, dfaInput);

          synchronized (Result.class) {
            for (;;) {
              // Waits until the insensitive result is set and, when enabled, the sensitive one
              // too. The loop re-checks after each wake-up, because one run's `notifyAll` can
              // arrive while the other is still working. `wait` releases only the `Result.class`
              // monitor; the class lock on the runner stays held.
              if ((!contextSensitivity || !contextSensitiveResult.isNull()) && !contextInsensitiveResult.isNull()) {
                break;
              }
              Result.class.wait();
            }
          }
        }
        catch (ProcessCanceledException ce) {
          // Cancelling the measurer makes the pooled task's `checkCancelled` throw `DFAException`,
          // so it stops before the cancellation is rethrown.
          measurer.cancel();
          throw ce;
        }
        catch (InterruptedException e) {
          // Restores the interrupt flag and reports nothing; the `finally` blocks still dispose
          // the measurer and providers.
          Thread.currentThread().interrupt();
          return;
        }
        finally {
          Disposer.dispose(measurer);
        }

        ManagerInstancesProvider provider;
        // The context-sensitive provider is preferred. For example, if context sensitivity is on
        // but that run hit the time limit while the insensitive one finished, the insensitive
        // provider is used and a weak warning says context-sensitive analysis was too complex.
        if (contextSensitivity && contextSensitiveResult.get().isFinishedSuccessfully()) {
          provider = contextSensitiveResult.get().getProvider();
        }
        else if (contextInsensitiveResult.get().isFinishedSuccessfully()) {
          provider = contextInsensitiveResult.get().getProvider();

          if (contextSensitivity) {
            ReadAction.run(() -> {
              reportTimeOverWarning(holder, file, OCInspectionsBundle.message("inspection.message.file.too.complex.to.perform.context.sensitive.data.flow.analysis"));
            });
          }
        }
        else {
          // Both runs failed, so only the weak warning is reported.
          ReadAction.run(() -> {
            reportTimeOverWarning(holder, file, OCInspectionsBundle.message("inspection.message.file.too.complex.to.perform.data.flow.analysis"));
          });
          return;
        }


        // Collects the elements of all four constant-condition relations. Their ancestors are
        // computed later, so that a flagged condition containing another flagged condition is not
        // reported as well.
        conditions.addAll(getTuples(provider, "AlwaysTrueStatement", 1));
        conditions.addAll(getTuples(provider, "AlwaysFalseStatement", 1));
        conditions.addAll(getTuples(provider, "AlwaysTrueWhenReachedStatement", 1));
        conditions.addAll(getTuples(provider, "AlwaysFalseWhenReachedStatement", 1));

        // The implicitly read elements are used later to narrow the exclusions for unused-element
        // reports.
        implicitReads.addAll(getTuples(provider, "ImplicitRead", 1));

        // The last argument is how many attribute keys each tuple keeps. With 1 only the reported
        // element is kept; with 2 a second value is kept too, which the message builders below
        // read at index 1.
        alwaysTrueStmts = getTuples(provider, "AlwaysTrueStatement", 1);
        alwaysFalseStmts = getTuples(provider, "AlwaysFalseStatement", 1);
        nullDereferences = getTuples(provider, "NullDereference", 1);
        alwaysTrueWhenReachedStmts = getTuples(provider, "AlwaysTrueWhenReachedStatement", 1);
        alwaysFalseWhenReachedStmts = getTuples(provider, "AlwaysFalseWhenReachedStatement", 1);

        loopConditionNotUpdatedStmts = getTuples(provider, "LoopConditionNotUpdated", 2);

        deletedPointerUsages = getTuples(provider, "DeletedPointerUsage", 2);
        outOfScopePointerUsages = getTuples(provider, "OutOfScopePointerUsage", 2);
        invalidatedPointerUsages = getTuples(provider, "InvalidatedPointerUsage", 2);
        escapedObjects = getTuples(provider, "EscapedObject", 1);

        // For these relations the second key is the constant, which `processTuples` parses into a
        // `Number`.
        constantParameters = getTuples(provider, "ConstantParameter", 2);
        constantFunctionResults = getTuples(provider, "ConstantFunctionResult", 2);

        unreachableStmts = getTuples(provider, "UnreachableRange", 1);
        unreachableFunctionCalls = getTuples(provider, "FunctionCallsUnreachable", 1);

        endlessLoops = getTuples(provider, "EndlessLoop", 1);

        infiniteRecursions = getTuples(provider, "InfiniteRecursion", 1);

        unusedValues = getTuples(provider, "UnusedValue", 1);
        unusedVariables = getTuples(provider, "UnusedVariable", 1);
        unreadVariables = getTuples(provider, "VariableNotRead", 1);

        if (ENABLE_BDD_PROFILING) {
          provider.getUIInstancesProvider().getConsoleCommandProcessor()
            .run(8, ArrayUtil.EMPTY_STRING_ARRAY, null);
        }

        if (ENABLE_RELATIONS_PROFILING) {
          provider.getUIInstancesProvider().getConsoleCommandProcessor()
            .run(9, ArrayUtil.EMPTY_STRING_ARRAY, null);
        }
      }
      finally {
        // Disposes every provider the service holds, the chosen one included. That is why all
        // tuples are copied into string lists inside the block, before this point.
        for (ManagerInstancesProvider provider : OCSourceGliderService.getInstance().getAllProviders()) {
          provider.disposeResources();
        }
        file.popAnnotationSession();
        // Removes the visitor runners that `runAnalysisInParallel` registered for this run.
        OCSourceGliderService.getInstance().clearVisitorRunners();
      }
    }

    // Resolving keys to PSI elements and building fixes read the PSI, so reporting runs in a read
    // action.
    ReadAction.run(() -> {
      // The set holds every ancestor of every flagged condition. For example, if `a` in `a && b`
      // is flagged and `a && b` is flagged too, the outer expression is an ancestor of `a` and is
      // skipped, so only the innermost condition is reported.
      Set<PsiElement> parents = getParents(getElements(conditions, file));
      registerWarnings(holder, alwaysTrueStmts, file, parents, OCInspectionsBundle.message("inspection.message.condition.always.true"),
                       OCInspections.ConstantConditionsOC.class, getSimplifyFixes(file, true));
      registerWarnings(holder, alwaysFalseStmts, file, parents, OCInspectionsBundle.message("inspection.message.condition.always.false"),
                       OCInspections.ConstantConditionsOC.class, getSimplifyFixes(file, false));
      registerWarnings(holder, alwaysTrueWhenReachedStmts, file, parents,
                       OCInspectionsBundle.message("inspection.message.condition.always.true.when.reached"),
                       OCInspections.ConstantConditionsOC.class, getSimplifyFixes(file, true));
      registerWarnings(holder, alwaysFalseWhenReachedStmts, file, parents,
                       OCInspectionsBundle.message("inspection.message.condition.always.false.when.reached"),
                       OCInspections.ConstantConditionsOC.class, getSimplifyFixes(file, false));

      // A null exclusion set excludes nothing. The choice argument is 0 for Objective-C files and
      // 1 otherwise.
      registerWarnings(holder, nullDereferences, file, null,
                       OCInspectionsBundle.message("inspection.message.reference.may.be.choice.null", file.getKind().isObjC() ? 0 : 1),
                       OCInspections.NullDereference.class, getInitializeFix());

      // `element -> false` excludes nothing. The message subject comes from the element at index 1
      // and is placed first in the sentence.
      registerWarnings(holder, loopConditionNotUpdatedStmts, file, element -> false,
                       message(1, "inspection.message.not.updated.in.loop", true),
                       OCInspections.LoopDoesntUseConditionVariableInspection.class, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null);

      registerWarnings(holder, deletedPointerUsages, file, element -> false,
                       message(1, "inspection.message.may.point.to.deallocated.memory", true), OCInspections.DanglingPointer.class,
                       ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null);
      registerWarnings(holder, outOfScopePointerUsages, file, element -> false,
                       message(1, "inspection.message.may.point.to.out.of.scope.memory", true),
                       OCInspections.LocalValueEscapesScope.class, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null);
      registerWarnings(holder, invalidatedPointerUsages, file, element -> false,
                       message(1, "inspection.message.may.point.to.invalidated.memory", true),
                       OCInspections.LocalValueEscapesScope.class, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null);
      // This overload uses `GENERIC_ERROR_OR_WARNING` highlighting.
      registerWarnings(holder, escapedObjects, file, null,
                       OCInspectionsBundle.message("inspection.message.address.local.variable.may.escape.function"),
                       OCInspections.LocalValueEscapesScope.class, null);

      // `constantParameterMessage` returns null for a non-numeric constant, and a null message
      // registers no problem.
      registerWarnings(holder, constantParameters, file, element -> false, constantParameterMessage(),
                       OCInspections.ConstantParameter.class, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, getConstantParameterFix());
      registerWarnings(holder, constantFunctionResults, file, excludeConstFunctionResult(),
                       constantFunctionResultMessage(), OCInspections.ConstantFunctionResult.class, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                       null);


      // Unreachable-code reports are on unless the project holds an explicit `Boolean.FALSE` under
      // this key.
      if (project.getUserData(OCFile.DFA_UNREACHABLE_CODE) != Boolean.FALSE) {
        // Ranges are filtered by `excludeUnreachableCode`.
        List<OCElementsRange> unreachableRanges =
          ContainerUtil.filter(getElementRanges(unreachableStmts, file), excludeUnreachableCode());
        registerWarnings(holder, OCInspectionsBundle.message("inspection.message.unreachable.code"), OCInspections.UnreachableCode.class,
                         unreachableRanges, ProblemHighlightType.LIKE_UNUSED_SYMBOL, null);

        // The subject is built from the element at index 0, with the function-declaration kind as
        // default, lowercase, and includes the symbol's name when one resolves.
        Function<Object[], String> message =
          message(0, OCSymbolKind.FUNCTION_DECLARATION, "inspection.message.calls.unreachable", false, true);
        registerWarnings(holder, unreachableFunctionCalls, file, excludeUnreachableFunctionCalls(), message,
                         OCInspections.UnreachableCallsOfFunction.class, ProblemHighlightType.LIKE_UNUSED_SYMBOL, null);
      }

      // Loops that contain coroutine constructs are dropped by `excludeEndlessLoops`. The fix is
      // computed from the loop's enclosing callable.
      List<OCElementsRange> endlessRanges = ContainerUtil.filter(getElementRanges(endlessLoops, file), excludeEndlessLoops());
      registerWarnings(holder, OCInspectionsBundle.message("inspection.message.endless.loop"), OCInspections.EndlessLoop.class, endlessRanges,
                       ProblemHighlightType.GENERIC_ERROR_OR_WARNING, getMarkNoreturnFix());

      registerWarnings(holder, infiniteRecursions, file, null,
                       OCInspectionsBundle.message("inspection.message.infinite.recursion"), OCInspections.InfiniteRecursion.class, null);

      // Unused checks run unless the project mode is `DISABLED`; an absent mode leaves them on.
      if (project.getUserData(OCFile.DFA_UNUSED_CHECKS) != OCFile.UnusedChecksMode.DISABLED) {
        // The exclusion predicate is built once from the resolved implicit reads and shared by all
        // three unused reports.
        Predicate<PsiElement> excludeUnused = excludeUnusedElement(getElements(implicitReads, file));
        registerWarnings(holder, unusedValues, file, excludeUnused, tuple -> OCInspectionsBundle.message("inspection.message.value.never.used"),
                         OCInspections.UnusedValue.class, ProblemHighlightType.LIKE_UNUSED_SYMBOL, getRemoveValueFix());
        registerWarnings(holder, unusedVariables, file, excludeUnused, message(0, "inspection.message.is.never.used", false),
                         unusedInspectionClass(), ProblemHighlightType.LIKE_UNUSED_SYMBOL, getRemoveVariableFix());
        registerWarnings(holder, unreadVariables, file, excludeUnused,
                         message(0, "inspection.message.only.assigned.but.never.accessed", false),
                         unusedInspectionClass(), ProblemHighlightType.LIKE_UNUSED_SYMBOL, getRemoveVariableFix());
      }
    });
  }

  /**
   * Sends every relation, with BDD nodes, to the RML log panel.
   */
  @SuppressWarnings("unused")
  public static void printRelationsToLog(ManagerInstancesProvider provider) {
    printRelations(provider, (name, content) -> RMLLogPanel.Companion.log(name, content), true);
  }

  /**
   * Prints relations in name order through a fresh console each time. The permutation is the
   * identity, so columns follow the relation's own domain order. After each relation, a count line
   * is passed with null content.
   */
  public static void printRelations(ManagerInstancesProvider provider, BiConsumer<@NonNls String, @NonNls String> log, boolean printBddNodes) {
    RelationsRepository repository = provider.getRelationsRepository();

    for (String relationName : ContainerUtil.sorted(Arrays.asList(repository.getAvailableRelations()))) {
      StringConsole stringConsole = new StringConsole();
      RelationsConsole console = new RelationsConsole(stringConsole);

      IRelation relation = repository.getRelation(relationName);
      int domainsCnt = relation.getDomainTypes().length;
      // For example, with 3 domains the permutation is [0, 1, 2].
      int[] permutation = new int[domainsCnt];
      for (int i = 0; i < domainsCnt; i++) {
        permutation[i] = i;
      }

      console.print(relation, relationName, -1, permutation, provider.getSymbolTable(),
                    printBddNodes);
      log.accept(relationName, stringConsole.getContent());
      log.accept(" (" + relation.getNumOfTuples() + " " + StringUtil.pluralize("tuple") + ")\n", null);
    }
  }

  @SuppressWarnings("unused")
  public static String getRelationsProfile(ManagerInstancesProvider provider) {
    RelationsRepository repository = provider.getRelationsRepository();
    Map<String, Long> relationProfiles = new HashMap<>();
    for (String relationName : ContainerUtil.sorted(Arrays.asList(repository.getAvailableRelations()))) {
      IRelation relation = repository.getRelation(relationName);
      String profile = relationName
                       + " (" + relation.getNumOfBDDNodes() + " bdd " + StringUtil.pluralize("node")
                       + ", " + relation.getNumOfTuples() + " " + StringUtil.pluralize("tuple") + ")\n";
      relationProfiles.put(profile, relation.getNumOfBDDNodes());
    }
    List<String> list = new ArrayList<>(relationProfiles.keySet());
    // Negating the count sorts in descending order; for example, 10 nodes gives -10, which sorts
    // before 3 nodes giving -3.
    Collections.sort(list, Comparator.comparing(p -> -relationProfiles.get(p)));
    return StringUtil.join(list, "");
  }

  /**
   * Prepares the provider for one mode, registers a runner that builds relations from `input`, and
   * executes the build plan. The `Result` is always published under the `Result.class` monitor
   * with `notifyAll`, which wakes the waiting loop in `run`. The context-sensitive mode runs on a
   * pooled thread and returns at once; the other mode runs to completion before returning.
   */
  private static void runAnalysisInParallel(PsiFile file,
                                            Map<Object, Object> options,
                                            boolean contextSensitive,
                                            final OCDFAUtils.WorkingTimeMeasurer measurer,
                                            Ref<Result> result,
                                            @NotNull List<DFATuple> input) {
    boolean legacy = false;

    OCSourceGliderService sourceGliderComponent = OCSourceGliderService.getInstance();
    // The service keeps one provider per mode pair. Providers are shared between calls, which is
    // why `run` holds a class-wide lock.
    ManagerInstancesProvider provider = sourceGliderComponent.getProvider(legacy, contextSensitive);
    // Each built tuple is forwarded to the service visitor of the same mode, which is looked up
    // again for every tuple.
    DFATuplesConsumer tuplesConsumer = (signature, attributes) -> sourceGliderComponent.getVisitor(legacy, contextSensitive).addTuple(signature, attributes);
    // When the plan runs, the registered runner feeds the clangd tuples through
    // `OCContextSensitiveBuilder` with this mode's symbol table.
    sourceGliderComponent.addVisitorRunner(
      legacy, contextSensitive,
      (taskOptions, callback) -> new OCContextSensitiveBuilder(provider.getSymbolTable(), tuplesConsumer, contextSensitive, callback)
        .processTuples(input)
    );
    // The provider is initialized before its repository is asked for a plan.
    provider.init();
    List<String> outputRelations = getOutputRelations(provider);
    // The plan targets the output relations of every available script.
    List<Task> plan = provider.getHypoteticRepository().getRelationBuildPlan(
      ArrayUtil.toStringArray(outputRelations),
      options
    );
    // With no plan there is nothing to compute. An unsuccessful result is published at once so
    // that `run` stops waiting.
    if (plan == null || plan.isEmpty()) {
      synchronized (Result.class) {
        result.set(new Result(provider, false));
        Result.class.notifyAll();
      }
      return;
    }

    // The indicator is taken on the calling thread, because the current indicator is bound to the
    // thread. It wraps the caller's indicator when there is one, so the caller's cancellation
    // reaches the pooled work; otherwise a fresh indicator is used.
    ProgressIndicator indicator = createIndicator();
    Runnable runnable = () -> ProgressManager.getInstance().executeProcessUnderProgress(
      () -> {
        boolean success = false;
        try {
          // Tasks run in plan order. The first task that fails ends the run, and the result stays
          // unsuccessful.
          for (Task task : plan) {
            if (!runTask(file, measurer, contextSensitive, task)) {
              return;
            }
          }
          if (contextSensitive) {
            printRelationsToLog(provider);
          }
          success = true;
        }
        finally {
          // Publishing in `finally` wakes `run` even when a task throws something `runTask` does
          // not catch.
          synchronized (Result.class) {
            result.set(new Result(provider, success));
            Result.class.notifyAll();
          }
        }
      },
      indicator
    );
    if (contextSensitive) {
      ApplicationManager.getApplication().executeOnPooledThread(runnable);
    }
    else {
      runnable.run();
    }
  }

  @SuppressWarnings("SSBasedInspection")
  @NotNull
  private static List<String> getOutputRelations(ManagerInstancesProvider provider) {
    // Flattens the output relation names of all available scripts; duplicates are kept.
    return Arrays.stream(provider.getScriptManager().getAvailableScripts())
      .flatMap(script -> Arrays.stream(script.getOutputRelations()).map(signature -> signature.getName()))
      .collect(Collectors.toList());
  }

  private static ProgressIndicator createIndicator() {
    // Returns a `SensitiveProgressWrapper` around the current indicator, or a new
    // `ProgressIndicatorBase` when this thread has none.
    final ProgressIndicator mainIndicator = ProgressManager.getInstance().getProgressIndicator();
    return mainIndicator != null ? new SensitiveProgressWrapper(mainIndicator) : new ProgressIndicatorBase();
  }

  /**
   * Runs one task. It returns false when BDD memory overflows or a `DFAException` stops the task,
   * and true otherwise. Other exceptions, including cancellation from
   * `ProgressManager.checkCanceled`, propagate to the caller.
   */
  private static boolean runTask(PsiFile file, OCDFAUtils.WorkingTimeMeasurer measurer, boolean contextSensitive, Task task) {
    long timeStart = System.currentTimeMillis();
    try {
      task.run(new DummyThreadCallback() {
        @Override
        public boolean checkCancelled() {
          // The task polls this callback. Progress cancellation throws first; a reached time limit
          // or a cancelled measurer throws `DFAException`, with the mode named in the message.
          ProgressManager.checkCanceled();
          if (measurer.isTimeOver()) {
            throw new DFAException("DFA time is over" + (contextSensitive ? " (context-sensitive)" : ""));
          }
          if (measurer.isCanceled()) {
            throw new DFAException("DFA is cancelled" + (contextSensitive ? " (context-sensitive)" : ""));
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
      // A stopped analysis is logged as a warning in test or internal mode, and at info level
      // otherwise.
      if (app.isUnitTestMode() || app.isInternal()) {
        OCLog.LOG.warn(message);
      }
      else {
        OCLog.LOG.info(message);
      }
      return false;
    }
    long timeEnd = System.currentTimeMillis();
    ClangUtils.warnClangd(LOG, "DFA task \"" + task.getName() + "\" finished: " + file.getName() + " - " + (timeEnd - timeStart) / 1000.0 + " sec");
    return true;
  }

  /**
   * Attaches the weak warning to the name identifier of the first class declaration, struct or
   * function definition the visitor meets. If none of these is found, nothing is reported.
   */
  private static void reportTimeOverWarning(ProblemsHolder problemsHolder, OCFile file, @InspectionMessage String message) {
    Ref<PsiElement> elementRef = new Ref<>();
    file.accept(
      new OCRecursiveVisitor() {
        @Override
        public void visitClassDeclaration(OCClassDeclaration dcl) {
          if (elementRef.isNull()) {
            elementRef.set(dcl.getNameIdentifier());
          }
        }

        @Override
        public void visitStruct(OCStruct struct) {
          if (elementRef.isNull()) {
            elementRef.set(struct.getNameIdentifier());
          }
        }

        @Override
        public void visitFunctionDefinition(OCFunctionDefinition functionDefinition) {
          if (elementRef.isNull()) {
            elementRef.set(functionDefinition.getNameIdentifier());
          }
        }
      }
    );
    if (!elementRef.isNull()) {
      OCInspection.registerProblem(
        problemsHolder, null,
        null,
        problemsHolder.isOnTheFly(),
        elementRef.get(),
        message,
        "CIDR",
        ProblemHighlightType.WEAK_WARNING,
        OCDFAInspection.class
      );
    }
  }

  @NotNull
  private static List<String[]> getTuples(ManagerInstancesProvider provider, String relationName, int elementsInTuple) {
    if (!provider.getRelationsRepository().containsRelation(relationName)) {
      return Collections.emptyList();
    }
    List<String[]> tuples = new ArrayList<>();
    IRelation relation = provider.getRelationsRepository().getRelation(relationName);
    for (Attribute[] attributes : relation.getAttributes(provider.getSymbolTable())) {
      String[] tuple = new String[elementsInTuple];
      tuples.add(tuple);
      for (int i = 0; i < elementsInTuple; i++) {
        tuple[i] = attributes[i].getKey();
      }
    }
    return tuples;
  }

  /**
   * Turns each key into an `Integer`, else a `Double`, else a PSI element located from the key in
   * the project. For example, a second key "42" becomes `Integer` 42 and "1.5" becomes `Double`
   * 1.5. A tuple is passed on only when every slot is non-null, so a tuple with a null key or a
   * key that locates no element is dropped.
   */
  private static void processTuples(List<String[]> attrsList, Consumer<Object[]> consumer, PsiFile file) {
    for (String[] attributes : attrsList) {
      final int prefixLen = attributes.length;
      Object[] tuple = new Object[prefixLen];
      for (int i = 0; i < prefixLen; i++) {
        String key = attributes[i];
        if (key != null) {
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
      }
      if (ContainerUtil.and(tuple, value -> value != null)) {
        consumer.consume(tuple);
      }
    }
  }

  /**
   * Collects the first component of each resolved tuple.
   */
  private static Set<Object> getElements(List<String[]> attrsList, PsiFile file) {
    Set<Object> result = new HashSet<>();
    processTuples(attrsList, tuple -> {
      result.add(tuple[0]);
    }, file);
    return result;
  }

  /**
   * Makes a one-element range for each resolved element, marks it as containing a composite
   * element, and stores its expanded form.
   */
  private static List<OCElementsRange> getElementRanges(List<String[]> attrsList, PsiFile file) {
    List<OCElementsRange> ranges = new ArrayList<>();
    processTuples(attrsList, tuple -> {
      PsiElement element = (PsiElement)tuple[0];
      OCElementsRange range = new OCElementsRange(element, element);
      range.setContainsCompositeElement(true);
      ranges.add(range.expand());
    }, file);
    return ranges;
  }

  @NotNull
  private static Set<PsiElement> getParents(Set<Object> elements) {
    Set<PsiElement> parents = new HashSet<>();
    for (Object element : elements) {
      PsiElement parent = ((PsiElement)element).getParent();
      while (parent != null) {
        parents.add(parent);
        parent = parent.getParent();
      }
    }
    return parents;
  }

  /**
   * Excludes elements contained in the given set, which may be null to exclude nothing. Uses one
   * fixed message and default highlighting.
   */
  private static void registerWarnings(ProblemsHolder problemsHolder,
                                       @NotNull List<String[]> attrs,
                                       PsiFile file,
                                       @Nullable Set<PsiElement> excludeElements,
                                       @InspectionMessage String message,
                                       Class<? extends OCInspection> inspection,
                                       @Nullable ElementFix fixes) {
    registerWarnings(problemsHolder, attrs, file, element -> excludeElements != null && excludeElements.contains(element),
                     tuple -> message, inspection, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes);
  }

  /**
   * Uses the same inspection class for every tuple.
   */
  private static void registerWarnings(ProblemsHolder problemsHolder,
                                       @NotNull List<String[]> attrs,
                                       PsiFile file,
                                       Predicate<PsiElement> excludeElement,
                                       Function<Object[], @InspectionMessage String> messageFun,
                                       Class<? extends OCInspection> inspection,
                                       ProblemHighlightType highlightType,
                                       @Nullable ElementFix fixes) {
    registerWarnings(problemsHolder, attrs, file, excludeElement, messageFun, tuple -> inspection, highlightType, fixes);
  }

  /**
   * Resolves the tuples and drops any tuple with an excluded PSI component. It orders the rest by
   * their last component and registers a problem on the first component of each one. Arrays use
   * identity equality, so the set does not merge tuples with equal contents.
   */
  private static void registerWarnings(ProblemsHolder problemsHolder,
                                       @NotNull List<String[]> attrs,
                                       PsiFile file,
                                       Predicate<PsiElement> excludeElement,
                                       Function<Object[], @InspectionMessage String> messageFun,
                                       Function<Object[], Class<? extends OCInspection>> inspectionFun,
                                       ProblemHighlightType highlightType,
                                       @Nullable ElementFix fixes) {
    Set<Object[]> tuples = new HashSet<>();
    processTuples(attrs, tuples::add, file);
    tuples.removeIf(tuple -> ContainerUtil.exists(tuple, el -> el instanceof PsiElement && excludeElement.test((PsiElement)el)));
    ArrayList<Object[]> sorted = new ArrayList<>(tuples);
    // The sort key is the text offset when the last component is a PSI element, or its number
    // otherwise. For example, a one-key tuple [element at offset 120] sorts by 120.0, while a
    // constant-parameter tuple [parameter, 5] sorts by 5.0.
    ContainerUtil.sort(sorted,
                       Comparator.comparing(tuple -> {
                         Object element = tuple[tuple.length - 1];
                         return element instanceof PsiElement ?
                                (double)((PsiElement)element).getTextOffset() :
                                Double.parseDouble(element.toString());
                       }));
    for (Object[] tuple : sorted) {
      PsiElement element = (PsiElement)tuple[0];
      // Relations can point into other files; only elements in the analyzed file are reported.
      if (element.getContainingFile() != file) {
        continue;
      }
      List<? extends IntentionAction> fixesList = fixes != null ? fixes.getFixes(tuple) : Collections.emptyList();

      String message = messageFun.fun(tuple);
      // A null message from the builder suppresses the problem for that tuple.
      if (message != null) {
        OCInspection.registerProblem(
          problemsHolder, null,
          null,
          problemsHolder.isOnTheFly(),
          element,
          message,
          "CIDR",
          highlightType,
          inspectionFun.fun(tuple),
          fixesList.toArray(IntentionAction.EMPTY_ARRAY)
        );
      }
    }
  }

  /**
   * Reports merged element ranges. Both ends climb out of macro foreign leaves to their parents. A
   * range that is empty after trimming unimportant tokens and semicolons is skipped, but the
   * untrimmed range is the one registered. Fixes receive a one-element tuple holding the enclosing
   * callable.
   */
  private static void registerWarnings(ProblemsHolder problemsHolder,
                                       @InspectionMessage String message,
                                       Class<? extends OCInspection> inspection,
                                       List<OCElementsRange> ranges,
                                       ProblemHighlightType highlightType,
                                       @Nullable ElementFix fixes) {
    for (OCElementsRange range : OCElementsRange.mergeRanges(ranges, false)) {
      PsiElement startElement = range.getFirstElement();
      PsiElement endElement = range.getLastElement();
      while (startElement instanceof OCMacroForeignLeafElement) {
        startElement = startElement.getParent();
      }
      while (endElement instanceof OCMacroForeignLeafElement) {
        endElement = endElement.getParent();
      }

      range = new OCElementsRange(startElement, endElement);
      OCElementsRange trimmedRange = range.trim(TokenSet.orSet(OCElementsRange.NON_IMPORTANT_TOKENS, TokenSet.create(OCTokenTypes.SEMICOLON)));
      if (trimmedRange != null && !trimmedRange.isEmpty()) {
        OCCallable callable = PsiTreeUtil.getParentOfType(startElement, OCCallable.class);
        List<? extends IntentionAction> fixesList = fixes != null ? fixes.getFixes(new Object[]{callable}) : Collections.emptyList();

        OCInspection.registerProblem(
          problemsHolder, null,
          null,
          problemsHolder.isOnTheFly(),
          range,
          message,
          "CIDR",
          highlightType,
          inspection,
          fixesList.toArray(IntentionAction.EMPTY_ARRAY)
        );
      }
    }
  }

  /**
   * The first fix replaces the condition with the file's boolean constant, rendered by
   * `getTypeConstant` from 1 or 0. A second fix simplifies the nearest enclosing if, loop, binary
   * or conditional expression. It is offered only when a simplified result is produced and
   * `isSafeToSimplify` accepts it; the `parent` checks below pick the simplifier.
   */
  private static ElementFix getSimplifyFixes(@NotNull OCFile file, boolean constantCondition) {
    return new ElementFix() {
      @Override
      public List<IntentionAction> getFixes(@NotNull Object[] tuple) {
        PsiElement element = (PsiElement)tuple[0];
        List<IntentionAction> fixes = new ArrayList<>();
        OCResolveContext context = OCResolveContext.forPsi(element);
        String constant = OCDFAUtils.getTypeConstant(OCIntType.getAppropriateBool(file), constantCondition ? 1 : 0, context,
                                                     element.getContainingFile());
        OCExpression newElement = OCElementFactory.expressionFromText(constant, element, false);
        fixes.add(new OCChangeElementIntentionAction(element, newElement,
                                                     OCInspectionsBundle.message("intention.family.name.simplify.condition", constant)));

        OCElement parent = PsiTreeUtil.getParentOfType(element, OCIfStatement.class, OCLoopStatement.class, OCBinaryExpression.class,
                                                       OCConditionalExpression.class);
        PsiElement result = null;
        if (parent instanceof OCStatement) {
          result = SimplifyInspectionKt.simplifyStatementWithConstCondition(constantCondition, (OCStatement)parent);
        }
        else if (parent instanceof OCBinaryExpression) {
          result = OCSimplifyInspectionLegacy.simplifyLogicExpression(constantCondition, (OCBinaryExpression)parent, element);
        }

        if (result != null && SimplifyInspectionKt.isSafeToSimplify(parent, result)) {
          fixes.add(SimplifyInspectionKt.getSimplifyFix(parent, result));
        }
        return fixes;
      }
    };
  }

  /**
   * Resolves the reference and builds a control flow graph of its enclosing callable. It then
   * searches the definitions of that symbol reaching the reference's parent, and offers adding an
   * initializer to the first declarator definition found. In every other case it returns no fix.
   */
  private static ElementFix getInitializeFix() {
    return new ElementFix() {
      @Override
      public List<? extends IntentionAction> getFixes(Object[] tuple) {
        PsiElement element = (PsiElement)tuple[0];
        OCSymbol symbol = element instanceof OCReferenceElement ? ((OCReferenceElement)element).resolveToSymbol() : null;
        OCCallable callable = PsiTreeUtil.getParentOfType(element, OCCallable.class);
        if (symbol != null && callable != null) {
          OCControlFlowGraph graph = new OCControlFlowGraph(callable, null);
          OCControlFlowBuilder builder = new OCControlFlowBuilder(null, graph, null);
          builder.processFirstCodeFragment(callable);
          OCLocalDefinitionsSearcher defSearcher = new OCLocalDefinitionsSearcher(graph, symbol, element.getParent(), false, true, true);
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
   * The tuple holds the callable from the range overload of `registerWarnings`. Adding the
   * noreturn attribute is offered for function declarations with a symbol, except a main function.
   */
  private static ElementFix getMarkNoreturnFix() {
    return new ElementFix() {
      @Override
      public List<? extends IntentionAction> getFixes(Object[] tuple) {
        PsiElement callable = (PsiElement)tuple[0];
        if (callable instanceof OCFunctionDeclaration) {
          OCSymbolWithQualifiedName symbol = (OCSymbolWithQualifiedName)((OCFunctionDeclaration)callable).getSymbol();
          if (symbol != null && (!(symbol instanceof OCFunctionSymbol) || !((OCFunctionSymbol)symbol).isMainFunction())) {
            return Collections.singletonList(OCChangeGCCAttributeIntentionAction.noreturn(symbol, callable.getContainingFile()));
          }
        }
        return Collections.emptyList();
      }
    };
  }

  /**
   * For a `++` or `--` token, the fix replaces the prefix or postfix expression with its operand;
   * for example, `x++` becomes `x`. Otherwise, a value inside a declarator's initializer, or
   * inside a compound initializer, gets a remove-initializer fix. Any other parent gets a fix to
   * remove the statement and a fix to remove it while keeping the initializer.
   */
  private static ElementFix getRemoveValueFix() {
    return new ElementFix() {
      @Override
      public List<? extends IntentionAction> getFixes(Object[] tuple) {
        PsiElement element = (PsiElement)tuple[0];
        PsiElement expr = PsiTreeUtil.getParentOfType(element, OCExpression.class, false);
        if (expr == null) {
          return Collections.emptyList();
        }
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
   * For a structured binding, both removal fixes target the binding declaration. The unused
   * attribute is added only when a symbol resolves. For other variables, the removal fixes are
   * left out when the symbol's parent is a main function, while the unused-attribute fix is
   * offered whenever a symbol resolves.
   */
  private static ElementFix getRemoveVariableFix() {
    return new ElementFix() {
      @Override
      public List<? extends IntentionAction> getFixes(Object[] tuple) {
        PsiElement element = (PsiElement)tuple[0];
        OCSymbol symbol = element.getParent() instanceof OCDeclarator ?
                          ((OCDeclarator)element.getParent()).getSymbol() :
                          null;
        List<IntentionAction> fixes = new ArrayList<>();
        PsiElement maybeSBD = OCDFAUtils.getBindingDeclaration(element);
        if (maybeSBD != null) {
          fixes.add(new OCRemoveDeclarationIntentionAction("structured binding", maybeSBD, element.getProject()));
          fixes.add(new OCRemoveDeclarationButInitializerIntentionAction("structured binding", maybeSBD, element.getProject()));
          if (symbol != null) {
            fixes.add(OCChangeGCCAttributeIntentionAction.unused(symbol, "structured binding", element.getContainingFile()));
          }
        }
        else {
          if (symbol != null) {
            if (!(symbol instanceof OCSymbolWithParent) ||
                !(((OCSymbolWithParent)symbol).getParent() instanceof OCFunctionSymbol) ||
                !((OCFunctionSymbol)((OCSymbolWithParent)symbol).getParent()).isMainFunction()) {
              fixes.add(new OCRemoveDeclarationIntentionAction(symbol, element.getProject()));
              fixes.add(new OCRemoveDeclarationButInitializerIntentionAction(symbol, element.getProject()));
            }
            fixes.add(OCChangeGCCAttributeIntentionAction.unused(symbol, element.getContainingFile()));
          }
        }
        return fixes;
      }
    };
  }

  /**
   * Offers inlining the constant only when it parsed as a number and the parent declarator has a
   * declarator symbol. The constant's `toString` text is used, so `Integer` 0 inlines as "0".
   */
  private static ElementFix getConstantParameterFix() {
    return new ElementFix() {
      @Override
      public List<? extends IntentionAction> getFixes(Object[] tuple) {
        PsiElement element = (PsiElement)tuple[0];
        Object constant = tuple[1];
        if (!(constant instanceof Number)) {
          return Collections.emptyList();
        }
        PsiElement parent = element.getParent();
        OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator)parent).getSymbol() : null;
        if (symbol instanceof OCDeclaratorSymbol) {
          return Collections.singletonList(new OCInlineParameterFix((OCDeclarator)parent, (OCDeclaratorSymbol)symbol, constant.toString()));
        }
        return Collections.emptyList();
      }
    };
  }


  /**
   * Builds the message subject from the declarator that is the parent of the element at `index`.
   * With a symbol and `showName`, it uses the symbol's name with its kind. Otherwise it uses only
   * a kind name, taken from the symbol or the default `kind`. `subjectIsFirst` chooses the
   * uppercase form.
   */
  private static Function<Object[], String> message(final int index,
                                                            final OCSymbolKind kind,
                                                            final String key,
                                                            final boolean subjectIsFirst,
                                                            final boolean showName) {
    return elements -> {
      PsiElement parent = ((PsiElement)elements[index]).getParent();
      OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator)parent).getSymbol() : null;
      OCResolveContext context = OCResolveContext.forPsi(parent);
      String subject;
      if (symbol != null && showName) {
        subject = subjectIsFirst ? symbol.getNameWithKindUppercase(context) : symbol.getNameWithKindLowercase(context);
      }
      else {
        OCSymbolKind curKind = symbol != null ? symbol.getKind() : kind;
        subject = subjectIsFirst ? curKind.getNameUppercase() : curKind.getNameLowercase();
      }
      return OCInspectionsBundle.message(key, subject);
    };
  }

  /**
   * Defaults to the local-variable kind, with the subject at the start of the sentence.
   */
  private static Function<Object[], String> message(int index, String key, boolean showName) {
    return message(index, OCSymbolKind.LOCAL_VARIABLE, key, true, showName);
  }

  /**
   * Returns null, so no problem is reported, when the second component is not a number. A resolved
   * symbol makes the constant be formatted for its type. With no symbol, a 0 gives "Parameter
   * always equals to 0".
   */
  private static Function<Object[], String> constantParameterMessage() {
    return elements -> {
      PsiElement parent = ((PsiElement)elements[0]).getParent();
      OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator)parent).getSymbol() : null;
      Object constant = elements[1];
      if (!(constant instanceof Number)) {
        return null;
      }
      OCResolveContext context = OCResolveContext.forPsi(parent);
      if (symbol != null) {
        constant = OCDFAUtils.getTypeConstant(symbol.getResolvedType(context), (Number)constant, context, parent.getContainingFile());
      }
      return (symbol != null ? symbol.getNameWithKindUppercase(context) : "Parameter") + " always equals to " + constant;
    };
  }

  /**
   * Like the parameter message, but a function symbol formats the constant by its resolved return
   * type. With no symbol, the text starts with "Function".
   */
  private static Function<Object[], String> constantFunctionResultMessage() {
    return elements -> {
      PsiElement parent = ((PsiElement)elements[0]).getParent();
      OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator)parent).getSymbol() : null;
      Object constant = elements[1];
      if (!(constant instanceof Number)) {
        return null;
      }
      OCResolveContext context = OCResolveContext.forPsi(parent);
      if (symbol instanceof OCFunctionSymbol) {
        constant =
          OCDFAUtils.getTypeConstant(((OCFunctionSymbol)symbol).getType().getReturnType().resolve(context), (Number)constant, context,
                                     parent.getContainingFile());
      }
      return (symbol != null ? symbol.getNameWithKindUppercase(context) : "Function") + " always returns " + constant;
    };
  }

  /**
   * Excludes a result on a main function.
   */
  private static Predicate<PsiElement> excludeConstFunctionResult() {
    return element -> {
      PsiElement parent = element.getParent();
      OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator)parent).getSymbol() : null;
      return symbol instanceof OCFunctionSymbol && ((OCFunctionSymbol)symbol).isMainFunction();
    };
  }

  /**
   * Returns true to suppress an unused report. Colon tokens are always suppressed. When unused
   * initializers are hidden, so are a declarator and anything inside its initializers. Parameters
   * of blocks, lambdas and WinMain functions are suppressed. Elements that are not declarators, do
   * not sit directly in one and are not constructor field initializers are reported. Symbols
   * already marked unused are suppressed. The remaining checks look at the variable's type.
   */
  private static Predicate<PsiElement> excludeUnusedElement(final Set<Object> implicitReads) {
    return element -> {
      if (OCElementUtil.getElementType(element) == OCTokenTypes.COLON) {
        return true;
      }
      if (!OCInspections.UnusedValue.sharedShowUnusedInitializers) {
        final OCDeclarator declarator = PsiTreeUtil.getParentOfType(element, OCDeclarator.class, false);
        if (element == declarator || (declarator != null &&
                                      ContainerUtil.exists(declarator.getInitializers(), initializer -> PsiTreeUtil.isAncestor(initializer, element, false)))) {
          return true;
        }
      }
      // Finds the callable that owns the parameter list. A declarator between them is skipped by
      // taking its parent.
      final OCParameterList parameterList = PsiTreeUtil.getParentOfType(element, OCParameterList.class);
      PsiElement callable = parameterList != null ? parameterList.getParent() : null;
      if (callable instanceof OCDeclarator) {
        callable = callable.getParent();
      }
      final OCSymbol callableSymbol = callable instanceof OCCallable ? ((OCCallable)callable).getSymbol() : null;
      if (callableSymbol != null) {
        if (callableSymbol.getKind() == OCSymbolKind.BLOCK || callableSymbol.getKind() == OCSymbolKind.LAMBDA) {
          return true;
        }
        if (callableSymbol instanceof OCFunctionSymbol && ((OCFunctionSymbol)callableSymbol).isWinMainFunction()) {
          return true;
        }
      }
      final OCSymbol symbol;
      if (element instanceof OCDeclarator) {
        symbol = ((OCDeclarator)element).getSymbol();
      }
      else if (element.getParent() instanceof OCDeclarator) {
        symbol = ((OCDeclarator)element.getParent()).getSymbol();
      }
      else if (element instanceof OCConstructorFieldInitializer) {
        final OCReferenceElement referenceElement = ((OCConstructorFieldInitializer)element).getReferenceElement();
        symbol = referenceElement != null ? referenceElement.resolveToSymbol() : null;
      }
      else {
        return false;
      }
      if (symbol != null && symbol.isUnused()) {
        return true;
      }
      // Implicitly read elements skip the type-based exclusions below
      if (implicitReads.contains(element)) {
        return false;
      }
      // Names at C++17 structured bindings skip the type-based exclusions below
      if (OCDFAUtils.getBindingDeclaration(element) instanceof OCStructuredBindingDeclaration) {
        return false;
      }
      if (symbol instanceof OCDeclaratorSymbol) {
        boolean isLocalVariable = symbol.getKind() == OCSymbolKind.LOCAL_VARIABLE;
        boolean isStructField = symbol.getKind() == OCSymbolKind.STRUCT_FIELD;
        final OCResolveContext context = OCResolveContext.forPsi(element);
        OCType declaratorType = symbol.getType().resolve(context);
        if (declaratorType instanceof OCStructType) {
          OCStructSymbol structSymbol = ((OCStructType)declaratorType).getSymbol();
          // A struct-typed variable is suppressed when the struct is marked unused. A local
          // variable or field is also suppressed when its struct lacks a trivial destructor, since
          // destruction itself is an effect.
          return structSymbol.isUnused() || ((isLocalVariable || isStructField) && !structSymbol.hasTrivialDestructor(context));
        }
        if (isLocalVariable && declaratorType instanceof OCTypeParameterType) {
          // Local variables of a template parameter type are not reported
          return true;
        }
      }
      return false;
    };
  }

  /**
   * Keeps a call report only when the element's grandparent is an `OCFunctionDefinition`; every
   * other element is excluded. The grandparent is used without a null check.
   */
  private static Predicate<PsiElement> excludeUnreachableFunctionCalls() {
    return element -> {
      return !(element.getParent().getParent() instanceof OCFunctionDefinition);
    };
  }

  @NotNull
  private Condition<OCElementsRange> excludeUnreachableCode() {
    // Keeps every range except a one-element range whose element is a colon token.
    return range ->
      range.getFirstElement() != range.getLastElement() || OCElementUtil.getElementType(range.getFirstElement()) != OCLexerTokenTypes.COLON;
  }

  @NotNull
  private Condition<OCElementsRange> excludeEndlessLoops() {
    // Keeps a loop only when it has no `OCCppCoawaitExpression`, `OCCoyieldStatement` or
    // `OCCppCoreturnStatementImpl` inside it.
    return range -> {
      OCLoopStatement loop = PsiTreeUtil.getParentOfType(range.getFirstElement(), OCLoopStatement.class, false);
      return PsiTreeUtil.findChildOfAnyType(loop, OCCppCoawaitExpression.class, OCCoyieldStatement.class,
                                            OCCppCoreturnStatementImpl.class) == null;
    };
  }

  /**
   * Chooses the unused-parameter inspection when the parent declarator's symbol is a parameter,
   * and the unused-local-variable inspection otherwise, including when no symbol resolves.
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
   * Builds quick fixes from a resolved tuple, or, for range warnings, from a one-element array
   * holding the enclosing callable.
   */
  private interface ElementFix {
    List<? extends IntentionAction> getFixes(Object[] tuple);
  }

  /**
   * Outcome of one analysis mode. It holds the provider that owns the relations and whether every
   * planned task finished; it is published under the `Result.class` monitor.
   */
  private static class Result {
    private final ManagerInstancesProvider myProvider;
    private final boolean myFinishedSuccessfully;

    Result(ManagerInstancesProvider provider, boolean finishedSuccessfully) {
      myProvider = provider;
      this.myFinishedSuccessfully = finishedSuccessfully;
    }

    public ManagerInstancesProvider getProvider() {
      return myProvider;
    }

    public boolean isFinishedSuccessfully() {
      return myFinishedSuccessfully;
    }
  }

  @NotNull
  private static List<DFATuple> readTuplesFromJson(String inputPath) throws IOException {
    String json = FileUtil.loadFile(new File(inputPath));
    JsonObject rootObject = JsonParser.parseString(json).getAsJsonObject();
    JsonObject params = rootObject.get("params").getAsJsonObject();
    JsonArray tuplesObj = params.get("tuples").getAsJsonArray();
    return ContainerUtil.map(tuplesObj, element -> {
      JsonObject object = element.getAsJsonObject();
      String relation = object.get("relation").getAsString();
      List<String> attributes = ContainerUtil.map(object.get("attributes").getAsJsonArray(), (attribute) -> attribute.getAsString());
      return new DFATuple(relation, attributes);
    });
  }

  /**
   * Runs the analysis once on the calling thread with a plain callback, without a time limit. It
   * stores the BDD statistics into `options` under "BDDStatistics" and prints the running time in
   * milliseconds. It also prints the relation profile when asked, and returns every relation's
   * printed content, each name followed by its content.
   */
  public static String runStandalone(String inputPath,
                                     HashMap<Object, Object> options,
                                     boolean logEnabled,
                                     boolean printBddNodes,
                                     boolean relationsProfile,
                                     boolean contextSensitivity) throws IOException {
    long start = System.currentTimeMillis();
    List<DFATuple> tuples = readTuplesFromJson(inputPath);
    DummyThreadCallback threadCallback = new DummyThreadCallback();
    ManagerInstancesProvider provider =
      OCSourceGliderService.createProvider(false, logEnabled,
                                           (symbolTable, visitor, taskOptions, callback) -> new OCContextSensitiveBuilder(symbolTable,
                                                                                                                          (signature, attributes) -> visitor.addTuple(signature, attributes),
                                                                                                                          contextSensitivity, callback)
                                             .processTuples(tuples), new ArrayList<>(), options);
    List<String> outputRelations = getOutputRelations(provider);
    List<Task> plan = provider.getHypoteticRepository().getRelationBuildPlan(
      ArrayUtil.toStringArray(outputRelations),
      options
    );
    provider.init();
    for (Task task : plan) {
      task.run(threadCallback);
    }

    String[] bddInfo = provider.getBDDManager().getInfo();
    options.put("BDDStatistics", bddInfo);

    StringBuilder result = new StringBuilder();
    System.out.println("Running time: " + (System.currentTimeMillis() - start));
    if (relationsProfile) {
      System.out.println(StringUtil.join(bddInfo, "\n"));
      System.out.println();
      System.out.println(getRelationsProfile(provider));
    }
    printRelations(provider, (name, content) -> result.append(name).append("\n").append(StringUtil.notNullize(content)).append("\n"), printBddNodes);
    return result.toString();
  }

  /**
   * Runs the standalone analysis with profiling, temporary relations and global mode enabled. Both
   * input files are resources located next to this class.
   */
  public static void main(String[] args) throws IOException {
    HashMap<Object, Object> options = new HashMap<>();
    options.put(ProfileManager.class, new ProfileManager());
    options.put(ProfileManager.JSON_FILE, OCDFAInspectionRunner.class.getResource("profile.json").getPath());
    options.put("STORE_TEMP_RELATIONS", Boolean.TRUE);
    options.put("GlobalMode", 1);
    String path = OCDFAInspectionRunner.class.getResource("profile-sample.txt").getPath();
    System.out.println(runStandalone(path, options, true, true, true, true));
  }
}
