/*
 * Dialog in which a crash report is pasted into a text area and a dSYM folder path is typed into a
 * field. Pressing OK passes both texts to SymbolicationUtils.symbolicateCrashReport and writes the
 * result back into the same area. The dialog then stays open, so the result can be copied or the
 * report symbolicated again.
 */
package com.jetbrains.cidr.execution.symbolication.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.symbolication.SymbolicationUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import java.awt.BorderLayout;

/**
 * Takes a pasted crash report and an optional dSYM folder; the OK button symbolicates the report in
 * place, so the result can be read and copied from the same text area.
 */
public class AnalyzeCrashReportDialog extends DialogWrapper {
  private final JTextArea myReportArea = new JTextArea(30, 100);
  private final JTextField myDsymDirField = new JTextField();

  public AnalyzeCrashReportDialog(@NotNull Project project) {
    super(project);
    setTitle(AppCodeBundle.message("analyze.crash.report.title"));
    setOKButtonText(AppCodeBundle.message("analyze.crash.report.symbolicate"));
    // init() builds the UI through createCenterPanel, so it must run after the fields exist and
    // after the title and OK text are set.
    init();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JPanel dsymPanel = new JPanel(new BorderLayout(5, 0));
    dsymPanel.add(new JLabel(AppCodeBundle.message("analyze.crash.report.dsym.dir")), BorderLayout.WEST);
    dsymPanel.add(myDsymDirField, BorderLayout.CENTER);

    JPanel panel = new JPanel(new BorderLayout(0, 5));
    panel.add(new JLabel(AppCodeBundle.message("analyze.crash.report.paste")), BorderLayout.NORTH);
    panel.add(new JScrollPane(myReportArea), BorderLayout.CENTER);
    panel.add(dsymPanel, BorderLayout.SOUTH);
    panel.setBorder(BorderFactory.createEmptyBorder());
    return panel;
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    // Focus starts on the report area, so a paste goes straight in.
    return myReportArea;
  }

  @Override
  protected void doOKAction() {
    // super.doOKAction is not called, so the dialog does not close; the dSYM field's text is
    // passed as typed, even when it is empty.
    myReportArea.setText(SymbolicationUtils.symbolicateCrashReport(myReportArea.getText(), myDsymDirField.getText()));
    // Moves the caret to the start, so the area shows the top of the new text.
    myReportArea.setCaretPosition(0);
  }
}
