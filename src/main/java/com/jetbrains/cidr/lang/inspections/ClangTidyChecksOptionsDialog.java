/*
 * Shows a dialog for editing a list of clang-tidy check options as a two-column name/value table.
 * The table supports in-place adding, removing and reordering, and is followed by a small example
 * hint and a help link. The caller's list is handed to the table panel, and cell edits write
 * straight into the ClangTidyCheckOption objects through their setters.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.AddEditRemovePanel;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.InplaceAddEditRemovePanel;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.lang.OCInspectionsBundle;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangTidyChecksOptionsDialog extends DialogWrapper {
  @NotNull
  private final List<ClangTidyCheckOption> myCheckOptions;

  /**
   * The list is stored as the given reference, so the table panel works on the caller's option
   * objects.
   */
  public ClangTidyChecksOptionsDialog(@NotNull final Component parent, @NotNull final List<ClangTidyCheckOption> checkOptions) {
    super(parent, false);
    myCheckOptions = checkOptions;

    setTitle(OCInspectionsBundle.message("configurable.clangTidy.checks.options.dialog.title"));
    // init() builds the dialog content through createCenterPanel, which reads myCheckOptions, so
    // the field must be assigned before this call.
    init();
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    final FormBuilder formBuilder = new FormBuilder();
    // Components stack top to bottom in the order added: the table, the example hint in small
    // brighter text, then the help link.
    formBuilder.addComponent(createTable());
    formBuilder.addComponent(new JBLabel(OCInspectionsBundle.message("configurable.clangTidy.checks.options.example.hint"),
                                         UIUtil.ComponentStyle.SMALL, UIUtil.FontColor.BRIGHTER));
    formBuilder.addComponent(createHelpLink());
    return formBuilder.getPanel();
  }

  @NotNull
  private JComponent createTable() {
    final AddEditRemovePanel.TableModel<ClangTidyCheckOption> tableModel = new AddEditRemovePanel.TableModel<ClangTidyCheckOption>() {
      @Override
      public int getColumnCount() {
        return 2;
      }

      @NotNull
      @Override
      public String getColumnName(int columnIndex) {
        // Column 0 is the option name and any other index is the value; getField and setValue use
        // the same mapping.
        String message = columnIndex == 0 ?
                         OCInspectionsBundle.message("configurable.clangTidy.checks.options.option.column") :
                         OCInspectionsBundle.message("configurable.clangTidy.checks.options.value.column");
        return message;
      }

      @Override
      public Object getField(final ClangTidyCheckOption data, final int columnIndex) {
        return columnIndex == 0 ? data.getOptionName() : data.getOptionValue();
      }

      @Override
      public void setValue(final Object aValue, final ClangTidyCheckOption data, final int columnIndex) {
        // Any edited value is stored through toString(); index 0 sets the name and every other
        // index sets the value.
        if (columnIndex == 0) {
          data.setOptionName(aValue.toString());
        }
        else {
          data.setOptionValue(aValue.toString());
        }
      }

      @Override
      public boolean isEditable(final int column) {
        // Both columns are always editable, so names and values can be changed in place.
        return true;
      }
    };
    final InplaceAddEditRemovePanel<ClangTidyCheckOption> addEditRemovePanel =
      new InplaceAddEditRemovePanel<ClangTidyCheckOption>(tableModel, myCheckOptions) {

        @NotNull
        @Override
        protected ClangTidyCheckOption addItem() {
          // A new row starts as a default-constructed option, to be filled in through the editable
          // cells.
          return new ClangTidyCheckOption();
        }

        @Override
        protected boolean removeItem(final ClangTidyCheckOption o) {
          // Returning true lets any selected row be removed without a further check.
          return true;
        }

        @Override
        public boolean isUpDownSupported() {
          // Enables moving rows up and down, so the order of options in the list can be changed.
          return true;
        }
      };
    // Turns headers on so the option and value column names from the model are shown.
    addEditRemovePanel.getTable().setShowColumns(true);
    final DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer();
    cellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    final TableColumnModel columnModel = addEditRemovePanel.getTable().getColumnModel();
    // One shared centered renderer serves both columns.
    columnModel.getColumn(0).setCellRenderer(cellRenderer);
    columnModel.getColumn(1).setCellRenderer(cellRenderer);
    return addEditRemovePanel;
  }

  @NotNull
  private static HyperlinkLabel createHelpLink() {
    final HyperlinkLabel result =
      new HyperlinkLabel(OCInspectionsBundle.message("configurable.clangTidy.checks.options.learnMore.button"));
    result.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(final HyperlinkEvent e) {
        // The event type is not checked, so each notification opens the "clangtidy.checkoptions"
        // help topic.
        HelpManager.getInstance().invokeHelp("clangtidy.checkoptions");
      }
    });
    return result;
  }
}
