/*
 * Settings page for choosing the Xcode installation to use and whether caches are downloaded
 * automatically. createComponent builds the checkbox, a combo box with a browse button, and a
 * warning label. reset fills the combo through updateComboBox, and each selection change reruns
 * updateMessages to show restart and unsupported-version warnings. apply writes the checkbox to a
 * PropertiesComponent key and the chosen base path to XcodeSettings, then offers a restart if the
 * selection differs from the installation Xcode is using now.
 */
package com.jetbrains.cidr;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.ui.DialogWrapper;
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
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.UI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.XcodeDiscoverer;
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

public final class XcodeConfigurable implements SearchableConfigurable, Configurable.NoScroll {
  /**
   * Starts true and is set to false by the first reset, so only that first call takes the branch
   * that reads the saved path.
   */
  private boolean isInitializationReset = true;

  /**
   * These UI fields stay null until createComponent runs. getSelectedXcode and isModified check
   * for null, while apply, reset and updateMessages dereference them directly and so expect
   * createComponent to have run first.
   */
  private ComboboxWithBrowseButton myCombo;
  private JBLabel myInfoLabel;
  private JBCheckBox myDownloadCachesCheckBox;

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
    final JPanel panel = new JPanel(new GridBagLayout());
    // Column 0 holds labels anchored to the right, and column 1 holds controls anchored to the
    // left that take all extra width. Every cell fills horizontally by default.
    final GridBag gc = new GridBag().setDefaultPaddingX(0, 8).setDefaultPaddingY(0, 8)
      .setDefaultAnchor(0, GridBagConstraints.EAST)
      .setDefaultAnchor(1, GridBagConstraints.WEST)
      .setDefaultWeightX(1, 1)
      .setDefaultFill(GridBagConstraints.HORIZONTAL);

    myDownloadCachesCheckBox = new JBCheckBox(CocoaCommonBundle.message("settings.xcode.download.caches.automatically.title"));
    final JPanel cachesPanel =
      UI.PanelFactory
        .panel(myDownloadCachesCheckBox)
        .withComment(CocoaCommonBundle.message("settings.xcode.download.caches.automatically.hint"))
        .createPanel();
    panel.add(cachesPanel, gc.nextLine().coverLine().insets(-1, -1, 8, -1));

    myInfoLabel = new JBLabel(UIUtil.ComponentStyle.SMALL);
    myCombo = new ComboboxWithBrowseButton();
    // The descriptor permits single files or folders. isFileSelectable narrows this to directories
    // whose extension equals "app" under the file system's case rule, so /Applications/Xcode.app
    // can be chosen but /Applications/Xcode cannot.
    final FileChooserDescriptor descriptor = new FileChooserDescriptor(true, true, false, false, false, false) {
      @Override
      public boolean isFileSelectable(@Nullable VirtualFile file) {
        return file != null && file.isDirectory() && FileUtil.namesEqual("app", file.getExtension());
      }
    }.withTitle(CocoaCommonBundle.message("select.xcode.application"));

    // The accessor links the chooser to the combo box. getText hands the chooser the selected
    // installation's .app path as its starting point, or null when nothing is selected. setText
    // receives the chosen bundle.
    myCombo.addBrowseFolderListener(null, descriptor, new TextComponentAccessor<>() {
      @Override
      public String getText(JComboBox component) {
        final XcodeInstallation xcode = XcodeConfigurable.this.getSelectedXcode();
        return xcode != null ? xcode.getApplicationFilePath() : null;
      }

      @Override  // choose new xcode app
      public void setText(JComboBox component, @NotNull String text) {
        final File xcodeApp = new File(text);
        final File xcodeDeveloper = XcodeDiscoverer.getInstance().getXcodeAppBaseFile(xcodeApp);
        // For example, choosing /Applications/Xcode-beta.app selects
        // /Applications/Xcode-beta.app/Contents/Developer. If that path is not among the detected
        // ones, updateComboBox puts it at the top of the list.
        updateComboBox(xcodeDeveloper.getPath());
      }
    });

    // The version is drawn in regular style only when the installation is both installed and
    // supported, and in error style otherwise. A "not found" note takes precedence over "not
    // supported", and the base path follows in grey. Values that are not XcodeInstallation render
    // as an empty cell.
    myCombo.getComboBox().setRenderer(new ColoredListCellRenderer() {
      @Override
      protected void customizeCellRenderer(@NotNull JList list, Object value, int index, boolean selected, boolean hasFocus) {
        if (value instanceof XcodeInstallation) {
          final XcodeInstallation xcode = (XcodeInstallation)value;
          final boolean installed = xcode.isInstalled();
          // isSupportedVersion returns null for a supported version and an HTML error message
          // otherwise.
          final boolean supported = xcode.isSupportedVersion() == null;
          final SimpleTextAttributes attr = installed && supported ? SimpleTextAttributes.REGULAR_ATTRIBUTES :
                                            SimpleTextAttributes.ERROR_ATTRIBUTES;
          append(xcode.getDisplayVersion(), attr);
          if (!installed) {
            append(" ");
            append(CocoaCommonBundle.message("settings.xcode.version.not.found"), attr);
          }
          else if (!supported) {
            append(" ");
            append(CocoaCommonBundle.message("settings.xcode.version.not.supported"), attr);
          }
          append(" ");
          append(xcode.getBasePath(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
        }
      }
    });

    panel.add(new JLabel(CocoaCommonBundle.message("settings.selected.xcode")), gc.nextLine().next());
    panel.add(myCombo, gc.next());
    // This label names the toolchain of the Xcode currently in use, not the combo selection. It is
    // built once and appears only when the name is non-blank.
    final String toolchainDisplayName = Xcode.getInstance().getToolchainDisplayName();
    if (!StringUtil.isEmptyOrSpaces(toolchainDisplayName)) {
      final JBLabel toolchainLabel = new JBLabel(UIUtil.ComponentStyle.SMALL);
      toolchainLabel.setText(CocoaCommonBundle.message("settings.selected.toolchain", toolchainDisplayName));
      panel.add(toolchainLabel, gc.nextLine().coverLine());
    }
    panel.add(myInfoLabel, gc.nextLine().coverLine().insets(16, -1, -1, -1));
    // Each selection change refreshes the warning label so it matches the current choice.
    myCombo.getComboBox().addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        updateMessages();
      }
    });

    // Placing the grid at BorderLayout.NORTH keeps it at its preferred height at the top instead
    // of stretching it over the whole page.
    final JPanel wrapper = new JPanel(new BorderLayout());
    wrapper.add(panel, BorderLayout.NORTH);
    return wrapper;
  }

  @Override
  public boolean isModified() {
    // The page is modified when the selection differs from the installation in use, or when the
    // checkbox differs from the stored flag. The flag comparison is skipped while the checkbox
    // does not yet exist.
    return isXcodeModified() || myDownloadCachesCheckBox != null &&
                                PropertiesComponent.getInstance().isTrueValue("com.jetbrains.cidr.ZipCacheDownloader.shouldDownload") !=
                                myDownloadCachesCheckBox.isSelected();
  }

  private boolean isXcodeModified() {
    final XcodeInstallation selectedXcode = getSelectedXcode();
    // No selection counts as unmodified. The comparison uses XcodeInstallation.equals against the
    // running installation, not against the saved path.
    return selectedXcode != null && !Xcode.getInstance().getInstallation().equals(selectedXcode);
  }

  /**
   * Builds an HTML message with the restart notice first and any unsupported-version error second,
   * separated by two line breaks when both are present. An empty message hides the label instead
   * of leaving stale text.
   */
  private void updateMessages() {
    final HtmlBuilder message = new HtmlBuilder();

    if (isXcodeModified()) {
      message.append(CocoaCommonBundle.message("settings.xcode.restart.required"));
    }

    final XcodeInstallation xcode = getSelectedXcode();
    if (xcode != null) {
      final HtmlBuilder error = xcode.isSupportedVersion();
      if (error != null) {
        if (!message.isEmpty()) {
          message.br().br();
        }
        message.append(error);
      }
    }

    if (message.isEmpty()) {
      myInfoLabel.setVisible(false);
    }
    else {
      myInfoLabel.setText(message.wrapWithHtmlBody().toString());
      myInfoLabel.setIcon(AllIcons.General.BalloonWarning);
      myInfoLabel.setVerticalTextPosition(SwingConstants.TOP);
      myInfoLabel.setVisible(true);
    }
  }

  @Override
  public void apply() {
    final PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    // A checked box stores true and an unchecked box removes the key. isTrueValue then reads false
    // for the removed key, which matches an unchecked box.
    if (myDownloadCachesCheckBox.isSelected()) {
      propertiesComponent.setValue("com.jetbrains.cidr.ZipCacheDownloader.shouldDownload", true);
    }
    else {
      propertiesComponent.unsetValue("com.jetbrains.cidr.ZipCacheDownloader.shouldDownload");
    }

    final String path = getSelectedPath();
    // With nothing selected, only the checkbox setting is saved and no restart is offered.
    if (path == null) return;

    XcodeSettings.getInstance().setSelectedXcodeBasePath(path);

    // Because isXcodeModified compares against the installation in use rather than the path just
    // saved, the offer follows whether the running Xcode differs from the selection.
    if (isXcodeModified()) {
      suggestRestart();
    }
  }

  private void suggestRestart() {
    // "Yes" is the restart button and "No" is the later button. The dialog title is empty.
    final int result = Messages.showYesNoDialog(
      CocoaCommonBundle.message("settings.xcode.restart.required"),
      "",
      CocoaCommonBundle.message("xcode.configurable.restart"),
      CocoaCommonBundle.message("xcode.configurable.later"), Messages.getQuestionIcon());

    if (result == Messages.YES) {
      final ApplicationEx app = ApplicationManagerEx.getApplicationEx();
      // The restart is queued with the non-modal state, so it runs only once no modal dialog such
      // as the settings window is open.
      app.invokeLater(() -> app.restart(true), ModalityState.nonModal());

      // If the page sits inside a DialogWrapper, that dialog is closed with OK so the queued
      // restart can proceed. Any other host is left open.
      final Container parent = myInfoLabel.getRootPane().getParent();
      if (parent instanceof DialogWrapperDialog) {
        ((DialogWrapperDialog)parent).getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
      }
    }
  }

  @Nullable
  private String getSelectedPath() {
    final XcodeInstallation xcode = getSelectedXcode();
    return xcode == null ? null : xcode.getBasePath();
  }

  @Nullable
  private XcodeInstallation getSelectedXcode() {
    // Returns null before createComponent has built the combo box.
    if (myCombo == null) return null;
    final Object item = myCombo.getComboBox().getSelectedItem();
    if (!(item instanceof XcodeInstallation)) return null;
    return (XcodeInstallation)item;
  }

  @Override
  public void reset() {
    final XcodeSettings xcodeSettings = XcodeSettings.getInstance();
    // the first reset shows the saved selection, later ones the Xcode currently in use
    final String pathToReset = isInitializationReset ? xcodeSettings.getSelectedXcodeBasePath()
                                                     : Xcode.getInstance().getInstallation().getBasePath();
    // The flag is cleared before the combo box is filled, so every later reset takes the other
    // branch.
    isInitializationReset = false;
    updateComboBox(pathToReset);
    myDownloadCachesCheckBox.setSelected(
      PropertiesComponent.getInstance().isTrueValue("com.jetbrains.cidr.ZipCacheDownloader.shouldDownload"));
  }

  /**
   * Rebuilds the list from the detected paths, ordered by XCODE_COMPARATOR, and installs a fresh
   * model that selects selectedPath. A null selectedPath leaves nothing selected. The warning
   * label is recomputed at the end.
   */
  private void updateComboBox(@Nullable String selectedPath) {
    final List<XcodeInstallation> installations = new ArrayList<>();
    for (String each : XcodeSettings.getInstance().getDetectedXcodePaths()) {
      installations.add(new XcodeInstallation(new File(each)));
    }
    installations.sort(XcodeSettings.XCODE_COMPARATOR);

    final XcodeInstallation selectedInstallation = selectedPath == null ? null : new XcodeInstallation(new File(selectedPath));
    // contains relies on XcodeInstallation.equals. For example, detected [A, B] with selected C
    // yields [C, A, B], while a selected B keeps [A, B].
    if (selectedInstallation != null && !installations.contains(selectedInstallation)) {
      // non-default (selected) Xcode case; insert it to the list
      installations.add(0, selectedInstallation);
    }

    final CollectionComboBoxModel<?> collection = new CollectionComboBoxModel<>(installations, selectedInstallation);
    //noinspection unchecked
    myCombo.getComboBox().setModel(collection);

    updateMessages();
  }
}
