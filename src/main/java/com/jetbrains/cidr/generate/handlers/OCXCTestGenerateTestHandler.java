/*
 * Generates XCTest setUp, tearDown and test methods in Objective-C test classes. It is enabled
 * only when XCTest is the detected framework and the unit-test framework is available for the
 * file. After generation, the new method body is selected only if it has real content.
 */
package com.jetbrains.cidr.generate.handlers;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.jetbrains.cidr.execution.testing.unit.OCUnitTestFramework;
import com.jetbrains.cidr.execution.testing.xctest.OCTestFrameworkTypes;
import com.jetbrains.cidr.lang.parser.OCPunctuatorElementType;
import com.jetbrains.cidr.lang.psi.OCBlockStatement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class OCXCTestGenerateTestHandler extends OCObjCGenerateTestHandler
{
  public OCXCTestGenerateTestHandler(@NotNull @NlsContexts.Command String title, @NotNull @NonNls String name)
  {
    super(title, name);
  }

  @Override
  public boolean isValidFor(Editor editor, PsiFile file)
  {
    // The disposed check runs first, so a closed editor skips the framework lookup and the base
    // checks.
    return !editor.isDisposed() && OCUnitTestFramework.getInstance().isAvailable(file) && super.isValidFor(editor, file);
  }

  @Override
  protected boolean isTestClass(@NotNull PsiElement context)
  {
    return getFrameworkType(context) == OCTestFrameworkTypes.XCTEST;
  }

  @Override
  protected boolean shouldSelectResult(@NotNull OCBlockStatement body)
  {
    // select only if the body holds something besides whitespace and punctuation
    return !SyntaxTraverser.psiTraverser(body)
      .traverse()
      .filter(element -> element != body && !(element instanceof PsiWhiteSpace) &&
                         (!(element instanceof LeafPsiElement) || !(((LeafPsiElement)element).getElementType() instanceof OCPunctuatorElementType)))
      .isEmpty();
  }
}
