// Stand-in for the host platform's FileTemplateGroupDescriptorFactory: the fileTemplateGroup extension point's interface.
package com.intellij.ide.fileTemplates;

import org.jetbrains.annotations.NotNull;

public interface FileTemplateGroupDescriptorFactory {
  @NotNull FileTemplateGroupDescriptor getFileTemplatesDescriptor();
}
