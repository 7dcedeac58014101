/*
 * Entity source keyed by a client key string; as a data class, equal keys give equal sources.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EntitySource

internal data class OCStorageEntitySource(val clientKey: String) : EntitySource
