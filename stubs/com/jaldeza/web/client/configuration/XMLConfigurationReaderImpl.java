/*
 * Stand-in for the maker's web client library (com.jaldeza.web.client, not served by any registry),
 * written from its callers in odata.client (ContextServiceClientConfiguration, ODataContextEngineProxy,
 * CachingContextEngine): reads an XML configuration file from the class path, such as
 *   <Configuration>
 *       <CacheEnabled>true</CacheEnabled>
 *       <Item path="/ContextService">
 *           <ServiceUri>http://localhost:18301/context.svc</ServiceUri>
 *       </Item>
 *   </Configuration>
 * Each child element of the root is a value (element name, trimmed text), except Item elements, whose
 * child elements are the values of the item at their path.
 */
package com.jaldeza.web.client.configuration;

import com.jaldeza.web.client.configuration.api.ConfigurationException;
import com.jaldeza.web.client.configuration.api.ConfigurationHolder;
import com.jaldeza.web.client.configuration.api.XMLConfigurationReader;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLConfigurationReaderImpl implements XMLConfigurationReader {

    @Override
    public ConfigurationHolder readConfiguration(String fileName) throws ConfigurationException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (classLoader == null ? getClass().getClassLoader() : classLoader).getResourceAsStream(fileName)) {
            if (in == null) {
                throw new ConfigurationException("Configuration file " + fileName + " is not on the class path");
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            ConfigurationHolder holder = new ConfigurationHolder();
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    Element element = (Element) node;
                    if ("Item".equals(element.getTagName())) {
                        ConfigurationHolder item = new ConfigurationHolder();
                        readValues(element, item);
                        holder.getItems().put(element.getAttribute("path"), item);
                    } else {
                        holder.getValues().put(element.getTagName(), element.getTextContent().trim());
                    }
                }
            }
            return holder;
        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException("Cannot read configuration file " + fileName, e);
        }
    }

    private void readValues(Element parent, ConfigurationHolder holder) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                holder.getValues().put(((Element) node).getTagName(), node.getTextContent().trim());
            }
        }
    }
}
