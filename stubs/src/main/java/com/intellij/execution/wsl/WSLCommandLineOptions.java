// Stand-in for the host platform's WSLCommandLineOptions: how a command line is run inside a WSL distribution.
package com.intellij.execution.wsl;

public class WSLCommandLineOptions {
}
