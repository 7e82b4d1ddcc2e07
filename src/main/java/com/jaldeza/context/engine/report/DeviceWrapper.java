/*
 * Looks up the "device" aspect of a context map once at construction and returns its name through
 * an AspectWrapper.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.engine.AspectWrapper;
import com.jaldeza.context.internal.api.MetaEnrichedAspect;
import com.jaldeza.context.internal.api.MetaEnrichedContextMap;

/**
 * Exposes the device name of a context map
 */
public class DeviceWrapper {
	private AspectWrapper device;
	
	public DeviceWrapper(MetaEnrichedContextMap<? extends MetaEnrichedAspect> contextMap) {
		device = new AspectWrapper(contextMap.get("device"));
	}
	
	public String getDeviceName() {
		return device.getName();
	}
}
