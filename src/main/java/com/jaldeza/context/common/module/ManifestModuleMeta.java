/*
 * Reads a module's build metadata from the JAR manifest under a given root URI and exposes it
 * through the ModuleMeta accessors. The constructor does all the work by calling init. init opens
 * the manifest as a URL stream, takes the version and title from either the Implementation or the
 * Bundle attributes, parses an optional build date and reads the build revision. The getters only
 * return what init stored. A field whose attribute is absent stays null, and the two string
 * getters turn that null into "unknown".
 */
package com.jaldeza.context.common.module;

import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.api.types.Version;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestModuleMeta implements ModuleMeta {

    private static final Logger LOG = LoggerFactory.getLogger(ManifestModuleMeta.class);

    /**
     * Appended to the root URI's text as is, with no separator added, so the root's own form
     * decides the final path.
     */
    private static final String MANIFEST_FILE = "/META-INF/MANIFEST.MF";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The same pattern
     * both parses Build-Date and formats getDateAsString, so the two use one text layout.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    private URI moduleRoot;
    private Version version;
    private String title;
    private Date date;
    private String buildRevision;

    /**
     * Construction fails with ModuleMetaException when the manifest cannot be opened or read; a
     * missing attribute only leaves its field null.
     */
    public ManifestModuleMeta(URI moduleRoot) throws ModuleMetaException {
        this.moduleRoot = moduleRoot;
        init();
    }

    private void init() throws ModuleMetaException {
        String pathToManifest = moduleRoot.toString() + MANIFEST_FILE;
        LOG.debug("Path to manifest : {}", pathToManifest);
        InputStream stream = null;
        try {
            // Opening through URL accepts any scheme the JVM can open, such as file: or jar:
            // roots.
            stream = new URL(pathToManifest).openStream();
            Manifest manifest = new Manifest(stream);
            Attributes attributes = manifest.getMainAttributes();
            if (LOG.isDebugEnabled()) {
                for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
                    LOG.trace("Manifest entry : {} = {}", entry.getKey(), entry.getValue());
                }
            }
            // Implementation-Version wins over Bundle-Version when both are present, because
            // findValue returns the first non-null match in argument order.
            String versionAsString = findValue(attributes, "Implementation-Version", "Bundle-Version");
            if (versionAsString != null) {
                version = new GenericVersion(versionAsString);
            }
            title = findValue(attributes, "Implementation-Title", "Bundle-Name");
            String dateAsString = attributes.getValue("Build-Date");
            if (dateAsString != null) {
                try {
                    date = DATE_FORMAT.get().parse(dateAsString);
                    LOG.trace("Module meta date : {} : {}", dateAsString, date);
                } catch (ParseException e) {
                    LOG.warn("Cannot process date {} from manifest meta {}", dateAsString, pathToManifest);
                    LOG.trace("Cannot process date", e);
                }
            }
            buildRevision = attributes.getValue("Build-Revision");
        } catch (MalformedURLException e) {
            throw new ModuleMetaException("Cannot process manifest meta data " + pathToManifest, e);
        } catch (IOException e) {
            throw new ModuleMetaException("Cannot process manifest meta data " + pathToManifest, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LOG.error("Cannot close manifest meta data stream {}", pathToManifest);
                    LOG.trace("Cannot close manifest meta data stream", e);
                }
            }
        }
    }

    /**
     * Returns the value of the first name, in argument order, present in the main attributes, or
     * null when none is; e.g. with only Bundle-Name set, ("Implementation-Title", "Bundle-Name")
     * yields the Bundle-Name value.
     */
    private String findValue(Attributes attributes, String ... names) {
        for (String name : names) {
            LOG.trace("Finding manifest attribute value {}", name);
            String value = attributes.getValue(name);
            if (value != null) {
                LOG.debug("Found manifest attribute : {} = {}", name, value);
                return value;
            }
        }
        return null;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getBuildRevision() {
        return buildRevision;
    }

    @Override
    public String getVersionAsString() {
        // "unknown" replaces a missing version so callers can log the result without a null check.
        return version == null ? "unknown" : version.toString();
    }

    @Override
    public String getDateAsString() {
        // A parsed Build-Date comes back in the same yyyy-MM-dd HH:mm:ss layout it was read in.
        return date == null ? "unknown" : DATE_FORMAT.get().format(date);
    }

}
