/*
 * Models a framework or library produced by a native target of an Xcode project. It ties a name to
 * the target, that target's build settings and a fixed set of header files. Equality and hashing
 * add the target to the inherited checks, and getId joins the name and the target id. For
 * framework targets, the module map lookup first tries the module map file from the build settings
 * and otherwise falls back to the inherited lookup.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil;
import com.jetbrains.cidr.lang.workspace.headerRoots.ExplicitFramework;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

public class LocalFramework extends ExplicitFramework {
  @NotNull private final Set<VirtualFile> myHeaders;
  @NotNull private final PBXNativeTarget myTarget;
  @NotNull private final XCBuildSettings myBuildSettings;

  public LocalFramework(@NotNull Project project, @NotNull PBXNativeTarget target, @NotNull XCBuildSettings buildSettings, @NotNull @NlsSafe String name, @NotNull List<VirtualFile> allHeaderFiles) {
    super(project, name);
    myTarget = target;
    // The list is copied, so later changes to the caller's list do not show here. LinkedHashSet
    // removes duplicate headers while keeping first-seen order, and the unmodifiable wrapper
    // blocks edits through getHeaders.
    myHeaders = Collections.unmodifiableSet(new LinkedHashSet<>(allHeaderFiles));
    myBuildSettings = buildSettings;
  }

  @NotNull
  public PBXNativeTarget getTarget() {
    return myTarget;
  }

  @Override
  @NotNull
  @UnmodifiableView
  public Collection<VirtualFile> getHeaders() {
    return myHeaders;
  }

  @NotNull
  public XCBuildSettings getBuildSettings() {
    return myBuildSettings;
  }

  @NotNull
  @NonNls
  public String getId() {
    // For example, the name "Core" with a target id string "ABC" gives "Core:ABC". The same name
    // under two targets therefore gets two distinct ids.
    return getName() + ":" + myTarget.getId().asString();
  }

  @Override
  @Nullable
  public VirtualFile getModuleMapBaseDirectory() {
    // findFile is called with refresh false, so a project directory not yet known to the VFS gives
    // null.
    return VfsUtil.findFile(XcodeMetaData.getInstance(getProject()).getProjectPath(), false);
  }

  @Override
  @Nullable
  public VirtualFile findModuleMapVirtualFile() {
    // The method must be called under read access, and the assertion fails otherwise.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Only non-library, that is framework, targets consult the build-setting module map.
    if (isLibrary()) return super.findModuleMapVirtualFile();

    File ioFile = myBuildSettings.getModuleMapFile();
    if (ioFile == null) return super.findModuleMapVirtualFile();

    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(ioFile);
    // findFileByIoFile can return null for a missing file. Any file rejected by checkModuleMapFile
    // falls back to the inherited lookup.
    if (ModuleMapUtil.checkModuleMapFile(file)) return file;
    return super.findModuleMapVirtualFile();
  }

  @Override
  public boolean isLibrary() {
    return !myTarget.isFramework();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The cast runs only after the inherited equality check has passed.
    if (!super.equals(o)) return false;

    LocalFramework framework = (LocalFramework)o;

    if (!myTarget.equals(framework.myTarget)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // The target is mixed in so that equal objects, which share a target, also hash equally.
    result = 31 * result + myTarget.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "LocalFramework: [" + getName() + ": " + myTarget.getName() + "]";
  }
}
