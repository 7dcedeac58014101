/*
 * Builds a Targets section of check boxes inside a form and reads it back later.
 * createTargetsSection adds a tagged CheckBoxList in a scroll pane and fills it with the given
 * project file's targets. When a group combo is passed, the list is refilled from the selected
 * group's project file whenever the combo's item state changes. refillTargets skips aggregate and
 * legacy targets, stores each target on its ThreeStateCheckBox and seeds states from an optional
 * provider. gatherTargets later finds the list among a container's direct children by its tag and
 * returns the targets whose boxes are in a requested state.
 */
package com.jetbrains.cidr.actions;

import com.intellij.ui.CheckBoxList;
import com.intellij.ui.CheckBoxListListener;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.Function;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.ThreeStateCheckBox;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.xcode.model.PBXAggregateTarget;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXLegacyTarget;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XcodeTargetsFiller {

  public interface SelectionListener {
    void selectionChanged();
  }

  /**
   * Client-property keys: TARGETS_LIST_KEY tags the list so gatherTargets can find it, VALUE_KEY
   * holds the target on each check box, and TARGET_CHECKBOX marks each box.
   */
  @NonNls private static final String TARGET_CHECKBOX = "TARGET_CHECKBOX";
  @NonNls private static final String VALUE_KEY = "___TARGET___";
  @NonNls private static final String TARGETS_LIST_KEY = "TARGETS_LIST";

  private XcodeTargetsFiller() {}

  public static void createTargetsSection(final PBXProjectFile projectFile,
                                          final @Nullable XcodeGroupCombo groupCombo,
                                          final @NotNull FormBuilder builder,
                                          final @Nullable Function<? super PBXTarget, ThreeStateCheckBox.State> statesProvider,
                                          final @Nullable SelectionListener listener,
                                          final boolean selectTargetIfNoneSelected) {

    final CheckBoxList targetsList = new CheckBoxList();
    //noinspection unchecked
    targetsList.getEmptyText().setText(OCBundle.message("create.tooltip.no.targets"));
    targetsList.putClientProperty(TARGETS_LIST_KEY, Boolean.TRUE);
    targetsList.setBorder(null);
    final JBScrollPane compShell = new JBScrollPane(targetsList,
                                                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    builder.addLabeledComponent(AppCodeBundle.message("targets"), compShell);

    if (groupCombo != null) {
      // Item events fire on both deselection and selection, but refillTargets returns early when
      // the list already holds that project's targets, so user checks survive. A selected item
      // without a group falls back to the original project file.
      groupCombo.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(final ItemEvent e) {
          final PBXGroup group = groupCombo.getSelectedGroup();
          refillTargets(group != null ? group.getFile() : projectFile, targetsList, statesProvider, listener, selectTargetIfNoneSelected);
        }
      });
    }

    //noinspection unchecked
    refillTargets(projectFile, targetsList, statesProvider, listener, selectTargetIfNoneSelected);
  }

  /**
   * Only direct children of shell are searched, and the scroll pane's viewport must hold exactly
   * one component. Only the first tagged list is read. With assertions disabled and no list found,
   * an empty list is returned.
   */
  public static @NotNull List<PBXTarget> gatherTargets(final @NotNull Container shell, final @NotNull ThreeStateCheckBox.State state) {
    boolean found = false;

    final List<PBXTarget> gatheredTargets = new ArrayList<>();

    final Component[] components = shell.getComponents();
    loop:
    for (final Component next : components) {
      if (next instanceof JBScrollPane) {
        final JViewport viewport = ((JBScrollPane)next).getViewport();
        if (viewport != null && viewport.getComponentCount() == 1) {
          final Component viewComp = viewport.getComponent(0);
          if (viewComp instanceof CheckBoxList) {
            final CheckBoxList<?> list = (CheckBoxList)viewComp;
            final Object flag = list.getClientProperty(TARGETS_LIST_KEY);
            if (flag == Boolean.TRUE) {
              found = true;
              final ListModel<? extends JCheckBox> model = list.getModel();
              for (int i = 0; i < model.getSize(); i++) {
                final JCheckBox checkBox = model.getElementAt(i);

                // Only ThreeStateCheckBoxes can match; for example, asking for SELECTED leaves out
                // boxes in NOT_SELECTED or DONT_CARE.
                if (checkBox instanceof ThreeStateCheckBox && ((ThreeStateCheckBox)checkBox).getState() == state) {
                  final Object value = checkBox.getClientProperty(VALUE_KEY);
                  if (value instanceof PBXTarget) {
                    gatheredTargets.add((PBXTarget)value);
                  }
                }
              }
              break loop;
            }
          }
        }
      }
    }
    assert found : "Targets list was not found!";

    return gatheredTargets;
  }

  public static void refillTargets(final @NotNull PBXProjectFile projectFile,
                                   final @NotNull CheckBoxList<?> list,
                                   final @Nullable Function<? super PBXTarget, ThreeStateCheckBox.State> statesProvider,
                                   final @Nullable SelectionListener listener,
                                   final boolean selectTargetIfNoneSelected) {
    final List<PBXTarget> pbxTargets = projectFile.getTargets(null);

    final ListModel<?> model = list.getModel();
    // Only the first element is checked. If its target's file is the same object as projectFile,
    // the list, its check states and its listener are kept, and the listener is not called again.
    // An empty list is always rebuilt.
    if (model.getSize() > 0) {
      final JCheckBox existing = (JCheckBox)model.getElementAt(0);
      final Object value = existing.getClientProperty(VALUE_KEY);
      if (value instanceof PBXTarget && ((PBXTarget)value).getFile() == projectFile) {
        return; // list already holds this project's targets
      }
    }

    list.removeAll();

    final DefaultListModel<JCheckBox> newModel = new DefaultListModel<>();
    boolean selected = false;
    for (PBXTarget target : pbxTargets) {
      if (!(target instanceof PBXAggregateTarget) && !(target instanceof PBXLegacyTarget)) {
        final ThreeStateCheckBox checkBox = new ThreeStateCheckBox(target.getName());
        checkBox.putClientProperty(TARGET_CHECKBOX, Boolean.TRUE);
        checkBox.putClientProperty(VALUE_KEY, target);
        // Without a provider every box starts as NOT_SELECTED.
        checkBox.setState(statesProvider != null ? statesProvider.fun(target) : ThreeStateCheckBox.State.NOT_SELECTED);
        selected |= checkBox.isSelected();
        newModel.addElement(checkBox);
      }
    }

    // For example, with three eligible targets all NOT_SELECTED and the flag set, the first box
    // gets checked. If the provider had selected any box, or no target is eligible, nothing
    // changes.
    if (!selected && newModel.size() > 0 && selectTargetIfNoneSelected) {
      newModel.getElementAt(0).setSelected(true);
    }

    //noinspection unchecked
    list.setModel(newModel);

    if (listener != null) {
      // The list's listener is replaced on each refill, and it is also called once right away so
      // the caller sees the new contents.
      list.setCheckBoxListListener(new CheckBoxListListener() {
        @Override
        public void checkBoxSelectionChanged(final int i, final boolean value) {
          listener.selectionChanged();
        }
      });
      listener.selectionChanged();
    }
  }
}
