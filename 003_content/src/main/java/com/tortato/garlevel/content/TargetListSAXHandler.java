/*
 * Collects a map from path to language out of the target elements of an XML document, reading both
 * values from attributes. startTarget records the attributes and endTarget stores them, and the
 * map is created in startDocument.
 */
package com.tortato.garlevel.content;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TargetListSAXHandler extends DefaultHandler
{
	Map<String, String> targetList = null;
	String currentLang = null;
	String currentPath = null;

	public Map<String, String> getTargetList()
	{
		return targetList;
	}

	@Override
	public void startDocument()
	{
		log("Starting Document");
		targetList = new HashMap<String, String>();
	}

	@Override
	public void endDocument()
	{
		log("Ending Document");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
	{
		String name = qName;
		if (name.equals("target"))
		{
			startTarget(attrs);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		log("End Element : " + qName);
		String name = qName;
		if (name.equals("target"))
		{
			endTarget();
		}
	}

	private void endTarget()
	{
		// A repeated path keeps the language of its last target, and missing attributes are stored
		// as null.
		targetList.put(this.currentPath, this.currentLang);
	}

	private void startTarget(Attributes attrs)
	{
		currentPath = attrs.getValue("path");
		currentLang = attrs.getValue("language");
	}

	/**
	 * Writes to standard output, not to a logger.
	 */
	public void log(String s)
	{
		System.out.println(s);
	}
}
