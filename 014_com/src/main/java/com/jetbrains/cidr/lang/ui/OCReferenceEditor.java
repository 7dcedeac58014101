/*
 * Builds editor components for entering references in C-family code. createFileReferencesEditor
 * makes a completion text field listing the source files of every resolve configuration of a given
 * file, with a browse button that fills in the name of a file picked in a chooser. The namespace
 * editors are backed by a qualified-identifier code fragment placed at the end of the file, with
 * completion limited to namespaces and namespace aliases. getFile maps the entered text back to a
 * project file by name.
 */
package com.jetbrains.cidr.lang.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.ReferenceEditorWithBrowseButton;
import com.intellij.ui.TextFieldWithAutoCompletion;
import com.intellij.ui.TextFieldWithAutoCompletionListProvider;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCFileType;
import com.jetbrains.cidr.lang.psi.OCCodeFragment;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.search.OCSearchUtil;
import com.jetbrains.cidr.lang.symbols.OCSymbolGroupContext;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.util.OCElementFactory;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCReferenceEditor extends ReferenceEditorWithBrowseButton {
  public OCReferenceEditor(ActionListener browseActionListener, EditorTextField editorTextField, Function<String, Document> factory) {
    super(browseActionListener, editorTextField, factory);
  }

  public static OCReferenceEditor createFileReferencesEditor(@NotNull OCFile file) {
    // The browse listener must reach the editor that is still being constructed, so the editor is
    // passed to it through this holder, set right after construction.
    final Ref<OCReferenceEditor> result = Ref.create(null);

    final List<OCResolveConfiguration> configurations = OCWorkspace.getInstance(file.getProject()).getConfigurationsForFile(file.getVirtualFile());
    // Variants are all source files of all configurations for this file, concatenated; a file
    // shared by several configurations is offered once per configuration.
    final ClassCompletionProvider completionProvider = new ClassCompletionProvider(ContainerUtil.concat(ContainerUtil.map(configurations, OCResolveConfiguration::getSources)));
    final EditorTextField textField = new TextFieldWithAutoCompletion(file.getProject(), completionProvider, false, null);
    // The factory reuses the single completion field, so each call replaces its text and returns
    // that same document rather than creating a new one.
    final Function<String, Document> documentFactory = text -> {
      textField.setText(text);
      return textField.getDocument();
    };
    result.set(new OCReferenceEditor(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        OCFileChooserDialog dialog = new OCFileChooserDialog("Choose Containing Class", file.getProject());
        dialog.showDialog();
        // On cancel the text is left unchanged; on OK only the chosen file's name is stored, which
        // getFile later resolves back by name.
        if (dialog.isOK()) {
          OCFile file = (OCFile)dialog.getSelected();
          result.get().setText(file.getName());
        }
      }
    }, textField, documentFactory));

    return result.get();
  }

  private static Document createNamespaceReferencesDocument(@NotNull OCFile file, @NotNull String text) {
    // Using the file's deepest last element as the fragment's context makes the file's
    // declarations visible when resolving and completing the typed name.
    OCCodeFragment fragment = OCElementFactory.qualifiedIdCodeFragment(text, PsiTreeUtil.getDeepestLast(file));
    OCSymbolGroupContext symbolContext = new OCSymbolGroupContext("completion context");
    symbolContext.addSymbolContext(OCSymbolKind.NAMESPACE);
    symbolContext.addSymbolContext(OCSymbolKind.NAMESPACE_ALIAS);
    fragment.setCompletionFilter(symbolContext);

    return PsiDocumentManager.getInstance(file.getProject()).getDocument(fragment);
  }


  public static EditorTextField createNamespaceReferencesEditor(@NotNull OCFile file, @NotNull String text) {
    return new EditorTextField(createNamespaceReferencesDocument(file, text), file.getProject(), OCFileType.INSTANCE);
  }

  public static void setReferencesEditorContext(@NotNull EditorTextField field, @NotNull OCFile file) {
    // Rebuilds the document against another file while keeping the text already typed.
    field.setDocument(createNamespaceReferencesDocument(file, field.getText()));
  }


  @Nullable
  public OCFile getFile(@NotNull Project project) {
    // Name lookup only: returns null when no project file has this name, and the first search
    // result when several do.
    return ContainerUtil.getFirstItem(OCSearchUtil.getProjectOCFilesByName(project, getText()));
  }

  private static class ClassCompletionProvider extends TextFieldWithAutoCompletionListProvider<VirtualFile> {
    protected ClassCompletionProvider(@Nullable Collection<VirtualFile> variants) {
      super(variants);
    }

    @Override
    protected Icon getIcon(@NotNull VirtualFile item) {
      return null; // TODO use file icon or class symbol kind icon
    }

    @NotNull
    @Override
    protected String getLookupString(@NotNull VirtualFile item) {
      // Completion matches on the bare file name, the same text the browse action inserts.
      return item.getName();
    }

    @Override
    protected String getTailText(@NotNull VirtualFile item) {
      // The parent directory path is shown beside the name to tell apart files with the same name;
      // a file with no parent gets no tail text.
      final VirtualFile parent = item.getParent();
      return parent != null ? parent.getPath() : null;
    }

    @Override
    protected String getTypeText(@NotNull VirtualFile item) {
      return null;
    }

    @Override
    public int compare(VirtualFile o1, VirtualFile o2) {
      // Sorts variants by file name alone, so files with equal names compare as equal whatever
      // their directories.
      return o1.getName().compareTo(o2.getName());
    }
  }
}
