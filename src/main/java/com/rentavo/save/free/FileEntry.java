/*
 * Describes one file found by a scan: its path, name, content hash, last-modified time and size,
 * plus selection, visibility and index values set while the entry is shown. FileUtils.collectFiles
 * creates entries with only path, time, size and visibility filled in, so name and hash stay null
 * until setName and setHash are called.
 */
package com.rentavo.save.free;

public class FileEntry {
    private String hash;
    private String path;
    private String name;
    private long modified;
    private long size;
    private boolean selected;
    private boolean visible;
    private int index;

    public FileEntry(String path, String name, String hash, long modified, long size, boolean visible) {
        this.path = path;
        this.name = name;
        this.hash = hash;
        this.modified = modified;
        this.size = size;
        this.visible = visible;
        // New entries always start unselected.
        setSelected(false);
    }

    public String getHash() {
        return hash;
    }

    public long getModified() {
        return modified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public void setIndex(int value) {
        index = value;
    }

    public void setHash(String value) {
        hash = value;
    }

    public void setName(String value) {
        name = value;
    }

    public void setVisible(boolean value) {
        visible = value;
    }
}
