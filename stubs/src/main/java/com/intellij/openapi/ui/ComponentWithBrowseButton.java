// Stand-in for the host platform's ComponentWithBrowseButton: a component with a "..." button beside it.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel {
  private final Comp myComponent;
  private final JButton myButton = new JButton("...");

  public ComponentWithBrowseButton(@NotNull Comp component) {
    super(new BorderLayout());
    myComponent = component;
    add(component, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
  }

  public @NotNull Comp getChildComponent() {
    return myComponent;
  }

  public @NotNull JButton getButton() {
    return myButton;
  }

  public void addActionListener(@NotNull java.awt.event.ActionListener listener) {
    myButton.addActionListener(listener);
  }

  /**
   * Opens a file chooser for the component and puts the chosen file's path into it (through the
   * accessor); no chooser is shown here, so nothing is chosen.
   */
  public static class BrowseFolderActionListener<T extends JComponent> implements java.awt.event.ActionListener {
    private final ComponentWithBrowseButton<T> myField;
    private final com.intellij.openapi.project.Project myProject;
    private final com.intellij.openapi.fileChooser.FileChooserDescriptor myDescriptor;
    private final TextComponentAccessor<? super T> myAccessor;

    public BrowseFolderActionListener(@NotNull ComponentWithBrowseButton<T> field,
                                      @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project,
                                      @NotNull com.intellij.openapi.fileChooser.FileChooserDescriptor descriptor,
                                      @NotNull TextComponentAccessor<? super T> accessor) {
      myField = field;
      myProject = project;
      myDescriptor = descriptor;
      myAccessor = accessor;
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
      // No file is preselected here, unlike the host, which starts the chooser at the file the
      // field's text names.
      com.intellij.openapi.vfs.VirtualFile chosen = com.intellij.openapi.fileChooser.FileChooser.chooseFile(myDescriptor, myProject, null);
      if (chosen != null) myAccessor.setText(myField.getChildComponent(), chosenFileToResultingText(chosen));
    }

    protected @NotNull String chosenFileToResultingText(@NotNull com.intellij.openapi.vfs.VirtualFile chosenFile) {
      // Gives VirtualFile.getPath, with forward slashes, where the host gives the presentable URL
      // (backslashes on Windows).
      return chosenFile.getPath();
    }
  }
}
