/*
 * Static helpers shared by the tags. One reads a project's stored paths from the node AddPathTag
 * writes. The other resolves those paths into resources and bundles them, with the project fetched
 * from the service, into a TranslationExport.
 */
package com.tortato.garlevel.taglib;

import com.garlevel.api.client.resources.Project;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.TranslationExport;

import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagUtil {

    private static final Logger LOG = LoggerFactory.getLogger(TagUtil.class);

    /**
     * Returns an empty array when the project node is missing or has no paths property.
     */
    public static String[] getPathsForProject(String projectId, ResourceResolver resolver) {
        String contentPath = "/content/garlevel/jcr:content/cw";
        Resource res = resolver.getResource(contentPath + "/" + projectId);
        if (res == null) { return new String[0]; }
        ValueMap vm = res.adaptTo(ValueMap.class);
        return vm.get("paths", new String[0]);
    }

    public static TranslationExport makeTranslationExport(String projectId, String[] paths, ResourceResolver resolver, GarlevelService service)
            throws GarlevelService.ServiceException {
        // The id must be numeric; otherwise NumberFormatException is thrown before the service is
        // called.
        int projId = Integer.parseInt(projectId);
        Project proj = null;
        proj = service.getProject(projId);
        List<Resource> resources = new ArrayList<Resource>();
        // Paths that no longer resolve are logged and skipped, so the export holds only resources
        // that exist.
        for (String path : paths) {
            Resource res = resolver.getResource(path);
            if (res != null) {
                resources.add(res);
            } else {
                LOG.info("Resource with path " + path + " was not found.");
            }
        }
        // The export root is a fixed content path, not one derived from the given paths.
        return new TranslationExport(proj, "/content/geometrixx/en", resources);
    }

}
