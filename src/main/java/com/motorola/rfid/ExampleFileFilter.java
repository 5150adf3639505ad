/*
 * Limits a Swing file chooser to folders and to files whose last extension, lowercased, is in the
 * set built by addExtension. The dialog's label joins the description with those extensions in the
 * order they were added.
 */
package com.motorola.rfid;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files whose extension was added, ignoring case.
 */
public class ExampleFileFilter extends FileFilter {

    /**
     * Extensions are stored lowercased in insertion order, so getDescription lists them as they
     * were added; adding one twice is ignored.
     */
    private Set<String> extensions = new LinkedHashSet<String>();
    private String description = "";

    public ExampleFileFilter() {
    }

    public void addExtension(String extension) {
        extensions.add(extension.toLowerCase());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        // Only the text after the last dot counts, so "data.tar.xml" matches "xml"; a name with no
        // dot is rejected.
        int dot = name.lastIndexOf('.');
        return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
    }

    // For example, "xml files (*.xml)".
    @Override
    public String getDescription() {
        StringBuilder names = new StringBuilder();
        for (String extension : extensions) {
            // A comma goes before every entry but the first, so "xml" and "txt" give "*.xml,
            // *.txt".
            names.append(names.length() == 0 ? "" : ", ").append("*.").append(extension);
        }
        return description + " (" + names + ")";
    }
}
