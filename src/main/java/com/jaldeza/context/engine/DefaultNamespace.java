/*
 * Holds string constants for aspect names and local property names used across the context engine,
 * plus a few pre-built ContextPropertyName values that pair an aspect with a property. The class
 * is final with a private constructor, so it serves only as a namespace of constants and cannot be
 * instantiated. The local property names are not tied to a single aspect; "model", for example, is
 * combined below with the browser, device and os aspects.
 */
package com.jaldeza.context.engine;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;

public final class DefaultNamespace {
    /**
     * Aspect names form the first part of a property name; GenericContextPropertyName pairs one of
     * these with a local property name.
     */
    public static final String BROWSER_ASPECT_NAME = "browser";
    public static final String DEVICE_ASPECT_NAME = "device";
    public static final String JOURNEY_ASPECT_NAME = "journey";
    public static final String OS_ASPECT_NAME = "os";
    public static final String REFERRER_ASPECT_NAME = "referrer";

    /**
     * Local names as looked up inside an aspect; AspectWrapper builds its display name from the
     * "vendor", "model", "version" and "variant" values, which match the strings defined here.
     */
    public static final String COOKIE_SUPPORT_PROPERTY_NAME = "cookieSupport";
    public static final String DISPLAY_COLOR_DEPTH_PROPERTY_NAME = "displayColorDepth";
    public static final String DISPLAY_HEIGHT_PROPERTY_NAME = "displayHeight";
    public static final String DISPLAY_WIDTH_PROPERTY_NAME = "displayWidth";
    public static final String HOST_NAME_PROPERTY_NAME = "hostName";
    public static final String IMAGE_FORMAT_SUPPORT_PROPERTY_NAME = "imageFormatSupport";
    public static final String INPUT_DEVICES_PROPERTY_NAME = "inputDevices";
    public static final String INPUT_MODE_SUPPORT_PROPERTY_NAME = "inputModeSupport";
    public static final String MARKUP_SUPPORT_PROPERTY_NAME = "markupSupport";
    public static final String MOBILE_PROPERTY_NAME = "mobile";
    public static final String MODEL_PROPERTY_NAME = "model";
    public static final String PREFERRED_HTML_CONTENT_TYPE_PROPERTY_NAME = "preferredHtmlContentType";
    public static final String ROBOT_PROPERTY_NAME = "robot";
    public static final String SCRIPT_SUPPORT_PROPERTY_NAME = "scriptSupport";
    public static final String STYLESHEET_SUPPORT_PROPERTY_NAME = "stylesheetSupport";
    public static final String TABLET_PROPERTY_NAME = "tablet";
    public static final String VARIANT_PROPERTY_NAME = "variant";
    public static final String VENDOR_PROPERTY_NAME = "vendor";
    public static final String VERSION_PROPERTY_NAME = "version";

    /**
     * Built once when the class is initialised, each pairs an aspect constant with a local name,
     * such as browser with model, and can be passed to methods taking a ContextPropertyName, such
     * as ContextPropertyNames.getPropertyValue.
     */
    public static final ContextPropertyName BROWSER_MODEL_PROPERTY_NAME = new GenericContextPropertyName(BROWSER_ASPECT_NAME, MODEL_PROPERTY_NAME);
    public static final ContextPropertyName BROWSER_VERSION_PROPERTY_NAME = new GenericContextPropertyName(BROWSER_ASPECT_NAME, VERSION_PROPERTY_NAME);
    public static final ContextPropertyName DEVICE_MODEL_PROPERTY_NAME = new GenericContextPropertyName(DEVICE_ASPECT_NAME, MODEL_PROPERTY_NAME);
    public static final ContextPropertyName OS_MODEL_PROPERTY_NAME = new GenericContextPropertyName(OS_ASPECT_NAME, MODEL_PROPERTY_NAME);
    public static final ContextPropertyName OS_VERSION_PROPERTY_NAME = new GenericContextPropertyName(OS_ASPECT_NAME, VERSION_PROPERTY_NAME);

    private DefaultNamespace() {}
}
