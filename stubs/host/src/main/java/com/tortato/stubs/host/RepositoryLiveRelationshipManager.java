/*
 * Finds live copies anew on each call, with an XPath query for every cq:LiveSyncConfig under
 * /content. A blueprint path is mapped to its live copy by swapping the master prefix for the live
 * copy root.
 */
package com.tortato.stubs.host;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.msm.api.LiveRelationship;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.day.cq.wcm.msm.api.LiveStatus;
import com.day.cq.wcm.msm.api.RolloutManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * STAND-IN for the server's LiveRelationshipManager (MSM), which no served package provides. It
 * reads live copies as the server stores them: a live copy root page whose
 * jcr:content/cq:LiveSyncConfig names its blueprint in cq:master, with cq:isDeep for the pages
 * below it.
 */
public class RepositoryLiveRelationshipManager {

    static final String CONFIG = "cq:LiveSyncConfig";

    public static LiveRelationshipManager create() {
        return Partial.of(LiveRelationshipManager.class, new RepositoryLiveRelationshipManager());
    }

    /**
     * A live copy: its root, its blueprint and whether pages below the blueprint are copied too.
     */
    static final class LiveCopy {
        final String root;
        final String master;
        final boolean deep;

        LiveCopy(Resource config) {
            root = config.getParent().getParent().getPath();
            master = config.getValueMap().get("cq:master", "");
            deep = config.getValueMap().get("cq:isDeep", true);
        }

        boolean covers(String base, String path) {
            return path.equals(base) || deep && path.startsWith(base + "/");
        }
    }

    static List<LiveCopy> liveCopies(ResourceResolver resolver) {
        List<LiveCopy> liveCopies = new ArrayList<LiveCopy>();
        for (Iterator<Resource> i = resolver.findResources("/jcr:root/content//" + CONFIG, "xpath"); i.hasNext();) {
            liveCopies.add(new LiveCopy(i.next()));
        }
        return liveCopies;
    }

    private static String pagePath(Resource resource) {
        String path = resource.getPath();
        int content = path.indexOf("/jcr:content");
        return content < 0 ? path : path.substring(0, content);
    }

    public boolean hasLiveRelationship(Resource resource) {
        for (LiveCopy liveCopy : liveCopies(resource.getResourceResolver())) {
            if (liveCopy.covers(liveCopy.root, pagePath(resource))) {
                return true;
            }
        }
        return false;
    }

    public boolean isSource(Resource resource) {
        for (LiveCopy liveCopy : liveCopies(resource.getResourceResolver())) {
            if (liveCopy.covers(liveCopy.master, pagePath(resource))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The relationships of a blueprint page (or its content) to the same one in each live copy.
     */
    public Collection<LiveRelationship> getLiveRelationships(Resource source, RolloutManager.Trigger trigger,
            String[] actions, boolean advancedStatus) throws WCMException {
        ResourceResolver resolver = source.getResourceResolver();
        String path = source.getPath();
        List<LiveRelationship> relationships = new ArrayList<LiveRelationship>();
        for (LiveCopy liveCopy : liveCopies(resolver)) {
            if (liveCopy.covers(liveCopy.master, pagePath(source))) {
                String target = liveCopy.root + path.substring(liveCopy.master.length());
                relationships.add(Partial.of(LiveRelationship.class, new Relationship(path, target, resolver)));
            }
        }
        return relationships;
    }

    public Collection<LiveRelationship> getLiveRelationships(Page source, RolloutManager.Trigger trigger,
            String[] actions, boolean advancedStatus) throws WCMException {
        return getLiveRelationships(source.adaptTo(Resource.class), trigger, actions, advancedStatus);
    }

    public static class Relationship {
        private final String sourcePath;
        private final String targetPath;
        private final boolean page;

        Relationship(String sourcePath, String targetPath, ResourceResolver resolver) {
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
            int content = sourcePath.indexOf("/jcr:content");
            Resource page = resolver.getResource(content < 0 ? sourcePath : sourcePath.substring(0, content));
            this.page = page != null && page.adaptTo(Page.class) != null;
        }

        public String getSourcePath() {
            return sourcePath;
        }

        public String getTargetPath() {
            return targetPath;
        }

        /**
         * The status answers only isPage. Any other LiveStatus member, such as isCancelled, throws
         * UnsupportedOperationException through Partial, while the server's status answers them.
         */
        public LiveStatus getStatus() {
            return Partial.of(LiveStatus.class, new Status());
        }

        public class Status {
            public boolean isPage() {
                return page;
            }
        }

        @Override
        public String toString() {
            return sourcePath + " -> " + targetPath;
        }
    }
}
