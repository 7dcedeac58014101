// Stand-in for the YAML plug-in's YamlRecursivePsiElementVisitor: walks a YAML tree, key-value pairs included.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public abstract class YamlRecursivePsiElementVisitor extends PsiElementVisitor {
  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (element instanceof YAMLKeyValue) {
      visitKeyValue((YAMLKeyValue)element);
    }
    else {
      element.acceptChildren(this);
    }
  }

  public void visitKeyValue(@NotNull YAMLKeyValue keyValue) {
    keyValue.acceptChildren(this);
  }
}
