// Stand-in for the host platform's ConnectionOwner: who an SSH connection is opened for (prompts go to it).
package com.intellij.ssh.interaction;

public interface ConnectionOwner {
}
