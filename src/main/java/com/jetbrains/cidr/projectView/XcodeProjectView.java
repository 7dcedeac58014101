/*
 * A project view pane that shows the Xcode workspace as a tree rooted at XcodeRootNode and
 * rebuilds that tree from the root whenever Xcode model changes, a build finish, a resolve
 * configuration switch or an asset catalog PSI change is reported. Tree nodes are mapped to model
 * values (PBXReference, ImageSpec or arrays of grouped image values) and then to PSI elements, so
 * selection-based actions can act on them. Data requests for the project file, the selected or
 * context group and the delete provider are answered from the current selection.
 * getSelectedDirectories falls back to deriving directories from the selected PSI elements when
 * the base pane finds none.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.icons.AllIcons;
import com.intellij.ide.DeleteProvider;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.SelectInTarget;
import com.intellij.ide.impl.ProjectViewSelectInPaneTarget;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.ProjectAbstractTreeStructureBase;
import com.intellij.ide.projectView.impl.ProjectTreeStructure;
import com.intellij.ide.projectView.impl.ProjectViewPane;
import com.intellij.ide.projectView.impl.ProjectViewTree;
import com.intellij.ide.util.treeView.AbstractTreeBuilder;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.ide.util.treeView.AbstractTreeUpdater;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.AppCodeDataKeys;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXObject;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PbxGroupPsiElement;
import com.jetbrains.cidr.xcode.model.XcodeProjectEvent;
import com.jetbrains.cidr.xcode.model.XcodeProjectListener;
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers;
import com.jetbrains.cidr.xcode.model.xcassets.AssetCatalogSupport;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSpec;
import com.jetbrains.cidr.xcode.model.xcassets.psi.ImageSpecPsiElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeProjectView extends ProjectViewPane {
  private final DeleteProvider myDeleteProvider = new XcodeDeleteElementProvider();

  public XcodeProjectView(final Project project) {
    super(project);
    // Each subscription opens its own message bus connection. Both connections use this pane as
    // their parent disposable, so they are disconnected when the pane is disposed.
    XcodeProjectTrackers.subscribe(project.getMessageBus().connect(this), new XcodeProjectListener() {
      @Override
      public void workspaceChanged(XcodeProjectEvent event) {
        // Only changes to projects, targets, references, build files or build settings trigger a
        // refresh; any other workspace event leaves the tree alone.
        if (event.getProjectsChanged() ||
            event.getTargetsChanged() ||
            event.getReferencesChanged() ||
            event.getBuildFilesChanged() ||
            event.getBuildSettingsChanged()) {
          XcodeProjectView.this.queueUpdate();
        }
      }

      @Override
      public void buildFinished() {
        XcodeProjectView.this.queueUpdate();
      }
    });

    project.getMessageBus().connect(this).subscribe(OCWorkspaceListener.TOPIC, new OCWorkspaceListener() {
      @Override
      public void selectedResolveConfigurationChanged() {
        queueUpdate();
      }
    });

    if (AssetCatalogSupport.isSupported()) {
      // The listener is registered with this pane as its parent disposable, so it is removed along
      // with the pane; without asset catalog support no listener is added.
      PsiManager.getInstance(project).addPsiTreeChangeListener(AssetCatalogSupport.changeListener(() -> queueUpdate()), this);
    }
  }

  @NotNull
  @Override
  public JComponent createComponent() {
    final JComponent result = super.createComponent();
    ((Tree)getTree()).getEmptyText().setText(AppCodeBundle.message("project.view.no.projects.in.workspace"));
    return result;
  }

  @NotNull
  @Override
  public String getTitle() {
    return IdeBundle.message("title.project");
  }

  @NotNull
  @Override
  public Icon getIcon() {
    return AllIcons.Nodes.IdeaProject;
  }

  @Override
  public int getWeight() {
    // Lower weights order panes earlier, so -100 places this pane before panes with larger
    // weights.
    return -100;
  }

  @Override
  public boolean supportsManualOrder() {
    return true;
  }

  @NotNull
  @Override
  protected String getManualOrderOptionText() {
    return AppCodeBundle.message("action.xcode.order");
  }

  protected void queueUpdate() {
    // Passing true rebuilds from the root, so every event refreshes the whole tree rather than
    // only the subtree that changed.
    updateFromRoot(true);
  }

  @NotNull
  @Override
  protected AbstractTreeUpdater createTreeUpdater(@NotNull final AbstractTreeBuilder treeBuilder) {
    return new AbstractTreeUpdater(treeBuilder){};
  }

  @NotNull
  @Override
  protected ProjectAbstractTreeStructureBase createStructure() {
    return new ProjectTreeStructure(myProject, getId()) {
      @Override
      protected AbstractTreeNode createRoot(@NotNull final Project project, @NotNull final ViewSettings settings) {
        // Replacing the root makes the top-level children come from XcodeRootNode instead of the
        // default project structure.
        return new XcodeRootNode(project, settings);
      }
    };
  }

  @NotNull
  @Override
  protected ProjectViewTree createTree(@NotNull DefaultTreeModel treeModel) {
    return new ProjectViewTree(treeModel) {
      @Override
      public String toString() {
        // Prefixes the pane title to the tree's default string form.
        return getTitle() + " " + super.toString();
      }
    };
  }

  @NotNull
  @Override
  public SelectInTarget createSelectInTarget() {
    return new ProjectViewSelectInPaneTarget(myProject, this, true);
  }

  @NotNull
  @Override
  public List<PsiElement> getElementsFromNode(@Nullable final Object node) {
    final Object o = getValueFromNode(node);
    // A reference gives an empty list when findPsiElement returns null, otherwise a one-element
    // list; an image spec is wrapped in a new ImageSpecPsiElement on each call.
    if (o instanceof PBXReference) {
      return ContainerUtil.createMaybeSingletonList(((PBXReference)o).findPsiElement());
    }
    else if (o instanceof ImageSpec) {
      return Collections.singletonList(new ImageSpecPsiElement((ImageSpec)o, myProject));
    }
    return super.getElementsFromNode(node);
  }

  @Nullable
  @Override
  public Object getValueFromNode(@Nullable final Object node) {
    final Object o = TreeUtil.getUserObject(node);
    if (o instanceof AbstractTreeNode) {
      // For a grouped image node this yields an array of its children's values; when the helper
      // returns null the base lookup decides.
      final Object answer = exhumeElementFromNode((AbstractTreeNode<?>)o, false);
      if (answer != null) return answer;
    }
    return super.getValueFromNode(node);
  }

  /**
   * Returns an Object array of the non-null child values of a GroupedImagesNode, the project
   * reference of an XcodeProjectNode only when projectElementMode is true, and null in every other
   * case.
   */
  private static Object exhumeElementFromNode(final AbstractTreeNode<?> userObject, boolean projectElementMode) {
    if (userObject instanceof GroupedImagesNode) {
      final ArrayList<Object> answer = new ArrayList<>();
      final Collection<XcodeViewNode> children = ((GroupedImagesNode)userObject).getChildren();
      for (XcodeViewNode referenceNode : children) {
        final Object o = referenceNode.getValue();
        if (o != null) answer.add(o);
      }
      // Example: three children, one with a null value, give a two-element array; if no child has
      // a value the method returns null.
      if (!answer.isEmpty()) return answer.toArray();
    } else if (projectElementMode && userObject instanceof XcodeProjectNode) {
      final PBXReference ref = ((XcodeProjectNode)userObject).getProjectReference();
      if (ref != null) {
        return ref;
      }
    }
    return null;
  }

  @Override
  public Object getData(@NotNull String dataId) {
    if (AppCodeDataKeys.PROJECT_FILE.is(dataId)) {
      final TreePath[] selectionPaths = getSelectionPaths();
      // A null selection gives null; otherwise each selected path is resolved to a project file
      // through getProjectFile.
      return selectionPaths == null ? null : AppCodeDataKeys.GetProjectFileRule.getProfileFileIfSingle(Arrays.asList(selectionPaths), this::getProjectFile);
    }
    else if (AppCodeDataKeys.CONTEXT_GROUP.is(dataId) || AppCodeDataKeys.SELECTED_GROUP.is(dataId)) {
      // SELECTED_GROUP accepts only a selected group itself, while CONTEXT_GROUP also accepts any
      // selected reference and climbs to its parent group; a reference without a parent falls
      // through to the base pane.
      final Object reference = getSelectedElement();
      if (reference instanceof PBXGroup) {
        return reference;
      }
      else if (reference instanceof PBXReference && AppCodeDataKeys.CONTEXT_GROUP.is(dataId)) {
        final PBXGroup parent = ((PBXReference)reference).getParent();
        if (parent != null) {
          return parent;
        }
      }
    }
    else if (PlatformDataKeys.DELETE_ELEMENT_PROVIDER.is(dataId)) {
      return myDeleteProvider;
    }
    return super.getData(dataId);
  }

  @Nullable
  private PBXProjectFile getProjectFile(TreePath path) {
    if (path == null)
      return null;

    // Walks from the leaf toward the root, so the nearest model object decides: a PBXProjectFile
    // is checked first and returned as is, and any other PBXObject yields the file it belongs to.
    for (int i = path.getPathCount() - 1; i >= 0; --i) {
      final Object each = getValueFromNode(path.getPathComponent(i));
      if (each instanceof PBXProjectFile) {
        return (PBXProjectFile)each;
      }
      else if (each instanceof PBXObject) {
        return ((PBXObject)each).getFile();
      }
    }
    return null;
  }

  @Override
  public PsiDirectory @NotNull [] getSelectedDirectories() {
    final PsiDirectory[] directories = super.getSelectedDirectories();

    // A non-empty result from the base pane is returned unchanged; only an empty one triggers the
    // derivation below.
    if (directories.length > 0) return directories;

    final PsiElement[] elements = getSelectedPSIElements();
    final List<PsiDirectory> result = new ArrayList<>();
    for (PsiElement element : elements) {
      // Groups contribute their backing directory if they have one, and other elements contribute
      // their containing file's directory; elements with neither are skipped, and two files in the
      // same folder add that directory twice.
      if (element instanceof PbxGroupPsiElement) {
        PsiDirectory dir = ((PbxGroupPsiElement)element).getDirectoryPsiElement();
        if (dir != null) {
          result.add(dir);
        }
      }
      else if (element instanceof PsiDirectory) {
        result.add((PsiDirectory)element);
      }
      else {
        final PsiFile containingFile = element.getContainingFile();
        if (containingFile != null) {
          final PsiDirectory containingDirectory = containingFile.getContainingDirectory();
          if (containingDirectory != null) {
            result.add(containingDirectory);
          }
        }
      }
    }
    return result.toArray(PsiDirectory.EMPTY_ARRAY);
  }
}
