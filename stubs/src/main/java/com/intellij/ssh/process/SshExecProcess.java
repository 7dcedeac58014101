// Stand-in for the host platform's SshExecProcess: a command run over an SSH exec channel.
package com.intellij.ssh.process;

public abstract class SshExecProcess extends SshProcess<Object> {
}
