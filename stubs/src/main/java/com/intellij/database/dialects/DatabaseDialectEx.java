// Stand-in for the host database tool's DatabaseDialectEx: the SQL dialect a generator writes for.
package com.intellij.database.dialects;

public interface DatabaseDialectEx {
}
