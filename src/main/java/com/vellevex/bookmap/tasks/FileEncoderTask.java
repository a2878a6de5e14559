package com.vellevex.bookmap.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.dita.dost.log.DITAOTJavaLogger;

/**
 * This Ant task converts charset of a file.
 */
public class FileEncoderTask extends Task {

    /** Input file. */
    private String inputFile;
    /** Output file. */
    private String outputFile;
    /** Set for in-place conversion: the file's own path, while outputFile names the temporary copy. */
    private String originalFile;
    /** Input charset encoding. */
    private String inputCharset = "UTF-8";
    /** Output charset encoding. */
    private String outputCharset = "UTF-8";
    /** Java logger. */
    private DITAOTJavaLogger javaLogger = new DITAOTJavaLogger();
    /** Buffer size for reading file. */
    private static final int BUFFER_SIZE = 1024 * 8;

    /* (non-Javadoc)
     * @see org.apache.tools.ant.Task#execute()
     */
    public void execute() throws BuildException {
        // Must run before any stream is opened, because it may move outputFile to a temporary name
        // when input and output are the same path.
        checkParameters();
          
        
        InputStreamReader inputStreamReader = null;
        OutputStreamWriter outputStreamWriter = null;
        
        try {
            inputStreamReader = new InputStreamReader(new FileInputStream(
                    inputFile), inputCharset);
            // When the paths were equal, outputFile is by now the temporary name; opening the
            // input's own path for writing would truncate it before it is read.
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(
                    outputFile), outputCharset);

            int charsRead = -1;
            char[] buffer = new char[BUFFER_SIZE];
            // Characters are decoded with inputCharset and re-encoded with outputCharset.
            while ((charsRead = inputStreamReader.read(buffer, 0, BUFFER_SIZE)) != -1) {
                outputStreamWriter.write(buffer, 0 ,charsRead);
            }
            // Closed and nulled before the rename, so the temporary file is complete and the
            // finally block does not close these streams again.
            outputStreamWriter.close();
            outputStreamWriter = null;
            inputStreamReader.close();
            inputStreamReader = null;
            // Set only for in-place conversion: the original is deleted and the temporary file
            // takes its path.
            if(originalFile != null)
            {
            	File f = new File(originalFile);
            	f.delete();
            	f = new File(outputFile);
            	if (!f.renameTo(new File(originalFile) )) {
            		throw new IOException(outputFile + " could not be renamed to " + originalFile);
            	}
            }
           
        } catch (Exception e) {
            javaLogger.logError(inputFile + " encoding failed");
            javaLogger.logException(e);

            throw new BuildException(e);
        } finally {
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if(inputStreamReader != null) {
                    inputStreamReader.close();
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
        if (inputFile == null || outputFile == null || outputCharset == null || inputCharset == null) {
            // something wrong
            throw new BuildException("outputFile, inputFile, outputCharset, inputCharset attributes are required");
        }
        // Paths are compared as exact strings after separator normalization, so "docs/a.htm" as
        // both input and output writes to "docs/a.htmhhctemp" first.
        if (inputFile.compareTo(outputFile) == 0) {
            // inputFile and outputFile are the same file
        	originalFile = outputFile;
        	outputFile = outputFile.concat("hhctemp");
        }
    }

    /**
     * Set output file.
     * @param theOutputFile output file
     */
    public void setOutputFile(final String theOutputFile) {
        // Normalized to '/' so both paths are spelled alike for the comparison in checkParameters;
        // on Windows "out\a.htm" becomes "out/a.htm".
        outputFile = theOutputFile.replace(File.separatorChar, '/');
    }

    /**
     * Set input file.
     * @param theInputFile input file
     */
    public void setInputFile(final String theInputFile) {
        inputFile = theInputFile.replace(File.separatorChar, '/');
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
}
