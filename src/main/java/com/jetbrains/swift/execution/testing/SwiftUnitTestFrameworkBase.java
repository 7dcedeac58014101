/*
 * Recognizes XCTest and Quick tests in Swift files for the shared XCTest framework logic. Test
 * objects for a file are collected through SwiftTestUtil, using a project-wide Quick model state
 * that exists only between indexingScheduled and indexingFinished. Each file is tagged with
 * whether it held Quick tests, and that tag changes how its version is computed. Class, extension
 * and method checks resolve a symbol, taking it from the element if needed, confirm its
 * declaration kind, build a key and look it up in the file's test objects. Availability depends on
 * finding an XCTestCase class symbol in the first file of the XCTest module.
 */
package com.jetbrains.swift.execution.testing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkVersion;
import com.jetbrains.cidr.execution.testing.quick.OCQuickTestModelSharedState;
import com.jetbrains.cidr.execution.testing.xctest.OCTestFrameworkTypes;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject;
import com.jetbrains.cidr.execution.testing.xctest.XCTestFrameworkBase;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTable;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.swift.codeinsight.resolve.SwiftModule;
import com.jetbrains.swift.codeinsight.resolve.SwiftModuleManager;
import com.jetbrains.swift.codeinsight.resolve.SwiftResolveService;
import com.jetbrains.swift.codeinsight.resolve.SwiftSymbolsManager;
import com.jetbrains.swift.languageKind.SwiftLanguageKind;
import com.jetbrains.swift.psi.SwiftClassDeclaration;
import com.jetbrains.swift.psi.SwiftDeclarationKind;
import com.jetbrains.swift.psi.SwiftExtensionDeclaration;
import com.jetbrains.swift.psi.SwiftFile;
import com.jetbrains.swift.psi.SwiftFunctionDeclaration;
import com.jetbrains.swift.psi.SwiftImportDeclaration;
import com.jetbrains.swift.psi.SwiftSymbolDeclarator;
import com.jetbrains.swift.psi.SwiftTypeDeclaration;
import com.jetbrains.swift.symbols.SwiftClassSymbol;
import com.jetbrains.swift.symbols.SwiftSymbol;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SwiftUnitTestFrameworkBase extends XCTestFrameworkBase {
  private static final String XC_TEST = "XCTest";
  public static final String QUICK_TEST_CASE_CLASS = "QuickSpec";

  /**
   * Set on the project by indexingScheduled and cleared by indexingFinished; when it is absent,
   * createTestObjectsDirectly uses a fresh state, so Quick data is shared across files only during
   * indexing.
   */
  protected static final Key<OCQuickTestModelSharedState> QUICK_SHARED_STATE = Key.create("OC_QUICK_SHARED_STATE");
  /**
   * Per-file flag written by createTestObjectsDirectly and read by getFileVersion.
   */
  protected static final Key<Boolean> HAS_QUICK_TESTS = Key.create("HAS_QUICK_TESTS");

  protected SwiftUnitTestFrameworkBase() {
    // Passes the display name and the PSI classes of the declarations that can hold tests:
    // classes, extensions and functions.
    super("XCTest Swift", SwiftClassDeclaration.class, SwiftExtensionDeclaration.class, SwiftFunctionDeclaration.class);
  }

  @Override
  public boolean isPotentialTestHolderFile(@NotNull PsiFile file) {
    return file instanceof SwiftFile;
  }

  @Override
  protected long getFileVersion(@NotNull PsiFile file) {
    ModificationTracker oobTracker = FileSymbolTablesCache.getInstance(file.getProject()).getOutOfBlockModificationTracker();
    // Files without Quick tests change version only on out-of-block modifications, while Quick
    // files also add their own modification stamp, so any edit changes their version; for example,
    // stamp 40 and tracker count 7 give 47 for a Quick file and 7 otherwise.
    return HAS_QUICK_TESTS.get(file) == Boolean.TRUE
      // TODO: somehow listen for Quick tests changes instead of counting modStamps
           ? file.getModificationStamp() + oobTracker.getModificationCount()
           : oobTracker.getModificationCount();
  }

  @NotNull
  @Override
  protected Map<String, OCUnitTestObject> createTestObjectsDirectly(@NotNull PsiFile file) {
    OCQuickTestModelSharedState state = QUICK_SHARED_STATE.get(file.getProject());
    Map<String, OCUnitTestObject> testObjects = SwiftTestUtil.collectTestObjects(this, file, state == null ? new OCQuickTestModelSharedState() : state);
    updateUsedFrameworksStats(file, testObjects);
    // The flag is recomputed on each collection, so a file that loses all its Quick tests falls
    // back to the out-of-block-only version rule.
    HAS_QUICK_TESTS.set(file, testObjects.values().stream().anyMatch(it -> it.getType() == OCTestFrameworkTypes.QUICK));
    return testObjects;
  }

  @NotNull
  @Override
  protected CidrTestFrameworkVersion createFrameworkVersionDirectly(@NotNull PsiFile file) {
    Project project = file.getProject();
    checkPrecalculatedSymbols(project);

    // Each failed lookup from here on returns NOT_AVAILABLE instead of throwing.
    OCResolveConfiguration configuration = SwiftResolveService.getInstance(project).getConfiguration(file);
    if (configuration == null) return CidrTestFrameworkVersion.NOT_AVAILABLE;

    SwiftModuleManager moduleManager = SwiftModuleManager.getInstance(project);
    SwiftModule xcTestModule = moduleManager.getModule(configuration, XC_TEST, true);
    if (xcTestModule == null) return CidrTestFrameworkVersion.NOT_AVAILABLE;

    List<VirtualFile> files = xcTestModule.getFiles();
    // Only the first file of the XCTest module is inspected, and an empty module counts as
    // unavailable.
    VirtualFile virtualFile = ContainerUtil.getFirstItem(files);
    if (virtualFile == null) return CidrTestFrameworkVersion.NOT_AVAILABLE;

    PsiFile xcTestPsiFile = PsiManager.getInstance(project).findFile(virtualFile);
    if (!(xcTestPsiFile instanceof SwiftFile)) return CidrTestFrameworkVersion.NOT_AVAILABLE;

    // The symbol table is built in a Swift source parsing context that uses the resolve
    // configuration of the file being asked about.
    OCInclusionContext currentContext = OCInclusionContext.sourceParsingContext(configuration,
                                                                                SwiftLanguageKind.INSTANCE,
                                                                                xcTestPsiFile);
    FileSymbolTable fileSymbolTable = FileSymbolTable.forFile(xcTestPsiFile, currentContext);
    if (fileSymbolTable == null) return CidrTestFrameworkVersion.NOT_AVAILABLE;

    // DEFAULT is reported only when that file's symbol table holds an XCTestCase class symbol.
    return fileSymbolTable.findSymbol("XCTestCase", SwiftClassSymbol.class) != null
           ? CidrTestFrameworkVersion.DEFAULT
           : CidrTestFrameworkVersion.NOT_AVAILABLE;
  }

  @Override
  public boolean isTestClassOrStruct(@Nullable OCSymbol symbol, @Nullable PsiElement element, @NotNull Project project) {
    // A non-Swift symbol is rejected at once, while a null symbol goes on so the element can
    // supply one.
    if (symbol != null && !(symbol instanceof SwiftSymbol)) return false;
    // Extensions count as test holders too, so an extension of a test class is probed the same way
    // as the class itself.
    return standardProbe((SwiftSymbol)symbol, element, SwiftTypeDeclaration.class, project, SwiftDeclarationKind.classDeclaration,
                         SwiftDeclarationKind.extensionDeclaration);
  }

  @Override
  public boolean isTestMethodOrFunction(@Nullable OCSymbol symbol, @Nullable PsiElement element, @NotNull Project project) {
    if (symbol != null && !(symbol instanceof SwiftSymbol)) return false;
    return standardProbe((SwiftSymbol)symbol, element, SwiftFunctionDeclaration.class, project, SwiftDeclarationKind.method);
  }

  /**
   * With neither a symbol nor an element there is nothing to resolve, so the result is false.
   */
  @Contract("null, null, _, _, _ -> false")
  protected boolean standardProbe(@Nullable SwiftSymbol symbol,
                                  @Nullable PsiElement element,
                                  @NotNull Class<? extends SwiftSymbolDeclarator> clazz,
                                  @NotNull Project project,
                                  SwiftDeclarationKind @NotNull ... symbolKind) {
    // The element supplies the symbol only when none was given and the element has the expected
    // declarator class; otherwise a null symbol makes extractTestObject return null.
    if (symbol == null && clazz.isInstance(element)) {
      symbol = ((SwiftSymbolDeclarator)element).getSwiftSymbol();
    }
    return extractTestObject(symbol, project, symbolKind) != null;
  }

  @Nullable
  @Override
  protected OCUnitTestObject extractTest(@NotNull PsiElement maybeTestHolder) {
    // The base-class lookup with an empty set is tried first, and the element is classified by its
    // PSI type only when that lookup finds nothing.
    OCUnitTestObject ret = super.getTestObjectFromTestHolder(maybeTestHolder, Collections.emptySet());
    if (ret != null) return ret;

    if (maybeTestHolder instanceof SwiftClassDeclaration || maybeTestHolder instanceof SwiftExtensionDeclaration) {
      ret = extractTestObject(((SwiftTypeDeclaration)maybeTestHolder).getSwiftSymbol(),
                              maybeTestHolder.getProject(),
                              SwiftDeclarationKind.classDeclaration, SwiftDeclarationKind.extensionDeclaration);
      // The result, including null, is handed to cacheResultForTestHolder for this holder.
      cacheResultForTestHolder(maybeTestHolder, ret);
    }
    else if (maybeTestHolder instanceof SwiftFunctionDeclaration) {
      ret = extractTestObject(((SwiftFunctionDeclaration)maybeTestHolder).getSwiftSymbol(),
                              maybeTestHolder.getProject(),
                              SwiftDeclarationKind.method);
      cacheResultForTestHolder(maybeTestHolder, ret);
    }
    // Elements of any other type return null and are not cached.
    return ret;
  }

  @Contract("null, _, _ -> null")
  private OCUnitTestObject extractTestObject(@Nullable SwiftSymbol symbol, @NotNull Project project, SwiftDeclarationKind @NotNull ... kinds) {
    if (symbol == null) return null;

    PsiFile file = symbol.getContainingPsiFile(project);
    // Symbols whose containing file is missing, or for which the framework is not available, yield
    // null.
    if (file == null || !isAvailable(file)) return null;

    // The kinds act as an allow-list: on a matching declaration kind a key is built and the test
    // object is read from the map collected for the containing file, and a null key gives null.
    for (SwiftDeclarationKind canBe : kinds) {
      if (symbol.getDeclarationKind() == canBe) {
        String key = SwiftTestUtil.getTestObjectKeyForSymbol(symbol, null);
        if (key != null) {
          return getTestObjects(file).get(key);
        }
      }
    }
    return null;
  }

  @Override
  public boolean canStartIndexing(@NotNull Project project) {
    // Indexing also waits until the Swift symbols are up to date.
    return super.canStartIndexing(project) && SwiftSymbolsManager.getInstance(project).isUpToDate();
  }

  protected void indexingScheduled(@NotNull Project project) {
    QUICK_SHARED_STATE.set(project, new OCQuickTestModelSharedState());
  }

  protected void indexingFinished(@NotNull Project project) {
    QUICK_SHARED_STATE.set(project, null);
  }

  @Contract(value = "null -> false", pure = true)
  protected boolean isScopeDelimiter(@Nullable PsiElement element) {
    // No Swift element is treated as a scope delimiter.
    return false;
  }

  @Contract(value = "null -> false", pure = true)
  protected boolean isNeutralNode(@Nullable PsiElement element) {
    // Import declarations are the only neutral nodes here.
    return element instanceof SwiftImportDeclaration;
  }
}
