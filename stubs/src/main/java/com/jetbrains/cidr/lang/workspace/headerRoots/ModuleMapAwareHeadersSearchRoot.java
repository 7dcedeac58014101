// Stand-in for the C/C++ language engine's ModuleMapAwareHeadersSearchRoot: a header root that knows its own module map.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPathResolver;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ModuleMapAwareHeadersSearchRoot {
  @Nullable VirtualFile findModuleMapVirtualFile();

  @NotNull ModuleMapPathResolver createModuleMapPathResolver();
}
