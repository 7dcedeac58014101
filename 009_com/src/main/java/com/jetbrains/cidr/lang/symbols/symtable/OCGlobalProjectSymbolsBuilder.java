/*
 * Builds the project-wide symbol index by merging per-file symbol tables into concurrent maps
 * keyed by name. The static build method takes and clears the modification tracker's state. It
 * then either starts from empty maps on a first run, or copies the previous index in parallel
 * while dropping symbols from files whose tables were invalidated. Changed files are then
 * processed by a tree of counted completers. FileWorker feeds symbols into addSymbol, queues
 * imported modules for ModuleWorker and defers files needing extra tables to
 * AdditionalTablesWorker, and both of those fork further FileWorkers. The shared myProcessed and
 * myProcessedModules sets stop a file or module from being queued twice in one build.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.google.common.collect.ImmutableList;
import com.intellij.concurrency.ConcurrentCollectionFactory;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ConcurrentMultiMap;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager;
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapModuleSymbol;
import com.jetbrains.cidr.lang.symbols.OCLazyNamedSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCModuleImportSymbol;
import com.jetbrains.cidr.lang.util.OCConcurrentMostlySingularMultiUniqueMapBuilder;

import gnu.trove.TObjectHashingStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class OCGlobalProjectSymbolsBuilder extends CallerAwareJob<Void> {
  /**
   * These maps are assigned by copyActualSymbolsToInitialState, partly on copy-pool threads,
   * before create starts the workers; volatile makes those assignments visible to the threads that
   * read them.
   */
  @NotNull volatile OCConcurrentMostlySingularMultiUniqueMapBuilder<OCClassSymbol> myCategoryToClass;
  @NotNull volatile OCConcurrentMostlySingularMultiUniqueMapBuilder<OCSymbol> myTopLevelSymbols;
  @NotNull volatile OCConcurrentMostlySingularMultiUniqueMapBuilder<OCSymbol> myMemberSymbols;
  @NotNull volatile OCConcurrentMostlySingularMultiUniqueMapBuilder<OCSymbol> myCppMemberSymbols;
  @NotNull volatile OCConcurrentMostlySingularMultiUniqueMapBuilder<OCSymbol> myTypeAliases;
  @NotNull volatile Set<OCLazyNamedSymbol> myLazyNamedSymbols;

  /**
   * Maps a superclass or protocol name to the class symbols that name it; each key's values form
   * an identity set.
   */
  @NotNull volatile MultiMap<String, OCSymbol> mySuperTypeToClass;

  @NotNull private final FileSymbolTablesCache myCache;
  @NotNull private final ModuleMapManager myModuleMapManager;

  /**
   * Files already queued in this build; add returning false keeps a header reached through several
   * modules from being queued again.
   */
  @NotNull private final Set<VirtualFile> myProcessed = ContainerUtil.newConcurrentSet();
  @NotNull private final Set<String> myProcessedModules = ContainerUtil.newConcurrentSet();

  /**
   * Set for the duration of build and cleared in its outer finally, so it is reset on cancellation
   * or failure as well.
   */
  public static final AtomicBoolean isBuilding = new AtomicBoolean(false);

  /**
   * estimatedWorksetSize goes straight to the superclass; build passes three times the number of
   * files with cached tables.
   */
  OCGlobalProjectSymbolsBuilder(@NotNull FileSymbolTablesCache cache, int estimatedWorksetSize) {
    super(estimatedWorksetSize);
    myCache = cache;
    Project project = cache.getProject();
    myModuleMapManager = ModuleMapManager.getInstance(project);
  }

  @NotNull
  static OCGlobalProjectSymbolsCache.OCSymbols build(@NotNull Project project) {
    OCFileSymbolTableModificationTracker.log("{ build GST");

    isBuilding.set(true);
    try {
      final OCFileSymbolTableModificationTracker FSTmt = OCFileSymbolTableModificationTracker.getInstance(project);
      final FileSymbolTablesCache cache = FileSymbolTablesCache.getInstance(project);

      // Takes the changes accumulated since the last build and resets the tracker, so edits made
      // during this build are recorded for the next one.
      OCFileSymbolTableModificationTracker.State buildState = FSTmt.getStateAndReset();

      Set<VirtualFile> filesToAddToGlobalSymbols = buildState.filesWithNewSymbolTable;

      Set<VirtualFile> filesToFilterOutFromGlobalSymbols = buildState.filesWithInvalidSymbolTable;

      Set<VirtualFile> filesWithBuildTables = new HashSet<>(cache.getCachedFiles());
      OCGlobalProjectSymbolsCache.OCSymbols oldSymbols = buildState.symbols;
      // Without a previous index every cached file is processed and nothing is filtered; with no
      // cached files at all, an empty result is returned without building.
      if (oldSymbols == null) {
        filesToAddToGlobalSymbols = filesWithBuildTables;
        if (filesToAddToGlobalSymbols.isEmpty()) {
          OCFileSymbolTableModificationTracker.log("fake GST run");
          return new OCGlobalProjectSymbolsCache.OCSymbols();
        }
        filesToFilterOutFromGlobalSymbols = Collections.emptySet();
        OCFileSymbolTableModificationTracker.log("full GST run");
      }
      else {
        // Incremental run: an invalidated file that still has cached tables is re-added, so its
        // stale symbols are filtered out of the copy and then read again from its current tables.
        // finalFilesToProcess is the tracker's own set, changed in place.
        filesToAddToGlobalSymbols.forEach(vf -> OCFileSymbolTableModificationTracker.log("file with new tables ", vf));
        Set<VirtualFile> finalFilesToProcess = filesToAddToGlobalSymbols;
        filesToFilterOutFromGlobalSymbols.forEach(vf -> {
          OCFileSymbolTableModificationTracker.log("file with invalid tables ", vf);
          if (filesWithBuildTables.contains(vf)) {
            OCFileSymbolTableModificationTracker.log("file with valid tables ", vf);
            finalFilesToProcess.add(vf);
          }
        });
        filesToAddToGlobalSymbols = finalFilesToProcess;
        OCFileSymbolTableModificationTracker.log("optimal GST run");
      }

      // Long.MIN_VALUE marks a stage not reached, so the finally block logs only the durations of
      // stages that completed.
      long st1 = Long.MIN_VALUE, st2 = Long.MIN_VALUE;
      long st = System.currentTimeMillis();
      try {
        OCGlobalProjectSymbolsBuilder builder = new OCGlobalProjectSymbolsBuilder(cache, 3 * filesWithBuildTables.size());
        builder.copyActualSymbolsToInitialState(oldSymbols, filesToFilterOutFromGlobalSymbols);
        st1 = System.currentTimeMillis();
        OCGlobalProjectSymbolsCache.OCSymbols newSymbols = builder.create(filesToAddToGlobalSymbols);
        st2 = System.currentTimeMillis();

        // A differing version means the tracker recorded changes while this build ran; the result
        // is still returned and only a log line marks it.
        if (buildState.version != FSTmt.attachAndReturnCurrentVersion(newSymbols)) {
          OCFileSymbolTableModificationTracker.log("dirty GST");
        }

        return newSymbols;
      }
      catch (ProcessCanceledException pce) {
        if (oldSymbols != null) {
          FSTmt.restoreStateOnCancel(buildState, oldSymbols);
          OCFileSymbolTableModificationTracker.log("cancel build GST safe");
        }
        else {
          OCFileSymbolTableModificationTracker.log("cancel build GST with lost state: next is full GST run");
        }
        throw pce;
      }
      finally {
        if (st1 != Long.MIN_VALUE) {
          OCFileSymbolTableModificationTracker.log("GST: bulk copy: ", st1 - st);
        }
        if (st2 != Long.MIN_VALUE) {
          OCFileSymbolTableModificationTracker.log("GST: process file tables: ", st2 - st1);
          OCFileSymbolTableModificationTracker.log("GST: full creation: ", st2 - st);
        }
        else {
          OCFileSymbolTableModificationTracker.log("GST: canceled after: ", (System.currentTimeMillis() - st));
        }
      }
    }
    finally {
      isBuilding.set(false);
      OCFileSymbolTableModificationTracker.log("} build GST");
    }
  }

  /**
   * Every container uses an identity strategy, so symbols are deduplicated by reference, not by
   * equals.
   */
  private void copyActualSymbolsToInitialState(@Nullable OCGlobalProjectSymbolsCache.OCSymbols oldSymbols,
                                               @NotNull Set<VirtualFile> filesToFilterOut) {
    if (oldSymbols == null) {
      myCategoryToClass = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(ContainerUtil.identityStrategy());
      myTopLevelSymbols = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(ContainerUtil.identityStrategy());
      myMemberSymbols = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(ContainerUtil.identityStrategy());
      myCppMemberSymbols = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(ContainerUtil.identityStrategy());
      myTypeAliases = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(ContainerUtil.identityStrategy());
      myLazyNamedSymbols = ConcurrentCollectionFactory.createConcurrentSet(ContainerUtil.identityStrategy());
      mySuperTypeToClass = new StringToSymbolConcurrentMultiMap();
    }
    else {

      // Keeps only symbols whose containing file was not invalidated.
      Predicate<OCSymbol> isActualSymbol = s -> !filesToFilterOut.contains(s.getContainingFile());
      // The indicator is taken on the calling thread so the pool tasks can check this build's
      // cancellation; the assert requires build to run under a progress indicator.
      ProgressIndicator progress = ProgressManager.getInstance().getProgressIndicator();
      assert progress != null;

      // Seven independent tasks, one per container, each assigning its field only after its copy
      // is complete.
      Runnable[] tasks = new Runnable[]{
        () ->
          myTopLevelSymbols = copyBuilder(ContainerUtil.identityStrategy(), oldSymbols.myTopLevelSymbols, isActualSymbol, progress),
        () ->
          myCppMemberSymbols = copyBuilder(ContainerUtil.identityStrategy(), oldSymbols.myCppMemberSymbols, isActualSymbol, progress),
        () ->
          myMemberSymbols = copyBuilder(ContainerUtil.identityStrategy(), oldSymbols.myMemberSymbols, isActualSymbol, progress),
        () ->
          myCategoryToClass = copyBuilder(ContainerUtil.identityStrategy(), oldSymbols.myCategoryToClass, isActualSymbol, progress),
        () ->
          myTypeAliases = copyBuilder(ContainerUtil.identityStrategy(), oldSymbols.myTypeAliases, isActualSymbol, progress),
        () -> {
          MultiMap<String, OCSymbol> superTypeToClass =
            new StringToSymbolConcurrentMultiMap(oldSymbols.mySuperTypeToClass.size(), 0.75f);
          oldSymbols.mySuperTypeToClass.entrySet().forEach(
            entry -> entry.getValue().forEach(
              s -> {
                if (isActualSymbol.test(s)) {
                  superTypeToClass.putValue(entry.getKey(), s);
                }
              }
            )
          );
          mySuperTypeToClass = superTypeToClass;
        },
        () -> {
          Set<OCLazyNamedSymbol> lazyNamedSymbols =
            ConcurrentCollectionFactory.createConcurrentSet(oldSymbols.myLazyNamedSymbols.size(),
                                                            0.75f,
                                                            ConcurrentMultiMap.DEFAULT_CONCURRENCY_LEVEL,
                                                            ContainerUtil.identityStrategy());
          oldSymbols.myLazyNamedSymbols.process(s -> {
            if (isActualSymbol.test(s)) {
              lazyNamedSymbols.add(s);
            }
            return true;
          }, null);
          myLazyNamedSymbols = lazyNamedSymbols;
        },
      };
      // All tasks are submitted before any is awaited, so they run concurrently; each wait checks
      // cancellation, and a cancellation propagates out of build.
      ContainerUtil.map(tasks, ourCopyExecutor::submit).forEach(ProgressIndicatorUtils::awaitWithCheckCanceled);
    }
  }

  /**
   * Per-key collections are concurrent identity sets, so workers can add values concurrently and a
   * symbol added twice under one key is stored once.
   */
  private static class StringToSymbolConcurrentMultiMap extends ConcurrentMultiMap<String, OCSymbol> {
    StringToSymbolConcurrentMultiMap(int size, float factor) {
      super(size, factor);
    }

    StringToSymbolConcurrentMultiMap() {
      super();
    }

    @Override
    @NotNull
    protected Collection<OCSymbol> createCollection() {
      return ConcurrentCollectionFactory.createConcurrentSet(ContainerUtil.identityStrategy());
    }
  }

  /**
   * Pool size is availableProcessors minus one, clamped to between 1 and 4: 8 cores give 4, 3
   * cores give 2, and 1 core gives max(1, 0) = 1.
   */
  private static final ExecutorService ourCopyExecutor =
    AppExecutorUtil.createBoundedScheduledExecutorService("copy symbols pool", Integer.max(1, Integer.min(Runtime.getRuntime().availableProcessors() - 1, 4)));

  /**
   * Walks every value of every key, keeping those that pass the predicate; addIfAbsent drops
   * repeats of the same key and symbol pair.
   */
  @NotNull
  private static <M> OCConcurrentMostlySingularMultiUniqueMapBuilder<M> copyBuilder(
    @NotNull TObjectHashingStrategy<M> strategy,
    @NotNull MostlySingularMultiMap<String, M> src,
    @NotNull Predicate<? super M> isActualSymbol,
    @NotNull ProgressIndicator progress) {
    final int[] count = {0, 0};
    @SuppressWarnings({"UnnecessaryLocalVariable"})
    @NotNull OCConcurrentMostlySingularMultiUniqueMapBuilder<M> dest = new OCConcurrentMostlySingularMultiUniqueMapBuilder<>(src.size(), strategy);
    src.keySet().forEach(
      key -> src.processForKey(
        key, s -> {
          // count[1] counts visited values, so cancellation is checked on the first value and then
          // every 65536th (when the low 16 bits wrap to zero).
          if ((count[1]++ & 0xffff) == 0) {
            progress.checkCanceled();
          }
          if (isActualSymbol.test(s) && dest.addIfAbsent(key, s)) {
            ++count[0];
          }
          return true;
        }
      )
    );
    // Catches a cancellation that arrived after the last periodic check.
    progress.checkCanceled();
    return dest;
  }

  @NotNull
  @Contract("_ -> new")
  private OCGlobalProjectSymbolsCache.OCSymbols create(Set<VirtualFile> filesToProcess) {
    // The initial files are marked as processed first, so a module header that is already among
    // them is not queued again by ModuleWorker.
    myProcessed.addAll(filesToProcess);
    this.run(new FileWorker(null, ImmutableList.copyOf(filesToProcess)));

    // The concurrent super-type map is copied into a plain set-valued MultiMap for the result; the
    // lazy-named set is passed on as is.
    MultiMap<String, OCSymbol> superTypeToClass = MultiMap.createSet();
    superTypeToClass.putAllValues(mySuperTypeToClass);
    return new OCGlobalProjectSymbolsCache.OCSymbols(
      myCategoryToClass.build(),
      myTopLevelSymbols.build(),
      myMemberSymbols.build(),
      myCppMemberSymbols.build(),
      myTypeAliases.build(),
      superTypeToClass,
      myLazyNamedSymbols
    );
  }


    /**
     * Resolves queued module names through the global module map cache, collecting include headers
     * not yet in myProcessed, and forks one FileWorker for them; unknown modules are skipped.
     */
    private final class ModuleWorker extends CountedCompleter<Void> {
    @NotNull private final List<String> workset;

    private ModuleWorker(CountedCompleter parent, @NotNull List<String> workset) {
      super(parent);
      this.workset = workset;
    }

    @Override
    public void compute() {
        ImmutableList.Builder<VirtualFile> additionalFiles = ImmutableList.builder();
        for (String moduleName : workset) {
            ProgressManager.checkCanceled();

            ModuleMapManager.Cache globalCache = myModuleMapManager.getGlobalCache();
            // The lookup runs inside a read action, while getIncludeHeaders below is called
            // outside one.
            final ModuleMapModuleSymbol module = ReadAction.compute(() -> globalCache.findModule(moduleName));
            if (module == null) {
                continue;
            }
            for (VirtualFile header : globalCache.getIncludeHeaders(module)) {
                if (myProcessed.add(header)) {
                    additionalFiles.add(header);
                }
            }
        }

        ImmutableList<VirtualFile> additionalWorkset = additionalFiles.build();
        if (!additionalWorkset.isEmpty()) {
            forkAsPending(this, new FileWorker(this, additionalWorkset));
        }

        // Completes this task once any forked pending FileWorker has completed.
        propagateCompletion();
    }
  }

  /**
   * Builds the additional tables for each deferred file, then forks a FileWorker over the same
   * files. That worker re-checks each file and reads its tables only if
   * shouldBuildAdditionalTables now returns false.
   */
  private final class AdditionalTablesWorker extends CountedCompleter<Void> {
    @NotNull private final ImmutableList<VirtualFile> workset;

    private AdditionalTablesWorker(CountedCompleter parent, @NotNull ImmutableList<VirtualFile> workset) {
      super(parent);
      this.workset = workset;
    }

    @Override
    public void compute() {
      for (VirtualFile file : workset) {
        OCAdditionalFileSymbolTableBuilder.buildAllAdditionalTables(myCache.getProject(), file);
      }
      forkAsPending(this, new FileWorker(this, workset));

      propagateCompletion();
    }
  }

  /**
   * The two lists are per worker: process fills them, and processingFinished turns them into at
   * most one ModuleWorker and one AdditionalTablesWorker.
   */
  private final class FileWorker extends IterativeWorker<VirtualFile> {
    @NotNull private final List<String> additionalModulesWorkset = new ArrayList<>();
    @NotNull private final List<VirtualFile> additionalTablesWorkset = new ArrayList<>();

    private FileWorker(@Nullable CountedCompleter parent, @NotNull ImmutableList<? extends VirtualFile> workset) {
      super(parent, workset);
    }

    @Override
    @NotNull
    protected FileWorker newWorker(@NotNull ImmutableList<? extends VirtualFile> workset) {
      return new FileWorker(this, workset);
    }

    @Override
    protected void process(@NotNull ImmutableList<? extends VirtualFile> workset) {
      Processor<OCSymbol> symbolProcessor = s -> {
        // Module imports are not indexed; each module name is queued once per build, guarded by
        // myProcessedModules.
        if (s instanceof OCModuleImportSymbol) {
          String moduleName = s.getName();
          if (myProcessedModules.add(moduleName)) {
            additionalModulesWorkset.add(moduleName);
          }
        }
        else {
          addSymbol(s);
        }
        return true;
      };

      for (VirtualFile file : workset) {
        // Files needing additional tables are skipped here, so their symbols are read only after
        // those tables are built.
        if (OCAdditionalFileSymbolTableBuilder.shouldBuildAdditionalTables(myCache.getProject(), file)) {
          // will process file later in fork CountedCompleter
          additionalTablesWorkset.add(file);
          continue;
        }
        for (FileSymbolTable table : myCache.allTablesForFile(file)) {
          // Only tables whose language kind is a CLanguageKind or CUDALanguageKind contribute
          // symbols.
          if (table.getSignature().myLanguageKind instanceof CLanguageKind
              || table.getSignature().myLanguageKind instanceof CUDALanguageKind) {
            table.processFile(symbolProcessor);
          }
        }
      }
    }

    @Override
    protected void processingFinished() {
      if (!additionalModulesWorkset.isEmpty()) {
        // Follow-up work is scheduled as pending children of this worker before
        // propagateCompletion, so this worker does not complete before them.
        scheduleOnCallerAsPending(this, new ModuleWorker(this, additionalModulesWorkset));
      }
      if (!additionalTablesWorkset.isEmpty()) {
        scheduleOnCallerAsPending(this, new AdditionalTablesWorker(this, ImmutableList.copyOf(additionalTablesWorkset)));
      }
      propagateCompletion();
    }
  }

  /**
   * Symbols without a containing file are skipped. Each symbol first goes into one primary
   * container: the lazy-named set, the top-level map if it has no qualifier, or the C++ member map
   * otherwise. If it was already there, the method returns, so the secondary indexes below are
   * filled at most once per symbol.
   */
  private void addSymbol(@NotNull OCSymbol symbol) {
    if (symbol.getContainingFile() == null) return;
    if (symbol instanceof OCLazyNamedSymbol) {
      if (!myLazyNamedSymbols.add((OCLazyNamedSymbol)symbol)) {
        return;
      }
    }
    else {
      String name = symbol.getName();
      if (OCSymbolWithQualifiedName.isWithoutQualifier(symbol)) {
        if (!myTopLevelSymbols.addIfAbsent(name, symbol)) {
          return;
        }
      }
      else {
        if (!myCppMemberSymbols.addIfAbsent(name, symbol)) {
          return;
        }
      }
    }

    if (symbol instanceof OCClassSymbol) {
      OCClassSymbol classSymbol = (OCClassSymbol)symbol;
      String categoryName = classSymbol.getCategoryName();
      // A class already recorded under its category stops here, so its super types and members are
      // not added again.
      if (categoryName != null && !myCategoryToClass.addIfAbsent(categoryName, classSymbol)) {
        return;
      }

      String superClassName = classSymbol.getSuperClassName();
      // An empty superclass name means there is none, and it is not indexed.
      if (!superClassName.isEmpty()) {
        mySuperTypeToClass.putValue(superClassName, symbol);
      }
      for (String protocolName : classSymbol.getProtocolNames()) {
        if (protocolName != null && !protocolName.isEmpty()) {
          mySuperTypeToClass.putValue(protocolName, symbol);
        }
      }

      classSymbol.processMembers(OCMemberSymbol.class, ocMemberSymbol -> {
        myMemberSymbols.addIfAbsent(ocMemberSymbol.getName(), ocMemberSymbol);
        return true;
      });
    }
    else if (symbol instanceof OCNamespaceSymbol) {
      ((OCNamespaceSymbol)symbol).processMembers(null, new Processor<OCSymbol>() {
        @Override
        public boolean process(OCSymbol ocSymbol) {
          // A member is any symbol without a qualified name, or one whose qualifier parent is set.
          boolean isMember = !(ocSymbol instanceof OCSymbolWithQualifiedName)
                             || ((OCSymbolWithQualifiedName)ocSymbol).getQualifierParent() != null;

          // Returning early for an already-known member also skips walking it again if it is a
          // nested namespace, so each namespace is traversed once.
          if (isMember && !myCppMemberSymbols.addIfAbsent(ocSymbol.getName(), ocSymbol)) {
            return true;
          }
          if (ocSymbol instanceof OCNamespaceSymbol) {
            ((OCNamespaceSymbol)ocSymbol).processMembers(null, this);
          }
          return true;
        }
      });
    }
    else if (symbol.getKind().isTypedefOrAlias()) {
      // The key is the name of the symbol's type rather than the symbol's own name.
      String refName = symbol.getType().getName();
      myTypeAliases.addIfAbsent(refName, symbol);
    }
  }
}
