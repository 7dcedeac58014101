/*
 * Supplies default VCS roots for an Xcode-based project from its loaded Xcode metadata. Under a
 * read action, getProjectRoots gathers each project's base directory and .xcodeproj, the workspace
 * file and, for directory-based projects, the settings store directory. getDefaultVcsRoots then
 * keeps only the directories. A listener subscribed in the constructor schedules a root-mapping
 * update whenever a workspace change reports changed projects, so the roots follow edits to the
 * Xcode model.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilterDescendantVirtualFiles;
import com.intellij.openapi.vcs.impl.DefaultVcsRootPolicy;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.project.ProjectKt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.XCWorkspaceFile;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.model.XcodeProjectEvent;
import com.jetbrains.cidr.xcode.model.XcodeProjectListener;
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class OCDefaultVcsRootPolicy extends DefaultVcsRootPolicy {
  OCDefaultVcsRootPolicy(@NotNull Project project) {
    super(project);
    XcodeProjectListener listener = new MyProjectListener();
    MessageBusConnection myConnection = myProject.getMessageBus().connect();
    XcodeProjectTrackers.subscribe(myConnection, listener);
  }

  @Override
  public @NotNull Collection<VirtualFile> getDefaultVcsRoots() {
    // Non-directory entries are dropped here, after the read action, so only folders become roots.
    return ContainerUtil.filter(getProjectRoots(), file -> file.isDirectory());
  }

  private Set<VirtualFile> getProjectRoots() {
    return ReadAction.compute(
      () -> {
        // A disposed project or uninitialized metadata yields no roots rather than failing. Later
        // workspace events with changed projects schedule a fresh update.
        if (myProject.isDisposed()) {
          return Collections.emptySet();
        }
        XcodeMetaData metaData = XcodeMetaData.getInstance(myProject);
        if (!metaData.isInitialized()) return Collections.emptySet();
        Collection<PBXProjectFile> projects = metaData.getAllProjects();
        List<VirtualFile> result = new ArrayList<>();
        for (PBXProjectFile project : projects) {
          result.add(project.getBaseDir());
          result.add(project.getXcodeProjFile());
        }
        XCWorkspaceFile file = metaData.getWorkspaceFile();
        if (file != null) {
          result.add(file.getXCWorkspaceFile());
        }
        if (ProjectKt.isDirectoryBased(myProject)) {
          Path ideaDir = ProjectKt.getStateStore(myProject).getDirectoryStorePath();
          VirtualFile virtualFile = ideaDir == null ? null : LocalFileSystem.getInstance().findFileByNioFile(ideaDir);
          if (virtualFile != null) {
            result.add(virtualFile);
          }
        }
        // Entries nested inside another entry are pruned, so an App.xcodeproj inside its project's
        // base directory does not become a separate root. The HashSet then removes any duplicates.
        FilterDescendantVirtualFiles.filter(result);
        return new HashSet<>(result);
      });
  }

  private class MyProjectListener implements XcodeProjectListener {
    @Override
    public void workspaceChanged(XcodeProjectEvent event) {
      if (event.getProjectsChanged()) {
        scheduleMappedRootsUpdate();
      }
    }
  }

  @Override
  public String getProjectConfigurationMessage() {
    // Only directory-based projects contribute their settings directory, so the message mentions
    // it only in that case.
    if (ProjectKt.isDirectoryBased(myProject)) {
      return AppCodeBundle.message("all.project.folders.and.idea.directory.contents");
    }
    return AppCodeBundle.message("all.project.folders");
  }
}
