// Stand-in for the host platform's AfterEventShouldBeFiredBeforeOtherListeners: marks a change applier that runs before the other listeners.
package com.intellij.openapi.vfs;

public interface AfterEventShouldBeFiredBeforeOtherListeners {
}
