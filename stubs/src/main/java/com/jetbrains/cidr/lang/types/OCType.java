// Stand-in for the C/C++ language engine's OCType: a C-family type.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCType {
  @Nullable String getName();

  @NotNull OCType resolve(@NotNull OCResolveContext context);

  @NotNull String getCanonicalName(@NotNull OCResolveContext context);

  default boolean isPointerToString() {
    return false;
  }

  default boolean isPointer() {
    return this instanceof OCPointerType;
  }
  /** Whether values of the type are integers; the numeric types of the stand-in carry their C name. */
  default boolean isIntegerCompatible(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.symbols.OCResolveContext context) {
    OCType type = resolve(context);
    return type instanceof OCNumericType && !java.util.Set.of("float", "double", "long double").contains(type.getName());
  }
  default boolean isNumberCompatible(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.symbols.OCResolveContext context) {
    return resolve(context) instanceof OCNumericType;
  }

  default @NotNull OCType resolve(@org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement context, boolean ignoringImports) {
    return this;
  }
  default @NotNull OCType resolve(@NotNull OCResolveContext context, boolean ignoringImports) {
    return resolve(context);
  }
  default boolean isVoid() {
    return this instanceof OCVoidType;
  }
  default @NotNull OCType accept(@NotNull com.jetbrains.cidr.lang.types.visitors.OCTypeCloneVisitor visitor) {
    return visitor.visitType(this);
  }
  default @NotNull OCType transformType(@NotNull com.jetbrains.cidr.lang.types.visitors.OCTypeCloneVisitor visitor) {
    return accept(visitor);
  }
  /** The const / volatile qualifiers as bits; none here. */
  default int getCVQualifiers() {
    return 0;
  }
  default @NotNull OCType cloneWithCVQualifiers(int cvQualifiers, @NotNull com.intellij.openapi.project.Project project) {
    return this;
  }
  default boolean equals(@org.jetbrains.annotations.Nullable OCType other, @NotNull OCResolveContext context) {
    return equals(other);
  }
  default boolean isUnresolved(@NotNull OCResolveContext context) {
    return false;
  }
  default @NotNull OCTypeCompatibility checkCompatible(@org.jetbrains.annotations.Nullable OCType type, @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement element,
                                                      @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement context, @NotNull OCResolveContext resolveContext) {
    return OCTypeCompatibility.INCOMPATIBLE;
  }
  /** The text of a value of the type to return; none is known here. */
  default @NotNull String getDefaultValue(@NotNull OCResolveContext context) {
    return "";
  }

  default boolean equalsAfterResolving(@org.jetbrains.annotations.Nullable OCType other, @NotNull OCResolveContext context) {
    return other != null && resolve(context).equals(other.resolve(context), context);
  }
  /** The name to show for the type where the given element uses it; the stand-in has no scopes, so the type's own name. */
  default @Nullable String getBestNameInContext(@org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement context) {
    return getName();
  }

  /** The type where the element stands; the stand-in keeps types as they are. */
  default @NotNull OCType resolve(@NotNull com.intellij.psi.PsiElement context) {
    return resolve(context, false);
  }

  /** The type at the end of pointer and reference chains. */
  default @NotNull OCType getTerminalType() {
    return this instanceof OCPointerType ? ((OCPointerType)this).getRefType().getTerminalType() : this;
  }
}
