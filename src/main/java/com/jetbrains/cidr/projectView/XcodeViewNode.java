/*
 * Builds and answers queries for project-view tree nodes backed by Xcode workspace and project
 * model objects: workspace groups and items, project references, groups, frameworks, asset
 * catalogs and folder references. getChildren picks the node kind for each child value, while
 * contains, isUnder and the framework-header helpers decide whether a file lies beneath a node by
 * walking the Xcode reference graph rather than the file system. Presentation, navigation, sorting
 * keys and equality all derive from the wrapped value, reached through getNullableValue so that
 * the private ROOT sentinel used for a null value never leaks out.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.CompoundProjectViewNodeDecorator;
import com.intellij.ide.projectView.impl.ProjectViewImpl;
import com.intellij.ide.projectView.impl.nodes.ProjectViewDirectoryHelper;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.projectView.xcassets.ImageSetNode;
import com.jetbrains.cidr.swiftpm.ui.projectView.SwiftLocalPackageNode;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.model.PBXCompositeGroup;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXObject;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.XCWorkspaceGroupItem;
import com.jetbrains.cidr.xcode.model.XCWorkspaceItem;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.model.xcassets.AssetCatalogSupport;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSet;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace;

import gnu.trove.THashSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeViewNode extends ProjectViewNode<Object> implements XcodeNode {

  /**
   * Position among siblings as assigned by the parent's getChildren; returned by
   * getManualOrderKey.
   */
  private final int myOrder;

  /**
   * Sentinel passed to the superclass when no model object is given, because the base node is
   * always built with a non-null value.
   */
  private static final Object ROOT = new Object();

  public XcodeViewNode(final Project project, @Nullable Object pbxObject, final ViewSettings viewSettings) {
    this(project, pbxObject, viewSettings, 0);
  }

  public XcodeViewNode(final Project project, @Nullable Object pbxObject, final ViewSettings viewSettings, int order) {
    super(project, ObjectUtils.notNull(pbxObject, ROOT), viewSettings);
    myOrder = order;
  }

  @Override
  public boolean contains(@NotNull final VirtualFile file) {
    // Any ancestor holding an equal value means this node repeats a value already on the path (for
    // example a project linked back into itself), so it claims no files and tree searches stop
    // descending here.
    final Object value = getNullableValue();
    for (AbstractTreeNode parent = getParent(); parent != null; parent = parent.getParent()) {
      if (ComparatorUtil.equalsNullable(parent.getValue(), value)) {
        return false;
      }
    }

    // A workspace group claims every file, so searches always descend into it.
    if (value instanceof XCWorkspaceGroupItem) {
      return true;
    }

    if (value instanceof PBXReference && isUnder((PBXReference)value, file, myProject)) {
      return true;
    }

    return containsFrameworkForHeader(this, file);
  }

  @Nullable
  Object getNullableValue() {
    // Maps the ROOT sentinel back to null; every value-based query except getChildren,
    // extractPsiFromValue, equals and hashCode reads through this.
    return ObjectUtils.nullizeByCondition(getValue(), o -> o == ROOT);
  }

  public static boolean isUnder(@NotNull final PBXReference ref, @NotNull final VirtualFile file, @NotNull final Project project) {
    // A disposed project has no usable metadata, so nothing is reported as contained.
    if (project.isDisposed()) {
      return false;
    }

    if (isUnderReferencedSwiftPackage(ref, file, project)) return true;

    final XcodeMetaData meta = XcodeMetaData.getInstance(project);

    // Shared by all starting references, so each reference is pushed at most once across the whole
    // search, which also stops cycles between projects that reference each other.
    final Set<PBXReference> recursionGuard = new THashSet<>();

    // Depth-first walk from every reference that points at the file, upward through group parents
    // and across project boundaries, looking for ref itself by identity.
    for (final PBXReference reference : meta.findAllReferences(file)) {
      final Stack<PBXReference> queue = new Stack<>();
      if (recursionGuard.add(reference)) {
        queue.push(reference);
      }
      while (!queue.isEmpty()) {
        final PBXReference cur = queue.pop();
        if (cur == ref) {
          return true;
        }
        final PBXReference next = cur.getParent();
        if (next != null) {
          if (recursionGuard.add(next)) {
            queue.push(next);
          }
        } else {
          // At a top-level reference, the walk continues from each reference in other projects
          // that link this project file, so a file inside a sub-project counts as under the group
          // holding that sub-project.
          final PBXProjectFile projectFile = cur.getFile();

          for (final PBXReference projectRef : meta.findReferencingProjects(projectFile).values()) {
            if (recursionGuard.add(projectRef)) {
              queue.push(projectRef);
            }
          }
        }
      }
    }
    return false;
  }

  private static boolean isUnderReferencedSwiftPackage(@NotNull PBXReference ref,
                                                       @NotNull VirtualFile file,
                                                       @NotNull Project project) {
    final VirtualFile refFile = ref.findFile();

    // Finds the directory shared by ref's file and the target; for ref at /w/App and file
    // /w/Pkg/Sources/a.swift this is /w.
    final VirtualFile commonDir = refFile == null ? null : VfsUtilCore.getCommonAncestor(refFile, file);

    if (commonDir == null) return false;

    final String relativePath = VfsUtilCore.getRelativePath(file, commonDir);

    if (relativePath == null) return false;

    // First segment of the relative path: "Pkg" in the example above, giving /w/Pkg as the
    // candidate package directory.
    final String swiftPackageDirNameCandidate = ContainerUtil.getFirstItem(FileUtil.splitPath(relativePath));

    final VirtualFile swiftPackageDir = swiftPackageDirNameCandidate == null ? null : commonDir.findChild(swiftPackageDirNameCandidate);

    // Only true when that first directory below the common ancestor is registered as a Swift
    // package root, so files of a package that sits beside ref are treated as under ref.
    return swiftPackageDir != null && SwiftPackageManagerWorkspace.getInstance(project).isSwiftPackageRoot(swiftPackageDir);
  }

  @NotNull
  public static XcodeViewNode create(@NotNull final Project project, @NotNull final XCWorkspaceItem workspaceItem, final ViewSettings settings, int order) {
    // Project items become project nodes that keep the workspace item; other items such as groups
    // and plain folders become generic nodes.
    if (workspaceItem.isProject()) {
      final VirtualFile file = workspaceItem.findVirtualFile();
      final PBXProjectFile projectFile = XcodeMetaData.getInstance(project).findProject(file);
      final XcodeProjectNode node = XcodeProjectNode.create(project, projectFile, settings, null, workspaceItem, order);
      return node;
    } else {
      return new XcodeViewNode(project, workspaceItem, settings, order);
    }
  }

  @NotNull
  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    Object object = getValue();

    // Workspace groups list their items in model order, numbering them 0, 1, 2, … for manual
    // ordering.
    if (object instanceof XCWorkspaceGroupItem) {
      final List<XCWorkspaceItem> children = ((XCWorkspaceGroupItem) object).getChildren();
      final List<AbstractTreeNode<?>> result = new ArrayList<>(children.size());
      int i = 0;
      for (XCWorkspaceItem item : children) {
        result.add(create(myProject, item, getSettings(), i++));
      }
      return result;
    }

    if (object instanceof XCWorkspaceItem) {
      final XCWorkspaceItem xcWorkspaceItem = (XCWorkspaceItem) object;
      final File ioFile = xcWorkspaceItem.getFile();
      // Non-group workspace items that point at a real directory show its raw file system
      // contents; a missing or non-directory file falls through to an empty result.
      final VirtualFile dir = ioFile != null ? VfsUtil.findFileByIoFile(ioFile, false) : null;
      if (dir != null && dir.isDirectory()) {
        return ProjectViewDirectoryHelper.getInstance(myProject).createFileAndDirectoryNodes(Arrays.asList(dir.getChildren()), getSettings());
      }
    } else
    if (object instanceof PBXReference) {
      final PBXReference ref = (PBXReference)object;
      if (ref instanceof PBXCompositeGroup) {
        final List<PBXReference> children = ((PBXCompositeGroup) ref).getChildren();

        // Composite groups with zero or one child fall through to the empty list at the end, so
        // they show no children.
        if (children.size() > 1) {
          List<AbstractTreeNode<?>> result = new ArrayList<>(children.size());

          int i = 0;
          for (PBXReference child : children) {
            // Each child shows the last segment of its resolved path as its name and the display
            // name as the location string; without a resolvable path only the display name is
            // shown.
            result.add(new XcodeViewNode(myProject, child, getSettings(), i++) {
              @Override
              protected void update(@NotNull PresentationData presentation) {
                super.update(presentation);

                PBXReference value = (PBXReference)getValue();

                String path = value.resolvePath();
                if (path == null) {
                  presentation.setPresentableText(value.getDisplayName());
                }
                else {
                  presentation.setPresentableText(new File(path).getName());
                  presentation.setLocationString(value.getDisplayName());
                }
              }
            });
          }
          
          return result;
        }
      }
      else
      if (ref instanceof PBXGroup) {
        final List<PBXReference> children = ((PBXGroup)ref).getChildren();
        List<AbstractTreeNode<?>> answer = new ArrayList<>(children.size());

        int i = 0;
        for (final PBXReference child : children) {
          // Linked sub-projects become project nodes; then a child whose file is a local Swift
          // package gets a package node; everything else becomes a generic node.
          if (child.isLinkedProject()) {
            answer.add(XcodeProjectNode.create(myProject, child.getLinkedProject(), getSettings(), child, null, i++));
          } else {
            SwiftLocalPackageNode swiftLocalPackageNode = SwiftLocalPackageNode.create(child.findFile(), myProject, getSettings(), i++);
            if (swiftLocalPackageNode != null) {
              answer.add(swiftLocalPackageNode);
            } else {
              answer.add(new XcodeViewNode(myProject, child, getSettings(), i++));
            }
          }
        }

        return answer;
      }
      else
      if (ref.isFramework()) {
        final VirtualFile file = ref.findFile();
        if (file != null) {
          final List<PsiDirectory> directories = new ArrayList<>();

          final PsiManager psiManager = PsiManager.getInstance(myProject);

          // Only header directories that exist as directories and resolve to PSI directories
          // become children, so a framework without them shows nothing.
          for (String eachDir : AppleFramework.HEADERS_DIR_NAMES) {
            final VirtualFile headers = file.findChild(eachDir);
            if (headers != null && headers.isDirectory()) {
              final PsiDirectory directory = psiManager.findDirectory(headers);
              if (directory != null) {
                directories.add(directory);
              }
            }
          }

          List<AbstractTreeNode<?>> result = new ArrayList<>(directories.size());
          for (final PsiDirectory _directory : directories) {
            result.add(new XcodeFrameworkHeadersNode(myProject, _directory, getSettings()));
          }

          return result;
        }
      } else
      if (AssetCatalogSupport.isSupported() && ref.isAssetCatalog()) {
        // Asset catalog children are the catalog's image sets, each wrapped in its own node.
        LOG.assertTrue(myProject != null);
        return assetCatalogChildren(ref, myProject);
      } else
      if (getFolderReferenceType(ref) != null) {
        final VirtualFile file = ref.findFile();
        if (file != null) {
          final List<VirtualFile> children = Arrays.asList(file.getChildren());
          return ProjectViewDirectoryHelper.getInstance(myProject).createFileAndDirectoryNodes(children, getSettings());
        }
      }
    }

    // Every value not handled above ends here and has no children.
    final List<AbstractTreeNode<Object>> list = Collections.emptyList();
    return list;
  }

  @NotNull
  private static List<? extends AbstractTreeNode<?>> assetCatalogChildren(@NotNull PBXReference catalogRef, @NotNull Project project) {
    final List<? extends ImageSet> result = AssetCatalogSupport.getSets(catalogRef, project);
    return ContainerUtil.map(result, item -> new ImageSetNode(project, item));
  }

  @Override
  public FileStatus getFileStatus() {
    VirtualFile virtualFile = getVirtualFile();
    final Project project = getProject();

    // Without a file or project there is nothing to ask the status manager, so the node reports as
    // unchanged.
    if (virtualFile != null && project != null) {
      return FileStatusManager.getInstance(project).getStatus(virtualFile);
    }

    return FileStatus.NOT_CHANGED;
  }

  @Override
  protected void update(@NotNull PresentationData presentation) {
    XcodeProjectItemPresenter.getPresentation(myProject, presentation, getNullableValue());
    // Decorators run after the base presentation so they can adjust the text and icon it set.
    CompoundProjectViewNodeDecorator.get(myProject).decorate(this, presentation);
  }

  @Override
  public VirtualFile getVirtualFile() {
    final Object value = getNullableValue();
    // Returns null for the ROOT sentinel; otherwise the presenter resolves the file for the value.
    return value == null ? null : XcodeProjectItemPresenter.getVirtualFile(value);
  }

  @Nullable
  public String getObjectDisplayName() {
    final Object value = getNullableValue();
    // Null for the ROOT sentinel, otherwise the name part of the value's name-and-type.
    return value == null ? null : NameAndType.getNameAndType(value).getName();
  }

    @Nullable
    public NavigationItem getNavigationItem() {
      final PsiElement psiElement = extractPsiFromValue();
      if (psiElement instanceof PsiDirectory) {
        PsiDirectory psiDirectory = (PsiDirectory)psiElement;
        // Directories that the platform treats as packages (bundles) get a dedicated navigation
        // item instead of the directory itself.
        if (Foundation.isPackageAtPath(psiDirectory.getVirtualFile().getPath())) {
          return new PackageNavigationItem(psiDirectory);
        }
      }
      return psiElement instanceof NavigationItem ? (NavigationItem)psiElement : null;
    }

  @Nullable
  private PsiElement extractPsiFromValue() {
    Object value = getValue();
    // References resolve their own PSI element; any other value goes through its virtual file.
    if (value instanceof PBXReference) {
      return ((PBXReference)value).findPsiElement();
    }

    final VirtualFile file = getVirtualFile();
    return PsiUtilCore.findFileSystemItem(myProject, file);
  }

  @Override
  public boolean canRepresent(Object element) {
    // Matches when the given element equals the PSI this node resolves to; null never matches.
    return (element != null) && Comparing.equal(extractPsiFromValue(), element);
  }

  @Override
  public void navigate(boolean requestFocus) {
    if (canNavigate()) {

      boolean couldActivate = false;

      // With focus requested, a non-directory element is first opened in an editor; if that fails
      // or is not attempted, the node falls back to its navigation item.
      if (requestFocus) {
        final PsiElement element = extractPsiFromValue();
        if (element != null && !(element instanceof PsiDirectory)) {
          couldActivate = NavigationUtil.activateFileWithPsiElement(element);
        }
      }

      if (!couldActivate) {
        final NavigationItem navigationItem = getNavigationItem();
        if (navigationItem != null) {
          navigationItem.navigate(requestFocus);
        }
      }
    }
  }

  @Override
  public String toString() {
    final String displayName = getObjectDisplayName();
    if (displayName != null) return displayName;
    // Falls back to the base text when the value has no display name, including the ROOT case.
    return super.toString();
  }

  @Override
  public boolean canNavigate() {
    final NavigationItem item = getNavigationItem();
    return item != null && item.canNavigate();
  }

  @Override
  public boolean canNavigateToSource() {
    final NavigationItem item = getNavigationItem();
    return item != null && item.canNavigateToSource();
  }

  public final int getWeight() {
    // Follows the project view's "folders always on top" setting and never separates wrapper
    // folders.
    return getWeight(isFoldersOnTop(), false);
  }

  protected int getWeight(final boolean sortFolders, final boolean sortByType) {
    // Only when folders are sorted first do groups and folder references get their own weights;
    // otherwise every node, groups included, gets the file weight.
    if (sortFolders) {
      if (isGroup()) {
        return XcodeProjectViewNodeOrder.Group.getWeight();
      } else {
        final FolderReferenceType folderReferenceType = getFolderReferenceType();
        if (folderReferenceType != null) {
          // Wrapper folders get their own weight only when sorting by type; otherwise they share
          // the regular folder weight.
          if (sortByType && folderReferenceType == FolderReferenceType.WRAPPER) {
            return XcodeProjectViewNodeOrder.WrapperFolderReference.getWeight();
          }

          return XcodeProjectViewNodeOrder.RegularFolderReference.getWeight();
        }
      }
    }

    return XcodeProjectViewNodeOrder.File.getWeight();
  }

  protected boolean isFoldersOnTop() {
    // Only the standard project view implementation exposes the setting; any other implementation
    // is treated as not sorting folders first.
    @SuppressWarnings("deprecation") final ProjectView projectView = ProjectView.getInstance(myProject);
    return (projectView instanceof ProjectViewImpl) && ((ProjectViewImpl)projectView).isFoldersAlwaysOnTop();
  }

  public int getTypeSortWeight(final boolean sortByType) {
    return getWeight(true, sortByType);
  }

  @SuppressWarnings("rawtypes")
  @Nullable
  public Comparable getTypeSortKey() {
    // The weight is negated, so a larger weight compares lower and sorts earlier; the extension
    // then breaks ties among equal weights.
    return new MyTypeComparator(getExtension(), getWeight(true, true) * -1);
  }

  @Nullable
  protected String getExtension() {
    String extension = null;
    final VirtualFile file = getVirtualFile();
    if (file != null) {
      // Prefers the file type's default extension; a blank one becomes null and triggers the
      // fallback below.
      extension = StringUtil.nullize(file.getFileType().getDefaultExtension(), true);
    }

    if (extension == null) {
      final String name = getObjectDisplayName();
      // Falls back to the extension in the display name, e.g. "Main.storyboard" gives
      // "storyboard", with blank again mapped to null.
      extension = (name == null ? null : StringUtil.nullize(FileUtilRt.getExtension(name), true));
    }

    return extension;
  }

  @SuppressWarnings("rawtypes")
  private static class MyTypeComparator implements Comparable {
    private final int myWeight;

    /**
     * Stays null when no extension was found.
     */
    @Nullable
    PsiFileNode.ExtensionSortKey myExtensionSortKey;

    MyTypeComparator(@Nullable final String extension, final int weight) {
      myWeight = weight;
      if (extension != null) {
        myExtensionSortKey = new PsiFileNode.ExtensionSortKey(extension);
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(Object o) {
      // Objects of any other class compare as equal, so mixed key types don't order against each
      // other.
      if (o == null || getClass() != o.getClass()) return 0;
      final MyTypeComparator oc = (MyTypeComparator)o;
      final int result = Comparing.compare(myWeight, oc.myWeight);
      if (result != 0) return result;
      return Comparing.compare(myExtensionSortKey, oc.myExtensionSortKey);
    }
  }

  private boolean isGroup() {
    final Object value = getValue();
    // Composite groups are excluded because they list their children like references rather than
    // acting as groups.
    return value instanceof PBXGroup && !(value instanceof PBXCompositeGroup) || value instanceof XCWorkspaceGroupItem;
  }

  private enum FolderReferenceType {
    FOLDER, WRAPPER
  }

  @Nullable
  private FolderReferenceType getFolderReferenceType() {
    final Object value = getValue();
    return value instanceof PBXReference  ? getFolderReferenceType((PBXReference)value) : null;
  }

  @Nullable
  private static FolderReferenceType getFolderReferenceType(@NotNull PBXReference value) {
    final AppleFileType fileType = value.getFileType();
    if (fileType == null) {
      return null;
    }

    // Wrapper is checked before plain folder, so a type that reports both is classified as a
    // wrapper.
    if (fileType.isWrapperFolder()) {
      return FolderReferenceType.WRAPPER;
    }

    if (fileType.isFolder()) {
      return FolderReferenceType.FOLDER;
    }
    return null;
  }

  @Override
  public boolean canHaveChildrenMatching(Condition<? super PsiFile> condition) {
    final VirtualFile file = getVirtualFile();

    // ignore regular files
    if (file != null && !file.isDirectory()) {
      return false;
    }

    // Directories and nodes without a file defer to the default check.
    return super.canHaveChildrenMatching(condition);
  }


  @Nullable
  @SuppressWarnings({"rawtypes"})
  public Comparable getManualOrderKey() {
    // Boxes the sibling index set at construction; nodes built with the short constructor use 0.
    return myOrder;
  }

  @Override
  public boolean equals(@Nullable Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;

    final XcodeViewNode otherNode = (XcodeViewNode)other;
    // Nodes with different parents are never equal, even for the same model object, so one object
    // shown in two places yields distinct nodes.
    if (!Objects.equals(otherNode.getParent(), getParent())) return false;

    final Object value = getValue();
    final Object otherValue = otherNode.getValue();

    if (value instanceof PBXObject && otherValue instanceof PBXObject) {
      final PBXObject object = (PBXObject)value;
      final PBXObject otherObject = (PBXObject)otherValue;

      // Two model objects are equal when they come from the same project file instance and their
      // ids compare as equal, even if they are different object instances.
      return object.getFile() == otherObject.getFile() && PbxId.COMPARATOR.compare(object.getId(), otherObject.getId()) == 0;
    }

    return super.equals(other);
  }

  @Override
  public int hashCode() {
    final Object value = getValue();

    if (value instanceof PBXObject) {
      final PBXObject object = (PBXObject)value;

      // Combines the project file and id, consistent with equals; the parent is left out, which
      // only makes unequal nodes share hashes.
      return 31 * object.getFile().hashCode() + object.getId().hashCode();
    }

    return super.hashCode();
  }

  public static boolean isFrameworkHeader(final VirtualFile file) {
    // True for a file directly inside a "Headers" directory whose parent has the extension
    // "framework": Foo.framework/Headers/Foo.h matches, Foo.framework/Versions/A/Headers/Foo.h
    // does not, because its grandparent is "A".
    return file != null && file.getParent() != null && "Headers".equals(file.getParent().getName())
           && file.getParent().getParent() != null && "framework".equals(file.getParent().getParent().getExtension());
  }

  public static boolean containsFrameworkForHeader(@NotNull XcodeViewNode node, @NotNull VirtualFile headerFile) {
    if (!isFrameworkHeader(headerFile)) return false;

    final Object value = node.getValue();

    if (!(value instanceof PBXReference)) return false;

    final PBXReference ref = (PBXReference)value;

    // Groups search their subtree for a framework node holding the header; a framework reference
    // checks its own header-directory children instead.
    if (ref instanceof PBXGroup) {
      return findFrameworkDirectoryNode(node, headerFile) != null;
    }
    else
    if (ref.isFramework()) {
      // Builds the framework's header nodes and asks each one whether it holds the file.
      final Collection<? extends AbstractTreeNode<?>> children = node.getChildren();
      for (AbstractTreeNode child : children) {
        if (child instanceof XcodeFrameworkHeadersNode && ((XcodeFrameworkHeadersNode)child).contains(headerFile)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Breadth-first within each level: frameworks directly under this node are checked before
   * descending into subgroups. Each recursive step passes the same headerFile down; the search
   * stops when headerFile has no parent. Ancestor checks are strict, so a framework directory never
   * matches itself.
   */
  @Nullable
  public static AbstractTreeNode findFrameworkDirectoryNode(@NotNull XcodeViewNode node, @NotNull VirtualFile headerFile) {
    final List<XcodeViewNode> groups = new ArrayList<>();

    // Subgroups are only collected here and searched after all direct children have been checked.
    for (AbstractTreeNode child : node.getChildren()) {
      if (child instanceof XcodeViewNode) {
        final XcodeViewNode childNode = (XcodeViewNode)child;
        final Object value = childNode.getValue();

        if (value instanceof PBXReference) {
          final PBXReference ref = (PBXReference)value;
          if (ref instanceof PBXGroup) {
            groups.add((XcodeViewNode)child);
          }
          else if (ref.isFramework()) {
            final VirtualFile frameworkDir = ref.findFile();

            if (frameworkDir != null && frameworkDir.isDirectory()) {
              // The framework directory must be a real directory strictly above the header to
              // match.
              if (VfsUtilCore.isAncestor(frameworkDir, headerFile, true)) {
                return child;
              }
            }
          }
        }
      }
    }

    final VirtualFile headerDir = headerFile.getParent();
    if (headerDir == null) {
      return null;
    }

    // Returns the first match in child order, searching each subgroup completely before moving to
    // the next.
    for (XcodeViewNode group : groups) {
      final AbstractTreeNode result = findFrameworkDirectoryNode(group, headerFile);
      if (result != null) return result;
    }

    return null;
  }
}
