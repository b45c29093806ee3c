/*
 * ContentConfig offered under type "title" that returns a new list holding only "jcr:title" for
 * any resource, without looking at the resource.
 */
package com.tortato.garlevel.content;

import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;

/**
 * Content configuration that only uses jcr:title/properties as the content
 * elements to translate.
 * 
 *
 */
@Component(service = ContentConfig.class, property = "garlevel.content.type=title")
public class TitleContentConfig implements ContentConfig
{

    @Override
    public List<String> getContentList(Resource res)
    {
        List<String> paths = new ArrayList<String>();
        paths.add("jcr:title");
        return paths;
    }

    @Override
    public ContentConfig configure(String path)
    {
        // The path is ignored; a fresh instance is returned because the class holds no state.
        return new TitleContentConfig();
    }

}
