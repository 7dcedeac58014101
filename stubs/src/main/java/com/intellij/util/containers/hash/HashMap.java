// Stand-in for the host platform's containers.hash.HashMap: a hash map.
package com.intellij.util.containers.hash;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
}
