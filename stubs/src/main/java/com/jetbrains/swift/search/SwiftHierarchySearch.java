// Stand-in for the Swift language engine's SwiftHierarchySearch: the members a declaration overrides or implements in its
// supertypes; the search runs over the symbol tables, which are not built here, so it finds none.
package com.jetbrains.swift.search;

import com.intellij.psi.PsiElement;
import com.jetbrains.swift.psi.SwiftCallableDeclaration;
import com.jetbrains.swift.psi.SwiftTypeDeclaration;
import com.jetbrains.swift.psi.SwiftVariable;
import com.jetbrains.swift.symbols.SwiftMemberSymbol;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public final class SwiftHierarchySearch {
  private SwiftHierarchySearch() {
  }

  public static @NotNull List<SwiftMemberSymbol> getAllSuperMethods(@NotNull SwiftCallableDeclaration declaration) {
    return Collections.emptyList();
  }

  public static @NotNull List<SwiftMemberSymbol> getAllSuperFields(@NotNull SwiftVariable variable) {
    return Collections.emptyList();
  }

  public static @NotNull List<SwiftMemberSymbol> getAllSuperDeclarations(@NotNull SwiftTypeDeclaration declaration) {
    return Collections.emptyList();
  }

  public static @NotNull List<SwiftMemberSymbol> getSuperAssociatedTypes(@NotNull PsiElement element) {
    return Collections.emptyList();
  }
}
