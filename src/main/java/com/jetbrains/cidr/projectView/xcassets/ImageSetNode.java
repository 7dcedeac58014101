/*
 * Shows an asset-catalog image set as a leaf node backed by the set's folder. The node claims that
 * folder and every file under it.
 */
package com.jetbrains.cidr.projectView.xcassets;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSet;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * An image set of an asset catalog in the Xcode view, shown by the name of its folder without the extension.
 */
public class ImageSetNode extends ProjectViewNode<ImageSet> {
  public ImageSetNode(Project project, @NotNull ImageSet imageSet) {
    // The view settings are passed as null.
    super(project, imageSet, null);
  }

  @NotNull
  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    // A leaf, so the image files inside the set are not listed.
    return Collections.emptyList();
  }

  @Override
  public VirtualFile getVirtualFile() {
    return getValue().getDirectory().getVirtualFile();
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    // Passing false means the folder itself counts as contained.
    return VfsUtilCore.isAncestor(getVirtualFile(), file, false);
  }

  @Override
  protected void update(@NotNull PresentationData presentation) {
    // Shows the folder name without its extension, so a folder "Logo.imageset" is shown as "Logo".
    presentation.addText(getVirtualFile().getNameWithoutExtension(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }
}
