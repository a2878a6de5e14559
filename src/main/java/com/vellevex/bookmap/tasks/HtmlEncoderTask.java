/*
 * Re-encodes each generated HTML file in place, from inputCharset to outputCharset, for every
 * entry in the comma-separated "fullditatopiclist" project property. Each entry is mapped to a
 * file under "output.dir" with the "out.ext" extension. When fixStartString is non-empty, the file
 * is copied line by line and the charset name on lines starting with it is rewritten. Otherwise
 * characters are copied in blocks. The fields inputFile, outputFile and originalFile are reused as
 * per-file loop state, and the first failure logs an error and aborts the remaining files with a
 * BuildException.
 */
package com.vellevex.bookmap.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.dita.dost.log.DITAOTJavaLogger;

/**
 * This Ant task converts charset of the generated HTML files.
 */
public class HtmlEncoderTask extends Task {

    /** Input file. */
    private String inputFile;
    /** Output file. */
    private String outputFile;
    /** Original file path, replaced by the converted output */
    private String originalFile;
    /** Input charset encoding. */
    private String inputCharset = "UTF-8";
    /** Output charset encoding. */
    private String outputCharset = "UTF-8";
    /** Java logger. */
    private DITAOTJavaLogger javaLogger = new DITAOTJavaLogger();
    /** string to fix. */
    private String fixStartString = "<head><META";
    /** Buffer size for reading file. */
    private static final int BUFFER_SIZE = 1024 * 8;
    /** list converted topics */
    private String inputTopiclist = null;

    /* (non-Javadoc)
     * @see org.apache.tools.ant.Task#execute()
     */
    public void execute() throws BuildException {
        // Only the charsets are checked, because the file paths are derived from project
        // properties inside the loop rather than set as attributes.
        checkParameters();
        InputStreamReader inputStreamReader = null;
        OutputStreamWriter outputStreamWriter = null;
        PrintWriter printWriter = null;
        BufferedReader rd = null;

        try {
            Project activeProject = getProject();
            if (activeProject != null) {
                String htmlExt = activeProject.getProperty("out.ext");
                String outDir = activeProject.getProperty("output.dir");
                outDir += File.separatorChar;
                inputTopiclist = activeProject.getProperty("fullditatopiclist");
                StringTokenizer listTokenizer = new StringTokenizer(inputTopiclist, ",", false);
                while (listTokenizer.hasMoreTokens()) {
                    // For example, output.dir "out", token "sub/a.xml#t1" and out.ext ".html" give
                    // "out/sub/a.xml#t1", then "out/sub/a.xml" once the fragment is cut, then
                    // "out/sub/a.html".
                    inputFile = outDir + listTokenizer.nextToken();
                    inputFile  = inputFile.replace(File.separatorChar, '/');
                    int inds = inputFile.indexOf("#");
                    if(inds != -1)
                    {
                        inputFile  = inputFile.substring(0, inds);
                    }
                    // The search runs on a lowercased copy so ".XML" also matches, while the
                    // substring keeps the original case; only the last ".xml" is replaced, and a
                    // name without it keeps its extension.
                    inds = inputFile.toLowerCase().lastIndexOf(".xml");
                    if(inds != -1)
                    {
                        inputFile  = inputFile.substring(0, inds) + htmlExt;
                    }
                    
                    File finp = new File(inputFile);
                    // A topic whose output file does not exist is skipped without any message.
                    if(!finp.exists() )
                    {
                       continue;
                    } 

                    originalFile = inputFile;
                    // The converted text goes to a sibling file with "temp" appended, which later
                    // replaces the original.
                    outputFile = inputFile + "temp";

                    if (!"".equals(fixStartString)) {
                        inputStreamReader = new InputStreamReader(new FileInputStream(
                                inputFile), inputCharset);
                        rd = new BufferedReader(inputStreamReader);

                        printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile), outputCharset));
                        // readLine drops line terminators and println writes the platform line
                        // separator, so line endings in the output can differ from the input.
                        String line = rd.readLine();

                        while (line != null) {
                            // Charset names that differ only in case count as equal, so no
                            // declaration is rewritten for them.
                            if (outputCharset.compareToIgnoreCase(inputCharset) != 0)
                            {
                                // The match is case-sensitive and must start at the first
                                // character, so an indented or differently cased head tag is left
                                // unchanged.
                                if (line.startsWith(fixStartString, 0))
                                {
                                    // replace the declared charset name on the matching line
                                    for(int n = line.indexOf(inputCharset); n > 0 ; n =  line.indexOf(inputCharset, n + outputCharset.length()) )
                                    {
                                       // Every case-sensitive occurrence of inputCharset after
                                       // position 0 on the matching line is replaced once, so
                                       // "charset=UTF-8" becomes "charset=ISO-8859-1" for output
                                       // "ISO-8859-1", while a declared "utf-8" is kept. The search
                                       // goes on after the inserted name, which may hold the old one.
                                       line = line.substring(0, n) + outputCharset + line.substring(n + inputCharset.length());
                                    }
                                }
                            }
                            printWriter.println(line);
                            line = rd.readLine();
                        }
                        // A write error, which PrintWriter keeps to itself, stops the task before
                        // the original is replaced.
                        if (printWriter.checkError()) {
                            throw new IOException(outputFile + " could not be written");
                        }
                        printWriter.close();
                        printWriter = null;
                        rd.close();
                        rd = null;            	
                    } else {
                        // This branch is taken only when fixStartString is empty; it changes the
                        // encoding of the text but leaves any declared charset untouched.
                        inputStreamReader = new InputStreamReader(new FileInputStream(
                                inputFile), inputCharset);
                        outputStreamWriter = new OutputStreamWriter(new FileOutputStream(
                                outputFile), outputCharset);
        
                        int charsRead = -1;
                        char[] buffer = new char[BUFFER_SIZE];
                        while ((charsRead = inputStreamReader.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            outputStreamWriter.write(buffer, 0 ,charsRead);
                        }
                        outputStreamWriter.close();
                        outputStreamWriter = null;
                        inputStreamReader.close();
                        inputStreamReader = null;
                
                    }
                    // The result of delete is not checked; only a failed rename stops the task,
                    // and files converted earlier in the list stay converted.
                    File f = new File(originalFile);
                    f.delete();
                    f = new File(outputFile);
                    if (!f.renameTo(new File(originalFile) )) {
                        throw new IOException(outputFile + " could not be renamed to " + originalFile);
                    }
                }
            }
           
        } catch (Exception e) {
            // inputFile still names the file being processed when the failure happened, so the log
            // points at it.
            javaLogger.logError(inputFile + " encoding failed");
            javaLogger.logException(e);

            throw new BuildException(e);
        } finally {
            // Streams closed on the normal path were set to null, so this block closes only what
            // an exception left open; close errors are only logged so they do not hide the
            // original exception.
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if(inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if(printWriter != null) {
                    printWriter.close();
                }
                if(rd != null) {
                    rd.close();
                }

            } catch (Exception e) {
                javaLogger.logException(e);
            }
        }
    }

    /**
     * Validate parameters.
     * 
     * @throws BuildException buildException
     */
    private void checkParameters() throws BuildException {
        // Passing null to either charset setter makes the task fail here, before any file is
        // touched.
        if (outputCharset == null || inputCharset == null) {
            // something wrong
            throw new BuildException("outputCharset, inputCharset attributes are required");
        }
    }

    /**
     * Set input charset encoding.
     * @param theCharset input charset encoding
     */
    public void setInputCharset(final String theCharset) {
        inputCharset = theCharset;
    }

    /**
     * Set output charset encoding.
     * @param theCharset output charset encoding
     */
    public void setOutputCharset(final String theCharset) {
        outputCharset = theCharset;
    }

    /**
     * Set fix string.
     * @param theString string to fix
     */
    public void setFixStartString(final String theString) {
        // An empty string switches every file to the block copy, which does not rewrite the
        // charset declaration.
        fixStartString = theString;
    }

}
