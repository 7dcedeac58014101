package com.jetbrains.cidr.lang.autoImport;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.autoImport.OCAutoImportHelper.ImportSpecification;
import com.jetbrains.cidr.lang.hmap.OCHeaderMap;
import com.jetbrains.cidr.lang.hmap.OCHeaderMaps;
import com.jetbrains.cidr.lang.preprocessor.OCResolveRootAndConfiguration;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeaderMapRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import org.jetbrains.annotations.NotNull;

/** The ways of including a header that every kind of header search root gives. Each returns false once the processor stops. */
public final class OCDefaultAutoImportHelper {
  private OCDefaultAutoImportHelper() {
  }

  public static boolean processImportSpecification(@NotNull String path,
                                                   @NotNull HeadersSearchPath.Kind kind,
                                                   @NotNull Processor<ImportSpecification> processor) {
    return processor.process(new ImportSpecification(path, ImportSpecification.Kind.fromHeaderSearchPathKind(kind)));
  }

  /**
   * The path of the file below the root base; a recursive root also searches each directory below it, so every
   * shorter path from such a directory is offered too, the shortest first.
   */
  public static boolean processIncludedHeadersRoot(@NotNull VirtualFile file,
                                                   @NotNull VirtualFile rootBase,
                                                   boolean recursive,
                                                   @NotNull HeadersSearchPath.Kind kind,
                                                   @NotNull Processor<ImportSpecification> processor) {
    String relativePath = VfsUtilCore.getRelativePath(file, rootBase);
    if (relativePath == null) return true;
    if (recursive) {
      String path = file.getName();
      for (VirtualFile dir = file.getParent(); dir != null && !dir.equals(rootBase); dir = dir.getParent()) {
        if (!processImportSpecification(path, kind, processor)) return false;
        path = dir.getName() + "/" + path;
      }
    }
    return processImportSpecification(relativePath, kind, processor);
  }

  /** Every key of the root's header map that maps to the file. */
  public static boolean processHeaderMapRoot(@NotNull Project project,
                                             @NotNull VirtualFile fileToImport,
                                             @NotNull HeaderMapRoot root,
                                             @NotNull OCResolveRootAndConfiguration rootAndConfiguration,
                                             @NotNull Processor<ImportSpecification> processor) {
    VirtualFile mapFile = root.getVirtualFile();
    OCHeaderMap map = mapFile == null ? null : OCHeaderMaps.INSTANCE.readFromFile(mapFile);
    if (map == null) return true;
    for (String key : map.keySet()) {
      if (fileToImport.getPath().equals(map.get(key)) && !processImportSpecification(key, root.getKind(), processor)) return false;
    }
    return true;
  }
}
