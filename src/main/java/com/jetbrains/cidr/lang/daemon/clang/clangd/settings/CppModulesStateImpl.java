/*
 * Keeps an in-memory, per-project registry of C++20 modules and answers membership, count and
 * directory-prefix queries over it, with each mutation and query synchronized on the instance.
 * Callers needing several reads at once go through byPath, which runs their function against the
 * live map while the lock is held. A test helper snapshots the modules, sorts them by name and
 * renders them through the running clangd service's URL converter.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20Module;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Holds the known C++20 modules keyed by source path. A second module with the same path replaces
 * the first. All map access goes through this object's lock.
 */
public class CppModulesStateImpl implements CppModulesState, Disposable {

    @NotNull
    private final Project myProject;

    private final HashMap<String, Cpp20Module> myModulesByPath = new HashMap<>();

    public CppModulesStateImpl(@NotNull Project project) {
        myProject = project;
    }

    @TestOnly
    @NotNull
    public String getAsCpp20ModuleMap() {
        // This test helper returns "<failed>" when the language service provider is missing or the
        // service has not started.
        final @Nullable ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(myProject);
        if (provider == null) return "<failed>";
        final @Nullable ClangLanguageService service = provider.getIfStarted();
        if (service == null) return "<failed>";
        final @NotNull ClangUrlConverter converter = service.getUrlConverter();
        // The values are copied inside byPath so the sort below works on a private list after the
        // lock is released, not on the shared map.
        final ArrayList<Cpp20Module> modules = byPath(modmap -> new ArrayList<>(modmap.values()));
        Collections.sort(modules, Comparator.comparing(Cpp20Module::getName));
        return CppModulesStateUtil.getAsCpp20ModuleMapImpl(converter, modules);
    }

    /**
     * The consumer receives the live map, not a copy, so any changes it makes are stored, and
     * other threads calling this object's synchronized methods wait until it returns.
     */
    @Override
    public synchronized <T> T byPath(@NotNull Function<Map<String, Cpp20Module>, T> consumer) {
        return consumer.apply(myModulesByPath);
    }

    @Override
    public synchronized void addCppModule(@NotNull Cpp20Module cppModule) {
        myModulesByPath.put(cppModule.getSourcePath(), cppModule);
    }

    @Override
    public synchronized void removeCppModuleByPath(@NotNull String cppModulePath) {
        myModulesByPath.remove(cppModulePath);
    }

    @Override
    public synchronized void removeCppModulesInDir(@NotNull String dirPath) {
        // Matches are collected first and removed afterwards, because removing entries while
        // iterating the entry set would fail. Only paths below the directory match.
        final List<Cpp20Module> toDelete = new ArrayList<>();
        for (Map.Entry<String, Cpp20Module> entry : myModulesByPath.entrySet()) {
            // The separator is appended so that, for dirPath "/src/a", "/src/a/m.cppm" matches but
            // "/src/ab/m.cppm" does not.
            if (entry.getKey().startsWith(dirPath + "/")) toDelete.add(entry.getValue());
        }
        for (Cpp20Module module : toDelete) {
            myModulesByPath.remove(module.getSourcePath());
        }
    }

    @Override
    public synchronized void clearCppModules() {
        myModulesByPath.clear();
    }

    @Override
    public synchronized int size() {
        return myModulesByPath.size();
    }

    @Override
    public boolean isEmpty() {
        // No synchronized is needed here because size() takes the lock itself.
        return size() == 0;
    }

    @Override
    public synchronized boolean hasCppModule(@NotNull String cppModulePath) {
        return myModulesByPath.containsKey(cppModulePath);
    }

    boolean hasCppModule(@NotNull File cppModuleFile) {
        // File.getPath returns the path as the File was built, neither absolute nor normalized, so
        // only an identical string finds the entry.
        return hasCppModule(cppModuleFile.getPath());
    }

    @Override
    public synchronized boolean dirContainsCppModule(@NotNull String dirPath) {
        // Stops at the first key under the directory; an empty map yields false.
        for (String path : myModulesByPath.keySet()) {
            if (path.startsWith(dirPath + "/")) return true;
        }
        return false;
    }

    @Override
    public void dispose() {
    }
}
