// Stand-in for the host platform's VirtualFilePattern: conditions on a virtual file's name, extension and parent.
package com.intellij.patterns;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Unlike the platform's class, which extends TreeElementPattern, this stub chains its conditions
 * into one unnamed Predicate, and it ignores any ProcessingContext passed to accepts.
 */
public class VirtualFilePattern implements ElementPattern<VirtualFile> {
  private final Predicate<VirtualFile> myCondition;

  public VirtualFilePattern() {
    this(file -> true);
  }

  private VirtualFilePattern(@NotNull Predicate<VirtualFile> condition) {
    myCondition = condition;
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return o instanceof VirtualFile && myCondition.test((VirtualFile)o);
  }

  private @NotNull VirtualFilePattern and(@NotNull Predicate<VirtualFile> condition) {
    return new VirtualFilePattern(myCondition.and(condition));
  }

  public @NotNull VirtualFilePattern withName(@NotNull String name) {
    return and(file -> name.equals(file.getName()));
  }

  public @NotNull VirtualFilePattern withExtension(String @NotNull ... extensions) {
    return and(file -> file.getExtension() != null && Arrays.asList(extensions).contains(file.getExtension()));
  }

  public @NotNull VirtualFilePattern withParent(@NotNull ElementPattern<VirtualFile> parentPattern) {
    return and(file -> parentPattern.accepts(file.getParent()));
  }

  public @NotNull VirtualFilePattern withName(@NotNull ElementPattern<String> namePattern) {
    return and(file -> namePattern.accepts(file.getName()));
  }

  public @NotNull VirtualFilePattern ofType(@NotNull com.intellij.openapi.fileTypes.FileType type) {
    return and(file -> file.getFileType() == type);
  }
}
