// Stand-in for the YAML plug-in's YAMLFileType: the file type of .yaml/.yml files.
package org.jetbrains.yaml;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class YAMLFileType implements FileType {
  public static final YAMLFileType YML = new YAMLFileType();

  private YAMLFileType() {
  }

  @Override
  public @NotNull String getName() {
    return "YAML";
  }

  @Override
  public @NotNull String getDescription() {
    return "YAML";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "yaml";
  }

  @Override
  public @Nullable Icon getIcon() {
    // Gives no icon, unlike the YAML plugin's file type, which shows one.
    return null;
  }

  @Override
  public boolean isBinary() {
    return false;
  }
}
