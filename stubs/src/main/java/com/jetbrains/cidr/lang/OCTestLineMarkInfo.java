// Stand-in for the C/C++ language engine's OCTestLineMarkInfo: what a test gutter mark shows.
package com.jetbrains.cidr.lang;

import org.jetbrains.annotations.NotNull;

public interface OCTestLineMarkInfo {
  @NotNull String getUrlInTestTree();

  boolean isSuite();
}
