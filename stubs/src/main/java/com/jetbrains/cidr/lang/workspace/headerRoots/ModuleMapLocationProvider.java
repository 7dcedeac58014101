// Stand-in for the C/C++ language engine's ModuleMapLocationProvider: a header root that names the roots its module maps may lie in.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface ModuleMapLocationProvider {
  @NotNull Collection<? extends HeadersSearchRoot> getPossibleModuleMapLocations();
}
