/*
 * Builds a map from qualified names to Boost.Test scope elements by scanning a C++ file's global
 * symbols for test unit registrar variables. createTestLinks runs a processor over the global
 * symbols. The processor recurses into namespaces and keeps a stack of the namespaces it is inside
 * and a stack of the open suite names. The first argument of each registrar's initializer chooses
 * the case: a string literal opens a suite, and a call to one of three factory functions goes to a
 * helper that returns the test class name and the test name. Because both stacks persist across
 * the recursion, suite nesting follows namespace nesting.
 */
package com.jetbrains.cidr.execution.testing.boost;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.jetbrains.cidr.execution.CidrContextRunConfigurationProducer;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkVersion;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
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
  /**
   * Appended to a test class name to form the map key for tests built by make_test_case or
   * template_test_case_gen, e.g. "ns::my_test::test_method".
   */
  static final String TEST_METHOD_NAME = "test_method";
  /**
   * Appended instead of TEST_METHOD_NAME for data-generator tests, giving keys like
   * "ns::my_test::_impl".
   */
  static final String _IMPL_NAME = "_impl";
  /**
   * Checked with find(), so a name matches if it contains "_registrar" followed by at least one
   * digit, e.g. "my_suite_registrar42".
   */
  private static final Pattern REGISTRAR = Pattern.compile(".*_registrar\\d+");
  private static final String REGISTRAR_TYPE = "auto_test_unit_registrar";

  private static final String MAKE_TEST_CASE = "make_test_case";
  private static final String MAKE_TEST_CASE_DATA_GEN = "make_test_case_gen";
  private static final String MAKE_TEST_CASE_TEMPLATE_GEN = "template_test_case_gen";

  /**
   * Stripped from resolved names to recover the test class name, e.g. "ns::my_test_invoker"
   * becomes "ns::my_test".
   */
  private static final String INVOKER_SUFFIX = "_invoker";

  /**
   * Returns a fresh map, which is empty when no registrar qualifies; a later entry with the same
   * key replaces an earlier one.
   */
  public static Map<String, CidrTestScopeElement> createTestLinks(@NotNull final PsiFile file) {
    final Map<String, CidrTestScopeElement> links = new HashMap<String, CidrTestScopeElement>();
    final Project project = file.getProject();
    final VirtualFile virtualFile = file.getVirtualFile();
    final CidrBoostTestFramework testFramework = CidrBoostTestFramework.getInstance();
    // When the file is a potential test holder root, symbols from other files are processed too;
    // otherwise only symbols declared in this file count.
    final boolean isRoot = testFramework.isPotentialTestHolderRoot(project).value(virtualFile);

    Processor<OCSymbol> processor = new Processor<OCSymbol>() {
      // Namespaces currently being visited, innermost on top; registrars look only at the top one.
      final Stack<OCNamespaceSymbol> namespaces = new Stack<OCNamespaceSymbol>();
      // Names of the suites opened so far; the whole stack becomes the path of each new element.
      final Stack<String> suites = new Stack<String>();
      // Key of the most recently added suite entry, which a data-generator test removes again.
      String myLastSuiteQName;

      @Override
      public boolean process(@NotNull OCSymbol symbol) {
        // Lets a cancelled progress indicator stop a long walk.
        ProgressManager.checkCanceled();
        if (!isRoot &&
            !virtualFile.equals(symbol.getContainingFile())) {
          // Returning true keeps the walk going; every path of this method returns true.
          return true;
        }
        PsiFile psiFile = symbol.getContainingPsiFile(project);
        // Symbols from files where the framework version is NOT_AVAILABLE are ignored entirely.
        if (psiFile != null && testFramework.getFrameworkVersion(psiFile) != CidrTestFrameworkVersion.NOT_AVAILABLE) {
          OCResolveContext context = OCResolveContext.forPsi(psiFile);
          if (symbol instanceof OCNamespaceSymbol && symbol.getKind() == OCSymbolKind.NAMESPACE) {
            // Pushed before the members are visited, so registrars inside see this namespace as
            // the innermost one.
            this.namespaces.push((OCNamespaceSymbol)symbol);
            List<OCSymbol> membersList = ((OCNamespaceSymbol)symbol).getMembersList();
            if (membersList != null) {
              for (OCSymbol nsSymbol : membersList) {
                process(nsSymbol);
              }
            }
            // A suite is pushed only when its name equals the innermost namespace, so closing a
            // namespace with the same name as the top suite ends that suite and keeps the two
            // stacks in step.
            String endNamespace = this.namespaces.pop().getName();
            if (this.suites.size() > 0 && this.suites.peek().equals(endNamespace)) {
              this.suites.pop();
            }
            return true;
          }
          // Only global variables whose names match REGISTRAR and whose type is named
          // auto_test_unit_registrar are treated as registrars.
          if (symbol instanceof OCDeclaratorSymbol &&
              symbol.getKind() == OCSymbolKind.GLOBAL_VARIABLE &&
              REGISTRAR.matcher(symbol.getName()).find() &&
              REGISTRAR_TYPE.equals(symbol.getType().getName())) {
            OCDeclarator declarator = (OCDeclarator)symbol.locateDefinition(project);
            if (declarator != null) {
              OCArgumentList argumentList = declarator.getArgumentList();
              if (argumentList != null) {
                List<OCExpression> arguments = argumentList.getArguments();
                if (arguments.size() > 0) {
                  // The first argument of the registrar's initializer is either the suite name
                  // literal or a factory call that builds a test case.
                  OCExpression expression = arguments.get(0);
                  if (expression instanceof OCLiteralExpression) {
                    String suiteName = ((OCLiteralExpression)expression).getEscapedLiteralText();
                    OCNamespaceSymbol nsSymbol;
                    // A suite is recorded only if the literal equals the innermost namespace name,
                    // e.g. "MySuite" inside namespace MySuite; a literal outside any namespace is
                    // ignored.
                    if (!this.namespaces.isEmpty() && (nsSymbol = this.namespaces.peek()).getName().equals(suiteName)) {
                      String suiteQName = CidrContextRunConfigurationProducer.getCanonicalNameFromSymbol(nsSymbol, context);
                      if (suiteQName != null) {
                        this.suites.push(suiteName);
                        // A suite element has no test name, and its path already includes the
                        // suite just pushed.
                        links.put(suiteQName, CidrTestScopeElementImpl
                          .createTestScopeElementForCaching(null, CidrTestScopeElementImpl.createPathFromParts(this.suites),
                                                            symbol.getComplexOffset(), suiteQName, psiFile, OCSymbolKind.NAMESPACE,
                                                            testFramework.getGenerator()));
                        this.myLastSuiteQName = suiteQName;
                      }
                    }
                  }
                  else if (expression instanceof OCCallExpression) {
                    OCExpression ref = ((OCCallExpression)expression).getFunctionReferenceExpression();
                    if (ref instanceof OCReferenceExpression) {
                      OCReferenceElement testFactoryRefElement = ((OCReferenceExpression)ref).getReferenceElement();
                      if (testFactoryRefElement != null) {
                        // The factory's canonical text selects which helper extracts the class and
                        // test names; any other function yields no entry.
                        String functionName = testFactoryRefElement.getCanonicalText();
                        List<OCExpression> makeTestCaseArgs = ((OCCallExpression)expression).getArgumentList().getArguments();
                        Pair<String, String> pair = null;
                        boolean testAsSuite = false;
                        if (MAKE_TEST_CASE.equals(functionName)) {
                          pair = processOrdinalTest(makeTestCaseArgs, context);
                        }
                        else if(MAKE_TEST_CASE_DATA_GEN.equals(functionName)) {
                          pair = processDataGeneratorTest(testFactoryRefElement, makeTestCaseArgs);
                          // Tests from data generators are keyed by their _impl member and
                          // rearrange the suite stack below.
                          testAsSuite = true;
                        }
                        else if(MAKE_TEST_CASE_TEMPLATE_GEN.equals(functionName)) {
                          pair = processTemplateGeneratorTest(testFactoryRefElement, makeTestCaseArgs);
                        }
                        if (pair != null) {
                          String generatorWrapperSuite = null;
                          String testName = pair.second;
                          // For example, the pair ("ns::my_test", "my_test") gives
                          // "ns::my_test::test_method", or "ns::my_test::_impl" for a
                          // data-generator test.
                          String testQName = pair.first + "::" + (testAsSuite ? _IMPL_NAME : TEST_METHOD_NAME);
                          // The innermost suite is popped so the test's path leaves it out.
                          if (testAsSuite && !this.suites.isEmpty()) {
                            generatorWrapperSuite = this.suites.pop();
                          }
                          links.put(testQName, CidrTestScopeElementImpl
                            .createTestScopeElementForCaching(testName, CidrTestScopeElementImpl.createPathFromParts(this.suites),
                                                              symbol.getComplexOffset(), testQName, psiFile,
                                                              OCSymbolKind.FUNCTION_DECLARATION,
                                                              testFramework.getGenerator()));
                          // The last recorded suite entry is dropped, and the popped suite is
                          // pushed back so the stack matches the namespace nesting again when the
                          // namespace closes.
                          if (generatorWrapperSuite != null) {
                            if(this.myLastSuiteQName != null) {
                              links.remove(this.myLastSuiteQName);
                            }
                            this.suites.push(generatorWrapperSuite);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        return true;
      }
    };

    // Runs the processor over the file's global symbols; since the processor always returns true,
    // the walk never stops early.
    OCResolveUtil.processGlobalSymbols(null, file, processor);
    return links;
  }

  /**
   * Takes the test name from the first call argument, which must be a string literal. The class
   * name comes from the first template argument of the factory reference, resolved to its
   * canonical name. Returns null if either part is absent or of another kind.
   */
  @Nullable
  private static Pair<String, String> processDataGeneratorTest(@NotNull OCReferenceElement testFactoryCall,
                                                               @NotNull List<OCExpression> makeTestCaseArgs) {
    if (makeTestCaseArgs.size() > 0) {
      OCExpression testNameHolder = makeTestCaseArgs.get(0);
      if (testNameHolder instanceof OCLiteralExpression) {
        String test = ((OCLiteralExpression)testNameHolder).getEscapedLiteralText();
        // Searches the descendants of the reference element, so for make_test_case_gen<T> it finds
        // the list holding T.
        OCTemplateArgumentList templateArgumentList = PsiTreeUtil.findChildOfType(testFactoryCall, OCTemplateArgumentList.class);
        if (templateArgumentList != null) {
          List<? extends OCElement> listArguments = templateArgumentList.getArguments();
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

  /**
   * Same extraction as for data-generator tests, but the resolved class name must end in
   * "_invoker". That suffix is removed and "<>" is appended to the test name, so ("ns::t_invoker",
   * "t") becomes ("ns::t", "t<>"). Otherwise the result is null.
   */
  @Nullable
  private static Pair<String, String> processTemplateGeneratorTest(@NotNull OCReferenceElement testFactoryCall,
                                                               @NotNull List<OCExpression> makeTestCaseArgs) {
    if (makeTestCaseArgs.size() > 0) {
      OCExpression testNameHolder = makeTestCaseArgs.get(0);
      if (testNameHolder instanceof OCLiteralExpression) {
        String test = ((OCLiteralExpression)testNameHolder).getEscapedLiteralText();
        OCTemplateArgumentList templateArgumentList = PsiTreeUtil.findChildOfType(testFactoryCall, OCTemplateArgumentList.class);
        if (templateArgumentList != null) {
          List<? extends OCElement> listArguments = templateArgumentList.getArguments();
          if (listArguments.size() > 0) {
            OCElement testClass = listArguments.get(0);
            if (testClass instanceof OCTypeElement) {
              OCResolveContext context = OCResolveContext.forPsi(testFactoryCall);
              String testClassName = ((OCTypeElement)testClass).getType().resolve(context).getCanonicalName(context);
              if(testClassName.endsWith(INVOKER_SUFFIX)) {
                return Pair.create(testClassName.substring(0, testClassName.length() - INVOKER_SUFFIX.length()), test + "<>");
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Expects at least two arguments: first a unary expression whose operand refers to a function,
   * such as &my_test_invoker, and second the test name literal. It resolves the function's full
   * qualified name, which must end in "_invoker", so "suite::my_test_invoker" yields
   * ("suite::my_test", test). Any other shape returns null.
   */
  @Nullable
  private static Pair<String, String> processOrdinalTest(@NotNull List<OCExpression> makeTestCaseArgs, 
                                                         @NotNull OCResolveContext context) {
    if (makeTestCaseArgs.size() > 1) {
      OCExpression maybeTestName = makeTestCaseArgs.get(1);
      if (maybeTestName instanceof OCLiteralExpression) {
        String test = ((OCLiteralExpression)maybeTestName).getEscapedLiteralText();
        OCExpression maybeInvoker = makeTestCaseArgs.get(0);
        if (maybeInvoker instanceof OCUnaryExpression) {
          OCExpression maybeInvokerRef = ((OCUnaryExpression)maybeInvoker).getOperand();
          if (maybeInvokerRef instanceof OCReferenceExpression) {
            OCSymbol symbolRef = ((OCReferenceExpression)maybeInvokerRef).resolveToSymbol();
            if (symbolRef instanceof OCFunctionSymbol) {
              OCQualifiedName qualifiedName = ((OCFunctionSymbol)symbolRef).getResolvedQualifiedName(context);
              if (qualifiedName != null) {
                String name = qualifiedName.getFullName(context);
                if (name != null && name.endsWith(INVOKER_SUFFIX)) {
                  String testClassName = name.substring(0, name.length() - INVOKER_SUFFIX.length());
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
