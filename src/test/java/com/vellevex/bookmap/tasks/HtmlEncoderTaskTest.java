/*
 * Checks HtmlEncoderTask, which re-encodes the HTML page built for each topic list entry and may
 * rewrite the page's charset declaration. A shared helper writes one page in the input charset,
 * runs the task, and reads the page back in the output charset. The tests cover rewriting the META
 * line, keeping it, and an output charset name that starts with the input one.
 */
package com.vellevex.bookmap.tasks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlEncoderTaskTest {

    /**
     * charset=UTF-8 appears twice, in the META line and in the paragraph text. Only the META copy
     * is preceded by "; ", so the expected strings change just that one.
     */
    private static final String PAGE = "<html>\n"
            + "<head><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
            + "<p>charset=UTF-8 Größe</p>\n</html>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the task on out/t/a.html, the page of list entry t/a.xml, and returns the page read in the output charset. */
    private String runOnPage(String page, String inputCharset, String outputCharset, String fixStartString) throws Exception {
        File file = new File(tmp.getRoot(), "out/t/a.html");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), page.getBytes(inputCharset));
        Project project = new Project();
        project.setProperty("output.dir", new File(tmp.getRoot(), "out").getPath());
        project.setProperty("out.ext", ".html");
        // t/a.xml#s1 maps to out/t/a.html through output.dir and out.ext. t/missing.xml has no
        // page, and the run must still finish without throwing.
        project.setProperty("fullditatopiclist", "t/a.xml#s1,t/missing.xml");
        HtmlEncoderTask task = new HtmlEncoderTask();
        task.setProject(project);
        task.setInputCharset(inputCharset);
        task.setOutputCharset(outputCharset);
        // A null argument leaves the task's default fix start string in place; the plain copy test
        // passes "" instead.
        if (fixStartString != null) {
            task.setFixStartString(fixStartString);
        }
        task.execute();
        return new String(Files.readAllBytes(file.toPath()), outputCharset);
    }

    @Test
    public void reencodesEachPageAndRewritesTheCharsetLine() throws Exception {
        assertEquals(PAGE.replace("; charset=UTF-8", "; charset=ISO-8859-1"), runOnPage(PAGE, "UTF-8", "ISO-8859-1", null));
    }

    @Test
    public void plainCopyKeepsTheDeclaredCharset() throws Exception {
        // The bytes are still converted to ISO-8859-1, because Größe reads back correctly in that
        // charset, but the META line keeps saying UTF-8.
        assertEquals(PAGE, runOnPage(PAGE, "UTF-8", "ISO-8859-1", ""));
    }

    /**
     * Without a change, "UTF-16" also occurs inside "UTF-16LE". The expected page holds UTF-16LE
     * exactly once, and the timeout fails the test rather than letting it hang.
     */
    @Test(timeout = 10000)
    public void outputCharsetNamedLikeTheInputOneIsWrittenOnce() throws Exception {
        String page = PAGE.replace("UTF-8", "UTF-16");
        assertEquals(page.replace("; charset=UTF-16", "; charset=UTF-16LE"), runOnPage(page, "UTF-16", "UTF-16LE", null));
    }
}
