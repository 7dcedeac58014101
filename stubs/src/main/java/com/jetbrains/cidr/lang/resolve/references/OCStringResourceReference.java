// Stand-in for the C/C++ language engine's reference from a string literal to a key of a strings table; with no
// index of the tables here it resolves to nothing and finds no language missing.
package com.jetbrains.cidr.lang.resolve.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class OCStringResourceReference implements PsiReference {
  private static final String DEFAULT_TABLE = "Localizable";

  private final PsiElement myElement;
  private final @Nullable String myTableName;

  public OCStringResourceReference(@NotNull PsiElement element, @Nullable String tableName) {
    myElement = element;
    myTableName = tableName;
  }

  public @Nullable String getTableName() {
    return myTableName;
  }

  /** The strings file the key is looked up in: the named table, else the default one. */
  public @NotNull String getTableFileName() {
    return (myTableName != null ? myTableName : DEFAULT_TABLE) + ".strings";
  }

  /** The languages whose table lacks the key; none without an index of the tables. */
  public @NotNull List<String> getNotLocalizedLanguages() {
    return List.of();
  }

  /** The strings tables of the languages that lack the key; none without an index of the tables. */
  public @NotNull List<com.jetbrains.cidr.lang.psi.OCStringsFile> getNotLocalizedFiles() {
    return List.of();
  }

  @Override
  public @NotNull PsiElement getElement() {
    return myElement;
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    String text = myElement.getText();
    int length = text == null ? 0 : text.length();
    return text != null && length >= 2 && text.endsWith("\"") ? new TextRange(text.indexOf('"') + 1, length - 1) : new TextRange(0, length);
  }

  @Override
  public @Nullable PsiElement resolve() {
    return null;
  }

  /** The key: the literal's text inside its quotes. */
  @Override
  public @NotNull String getCanonicalText() {
    String text = myElement.getText();
    return text == null ? "" : getRangeInElement().substring(text);
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    return false;
  }
}
