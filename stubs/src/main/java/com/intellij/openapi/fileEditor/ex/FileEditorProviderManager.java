// Stand-in for the host platform's FileEditorProviderManager: the registered fileEditorProvider extensions that accept a file.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Lists the registered fileEditorProvider extensions that accept the file, in registration order,
 * asking each one on every call.
 */
public class FileEditorProviderManager {
  private static final ExtensionPointName<FileEditorProvider> EP_NAME = ExtensionPointName.create("com.intellij.fileEditorProvider");
  private static final FileEditorProviderManager INSTANCE = new FileEditorProviderManager();

  public static @NotNull FileEditorProviderManager getInstance() {
    return INSTANCE;
  }

  public @NotNull List<FileEditorProvider> getProviderList(@NotNull Project project, @NotNull VirtualFile file) {
    return EP_NAME.getExtensionList().stream().filter(provider -> provider.accept(project, file)).toList();
  }
}
