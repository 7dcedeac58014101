/*
 * Keeps, for each source file, a map from canonical names to test objects for one test framework,
 * and answers whether a PSI element is a test by resolving it to a symbol and looking that symbol
 * up in the map. The map and a dirty flag are stored on the per-file CidrTestInfoForFile under
 * keys. getOrCreateObjects rebuilds the map through the subclass's createTestObjectsDirectly when
 * it is missing or dirty. If the current thread cannot wait, it schedules an update instead and
 * returns the old map. Element lookups go through getTestObjectFromTestHolder, which caches each
 * answer on the element together with the updater's modification count. Maps can be written to and
 * read from a Kryo stream when a subclass supplies a serializer.
 */
package com.jetbrains.cidr.execution.testing;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.CidrContextRunConfigurationProducer;
import com.jetbrains.cidr.lang.OCTestFrameworks;
import com.jetbrains.cidr.lang.OCTestLineMarkInfo;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrTestWithScopeElementsFramework<TEST_OBJECT extends CidrTestScopeElement> extends CidrTestFrameworkBase<TEST_OBJECT> {
  /**
   * Holder classes with OCMacroCall removed, so the parent search from macro expansion leaves in
   * findTestObjectFromMacro stops only at non-macro holders.
   */
  protected final Class<? extends PsiElement>[] myTestHolderClassWithoutMacroCall;
  /**
   * The five flags below are fixed in the constructor from the holder classes, and each one gates
   * one branch of getTestObjectFromTestHolder.
   */
  protected final boolean myCanHaveMacroAsTest;
  protected final boolean myCanHaveNamespaceAsTest;
  protected final boolean myCanHaveClassAsTest;
  protected final boolean myCanHaveFunctionAsTest;
  protected final boolean myCanHaveDeclaratorAsTest;
  /**
   * Symbol kinds a declarator must have to count as a test; it is not final, so a subclass may
   * replace the default of global variables.
   */
  protected OCSymbolKind[] myDeclaratorKinds = new OCSymbolKind[]{OCSymbolKind.GLOBAL_VARIABLE};

  /**
   * Per-file map from canonical name (see getTestObjectKeyForSymbol) to test object, stored on
   * CidrTestInfoForFile and replaced only under a lock on that info object.
   */
  protected final Key<Map<String, TEST_OBJECT>> myObjects = Key.create(myFrameworkId + " objects");
  /**
   * Boolean.TRUE means the stored map was copied from an older info and must be rebuilt; null
   * means it is current.
   */
  protected final Key<Boolean> myIsDirty = Key.create(myFrameworkId + " dirty");

  /**
   * Persists test objects for writeTestInfo and readTestInfo; read may return null, and
   * readTestInfo then drops that entry.
   */
  public interface CidrTestScopeSerializer<TEST_OBJECT extends CidrTestScopeElement> {
    void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull TEST_OBJECT testScopeElement);

    @Nullable
    TEST_OBJECT read(@NotNull Kryo kryo, @NotNull Input input, @NotNull PsiFile fileWithTest);
  }

  protected CidrTestWithScopeElementsFramework(
    @NotNull @NonNls String testFrameworkId, @NotNull Function<PsiFile, ModificationTracker> modificationTrackerProducer,
    @NotNull Class<? extends PsiFile> fileClass,
    @NotNull Class<? extends PsiElement> @NotNull ... testHolderClass) {
    super(testFrameworkId, modificationTrackerProducer, fileClass, testHolderClass);
    myTestHolderClassWithoutMacroCall = ContainerUtil.filter(myTestHolderClass, clazz -> !clazz.equals(OCMacroCall.class))
      .toArray(ArrayUtil.EMPTY_CLASS_ARRAY);
    myCanHaveMacroAsTest = myTestHolderClass.contains(OCMacroCall.class);
    myCanHaveNamespaceAsTest = myTestHolderClass.contains(OCCppNamespace.class);
    myCanHaveClassAsTest = myTestHolderClass.contains(OCStruct.class);
    myCanHaveFunctionAsTest = myTestHolderClass.contains(OCFunctionDefinition.class);
    myCanHaveDeclaratorAsTest = myTestHolderClass.contains(OCDeclarator.class);
  }

  @NotNull
  protected Map<String, TEST_OBJECT> getOrCreateObjects(@NotNull PsiFile actualFile, @NotNull CidrTestInfoForFile infoForFile) {
    // Files whose framework version is unavailable get an empty map that is never stored, so this
    // check repeats on every call.
    if (infoForFile.getFrameworkVersion() == CidrTestFrameworkVersion.NOT_AVAILABLE) return Collections.emptyMap();

    Map<String, TEST_OBJECT> objects = myObjects.get(infoForFile);
    // Only an explicit TRUE counts as dirty, because clearing the flag sets it to null rather than
    // FALSE.
    boolean isDirty = myIsDirty.get(infoForFile) == Boolean.TRUE;
    if (objects != null && !isDirty) {
      return objects;
    }
    CidrTestListUpdater updater = getUpdater(actualFile.getProject());
    // On a thread that cannot wait, the dirty flag is left set, so a later call from a thread that
    // can wait still rebuilds; until then callers see the stale map, or an empty map if none
    // exists.
    if (!OCTestFrameworks.canWaitInThisThread()) {
      updater.scheduleUpdate(actualFile.getVirtualFile());
      return objects != null ? objects : Collections.emptyMap();
    }
    // The map is built outside the lock, so two threads may both build it; the last one to store
    // its map wins.
    Map<String, TEST_OBJECT> objectsDirectly = createTestObjectsDirectly(actualFile);
    synchronized (infoForFile) {
      myIsDirty.set(infoForFile, null);
      myObjects.set(infoForFile, objectsDirectly);
      // The shared test-info version is bumped inside the same lock that stores the new map and
      // clears the flag.
      updater.incTestInfoVersion();
    }
    return objectsDirectly;
  }

  @Override
  protected void initInfo(@NotNull PsiFile file, @NotNull CidrTestInfoForFile newTestInfo) {
    getOrCreateObjects(file, newTestInfo);
  }

  @Override
  protected void copyDirty(@NotNull CidrTestInfoForFile dst, @Nullable CidrTestInfoForFile src) {
    if (src != null) {
      synchronized (dst) {
        myIsDirty.set(dst, Boolean.TRUE);
        myObjects.set(dst, myObjects.get(src));
      }
    }
  }

  @NotNull
  public Map<String, TEST_OBJECT> getTestObjects(@NotNull PsiFile file) {
    return getOrCreateObjects(file, getTestInfo(file));
  }

  /**
   * Works only by the side effect of getTestObjects; the returned map is discarded.
   */
  public void updateTestsListOrScheduleUpdateIfCannotWait(@NotNull PsiFile file) {
    getTestObjects(file);
  }

  @Override
  protected @Nullable TEST_OBJECT createFileTestObjectIfPossible(@NotNull PsiFile file) {
    // The file-level object's scope is a pattern over the file's elements, limited by
    // shouldAddToFileScope.
    return (TEST_OBJECT)CidrTestScopeElementImpl
      .createTestScopeElementForFile(file, () -> CidrTestScope
        .createFilePattern(this, () -> CidrTestScope.createEmptyTestScope(getPatternSeparatorInCommandLine()), file, this::shouldAddToFileScope));
  }

  protected boolean shouldAddToFileScope(@NotNull final CidrTestScopeElement testScopeElement) {
    // By default only tests join the file scope; suites are left out.
    return testScopeElement.isTest();
  }

  @NotNull
  protected abstract Map<String, TEST_OBJECT> createTestObjectsDirectly(@NotNull PsiFile file);

  @NotNull
  protected abstract String getProtocolPrefix();

  public CidrTestScopeElement createTestScopeElementForSuiteAndTest(@Nullable String suite, @Nullable String test) {
    throw new RuntimeException("Not implemented");
  }

  /**
   * Resolves an element to its test object, trying macro, namespace, class, function and
   * declarator in that order; the first non-null result wins.
   */
  protected TEST_OBJECT getTestObjectFromTestHolder(@NotNull PsiElement maybeTestHolder, @NotNull Set<String> macroNames) {
    Pair<TEST_OBJECT, Long> pair = myTestScopeInElementWithVersion.get(maybeTestHolder);
    Project project = maybeTestHolder.getProject();
    final long modificationCount = getUpdater(project).getModificationCount();

    // A cached null is also returned as a hit, since only the pair must exist and the counts must
    // match.
    if (pair != null && pair.getSecond() == modificationCount) {
      return pair.first;
    }

    TEST_OBJECT ret = null;
    boolean saveResultToCache = false;

    // For example, if the holders include OCStruct but not OCMacroCall, a struct skips this step
    // and is looked up with kind STRUCT.
    if (myCanHaveMacroAsTest && isTestMacroCandidate(maybeTestHolder, macroNames)) {
      ret = findTestObjectFromMacro(maybeTestHolder, macroNames);
      saveResultToCache = true;
    }

    if (ret == null && myCanHaveNamespaceAsTest && maybeTestHolder instanceof OCCppNamespace) {
      ret = extractTestObject(((OCCppNamespace)maybeTestHolder).getSymbol(), project, OCSymbolKind.NAMESPACE);
      saveResultToCache = true;
    }
    if (ret == null && myCanHaveClassAsTest && maybeTestHolder instanceof OCStruct) {
      ret = extractTestObject(((OCStruct)maybeTestHolder).getSymbol(), project, OCSymbolKind.STRUCT);
      saveResultToCache = true;
    }
    if (ret == null && myCanHaveFunctionAsTest && maybeTestHolder instanceof OCFunctionDefinition) {
      ret = extractTestObject(((OCFunctionDefinition)maybeTestHolder).getSymbol(), project, OCSymbolKind.FUNCTION_DECLARATION);
      saveResultToCache = true;
    }
    if (ret == null && myCanHaveDeclaratorAsTest && maybeTestHolder instanceof OCDeclarator) {
      ret = extractTestObject(((OCDeclarator)maybeTestHolder).getSymbol(), project, myDeclaratorKinds);
      saveResultToCache = true;
    }

    // A result is cached only when some branch applied, even if that result is null; elements that
    // match no enabled branch are recomputed on every call.
    if (saveResultToCache) {
      cacheResultForTestHolder(maybeTestHolder, ret);
    }

    return ret;
  }

  protected void cacheResultForTestHolder(@NotNull PsiElement maybeTestHolder, @Nullable TEST_OBJECT ret) {
    myTestScopeInElementWithVersion.set(maybeTestHolder, Pair.create(ret, getUpdater(maybeTestHolder.getProject()).getModificationCount()));
  }

  @Contract("null, _, _ -> null")
  protected TEST_OBJECT extractTestObject(@Nullable OCSymbol symbol, @NotNull Project project, @NotNull OCSymbolKind @NotNull ...kinds) {
    if (symbol == null) return null;
    final PsiFile file = symbol.getContainingPsiFile(project);
    if (file != null && isAvailable(file)) {
      for (OCSymbolKind canBe : kinds) {
        if (symbol.getKind() == canBe) {
          OCResolveContext context = OCResolveContext.forSymbol(symbol, project);
          String key = getTestObjectKeyForSymbol(symbol, context);
          return getTestObjects(file).get(key);
        }
      }
    }
    return null;
  }

  @Nullable
  protected String getTestObjectKeyForSymbol(@NotNull OCSymbol symbol, OCResolveContext context) {
    if (!(symbol instanceof OCSymbolWithQualifiedName)) return null;
    return CidrContextRunConfigurationProducer.getCanonicalNameFromSymbol(((OCSymbolWithQualifiedName)symbol), context);
  }

  @Contract("null, null, _, _, _ -> false")
  protected boolean standardProbe(@Nullable OCSymbol symbol, @Nullable PsiElement element, @NotNull Class<?> clazz, @NotNull Project project,
                                  @NotNull OCSymbolKind @NotNull ...symbolKind) {
    if (symbol == null && clazz.isInstance(element)) {
      symbol = ((OCSymbolDeclarator)element).getSymbol();
    }

    return extractTestObject(symbol, project, symbolKind) != null;
  }

  /**
   * Walks the leaves of the macro expansion and returns the first test object found for a holder
   * around a leaf; returning false from the visitor stops the walk.
   */
  protected TEST_OBJECT findTestObjectFromMacro(@NotNull PsiElement maybeMacro, @NotNull Set<String> testMacroNames) {
    final Ref<TEST_OBJECT> ref = new Ref<>();
    ((OCMacroCall)maybeMacro).processExpansionLeaves(leaf -> {
      OCElement testHolder = PsiTreeUtil.getNonStrictParentOfType(leaf, myTestHolderClassWithoutMacroCall);
      // Only holders starting after the macro call's offset are tried, which rules out holders
      // that enclose the call itself.
      if (testHolder != null && testHolder.getComplexOffset() > ((OCMacroCall)maybeMacro).getComplexOffset()) {
        TEST_OBJECT ret = getTestObjectFromTestHolder(testHolder, testMacroNames);
        if (ret != null) {
          ref.set(ret);
          return false;
        }
      }
      return true;
    });
    return ref.get();
  }

  @Contract(pure = true)
  public boolean isTestMacroCandidate(@NotNull PsiElement element, @NotNull Set<String> testMacroNames) {
    // By default every macro call is a candidate whatever its name; the name set is ignored here.
    return element instanceof OCMacroCall;
  }

  @Nullable
  public TEST_OBJECT findTestObject(@NotNull String pathToFind, @NotNull Project project, @Nullable GlobalSearchScope scope) throws IndexNotReadyException {
    final Ref<TEST_OBJECT> result = new Ref<>();
    consumeTestObjects(project, scope, (CidrTestScopeElement testInfo) -> {
      if (pathToFind.equals(testInfo.getTestPath())) {
        result.set((TEST_OBJECT)testInfo);
        return false;
      }
      return true;
    });
    return result.get();
  }

  @NotNull
  public Collection<TEST_OBJECT> collectTestObjects(@Nullable String pathToFind, @NotNull Project project, @Nullable GlobalSearchScope scope)
    throws IndexNotReadyException {
    final CommonProcessors.CollectProcessor<TEST_OBJECT> processor = new CommonProcessors.CollectProcessor<>();
    consumeTestObjects(pathToFind, project, scope, processor);
    return processor.getResults();
  }

  public void consumeTestObjects(@Nullable String pathToFind, @NotNull Project project, @Nullable GlobalSearchScope scope,
                                 @NotNull Processor<? super TEST_OBJECT> processor) {
    consumeTestObjects(project, scope, (CidrTestScopeElement testInfo) -> {
      if (pathToFind == null) {
        processor.process((TEST_OBJECT)testInfo);
      }
      else {
        // For example, "Suite" matches "Suite" and "Suite/Case" but not "Suite2/Case", because the
        // character after the prefix must be '/'.
        final int pathToFindLength = pathToFind.length();
        final String infoTestPath = testInfo.getTestPath();
        // accept the path itself or any path nested below it
        if (infoTestPath.startsWith(pathToFind) && (pathToFindLength == infoTestPath.length() || infoTestPath.charAt(pathToFindLength) == '/')) {
          processor.process((TEST_OBJECT)testInfo);
        }
      }
      return true;
    });
  }

  public void consumeTestObjects(@NotNull Project project, @Nullable SearchScope scope,
                                 @NotNull Processor<? super TEST_OBJECT> processor) throws IndexNotReadyException {
    // Candidate roots are ordered with likely test files first before each file's info is visited.
    final LinkedList<VirtualFile> testFirstCollection = new LinkedList<>();
    CidrTestListUpdater.fillCollectionWithTestFirst(getPotentialTestHolderRoots(project), testFirstCollection);

    consumeTestInfo(project, testFirstCollection.iterator(), scope,
                    (Pair<PsiFile, CidrTestInfoForFile> fileAndFileInfo) -> {
                      // Each file's map comes from getOrCreateObjects, so on a thread that cannot
                      // wait, files without a map contribute nothing. A processor returning false
                      // stops the whole walk.
                      for (TEST_OBJECT testScope : getOrCreateObjects(fileAndFileInfo.first, fileAndFileInfo.second).values()) {
                        if (!processor.process(testScope)) {
                          return false;
                        }
                      }
                      return true;
                    });
  }

  @Override
  @Contract("null -> null")
  public OCTestLineMarkInfo getTestLineMarkInfo(@Nullable PsiElement testElement) {
    // Elements that are macro-injected id owners never get a line mark.
    if (testElement == null || isMacroInjectedIdOwner(testElement)) return null;

    TEST_OBJECT testObject = getTestObject(testElement);
    if (testObject != null) {
      return new OCTestLineMarkInfo() {
        @Override
        public @NotNull String getUrlInTestTree() {
          return CidrTestWithScopeElementsFramework.this.getTestUrl(testObject);
        }

        @Override
        public boolean isSuite() {
          // Any object that is not a single test is shown as a suite.
          return !testObject.isTest();
        }
      };
    }
    return null;
  }

  @NotNull
  protected String getTestUrl(@NotNull final TEST_OBJECT testObject) {
    // The URL is the framework's protocol prefix followed by the object's test path.
    return getProtocolPrefix() + testObject.getTestPath();
  }

  @Override
  public void writeTestInfo(@NotNull Kryo kryo, @NotNull Output output, @NotNull CidrTestInfoForFile testInfo) {
    CidrTestScopeSerializer<TEST_OBJECT> serializer = getTestSerializer();

    if (serializer == null) return;

    // The lock stops the map from being replaced between writing the count and writing the
    // entries.
    synchronized (testInfo) {
      Map<String, TEST_OBJECT> map = myObjects.get(testInfo);
      if (map == null) {
        output.writeInt(0);
      }
      else {
        output.writeInt(map.size());
        map.forEach((name, testScopeElement) -> {
          output.writeString(name);
          serializer.write(kryo, output, testScopeElement);
        });
      }
    }
  }

  @Override
  public void readTestInfo(@NotNull Kryo kryo, @NotNull Input input, @NotNull CidrTestInfoForFile initTestInfo, @NotNull PsiFile fileWithTest) {
    CidrTestScopeSerializer<TEST_OBJECT> serializer = getTestSerializer();

    if (serializer == null) return;

    synchronized (initTestInfo) {
      Map<String, TEST_OBJECT> links = new HashMap<>();
      int testCount = input.readInt();
      for (int i = 0; i < testCount; i++) {
        String name = input.readString();
        TEST_OBJECT scopeElement = serializer.read(kryo, input, fileWithTest);
        if (scopeElement != null) {
          links.put(name, scopeElement);
        }
      }
      myObjects.set(initTestInfo, links);
    }
  }

  /**
   * Per-element cache holding the result, possibly null, and the updater's modification count when
   * it was computed; any later count makes it stale.
   */
  private final Key<Pair<TEST_OBJECT, Long>> myTestScopeInElementWithVersion = Key.create(myFrameworkId + "Test Scope With Version");

  @Nullable
  protected CidrTestScopeSerializer<TEST_OBJECT> getTestSerializer() {
    return null;
  }
}
