package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.ide.IdeView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.ui.FormBuilder;
import com.jetbrains.cidr.lang.OCBundle;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of the new-file actions: asks the name (and the place) in a dialog that the project
 * model's helper hosts, creates the files in the chosen directory and lets the helper register them
 * in its model.
 */
public abstract class OCNewFileActionBase<T extends OCNewFileActionBase.CreateFileDialogBase> extends AnAction {
  /** When a project holds one, the files are made from their text by it instead of in the directory. */
  public static final Key<FileFactory> FILE_FACTORY = Key.create("OCNewFileActionBase.FILE_FACTORY");

  public interface FileFactory {
    PsiFile createFileFromText(@NotNull String name, @Nullable FileType fileType, @NotNull String text);
  }

  @Nullable private final FileType myFileType;
  /** The project and the dialog of the running action; null outside of it. */
  @Nullable protected DisposableState<T> myState;
  /** The name the user typed, taken when the dialog is accepted. */
  protected String mySelectedName;

  protected OCNewFileActionBase(@Nullable FileType fileType, @Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
    myFileType = fileType;
  }

  @Nullable
  protected DisposableState<T> getState() {
    return myState;
  }

  /** The names of the files to create for the typed name, the source first. */
  @NotNull
  protected abstract NewFileNames getNewFileNames(String selectedName);

  @NotNull
  protected abstract T createDialog(@NotNull String defaultName);

  /** A name is valid when it is not blank and names no path. */
  protected boolean isValidName(@NotNull String selectedName) {
    return !StringUtil.isEmptyOrSpaces(selectedName) && selectedName.indexOf('/') < 0 && selectedName.indexOf('\\') < 0;
  }

  protected boolean isAvailable(DataContext dataContext) {
    IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    return CommonDataKeys.PROJECT.getData(dataContext) != null && view != null && view.getDirectories().length > 0;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(isAvailable(e.getDataContext()));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    PsiDirectory directory = view != null ? view.getOrChooseDirectory() : null;
    if (project == null || directory == null) return;

    OCNewFileHelper helper = findHelper(dataContext);
    T peer = createDialog(helper != null ? helper.getDefaultClassPrefix() : "");
    peer.setSelectedDir(directory);
    myState = new DisposableState<>(project, peer);
    try {
      DialogWrapper dialog = helper != null ? helper.createDialog(peer, directory, dataContext) : new CreateFileDialogWrapper(project, peer);
      if (dialog.showAndGet()) {
        createFiles(project, helper, dialog);
      }
    }
    finally {
      myState = null;
    }
  }

  /** The first helper of a project model that takes the context; none when no model does. */
  @Nullable
  static OCNewFileHelper findHelper(@NotNull DataContext dataContext) {
    for (OCNewFileHelperProvider provider : OCNewFileHelperProvider.EP_NAME.getExtensionList()) {
      OCNewFileHelper helper = provider.createHelper();
      if (helper.isAvailable(dataContext) && helper.initFromDataContext(dataContext)) return helper;
    }
    return null;
  }

  /**
   * Creates the files of the accepted name in the dialog's directory and hands them to the helper;
   * returns them, null where one was not made.
   */
  protected PsiFile @NotNull [] createFiles(@NotNull Project project, @Nullable OCNewFileHelper helper, @Nullable DialogWrapper dialog) {
    PsiDirectory directory = myState != null ? myState.dialogPeer.getSelectedDir() : null;
    if (directory == null) return PsiFile.EMPTY_ARRAY;
    String[] fileNames = getNewFileNames(mySelectedName).getAllNames().toArray(String[]::new);
    PsiFile[] result = new PsiFile[fileNames.length];
    WriteAction.run(() -> {
      for (int i = 0; i < fileNames.length; i++) {
        result[i] = createFile(project, directory, fileNames[i]);
      }
      if (helper != null) helper.doCreateFiles(project, directory, fileNames, result, dialog, null);
    });
    return result;
  }

  @Nullable
  private PsiFile createFile(@NotNull Project project, @NotNull PsiDirectory directory, @NotNull String name) {
    FileFactory factory = project.getUserData(FILE_FACTORY);
    if (factory != null) return factory.createFileFromText(name, myFileType, "");
    try {
      VirtualFile file = directory.getVirtualFile().createChildData(this, name);
      return PsiManager.getInstance(project).findFile(file);
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /** The names of the files that one new-file action creates: a source, a header and others. */
  public static class NewFileNames {
    @Nullable private final String mySourceName;
    @Nullable private final String myHeaderName;
    @NotNull private final List<String> myOtherNames;

    public NewFileNames(@Nullable String sourceName, @Nullable String headerName) {
      this(sourceName, headerName, Collections.emptyList());
    }

    public NewFileNames(@Nullable String sourceName, @Nullable String headerName, @NotNull List<String> otherNames) {
      mySourceName = sourceName;
      myHeaderName = headerName;
      myOtherNames = otherNames;
    }

    @Nullable
    public String getSourceName() {
      return mySourceName;
    }

    @Nullable
    public String getHeaderName() {
      return myHeaderName;
    }

    /** The source, the header and the others, without the missing ones. */
    @NotNull
    public List<String> getAllNames() {
      List<String> result = new ArrayList<>();
      if (mySourceName != null) result.add(mySourceName);
      if (myHeaderName != null) result.add(myHeaderName);
      result.addAll(myOtherNames);
      return result;
    }
  }

  /** The project and the dialog of one run of the action. */
  public static class DisposableState<T> {
    @NotNull public final Project project;
    @NotNull public final T dialogPeer;

    public DisposableState(@NotNull Project project, @NotNull T dialogPeer) {
      this.project = project;
      this.dialogPeer = dialogPeer;
    }
  }

  /**
   * The generic controls of a new-file dialog (the name and the location), hosted by the dialog of
   * a project model, which it tells its OK state and errors through its wrapper.
   */
  public static class CreateFileDialogBase {
    @NotNull private final OCNewFileActionBase<?> myAction;
    @NotNull private final String myTitle;
    @NotNull private final Disposable myDisposable = Disposer.newDisposable("CreateFileDialogBase");
    protected final JTextField myNameField = new JTextField();
    private final JTextField myLocationField = new JTextField();
    @Nullable private DialogWrapperFacade myWrapper;
    @Nullable private PsiDirectory mySelectedDir;
    private boolean myLocationWasManuallyChanged;

    public CreateFileDialogBase(@NotNull OCNewFileActionBase<?> action, @NotNull String title, @NotNull String defaultName) {
      myAction = action;
      myTitle = title;
      myNameField.setText(defaultName);
    }

    @NotNull
    public String getTitle() {
      return myTitle;
    }

    public void setWrapper(@NotNull DialogWrapperFacade wrapper) {
      myWrapper = wrapper;
    }

    @Nullable
    public PsiDirectory getSelectedDir() {
      return mySelectedDir;
    }

    public void setSelectedDir(@Nullable PsiDirectory dir) {
      mySelectedDir = dir;
      if (dir != null) {
        myLocationField.setText(dir.getVirtualFile().getPath());
        myLocationWasManuallyChanged = false;
      }
    }

    public boolean isLocationWasManuallyChanged() {
      return myLocationWasManuallyChanged;
    }

    public void setLocationWasManuallyChanged(boolean locationWasManuallyChanged) {
      myLocationWasManuallyChanged = locationWasManuallyChanged;
    }

    @NotNull
    public JTextField getLocationField() {
      return myLocationField;
    }

    @NotNull
    public Disposable getDisposable() {
      return myDisposable;
    }

    @Nullable
    public JComponent getPreferredFocusedComponent() {
      return myNameField;
    }

    protected boolean isNameFieldEnabled() {
      return true;
    }

    /** Adds the name and the location rows; a typed location counts as chosen by hand. */
    public void fillGenericControls(FormBuilder builder) {
      myNameField.setEnabled(isNameFieldEnabled());
      builder.addLabeledComponent(OCBundle.message("new.file.name.label"), myNameField);
      builder.addLabeledComponent(OCBundle.message("new.file.location.label"), myLocationField);
      myNameField.getDocument().addDocumentListener(new Listener(false));
      myLocationField.getDocument().addDocumentListener(new Listener(true));
    }

    /**
     * Null when OK may be pressed; else the error to show, an empty text blocking OK without one.
     */
    @Nullable
    protected String collectOkActionErrors() {
      String name = myNameField.getText().trim();
      if (name.isEmpty()) return "";
      if (!myAction.isValidName(name)) return OCBundle.message("new.file.invalid.name", name);
      PsiDirectory dir = mySelectedDir;
      if (dir != null && !myLocationWasManuallyChanged) {
        for (String fileName : myAction.getNewFileNames(name).getAllNames()) {
          if (dir.getVirtualFile().findChild(fileName) != null) return OCBundle.message("new.file.already.exists", fileName);
        }
      }
      return null;
    }

    public void validateOkAction() {
      if (myWrapper == null) return;
      String errors = collectOkActionErrors();
      myWrapper.setOKEnabled(errors == null);
      myWrapper.setErrorMessage(StringUtil.isEmpty(errors) ? null : errors);
    }

    /**
     * Takes the typed name for the action when it is valid; a location typed by hand becomes the
     * selected directory, made when it is missing.
     */
    public boolean checkCanDoOKAction() {
      String errors = collectOkActionErrors();
      if (errors == null && myLocationWasManuallyChanged) {
        PsiDirectory dir = findOrCreateDirectory(myLocationField.getText().trim());
        if (dir == null) errors = OCBundle.message("new.file.no.directory", myLocationField.getText().trim());
        else {
          for (String fileName : myAction.getNewFileNames(myNameField.getText().trim()).getAllNames()) {
            if (errors == null && dir.getVirtualFile().findChild(fileName) != null) errors = OCBundle.message("new.file.already.exists", fileName);
          }
          if (errors == null) mySelectedDir = dir;
        }
      }
      if (myWrapper != null) myWrapper.setErrorMessage(StringUtil.isEmpty(errors) ? null : errors);
      if (errors != null) return false;
      myAction.mySelectedName = myNameField.getText().trim();
      return true;
    }

    @Nullable
    private PsiDirectory findOrCreateDirectory(@NotNull String path) {
      if (path.isEmpty() || mySelectedDir == null) return null;
      try {
        VirtualFile file = WriteAction.compute(() -> VfsUtil.createDirectoryIfMissing(path));
        return file == null ? null : PsiManager.getInstance(mySelectedDir.getProject()).findDirectory(file);
      }
      catch (IOException ex) {
        return null;
      }
    }

    private class Listener implements DocumentListener {
      private final boolean myLocation;

      Listener(boolean location) {
        myLocation = location;
      }

      private void changed() {
        if (myLocation) myLocationWasManuallyChanged = true;
        validateOkAction();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        changed();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        changed();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        changed();
      }
    }
  }

  /** The dialog of the generic controls alone, where no project model hosts them. */
  private static class CreateFileDialogWrapper extends DialogWrapper implements DialogWrapperFacade {
    private final CreateFileDialogBase myPeer;

    CreateFileDialogWrapper(@NotNull Project project, @NotNull CreateFileDialogBase peer) {
      super(project);
      myPeer = peer;
      setTitle(peer.getTitle());
      peer.setWrapper(this);
      init();
    }

    @Override
    protected JComponent createCenterPanel() {
      FormBuilder builder = FormBuilder.createFormBuilder();
      myPeer.fillGenericControls(builder);
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(builder.getPanel(), BorderLayout.CENTER);
      myPeer.validateOkAction();
      return panel;
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
      return myPeer.getPreferredFocusedComponent();
    }

    @Override
    protected void doOKAction() {
      if (myPeer.checkCanDoOKAction()) super.doOKAction();
    }

    @Override
    protected void dispose() {
      super.dispose();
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
}
