/*
 * Finds Objective-C test suites and test methods for the test runner, and builds a run scope that
 * leaves out excluded tests. collectTestObjects walks a file's global symbols and keeps test
 * classes from files where a test framework version is available. For each such class it picks
 * Kiwi or XCTest and records one OCUnitTestObject per suite, plus one per test method for XCTest,
 * in a map keyed by getLocation strings. collectTestScope turns an exclude scope into a
 * suite-to-skipped-methods map and re-expands each suite of a target into the suites or methods
 * still to run.
 */
package com.jetbrains.cidr.execution.testing;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.testing.kiwi.OCKiwiTestModel;
import com.jetbrains.cidr.execution.testing.unit.AppCodeOCUnitCommandLineState;
import com.jetbrains.cidr.execution.testing.unit.OCUnitTestFramework;
import com.jetbrains.cidr.execution.testing.unit.XCTestFramework;
import com.jetbrains.cidr.execution.testing.xctest.OCTestCommonUtil;
import com.jetbrains.cidr.execution.testing.xctest.OCTestFrameworkType;
import com.jetbrains.cidr.execution.testing.xctest.OCTestFrameworkTypes;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObjectBuilder;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestScopeElement;
import com.jetbrains.cidr.lang.resolve.OCResolveUtil;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;
import com.jetbrains.cidr.lang.types.OCObjectType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCTestUtil extends OCTestCommonUtil {
    /**
     * Kiwi base class names: hasKiwiSuperClass matches against this set, and the static block also
     * merges it into ALL_TEST_CASE_CLASSES.
     */
    public static final @NonNls Set<String> KIWI_TEST_CASE_CLASSES = ContainerUtil.immutableSet("KWSpec");

    /**
     * Framework type for Kiwi suites; it reports that individual tests cannot be run one by one.
     */
    public enum FrameworkType implements OCTestFrameworkType {
        KIWI;

        @Override
        public boolean isRunningIndividualTestsSupported() {
            return false;
        }
    }

    static {
        // Runs once when this class initializes and mutates the inherited set, so the Kiwi names
        // are in ALL_TEST_CASE_CLASSES only after OCTestUtil has been loaded. "KWTestCase" goes
        // only into ALL_TEST_CASE_CLASSES and not KIWI_TEST_CASE_CLASSES, so hasKiwiSuperClass
        // does not match it.
        ALL_TEST_CASE_CLASSES.addAll(KIWI_TEST_CASE_CLASSES);
        ALL_TEST_CASE_CLASSES.add("KWTestCase");
    }

    private OCTestUtil() {
    }

    /**
     * Accepts only instance methods whose name starts with "test", with exactly one selector and a
     * void return. For example, -(BOOL)testLogin fails on its return type, +(void)testLogin fails
     * as static, and a null or non-method symbol gives false.
     */
    private static boolean isTestMethod(@Nullable OCSymbol method, @NotNull Project project) {
        if (method instanceof OCMethodSymbol) {
            OCMethodSymbol methodSymbol = (OCMethodSymbol)method;
            if (methodSymbol.isStatic()) return false;

            String name = method.getName();
            return name.startsWith("test") && methodSymbol.getSelectors().size() == 1 && methodSymbol.getReturnType(project).isVoid();
        }
        return false;
    }

    private static boolean hasKiwiSuperClass(@Nullable OCSymbol symbol, @NotNull Project project) {
        return hasSuperClass(symbol, KIWI_TEST_CASE_CLASSES, project);
    }

    private static @NotNull Collection<OCMethodSymbol> collectTestMethods(@NotNull OCClassSymbol classSymbol, @NotNull Project project) {
        // Resolves the class type in the class's own context; if it does not resolve to an object
        // type, no methods are collected.
        OCType type = classSymbol.getType().resolve(OCResolveContext.forSymbol(classSymbol, project), true);
        if (!(type instanceof OCObjectType)) {
            return Collections.emptyList();
        }

        // Holds the signatures already accepted, so when the same signature appears on several
        // classes in the hierarchy only the first one visited is kept.
        Set<String> added = new HashSet<>();
        CommonProcessors.CollectProcessor<OCMethodSymbol> processor = new CommonProcessors.CollectProcessor<OCMethodSymbol>() {
            @Override
            protected boolean accept(OCMethodSymbol each) {
                return isTestMethod(each, project) && added.add(each.getSignature(project));
            }

            @Override
            public boolean process(OCMethodSymbol symbol) {
                // Returning false ends the whole member walk as soon as a member of an XCTest base
                // class is reached; otherwise super.process runs accept and collects the method if
                // it passes.
                OCClassSymbol parent = symbol.getParent();
                //stop once the XCTest base test case classes are reached
                if (XCTEST_TEST_CASE_CLASSES.contains(parent.getName())) {
                    return false;
                }
                return super.process(symbol);
            }
        };

        ((OCObjectType)type).processMembers(null, OCMethodSymbol.class, processor, false, true);
        return processor.getResults();
    }

    public static @NotNull CidrTestScope collectTestScope(@NotNull Project project,
                                                          @NotNull PBXTarget target,
                                                          @Nullable CidrTestScope excludeScope) {
        // Same as the four-argument form with force off.
        return collectTestScope(project, target, excludeScope, false);
    }

    @SuppressWarnings("unchecked")
    public static @NotNull CidrTestScope collectTestScope(@NotNull Project project,
                                                          @NotNull PBXTarget target,
                                                          @Nullable CidrTestScope excludeScope,
                                                          boolean force) {
        // Each call starts from a fresh empty scope from the producer.
        CidrTestScope filteredScope = AppCodeOCUnitCommandLineState.EMPTY_TEST_SCOPE_PRODUCER.get();
        // With no exclude scope, or an empty one and force off, the result is a single element
        // with neither suite nor test name. With force on, an empty exclude scope still goes
        // through the loop, so every suite of the target is listed explicitly.
        if (excludeScope == null || (excludeScope.getElements().isEmpty() && !force)) {
            filteredScope.addScopeElement(new OCUnitTestScopeElement(null, null));
            return filteredScope;
        }
        Map<String, Set<String>> excludeMap = convertScopeToMap(excludeScope);
        AppCodeBuildTarget<PBXTarget> targetAdapter = AppCodeBuildTarget.adapt(target);
        // Keeps only suite objects, not single tests, whose targets contain this target's adapter.
        CommonProcessors.CollectProcessor<OCUnitTestObject> processor =
          new CommonProcessors.CollectProcessor<OCUnitTestObject>() {
            @Override
            protected boolean accept(OCUnitTestObject testObject) {
                return !testObject.isTest() && testObject.getTargets().contains(targetAdapter);
            }
        };
        // Consumes every test object inside the cached-values execution; the lambda returns null
        // only because the call expects a result.
        OCTestExecution.executeWithCachedValuesFast(() -> {
            XCTestFramework.consumeTestObjects(project, processor);
            return null;
        });
        for (OCUnitTestObject suiteObject : processor.getResults()) {
            String className = suiteObject.getSuiteName();
            // Suites missing from the map run whole. A suite mapped to null is fully excluded and
            // adds nothing. Otherwise its remaining tests are added one by one. With excludes {A:
            // null, B: {testX}} and target suites A, B and C, the scope holds C whole, each test
            // of B except testX, and nothing from A.
            if (!excludeMap.containsKey(className)) {
                filteredScope.addScopeElement(new OCUnitTestScopeElement(className, null));
            } else {
                Set<String> skippedMethods = excludeMap.get(className);
                if (skippedMethods != null) {
                    // Lists the objects under this suite's test path; only entries that are tests
                    // are considered below.
                    Collection<OCUnitTestObject> testObjects =
                            OCTestExecution.executeWithCachedValuesFast(() -> XCTestFramework.collectTestObjects(suiteObject.getTestPath(), project, null));

                    for (OCUnitTestObject testObject : testObjects) {
                        if (testObject.isTest() && !skippedMethods.contains(testObject.getTestName())) {
                            filteredScope.addScopeElement(new OCUnitTestScopeElement(className, testObject.getTestName()));
                        }
                    }
                }
            }
        }

        return filteredScope;
    }

    /**
     * Maps each suite to its excluded test names, or to null when the whole suite is excluded. A
     * whole-suite element wins in either order: before method elements, the containsKey check
     * skips them, and after them, put overwrites the set. For example,
     * [(B,testX),(B,null),(B,testY)] yields B→null.
     */
    private static @NotNull Map<String, Set<String>> convertScopeToMap(@NotNull CidrTestScope excludeScope) {
        Map<String, Set<String>> excludeMap = new HashMap<>();
        for (CidrTestScopeElement e : excludeScope.getElements()) {
            if (e.getTestName() == null) excludeMap.put(e.getSuiteName(), null);
            else {
                Set<String> methods = excludeMap.get(e.getSuiteName());
                if (methods == null) {
                    if (excludeMap.containsKey(e.getSuiteName())) continue;
                    methods = new HashSet<>();
                    excludeMap.put(e.getSuiteName(), methods);
                }
                methods.add(e.getTestName());
            }
        }
        return excludeMap;
    }

    /**
     * Suites use getLocation(name, null) and methods getLocation(suite name, method name);
     * collectTestObjects and fillXCTestMethods store entries in links under these keys.
     */
    public static @NotNull String getTestObjectKeyForSymbol(@Nullable OCSymbol parent, @NotNull OCSymbol symbol) {
        final String key = parent == null ? getLocation(symbol.getName(), null) : getLocation(parent.getName(), symbol.getName());
        return key;
    }

    /**
     * Adds one links entry per test method of the suite, including inherited ones up to the XCTest
     * base classes; methods whose containing file is null are skipped.
     */
    private static void fillXCTestMethods(@NotNull Map<String, OCUnitTestObject> links,
                                          @NotNull OCResolveContext context,
                                          @NotNull Set<? extends AppCodeBuildTarget<?>> targets,
                                          @NotNull OCClassSymbol suiteSymbol) {
        for (OCMethodSymbol testSymbol : collectTestMethods(suiteSymbol, context.getProject())) {
            ProgressManager.checkCanceled();
            // Repeats the filter already applied by collectTestMethods' accept.
            if (isTestMethod(testSymbol, context.getProject())) {
                String key = getTestObjectKeyForSymbol(suiteSymbol, testSymbol);
                PsiFile testFile = testSymbol.getContainingPsiFile(context.getProject());
                if (testFile != null) {
                    // Scope element carries the method name, suite name and offset, with null
                    // canonical name and kind, and is built with the XCTEST type and the file's
                    // targets.
                    OCUnitTestObject testObject = new OCUnitTestObjectBuilder(OCTestFrameworkTypes.XCTEST, targets, false,
                                                                              CidrTestScopeElementImpl.createTestScopeElementForCaching(
                                                                                      testSymbol.getName(), suiteSymbol.getName(),
                                                                                      testSymbol.getComplexOffset(), null, testFile, null,
                                                                                      element -> new CidrTestScopeElementImpl.DefaultPropertiesGenerator(element)))
                      .build();
                    links.put(key, testObject);
                }
            }
        }
    }

    /**
     * Builds one Kiwi test tree for the suite by feeding buildTestsTree the inherited node
     * consumer, which receives links, targets and the sort flag; collectTestObjects calls this
     * twice per Kiwi suite, once sorted and once not.
     */
    private static @NotNull OCKiwiTestModel buildKiwiModel(@NotNull Map<String, OCUnitTestObject> links,
                                                           @NotNull Project project,
                                                           @NotNull Set<? extends AppCodeBuildTarget<?>> targets,
                                                           @NotNull OCSymbol suiteSymbol,
                                                           boolean sorted) {
        OCKiwiTestModel model = new OCKiwiTestModel(suiteSymbol.getName(), sorted);
        model.buildTestsTree(project,
                             getTestNodeConsumer(FrameworkType.KIWI, links, targets, suiteSymbol, sorted, false));
        return model;
    }

    private static @NotNull OCTestFrameworkType calcFrameworkType(@NotNull Project project, @Nullable OCSymbol suiteSymbol,
                                                                  @NotNull Function<@NonNls String, CidrTestFrameworkVersion> frameworkVersionFunction) {
        // Kiwi is chosen only when the version function reports "KW_THIS_CALLSITE" as available
        // and the class has a Kiwi superclass; a Kiwi subclass without that name falls back to
        // XCTest.
        if (frameworkVersionFunction.apply("KW_THIS_CALLSITE") != CidrTestFrameworkVersion.NOT_AVAILABLE &&
                hasKiwiSuperClass(suiteSymbol, project)) {
            return FrameworkType.KIWI;
        } else {
            return OCTestFrameworkTypes.XCTEST;
        }
    }

    @SuppressWarnings("unchecked")
    public static @NotNull Map<String, OCUnitTestObject> collectTestObjects(@NotNull final PsiFile file,
                                                                            @NotNull Function<@NonNls String, CidrTestFrameworkVersion> frameworkVersionFunction) {
        // Results for the whole file; the resolve context and target set are computed once and
        // shared by every object built below.
        final Map<String, OCUnitTestObject> links = new HashMap<>();
        final OCResolveContext context = OCResolveContext.forPsi(file);
        final Project project = file.getProject();
        final OCUnitTestFramework testFramework = OCUnitTestFramework.getInstance();
        final Set<? extends AppCodeBuildTarget<?>> targetAdapters = getTargetsForFile(file);

        Processor<OCSymbol> processor = symbol -> {
            ProgressManager.checkCanceled();
            final PsiFile psiFile = symbol.getContainingPsiFile(project);
            // Symbols from files where the framework reports no version are ignored, even if they
            // are test classes.
            if (psiFile != null && testFramework.getFrameworkVersion(psiFile) != CidrTestFrameworkVersion.NOT_AVAILABLE) {
                if (symbol instanceof OCClassSymbol && isTestClass(symbol, project)) {
                    final PsiFile suiteFile = symbol.getContainingPsiFile(project);
                    final OCTestFrameworkType frameworkType = calcFrameworkType(project, symbol, frameworkVersionFunction);
                    if (suiteFile != null) {
                          OCUnitTestObjectBuilder testObject = new OCUnitTestObjectBuilder(frameworkType, targetAdapters, false,
                                                                                         CidrTestScopeElementImpl.createTestScopeElementForCaching(
                                                                                                 null, symbol.getName(), symbol.getComplexOffset(),
                                                                                                 CidrTestUtil.getCanonicalNameFromSymbol((OCSymbolWithQualifiedName)symbol, context),
                                                                                                 suiteFile, symbol.getKind(),
                                                                                                 element -> new CidrTestScopeElementImpl.DefaultPropertiesGenerator(element)));
                        // Kiwi suites get both a sorted and an unsorted tree before the object is
                        // built.
                        if (frameworkType == FrameworkType.KIWI) {
                            testObject.setTestModelSorted(buildKiwiModel(links, project, targetAdapters, symbol, true));
                            testObject.setTestModelUnsorted(buildKiwiModel(links, project, targetAdapters, symbol, false));
                        }

                        // The suite entry goes in under its null-parent key before any of its
                        // XCTest method entries are added.
                        links.put(getTestObjectKeyForSymbol(null, symbol), testObject.build());
                    }
                    // Only XCTest suites get per-method entries; Kiwi tests are reached through
                    // their trees.
                    if (frameworkType == OCTestFrameworkTypes.XCTEST) {
                        fillXCTestMethods(links, context, targetAdapters, (OCClassSymbol)symbol);
                    }
                }
            }
            // Always continues, so every global symbol is visited.
            return true;
        };
        OCResolveUtil.processGlobalSymbols(null, file, processor);

        return links;
    }

    /**
     * Returns an empty set until Xcode metadata is initialized; otherwise it adapts each target
     * that contains the file's virtual file. copyOf materializes the transformed list and drops
     * duplicates.
     */
    public static @NotNull Set<AppCodeBuildTarget<?>> getTargetsForFile(@NotNull PsiFile file) {
        XcodeMetaData metaData = XcodeMetaData.getInstance(file.getProject());
        ImmutableSet<AppCodeBuildTarget<?>> set = metaData.isInitialized() ? ImmutableSet.copyOf(Lists.transform(
          metaData.getTargetsForFile(file.getVirtualFile(), null), AppCodeBuildTarget::adapt)) : ImmutableSet.of();
        return set;
    }
}
