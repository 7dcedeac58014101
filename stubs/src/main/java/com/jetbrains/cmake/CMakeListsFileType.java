// Stand-in for the CMake language engine's CMakeListsFileType: the file type of CMakeLists.txt and *.cmake files.
package com.jetbrains.cmake;

import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class CMakeListsFileType extends LanguageFileType {
  public static final CMakeListsFileType INSTANCE = new CMakeListsFileType();

  private CMakeListsFileType() {
    super(CMakeLanguage.INSTANCE);
  }

  /** The extensions of CMake files: "cmake", and "txt" of CMakeLists.txt. */
  public static @NotNull java.util.List<String> getAllExtensions() {
    return java.util.List.of("cmake", "txt");
  }

  @Override
  public @NotNull String getName() {
    return "CMake";
  }

  @Override
  public @NotNull String getDescription() {
    return "CMake";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "cmake";
  }

  @Override
  public @Nullable Icon getIcon() {
    return null;
  }
}
