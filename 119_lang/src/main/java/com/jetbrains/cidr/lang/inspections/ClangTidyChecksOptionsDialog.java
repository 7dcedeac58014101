/*
 * Lets the user edit clang-tidy check options as a two-column name/value table, merging the
 * options passed in with defaults that load in the background. The constructor shows the user's
 * own options at once, then rebuilds the rows when the defaults arrive. Rows that match a default
 * are plain, and all other rows are bold blue and sort first. getResultCheckOptions returns only
 * the rows that differ from a default or have no default. Default options can't be renamed or
 * removed, and Restore Defaults drops every user value.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.ui.AddEditRemovePanel;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.InplaceAddEditRemovePanel;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.SpeedSearchComparator;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyCheckOptionsProvider;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangTidyChecksOptionsDialog extends DialogWrapper {
  /**
   * The user's options keyed by name; Restore Defaults clears this map.
   */
  @NotNull private final Map<String, ClangTidyCheckOption> myUserCheckOptionsMap;
  /**
   * Empty until the background load finishes, so until then every row counts as non-default.
   */
  @NotNull private Map<String, ClangTidyCheckOption> myDefaultCheckOptionsMap;
  /**
   * Row objects shown by the table and read by getResultCheckOptions; cell edits change these
   * objects in place.
   */
  @NotNull private List<ClangTidyCheckOption> myEditableCheckOptions;
  /**
   * Passed to the loader and cancelled on dispose.
   */
  @NotNull private final ProgressIndicator myProgressIndicator;
  private AddEditRemovePanel<ClangTidyCheckOption> myTablePanel;

  public ClangTidyChecksOptionsDialog(@NotNull Component parent, @NotNull List<ClangTidyCheckOption> checkOptions, @Nullable Project project) {
    super(parent, false);
    myUserCheckOptionsMap = CommonClangTidyUtil.toCheckOptionsMap(checkOptions);
    myDefaultCheckOptionsMap = Collections.emptyMap();
    // Until the defaults load, the rows are the user's own options, so adding works and OK keeps them.
    myEditableCheckOptions = buildEditableOptions();
    setTitle(ClangdBundle.message("configurable.clangTidy.checks.options.dialog.title"));
    // init() calls createCenterPanel, which hands myEditableCheckOptions to the table, so the list
    // must be built before this call.
    init();

    myProgressIndicator = new AbstractProgressIndicatorBase();
    ClangTidyCheckOptionsProvider provider = new ClangTidyCheckOptionsProvider(project);
    // The callback can run on a background thread and after the dialog is disposed, so its work is
    // moved to the UI thread (in any modality, as the dialog itself is modal) and skipped once disposed.
    provider.getAvailableOptionsAsync(myProgressIndicator).whenComplete((options, exception) -> ApplicationManager.getApplication().invokeLater(() -> {
      if (isDisposed()) return;
      myDefaultCheckOptionsMap = CommonClangTidyUtil.toCheckOptionsMap(options);
      myEditableCheckOptions = buildEditableOptions();
      myTablePanel.getTable().setPaintBusy(false);
      if (exception != null) {
        myTablePanel.getEmptyText().setText(ClangdBundle.message("configurable.clangTidy.checks.options.load.fail"));
      }
      // The table always gets the rebuilt list, so it edits the same list the result is read from.
      myTablePanel.setData(myEditableCheckOptions);
    }, ModalityState.any()));
  }

  @NotNull
  public List<ClangTidyCheckOption> getResultCheckOptions() {
    // Commits any cell still being edited, or its typed text would be missing from the result.
    stopEdit();
    // With defaults {A=1, B=2} and rows A=1, B=3, C=x, this returns B=3 and C=x; the get on the
    // next line only runs when the key exists, thanks to the short-circuit.
    return ContainerUtil.filter(myEditableCheckOptions, option -> !myDefaultCheckOptionsMap.containsKey(option.getOptionName())
                                                     || !myDefaultCheckOptionsMap.get(option.getOptionName()).getOptionValue().equals(option.getOptionValue()));
  }

  private void stopEdit() {
    final TableCellEditor cellEditor = myTablePanel.getTable().getCellEditor();
    if (cellEditor != null) cellEditor.stopCellEditing();
  }

  @Override
  protected void dispose() {
    // Cancelling stops a load still running when the dialog closes.
    myProgressIndicator.cancel();
    super.dispose();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    myTablePanel = createTable();
    // JBUI.size scales 800x400 for the screen's pixel density.
    myTablePanel.setPreferredSize(JBUI.size(800, 400));
    return myTablePanel;
  }

  @NotNull
  private List<ClangTidyCheckOption> buildEditableOptions() {
    final List<ClangTidyCheckOption> options = new ArrayList<>();
    for (Map.Entry<String, ClangTidyCheckOption> entry : myDefaultCheckOptionsMap.entrySet()) {
      final String optionName = entry.getKey();
      if (myUserCheckOptionsMap.containsKey(entry.getKey())) {
        options.add(new ClangTidyCheckOption(optionName, myUserCheckOptionsMap.get(optionName).getOptionValue()));
      }
      else options.add(new ClangTidyCheckOption(optionName, entry.getValue().getOptionValue()));
    }

    for (Map.Entry<String, ClangTidyCheckOption> entry : myUserCheckOptionsMap.entrySet()) {
      if (!myDefaultCheckOptionsMap.containsKey(entry.getKey())) {
        options.add(new ClangTidyCheckOption(entry.getKey(), entry.getValue().getOptionValue()));
      }
    }

    ContainerUtil.sort(options, (o1, o2) -> {
      // Boolean.compare puts false first, so changed and user-only rows come before unchanged
      // defaults; ties fall back to name order.
      if(isDefault(o1) != isDefault(o2)) return Boolean.compare(isDefault(o1), isDefault(o2));
      return o1.getOptionName().compareTo(o2.getOptionName());
    });
    return options;
  }

  @NotNull
  private AddEditRemovePanel<ClangTidyCheckOption> createTable() {
    final AddEditRemovePanel.TableModel<ClangTidyCheckOption> model = new AddEditRemovePanel.TableModel<ClangTidyCheckOption>() {
      @Override
      public int getColumnCount() {
        return 2;
      }

      @Override
      public @NotNull String getColumnName(int columnIndex) {
        return columnIndex == 0 ? ClangdBundle.message("configurable.clangTidy.checks.options.option.column")
                                : ClangdBundle.message("configurable.clangTidy.checks.options.value.column");
      }

      @Override
      public Object getField(ClangTidyCheckOption o, int columnIndex) {
        return columnIndex == 0 ? o.getOptionName() : o.getOptionValue();
      }

      @Override
      public void setValue(Object aValue, ClangTidyCheckOption data, int columnIndex) {
        // Writes the edit straight into the row object that the result is later read from.
        if (columnIndex == 0) data.setOptionName(aValue.toString());
        else data.setOptionValue(aValue.toString());
      }

      @Override
      public boolean isEditable(int column) {
        // Uses the selected row rather than a row argument, which relies on table rows and list
        // entries sharing one order.
        int row = myTablePanel.getTable().getSelectedRow();
        if (row < 0 || row >= myEditableCheckOptions.size()) return false;
        // The value column is always editable; the name column only for options that have no
        // default.
        return column != 0 || !myDefaultCheckOptionsMap.containsKey(myEditableCheckOptions.get(row).getOptionName());
      }
    };

    AddEditRemovePanel<ClangTidyCheckOption> panel =
      new InplaceAddEditRemovePanel<ClangTidyCheckOption>(model, myEditableCheckOptions) {
        @NotNull
        @Override
        protected ClangTidyCheckOption addItem() {
          // New rows start empty and are filled in by editing in place.
          return new ClangTidyCheckOption();
        }

        @Override
        protected void doAdd() {
          super.doAdd();

          // After adding, the selected row is scrolled into view so the new entry is visible in a
          // long list.
          final int selectedRow = getTable().getSelectedRow();
          if (selectedRow != -1) {
            getTable().scrollRectToVisible(new Rectangle(getTable().getCellRect(selectedRow, 0, true)));
          }
        }

        @Override
        protected @Nullable ClangTidyCheckOption editItem(ClangTidyCheckOption o) {
          return super.editItem(o);
        }

        @Override
        protected ToolbarDecorator createToolbarDecorator() {
          return super.createToolbarDecorator().addExtraAction(new AnAction(IdeBundle.message("button.restore.defaults"), null,
                                                                            AllIcons.General.Reset) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
              // Clearing the user map makes buildEditableOptions return only default values;
              // before the defaults load, the list ends up empty.
              myEditableCheckOptions.clear();
              myUserCheckOptionsMap.clear();
              myEditableCheckOptions.addAll(buildEditableOptions());
              myTablePanel.setData(myEditableCheckOptions);
            }
          }).setRemoveActionUpdater(e -> {
            // Remove is enabled only when every selected row is an option with no default; a stale
            // index out of range disables it too.
            List<ClangTidyCheckOption> options = getData();
            for (final int selectedRow : getTable().getSelectedRows()) {
              if (selectedRow < 0 || selectedRow >= options.size()) return false;
              final ClangTidyCheckOption o = options.get(selectedRow);
              if (myDefaultCheckOptionsMap.containsKey(o.getOptionName())) return false;
            }
            return true;
          }).setEditActionUpdater(e -> getTable().getSelectedRows().length == 1 && getTable().getSelectedColumns().length == 1 ?
                                       getTable().isCellEditable(getTable().getSelectedRow(), getTable().getSelectedColumn()) :
                                       false);
        }

        @Override
        protected boolean removeItem(ClangTidyCheckOption o) {
          // Always allows the removal, because the remove updater has already limited which rows
          // can be removed.
          return true;
        }

        @Override
        public boolean isUpDownSupported() {
          return true;
        }
      };

    panel.getTable().setShowColumns(true);
    final TableColumnModel columnModel = panel.getTable().getColumnModel();
    // The name column shows whether a row differs from its default; the value column uses a plain
    // renderer.
    columnModel.getColumn(0).setCellRenderer(createChangedCellRenderer());
    columnModel.getColumn(1).setCellRenderer(createRenderer(false));

    columnModel.getColumn(0).setHeaderRenderer(createRenderer(true));
    columnModel.getColumn(1).setHeaderRenderer(createRenderer(true));

    // The table shows as busy with a loading message until the load callback clears it.
    panel.getTable().setPaintBusy(true);
    panel.getEmptyText().setText(ClangdBundle.message("configurable.clangTidy.checks.options.loading.status"));
    final TableSpeedSearch speedSearch = TableSpeedSearch.installOn(panel.getTable());
    // Speed search is installed on the table so typing jumps to a matching row.
    speedSearch.setComparator(new SpeedSearchComparator(false));
    return panel;
  }

  /**
   * True only when a default exists with an equal value, so a user-only option is never default.
   */
  private boolean isDefault(@NotNull ClangTidyCheckOption option) {
    final String optionName = option.getOptionName();
    final String optionValue = option.getOptionValue();
    final ClangTidyCheckOption defaultOption = myDefaultCheckOptionsMap.get(optionName);
    return defaultOption != null && defaultOption.getOptionValue().equals(optionValue);
  }

  private TableCellRenderer createChangedCellRenderer() {
    return new ColoredTableCellRenderer() {
      @Override
      protected void customizeCellRenderer(@NotNull JTable table, @Nullable Object value, boolean selected, boolean hasFocus, int row, int column) {
        // Looks up the row by its view index, which matches the list because the table is not
        // sorted.
        final ClangTidyCheckOption option = myEditableCheckOptions.get(row);
        @NlsSafe String optionNameText = value != null ? value.toString() : "";
        if (isDefault(option)) {
          append(optionNameText);
        }
        else append(optionNameText, new SimpleTextAttributes(Font.BOLD, JBColor.blue));
      }
    };
  }

  @NotNull
  private static DefaultTableCellRenderer createRenderer(final boolean isHeader) {
    final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    renderer.setHorizontalAlignment(isHeader ? SwingConstants.CENTER : SwingConstants.LEFT);
    return renderer;
  }
}
