/*
 * Finds the Google Test macro call around a PSI element and reads suite and test names from its
 * arguments, and decides whether C++ struct symbols are Google Test test classes or fixtures from
 * their base classes. findMacros walks outward through enclosing macro calls, and
 * extractMacroArgumentValues builds on it to read argument values. Fixture detection combines
 * isGoogleTestClass, meaning a struct with a ::testing::Test base, with the lack of an extractable
 * test name, and can optionally check base classes. findGoogleTestSymbol queries the global
 * project symbol cache by a generated name first and then by a namespace prefix.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCMacroCallArgument;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.symbols.OCQualifiedName;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CidrGoogleTestUtilObsolete {
  @Nullable
  public static OCMacroCall findGoogleTestMacros(@Nullable PsiElement element) {
    // Matching is by exact macro name, so a call with any other name is passed over and the search
    // moves outward.
    return findMacros(element, ContainerUtil.newHashSet("GTEST_TEST_", "TEST_P", "TYPED_TEST", "TYPED_TEST_P"));
  }

  @Nullable
  private static OCMacroCall findMacros(@Nullable PsiElement element, @NotNull Set<String> macroNames) {
    // A macro call passed in as the element is itself the first candidate; a null element yields
    // no call and the method returns null.
    OCMacroCall macroCall = PsiTreeUtil.getNonStrictParentOfType(element, OCMacroCall.class);
    // Walks up through enclosing macro calls starting at the innermost one, stopping when no
    // enclosing macro call remains. This finds a matching macro around a nested macro call,
    // not only the innermost one.
    for (PsiElement call = macroCall; call instanceof OCMacroCall; call = PsiTreeUtil.getParentOfType(call, OCMacroCall.class)) {
      OCReferenceElement referenceElement = ((OCMacroCall)call).getMacroReferenceElement();
      // A call without a reference element gives a null name, which no entry in the HashSet
      // equals.
      String callName = referenceElement == null ? null : referenceElement.getName();
      if (macroNames.contains(callName)) {
        return (OCMacroCall)call;
      }
    }
    return null;
  }

  @Nullable
  public static Couple<String> extractFullSuiteNameFromMacro(@NotNull PsiElement element) {
    // TYPED_TEST takes suite then test name, while the INSTANTIATE macros take the instantiation
    // prefix first and the suite second, which is why the result is reordered below.
    @NonNls Pair<String, List<String>> macro = extractMacroArgumentValues(element, ContainerUtil.newHashSet(
      "TYPED_TEST", "INSTANTIATE_TEST_CASE_P", "INSTANTIATE_TYPED_TEST_CASE_P"), 0, 1);
    if (macro == null) {
      // These macros supply only the suite name, so the second element of the couple is null.
      macro = extractMacroArgumentValues(element, ContainerUtil.newHashSet("TYPED_TEST_CASE", "TYPED_TEST_CASE_P", "REGISTER_TYPED_TEST_CASE_P"), 0, 0);
      return macro == null ? null : Couple.of(macro.second.get(0), null);
    }
    // Example: TYPED_TEST(A, B) gives (A, B), and INSTANTIATE_TEST_CASE_P(P, A, ...) gives (A, P),
    // where each letter is the value extractArgumentValue returns for that argument.
    return "TYPED_TEST".equals(macro.first) ? Couple.of(macro.second.get(0), macro.second.get(1)) : Couple.of(macro.second
                                                                                                                 .get(1), macro.second
                                                                                                                 .get(0));
  }

  @Nullable
  private static Pair<String, List<String>> extractMacroArgumentValues(@NotNull PsiElement element,
                                                                       @NotNull Set<String> macroNames,
                                                                       int start,
                                                                       int end) {
    OCMacroCall typedCall = findMacros(element, macroNames);
    if (typedCall != null) {
      OCReferenceElement referenceElement = typedCall.getMacroReferenceElement();
      // A missing name is not "TYPED_TEST", so a caller comparing against it takes the swapped
      // branch.
      final String macroName = referenceElement == null ? "" : referenceElement.getName();
      final List<OCMacroCallArgument> arguments = typedCall.getArguments();
      // Indices start..end must all exist: end 1 needs at least two arguments. A matching macro
      // with too few arguments returns null, just as if no macro had been found.
      if (arguments.size() > end) {
        final List<String> values = new ArrayList<>();
        for (int i = start; i <= end; ++i) {
          values.add(CidrGoogleTestUtil.extractArgumentValue(arguments.get(i)));
        }
        return Pair.create(macroName, values);
      }
    }
    return null;
  }

  @Contract("null,_,_->false")
  public static boolean isGoogleTestFixture(@Nullable OCStructSymbol symbol,
                                            boolean recursive,
                                            @NotNull Project project) {
    // A null symbol short-circuits to false, as the contract states.
    return symbol != null && findGoogleTestFixture(symbol, recursive, project) != null;
  }

  @Nullable
  public static OCStructSymbol findGoogleTestFixture(@NotNull OCStructSymbol symbol,
                                                     boolean recursive,
                                                     @NotNull Project project) {
    if (isGoogleTestClass(symbol, project) && ReadAction.compute(() -> CidrGoogleTestUtil.extractGoogleTestName(symbol, project)) == null) {
      // a test class without an extractable test name is a fixture
      return symbol;
    }
    // Without recursion only the symbol itself is considered.
    if (!recursive) {
      return null;
    }

    Ref<OCStructSymbol> found = Ref.create();
    OCResolveContext context = OCResolveContext.forSymbol(symbol, project);
    // Each base is checked non-recursively. Returning false from the processor stops the walk, so
    // the first fixture base reached is the one returned.
    symbol.processAllBaseClasses(context, (base, inheritance) -> {
      boolean ok = base instanceof OCStructSymbol && isGoogleTestFixture((OCStructSymbol)base, false, project);
      if (ok) found.set((OCStructSymbol)base);
      return !ok;
    }, false);
    return found.get();
  }

  public static boolean isGoogleTestClass(@NotNull OCStructSymbol symbol, @NotNull Project project) {
    OCResolveContext context = OCResolveContext.forSymbol(symbol, project);
    // Symbols of any other kind return false before any base class is resolved.
    return symbol.getKind() == OCSymbolKind.STRUCT &&
           isGoogleTestClassWithAnyAncestor(symbol, context, "Test");
  }

  public static boolean isGoogleTestClassWithAnyAncestor(@NotNull OCStructSymbol symbol,
                                                         @NotNull OCResolveContext context,
                                                         @NotNull String... ancestorNames) {
    // For example "Test" becomes "::testing::Test". The comparison uses the resolved name without
    // template arguments, so a same-named class in another namespace does not match.
    Set<String> canonicalNames = ContainerUtil.map2Set(ancestorNames, ancestorName -> "::testing::" + ancestorName);
    // The processor returns false on the first matching base, which stops processing and makes the
    // call return false. The negation turns that into true. Bases without a qualified name are
    // skipped.
    return !symbol.processAllBaseClasses((base, inheritance) -> {
      if (!(base instanceof OCSymbolWithQualifiedName)) return true;
      OCQualifiedName qualifiedName = ((OCSymbolWithQualifiedName)base).getResolvedQualifiedNameWithoutArguments(context);
      return qualifiedName == null || !canonicalNames.contains(qualifiedName.getFullName(context));
    }, context);
  }

  @Nullable
  public static OCStructSymbol findGoogleTestSymbol(@NotNull Project project,
                                                    @NotNull String testSuiteName,
                                                    @NotNull String testName) {
    Ref<OCStructSymbol> result = new Ref<>();
    // The first query uses the class name Google Test generates: suite Foo and test Bar give
    // "Foo_Bar_Test". Each candidate must also match by extracted name. The processor returns
    // false at the first match, so found is true only when a match was made.
    boolean found = !OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(project, ocSymbol -> {
      if (ocSymbol instanceof OCStructSymbol && googleTestNameMatches((OCStructSymbol)ocSymbol, testSuiteName, testName, project)) {
        result.set((OCStructSymbol)ocSymbol);
        return false;
      }
      return true;
    }, testSuiteName + "_" + testName + "_Test");

    if (!found) {
      // Fallback: namespaces named like "gtest_case_Foo_" are searched for a member named
      // testName. The processor always continues, so a later match overwrites an earlier one.
      OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(project, symbol -> {
        OCSymbol res = symbol instanceof OCNamespaceSymbol ? ((OCNamespaceSymbol)symbol).findMember(testName) : null;
        if (res instanceof OCStructSymbol) {
          result.set((OCStructSymbol)res);
        }
        return true;
      }, "gtest_case_" + testSuiteName + "_");
    }
    return result.get();
  }

  public static boolean googleTestNameMatches(@NotNull OCStructSymbol symbol,
                                              @NotNull String testSuiteName,
                                              @Nullable String testName,
                                              @NotNull Project project) {
    final Couple<String> name = ReadAction.compute(() -> CidrGoogleTestUtil.extractGoogleTestName(symbol, project));
    // A null testName matches any test in the suite, and a symbol with no extractable name never
    // matches.
    return name != null && testSuiteName.equals(name.first) && (testName == null || testName.equals(name.second));
  }
}
