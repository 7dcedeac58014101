// Stand-in for the host platform's SshProcess: a process started over SSH.
package com.intellij.ssh.process;

import com.intellij.remote.RemoteProcess;

public abstract class SshProcess<T> extends RemoteProcess {
}
