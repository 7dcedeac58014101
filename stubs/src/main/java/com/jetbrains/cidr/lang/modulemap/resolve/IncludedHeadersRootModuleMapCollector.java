// Stand-in for the module map engine's collector of the roots under an included headers root that may hold module maps.
package com.jetbrains.cidr.lang.modulemap.resolve;

import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class IncludedHeadersRootModuleMapCollector implements Processor<HeadersSearchRoot> {
  private final List<HeadersSearchRoot> myRoots = new ArrayList<>();

  public IncludedHeadersRootModuleMapCollector(@NotNull IncludedHeadersRoot root) {
    myRoots.add(root);
  }

  @Override
  public boolean process(HeadersSearchRoot root) {
    if (!myRoots.contains(root)) myRoots.add(root);
    return true;
  }

  public @NotNull List<HeadersSearchRoot> getRoots() {
    return myRoots;
  }
}
