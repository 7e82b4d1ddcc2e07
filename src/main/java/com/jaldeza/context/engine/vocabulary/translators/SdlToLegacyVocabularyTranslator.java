/*
 * Registers a fixed table of mappings from the browser, device and os aspects into the device
 * aspect through the base-class methods. Each mapping gets a forward translator keyed by its
 * source name and a reversed back translator keyed by its target name. Most pairs use the
 * one-to-one string translator; colour depth and os.model use dedicated value translators. Lookups
 * are strict unless the boolean constructor turns that off.
 */
package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.engine.vocabulary.translators.legacy.LegacyOsMappingTranslator;

/**
 * Translator for backward compatibility from SDL mobile context vocabulary aspects such as device, browser and OperatingSystem.
 *
 * Incomplete!
 */
public class SdlToLegacyVocabularyTranslator extends AbstractVocabularyTranslator {

    private static final String TRANSLATOR_ASPECT_BROWSER = "browser";

    private static final String TRANSLATOR_ASPECT_DEVICE = "device";

    /**
     * Registration does not read the strict flag, so setting it after the mappings only changes
     * how missing lookups behave: strict throws IllegalStateException and non-strict returns null.
     */
    public SdlToLegacyVocabularyTranslator(boolean strict) {
        this();
        setStrict(strict);
    }

    public SdlToLegacyVocabularyTranslator() {
        // Several source properties below map to the same target name, device.TBD.
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "callUrlPrefix", TRANSLATOR_ASPECT_DEVICE, "TBD");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "cookieSupport", TRANSLATOR_ASPECT_DEVICE, "cookie_support");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "cssVersion", TRANSLATOR_ASPECT_DEVICE, "TBD");
        // colour depth in bits is translated to a number of colours
        final ContextPropertyName displayColorDepthFromPropertyName = new GenericContextPropertyName(TRANSLATOR_ASPECT_BROWSER, "displayColorDepth");
        final ContextPropertyName displayColorDepthToPropertyName = new GenericContextPropertyName(TRANSLATOR_ASPECT_DEVICE, "colors");
        // The three-argument overload stores this translator for the forward direction and wraps
        // it in a ReversedPropertyTranslator for the back direction, so back-translating
        // device.colors uses its translateValueBack.
        registerTranslator(displayColorDepthFromPropertyName,
                           displayColorDepthToPropertyName,
                           new PowerOfTwoTranslator(displayColorDepthFromPropertyName, displayColorDepthToPropertyName));
        // Width and height map field to field as plain strings, with no unit or type conversion.
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "displayWidth", TRANSLATOR_ASPECT_DEVICE, "resolution_width");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "displayHeight", TRANSLATOR_ASPECT_DEVICE, "resolution_height");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "imageFormatSupport", TRANSLATOR_ASPECT_DEVICE, "TBD");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "inputDevices", TRANSLATOR_ASPECT_DEVICE, "TBD");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "inputModeSupport", TRANSLATOR_ASPECT_DEVICE, "TBD");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "markupSupport", TRANSLATOR_ASPECT_DEVICE, "TBD");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "preferredMarkup", TRANSLATOR_ASPECT_DEVICE, "TBD");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "preferredHtmlContentType", TRANSLATOR_ASPECT_DEVICE, "TBD");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "scriptSupport", TRANSLATOR_ASPECT_DEVICE, "TBD");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "stylesheetSupport", TRANSLATOR_ASPECT_DEVICE, "TBD");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "vendorModel", TRANSLATOR_ASPECT_DEVICE, "TBD");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "version", TRANSLATOR_ASPECT_DEVICE, "mobile_browser_version");
        registerTranslator(TRANSLATOR_ASPECT_BROWSER, "model", TRANSLATOR_ASPECT_DEVICE, "mobile_browser");
    /**
     * Indicates that this device is a mobile phone.
     */
        registerTranslator(TRANSLATOR_ASPECT_DEVICE, "mobile", TRANSLATOR_ASPECT_DEVICE, "is_wireless_device");
    /**
     * Indicates that this device is a tablet.
     */
        registerTranslator(TRANSLATOR_ASPECT_DEVICE, "tablet", TRANSLATOR_ASPECT_DEVICE, "is_tablet");
        // These device properties stay in the device aspect and only change their local name; for
        // example, device.robot becomes device.is_robot.
        registerTranslator(TRANSLATOR_ASPECT_DEVICE, "robot", TRANSLATOR_ASPECT_DEVICE, "is_robot");
        registerTranslator(TRANSLATOR_ASPECT_DEVICE, "vendor", TRANSLATOR_ASPECT_DEVICE, "brand_name");
        registerTranslator(TRANSLATOR_ASPECT_DEVICE, "model", TRANSLATOR_ASPECT_DEVICE, "model_name");

        // The os aspect's model maps to device.device_os through LegacyOsMappingTranslator, whose
        // forward and back value methods serve the two directions.
        final GenericContextPropertyName sdlModelIdPropertyName = new GenericContextPropertyName("os", "model");
        final GenericContextPropertyName deviceOsPropertyName = new GenericContextPropertyName(TRANSLATOR_ASPECT_DEVICE, "device_os");
        registerTranslator(sdlModelIdPropertyName, deviceOsPropertyName, new LegacyOsMappingTranslator(sdlModelIdPropertyName, deviceOsPropertyName));
        // os.version is copied as a plain string to device.device_os_version.
        registerTranslator("os", "version", TRANSLATOR_ASPECT_DEVICE, "device_os_version");
    }

}
