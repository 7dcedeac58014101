/*
 * Creates a new C++ module file through the new-file dialog. The action is offered only when some
 * resolve configuration has non-empty compiler switches whose language standard is either
 * unrecognized or supports C++20. A typed name that is not already a module file gets the
 * extension chosen in the dialog appended, or the first known module extension if no dialog state
 * or extension pair is present. The dotted module name is then validated part by part. No header
 * name is ever produced, which is consistent with the dialog offering only extension pairs that
 * have no header extension.
 */
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CidrLangBundle;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileLangBackendHandlerProvider;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileWithSelectedExtensionAction;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;

import icons.CidrLangIcons;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCNewModuleFileAction extends OCNewFileWithSelectedExtensionAction<OCNewModuleFileAction.MyCreateFileDialog> {
  public OCNewModuleFileAction() {
    super(
      OCNewFileLangBackendHandlerProvider.getHandler().getFileType(),
      CidrLangBundle.message("create.cpp.module.title"),
      CidrLangBundle.message("create.cpp.module.title"),
      CidrLangIcons.FileTypes.Cpp
    );
  }
  
  /**
   * Checks the C++ settings first, then C, then every compiler settings of the configuration in
   * order. The first switches that are non-null and not EMPTY win, and the result is null if none
   * qualify.
   */
  private static @Nullable CidrCompilerSwitches getBestCompilerSwitches(OCResolveConfiguration config) {
    CidrCompilerSwitches result;
    
    result = config.getCompilerSettings(CLanguageKind.CPP).getCompilerSwitches();
    if (result != null && !result.equals(CidrCompilerSwitches.EMPTY)) {
      return result;
    }

    result = config.getCompilerSettings(CLanguageKind.C).getCompilerSwitches();
    if (result != null && !result.equals(CidrCompilerSwitches.EMPTY)) {
      return result;
    }

    for (OCCompilerSettings settings : config.getAllCompilerSettings().toList()) {
      result = settings.getCompilerSwitches();
      if (result != null && !result.equals(CidrCompilerSwitches.EMPTY)) {
        return result;
      }
    }
    
    return null;
  }
  
  @Override
  protected boolean isAvailable(DataContext dataContext) {
    if (!super.isAvailable(dataContext)) return false;

    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) return false;

    // The configuration from the preselected-or-suitable lookup is tried first. Only if it yields
    // no usable switches are the other workspace configurations scanned, stopping at the first one
    // that has switches.
    OCResolveConfiguration config = OCResolveConfigurations.findPreselectedOrAnyConfiguration(project);
    if (config == null) return false;

    CidrCompilerSwitches compilerSwitches = getBestCompilerSwitches(config);
    if (compilerSwitches == null) {
      @NotNull List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();
      for (OCResolveConfiguration curConfig : configs) {
        compilerSwitches = getBestCompilerSwitches(curConfig);
        if (compilerSwitches != null) break;
      }
    }

    if (compilerSwitches == null) return false;

    // The standard is read from the RAW switch list. If it is recognized and older than C++20 the
    // action is hidden, while a null result still leaves the action available.
    OCLanguageStandard langStandard = OCLanguageStandard.findLanguageStandard(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
    return langStandard == null || langStandard.supports(OCLanguageStandard.CPP20);
  }

  @Override
  protected @NotNull NewFileNames getNewFileNames(String selectedName) {
    // A name that is already a module file is used as typed, and the null second value means no
    // header file is created.
    if (OCFileTypeHelpers.isModuleFile(selectedName)) {
      return new NewFileNames(selectedName, null);
    }

    String extension;

    DisposableState<MyCreateFileDialog> state = getState();
    // With no dialog state or no chosen pair, the first module extension is used. For example, a
    // typed name "math" becomes "math." followed by that extension.
    if (state == null || state.dialogPeer.getFileExtensionPair() == null) {
      List<String> moduleFileExtensions = OCFileTypeHelpers.moduleExtensions().stream().toList();
      extension = moduleFileExtensions.get(0);
    }
    else {
      extension = state.dialogPeer.getFileExtensionPair().mySourceExt;
    }

    return new NewFileNames(selectedName + "." + extension, null);
  }

  @Override
  protected @NotNull NewFileNames getNewFileNames(String selectedName, @NotNull PsiFile sampleFile) {
    // The sample file plays no part in the result, so both overloads yield the same names.
    return getNewFileNames(selectedName);
  }

  @Override
  protected boolean isValidName(@NotNull String selectedName) {
    // The check runs on the full source name, extension included. For example, "my.mod" is
    // expanded with an extension, and its stem is split into "my" and "mod".
    String sourceName = getNewFileNames(selectedName).getSourceName();

    if (sourceName == null || !super.isValidName(sourceName) || !OCFileTypeHelpers.isModuleFile(sourceName)) return false;

    String nameWithoutExtension = FileUtilRt.getNameWithoutExtension(sourceName);
    // Empty pieces are kept so they can be rejected. "my..mod" fails on its empty middle part, and
    // "1mod" fails as a non-identifier.
    @NotNull List<String> moduleNameParts = StringUtil.split(nameWithoutExtension, ".", true, false);
    for (String part : moduleNameParts) {
      if (StringUtil.isEmpty(part) || !StringUtil.isJavaIdentifier(part)) return false;
    }

    return true;
  }

  @Override
  protected String getFileTemplate(String fileName) {
    // The same template is used for every file name.
    return "C++ Module File.ixx";
  }

  @Override
  protected String getName() {
    // A typed module extension is stripped, so the name handed on is the bare module name.
    return OCFileTypeHelpers.isModuleFile(mySelectedName)
           ? FileUtilRt.getNameWithoutExtension(mySelectedName)
           : mySelectedName;
  }

  @Override
  protected @NotNull MyCreateFileDialog createDialog(@NlsContexts.Label @NotNull String defaultName) {
    return new MyCreateFileDialog(defaultName, getHelpId());
  }

  protected class MyCreateFileDialog extends CreateFileDialog {

    MyCreateFileDialog(@NlsContexts.Label String defaultName, @Nullable String helpId) {
      super(OCNewModuleFileAction.this, defaultName, helpId);
    }

    @Override
    protected @NotNull String getPresentableName(@NotNull FileExtensionPair pair) {
      // The dialog labels each choice by its source extension alone, with a leading dot.
      return "." + pair.mySourceExt;
    }

    @Override
    protected boolean isAllowed(FileExtensionPair pair) {
      // Only pairs whose header extension is empty are offered, because this action never creates
      // a header.
      return pair.myHeaderExt.isEmpty();
    }
  }
}
