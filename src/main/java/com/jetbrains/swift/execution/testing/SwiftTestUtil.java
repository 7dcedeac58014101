/*
 * Finds the XCTest and Quick test suites and test methods declared in one Swift file and turns
 * them into test objects keyed by location strings. collectTestObjects walks the file's symbol
 * table, and each class or extension whose class ancestry reaches a known test-case base class
 * becomes a suite object. The framework is Quick when a Quick base class is among the ancestors
 * and XCTest otherwise. Quick suites get four models from buildQuickModel, whose node consumer
 * receives the same result map. XCTest suites get one object per test method, found by resolving
 * the suite's members through a synthetic zero-argument call. All objects gather in one mutable
 * map passed down through the helpers, so a later put under an existing key replaces the earlier
 * object.
 */
package com.jetbrains.swift.execution.testing;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Consumer;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.testing.CidrTestLog;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.execution.testing.quick.OCQuickTestModel;
import com.jetbrains.cidr.execution.testing.quick.OCQuickTestModelSharedState;
import com.jetbrains.cidr.execution.testing.xctest.OCTestCommonUtil;
import com.jetbrains.cidr.execution.testing.xctest.OCTestFrameworkType;
import com.jetbrains.cidr.execution.testing.xctest.OCTestFrameworkTypes;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObjectBuilder;
import com.jetbrains.cidr.execution.testing.xctest.XCTestFrameworkBase;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTable;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.swift.codeinsight.resolve.SwiftResolveService;
import com.jetbrains.swift.codeinsight.resolve.SwiftResolveUtil;
import com.jetbrains.swift.codeinsight.resolve.SwiftSymbolResult;
import com.jetbrains.swift.codeinsight.resolve.SwiftSymbolsManager;
import com.jetbrains.swift.codeinsight.resolve.processor.SwiftAbstractSymbolProcessor;
import com.jetbrains.swift.codeinsight.resolve.processor.SwiftCallableResolverProcessor;
import com.jetbrains.swift.codeinsight.resolve.recursive.CacheKind;
import com.jetbrains.swift.codeinsight.resolve.recursive.RecursiveResolveContext;
import com.jetbrains.swift.codeinsight.resolve.reference.SwiftAbstractCallInfo;
import com.jetbrains.swift.codeinsight.resolve.reference.SwiftCallableReferenceInfo;
import com.jetbrains.swift.languageKind.SwiftLanguageKind;
import com.jetbrains.swift.psi.SwiftDeclarationKind;
import com.jetbrains.swift.psi.impl.types.substitution.SwiftExpectedTypeInfo;
import com.jetbrains.swift.psi.impl.types.substitution.SwiftPartialSubstitutor;
import com.jetbrains.swift.psi.types.SwiftClassType;
import com.jetbrains.swift.psi.types.SwiftPlace;
import com.jetbrains.swift.psi.types.SwiftSubstitutor;
import com.jetbrains.swift.psi.types.SwiftTupleType;
import com.jetbrains.swift.psi.types.SwiftType;
import com.jetbrains.swift.symbols.SwiftClassSymbol;
import com.jetbrains.swift.symbols.SwiftDeclarationSpecifiers;
import com.jetbrains.swift.symbols.SwiftExtensionSymbol;
import com.jetbrains.swift.symbols.SwiftFunctionSymbol;
import com.jetbrains.swift.symbols.SwiftMemberSymbol;
import com.jetbrains.swift.symbols.SwiftSymbol;
import com.jetbrains.swift.symbols.SwiftTypeSymbol;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only static helpers; the class keeps no state of its own.
 */
public class SwiftTestUtil {

  /**
   * Returns QUICK when any class ancestor's name is in QUICK_TEST_CASE_CLASSES; every other
   * symbol, including one that is no test class at all, gets XCTEST, so callers run shouldSkip
   * first.
   */
  @NotNull
  protected static OCTestFrameworkType calcFrameworkType(@NotNull OCSymbol suiteSymbol) {
    if (hasSuperClass(suiteSymbol, OCTestCommonUtil.QUICK_TEST_CASE_CLASSES, new THashSet<>())) {
      return OCTestFrameworkTypes.QUICK;
    }
    else {
      return OCTestFrameworkTypes.XCTEST;
    }
  }

  /**
   * A test method has no class declaration specifier, a name starting with "test", and a declared
   * type whose image is the VOID instance itself, compared by reference; for example "func
   * testLogin()" passes while "class func testSetup()" does not.
   */
  private static boolean isTestMethod(@Nullable SwiftFunctionSymbol functionSymbol) {
    return functionSymbol != null
           && !functionSymbol.hasSwiftDeclarationSpecifier(SwiftDeclarationSpecifiers.CLASS)
           && functionSymbol.getName().startsWith("test")
           && functionSymbol.getSwiftDeclaredType().getImage() == SwiftType.VOID;
  }

  /**
   * Starts each check with a fresh visited set, so results never depend on an earlier call.
   */
  public static boolean isTestClass(@NotNull OCSymbol suiteSymbol) {
    return hasSuperClass(suiteSymbol, OCTestCommonUtil.ALL_TEST_CASE_CLASSES, new THashSet<>());
  }

  /**
   * Depth-first search up the superclass chain that matches by simple name against
   * superClassNames; the starting symbol's own name is never compared, only its direct or indirect
   * superclasses. For A : B and B : XCTestCase, B does not match, the recursion into B finds
   * XCTestCase in the set, and the result is true. Non-type symbols return false at once.
   */
  protected static boolean hasSuperClass(@NotNull OCSymbol symbol, @NotNull Set<String> superClassNames, @NotNull Set<SwiftTypeSymbol> processed) {
    if (!(symbol instanceof SwiftTypeSymbol)) return false;

    SwiftTypeSymbol typeSymbol = (SwiftTypeSymbol)symbol;
    // Marking the symbol before its supertypes are visited means a hierarchy that loops back to it
    // is cut off instead of recursing forever.
    processed.add(typeSymbol);

    for (SwiftClassType superType : typeSymbol.getSuperTypes()) {
      SwiftTypeSymbol superSymbol = superType.resolveToSymbol();

      if (processed.contains(superSymbol)) {
        continue;
      }

      // Unresolved supertypes and supertypes not declared as classes, such as protocols, are
      // skipped, so a conformance alone never makes a test class.
      if (superSymbol == null || superSymbol.getDeclarationKind() != SwiftDeclarationKind.classDeclaration) continue;

      if (superClassNames.contains(superSymbol.getName())) {
        return true;
      }

      if (hasSuperClass(superSymbol, superClassNames, processed)) {
        return true;
      }
    }
    return false;
  }

  /**
   * For an extension the extended type's name is used, so tests written in "extension FooTests"
   * group under FooTests; if the base type does not resolve, the extension's own name is kept.
   */
  @NotNull
  public static String getSuiteName(@NotNull OCSymbol suiteSymbol) {
    String suiteName = suiteSymbol.getName();
    if (suiteSymbol instanceof SwiftExtensionSymbol) {
      SwiftTypeSymbol baseTypeSymbol = ((SwiftExtensionSymbol)suiteSymbol).resolveBaseTypeSymbol();
      if (baseTypeSymbol != null) {
        suiteName = baseTypeSymbol.getName();
      }
    }
    return suiteName;
  }

  /**
   * Builds the key with OCTestCommonUtil.getLocation, using the suite name and symbol name, or
   * only the symbol name when there is no suite. A member with no given suite uses its containing
   * type. Extensions on either side are replaced by their extended type. If a suite extension's
   * base fails to resolve, the key falls back to the single-name form.
   */
  @Nullable
  public static String getTestObjectKeyForSymbol(@NotNull SwiftSymbol symbol, @Nullable SwiftSymbol suiteSymbol) {
    if (suiteSymbol == null && symbol instanceof SwiftMemberSymbol) {
      suiteSymbol = ((SwiftMemberSymbol)symbol).getContainingTypeSymbol();
    }
    if (suiteSymbol instanceof SwiftExtensionSymbol) {
      suiteSymbol = ((SwiftExtensionSymbol)suiteSymbol).resolveBaseTypeSymbol();
    }
    if (symbol instanceof SwiftExtensionSymbol) {
      symbol = ((SwiftExtensionSymbol)symbol).resolveBaseTypeSymbol();
    }
    // Null only arises when the symbol was an extension whose base type could not be resolved.
    if (symbol == null) return null;
    return suiteSymbol == null
           ? OCTestCommonUtil.getLocation(symbol.getName(), null)
           : OCTestCommonUtil.getLocation(suiteSymbol.getName(), symbol.getName());
  }

  /**
   * Resolves every function member visible on the suite, as if calling a method with no arguments,
   * then keeps those that pass isTestMethod. Each signature is kept once, for the first symbol
   * that has it. Collection stops at the first candidate declared in an XCTest base class, so
   * every candidate listed after it is dropped too; the result depends on the resolver's order.
   */
  @NotNull
  private static Collection<SwiftFunctionSymbol> collectTestMethods(@NotNull SwiftTypeSymbol suiteSymbol, @NotNull Project project) {
    Set<String> added = new HashSet<>();
    final CommonProcessors.CollectProcessor<SwiftFunctionSymbol> methodSymbols = new CommonProcessors.CollectProcessor<SwiftFunctionSymbol>() {
      @Override
      protected boolean accept(SwiftFunctionSymbol each) {
        // Deduplicating by signature means an override and the method it overrides count once,
        // whichever comes first.
        return SwiftTestUtil.isTestMethod(each) && added.add(each.getSignature(project));
      }

      @Override
      public boolean process(SwiftFunctionSymbol functionSymbol) {
        SwiftTypeSymbol containingTypeSymbol = functionSymbol.getContainingTypeSymbol();
        if (containingTypeSymbol != null && OCTestCommonUtil.XCTEST_TEST_CASE_CLASSES.contains(containingTypeSymbol.getName())) {
          // stop processing
          return false;
        }
        return super.process(functionSymbol);
      }
    };
    // Describes a qualified call with a Void argument tuple, a Void expected type, no argument
    // labels and no explicit generics, which lets the callable resolver match no-argument members.
    SwiftCallableReferenceInfo callableReference = new SwiftAbstractCallInfo() {

      @NotNull
      @Override
      public PsiElement getPlace() {
        return Companion.genericNonStaticPlace(project);
      }

      @Override
      public boolean isCall() {
        return true;
      }

      @NotNull
      @Override
      public SwiftTupleType getCallArguments(int uptoArgument, boolean partialTypeResolveAllowed) {
        return SwiftType.VOID;
      }

      @NotNull
      @Override
      public List<SwiftExpectedTypeInfo> getExpectedTypes(boolean defaultValue, @NotNull SwiftPartialSubstitutor partialSubstitutor) {
        return Collections.singletonList(SwiftExpectedTypeInfo.invariant(SwiftType.VOID));
      }

      @NotNull
      @Override
      public List<SwiftType> getExplicitGenericArguments() {
        return Collections.emptyList();
      }

      @Nullable
      @Override
      public List<String> getArgumentLabels() {
        return null;
      }

      @NotNull
      @Override
      public Object getCacheKey() {
        // The call info is a new object on each collectTestMethods call, so the cache entry made
        // with this key belongs to that call alone.
        return this;
      }

      @Override
      public boolean getHasExplicitGenerics() {
        return false;
      }

      @Override
      public boolean isQualified() {
        return true;
      }
    };
    RecursiveResolveContext resolveContext = SwiftSymbolsManager.getInstance(project).getResolveContext(false);
    // On a cache miss the resolver processes the suite's class members with an empty substitutor
    // and keeps the callable matches as results.
    List<? extends SwiftSymbolResult<? extends SwiftFunctionSymbol>> results = resolveContext.cacheOrGet(callableReference.getCacheKey(), CacheKind.resolve, () -> {
      SwiftCallableResolverProcessor<SwiftFunctionSymbol> processor =
        new SwiftCallableResolverProcessor<SwiftFunctionSymbol>(
          null, SwiftPlace.of(suiteSymbol, project), SwiftAbstractSymbolProcessor.FUNCTION_KINDS, callableReference, -1, true);
      SwiftResolveUtil.processClassSymbolMembers(suiteSymbol, SwiftSubstitutor.EMPTY, processor);
      return processor.getResults();
    });
    List<SwiftFunctionSymbol> methodCandidates = ContainerUtil.map(results, SwiftSymbolResult::getSymbol);
    // The resolved symbols go through methodSymbols, which applies the test-method filter, the
    // signature dedup and the stop rule above.
    ContainerUtil.process(methodCandidates, methodSymbols);

    return methodSymbols.getResults();
  }

  /**
   * Skips classes that are not test classes and extensions whose base type is unresolved or not a
   * test class; for an extension only the extended type's ancestry counts. Every other symbol kind
   * returns false.
   */
  protected static boolean shouldSkip(OCSymbol suiteSymbol) {
    if ((suiteSymbol instanceof SwiftClassSymbol) && !isTestClass(suiteSymbol)) return true;

    if (suiteSymbol instanceof SwiftExtensionSymbol) {
      SwiftTypeSymbol baseTypeSymbol = ((SwiftExtensionSymbol)suiteSymbol).resolveBaseTypeSymbol();
      if (baseTypeSymbol == null || !isTestClass(baseTypeSymbol)) return true;
    }
    return false;
  }

  @NotNull
  public static Map<String, OCUnitTestObject> collectTestObjects(@NotNull final XCTestFrameworkBase framework,
                                                                 @NotNull final PsiFile file,
                                                                 @NotNull final OCQuickTestModelSharedState sharedState) {

    final Map<String, OCUnitTestObject> tempUnitElements = new HashMap<>();

    final OCResolveContext context = OCResolveContext.forPsi(file);
    final Project project = file.getProject();

    final Set<? extends CidrBuildTarget<? extends CidrBuildConfiguration>> targets = framework.getTargetsForFile(file);
    // A file that belongs to no build target yields an empty map without scanning the file.
    if (targets.isEmpty()) return Collections.emptyMap();

    final Processor<OCSymbol> processor = suiteSymbol -> {
      // Honours cancellation once per symbol, since resolving supertypes and members can be slow
      // on large files.
      ProgressManager.checkCanceled();
      if (suiteSymbol instanceof SwiftClassSymbol || suiteSymbol instanceof SwiftExtensionSymbol) {
        // Returning true, here and at the end, keeps the symbol table walk going; no symbol stops
        // it.
        if (shouldSkip(suiteSymbol)) return true;

        PsiFile definingFile = suiteSymbol.getContainingPsiFile(project);
        final OCTestFrameworkType testFrameworkType = calcFrameworkType(suiteSymbol);
        // The suite object needs the defining file, but XCTest methods are still filled below when
        // it is unknown.
        if (definingFile != null) {
          CidrTestScopeElement suiteElement = CidrTestScopeElementImpl.createTestScopeElementForCaching(
            null,
            getSuiteName(suiteSymbol),
            suiteSymbol.getComplexOffset(),
            null,
            definingFile,
            null,
            CidrTestScopeElementImpl.DefaultPropertiesGenerator::new
          );
          OCUnitTestObjectBuilder testObjectBuilder = new OCUnitTestObjectBuilder(testFrameworkType, targets, true, suiteElement);
          if (testFrameworkType == OCTestFrameworkTypes.QUICK) {
            // Each Quick suite gets four models, sorted or unsorted and filtered or not; only the
            // unsorted filtered build provides the focused-tests flag.
            testObjectBuilder.setTestModelSorted(buildQuickModel(sharedState, tempUnitElements, project, targets, suiteSymbol, true, false).first);
            testObjectBuilder.setTestModelUnsorted(buildQuickModel(sharedState, tempUnitElements, project, targets, suiteSymbol, false, false).first);

            testObjectBuilder.setTestModelSortedFiltered(buildQuickModel(sharedState, tempUnitElements, project, targets, suiteSymbol, true, true).first);
            final Pair<OCQuickTestModel, Boolean> unsortedFiltered = buildQuickModel(sharedState, tempUnitElements, project, targets, suiteSymbol, false, true);
            testObjectBuilder.setTestModelUnsortedFiltered(unsortedFiltered.first);
            testObjectBuilder.setHasFocusedTests(unsortedFiltered.second);
          }
          // Keyed by suite name, so a later class or extension with the same name replaces the
          // suite object put here.
          tempUnitElements.put(getSuiteName(suiteSymbol), testObjectBuilder.build());
        }

        if (testFrameworkType == OCTestFrameworkTypes.XCTEST) {
          fillXCTestMethods(tempUnitElements, context.getProject(), targets, (SwiftTypeSymbol)suiteSymbol);
        }
      }
      return true;
    };

    OCResolveConfiguration config = SwiftResolveService.getInstance(project).getConfiguration(file);

    // A resolve configuration is needed to build the source-parsing inclusion context, which in
    // turn selects the file's symbol table.
    CidrTestLog.LOG.assertTrue(config != null);
    OCInclusionContext context1 = OCInclusionContext.sourceParsingContext(config, SwiftLanguageKind.INSTANCE, file);
    FileSymbolTable table = FileSymbolTable.forFile(file, context1);
    CidrTestLog.LOG.assertTrue(table != null);
    // Walking the table runs the processor on each top-level symbol, and it fills tempUnitElements
    // as a side effect.
    table.processFile(processor);

    return tempUnitElements;
  }

  /**
   * Adds one XCTest object per collected test method under the key from getTestObjectKeyForSymbol,
   * such as one built from the suite name and "testLogin". Methods with no key or no defining file
   * are skipped, and a method key that is already present is overwritten.
   */
  protected static void fillXCTestMethods(@NotNull Map<String, OCUnitTestObject> tempUnitElements,
                                          @NotNull final Project project,
                                          @NotNull Set<? extends CidrBuildTarget<? extends CidrBuildConfiguration>> targets,
                                          @NotNull SwiftTypeSymbol suiteSymbol) {
    final Collection<SwiftFunctionSymbol> methodSymbols = collectTestMethods(suiteSymbol, project);
    for (SwiftFunctionSymbol functionSymbol : methodSymbols) {
      ProgressManager.checkCanceled();

      if (!isTestMethod(functionSymbol)) {
        continue;
      }
      String id = getTestObjectKeyForSymbol(functionSymbol, suiteSymbol);
      if (id == null) continue;
      PsiFile definingFile = functionSymbol.getContainingPsiFile(project);
      if (definingFile == null) continue;
      // The element carries the method name, the suite name (the extended type for an extension)
      // and the method's offset, so it points at the method declaration.
      CidrTestScopeElement methodElement = CidrTestScopeElementImpl.createTestScopeElementForCaching(
        functionSymbol.getName(),
        getSuiteName(suiteSymbol),
        functionSymbol.getComplexOffset(),
        null, definingFile,
        null,
        CidrTestScopeElementImpl.DefaultPropertiesGenerator::new);
      OCUnitTestObjectBuilder testObjectBuilder = new OCUnitTestObjectBuilder(OCTestFrameworkTypes.XCTEST, targets, true, methodElement);
      tempUnitElements.put(id, testObjectBuilder.build());
    }
  }

  /**
   * Creates a Quick model named after the suite symbol's own name and walks every node from the
   * root, passing each node's id and PSI element to the consumer that getTestNodeConsumer builds
   * for the given map, targets, ordering and focus mode. It returns the model with a flag that is
   * true when any visited node is focused.
   */
  @NotNull
  private static Pair<OCQuickTestModel, Boolean> buildQuickModel(@NotNull OCQuickTestModelSharedState state,
                                                                 @NotNull Map<String, OCUnitTestObject> tempUnitElements,
                                                                 @NotNull final Project project,
                                                                 @NotNull Set<? extends CidrBuildTarget<? extends CidrBuildConfiguration>> targets,
                                                                 @NotNull OCSymbol suiteSymbol,
                                                                 boolean sorted,
                                                                 boolean showFocused) {
    final OCQuickTestModel model = OCQuickTestModel.Companion.createTestModel(project, suiteSymbol.getName(), sorted, state, showFocused);
    Consumer<Pair<String, PsiElement>> consumer = OCTestCommonUtil.getTestNodeConsumer(OCTestFrameworkTypes.QUICK, tempUnitElements, targets, suiteSymbol, sorted, showFocused);
    // A Ref is used because the lambda below cannot assign a local variable, and the flag must be
    // read after the walk.
    Ref<Boolean> hasFocused = Ref.create(false);
    model.processNodes(null, node -> {
      if (node.data.focused) {
        hasFocused.set(true);
      }
      consumer.consume(Pair.create(node.data.id, node.data.getPsiElement()));
      // Returning true visits all nodes, so the flag reflects the whole model.
      return true;
    });
    return Pair.create(model, hasFocused.get());
  }
}
