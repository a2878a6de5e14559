/*
 * Adds review links to the DITA topics in a build's temporary directory. execute first loads
 * parameters from Ant properties, plus a lowercase lookup table from an optional resolver XML
 * file. When the input file is a map, it then works out one map-level link, and walks the
 * comma-separated topic list, resolving each topic's link and passing it to addReviewerHref. That
 * method reparses the topic, prefers a link named by a processing instruction inside it, inserts a
 * paragraph with the link or links at the start of each body element carrying xtrf, and rewrites
 * the file. All parsing goes through one shared static parser, so each getDocument call must
 * follow its own parse.
 */
package com.vellevex.xm_reviewer.tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Plugin to add reviewer link to document reference.
 */

public class Xm_reviewerTask extends Task
{
	/**
	 * Host used as the start of built links; it is compared against LFS to set lfs.
	 */
	private String xmrvHost = null;
	/**
	 * Comma-separated list of map and topic paths relative to ditaTempDir, possibly with a #
	 * fragment.
	 */
	private String fullditamapandtopiclist = null;
	private String ditaTempDir = null;
	private String reviewerUrlResolver = "";
	private String inputSrcDir = null;
	private String inputSrcFile = null;
	private String inputSrcProjectID = null;
	private boolean isUseSourcePathAsHref = false;
	/**
	 * Set when the host property equals LFS in any case. The source path then replaces the host,
	 * the link text reads OPEN SOURCE, and each link gets an onclick handler.
	 */
	boolean lfs = false;
	/**
	 * Link to the input map, shown as the MAP link in every topic; stays null unless the input
	 * file is a map and a link was found or built for it.
	 */
	private String mapHrefAttr = null;
	private Random randomSrc = null;
	/**
	 * Keys are originalURL values lowercased with the platform separator turned to '/', and values
	 * are target URLs, optionally with a targetType parameter. Every lookup normalizes its key the
	 * same way.
	 */
	private Hashtable reviewerHash = null;
	private DITAOTJavaLogger javaLogger = new DITAOTJavaLogger();

	/**
	 * Shared by all instances and by checkParameters, execute and addReviewerHref; getDocument
	 * returns only the most recently parsed document.
	 */
	private static DOMParser parser = new DOMParser();	
	
	static
	{
		try
		{
			// Namespace awareness is set once for the shared parser; warnings and errors are
			// printed to standard output.
			parser.setFeature("http://xml.org/sax/features/namespaces", true);
			parser.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException exception) {
					System.out.println(exception);
				}
				@Override
				public void error(SAXParseException exception) {
					System.out.println(exception);
				}
				@Override
				public void fatalError(SAXParseException exception) {
					System.out.println(exception);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Execute the plugin
	 */
	public void execute() throws BuildException
	{
		// Must run first: it fills reviewerHash and the fields read below, and throws when the
		// host, topic list or temp directory is missing.
		checkParameters();
		
		try
		{
			randomSrc = new Random();
			
			// xmrvHost is non-null here because checkParameters rejects null.
			if(xmrvHost.compareToIgnoreCase("LFS") == 0)
			{
				lfs = true;
			}
			
			if(FileUtils.isDITAMapFile(ditaTempDir + "/" + inputSrcFile))
			{
				parser.parse(ditaTempDir + "/" + inputSrcFile);
				Document document = parser.getDocument();
				// A link named inside the map wins over the resolver table, and a random ts
				// parameter is appended to it.
				String sRevRef = GetReviewerRefFromDoc(document);
				if(sRevRef.length() > 0)
				{
					mapHrefAttr = sRevRef + "&ts=" + Integer.toString(randomSrc.nextInt());
				}
				else
				{
					// The key is the project ID plus the file when an ID is given, otherwise the
					// input directory plus the file; e.g. ID P1 and file Maps/A.ditamap give
					// p1/maps/a.ditamap.
					String resolverKey = "";
					if(inputSrcProjectID != null && inputSrcProjectID.length() > 0)
						resolverKey = inputSrcProjectID + "/" + inputSrcFile;
					else
						resolverKey = inputSrcDir + "/" + inputSrcFile;
					
					resolverKey = resolverKey.toLowerCase().replace(File.separatorChar, '/');
					
					mapHrefAttr = (String)reviewerHash.get(resolverKey);
					// Fallback links are built only when useSourcePathAsHref is true; otherwise a
					// missing table entry leaves mapHrefAttr null and no MAP link is added.
					if((mapHrefAttr == null || mapHrefAttr.length() == 0) && isUseSourcePathAsHref)
					{
						String host = null;
						if(lfs)
						{
							host = inputSrcDir + "/" + inputSrcFile;
						}
						else
						{
							host = xmrvHost;
						}
						
						if(inputSrcProjectID != null && inputSrcProjectID.length() > 0)
							mapHrefAttr = host + "?projectid=" + inputSrcProjectID	+ "&docid=" + inputSrcFile + "&ts=" + Integer.toString(randomSrc.nextInt());
						else
							mapHrefAttr = host + "?projectid=" + inputSrcDir + "&docid=" + inputSrcFile + "&ts=" + Integer.toString(randomSrc.nextInt());
					}
					
					if(mapHrefAttr != null)
						mapHrefAttr = mapHrefAttr.replace(File.separatorChar, '/');
				}
			}
			
			StringTokenizer listTokenizer = new StringTokenizer(fullditamapandtopiclist, ",", false);
			while(listTokenizer.hasMoreTokens())
			{
				String inputSrc = listTokenizer.nextToken();
				inputSrc = inputSrc.replace(File.separatorChar, '/');
				int inds = inputSrc.indexOf("#");
				// Drops any fragment, so "t/a.dita#x" becomes "t/a.dita".
				inputSrc = inds == -1 ? inputSrc : inputSrc.substring(0, inds);
				String href = ditaTempDir + "/" + inputSrc;
				href = href.replace(File.separatorChar, '/');
				String hrefAttr = "";
				// Entries that are not DITA files are skipped, so maps in the list get no links.
				if(FileUtils.isDITAFile(href))
				{
					String resolverKey = "";
					if(inputSrcProjectID != null && inputSrcProjectID.length() > 0)
						resolverKey = inputSrcProjectID + "/" + inputSrc;
					else
						resolverKey = inputSrcDir + "/" + inputSrc;
					resolverKey = resolverKey.toLowerCase().replace(File.separatorChar, '/');
					
					// Same key rule as for the map; no ts is appended here, because
					// addReviewerHref adds it to the TOPIC link.
					hrefAttr = (String)reviewerHash.get(resolverKey);
					if((hrefAttr == null || hrefAttr.length() == 0) && isUseSourcePathAsHref)
					{
						String host = null;
						if(lfs)
						{
							host = inputSrcDir + "/" + inputSrc;
						}
						else
						{
							host = xmrvHost;
						}
						
						if(inputSrcProjectID != null && inputSrcProjectID.length() > 0)
							hrefAttr = host + "?projectid=" + inputSrcProjectID	+ "&docid=" + inputSrc;
						else
							hrefAttr = host + "?projectid=" + inputSrcDir + "&docid=" + inputSrc;
					}
					
					// A null link means neither the table nor the fallback applied, and the file
					// is left untouched.
					if(hrefAttr != null)
					{	
						hrefAttr = hrefAttr.replace(File.separatorChar, '/');
						addReviewerHref(href, hrefAttr);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged and not rethrown, so the build goes on with the files already
			// rewritten.
			javaLogger.logException(e);
		}
	}
	
	/**
	 * Returns the value written after attrName (skipping its opening quote) up to the
	 * next closing quote, or an empty string if it is absent.
	 */
	private String GetAttrFromString(String src, String attrName)
	{
		String sRet = "";
		int ind = src.indexOf(attrName);
		if (ind != -1)
		{
			// The value ends at the first quote followed by a space after the name; when there is
			// none, it runs to one character before the end. Example: for documentId="a/b.dita"
			// serverID="p1", documentId= gives a/b.dita (indices 12 to 20) and serverID= gives p1.
			int ind1 = src.indexOf("\" ", ind);
			if (ind1 == -1)
			{
				if (ind + attrName.length() + 1 < src.length() - 1)
				{
					// The start skips the name and its opening quote; the end drops the final
					// closing quote.
					sRet = src.substring(ind + attrName.length() + 1,
							src.length() - 1);
				}
			}
			else
			{
				if (ind + attrName.length() + 1 < ind1)
				{
					sRet = src.substring(ind + attrName.length() + 1, ind1);
				}
			}
		}
		
		return sRet;
	}
	
	/**
	 * Scans only the root element's direct children for a processing instruction of the expected
	 * name and reads documentId, serverID and documentIdAlt from its text. documentId is looked up
	 * in reviewerHash, then documentIdAlt; if neither maps, a link is built from xmrvHost, with
	 * the project parameter only when serverID is present. The first matching instruction decides,
	 * and an empty string means none matched or parsing failed.
	 */
	private String GetReviewerRefFromDoc(Document document)
	{
		String sRet = "";
		
		try
		{
			Element doc = document.getDocumentElement();			
			NodeList nl = doc.getChildNodes();
   			   			
			for (int i=0;i<nl.getLength();i++)
			{			
				Node n = nl.item(i);
				if(n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
				{
					String documentId = "documentId=";
					if(n.getNodeName().equalsIgnoreCase("vellevex-link-to-src"))
					{
						String srcDocID = GetAttrFromString(n.getTextContent(), documentId);
						String serverID = "serverID=";
						String srcProjectID = GetAttrFromString(n.getTextContent(), serverID);

						String documentIdAlt = "documentIdAlt=";
						String srcDocIDAlt = GetAttrFromString(n.getTextContent(), documentIdAlt);
							
						if(srcDocID.length() > 0)
						{
							// Keys are normalized like the table keys, so case and separators
							// don't matter.
							String mapID = (String)reviewerHash.get(srcDocID.toLowerCase().replace(File.separatorChar, '/'));
							if(mapID != null && mapID.length() > 0)	
							{
								return mapID;
							}
							else if(srcDocIDAlt.length() > 0)
							{
								mapID = (String)reviewerHash.get(srcDocIDAlt.toLowerCase().replace(File.separatorChar, '/'));
							}
							if(mapID != null && mapID.length() > 0)	
							{
								return mapID;
							}
							else
							{
								if(srcProjectID.length() > 0)
									return xmrvHost + "?projectid=" + srcProjectID + "&docid=" + srcDocID; 
								else
									return xmrvHost + "?docid=" + srcDocID;
							}
						}
						else if (srcDocIDAlt.length() > 0)
						{
							String mapID = (String)reviewerHash.get(srcDocIDAlt.toLowerCase().replace(File.separatorChar, '/'));
							if(mapID != null && mapID.length() > 0)
							{
								return mapID;
							}
							else
							{
								if(srcProjectID.length() > 0)
									return xmrvHost + "?projectid=" + srcProjectID + "&docid=" + srcDocIDAlt; 
								else
									return xmrvHost + "?docid=" + srcDocIDAlt;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			javaLogger.logException(e);
		}
		
		return sRet;
	}
	
	/**
	 * srcDocPath is the temp-dir file to rewrite, and inputSrcPath is the link resolved by
	 * execute.
	 */
	private void addReviewerHref(String srcDocPath, String inputSrcPath)
	{
		try
		{
			parser.parse(srcDocPath);
			Document document = parser.getDocument();
			String sRevRef = GetReviewerRefFromDoc(document);
			// A link named inside the topic overrides the one passed in.
			if(sRevRef.length() > 0)
			{
				inputSrcPath = sRevRef;
			}
			if(inputSrcPath.length() == 0)
				return;
			
			// The chosen link is itself tried as a table key, so a link naming a source path can
			// be redirected to its target URL.
			String mapID = (String)reviewerHash.get(inputSrcPath.toLowerCase().replace(File.separatorChar, '/'));
			if(mapID != null && mapID.length() > 0)	
			{
				inputSrcPath = mapID;
			}
			
			Element doc = document.getDocumentElement();
			
			boolean bSaveDoc = false;
   			
			// Matches every element whose class contains topic/body; only those with an xtrf
			// attribute get a paragraph.
			String xpath = "//*[contains(@class,'topic/body')]";
			NodeList listBodies = XPathAPI.selectNodeList(doc, xpath, doc);
			
			// Counter for the generated xtrc values, restarted per document; one body with a map
			// link takes p:1000, xref:1001 and xref:1002.
			int xtrc = 1000;
			
			for(int i = 0; i < listBodies.getLength(); i++)
			{
				Node node = listBodies.item(i);
				NamedNodeMap  attrs   = node.getAttributes();
				Node xtrfNode = attrs.getNamedItem("xtrf");
				if(xtrfNode != null)
				{
					Element newP = document.createElement("p");
					newP.setAttribute("class", "- topic/p ");
					newP.setAttribute("xtrf", xtrfNode.getNodeValue());
					newP.setAttribute("xtrc", "p:" + xtrc++);

					Node newPText1 = null;
					if(lfs)
						newPText1 = document.createTextNode(" OPEN SOURCE ");
					else
						newPText1 = document.createTextNode(" REVIEW ");
					newP.appendChild(newPText1);
					
					Element newXref = document.createElement("xref");
					newXref.setAttribute("class", "- topic/xref ");
					newXref.setAttribute("xtrf", xtrfNode.getNodeValue());
					newXref.setAttribute("xtrc", "xref:" + xtrc++);
					newXref.setAttribute("format", "htm");
					newXref.setAttribute("scope", "external");
					// A fresh random ts value is appended for each inserted link.
					newXref.setAttribute("href", inputSrcPath + "&ts=" + Integer.toString(randomSrc.nextInt()));
					if(lfs)
						newXref.setAttribute("onclick", "return open_in_vellevex(href);");					

					Node newXrefText = document.createTextNode("TOPIC");
					newXref.appendChild(newXrefText);
					
					newP.appendChild(newXref);

					bSaveDoc = true;
					
					if(mapHrefAttr != null)
					{
						Node newPText2 = document.createTextNode(" OR ");
						newP.appendChild(newPText2);

						Element newMapXref = document.createElement("xref");
						newMapXref.setAttribute("class", "- topic/xref ");
						newMapXref.setAttribute("xtrf", xtrfNode.getNodeValue());
						newMapXref.setAttribute("xtrc", "xref:" + xtrc++);
						newMapXref.setAttribute("format", "htm");
						newMapXref.setAttribute("scope", "external");
						newMapXref.setAttribute("href", mapHrefAttr);
						if(lfs)
							newMapXref.setAttribute("onclick", "return open_in_vellevex(href);");					

						Node newMapText = document.createTextNode("MAP");
						newMapXref.appendChild(newMapText);
						
						newP.appendChild(newMapXref);
					}
					
					// Placing the paragraph first makes the links lead the body.
					node.insertBefore(newP, node.getFirstChild());
				}
			}
			
			// Files with no matching body are not rewritten.
			if(bSaveDoc)
				saveDomDocument(document, srcDocPath);
		}
		catch (Exception e)
		{
			javaLogger.logException(e);
		}
	}
	
	/**
	 * Parameter check.
	 * 
	 * @throws BuildException
	 *           if one of the parameters is not valid.
	 */
	private void checkParameters() throws BuildException
	{
		// The table is rebuilt on each run, so entries from a previous execute don't carry over.
		reviewerHash = new Hashtable();
		
		Project activeProject = getProject();
		
		// Without a project, all parameters stay null and the check at the end throws.
		if(activeProject != null)
		{
			xmrvHost = activeProject.getProperty("args.xmrv.host");
			
			fullditamapandtopiclist = activeProject.getProperty("fullditamapandtopiclist");
			ditaTempDir = activeProject.getProperty("dita.temp.dir");
			inputSrcDir = activeProject.getProperty("user.input.dir");
			inputSrcFile = activeProject.getProperty("user.input.file");
			inputSrcProjectID = activeProject.getProperty("args.xmrv.project_id");
			String s = activeProject.getProperty("args.xmrv.useSourcePathAsHref");
			if(s != null && s.equalsIgnoreCase("true"))
			{
				isUseSourcePathAsHref = true;
			}
			
			reviewerUrlResolver = activeProject.getProperty("args.xmrv.urlresolver"); 
			if(reviewerUrlResolver != null && reviewerUrlResolver.length() > 0)
			{
				try 
				{				
					parser.parse(reviewerUrlResolver);
					Document document = parser.getDocument();
					Element doc = document.getDocumentElement();			
		   			   			
					// Every Resolve element must carry originalURL, targetURL and targetType
					// attributes. If one is missing, getNamedItem returns null and the loop ends
					// in the logged exception, keeping the entries already added.
					String xpath = "//Resolve";
					NodeList nodes = XPathAPI.selectNodeList(doc, xpath, doc);
					for (int i = 0; i < nodes.getLength(); i++) {
						Node node = nodes.item(i);
						NamedNodeMap  attrs = node.getAttributes();
						String originalURL = attrs.getNamedItem("originalURL").getNodeValue();
						String targetURL = attrs.getNamedItem("targetURL").getNodeValue();
						String targetType = attrs.getNamedItem("targetType").getNodeValue();
						// Entries with an empty originalURL are skipped, and a repeated key (after
						// lowercasing) replaces the earlier entry.
						if(originalURL.length() > 0)
						{
							if(targetType.length() > 0)
							{
								// A non-empty targetType is appended as a query parameter; e.g.
								// targetURL u and type pdf give u&targetType=pdf.
								reviewerHash.put(originalURL.toLowerCase().replace(File.separatorChar, '/'), targetURL + "&targetType=" + targetType);
							}
							else
							{
								reviewerHash.put(originalURL.toLowerCase().replace(File.separatorChar, '/'), targetURL);
							}
						}
					}
				}
				catch (Exception e)
				{
					javaLogger.logException(e);
				}
			}
		}
		
		// Checked after the resolver file is loaded, so a failing resolver parse alone doesn't
		// stop the build.
		if (xmrvHost == null || fullditamapandtopiclist == null
				|| ditaTempDir == null)
		{
			throw new BuildException("args.xmrv.host, fullditamapandtopiclist, ditaTempDir parameters are required");
		}
	}
	
	/**
	 * Writes the DOM as UTF-8 through an identity transformer, replacing any existing file;
	 * failures are logged, not thrown.
	 */
	public void saveDomDocument(Document doc, String path)
	{
		OutputStreamWriter outw = null;
		try
		{
			Source source = new DOMSource(doc);		
			File file = new File(path); 
			if(file.exists())
			{
				file.delete();
			}
			FileOutputStream fouts = new FileOutputStream(file);
			outw = new OutputStreamWriter(fouts, "utf-8");
			Result result = new StreamResult(outw);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source,result);
			outw.flush();
			outw.close();
			fouts.flush();
			fouts.close();
		}
		catch (TransformerConfigurationException e)
		{
			javaLogger.logException(e);
		}
		catch (TransformerException e)
		{
			javaLogger.logException(e);
		}
		catch (UnsupportedEncodingException e)
		{
			javaLogger.logException(e);
		}
		catch (FileNotFoundException e)
		{
			javaLogger.logException(e);
		}
		catch (IOException e)
		{
			javaLogger.logException(e);
		}
		finally
		{
			// Closes the file when the transform failed; after the close above this does nothing.
			if (outw != null)
			{
				try
				{
					outw.close();
				}
				catch (IOException e)
				{
					javaLogger.logException(e);
				}
			}
		}
	}
}
