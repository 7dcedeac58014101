/*
 * Shows a project settings editor with a projects table at top left, a targets table below it and
 * a tabbed card area on the right. Selecting a project rebuilds the targets table, whose first row
 * always stands for the project's shared settings, and selecting a row there rebuilds the tabs for
 * that row. The two selection listeners chain these refreshes, so one project change cascades down
 * to the tabs. `selected()` opens a message bus connection that refreshes the projects table on
 * workspace changes, and `unselected()` closes that same connection, so the two are meant to be
 * called in pairs.
 */
package com.jetbrains.cidr.projectSettings;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ThreeComponentsSplitter;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.ui.ClickListener;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.JBCardLayout;
import com.intellij.ui.JBColor;
import com.intellij.ui.SideBorder;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.SpeedSearchComparator;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.border.CustomLineBorder;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.speedSearch.SpeedSearchUtil;
import com.intellij.ui.table.JBTable;
import com.intellij.util.Function;
import com.intellij.util.containers.Convertor;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.wizard.NewXcodeProjectWizard;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCConfigurationList;
import com.jetbrains.cidr.xcode.model.XcodeIconUtil;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.model.XcodeProjectEvent;
import com.jetbrains.cidr.xcode.model.XcodeProjectListener;
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the parent disposable of both splitters it creates; its own `dispose` does nothing.
 */
final class XCProjectSettingsPanel extends JPanel implements Disposable {

  @NotNull
  private final Project myProject;
  /**
   * Replaced on each `selected()` call and closed only by `unselected()`; it stays null until
   * `selected()` first runs.
   */
  private MessageBusConnection myBusConnection;
  private final JBTable myProjectsTable;
  private final JBTable myTargetsTable;
  /**
   * Holds one clickable label per card in `myContentPanel`, added in the same order by
   * `addContentPanel`.
   */
  private final JPanel myTabs;
  private final JBCardLayout myTabsLayout;
  /**
   * Cards are keyed by each settings panel's component name, and `myTabsLayout` switches between
   * them by that name.
   */
  private final JBPanel myContentPanel;

  XCProjectSettingsPanel(@NotNull Project project) {
    super(new BorderLayout());

    myProject = project;

    myTabsLayout = new JBCardLayout();
    myContentPanel = new JBPanel(myTabsLayout);

    myTabs = new JPanel();
    myTabs.setLayout(new BoxLayout(myTabs, BoxLayout.X_AXIS));

    myProjectsTable = new JBTable();
    myTargetsTable = new JBTable();

    myProjectsTable.setShowGrid(false);
    myProjectsTable.setIntercellSpacing(JBUI.emptySize());

    myTargetsTable.setShowGrid(false);
    myTargetsTable.setIntercellSpacing(JBUI.emptySize());
    myProjectsTable.getTableHeader().setReorderingAllowed(false);
    myProjectsTable.getTableHeader().setResizingAllowed(false);
    myTargetsTable.setTableHeader(null);

    myProjectsTable.getEmptyText().setText(AppCodeBundle.message("project.settings.no.projects"));
    myTargetsTable.getEmptyText().setText(AppCodeBundle.message("project.settings.no.targets"));

    myProjectsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myTargetsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The casts hold because each table's single column returns the row object itself, which is a
    // `PBXProjectFile` here and a `TargetItem` in the targets table.
    installSpeedSearch(myProjectsTable, o -> {
      return ((PBXProjectFile) o).getName();
    });

    installSpeedSearch(myTargetsTable, o -> {
      return ((TargetItem) o).getName();
    });

    //noinspection unchecked
    setRenderer(
      myProjectsTable,
      o -> o == null ? null : Pair.create(((PBXProjectFile) o).getName(), XcodeIconUtil.getIcon((PBXProjectFile) o, 0))
    );

    //noinspection unchecked
    setRenderer(
      myTargetsTable,
      o -> o == null ? null : Pair.create(((TargetItem) o).getName(), ((TargetItem) o).icon)
    );

    // Adding opens the new project wizard for the selected project. Removing deletes the selected
    // target. The remove button is enabled only when `getSelectedTarget` is non-null, which rules
    // out the shared settings row.
    ToolbarDecorator targetsTableDecorator = ToolbarDecorator.createDecorator(myTargetsTable);
    targetsTableDecorator.setPanelBorder(IdeBorderFactory.createBorder(SideBorder.LEFT))
                         .setAddActionName(AppCodeBundle.message("project.settings.add.target"))
                         .setAddAction(button -> {
                           PBXProjectFile selectedProject = getSelectedProject();
                           if (selectedProject == null) {
                             return;
                           }

                           new NewXcodeProjectWizard(selectedProject).runWizard();
                         })
                         .setRemoveActionName(AppCodeBundle.message("project.settings.remove.target"))
                         .setRemoveAction(button -> {
                           PBXTarget target = getSelectedTarget();
                           if (target == null) {
                             return;
                           }

                           // The project model is changed inside a named write command, so the
                           // removal runs under the write lock and shows that name as one command.
                           WriteCommandAction.writeCommandAction(project)
                                             .withName(AppCodeBundle.message("project.settings.remove.target"))
                                             .run(() -> target.getFile().getManipulator().removeTarget(target));
                         })
                         .setRemoveActionUpdater(e -> getSelectedTarget() != null);
    JPanel targetsEditPanel = targetsTableDecorator.createPanel();

    JPanel projectsPanel = new JPanel(new BorderLayout());
    projectsPanel.add(new JBScrollPane(myProjectsTable));
    projectsPanel.setBorder(null);

    // This runs after `createPanel`, which has already wrapped the targets table in its scroll
    // pane, so both lookups can find a pane.
    JBScrollPane.findScrollPane(myProjectsTable).setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    JBScrollPane.findScrollPane(myTargetsTable).setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.add(myContentPanel);
    contentPanel.add(myTabs, BorderLayout.NORTH);
    contentPanel.setBorder(new CustomLineBorder(0, 1, 0, 0));
    myTabs.setBorder(new CustomLineBorder(0, 0, 1, 0));

    // The vertical splitter stacks projects (250 px) over targets. The horizontal one puts those
    // lists at left (200 px) and the tabbed content at right.
    ThreeComponentsSplitter listsSplitter = createSplitter(true, 250);
    listsSplitter.setFirstComponent(projectsPanel);
    listsSplitter.setInnerComponent(targetsEditPanel);

    ThreeComponentsSplitter mainSplitter = createSplitter(false, 200);
    mainSplitter.setFirstComponent(listsSplitter);
    mainSplitter.setInnerComponent(contentPanel);

    add(mainSplitter);

    // Adjusting events are skipped so the targets table is rebuilt once per settled selection.
    // Rebuilding it sets a target selection, which in turn fires the listener below and rebuilds
    // the tabs.
    myProjectsTable.getSelectionModel().addListSelectionListener(e -> {
      if (e.getValueIsAdjusting()) {
        return;
      }

      updateTargetsTable(null);
    });

    myTargetsTable.getSelectionModel().addListSelectionListener(e -> {
      if (e.getValueIsAdjusting()) {
        return;
      }

      updateContentPanel();
    });

    // Fills the projects table and selects a row, which starts the listener chain that fills the
    // targets table and the tabs.
    updateProjectsTable(null);
  }

  /**
   * The divider is zero pixels wide and has no controls, but the mouse zone from the registry
   * keeps it draggable. `size` is the first component's initial size in pixels.
   */
  private ThreeComponentsSplitter createSplitter(boolean vertical, int size) {
    ThreeComponentsSplitter splitter = new ThreeComponentsSplitter(vertical, this);
    splitter.setShowDividerControls(false);
    splitter.setDividerWidth(0);
    splitter.setDividerMouseZoneSize(Registry.intValue("ide.splitter.mouseZone"));
    splitter.setFirstSize(size);
    return splitter;
  }

  /**
   * `descriptor` maps a cell value to its text and icon; for a null value it returns null and the
   * cell is left empty. The text is appended with speed-search match highlighting.
   */
  private static void setRenderer(JBTable table, Function<Object, Pair<@NlsContexts.Label String, Icon>> descriptor) {
    table.setDefaultRenderer(Object.class, new ColoredTableCellRenderer() {
      @Override
      protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
        Pair<@NlsContexts.Label String, Icon> textAndIcon = descriptor.fun(value);
        if (textAndIcon == null) {
          return;
        }

        SpeedSearchUtil.appendFragmentsForSpeedSearch(table, textAndIcon.getFirst(), SimpleTextAttributes.REGULAR_ATTRIBUTES, selected, this);
        setBorder(null);
        setIcon(textAndIcon.getSecond());
        setTransparentIconBackground(true);
      }
    });
  }

  private static TableSpeedSearch installSpeedSearch(JBTable table, Convertor<Object, String> convertor) {
    TableSpeedSearch result = new TableSpeedSearch(table, convertor) {
      // repaint so that the speed search highlighting is refreshed
      @Override
      protected void selectElement(Object element, String selectedText) {
        super.selectElement(element, selectedText);
        table.repaint(table.getVisibleRect());
      }
    };
    result.setComparator(new SpeedSearchComparator(false, true));
    return result;
  }

  @Override
  public void dispose() {
  }

  /**
   * Subscribes to workspace events for as long as the panel is selected.
   */
  public void selected() {
    myBusConnection = myProject.getMessageBus().connect();

    XcodeProjectTrackers.subscribe(myBusConnection, new XcodeProjectListener() {
      @Override
      public void workspaceChanged(XcodeProjectEvent event) {
        // Only project or reference changes trigger a refresh. Passing null keeps the currently
        // selected project if it still exists.
        if (event.getProjectsChanged() || event.getReferencesChanged()) {
          updateProjectsTable(null);
        }
      }
    });
  }

  public void unselected() {
    myBusConnection.disconnect();
  }

  /**
   * Nothing happens when `pbxProject` is null, even if a target is given. Selecting the project
   * may already rebuild the targets through the listener. The explicit call then rebuilds them
   * again, this time with `pbxTarget` selected.
   */
  public void showSettings(@Nullable PBXProjectFile pbxProject, @Nullable PBXTarget pbxTarget) {
    if (pbxProject != null) {
      updateProjectsTable(pbxProject);
      updateTargetsTable(pbxTarget);
    }
  }

  /**
   * The model is replaced on every call with all projects sorted by `PBXProjectFile.COMPARATOR`.
   * The selection goes back to `initialSelection` if it is still listed, otherwise to row 0. For
   * example, with [A, B, C] and B selected, row 1 stays selected; if B has disappeared, A at row 0
   * is selected. An empty list leaves nothing selected.
   */
  private void updateProjectsTable(@Nullable PBXProjectFile initialSelection) {
    if (initialSelection == null) {
      initialSelection = getSelectedProject();
    }

    List<PBXProjectFile> projects = XcodeMetaData.getInstance(myProject).getAllProjects(PBXProjectFile.COMPARATOR);

    //noinspection unchecked
    myProjectsTable.setModel(new ListTableModel(
      createSingleColumnArray(AppCodeBundle.message("project.settings.projects")),
      projects
    ));

    if (!projects.isEmpty()) {
      int index = projects.indexOf(initialSelection);
      if (index == -1) {
        index = 0;
      }

      if (!projects.isEmpty()) {
        myProjectsTable.getSelectionModel().setSelectionInterval(index, index);
      }
    }
  }

  /**
   * Row 0 is always the shared settings item built from the project object's configuration list,
   * and targets follow in `getTargets` order, so target i sits at row i + 1. For example, with
   * targets [App, Tests] and `pbxTarget` = Tests, the match at i = 1 selects row 2. A null or
   * unmatched target selects row 0.
   */
  private void updateTargetsTable(@Nullable PBXTarget pbxTarget) {
    PBXProjectFile selectedProject = getSelectedProject();
    if (selectedProject == null) {
      // With no project selected, the targets table is emptied.
      myTargetsTable.setModel(new DefaultTableModel());
      return;
    }

    List<TargetItem> targets = new ArrayList<>();
    targets.add(new TargetItem(null, XcodeIconUtil.getIcon(selectedProject, 0), true, selectedProject.getProjectObject().getBuildConfigurationList()));

    int targetIdx = 0;
    List<PBXTarget> ts = selectedProject.getTargets(null);
    for (int i = 0; i < ts.size(); i++) {
      PBXTarget each = ts.get(i);
      if (each.equals(pbxTarget)) {
        targetIdx = i + 1;
      }

      targets.add(new TargetItem(each, XcodeIconUtil.getIcon(each), false, each.getBuildConfigurationList()));
    }

    //noinspection unchecked
    myTargetsTable.setModel(new ListTableModel(
      createSingleColumnArray(AppCodeBundle.message("project.settings.targets")),
      targets
    ));

    // This is always true, because the shared settings row is added first.
    if (!targets.isEmpty()) {
      myTargetsTable.getSelectionModel().setSelectionInterval(targetIdx, targetIdx);
    }
  }

  /**
   * The column's value is the row object itself, so `getValueAt(row, 0)` returns the stored
   * project file or `TargetItem`.
   */
  @SuppressWarnings("SameParameterValue")
  private static ColumnInfo[] createSingleColumnArray(@NotNull @NlsContexts.ColumnName String name) {
    ColumnInfo column = new ColumnInfo(name) {
      @Nullable
      @Override
      public Object valueOf(Object o) {
        return o;
      }
    };

    return new ColumnInfo[]{column};
  }

  /**
   * The previously visible tab is captured before the cards are cleared. The General tab is added
   * only for the shared settings row, Build Settings always, and Phases only for a real target, so
   * with no target selected only Build Settings remains. The previous tab is restored by component
   * name; with none, the first card is shown.
   */
  private void updateContentPanel() {
    XCTargetSettingsPanel selected = getSelectedContentPanel();

    myTabs.removeAll();
    myContentPanel.removeAll();

    TargetItem target = (TargetItem) getSelectedItem(myTargetsTable);

    if (target != null && target.isProjectSettings) {
      addContentPanel(new XCTargetGeneralPanel());
    }

    addContentPanel(new XCTargetBuildSettingsPanel(myProject));

    if (target != null && !target.isProjectSettings) {
      addContentPanel(new XCTargetPhasesPanel());
    }

    setSelectedContent(selected != null ? selected.getName() : myContentPanel.getComponent(0).getName());
  }

  private void addContentPanel(XCTargetSettingsPanel panel) {
    // The foreground is computed at each paint, which highlights the label whose panel is the
    // visible card in a fixed light/dark colour pair. `setSelectedContent` repaints the tabs so
    // this colour updates.
    JLabel label = new JBLabel(panel.getTabTitle(), UIUtil.ComponentStyle.SMALL) {
      @Override
      public Color getForeground() {
        Color fg = super.getForeground();
        return getSelectedContentPanel() == panel ? new JBColor(0x2372CD, 0x8AC9FF) : fg;
      }
    };

    label.setBorder(new CompoundBorder(new CustomLineBorder(0, 0, 0, 1), new EmptyBorder(4, 20, 4, 20)));
    // Clicking the tab that is already shown does nothing; the click is reported as handled either
    // way.
    new ClickListener() {
      @Override
      public boolean onClick(@NotNull MouseEvent event, int clickCount) {
        if (getSelectedContentPanel() != panel) {
          setSelectedContent(panel.getName());
        }
        return true;
      }
    }.installOn(label);

    myTabs.add(label);
    myContentPanel.add(panel.getName(), panel);
  }

  /**
   * Shows the card, repaints the tab labels so the highlight follows, and then passes the selected
   * `TargetItem` to the now visible panel. That item is null when no target row is selected.
   */
  private void setSelectedContent(@NotNull @NonNls String name) {
    myTabsLayout.show(myContentPanel, name);
    myTabs.revalidate();
    myTabs.repaint();

    XCTargetSettingsPanel selected = getSelectedContentPanel();
    assert selected != null : "cannot find selected panel '" + name + "'";
    selected.onTargetSelected((TargetItem) getSelectedItem(myTargetsTable));
  }

  @Nullable
  private PBXProjectFile getSelectedProject() {
    return (PBXProjectFile) getSelectedItem(myProjectsTable);
  }

  /**
   * Returns null for the shared settings row as well as when nothing is selected, so callers get
   * only a real target.
   */
  @Nullable
  private PBXTarget getSelectedTarget() {
    TargetItem item = (TargetItem) getSelectedItem(myTargetsTable);

    return item == null || item.isProjectSettings ? null : item.target;
  }

  /**
   * Reads column 0 of the model at the selected row. For these tables that is the row object, or
   * null when no row is selected.
   */
  @Nullable
  private static Object getSelectedItem(JBTable table) {
    int selectedRow = table.getSelectedRow();
    return selectedRow == -1 ? null : table.getModel().getValueAt(selectedRow, 0);
  }

  /**
   * Relies on the card layout keeping only the shown card visible; it returns null when there are
   * no cards.
   */
  @Nullable
  private XCTargetSettingsPanel getSelectedContentPanel() {
    for (Component each : myContentPanel.getComponents()) {
      if (each.isVisible()) {
        return (XCTargetSettingsPanel) each;
      }
    }

    return null;
  }

  /**
   * One row of the targets table: either a real target or the project's shared settings. Each row
   * carries the configuration list that the content panels edit.
   */
  static final class TargetItem {

    @Nullable
    final PBXTarget target;

    @Nullable
    final Icon icon;

    final boolean isProjectSettings;

    @NotNull
    final XCConfigurationList configurationList;

    @Nullable
    @Nls
    private final String name;

    @Contract("null, _, false, _ -> fail; !null, _, true, _ -> fail")
    private TargetItem(@Nullable PBXTarget target,
                       @Nullable Icon icon,
                       boolean isProjectSettings,
                       @NotNull XCConfigurationList configurationList) {
      // Exactly one of two holds: a target is given, or the item is the shared settings row. This
      // matches the `@Contract` above.
      assert (target != null) ^ isProjectSettings;

      this.target = target;
      this.icon = icon;
      this.isProjectSettings = isProjectSettings;
      this.configurationList = configurationList;

      // The display name is taken once, at construction. The shared row stores null and `getName`
      // returns the bundle text for it instead.
      name = target != null ? target.getDisplayName() : null;
    }

    @NotNull
    @Nls
    String getName() {
      return isProjectSettings ? AppCodeBundle.message("project.settings.shared.settings") : Objects.requireNonNull(name);
    }
  }
}
