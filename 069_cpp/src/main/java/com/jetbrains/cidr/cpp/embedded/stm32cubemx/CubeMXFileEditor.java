/*
 * Shows the file as a panel instead of text: the configured MCU, a link that opens the file in the
 * external configuration tool, and a status line. The constructor builds the grid, asks the
 * project's CubeMXManager to recheck for changes, and subscribes this editor to the manager's
 * topic for as long as the editor lives. It then renders the current status once, so the labels
 * are filled before any notification arrives. cubeMxStatusUpdated is the one path that redraws the
 * labels and the link. The panel is registered as a data provider so that actions inside it see
 * the project, file and editor, and dispose unregisters it.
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
import com.intellij.openapi.util.NlsSafe;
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
import com.jetbrains.cidr.cpp.embedded.EmbeddedBundle;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.ui.EmbeddedMessages;

import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubeMXFileEditor extends UserDataHolderBase implements FileEditor, DumbAware, CubeMXManager.CubeStatusListener, DataProvider {
  /**
   * Label font at size 16, applied through standardFont to the labels and links built in the
   * constructor.
   */
  public static final JBFont FONT = JBUI.Fonts.label(16);

  @NotNull
  private final VirtualFile myFile;
  private final JBPanel myPanel;
  private final LinkLabel<?> myRunStm32CubeMX;
  private final JBLabel myStatusLabel;
  private final JBLabel mcuLabel;
  private final Project myProject;

  public CubeMXFileEditor(@NotNull Project project, @NotNull VirtualFile file) {
    myFile = file;

    // Seven rows and one column. Row 0 is a growing spacer, rows 1 to 3 hold the MCU row, the run
    // link and the status, and rows 4 and 5 are growing spacers. With two growing spacers below
    // and one above, the content sits above the vertical center, and row 6 stays empty.
    GridLayoutManager layout = new GridLayoutManager(7, 1);
    // One constraints object is reused for every add, with its row advanced before each one.
    GridConstraints constraints = new GridConstraints();
    constraints.setAnchor(GridConstraints.ANCHOR_NORTH);
    constraints.setRow(0);

    myProject = project;

    // The 80 px empty top border pushes the content further down from the tab edge.
    myPanel = new JBPanel(layout).withBorder(BorderFactory.createEmptyBorder(80, 0, 0, 0));
    // Created with null text because cubeMxStatusUpdated sets the text, which depends on whether
    // the utility is running. A click opens this editor's file through RunStm32CubeMXAction.
    myRunStm32CubeMX = standardFont(LinkLabel.create(null, () -> RunStm32CubeMXAction.openFile(project, myFile)));
    myRunStm32CubeMX.setFocusable(true);
    LinkLabel<?> openHelp = standardFont(new LinkLabel<>("", AllIcons.General.ContextHelp, (source, linkData) -> EmbeddedMessages.openHelp()));
    openHelp.setFocusable(true);
    myStatusLabel = standardFont(new JBLabel(""));
    mcuLabel = standardFont(new JBLabel(""));

    // The leading spacer grows, and the content rows after it are switched to a fixed height.
    constraints.setVSizePolicy(GridConstraints.SIZEPOLICY_WANT_GROW);
    myPanel.add(new Spacer(), constraints);
    myPanel.setFocusable(true);
    constraints.setVSizePolicy(GridConstraints.SIZEPOLICY_FIXED);
    constraints.setRow(constraints.getRow() + 1);
    JBPanel mcuPanel = new JBPanel(new FlowLayout()).andTransparent();
    mcuPanel.add(mcuLabel);
    mcuPanel.add(ContextHelpLabel.createWithLink(null, EmbeddedBundle.message("cube.mx.open.external.editor"), EmbeddedBundle.message("cube.mx.more.information.link"), EmbeddedMessages::openHelp));
    myPanel.add(mcuPanel, constraints);

    constraints.setRow(constraints.getRow() + 1);
    myPanel.add(myRunStm32CubeMX, constraints);
    constraints.setRow(constraints.getRow() + 1);
    myPanel.add(myStatusLabel, constraints);
    constraints.setRow(constraints.getRow() + 1);
    // Switched back to grow so the trailing spacers take up the remaining height.
    constraints.setVSizePolicy(GridConstraints.SIZEPOLICY_WANT_GROW);
    myPanel.add(new Spacer(), constraints);
    constraints.setRow(constraints.getRow() + 1);
    myPanel.add(new Spacer(), constraints);


    // Follows the editor's named background color, falling back to the IDE background when that
    // color is undefined.
    myPanel.setBackground(JBColor.namedColor("Editor.background", IdeBackgroundUtil.getIdeBackgroundColor()));

    CubeMXManager cubeMXManager = CubeMXManager.getInstance(project);
    // Asks the manager to recheck before this editor subscribes. The direct call below then
    // renders whatever status the manager holds, so the panel is never blank while waiting for an
    // event.
    cubeMXManager.notifyPossibleCubeMXChanges();
    // Connecting with this editor as parent drops the subscription when the editor is disposed.
    project.getMessageBus().connect(this).subscribe(CubeMXManager.TOPIC, this);
    cubeMxStatusUpdated(CubeMXManager.getInstance(project));

    DataManager.registerDataProvider(myPanel, this);
  }

  @NonNls
  @Nullable
  @Override
  public Object getData(@NotNull @NonNls String dataId) {
    // Answers only the project, file and editor keys, and returns null for every other key.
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
   * Sets FONT and returns the same component, so creation and styling fit in one expression.
   */
  private static <T extends Component> T standardFont(T component) {
    component.setFont(FONT);
    return component;
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myPanel;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    // Focus goes to the run link, which was made focusable, so the keyboard can trigger it right
    // away.
    return myRunStm32CubeMX;
  }

  @NotNull
  @Override
  public @NlsSafe String getName() {
    return "IOC";
  }

  @Override
  public void setState(@NotNull FileEditorState state) {
  }

  @Override
  public boolean isModified() {
    // The editor holds no edits of its own, so there is never anything to save.
    return false;
  }

  @Override
  public boolean isValid() {
    return true;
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

  @Nullable
  @Override
  public FileEditorLocation getCurrentLocation() {
    return null;
  }

  @Override
  public void dispose() {
    // Undoes the registerDataProvider call from the constructor. The message bus connection is
    // released separately through its disposable parent.
    DataManager.removeDataProvider(myPanel);
  }

  @NotNull
  @Override
  public VirtualFile getFile() {
    return myFile;
  }

  @Nullable
  @Override
  public BackgroundEditorHighlighter getBackgroundHighlighter() {
    return null;
  }

  @Override
  public void cubeMxStatusUpdated(@NotNull CubeMXManager cubeMXManager) {
    // Rebuilds all three labels from the manager's current state on each call, so calls can repeat
    // and come in any order.
    CubeMXManager.CubeStatus status = cubeMXManager.getStatus();
    String mcu = cubeMXManager.getTargetMCU();

    // A null MCU shows the "no MCU configured" message instead of a name.
    if (mcu != null) {
      mcuLabel.setText(EmbeddedBundle.message("mcu.is.configured", mcu));
    }
    else {
      mcuLabel.setText(EmbeddedBundle.message("no.mcu.configured"));
    }

    switch (status) {
      // OK clears both icon and text. BROKEN gets an error icon, and the other listed states get a
      // warning icon with their own message.
      case OK:
        myStatusLabel.setIcon(null);
        myStatusLabel.setText("");
        break;
      case BROKEN:
        myStatusLabel.setIcon(AllIcons.General.BalloonError);
        myStatusLabel.setText(EmbeddedBundle.message("cube.mx.invalid.file.content"));
        break;
      case WRONG_TARGET:
        myStatusLabel.setIcon(AllIcons.General.BalloonWarning);
        myStatusLabel.setText(EmbeddedBundle.message("cube.mx.wrong.ide"));
        break;
      case REQUIRES_GENERATION:
        myStatusLabel.setIcon(AllIcons.General.BalloonWarning);
        myStatusLabel.setText(EmbeddedBundle.message("cube.mx.project.sources.not.generated"));
        break;
      case OUTDATED:
        myStatusLabel.setIcon(AllIcons.General.BalloonWarning);
        myStatusLabel.setText(EmbeddedBundle.message("cube.mx.project.sources.outdated"));
        break;
    }

    // While the utility is running, the link is disabled and its text changes to the "opened"
    // message. For example, a running utility gives enabled false, so the link shows "opened" and
    // cannot be clicked.
    boolean enabled = !cubeMXManager.isUtilityRunning();
    myRunStm32CubeMX.setEnabled(enabled);
    myRunStm32CubeMX.setText(enabled ? EmbeddedBundle.message("cube.mx.editor.open") : EmbeddedBundle.message("cube.mx.editor.opened"));
  }
}
