/*
 * Presents the header files of an Xcode project file as one custom headers root. The root is
 * anchored at the project or workspace file and has the USER kind. It also offers the project's
 * referenced frameworks as candidate module map locations.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.workspace.headerRoots.CustomHeadersRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.ModuleMapLocationProvider;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class ProjectHeadersRoot extends CustomHeadersRoot implements ModuleMapLocationProvider {
  public ProjectHeadersRoot(@NotNull PBXProjectFile xcodeProject) {
    // The project's files are copied into a list and filtered down to non-directories whose names
    // are header file names.
    super(xcodeProject.getProject(), XcodeMetaData.getInstance(xcodeProject.getProject()).getProjectOrWorkspaceFile(),
          ContainerUtil.filter(new ArrayList<>(xcodeProject.getFiles()), file -> !file.isDirectory() && OCFileTypeHelpers.isHeaderFile(file.getName())),
          HeadersSearchPath.Kind.USER);
  }

  public ProjectHeadersRoot(@NotNull ProjectHeadersRoot root, boolean legacyUserAsLibrary) {
    // The project, anchor file and header list are reused, and only the kind changes. The flag is
    // negated before fromBoolean, so passing true yields the kind for fromBoolean(false).
    super(root.getProject(), root.getVirtualFile(), root.myHeaders, HeadersSearchPath.Kind.fromBoolean(!legacyUserAsLibrary));
  }

  @Override
  @Nls
  public String getPresentableName() {
    return AppCodeBundle.message("header.search.root.project");
  }

  @Override
  @NotNull
  public Collection<? extends HeadersSearchRoot> getPossibleModuleMapLocations() {
    // Module maps are looked for among the frameworks that XcodeMetaData reports as referenced by
    // this project.
    return XcodeMetaData.getInstance(myProject).getReferencedFrameworks();
  }
}
