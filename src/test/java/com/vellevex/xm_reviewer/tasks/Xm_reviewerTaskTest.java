/*
 * Lays out a temp folder with a map and three topics, plus a resolver file beside that folder, and
 * configures a Project with the review properties. Each test may then override one property before
 * running Xm_reviewerTask and reading the topics back. The expected review link comes from the
 * first source available: a resolver entry, then the topic's own processing instruction, then the
 * source path. The map's resolver link is appended after the topic link with " OR ".
 */
package com.vellevex.xm_reviewer.tasks;

import static com.vellevex.TestFiles.read;
import static com.vellevex.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Xm_reviewerTaskTest {

    /**
     * The %s slot before body holds an optional processing instruction. The xtrf and xtrc
     * attributes on body reappear on the paragraph the task is expected to add.
     */
    private static final String TOPIC = "<topic id=\"t\" class=\"- topic/topic \">%s"
            + "<body class=\"- topic/body \" xtrf=\"/src/t.dita\" xtrc=\"body:1\"><p>Text</p></body></topic>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File temp;
    private Project project;

    /**
     * a.xml has a resolver entry, b.xml its own processing instruction, c.xml neither; the map
     * has a resolver entry too.
     */
    @Before
    public void writeTempFolder() throws Exception {
        temp = tmp.newFolder("temp");
        write(temp, "map.ditamap", "<map class=\"- map/map \"/>");
        write(temp, "a.xml", String.format(TOPIC, ""));
        // The documentId and serverID of this instruction become docid and projectid in the host
        // link expected for b.xml.
        write(temp, "b.xml", String.format(TOPIC, "<?vellevex-link-to-src documentId=\"doc-9\" serverID=\"srv\"?>"));
        write(temp, "c.xml", String.format(TOPIC, ""));
        write(tmp.getRoot(), "resolver.xml", "<Resolver>"
                + "<Resolve originalURL=\"proj/A.xml\" targetURL=\"http://rv/a?id=1\" targetType=\"topic\"/>"
                + "<Resolve originalURL=\"proj/map.ditamap\" targetURL=\"http://rv/m?id=2\" targetType=\"\"/>"
                + "</Resolver>");

        project = new Project();
        project.setProperty("args.xmrv.host", "http://host/rv");
        // The fragment on b.xml#t must not keep b.xml from being found.
        project.setProperty("fullditamapandtopiclist", "map.ditamap,a.xml,b.xml#t,c.xml");
        project.setProperty("dita.temp.dir", temp.getPath());
        project.setProperty("user.input.dir", "/src");
        project.setProperty("user.input.file", "map.ditamap");
        project.setProperty("args.xmrv.project_id", "proj");
        project.setProperty("args.xmrv.urlresolver", new File(tmp.getRoot(), "resolver.xml").getPath());
        // Enables the source path fallback that gives c.xml a link even though it has neither a
        // resolver entry nor an instruction.
        project.setProperty("args.xmrv.useSourcePathAsHref", "true");
    }

    private void runTask() {
        Xm_reviewerTask task = new Xm_reviewerTask();
        task.setProject(project);
        task.execute();
    }

    @Test
    public void linksComeFromResolverThenOwnInstructionThenSourcePath() throws Exception {
        runTask();
        // The map's resolver link, with the " OR " separator that the tests expect after each
        // topic link.
        String map = " OR <xref class=\"- topic/xref \" format=\"htm\" href=\"http://rv/m?id=2\"";
        // The body is serialized again, with its attributes in alphabetical order, and a new
        // paragraph is added with xtrc p:1000. The resolver URL gains targetType and a ts
        // parameter with '&' escaped. The ts value is not fixed, so the check stops at "ts=".
        assertTrue(read(temp, "a.xml").contains("<body class=\"- topic/body \" xtrc=\"body:1\" xtrf=\"/src/t.dita\">"
                + "<p class=\"- topic/p \" xtrc=\"p:1000\" xtrf=\"/src/t.dita\"> REVIEW <xref class=\"- topic/xref \" "
                + "format=\"htm\" href=\"http://rv/a?id=1&amp;targetType=topic&amp;ts="));
        assertTrue(read(temp, "a.xml").contains(">TOPIC</xref>" + map));
        assertTrue(read(temp, "b.xml").contains("href=\"http://host/rv?projectid=srv&amp;docid=doc-9&amp;ts="));
        assertTrue(read(temp, "b.xml").contains(map));
        // projectid comes from args.xmrv.project_id and docid is the path as written in the list.
        assertTrue(read(temp, "c.xml").contains("href=\"http://host/rv?projectid=proj&amp;docid=c.xml&amp;ts="));
    }

    @Test
    public void withoutSourcePathAsHrefATopicWithNoOtherLinkIsLeftAlone() throws Exception {
        project.setProperty("args.xmrv.useSourcePathAsHref", "false");
        runTask();
        // c.xml must be byte-for-byte unchanged, not serialized again, while a.xml still gets its
        // resolver link.
        assertEquals(String.format(TOPIC, ""), read(temp, "c.xml"));
        assertTrue(read(temp, "a.xml").contains(" REVIEW "));
    }

    @Test
    public void lfsLinksOpenTheSourcePath() throws Exception {
        // With the host set to lfs, the source path link is expected to be labelled OPEN SOURCE,
        // to start with user.input.dir instead of a host URL, and to carry an onclick handler.
        project.setProperty("args.xmrv.host", "lfs");
        runTask();
        String c = read(temp, "c.xml");
        assertTrue(c.contains(" OPEN SOURCE <xref class=\"- topic/xref \" format=\"htm\" "
                + "href=\"/src/c.xml?projectid=proj&amp;docid=c.xml&amp;ts="));
        assertTrue(c.contains("onclick=\"return open_in_vellevex(href);\""));
    }

    @Test(expected = BuildException.class)
    public void missingHostIsRefused() {
        // A fresh Project drops every property from setup, args.xmrv.host included, so execute is
        // expected to throw.
        project = new Project();
        project.setProperty("fullditamapandtopiclist", "a.xml");
        project.setProperty("dita.temp.dir", temp.getPath());
        runTask();
    }
}
