/*
 * Loads the invocation grid settings file from the classpath the first time a builder is asked
 * for, and serves one InvocationGridBuilder per grid name from it. A SAX handler checks each
 * element against a fixed parent-child table, tracks the innermost open element and the grid being
 * read, and fills two maps keyed by grid name: builders, and the exceptions met while building
 * them. Malformed structure aborts the whole parse, while a failing builder or dependency is only
 * recorded against its grid. getBuilder loads the file if no parsed handler is cached, then
 * rethrows any recorded exception for the name or returns its builder.
 */
package com.gallenia.soss.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the invocation grid configuration file. Top-level element:
 * invocationGrids contains invocationGrid elements. An invocationGrid element
 * has a name attribute and optional lingerTime and clientCacheSize
 * attributes. invocationGrid contains 2 sub-elements: JVM parameters and
 * dependencies. JVM parameters are only logged. Dependencies might contain
 * classes and jars, according to the dependency type attribute.
 */
class PredefinedInvocationGridsLoader {

    private static final String fileName = "soss-java-ig-config.xml";
    private static Logger logger = LogManager
	    .getLogger(PredefinedInvocationGridsLoader.class);

    private static class InvocationGridsSpecHandler extends DefaultHandler {
	/**
	 * Text seen since the last start tag; it is reset in startElement, so a dependency or
	 * jvmParams body holds only its own text.
	 */
	StringBuffer accumulator = new StringBuffer();
	private final static String INVOCATION_GRIDS = "invocationGrids"; // elements
	private final static String INVOCATION_GRID = "invocationGrid";
	private final static String JVM_PARAMS = "jvmParams";
	private final static String DEPENDENCIES = "dependencies";
	private final static String DEPENDENCY = "dependency";

	private final static String IG_NAME = "name"; // attributes
	private final static String IG_TIMEOUT = "lingerTime";
	private final static String IG_CACHESIZE = "clientCacheSize";

	private final static String D_TYPE = "type";
	
	private final static String I_CLASS = "class";
	private final static String I_JAR = "jar";

	private final static List<String> allowedTags = Arrays
		.asList(INVOCATION_GRIDS, INVOCATION_GRID, JVM_PARAMS,
			DEPENDENCIES, DEPENDENCY);

	/**
	 * Allowed parent of each element; the root invocationGrids maps to null, which is what lets it
	 * open only when no element is open.
	 */
	private static final HashMap<String, String> parentTagOf = new HashMap<String, String>();
	static {
	    parentTagOf.put(INVOCATION_GRIDS, null);
	    parentTagOf.put(INVOCATION_GRID, INVOCATION_GRIDS);
	    parentTagOf.put(JVM_PARAMS, INVOCATION_GRID);
	    parentTagOf.put(DEPENDENCIES, INVOCATION_GRID);
	    parentTagOf.put(DEPENDENCY, DEPENDENCIES);
	}

	/**
	 * Innermost open element, or null outside the root; startElement moves it down to the new
	 * element and endElement moves it back up via parentTagOf.
	 */
	private String currentTag = null;
	private String currentInvocationGrid = null;
	private String type = null;
	Map<String, InvocationGridBuilder> builders = new HashMap<String, InvocationGridBuilder>();
	Map<String, Exception> exceptions = new HashMap<String, Exception>();

	Locator locator;

	public void setDocumentLocator(Locator locator) {
	    this.locator = locator;
	}

	public void characters(char[] buffer, int start, int length) {
	    accumulator.append(buffer, start, length);
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName,
		Attributes attributes) throws SAXException {
	    if (!allowedTags.contains(qName)) {
		throw new SAXParseException("Unknown element: " + qName,
			locator);
	    }

	    // The new element must be a child of the currently open one: dependency is accepted only
	    // while dependencies is open, and invocationGrids only as the outermost element.
	    if (!((currentTag == null && parentTagOf.get(qName) == null) || (currentTag != null && currentTag
		    .equals(parentTagOf.get(qName))))) {
		throw new SAXParseException(
			"Wrong document structure. Element: " + qName, locator);
	    }
	    currentTag = qName;

	    if (INVOCATION_GRID.equals(qName)) {
		if (currentInvocationGrid != null) {
		    throw new SAXParseException(
			    "Wrong document structure. Element: " + qName,
			    locator);
		}

		String name = attributes.getValue(IG_NAME);
		// -1 marks an absent attribute. A linger time is applied only from 1 upward, so 0 is
		// ignored, while a cache size of 0 is applied. A non-numeric value aborts the whole parse.
		int timeLinger = -1;
		try {
		    if (attributes.getIndex(IG_TIMEOUT) >= 0)
			timeLinger = new Integer(attributes.getValue(IG_TIMEOUT));
		} catch (NumberFormatException e) {
		    throw new SAXParseException(
			    "Invocation grid timeout is invalid. Value: "
				    + attributes.getValue(IG_TIMEOUT), locator);
		}
		
		int clientCacheSize = -1;
		try {
		    if (attributes.getIndex(IG_CACHESIZE) >= 0)
		    	clientCacheSize = new Integer(attributes.getValue(IG_CACHESIZE));
		} catch (NumberFormatException e) {
		    throw new SAXParseException(
			    "Invocation grid client cache size is invalid. Value: "
				    + attributes.getValue(IG_CACHESIZE), locator);
		}		

		if (name == null)
		    throw new SAXParseException(
			    "Invocation grid should be named.", locator);
		InvocationGridBuilder builder = null;
		try {
		    builder = new InvocationGridBuilder(name);
		    if (timeLinger >= 1)
			builder.setLingerTimeMinutes(timeLinger);
		    if (clientCacheSize >= 0)
			builder.setClientCacheSize(clientCacheSize);
		} catch (NamedCacheException e) {
		    // The builder stays null but is still stored below under the name, so getBuilder
		    // rethrows this exception rather than returning a builder.
		    exceptions.put(name, e);
		}
		currentInvocationGrid = name;
		// A later grid with the same name replaces the earlier builder in the map; exceptions
		// recorded for the earlier one stay.
		builders.put(name, builder);
		logger.debug("Adding IG=" + currentInvocationGrid
			+ ", timeout =" + timeLinger);
	    } else if (DEPENDENCY.equals(qName)) {
		if (currentInvocationGrid == null)
		    throw new SAXParseException(
			    "Wrong file structure. Element: " + qName, locator);
		String typeValue = attributes.getValue(D_TYPE);
		// The trimmed type is kept until the matching end tag, where it selects class or jar
		// handling.
		type = typeValue == null ? null : typeValue.trim();
	    }
	    accumulator.setLength(0); // reset accumulator

	}

	public void endElement(String uri, String localName, String qName)
		throws SAXException {
	    if (!allowedTags.contains(qName)) {
		throw new SAXParseException("Unknown element: " + qName,
			locator);
	    }
	    if (!qName.equals(currentTag)) {
		throw new SAXParseException(
			"Wrong document structure. Element: " + qName, locator);
	    }
	    
	    // Closing an element reopens its parent, so a sibling such as dependencies can follow
	    // jvmParams.
	    currentTag = parentTagOf.get(qName);
	    if (INVOCATION_GRID.equals(qName)){
		currentInvocationGrid = null;
	    }

	    if (DEPENDENCY.equals(qName)) {
		// Surrounding whitespace of the body is dropped, so a class name or jar path may sit on
		// its own line.
		String value = accumulator.toString().trim();
		try{
    		if (I_CLASS.equals(type)) {
    		    builders.get(currentInvocationGrid).addClass(Class.forName(value));
    		} else if (I_JAR.equals(type)) {
    		    builders.get(currentInvocationGrid).addJar(value);
    		} else {
    		    // This exception is caught by the handler below like any other, so an unknown type
    		    // is recorded against the grid instead of stopping the parse.
    		    throw new SAXParseException(
    			    "Wrong document structure (dependency type). Element: "
    				    + qName, locator);
    		}
		}catch(Exception e){
		    // When the grid's builder is null, its construction exception is already recorded; the
		    // NullPointerException raised above is then not stored, keeping that first cause.
		    if (builders.get(currentInvocationGrid) != null)
			exceptions.put(currentInvocationGrid, e);
		}
		logger.debug("Adding dependency: IG=" + currentInvocationGrid
			+ ", type =" + type);
	    } else if (JVM_PARAMS.equals(qName)) {
		if (currentInvocationGrid == null)
		    throw new SAXParseException(
			    "Wrong document structure. Element: " + qName,
			    locator);
		// JVM parameters are only logged; no builder receives them.
		String JVMParams = accumulator.toString().trim();
		logger.debug("JVM params: IG=" + currentInvocationGrid
			+ ", params =" + JVMParams);
	    }

	}



	public InvocationGridBuilder getBuilder(String igName) {
	    return builders.get(igName);
	}
	
	public Exception getException(String igName) {
	    return exceptions.get(igName);
	}

    }

    /**
     * Cached parse result; it stays null after a failed load, so each later getBuilder call tries
     * the file again.
     */
    private static InvocationGridsSpecHandler handler = null;

    private static InvocationGridsSpecHandler load() {
	InputStream configFile = PredefinedInvocationGridsLoader.class
		.getClassLoader().getResourceAsStream(fileName);
	if (configFile != null) {
	    try {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// do not resolve external entities or DTDs
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser;
		saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		InvocationGridsSpecHandler handler = new InvocationGridsSpecHandler();
		xmlReader.setContentHandler(handler);
		// Structure errors thrown by the handler surface here as SAXException and are handled by
		// the first catch below.
		xmlReader.parse(new InputSource(configFile));
		return handler;
	    } catch (SAXException e) {
		logger.error(
			"Invocation grid specification is not valid. No invocation grids will be loaded.",
			e);
	    } catch (ParserConfigurationException e) {
		logger.error("Error while initializing XML parser.", e);
	    } catch (IOException e) {
		logger.error("Error while reading invocation grid config file.",
			e);
	    } finally {
		// Runs on success and on every caught failure, so the resource stream is closed in both
		// cases.
		try {
		    configFile.close();
		} catch (IOException e) {
		    logger.debug("Could not close invocation grid config file.", e);
		}
	    }
	} else {
	    logger.info("Could not find invocation grid specification file("
		    + fileName
		    + ") on the classpath. No invocation grids were loaded.");
	}
	// Reached when the file is absent or when a parse, parser setup or read error was logged.
	return null;
    }

    /**
     * Throws NamedCacheException when the file could not be loaded, rethrows the stored exception
     * for a failed grid, and returns null for a name not in the file.
     */
    static InvocationGridBuilder getBuilder(String name) throws Exception {
	if (handler == null) {
	    handler = load();
	}
	if (handler == null) {
	    throw new NamedCacheException("Cannot load the configuration file");
	}
	Exception e = handler.getException(name);
	if(e != null)
	    throw e;
	return handler.getBuilder(name);
    }
}
