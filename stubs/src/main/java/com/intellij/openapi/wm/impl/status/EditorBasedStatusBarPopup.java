// Stand-in for the host platform's EditorBasedStatusBarPopup: a status-bar label showing the state its subclass computes for the selected file.
package com.intellij.openapi.wm.impl.status;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBarWidget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class EditorBasedStatusBarPopup implements StatusBarWidget {
  private final Project project;
  private final JLabel label = new JLabel();

  protected EditorBasedStatusBarPopup(@NotNull Project project, boolean writeableFileRequired) {
    this.project = project;
  }

  public final @NotNull Project getProject() {
    return project;
  }

  /** The editor of the selected file; no editor is shown here. */
  protected @Nullable Editor getEditor() {
    return null;
  }

  /** The last file opened in the project's editors, or null. */
  protected @Nullable VirtualFile getSelectedFile() {
    VirtualFile[] files = FileEditorManager.getInstance(project).getOpenFiles();
    return files.length == 0 ? null : files[files.length - 1];
  }

  public @NotNull JComponent getComponent() {
    return label;
  }

  /** Recomputes the state for the selected file and shows it. */
  public void update() {
    WidgetState state = getWidgetState(getSelectedFile());
    label.setVisible(state != WidgetState.HIDDEN);
    label.setText(state.getText());
    label.setToolTipText(state.getToolTip());
  }

  protected abstract @NotNull WidgetState getWidgetState(@Nullable VirtualFile file);

  protected abstract @Nullable ListPopup createPopup(@NotNull DataContext context);

  protected abstract @NotNull StatusBarWidget createInstance(@NotNull Project project);

  public static class WidgetState {
    public static final WidgetState HIDDEN = new WidgetState("", "", false);

    private final String toolTip;
    private final String text;
    private final boolean actionEnabled;

    public WidgetState(@NotNull String toolTip, @NotNull String text, boolean actionEnabled) {
      this.toolTip = toolTip;
      this.text = text;
      this.actionEnabled = actionEnabled;
    }

    public @NotNull String getToolTip() {
      return toolTip;
    }

    public @NotNull String getText() {
      return text;
    }

    public boolean isActionEnabled() {
      return actionEnabled;
    }
  }
}
