/*
 * Builds the "General" settings tab for an Xcode target. The tab has one titled group with two
 * project-level text fields: organization name and class prefix. createSettingsGroups lays out
 * each setting as a label and field row on a shared GridBag, then adds the panel to the caller's
 * group list. Each ProjectSetting owns one text field bound to the project file. It loads the
 * current value when constructed, and when focus is lost or Enter is pressed it writes the text
 * back in a write action, reloads it and selects it. Subclasses supply only the read and write of
 * their own property.
 */
package com.jetbrains.cidr.projectSettings;

import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.GridBag;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

class XCTargetGeneralPanel extends XCTargetBaseSettingsPanel {
  XCTargetGeneralPanel() {
    super("General", AppCodeBundle.message("project.settings.general"));
  }

  @Override
  protected void createSettingsGroups(@NotNull XCProjectSettingsPanel.TargetItem item,
                                      @NotNull List<Pair<@NlsContexts.BorderTitle String, JPanel>> groups) {
    // One GridBag is reused for every row, so nextLine() in addSetting moves down a row. Weight
    // 1.0 on column 1 gives the spare width to the text fields while the labels keep their natural
    // size.
    final GridBag gb = new GridBag()
      .setDefaultAnchor(GridBagConstraints.BASELINE_LEADING)
      .setDefaultWeightX(1, 1.0)
      .setDefaultInsets(new Insets(-1, -1, 4, 10));

    // Project settings
    JPanel projectGroup = new JPanel(new GridBagLayout());
    projectGroup.setBorder(IdeBorderFactory.createTitledBorder(AppCodeBundle.message("project.wizard.project")));
    // Both settings edit the file that owns the target's configuration list, so they change
    // project-wide values, not per-target ones.
    final PBXProjectFile projectFile = item.configurationList.getFile();
    addSetting(projectGroup, new OrganizationSetting(projectFile), gb);
    addSetting(projectGroup, new ClassPrefixSetting(projectFile), gb);
    groups.add(Pair.create(AppCodeBundle.message("project.wizard.project"), projectGroup));
  }


  private static class OrganizationSetting extends ProjectSetting {
    OrganizationSetting(@NotNull PBXProjectFile projectFile) {
      super(projectFile, AppCodeBundle.message("project.wizard.organization"));
    }

    @Override
    void setValue(@NotNull PBXProjectFile projectFile, @NotNull String text) {
      // Model changes must run in a write action. runAndWait blocks until the write finishes, so
      // the update() that follows in accept reads the value just stored.
      WriteAction.runAndWait(() -> projectFile.getProjectObject().setOrganizationName(text));
    }

    @Override
    String getValue(@NotNull PBXProjectFile projectFile) {
      return projectFile.getProjectObject().getOrganizationName();
    }
  }

  private static class ClassPrefixSetting extends ProjectSetting {
    ClassPrefixSetting(@NotNull PBXProjectFile projectFile) {
      super(projectFile, AppCodeBundle.message("project.wizard.class.prefix"));
    }

    @Override
    void setValue(@NotNull PBXProjectFile projectFile, @NotNull String text) {
      WriteAction.runAndWait(() -> projectFile.getProjectObject().setClassPrefix(text));
    }

    @Override
    String getValue(@NotNull PBXProjectFile projectFile) {
      return projectFile.getProjectObject().getClassPrefix();
    }
  }

  private static void addSetting(JPanel panel, ProjectSetting setting, GridBag gb) {
    // nextLine().next() starts a new row with the label in column 0, and the next next() places
    // the field in column 1, the column that takes extra width.
    panel.add(new JLabel(setting.getName() + ":"), gb.nextLine().next());
    panel.add(setting.getField(), gb.next());
  }

  protected abstract static class ProjectSetting {
    @NotNull private final PBXProjectFile myProjectFile;
    @NotNull private final @NlsContexts.Label String myName;
    @NotNull private final JBTextField myField;

    public ProjectSetting(@NotNull PBXProjectFile projectFile, @NotNull @NlsContexts.Label String name) {
      myProjectFile = projectFile;
      myName = name;
      // The field is 30 columns wide. Pinning the minimum size to the preferred size keeps
      // GridBagLayout from shrinking it to almost nothing when space runs short.
      myField = new JBTextField(30);
      myField.setMinimumSize(myField.getPreferredSize());
      // Committing on focus loss saves the text even when the user just tabs or clicks away
      // without pressing Enter.
      myField.addFocusListener(new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
          accept();
        }
      });
      myField.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            accept();
          }
        });
      // This call runs before any subclass constructor body, so getValue may rely only on its
      // parameter, as both subclasses do.
      update();
    }

    @NotNull
    public PBXProjectFile getProjectFile() {
      return myProjectFile;
    }

    @NotNull
    public @NlsContexts.Label String getName() {
      return myName;
    }

    @NotNull
    public JBTextField getField() {
      return myField;
    }

    private void accept() {
      // The write is followed by a reload, so the field shows what the model actually holds after
      // the setter ran, not simply what was typed.
      setValue(myProjectFile, myField.getText());
      update();
      myField.selectAll();
    }

    private void update() {
      // notNullize turns a missing value into an empty string; for example, an unset organization
      // name shows as an empty field.
      myField.setText(StringUtil.notNullize(getValue(myProjectFile)));
    }

    abstract void setValue(@NotNull PBXProjectFile projectFile, @NotNull String text);

    abstract String getValue(@NotNull PBXProjectFile projectFile);
  }
}
