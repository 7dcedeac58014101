package com.jetbrains.cidr.cpp.execution.testing.ctest;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tests CTest listed for the project's selected CMake configuration, by name, as of the last
 * collection.
 */
@Service(Service.Level.PROJECT)
public final class CidrCTestProjectState {
  private volatile @NotNull Map<String, CidrCTestProjectTestInfo> myTests = Map.of();

  /** Replaces the tests with those listed for the configuration; null when none could be listed. */
  public void setTests(@Nullable List<CidrCTestProjectTestInfo> tests, @Nullable CMakeConfiguration configuration) {
    Map<String, CidrCTestProjectTestInfo> byName = new LinkedHashMap<>();
    if (tests != null) {
      for (CidrCTestProjectTestInfo test : tests) {
        byName.put(test.getTestName(), test);
      }
    }
    myTests = byName;
  }

  public @Nullable CidrCTestProjectTestInfo geTestInfo(@NotNull String testName) {
    return myTests.get(testName);
  }

  /** The tests added on the element's line of its CMake script. */
  public @NotNull Collection<CidrCTestProjectTestInfo> getTestsAtLocation(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
    Document document = virtualFile == null ? null : FileDocumentManager.getInstance().getDocument(virtualFile);
    if (document == null) return List.of();
    Path path = Path.of(virtualFile.getPath());
    int line = document.getLineNumber(element.getTextOffset());
    return myTests.values().stream().filter(test -> {
      CidrCTestProjectTestLocation location = test.getLocation();
      return location != null && location.getLine() == line && location.getFilePath().equals(path);
    }).toList();
  }
}
