/*
 * Build settings tab: a property table that shows a single build settings model for the selected
 * target's configuration list and replaces it on every selection. Value edits and restoring
 * defaults run only while the project is not disposed; an exception is logged and reported as
 * failure. Per-property errors are never reported, and categories are ordered by a custom
 * comparator.
 */
package com.jetbrains.cidr.projectSettings;

import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.designer.model.ErrorInfo;
import com.intellij.designer.model.PropertiesContainer;
import com.intellij.designer.propertyTable.PropertyTable;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.XCLog;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class XCTargetBuildSettingsPanel extends XCTargetSettingsPanel {
  @NotNull
  private final PropertyTable mySettingsTable;

  XCTargetBuildSettingsPanel(@NotNull Project project) {
    super(new BorderLayout(), "Build Settings", AppCodeBundle.message("project.settings.build.settings"));
    mySettingsTable = new PropertyTable() {
      @NotNull
      private final Comparator<String> myCategoryComparator = (o1, o2) -> {
        int result = StringUtil.compare(o1, o2, true);
        // Names equal ignoring case compare as 0 before any other rule applies.
        if (result == 0) return 0;

        // hack:
        // 1) put user defined section to the end
        // 2) put compiler-independent categories to the start
        // 3) order other categories alphabetically
        XCBuildSettingsModel model = (XCBuildSettingsModel)ContainerUtil.find(myContainers, c -> c instanceof XCBuildSettingsModel);
        if (XCLog.LOG.assertTrue(model != null, "Category comparator called for property table without build settings model")) {
          final String userSection = model.getUserDefinedSettingsCategory();
          // Identity comparison: only the exact string instance the model returns counts as the
          // user section.
          if (o1 == userSection) return 1;
          if (o2 == userSection) return -1;
        }

        boolean first = o1.contains(" - ");
        boolean second = o2.contains(" - ");

        if (first == second) {
          return result;
        }

        return first? 1 : -1;
      };

      @Override
      protected boolean doSetValue(ThrowableRunnable<Exception> runnable) {
        // A disposed project turns the edit into a no-op that reports failure without running the
        // change.
        if (project.isDisposed()) return false;
        try {
          runnable.run();
          return true;
        }
        catch (Exception e) {
          XCLog.LOG.error(e);
        }
        return false;
      }

      @Override
      protected boolean doRestoreDefault(ThrowableRunnable<Exception> runnable) {
        // Same guard and error handling as doSetValue, applied to restoring a default.
        if (project.isDisposed()) return false;
        try {
          runnable.run();
          return true;
        }
        catch (Exception e) {
          XCLog.LOG.error(e);
        }
        return false;
      }

      @Override
      protected List<ErrorInfo> getErrors(@NotNull PropertiesContainer container) {
        // No validation errors are produced, so no property is ever marked as erroneous.
        return Collections.emptyList();
      }

      @NotNull
      @Override
      protected TextAttributesKey getErrorAttributes(@NotNull HighlightSeverity severity) {
        // Highlight attributes come from the project's severity registrar for the given severity.
        return SeverityRegistrar.getSeverityRegistrar(project).getHighlightInfoTypeBySeverity(severity).getAttributesKey();
      }

      @Override
      @NotNull
      protected Comparator<String> getGroupComparator() {
        return myCategoryComparator;
      }
    };
    mySettingsTable.setStriped(true);
    // Sorted rows shown under group headers, which use the category comparator above.
    mySettingsTable.setSorted(true);
    mySettingsTable.setShowGroups(true);
    mySettingsTable.setShowColumns(true);
    mySettingsTable.setColumnNames(new String[] {
      AppCodeBundle.message("project.settings.column.setting"),
      AppCodeBundle.message("project.settings.column.value")
    });
    // Shown when onTargetSelected receives null and the table is given an empty list.
    mySettingsTable.getEmptyText().setText(AppCodeBundle.message("project.settings.no.target.selected"));

    JBScrollPane scrollPane = new JBScrollPane(mySettingsTable);
    scrollPane.setBorder(null);
    add(scrollPane);
  }

  @Override
  public void onTargetSelected(@Nullable XCProjectSettingsPanel.TargetItem item) {
    // Builds a fresh model each time from the item's configuration list and its project-settings
    // flag.
    mySettingsTable.update(
      item == null ? Collections.emptyList() : Collections.singletonList(new XCBuildSettingsModel(this, item.configurationList, item.isProjectSettings)),
      null
    );
  }

  @Override
  @NotNull
  public JComponent getPreferredFocusedComponent() {
    // Keyboard focus goes to the table when this tab is shown.
    return mySettingsTable;
  }
}
