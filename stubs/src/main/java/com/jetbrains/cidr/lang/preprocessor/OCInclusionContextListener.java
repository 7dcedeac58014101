// Stand-in for the C/C++ language engine's OCInclusionContextListener: told when a file's resolve root and active
// configuration are computed anew.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

public interface OCInclusionContextListener {
  Topic<OCInclusionContextListener> TOPIC = Topic.create("OCInclusionContextListener", OCInclusionContextListener.class);

  void resolveRootAndActiveConfigurationChanged(@NotNull VirtualFile file, @NotNull OCResolveRootAndConfiguration rootAndConfiguration);
}
