/*
 * Holds a warning text for stored entities that no longer fit the schema.
 */
package com.jetbrains.cidr.lang.workspace.model

private val STALE_CACHE_HINT = "The stored entity does not match the current schema. The cache might be outdated."
