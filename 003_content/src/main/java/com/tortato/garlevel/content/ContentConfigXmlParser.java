/*
 * Runs ContentConfigSAXHandler over an XML file or stream and returns its map of resource type to
 * content paths. Each call creates its own factory, parser and handler, so parses share no state.
 * Any failure, whether in parser setup or in the document, makes the method return null, and
 * callers must check for it. parseFile prints the stack trace, while parse logs the exception.
 */
package com.tortato.garlevel.content;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML Parsing class for content configuration in an XML definition file
 * 
 *
 */
public class ContentConfigXmlParser
{
	private static final Logger LOG = LoggerFactory.getLogger(ContentConfigXmlParser.class);

	/**
	 * Parses a fixed local file and prints each resource type, then each of its paths on its own
	 * line after a dash.
	 */
	public static void main(String[] args)
	{

		String path = "C:\\data\\projects\\cloudwords\\source\\cloudwords-services\\src\\main\\resources\\contentConfig.xml";

		Map<String, List<String>> config = parseFile(new File(path));
		for (String type : config.keySet())
		{
			System.out.println("Type: " + type);
			for (String prop : config.get(type))
			{
				System.out.println("    - " + prop);
			}
		}
	}

	public static Map<String, List<String>> parseFile(File f)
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

			ContentConfigSAXHandler handler = new ContentConfigSAXHandler();
			saxParser.parse(f, handler);
			// The map is complete here because endDocument has been reached.
			return handler.getParsedConfiguration();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stream variant of parseFile with the same null-on-failure contract; the failure is logged
	 * through the class logger instead of printed.
	 */
	public static Map<String, List<String>> parse(InputStream is)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();

			ContentConfigSAXHandler handler = new ContentConfigSAXHandler();
			saxParser.parse(is, handler);
			return handler.getParsedConfiguration();
		}
		catch (Exception e)
		{
			LOG.error("Caught exception while parsing the content configuration", e);
			return null;
		}
	}

}
