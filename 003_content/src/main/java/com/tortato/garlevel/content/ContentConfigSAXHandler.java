/*
 * Builds a map from component resource type to a list of content paths while a SAX parser walks a
 * configuration document. A component element opens a new path list keyed by its resourceType
 * attribute, each content element inside it adds its path attribute to that list, and the closing
 * component element stores the list and clears the state. startDocument must run before anything
 * else, since it creates the map that getParsedConfiguration returns.
 */
package com.tortato.garlevel.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Handler for the Content Configuration XML data source
 * 
 *
 */
public class ContentConfigSAXHandler extends DefaultHandler
{
	private static final Logger LOG = LoggerFactory.getLogger(ContentConfigSAXHandler.class);

	/**
	 * Null until startDocument runs; each new document gets a fresh map.
	 */
	Map<String, List<String>> curConfig = null;
	/**
	 * Set only between a component start tag and its end tag, otherwise null.
	 */
	String currentComponent = null;
	List<String> propertyPaths = null;

	@Override
	public void startDocument()
	{
		log("Starting Document");
		curConfig = new HashMap<String, List<String>>();
	}

	public Map<String, List<String>> getParsedConfiguration()
	{
		return curConfig;
	}

	/**
	 * Messages are written only when debug logging is on.
	 */
	private void log(String s)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug(s);
		}
	}

	@Override
	public void endDocument()
	{
		log("Ending Document");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
	{
		log("Start Element: " + logElement(qName, attrs));
		// Matching uses the qualified name, so an element written with a prefix such as
		// "x:component" is not recognised.
		String name = qName;
		if (name.equals("component"))
		{
			startComponent(attrs);
		}
		else if (name.equals("content"))
		{
			setContentInfo(attrs);
		}
	}

	/**
	 * Produces the tag name followed by each attribute as ", name=value", e.g. "content,
	 * path=jcr:title".
	 */
	private String logElement(String elName, Attributes attrs)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(elName);
		if (attrs != null && attrs.getLength() > 0)
		{
			for (int i = 0; i < attrs.getLength(); i++)
			{
				sb.append(", ");
				sb.append(attrs.getQName(i));
				sb.append("=");
				sb.append(attrs.getValue(i));
			}
		}
		return sb.toString();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		log("End Element: " + qName);
		String name = qName;
		if (name.equals("component"))
		{
			endComponent();
		}
	}

	/**
	 * Text content is ignored; all data comes from attributes.
	 */
	@Override
	public void characters(char ch[], int start, int length) throws SAXException
	{
	}

	private void startComponent(Attributes attrs)
	{
		// A component without a resourceType attribute is stored under a null key.
		currentComponent = attrs.getValue("resourceType");
		propertyPaths = new ArrayList<String>();
	}

	private void endComponent()
	{
		// A second component with the same resourceType replaces the earlier list; lists are not
		// merged.
		curConfig.put(currentComponent, propertyPaths);
		currentComponent = null;
		propertyPaths = null;
	}

	private void setContentInfo(Attributes attrs)
	{
		// Content elements outside any component are dropped, because propertyPaths is null there.
		if (attrs != null && propertyPaths != null)
		{
			propertyPaths.add(attrs.getValue("path"));
		}
	}
}
