// Stand-in for the C/C++ language engine's OCStructInheritorsSearch: the structs deriving from a struct, through the symbol tables, which are not here.
package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.EmptyQuery;
import com.intellij.util.Query;
import com.jetbrains.cidr.lang.symbols.OCQualifiedName;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both searches return an empty query whatever their arguments, so no inheritors are ever found;
 * SearchParameters only holds its four values, and neither search reads it.
 */
public final class OCStructInheritorsSearch {
  private OCStructInheritorsSearch() {
  }

  /** What to search: the base struct's name, where, and from which file. */
  public static class SearchParameters {
    private final GlobalSearchScope myScope;
    private final OCQualifiedName myStructName;
    private final PsiFile myFile;
    private final Project myProject;

    public SearchParameters(@NotNull GlobalSearchScope scope, @Nullable OCQualifiedName structName, @Nullable PsiFile file, @NotNull Project project) {
      myScope = scope;
      myStructName = structName;
      myFile = file;
      myProject = project;
    }

    public @NotNull GlobalSearchScope getScope() {
      return myScope;
    }

    public @Nullable OCQualifiedName getStructName() {
      return myStructName;
    }

    public @Nullable PsiFile getFile() {
      return myFile;
    }

    public @NotNull Project getProject() {
      return myProject;
    }
  }

  public static @NotNull Query<OCStructSymbol> search(@NotNull OCStructSymbol struct, @Nullable PsiElement context) {
    return new EmptyQuery<>();
  }

  public static @NotNull Query<OCStructSymbol> search(@Nullable OCQualifiedName structName, @NotNull GlobalSearchScope scope, @Nullable PsiFile file,
                                                     @NotNull Project project) {
    return new EmptyQuery<>();
  }
}
