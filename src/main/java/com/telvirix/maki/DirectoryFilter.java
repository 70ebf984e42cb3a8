/*
 * Accepts a file only when it is a directory; every other file is rejected.
 */
package com.telvirix.maki;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only directories.
 **/
final class DirectoryFilter implements FileFilter {
    @Override
    public final boolean accept(File f) {
        return f.isDirectory();
    }
}
