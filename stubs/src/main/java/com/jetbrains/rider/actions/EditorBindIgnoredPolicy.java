// Stand-in for the host's rider EditorBindIgnoredPolicy: marker for a support policy that does not bind to an editor.
package com.jetbrains.rider.actions;

public interface EditorBindIgnoredPolicy {
}
