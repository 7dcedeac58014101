/*
 * Listens to application-wide file system events and forwards file encoding changes to the Xcode
 * project models of the open projects. For each batch of events, it collects the paths whose
 * "encoding" property changed into a map from project to path. The project returned for a file by
 * PBXReference.clearUpdatingEncodingFromModel is left out for that path. Then updateEncodings
 * passes each project's paths to the manipulator of every Xcode project file in it.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.messages.MessageBusConnection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class XcodeProjectEncodingsTracker {
  public XcodeProjectEncodingsTracker() {
    final MessageBusConnection connection = ApplicationManager.getApplication().getMessageBus().connect();
    connection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        // The map is set-based, so a path that changes several times in one batch is sent to each
        // project only once.
        final MultiMap<Project, String> changedEncodings = MultiMap.createSet();

        // The open projects are read once per batch, so every event in the batch is checked
        // against the same project list.
        final Project[] openProjects = ProjectManager.getInstance().getOpenProjects();

        for (VFileEvent eachEvent : events) {
          if (eachEvent instanceof VFilePropertyChangeEvent) {
            if (Objects.equals("encoding", ((VFilePropertyChangeEvent)eachEvent).getPropertyName())) {
              final VirtualFile file = eachEvent.getFile();
              if (file != null) {
                // Called once for each file with an encoding change, even when no project is open.
                // The project it returns is the only one skipped for this path.
                final Project updatedByProject = PBXReference.clearUpdatingEncodingFromModel(file);

                for (Project eachProject : openProjects) {
                  if (updatedByProject != eachProject) {
                    changedEncodings.putValue(eachProject, eachEvent.getPath());
                  }
                }
              }
            }
          }
        }

        // Called even when nothing was collected; with an empty map the loop below simply does
        // nothing.
        updateEncodings(changedEncodings);
      }
    });
  }

  private static void updateEncodings(MultiMap<Project, String> changedEncodings) {
    for (Map.Entry<Project, Collection<String>> each : changedEncodings.entrySet()) {
      final XcodeMetaData xcodeMetaData = XcodeMetaData.getInstance(each.getKey());

      for (PBXProjectFile eachProjectFile : xcodeMetaData.getAllProjects()) {
        // Each Xcode project file in a project receives the project's whole set of changed paths,
        // not only the paths that belong to it.
        eachProjectFile.getManipulator().updateEncodings(each.getValue());
      }
    }
  }
}
