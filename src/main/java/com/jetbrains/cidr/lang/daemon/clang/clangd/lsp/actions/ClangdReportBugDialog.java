package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks what a clangd bug report holds (the preprocessed file, the same obfuscated, or the sources
 * as they are) and whether it goes out as an IDE error report instead of a saved ZIP.
 */
public class ClangdReportBugDialog extends DialogWrapper {
  public enum ReportOption {
    PREPROCESSED("clangd.report.bug.option.preprocessed"),
    PREPROCESSED_AND_OBFUSCATED("clangd.report.bug.option.obfuscated"),
    AS_IS("clangd.report.bug.option.as.is");

    private final String myTextKey;

    ReportOption(@NotNull String textKey) {
      myTextKey = textKey;
    }
  }

  private final Map<ReportOption, JRadioButton> myOptionButtons = new EnumMap<>(ReportOption.class);
  private final JCheckBox mySendAsException = new JCheckBox(ClangdBundle.message("clangd.report.bug.send.as.exception"));

  public ClangdReportBugDialog(@Nullable Project project) {
    super(project);
    setTitle(ClangdBundle.message("clangd.report.bug.title"));
    init();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    ButtonGroup group = new ButtonGroup();
    for (ReportOption option : ReportOption.values()) {
      // The obfuscated report is chosen first: it sends none of the user's names or literals.
      JRadioButton button = new JRadioButton(ClangdBundle.message(option.myTextKey), option == ReportOption.PREPROCESSED_AND_OBFUSCATED);
      group.add(button);
      panel.add(button);
      myOptionButtons.put(option, button);
    }
    panel.add(mySendAsException);
    return panel;
  }

  public @NotNull ReportOption getSelectedOption() {
    for (Map.Entry<ReportOption, JRadioButton> entry : myOptionButtons.entrySet()) {
      if (entry.getValue().isSelected()) return entry.getKey();
    }
    return ReportOption.PREPROCESSED_AND_OBFUSCATED;
  }

  public boolean getSendAsException() {
    return mySendAsException.isSelected();
  }
}
