// Stand-in for the host JSON plug-in's JsonSchemaProviderFactory: the schema providers of a project.
package com.jetbrains.jsonSchema.extension;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public interface JsonSchemaProviderFactory {
  ExtensionPointName<JsonSchemaProviderFactory> EP_NAME = ExtensionPointName.create("JavaScript.JsonSchema.ProviderFactory");

  @NotNull List<? extends JsonSchemaFileProvider> getProviders(@NotNull Project project);

  /** The resource at the path next to the class, when it lies in a directory; null otherwise. */
  static VirtualFile getResourceFile(@NotNull Class<?> baseClass, @NotNull String resourcePath) {
    URL url = baseClass.getResource(resourcePath);
    if (url == null || !"file".equals(url.getProtocol())) return null;
    try {
      return LocalFileSystem.getInstance().findFileByIoFile(new File(url.toURI()));
    }
    catch (URISyntaxException e) {
      return null;
    }
  }
}
