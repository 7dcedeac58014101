// Stand-in for the C/C++ language engine's OCSymbol: a named entity of the symbol tables.
package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCSymbol {
  @NotNull String getName();

  @NotNull OCSymbolKind getKind();

  @Nullable VirtualFile getContainingFile();

  @Nullable PsiFile getContainingPsiFile(@NotNull Project project);

  long getComplexOffset();

  @Nullable OCSymbol getDefinitionSymbol(@NotNull Project project);

  @NotNull com.jetbrains.cidr.lang.types.OCType getType();

  /** The element that defines the symbol; none without syntax trees. */
  @Nullable com.intellij.psi.PsiElement locateDefinition(@NotNull Project project);

  default @NotNull String getPresentableText() {
    return getName();
  }

  default @Nullable String getLocationString() {
    return null;
  }

  default @Nullable javax.swing.Icon getIcon(@NotNull Project project) {
    return null;
  }

  default boolean isSameSymbol(@Nullable OCSymbol symbol, @NotNull Project project) {
    return equals(symbol);
  }

  default boolean isDefinition() {
    return false;
  }

  default boolean isPredeclaration() {
    return false;
  }

  /** The paired declaration or definition; none without symbol tables. */
  default @Nullable OCSymbol getAssociatedSymbol(@NotNull Project project) {
    return null;
  }

  /** The text offset kept in the complex offset. */
  default int getOffset() {
    return OCSymbolOffsetUtil.getTextOffset(getComplexOffset());
  }

  /** Without the language engine no C-family file PSI is built. */
  default @Nullable com.jetbrains.cidr.lang.psi.OCFile getContainingOCFile(@NotNull Project project) {
    return null;
  }

  default @NotNull String getPresentableName() {
    return getName();
  }

  /** "function foo", "variable x": the kind in lower case, then the name. */
  default @NotNull String getNameWithKindLowercase(@NotNull OCResolveContext context) {
    return getKind().name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ') + " " + getName();
  }
  default @NotNull com.jetbrains.cidr.lang.types.OCType getResolvedType(@NotNull OCResolveContext context) {
    return getType().resolve(context);
  }

  /** Hands the symbol and its other declarations and definitions to the processor; without symbol tables only the symbol itself. */
  default boolean processSameSymbols(@NotNull com.intellij.util.Processor<? super OCSymbol> processor, @NotNull Project project) {
    return processor.process(this);
  }

  /** Whether the symbol is seen only in its own file (static, anonymous namespace); not known without symbol tables. */
  default boolean isLocalInFile(@NotNull OCResolveContext context) {
    return false;
  }

  /** The kind and name for messages, capitalized: "Instance method foo". */
  default @NotNull String getNameWithKindUppercase(@NotNull OCResolveContext context) {
    String text = getNameWithKindLowercase(context);
    return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
  }

  /** The parameters of the symbol's attribute of the name (availability and the like); the engine keeps no attributes here. */
  default @Nullable String getAttributeParameters(@NotNull String attributeName) {
    return null;
  }

  /** The icon of the symbol's kind, shown until the full icon is computed; the engine gives none here. */
  default @Nullable javax.swing.Icon getBaseIcon() {
    return null;
  }

  /** The full icon with its visibility and other marks; here the plain icon. */
  default @Nullable javax.swing.Icon computeFullIconNow(@Nullable com.intellij.psi.PsiElement element, @NotNull Project project) {
    return getIcon(project);
  }
}
