/*
 * Builds the settings page where the user picks the Xcode installation the IDE uses.
 * createComponent lays out a combo box with a browse button, an optional toolchain line and an
 * info label. reset and the browse action both fill the combo through updateComboBox, which lists
 * the detected installations and puts a chosen path that is not among them at the top. Each
 * selection change calls updateMessages, which shows a restart note when the choice differs from
 * the active installation and any version errors. apply stores the chosen base path in
 * XcodeSettings and offers a restart when the choice differs from the active installation.
 */
package com.jetbrains.cidr;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.ui.DialogWrapperDialog;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.XcodeInstallation;
import com.jetbrains.cidr.xcode.XcodeSettings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeConfigurable implements SearchableConfigurable, Configurable.NoScroll {

  private ComboboxWithBrowseButton myCombo;
  private JBLabel myInfoLabel;
  /**
   * True until the first reset: that first call takes the path saved in XcodeSettings, and every
   * later call takes the base path of the installation currently in use.
   */
  private boolean isInitializationReset = true;

  @Override
  @NotNull
  public String getId() {
    return "XcodeSettings";
  }

  @Override
  @Nls
  public String getDisplayName() {
    return CocoaCommonBundle.message("xcode");
  }

  @Override
  public String getHelpTopic() {
    return "Settings_Xcode";
  }

  @Override
  public JComponent createComponent() {
    JPanel mainPanel = new JPanel(new GridBagLayout());
    GridBag gb = new GridBag().setDefaultPaddingX(0, 8).setDefaultPaddingY(0, 8)
                              .setDefaultAnchor(0, GridBagConstraints.EAST)
                              .setDefaultAnchor(1, GridBagConstraints.WEST)
                              .setDefaultWeightX(1, 1).setDefaultFill(GridBagConstraints.HORIZONTAL);

    myInfoLabel = new JBLabel(UIUtil.ComponentStyle.SMALL);

    myCombo = new ComboboxWithBrowseButton();
    // The chooser accepts only directories with the "app" extension; the accessor below converts
    // between the chosen path and the combo's selected installation.
    myCombo.addBrowseFolderListener(CocoaCommonBundle.message("select.xcode.application"), null, null,
                                    new FileChooserDescriptor(true, false, false, false, false, false) {
                                      @Override
                                      public boolean isFileSelectable(VirtualFile file) {
                                        return file.isDirectory() && FileUtil.namesEqual("app", file.getExtension());
                                      }
                                    }, new TextComponentAccessor<JComboBox>() {
        @Override
        public String getText(JComboBox component) {
          XcodeInstallation xcodeInstallation = getSelectedXcode();
          // Gives the browse dialog the application path of the current selection as its start
          // point, or null when nothing usable is selected.
          return xcodeInstallation != null ? xcodeInstallation.getApplicationFilePath(): null;
        }

        @Override
        public void setText(JComboBox component, @NotNull String text) {
          // The picked bundle is turned into a base path with XcodeBase.getXcodeAppBaseFile, and
          // the whole list is rebuilt with that path selected.
          updateComboBox(XcodeBase.getXcodeAppBaseFile(new File(text)).getPath());
        }
      });

    myCombo.getComboBox().setRenderer(new ColoredListCellRenderer() {
      @Override
      protected void customizeCellRenderer(@NotNull JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // Items that are not installations render as an empty cell.
        if (!(value instanceof XcodeInstallation)) return;

        XcodeInstallation xcodeInstallation = (XcodeInstallation)value;
        boolean isInstalled = xcodeInstallation.isInstalled();
        boolean isSupported = xcodeInstallation.isSupportedVersion(null);
        // Both a missing and an unsupported installation use error colours; the "not supported"
        // note appears only for installed ones, so a missing one shows just "not found". The base
        // path always follows in grey.
        SimpleTextAttributes attributes = isInstalled && isSupported ? SimpleTextAttributes.REGULAR_ATTRIBUTES :
                                          SimpleTextAttributes.ERROR_ATTRIBUTES;
        append(xcodeInstallation.getDisplayVersion(), attributes);
        if (!isInstalled) {
          append(" ");
          append(CocoaCommonBundle.message("settings.xcode.version.not.found"), attributes);
        }
        else if (!isSupported) {
          append(" ");
          append(CocoaCommonBundle.message("settings.xcode.version.not.supported"), attributes);
        }
        append(" ");
        append(xcodeInstallation.getBasePath(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
      }
    });

    mainPanel.add(new JLabel(CocoaCommonBundle.message("settings.selected.xcode")), gb.nextLine().next());
    mainPanel.add(myCombo, gb.next());

    String toolchainDisplayName = Xcode.getToolchainDisplayName();
    // The toolchain line is added only when the toolchain name is not blank.
    if (!StringUtil.isEmptyOrSpaces(toolchainDisplayName)) {
      JBLabel label = new JBLabel(UIUtil.ComponentStyle.SMALL);
      label.setText(CocoaCommonBundle.message("settings.selected.toolchain", toolchainDisplayName));
      mainPanel.add(label, gb.nextLine().coverLine());
    }

    mainPanel.add(myInfoLabel, gb.nextLine().coverLine().insets(16, -1, -1, -1));

    // Refreshes the warnings on every selection change, so the info label reflects the choice
    // before apply is pressed.
    myCombo.getComboBox().addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        updateMessages();
      }
    });

    // Placing the form at NORTH of a BorderLayout keeps it at its preferred height instead of
    // stretching to fill the page.
    JPanel wrapper = new JPanel(new BorderLayout());
    wrapper.add(mainPanel, BorderLayout.NORTH);
    return wrapper;
  }

  @Override
  public boolean isModified() {
    // Compares against the running installation, not the stored setting; with nothing selected the
    // comparison is against null, which makes the page count as modified.
    return !XcodeBase.getInstallation().equals(getSelectedXcode());
  }

  /**
   * Joins the restart note and the version errors, with a blank line between them when both exist;
   * isSupportedVersion writes its errors into the builder it is given. With neither, the label is
   * hidden.
   */
  private void updateMessages() {
    HtmlBuilder messagesBuilder = new HtmlBuilder();
    if (isModified()) {
      messagesBuilder.append(CocoaCommonBundle.message("settings.xcode.restart.required"));
    }

    XcodeInstallation installation = getSelectedXcode();
    HtmlBuilder errors = new HtmlBuilder();
    if (installation != null && !installation.isSupportedVersion(errors)) {
      if (!messagesBuilder.isEmpty()) {
        messagesBuilder.br().br();
      }
      messagesBuilder.append(errors);
    }

    if (messagesBuilder.isEmpty()) {
      myInfoLabel.setVisible(false);
    }
    else {
      myInfoLabel.setText(messagesBuilder.wrapWithHtmlBody().toString());
      myInfoLabel.setIcon(AllIcons.General.BalloonWarning);
      myInfoLabel.setVerticalTextPosition(SwingConstants.TOP);
      myInfoLabel.setVisible(true);
    }
  }

  @Override
  public void apply() {
    String path = getSelectedPath();
    // With no installation selected, apply leaves the stored setting unchanged.
    if (path == null) return;

    XcodeSettings.getInstance().setSelectedXcodePath(path);

    if (isModified()) {
      suggestRestart();
    }
  }

  /**
   * On Yes, the restart is queued with NON_MODAL so it runs only once no modal dialog is showing;
   * closing the surrounding settings dialog right after lets that happen. On No, the new path
   * stays stored and nothing else happens.
   */
  private void suggestRestart() {
    int r = Messages.showYesNoDialog(
      CocoaCommonBundle.message("settings.xcode.restart.required"), "",
      CocoaCommonBundle.message("xcode.configurable.restart"),
      CocoaCommonBundle.message("xcode.configurable.later"),
      Messages.getQuestionIcon());

    if (r != Messages.YES) return;

    ApplicationEx app = ApplicationManagerEx.getApplicationEx();
    app.invokeLater(() -> app.restart(true), ModalityState.NON_MODAL);

    // The root pane's parent is the window that hosts this page.
    Container window = myInfoLabel.getRootPane().getParent();
    if (window instanceof DialogWrapperDialog) {
      ((DialogWrapperDialog)window).getDialogWrapper().close(0);
    }
  }

  @Nullable
  private String getSelectedPath() {
    XcodeInstallation xcode = getSelectedXcode();
    return xcode == null ? null : xcode.getBasePath();
  }

  @Nullable
  private XcodeInstallation getSelectedXcode() {
    Object selectedItem = myCombo.getComboBox().getSelectedItem();

    if (!(selectedItem instanceof XcodeInstallation)) return null;

    return (XcodeInstallation)selectedItem;
  }

  @Override
  public void reset() {
    XcodeSettings xcodeSettings = (XcodeSettings)XcodeSettings.getInstance();
    // On the first reset, for example, a saved path shows that path selected even if it is not the
    // running installation; later resets fall back to the running installation's base path.
    String pathToReset = isInitializationReset ? xcodeSettings.getSelectedXcodePath() : XcodeBase.getInstallation().getBasePath();
    isInitializationReset = false;
    updateComboBox(pathToReset);
  }

  /**
   * Detected paths become installations sorted by XCODE_COMPARATOR. A selected path missing from
   * that list is inserted at index 0 after sorting, so the user's own pick always shows first. A
   * null path leaves the model with no selection.
   */
  private void updateComboBox(@Nullable String selectedPath) {
    List<XcodeInstallation> installations = new ArrayList<>();
    for (String each : ((XcodeSettings)XcodeSettings.getInstance()).getDetectedXcodePaths()) {
      installations.add(new XcodeInstallation(new File(each)));
    }

    installations.sort(XcodeSettings.XCODE_COMPARATOR);

    XcodeInstallation selectedXcode = selectedPath == null ? null : new XcodeInstallation(new File(selectedPath));
    // Membership depends on how XcodeInstallation defines equals.
    if (selectedXcode != null && !installations.contains(selectedXcode)) {
      installations.add(0, selectedXcode);
    }

    CollectionComboBoxModel<?> collection = new CollectionComboBoxModel(installations, selectedXcode);
    myCombo.getComboBox().setModel(collection);
    // Called directly so the info label matches the new model, not left to the item listener.
    updateMessages();
  }
}
