/*
 * Shows an ioc file as a fixed panel instead of text: the configured MCU, a link that opens the
 * file in STM32CubeMX, and a status line with an icon. The constructor builds the grid and prompts
 * the project's CubeMXManager. It then subscribes to the manager's topic and renders once by
 * calling cubeMxStatusUpdated directly. Each later event re-renders from the manager's current
 * state. The panel is also registered as a data provider, so actions run on it see the project,
 * file and editor, and dispose removes that registration.
 */
package com.jetbrains.cidr.cpp.embedded.stm32cubemx;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.icons.AllIcons;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.impl.IdeBackgroundUtil;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.ui.EmbeddedMessages;

import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubeMXFileEditor extends UserDataHolderBase implements FileEditor, DumbAware,
                                                                    CubeMXManager.CubeStatusListener, DataProvider {

  /**
   * Link texts, chosen by whether the manager reports the utility as running; 45 is shown while
   * the link is disabled.
   */
  private static final String OPEN_IN_STM_32_CUBE_MX = "Open with STM32CubeMX";
  private static final String OPENED_IN_STM_32_CUBE_MX = "Opened in STM32CubeMX";
  /**
   * Shared by every label and link through standardFont.
   */
  @SuppressWarnings("MagicConstant")
  public static final JBFont FONT = JBUI.Fonts.label(16);

  private final VirtualFile myFile;
  private final JBPanel myPanel;
  private final LinkLabel<?> myRunStm32CubeMX;
  private final JBLabel myStatusLabel;
  private final JBLabel mcuLabel;
  private final Project myProject;

  public CubeMXFileEditor(@NotNull Project project, @NotNull VirtualFile file) {
    myFile = file;
    // Seven rows are declared, but only rows 0 to 5 are filled.
    GridLayoutManager layout = new GridLayoutManager(7, 1);
    // One constraints object is changed between adds, so each component gets the row and size
    // policy set just before it is added.
    final GridConstraints myGridConstraints = new GridConstraints();
    myGridConstraints.setAnchor(GridConstraints.ANCHOR_NORTH);
    myGridConstraints.setRow(0);
    myProject = project;

    // The empty 80-pixel top border pushes the whole block down from the editor's top edge.
    myPanel = new JBPanel(layout).withBorder(BorderFactory.createEmptyBorder(80, 0, 0, 0));

    // Created without text, since cubeMxStatusUpdated sets it on every render; a click opens this
    // editor's file through RunStm32CubeMXAction.
    myRunStm32CubeMX = standardFont(LinkLabel.create(null, () ->
      RunStm32CubeMXAction.openFile(project, myFile)));
    myRunStm32CubeMX.setFocusable(true);
    var openHelp = standardFont(new LinkLabel<>("", AllIcons.General.ContextHelp,
                                                (linkLabel, __) -> EmbeddedMessages.openHelp()));
    openHelp.setFocusable(true);
    // Both labels start empty and are filled by the first cubeMxStatusUpdated call at the end of
    // the constructor.
    myStatusLabel = standardFont(new JBLabel(""));
    mcuLabel = standardFont(new JBLabel(""));
    // Row 0 is a growing spacer that takes the free space above the fixed rows.
    myGridConstraints.setVSizePolicy(GridConstraints.SIZEPOLICY_WANT_GROW);
    myPanel.add(new Spacer(), myGridConstraints);
    myPanel.setFocusable(true);
    myGridConstraints.setVSizePolicy(GridConstraints.SIZEPOLICY_FIXED);
    myGridConstraints.setRow(myGridConstraints.getRow() + 1);
    // A transparent flow panel keeps the MCU text and its help icon on one line over the editor
    // background.
    JBPanel mcuPanel = new JBPanel(new FlowLayout()).andTransparent();
    mcuPanel.add(mcuLabel);
    var helpLabel = ContextHelpLabel.createWithLink(null, "Open external editor", "More information",
                                                    EmbeddedMessages::openHelp);
    mcuPanel.add(helpLabel);
    myPanel.add(mcuPanel, myGridConstraints);
    myGridConstraints.setRow(myGridConstraints.getRow() + 1);
    myPanel.add(myRunStm32CubeMX, myGridConstraints);
    myGridConstraints.setRow(myGridConstraints.getRow() + 1);
    myPanel.add(myStatusLabel, myGridConstraints);
    myGridConstraints.setRow(myGridConstraints.getRow() + 1);
    // Growth is switched back on for the spacer in row 4, and it stays on for row 5 as well.
    myGridConstraints.setVSizePolicy(GridConstraints.SIZEPOLICY_WANT_GROW);
    myPanel.add(new Spacer(), myGridConstraints);
    myGridConstraints.setRow(myGridConstraints.getRow() + 1);
    myPanel.add(new Spacer(), myGridConstraints);
    //noinspection UseJBColor
    myPanel.setBackground(JBColor.namedColor("Editor.background", IdeBackgroundUtil.getIdeBackgroundColor()));

    CubeMXManager cubeMXManager = CubeMXManager.getInstance(project);
    cubeMXManager.notifyPossibleCubeMXChanges();
    // Passing this editor as the disposable ends the subscription when the editor is disposed, so
    // dispose needs no disconnect.
    project.getMessageBus().connect(this).subscribe(CubeMXManager.TOPIC, this);
    cubeMxStatusUpdated(CubeMXManager.getInstance(project));
    DataManager.registerDataProvider(myPanel, this);
  }

  /**
   * Answers only the project, file and file-editor keys; any other key returns null, so the lookup
   * falls through to other providers.
   */
  @Override
  public @Nullable Object getData(@NonNls @NotNull String dataId) {
    if (CommonDataKeys.PROJECT.is(dataId)) {
      return myProject;
    }
    if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) {
      return myFile;
    }
    if (PlatformDataKeys.FILE_EDITOR.is(dataId)) {
      return this;
    }
    return null;
  }

  /**
   * Sets the shared font and returns the same component, so it can wrap a constructor call inline.
   */
  private static <T extends Component> T standardFont(T component) {
    component.setFont(FONT);
    return component;
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myPanel;
  }

  /**
   * Focus goes to the link when the editor is focused, so the keyboard can open STM32CubeMX.
   */
  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return myRunStm32CubeMX;
  }

  @Override
  public @NotNull String getName() {
    return "IOC";
  }

  /**
   * There is no editor state to restore, so the state passed in is ignored.
   */
  @Override
  public void setState(@NotNull FileEditorState state) {
  }

  /**
   * Nothing here edits the file, so the editor is never reported as modified.
   */
  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public @Nullable BackgroundEditorHighlighter getBackgroundHighlighter() {
    return null;
  }

  @Override
  public @Nullable FileEditorLocation getCurrentLocation() {
    return null;
  }

  @Override
  public void selectNotify() {

  }

  @Override
  public void deselectNotify() {

  }

  @Override
  public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {

  }

  @Override
  public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {

  }

  @Override
  public void dispose() {
    DataManager.removeDataProvider(myPanel);
  }

  @Override
  public @Nullable VirtualFile getFile() {
    return myFile;
  }

  /**
   * Runs once from the constructor and again on each manager event. For example, an MCU name X
   * gives "X is configured. ", and a null MCU gives the no-MCU text. OK clears the status icon and
   * text, BROKEN shows an error icon, and the other listed states show a warning. A status with no
   * case leaves the previous label unchanged. While the utility runs, the link is disabled and
   * reads "Opened in STM32CubeMX".
   */
  @Override
  public void cubeMxStatusUpdated(@NotNull CubeMXManager manager) {
    CubeMXManager.CubeStatus status = manager.getStatus();
    String mcu = manager.getTargetMCU();
    if (mcu != null) {
      mcuLabel.setText(String.format("%s is configured. ", mcu));
    }
    else {
      mcuLabel.setText("No MCU is configured");
    }

    switch (status) {
      case WRONG_TARGET: {
        myStatusLabel.setIcon(AllIcons.General.BalloonWarning);
        myStatusLabel.setText("Wrong target IDE selected. Set the target as `SW4STM32` in STM32CubeMX -> Project Manager.");
        break;
      }
      case OK: {
        myStatusLabel.setIcon(null);
        myStatusLabel.setText("");
        break;
      }
      case BROKEN: {
        myStatusLabel.setIcon(AllIcons.General.BalloonError);
        myStatusLabel.setText("Invalid file content");
        break;
      }
      case REQUIRES_GENERATION: {
        myStatusLabel.setIcon(AllIcons.General.BalloonWarning);
        myStatusLabel.setText("Project sources are not generated. Run 'GENERATE CODE' in STM32CubeMX");
        break;
      }
      case OUTDATED: {
        myStatusLabel.setIcon(AllIcons.General.BalloonWarning);
        myStatusLabel.setText("Generated sources seem to be outdated. Run 'GENERATE CODE' in STM32CubeMX");
        break;
      }
    }
    boolean isRunning = manager.isUtilityRunning();
    myRunStm32CubeMX.setEnabled(!isRunning);
    myRunStm32CubeMX.setText(isRunning ? OPENED_IN_STM_32_CUBE_MX : OPEN_IN_STM_32_CUBE_MX);
  }
}
