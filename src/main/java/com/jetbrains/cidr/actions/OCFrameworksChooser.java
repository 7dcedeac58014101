/*
 * A dialog that lets the user check frameworks in a tree and Xcode targets in a panel beneath it,
 * or browse the file system for framework wrappers and libraries instead. Tree selection changes
 * and target checkbox changes both go through updateActions. That method enables the browse button
 * once a target is checked, and enables the OK button only when at least one framework and one
 * target are checked. When browsing yields at least one acceptable file, the dialog closes with
 * EXIT_BY_BROWSE. The caller can then read getBrowsedFiles together with getSelectedTargets.
 */
package com.jetbrains.cidr.actions;

import com.intellij.ide.util.MemberChooser;
import com.intellij.openapi.actionSystem.MacOtherAction;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.ThreeStateCheckBox;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCFrameworksChooser extends MemberChooser<OCFrameworkChooserObject> {
  /**
   * Exit code passed to close when browsing returns acceptable files, so callers can tell that
   * outcome apart from the standard OK and cancel exit codes.
   */
  public static final int EXIT_BY_BROWSE = 3;

  /**
   * Set only by the browse callback to the filtered selection; null until browsing has completed,
   * and an empty array if nothing acceptable was picked.
   */
  private VirtualFile[] myBrowsedFiles;
  /**
   * Stays null when the chooser has no elements, because createCenterPanel returns before building
   * it; getSelectedTargets then yields an empty list, which keeps OK disabled.
   */
  @Nullable private JPanel myTargetsPanel;
  private ChooseOtherAction myBrowseAction;

  @NotNull private final Project myProject;

  public OCFrameworksChooser(OCFrameworkChooserObject[] frameworks,
                             @NotNull Project project) {

    super(frameworks, false, true, project, null, new JCheckBox[0]);

    myProject = project;
  }

  @Override
  @NotNull
  protected Action[] createActions() {

    // Kept in a field so updateActions can enable or disable it; updateActions checks for null
    // because it can run before this assignment.
    myBrowseAction = new ChooseOtherAction();

    final List<Action> actions = new ArrayList<>(Arrays.asList(super.createActions()));
    actions.add(myBrowseAction);

    getOKAction().putValue(Action.NAME, AppCodeBundle.message("frameworks.chooser.add.button"));
    // Sets the initial button states; both fields it reads are null-checked, so this works
    // whichever of createActions and createCenterPanel runs first.
    updateActions();

    return actions.toArray(new Action[actions.size()]);
  }

  public VirtualFile[] getBrowsedFiles() {
    return myBrowsedFiles;
  }

  @Override
  protected JComponent createCenterPanel() {
    final JComponent panel = super.createCenterPanel();
    OCLog.LOG.assertTrue(panel != null);

    // With no elements there is no project file to take targets from, so the plain chooser panel
    // is returned without a targets section.
    if (myElements.length == 0) return panel;

    myTree.addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(final TreeSelectionEvent e) {
        // Deferred to a later event-queue pass so that mySelectedElements reflects the new
        // selection whatever order the tree's listeners run in.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            updateActions();
          }
        });
      }
    });

    final FormBuilder builder = FormBuilder.createFormBuilder();

    // Targets are listed only from the project file of the first element.
    XcodeTargetsFiller.createTargetsSection(myElements[0].getProjectFile(), null, builder, null,
                                            new XcodeTargetsFiller.SelectionListener() {
                                              @Override
                                              public void selectionChanged() {
                                                updateActions();
                                              }
                                            }, true);

    myTargetsPanel = builder.getPanel();

    final JPanel result = new JPanel();
    // Stacks the chooser tree above the targets panel, with a fixed 10-pixel vertical gap between
    // them.
    result.setLayout(new BoxLayout(result, BoxLayout.PAGE_AXIS));

    result.add(panel);
    result.add(Box.createRigidArea(new Dimension(0, 10)));
    result.add(myTargetsPanel);

    panel.setMinimumSize(new Dimension(150, 200));
    myTargetsPanel.setMinimumSize(new Dimension(150, 50));

    return result;
  }

  private void updateActions() {
    // mySelectedElements may be null before the tree has produced any selection, which counts as
    // nothing selected.
    final boolean hasSelectedElements = mySelectedElements != null && !mySelectedElements.isEmpty();
    final boolean hasSelectedTargets = !getSelectedTargets().isEmpty();

    if (myBrowseAction != null) {
      myBrowseAction.setEnabled(hasSelectedTargets);
    }

    // For example, with one framework checked and no target, both buttons are disabled; with a
    // target but no framework, only the browse button is enabled.
    setOKActionEnabled(hasSelectedElements && hasSelectedTargets);
  }

  @NotNull
  public List<PBXTarget> getSelectedTargets() {
    if (myTargetsPanel != null) {
      // Only fully selected checkboxes count; partially checked ones are left out of the result.
      return XcodeTargetsFiller.gatherTargets(myTargetsPanel, ThreeStateCheckBox.State.SELECTED);
    } else {
      return Collections.emptyList();
    }
  }

  private class ChooseOtherAction extends DialogWrapper.DialogWrapperAction implements MacOtherAction {
    ChooseOtherAction() {
      super(OCFrameworksChooser.this, AppCodeBundle.message("frameworks.chooser.other"));
    }

    @Override
    protected void doAction(ActionEvent event) {
      // Start directory falls back from the project base directory to the user home, and to null
      // if neither resolves.
      VirtualFile initialDir = myProject.getBaseDir();
      if (initialDir == null) {
        final String home = SystemProperties.getUserHome();
        initialDir = home != null ? LocalFileSystem.getInstance().findFileByIoFile(new File(home)) : null;
      }

      // Files and folders may be picked, several at once; folders are needed because a framework
      // wrapper is a directory.
      final FileChooserDescriptor descriptor = new FileChooserDescriptor(true, true, false, false, false, true) {
        @Override
        public boolean isFileSelectable(VirtualFile file) {
          final AppleFileType fileType = AppleFileTypeManager.getInstance().findFileTypeByFilename(file.getName());
          // A file is selectable only if its name maps to a known Apple file type that is a
          // framework wrapper or a library.
          return fileType != null && (fileType.isFrameworkWrapper() || fileType.isLibrary());
        }
      };

      FileChooser.chooseFiles(descriptor, null, initialDir, new Consumer<List<VirtualFile>>() {
        @Override
        public void consume(List<VirtualFile> files) {
          // The chooser's result is filtered again with the same test, so only framework wrappers
          // and libraries reach myBrowsedFiles.
          files = ContainerUtil.filter(files, new Condition<VirtualFile>() {
            @Override
            public boolean value(VirtualFile file) {
              return descriptor.isFileSelectable(file);
            }
          });
          myBrowsedFiles = VfsUtilCore.toVirtualFileArray(files);
          // If nothing passes the filter, the dialog stays open and myBrowsedFiles holds an empty
          // array.
          if (!files.isEmpty()) {
            close(EXIT_BY_BROWSE);
          }
        }
      });
    }
  }
}
