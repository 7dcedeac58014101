// Stand-in for the host platform's XmlRecursiveElementVisitor: visits an XML tag and, unless stopped, all tags below it.
package com.intellij.psi;

import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

public class XmlRecursiveElementVisitor extends PsiElementVisitor {
  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (element instanceof XmlTag) {
      visitXmlTag((XmlTag)element);
    }
    else {
      for (PsiElement child : element.getChildren()) {
        child.accept(this);
      }
    }
  }

  public void visitXmlTag(XmlTag tag) {
    for (XmlTag subTag : tag.getSubTags()) {
      subTag.accept(this);
    }
  }
}
