/*
 * Changes the IDE's registered actions at startup. It removes the New XML group, the scripting
 * console, structural search and replace, duplicate locating and the Swift new-file action. It
 * also binds the ids of New File, New Directory and Unscramble to this product's own actions.
 */
package com.jetbrains.cidr.actions;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer;
import com.jetbrains.cidr.execution.symbolication.AnalyzeCrashReportAction;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileAction;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

final class AppCodeActionsManager implements ActionConfigurationCustomizer {
  @NonNls private static final String NEW_FILE = "NewFile";
  @NonNls private static final String NEW_DIR = "NewDir";

  @NonNls private static final String NEW_XML_GROUP = "NewXml";

  @NonNls private static final String STRUCTURAL_SEARCH = "StructuralSearchPlugin.StructuralSearchAction";
  @NonNls private static final String STRUCTURAL_REPLACE = "StructuralSearchPlugin.StructuralReplaceAction";
  @NonNls private static final String DUP_LOCATE = "DupLocate";
  @NonNls private static final String IDE_SCRIPTING_CONSOLE = "IdeScriptingConsole";
  @NonNls private static final String NEW_SWIFT_FILE = "Swift.NewFile";

  @NonNls private static final String UNSCRAMBLE = "Unscramble";

  @Override
  public void customize(@NotNull final ActionManager actionManager) {
    // hide 'New XML' action group
    actionManager.unregisterAction(NEW_XML_GROUP);

    // replaceAction keeps the id, so menus, toolbars and shortcuts that refer to "NewFile" or
    // "NewDir" now run the replacements.
    actionManager.replaceAction(NEW_FILE, new OCNewFileAction());
    actionManager.replaceAction(NEW_DIR, new OCNewDirAction());

    // Unregistering by id removes these actions from every menu and from the action search.
    actionManager.unregisterAction(IDE_SCRIPTING_CONSOLE);
    actionManager.unregisterAction(STRUCTURAL_SEARCH);
    actionManager.unregisterAction(STRUCTURAL_REPLACE);
    actionManager.unregisterAction(DUP_LOCATE);
    actionManager.unregisterAction(NEW_SWIFT_FILE);

    // The "Unscramble" id is taken over by the crash report analysis action.
    actionManager.replaceAction(UNSCRAMBLE, new AnalyzeCrashReportAction());
  }
}
