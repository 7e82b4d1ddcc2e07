package com.jaldeza.context.image;

import com.jaldeza.context.resource.api.ResourceInfo;

import java.io.Serializable;
import java.util.Calendar;

import org.springframework.core.style.ToStringCreator;

/**
 * Meta data for images receiving a new timestamp each time an image is updated or validated.
 */
public class ImageUpdateTimeStamp implements Serializable {

	private static final long serialVersionUID = 9206194109423508357L;

	private long lastModified;
	/**
	 * Milliseconds at construction time.
	 */
	private long lastChecked = Calendar.getInstance().getTimeInMillis();
	private long lastModifiedCheckPeriod;
	private ResourceInfo resourceInfo;

	/**
	 * Construct an ImageUpdateTimeStamp instance with the provided parameters.
	 * 
	 * @param resourceInfo
	 *            information about the source of the image
	 * @param lastModifiedCheckPeriod
	 *            how often the source image is checked for changes
	 */
	public ImageUpdateTimeStamp(ResourceInfo resourceInfo, long lastModifiedCheckPeriod) {
		this.resourceInfo = resourceInfo;
		// Takes the source's current time, so a new stamp is not stale until the source reports a
		// later time.
		resetLastModified();
		this.lastModifiedCheckPeriod = lastModifiedCheckPeriod;
	}

	public ResourceInfo getResourceInfo() {
		return this.resourceInfo;
	}

	public long getLastModified() {
		return this.lastModified;
	}

	private void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Re-reads the source's time, which clears staleness until the source changes again.
	 */
	public void resetLastModified() {
		setLastModified(this.resourceInfo.getLastModified());
	}

	public long getLastChecked() {
		return lastChecked;
	}

	public void setLastChecked(long lastChecked) {
		this.lastChecked = lastChecked;
	}

	public long getLastModifiedCheckPeriod() {
		return lastModifiedCheckPeriod;
	}

	public void setLastModifiedCheckPeriod(long lastModifiedCheckPeriod) {
		this.lastModifiedCheckPeriod = lastModifiedCheckPeriod;
	}

	/**
	 * Stale only for a strictly later source time; an equal or earlier time counts as fresh. Every
	 * call queries the resource info.
	 */
	public boolean isStale() {
		return this.resourceInfo.getLastModified() > getLastModified();
	}

	@Override
	public String toString() {
		return new ToStringCreator(this).append("lastModified", lastModified)
				.append("lastModifiedCheckPeriod", lastModifiedCheckPeriod).toString();
	}
}
