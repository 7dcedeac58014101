/*
 * Builds the project-wide symbol index by merging per-file symbol tables into concurrent multimaps
 * keyed by name, then freezing them into an OCSymbols snapshot. build decides between a full run
 * and a delta run from the modification tracker's state. It first copies the previous snapshot
 * minus symbols from invalidated files (copyActualSymbolsToInitialState), then has FileWorker
 * tasks add symbols from the files to process (create). Module imports found while indexing pull
 * in the modules' headers through ModuleWorker, and files needing additional tables go through
 * AdditionalTablesWorker before their symbols are indexed. The shared builder fields are filled
 * concurrently by all workers and are read only once the job has finished.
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
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager;
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol;
import com.jetbrains.cidr.lang.symbols.OCLazyNamedSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCModuleImportSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache.OCSymbols;
import com.jetbrains.cidr.lang.util.OCConcurrentMostlySingularMultiUniqueMapBuilder;

import gnu.trove.TObjectHashingStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.containers.ContainerUtil.identityStrategy;
import static com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName.isWithoutQualifier;
import static com.jetbrains.cidr.lang.symbols.symtable.OCAdditionalFileSymbolTableBuilder.buildAllAdditionalTables;
import static com.jetbrains.cidr.lang.symbols.symtable.OCAdditionalFileSymbolTableBuilder.shouldBuildAdditionalTables;
import static com.jetbrains.cidr.lang.symbols.symtable.OCFileSymbolTableModificationTracker.log;

final class OCGlobalProjectSymbolsBuilder extends CallerAwareJob<Void> {
  /**
   * Each builder below is written from many worker threads at once and is replaced wholesale
   * during the copy phase, so its reference is volatile and the builder itself must accept
   * concurrent addIfAbsent calls.
   */
  @NotNull volatile OCConcurrentMostlySingularMultiUniqueMapBuilder<OCClassSymbol> myCategoryToClass;
  @NotNull volatile OCConcurrentMostlySingularMultiUniqueMapBuilder<OCSymbol> myTopLevelSymbols;
  @NotNull volatile OCConcurrentMostlySingularMultiUniqueMapBuilder<OCSymbol> myMemberSymbols;
  @NotNull volatile OCConcurrentMostlySingularMultiUniqueMapBuilder<OCSymbol> myCppMemberSymbols;
  @NotNull volatile OCConcurrentMostlySingularMultiUniqueMapBuilder<OCSymbol> myTypeAliases;
  @NotNull volatile Set<OCLazyNamedSymbol> myLazyNamedSymbols;
  @NotNull volatile MultiMap<String, OCSymbol> mySuperTypeToClass;

  @NotNull private final FileSymbolTablesCache myCache;
  @NotNull private final ModuleMapManager myModuleMapManager;
  /**
   * Files already queued for indexing in this run, shared by all workers so that a header reached
   * through several modules is indexed once.
   */
  @NotNull private final Set<VirtualFile> myProcessed = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Module names already queued, so a module imported from several files is resolved only once per
   * run.
   */
  @NotNull private final Set<String> myProcessedModules = Collections.newSetFromMap(new ConcurrentHashMap<>());


  OCGlobalProjectSymbolsBuilder(@NotNull FileSymbolTablesCache cache, int estimatedWorksetSize) {
    super(estimatedWorksetSize);
    myCache = cache;
    final Project project = cache.getProject();
    myModuleMapManager = ModuleMapManager.getInstance(project);
  }

  /**
   * Set for the whole duration of build and cleared in its outer finally, so it reads true only
   * while a build is in progress, including one that ends by exception.
   */
  public static final AtomicBoolean isBuilding = new AtomicBoolean(false);
  @NotNull
  static OCGlobalProjectSymbolsCache.OCSymbols build(@NotNull Project project) {
    log("{ build GST");
    isBuilding.set(true);
    try {
      final OCFileSymbolTableModificationTracker FSTmt = OCFileSymbolTableModificationTracker.getInstance(project);

      final FileSymbolTablesCache cache = FileSymbolTablesCache.getInstance(project);
      // Takes the accumulated changes and resets the tracker, so edits made while this build runs
      // are collected for the next one.
      final OCFileSymbolTableModificationTracker.State buildState = FSTmt.getStateAndReset();
      Set<VirtualFile> filesToAddToGlobalSymbols = buildState.filesWithNewSymbolTable;
      Set<VirtualFile> filesToFilterOutFromGlobalSymbols = buildState.filesWithInvalidSymbolTable;

      final Set<VirtualFile> filesWithBuildTables = new HashSet<>(cache.getCachedFiles());

      final OCSymbols oldSymbols = buildState.symbols;
      // With no previous snapshot every cached file must be indexed and nothing needs filtering;
      // with no cached files at all an empty OCSymbols is returned without starting a job.
      if (oldSymbols == null) {// full build if there are no built symbols
        filesToAddToGlobalSymbols = filesWithBuildTables;
        if (filesToAddToGlobalSymbols.isEmpty()) {
          log("fake GST run");
          return new OCSymbols();
        }
        filesToFilterOutFromGlobalSymbols = Collections.emptySet();
        log("full GST run");
      }
      else { // "add only" delta build, optimal GST run
        // Alias of the same set, used so the lambda captures an effectively final variable; adding
        // to it also grows filesToAddToGlobalSymbols.
        final Set<VirtualFile> finalFilesToProcess = filesToAddToGlobalSymbols;
        filesToAddToGlobalSymbols.forEach(vf -> log("file with new tables ", vf));
        filesToFilterOutFromGlobalSymbols.forEach(vf -> {
          log("file with invalid tables ", vf);
          // An invalidated file whose tables are cached again is re-indexed: its old symbols are
          // dropped during the copy, so without this its current symbols would vanish from the
          // index.
          if (filesWithBuildTables.contains(vf)) {
            log("file with valid tables ", vf);
            finalFilesToProcess.add(vf);
          }
        });
        filesToAddToGlobalSymbols = finalFilesToProcess;
        log("optimal GST run");
      }

      // MIN_VALUE marks a phase that has not finished, so the finally block logs only timings of
      // phases that completed.
      long copyEnd = Long.MIN_VALUE;
      long createEnd = Long.MIN_VALUE;
      long start = System.currentTimeMillis();
      try {
        OCGlobalProjectSymbolsBuilder builder = new OCGlobalProjectSymbolsBuilder(cache, 3 * filesWithBuildTables.size());
        // fill the initial state with symbols from the previous run
        builder.copyActualSymbolsToInitialState(oldSymbols, filesToFilterOutFromGlobalSymbols);
        copyEnd = System.currentTimeMillis();
        // add new symbols to the initial state
        OCSymbols newSymbols = builder.create(filesToAddToGlobalSymbols);
        createEnd = System.currentTimeMillis();
        // If the tracker version moved since getStateAndReset, files changed during the build; the
        // result is still returned and only logged as dirty.
        if (buildState.version != FSTmt.attachAndReturnCurrentVersion(newSymbols)) {
          log("dirty GST");
        }
        return newSymbols;
      } catch (ProcessCanceledException e) {
        // Restoring the old state keeps the next build a delta run; without a previous snapshot
        // there is nothing to restore and the next run is a full one.
        if (oldSymbols != null) {
          FSTmt.restoreStateOnCancel(buildState, oldSymbols);
          log("cancel build GST safe");
        }
        else {
          log("cancel build GST with lost state: next is full GST run");
        }
        throw e;
      }
      finally {
        if (copyEnd != Long.MIN_VALUE) {
          log("GST: bulk copy: ", copyEnd - start);
        }
        if (createEnd != Long.MIN_VALUE) {
          log("GST: process file tables: ", createEnd - copyEnd);
          log("GST: full creation: ", createEnd - start);
        }
        else {
          log("GST: canceled after: ", System.currentTimeMillis() - start);
        }
      }
    }
    finally {
      isBuilding.set(false);
      log("} build GST");
    }
  }

  /**
   * Either starts empty identity-based collections (full run) or fills them in parallel from the
   * previous snapshot, keeping only symbols whose containing file is not in filesToFilterOut.
   */
  private void copyActualSymbolsToInitialState(@Nullable OCSymbols oldSymbols, @NotNull Set<VirtualFile> filesToFilterOut) {
    if (oldSymbols == null) {
      myCategoryToClass = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(identityStrategy());
      myTopLevelSymbols = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(identityStrategy());
      myMemberSymbols = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(identityStrategy());
      myCppMemberSymbols = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(identityStrategy());
      myTypeAliases = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(identityStrategy());
      myLazyNamedSymbols = ConcurrentCollectionFactory.createConcurrentSet(identityStrategy());
      mySuperTypeToClass = new StringToSymbolConcurrentMultiMap();
      return;
    }
    // multi thread copy
    final Predicate<OCSymbol> isActualSymbol = symbol -> !filesToFilterOut.contains(symbol.getContainingFile());
    final ProgressIndicator progress = ProgressManager.getInstance().getProgressIndicator();
    // Workers on the copy pool call checkCanceled on this indicator, so build must run under a
    // progress indicator.
    assert progress != null;
    // Seven independent tasks, one per structure; each assigns a different field, so no two tasks
    // write the same collection.
    Runnable[] tasks = new Runnable[]{
      () -> {
        myTopLevelSymbols = copyBuilder(identityStrategy(), oldSymbols.myTopLevelSymbols, isActualSymbol, progress);
      },
      () -> {
        myCppMemberSymbols = copyBuilder(identityStrategy(), oldSymbols.myCppMemberSymbols, isActualSymbol, progress);
      },
      () -> {
        myMemberSymbols = copyBuilder(identityStrategy(), oldSymbols.myMemberSymbols, isActualSymbol, progress);
      },
      () -> {
        myCategoryToClass = copyBuilder(identityStrategy(), oldSymbols.myCategoryToClass, isActualSymbol, progress);
      },
      () -> {
        myTypeAliases = copyBuilder(identityStrategy(), oldSymbols.myTypeAliases, isActualSymbol, progress);
      },
      () -> {
        StringToSymbolConcurrentMultiMap superTypeToClass = new StringToSymbolConcurrentMultiMap(oldSymbols.mySuperTypeToClass.size());
        oldSymbols.mySuperTypeToClass.entrySet().forEach(entry -> {
          entry.getValue().forEach(symbol -> {
            if (isActualSymbol.test(symbol)) {
              superTypeToClass.putValue(entry.getKey(), symbol);
            }
          });
        });
        mySuperTypeToClass = superTypeToClass;
      },
      () -> {
        int lazySymbolsSize = oldSymbols.myLazyNamedSymbols.size();
        Set<OCLazyNamedSymbol> lazyNamedSymbols = ConcurrentCollectionFactory.createConcurrentSet(lazySymbolsSize, identityStrategy());
        oldSymbols.myLazyNamedSymbols.process(given -> {
          final OCLazyNamedSymbol lazySymbol = (OCLazyNamedSymbol)given;
          if (isActualSymbol.test(lazySymbol)) {
            lazyNamedSymbols.add(lazySymbol);
          }
          return true;
        }, null);
        myLazyNamedSymbols = lazyNamedSymbols;
      }
    };

    // All tasks are submitted before any is awaited, so they run concurrently; waiting rethrows
    // cancellation of the calling indicator while a copy is still running.
    final List<Future<?>> futures = ContainerUtil.map(tasks, task -> ourCopyExecutor.submit(task));
    futures.forEach(future -> ProgressIndicatorUtils.awaitWithCheckCanceled(future));
  }
  /**
   * Copies every key/value pair of src that passes isActualSymbol into a new concurrent builder
   * presized to src's size, checking cancellation periodically while walking all values.
   */
  @NotNull
  private static <M> OCConcurrentMostlySingularMultiUniqueMapBuilder<M> copyBuilder(@NotNull TObjectHashingStrategy<M> strategy,
                                                                                    @NotNull MostlySingularMultiMap<String, M> src,
                                                                                    @NotNull Predicate<? super M> isActualSymbol,
                                                                                    @NotNull ProgressIndicator progress) {
    int[] count = {0, 0};
    @NotNull OCConcurrentMostlySingularMultiUniqueMapBuilder<M> dest = new OCConcurrentMostlySingularMultiUniqueMapBuilder<>(src.size(), strategy);
    src.keySet().forEach(key -> {
      src.processForKey(key, symbol -> {
        // Cancellation is checked on the first value and then every 65536 values: counter values
        // 0, 65536 and 131072 give a masked result of zero, while 1 through 65535 do not.
        if ((count[1]++ & 0xFFFF) == 0) progress.checkCanceled();
        if (isActualSymbol.test(symbol) && dest.addIfAbsent(key, symbol)) {
          count[0]++;
        }
        return true;
      });
    });
    // Final check so a cancellation during a short copy is still noticed before the result is
    // used.
    progress.checkCanceled();
    return dest;
  }

  /**
   * Processes the given files on top of the copied state, then freezes every builder into a new
   * OCSymbols.
   */
  @NotNull
  @Contract("_ -> new")
  private OCSymbols create(Set<VirtualFile> filesToProcess) {
    // Marking the initial files first keeps ModuleWorker from queuing them again when they also
    // appear as module headers.
    myProcessed.addAll(filesToProcess);
    run(new FileWorker(null, ImmutableList.copyOf(filesToProcess)));

    // The concurrent super-type map is copied into a plain set-backed MultiMap for the returned
    // snapshot.
    MultiMap<String, OCSymbol> superTypeToClass = MultiMap.createSet();
    superTypeToClass.putAllValues(mySuperTypeToClass);
    return new OCSymbols(myCategoryToClass.build(),
                         myTopLevelSymbols.build(),
                         myMemberSymbols.build(),
                         myCppMemberSymbols.build(),
                         myTypeAliases.build(),
                         superTypeToClass,
                         myLazyNamedSymbols);
  }

  /**
   * Pool size is the processor count minus one, clamped to 1..4: 8 processors give 4, 3 give 2,
   * and a single processor gives max(1, 0) = 1.
   */
  private static final ExecutorService ourCopyExecutor =
    AppExecutorUtil.createBoundedScheduledExecutorService("Copy Symbols Pool",
                                                          Integer.max(1, Integer.min(Runtime.getRuntime().availableProcessors() - 1, 4)));

  /**
   * A MultiMap that tolerates concurrent putValue from worker threads: keys live in a
   * ConcurrentHashMap and each key's values in a concurrent set compared by identity, so the same
   * symbol added twice under one key is stored once.
   */
  private static final class StringToSymbolConcurrentMultiMap extends MultiMap<String, OCSymbol> {
    StringToSymbolConcurrentMultiMap(int size) {
      super(new ConcurrentHashMap<>(size));
    }

    StringToSymbolConcurrentMultiMap() {
      super(new ConcurrentHashMap<>());
    }

    @NotNull
    @Override
    protected Collection<OCSymbol> createCollection() {
      return ConcurrentCollectionFactory.createConcurrentSet(identityStrategy());
    }
  }

  /**
   * Indexes the symbols of a batch of files, collecting module imports and files that need
   * additional tables into follow-up work.
   */
  private final class FileWorker extends IterativeWorker<VirtualFile> {
    /**
     * Per-worker lists, filled while processing this worker's own batch and handed to follow-up
     * workers in processingFinished.
     */
    @NotNull private final List<String> additionalModulesWorkset = new ArrayList<>();
    @NotNull private final List<VirtualFile> additionalTablesWorkset = new ArrayList<>();

    private FileWorker(@Nullable CountedCompleter parent, @NotNull ImmutableList<? extends VirtualFile> workset) {
      super(parent, workset);
    }

    @NotNull
    @Override
    protected FileWorker newWorker(@NotNull ImmutableList<? extends VirtualFile> workset) {
      return new FileWorker(this, workset);
    }

    @Override
    protected void process(@NotNull ImmutableList<? extends VirtualFile> workset) {
      final Processor<OCSymbol> symbolProcessor = symbol -> {
        if (symbol instanceof OCModuleImportSymbol) {
          // Module can be imported from different files so we need to remember whether we processed it or not.
          String moduleName = symbol.getName();
          // The global set decides which worker claims a module; only the first to add the name
          // queues it.
          if (myProcessedModules.add(moduleName)) {
            additionalModulesWorkset.add(moduleName);
          }
        }
        else {
          addSymbol(symbol);
        }
        return true;
      };
      for (VirtualFile file : workset) {
        // Such files are indexed later, by AdditionalTablesWorker, once their additional tables
        // are built.
        if (shouldBuildAdditionalTables(myCache.getProject(), file)) {
          additionalTablesWorkset.add(file);
          continue;
        }

        for (FileSymbolTable symbolTable : myCache.allTablesForFile(file)) {
          final OCLanguageKind newKind = symbolTable.getSignature().myLanguageKind;
          // Only tables whose language kind is C or CUDA contribute symbols; tables of other kinds
          // are skipped.
          if (newKind instanceof CLanguageKind || newKind instanceof CUDALanguageKind) {
            symbolTable.processFile(symbolProcessor);
          }
        }
      }
    }

    /**
     * Follow-up workers are registered before propagateCompletion so the job does not complete
     * while modules or additional tables are still pending.
     */
    @Override
    protected void processingFinished() {
      if (!additionalModulesWorkset.isEmpty()) {
        scheduleOnCallerAsPending(this, new ModuleWorker(this, additionalModulesWorkset));
      }
      if (!additionalTablesWorkset.isEmpty()) {
        scheduleOnCallerAsPending(this, new AdditionalTablesWorker(this, ImmutableList.copyOf(additionalTablesWorkset)));
      }
      propagateCompletion();
    }
  }

  /**
   * Routes one symbol into the matching indexes; when an index reports the symbol as already
   * present, the method returns and the symbol's dependent entries are not added again.
   */
  private void addSymbol(@NotNull OCSymbol symbol) {
    // Symbols without a containing file are never indexed; the copy phase filters symbols by file
    // and could not drop them.
    if (symbol.getContainingFile() == null) return;

    if (symbol instanceof OCLazyNamedSymbol) {
      if (!myLazyNamedSymbols.add((OCLazyNamedSymbol) symbol)) return;
    }
    else {
      String name = symbol.getName();
      // Symbols without a qualifier go to the top-level index, qualified ones to the C++ member
      // index.
      if (isWithoutQualifier(symbol)) {
        if (!myTopLevelSymbols.addIfAbsent(name, symbol)) return;
      }
      else if (!myCppMemberSymbols.addIfAbsent(name, symbol)) return;
    }

    if (symbol instanceof OCClassSymbol) {
      OCClassSymbol classSymbol = (OCClassSymbol)symbol;

      String categoryName = classSymbol.getCategoryName();
      if (categoryName != null) {
        // A category already recorded ends processing here, before its super types and members are
        // indexed.
        if (!myCategoryToClass.addIfAbsent(categoryName, classSymbol)) return;
      }

      String superClassName = classSymbol.getSuperClassName();
      // An empty super class name means none, so no entry is made for it.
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
        public boolean process(OCSymbol index) {
          // A member counts unless it is a qualified-name symbol with no qualifier parent; a
          // member already present is not descended into, which stops re-walking a namespace
          // reached twice.
          boolean isMember = !(index instanceof OCSymbolWithQualifiedName) || ((OCSymbolWithQualifiedName)index).getQualifierParent() != null;
          if (isMember && !myCppMemberSymbols.addIfAbsent(index.getName(), index)) {
            return true;
          }
          if (index instanceof OCNamespaceSymbol) {
            ((OCNamespaceSymbol)index).processMembers(null, this);
          }

          return true;
        }
      });
    }
    else if (symbol.getKind().isTypedefOrAlias()) {
      // Aliases are keyed by the name of the aliased type, not the alias's own name, so lookups go
      // from a type to its aliases.
      String refName = symbol.getType().getName();
      myTypeAliases.addIfAbsent(refName, symbol);
    }
  }

  /**
   * Resolves imported module names to their header files and indexes headers not yet seen in this
   * run.
   */
  private final class ModuleWorker extends CountedCompleter<Void> {
    @NotNull private final List<String> workset;

    private ModuleWorker(CountedCompleter parent, @NotNull List<String> workset) {
      super(parent);
      this.workset = workset;
    }

    @Override
    public void compute() {
      final ImmutableList.Builder<VirtualFile> additionalFiles = ImmutableList.builder();
      for (String moduleName : workset) {
        // Checked per module, since resolving a module can be slow.
        ProgressManager.checkCanceled();
        final ModuleMapManager.Cache globalCache = myModuleMapManager.getGlobalCache();
        // The module lookup runs inside a read action; an unknown module name is skipped.
        ModuleMapSymbol module = ReadAction.compute(() -> globalCache.findModule(moduleName));
        if (module == null) continue;
        for (VirtualFile header : module.getIncludeHeaders()) {
          if (myProcessed.add(header)) {
            additionalFiles.add(header);
          }
        }
      }
      final ImmutableList<VirtualFile> additionalWorkset = additionalFiles.build();
      if (!additionalWorkset.isEmpty()) {
        // Forked as pending so this worker completes only after its headers have been indexed.
        forkAsPending(this, new FileWorker(this, additionalWorkset));
      }
      propagateCompletion();
    }
  }

  /**
   * Builds the additional tables of each file and then indexes the same files with a child
   * FileWorker.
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
        buildAllAdditionalTables(myCache.getProject(), file);
      }
      // Forking only after every table is built ensures the FileWorker sees the complete set of
      // tables for each file.
      forkAsPending(this, new FileWorker(this, workset));
      propagateCompletion();
    }
  }
}
