// Stand-in for the host platform's NewErrorTreeViewPanel: the panel of an error tree view, a tree over its view structure (the tree shows the structure's elements; nothing is painted here).
package com.intellij.ide.errorTreeView;

import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import java.awt.BorderLayout;

public class NewErrorTreeViewPanel extends JPanel implements com.intellij.openapi.Disposable {
  protected final Project myProject;
  protected final JTree myTree = new JTree(new DefaultMutableTreeNode());
  private final ErrorViewStructure myErrorViewStructure;
  private final String myHelpId;

  public NewErrorTreeViewPanel(@NotNull Project project, @Nullable String helpId, boolean createExitAction) {
    super(new BorderLayout());
    myProject = project;
    myHelpId = helpId;
    myErrorViewStructure = createErrorViewStructure(project, canHideWarnings());
    add(myTree, BorderLayout.CENTER);
  }

  protected ErrorViewStructure createErrorViewStructure(Project project, boolean canHideWarnings) {
    // Returns null in this stub, unlike the platform, which builds a new ErrorViewStructure from
    // the project and the flag.
    return null;
  }

  protected boolean canHideWarnings() {
    return true;
  }

  protected void fillRightToolbarGroup(DefaultActionGroup group) {
  }

  public ErrorViewStructure getErrorViewStructure() {
    return myErrorViewStructure;
  }

  /** The element of the selected tree node, if the node holds one. */
  public @Nullable ErrorTreeElement getSelectedErrorTreeElement() {
    TreePath path = myTree.getSelectionPath();
    if (path == null) return null;
    Object node = path.getLastPathComponent();
    Object value = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)node).getUserObject() : node;
    return value instanceof ErrorTreeElement ? (ErrorTreeElement)value : null;
  }

  public void updateTree() {
    // This only repaints the tree. The platform refreshes the tree from the view structure, but in
    // this stub the tree's model is never filled from the structure.
    myTree.updateUI();
  }

  protected void updateAddedElement(@NotNull ErrorTreeElement element) {
  }

  /**
   * Does nothing in this stub; the platform selects the element and expands the tree so that it
   * shows.
   */
  public void makeVisible(@NotNull ErrorTreeElement element) {
  }

  public static @NotNull String createExportPrefix(int line) {
    return line < 0 ? "" : "line " + line;
  }

  public static @NotNull String createRendererPrefix(int line, int column) {
    if (line < 0) return "";
    if (column < 0) return "(" + line + ")";
    return "(" + line + ", " + column + ")";
  }

  /** Stops and watches the process whose messages the panel shows. */
  public interface ProcessController {
    void stopProcess();

    boolean isProcessStopped();
  }

  private @Nullable ProcessController myProcessController;
  private boolean myHideWarnings;
  private boolean myHideInfos;

  public void setProcessController(@Nullable ProcessController controller) {
    myProcessController = controller;
  }

  public @NotNull javax.swing.JComponent getComponent() {
    return this;
  }

  public boolean isHideWarnings() {
    return myHideWarnings;
  }

  public boolean isHideInfos() {
    return myHideInfos;
  }

  public void selectFirstMessage() {
    if (myTree.getRowCount() > 0) myTree.setSelectionRow(0);
  }

  public void addMessage(int type, String @NotNull [] text, @Nullable String groupName, @Nullable com.intellij.pom.Navigatable navigatable,
                         @Nullable String exportTextPrefix, @Nullable String rendererTextPrefix, @Nullable Object data) {
    myErrorViewStructure.addNavigatableMessage(groupName, navigatable, ErrorTreeElementKind.convertMessageFromCompilerErrorType(type), text, data,
                                               exportTextPrefix, rendererTextPrefix, null);
    updateTree();
  }

  public void dispose() {
    if (myProcessController != null && !myProcessController.isProcessStopped()) myProcessController.stopProcess();
  }
}
