// Stand-in for the C/C++ language engine's OCDeclareMembersHandler: declares Objective-C members in a class's interface;
// writing the declarations needs the engine's code generator, which is not here, so running it changes nothing.
package com.jetbrains.cidr.lang.generate.handlers;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public abstract class OCDeclareMembersHandler {
  protected @NotNull OCDeclareActionContext evaluateActionContext(OCClassSymbol parent, @NotNull PsiElement element) {
    return new OCDeclareActionContext(parent, element);
  }

  protected boolean enableChooseDialog(Collection<OCMemberSymbol> candidates) {
    return true;
  }

  protected @Nullable OCMemberSymbol locateCandidate(@NotNull Project project, Editor editor, PsiFile file) {
    return null;
  }

  protected @Nullable OCClassSymbol getParent(@NotNull Project project, @Nullable Editor editor, @NotNull PsiFile file) {
    return null;
  }

  public void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
  }

  public boolean startInWriteAction() {
    return true;
  }
}
