/*
 * Offers one action per supported image set type, each creating a folder named
 * "<name>.<extension>" inside the selected asset catalog directory. The group and its actions are
 * enabled only when there is a project and the selection is one PBXFileReference that is an asset
 * catalog while asset catalog support is on. Running an action asks for a name in a dialog whose
 * validator rejects empty, invalid or uncreatable folder names. It then creates the folder inside
 * a named command and a write action.
 */
package com.jetbrains.cidr.xcode.model.xcassets.actions;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PathUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.xcassets.AssetCatalogSupport;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetType;
import com.jetbrains.cidr.xcode.model.xcassets.impl.AssetCatalogUtils;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetCatalogNewSetGroup extends ActionGroup {
  @Override
  public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
    final ArrayList<AnAction> actions = new ArrayList<>();

    actions.add(new Separator());

    // The children do not depend on the event; whether they can be used is decided in update.
    for (ImageSetType type : AssetCatalogUtils.getSupportedTypes()) {
      actions.add(new MyAction(type));
    }

    actions.add(new Separator());

    return actions.toArray(EMPTY_ARRAY);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    updatePresentation(e);
  }

  private static void updatePresentation(AnActionEvent e) {
    // The group and every child action share this check, so they are always shown or hidden
    // together.
    e.getPresentation().setEnabledAndVisible(e.getProject() != null && getAssetCatalog(e.getDataContext()) != null);
  }

  @Nullable
  public static VirtualFile getAssetCatalog(@NotNull DataContext dataContext) {
    // This is public and static, so actionPerformed can resolve the same catalog that update
    // accepted.
    final Object[] objects = PlatformDataKeys.SELECTED_ITEMS.getData(dataContext);

    if (objects == null || objects.length != 1) {
      return null;
    }

    final Object object = objects[0];
    // Any failed test, including support being off, makes the group invisible.
    if (!(object instanceof PBXFileReference)
        || !AssetCatalogSupport.isSupported()
        || !((PBXFileReference)object).isAssetCatalog()) {
      return null;
    }

    return ((PBXFileReference)object).findFile();
  }

  @NotNull
  private static String folderName(@NotNull ImageSetType type, @NotNull String name) {
    // For a type whose extension is "imageset", the name "Logo" becomes "Logo.imageset"; both the
    // validator and the creation step use this, so the checked name and the created name match.
    return name + "." + type.getExtension();
  }

  private static class MyAction extends AnAction {
    @NotNull
    private final ImageSetType myType;

    MyAction(@NotNull ImageSetType type) {
      super(type.getDynamicActionName());
      myType = type;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      final Project project = e.getProject();
      // These checks restate what update already required, so the dialog and creation code can
      // rely on them.
      OCLog.LOG.assertTrue(project != null);

      final VirtualFile assetCatalog = getAssetCatalog(e.getDataContext());
      OCLog.LOG.assertTrue(assetCatalog != null && assetCatalog.isDirectory());

      final PsiDirectory psiDirectory = PsiManager.getInstance(project).findDirectory(assetCatalog);
      OCLog.LOG.assertTrue(psiDirectory != null);

      // A null result means the user cancelled; the validator keeps OK from closing on a bad name.
      String name = Messages.showInputDialog(
          project,
          AppCodeBundle.message("xcassets.enter.set.name"),
          myType.getDialogTitle(),
          Messages.getQuestionIcon(),
          null,
          new MyInputValidator(psiDirectory)
      );

      if (name != null) {
        // Creating a subdirectory changes the PSI, so it has to run in a write action; the command
        // gives the change a name.
        CommandProcessor.getInstance().executeCommand(
            project,
            () ->
                ApplicationManager.getApplication().runWriteAction(() -> {
                  try {
                    psiDirectory.createSubdirectory(folderName(myType, name));
                  }
                  catch (IncorrectOperationException e1) {
                    OCLog.LOG.warn("Can't create " + name, e1);
                  }
                }),
            AppCodeBundle.message("xcassets.create.set"),
            null);
      }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      updatePresentation(e);
    }

    private class MyInputValidator implements InputValidatorEx {
      @NotNull
      private final PsiDirectory myPsiDirectory;

      MyInputValidator(@NotNull PsiDirectory psiDirectory) {
        myPsiDirectory = psiDirectory;
      }

      @Override
      public boolean checkInput(String inputString) {
        return getErrorText(inputString) == null;
      }

      @Override
      public boolean canClose(String inputString) {
        // Closing uses the same check as input, so the dialog cannot accept a name that
        // getErrorText rejects.
        return checkInput(inputString);
      }

      @Override
      @Nullable
      public String getErrorText(String inputString) {
        if (inputString.isEmpty()) {
          return AppCodeBundle.message("text.set.name.can.t.be.empty");
        }

        // The validity check runs on the full folder name with its extension, not on the bare
        // input.
        final String dirName = folderName(myType, inputString);
        if (!PathUtil.isValidFileName(dirName)) {
          return AppCodeBundle.message("text.set.name.invalid");
        }

        try {
          // This throws when the directory will not take the new subdirectory, for example when a
          // folder with that name already exists; the exception's message is shown as the error
          // text.
          myPsiDirectory.checkCreateSubdirectory(dirName);
        }
        catch (IncorrectOperationException e) {
          return e.getMessage();
        }

        return null;
      }
    }
  }
}
