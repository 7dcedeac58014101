/*
 * Base class for C/C++ test framework integrations that finds tests in source files through PSI
 * and project symbols and caches what it finds for each file. Cached CidrTestInfoForFile entries
 * live in a map keyed by VirtualFile, which belongs to a per-project CidrTestListUpdater stored
 * under a Key unique to this framework instance. getTestInfo returns a cached entry while the file
 * version still matches. Otherwise it computes a new one at once or schedules the updater,
 * depending on whether the thread may block. consumeTestInfo runs that lookup over many files and
 * uses a per-file marker to gather update requests into one bulk schedule. findTestObject walks up
 * the PSI tree to the enclosing test object, and getFromSymbols guards computations that need
 * loaded symbols.
 */
package com.jetbrains.cidr.execution.testing;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.intellij.concurrency.SensitiveProgressWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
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
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.jetbrains.cidr.lang.LanguageUtils;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.OCTestFramework;
import com.jetbrains.cidr.lang.parser.OCLexerTokenTypes;
import com.jetbrains.cidr.lang.parser.OCMacroRange;
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafElement;
import com.jetbrains.cidr.lang.preprocessor.OCRootKind;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCDirective;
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

/**
 * Abstraction layer above any test framework. <BR>
 * The test index is updated asynchronously. A framework should use {@link #isAvailable(PsiFile)}.<BR>
 * Framework TEST_OBJECT is a class that represents a complete test entity the way a programmer sees it. <BR>
 */
public abstract class CidrTestFrameworkBase<TEST_OBJECT> extends OCTestFramework {
  /**
   * Holds the per-project updater and also serves as the lock for creating and dropping it, so
   * both paths synchronize on the same object.
   */
  private final Key<CidrTestListUpdater> myFrameworkKeyForVFUpdater;
  /**
   * Per-file marker for consumeTestInfo: null outside its bulk window, FALSE while the file is
   * being processed there, TRUE once markOnlyNotScheduleForUpdate has recorded a request for that
   * file.
   */
  private final Key<Boolean> myUpdateMarker;
  /**
   * PSI classes whose instances may hold a test; canBeTestHolder accepts an element that is an
   * instance of any of them.
   */
  protected final Collection<Class<? extends PsiElement>> myTestHolderClass;
  @NlsSafe
  @NotNull
  protected final String myFrameworkId;

  @NotNull
  public CidrTestListUpdater getUpdater(@NotNull final Project project) {
    // Double-checked creation: a fast unsynchronized read, then a re-read under the lock, so
    // racing threads share one updater per project instead of each storing their own.
    CidrTestListUpdater result = myFrameworkKeyForVFUpdater.get(project);
    if (result == null) {
      synchronized (myFrameworkKeyForVFUpdater) {
        result = myFrameworkKeyForVFUpdater.get(project);
        if (result == null) {
          result = createUpdater(project);
          myFrameworkKeyForVFUpdater.set(project, result);
        }
      }
    }
    return result;
  }

  public boolean hasSuspendedTestIndex(@NotNull final PsiFile file) {
    final CidrTestListUpdater updater = getUpdater(file.getProject());
    // Only a suspended updater that is also not visible counts as a suspended index.
    return updater.isSuspended() && !updater.isVisible();
  }

  @Override
  public void resumeTestIndex(@NotNull final PsiFile file) {
    getUpdater(file.getProject()).resume();
  }

  @NotNull
  protected CidrTestListUpdater createUpdater(@NotNull final Project project) {
    return new CidrTestListUpdater(this, project);
  }

  public boolean canStartIndexing(@NotNull final Project project) {
    return FileSymbolTablesCache.getInstance(project).isUpToDate();
  }

  public void dropUpdater(@NotNull final Project project) {
    synchronized (myFrameworkKeyForVFUpdater) {
      // Clearing the slot means the next getUpdater call builds a fresh updater through
      // createUpdater.
      myFrameworkKeyForVFUpdater.set(project, null);
    }
  }

  /**
   * Asynchronous safe method, protects critical sections with guards. <BR>
   * Might return an outdated copy, if the file is modified by parallel thread.
   */
  @NotNull
  public CidrTestInfoForFile getTestInfo(@NotNull final PsiFile file) {
    final Project project = file.getProject();

    // Unsupported files and projects whose symbols are not loaded get the shared empty info
    // without touching the cache or the updater.
    if (
      !isPotentialTestHolderFile(file) ||
      !FileSymbolTablesCache.areSymbolsLoaded(project)
    ) return CidrTestInfoForFile.EMPTY_FILE_INFO;

    final VirtualFile virtualFile = file.getVirtualFile();
    // In threads that may wait, this also requires the file to be inside the project sources
    // scope; see isPotentialValidTestHolder.
    if (!isPotentialValidTestHolder(project).value(virtualFile)) return CidrTestInfoForFile.EMPTY_FILE_INFO;

    final HashMap<VirtualFile, CidrTestInfoForFile> fileToInfo = getIndexedTests(project);

    CidrTestInfoForFile infoForFile;
    // The map is shared between threads, so every read and write here synchronizes on the map
    // itself.
    synchronized (fileToInfo) {
      infoForFile = fileToInfo.get(virtualFile);
    }
    final long fileVersion = getFileVersion(file);
    // A cached entry counts only if its stored version equals the current version; any other
    // version falls through to recomputation.
    if (infoForFile != null && fileVersion == infoForFile.getFileVersion()) return infoForFile;

    final CidrTestListUpdater updater = getUpdater(project);

    // A thread that must not block only schedules the file and returns the stale entry, or the
    // empty info if none exists, so callers may see outdated data until the updater runs.
    if (!OCTestExecution.canWaitInThisThread()) {
      updater.scheduleUpdate(virtualFile);
      return infoForFile == null ? CidrTestInfoForFile.EMPTY_FILE_INFO : infoForFile;
    }

    // exec read action
    final CidrTestFrameworkVersion frameworkVersion = ReadAction.compute(() -> createFrameworkVersionDirectly(file));
    final CidrTestInfoForFile newInfoForFile = new CidrTestInfoForFile(fileVersion, frameworkVersion);

    // Merging dirty data from the old entry, replacing it and bumping the updater's info version
    // all happen under one lock, so no reader sees the new entry without the merged data.
    synchronized (fileToInfo) {
      copyDirty(newInfoForFile, infoForFile);
      fileToInfo.put(virtualFile, newInfoForFile);
      updater.incTestInfoVersion();
    }

    return newInfoForFile;
  }

  /**
   * Version stamp compared against the cached entry's version in getTestInfo; a different value
   * forces recomputation.
   */
  protected abstract long getFileVersion(@NotNull final PsiFile file);

  /**
   * Take data from src and set it to dst if needed (dirty). <BR>
   * For common case of consuming dirty we need a copy
   *
   * @param  dst test info, dirty or a new instance
   * @param  src may be null if dst is modified first time
   */
  protected void copyDirty(@NotNull final CidrTestInfoForFile dst, @Nullable final CidrTestInfoForFile src) {

  }

  /**
   * Fill newTestInfo with a framework data <BR>
   * for dst from {@link #copyDirty(CidrTestInfoForFile, CidrTestInfoForFile)}
   * @param  newTestInfo test info of the file (dirty data if needed merged from prevInfo)
   */
  protected void initInfo(@NotNull final PsiFile file, @NotNull final CidrTestInfoForFile newTestInfo) {

  }

  /**
   * Hook with an empty default; subclasses may override it.
   */
  protected void indexingScheduled(@NotNull final Project project) {
  }

  /**
   * Hook with an empty default; subclasses may override it.
   */
  protected void indexingFinished(@NotNull final Project project) {
  }

  /**
   * Worker for all test multimodels. <BR>
   * @param  pfile iterator over files to process
   * @param  scope optional filter, null to accept all files
   * @param  processor consumer for file test multimodels
   * @return if processor was gracefully terminated return true;
   *         if processing has broken by a processor returns false.
   */
  public boolean consumeTestInfo(
    @NotNull final Project project,
    @NotNull final Iterator<VirtualFile> pfile,
    @Nullable final SearchScope scope,
    @NotNull final Processor<? super Pair<PsiFile, CidrTestInfoForFile>> processor
  ) throws IndexNotReadyException {
    final PsiManager psiManager = PsiManager.getInstance(project);

    // In threads that cannot wait, getTestInfo only schedules updates, so this mode gathers them
    // and schedules them once as a bulk update at the end.
    final boolean needBulkUpdate = !OCTestExecution.canWaitInThisThread();
    final HashSet<VirtualFile> updateList = needBulkUpdate ? new HashSet<>() : null;

    try {
      while (pfile.hasNext()) {
        ProgressManager.checkCanceled();

        final  VirtualFile file = pfile.next();
        // Invalid files and files outside a non-null scope are skipped; a null scope accepts every
        // file.
        if (!file.isValid() || scope != null && !scope.contains(file)) continue;

        final PsiFile psiFile = ReadAction.compute(() -> psiManager.findFile(file));
        // Skips files with no PSI and files this framework cannot hold tests in.
        if (psiFile == null  || !isPotentialTestHolderFile(psiFile)/* invalid file or  test framework mismatch */) continue;

        try {
          // FALSE opens the marker window: while the marker is non-null,
          // markOnlyNotScheduleForUpdate sets it to TRUE and returns true.
          if (needBulkUpdate) myUpdateMarker.set(file, Boolean.FALSE);
          final CidrTestInfoForFile info = getTestInfo(psiFile);
          // Files whose framework is NOT_AVAILABLE never reach the processor; a processor
          // returning false ends the walk with false, and the outer finally still schedules the
          // bulk update.
          if (
            info.getFrameworkVersion() != CidrTestFrameworkVersion.NOT_AVAILABLE &&
            !processor.process(Pair.create(psiFile, info))
          )
            return false;
        }
        catch (ProcessCanceledException ce) {
          // cancel update pending for specific file, to reschedule it later
          if (!needBulkUpdate) {
            pfile.hasNext();
            CidrTestListUpdater.log("re-schedule after pause/write-action cancel: ", file);
            // In waiting mode the file being processed when cancellation hit is rescheduled
            // individually, then the cancellation is rethrown.
            getUpdater(project).scheduleUpdate(file);
          }
          throw ce;
        }
        finally {
          if (needBulkUpdate) {
            // A TRUE marker means an update was requested while this file was processed, so it is
            // added to the bulk list; resetting to null closes the window, and later marker calls
            // return false.
            final Boolean needUpdate = myUpdateMarker.get(file);
            if (needUpdate == Boolean.TRUE) updateList.add(file);
            myUpdateMarker.set(file, null);
          }
        }
      }
    }
    finally {
      // Runs on normal completion, early return and exceptions alike, so collected update requests
      // are never lost.
      if (needBulkUpdate) {
        getUpdater(project).scheduleBulkUpdate(updateList);
      }
    }

    return true;
  }

  /**
   * Use maintain test update marker to memorize files that scheduled for update in {@link #getTestInfo(PsiFile)} <BR>
   * @return if was initialized set marker to true and return true, otherwise return false
   */
  public boolean markOnlyNotScheduleForUpdate(@NotNull final VirtualFile fileWithOutdatedTestInfo) {
    // A non-null marker means the file is inside consumeTestInfo's bulk window; only then is the
    // request recorded instead of being refused.
    if (myUpdateMarker.get(fileWithOutdatedTestInfo) != null) {
      myUpdateMarker.set(fileWithOutdatedTestInfo, Boolean.TRUE);
      return true;
    } else {
      return false;
    }
  }

  public boolean isPotentialTestHolderFile(@NotNull final PsiFile file) {
    // Requires both a supported language and the framework-specific canContainsTest check.
    return LanguageUtils.getInstance().isSupportedFile(file) && canContainsTest(file);
  }

  protected Condition<VirtualFile> isPotentialValidTestHolder(@NotNull final Project project) {
    // Null and invalid files are rejected; threads that cannot wait skip the project-sources scope
    // check.
    return sourceOrHeader -> sourceOrHeader != null && sourceOrHeader.isValid() &&
                             (!OCTestExecution.canWaitInThisThread() || OCSearchScope.getProjectSourcesScope(project).contains(sourceOrHeader));
  }

  public Condition<VirtualFile> isPotentialTestHolderRoot(@NotNull final Project project) {
    // Accepts only files whose root kind is OCRootKind.Root.
    return maybeSource -> OCRootKind.getRootKind(maybeSource, project) == OCRootKind.Root;
  }

  @NotNull
  protected Collection<VirtualFile> getPotentialTestHolderRoots(@NotNull final Project project) {
    return OCSearchScope.getExplicitlySpecifiedProjectSourceFiles(project);
  }

  public HashMap<VirtualFile, CidrTestInfoForFile> getIndexedTests(@NotNull final Project project) {
    // Returns the updater's live map, so callers must synchronize on it as getTestInfo does.
    return getUpdater(project).myIndexedTests;
  }

  @NlsSafe
  @NotNull
  public String getFrameworkId() {
    return myFrameworkId;
  }

  @Override
  public String toString() {
    return getFrameworkId();
  }

  /**
   * Hook called by getTestObject just before extractTest; empty by default.
   */
  public void prepareTestIndexLookup(@NotNull final PsiFile file) {
  }

  @SafeVarargs
  protected CidrTestFrameworkBase(@NotNull @NlsSafe final String testFrameworkId,
                                  Class<? extends PsiElement> @NotNull ... testHolderClass
  ) {
    super();

    myFrameworkId = testFrameworkId;
    // Arrays.asList gives a fixed-size list backed by the varargs array.
    myTestHolderClass = Arrays.asList(testHolderClass);
    // Both keys are created per instance from the framework id; the updater key also acts as a
    // lock.
    myFrameworkKeyForVFUpdater = Key.create(getFrameworkId() + " updater");
    myUpdateMarker = Key.create(getFrameworkId() + " marker");
  }

  /// //////////////////////////
  /// Find Test object from PSI

  @Contract("null -> null")
  public TEST_OBJECT getTestObject(@Nullable final PsiElement element) {
    // Returns null for a null element, a file where the framework is not available, or an element
    // of none of the test-holder classes; otherwise it prepares the lookup and delegates to
    // extractTest.
    if (element == null || !isAvailable(element.getContainingFile()) || !canBeTestHolder(element)) return null;
    prepareTestIndexLookup(element.getContainingFile());
    return extractTest(element);
  }

  /**
   * Get Test object PSI belongs to, or null
   */
  @Nullable
  public TEST_OBJECT findTestObject(@NotNull final PsiElement element) {
    // Tracks the last visited ancestor that is not a scope delimiter. Once the file is reached, it
    // tells whether the element sat in neutral file-level space.
    PsiElement prevNotActiveScope = element;
    for (PsiElement next = element; next != null; next = next.getParent()) {
      // At the file level a file test object is returned only when the top-level ancestor is
      // whitespace, a comment, the file itself or a neutral node. A caret between two top-level
      // functions, for example, yields the file object, while a caret inside a non-test function
      // yields null.
      if (next instanceof PsiFile) {
        if (
          prevNotActiveScope instanceof PsiWhiteSpace || prevNotActiveScope instanceof PsiComment ||
          prevNotActiveScope instanceof PsiFile || isNeutralNode(prevNotActiveScope)
        ) {
          return createFileTestObjectIfPossible((PsiFile)next);
        }
        return null;
      }

      PsiElement id = getId(next);
      // When the identifier comes from a macro expansion, the enclosing macro call is checked
      // instead, because the test is declared by that call.
      if (id instanceof OCMacroForeignLeafElement) {
        OCMacroRange range = OCElementUtil.getRangeInMacroCall(id);
        next = range == null ? next : range.getMacroCall();
      }
      TEST_OBJECT testObj = getTestObject(next);
      if (testObj != null) {
        return testObj;
      }

      // Namespaces are not recorded, so an element inside a namespace body is judged by its own
      // top-level ancestor rather than by the namespace.
      if (!isScopeDelimiter(next)) prevNotActiveScope = next;
    }
    return null;
  }

  @Contract(pure = true)
  protected boolean isScopeDelimiter(@NotNull final PsiElement element) {
    return element instanceof OCCppNamespace;
  }

  @Contract(pure = true)
  protected boolean isNeutralNode(@NotNull final PsiElement element) {
    // Neutral nodes are directives, a namespace's name identifier, and namespace children that
    // have no opening brace before them, such as the keyword and name.
    return element instanceof OCDirective || (
        element.getParent() instanceof OCCppNamespace && (element == ((OCCppNamespace)element.getParent()).getNameIdentifier() || PsiTreeUtil.findSiblingBackward(element, OCLexerTokenTypes.LBRACE, true, null) == null)
    );
  }

  @Nullable
  protected abstract TEST_OBJECT createFileTestObjectIfPossible(@NotNull final PsiFile file);

  public static void checkPrecalculatedSymbols(@NotNull final Project project) throws IndexNotReadyException {
    // Returns quietly when symbols are loaded; otherwise it throws IndexNotReadyException for
    // callers such as getFromSymbols to handle.
    if(FileSymbolTablesCache.areSymbolsLoaded(project)) return;
    throw IndexNotReadyException.create();
  }

  @Contract(pure = true)
  public boolean canBeTestHolder(@NotNull final PsiElement element) {
    // The order of myTestHolderClass does not matter; the first matching class returns true.
    for (Class<? extends PsiElement> aClass : myTestHolderClass) {
      if (aClass.isInstance(element)) return true;
    }
    return false;
  }

  /**
   * Dynamic computation from AST / symbols / etc. <BR>
   * May throw {@link IndexNotReadyException} <BR>
   */
  @Nullable
  protected abstract TEST_OBJECT extractTest(@NotNull final PsiElement element);

  @Contract("null->true")
  public boolean isAvailable(@Nullable final PsiFile file) {
    // A null file counts as available; otherwise this goes through getTestInfo, so a cached or
    // stale version may be used.
    return file == null || getFrameworkVersion(file) != CidrTestFrameworkVersion.NOT_AVAILABLE;
  }

  @NotNull
  public CidrTestFrameworkVersion getFrameworkVersion(@NotNull final PsiFile file) {
    return getTestInfo(file).getFrameworkVersion();
  }

  /**
   * Always returns valid version, not guarded non-blocking. <BR>
   * Checking imported symbols is used. For that and a global namespace resolving we need non-empty project symbols
   * @throws IndexNotReadyException if symbols is empty
   */
  @RequiresReadLock
  @NotNull
  protected abstract CidrTestFrameworkVersion createFrameworkVersionDirectly(@NotNull final PsiFile file);

  @RequiresReadLock
  @NotNull
  protected static CidrTestFrameworkVersion getFrameworkVersionUsingImportedMacro(@NotNull final PsiFile file, @NonNls @NotNull final String macroName) {
    final Project project = file.getProject();
    // Throws before the search if project symbols are not loaded.
    checkPrecalculatedSymbols(project);
    final Ref<CidrTestFrameworkVersion> symbolFromFrameworkWasFound = new Ref<>(CidrTestFrameworkVersion.NOT_AVAILABLE);
    // Visits symbols named macroName. The first macro symbol imported into this file sets DEFAULT
    // and stops the walk by returning false. If none matches, the result stays NOT_AVAILABLE.
    OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(project,
                                                                (OCSymbol symbol) -> {
                                                                  ProgressManager.checkCanceled();
                                                                  if (symbol instanceof OCMacroSymbol &&
                                                                      OCFileSymbols.isSymbolImported(OCLanguageUtils.asOCFile(file), symbol)) {
                                                                    symbolFromFrameworkWasFound.set(CidrTestFrameworkVersion.DEFAULT);
                                                                    return false;
                                                                  }
                                                                  return true;
                                                                }, macroName, true);
    return symbolFromFrameworkWasFound.get();
  }

  @NonNls
  @NotNull
  public abstract String getPatternSeparatorInCommandLine();

  @NotNull
  public static <T extends OCTestFramework> T findExtension(@NotNull final Class<T> extClass) {
    //noinspection unchecked
    return (T)OCTestFramework.EP_NAME.findExtensionOrFail(extClass);
  }

  public static boolean isMacroInjectedIdOwner(@NotNull final PsiElement element) {
    // Zero-length elements, and elements whose identifier is missing or empty, are treated as
    // produced by macro injection.
    if (element.getTextLength() == 0) return true;
    final PsiElement identifier = getId(element);
    return identifier == null || identifier.getTextLength() == 0;
  }

  @Nullable
  public static PsiElement getId(@NotNull final PsiElement element) {
    // Function declarations are checked first, then any name-identifier owner; a macro call uses
    // its first child as its identifier.
    if (element instanceof OCFunctionDeclaration) return ((OCFunctionDeclaration)element).getNameIdentifier();
    if (element instanceof PsiNameIdentifierOwner) return ((PsiNameIdentifierOwner)element).getNameIdentifier();
    if (element instanceof OCMacroCall) return element.getFirstChild();
    return null;
  }

  /// /////////////////////////////////
  /// Symbols Actions protection object

  @Contract("!null,_,_->!null")
  public static <T> T getFromSymbols(@Nullable final T defaultIfSymbolsNotReady, final Project project, @NotNull final Computable<? extends T> computable) {
    // The caller's indicator is captured first because it decides below whether cancellation
    // propagates or falls back to the default.
    final ProgressIndicator upperIndicator = ProgressManager.getInstance().getProgressIndicator();
    try {
      checkPrecalculatedSymbols(project);
      // On the dispatch thread the computation runs through OCLongActionUtil with a timeout
      // progress instead of the write-priority path.
      if (ApplicationManager.getApplication().isDispatchThread()) {
        return OCLongActionUtil.execWithTimeoutProgressInDispatch(CTestingBundle.message("test.ui.progress"), project, computable);
      }

      final Ref<T> result = new Ref<>();
      // runWithWriteActionPriority returns false when a pending write action cancels the run; that
      // is turned into ProcessCanceledException and handled below.
      if (!ProgressIndicatorUtils.runWithWriteActionPriority(() -> result.set(computable.compute()),
                                                             upperIndicator == null ? new EmptyProgressIndicator() : new SensitiveProgressWrapper(upperIndicator))) {
        throw new ProcessCanceledException();
      }
      return result.get();
    }
    catch (final ProcessCanceledException pce) {
      // With an outer indicator, cancellation propagates to the caller; without one, the default
      // value is returned.
      if (upperIndicator != null) throw pce;
      return defaultIfSymbolsNotReady;
    }
    catch (final IndexNotReadyException ignore) {
      // When symbols are not ready, the outer indicator, if any, is cancelled and the default
      // value is returned.
      if (upperIndicator != null) upperIndicator.cancel();
      return defaultIfSymbolsNotReady;
    }
  }


  /**
   * Serialization hook with an empty default, for frameworks that store extra per-file data with
   * Kryo.
   */
  public void writeTestInfo(@NotNull Kryo kryo, @NotNull final Output output, @NotNull final CidrTestInfoForFile testInfo) {
  }

  /**
   * Read-side counterpart of writeTestInfo that fills initTestInfo for fileWithTest; empty by
   * default.
   */
  public void readTestInfo(@NotNull Kryo kryo, @NotNull final Input input, @NotNull final CidrTestInfoForFile initTestInfo, @NotNull final PsiFile fileWithTest) {
  }

  /**
   * Hook for registering extra serializers; empty by default.
   */
  public void registerSerializers(@NotNull final CidrTestInfoSerializer serializer) {
  }
}
