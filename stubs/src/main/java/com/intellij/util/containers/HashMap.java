// Stand-in for the host platform's old com.intellij.util.containers.HashMap: java.util.HashMap under that name.
package com.intellij.util.containers;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
}
