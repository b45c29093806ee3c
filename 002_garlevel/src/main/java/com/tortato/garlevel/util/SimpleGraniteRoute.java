package com.tortato.garlevel.util;

import com.adobe.granite.workflow.exec.Route;
import com.adobe.granite.workflow.model.WorkflowTransition;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple Route class that should be used to implement both Forward and Back Transitions.
 */
public class SimpleGraniteRoute implements Route {

    /** Default Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleGraniteRoute.class);

    private String mId;
    private String mName;

    private WorkflowTransition mWorkflowTransition;
    private boolean mIsBackRoute;

    /**
     * Creates a SimpleGraniteRoute.
     * 
     * @param pWorkflowTransition - the WorkflowTransition describing the transition this route represents
     */
    public SimpleGraniteRoute(WorkflowTransition pWorkflowTransition) {
        // The one-argument form always marks the route as a back route.
        this(pWorkflowTransition, true);
    }

    /**
     * Creates a SimpleGraniteRoute.
     * 
     * @param pWorkflowTransition - the WorkflowTransition describing the transition this route represents
     * @param pIsBackRoute - a flag indicating if this Route represents a Back Transition or not
     */
    public SimpleGraniteRoute(WorkflowTransition pWorkflowTransition, boolean pIsBackRoute) {
        LOGGER.trace("Transition: '{}'", pWorkflowTransition);
        if (pWorkflowTransition == null) {
            throw new IllegalArgumentException("Workflow Transition must be specified");
        }
        mWorkflowTransition = pWorkflowTransition;

        // The id joins the source and destination node ids, e.g. "n1#n2". The name adds the
        // current millis, e.g. "n1#n2_1700000000000", so two routes for one transition share an id
        // but usually differ in name.
        mId = mWorkflowTransition.getFrom().getId() + "#" + mWorkflowTransition.getTo().getId();
        mName = mId + "_" + System.currentTimeMillis();

        mIsBackRoute = pIsBackRoute;

        LOGGER.trace("Route Id: '{}', Is Back Route: {}", mId, mIsBackRoute);
    }

    /**
     * @see com.adobe.granite.workflow.exec.Route#getDestinations()
     */
    @Override
    public List getDestinations() {
        // A new list on every call, holding only this route's transition.
        List lReturn = new ArrayList();
        lReturn.add(mWorkflowTransition);

        LOGGER.trace("List of Destinations: '{}'", lReturn);
        return lReturn;
    }

    /**
     * Returns the route id with spaces replaced by underscores.
     */
    public String getId() {
        LOGGER.trace("Id: '{}'", mId.replaceAll(" ", "_"));
        // Spaces become underscores on each read, e.g. "a b#c" gives "a_b#c". The stored id keeps
        // its spaces.
        return mId.replaceAll(" ", "_");
    }

    /**
     * Returns the route name.
     */
    public String getName() {
        LOGGER.trace("Name: '{}'", mName);
        return mName;
    }

    /**
     * @see com.adobe.granite.workflow.exec.Route#hasDefault()
     */
    @Override
    public boolean hasDefault() {
        LOGGER.trace("Default: '{}'", false);
        // A route never offers a default.
        return false;
    }

    /**
     * Returns true if this Route represents a Back Transition, false otherwise.
     */
    public boolean isBackRoute() {
        LOGGER.trace("Is Back Route: '{}'", mIsBackRoute);
        return mIsBackRoute;
    }
}
