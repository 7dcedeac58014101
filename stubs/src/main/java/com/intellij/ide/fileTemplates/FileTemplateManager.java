// Stand-in for the host platform's FileTemplateManager: the internal file templates the plug-in
// ships on its class path as fileTemplates/internal/NAME.ft, with ${ATTRIBUTE} put in for the
// given attributes.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtilRt;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FileTemplateManager {
  private static final FileTemplateManager INSTANCE = new FileTemplateManager();

  public static @NotNull FileTemplateManager getInstance(@NotNull Project project) {
    // The project is ignored, so every project gets the same instance. The platform keeps one
    // manager per project.
    return INSTANCE;
  }

  public @NotNull FileTemplate getInternalTemplate(@NotNull String templateName) {
    return getTemplate("internal", templateName);
  }

  /** A code template the plug-in ships as fileTemplates/code/NAME.ft. */
  public @NotNull FileTemplate getCodeTemplate(@NotNull String templateName) {
    return getTemplate("code", templateName);
  }

  private static @NotNull FileTemplate getTemplate(@NotNull String folder, @NotNull String templateName) {
    return new FileTemplate() {
      @Override
      public @NotNull String getExtension() {
        return FileUtilRt.getExtension(templateName);
      }

      @Override
      public @NotNull String getText(@NotNull Properties attributes) throws IOException {
        String text;
        try (InputStream stream = FileTemplateManager.class.getClassLoader().getResourceAsStream("fileTemplates/" + folder + "/" + templateName + ".ft")) {
          if (stream == null) throw new IOException("No file template " + templateName);
          text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only literal ${NAME} text is replaced. The platform runs the template through Velocity,
        // so directives are left untouched here.
        for (String name : attributes.stringPropertyNames()) {
          text = text.replace("${" + name + "}", attributes.getProperty(name));
        }
        return text;
      }
    };
  }
}
