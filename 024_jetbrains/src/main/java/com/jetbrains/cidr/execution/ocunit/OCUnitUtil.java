/*
 * Recognises Objective-C unit-test classes and test methods from symbol data and collects them.
 * isTestClass walks a class's superclass chain, resolving each supertype in the class's own file,
 * until it meets one of the known base names. collectTestMethods filters a class's methods,
 * preferring its implementation symbol, through isTestMethod. findClassSymbol finds a class by
 * name among the project's top-level symbols.
 */
package com.jetbrains.cidr.execution.ocunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.jetbrains.objc.psi.types.OCObjectType;
import com.jetbrains.objc.psi.types.OCReferenceType;
import com.jetbrains.objc.psi.types.OCType;
import com.jetbrains.objc.symbols.FileSymbolTable;
import com.jetbrains.objc.symbols.OCClassSymbol;
import com.jetbrains.objc.symbols.OCInterfaceSymbol;
import com.jetbrains.objc.symbols.OCMethodSymbol;
import com.jetbrains.objc.symbols.OCProtocolSymbol;
import com.jetbrains.objc.symbols.OCSymbol;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCUnitUtil {
  @NonNls public static final String SEN_TEST_CASE = "SenTestCase";
  @NonNls public static final String SEN_INTERFACE_TEST_CASE = "SenInterfaceTestCase";
  @NonNls public static final String GH_TEST_CASE = "GHTestCase";

  private OCUnitUtil() {
  }

  /**
   * True only when the name starts with "test" and the method has exactly one selector; "testFoo"
   * passes, while a "test" name with two selector parts does not.
   */
  public static boolean isTestMethod(@Nullable OCMethodSymbol method) {
    if (method == null) {
      return false;
    }

    final String name = method.getName();
    if (name.startsWith("test")) {
      return method.getSelectors().size() == 1;
    }
    return false;
  }

  public static boolean isTestClass(@Nullable OCClassSymbol symbol) {
    // Protocols can never be test classes.
    if (symbol == null || symbol instanceof OCProtocolSymbol) {
      return false;
    }
    OCInterfaceSymbol aClass = symbol.getInterface();
    OCType type;

    // Records each class visited so that a superclass chain which loops back on itself ends the
    // walk instead of spinning forever.
    final Set<OCInterfaceSymbol> processed = new HashSet<OCInterfaceSymbol>();
    while ((aClass != null) && processed.add(aClass)) {
      // This check runs on the current class before its supertype is examined, so for Foo :
      // SenInterfaceTestCase : SenTestCase the walk reaches SenInterfaceTestCase and returns false
      // before seeing SenTestCase.
      if (SEN_INTERFACE_TEST_CASE.equals(aClass.getName())) {
        return false;
      }
      OCReferenceType superType = aClass.getSuperType();
      String superTypeName = superType.getName();
      if (SEN_TEST_CASE.equals(superTypeName) || GH_TEST_CASE.equals(superTypeName)) {
        return true;
      }
      // An unresolved supertype, or one that is not an object type, sets aClass to null and ends
      // the loop with false.
      type = superType.resolve(symbol.getContainingOCFile());
      aClass = type instanceof OCObjectType ? ((OCObjectType)type).getInterface() : null;
    }
    return false;
  }

  @Nullable
  public static OCClassSymbol findClassSymbol(@NotNull final Project project, @Nullable String className) {
    if (className == null) return null;

    // Ref carries the match out of the anonymous processor.
    final Ref<OCClassSymbol> result = new Ref<OCClassSymbol>();
    FileSymbolTable.processTopLevelSymbols(project, new Processor<OCSymbol>() {
      @Override
      public boolean process(OCSymbol ocSymbol) {
        if (ocSymbol instanceof OCClassSymbol) {
          result.set((OCClassSymbol)ocSymbol);
          // Returning false stops processing, so the first class symbol with this name wins;
          // non-class symbols with the same name are skipped.
          return false;
        }
        return true;
      }
    }, className);

    return result.get();
  }


  @NotNull
  public static Collection<OCMethodSymbol> collectTestMethods(@Nullable OCClassSymbol classSymbol, @Nullable String methodName) {
    if (classSymbol == null) {
      //noinspection ConstantConditions
      return Collections.emptyList();
    }

    // Falls back to the given symbol when it has no implementation.
    OCClassSymbol targetSymbol = classSymbol.getImplementation();
    if (targetSymbol == null) {
      targetSymbol = classSymbol;
    }

    CommonProcessors.CollectProcessor<OCMethodSymbol> processor = new CommonProcessors.CollectProcessor<OCMethodSymbol>() {
      @Override
      protected boolean accept(OCMethodSymbol ocMethodSymbol) {
        return isTestMethod(ocMethodSymbol);
      }
    };
    // methodName is passed through to processAllMethods, and the processor keeps only the methods
    // that isTestMethod accepts.
    targetSymbol.processAllMethods(methodName, processor, null, null);
    //noinspection ConstantConditions
    return processor.getResults();
  }
}
