/*
 * Computes a deadline for a workflow step from values stored in the workflow's metadata, and moves
 * the work item on when the step runs. The engine calls getTimeoutDate, which hands off to the
 * static getTimeoutDateFromWorkItem so the same calculation can be used without an instance. When
 * executeOnResource runs, it completes the item along every route flagged as default, or along the
 * first route returned if none is.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Route;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.job.AbsoluteTimeoutHandler;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.osgi.service.component.annotations.Component;

@Component(service = { WorkflowProcess.class, AbsoluteTimeoutHandler.class },
	property = "process.label=Garlevel: Parameter Based Timeout")
public class ParameterBasedTimeoutHandler extends AbstractGraniteResourceHandler
	implements AbsoluteTimeoutHandler
{
	private static final Logger LOG = LoggerFactory.getLogger(ParameterBasedTimeoutHandler.class);
	// Each *_NAME key holds, in metadata, the name of the entry to read instead; the plain key is
	// the entry read when that override is absent.
	public static final String TIME_PERIOD_VALUE_PARAMETER_NAME = "wfx.time.period.value.parameter.name";
	public static final String TIME_PERIOD_VALUE_PARAMETER = "wfx.time.period.value.parameter";
	public static final String TIME_PERIOD_TYPE_PARAMETER_NAME = "wfx.time.period.type.parameter.name";
	public static final String TIME_PERIOD_TYPE_PARAMETER = "wfx.time.period.type.parameter";
	// 60000 milliseconds, used when the value entry is missing or negative; in relative mode it is
	// added to the current time.
	private static final long DEFAULT_TIME_PERIOD_VALUE = 1000 * 60;
	private static final String DEFAULT_TIME_TYPE_VALUE = "relative";
	// SimpleDateFormat is not thread-safe, so each thread keeps its own instance for formatting
	// the log line.
	private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd hh:mm:ss"));

	@Override
	public void executeOnResource(Resource pPayload, GraniteWorkflowContext pWorkflowContext)
		throws WorkflowException, Util.ArgumentsException
	{
		boolean lAdvanced = false;

		WorkItem lWorkItem = pWorkflowContext.getWorkItem();
		WorkflowSession lWorkflowSession = pWorkflowContext.getWorkflowSession();

		List<Route> routes = pWorkflowContext.getWorkflowSession().getRoutes(lWorkItem, false);

		LOG.info("Routes: '{}'", routes);

		for(Route lRoute : routes)
		{
			LOG.info("Route: '{}', has default: {}", lRoute, lRoute.hasDefault());

			// Each default route is used to complete the work item, and the flag records that at
			// least one was taken.
			if (lRoute.hasDefault())
			{
				String fromTitle = lWorkItem.getNode().getTitle();
				String toTitle = lRoute.getDestinations().get(0).getTo().getTitle();
				
				LOG.debug("Before {} advances from {} to "+ toTitle, lWorkItem.getId(), fromTitle);

				lWorkflowSession.complete(lWorkItem, lRoute);
				
				LOG.debug("{} advanced from {} to "+ toTitle, lWorkItem.getId(), fromTitle);
				
				lAdvanced = true;
			}
		}

		LOG.info("Did advanced on default path: {}", lAdvanced);

		// With no default route, the first route in the list is taken.
		if (!lAdvanced)
		{
			lWorkflowSession.complete(lWorkItem, routes.get(0));
			
			String fromTitle = lWorkItem.getNode().getTitle();
			String toTitle = routes.get(0).getDestinations().get(0).getTo().getTitle();
			LOG.debug(lWorkItem.getId() +" advanced from "+ fromTitle +" to "+ toTitle);
		}
	}

	@Override
	public long getTimeoutDate(WorkItem pWorkItem)
	{
		return getTimeoutDateFromWorkItem(pWorkItem);
	}

	// Return the timeout date in millis based on the workflow metadata.
	public static long getTimeoutDateFromWorkItem(WorkItem pWorkItem)
	{
		MetaDataMap lWorkflowMetaData = pWorkItem.getWorkflowData().getMetaDataMap();
		String lTimeValueParameterName = lWorkflowMetaData.get(TIME_PERIOD_VALUE_PARAMETER_NAME, String.class);
		// Example: with no override stored, the value is read from the entry named
		// wfx.time.period.value.parameter itself.
		if (lTimeValueParameterName == null)
		{
			lTimeValueParameterName = TIME_PERIOD_VALUE_PARAMETER;
		}

		String lTimeTypeParameterName = lWorkflowMetaData.get(TIME_PERIOD_TYPE_PARAMETER_NAME, String.class);
		if (lTimeTypeParameterName == null)
		{
			lTimeTypeParameterName = TIME_PERIOD_TYPE_PARAMETER;
		}

		LOG.debug("Time Value Parameter Name: '{}', TIme Type Parameter Name: '{}'", lTimeValueParameterName,
			lTimeTypeParameterName);

		Long lTimeValue = lWorkflowMetaData.get(lTimeValueParameterName, Long.class);

		// Fall back to the default when the value is missing or negative.
		if (lTimeValue == null || lTimeValue < 0)
		{
			lTimeValue = DEFAULT_TIME_PERIOD_VALUE;
		}

		String lTimeType = lWorkflowMetaData.get(lTimeTypeParameterName, String.class);
		if (lTimeType == null)
		{
			lTimeType = DEFAULT_TIME_TYPE_VALUE;
		}

		LOG.debug("Time Value: '{}', TIme Type: '{}'", lTimeValue, lTimeType);

		long lReturn = 0;

		// Worked example: a stored 3600000 with type relative gives now plus one hour; with type
		// absolute, in any letter case, it is returned unchanged as epoch milliseconds.
		if (lTimeType.toLowerCase().equals("absolute"))
		{
			lReturn = (long) lTimeValue;
		}
		else
		{
			lReturn = System.currentTimeMillis() + lTimeValue;
		}

		// Only the log line is formatted as a local date; the value returned stays in epoch
		// milliseconds.
		LOG.info("Return Date: {}", SIMPLE_DATE_FORMAT.get().format(new Date(lReturn)));

		return lReturn;
	}
}
