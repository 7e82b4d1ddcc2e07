/*
 * Builds a fixed table of property mappings between two vocabularies when an instance is
 * constructed, by calling the inherited registerTranslator with an aspect and property name on
 * each side. Most pairs keep the property name and only change or keep the aspect; a few rename
 * the property or move it into another aspect. Nothing is translated here, since lookup and
 * translation are left to the base class.
 */
package com.jaldeza.context.engine.vocabulary.translators;

public class SdlToBemokoVocabularyTranslator extends AbstractVocabularyTranslator {

    private static final String ASPECT_BROWSER = "browser";
    private static final String ASPECT_DEVICE = "device";

    /**
     * Chains to the no-argument constructor first, so the whole table is registered before the
     * strict flag is set.
     */
    public SdlToBemokoVocabularyTranslator(boolean strict) {
        this();
        setStrict(strict);
    }

    public SdlToBemokoVocabularyTranslator() {
        // Each browser-aspect property moves to the device aspect under the same name.
        registerTranslator(ASPECT_BROWSER, "callUrlPrefix", ASPECT_DEVICE, "callUrlPrefix");
        registerTranslator(ASPECT_BROWSER, "cookieSupport", ASPECT_DEVICE, "cookieSupport");
        registerTranslator(ASPECT_BROWSER, "cssVersion", ASPECT_DEVICE, "cssVersion");
        registerTranslator(ASPECT_BROWSER, "displayColorDepth", ASPECT_DEVICE, "displayColorDepth");
        registerTranslator(ASPECT_BROWSER, "displayWidth", ASPECT_DEVICE, "displayWidth");
        registerTranslator(ASPECT_BROWSER, "displayHeight", ASPECT_DEVICE, "displayHeight");
        registerTranslator(ASPECT_BROWSER, "imageFormatSupport", ASPECT_DEVICE, "imageFormatSupport");
        registerTranslator(ASPECT_BROWSER, "inputDevices", ASPECT_DEVICE, "inputDevices");
        registerTranslator(ASPECT_BROWSER, "inputModeSupport", ASPECT_DEVICE, "inputModeSupport");
        registerTranslator(ASPECT_BROWSER, "jsVersion", ASPECT_DEVICE, "jsVersion");
        registerTranslator(ASPECT_BROWSER, "markupSupport", ASPECT_DEVICE, "markupSupport");
        registerTranslator(ASPECT_BROWSER, "preferredMarkup", ASPECT_DEVICE, "preferredMarkup");
        registerTranslator(ASPECT_BROWSER, "preferredHtmlContentType", ASPECT_DEVICE, "preferredHtmlContentType");
        registerTranslator(ASPECT_BROWSER, "scriptSupport", ASPECT_DEVICE, "scriptSupport");
        registerTranslator(ASPECT_BROWSER, "stylesheetSupport", ASPECT_DEVICE, "stylesheetSupport");

        // Device properties stay in the device aspect; mobile and tablet take an "is" prefix,
        // becoming isMobile and isTablet.
        registerTranslator(ASPECT_DEVICE, "mobile", ASPECT_DEVICE, "isMobile");
        registerTranslator(ASPECT_DEVICE, "model", ASPECT_DEVICE, "model");
        registerTranslator(ASPECT_DEVICE, "robot", ASPECT_DEVICE, "robot");
        registerTranslator(ASPECT_DEVICE, "tablet", ASPECT_DEVICE, "isTablet");
        registerTranslator(ASPECT_DEVICE, "vendor", ASPECT_DEVICE, "vendor");
        registerTranslator(ASPECT_DEVICE, "version", ASPECT_DEVICE, "version");

        // The os aspect's model becomes the device aspect's os property, while vendor and version
        // stay in the os aspect unchanged.
        registerTranslator("os", "model", ASPECT_DEVICE, "os");
        registerTranslator("os", "vendor", "os", "vendor");
        registerTranslator("os", "version", "os", "version");
    }

}
