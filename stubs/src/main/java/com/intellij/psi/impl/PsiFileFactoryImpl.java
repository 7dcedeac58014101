// Stand-in for the host platform's PsiFileFactoryImpl: makes files from text through the registered parser definitions.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiFileFactoryImpl extends PsiFileFactory {
  private final PsiManager myManager;

  public PsiFileFactoryImpl(@NotNull PsiManager manager) {
    myManager = manager;
  }

  public @Nullable PsiFile trySetupPsiForFile(@NotNull VirtualFile virtualFile, @NotNull Language language, boolean physical, boolean markAsCopy) {
    return null;
  }

  /** A file of the text in memory, made by the parser definition registered for the language; null when none is. */
  @Override
  public PsiFile createFileFromText(@NotNull String name, @NotNull Language language, @NotNull CharSequence text) {
    com.intellij.lang.ParserDefinition definition = com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(language);
    return definition == null ? null : definition.createFile(
      new com.intellij.psi.SingleRootFileViewProvider(myManager, new com.intellij.testFramework.LightVirtualFile(name, language, text), false));
  }
}
