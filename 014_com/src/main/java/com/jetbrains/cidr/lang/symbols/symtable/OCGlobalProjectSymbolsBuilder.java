/*
 * Collects the symbols reachable from a set of files into the maps of a global project symbol
 * table, following include targets and imported module headers transitively. build marks the
 * starting files as processed and runs a FileWorker over them. Each FileWorker walks the file
 * symbol tables and passes ordinary symbols to addSymbol; it queues newly seen include targets as
 * more files and newly seen module names for a ModuleWorker. The ModuleWorker resolves those
 * modules to headers and forks further FileWorkers. The concurrent processed-file and
 * processed-module sets are shared by all workers, and build reads the map builders back once run
 * returns.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.google.common.collect.ImmutableList;
import com.intellij.concurrency.ConcurrentCollectionFactory;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager;
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapResolveService;
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapModuleSymbol;
import com.jetbrains.cidr.lang.symbols.OCLazyNamedSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCIncludeSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCModuleImportSymbol;
import com.jetbrains.cidr.lang.util.OCConcurrentMostlySingularMultiUniqueMapBuilder;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class OCGlobalProjectSymbolsBuilder extends CallerAwareJob<Void> {
  @NotNull
  final OCConcurrentMostlySingularMultiUniqueMapBuilder<OCClassSymbol> myCategoryToClass = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(ContainerUtil.identityStrategy());
  @NotNull
  final OCConcurrentMostlySingularMultiUniqueMapBuilder<OCSymbol> myTopLevelSymbols = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(ContainerUtil.identityStrategy());
  @NotNull
  final OCConcurrentMostlySingularMultiUniqueMapBuilder<OCSymbol> myMemberSymbols = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(ContainerUtil.identityStrategy());
  @NotNull
  final OCConcurrentMostlySingularMultiUniqueMapBuilder<OCSymbol> myCppMemberSymbols = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder(ContainerUtil.identityStrategy());
  @NotNull
  final OCConcurrentMostlySingularMultiUniqueMapBuilder<String> myTypeAliases = OCConcurrentMostlySingularMultiUniqueMapBuilder.createBuilder();

  @NotNull
  final Set<OCLazyNamedSymbol> myLazyNamedSymbols = ConcurrentCollectionFactory.createConcurrentSet(ContainerUtil.identityStrategy());

  @NotNull
  private final FileSymbolTablesCache myCache;
  @NotNull
  private final ModuleMapManager myModuleMapManager;
  @NotNull
  private final ModuleMapResolveService myModuleMapResolveService;
  @NotNull
  private final Set<VirtualFile> myProcessed = ContainerUtil.newConcurrentSet();
  @NotNull
  private final Set<String> myProcessedModules = ContainerUtil.newConcurrentSet();

  OCGlobalProjectSymbolsBuilder(@NotNull final FileSymbolTablesCache cache, final int estimatedWorksetSize) {
    super(estimatedWorksetSize);
    myCache = cache;
    Project project = cache.getProject();
    myModuleMapManager = ModuleMapManager.getInstance(project);
    myModuleMapResolveService = ModuleMapResolveService.getInstance(project);
  }

  @NotNull
  OCGlobalProjectSymbolsCache.OCSymbols build(@NotNull Set<VirtualFile> workset) {
    // Marking the starting files first stops an include that points back at one of them from
    // queuing it again.
    myProcessed.addAll(workset);

    run(new FileWorker(null, ImmutableList.copyOf(workset)));

    return new OCGlobalProjectSymbolsCache.OCSymbols(myCategoryToClass.build(),
                                                     myTopLevelSymbols.build(),
                                                     myMemberSymbols.build(),
                                                     myCppMemberSymbols.build(),
                                                     myTypeAliases.build(),
                                                     new THashSet<>(myLazyNamedSymbols));
  }

  /**
   * Each branch returns early once the symbol is already recorded, so a class or namespace reached
   * twice does not have its members walked again.
   */
  private void addSymbol(@NotNull final OCSymbol symbol) {
    if (symbol instanceof OCLazyNamedSymbol) {
      if (!myLazyNamedSymbols.add((OCLazyNamedSymbol)symbol)) return;
    } else {
      final String name = symbol.getName();
      // Unqualified symbols count as top-level; qualified ones, such as a C++ class declared
      // inside a namespace, go to the C++ member map.
      if (OCSymbolWithQualifiedName.isWithoutQualifier(symbol)) {
        if (!myTopLevelSymbols.addIfAbsent(name, symbol)) return;
      } else {
        if (!myCppMemberSymbols.addIfAbsent(name, symbol)) return;
      }
    }

    if (symbol instanceof OCClassSymbol) {
      final OCClassSymbol classSymbol = (OCClassSymbol)symbol;

      final String categoryName = classSymbol.getCategoryName();
      if (categoryName != null) {
        if (!myCategoryToClass.addIfAbsent(categoryName, classSymbol)) return;
      }

      // Every member is indexed under its own name, so members with the same name in different
      // classes all end up under one key.
      classSymbol.processMembers(OCMemberSymbol.class, ocMemberSymbol -> {
        myMemberSymbols.addIfAbsent(ocMemberSymbol.getName(), ocMemberSymbol);
        return true;
      });

    } else if (symbol instanceof OCNamespaceSymbol) {

      ((OCNamespaceSymbol)symbol).processMembers(null, new Processor<OCSymbol>() {
        @Override
        public boolean process(OCSymbol ocSymbol) {
          // Symbols without a qualified name, or with a qualifier parent, are recorded; the others
          // are not added, but are still descended into if they are namespaces.
          boolean isMember =
            !(ocSymbol instanceof OCSymbolWithQualifiedName) || ((OCSymbolWithQualifiedName)ocSymbol).getQualifierParent() != null;
          // An already recorded member stops the walk there, which also skips re-walking a nested
          // namespace seen before.
          if (isMember && !myCppMemberSymbols.addIfAbsent(ocSymbol.getName(), ocSymbol)) return true;
          if (ocSymbol instanceof OCNamespaceSymbol) ((OCNamespaceSymbol)ocSymbol).processMembers(null, this);
          return true;
        }
      });

    } else if (symbol.getKind().isTypedefOrAlias()) {
      final String refName = symbol.getType().getName();
      // Keyed by the name of the aliased type, with the alias's own name as the value.
      myTypeAliases.addIfAbsent(refName, symbol.getName());
    }
  }

  /**
   * The list returned by process holds the include targets newly reached from its batch. Module
   * names are collected across the worker's lifetime and handed off only in processingFinished.
   */
  private final class FileWorker extends IterativeWorker<VirtualFile> {
    @NotNull
    private final List<String> additionalModulesWorkset = new ArrayList<>();

    private FileWorker(@Nullable final CountedCompleter parent, @NotNull final ImmutableList<? extends VirtualFile> workset) {
      super(parent, workset);
    }

    @NotNull
    @Override
    protected FileWorker newWorker(@NotNull ImmutableList<? extends VirtualFile> workset) {
      // Passing this as the parent ties the child's completion to this worker.
      return new FileWorker(this, workset);
    }

    @NotNull
    @Override
    protected ImmutableList<? extends VirtualFile> process(@NotNull final ImmutableList<? extends VirtualFile> workset) {
      ImmutableList.Builder<VirtualFile> additionalWorkset = ImmutableList.builder();

      // Include and module-import symbols only extend the work; they are never added to the maps
      // themselves.
      final Processor<OCSymbol> symbolProcessor = symbol -> {
        if (symbol instanceof OCIncludeSymbol) {
          final OCIncludeSymbol includeSymbol = (OCIncludeSymbol)symbol;
          final VirtualFile targetFile = includeSymbol.getTargetFile();
          // An include whose target file is null is skipped.
          if (targetFile != null && myProcessed.add(targetFile)) {
            additionalWorkset.add(targetFile);
          }
        } else if (symbol instanceof OCModuleImportSymbol) {
          String moduleName = symbol.getName();
          if (myProcessedModules.add(moduleName)) {
            additionalModulesWorkset.add(moduleName);
          }
        } else {
          addSymbol(symbol);
        }
        return true;
      };

      for (final VirtualFile file : workset) {
        // Every table the cache holds for the file is walked, not just one.
        for (FileSymbolTable table : myCache.allTablesForFile(file)) {
          table.processFile(symbolProcessor);
        }
      }

      return additionalWorkset.build();
    }

    @Override
    protected void processingFinished() {
      if (!additionalModulesWorkset.isEmpty()) {
        // All module names gathered by this worker are resolved together by a single ModuleWorker,
        // after its files are done.
        scheduleOnCallerAsPending(this, new ModuleWorker(this, additionalModulesWorkset));
      }
      // Signals this completer's completion up the parent chain once any pending child has been
      // registered.
      propagateCompletion();
    }
  }

  /**
   * Turns module names into their include headers and feeds the headers not yet processed to a
   * child FileWorker.
   */
  private final class ModuleWorker extends CountedCompleter<Void> {
    @NotNull
    private final List<String> workset;

    private ModuleWorker(@Nullable final CountedCompleter parent, @NotNull final List<String> workset) {
      super(parent);
      this.workset = workset;
    }

    @Override
    public void compute() {
      ImmutableList.Builder<VirtualFile> additionalFiles = ImmutableList.builder();
      for (String moduleName : workset) {
        // Checking for cancellation lets a cancelled build stop between modules.
        ProgressManager.checkCanceled();
        // The module lookup runs inside a read action; a module that cannot be found is skipped.
        ModuleMapModuleSymbol module = ReadAction.compute(() -> myModuleMapManager.findModule(moduleName, null));
        if (module == null) continue;
        for (VirtualFile header : myModuleMapResolveService.getIncludeHeaders(module, null)) {
          if (myProcessed.add(header)) {
            additionalFiles.add(header);
          }
        }
      }
      ImmutableList<VirtualFile> additionalWorkset = additionalFiles.build();
      if (!additionalWorkset.isEmpty()) {
        // The forked FileWorker has this as its parent, so this worker completes only after those
        // headers have been processed.
        forkAsPending(this, new FileWorker(this, additionalWorkset));
      }

      propagateCompletion();
    }
  }
}
