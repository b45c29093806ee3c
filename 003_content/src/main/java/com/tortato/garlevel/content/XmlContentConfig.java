/*
 * Loads a content configuration from an XML file kept in the JCR repository. configure logs in
 * administratively, wraps that session in a resource resolver, reads the binary data of the file
 * resource at the given path, parses it with ContentConfigXmlParser into a map of string lists,
 * and returns a new XmlContentConfig holding that map. Whenever a resolver was obtained, it and
 * its session are closed in a finally block. The repository and the resolver factory arrive
 * through the OSGi bind methods and must both be bound before configure is called.
 */
package com.tortato.garlevel.content;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content configuration from an XML file
 *
 */
@Component(service = ContentConfig.class, property = "garlevel.content.type=xml")
public class XmlContentConfig extends SimpleContentConfig {
    private static final Logger LOG          = LoggerFactory.getLogger(XmlContentConfig.class);

    private ResourceResolverFactory resourceResolverFactory;
    private SlingRepository repository;

    public XmlContentConfig() {
    }

    /**
     * Given a String containing a full path of the XML configuration resource,
     * return a new ContentConfig built from its content
     */
    @Override
    public ContentConfig configure(String path) {
        LOG.info("configure: path was {}", path);
        // Stays null on every failure path, so a null result tells the caller the configuration
        // could not be loaded.
        XmlContentConfig newInstance = null;
        ResourceResolver rr = null;
        try {
            rr = getResourceResolver();
            if (rr == null) {
                return null;
            }
            Resource configResource = rr.getResource(path);
            if (configResource == null) {
                LOG.error("Could not load configuration resource!");
                return null;
            }
            // read the XML data stored in the resource's jcr:content node
            Node n = configResource.adaptTo(Node.class);
            try {
                // The path is relative to the file node: an nt:file stores its bytes in the
                // jcr:data property of its jcr:content child.
                Property prop = n.getProperty("jcr:content/jcr:data");
                Binary bin = prop.getBinary();
                InputStream is = bin.getStream();
                Map<String, List<String>> content;
                try {
                    content = ContentConfigXmlParser.parse(is);
                } finally {
                    // Stream and binary are released even when parsing throws, before the
                    // exception reaches the catch below.
                    is.close();
                    bin.dispose();
                }
                // A null map is only logged; the new instance is still built and returned with a
                // null content map.
                if (content == null) {
                    LOG.warn("Content map given from ContentConfigXmlParser was null");
                }
                newInstance = new XmlContentConfig();
                newInstance.setContentMap(content);
            }
            catch (RepositoryException | IOException e) {
                LOG.error("Got an exception trying to load xml data of config resource", e);
                return null;
            }
        } finally {
            if (rr != null) {
                // A resolver built on a given session leaves that session open
                Session session = rr.adaptTo(Session.class);
                rr.close();
                if (session != null) {
                    session.logout();
                }
            }
        }
        return newInstance;
    }

    /**
     * Logs in administratively to the "crx.default" workspace and builds a resolver on that
     * session through the "user.jcr.session" auth key. Returns null if either step fails, logging
     * the session out when no resolver could be made, so the caller owns closing both the resolver
     * and its session.
     */
    private ResourceResolver getResourceResolver() {
        Session session = null;
        try {
            session = repository.loginAdministrative("crx.default");
        } catch (RepositoryException e1) {
            LOG.error("Got RepositoryException trying to connect to repository", e1);
            return null;
        }
        Map<String, Object> authInfo = new HashMap<String, Object>();
        authInfo.put("user.jcr.session", session);
        ResourceResolver rr = null;
        try {
            rr = resourceResolverFactory.getResourceResolver(authInfo);
        } catch (LoginException e) {
            LOG.error("Could not get a ResourceResolver from session!", e);
            session.logout();
        }
        return rr;
    }

    @Reference(name = "resourceResolverFactory", unbind = "unbindResourceResolverFactory")
    protected void bindResourceResolverFactory( ResourceResolverFactory resourceResolverFactory ) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory( ResourceResolverFactory factory )
    {
        // The field is cleared only when the departing service is the one held, so an unbind
        // arriving after a newer bind keeps the newer factory.
        if (resourceResolverFactory == factory)
        {
            resourceResolverFactory = null;
        }
    }

    @Reference(name = "repository", unbind = "unbindRepository")
    protected void bindRepository(SlingRepository repos)
    {
        repository = repos;
    }

    protected void unbindRepository(SlingRepository repos)
    {
        // Same identity check as for the factory, so only the currently bound repository is
        // dropped.
        if (repository == repos)
        {
            repository = null;
        }
    }

}
