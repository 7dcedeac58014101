package com.jetbrains.cidr.ui;

import com.intellij.execution.configuration.EnvironmentVariablesComponent;

/**
 * The environment variables field of the C/C++ run configuration editors.
 */
public class CidrEnvironmentVariablesComponent extends EnvironmentVariablesComponent {
}
