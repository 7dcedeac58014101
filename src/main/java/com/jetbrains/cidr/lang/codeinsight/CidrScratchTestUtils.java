/*
 * Test helper that checks that a scratch file created from an editor selection counts as a source
 * file and gets the same symbol table provider as the file it came from. It opens a file of the
 * given type, selects its whole text and performs the NewScratchFile action with the editor's data
 * context. It then takes the first open editor whose file is a scratch file. Source status and
 * provider are checked on both the virtual file and its cached PSI file.
 */
package com.jetbrains.cidr.lang.codeinsight;

import com.intellij.ide.DataManager;
import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.symbols.symtable.SymbolTableProvider;

import junit.framework.TestCase;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class CidrScratchTestUtils {
  public static void assertScratchIsSource(@NotNull FileType type, @NotNull CodeInsightTestFixture fixture) {
    Project project = fixture.getProject();
    // The content is a single space, so selecting the whole document selects exactly one
    // character.
    PsiFile file = fixture.configureByText("foo." + type.getDefaultExtension(), " ");
    SymbolTableProvider provider = SymbolTableProvider.getProvider(file);
    TestCase.assertNotNull(provider);

    Editor editor = fixture.getEditor();
    editor.getSelectionModel().setSelection(0, editor.getDocument().getTextLength());
    AnAction action = ActionManager.getInstance().getAction("NewScratchFile");
    DataContext dataContext = DataManager.getInstance().getDataContext(editor.getComponent());
    // The event is built from the editor component's data context with EDITOR_TAB as the place, so
    // the action sees this editor and its selection.
    AnActionEvent event = AnActionEvent.createFromDataContext(ActionPlaces.EDITOR_TAB, null, dataContext);

    action.actionPerformed(event);

    // Only the first scratch file among all open editors is checked; if there is none, the result
    // is null and the next assertion fails.
    VirtualFile scratchFile = StreamEx.of(FileEditorManager.getInstance(project).getAllEditors())
      .map(FileEditor::getFile)
      .findFirst(ScratchUtil::isScratch)
      .orElse(null);

    TestCase.assertNotNull(scratchFile);
    TestCase.assertTrue(SymbolTableProvider.isSourceFile(project, scratchFile));
    TestCase.assertEquals(provider, SymbolTableProvider.findProvider(project, scratchFile));

    // The same two checks are repeated on the PSI side, through the cached PSI file from
    // OCInclusionContextUtil, so the virtual-file and PSI entry points must agree.
    PsiFile scratchPsi = OCInclusionContextUtil.findCachedPsiFile(scratchFile, project);
    TestCase.assertNotNull(scratchPsi);
    TestCase.assertTrue(SymbolTableProvider.isSourceFile(scratchPsi));
    TestCase.assertEquals(provider, SymbolTableProvider.getProvider(scratchPsi));
  }
}
