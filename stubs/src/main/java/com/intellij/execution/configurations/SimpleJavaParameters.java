// Stand-in for the host platform's SimpleJavaParameters: the command of a Java process.
package com.intellij.execution.configurations;

public class SimpleJavaParameters extends SimpleProgramParameters {
}
