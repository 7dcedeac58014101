/*
 * Builds the settings form for choosing the Swift toolchain directory, validates and stores the
 * choice, and offers a restart when it changes. fillUi must run first, because it creates the
 * alarm and the widgets that the other methods use. Each edit of the path field schedules a
 * delayed background check. The label under the field then shows either the compiler version or
 * the toolchain errors, updated on the UI thread. reset loads the stored directory into the field,
 * isModified compares the two, and apply writes the field back through SwiftSettings.
 */
package com.jetbrains.swift.swiftpm.settings;

import com.intellij.ide.IdeBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.externalSystem.util.ExternalSystemSettingsControl;
import com.intellij.openapi.externalSystem.util.ExternalSystemUiUtil;
import com.intellij.openapi.externalSystem.util.PaintAwarePanel;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.TextBrowseFolderListener;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.panels.HorizontalBox;
import com.intellij.util.Alarm;
import com.intellij.util.SmartList;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.swift.SwiftCompilerSettings;
import com.jetbrains.swift.SwiftLanguageBundle;
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle;
import com.jetbrains.swift.swiftpm.SwiftPackageManagerSettings;
import com.jetbrains.swift.swiftpm.SwiftSettings;
import com.jetbrains.swift.swiftpm.toolchain.SwiftToolchainLayout;

import java.io.File;

import javax.swing.Icon;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SwiftPackageManagerSettingsControl
  implements ExternalSystemSettingsControl<SwiftPackageManagerSettings> {
  private TextFieldWithBrowseButton myToolchainDirField;
  private JBLabel swiftToolchainVersionLabel;
  private JBLabel swiftToolchainLabel;
  private HorizontalBox box;
  /**
   * Parent of the alarm. Disposing it cancels pending checks and makes queued label updates return
   * without touching the widgets.
   */
  private final Disposable ALARM_DISPOSABLE_PARENT = Disposer.newDisposable();
  private Alarm alarm;
  private final SwiftSettings mySettings = SwiftSettings.getInstance();

  @Override
  public void fillUi(@NotNull PaintAwarePanel canvas, int indentLevel) {
    // A pooled-thread alarm keeps the compiler version lookup and the toolchain check off the UI
    // thread.
    alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, ALARM_DISPOSABLE_PARENT);

    canvas.add(swiftToolchainLabel = new JBLabel(
                 SwiftLanguageBundle.message("settings.swift.toolchain.path") + ":"),
               ExternalSystemUiUtil.getLabelConstraints(indentLevel));

    canvas.add(myToolchainDirField = new TextFieldWithBrowseButton(), ExternalSystemUiUtil.getFillLineConstraints(indentLevel));
    // The version label gets its own constraints at column 1 with width 1, so it sits under the
    // text field rather than under the caption label.
    GridBag constraints = ExternalSystemUiUtil.getFillLineConstraints(indentLevel);
    constraints.gridx = 1;
    constraints.gridwidth = 1;
    canvas.add(swiftToolchainVersionLabel = new JBLabel(" ", UIUtil.ComponentStyle.SMALL), constraints);

    canvas.add(box = new HorizontalBox(), ExternalSystemUiUtil.getFillLineConstraints(indentLevel));

    // The flags allow choosing folders only, with no files, jars or multiple selection.
    FileChooserDescriptor descriptor = new FileChooserDescriptor(false, true, false, false, false, false) {

      @Override
      public void validateSelectedFiles(VirtualFile @NotNull [] files) {
        // Only the first file is checked, which matches the single-selection descriptor. Throwing
        // with the joined error messages reports them in the chooser.
        VirtualFile virtualFile = files[0];
        assert virtualFile != null;
        File file = VfsUtilCore.virtualToIoFile(virtualFile);
        final SmartList<@Nls String> errorsMessages = new SmartList<>();
        if (!SwiftToolchainLayout.getInstance().isToolchainSupported(file, errorsMessages)) {
          throw new IllegalArgumentException(StringUtil.join(errorsMessages, "\n"));
        }
      }

      @Override
      public boolean isFileSelectable(VirtualFile virtualFile) {
        // Symlinks are resolved before the layout check, and a file with no canonical form is not
        // selectable.
        VirtualFile file = virtualFile.getCanonicalFile();
        return file != null && SwiftToolchainLayout.getInstance().isToolchainDir(VfsUtilCore.virtualToIoFile(file));
      }
    };
    myToolchainDirField.addBrowseFolderListener(new TextBrowseFolderListener(descriptor) {

      @Nullable
      @Override
      protected VirtualFile getInitialFile() {
        // The chooser opens at the typed path or its nearest existing ancestor; for example,
        // /opt/swift/missing becomes /opt/swift. An empty field gives a File with no parent, so
        // the layout's default directory is used instead.
        File outputDir = getSpecifiedToolchainDir();
        // Walk up to the nearest existing directory
        while (outputDir != null && !outputDir.exists()) {
          outputDir = outputDir.getParentFile();
        }
        if (outputDir == null) {
          outputDir = SwiftToolchainLayout.getInstance().getDefaultToolchainDir();
        }
        return outputDir == null ? null : VfsUtil.findFileByIoFile(outputDir, false);
      }
    });

    myToolchainDirField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        updateToolchainUIState();
      }
    });
  }

  private void updateToolchainUIState() {
    // Cancelling pending requests before adding a new one debounces typing, so only an edit
    // followed by 300 ms of quiet triggers a check.
    alarm.cancelAllRequests();
    alarm.addRequest(() -> {
      String toolchainDirPath = myToolchainDirField.getText();
      final SmartList<@Nls String> errorMessages = new SmartList<>();
      final Pair<Version, @NlsSafe String> versionAndExtraInfo = SwiftCompilerSettings.getSwiftCompilerVersionAndExtraInfo(toolchainDirPath);
      final Version swiftVersion = versionAndExtraInfo.first;
      // An unknown version shows a single space, the same placeholder the label starts with.
      final String versionText =
        !swiftVersion.equals(SwiftCompilerSettings.SWIFT_UNKNOWN_VERSION) ? SwiftPackageManagerBundle.message("settings.toolchain.version", swiftVersion, versionAndExtraInfo.second) : " ";
      final Icon icon =
        SwiftToolchainLayout.getInstance().isToolchainSupported(new File(toolchainDirPath), errorMessages) ? null : UIUtil.getBalloonWarningIcon();

      UIUtil.invokeLaterIfNeeded(() -> {
        // The form may have been disposed while the check ran; in that case the widget update is
        // skipped.
        if (Disposer.isDisposed(ALARM_DISPOSABLE_PARENT)) return;
        swiftToolchainVersionLabel.setIcon(icon);
        // Errors replace the version text and use the normal color; without errors, the version is
        // shown in the brighter color.
        if (!errorMessages.isEmpty()) {
          final @Nls String errorMessage = StringUtil.join(errorMessages, "\n");
          swiftToolchainVersionLabel.setFontColor(UIUtil.FontColor.NORMAL);
          swiftToolchainVersionLabel.setText(StringUtil.notNullize(errorMessage));
        }
        else {
          swiftToolchainVersionLabel.setFontColor(UIUtil.FontColor.BRIGHTER);
          swiftToolchainVersionLabel.setText(versionText);
        }
      });
    }, 300);
  }

  private @NotNull File getSpecifiedToolchainDir() {
    return new File(myToolchainDirField.getText());
  }

  @Override
  public boolean isModified() {
    // Uses FileUtil.filesEqual rather than equals, so the path comparison follows its file name
    // rules.
    return !FileUtil.filesEqual(mySettings.getToolchainDir(), getSpecifiedToolchainDir());
  }

  @Override
  public void apply(@NotNull SwiftPackageManagerSettings settings) {
    // The directory goes to SwiftSettings, and a restart is offered only when updateToolchainDir
    // reports a change.
    if (mySettings.updateToolchainDir(getSpecifiedToolchainDir())) {
      suggestRestart();
    }
  }

  @Override
  public boolean validate(@NotNull SwiftPackageManagerSettings settings) throws ConfigurationException {
    final SmartList<@Nls String> errorMessages = new SmartList<>();
    // Runs the same layout check as the chooser and the label; a failure blocks apply with all
    // messages, one per line.
    if (!SwiftToolchainLayout.getInstance().isToolchainSupported(getSpecifiedToolchainDir(), errorMessages)) {
      throw new ConfigurationException(StringUtil.join(errorMessages, "\n"));
    }
    return true;
  }

  @Override
  public void reset() {
    final File toolchainDir = mySettings.getToolchainDir();
    // A null stored directory shows as an empty field. The label check is then scheduled for the
    // loaded path.
    myToolchainDirField.setText(toolchainDir == null ? "" : toolchainDir.getPath());
    updateToolchainUIState();
  }

  @Override
  public void disposeUIResources() {
    // Disposing the alarm parent first cancels pending checks before the widgets are released.
    Disposer.dispose(ALARM_DISPOSABLE_PARENT);
    ExternalSystemUiUtil.disposeUi(this);
  }

  @Override
  public void showUi(boolean show) {
  }


  private void suggestRestart() {
    if (MessageDialogBuilder
      .yesNo(SwiftPackageManagerBundle.message("settings.restart.suggest.title"),
             SwiftPackageManagerBundle.message("settings.restart.suggest", ApplicationNamesInfo.getInstance().getProductName()))
      .yesText(IdeBundle.message("ide.restart.action"))
      .noText(IdeBundle.message("ide.postpone.action"))
      .ask(box)) {
      // If the user confirms, the form's resources are released before the application restarts.
      disposeUIResources();
      ApplicationManagerEx.getApplicationEx().restart(true);
    }
  }
}
