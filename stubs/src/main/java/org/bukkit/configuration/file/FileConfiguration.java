// Stand-in for the Bukkit API: a configuration kept in a file.
package org.bukkit.configuration.file;

import host.HostSection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class FileConfiguration extends HostSection {
    public abstract String saveToString();

    /** Writes the file, making its parent folders first. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
