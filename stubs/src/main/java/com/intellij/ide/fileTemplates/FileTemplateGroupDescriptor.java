// Stand-in for the host platform's FileTemplateGroupDescriptor: a named group of file templates.
package com.intellij.ide.fileTemplates;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileTemplateGroupDescriptor extends FileTemplateDescriptor {
  private final String title;
  private final List<FileTemplateDescriptor> templates = new ArrayList<>();

  public FileTemplateGroupDescriptor(@NotNull String title, @Nullable Icon icon, FileTemplateDescriptor @NotNull ... children) {
    super("", icon);
    this.title = title;
    templates.addAll(Arrays.asList(children));
  }

  public @NotNull String getTitle() {
    return title;
  }

  @Override
  public @NotNull String getDisplayName() {
    return title;
  }

  public FileTemplateDescriptor @NotNull [] getTemplates() {
    return templates.toArray(new FileTemplateDescriptor[0]);
  }

  public void addTemplate(@NotNull FileTemplateDescriptor descriptor) {
    templates.add(descriptor);
  }
}
