// Stand-in for the host database tool's Version: a database server's version number.
package com.intellij.database.util;

public record Version(int major, int minor) {
}
