// Stand-in for the host platform's SshConfigVisibility: which SSH configurations a chooser lists.
package com.intellij.ssh.ui.unified;

public enum SshConfigVisibility {App, Project}
