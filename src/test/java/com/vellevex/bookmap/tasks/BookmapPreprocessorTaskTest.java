/*
 * Builds a small German bookmap with glossary entries in a fresh temporary DITA temp folder, then
 * runs BookmapPreprocessorTask once before each test through an Ant Project. The tests then read
 * the results. They check the merged glossary file book_XM_GLOSSARY.xml, the rewritten links in
 * topics/t1.xml, the rewritten map, and the fullditatopiclist property the task updated. Each test
 * gets new files and a new Project, so no test depends on another's output.
 */
package com.vellevex.bookmap.tasks;

import static com.vellevex.TestFiles.read;
import static com.vellevex.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BookmapPreprocessorTaskTest {

    /**
     * The first %s is the glossentry id and the second is the term text, which the merge test
     * later pulls out of the merged file.
     */
    private static final String ENTRY = "<glossentry id=\"%s\" class=\"- topic/topic concept/concept glossentry/glossentry \">"
            + "<glossterm id=\"term\" class=\"- topic/title concept/title glossentry/glossterm \">%s</glossterm></glossentry>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder passed as dita.temp.dir; every written and read path is relative to it.
     */
    private File temp;
    /**
     * Kept in a field so a test can read the properties the task changed during setup.
     */
    private Project project;

    /**
     * A German bookmap whose glossarylist names zebra.xml and multi.xml (Äpfel, then Birne), and
     * whose chapters name a topic and one more glossentry, extra.xml (Kirsche).
     */
    @Before
    public void runTask() throws Exception {
        temp = tmp.newFolder("temp");
        // The map's xml:lang (de-DE) deliberately differs from args.dita.locale (sv_SE). The
        // escaped &amp; in the navtitle is the input for the title escaping test, and extra.xml is
        // a glossentry reached through a chapter rather than the glossarylist.
        write(temp, "book.ditamap", "<bookmap xml:lang=\"de-DE\" class=\"- map/map bookmap/bookmap \">"
                + "<chapter href=\"topics/t1.xml\" class=\"- map/topicref bookmap/chapter \"/>"
                + "<chapter href=\"gloss/extra.xml\" class=\"- map/topicref bookmap/chapter \"/>"
                + "<glossarylist navtitle=\"Glossar &amp; Index\" class=\"- map/topicref bookmap/glossarylist \">"
                + "<topicref href=\"gloss/zebra.xml\" class=\"- map/topicref \"/>"
                + "<topicref href=\"gloss/multi.xml\" class=\"- map/topicref \"/></glossarylist></bookmap>");
        write(temp, "gloss/zebra.xml", String.format(ENTRY, "zebra", "Zebra"));
        // Two entries in one file, wrapped in a dita element, so one source file must yield two
        // merged entries.
        write(temp, "gloss/multi.xml", "<dita>" + String.format(ENTRY, "apfel", "Äpfel")
                + String.format(ENTRY, "birne", "Birne") + "</dita>");
        write(temp, "gloss/extra.xml", String.format(ENTRY, "kirsche", "Kirsche"));
        // One whole-file reference to zebra.xml and one element reference to the term inside
        // birne, so both link forms get rewritten.
        write(temp, "topics/t1.xml", "<topic id=\"t1\" class=\"- topic/topic \"><body class=\"- topic/body \"><p>"
                + "<xref href=\"../gloss/zebra.xml\"/><xref href=\"../gloss/multi.xml#birne/term\"/></p></body></topic>");

        project = new Project();
        project.setProperty("dita.temp.dir", temp.getPath());
        project.setProperty("user.input.file", "book.ditamap");
        project.setProperty("args.dita.locale", "sv_SE");
        // The list includes all four topic files; fullditamapandtopiclist is the same list with
        // the map in front.
        String list = "topics/t1.xml,gloss/zebra.xml,gloss/multi.xml,gloss/extra.xml";
        project.setProperty("fullditamapandtopiclist", "book.ditamap," + list);
        project.setProperty("fullditatopiclist", list);
        BookmapPreprocessorTask task = new BookmapPreprocessorTask();
        task.setProject(project);
        task.execute();
    }

    @Test
    public void mergesGlossarySortedForTheMapsLanguageAndMovesReferences() throws Exception {
        List<String> terms = new ArrayList<String>();
        // Captures the text between each glossterm start tag and the next '<', collecting the
        // terms in the order they appear in the merged file.
        Matcher m = Pattern.compile("<glossterm[^>]*>([^<]*)<").matcher(read(temp, "book_XM_GLOSSARY.xml"));
        while (m.find()) {
            terms.add(m.group(1));
        }
        // German order from the map's xml:lang, not Swedish from args.dita.locale, which puts Ä last.
        assertEquals(List.of("Äpfel", "Birne", "Kirsche", "Zebra"), terms);
        // The ids follow source order, not sorted order: zebra.xml comes first in the
        // glossarylist, so it gets xmgl_gen_0 even though Zebra sorts last.
        assertTrue(read(temp, "topics/t1.xml").contains("href=\"../book_XM_GLOSSARY.xml#xmgl_gen_0\""));

        String map = read(temp, "book.ditamap");
        // No "gloss/" is left in the map, so the two glossarylist topicrefs and the extra.xml
        // chapter must all be gone.
        assertFalse(map.contains("gloss/"));
        assertTrue(map.contains("href=\"book_XM_GLOSSARY.xml\""));
        assertTrue(map.contains("href=\"topics/t1.xml\""));
        // Only the start is checked: the merged file comes first, followed by the remaining topic.
        assertTrue(project.getProperty("fullditatopiclist").startsWith("book_XM_GLOSSARY.xml,topics/t1.xml"));
    }

    @Test
    public void glossaryTitleWithAnAmpersandIsEscaped() throws Exception {
        // Parsing turns the navtitle's &amp; into a bare '&', so the title written out has to
        // escape it again.
        assertTrue(read(temp, "book_XM_GLOSSARY.xml").contains(">Glossar &amp; Index</title>"));
    }

    @Test
    public void elementReferenceKeepsItsOwnEntryOfAFileWithTwo() throws Exception {
        // Birne is the second entry of multi.xml, merged as xmgl_gen_2; Äpfel is xmgl_gen_1.
        assertTrue(read(temp, "topics/t1.xml").contains("href=\"../book_XM_GLOSSARY.xml#xmgl_gen_2/term\""));
    }
}
