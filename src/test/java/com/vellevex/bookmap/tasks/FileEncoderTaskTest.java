/*
 * Checks FileEncoderTask converting one file from UTF-8 to ISO-8859-1 in three cases: into a
 * separate file, in place over the input, and without an output file, which the task must refuse
 * with a BuildException.
 */
package com.vellevex.bookmap.tasks;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEncoderTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The umlauts make the two encodings differ in bytes, since ö is two bytes in UTF-8 but one in
     * ISO-8859-1. The output file is left unset so each test can choose it.
     */
    private FileEncoderTask latin1Task(File in) throws Exception {
        Files.write(in.toPath(), "Größe: 3 Äpfel".getBytes(UTF_8));
        FileEncoderTask task = new FileEncoderTask();
        task.setProject(new Project());
        task.setInputFile(in.getPath());
        task.setInputCharset("UTF-8");
        task.setOutputCharset("ISO-8859-1");
        return task;
    }

    @Test
    public void convertsIntoNewFile() throws Exception {
        File in = new File(tmp.getRoot(), "notes.txt");
        File out = new File(tmp.getRoot(), "notes-latin1.txt");
        FileEncoderTask task = latin1Task(in);
        task.setOutputFile(out.getPath());
        task.execute();
        assertArrayEquals("Größe: 3 Äpfel".getBytes(ISO_8859_1), Files.readAllBytes(out.toPath()));
        // The input must still hold its original UTF-8 bytes after a conversion into a separate
        // file.
        assertArrayEquals("Größe: 3 Äpfel".getBytes(UTF_8), Files.readAllBytes(in.toPath()));
    }

    @Test
    public void convertsInPlaceWithoutLeavingTheTemporaryFile() throws Exception {
        File in = new File(tmp.getRoot(), "notes.txt");
        FileEncoderTask task = latin1Task(in);
        task.setOutputFile(in.getPath());
        task.execute();
        assertArrayEquals("Größe: 3 Äpfel".getBytes(ISO_8859_1), Files.readAllBytes(in.toPath()));
        // Only notes.txt may remain in the folder, so any temporary file used for the in-place
        // conversion must be gone.
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test(expected = BuildException.class)
    public void missingOutputFileIsRefused() throws Exception {
        // No setOutputFile call is made, so execute is expected to throw.
        latin1Task(new File(tmp.getRoot(), "notes.txt")).execute();
    }
}
