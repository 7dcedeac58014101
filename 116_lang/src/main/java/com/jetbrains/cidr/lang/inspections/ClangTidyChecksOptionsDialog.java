/*
 * Shows a dialog with an editable two-column table of clang-tidy check options, where each row is
 * an option name and its value, followed by a hint label and a help link. The list given to the
 * constructor is handed to the table panel. The panel adds blank options, removes rows and moves
 * them up or down. Edited cells are written back into the option objects through the table model.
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
import com.jetbrains.cidr.lang.daemon.ClangdBundle;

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

  public ClangTidyChecksOptionsDialog(@NotNull final Component parent,
                                      @NotNull final List<ClangTidyCheckOption> checkOptions)
  {
    super(parent, false);
    myCheckOptions = checkOptions;
    setTitle(ClangdBundle.message("configurable.clangTidy.checks.options.dialog.title"));
    // init builds the content by calling createCenterPanel, which reads myCheckOptions, so the
    // field must be set before this call.
    init();
  }

  @Nullable
  protected JComponent createCenterPanel()
  {
    final FormBuilder formBuilder = new FormBuilder();
    formBuilder.addComponent(createTable());
    formBuilder.addComponent(new JBLabel(ClangdBundle.message("configurable.clangTidy.checks.options.example.hint"),
                                         UIUtil.ComponentStyle.SMALL, UIUtil.FontColor.BRIGHTER));
    formBuilder.addComponent(createHelpLink());
    return formBuilder.getPanel();
  }

  @NotNull
  private JComponent createTable()
  {
    // Column 0 maps to the option name and any other index maps to the value, for both reading and
    // writing, and every cell is editable.
    AddEditRemovePanel.TableModel<ClangTidyCheckOption> tableModel = new AddEditRemovePanel.TableModel<ClangTidyCheckOption>() {
      @Override
      public int getColumnCount() {
        return 2;
      }

      @NotNull
      @Override
      public String getColumnName(final int columnIndex) {
        return columnIndex == 0
               ? ClangdBundle.message("configurable.clangTidy.checks.options.option.column")
               : ClangdBundle.message("configurable.clangTidy.checks.options.value.column");
      }

      @Override
      public Object getField(final ClangTidyCheckOption o, final int columnIndex) {
        return columnIndex == 0 ? o.getOptionName() : o.getOptionValue();
      }

      @Override
      public void setValue(final Object aValue, final ClangTidyCheckOption data, final int columnIndex) {
        if (columnIndex == 0) {
          // Edits change the option object itself and store the string form of the cell value.
          data.setOptionName(aValue.toString());
        } else {
          data.setOptionValue(aValue.toString());
        }
      }

      @Override
      public boolean isEditable(int column) {
        return true;
      }
    };
    InplaceAddEditRemovePanel<ClangTidyCheckOption> table = new InplaceAddEditRemovePanel<ClangTidyCheckOption>(tableModel, myCheckOptions) {

      @NotNull
      @Override
      protected ClangTidyCheckOption addItem() {
        // New rows start as an option built with the no-argument constructor.
        return new ClangTidyCheckOption();
      }

      @Override
      protected boolean removeItem(final ClangTidyCheckOption o) {
        // Returning true lets every removal go ahead with no further check.
        return true;
      }

      public boolean isUpDownSupported() {
        return true;
      }
    };

    // Shows the column headers and centers the text in both columns, which share one renderer
    // instance.
    table.getTable().setShowColumns(true);
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    TableColumnModel columnModel = table.getTable().getColumnModel();
    columnModel.getColumn(0).setCellRenderer(renderer);
    columnModel.getColumn(1).setCellRenderer(renderer);

    return table;
  }

  @NotNull
  private static HyperlinkLabel createHelpLink()
  {
    final HyperlinkLabel hyperlink = new HyperlinkLabel(ClangdBundle.message("configurable.clangTidy.checks.options.learnMore.button"));
    hyperlink.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // Any hyperlink event opens the check-options help topic; the event's details are not
        // consulted.
        HelpManager.getInstance().invokeHelp("clangtidy.checkoptions");
      }
    });
    return hyperlink;
  }
}
