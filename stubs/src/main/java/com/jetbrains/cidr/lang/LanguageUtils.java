// Stand-in for the C/C++ language engine's LanguageUtils: which files the C-family languages handle, by extension.
package com.jetbrains.cidr.lang;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public class LanguageUtils {
  private static final LanguageUtils INSTANCE = new LanguageUtils();
  private static final Set<String> EXTENSIONS =
    Set.of("c", "cc", "cpp", "cxx", "c++", "h", "hh", "hpp", "hxx", "h++", "m", "mm", "cu", "cuh", "ixx", "cppm", "inl", "tpp", "ipp");

  public static @NotNull LanguageUtils getInstance() {
    return INSTANCE;
  }

  public boolean isSupportedFile(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    String extension = virtualFile == null ? null : virtualFile.getExtension();
    return extension != null && EXTENSIONS.contains(extension.toLowerCase());
  }

  public @NotNull com.intellij.lang.Language getConfigLanguage() {
    return OCLanguage.getInstance();
  }

  public @NotNull com.jetbrains.cidr.lang.lexer.OCTokenTypeProvider getTokenTypeProvider() {
    return com.jetbrains.cidr.lang.lexer.OCTokenTypeProvider.INSTANCE;
  }

  public boolean isSupportedFile(@NotNull VirtualFile file) {
    String extension = file.getExtension();
    return extension != null && EXTENSIONS.contains(extension.toLowerCase());
  }
}
