// Stand-in for the C/C++ language engine's OCClassSymbol: an Objective-C class or category.
package com.jetbrains.cidr.lang.symbols.objc;

import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCClassSymbol extends OCSymbol {
  @Nullable String getCategoryName();

  /** Without symbol tables a class has no members to walk. */
  default <T extends OCMemberSymbol> boolean processMembersInAllCategories(@Nullable String name, @NotNull Class<T> kind,
                                                                         @NotNull com.intellij.util.Processor<? super T> processor,
                                                                         @NotNull com.intellij.openapi.project.Project project) {
    return true;
  }

  /** Without symbol tables no superclass chain is known. */
  default boolean isSubclass(@NotNull OCClassSymbol superClass, @NotNull com.intellij.openapi.project.Project project) {
    return false;
  }

  /** Without symbol tables no @implementation is found. */
  default @Nullable OCImplementationSymbol getMainImplementation(@NotNull com.intellij.openapi.project.Project project) {
    return null;
  }

  /** Without symbol tables a class has no members to walk. */
  default <T extends OCMemberSymbol> boolean processMembers(@Nullable String name, @NotNull Class<T> kind,
                                                           @NotNull com.intellij.util.Processor<? super T> processor) {
    return true;
  }

  default boolean processMembers(@Nullable String name, @NotNull com.intellij.util.Processor<? super OCMemberSymbol> processor) {
    return true;
  }

  /** The @implementation of the class, as {@link #getMainImplementation} finds it. */
  default @Nullable OCImplementationSymbol getImplementation(@NotNull com.intellij.openapi.project.Project project) {
    return getMainImplementation(project);
  }

  /** Without symbol tables no @interface is found. */
  default @Nullable OCSymbol getMainInterface(@NotNull com.intellij.openapi.project.Project project) {
    return null;
  }

  /** Whether the other symbol is this class, or another declaration (interface, implementation, category) of it. */
  default boolean isSameClass(@NotNull OCClassSymbol other) {
    return getName().equals(other.getName());
  }

  /** The type the class names; the flag is passed on to nothing here, the engine's resolve is not stood in. */
  default @NotNull com.jetbrains.cidr.lang.types.OCType getResolvedType(@NotNull com.jetbrains.cidr.lang.symbols.OCResolveContext context, boolean flag) {
    return getResolvedType(context);
  }
}
