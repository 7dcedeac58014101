/*
 * Base for target settings tabs that rebuild their whole content on each target selection. A
 * subclass fills a list of titled group panels for the chosen target, and this class stacks them
 * one per row in a scrollable grid.
 */
package com.jetbrains.cidr.projectSettings;

import com.intellij.openapi.roots.ui.componentsList.components.ScrollablePanel;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class XCTargetBaseSettingsPanel extends XCTargetSettingsPanel {
  XCTargetBaseSettingsPanel(@NotNull @NonNls String name, @NotNull @NlsContexts.TabTitle String tabTitle) {
    super(new BorderLayout(), name, tabTitle);
  }

  protected abstract void createSettingsGroups(@NotNull XCProjectSettingsPanel.TargetItem item, @NotNull List<Pair<@NlsContexts.BorderTitle String, JPanel>> groups);

  @Override
  public void onTargetSelected(@Nullable XCProjectSettingsPanel.TargetItem item) {
    // Drops the previous scroll pane so repeated selections don't add a second copy.
    removeAll();

    final ScrollablePanel scrollablePanel = new ScrollablePanel(new GridBagLayout());
    scrollablePanel.setOpaque(false);
    scrollablePanel.setBorder(new EmptyBorder(UIUtil.PANEL_REGULAR_INSETS));

    final JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(scrollablePanel);
    scrollPane.setBorder(null);
    add(scrollPane);

    List<Pair<@NlsContexts.BorderTitle String, JPanel>> groups = new ArrayList<>();
    // A null item yields no groups, leaving only the vertical filler.
    if (item != null) {
      createSettingsGroups(item, groups);
    }

    final GridBag bag = reateGridBag();
    for (Pair<@NlsContexts.BorderTitle String, JPanel> each : groups) {
      JPanel groupPanel = each.second;
      groupPanel.setBorder(IdeBorderFactory.createTitledBorder(each.first));
      groupPanel.setOpaque(false);
      // Each group starts a new row, and a horizontal box with weight 1 fills the rest of that
      // row.
      scrollablePanel.add(groupPanel, bag.nextLine().next());
      scrollablePanel.add(Box.createHorizontalBox(), bag.next().coverLine().weightx(1));
    }
    // A trailing vertical box with weighty 1 takes all spare height, keeping the groups packed at
    // the top.
    scrollablePanel.add(Box.createVerticalBox(), bag.nextLine().fillCell().weighty(1));
  }

  @NotNull
  protected static GridBag reateGridBag() {
    // Baseline-leading anchor, with 4 pixels below and 10 to the right of each cell.
    return new GridBag()
      .setDefaultAnchor(GridBagConstraints.BASELINE_LEADING)
      .setDefaultWeightX(1, 1)
      .setDefaultInsets(new Insets(-1, -1, 4, 10));
  }
}
