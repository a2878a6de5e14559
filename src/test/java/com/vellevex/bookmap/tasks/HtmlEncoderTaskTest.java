package com.vellevex.bookmap.tasks;

import static com.vellevex.TestFiles.write;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlEncoderTaskTest {

    private static final String PAGE = "<html>\n"
            + "<head><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
            + "<p>charset=UTF-8 Größe</p>\n</html>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the task on out/t/a.html, the page of list entry t/a.xml, and returns the page read as ISO-8859-1. */
    private String runOnPage(String fixStartString) throws Exception {
        write(tmp.getRoot(), "out/t/a.html", PAGE);
        Project project = new Project();
        project.setProperty("output.dir", new File(tmp.getRoot(), "out").getPath());
        project.setProperty("out.ext", ".html");
        project.setProperty("fullditatopiclist", "t/a.xml#s1,t/missing.xml");
        HtmlEncoderTask task = new HtmlEncoderTask();
        task.setProject(project);
        task.setInputCharset("UTF-8");
        task.setOutputCharset("ISO-8859-1");
        if (fixStartString != null) {
            task.setFixStartString(fixStartString);
        }
        task.execute();
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "out/t/a.html").toPath()), ISO_8859_1);
    }

    @Test
    public void reencodesEachPageAndRewritesTheCharsetLine() throws Exception {
        assertEquals(PAGE.replace("; charset=UTF-8", "; charset=ISO-8859-1"), runOnPage(null));
    }

    @Test
    public void plainCopyKeepsTheDeclaredCharset() throws Exception {
        assertEquals(PAGE, runOnPage(""));
    }
}
