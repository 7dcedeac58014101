package com.jetbrains.cidr.execution;

import com.intellij.openapi.util.UserDataHolderBase;

/**
 * Data the run configuration extensions share during one run: each callback of a run gets the same
 * context, so what one step puts in it the next step reads.
 */
public class ConfigurationExtensionContext extends UserDataHolderBase {
}
