/*
 * Opens an existing Xcode project through a file chooser. The user may pick a project or workspace
 * file, or a folder holding exactly one workspace or, failing that, exactly one project file. The
 * chooser's selectability check and the completion callback both use the helper from
 * XcodeProjectOpenProcessor and findProjectFile, so a folder the dialog lets through resolves to
 * the file that gets opened. On the welcome screen, update only swaps icons.
 */
package com.jetbrains.cidr.project;

import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.actions.OpenProjectFileChooserDescriptor;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.impl.welcomeScreen.FlatWelcomeFrame;
import com.intellij.openapi.wm.impl.welcomeScreen.NewWelcomeScreen;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.fileTypes.XcodeProjFileType;
import com.jetbrains.cidr.fileTypes.XcodeWorkspaceFileType;
import com.jetbrains.cidr.lang.OCLog;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OpenXcodeProjectAction extends AnAction implements DumbAware {

	public OpenXcodeProjectAction() {
		super(
				IdeBundle.messagePointer("title.open.project"),
				AppCodeBundle.messagePointer("open.an.existing.xcode.project"),
				AllIcons.Actions.MenuOpen
		);
	}

	@Override
	public void update(@NotNull AnActionEvent e) {
		if (NewWelcomeScreen.isNewWelcomeScreen(e)) {
			Presentation presentation = e.getPresentation();
			presentation.setIcon(AllIcons.Actions.MenuOpen);
			// On the tabbed welcome screen the generic open icon set just above is replaced by
			// welcome-specific icons.
			if (FlatWelcomeFrame.USE_TABBED_WELCOME_SCREEN) {
				presentation.setIcon(AllIcons.Welcome.Open);
				presentation.setSelectedIcon(AllIcons.Welcome.OpenSelected);
			}
		}
	}

	@Override
	public void actionPerformed(@NotNull AnActionEvent e) {
		FileChooserDescriptor descriptor = new OpenProjectFileChooserDescriptor(true, false) {
			@Override
			public boolean isFileSelectable(@NotNull VirtualFile file) {
				return canOpenProject(file);
			}
		};
		Project project = e.getData(CommonDataKeys.PROJECT);
		FileChooser.chooseFiles(descriptor, project, null, files -> {
			// Only the first chosen file is used. Anything that is not itself supported passed
			// canOpenProject as a folder, so it is resolved to its single workspace or project
			// file, and nothing opens if that lookup fails.
			VirtualFile file = files.get(0);
			if (!XcodeProjectOpenProcessor.getHelper().isSupportedFile(file)) {
				OCLog.LOG.assertTrue(file.isDirectory());
				final VirtualFile projectFile = findProjectFile(file);
				if (projectFile == null) {
					return;
				}
				file = projectFile;
			}
			ProjectUtil.openOrImport(file.toNioPath());
		});
	}

	public static boolean canOpenProject(VirtualFile file) {
		// && binds tighter than ||, so a folder qualifies only when findProjectFile finds one
		// candidate in it.
		return XcodeProjectOpenProcessor.getHelper().isSupportedFile(file) || file.isDirectory() && findProjectFile(file) != null;
	}

	@Nullable
	public static VirtualFile findProjectFile(@NotNull VirtualFile projectDir) {
		// Only direct children are searched, so a project nested deeper is not found.
		final VirtualFile[] files = projectDir.getChildren();
		// Workspaces take priority: one workspace plus one project file returns the workspace,
		// while two workspaces return null without looking at project files. With no workspace,
		// two project files also return null.
		final List<VirtualFile> workspaces = findFiles(files, XcodeWorkspaceFileType.INSTANCE);
		if (workspaces.size() == 1) {
			return workspaces.get(0);
		}
		if (workspaces.size() > 1) {
			return null;
		}
		final List<VirtualFile> projectFiles = findFiles(files, XcodeProjFileType.INSTANCE);
		if (projectFiles.size() == 1) {
			return projectFiles.get(0);
		}
		return null;
	}

	@NotNull
	private static List<VirtualFile> findFiles(final VirtualFile @NotNull [] files, @NotNull final FileType fileType) {
		return ContainerUtil.filter(files, file -> FileTypeRegistry.getInstance().isFileOfType(file, fileType));
	}
}
