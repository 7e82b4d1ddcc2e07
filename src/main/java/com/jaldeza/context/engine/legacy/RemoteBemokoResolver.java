/*
 * Resolves context properties by sending the evidence's user agent to a remote command on a given
 * port and mapping the reply lines back to property names. The constructor builds two parallel
 * lists, one of context names and one of their translated remote names. enhance sends one command,
 * stores the first reply line as device id metadata, and turns each later line into a property, in
 * the order the names were given.
 */
package com.jaldeza.context.engine.legacy;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.common.cli.CommandLineInteraction;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.engine.ContextPropertyFactory;
import com.jaldeza.context.engine.GenericContextPropertyFactory;
import com.jaldeza.context.engine.vocabulary.translators.SdlToBemokoVocabularyTranslator;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;
import com.jaldeza.context.internal.api.resolution.ContextResolver;
import com.jaldeza.context.internal.api.translation.VocabularyTranslator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RemoteBemokoResolver implements ContextResolver {
	private static final String META_BEMOKO_DEVICE_ID = "bemoko:id";

	private CommandLineInteraction commandLineInteraction;
	
	/**
	 * Kept parallel to contextPropertyNames: index i in both lists refers to the same requested
	 * property.
	 */
	private List<String> bemokoPropertyNames = new ArrayList<String>();
	private List<ContextPropertyName> contextPropertyNames = new ArrayList<ContextPropertyName>();

	private int port;
	
	public RemoteBemokoResolver(CommandLineInteraction commandLineInteraction, int port, String[] propertyNames) {
		this.commandLineInteraction = commandLineInteraction;
		this.port = port;
		
		VocabularyTranslator translator = new SdlToBemokoVocabularyTranslator(); 
		
		for(String propertyName : propertyNames) {
			// Each name must have the form aspect.property, because parts[1] is read; anything
			// after a second dot is dropped, so "device.model" gives aspect "device" and local
			// name "model".
			String[] parts = propertyName.split("\\.");

			ContextPropertyName contextPropertyName = new GenericContextPropertyName(parts[0], parts[1]);
			
			bemokoPropertyNames.add(translator.translateName(contextPropertyName).getLocalPropertyName());
			
			contextPropertyNames.add(contextPropertyName);
		}
	}
	
	@Override
	public void enhance(MutableContextMap contextMap, Evidence evidence) throws ResolverException {
		ContextPropertyFactory contextPropertyFactory = new GenericContextPropertyFactory(contextMap.getVocabulary());
		
		String response;
		try {
			// The reply is expected in request order: the "id" value first, then one line per name
			// in bemokoPropertyNames.
			response = commandLineInteraction.sendRemoteCommand(port, "bemoko-resolve \"" + toQuotedArgument(String.valueOf(evidence.get("user-agent").getValue())) + "\" id " + StringUtils.join(bemokoPropertyNames));
		} catch (IOException e) {
			throw new ResolverException("Cannot execute remote bemoko resolver", e);
		}
		
		String[] bemokoPropertyValues = response.split("\n");
		
		for(int i = 0 ; i < bemokoPropertyValues.length ; i++) {
			// The first reply line holds the device id and reply line i maps to
			// contextPropertyNames.get(i - 1), so a reply "7\nx\ny" for two names stores id "7",
			// then "x" and "y"; a shorter reply leaves the later properties unset.
			if(i == 0) {
				((MutableContextMetaData)contextMap.getMetaData()).put(META_BEMOKO_DEVICE_ID, bemokoPropertyValues[0]);
			}
			else {
				ContextPropertyName contextPropertyName = contextPropertyNames.get(i - 1);
				try {
					String value = StringUtils.chomp(bemokoPropertyValues[i]);
					MetaEnrichedContextProperty contextProperty = contextPropertyFactory.createProperty(contextPropertyName.getAspectName(), contextPropertyName.getLocalPropertyName(), value);
					
					contextMap.put(contextProperty);
				}
				catch(VocabularyException e) {
					throw new ResolverException("Cannot create property " + contextPropertyName, e);
				}
			}
		}

	}

	/**
	 * For example a"b followed by a newline and c becomes a'b c, so the value cannot end the
	 * quoted argument early or split the command.
	 */
	private static String toQuotedArgument(String value) {
		// the argument is sent on a single line inside double quotes
		return value.replace('"', '\'').replace('\r', ' ').replace('\n', ' ');
	}

}
