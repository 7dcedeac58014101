/*
 * Finds which files of a workset depend on a dirty header, where the set of dirty names holds
 * either relative include paths or bare file names. FileWorker tasks scan every symbol table of
 * each file. An include symbol is matched directly, and a module import is looked up in a verdict
 * cache shared by all workers. Imports of modules with no cached verdict are grouped by module
 * name and handed to a ModuleWorker, which resolves each module's headers, caches the verdict and
 * reports the importing files. Results flow upward through completion callbacks, from module
 * workers into their file worker and from child file workers into their parent, ending in the
 * root's list returned by collect.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager;
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapResolveService;
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapModuleSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCIncludeSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCModuleImportSymbol;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TObjectByteHashMap;
import gnu.trove.TObjectObjectProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DirtyIncludesInvalidator extends CallerAwareJob<Collection<VirtualFile>> {
  @NotNull private final FileSymbolTablesCache myCache;
  @NotNull private final ModuleMapManager moduleMapManager;
  @NotNull private final ModuleMapResolveService moduleMapResolveService;
  /**
   * Holds a verdict per module name for the whole job, so a module resolved by one worker is
   * reused by the others; a name not in the map has no verdict yet.
   */
  @NotNull private final MyConcurrentObjBoolMap<String> moduleDirtyCache = new MyConcurrentObjBoolMap<>();
  @NotNull private final Set<String> myDirtyNames;
  /**
   * Chooses how names are compared: relative paths when true, last path components when false;
   * module headers use the same form as includes.
   */
  private final boolean myIsRelativePath;

  DirtyIncludesInvalidator(@NotNull FileSymbolTablesCache cache, @NotNull Set<String> dirtyNames, boolean isRelativePath, int estimatedWorksetSize) {
    super(estimatedWorksetSize);
    myCache = cache;
    moduleMapManager = ModuleMapManager.getInstance(cache.getProject());
    moduleMapResolveService = ModuleMapResolveService.getInstance(cache.getProject());
    myDirtyNames = dirtyNames;
    myIsRelativePath = isRelativePath;
  }

  private final class FileWorker extends IterativeWorker<VirtualFile> {
    /**
     * Maps each module name with no cached verdict to the files of this workset that import it; it
     * is consumed by the ModuleWorker scheduled in processingFinished.
     */
    @NotNull private final THashMap<String, Collection<VirtualFile>> additionalModulesWorkset = new THashMap<>();
    /**
     * Scratch set for the file being scanned, holding only the modules that file imports with no
     * verdict yet.
     */
    @NotNull private final Set<String> newModulesImportedByFile = new THashSet<>();
    /**
     * Child completions append to this list concurrently, so every write is synchronized on it.
     */
    @NotNull private final List<VirtualFile> result = new ArrayList<>();

    @Override
    @NotNull
    protected ImmutableList<? extends VirtualFile> process(@NotNull ImmutableList<? extends VirtualFile> workset) {
      file_loop:
      for (VirtualFile file : workset) {
        newModulesImportedByFile.clear();
        for (FileSymbolTable t : myCache.allTablesForFile(file)) {
          for (OCSymbol symbol : t.getContents()) {
            // A file is dirty as soon as one include names a dirty header or one imported module
            // is known to be dirty. The labelled continue then skips its remaining symbols and
            // tables, and also skips queuing its unresolved modules, since the file is already in
            // the result.
            if (symbol instanceof OCIncludeSymbol ? isIncludeDirty((OCIncludeSymbol)symbol) :
                symbol instanceof OCModuleImportSymbol && isModuleDirty(symbol)) {
              synchronized (result) {
                result.add(file);
              }
              continue file_loop;
            }
          }
        }
        // Reached only when nothing known is dirty. For example, a file importing unresolved
        // modules A and B is added to both A's list and B's list.
        for (String moduleName : newModulesImportedByFile) {
          additionalModulesWorkset.computeIfAbsent(moduleName, m -> ContainerUtil.newSmartList()).add(file);
        }
      }
      return ImmutableList.of();
    }

    private boolean isIncludeDirty(@NotNull OCIncludeSymbol includeSymbol) {
      return myDirtyNames.contains(myIsRelativePath ? includeSymbol.getRelativePath() : includeSymbol.getLastPathComponent());
    }

    private boolean isModuleDirty(@NotNull OCSymbol symbol) {
      String moduleName = symbol.getName();
      // A null verdict queues the module for resolution and counts as clean for now; only a cached
      // true marks the file here.
      Boolean b = moduleDirtyCache.getBoolean(moduleName);
      if (b == null) {
        newModulesImportedByFile.add(moduleName);
      }
      return b == Boolean.TRUE;
    }

    private FileWorker(@Nullable FileWorker parent, @NotNull ImmutableList<? extends VirtualFile> workset) {
      super(parent, workset);
    }

    @Nullable
    private FileWorker getParent() {
      // The completer is the parent FileWorker, or null for the root worker built by collect.
      return (FileWorker)getCompleter();
    }

    @Override
    @NotNull
    protected FileWorker newWorker(@NotNull ImmutableList<? extends VirtualFile> workset) {
      return new FileWorker(this, workset);
    }

    @Override
    protected void processingFinished() {
      // A ModuleWorker is created only when some imports lack a verdict; its completer is this
      // worker, so its files arrive through propagateResults.
      if (!additionalModulesWorkset.isEmpty()) {
        scheduleOnCallerAsPending(this, new ModuleWorker(this, additionalModulesWorkset));
      }
      tryComplete();
    }

    @Override
    public void onCompletion(@NotNull CountedCompleter<?> caller) {
      FileWorker t = getParent();
      // The root has no parent and keeps its list as the raw result.
      if (t != null) {
        if (!result.isEmpty()) {
          t.propagateResults(result);
        }
      }
    }

    private void propagateResults(Collection<VirtualFile> results) {
      synchronized (result) {
        result.addAll(results);
      }
    }

    @Override
    public List<VirtualFile> getRawResult() {
      return result;
    }
  }

  /**
   * Resolves the unresolved module imports of one FileWorker, serving as the Trove procedure that
   * is applied to each module entry.
   */
  private final class ModuleWorker extends CountedCompleter<Collection<VirtualFile>> implements TObjectObjectProcedure<String, Collection<VirtualFile>> {
    @NotNull private final THashMap<String, Collection<VirtualFile>> workset;
    @NotNull private final Set<VirtualFile> result = new THashSet<>();

    @NotNull
    private FileWorker getParent() {
      return (FileWorker)getCompleter();
    }

    private ModuleWorker(@NotNull FileWorker parent, @NotNull THashMap<String, Collection<VirtualFile>> workset) {
      super(parent);
      this.workset = workset;
    }

    @Override
    public void compute() {
      AlreadyComputedRemover remover = new AlreadyComputedRemover();
      // The first pass moves modules that other workers have resolved in the meantime straight
      // into the result, so the second pass and the capacity growth cover only new names.
      moduleDirtyCache.r.lock();
      try {
        workset.forEachEntry(remover);
      }
      finally {
        moduleDirtyCache.r.unlock();
      }
      // For example, 5 queued modules with 2 already cached grow the cache by 3.
      int additionalCapacity = workset.size() - remover.alreadyComputed;
      moduleDirtyCache.ensureCapacity(additionalCapacity);
      // Modules emptied by the remover have empty file lists, and execute skips them.
      workset.forEachEntry(this);

      tryComplete();
    }

    @Override
    public boolean execute(@NotNull String moduleName, @NotNull Collection<VirtualFile> files) {
      if (files.isEmpty()) {
        return true;
      }

      // When the module is not found or none of its headers is dirty, false is cached.
      ModuleMapModuleSymbol mod = moduleMapManager.findModule(moduleName, null);
      if (mod != null) {
        for (String h: (myIsRelativePath
                        ? moduleMapResolveService.getIncludeHeaderRelativePaths(mod)
                        : ContainerUtil.map(moduleMapResolveService.getIncludeHeaders(mod, null), VirtualFile::getName))) {
          if (myDirtyNames.contains(h)) {
            moduleDirtyCache.putBoolean(moduleName, true);
            result.addAll(files);
            // Returning true keeps Trove iterating over the remaining modules.
            return true;
          }
        }
      }
      moduleDirtyCache.putBoolean(moduleName, false);
      return true;
    }

    @Override
    public Set<VirtualFile> getRawResult() {
      return result;
    }

    @Override
    public void onCompletion(CountedCompleter<?> caller) {
      if (!result.isEmpty()) {
        // The constructor requires a parent, so getParent is not null here.
        getParent().propagateResults(result);
      }
    }

    private class AlreadyComputedRemover implements TObjectObjectProcedure<String, Collection<VirtualFile>> {
      private int alreadyComputed = 0;

      @Override
      public boolean execute(@NotNull String moduleName, @NotNull Collection<VirtualFile> files) {
        // With a cached verdict, dirty files are taken at once; the list is then cleared so
        // execute skips the module, and the module is counted.
        Boolean d = moduleDirtyCache.getBoolean(moduleName);
        if (d == null) return true;
        if (d) {
          result.addAll(files);
        }
        files.clear();
        alreadyComputed++;
        return true;
      }
    }
  }

  @NotNull
  Collection<VirtualFile> collect(@NotNull ImmutableList<VirtualFile> workset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // The root FileWorker has no parent; symbol tables and module maps are read, hence the
    // read-access assertion.
    return run(new FileWorker(null, workset));
  }

  private static final class MyConcurrentObjBoolMap<T> {
    /**
     * Trove returns 0 for absent keys, so 0 means no verdict, 1 means true and -1 means false.
     */
    @NotNull private final TObjectByteHashMap<T> map = new TObjectByteHashMap<>();
    @NotNull private final Lock r;
    @NotNull private final Lock w;

    MyConcurrentObjBoolMap() {
      ReadWriteLock l = new ReentrantReadWriteLock();
      w = l.writeLock();
      r = l.readLock();
    }

    @Nullable
    Boolean getBoolean(@NotNull T key) {
      r.lock();
      try {
        byte i = map.get(key);
        return i == 0 ? null : i > 0;
      }
      finally {
        r.unlock();
      }
    }

    void putBoolean(@NotNull T key, boolean value) {
      w.lock();
      try {
        map.put(key, (byte)(value ? 1 : -1));
      }
      finally {
        w.unlock();
      }
    }

    /**
     * Capacity grows under the write lock so that it does not overlap concurrent reads or puts.
     */
    void ensureCapacity(int desiredAdditionalCapacity) {
      w.lock();
      try {
        map.ensureCapacity(desiredAdditionalCapacity);
      }
      finally {
        w.unlock();
      }
    }
  }
}
