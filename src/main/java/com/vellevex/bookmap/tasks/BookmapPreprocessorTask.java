/*
 * Merges glossary entries for a DITA bookmap into one generated topic and rewires the map and
 * topics to point at it. It runs as an Ant task and acts only when the input map in the temp
 * directory has a bookmap glossary list. execute writes an empty container topic, then collects
 * entries through getGlossEntriesFromFile and processGlossentry into shared hashtables keyed by
 * lowercased forward-slash paths. It then replaces the glossary list with one topicref, rewrites
 * references in every listed topic through updateHref, and strips the collected entries from their
 * source files. Finally it appends the entries sorted by term, renumbers the xtrc values, saves,
 * and prepends the new file to several list properties. All parsing goes through one static
 * parser, so each caller reads getDocument right after its own parse and before any later parse
 * replaces it.
 */
package com.vellevex.bookmap.tasks;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.dita.dost.log.DITAOTJavaLogger;
import org.dita.dost.util.FileUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class BookmapPreprocessorTask extends Task {
   
	/**
	 * Shared by every method; a later parse replaces what getDocument returns, but Document
	 * references already taken stay usable, which the recursive collection relies on.
	 */
	private static DOMParser parser;
	
	static {
		parser = new DOMParser();
		try {
			parser.setFeature("http://xml.org/sax/features/namespaces", true);
			// The handler only prints warnings and errors to standard output and never throws from
			// them.
			parser.setErrorHandler(
					new org.xml.sax.ErrorHandler()
							{

								public void warning(SAXParseException exception) {
									System.out.println(exception);
								}

								public void error(SAXParseException exception) {
									System.out.println(exception);
								}

								public void fatalError(SAXParseException exception) {
									System.out.println(exception);
								}});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the ICU4J collator when its classes load at runtime and falls back to the JDK collator
	 * for the same locale when a NoClassDefFoundError is raised.
	 */
	public class TermCollator{
	    private com.ibm.icu.text.Collator icu4jCollator = null;
	    private java.text.Collator defaultCollator = null;
	    
	    private boolean icuCollator = true;
	    
	    public TermCollator(Locale theLocale){
	        this.defaultCollator = java.text.Collator.getInstance(theLocale);
	        try{
	            this.icu4jCollator = com.ibm.icu.text.Collator.getInstance(theLocale);            
	        } catch (NoClassDefFoundError ex){
	            System.out.println("[INFO] IBM ICU4J Collator is not found. Default Java Collator will be used");
	            this.icuCollator = false;
	        }        
	    }
	    
	    /**
	     * Gives locale-aware ordering of the lowercased term keys; the result has the usual
	     * Comparator sign convention.
	     */
	    public int compare(Object o1, Object o2){
	        if(this.icuCollator){
	            return this.icu4jCollator.compare(o1, o2);
	        }
	        return this.defaultCollator.compare(o1, o2);
	    }
	}
	
	/**
	 * Adapts TermCollator to java.util.Comparator so Collections.sort can order the term keys.
	 */
	class TermComparator  implements Comparator {
	    private TermCollator collator;
	    
	    public TermComparator(Locale theLocale) {           
	        this.collator = new TermCollator(theLocale);
	    }
	    
	    public int compare(Object o1, Object o2) {
	        return this.collator.compare(o1, o2);
	    }       
	}
	
    private DITAOTJavaLogger javaLogger = new DITAOTJavaLogger();
	private String ditaTempDir = null;
	private String inputFile = null;
	private String outputFile = null;
	private String outputFileXtrf = null;
	private String fullditamapandtopiclist = null;
	private String fullditamapandtopiclistSearch = null;
	private Locale locale = null;
	/**
	 * Maps a lowercased path, plus "#" and the element id when the entry has one, to its generated
	 * reference such as "#xmgl_gen_3".
	 */
	protected Hashtable glossEntriesHash = null;
	/**
	 * Maps a bare file path to the reference of the first entry collected from that file without a
	 * fragment; updateHref uses it as a fallback lookup.
	 */
	protected Hashtable glossEntriesHashWithoutID = null;
	
	/**
	 * Holds paths already scanned, so a file is parsed at most once and recursive local references
	 * cannot loop.
	 */
	protected Hashtable glossVisitedHash = null;
	/**
	 * Holds files that count as glossary sources; they are skipped by both the collection pass and
	 * the href rewriting pass.
	 */
	protected Hashtable filesFromGlossaryListHash = null;
	/**
	 * Entries already imported into outDocument; an element is added together with each
	 * glossTermHash key, so each key's value is its index here.
	 */
	protected List glossentryNodes = null;
	protected Hashtable glossTermHash = null;
	
	protected Document outDocument = null;
	protected Node outDocumentParentForInsert = null;
	
	/**
	 * True only while the glossary list's own files are scanned; in that mode
	 * getGlossEntriesFromFile follows local references recursively.
	 */
	protected boolean bookmapGlossaryListProcessing = false;

	/**
	 * Reference attributes, checked in this order; the first one present on an element is the one
	 * read and rewritten.
	 */
	private final String[] xpathA = { "href", "conref", "xref"};
    
	public void execute() throws BuildException {

		checkParameters();
		// Topics and other non-map inputs are left untouched.
		if(!FileUtils.isDITAMapFile(inputFile)) {
			return;
		}
		
		// State is rebuilt on every execution, so nothing carries over between runs of the task.
		glossEntriesHash = new Hashtable();
		glossVisitedHash = new Hashtable();
		filesFromGlossaryListHash = new Hashtable();
		glossEntriesHashWithoutID = new Hashtable();
		glossTermHash = new Hashtable();
		glossentryNodes = new ArrayList();

		try {
			parser.parse(inputFile);
			Document document = parser.getDocument();
			Element doc = document.getDocumentElement();

			NamedNodeMap attRoot = doc.getAttributes();
			// xml:lang on the map root overrides args.dita.locale; "en-US" gives
			// Locale("en","US"), while "de" gives Locale("de").
			Node nodeLang = attRoot.getNamedItem("xml:lang");
			if(nodeLang != null) {
				String langValue = nodeLang.getNodeValue();
				if((langValue.indexOf("-") == 2) || (langValue.indexOf("_") == 2)) {
					locale = new Locale(langValue.substring(0, 2), langValue.substring(3));
				}
				else {
					locale = new Locale(langValue);
				}
			}

			Node nodeGlossarylist = XPathAPI.selectSingleNode(doc, "//*[contains(@class, ' bookmap/glossarylist ')]", doc);
			if (nodeGlossarylist != null) {
				bookmapGlossaryListProcessing = true;
				String navtitle = "";
				String xtrf = "";
				NamedNodeMap attrs = nodeGlossarylist.getAttributes();
				Node nodeNavtitle = attrs.getNamedItem("navtitle");
				if (nodeNavtitle != null)
					navtitle = nodeNavtitle.getNodeValue();
				Node nodeXtrf = attrs.getNamedItem("xtrf");
				if (nodeXtrf != null)
					xtrf = nodeXtrf.getNodeValue();
				
				// Registering the generated file up front keeps it out of later entry collection
				// and link rewriting.
				filesFromGlossaryListHash.put(outputFile.replace(File.separatorChar, '/').toLowerCase(), new Integer(filesFromGlossaryListHash.size()));				
				glossVisitedHash.put(outputFile.replace(File.separatorChar, '/').toLowerCase(), new Integer(glossVisitedHash.size()));
				
				// A base path in the glossary list's source directory with the generated file's
				// name; later relative links in merged entries are computed from it.
				outputFileXtrf = new File(xtrf).getParent() + File.separatorChar + new File(outputFile).getName();
				outputFileXtrf = outputFileXtrf.replace(File.separatorChar, '/');
				
				// The skeleton is written and parsed back before any collection, because
				// processGlossentry imports nodes into outDocument.
				buildEmptyGlossentriesContainer(outputFile, navtitle);
				
				parser.parse(outputFile);
				outDocument = parser.getDocument();
				outDocumentParentForInsert = outDocument.getDocumentElement();	
				
				
				// Only relative hrefs are resolved against the map and scanned; absolute ones are
				// passed over.
				NodeList listGlossEntriesFiles = XPathAPI.selectNodeList(nodeGlossarylist, "*[@href]", nodeGlossarylist);
				for (int i = 0; i < listGlossEntriesFiles.getLength(); i++) {
					Node node = listGlossEntriesFiles.item(i);
					NamedNodeMap attrsE = node.getAttributes();
					String href = attrsE.getNamedItem("href").getNodeValue();
					if(!FileUtils.isAbsolutePath(href)) {
						href = getAbsolutePath(inputFile, href);						
						getGlossEntriesFromFile(href);
					}
				}
				
				// All children are removed and replaced below by a single topicref to the
				// generated topic.
				Node nd = nodeGlossarylist.getFirstChild();
				while (nd != null){
					nodeGlossarylist.removeChild(nd);
					nd = nodeGlossarylist.getFirstChild();						
				}

				String sHref = getRelativePath(inputFile, outputFile);
				Element nodeTopicref = document.createElement("topicref");
				nodeTopicref.setAttribute("scope", "local");
				nodeTopicref.setAttribute("format", "dita");
				nodeTopicref.setAttribute("class", "- map/topicref ");				
				nodeTopicref.setAttribute("navtitle", navtitle);
				nodeTopicref.setAttribute("xtrf", xtrf);
				nodeTopicref.setAttribute("xtrc", "topicref:1000");
				nodeTopicref.setAttribute("href", sHref);
				nodeTopicref.setAttribute("type", "topic");
				nodeGlossarylist.appendChild(nodeTopicref);
				
				// The map is saved now with the rewritten glossary list; it is saved again after
				// glossentry references are removed.
				saveDomDocument(document, inputFile);
			}
			
			if (bookmapGlossaryListProcessing) {			
				// Clearing the flag stops recursion and stops further files being marked as
				// glossary sources, except files whose root is itself a glossentry.
				bookmapGlossaryListProcessing = false;
				String xpath = "//*[@" + xpathA[0];
				for(int i=1; i<xpathA.length; i++) {
					xpath += " or @" + xpathA[i];
				}
				xpath += "]";
				
				NodeList hrefList = XPathAPI.selectNodeList(doc, xpath, doc);
				for (int i = 0; i < hrefList.getLength(); i++) {
					Node node = hrefList.item(i);
					NamedNodeMap attrsE = node.getAttributes();
					Node hrNode = null;
					for(int j=0; j<xpathA.length; j++) {
						hrNode = attrsE.getNamedItem(xpathA[j]);
						if(hrNode != null) {
							break;
						}
					}
					
					String href = hrNode.getNodeValue();
					href = getAbsolutePath(inputFile, href);
					int inds = href.indexOf("#");
					String hrefDita = (inds == -1) ? href : href.substring(0, inds);
					// Every other DITA target of the map is also scanned, so glossentries living
					// inside ordinary topics are merged too.
					if (FileUtils.isDITAFile(hrefDita) && !filesFromGlossaryListHash.containsKey(href.replace(File.separatorChar, '/').toLowerCase())) {
						getGlossEntriesFromFile(href);
					}
				}
				
				// With false, each listed topic has its references to collected entries rewritten
				// to point at the generated file.
				processFullDitaMapAndTopicList(false);
				
				for (int i = 0; i < hrefList.getLength(); i++) {
					Node node = hrefList.item(i);
					NamedNodeMap attrsE = node.getAttributes();
					Node hrNode = null;
					for(int j=0; j<xpathA.length; j++) {
						hrNode = attrsE.getNamedItem(xpathA[j]);
						if(hrNode != null) {
							break;
						}
					}
					
					String href = hrNode.getNodeValue();
					// References whose target was collected or is a single-glossentry file are
					// dropped from the map; in other targets the embedded glossentries are deleted
					// instead.
					if(removeGlossentries(href)) {
						node.getParentNode().removeChild(node);						
					}					
				}
				
				saveDomDocument(document, inputFile);

				// Append the collected glossentries sorted by term
				Vector<String> v = new Vector(glossTermHash.keySet());
		          // Keys are lowercased terms made unique, and each maps to its entry's index in
		          // glossentryNodes.
		          TermComparator termComparator = new TermComparator(locale);
		          Collections.sort(v, termComparator);
		          
		          for (Iterator it = v.iterator(); it.hasNext(); ) {
		              String element = (String) it.next();      
		              Integer index = (Integer)glossTermHash.get(element);
		              outDocumentParentForInsert.appendChild((Node)glossentryNodes.get(index.intValue()));
		          }       
				
				// Remove related links if any
				xpath = "//*[contains(@class, ' topic/related-links ')]";
				// A path starting with "//" searches the whole generated document, not only below
				// the context node.
				NodeList listRelatedLinks = XPathAPI.selectNodeList(outDocumentParentForInsert, xpath, outDocumentParentForInsert);
				for (int i = 0; i < listRelatedLinks.getLength(); i++) {
					Node node = listRelatedLinks.item(i);
					node.getParentNode().removeChild(node);
				}
				
				// Selects reference-bearing elements that are local-scope, images or parent-role,
				// whose paths were relative to their source files.
				xpath = "//*[(@scope=\"local\" or contains(@class, ' topic/image ') or @role=\"parent\") and (@"+ xpathA[0];
				for(int i=1; i<xpathA.length; i++) {
					xpath += " or @" + xpathA[i];
				}
				xpath += ")]";
				NodeList listHrefsEntries = XPathAPI.selectNodeList(outDocumentParentForInsert, xpath, outDocumentParentForInsert);
				String outputFileName = outputFile.substring(outputFile.lastIndexOf('/') + 1);
				for (int i = 0; i < listHrefsEntries.getLength(); i++) {
					Node node = listHrefsEntries.item(i);
					NamedNodeMap attrs = node.getAttributes();
					Node hrNode = null;
					for(int j=0; j<xpathA.length; j++) {
						hrNode = attrs.getNamedItem(xpathA[j]);
						if(hrNode != null) {
							break;
						}
					}
					
					// The match is by substring, so any class containing "topic/link" with a role
					// containing "parent" is removed.
					if(isAttrEquals(attrs, "class", "topic/link") && isAttrEquals(attrs, "role", "parent")) {
						node.getParentNode().removeChild(node);
						continue;
					}
					
					String fPath = hrNode.getNodeValue();
					String fNewPath = fPath;
					// Relative paths are resolved against the element's xtrf source file; elements
					// without xtrf keep their value.
					if (!FileUtils.isAbsolutePath(fNewPath)) {						
						Node xtrfNode = attrs.getNamedItem("xtrf");
						if(xtrfNode == null) {
							continue;
						}
						String originalPath = xtrfNode.getNodeValue();							
						fNewPath  = getAbsolutePath(originalPath, fNewPath);
					}
					String id = "";
					// The fragment keeps its leading "#", e.g. ".../g.dita#e1" gives path
					// ".../g.dita" and id "#e1".
					String sPath = fNewPath.replace(File.separatorChar, '/').toLowerCase();
					int indexSHARP = fNewPath.indexOf("#");
					if (indexSHARP != -1) {
						id = sPath.substring(indexSHARP);
						sPath = sPath.substring(0, indexSHARP);
					}
					// Rebuilds a key in glossEntriesHash form from the tail of the path that
					// appears in the file list, e.g. "<tempdir>/topics/g.dita#e1"; a hit points
					// the link at the merged entry, as "book_XM_GLOSSARY.xml#xmgl_gen_3".
					String relPath = getRelPath(sPath);
					if(relPath != null) {
						relPath = ditaTempDir.toLowerCase() + "/" + relPath + id;
						String internalID = (String)glossEntriesHash.get(relPath);
						if(internalID != null) {
							hrNode.setNodeValue(outputFileName + internalID);
							continue;
						}
					}				
					
					// Other targets are re-expressed relative to the generated file's location;
					// the attribute changes only when the value differs ignoring case.
					fNewPath = getRelativePath(outputFileXtrf, fNewPath);
					if (!fNewPath.equalsIgnoreCase(fPath)) {
						hrNode.setNodeValue(fNewPath);
					}
				}

				// Each xtrf becomes the generated file, and each xtrc is renumbered per
				// element-name prefix in document order, e.g. "glossentry:7" then "glossentry:2"
				// become "glossentry:1" and "glossentry:2".
				Hashtable xtrcAtt = new Hashtable ();
				NodeList listXtrfEntries = XPathAPI.selectNodeList(outDocumentParentForInsert, "//*[@xtrf]", outDocumentParentForInsert);
				for (int i = 0; i < listXtrfEntries.getLength(); i++) {
					Node node = listXtrfEntries.item(i);
					NamedNodeMap attrs = node.getAttributes();
					Node xtrfNode = attrs.getNamedItem("xtrf");
					
					xtrfNode.setNodeValue(outputFile);
					Node xtrcNode = attrs.getNamedItem("xtrc");
					String xtrcValue = xtrcNode.getNodeValue();
					int indCl = xtrcValue.indexOf(':');
					if(indCl != -1) {
						xtrcValue = xtrcValue.substring(0, indCl);
					}
					Integer n =  (Integer)xtrcAtt.get(xtrcValue);
					if (n == null) {
						xtrcAtt.put(xtrcValue, new Integer(1));
						xtrcValue += ":1";
					}
					else {
						n = new Integer(n.intValue() + 1);
						xtrcAtt.put(xtrcValue, n);
						xtrcValue += ":" + n.toString();	
					}
					xtrcNode.setNodeValue(xtrcValue);
					
				}
				
				saveDomDocument(outDocument, outputFile);
				
				// Each list gets the generated file in front so later steps of the build process
				// it.
				addGlossaryToProject("fullditatopiclist");
				addGlossaryToProject("fullditamapandtopiclist");
				addGlossaryToProject("htmllist");
				addGlossaryToProject("conreflist");
				addGlossaryToProject("hrefditatopiclist");
				addGlossaryToProject("fullditamaplist");
				addGlossaryToProject("conreftargetslist");
				addGlossaryToProject("copytosourcelist");
			}

		} catch (Exception e) {
			javaLogger.logException(e);
		}

	}
	
	/**
	 * Prepends the output path relative to the temp dir; with temp "/t", output
	 * "/t/book_XM_GLOSSARY.xml" and value "a.dita" the result is "book_XM_GLOSSARY.xml,a.dita".
	 */
	private void addGlossaryToProject(String sProp) {
		Project activeProject = getProject();

		if(activeProject != null) {			
			String s = activeProject.getProperty(sProp);	
			activeProject.setProperty(sProp, outputFile.substring(ditaTempDir.length() + 1) + "," + s);
		}		
	}
	
	/**
	 * Reads the list-file name stored under listFile, preferring dita.xml.properties over
	 * dita.list, and appends the output path relative to the temp dir on a new line in UTF-8.
	 */
	private void updateList(String listFile) {
		Properties properties = new Properties();
		File ditaFile = new File(ditaTempDir, "dita.list");
		File ditaxmlFile = new File(ditaTempDir, "dita.xml.properties");
		BufferedWriter bufferedWriter = null;
		
		try {
			if(ditaxmlFile.exists()) {
				properties.loadFromXML(new FileInputStream(ditaxmlFile));
			}
			else {
				properties.load(new FileInputStream(ditaFile));
			}
			String listFileName = properties.getProperty(listFile);
			if((listFileName != null)&&(listFileName.length()>0)) {
				String listFilePath = ditaTempDir + "/" + listFileName;
				bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFilePath, true), "UTF-8"));
				String relPath = outputFile.substring(ditaTempDir.length() + 1);
				bufferedWriter.append("\n").append(relPath);
				bufferedWriter.close();
			}
		}  catch (Exception e) {
			javaLogger.logException(e);
		}
	}
	
	/**
	 * Derives every path from project properties and normalizes them to '/'; the locale comes from
	 * args.dita.locale and defaults to English.
	 */
	private void checkParameters() throws BuildException {
		Project activeProject = getProject();
		if(activeProject != null) {
			
			String sLocale = activeProject.getProperty("args.dita.locale");
			if (sLocale != null) {
				if((sLocale.indexOf("-") == 2) || (sLocale.indexOf("_") == 2)) {
					locale = new Locale(sLocale.substring(0, 2), sLocale.substring(3));
				}
				else {
					locale = new Locale(sLocale);
				}				
			} 
			
			ditaTempDir = activeProject.getProperty("dita.temp.dir");
			ditaTempDir = ditaTempDir.replace(File.separatorChar, '/');			
			inputFile = ditaTempDir + File.separatorChar + activeProject.getProperty("user.input.file");		
			fullditamapandtopiclist = activeProject.getProperty("fullditamapandtopiclist");
			fullditamapandtopiclistSearch = fullditamapandtopiclist.replace(File.separatorChar, '/').toLowerCase();
			// "/t/book.ditamap" becomes "/t/book_XM_GLOSSARY.xml".
			outputFile = inputFile.substring(0, inputFile.lastIndexOf('.')) + "_XM_GLOSSARY.xml";
			outputFile = outputFile.replace(File.separatorChar, '/');			
		}
		if(locale == null) {
			locale = Locale.ENGLISH;
		}		
		if ((outputFile == null) || (inputFile == null) || (fullditamapandtopiclist == null) || (ditaTempDir == null)) {
			throw new BuildException("outputFile, inputFile, ditaTempDir, fullditamapandtopiclist attributes is required");
		}
	}
	
	/**
	 * Normalizes both paths to '/' before delegating to FileUtils.
	 */
	public static String getRelativePath(String absoluteBasePath, String absoluteTargetPath) {
		absoluteBasePath = absoluteBasePath.replace(File.separatorChar, '/');
		absoluteTargetPath = absoluteTargetPath.replace(File.separatorChar, '/');
 		return FileUtils.getRelativePathFromMap(absoluteBasePath, absoluteTargetPath);
	}
	
	/**
	 * The relative target is resolved against the directory that contains the base file, not the
	 * base file itself.
	 */
	public static String getAbsolutePath(String absoluteBasePath, String relativeTargetPath) {
	    String parentDir = (new File(absoluteBasePath)).getParent();
	    return FileUtils.resolveTopic(parentDir, relativeTargetPath);		
	}
	
	public void getGlossEntriesFromFile(String href) {

		try {
		    String	visitedKey = href.replace(File.separatorChar, '/').toLowerCase();
			if(glossVisitedHash.containsKey(visitedKey)) {
				return;
			}			
			glossVisitedHash.put(visitedKey, new Integer(glossVisitedHash.size()));

			String xpath = "";
			String hrefClean = "";
			int index = href.indexOf("#");				
			if (index != -1) {
				xpath = "//*[@id=\'" + href.substring(index + 1) + "\']";
				hrefClean = href.substring(0, index);
			}
			else {
				xpath = "//glossentry";
				hrefClean = href;
			}
						
			if (!FileUtils.fileExists(hrefClean))
				return;

			parser.parse(href);
			Document document = parser.getDocument();
			Element doc = document.getDocumentElement();

			NamedNodeMap docAttrs = doc.getAttributes();
			String type = "";
			Node typeNode = docAttrs.getNamedItem("class");
			if (typeNode != null) 
				type = typeNode.getNodeValue();
			if (type.indexOf(" glossentry/glossentry ") < 0) {
				NodeList listGlossEntries = XPathAPI.selectNodeList(doc, xpath, doc);
				for (int i = 0; i < listGlossEntries.getLength(); i++) {
					Node node = listGlossEntries.item(i);
					processGlossentry(node, href, document);
				}
			}
			else {
				processGlossentry(doc, href, document);
				filesFromGlossaryListHash.put(hrefClean.replace(File.separatorChar, '/').toLowerCase(), new Integer(filesFromGlossaryListHash.size()));				
			}
			
			if(bookmapGlossaryListProcessing) {				
				filesFromGlossaryListHash.put(hrefClean.replace(File.separatorChar, '/').toLowerCase(), new Integer(filesFromGlossaryListHash.size()));
				String xpathHr = "//*[@scope=\"local\" and (@" + xpathA[0];
				for(int i=1; i<xpathA.length; i++) {
					xpathHr += " or @" + xpathA[i];
				}
				xpathHr += ")]";
				NodeList listHrefsEntries = XPathAPI.selectNodeList(doc, xpathHr, doc);
				
				for (int i = 0; i < listHrefsEntries.getLength(); i++) {
					Node node = listHrefsEntries.item(i);
					NamedNodeMap attrs = node.getAttributes();
					Node hrNode = null;
					for(int j=0; j<xpathA.length; j++) {
						hrNode = attrs.getNamedItem(xpathA[j]);
						if(hrNode != null) {
							break;
						}
					}
					if(hrNode != null) {
						String fPath = hrNode.getNodeValue();
						if(!FileUtils.isAbsolutePath(fPath)) {
							fPath = getAbsolutePath(href, fPath);
						}
						getGlossEntriesFromFile(fPath);
					}
				}
				return;				
			}
		}
		catch (Exception e) {
			javaLogger.logException(e);
		}
	}
	
	/**
	 * Overwrites the file with a minimal topic holding only a title; "&" is escaped before "<" so
	 * the inserted "&lt;" is not escaped twice.
	 */
	private void buildEmptyGlossentriesContainer(String filePath, String title) {
		PrintWriter out = null;   
   
		try {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filePath, false), "UTF-8"));
			out.println("<?xml version=\"1.0\"  encoding=\"utf-8\"?>");
			
			String parentDir = (new File(filePath)).getParent();
			out.println("<?workdir /" + parentDir + "?>");
			out.println("<?path2project ../?>");
			out.println("<topic xmlns:ditaarch=\"http://dita.oasis-open.org/architecture/2005/\" id=\"multi_glossary_merged\" ditaarch:DITAArchVersion=\"1.1\" domains=\"(topic ui-d) (topic hi-d) (topic pr-d) (topic sw-d) (topic ut-d) (topic indexing-d)\" class=\"- topic/topic \" xtrf=\"" + filePath + "\" xtrc=\"topic:1\">");
			out.println("<title class=\"- topic/title \" xtrf=\"" + filePath + "\" xtrc=\"title:1\">" + title.replace("&", "&amp;").replace("<", "&lt;") + "</title>");			
			out.println("</topic>");			
			out.println("");
			out.close();			
		} catch(IOException e) {
			javaLogger.logException(e);
		} finally {
			if (out != null) {
				out.close();
			}
		}       
   }
	
	/**
	 * Replaces the file with an identity transform of the DOM in UTF-8; failures are logged rather
	 * than thrown.
	 */
	public void saveDomDocument(Document doc, String path) {
		OutputStreamWriter outw = null;
		try {
			Source source = new DOMSource(doc);
			File file = new File(path);

			if (file.exists()) {
				file.delete();
			}
			FileOutputStream fouts = new FileOutputStream(file);
			outw = new OutputStreamWriter(fouts, "utf-8");
			Result result = new StreamResult(outw);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
			outw.flush();
			outw.close();

			fouts.flush();
			fouts.close();
		} catch (TransformerConfigurationException e) {
			javaLogger.logException(e);
		} catch (TransformerException e) {
			javaLogger.logException(e);
		} catch (UnsupportedEncodingException e) {
			javaLogger.logException(e);
		} catch (FileNotFoundException e) {
			javaLogger.logException(e);
		} catch (IOException e) {
			javaLogger.logException(e);
		} finally {
			// Closes the file when the transform failed; after the close above this does nothing.
			if (outw != null) {
				try {
					outw.close();
				} catch (IOException e) {
					javaLogger.logException(e);
				}
			}
		}
	}
	
	
	/**
	 * Rewrites each reference in one topic whose resolved target, or target minus a trailing
	 * "/sub-element" part, is a collected entry. Lookup tries the path-with-id table, then the
	 * bare-path table. Child-role links are deleted; other references point into basePath at the
	 * generated id. The file is saved only if something changed.
	 */
	private void updateHref(String srcDocPath, String basePath) {
		try {
			parser.parse(srcDocPath);
			Document document = parser.getDocument();
			Element doc = document.getDocumentElement();
			
			boolean bSaveDoc = false;
			String xpath = "//*[@" + xpathA[0];
			for(int i=1; i<xpathA.length; i++) {
				xpath += " or @" + xpathA[i];
			}
			xpath += "]";
			NodeList listHrefsEntries = XPathAPI.selectNodeList(doc, xpath, doc);
			for (int i = 0; i < listHrefsEntries.getLength(); i++) {
				Node node = listHrefsEntries.item(i);
				NamedNodeMap attrs = node.getAttributes();
				Node hrNode = null;
				for(int j=0; j<xpathA.length; j++) {
					hrNode = attrs.getNamedItem(xpathA[j]);
					if(hrNode != null) {
						break;
					}
				}
												
				String fPath = hrNode.getNodeValue();
				if(!FileUtils.isAbsolutePath(fPath)) {
					fPath = getAbsolutePath(srcDocPath, fPath);
				}
				String id = fPath.replace(File.separatorChar, '/');
				String idExt = "";				
				int indSHARP = id.indexOf("#");
				// When a '/' follows the '#', the sub-element part is kept, e.g. "a.dita#g1/term"
				// gives key "a.dita#g1" and suffix "/term".
				if (indSHARP >= 0) {
					int indSLASH = id.lastIndexOf("/");
					if(indSLASH > indSHARP) {
						idExt = id.substring(indSLASH);
						id = id.substring(0, indSLASH);
					}					
				}
				String hashValue = (String)glossEntriesHash.get(id.toLowerCase());
				if(hashValue == null) {
					hashValue = (String)glossEntriesHashWithoutID.get(id.toLowerCase());
				}
				if (hashValue != null) {
					if(isAttrEquals(attrs, "class", "topic/link") && isAttrEquals(attrs, "role", "child")) {
						node.getParentNode().removeChild(node);
					}
					else {
						String newPath = basePath + hashValue;
						id = getRelativePath(srcDocPath, newPath);
						// A result made only of a fragment loses its leading "#" before any suffix
						// is added.
						if(id.indexOf("#") == 0) {
							hrNode.setNodeValue(id.substring(1) + idExt);
						}
						else {
							hrNode.setNodeValue(id + idExt);
						}
					}
					bSaveDoc = true;
				}
			}
			if (bSaveDoc) {
				saveDomDocument(document, srcDocPath);
			}
		} catch (Exception e) {
			javaLogger.logException(e);
		}
	}
	
	/**
	 * Tokens are paths relative to the temp dir; non-DITA files and glossary sources are skipped,
	 * and bGlossMode chooses collection over rewriting.
	 */
	private void processFullDitaMapAndTopicList(boolean bGlossMode) {
		StringTokenizer listTokenizer = new StringTokenizer(fullditamapandtopiclist, ",", false);

		while (listTokenizer.hasMoreTokens()) {			
			String href = ditaTempDir + "/" + listTokenizer.nextToken();
			href = href.replace(File.separatorChar, '/');
			int inds = href.indexOf("#");
			String hrefDita = (inds == -1) ? href : href.substring(0, inds);
			if (FileUtils.isDITAFile(hrefDita) && !filesFromGlossaryListHash.containsKey(href.replace(File.separatorChar, '/').toLowerCase())) {
				if (bGlossMode) {	
					getGlossEntriesFromFile(href);
				}
				else {
					updateHref(href, outputFile);					
				}				
			}
		}		
	}
	
	/**
	 * Collects one glossentry once per lowercased "path#id" key; the Nth distinct entry gets
	 * "#xmgl_gen_N", counting from 0, so the third gets "#xmgl_gen_2". The entry is imported into
	 * outDocument with that id, and its term goes into glossTermHash.
	 */
	private void processGlossentry(Node node, String href, Document document) {
		try {
            Node term = XPathAPI.selectSingleNode(node, "*[contains(@class, ' glossentry/glossterm')]", node);    

            if (term != null) {
    			// Normalizing a clone merges split text nodes without touching the source
    			// document. A term that is empty, or whose first child is not text, yields a null
    			// value and is skipped.
    			Node termW = term.cloneNode(true);
    			termW.normalize();
    			String sKey = (termW.getFirstChild() == null) ? null : termW.getFirstChild().getNodeValue();
    			if (sKey == null || sKey.equals(""))
    				return;
    			
    			NamedNodeMap attrs = node.getAttributes();
    			int indSHARP = href.indexOf("#");				
    			String id = (indSHARP == -1) ? href : href.substring(0, indSHARP);
    			Node idNode = attrs.getNamedItem("id");
    			if(idNode != null) {
    				id += "#" + idNode.getNodeValue();					
    			}
    			id = id.replace(File.separatorChar, '/').toLowerCase();

    			if (!glossEntriesHash.containsKey(id)) {
    				String refValue = "#xmgl_gen_" + Integer.toString(glossEntriesHash.size());
    				glossEntriesHash.put(id, refValue);
    				// Only entries reached without a fragment are also recorded under the bare
    				// file path, and the first such entry per file wins.
    				if(indSHARP == -1) {
    					String hrefID = href.replace(File.separatorChar, '/').toLowerCase();
    					if(!glossEntriesHashWithoutID.containsKey(hrefID)) {
    						glossEntriesHashWithoutID.put(hrefID, refValue);
    					}
    				}

 					Node nodeToAppend = outDocument.importNode(node, true);
    				attrs = nodeToAppend.getAttributes();
    				attrs.getNamedItem("id").setNodeValue(refValue.substring(1));
    				glossentryNodes.add(nodeToAppend);					

    				// Make duplicate terms unique so every entry keeps its own sort key
    				sKey = sKey.toLowerCase();
    				while (glossTermHash.containsKey(sKey)) {
    					// A repeated term "apple" becomes "apple_&$*", and again on a further
    					// repeat, so no entry overwrites another in the sort map.
    					sKey = sKey + "_&$*";
    				}
    				glossTermHash.put(sKey, new Integer(glossTermHash.size()));
    			}
            }
		}
        catch (DOMException e) {
        	javaLogger.logException(e);
        }
        catch (TransformerException e){
        	javaLogger.logException(e);
        }
	}
	
	/**
	 * Tests containment, not equality; class "- topic/link " matches "topic/link".
	 */
	private boolean isAttrEquals(NamedNodeMap attrs, String attrName, String attrValue) {
		Node node = attrs.getNamedItem(attrName); 
		if(node != null) {
			if(node.getNodeValue().indexOf(attrValue) != -1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Grows a suffix of the path one segment at a time while it still occurs as a substring of the
	 * lowercased file list. "/t/dir/a.dita" against "dir/a.dita,b.dita" yields "dir/a.dita". It
	 * returns null when even the file name does not occur.
	 */
	private String getRelPath(String sPath) {
		String relPath = null;
		
		int n = sPath.lastIndexOf('/');
		while(n != -1) {
			String path = sPath.substring(n + 1);
			if(relPath != null) {
				path += '/' + relPath;
			}
			if (fullditamapandtopiclistSearch.indexOf(path) != -1) {
				relPath = path;
				sPath = sPath.substring(0, n);
			} 
			else {
				return relPath;
			}
			n = sPath.lastIndexOf('/');			
		}
		return relPath;
	}
	
	/**
	 * Resolves the reference against the map and returns true when the target is a collected entry
	 * or a file whose root is a glossentry. Otherwise it deletes every glossentry inside the
	 * target, saves the file, and returns false. It also returns false for targets that are not
	 * DITA, missing or without glossentries, and on errors.
	 */
	private boolean removeGlossentries(String href) {
		try {
			String srcDocPath  = href;
			int inds = srcDocPath.indexOf("#");
			String id = "";
			if(inds != -1) {
				srcDocPath = srcDocPath.substring(0, inds);
				id = href.substring(inds).toLowerCase();
			}
			srcDocPath = getAbsolutePath(inputFile, srcDocPath).replace(File.separatorChar, '/');			
			if (FileUtils.isDITAFile(srcDocPath) && FileUtils.fileExists(srcDocPath)) {
				if(glossEntriesHash.containsKey(srcDocPath.toLowerCase() + id)) {
					return true;					
				}
				parser.parse(srcDocPath);
				Document document = parser.getDocument();
				Element doc = document.getDocumentElement();
				String xpath = "//*[contains(@class, ' glossentry/glossentry')]";
				NodeList listGlossEntries = XPathAPI.selectNodeList(doc, xpath, doc);					
				if (listGlossEntries.getLength() <= 0) {
					return false;
				}
				String classAtt = doc.getAttribute("class");
				if((classAtt != null)&&(classAtt.indexOf("glossentry/glossentry") != -1)) {
					return true;
				}
				for (int i = 0; i < listGlossEntries.getLength(); i++) {
					Node node = listGlossEntries.item(i);
					node.getParentNode().removeChild(node);
				}
				saveDomDocument(document, srcDocPath);
			}
		} catch (Exception e) {
			javaLogger.logException(e);
		}
		return false;
	}
}
