package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.ide.actions.TemplateKindCombo;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.ui.FormBuilder;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.settings.NamingConventionStyle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A new-file action whose dialog also asks the extension of the new files, and whose files are made
 * from the action's file template with the typed name put in.
 */
public abstract class OCNewFileWithSelectedExtensionAction<T extends OCNewFileWithSelectedExtensionAction.CreateFileDialog>
  extends OCNewFileActionBase<T> {

  protected OCNewFileWithSelectedExtensionAction(@Nullable FileType fileType, @Nullable String text, @Nullable String description,
                                                 @Nullable Icon icon) {
    super(fileType, text, description, icon);
  }

  /** The names of the files to create for the typed name beside a file of the same kind. */
  @NotNull
  protected abstract NewFileNames getNewFileNames(String selectedName, @NotNull PsiFile sampleFile);

  /** The name of the internal file template a file of this name is made from; null leaves it empty. */
  @Nullable
  protected String getFileTemplate(String fileName) {
    return null;
  }

  /** The NAME the templates get: the typed name. */
  protected String getName() {
    return mySelectedName;
  }

  @Nullable
  protected String getHelpId() {
    return null;
  }

  /**
   * The extension pairs the dialog offers: each C-family source extension with the "h" header, then
   * each C++ module interface extension alone.
   */
  @NotNull
  protected List<FileExtensionPair> getExtensions() {
    List<FileExtensionPair> result = new ArrayList<>();
    for (String ext : OCFileTypeHelpers.sourceExtensions()) {
      result.add(new FileExtensionPair(ext, "h", NamingConventionStyle.NONE));
    }
    for (String ext : OCFileTypeHelpers.moduleExtensions()) {
      result.add(new FileExtensionPair(ext, "", NamingConventionStyle.NONE));
    }
    return result;
  }

  /** The extension pairs offered in this project: the project's own, in their order (cpp/h first), then those of {@link #getExtensions()}. */
  @NotNull
  protected List<FileExtensionPair> getExtensions(@NotNull Project project) {
    return com.intellij.util.containers.ContainerUtil.concat(com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge.getFileExtensions(project), getExtensions());
  }

  /** Puts what the templates of the file {@code fileName} need besides NAME. */
  protected void setAdditionalProperties(Properties properties, String fileName, @Nullable PsiFile sampleFile, Project project) {
  }

  /** Makes the files, then writes into each one that has a template the template's text. */
  @Override
  protected PsiFile @NotNull [] createFiles(@NotNull Project project, @Nullable OCNewFileHelper helper, @Nullable DialogWrapper dialog) {
    PsiFile[] files = super.createFiles(project, helper, dialog);
    PsiDirectory directory = myState != null ? myState.dialogPeer.getSelectedDir() : null;
    if (directory == null) return files;
    Properties properties = new Properties();
    properties.setProperty("NAME", getName());
    WriteAction.run(() -> {
      for (String name : getNewFileNames(mySelectedName).getAllNames()) {
        String template = getFileTemplate(name);
        VirtualFile file = directory.getVirtualFile().findChild(name);
        if (template == null || file == null) continue;
        setAdditionalProperties(properties, name, null, project);
        try {
          VfsUtil.saveText(file, FileTemplateManager.getInstance(project).getInternalTemplate(template).getText(properties));
        }
        catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    });
    return files;
  }

  /** The generic controls with a choice of the allowed extension pairs, the first one chosen. */
  public static class CreateFileDialog extends CreateFileDialogBase {
    @NotNull private final JComboBox<FileExtensionPair> myExtensionCombo = new JComboBox<>();
    /** The kind combo a dialog makes in place of the extension choice. */
    protected TemplateKindCombo myKindCombo;

    public CreateFileDialog(@NotNull OCNewFileWithSelectedExtensionAction<?> action, @NotNull String defaultName, @Nullable String helpId) {
      super(action, String.valueOf(action.getTemplateText()), defaultName);
      for (FileExtensionPair pair : action.getExtensions()) {
        if (isAllowed(pair)) myExtensionCombo.addItem(pair);
      }
      myExtensionCombo.setRenderer(new DefaultListCellRenderer() {
        @Override
        public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
          JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, selected, focus);
          if (value instanceof FileExtensionPair pair) label.setText(getPresentableName(pair));
          return label;
        }
      });
    }

    /** The chosen pair; null when none is offered. */
    @Nullable
    public FileExtensionPair getFileExtensionPair() {
      return (FileExtensionPair)myExtensionCombo.getSelectedItem();
    }

    @NotNull
    protected String getPresentableName(@NotNull FileExtensionPair pair) {
      return "." + pair.mySourceExt + (pair.myHeaderExt.isEmpty() ? "" : " / ." + pair.myHeaderExt);
    }

    protected boolean isAllowed(FileExtensionPair pair) {
      return true;
    }

    @Override
    public void fillGenericControls(FormBuilder builder) {
      super.fillGenericControls(builder);
      createFileTypesCombo(builder);
    }

    /** Adds the choice of the extension pair. */
    protected void createFileTypesCombo(FormBuilder builder) {
      builder.addLabeledComponent(OCBundle.message("new.file.extension.label"), myExtensionCombo);
      myExtensionCombo.addActionListener(e -> validateOkAction());
    }
  }
}
