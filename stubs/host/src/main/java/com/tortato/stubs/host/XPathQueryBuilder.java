package com.tortato.stubs.host;

import com.day.cq.search.Predicate;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.SearchResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

import org.apache.jackrabbit.util.ISO8601;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * STAND-IN for the server's QueryBuilder, which no served package provides. It evaluates the
 * predicates the connector uses (path, type, nodename with * and ? wildcards, fulltext,
 * property/value, daterange with lowerBound/upperBound, and the group's offset and limit) as one
 * JCR XPath query over the session's repository.
 */
public class XPathQueryBuilder {

    private final ResourceResolverFactory resolverFactory;

    public XPathQueryBuilder(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    public static QueryBuilder create(ResourceResolverFactory resolverFactory) {
        return Partial.of(QueryBuilder.class, new XPathQueryBuilder(resolverFactory));
    }

    public Query createQuery(PredicateGroup predicates, Session session) {
        return Partial.of(Query.class, new XPathQuery(toXPath(predicates), predicates, session));
    }

    static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    private static String attribute(String property) {
        int slash = property.lastIndexOf('/');
        return slash < 0 ? "@" + property : property.substring(0, slash + 1) + "@" + property.substring(slash + 1);
    }

    private static String date(String value) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(value));
            return "xs:dateTime(" + literal(ISO8601.format(calendar)) + ")";
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + value, e);
        }
    }

    static String toXPath(PredicateGroup predicates) {
        String path = "";
        String type = null;
        List<String> conditions = new ArrayList<String>();
        for (Predicate predicate : predicates) {
            Map<String, String> p = predicate.getParameters();
            switch (predicate.getType()) {
                case "path":
                    path = p.get("path");
                    break;
                case "type":
                    type = p.get("type");
                    break;
                case "nodename":
                    conditions.add("jcr:like(fn:name(), " + literal(p.get("nodename").replace('*', '%').replace('?', '_')) + ")");
                    break;
                case "fulltext":
                    conditions.add("jcr:contains(., " + literal(p.get("fulltext")) + ")");
                    break;
                // Only equality with one value is built here; this stub does not read the
                // operation parameter or the numbered values that the AEM property predicate
                // accepts.
                case "property":
                    conditions.add(attribute(p.get("property")) + " = " + literal(p.get("value")));
                    break;
                // Bounds must be yyyy-MM-dd in this stub and always compare inclusively, whereas
                // AEM's daterange defaults to exclusive bounds and reads lowerOperation and
                // upperOperation to change that.
                case "daterange":
                    if (p.get("lowerBound") != null) {
                        conditions.add(attribute(p.get("property")) + " >= " + date(p.get("lowerBound")));
                    }
                    if (p.get("upperBound") != null) {
                        conditions.add(attribute(p.get("property")) + " <= " + date(p.get("upperBound")));
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Predicate not evaluated by the stand-in: " + predicate.getType());
            }
        }
        // All conditions are joined with "and" because this stub never reads the group's or
        // setting, unlike AEM, where p.or makes a group match any one of its predicates.
        return "/jcr:root" + path + "//" + (type == null ? "*" : "element(*, " + type + ")")
                + (conditions.isEmpty() ? "" : "[" + String.join(" and ", conditions) + "]");
    }

    public class XPathQuery {
        private final String xpath;
        private final PredicateGroup predicates;
        private final Session session;

        XPathQuery(String xpath, PredicateGroup predicates, Session session) {
            this.xpath = xpath;
            this.predicates = predicates;
            this.session = session;
        }

        public SearchResult getResult() throws LoginException {
            ResourceResolver resolver = resolverFactory.getResourceResolver(Map.<String, Object>of("user.jcr.session", session));
            long offset = Long.parseLong(predicates.getParameters().getOrDefault("offset", "0"));
            long limit = Long.parseLong(predicates.getParameters().getOrDefault("limit", "10"));
            List<Resource> resources = new ArrayList<Resource>();
            Iterator<Resource> hits = resolver.findResources(xpath, "xpath");
            for (long i = 0; hits.hasNext() && (limit < 0 || resources.size() < limit); i++) {
                Resource hit = hits.next();
                if (i >= offset) {
                    resources.add(hit);
                }
            }
            return Partial.of(SearchResult.class, new Result(resources));
        }
    }

    public static class Result {
        private final List<Resource> resources;

        Result(List<Resource> resources) {
            this.resources = resources;
        }

        public Iterator<Resource> getResources() {
            return resources.iterator();
        }
    }
}
