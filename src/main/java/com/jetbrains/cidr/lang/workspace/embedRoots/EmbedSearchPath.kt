package com.jetbrains.cidr.lang.workspace.embedRoots

import java.nio.file.Path

/**
 * A directory searched for the files of `#embed` directives.
 */
data class EmbedSearchPath(val embedPath: Path)
