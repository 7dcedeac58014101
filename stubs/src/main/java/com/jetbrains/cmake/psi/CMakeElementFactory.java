// Stand-in for the CMake language engine's CMakeElementFactory: makes a CMake file from text; with no parser here the file keeps its text and has no syntax tree.
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CMakeElementFactory {
  private CMakeElementFactory() {
  }

  public static @NotNull CMakeFile createFile(@NotNull Project project, @NotNull String text) {
    return new TextCMakeFile(project, text);
  }

  private static final class TextCMakeFile extends UserDataHolderBase implements CMakeFile {
    private final Project myProject;
    private final String myText;

    TextCMakeFile(Project project, String text) {
      myProject = project;
      myText = text;
    }

    /** The arguments of the first set() of the variable in the text (quotes removed; a comment line is skipped). */
    @Override
    public @NotNull java.util.List<String> findFirstVariableValues(@Nullable String name) {
      if (name == null) return java.util.Collections.emptyList();
      java.util.regex.Matcher command = java.util.regex.Pattern.compile(
        "(?im)^[ \\t]*set[ \\t]*\\([ \\t]*" + java.util.regex.Pattern.quote(name) + "(?=[\\s)])((?:\"(?:\\\\.|[^\"\\\\])*\"|[^)\"])*)\\)").matcher(myText);
      if (!command.find()) return java.util.Collections.emptyList();
      java.util.List<String> values = new java.util.ArrayList<>();
      java.util.regex.Matcher argument = java.util.regex.Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"|([^\\s\"]+)").matcher(command.group(1));
      while (argument.find()) {
        values.add(argument.group(1) != null ? argument.group(1).replaceAll("\\\\(.)", "$1") : argument.group(2));
      }
      return values;
    }

    @Override public VirtualFile getVirtualFile() { return null; }
    @Override public @NotNull String getName() { return "CMakeLists.txt"; }
    @Override public long getModificationStamp() { return 0; }
    @Override public @Nullable PsiElement findElementAt(int offset) { return null; }
    @Override public @NotNull Project getProject() { return myProject; }
    @Override public PsiFile getContainingFile() { return this; }
    @Override public com.intellij.psi.PsiDirectory getParent() { return null; }
    @Override public PsiElement @NotNull [] getChildren() { return PsiElement.EMPTY_ARRAY; }
    @Override public @Nullable PsiElement getFirstChild() { return null; }
    @Override public PsiElement getLastChild() { return null; }
    @Override public @Nullable PsiElement getNextSibling() { return null; }
    @Override public @Nullable PsiElement getPrevSibling() { return null; }
    @Override public int getTextOffset() { return 0; }
    @Override public int getTextLength() { return myText.length(); }
    @Override public String getText() { return myText; }
    @Override public boolean isValid() { return true; }
    @Override public ASTNode getNode() { return null; }
  }
}
