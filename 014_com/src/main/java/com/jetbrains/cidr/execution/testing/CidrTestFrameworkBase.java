/*
 * Decides, for each C/C++ file of a project, whether a test framework is available there, and
 * finds test objects in the PSI tree. Per-file results are cached in a map owned by a per-project
 * CidrTestListUpdater and reused until the file's modification count goes past the stored version.
 * A stale entry is recomputed inline when the thread may wait; otherwise it is queued on the
 * updater. consumeTestInfo walks a file iterator, and while it runs a per-file marker lets
 * markOnlyNotScheduleForUpdate gather files for one bulk update at the end. Subclasses supply
 * version detection, test extraction and the file-level test object.
 */
package com.jetbrains.cidr.execution.testing;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.OCTestFramework;
import com.jetbrains.cidr.lang.OCTestFrameworks;
import com.jetbrains.cidr.lang.parser.OCMacroRange;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafElement;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCDirective;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.symbols.symtable.OCFileSymbols;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;
import com.jetbrains.cidr.lang.ui.OCLongActionUtil;
import com.jetbrains.cidr.lang.util.OCElementUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrTestFrameworkBase<TEST_OBJECT> extends OCTestFramework {
  /**
   * Key under which each project stores this framework's updater; it is named after the framework
   * id.
   */
  private final Key<CidrTestListUpdater> myFrameworkKeyForVFUpdater;
  // non-null while a bulk consume is running; TRUE means the file needs a deferred update
  private final Key<Boolean> myUpdateMarker;

  @NonNls
  @NotNull
  protected final String myFrameworkId;
  protected final Class<? extends PsiFile> myFrameworkFileClass;
  /**
   * An element can hold a test if it is an instance of any of these classes.
   */
  protected final Collection<Class<? extends PsiElement>> myTestHolderClass;
  /**
   * Gives the tracker whose count is stored as the file version of a cache entry and compared on
   * every lookup.
   */
  protected final Function<PsiFile, ModificationTracker> myModificationTrackerProducer;

  @Contract(pure = true)
  @NotNull
  protected static Function<PsiFile, ModificationTracker> getCidrTopLevelChangesModificationTracker() {
    // The shared out-of-block tracker of the symbol tables cache, so a cache entry goes stale only
    // when that tracker's count grows.
    return file -> FileSymbolTablesCache.getInstance(file.getProject()).getOCOutOfBlockModificationTracker();
  }

  @NotNull
  public CidrTestListUpdater getUpdater(@NotNull Project project) {
    // Double-checked locking: a cheap unlocked read first, then a recheck under the key's lock, so
    // two threads cannot install two updaters for one project.
    CidrTestListUpdater updater = myFrameworkKeyForVFUpdater.get(project);
    if (updater == null) {
      synchronized (myFrameworkKeyForVFUpdater) {
        updater = myFrameworkKeyForVFUpdater.get(project);
        if (updater == null) {
          updater = new CidrTestListUpdater(this, project);
          myFrameworkKeyForVFUpdater.set(project, updater);
        }
      }
    }
    return updater;
  }

  /**
   * Indexing may start only once the symbol tables cache reports itself up to date.
   */
  public boolean canStartIndexing(@NotNull Project project) {
    return FileSymbolTablesCache.getInstance(project).isUpToDate();
  }

  /**
   * After this, the next getUpdater call builds and stores a new updater for the project.
   */
  public void dropUpdater(@NotNull Project project) {
    synchronized (myFrameworkKeyForVFUpdater) {
      myFrameworkKeyForVFUpdater.set(project, null);
    }
  }

  @NotNull
  public CidrTestInfoForFile getTestInfo(@NotNull PsiFile file) {
    Project project = file.getProject();
    if (!isPotentialTestHolderFile(file) || !FileSymbolTablesCache.areSymbolsLoaded(project)) {
      return CidrTestInfoForFile.EMPTY_FILE_INFO;
    }

    VirtualFile virtualFile = file.getVirtualFile();

    if (!isPotentialValidTestHolder(project).value(virtualFile)) {
      return CidrTestInfoForFile.EMPTY_FILE_INFO;
    }

    HashMap<VirtualFile, CidrTestInfoForFile> vf2info = getIndexedTests(project);

    CidrTestInfoForFile infoForFile;
    synchronized (vf2info) {
      infoForFile = vf2info.get(virtualFile);
    }

    // Read after the cache lookup, so a change made in between makes the entry look stale rather
    // than fresh.
    long fileVersion = myModificationTrackerProducer.fun(file).getModificationCount();
    if (infoForFile != null && fileVersion <= infoForFile.getFileVersion()) {
      return infoForFile;
    }

    CidrTestListUpdater updater = getUpdater(project);
    if (!OCTestFrameworks.canWaitInThisThread()) {
      updater.scheduleUpdate(virtualFile);
      return infoForFile == null ? CidrTestInfoForFile.EMPTY_FILE_INFO : infoForFile;
    }

    // The version is computed outside the lock, because createFrameworkVersionDirectly may do slow
    // symbol work.
    CidrTestInfoForFile newInfoForFile = new CidrTestInfoForFile(fileVersion, createFrameworkVersionDirectly(file));
    // Copying dirty data, replacing the entry and bumping the updater's version happen under one
    // lock, so readers of the map never see a new entry without the bumped version.
    synchronized (vf2info) {
      copyDirty(newInfoForFile, infoForFile);
      vf2info.put(virtualFile, newInfoForFile);
      updater.incTestInfoVersion();
    }
    return newInfoForFile;
  }

  /**
   * Hook for subclasses to carry data from the previous entry into its replacement; src is null
   * when nothing was cached, and the call runs under the map's lock.
   */
  protected void copyDirty(@NotNull CidrTestInfoForFile dst, @Nullable CidrTestInfoForFile src) {
    // by default there no any information for the dest file
  }

  protected void initInfo(@NotNull PsiFile file, @NotNull CidrTestInfoForFile newTestInfo) {
    // by default there no any information for the file
  }

  protected void indexingScheduled(@NotNull Project project) {
    // by default there no any information
  }

  protected void indexingFinished(@NotNull Project project) {
    // by default there no any information for the file
  }

  /**
   * Returns false as soon as the processor returns false, and true once the iterator is used up. A
   * file is skipped when it is invalid, outside a non-null scope, has no PSI, or its framework
   * version is NOT_AVAILABLE.
   */
  public boolean consumeTestInfo(@NotNull Project project,
                                 @NotNull Iterator<VirtualFile> pfile,
                                 @Nullable SearchScope scope,
                                 @NotNull Processor<? super Pair<PsiFile, CidrTestInfoForFile>> processor)
      throws IndexNotReadyException {

    PsiManager psiManager = PsiManager.getInstance(project);

    // In bulk mode stale files are collected and scheduled together at the end, not one by one.
    boolean needBulkUpdate = !OCTestFrameworks.canWaitInThisThread();

    HashSet<VirtualFile> updateList = needBulkUpdate ? new HashSet<>() : null;
    try {
      while (pfile.hasNext()) {
        ProgressManager.checkCanceled();
        VirtualFile file = pfile.next();
        if (file.isValid() && (scope == null || scope.contains(file))) {
          PsiFile psiFile = psiManager.findFile(file);
          if (psiFile != null) {
            try {
              if (needBulkUpdate) {
                // A non-null marker tells markOnlyNotScheduleForUpdate that this file is being
                // consumed, so an update request during getTestInfo is only recorded.
                myUpdateMarker.set(file, false);
              }
              CidrTestInfoForFile info = getTestInfo(psiFile);
              if (info.getFrameworkVersion() == CidrTestFrameworkVersion.NOT_AVAILABLE || processor.process(Pair.create(psiFile, info))) {
                continue;
              }
              return false;
            } finally {
              if (needBulkUpdate) {
                // Files flagged TRUE during the call join the bulk list; the marker is then
                // cleared so later requests schedule normally again.
                Boolean needUpdate = myUpdateMarker.get(file);
                if (needUpdate == Boolean.TRUE) {
                  updateList.add(file);
                }
                myUpdateMarker.set(file, null);
              }
            }
          }
        }
      }
    } finally {
      if (needBulkUpdate) {
        // Runs even on early return, cancellation or IndexNotReadyException, so files already
        // collected still get updated.
        getUpdater(project).scheduleBulkUpdate(updateList);
      }
    }

    return true;
  }

  /**
   * Returns true and flags the file when a bulk consume is running on it; with no marker it
   * changes nothing and returns false.
   */
  public boolean markOnlyNotScheduleForUpdate(@NotNull VirtualFile fileWithOutdatedTestInfo) {
    if (myUpdateMarker.get(fileWithOutdatedTestInfo) != null) {
      myUpdateMarker.set(fileWithOutdatedTestInfo, Boolean.TRUE);
      return true;
    }
    return false;
  }

  public boolean isPotentialTestHolderFile(@NotNull PsiFile file) {
    return myFrameworkFileClass.isInstance(file);
  }

  @NotNull
  protected Collection<VirtualFile> getPotentialTestHolderRoots(@NotNull Project project) {
    // By default the roots are the project's explicitly specified source files.
    return OCSearchScope.getExplicitlySpecifiedProjectSourceFiles(project);
  }

  /**
   * The project sources scope is fetched once, when the condition is built; the condition then
   * accepts only a non-null valid file inside that scope.
   */
  protected Condition<VirtualFile> isPotentialValidTestHolder(@NotNull Project project) {
    final GlobalSearchScope projectSourcesScope = OCSearchScope.getProjectSourcesScope(project);
    return sourceOrHeader -> sourceOrHeader != null && sourceOrHeader.isValid() && projectSourcesScope.contains(sourceOrHeader);
  }


  public Condition<VirtualFile> isPotentialTestHolderRoot(@NotNull Project project) {
    // A file is a root when the inclusion context util reports that no root needs to be found for
    // it.
    return maybeSource -> !OCInclusionContextUtil.isNeedToFindRoot(maybeSource, project);
  }

  /**
   * The map belongs to the updater; callers synchronize on it, as getTestInfo does.
   */
  public HashMap<VirtualFile, CidrTestInfoForFile> getIndexedTests(@NotNull Project project) {
    return getUpdater(project).myIndexedTests;
  }

  @NotNull
  public String getFrameworkId() {
    return myFrameworkId;
  }

  /**
   * The updater and marker keys are derived from the framework id: an id X gives keys named "X
   * updater" and "X marker".
   */
  protected CidrTestFrameworkBase(@NonNls @NotNull String testFrameworkId,
                                  @NotNull final Function<PsiFile, ModificationTracker> modificationTrackerProducer,
                                  @NotNull Class<? extends PsiFile> fileClass,
                                  @NotNull Class<? extends PsiElement>... testHolderClass) {
    myFrameworkId = testFrameworkId;
    myTestHolderClass = Arrays.asList(testHolderClass);
    myFrameworkFileClass = fileClass;
    myModificationTrackerProducer = modificationTrackerProducer;
    myFrameworkKeyForVFUpdater = Key.create(getFrameworkId() + " updater");
    myUpdateMarker = Key.create(getFrameworkId() + " marker");
  }

  @Contract("null -> null")
  public TEST_OBJECT getTestObject(@Nullable PsiElement element) {
    if (element != null && isAvailable(element.getContainingFile()) && canBeTestHolder(element)) {
      return extractTest(element);
    }
    return null;
  }

  @Nullable
  public TEST_OBJECT findTestObject(@NotNull PsiElement element) {
    PsiElement prev = element;
    PsiElement current = element;
    while (current != null) {
      if (current instanceof PsiFile) {
        return prev instanceof PsiWhiteSpace || prev instanceof PsiComment || prev instanceof PsiFile || isNeutralNode(prev)
               ? createFileTestObjectIfPossible((PsiFile)current)
               : null;
      }
      PsiElement id = getId(current);
      if (id instanceof OCMacroForeignLeafElement) {
        OCMacroRange call = OCElementUtil.getRangeInMacroCall(id);
        if (call != null) {
          // From here the macro call itself is tested, and the walk continues from its parent.
          current = call.getMacroCall();
        }
      }

      TEST_OBJECT testObject = getTestObject(current);
      if (testObject != null) {
        return testObject;
      }
      if (!isScopeDelimiter(current)) {
        prev = current;
      }
      current = current.getParent();
    }
    return null;
  }

  @Contract(pure = true)
  protected boolean isScopeDelimiter(@NotNull PsiElement element) {
    return element instanceof OCCppNamespace;
  }

  @Contract(pure = true)
  protected boolean isNeutralNode(@NotNull PsiElement element) {
    return element instanceof OCDirective ||
           element.getParent() instanceof OCCppNamespace && (element == ((OCCppNamespace)element.getParent()).getNameIdentifier() ||
                                                             PsiTreeUtil.findSiblingBackward(element, OCTokenTypes.LBRACE, true, null)
                                                             == null
           );
  }

  @Nullable
  protected abstract TEST_OBJECT createFileTestObjectIfPossible(@NotNull PsiFile file);

  /**
   * Throws IndexNotReadyException until the project's symbols are loaded.
   */
  public static void checkPrecalculatedSymbols(@NotNull Project project) {
    if (FileSymbolTablesCache.areSymbolsLoaded(project)) {
      return;
    }
    throw IndexNotReadyException.create();
  }

  @Contract(pure = true)
  private boolean canBeTestHolder(@NotNull PsiElement element) {
    for (Class<? extends PsiElement> aClass : myTestHolderClass) {
      if (aClass.isInstance(element)) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  protected abstract TEST_OBJECT extractTest(@NotNull PsiElement element);

  @Override
  @Contract("null->true")
  public boolean isAvailable(@Nullable PsiFile file) {
    // A null file counts as available; otherwise the cached test info decides, which may compute
    // it or queue an update.
    return file == null || getFrameworkVersion(file) != CidrTestFrameworkVersion.NOT_AVAILABLE;
  }

  @NotNull
  public CidrTestFrameworkVersion getFrameworkVersion(@NotNull PsiFile file) {
    return getTestInfo(file).getFrameworkVersion();
  }

  @NotNull
  protected abstract CidrTestFrameworkVersion createFrameworkVersionDirectly(@NotNull PsiFile file);

  @NotNull
  protected static CidrTestFrameworkVersion getFrameworkVersionUsingImportedMacro(@NotNull PsiFile file, @NotNull String macroName) {
    Project project = file.getProject();
    checkPrecalculatedSymbols(project);
    final Ref<CidrTestFrameworkVersion> symbolFromFrameworkWasFound = new Ref<>(CidrTestFrameworkVersion.NOT_AVAILABLE);

    OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(project, symbol -> {
      ProgressManager.checkCanceled();
      if (symbol instanceof OCMacroSymbol && OCFileSymbols.isSymbolImported((OCFile)file, symbol)) {
        symbolFromFrameworkWasFound.set(CidrTestFrameworkVersion.DEFAULT);
        return false;
      }
      return true;
    }, macroName, true);

    return symbolFromFrameworkWasFound.get();

  }

  @NotNull
  public abstract String getPatternSeparatorInCommandLine();

  @NotNull
  public static <T extends OCTestFramework> T findExtension(@NotNull Class<T> extClass) {
    //noinspection unchecked
    return (T)EP_NAME.findExtensionOrFail(extClass);
  }

  public static boolean isMacroInjectedIdOwner(@NotNull PsiElement element) {
    // True for a zero-length element, for an element with no identifier, or for one whose
    // identifier is empty.
    if (element.getTextLength() == 0) {
      return true;
    }
    PsiElement identifier = getId(element);
    return identifier == null || identifier.getTextLength() == 0;
  }

  @Nullable
  public static PsiElement getId(@NotNull PsiElement element) {
    if (element instanceof OCFunctionDeclaration) {
      return ((OCFunctionDeclaration)element).getNameIdentifier();
    }
    else if (element instanceof PsiNameIdentifierOwner) {
      return ((PsiNameIdentifierOwner)element).getNameIdentifier();
    }
    else if (element instanceof OCMacroCall) {
      return element.getFirstChild();
    }
    return null;
  }

  @Contract("!null,_,_->!null")
  public static <T> T getFromSymbols(@Nullable T defaultIfSymbolsNotReady,
                                     final Project project, @NotNull Computable<? extends T> computable) {
    final ProgressIndicator upperIndicator = ProgressManager.getInstance().getProgressIndicator();
    try {
      checkPrecalculatedSymbols(project);

      if (ApplicationManager.getApplication().isDispatchThread()) {
        return OCLongActionUtil.execWithTimeoutProgressInDispatch(
          "progressbar.long.resolve.description", "cidr.resolve.in.ui.timeout", project, computable);
      }
      else if (upperIndicator != null) {
        return computable.compute();
      }
      else {
        final Ref<T> result = new Ref<>();
        ProgressIndicatorUtils.runWithWriteActionPriority(
          () -> result.set(computable.compute()),
          new EmptyProgressIndicator());
        return result.get();
      }
    } catch (ProcessCanceledException pce) {
      if (upperIndicator != null) {
        throw pce;
      }
    } catch (IndexNotReadyException ignore) {
      if (upperIndicator != null) {
        upperIndicator.cancel();
      }
    }
    return defaultIfSymbolsNotReady;
  }

  /**
   * Serialization hooks, empty by default; a subclass that stores extra per-file data writes it
   * here, reads it back in readTestInfo and registers its types in registerSerializers.
   */
  public void writeTestInfo(@NotNull Kryo kryo, @NotNull Output output, @NotNull CidrTestInfoForFile testInfo) {
    // it is not necessary to store any additional information by default.
  }

  public void readTestInfo(@NotNull Kryo kryo, @NotNull Input input, @NotNull CidrTestInfoForFile initTestInfo, @NotNull PsiFile fileWithTest) {
    // it is not necessary to store any additional information by default.
  }

  public void registerSerializers(@NotNull CidrTestInfoSerializer serializer) {
    // it is not necessary to store any additional information by default.
  }
}
