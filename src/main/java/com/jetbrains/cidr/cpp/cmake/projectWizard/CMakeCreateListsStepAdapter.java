package com.jetbrains.cidr.cpp.cmake.projectWizard;

import com.intellij.ide.wizard.StepAdapter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The step of the CMakeLists.txt wizard: finds the C and C++ sources and the header directories below the chosen
 * directory and writes a CMakeLists.txt that builds the sources into one executable named after the directory.
 */
public final class CMakeCreateListsStepAdapter extends StepAdapter {
  private static final Set<String> SOURCE_EXTENSIONS = Set.of("c", "cc", "cpp", "cxx", "c++");
  private static final Set<String> HEADER_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "h++");

  private final @NotNull Runnable myUpdateButtons;
  private @Nullable File myProjectDir;
  private final List<String> mySources = new ArrayList<>();
  private final Set<String> myIncludeDirs = new TreeSet<>();

  public CMakeCreateListsStepAdapter(@NotNull Disposable parentDisposable, @NotNull Runnable updateButtons) {
    myUpdateButtons = updateButtons;
  }

  /** Collects the sources and header directories below the directory, skipping CMake build directories. */
  public void prepareDirectories(@NotNull VirtualFile importDir) {
    myProjectDir = VfsUtilCore.virtualToIoFile(importDir);
    mySources.clear();
    myIncludeDirs.clear();
    collect(myProjectDir);
    myUpdateButtons.run();
  }

  private void collect(@NotNull File dir) {
    File[] children = dir.listFiles();
    if (children == null) return;
    java.util.Arrays.sort(children);
    for (File child : children) {
      if (child.isDirectory()) {
        if (!child.getName().startsWith("cmake-build") && !child.getName().startsWith(".")) collect(child);
        continue;
      }
      String extension = FileUtilRt.getExtension(child.getName());
      String relativePath = myProjectDir.toPath().relativize(child.toPath()).toString();
      if (SOURCE_EXTENSIONS.contains(extension)) {
        mySources.add(FileUtilRt.toSystemIndependentName(relativePath));
      }
      else if (HEADER_EXTENSIONS.contains(extension)) {
        String parent = new File(relativePath).getParent();
        myIncludeDirs.add(parent == null ? "." : FileUtilRt.toSystemIndependentName(parent));
      }
    }
  }

  /** The file can be made when a directory is chosen, it has sources and no CMakeLists.txt yet. */
  public boolean validate() {
    return myProjectDir != null && !mySources.isEmpty() && !new File(myProjectDir, "CMakeLists.txt").exists();
  }

  public void createProject() throws IOException {
    if (myProjectDir == null) throw new IOException("No project directory is chosen");
    String name = myProjectDir.getName().replaceAll("[^A-Za-z0-9_]", "_");
    StringBuilder text = new StringBuilder();
    text.append("cmake_minimum_required(VERSION 3.10)\n");
    text.append("project(").append(name).append(")\n\n");
    text.append("set(CMAKE_CXX_STANDARD 17)\n\n");
    if (!myIncludeDirs.isEmpty()) {
      text.append("include_directories(")
        .append(myIncludeDirs.stream().map(CMakeCreateListsStepAdapter::quote).collect(Collectors.joining(" ")))
        .append(")\n\n");
    }
    text.append("add_executable(").append(name);
    for (String source : mySources) {
      text.append("\n        ").append(quote(source));
    }
    text.append(")\n");
    Files.writeString(new File(myProjectDir, "CMakeLists.txt").toPath(), text, StandardCharsets.UTF_8);
  }

  /** The path as one CMake argument: quoted where it holds a blank or a character CMake reads otherwise. */
  private static String quote(@NotNull String path) {
    if (path.chars().noneMatch(c -> Character.isWhitespace(c) || "()#\"\\;$".indexOf(c) >= 0)) return path;
    return "\"" + path.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\"";
  }
}
