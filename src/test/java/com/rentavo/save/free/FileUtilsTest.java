/*
 * Plain JUnit tests of the file helpers on a temporary folder: collecting files with and without
 * recursion, finding folders by name, hashing a file, and recursive delete that reports failure.
 */
package com.rentavo.save.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Writes UTF-8 content under the temp root, creating parent folders first.
     */
    private File file(String path, String content) throws IOException {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void collectFilesSkipsHiddenFilesAndNomediaButWalksHiddenFolders() throws IOException {
        file("a/photo.jpg", "1");
        file("a/.hidden", "2");
        file("a/.nomedia/inside.jpg", "3");
        file(".cache/kept.txt", "4");
        ArrayList<FileEntry> entries = new ArrayList<>();
        // With recursion on, a dot-named file is skipped and the .nomedia folder is not walked.
        // Other dot folders such as .cache are still entered.
        FileUtils.collectFiles(entries, temp.getRoot(), true);
        Set<String> paths = new HashSet<>();
        for (FileEntry entry : entries) {
            paths.add(entry.getPath().substring(temp.getRoot().getPath().length()));
        }
        assertEquals(new HashSet<>(Arrays.asList("/a/photo.jpg", "/.cache/kept.txt")), paths);

        entries.clear();
        // Without recursion, only one top-level entry remains, the folder a itself: .cache is
        // dropped for its leading dot.
        FileUtils.collectFiles(entries, temp.getRoot(), false);
        assertEquals(1, entries.size());
        assertEquals(new File(temp.getRoot(), "a").getPath(), entries.get(0).getPath());
    }

    @Test
    public void findFilesByNameMatchesFoldersOnlyAndStopsAtAMatch() throws IOException {
        file("DCIM/.thumbnails/thumbnails/1.jpg", "1");
        file("Pictures/thumbnails.txt", "2");
        ArrayList<File> found = new ArrayList<>();
        // DCIM/.thumbnails matches and the search does not go on into its thumbnails subfolder.
        // The file thumbnails.txt is not matched.
        FileUtils.findFilesByName(found, temp.getRoot(), "thumbnails");
        assertEquals(1, found.size());
        assertEquals(new File(temp.getRoot(), "DCIM/.thumbnails"), found.get(0));
    }

    @Test
    public void computeMd5OfFileAndNullForFolder() throws IOException {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.computeMd5(file("abc.txt", "abc")));
        // A folder has no content to hash, so the result is null rather than an exception.
        assertNull(FileUtils.computeMd5(temp.getRoot()));
    }

    @Test
    public void deleteRecursiveStopsAtAChildItCannotDelete() throws Exception {
        File folder = file("folder/sub/a.txt", "a").getParentFile().getParentFile();
        assertTrue(FileUtils.deleteRecursive(folder));
        assertFalse(folder.exists());

        // Root may delete anything, so the failing child is one whose name Java cannot give back.
        File kept = temp.newFolder("kept");
        // The file is created by the shell so that its name never passes through Java. The list
        // check below confirms the file is there.
        new ProcessBuilder("sh", "-c", "touch \"$1/$(printf '\\377')\"", "sh", kept.getPath()).start().waitFor();
        assertEquals(1, kept.list().length);
        // Delete reports false when a child cannot be removed and leaves the folder in place.
        assertFalse(FileUtils.deleteRecursive(kept));
        assertTrue(kept.exists());
    }
}
