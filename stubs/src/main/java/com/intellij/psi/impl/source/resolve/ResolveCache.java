// Stand-in for the host platform's ResolveCache: caches what references resolve to; this stand-in keeps no cache and resolves each time.
package com.intellij.psi.impl.source.resolve;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;

public class ResolveCache {
  private static final ResolveCache INSTANCE = new ResolveCache();

  public interface PolyVariantResolver<T extends PsiPolyVariantReference> {
    ResolveResult @NotNull [] resolve(@NotNull T t, boolean incompleteCode);
  }

  public static @NotNull ResolveCache getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public <T extends PsiPolyVariantReference> ResolveResult @NotNull [] resolveWithCaching(@NotNull T ref,
                                                                                         @NotNull PolyVariantResolver<T> resolver,
                                                                                         boolean needToPreventRecursion,
                                                                                         boolean incompleteCode) {
    return resolver.resolve(ref, incompleteCode);
  }

  /** Drops the cached resolve results; none are kept here. */
  public void clearCache(boolean isPhysical) {
  }
}
