/*
 * Finds the classes of a package in both jar entries and directories on the context class loader,
 * and returns those the filter accepts. Class names are collected first, then loaded without
 * initialisation and filtered.
 */
package com.zaltazo.db233.utils

import com.zaltazo.db233.utils.api.ClassFilter
import java.io.File
import java.net.JarURLConnection

object PackageScanner {

    /**
     * The classes under the package, in directories and in jars on the classpath, that the filter
     * accepts. Without recursive, sub-packages are left out.
     */
    @JvmStatic
    fun scanClass(packageName: String, recursive: Boolean, classFilter: ClassFilter): Set<Class<*>> {
        val classLoader = Thread.currentThread().contextClassLoader
        val packagePath = packageName.replace('.', '/')
        val classNameList = mutableListOf<String>()
        // getResources yields every classpath root that holds the package, so a package spread
        // over several jars or directories is gathered from each.
        for (url in classLoader.getResources(packagePath)) {
            if (url.protocol == "jar") {
                val jarFile = (url.openConnection() as JarURLConnection).jarFile
                for (entry in jarFile.entries()) {
                    // An entry outside the package keeps its full name, and the next check skips
                    // it for that reason.
                    val relativePath = entry.name.removePrefix("$packagePath/")
                    if (relativePath == entry.name || !relativePath.endsWith(".class")) {
                        continue
                    }
                    // Without recursive, only entries with no further slash are kept; a relative
                    // path such as a/B.class lies in a sub-package and is skipped.
                    if (recursive || !relativePath.contains('/')) {
                        classNameList.add(entry.name.removeSuffix(".class").replace('/', '.'))
                    }
                }
            } else {
                val packageDir = File(url.toURI())
                // A maxDepth of 1 reaches only the files directly inside the package directory.
                packageDir.walk()
                    .maxDepth(if (recursive) Int.MAX_VALUE else 1)
                    .filter { it.isFile && it.name.endsWith(".class") }
                    .forEach {
                        val relativeName = it.relativeTo(packageDir).path.removeSuffix(".class")
                        classNameList.add(packageName + "." + relativeName.replace(File.separatorChar, '.'))
                    }
            }
        }
        // initialize false loads each class without running its static initialisers before the
        // filter sees it.
        return classNameList
            .map { Class.forName(it, false, classLoader) }
            .filter { classFilter.accept(it) }
            .toSet()
    }
}
