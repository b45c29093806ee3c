/*
 * Turns the tag's attributes into a QueryBuilder predicate map, runs the query with the JCR
 * session adapted from the page's resourceResolver attribute, and stores the matching resources
 * under the page attribute named by var. The setters only record values and doTag reads them all
 * at once. Numbered predicates share one counter, so each date range and each property pair gets
 * its own group prefix.
 */
package com.tortato.garlevel.taglib;

import com.cqblueprints.taglib.CqSimpleTagSupport;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.SearchResult;
import com.squeakysand.jsp.tagext.annotations.JspTag;
import com.squeakysand.jsp.tagext.annotations.JspTagAttribute;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;
import javax.servlet.jsp.JspException;

import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JspTag
public class QueryBuilderTag extends CqSimpleTagSupport {

    private static final Logger LOG = LoggerFactory.getLogger(QueryBuilderTag.class);

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the pattern gives
     * day-only values.
     */
    private static final ThreadLocal<DateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    private String basePath;
    private String contains;
    private String dateRangeStartProperty;
    private String dateRangeEndProperty;
    private String type;
    private String nodeName;
    private String propertyNames;
    private String propertyValues;
    /**
     * -1 means no offset: empty(int) treats any negative value as unset, so p.offset is then left
     * out.
     */
    private int offset = -1;
    /**
     * Always sent as p.limit; stays 10 unless setLimit parses a number.
     */
    private int limit = 10;

    private String var;

    /**
     * Our tag, that actually does the work.
     *
     * @see javax.servlet.jsp.tagext.SimpleTagSupport#doTag()
     */
    public void doTag() throws JspException, IOException {
        QueryBuilder builder = this.getService(QueryBuilder.class);
        // Each date range or property pair takes the next number, giving keys such as
        // 1_daterange.property and 2_property.
        int currentSearchCounter = 1;
        Map<String, String> map = new HashMap<String, String>();
        if (!empty(basePath)) map.put("path", basePath);
        if (!empty(type)) map.put("type", type);
        if (!empty(nodeName)) map.put("nodename", nodeName);
        Date currentDate = new Date();
        if (!empty(contains)) {
            map.put("fulltext", contains);
        }
        // The start property must be on or before the current date, which becomes its upper bound.
        if (!empty(dateRangeStartProperty)) {
            map.put(currentSearchCounter+"_"+"daterange.property", dateRangeStartProperty);
            map.put((currentSearchCounter++)+"_"+"daterange.upperBound", format.get().format(currentDate));
        }
        // The end property must be on or after the current date, so with both set only items whose
        // range covers the current date match.
        if (!empty(dateRangeEndProperty)) {
            map.put(currentSearchCounter+"_"+"daterange.property", dateRangeEndProperty);
            map.put((currentSearchCounter++)+"_"+"daterange.lowerBound", format.get().format(currentDate));
        }
        // Comma lists are paired by position and extra entries on the longer side are ignored;
        // e.g. names a,b with value x and both date ranges set give only 3_property=a and
        // 3_property.value=x.
        if (!empty(propertyNames) && !empty(propertyValues)) {
            String[] propertyNamesArr = propertyNames.split(",");
            String[] propertyValuesArr = propertyValues.split(",");

            for (int i = 0; i < propertyNamesArr.length && i < propertyValuesArr.length; ++i) {
                map.put(currentSearchCounter+"_"+"property", propertyNamesArr[i]);
                map.put((currentSearchCounter++)+"_"+"property.value", propertyValuesArr[i]);
            }
        }
        // Only a non-negative offset is sent.
        if (!empty(offset)) {
            map.put("p.offset", ""+offset);
        }
        map.put("p.limit", ""+limit);
        Query query = builder.createQuery(PredicateGroup.create(map),
                getPageAttribute("resourceResolver", ResourceResolver.class).adaptTo(Session.class));
        SearchResult result = query.getResult();
        // Stores an iterator over the hit resources, which the page can walk only once.
        setPageAttribute(var,result.getResources());
    }

    /**
     * A string counts as empty when null or of length zero; whitespace is not trimmed.
     */
    private boolean empty(String var) {
        return ((var == null) || (var.length() < 1));
    }

    /**
     * An int counts as empty only when negative, so 0 is a real offset.
     */
    private boolean empty(int var) {
        return (var < 0);
    }

    @JspTagAttribute(required = true, rtexprvalue = true)
    public void setVar(String var) {
        this.var = var;
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setContains(String contains) {
        this.contains = contains;
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setDateRangeStartProperty(String dateRangeStartProperty) {
        this.dateRangeStartProperty = dateRangeStartProperty;
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setDateRangeEndProperty(String dateRangeEndProperty) {
        this.dateRangeEndProperty = dateRangeEndProperty;
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setType(String type) {
        this.type = type;
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setPropertyNames(String propertyNames) {
        this.propertyNames = propertyNames;
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setPropertyValues(String propertyValues) {
        this.propertyValues = propertyValues;
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setOffset(String offset) {
        // A null or unparsable value is only logged and the previous value kept, so offset stays
        // -1 and is omitted.
        try {
            this.offset = Integer.parseInt(offset);
        } catch (Exception e) {
            LOG.info("Can't parse integer");
        }
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setLimit(String limit) {
        // Same fallback as setOffset: on a bad value limit stays at 10.
        try {
            this.limit = Integer.parseInt(limit);
        } catch (Exception e) {
            LOG.info("Can't parse integer");
        }
    }
}
