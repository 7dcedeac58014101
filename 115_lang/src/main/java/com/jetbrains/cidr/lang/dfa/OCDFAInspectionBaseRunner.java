/*
 * Runs data-flow analysis (DFA) on one file in three stages. The clangd language service turns the
 * file into DFA input tuples. Those tuples feed one or two analysis pipelines: context-sensitive,
 * context-insensitive, or both at once. A DFATuplesResult is then built from the provider of the
 * run that succeeded. computeDFA drives the flow: runAnalysisInParallel registers a visitor
 * runner, builds a relation plan and runs each Task on a pooled thread, and runTask turns each
 * task's exceptions into a DFAStatus. Both pipelines use shared OCSourceGliderService providers
 * and visitor runners, so analysis holds a class-wide lock, and the providers and runners are
 * released after every run.
 */
package com.jetbrains.cidr.lang.dfa;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.concurrency.SensitiveProgressWrapper;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow.RMLLogPanel;
import com.jetbrains.cidr.lang.dfa.stat.DfaStatisticService;
import com.jetbrains.cidr.lang.dfa.stateProvider.OCDfaSnapshot;
import com.jetbrains.cidr.lang.dfa.stateProvider.OCDfaSnapshotProvider;
import com.jetbrains.cidr.lang.inspections.dfa.OCDFAInspectionConfigUtil;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;
import com.jetbrains.sourceglider.ManagerInstancesProvider;
import com.jetbrains.sourceglider.bdd.BDDMemoryOverflowException;
import com.jetbrains.sourceglider.contextSensitive.DFAException;
import com.jetbrains.sourceglider.contextSensitive.DFAFailedException;
import com.jetbrains.sourceglider.contextSensitive.DFATimeLimitException;
import com.jetbrains.sourceglider.contextSensitive.DFATuple;
import com.jetbrains.sourceglider.contextSensitive.DFATuplesConsumer;
import com.jetbrains.sourceglider.contextSensitive.OCContextSensitiveBuilder;
import com.jetbrains.sourceglider.relations.IRelation;
import com.jetbrains.sourceglider.relations.RelationSignature;
import com.jetbrains.sourceglider.repositories.RelationsRepository;
import com.jetbrains.sourceglider.scripts.rml.ProfileManager;
import com.jetbrains.sourceglider.ui.DummyThreadCallback;
import com.jetbrains.sourceglider.ui.Task;
import com.jetbrains.sourceglider.ui.ThreadCallback;
import com.jetbrains.sourceglider.ui.console.RelationsConsole;
import com.jetbrains.sourceglider.ui.console.StringConsole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCDFAInspectionBaseRunner {
  private static final Logger LOG = Logger.getInstance(OCDFAInspectionBaseRunner.class.getName());

  /**
   * Profiling switches, all off. When set, they add the ProfileManager option or run numbered
   * console commands on the chosen provider.
   */
  private static final Boolean ENABLE_RML_PROFILING = false;
  private static final Boolean ENABLE_BDD_PROFILING = false;
  private static final Boolean ENABLE_RELATIONS_PROFILING = false;

  /**
   * Chooses which analyses computeDFA launches: one context-insensitive run, one context-sensitive
   * run, or both at once with the context-sensitive result preferred.
   */
  public enum Mode {
    CONTEXT_INSENSITIVE,
    CONTEXT_SENSITIVE,
    PARALLEL
  }

  /**
   * Read from the file's user data; when it is absent, computeDFA uses CONTEXT_SENSITIVE.
   */
  public static final Key<Mode> MODE = Key.create("CONTEXT_SENSITIVITY_MODE");
  public static final Key<ProblemsHolder> TEST_PROBLEMS_HOLDER = Key.create("TEST_PROBLEMS_HOLDER");

  /**
   * Returns null in these cases: no started language service, no input from clangd, a failure
   * while collecting input, an interrupt, or an ExecutionException from a run. Returns
   * DFATuplesResult(true) when no run finished successfully. ProcessCanceledException propagates,
   * both from input collection and from a cancel recorded by a worker.
   */
  @Nullable
  public static DFATuplesResult computeDFA(@NotNull PsiFile file, boolean isBatchMode) {
    Map<Object, Object> options = new HashMap<>();
    var mode = file.getUserData(MODE) != null ? file.getUserData(MODE) : Mode.CONTEXT_SENSITIVE;

    var virtualFile = file.getVirtualFile();
    var languageService = ClangLanguageServiceProvider.getIfStarted(file.getProject());
    if (languageService == null) return null;
    ClangUrlConverter urlConverter = languageService.getUrlConverter();

    SimpleOpenRequestId openRequestId = null;
    // Read once, before input is collected, and reused as the key for every snapshot stored below.
    // The Long return is unboxed here, which is why getModificationTimestamp returns 0 instead of
    // null.
    long modificationTimestamp = getModificationTimestamp(languageService, file.getProject());
    // In batch mode the file is opened in clangd only while input is collected. The finally block
    // closes it with the same request id.
    if (isBatchMode) {
      openRequestId = new SimpleOpenRequestId(
        OCDFAInspectionBaseRunner.class,
        virtualFile.getPath() + " opened for analysis in batch mode");
      languageService.notifyDocumentOpened(virtualFile, openRequestId);
    }
    long timeStart = System.currentTimeMillis();
    List<DFATuple> dfaInput;
    try {
      // A null response yields null input. The input future is awaited with Long.MAX_VALUE as the
      // limit, and a null supplier also yields null.
      dfaInput = languageService.computeWithParsed(virtualFile, response -> {
        if (response == null) return null;
        Future<Supplier<List<DFATuple>>> dfaInputFuture = response.getDFAInput();
        ClangUtils.warnClangd(LOG, "Starting clangd DFA: " + file.getName());
        Supplier<List<DFATuple>> resultSupplier = CidrConcurrentUtilsKt.waitCancelAware(dfaInputFuture, Long.MAX_VALUE, "dfaInput");
        return resultSupplier != null ? resultSupplier.get() : null;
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
    catch (ProcessCanceledException e) {
      throw e;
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
    // All input failures end here with null, after the batch-mode document has been closed.
    if (dfaInput == null) return null;
    long timeEnd = System.currentTimeMillis();
    ClangUtils.warnClangd(LOG, "clangd DFA input builder finished: " + file.getName() + " - " + (timeEnd - timeStart) / 1000. + " sec");

    if (ENABLE_RML_PROFILING) {
      options.put(ProfileManager.class, true);
    }
    if (OCSourceGliderService.logEnabled()) {
      options.put("STORE_TEMP_RELATIONS", Boolean.TRUE);
    }

    // Passed to the plan as the integer 1 or 0, not a boolean.
    options.put("GlobalMode", OCDFAInspectionConfigUtil.isGlobalMode(file) ? 1 : 0);

    // Serializes whole analyses, because both pipelines reuse the providers and visitor runners
    // held by the OCSourceGliderService singleton. runTaskThreadSafe takes the same lock.
    synchronized (OCDFAInspectionBaseRunner.class) {
      try {
        Result contextSensitiveResult = null;
        Result contextInsensitiveResult = null;
        var timeLimit = OCDFAUtilsBase.getTimeLimit(file);
        // One measurer is shared by both parallel runs. The time limit therefore covers them
        // together, and a cancel recorded by one run makes the other run's checkCancelled throw.
        var measurer = new OCDFAUtilsBase.WorkingTimeMeasurer(timeLimit);
        LOG.debug("Start DFA for file " + file.getName());
        try {
          switch (mode) {
            case CONTEXT_SENSITIVE:
              // Each run gets its own copy of options, so runs never share a map with each other
              // or with the one later given to storeDfaState.
              contextSensitiveResult = runAnalysisInParallel(file, new HashMap<>(options), mode, true, measurer, dfaInput).get();
              break;
            case CONTEXT_INSENSITIVE:
              contextInsensitiveResult = runAnalysisInParallel(file, new HashMap<>(options), mode, false, measurer, dfaInput).get();
              break;
            case PARALLEL:
              // Both futures are started before either get(), so the two pipelines run
              // concurrently.
              Future<Result> contextSensitiveFuture = runAnalysisInParallel(file, new HashMap<>(options), mode, true, measurer, dfaInput);
              Future<Result> contextInsensitiveFuture = runAnalysisInParallel(file, new HashMap<>(options), mode, false, measurer, dfaInput);
              contextSensitiveResult = contextSensitiveFuture.get();
              contextInsensitiveResult = contextInsensitiveFuture.get();
              break;
          }
        }
        catch (InterruptedException ignored) {
          Thread.currentThread().interrupt(); // Restore interrupt flag
          return null;
        }
        catch (ExecutionException e) {
          LOG.error(e);
          return null;
        }
        finally {
          Disposer.dispose(measurer);
          for (var provider : OCSourceGliderService.getInstance().getAllProviders()) {
            provider.disposeResources();
          }
        }
        // A ProcessCanceledException caught on a worker thread was stored with measurer.cancel. It
        // is rethrown here, on the caller's thread, after cleanup.
        if (measurer.isCanceled()) throw measurer.getPCE();

        ManagerInstancesProvider providerForRelationsDisplay = null;
        boolean isTimedOut = false;
        // In a single-run mode, that run's provider is used only if it succeeded, and only
        // context-sensitive runs are recorded in statistics. In PARALLEL the context-sensitive
        // provider wins; otherwise a successful context-insensitive run is used and isTimedOut is
        // set. For example, if the sensitive run returned MEMORY_OVERFLOW and the insensitive run
        // returned SUCCESS, the insensitive provider is used and isTimedOut is true.
        switch (mode) {
          case CONTEXT_INSENSITIVE:
            if (contextInsensitiveResult.isFinishedSuccessfully()) {
              providerForRelationsDisplay = contextInsensitiveResult.getProvider();
              storeDfaState(providerForRelationsDisplay, modificationTimestamp, false, file, options);
            }
            break;
          case CONTEXT_SENSITIVE:
            collectStatistic(file, contextSensitiveResult);
            if (contextSensitiveResult.isFinishedSuccessfully()) {
              providerForRelationsDisplay = contextSensitiveResult.getProvider();
              storeDfaState(providerForRelationsDisplay, modificationTimestamp, true, file, options);
            }
            break;
          case PARALLEL:
            if (contextSensitiveResult.isFinishedSuccessfully()) {
              providerForRelationsDisplay = contextSensitiveResult.getProvider();
              storeDfaState(providerForRelationsDisplay, modificationTimestamp, true, file, options);
              break;
            }
            if (contextInsensitiveResult.isFinishedSuccessfully()) {
              providerForRelationsDisplay = contextInsensitiveResult.getProvider();
              storeDfaState(providerForRelationsDisplay, modificationTimestamp, false, file, options);
              isTimedOut = true;
              break;
            }
        }

        // No successful run: a Fail snapshot with reason "TL" is stored, and a result built with
        // the true flag is returned instead of null.
        if (providerForRelationsDisplay == null) {
          notifyAboutDfaFail("TL", modificationTimestamp, file);
          DFATuplesResult result = new DFATuplesResult(true);
          return result;
        }
        DFATuplesResult result = new DFATuplesResult(providerForRelationsDisplay, isTimedOut, file.getProject(), urlConverter);
        if (ENABLE_BDD_PROFILING) {
          providerForRelationsDisplay.getUIInstancesProvider().getConsoleCommandProcessor().run(8, ArrayUtil.EMPTY_STRING_ARRAY, null);
        }
        if (ENABLE_RELATIONS_PROFILING) {
          providerForRelationsDisplay.getUIInstancesProvider().getConsoleCommandProcessor().run(9, ArrayUtil.EMPTY_STRING_ARRAY, null);
        }

        return result;
      }
      finally {
        OCSourceGliderService.getInstance().clearVisitorRunners();
      }
    }
  }

  /**
   * Prepares one pipeline and returns its result as a Future. The steps are: register a visitor
   * runner that feeds input through OCContextSensitiveBuilder, initialize the provider, then plan
   * the output relations of every script except ReadValueAnalysis. A null or empty plan returns an
   * already-completed FAILED future without starting a thread. Otherwise the tasks run in plan
   * order on a pooled thread, and the first non-SUCCESS status is returned. Durations are measured
   * from entry to this method, so they include planning.
   */
  private static Future<Result> runAnalysisInParallel(
    PsiFile file,
    Map<Object, Object> options,
    Mode mode,
    boolean contextSensitive,
    OCDFAUtilsBase.WorkingTimeMeasurer measurer,
    @NotNull java.util.List<DFATuple> input) {
    long analysisStartTime = System.currentTimeMillis();
    var sourceGliderComponent = OCSourceGliderService.getInstance();
    var provider = sourceGliderComponent.getProvider(contextSensitive);
    // The visitor is looked up again for each tuple rather than captured once.
    DFATuplesConsumer tuples_consumer = (signature, attributes) -> sourceGliderComponent.getVisitor(contextSensitive).addTuple(signature, attributes);

    sourceGliderComponent.addVisitorRunner(contextSensitive, (runOptions, threadCallback) ->
      new OCContextSensitiveBuilder(provider.getSymbolTable(),
                                    tuples_consumer,
                                    contextSensitive,
                                    threadCallback).processTuples(input));

    provider.init();

    List<String> outputRelations = getOutputRelations(provider, List.of("ReadValueAnalysis"));
    List<Task> plan = provider.getHypoteticRepository().getRelationBuildPlan(ArrayUtil.toStringArray(outputRelations), options);

    if (plan == null || plan.isEmpty()) {
      CompletableFuture<Result> future = new CompletableFuture<>();
      future.complete(new Result(provider, DFAStatus.FAILED, System.currentTimeMillis() - analysisStartTime));
      return future;
    }

    // Created on the calling thread, because ProgressManager returns the indicator bound to the
    // current thread, and a pooled thread would have none.
    ProgressIndicator indicator = createIndicator();
    return ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        for (Task task : plan) {
          DFAStatus status = runTask(file, measurer, contextSensitive, task, indicator);
          if (status != DFAStatus.SUCCESS) {
            return new Result(provider, status, System.currentTimeMillis() - analysisStartTime);
          }
        }
        // In PARALLEL only the context-sensitive run writes relations to the log, so the log is
        // not filled twice.
        if (mode != Mode.PARALLEL || contextSensitive) {
          printRelationsToLog(provider);
        }
      }
      catch (ProcessCanceledException e) {
        measurer.cancel(e);
        return new Result(provider, DFAStatus.FAILED, System.currentTimeMillis() - analysisStartTime);
      }
      return new Result(provider, DFAStatus.SUCCESS, System.currentTimeMillis() - analysisStartTime);
    });
  }

  /**
   * Outcome of one pipeline: its provider (even on failure), its status, and the milliseconds
   * elapsed since runAnalysisInParallel began.
   */
  private static class Result {
    private final ManagerInstancesProvider myProvider;
    private final DFAStatus status;
    private final Long durationMs;

    Result(ManagerInstancesProvider provider, DFAStatus status, Long durationMs) {
      myProvider = provider;
      this.status = status;
      this.durationMs = durationMs;
    }

    public ManagerInstancesProvider getProvider() {
      return myProvider;
    }

    public boolean isFinishedSuccessfully() {
      return status == DFAStatus.SUCCESS;
    }

    public DFAStatus getStatus() {
      return status;
    }

    public Long getDurationMs() {
      return durationMs;
    }
  }

  /**
   * Flattens the output relation names of every available script whose name is not in
   * exceptScripts. The result keeps script order and keeps duplicates.
   */
  @NotNull
  public static List<String> getOutputRelations(ManagerInstancesProvider provider, List<String> exceptScripts) {
    return Arrays.stream(provider.getScriptManager().getAvailableScripts())
      .filter(script -> !exceptScripts.contains(script.getName()))
      .flatMap(script -> Arrays.stream(script.getOutputRelations()).map(RelationSignature::getName))
      .collect(Collectors.toList());
  }

  @NotNull
  public static List<String> getOutputRelations(ManagerInstancesProvider provider) {
    return getOutputRelations(provider, List.of());
  }

  /**
   * Wraps the current thread's indicator when there is one; otherwise falls back to a fresh
   * ProgressIndicatorBase.
   */
  @NotNull
  private static ProgressIndicator createIndicator() {
    ProgressIndicator mainIndicator = ProgressManager.getInstance().getProgressIndicator();
    return mainIndicator != null
           ? new SensitiveProgressWrapper(mainIndicator)
           : new ProgressIndicatorBase();
  }

  /**
   * Runs one task under the same class lock as computeDFA, so it never overlaps a full analysis.
   * Returns true only for SUCCESS.
   */
  public static boolean runTaskThreadSafe(
    PsiFile file,
    OCDFAUtilsBase.WorkingTimeMeasurer measurer,
    boolean contextSensitive,
    Task task,
    ProgressIndicator indicator) {
    DFAStatus status;
    synchronized (OCDFAInspectionBaseRunner.class) {
      status = runTask(file, measurer, contextSensitive, task, indicator);
    }
    return status == DFAStatus.SUCCESS;
  }

  /**
   * Runs one Task under the given indicator with a callback the task can poll. The polling order
   * is IDE cancellation first, which throws ProcessCanceledException and is not caught here, then
   * the time limit, then a cancel recorded in the measurer. BDD memory overflow maps to
   * MEMORY_OVERFLOW. Any DFAException maps through DFAStautsKt.getStatus and is logged as warn in
   * unit-test or internal mode and as info otherwise.
   */
  private static DFAStatus runTask(
    PsiFile file,
    OCDFAUtilsBase.WorkingTimeMeasurer measurer,
    boolean contextSensitive,
    Task task,
    ProgressIndicator indicator) {
    long timeStart = System.currentTimeMillis();

    ThreadCallback callback = new DummyThreadCallback() {
      @Override
      public boolean checkCancelled() {
        ProgressManager.checkCanceled();
        if (measurer.isTimeOver()) {
          throw new DFATimeLimitException("DFA time is over" + (contextSensitive ? " (context-sensitive)" : ""));
        }
        if (measurer.isCanceled()) {
          throw new DFAFailedException("DFA is cancelled" + (contextSensitive ? " (context-sensitive)" : ""));
        }
        // Reports a stop only by throwing, so the normal return is always false.
        return false;
      }
    };

    try {
      ProgressManager.getInstance().executeProcessUnderProgress(() -> task.run(callback), indicator);
    }
    catch (BDDMemoryOverflowException e) {
      LOG.warn(file.getName() + ": " + e.getMessage());
      return DFAStatus.MEMORY_OVERFLOW;
    }
    catch (DFAException e) {
      String message = file.getName() + ": " + e.getMessage();
      Application app = ApplicationManager.getApplication();
      if (app.isUnitTestMode() || app.isInternal()) {
        LOG.warn(message);
      }
      else {
        LOG.info(message);
      }
      return DFAStautsKt.getStatus(e);
    }

    long timeEnd = System.currentTimeMillis();
    ClangUtils.warnClangd(LOG, "DFA task \"" + task.getName() + "\" finished: " + file.getName() + " - " + (timeEnd - timeStart) / 1000. + " sec");

    return DFAStatus.SUCCESS;
  }

  /**
   * Sends every relation, including BDD nodes, to the RMLLogPanel log.
   */
  protected static void printRelationsToLog(ManagerInstancesProvider provider) {
    printRelations(provider, (name, content) -> RMLLogPanel.Companion.log(name, content), true);
  }

  /**
   * Each relation, in sorted name order, produces two log calls: its printed contents, then a
   * tuple-count line passed with null content.
   */
  public static void printRelations(ManagerInstancesProvider provider,
                                    BiConsumer<@NonNls String, @NonNls String> log,
                                    boolean printBddNodes) {
    RelationsRepository repository = provider.getRelationsRepository();
    for (String relationName : ContainerUtil.sorted(Arrays.asList(repository.getAvailableRelations()))) {
      StringConsole stringConsole = new StringConsole();
      RelationsConsole console = new RelationsConsole(stringConsole);
      IRelation relation = repository.getRelation(relationName);
      int domainsCnt = relation.getDomainTypes().length;
      // Identity permutation keeps the domains in their declared order; three domains give [0, 1,
      // 2].
      int[] permutation = new int[domainsCnt];
      for (int i = 0; i < domainsCnt; ++i) {
        permutation[i] = i;
      }
      console.print(relation, relationName, -1, permutation, provider.getSymbolTable(), printBddNodes);
      log.accept(relationName, stringConsole.getContent());
      log.accept(" (" + relation.getNumOfTuples() + " " + StringUtil.pluralize("tuple") + ")" + "\n", null);
    }
  }

  /**
   * Builds one text line per relation and orders the lines by BDD node count, largest first.
   * Negating the counts gives the descending order: counts 5 and 12 become keys -5 and -12, so the
   * 12-node line comes first.
   */
  protected static String getRelationsProfile(ManagerInstancesProvider provider) {
    RelationsRepository repository = provider.getRelationsRepository();
    Map<String, Long> relationProfiles = new HashMap<>();
    for (String relationName : ContainerUtil.sorted(Arrays.asList(repository.getAvailableRelations()))) {
      IRelation relation = repository.getRelation(relationName);
      String profile = relationName + " (" + relation.getNumOfBDDNodes() + " bdd " + StringUtil.pluralize("node") + ", " + relation.getNumOfTuples() + " " + StringUtil.pluralize("tuple") + ")" + "\n";
      // Keyed by the full profile line, which includes the relation name, so every relation keeps
      // its own entry.
      relationProfiles.put(profile, relation.getNumOfBDDNodes());
    }
    List<String> list = new ArrayList<>(relationProfiles.keySet());
    Collections.sort(list, Comparator.comparing(p -> -relationProfiles.get(p)));
    return StringUtil.join(list, "");
  }

  /**
   * Stores a Success snapshot only when quick doc or DFA dev mode is enabled. The stored options
   * are computeDFA's map, not a run's copy.
   */
  private static void storeDfaState(ManagerInstancesProvider provider,
                                    long timestamp,
                                    boolean contextSensitivity,
                                    PsiFile file,
                                    Map<Object, Object> options) {
    if (isStateCollected()) {
      var holder = ApplicationManager.getApplication().getService(OCDfaSnapshotProvider.class);
      holder.storeSnapshot(new OCDfaSnapshot.Success(provider, contextSensitivity, options), timestamp, file);
    }
  }

  /**
   * Records a failure reason under the same timestamp key, with the same quick-doc or dev-mode
   * condition as storeDfaState.
   */
  private static void notifyAboutDfaFail(String reason,
                                         Long timestamp,
                                         PsiFile file) {
    if (isStateCollected()) {
      var snapshotService = ApplicationManager.getApplication().getService(OCDfaSnapshotProvider.class);
      snapshotService.storeSnapshot(new OCDfaSnapshot.Fail(reason), timestamp, file);
    }
  }

  private static boolean isStateCollected() {
    return OCSourceGliderService.isDfaQuickDocEnabled() || OCSourceGliderService.isDfaDevMode();
  }

  /**
   * Uses the PSI modification counter from the clang IDE facade. When the counter is null, it logs
   * a warning and returns 0.
   */
  private static Long getModificationTimestamp(ClangLanguageService languageService, Project project) {
    Long timeStamp = languageService.getClangIdeFacade().getPsiModificationCounter(project);
    if (timeStamp != null) {
      return timeStamp;
    }
    LOG.warn("DFA: can't get timestamp");
    return 0L;
  }

  /**
   * Called only in CONTEXT_SENSITIVE mode, and for failed runs too, so their status and duration
   * are recorded as well.
   */
  private static void collectStatistic(PsiFile file, Result contextSensitiveResult) {
    DfaStatisticService.Companion.recordRunInfo(file.getVirtualFile(),
                                                contextSensitiveResult.status,
                                                contextSensitiveResult.durationMs,
                                                contextSensitiveResult.getProvider());
  }
}
