/*
 * Base for Objective-C test-code generators that insert methods into a test class implementation.
 * Subclasses supply isTestClass, which the nested action context calls through its outer handler
 * instance. The framework type comes from the unit-test framework's lookup of the element's test
 * object. getInsertPos places new methods among the existing ones when the caret is in the methods
 * area, and otherwise at the end of the instance methods.
 */
package com.jetbrains.cidr.generate.handlers;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.execution.testing.unit.OCUnitTestFramework;
import com.jetbrains.cidr.execution.testing.xctest.OCTestFrameworkType;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject;
import com.jetbrains.cidr.lang.generate.actions.OCObjCActionContext;
import com.jetbrains.cidr.lang.psi.OCClassDeclaration;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCImplementationSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;
import com.jetbrains.cidr.lang.util.OCDeclarationKind;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCObjCGenerateTestHandler
  extends OCAbstractGenerateTestHandler<OCClassSymbol, OCMethodSymbol, OCObjCActionContext<OCMethodSymbol>>
{
  public OCObjCGenerateTestHandler(@NotNull @NlsContexts.Command String title, @NotNull @NonNls String name)
  {
    super(title, name);
  }

  protected Class<? extends OCSymbolDeclarator> getParentClass()
  {
    return OCClassDeclaration.class;
  }

  @NotNull
  @Override
  protected OCObjCActionContext<OCMethodSymbol> evaluateActionContext(OCClassSymbol parent, @NotNull PsiElement element)
  {
    return new OCObjCTestActionContext(parent, element);
  }

  protected abstract boolean isTestClass(@NotNull PsiElement context);

  /**
   * Returns null when no test object is found for the element, so a subclass's comparison against
   * a framework constant is then false.
   */
  @Nullable
  protected static OCTestFrameworkType getFrameworkType(@NotNull PsiElement element)
  {
    OCUnitTestObject testInfo = OCUnitTestFramework.getInstance().findTestObject(element);
    return testInfo == null ? null : testInfo.getType();
  }

  @Override
  protected int getInsertPos(@NotNull PsiElement element,
                             int caretOffset,
                             @Nullable PsiElement at,
                             @NotNull List<OCMethodSymbol> members,
                             @NotNull OCObjCActionContext<OCMethodSymbol> actionContext)
  {
    // element is cast to a class declaration, matching getParentClass. If the caret is before the
    // start of the methods, or there is no element at the caret, the position falls back to the
    // end of the instance-method section.
    if (at != null && caretOffset >= ((OCClassDeclaration)element).getMethodsStartOffset(true)) {
      return ((OCClassDeclaration)element).getMethodsInsertPosition(true, at, caretOffset);
    }
    else {
      return OCDeclarationKind.InstanceMethod.getChildrenEndOffset(element);
    }
  }

  /**
   * Inner rather than static, so isValid can call the enclosing handler's isTestClass.
   */
  protected class OCObjCTestActionContext extends OCObjCActionContext<OCMethodSymbol>
  {
    private final OCClassSymbol myParent;

    public OCObjCTestActionContext(OCClassSymbol parent, @NotNull PsiElement element)
    {
      super(parent, element, parent.getResolvedType(OCResolveContext.forPsi(element), true));
      myParent = parent;
    }

    @NotNull
    protected Class<OCMethodSymbol> getMemberSymbolClass()
    {
      return OCMethodSymbol.class;
    }

    @Override
    public List<? extends OCSymbol> getSymbolsToModify()
    {
      // Edits are limited to the implementation symbol held by the base context.
      return Collections.singletonList(myImplementationSymbol);
    }

    @Override
    public boolean isValid()
    {
      // Requires an implementation symbol rather than any other class symbol, plus a framework
      // match that the concrete handler decides.
      return super.isValid() && myParent instanceof OCImplementationSymbol && isTestClass(getContext());
    }
  }
}
