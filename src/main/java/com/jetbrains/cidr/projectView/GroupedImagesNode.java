/*
 * Shows several image file nodes that share one base name as a single project-view node. The
 * children are the per-file XcodeViewNode instances that GroupedImagesProvider collects. The first
 * child stands in for all weighting and sorting, so the group sorts where that image would.
 * Containment, file status and filter matching are answered by scanning the children, while
 * navigation goes to the file reference held as the node value.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.navigation.NavigationItemFileStatus;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.XcodeGroupedImageNaming;
import com.jetbrains.cidr.xcode.model.PBXFileReference;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GroupedImagesNode extends ProjectViewNode<PBXFileReference> {
  private final Collection<XcodeViewNode> myChildren;
  private final XcodeViewNode myFirstImage;

  public GroupedImagesNode(final Project project, @NotNull final PBXFileReference value, final ViewSettings viewSettings, final Collection<XcodeViewNode> children) {
    super(project, value, viewSettings);
    myChildren = children;
    // The children must not be empty, because the weight and sort methods below all dereference
    // this first element.
    myFirstImage = ContainerUtil.getFirstItem(children);
  }

  @NotNull
  @Override
  public Collection<XcodeViewNode> getChildren() {
    return myChildren;
  }

  @Override
  public boolean contains(@NotNull final VirtualFile file) {
    for (AbstractTreeNode child : myChildren) {
      final ProjectViewNode projectViewNode = (ProjectViewNode) child;
      if (projectViewNode.contains(file)) return true;
    }

    return false;
  }

  @Override
  public int getWeight() {
    // Weight and the sort keys below delegate to the first image, so grouping keeps that image's
    // place among its siblings.
    return myFirstImage.getWeight();
  }

  @Override
  public int getTypeSortWeight(final boolean sortByType) {
    return myFirstImage.getTypeSortWeight(sortByType);
  }

  @Nullable
  @Override
  public Comparable getTypeSortKey() {
    return myFirstImage.getTypeSortKey();
  }

  @Nullable
  @Override
  public Comparable getSortKey() {
    return myFirstImage.getSortKey();
  }

  @Nullable
  @Override
  public Comparable getManualOrderKey() {
    return myFirstImage.getManualOrderKey();
  }

  @Override
  public void update(@NotNull final PresentationData presentation) {
    // The label is the base name derived from the value's display name, and the location shows the
    // child count: three children give "3 sizes". The icon is the one registered for png.
    presentation.setPresentableText(XcodeGroupedImageNaming.iconBaseName(getValue().getDisplayName()));
    presentation.setLocationString(myChildren.size() + " sizes");
    presentation.setIcon(FileTypeManager.getInstance().getFileTypeByExtension("png").getIcon());
  }

  @Override
  public void navigate(final boolean requestFocus) {
    // Only the reference passed as the value is opened, not the other sizes; nothing happens if it
    // has no PSI element.
    final PsiFileSystemItem psi = getValue().findPsiElement();
    if (psi != null) psi.navigate(requestFocus);
  }

  @Override
  public boolean canNavigate() {
    final PsiFileSystemItem psi = getValue().findPsiElement();
    return psi != null && psi.canNavigate();
  }

  @Override
  public boolean canNavigateToSource() {
    final PsiFileSystemItem psi = getValue().findPsiElement();
    return psi != null && psi.canNavigateToSource();
  }

  public FileStatus getFileStatus() {
    // Returns the first child status other than NOT_CHANGED, so one changed image marks the whole
    // group. The result is NOT_CHANGED only if every child is unchanged.
    for (AbstractTreeNode child : myChildren) {
      final FileStatus fileStatus = NavigationItemFileStatus.get(child);
      if (fileStatus != FileStatus.NOT_CHANGED) return fileStatus;
    }

    return FileStatus.NOT_CHANGED;
  }

  @Override
  public boolean canHaveChildrenMatching(final Condition<? super PsiFile> condition) {
    for (XcodeViewNode child : myChildren) {
      if (child.canHaveChildrenMatching(condition)) return true;
    }

    return false;
  }
}
