/*
 * Helpers that find XCTest test classes through the global project symbol cache, format suite and
 * test names for configurations and locations, and fill a map of test objects for found tests. The
 * map keys come from getTestObjectKeyForTestId, so a consumer-built entry is looked up with the
 * same suite, id, sorted and focus flags.
 */
package com.jetbrains.cidr.execution.testing.xctest;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolOffsetUtil;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCProtocolSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;
import com.jetbrains.swift.symbols.SwiftSymbol;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCTestCommonUtil {
  public static final Set<String> XCTEST_TEST_CASE_CLASSES = ContainerUtil.immutableSet("XCTestCase");
  public static final Set<String> QUICK_TEST_CASE_CLASSES = ContainerUtil.immutableSet("QuickSpec");
  /**
   * Used by isTestClass to reject the framework base classes themselves, so XCTestCase or
   * QuickSpec is never reported as a test class.
   */
  public static final Set<@NonNls String> ALL_TEST_CASE_CLASSES = ContainerUtil.union(XCTEST_TEST_CASE_CLASSES, QUICK_TEST_CASE_CLASSES);

  @Contract("null, _ -> false")
  public static boolean isTestClass(@Nullable OCSymbol symbol, @NotNull Project project) {
    // Protocols and null symbols give false. Other symbols are resolved to their definition first,
    // and the superclass check uses only XCTEST_TEST_CASE_CLASSES.
    if(!(symbol instanceof OCProtocolSymbol)) {
      symbol = symbol == null ? null : symbol.getDefinitionSymbol(project);
      if(symbol == null) {
        return false;
      }
      String className = symbol.getName();
      if(ALL_TEST_CASE_CLASSES.contains(className)) {
        return false;
      }
      return hasSuperClass(symbol, XCTEST_TEST_CASE_CLASSES, project);
    }
    return false;
  }

  /**
   * For each expected name, scans top-level symbols with that name and stops at the first class
   * symbol that the given symbol subclasses. The one processor is reused across names, so the
   * first match ends the loop.
   */
  protected static boolean hasSuperClass(@Nullable OCSymbol symbol, @NotNull Set<String> superClassNames, @NotNull Project project) {
    if (!(symbol instanceof OCClassSymbol)) return false;

    CommonProcessors.FindFirstProcessor<OCSymbol> processor = new CommonProcessors.FindFirstProcessor<OCSymbol>() {
      @Contract("null -> false")
      @Override
      protected boolean accept(OCSymbol s) {
        return s instanceof OCClassSymbol && ((OCClassSymbol)symbol).isSubclass((OCClassSymbol)s, project);
      }
    };
    for (String eachExpectedSuperClass : superClassNames) {
      OCGlobalProjectSymbolsCache.processTopLevelSymbols(project, processor, eachExpectedSuperClass);
      if (processor.isFound()) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  public static String getConfigurationName(@Nullable String suiteName, @Nullable String testName, boolean isSwiftTest) {
    String configurationName = suiteName;
    if (testName != null) {
      configurationName += (isSwiftTest ? "." : " ") + testName;
    }
    return isSwiftTest ? configurationName : ("-[" + configurationName + "]");
  }

  @Contract(pure = true)
  public static String getLocation(@Nullable String suiteName, @Nullable String testName) {
    suiteName = StringUtil.notNullize(suiteName);
    // For Swift tests, the suite name will have the form "module.suite", so let's remove module part.
    if (suiteName.contains(".")) {
      suiteName = suiteName.split("\\.")[1];
    }
    String location = suiteName;
    if (testName != null) {
      location += ("/" + testName);
    }
    return location;
  }

  @NotNull
  public static Consumer<Pair<String, PsiElement>> getTestNodeConsumer(
    @NotNull OCTestFrameworkType frameworkType,
    @NotNull Map<String, OCUnitTestObject> links,
    @NotNull Set<? extends CidrBuildTarget<? extends CidrBuildConfiguration>> targets,
    @NotNull OCSymbol suiteSymbol,
    boolean sorted,
    boolean filterFocused
  ) {
        // Pairs with a null element are skipped. Each other pair is stored under a key built from
        // the suite name and the pair's id, and an earlier entry with the same key is replaced.
        // The key also serves as the scope element's cache key and test path.
        return idAndElementObject -> {
          Pair<String, PsiElement> idAndElement = idAndElementObject;
          if (idAndElement.second != null) {
            final String testKey = getTestObjectKeyForTestId(suiteSymbol.getName(), idAndElement.first, sorted, filterFocused);
            links.put(
              testKey,
              new OCUnitTestObjectBuilder(frameworkType, targets, suiteSymbol instanceof SwiftSymbol,
                                         CidrTestScopeElementImpl.createTestScopeElementForCaching(
                                           testKey,
                                           suiteSymbol.getName(),
                                           OCSymbolOffsetUtil.getComplexOffset(idAndElement.second),
                                           null,
                                           idAndElement.second.getContainingFile(),
                                           null,
                                           (element) -> new CidrTestScopeElementImpl.DefaultPropertiesGenerator(element) {
                                             @Override
                                             @NotNull
                                             public String getTestPath() {
                                               return testKey;
                                             }
                                           }
                                         )
              ).build()
            );
          }
        };
  }

  @NotNull
  public static String getTestObjectKeyForTestId(@NotNull String suite, @NotNull String id, boolean sorted, boolean filterFocused) {
    return suite + '/' + id + '/' + (sorted ? "SORTED" : "UNSORTED") + '/' + (filterFocused ? "FOCUS_FILTERED" : "FOCUS_UNFILTERED");
  }
}
