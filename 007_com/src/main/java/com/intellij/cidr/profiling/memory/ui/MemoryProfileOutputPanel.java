/*
 * Builds a panel with a memory-profile tree on the left of a splitter and, on the right, either a
 * preview of the selected stack frame or a placeholder. Selection changes swap the right side,
 * reusing one cached preview per frame, and open the source when auto-scroll is on. Through
 * getData the panel supplies the tree, the model, the selected node and the exclusion handler to
 * platform actions, and it computes the navigatable on a background thread. Toolbars are kept so
 * that setExportContent can refresh them, and disposal is tied to the project so that cached
 * previews get released.
 */
package com.intellij.cidr.profiling.memory.ui;

import com.intellij.cidr.profiling.memory.MemoryProfileDataKeys;
import com.intellij.cidr.profiling.memory.MemoryProfileTreeDataModel;
import com.intellij.cidr.profiling.memory.actions.MemoryProfileExportAction;
import com.intellij.cidr.profiling.memory.actions.MemoryProfileGroupByDirectoryAction;
import com.intellij.cidr.profiling.memory.error.MemoryProfileFrame;
import com.intellij.cidr.profiling.memory.tree.MemoryProfileStackFrameTreeNode;
import com.intellij.cidr.profiling.memory.tree.MemoryProfileTree;
import com.intellij.cidr.profiling.memory.tree.MemoryProfileTreeNode;
import com.intellij.ide.CommonActionsManager;
import com.intellij.ide.DataManager;
import com.intellij.ide.DefaultTreeExpander;
import com.intellij.ide.TreeExpander;
import com.intellij.ide.actions.exclusion.ExclusionHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.util.EditSourceOnDoubleClickHandler;
import com.intellij.util.EditSourceOnEnterKeyHandler;
import com.intellij.util.OpenSourceUtil;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoryProfileOutputPanel extends JPanel implements DataProvider, Disposable {

    @NotNull
    private final MemoryProfileTreeDataModel myTreeDataModel;

    @NotNull
    private final AnAction myEditSettingsAction;

    @NotNull
    private final String myTreePopupId;

    @NotNull
    private final Project myProject;

    @NotNull
    private final MemoryProfileTree myTree;

    @NotNull
    private final MemoryProfileNoPreviewPanel myNoPreviewPanel;

    @NotNull
    private final Splitter mySplitter;

    @NotNull
    private final MemoryProfileOccurenceNavigator myOccurenceNavigator;

    @NotNull
    private final MemoryProfileAutoScrollToSourceHandler myAutoScrollToSourceHandler;

    @NotNull
    private final MemoryProfileExclusionHandler myExclusionHandler;

    @NotNull
    private final MemoryProfileExportAction myExportAction;

    /**
     * Filled by createToolbar; updateActionsImmediately walks this list, so it stays empty in unit
     * test mode.
     */
    @NotNull
    private final List<ActionToolbar> myToolbars = new ArrayList<>();

    /**
     * Holds one preview panel per frame, created on the frame's first selection and reused
     * afterwards; lookups depend on MemoryProfileFrame's equals and hashCode, and dispose releases
     * every entry.
     */
    @NotNull
    private final Map<MemoryProfileFrame, MemoryProfileStackFramePreviewPanel> myPreviewCache = new HashMap<>();

    public MemoryProfileOutputPanel(@NotNull MemoryProfileTreeDataModel treeDataModel,
                                    @NotNull AnAction editSettingsAction,
                                    @NonNls @NotNull String treePopupId,
                                    @NotNull Project project) {
        myTreeDataModel = treeDataModel;
        myEditSettingsAction = editSettingsAction;
        myTreePopupId = treePopupId;
        myProject = project;

        myTree = new MemoryProfileTree(treeDataModel);
        myNoPreviewPanel = new MemoryProfileNoPreviewPanel();
        mySplitter = new OnePixelSplitter(false, 0.5f);
        mySplitter.setFirstComponent(ScrollPaneFactory.createScrollPane(myTree, 1));
        // Lets the divider move past the minimum sizes of the tree's scroll pane and of the
        // preview.
        mySplitter.setHonorComponentsMinimumSize(false);
        mySplitter.setSecondComponent(myNoPreviewPanel);

        myOccurenceNavigator = new MemoryProfileOccurenceNavigator(myTree);
        myAutoScrollToSourceHandler = new MemoryProfileAutoScrollToSourceHandler();
        myExclusionHandler = new MemoryProfileExclusionHandler(myTree);
        // Created without content; setExportContent supplies the text to export later.
        myExportAction = new MemoryProfileExportAction(null);

        setLayout(new BorderLayout());
        add(mySplitter, BorderLayout.CENTER);

        // In unit test mode no toolbars or listeners are installed, so selection changes never
        // refresh the preview and myToolbars stays empty.
        if (!ApplicationManager.getApplication().isUnitTestMode()) {
            addActionToolbars();
            configureTreeListeners();
        }

        // Sets the initial right side; with no selection this shows the placeholder panel.
        updatePreviewPanel();

        // When the project is disposed, dispose() runs and releases the cached previews.
        Disposer.register(project, this);
    }

    private void configureTreeListeners() {
        // The preview is refreshed first; the source is then opened from this panel's data
        // context, which resolves the navigatable of the single selected node via getData and
        // getSlowData, without requesting focus.
        myTree.getSelectionModel().addTreeSelectionListener(e -> {
            updatePreviewPanel();
            if (myAutoScrollToSourceHandler.isAutoScrollMode()) {
                DataContext context = DataManager.getInstance().getDataContext(this);
                OpenSourceUtil.openSourcesFrom(context, false);
            }
        });
        EditSourceOnDoubleClickHandler.install(myTree);
        EditSourceOnEnterKeyHandler.install(myTree);
        // The popup uses the action group whose id was passed to the constructor.
        PopupHandler.installPopupMenu(myTree, myTreePopupId, "CodeInspection");
    }

    private void updatePreviewPanel() {
        MemoryProfileTreeNode selectedNode = getSelectedNode();
        // Only a single selected stack-frame node gets a preview; no selection, several selected
        // rows or any other node kind fall back to the placeholder.
        if (selectedNode instanceof MemoryProfileStackFrameTreeNode) {
            MemoryProfileFrame frameToPreview = ((MemoryProfileStackFrameTreeNode)selectedNode).getFrame();
            MemoryProfileStackFramePreviewPanel cachedPreview = myPreviewCache.get(frameToPreview);
            if (cachedPreview != null) {
                // A reselected frame reuses its panel, so no second preview is built.
                mySplitter.setSecondComponent(cachedPreview);
            }
            else {
                // The new panel goes into the cache before it is shown, so that dispose can
                // release it later.
                MemoryProfileStackFramePreviewPanel previewPanel = new MemoryProfileStackFramePreviewPanel(frameToPreview, myProject);
                myPreviewCache.put(frameToPreview, previewPanel);
                mySplitter.setSecondComponent(previewPanel);
            }
        }
        else {
            mySplitter.setSecondComponent(myNoPreviewPanel);
        }
    }

    private void addActionToolbars() {
        JPanel actionPanel = new JPanel(new BorderLayout());
        actionPanel.add(createLeftActionsToolbar(), BorderLayout.WEST);
        actionPanel.add(createRightActionsToolbar(), BorderLayout.EAST);
        // Both toolbars are vertical and sit side by side at the panel's west edge, to the left of
        // the splitter.
        add(actionPanel, BorderLayout.WEST);
    }

    private JComponent createLeftActionsToolbar() {
        CommonActionsManager actionsManager = CommonActionsManager.getInstance();

        DefaultActionGroup actionGroup = new DefaultActionGroup();

        TreeExpander treeExpander = new DefaultTreeExpander(myTree);
        actionGroup.add(actionsManager.createExpandAllAction(treeExpander, myTree));
        actionGroup.add(actionsManager.createCollapseAllAction(treeExpander, myTree));
        // Previous and next occurrence both move through myTree via the shared navigator.
        actionGroup.add(actionsManager.createPrevOccurenceAction(myOccurenceNavigator));
        actionGroup.add(actionsManager.createNextOccurenceAction(myOccurenceNavigator));

        return createToolbar(actionGroup);
    }

    private JComponent createRightActionsToolbar() {
        DefaultActionGroup actionGroup = new DefaultActionGroup();

        actionGroup.add(new MemoryProfileGroupByDirectoryAction(myTree, myTreeDataModel));
        actionGroup.add(myAutoScrollToSourceHandler.createToggleAction());
        actionGroup.add(myExportAction);
        // The settings action comes from the caller and is added unchanged as the last entry.
        actionGroup.add(myEditSettingsAction);

        return createToolbar(actionGroup);
    }

    @Nullable
    @Override
    public Object getData(@NotNull @NonNls String dataId) {
        if (ExclusionHandler.EXCLUSION_HANDLER.is(dataId)) {
            return myExclusionHandler;
        }
        if (MemoryProfileDataKeys.TREE.is(dataId)) {
            return myTree;
        }
        if (MemoryProfileDataKeys.TREE_MODEL.is(dataId)) {
            return myTreeDataModel;
        }
        if (MemoryProfileDataKeys.SELECTED_NODE.is(dataId)) {
            return getSelectedNode();
        }
        // The selected node is captured when the data context is built, so the returned provider
        // answers for that node even if the selection changes afterwards; with zero or several
        // selected rows it returns null.
        if (PlatformCoreDataKeys.BGT_DATA_PROVIDER.is(dataId)) {
            MemoryProfileTreeNode selectedNode = getSelectedNode();
            return selectedNode == null ? null : (DataProvider)slowId -> getSlowData(slowId, selectedNode);
        }
        return null;
    }

    @Nullable
    private static Object getSlowData(@NotNull @NonNls String dataId, @NotNull MemoryProfileTreeNode node) {
        if (CommonDataKeys.NAVIGATABLE.is(dataId)) {
            return node.getNavigatable();
        }
        return null;
    }

    @Override
    public void dispose() {
        // Each cached preview is disposed; the tree and the placeholder panel are not disposed
        // here.
        for (MemoryProfileStackFramePreviewPanel previewPanel : myPreviewCache.values()) {
            Disposer.dispose(previewPanel);
        }
    }

    private MemoryProfileTreeNode getSelectedNode() {
        // With two selected rows, for example, the count is 2 and the method returns null; callers
        // treat null as "no single node".
        int selectionCount = myTree.getSelectionModel().getSelectionCount();
        if (selectionCount != 1) {
            return null;
        }

        TreePath selectionPath = myTree.getSelectionModel().getSelectionPath();
        // The cast requires every node in myTree to be a MemoryProfileTreeNode.
        return selectionPath != null ? (MemoryProfileTreeNode)selectionPath.getLastPathComponent() : null;
    }

    private JComponent createToolbar(DefaultActionGroup actionGroup) {
        // The false argument makes the toolbar vertical; its target component is the tree, so the
        // toolbar's actions take their data context from the tree.
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("CodeInspection", actionGroup, false);
        toolbar.setTargetComponent(myTree);
        // Registering the toolbar here is what lets updateActionsImmediately reach both toolbars.
        myToolbars.add(toolbar);
        return toolbar.getComponent();
    }

    @NotNull
    public MemoryProfileTree getTree() {
        return myTree;
    }

    @NotNull
    public MemoryProfileTreeDataModel getTreeDataModel() {
        return myTreeDataModel;
    }

    public void setExportContent(@NotNull String exportContent) {
        // The text is stored in the export action first, and the toolbars are then updated so the
        // action's presentation is recomputed right away.
        myExportAction.setContentToExport(exportContent);
        updateActionsImmediately();
    }

    private void updateActionsImmediately() {
        // With no toolbars registered, as in unit test mode, nothing is updated.
        myToolbars.forEach(toolbar -> toolbar.updateActionsImmediately());
    }
}
