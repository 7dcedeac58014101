/*
 * Scans a file's global C++ symbols for Boost.Test registrations and returns cached test scope
 * elements keyed by qualified name. The processor in createTestLinks recurses into namespaces
 * while keeping a stack of enclosing namespaces and a stack of open suite names. A registrar
 * global whose first constructor argument is a literal opens a suite. A registrar whose first
 * argument is a call to one of three factory functions records a test. For that, one of three
 * helpers extracts the test class name and test name from the call. A data-generator test replaces
 * the link of the most recently added suite with its own link.
 */
package com.jetbrains.cidr.execution.testing.boost;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkVersion;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.execution.testing.CidrTestUtil;
import com.jetbrains.cidr.lang.psi.OCArgumentList;
import com.jetbrains.cidr.lang.psi.OCCallExpression;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCLiteralExpression;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCReferenceExpression;
import com.jetbrains.cidr.lang.psi.OCTemplateArgumentList;
import com.jetbrains.cidr.lang.psi.OCTypeElement;
import com.jetbrains.cidr.lang.psi.OCUnaryExpression;
import com.jetbrains.cidr.lang.resolve.OCResolveUtil;
import com.jetbrains.cidr.lang.symbols.OCQualifiedName;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrBoostTestUtil {
  // member of the test class that holds the test body
  static final String TEST_METHOD_NAME = "test_method";
  /**
   * Both constants are appended after "::" to the test class name to form a test's map key; for
   * class "s::t" that gives "s::t::test_method", or "s::t::_impl" for a data-generator test.
   */
  static final String _IMPL_NAME = "_impl"; // "$test_class$_impl" for registrations with data generator

  /**
   * Used with find(), so it matches any name containing "_registrar" followed by at least one
   * digit, for example "t_registrar42"; characters after the digits do not prevent a match.
   */
  private static final Pattern REGISTRAR = Pattern.compile(".*_registrar\\d+");
  private static final String REGISTRAR_TYPE = "auto_test_unit_registrar";

  /**
   * The canonical text of the factory function called in a registrar's first argument picks which
   * helper parses the call; any other name records nothing.
   */
  private static final String MAKE_TEST_CASE = "make_test_case";
  private static final String MAKE_TEST_CASE_DATA_GEN = "make_test_case_gen";
  private static final String MAKE_TEST_CASE_TEMPLATE_GEN = "template_test_case_gen";
  /**
   * Stripped from a resolved name to get the test class name, for example "s::t_invoker" becomes
   * "s::t".
   */
  private static final String INVOKER_SUFFIX = "_invoker";

  /**
   * Creates test links from source to usages.
   *
   * @param file - a file in project to search links in
   * @return a map from qualified name of usage to prepared link.
   */
  public static Map<String, CidrTestScopeElement> createTestLinks(@NotNull PsiFile file) {
    // Keyed by qualified name, so a later registration with the same key overwrites the earlier
    // element.
    final Map<String, CidrTestScopeElement> links = new HashMap<>();

    final Project project = file.getProject();
    final VirtualFile virtualFile = file.getVirtualFile();
    final CidrBoostTestFramework testFramework = CidrBoostTestFramework.getInstance();
    // When the file is a potential test holder root, symbols from any containing file are
    // accepted; otherwise the check below keeps only symbols whose containing file is this one.
    final boolean isRoot = testFramework.isPotentialTestHolderRoot(project).value(virtualFile);

    final Processor<OCSymbol> processor = new Processor<OCSymbol>() {
      // Pushed before a namespace's members are processed recursively and popped afterwards, so
      // the top is always the innermost enclosing namespace.
      final Stack<OCNamespaceSymbol> namespaces = new Stack<>();
      // Simple names of namespaces confirmed as suites; the path of every new link is built from
      // this stack.
      final Stack<String> suites = new Stack<>();
      // Key of the last suite link added, which a data-generator test removes.
      String myLastSuiteQName;

      @Override
      public boolean process(@NotNull OCSymbol symbol) {
        // Throws if the user cancelled, so the walk over a large symbol set can be aborted.
        ProgressManager.checkCanceled();

        if (!isRoot && !virtualFile.equals(symbol.getContainingFile())) {
          return true;
        }

        final PsiFile psiFile = symbol.getContainingPsiFile(project);
        if (psiFile == null) return true;
        // Files where the framework is not available contribute no links.
        if (testFramework.getFrameworkVersion(psiFile) == CidrTestFrameworkVersion.NOT_AVAILABLE) return true;

        final OCResolveContext context = OCResolveContext.forPsi(psiFile);

        if (symbol instanceof OCNamespaceSymbol && symbol.getKind() == OCSymbolKind.NAMESPACE) {
          namespaces.push((OCNamespaceSymbol)symbol);

          final List<OCSymbol> membersList = ((OCNamespaceSymbol)symbol).getMembersList();
          if (membersList != null) {
            for (OCSymbol nsSymbol : membersList) {
              process(nsSymbol);
            }
          }

          // After all members are processed, the innermost suite is closed when its name equals
          // the namespace being left, which keeps the suites stack in step with nesting.
          String endNamespace = namespaces.pop().getName();

          if (suites.size() > 0 && suites.peek().equals(endNamespace)) {
            suites.pop();
          }

          return true;
        }
        else if (symbol instanceof OCDeclaratorSymbol && symbol.getKind() == OCSymbolKind.GLOBAL_VARIABLE &&
                 REGISTRAR.matcher(symbol.getName()).find() &&
                 REGISTRAR_TYPE.equals(symbol.getType().getName())) {
          final OCDeclarator declarator = (OCDeclarator)symbol.locateDefinition(project);
          if (declarator == null) return true;

          final OCArgumentList argumentList = declarator.getArgumentList();
          if (argumentList == null) return true;

          final List<OCExpression> arguments = argumentList.getArguments();
          // A registrar without constructor arguments cannot name a suite or a test.
          if (arguments.size() <= 0) return true;

          OCExpression expression = arguments.get(0);
          // A literal first argument opens a suite only when its escaped text equals the innermost
          // namespace's name; without an enclosing namespace it is ignored.
          if (expression instanceof OCLiteralExpression) {
            final String suiteName = ((OCLiteralExpression)expression).getEscapedLiteralText();
            OCNamespaceSymbol nsSymbol;
            if (!namespaces.isEmpty() && (nsSymbol = namespaces.peek()).getName().equals(suiteName)) {
              final String suiteQName = CidrTestUtil.getCanonicalNameFromSymbol(nsSymbol, context);

              // If no canonical name can be derived, nothing is pushed, so the suites stack stays
              // unchanged.
              if (suiteQName != null) {
                suites.push(suiteName);
                // The path is built after the push, so a suite's path ends with its own name; the
                // test name is null and the kind is NAMESPACE.
                links.put(suiteQName, CidrTestScopeElementImpl.createTestScopeElementForCaching(
                  null, CidrTestScopeElementImpl.createPathFromParts(suites), symbol.getComplexOffset(),
                  suiteQName, psiFile, OCSymbolKind.NAMESPACE, testFramework.getGenerator()));
                myLastSuiteQName = suiteQName;
              }
            }
          }
          else if (expression instanceof OCCallExpression) {
            final OCExpression ref = ((OCCallExpression)expression).getFunctionReferenceExpression();
            if (ref instanceof OCReferenceExpression) {
              final OCReferenceElement testFactoryRefElement = ((OCReferenceExpression)ref).getReferenceElement();
              if (testFactoryRefElement != null) {
                final String functionName = testFactoryRefElement.getCanonicalText();
                // Each handler returns a pair of test class name and test name, or null when the
                // call does not have the expected shape.
                final List<OCExpression> makeTestCaseArgs = ((OCCallExpression)expression).getArgumentList().getArguments();
                Pair<String, String> pair = null;
                boolean testAsSuite = false;
                if (MAKE_TEST_CASE.equals(functionName)) {
                  pair = processOrdinalTest(makeTestCaseArgs, context);
                }
                else if (MAKE_TEST_CASE_DATA_GEN.equals(functionName)) {
                  pair = processDataGeneratorTest(testFactoryRefElement, makeTestCaseArgs);
                  // Only data-generator tests are treated as a suite themselves.
                  testAsSuite = true;
                }
                else if (MAKE_TEST_CASE_TEMPLATE_GEN.equals(functionName)) {
                  pair = processTemplateGeneratorTest(testFactoryRefElement, makeTestCaseArgs);
                }

                if (pair != null) {
                  String generatorWrapperSuite = null;
                  final String testName = pair.second;
                  // For a pair ("s::t", "t") this builds "s::t::test_method", or "s::t::_impl"
                  // when testAsSuite is set.
                  final String testQName = pair.first + "::" + (testAsSuite ? _IMPL_NAME : TEST_METHOD_NAME);
                  if (testAsSuite && !suites.isEmpty()) {
                    // Popping the innermost suite keeps it out of the test's path, so the test
                    // takes that suite's place in the tree.
                    generatorWrapperSuite = suites.pop();
                  }
                  links.put(testQName,
                            CidrTestScopeElementImpl.createTestScopeElementForCaching(testName, CidrTestScopeElementImpl.createPathFromParts(suites),
                                                                                      symbol.getComplexOffset(),
                                                                                      testQName, psiFile,
                                                                                      OCSymbolKind.FUNCTION_DECLARATION,
                                                                                      testFramework.getGenerator()));
                  if (generatorWrapperSuite != null) {
                    if (myLastSuiteQName != null) {
                      // The test replaces the link of the most recently added suite.
                      links.remove(myLastSuiteQName);
                    }
                    // Pushed back so the end of the enclosing namespace still finds and pops it.
                    suites.push(generatorWrapperSuite);
                  }
                }
              }
            }
          }
        }

        return true;
      }
    };

    // The processor always returns true, so every global symbol is visited; results are collected
    // through the links map.
    OCResolveUtil.processGlobalSymbols(null, file, processor);

    return links;
  }

  /**
   * Returns pair of the test class name and test name.
   *
   * @param testFactoryCall to name test case
   * @param makeTestCaseArgs from test case
   * @return test class name and test name pair
   */
  @Nullable
  private static Pair<String, String> processDataGeneratorTest(@NotNull OCReferenceElement testFactoryCall,
                                                               @NotNull List<OCExpression> makeTestCaseArgs) {
    if (makeTestCaseArgs.size() > 0) {
      final OCExpression testNameHolder = makeTestCaseArgs.get(0);
      if (testNameHolder instanceof OCLiteralExpression) {
        final String test = ((OCLiteralExpression)testNameHolder).getEscapedLiteralText();
        // Searches the reference element's subtree, so it finds the template argument list written
        // on the factory name.
        OCTemplateArgumentList templateArgumentList = PsiTreeUtil.findChildOfType(testFactoryCall, OCTemplateArgumentList.class);
        if (templateArgumentList != null) {
          final List<? extends OCElement> listArguments = templateArgumentList.getArguments();
          if (listArguments.size() > 0) {
            OCElement testClass = listArguments.get(0);
            if (testClass instanceof OCTypeElement) {
              OCResolveContext context = OCResolveContext.forPsi(testFactoryCall);
              String testClassName = ((OCTypeElement)testClass).getType().resolve(context).getCanonicalName(context);
              return Pair.create(testClassName, test);
            }
          }
        }
      }
    }
    return null;
  }

  @Nullable
  private static Pair<String, String> processTemplateGeneratorTest(@NotNull OCReferenceElement testFactoryCall,
                                                                   @NotNull List<OCExpression> makeTestCaseArgs) {
    if (makeTestCaseArgs.size() > 0) {
      final OCExpression testNameHolder = makeTestCaseArgs.get(0);
      if (testNameHolder instanceof OCLiteralExpression) {
        final String test = ((OCLiteralExpression)testNameHolder).getEscapedLiteralText();
        OCTemplateArgumentList templateArgumentList = PsiTreeUtil.findChildOfType(testFactoryCall, OCTemplateArgumentList.class);
        if (templateArgumentList != null) {
          final List<? extends OCElement> listArguments = templateArgumentList.getArguments();
          if (listArguments.size() > 0) {
            OCElement testClass = listArguments.get(0);
            if (testClass instanceof OCTypeElement) {
              OCResolveContext context = OCResolveContext.forPsi(testFactoryCall);
              String testClassName = ((OCTypeElement)testClass).getType().resolve(context).getCanonicalName(context);

              if (testClassName.endsWith(INVOKER_SUFFIX)) {
                return Pair.create(testClassName.substring(0, testClassName.length() - INVOKER_SUFFIX.length()), test + "<>");
              }
            }
          }
        }
      }
    }

    return null;
  }

  @Nullable
  private static Pair<String, String> processOrdinalTest(@NotNull List<OCExpression> makeTestCaseArgs,
                                                         @NotNull OCResolveContext context) {
    if (makeTestCaseArgs.size() > 1) {
      final OCExpression maybeTestName = makeTestCaseArgs.get(1);
      if (maybeTestName instanceof OCLiteralExpression) {
        final String test = ((OCLiteralExpression)maybeTestName).getEscapedLiteralText();

        final OCExpression maybeInvoker = makeTestCaseArgs.get(0);
        if (maybeInvoker instanceof OCUnaryExpression) {
          final OCExpression maybeInvokerRef = ((OCUnaryExpression)maybeInvoker).getOperand();
          if (maybeInvokerRef instanceof OCReferenceExpression) {
            final OCSymbol symbolRef = ((OCReferenceExpression)maybeInvokerRef).resolveToSymbol();
            if (symbolRef instanceof OCFunctionSymbol) {
              final OCQualifiedName qualifiedName = ((OCFunctionSymbol)symbolRef).getResolvedQualifiedName(context);
              if (qualifiedName != null) {
                final String name = qualifiedName.getFullName(context);
                // A null name, or one without the suffix, falls through to return null.
                if (name != null && name.endsWith(INVOKER_SUFFIX)) {
                  final String testClassName = name.substring(0, name.length() - INVOKER_SUFFIX.length());
                  return Pair.create(testClassName, test);
                }
              }
            }
          }
        }
      }
    }

    return null;
  }
}
