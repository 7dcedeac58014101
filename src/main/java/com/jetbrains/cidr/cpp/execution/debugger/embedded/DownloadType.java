/*
 * Enumerates three download policies; each constant's display text comes from
 * OpenOcdConfiguration.toBeautyString applied to its name.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded;

import org.jetbrains.annotations.NotNull;

public enum DownloadType {
    ALWAYS, UPDATED_ONLY, NONE;

    @Override
    public @NotNull String toString() {
        final String s = OpenOcdConfiguration.toBeautyString(super.toString());
        return s;
    }
}
