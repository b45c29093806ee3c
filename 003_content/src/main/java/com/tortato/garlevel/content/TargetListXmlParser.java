/*
 * Runs TargetListSAXHandler over an XML file or stream and returns the map of path to language.
 * Each call creates its own factory, parser and handler, so calls do not affect one another. Any
 * exception, whether from parser setup or from the document, prints its stack trace and makes the
 * method return null, and callers must check for it.
 */
package com.tortato.garlevel.content;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class TargetListXmlParser
{

	/**
	 * Parses a fixed local file and prints each path key with its language value.
	 */
	public static void main(String[] args)
	{
		String path = "C:\\data\\projects\\example\\source\\wcm_enterprise\\WCM_EX_DCP\\example-web\\example-web-garlevel\\cloudwords-services\\src\\main\\resources\\targetList-example.xml";

		Map<String, String> config = parseFile(new File(path));
		for (String type : config.keySet())
		{
			System.out.println("K: " + type + ", V: " + config.get(type));
		}
	}

	public static Map<String, String> parseFile(File f)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The features are set on the factory before the parser is created, so the parser is
			// built with them.
			SAXParser saxParser = factory.newSAXParser();

			TargetListSAXHandler handler = new TargetListSAXHandler();
			saxParser.parse(f, handler);
			// The handler's map is returned as it is after the parse finishes.
			return handler.getTargetList();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stream variant of parseFile, with the same result and the same null return on failure.
	 */
	public static Map<String, String> parse(InputStream is)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();

			TargetListSAXHandler handler = new TargetListSAXHandler();
			saxParser.parse(is, handler);
			return handler.getTargetList();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

}
