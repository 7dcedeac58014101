// Stand-in for the sourceglider data-flow engine's ManagerInstancesProvider (the engine's BDD and relation managers of one run).
package com.jetbrains.sourceglider;

public interface ManagerInstancesProvider {
}
