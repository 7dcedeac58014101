/*
 * Base for references from an XML tag's text or an attribute value to an Objective-C symbol, which
 * subclasses find through resolveToSymbol. Resolution turns that symbol into a PSI element and
 * prefers the associated symbol when the symbol found is a definition. Matching compares symbols
 * rather than elements. Renaming writes the new name back into the same XML text that
 * getNameElementText reads.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.jetbrains.cidr.lang.psi.OCReference;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ContextFreeSymbolReference<T extends OCSymbol> extends PsiReferenceBase<PsiElement> implements OCReference<T> {
  public ContextFreeSymbolReference(PsiElement element, boolean soft) {
    super(element, soft);
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // Only declarators carry a symbol to compare, so any other element is never reported as a
    // target.
    if (element instanceof OCSymbolDeclarator) {
      return isReferenceToSymbol(((OCSymbolDeclarator)element).getSymbol());
    }
    return false;
  }

  protected boolean isReferenceToSymbol(OCSymbol symbol) {
    final OCSymbol ocSymbol = resolveToSymbol();
    return ocSymbol != null && ocSymbol.isSameSymbol(symbol, getElement().getProject());
  }

  @Override
  public PsiElement handleElementRename(@NotNull String value) {
    final PsiElement element = getElement();
    if (element instanceof XmlTag) {
      // Only the first text element is rewritten. A tag with no text elements is left unchanged,
      // and the element is still returned.
      XmlText[] nodes = ((XmlTag) getElement()).getValue().getTextElements();
      if (nodes.length > 0) {
        nodes[0].setValue(value);
      }
    } else if (element instanceof XmlAttributeValue) {
      ((XmlAttribute)element.getParent()).setValue(value);
    }
    return getElement();
  }

  private @Nullable String getNameElementText() {
    final PsiElement element = getElement();
    if (element instanceof XmlTag) {
      XmlText[] nodes = ((XmlTag)getElement()).getValue().getTextElements();
      if (nodes.length > 0) return nodes[0].getValue();
    } else if (element instanceof XmlAttributeValue) {
      // Attribute values are read here but written through the parent attribute in
      // handleElementRename.
      return ((XmlAttributeValue)element).getValue();
    }
    return null;
  }

  @Nullable
  @Override
  public String getSymbolName() {
    return getNameElementText();
  }


  @Override
  public PsiElement resolve() {
    OCSymbol ocSymbol = resolveToSymbol();
    return ocSymbol != null ? symbolToPsi(ocSymbol, getElement().getProject()) : null;
  }

  @Nullable
  protected PsiElement symbolToPsi(@NotNull OCSymbol ocSymbol, @NotNull Project project) {
    // For a definition, the associated symbol is located instead when one exists, so navigation
    // lands on that counterpart rather than on the definition itself.
    if (ocSymbol.isDefinition()) {
      OCSymbol associatedSymbol = ocSymbol.getAssociatedSymbol(project);
      if (associatedSymbol != null) ocSymbol = associatedSymbol;
    }
    return ocSymbol.locateDefinition(project);
  }

  @Override
  public PsiElement bindToSymbol(@NotNull OCSymbol symbol) {
    throw new UnsupportedOperationException();
  }
}
