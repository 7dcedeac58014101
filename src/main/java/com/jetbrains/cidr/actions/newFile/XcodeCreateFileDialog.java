/*
 * Wraps a generic new-file dialog peer inside the Xcode group-and-targets chooser, so the user
 * picks an Xcode group and targets alongside the peer's own controls. The constructor links itself
 * as the peer's wrapper and only then calls init(). fillControls seeds the peer's directory from
 * the selected group, keeps the location field in step with group changes, and lays out the peer
 * controls above the group and target section. OK handling, error text and disposal are forwarded
 * between the two.
 */
package com.jetbrains.cidr.actions.newFile;

import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.util.ui.FormBuilder;
import com.jetbrains.cidr.actions.ChooseGroupAndTargetsDialog;
import com.jetbrains.cidr.actions.XcodeGroupCombo;
import com.jetbrains.cidr.lang.actions.newFile.DialogWrapperFacade;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileActionBase;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class XcodeCreateFileDialog extends ChooseGroupAndTargetsDialog implements DialogWrapperFacade {
  /**
   * The peer owns the name and location controls and their validation; this dialog delegates to it
   * and disposes the peer's disposable with itself.
   */
  private final OCNewFileActionBase.CreateFileDialogBase myPeer;

  public XcodeCreateFileDialog(PBXProjectFile projectFile,
                               PsiDirectory currentDirectory,
                               PBXGroup currentGroup,
                               OCNewFileActionBase.CreateFileDialogBase peer) {
    super(projectFile, peer.getTitle(), currentDirectory, currentGroup, false, null);
    myPeer = peer;
    peer.setWrapper(this);
    // init() comes after the peer is stored and linked, so anything it builds can already reach
    // myPeer.
    init();
  }

  @Override
  protected void fillControls(FormBuilder formBuilder) {
    final PBXGroup selectedGroup = getSelectedGroup();
    // Only when the peer has no directory yet: the nearest reference returned by
    // findPhysicalParent is used, provided it maps to an existing directory.
    if (myPeer.getSelectedDir() == null && selectedGroup != null) {
      PBXReference parentWithFile = selectedGroup.findPhysicalParent();
      if (parentWithFile != null) {
        VirtualFile file = parentWithFile.findFile();
        if (file != null && file.isDirectory()) {
          myPeer.setSelectedDir(PsiManager.getInstance(getProject()).findDirectory(file));
        }
      }
    }
    getGroupComboBox().addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        final Object item = e.getItem();
        // Items that are not group nodes are ignored.
        if (! (item instanceof XcodeGroupCombo.GroupTreeNode)) {
          return;
        }
        final PBXGroup group = ((XcodeGroupCombo.GroupTreeNode)item).getGroup();

        // The location follows the chosen group's resolved path until the user edits it by hand.
        // The flag is reset after setText so this programmatic update is not counted as a manual
        // edit.
        if (!myPeer.isLocationWasManuallyChanged()) {
          myPeer.getLocationField().setText(group.resolvePath());
          myPeer.setLocationWasManuallyChanged(false);
        }
      }
    });

    myPeer.fillGenericControls(formBuilder);

    // Peer controls come first, then a separator, then the superclass's group and target controls.
    // Validation runs once everything is in place, which sets the initial OK state.
    formBuilder.addSeparator();
    super.fillControls(formBuilder);
    myPeer.validateOkAction();
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return myPeer.getPreferredFocusedComponent();
  }

  @Override
  protected void doOKAction() {
    // The peer can veto closing; if it refuses, the dialog stays open.
    if (myPeer.checkCanDoOKAction()) {
      super.doOKAction();
    }
  }

  @Override
  protected void dispose() {
    super.dispose();
    // The superclass is disposed first, then the peer's disposable.
    Disposer.dispose(myPeer.getDisposable());
  }

  @Override
  public void setOKEnabled(boolean isEnable) {
    setOKActionEnabled(isEnable);
  }

  @Override
  public void setErrorMessage(@Nullable String text) {
    setErrorText(text);
  }

}
