package com.jetbrains.cidr.workspaceModelBridge

import com.intellij.workspaceModel.storage.EntitySource

/**
 * Source of the workspace-model entities the C/C++ project model creates itself.
 */
interface OCEntitySource : EntitySource
