// Stand-in for the host platform's FileChooserDescriptorFactory: the usual file chooser descriptors.
package com.intellij.openapi.fileChooser;

import org.jetbrains.annotations.NotNull;

public final class FileChooserDescriptorFactory {
  private FileChooserDescriptorFactory() {
  }

  public static @NotNull FileChooserDescriptor createSingleFolderDescriptor() {
    return new FileChooserDescriptor(false, true, false, false, false, false);
  }

  /** A single file of the local file system. */
  public static @NotNull FileChooserDescriptor createSingleLocalFileDescriptor() {
    return createSingleFileDescriptor();
  }

  public static @NotNull FileChooserDescriptor createSingleFileDescriptor() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }

  /** A single file with the given extension. */
  public static @NotNull FileChooserDescriptor createSingleFileDescriptor(@NotNull String extension) {
    FileChooserDescriptor descriptor = createSingleFileDescriptor();
    descriptor.setDescription("*." + extension);
    return descriptor.withFileFilter(file -> extension.equalsIgnoreCase(file.getExtension()));
  }

  /** A single file, or an application bundle taken as one executable. */
  public static @NotNull FileChooserDescriptor createSingleFileOrExecutableAppDescriptor() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }

  /** Chooses one directory. */
  public static @NotNull FileChooserDescriptor singleDir() {
    return createSingleFolderDescriptor();
  }

  /** Chooses one file; jar files are not entered. */
  public static @NotNull FileChooserDescriptor createSingleFileNoJarsDescriptor() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }
}
