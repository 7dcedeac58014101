package com.jetbrains.cidr.cpp.cmake.projectWizard.generators;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.GeneratorPeerImpl;
import com.intellij.platform.ProjectGeneratorPeer;
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.CMakeProjectSettings;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A new-project generator that fills the project directory with its source files and a
 * CMakeLists.txt building them.
 */
public abstract class CMakeProjectGenerator extends CLionProjectGenerator<Object> {
  @NonNls public static final String CMAKE_LISTS_FILE_NAME = "CMakeLists.txt";

  /** The language standard chosen in the wizard, e.g. "C++14". */
  protected String myLanguageVersion;
  private @Nullable CMakeProjectSettings myProjectSettings;

  /** The standards the wizard offers. */
  public abstract String[] getLanguageVersions();

  public @Nullable String getLanguageVersion() {
    return myLanguageVersion;
  }

  public void setLanguageVersion(@Nullable String languageVersion) {
    myLanguageVersion = languageVersion;
  }

  public @Nullable CMakeProjectSettings createProjectSettings() {
    return new CMakeProjectSettings();
  }

  /** Whether the wizard asks for a library type. */
  public boolean addLibrarySettingsPanel() {
    return false;
  }

  protected @Nullable CMakeProjectSettings getCMakeProjectSettings() {
    return myProjectSettings;
  }

  protected abstract @NotNull @NonNls String getCMakeFileContent(@NotNull String projectName);

  protected abstract VirtualFile @NotNull [] createSourceFiles(@NotNull String projectName, @NotNull VirtualFile dir) throws IOException;

  @Override
  public @Nullable Icon getLogo() {
    return null;
  }

  @Override
  public @NotNull ProjectGeneratorPeer<Object> createPeer() {
    CMakeProjectSettings settings = createProjectSettings();
    return new GeneratorPeerImpl<>(settings != null ? settings : new CMakeProjectSettings(), new JPanel());
  }

  /**
   * Writes the sources and the CMakeLists.txt into the directory; the directory's name is the
   * project (and target) name. Settings without a language standard get the generator's one.
   */
  @Override
  public void generateProject(@NotNull Project project, @NotNull VirtualFile baseDir, @NotNull Object settings, @NotNull Module module) {
    CMakeProjectSettings projectSettings = settings instanceof CMakeProjectSettings ? (CMakeProjectSettings)settings : createProjectSettings();
    if (projectSettings != null && projectSettings.getLanguageStandard() == null) {
      projectSettings.setLanguageStandard(myLanguageVersion);
    }
    myProjectSettings = projectSettings;
    String projectName = baseDir.getName();
    try {
      createSourceFiles(projectName, baseDir);
      createProjectFileWithContent(baseDir, CMAKE_LISTS_FILE_NAME, getCMakeFileContent(projectName));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Writes (or overwrites) a file in the directory and gives it back as a virtual file. */
  protected static @NotNull VirtualFile createProjectFileWithContent(@NotNull VirtualFile dir, @NotNull String name, @NotNull String content)
    throws IOException {
    File file = new File(VfsUtilCore.virtualToIoFile(dir), name);
    Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    VirtualFile result = VfsUtil.findFileByIoFile(file, true);
    if (result == null) throw new IOException("Cannot find created file " + file);
    return result;
  }
}
