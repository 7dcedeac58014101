// Stand-in for the host platform's workspace-model EntitySource: the marker of where an entity came from.
package com.intellij.workspaceModel.storage;

public interface EntitySource {
}
