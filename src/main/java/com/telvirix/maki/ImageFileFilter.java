/*
 * Keeps regular files whose names end in .jpg, .jpeg or .png, whatever the letter case.
 */
package com.telvirix.maki;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts only jpg, jpeg and png files.
 **/
final class ImageFileFilter implements FileFilter {
    @Override
    public final boolean accept(File f) {
        // Lower-casing with a fixed locale makes b.PNG match on any default locale.
        String name = f.getName().toLowerCase(Locale.ENGLISH);
        return f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"));
    }
}
