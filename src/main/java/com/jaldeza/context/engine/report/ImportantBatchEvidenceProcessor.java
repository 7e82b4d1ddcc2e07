/*
 * Resolves a batch of evidence and reports a ranked set of device results plus warnings for weak
 * ones. createResolution reuses the last context map when consecutive evidence carries the same
 * user-agent string. handleResolution groups every resolution by device name and also groups
 * warnings by user-agent when no device vendor is set or the model trust is below the threshold.
 * After the base resolve finishes, postProcess sorts both groupings and forwards one
 * representative per group, each tagged with a count message. The public forwardToPostProcessor
 * does nothing, so results reach the post-processor only through postProcess.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceItem;
import com.jaldeza.context.internal.api.MetaEnrichedAspect;
import com.jaldeza.context.internal.api.MetaEnrichedContextMap;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportantBatchEvidenceProcessor
		extends
		AbstractBatchEvidenceProcessor<ImportantBatchEvidenceProcessor> {

	private static final Logger LOG = LoggerFactory
			.getLogger(ImportantBatchEvidenceProcessor.class);

	/**
	 * A model trust below this value, i.e. 48 or less, marks the resolution as a warning.
	 */
	private static final int DEFAULT_ACCEPTABLE_TRUST = 49;

	/**
	 * At most this many device groups are forwarded; 0 or less forwards all of them.
	 */
	private static final int DEFAULT_TOP_RESOLUTIONS_COUNT = 50;

	private int topResolutionsCount = DEFAULT_TOP_RESOLUTIONS_COUNT;

	private int acceptableTrust = DEFAULT_ACCEPTABLE_TRUST;

	/**
	 * Groups keyed by the raw user-agent string and holding only warning resolutions.
	 */
	private Map<String, Resolutions> warningResolutionsMap = new HashMap<String, Resolutions>();

	/**
	 * Groups keyed by device name and holding every handled resolution, warnings included.
	 */
	private Map<String, Resolutions> resolutionsMap = new HashMap<String, Resolutions>();

	/**
	 * Together with lastContextMap, this caches the most recent engine result; only the
	 * immediately previous evidence is compared.
	 */
	private Evidence lastEvidence = null;

	private ContextMap<Aspect> lastContextMap = null;

	public ImportantBatchEvidenceProcessor() {
		super();
	}

	@Override
	public void resolve(EvidenceSource source) throws ResolverException {
		// The cache is cleared before each run, so no context map carries over from a previous
		// source.
		preProcess();
		super.resolve(source);
		postProcess();
	}

	@Override
	protected Resolution createResolution(Evidence evidence)
			throws ResolverException {
		ContextMap<Aspect> contextMap = null;
		// Equal user-agent strings on consecutive evidence skip the engine call and share one
		// context map between the two resolutions.
		if (userAgentMatch(lastEvidence, evidence)) {
			contextMap = lastContextMap;
		} else {
			contextMap = getEngine().resolve(evidence);
			lastEvidence = evidence;
			lastContextMap = contextMap;
		}
		return new Resolution(evidence, contextMap);
	}

	private boolean userAgentMatch(Evidence previousEvidence,
			Evidence newEvidence) {
		String previousEvidenceUserAgent = null;
		if (previousEvidence != null) {
			EvidenceItem previousEvidenceItem = previousEvidence
					.get("user-agent");
			if (previousEvidenceItem != null) {
				previousEvidenceUserAgent = previousEvidenceItem
						.getValueAsString();
			}
		}
		String newEvidenceUserAgent = null;
		if (newEvidence != null) {
			EvidenceItem newEvidenceItem = newEvidence.get("user-agent");
			if (newEvidenceItem != null) {
				newEvidenceUserAgent = newEvidenceItem.getValueAsString();
			}
		}
		// A missing user-agent on either side counts as no match, forcing a fresh engine resolve.
		if (previousEvidenceUserAgent == null || newEvidenceUserAgent == null) {
			return false;
		} else {
			return previousEvidenceUserAgent.equals(newEvidenceUserAgent);
		}
	}

	private void preProcess() throws ResolverException {
		lastEvidence = null;
		lastContextMap = null;
	}

	private void postProcess() throws ResolverException {
		List<Resolutions> warningResolutionsList = new ArrayList<Resolutions>();
		warningResolutionsList.addAll(warningResolutionsMap.values());
		// Warning groups are ordered by ResolutionsComparator before forwarding.
		Collections.sort(warningResolutionsList, new ResolutionsComparator());

		for (Resolutions resolutions : warningResolutionsList) {
			// Groups are created only when a resolution is added, so each has a first element; its
			// message was set in handleResolution, e.g. "Low trust of 30 x 4" for four hits.
			Resolution firstResolution = resolutions.iterator().next();
			firstResolution
					.getMutableMetaData()
					.put("report:csv-message",
							firstResolution.getMutableMetaData().get(
									"report:csv-message")
									+ " x " + resolutions.size());

			LOG.debug("Processing warning resolution {} : {}",
					firstResolution, firstResolution.getMutableMetaData().get(
							"report:csv-message"));
			// super is called because this class's own forwardToPostProcessor is a no-op.
			super.forwardToPostProcessor(firstResolution);
		}

		int i = 0;

		List<Resolutions> resolutionsList = new ArrayList<Resolutions>();
		resolutionsList.addAll(resolutionsMap.values());
		Collections.sort(resolutionsList, new ResolutionsComparator());

		for (Resolutions resolutions : resolutionsList) {
			// i counts forwarded groups, so with the default of 50 the 51st group ends the loop.
			if (topResolutionsCount > 0 && i >= topResolutionsCount) {
				// only go to the specified count
				break;
			}

			Iterator<Resolution> iterator = resolutions.iterator();
			Resolution firstResolution = iterator.next();
			// A first resolution that already carries a message is a warning, so the next one in
			// the group is preferred when it exists.
			if (firstResolution.getMutableMetaData().get("report:csv-message") != null) {
				if (iterator.hasNext()) {
					firstResolution = iterator.next();
				}
			}
			// The message is replaced with the group size, e.g. "3 hits", even on a warning
			// resolution when the group has only one.
			firstResolution.getMutableMetaData().put("report:csv-message",
					resolutions.size() + " hits");

			super.forwardToPostProcessor(firstResolution);
			i++;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Device count = {}", resolutionsMap.size());
		}
	}

	@Override
	protected ImportantBatchEvidenceProcessor getThis() {
		return this;
	}

	@Override
	public boolean handleResolution(Resolution resolution) {
		// select only the significant resolutions
		Aspect device = resolution.getContextMap().get("device");
		// A missing device aspect or vendor makes a warning without checking trust.
		if (device == null || device.get("vendor") == null) {
			registerWarningResolution(resolution);

			resolution.getMutableMetaData().put("report:csv-message",
					"Device vendor not set");
		} else {
			MetaEnrichedContextProperty deviceModel = ((MetaEnrichedAspect) device)
					.getProperty("model");
			// Trust of the model property is compared with acceptableTrust; at the default 49,
			// trust 49 passes and 48 warns.
			if (deviceModel.getMetaData().getTrust() < acceptableTrust) {
				registerWarningResolution(resolution);

				resolution.getMutableMetaData().put("report:csv-message",
						"Low trust of " + deviceModel.getMetaData().getTrust());
			}
		}

		// Every resolution is grouped by device, and the method always returns true.
		registerResolution(resolution);
		return true;
	}

	private void registerWarningResolution(Resolution resolution) {
		// Warnings are keyed by the user-agent value, so repeats of one string collapse into one
		// group.
		registerResolution(warningResolutionsMap, resolution, resolution
				.getEvidence().get("user-agent").getValueAsString());
	}

	private void registerResolution(Resolution resolution) {
		// The device key comes from DeviceWrapper over the context map, which is cast to
		// MetaEnrichedContextMap.
		registerResolution(
				resolutionsMap,
				resolution,
				new DeviceWrapper((MetaEnrichedContextMap) resolution
						.getContextMap()).getDeviceName());
	}

	private void registerResolution(Map<String, Resolutions> localResolutionsMap,
			Resolution resolution, String key) {
		Resolutions resolutions = localResolutionsMap
				.get(key);
		// The group is created on first sight of a key and then reused for each later resolution
		// with that key.
		if (resolutions == null) {
			resolutions = new Resolutions();
			localResolutionsMap
					.put(key,
							resolutions);
		}
		resolutions.add(resolution);
	}

	@Override
	public void forwardToPostProcessor(Resolution resolution)
			throws ResolverException {
		// do nothing
	}

	/**
	 * Both with-methods return getThis so configuration calls can be chained.
	 */
	public ImportantBatchEvidenceProcessor withTopResolutions(
			int topResolutionsCountToSet) {
		this.topResolutionsCount = topResolutionsCountToSet;
		return getThis();
	}

	public int getTopResolutionsCount() {
		return topResolutionsCount;
	}

	public ImportantBatchEvidenceProcessor withAcceptableTrust(
			int acceptableTrustToSet) {
		this.acceptableTrust = acceptableTrustToSet;
		return getThis();
	}

	public int getAcceptableTrust() {
		return acceptableTrust;
	}

}
