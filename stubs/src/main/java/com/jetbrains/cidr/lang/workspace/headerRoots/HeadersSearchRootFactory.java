// Stand-in for the C-family language engine's HeadersSearchRootFactory: the search path a header search root stands for.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.vfs.VfsUtilCore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HeadersSearchRootFactory {
  private HeadersSearchRootFactory() {
  }

  /** The path of an included-headers root (with its kind and recursion) or of a header map; null for other roots. */
  public static @Nullable HeadersSearchPath fromSearchRoot(@NotNull HeadersSearchRoot root) {
    if (root instanceof IncludedHeadersRoot) {
      IncludedHeadersRoot included = (IncludedHeadersRoot)root;
      return new HeadersSearchPath(VfsUtilCore.urlToPath(included.getUrl()), included.isRecursive(), included.getKind());
    }
    if (root instanceof HeaderMapRoot) {
      return new HeadersSearchPath(VfsUtilCore.urlToPath(((HeaderMapRoot)root).getUrl()), root.getKind());
    }
    return null;
  }
}
