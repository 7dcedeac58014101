/*
 * Decides whether a mark-root action is offered, based on which project view pane is currently
 * shown.
 */
package com.jetbrains.cidr.project;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class AppCodeMarkRootActionAvailability implements CidrMarkRootActionAvailability {
	@Override
	public boolean isAvailable(@NotNull Project project) {
		AbstractProjectViewPane currentPane = ProjectView.getInstance(project).getCurrentProjectViewPane();
		// With no current pane the id is null, which never equals "ProjectPane", so the action
		// stays available.
		String paneId = currentPane == null ? null : currentPane.getId();
		return !"ProjectPane".equals(paneId);
	}
}
