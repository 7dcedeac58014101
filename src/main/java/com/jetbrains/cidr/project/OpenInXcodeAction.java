/*
 * Menu action that opens the current project in Xcode. It is enabled only when the action event
 * carries a project and does nothing otherwise. Being DumbAware, it stays usable while indexing
 * runs.
 */
package com.jetbrains.cidr.project;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.XcodeEx;

import org.jetbrains.annotations.NotNull;

public class OpenInXcodeAction extends AnAction implements DumbAware {
	public OpenInXcodeAction() {
		super(AppCodeBundle.messagePointer("project.openInXcode"));
	}

	@Override
	public void update(@NotNull AnActionEvent e) {
		final Project project = e.getData(CommonDataKeys.PROJECT);
		e.getPresentation().setEnabled(project != null);
	}

	@Override
	public void actionPerformed(@NotNull final AnActionEvent e) {
		final Project project = e.getData(CommonDataKeys.PROJECT);
		// The project is read again here rather than trusted from update, and a missing one makes
		// the action a no-op.
		if (project != null) {
			XcodeEx.openProjectInXcode(project);
		}
	}
}
