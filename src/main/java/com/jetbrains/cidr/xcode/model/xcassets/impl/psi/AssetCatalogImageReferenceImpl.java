/*
 * Resolves a JSON string literal to the file of that name in the same directory as the JSON file
 * holding the literal, and reports the literal's parent as the element to delete.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl.psi;

import com.intellij.json.psi.JsonLiteral;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.jetbrains.cidr.xcode.model.xcassets.impl.AssetCatalogUtils;
import com.jetbrains.cidr.xcode.model.xcassets.psi.AssetCatalogImageReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetCatalogImageReferenceImpl extends PsiReferenceBase<JsonLiteral> implements AssetCatalogImageReference {
  public AssetCatalogImageReferenceImpl(@NotNull JsonLiteral expression) {
    // A soft reference, so a name that does not resolve is not reported as an error.
    super(expression, true);
  }

  @Override
  @Nullable
  public PsiElement resolve() {
    JsonLiteral expression = getElement();
    PsiDirectory directory = expression.getContainingFile().getParent();
    String name = AssetCatalogUtils.expressionString(expression);
    // Gives null when no name can be read from the literal or the containing file has no parent
    // directory.
    return name != null && directory != null ? directory.findFile(name) : null;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    TextRange range = getElement().getTextRange();
    // Drops the first and last characters, the quotes: a literal "a.png" is 7 characters long,
    // giving offset 1 and length 5, which covers a.png.
    return TextRange.from(1, range.getLength() - 2);
  }

  @Nullable
  @Override
  public PsiElement getElementToDelete() {
    return getElement().getParent();
  }
}
