/*
 * Project open processor for Xcode project and workspace files. A single static helper, keyed by a
 * user-data key built from XcodeMetaData's class name, decides which files are supported by
 * mapping their names to registered file types, and performs the actual opening. Every processor
 * instance and the static getHelper accessor share that helper.
 */
package com.jetbrains.cidr.project;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.CidrProjectOpenProcessor;
import com.jetbrains.cidr.ProjectOpenHelper;
import com.jetbrains.cidr.fileTypes.XcodeProjFileType;
import com.jetbrains.cidr.fileTypes.XcodeWorkspaceFileType;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeProjectOpenProcessor extends CidrProjectOpenProcessor {
	private static final Key<VirtualFile> FILE_TO_OPEN_KEY = Key.create(XcodeMetaData.class.getName() + ".FILE_TO_OPEN_KEY");
	private static final ProjectOpenHelper<VirtualFile> ourProjectOpenHelper = new ProjectOpenHelper<>(
			FILE_TO_OPEN_KEY,
			new ProjectOpenHelper.SupportedFileChecker() {
				@Override
				public boolean isSupportedFile(@NotNull VirtualFile file) {
					// Both overloads judge a file by its name alone, so a directory named like a
					// project or workspace counts as supported too.
					return isSupportedFile(FileTypeRegistry.getInstance().getFileTypeByFileName(file.getNameSequence()));
				}

				@Override
				public boolean isSupportedFile(@NotNull String fileName) {
					return isSupportedFile(FileTypeRegistry.getInstance().getFileTypeByFileName(fileName));
				}

				private boolean isSupportedFile(@NotNull FileType type) {
					return type == XcodeProjFileType.INSTANCE || type == XcodeWorkspaceFileType.INSTANCE;
				}
			}
	);

	@NotNull
	public static XcodeProjectOpenProcessor getInstance() {
		// Returns a new processor on each call; instances behave alike because they all wrap the
		// shared static helper.
		return new XcodeProjectOpenProcessor();
	}

	public XcodeProjectOpenProcessor() {
		super(ourProjectOpenHelper);
	}

	@Override
	@Nls
	@NotNull
	public String getName() {
		return AppCodeBundle.message("xcode");
	}

	@NotNull
	public static ProjectOpenHelper<VirtualFile> getHelper() {
		return ourProjectOpenHelper;
	}

	@Override
	public boolean isStrongProjectInfoHolder() {
		return true;
	}

	@Override
	@Nullable
	public Project doOpenProject(@NotNull VirtualFile virtualFile, @Nullable Project projectToClose, final boolean forceOpenInNewFrame) {
		// The chosen project or workspace (or the one in the chosen folder) is passed both as the target and as
		// the helper's payload stored under the file-to-open key.
		VirtualFile file = ourProjectOpenHelper.findSupportedSubFile(virtualFile);
		// A null from the sub-file lookup means nothing supported was found, and no project is
		// opened.
		return file == null ? null : ourProjectOpenHelper.openProject(file, projectToClose, forceOpenInNewFrame, file);
	}
}
