/*
 * Holds a path, a display name and a type; when no name is given, the name falls back to the
 * path's last segment, and it stays null if both are null.
 */
package com.evsario.photo;

import java.io.File;

public class FileEntry {
    public String path;
    public String name;
    public String type;
    public FileEntry(String _path, String _name, String _type) {
        this.path = _path;
        if(_name != null) {
            this.name = _name;
        } else {
            if(_path != null) {
                File file = new File(_path);
                name = file.getName();
            }
        }
        this.type = _type;
    }
}
