/*
 * Rolls out a page payload to its live copies as a workflow step, with rollout options read from
 * the component configuration. setup turns the prefixed configuration keys into the delete, deep
 * and reset flags and the trigger, and executeOnResource copies them into the rollout parameters
 * for each page. The rolloutComplete entry in workflow metadata is set to false before the rollout
 * and cleared only after it returns normally, so a failed rollout leaves it at false.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.msm.api.RolloutManager;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = WorkflowProcess.class, property = "process.label=Garlevel: Rollout")
public class RolloutHandler extends AbstractGraniteResourceHandler
{
	// How the following properties are prefixed in the OSGi configuration.
	public static final String PROPERTY_PREFIX = "rollout.handler.";

	private RolloutManager mRolloutManager;
	/**
	 * Configuration strings are lower-cased and matched against these lists; anything matching
	 * neither falls back to the default.
	 */
	private List<String> mTrueValues = Arrays.asList("true", "on", "1");
	private List<String> mFalseValues = Arrays.asList("false", "off", "0");

	private boolean mDoDelete = false;
	private boolean mIsDeep = false;
	private boolean mDoReset = false;
	/**
	 * Stays NEVER unless the configured trigger name matches a constant.
	 */
	private RolloutManager.Trigger mTrigger = RolloutManager.Trigger.NEVER;

	@Override
	protected void setup(ComponentContext pComponentContext, boolean pDoActivate)
	{
		Dictionary lDictionary = pComponentContext.getProperties();

		mDoDelete = getBooleanValue(lDictionary, PROPERTY_PREFIX + "do.delete", false);
		mIsDeep = getBooleanValue(lDictionary, PROPERTY_PREFIX + "is.deep", false);
		mDoReset = getBooleanValue(lDictionary, PROPERTY_PREFIX + "do.reset", false);


		// Concatenating with an empty string turns a missing key into the text null, which valueOf
		// rejects, so the trigger keeps its earlier value; enum names must also match case
		// exactly.
		String lTriggerValue = lDictionary.get(PROPERTY_PREFIX + "trigger") + "";
		try
		{
			mTrigger = RolloutManager.Trigger.valueOf(lTriggerValue);
		}
		catch(IllegalArgumentException e)
		{
			// Leave the trigger alone.
		}
	}

	@Override
	protected void executeOnResource(Resource pPayload, GraniteWorkflowContext pWorkflowContext)
		throws WorkflowException, Util.ArgumentsException
	{
		Page lPage = pPayload.adaptTo(Page.class);
		if (lPage != null)
		{
			LOG.debug("Page: {}", lPage);

			RolloutManager.RolloutParams lRolloutParams = new RolloutManager.RolloutParams();

			lRolloutParams.delete = mDoDelete;
			lRolloutParams.isDeep = mIsDeep;
			lRolloutParams.master = lPage;
			lRolloutParams.paragraphs = null;
			lRolloutParams.reset = mDoReset;
			lRolloutParams.rolloutProgress = null;
			lRolloutParams.targets = null;
			lRolloutParams.trigger = mTrigger;

			LOG.debug("Before firing the Rollout: {}", lRolloutParams);

			// Mark the rollout as started but not yet complete.
			MetaDataMap lWorkflowMetaDataMap = pWorkflowContext.getWorkflowDataMap();
			lWorkflowMetaDataMap.put("rolloutComplete", "false");

			try
			{
				// Failures are only logged, so the step itself finishes normally and only the
				// metadata flag shows that the rollout did not complete.
				mRolloutManager.rollout(lRolloutParams);

				// Clear the flag since the rollout has completed.
				lWorkflowMetaDataMap.put("rolloutComplete", null);
			}
			catch(WCMException lWCMException)
			{
				LOG.debug("Failed to do the rollout", lWCMException);
			}
			catch(NoClassDefFoundError e)
			{
				LOG.debug("Failed to do the rollout due to missing class definition", e);
			}
			finally
			{
				LOG.debug("After firing the Rollout: {}", lRolloutParams);
			}
		}
		else
		{
			LOG.debug("Did not rollout because it isn't a page: {}", pPayload.getPath());
		}
	}

	/**
	 * Example: a value of ON becomes on and returns true; yes matches neither list and returns
	 * pDefault.
	 */
	boolean getBooleanValue(Dictionary pProperties, String pKey, boolean pDefault)
	{
		Boolean lReturn = null;

		Object lTemp = pProperties.get(pKey);

		if (lTemp != null)
		{
			String lValue = lTemp.toString().toLowerCase();

			if (mTrueValues.contains(lValue))
			{
				lReturn = Boolean.TRUE;
			}
			else
			if (mFalseValues.contains(lValue))
			{
				lReturn = Boolean.FALSE;
			}
		}

		if (lReturn == null)
		{
			lReturn = pDefault;
		}

		return lReturn;
	}

	@Reference(name = "mRolloutManager", unbind = "unbindMRolloutManager")
	protected void bindMRolloutManager(RolloutManager mRolloutManager)
	{
		this.mRolloutManager = mRolloutManager;
	}

	protected void unbindMRolloutManager(RolloutManager manager)
	{
		// Clears the reference only when the service being unbound is the one held, so a
		// replacement bound earlier is kept.
		if (mRolloutManager == manager)
		{
			mRolloutManager = null;
		}
	}
}
