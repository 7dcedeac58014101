/*
 * Base for C/C++ test frameworks that map source elements (macro calls, namespaces, structs,
 * function definitions, declarators) to test scope objects. Each file's objects live in a map
 * keyed by canonical name, stored with a dirty flag on the file's CidrTestInfoForFile. The map is
 * rebuilt in place when the current thread may wait; otherwise an update is scheduled and the
 * stale or an empty map is served. Element lookups resolve the element's symbol to a key in its
 * file's map and cache the answer per element against the file version, while project-wide lookups
 * walk files and filter by test path. When a subclass supplies a serializer, maps persist through
 * Kryo as a count followed by name and element pairs.
 */
package com.jetbrains.cidr.execution.testing;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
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
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCTestLineMarkInfo;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope;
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

public abstract class CidrTestWithScopeElementsFramework<TEST_OBJECT extends CidrTestScopeElement> extends CidrTestFrameworkBase<TEST_OBJECT>
                                                                                                   implements CidrTestLangSupport {

  /**
   * Used by writeTestInfo and readTestInfo; read may return null, and readTestInfo then drops that
   * entry.
   */
  public interface CidrTestScopeSerializer<TEST_OBJECT extends CidrTestScopeElement> {
    void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull TEST_OBJECT testScopeElement);

    @Nullable
    TEST_OBJECT read(@NotNull Kryo kryo, @NotNull Input input, @NotNull PsiFile fileWithTests);
  }

  /**
   * Holder classes without OCMacroCall, so the ancestor search from a macro expansion leaf in
   * findTestObjectFromMacro finds a declaration-level holder rather than a macro call.
   */
  protected final Class<? extends PsiElement>[] myTestHolderClassWithoutMacroCall;
  /**
   * These flags are derived once from the holder classes and gate the branches of
   * getTestObjectFromTestHolder.
   */
  protected final boolean myCanHaveMacroAsTest;
  protected final boolean myCanHaveNamespaceAsTest;
  protected final boolean myCanHaveClassAsTest;

  protected final boolean myCanHaveFunctionAsTest;

  protected final boolean myCanHaveDeclaratorAsTest;
  /**
   * Symbol kinds a declarator's symbol must have to count as a test; not final, so a subclass may
   * replace the array.
   */
  protected OCSymbolKind[] myDeclaratorKinds = {OCSymbolKind.GLOBAL_VARIABLE};
  /**
   * Per-file map from canonical symbol key to test object, kept as user data on the file's
   * CidrTestInfoForFile.
   */
  protected final Key<Map<String, TEST_OBJECT>> myObjects = Key.create(myFrameworkId + " objects");
  /**
   * Set to TRUE by copyDirty and cleared when the map is recomputed; a missing value counts as
   * clean.
   */
  protected final Key<Boolean> myIsDirty = Key.create(myFrameworkId + " dirty");

  /**
   * Per-element cache of the resolved test object paired with the file version it was computed at;
   * a null result is cached too.
   */
  private final Key<Pair<TEST_OBJECT, Long>> myTestScopeInElementWithVersion = Key.create(myFrameworkId + "Test Scope With Version");

  @SafeVarargs
  protected CidrTestWithScopeElementsFramework(@NonNls @NotNull String testFrameworkId, @NotNull Class<? extends PsiElement> ... testHolderClass) {
    super(testFrameworkId, testHolderClass);
    myTestHolderClassWithoutMacroCall =
      (Class<? extends PsiElement>[])ContainerUtil.filter(myTestHolderClass, given -> !given.equals(OCMacroCall.class))
        .toArray(ArrayUtil.EMPTY_CLASS_ARRAY);
    myCanHaveMacroAsTest = myTestHolderClass.contains(OCMacroCall.class);
    myCanHaveNamespaceAsTest = myTestHolderClass.contains(OCCppNamespace.class);
    myCanHaveClassAsTest = myTestHolderClass.contains(OCStruct.class);
    myCanHaveFunctionAsTest = myTestHolderClass.contains(OCFunctionDefinition.class);
    myCanHaveDeclaratorAsTest = myTestHolderClass.contains(OCDeclarator.class);
  }

  @NotNull
  protected Map<String, TEST_OBJECT> getOrCreateObjects(@NotNull PsiFile actualFile, @NotNull CidrTestInfoForFile infoForFile) {
    // Frameworks unavailable for this file get an empty map, and nothing is stored.
    if (infoForFile.getFrameworkVersion() == CidrTestFrameworkVersion.NOT_AVAILABLE) return Collections.emptyMap();

    Map<String, TEST_OBJECT> objects = myObjects.get(infoForFile);
    boolean isDirty = myIsDirty.get(infoForFile) == Boolean.TRUE;
    // A stored map is reused only while not dirty, so a map carried over by copyDirty is rebuilt
    // on the next call that can wait.
    if (objects != null && !isDirty) return objects;

    var updater = getUpdater(actualFile.getProject());
    // When waiting is not allowed, an update is scheduled and the caller gets the stale map, or an
    // empty map if none was ever stored.
    if (OCTestExecution.canWaitInThisThread()) {
      Map<String, TEST_OBJECT> objectsDirectly = createTestObjectsDirectly(actualFile);
      // Lock on the info object, as copyDirty, writeTestInfo and readTestInfo do, so clearing the
      // flag, storing the map and bumping the version are seen together.
      synchronized (infoForFile) {
        myIsDirty.set(infoForFile, null);
        myObjects.set(infoForFile, objectsDirectly);
        updater.incTestInfoVersion();
      }
      return objectsDirectly;
    }
    else {
      updater.scheduleUpdate(actualFile.getVirtualFile());
      return objects != null ? objects : Collections.emptyMap();
    }
  }

  @Override
  protected void initInfo(@NotNull PsiFile file, @NotNull CidrTestInfoForFile newTestInfo) {
    // Builds the map eagerly when a file's info is created, or schedules it if the thread cannot
    // wait.
    getOrCreateObjects(file, newTestInfo);
  }

  @Override
  protected void copyDirty(@NotNull CidrTestInfoForFile dst, @Nullable CidrTestInfoForFile src) {
    // Carries the previous map over but marks it dirty, so readers that cannot wait still see the
    // old tests until a rebuild replaces them.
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
   * Returns nothing; the effect is the rebuild or the scheduled update done by getOrCreateObjects.
   */
  public void updateTestsListOrScheduleUpdateIfCannotWait(@NotNull PsiFile file) {
    getTestObjects(file);
  }

  @Override
  @Nullable
  protected TEST_OBJECT createFileTestObjectIfPossible(@NotNull PsiFile file) {
    // The file-level object's pattern gathers the file's elements that pass shouldAddToFileScope.
    return (TEST_OBJECT) CidrTestScopeElementImpl.createTestScopeElementForFile(file, () -> CidrTestUtil
      .createFilePattern(this, () -> CidrTestScope.createEmptyTestScope(getPatternSeparatorInCommandLine()), file,
                         this::shouldAddToFileScope));
  }

  /**
   * By default only tests, not suites, go into the file pattern.
   */
  protected boolean shouldAddToFileScope(@NotNull CidrTestScopeElement testScopeElement) {
    return testScopeElement.isTest();
  }

  @NotNull
  protected abstract Map<String, TEST_OBJECT> createTestObjectsDirectly(@NotNull PsiFile actualFile);

  @NonNls
  @NotNull
  public abstract String getProtocolPrefix();

  public CidrTestScopeElement createTestScopeElementForSuiteAndTest(@Nullable String suite, @Nullable String test) {
    throw new RuntimeException("Not implemented");
  }

  /**
   * A cache hit needs the stored version to equal the current file version. Branches run in order
   * (macro, namespace, struct, function, declarator), and the first non-null result wins. The
   * cache is written only if some branch applied, so elements of no handled kind are never stored.
   * For example, a struct whose key is missing from the map caches null, and later calls at the
   * same version return null without resolving.
   */
  protected TEST_OBJECT getTestObjectFromTestHolder(@NotNull PsiElement maybeTestHolder, @NotNull Set<String> macroNames) {
    Pair<TEST_OBJECT, Long> pair = myTestScopeInElementWithVersion.get(maybeTestHolder);
    Project project = maybeTestHolder.getProject();
    long modificationCount = getFileVersion(maybeTestHolder.getContainingFile());
    if (pair != null && pair.second == modificationCount) return pair.first;

    TEST_OBJECT ret = null;
    boolean saveResultToCache = false;
    // By default every OCMacroCall is a candidate; subclasses may narrow this with macroNames.
    if (myCanHaveMacroAsTest && isTestMacroCandidate(maybeTestHolder, macroNames)) {
      ret = findTestObjectFromMacro(maybeTestHolder, macroNames);
      saveResultToCache = true;
    }
    if (ret == null && myCanHaveNamespaceAsTest && maybeTestHolder instanceof OCCppNamespace) {
      ret = extractTestObject(((OCCppNamespace)maybeTestHolder).getSymbol(),
                              project,
                              OCSymbolKind.NAMESPACE);
      saveResultToCache = true;
    }

    if (ret == null && myCanHaveClassAsTest && maybeTestHolder instanceof OCStruct) {
      ret = extractTestObject(((OCStruct)maybeTestHolder).getSymbol(),
                              project,
                              OCSymbolKind.STRUCT);
      saveResultToCache = true;
    }

    if (ret == null && myCanHaveFunctionAsTest && maybeTestHolder instanceof OCFunctionDefinition) {
      ret = extractTestObject(((OCFunctionDefinition)maybeTestHolder).getSymbol(),
                              project,
                              OCSymbolKind.FUNCTION_DECLARATION);
      saveResultToCache = true;
    }

    if (ret == null && myCanHaveDeclaratorAsTest && maybeTestHolder instanceof OCDeclarator) {
      ret = extractTestObject(((OCDeclarator)maybeTestHolder).getSymbol(),
                              project,
                              myDeclaratorKinds);
      saveResultToCache = true;
    }

    if (saveResultToCache) cacheResultForTestHolder(maybeTestHolder, ret);
    return ret;
  }

  protected void cacheResultForTestHolder(@NotNull PsiElement maybeTestHolder, @Nullable TEST_OBJECT ret) {
    myTestScopeInElementWithVersion.set(maybeTestHolder, Pair.create(ret, getFileVersion(maybeTestHolder.getContainingFile())));
  }

  /**
   * Returns an object only if the symbol's file is available to this framework and the symbol kind
   * is one of the given kinds. The lookup goes through getTestObjects, so it may rebuild the
   * file's map or only schedule an update and miss.
   */
  @Contract("null, _, _ -> null")
  protected TEST_OBJECT extractTestObject(@Nullable OCSymbol symbol, @NotNull Project project, @NotNull OCSymbolKind ... kinds) {
    if (symbol == null) return null;

    PsiFile file = symbol.getContainingPsiFile(project);
    if (file == null) return null;
    if (!isAvailable(file)) return null;

    for (OCSymbolKind canBe : kinds) {
      if (symbol.getKind() == canBe) {
        OCResolveContext context = OCResolveContext.forSymbol(symbol, project);
        String key = getTestObjectKeyForSymbol(symbol, context);
        return getTestObjects(file).get(key);
      }
    }
    return null;
  }

  @Nullable
  protected String getTestObjectKeyForSymbol(@NotNull OCSymbol symbol, OCResolveContext context) {
    // Symbols without a qualified name yield a null key, which the map lookup in extractTestObject
    // then receives.
    if (!(symbol instanceof OCSymbolWithQualifiedName)) return null;

    return CidrTestUtil.getCanonicalNameFromSymbol(((OCSymbolWithQualifiedName)symbol), context);
  }

  @Contract("null, null, _, _, _ -> false")
  protected boolean standardProbe(@Nullable OCSymbol symbol,
                                  @Nullable PsiElement element,
                                  @NotNull Class<?> clazz,
                                  @NotNull Project project,
                                  @NotNull OCSymbolKind ... symbolKind) {
    // The element's own symbol is used only when none was passed and it is an instance of clazz;
    // clazz is expected to be an OCSymbolDeclarator type, since the element is cast to it.
    if (symbol == null && clazz.isInstance(element)) {
      symbol = ((OCSymbolDeclarator)element).getSymbol();
    }

    return extractTestObject(symbol, project, symbolKind) != null;
  }

  /**
   * Visits the macro's expansion leaves and, for each, the nearest holder ancestor (the leaf
   * itself counts), resolving it recursively; returning false stops at the first hit. The caller
   * must pass an OCMacroCall.
   */
  protected TEST_OBJECT findTestObjectFromMacro(@NotNull PsiElement maybeMacro, @NotNull Set<String> testMacroNames) {
    Ref<TEST_OBJECT> ref = new Ref<>();
    ((OCMacroCall)maybeMacro).processExpansionLeaves(leaf -> {
      OCElement testHolder =
        (OCElement)PsiTreeUtil.getNonStrictParentOfType(leaf, myTestHolderClassWithoutMacroCall);
      // Holders that do not start after the macro call, such as one enclosing it, are skipped.
      if (testHolder != null && testHolder.getComplexOffset() > ((OCMacroCall)maybeMacro).getComplexOffset()) {
        TEST_OBJECT ret = getTestObjectFromTestHolder(testHolder,
                                                      testMacroNames);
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
    return element instanceof OCMacroCall;
  }


  @Nullable
  public TEST_OBJECT findTestObject(@NotNull String pathToFind, @NotNull Project project, @Nullable GlobalSearchScope scope) throws IndexNotReadyException {
    Ref<TEST_OBJECT> result = new Ref<>();
    consumeTestObjects(project, scope, given -> {
      CidrTestScopeElement testInfo = ((CidrTestScopeElement)given);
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
    CommonProcessors.CollectProcessor<TEST_OBJECT> processor = new CommonProcessors.CollectProcessor<>();
    consumeTestObjects(pathToFind, project, scope, processor);
    return processor.getResults();
  }

  /**
   * A null path passes everything. Otherwise the path must equal the test path or be followed
   * there by '/': "a/b" matches "a/b" and "a/b/c" but not "a/bc". The processor's result is
   * ignored and the walk continues.
   */
  public void consumeTestObjects(@Nullable String pathToFind, @NotNull Project project, @Nullable GlobalSearchScope scope, @NotNull Processor<? super TEST_OBJECT> processor) {
    consumeTestObjects(project, scope, given -> {
      CidrTestScopeElement testInfo = (CidrTestScopeElement)given;
      if (pathToFind == null) {
        processor.process((TEST_OBJECT)testInfo);
      }
      else {
        int pathToFindLength = pathToFind.length();
        String infoTestPath = testInfo.getTestPath();
        if (infoTestPath.startsWith(pathToFind)
            && (pathToFindLength == infoTestPath.length() || infoTestPath.charAt(pathToFindLength) == '/')
        ) {
          processor.process((TEST_OBJECT)testInfo);
        }
      }
      return true;
    });
  }

  /**
   * Files come from the potential test holder roots, ordered by fillCollectionWithTestFirst. Each
   * file's map comes from getOrCreateObjects, so it may be rebuilt or stale, and a false from the
   * processor stops the whole walk.
   */
  public void consumeTestObjects(@NotNull Project project, @Nullable SearchScope scope, @NotNull Processor<? super TEST_OBJECT> processor) throws IndexNotReadyException {
    LinkedList<VirtualFile> testFirstCollection = new LinkedList<>();
    CidrTestListUpdater.fillCollectionWithTestFirst(getPotentialTestHolderRoots(project), testFirstCollection);
    consumeTestInfo(project, testFirstCollection.iterator(), scope, given -> {
      Pair<PsiFile, CidrTestInfoForFile> fileAndFileInfo = given;
      for (TEST_OBJECT testScope : getOrCreateObjects(fileAndFileInfo.first, fileAndFileInfo.second).values()) {
        if (!processor.process(testScope)) return false;
      }
      return true;
    });
  }

  @Override
  @Contract("null -> null")
  public OCTestLineMarkInfo getTestLineMarkInfo(@Nullable PsiElement testElement) {
    // Elements that own macro-injected ids get no line marker.
    if (testElement == null || isMacroInjectedIdOwner(testElement)) return null;
    TEST_OBJECT testObject = getTestObject(testElement);

    if (testObject == null) return null;

    return new OCTestLineMarkInfo() {

      @NotNull
      @Override
      public String getUrlInTestTree() {
        return CidrTestWithScopeElementsFramework.this.getTestUrl(testObject);
      }

      @Override
      public boolean isSuite() {
        // Anything that is not a test is shown as a suite.
        return !testObject.isTest();
      }
    };
  }

  @NotNull
  protected String getTestUrl(@NotNull TEST_OBJECT testObject) {
    return getProtocolPrefix() + testObject.getTestPath();
  }

  @NotNull
  public GlobalSearchScope getProjectSourcesScope(@NotNull Project project) {
    return OCSearchScope.getProjectSourcesScope(project);
  }

  @Override
  public void writeTestInfo(@NotNull Kryo kryo, @NotNull Output output, @NotNull CidrTestInfoForFile testInfo) {
    CidrTestScopeSerializer<TEST_OBJECT> serializer = getTestSerializer();
    // With no serializer nothing is written; readTestInfo then reads nothing as well, so the
    // stream stays aligned.
    if (serializer == null) return;

    synchronized (testInfo) {
      Map<String, TEST_OBJECT> map = myObjects.get(testInfo);
      if (map == null) {
        // A zero count so the reader restores an empty map.
        output.writeInt(0);
        return;
      }

      output.writeInt(map.size());
      // Each entry is written as its name string followed by the serializer's bytes, in the order
      // readTestInfo consumes them.
      map.forEach((name, testScopeElement) -> {
        output.writeString(name);
        serializer.write(kryo, output, testScopeElement);
      });
    }
  }

  @Override
  public void readTestInfo(@NotNull Kryo kryo, @NotNull Input input, @NotNull CidrTestInfoForFile initTestInfo, @NotNull PsiFile fileWithTest) {
    CidrTestScopeSerializer<TEST_OBJECT> serializer = getTestSerializer();
    if (serializer == null) return;

    // The map read here replaces any stored one and leaves the dirty flag as it is.
    synchronized (initTestInfo) {
      Map<String, TEST_OBJECT> links = new HashMap<>();

      int testCount = input.readInt();
      for (int i = 0; i < testCount; i++) {
        String name = input.readString();
        TEST_OBJECT scopeElement = serializer.read(kryo, input, fileWithTest);
        // Entries the serializer cannot restore are dropped, so the map may hold fewer entries
        // than the count read.
        if (scopeElement != null) {
          links.put(name, scopeElement);
        }
      }

      myObjects.set(initTestInfo, links);
    }
  }

  @Nullable
  protected CidrTestScopeSerializer<TEST_OBJECT> getTestSerializer() {
    // Null by default, which turns persistence off for this framework.
    return null;
  }
}
