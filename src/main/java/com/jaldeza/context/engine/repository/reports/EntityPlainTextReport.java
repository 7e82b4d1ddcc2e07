package com.jaldeza.context.engine.repository.reports;

import com.jaldeza.context.Constants;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.engine.messages.ContextMapMessage;
import com.jaldeza.context.engine.repository.ContextKnowledgeIdGenerator;
import com.jaldeza.context.engine.repository.domain.ContextMapRule;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucketRule;
import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunction;
import com.jaldeza.context.internal.api.ContextMetaData;
import com.jaldeza.context.internal.api.MetaEnrichedAspect;
import com.jaldeza.context.internal.api.MetaEnrichedContextMap;

import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Generic entity plain text report generator to report plain text on aspects and context maps.
 *
 */
public class EntityPlainTextReport
{
    /**
     * Aspect property report format.
     */
    private static final String ASPECT_PROPERTY_FORMAT = "%-40s %5s = %s%n";

    /**
     * Aspect property report format when inherited.
     */
    private static final String ASPECT_PROPERTY_INHERITED_FORMAT = "%-40s %5s = ... %s%n";

    /**
     * Aspect trust report format.
     */
	private static final String ASPECT_TRUST_FORMAT = "%46s%n";

    /**
     * Meta data report format for meta data event.
     */
	private static final String META_DATA_FORMAT_EVENT = "%6.2f : %s%n";

    /**
     * Meta data report format for aspect property.
     */
	private static final String META_DATA_FORMAT_PROPERTY = "    %-20s = %s%n";

    /**
     * Indention length.
     */
	private static final int INDENT_LENGTH = 2;

    /**
     * Indention times two.
     */
    private static final int TWO_INDENTS_LENGTH = 2*INDENT_LENGTH;

    /**
     * Entity to report on.
     */
    private Object entity;

    /**
     * Indicates whether context map rule should be shown.
     */
    private boolean showContextMapRules = false;

    /**
     * Indicates what filter is applied to the rules.
     */
    private String ruleFilter = null;

    /**
     * Indicates whether child elements should be shown.
     */
    private boolean showChildren = true;

    /**
     * Context knowledge ID generator, used to check and show composite IDs.
     */
    private ContextKnowledgeIdGenerator contextKnowledgeIdGenerator;

    /**
     * Explicit constructor.
     *
     * @param entity Entity to report on
     */
    public EntityPlainTextReport(Object entity)
    {
        this.entity = entity;
    }

    /**
     * Extends the report with given context knowledge ID generator.
     *
     * @param contextKnowledgeIdGeneratorToSet Context knowledge ID generator to set
     * @return Chained-used reporter with composite ID
     */
    public EntityPlainTextReport withContextKnowledgeIdGenerator(ContextKnowledgeIdGenerator contextKnowledgeIdGeneratorToSet)
    {
        this.contextKnowledgeIdGenerator = contextKnowledgeIdGeneratorToSet;

        return this;
    }

    /**
     * Extends reporter with context map rules.
     *
     * @return Chained-used reporter instance with context map rules
     */
    public EntityPlainTextReport withContextMapRules()
    {
        return withContextMapRules(true);
    }

    /**
     * Extends reporter with children.
     *
     * @param showChildrenToSet Indicates whether children should be added to the report
     * @return Chained-used reporter instance with children
     */
    public EntityPlainTextReport withChildren(boolean showChildrenToSet)
    {
        this.showChildren = showChildrenToSet;

        return this;
    }

    /**
     * Extends reporter with context map rules.
     *
     * @param showContextMapRulesToSet Indicates whether context maps should be shown in the reporter
     * @return Chained-used reporter instance with context map rules
     */
    public EntityPlainTextReport withContextMapRules(boolean showContextMapRulesToSet)
    {
        this.showContextMapRules = showContextMapRulesToSet;

        return this;
    }

    /**
     * Extends reporter with a rule filter.
     *
     * @param ruleFilterToSet Rule filter to set
     * @return Chained-used reporter instance with rule filter
     */
    public EntityPlainTextReport withRuleFilter(String ruleFilterToSet)
    {
        this.ruleFilter = ruleFilterToSet;

        return this;
    }

    /**
     * Getter for {@link #ruleFilter}.
     *
     * @return Rule filter
     */
    public String getRuleFilter()
    {
		return ruleFilter;
	}

    /**
     * Setter for {@link #ruleFilter}.
     *
     * @param ruleFilter Rule filter to set
     */
    public void setRuleFilter(String ruleFilter)
    {
		this.ruleFilter = ruleFilter;
	}

    /**
     * Creates and returns this reporter formatted as plain text.
     *
     * @return This reporter formatted as plain text
     */
    public String toReportAsString()
    {
        StringBuilder sb = new StringBuilder();

        append(sb, 0);

        return sb.toString();
    }

    /**
     * Appends this reporter to string builder.
     *
     * @param sb String builder to which this reporter will be added
     * @param indent Indention at which this reporter will be printed
     */
    public void append(StringBuilder sb, int indent)


    {
        // Dispatch is by the runtime type of the entity. A null entity fails every instanceof
        // test, so it reaches the explicit null branch.
        if (entity instanceof MetaEnrichedContextMap)
            append(sb, (MetaEnrichedContextMap) entity, indent);
        else if (entity instanceof ContextMapRuleBucket)
            append(sb, (ContextMapRuleBucket) entity, indent);
        else if (entity instanceof MetaEnrichedAspect)
        {
            MetaEnrichedAspect aspect = (MetaEnrichedAspect) entity;

            // A top-level aspect is labelled with the name from its definition, because there is
            // no context map key to take it from.
            append(sb, aspect.getDefinition().getName(), aspect, indent);
        }
        else if (entity == null)
        {
            sb.append("(null entity)").append("\n");
        }
        else
        {
            // Entities of any other type fall back to toString() with no indent and no trailing
            // newline, unlike the other branches.
            sb.append(entity.toString());
        }
    }

    /**
     * Returns the indent as a string of spaces.
     *
     * @param indent Number of spaces
     * @return Indent as string
     */
    private String getIndentAsString(int indent)
    {
        return StringUtils.repeat(" ", indent);
    }

    /**
     * Appends context map rule bucket to given string builder.
     *
     * @param sb String builder to which this bucket will be added
     * @param bucket Bucket to add to string builder
     * @param indent Indent at which this bucket will be added
     */
    private void append(StringBuilder sb, ContextMapRuleBucket bucket, int indent)
    {
        String indentAsString = getIndentAsString(indent);

        if (bucket == null)
        {
            sb.append(indentAsString).append("+ ").append("(null bucket)").append("\n");
        }
        else
        {
            // The header gives the bucket name and rule count. The settings after it are appended
            // only when they differ from what the checks treat as the default, so a bucket with no
            // extras prints just "+ name N rules".
            sb.append(indentAsString).append("+ ").append(bucket.getName()).append(" ").append(bucket.getRulesSize()).append(" rules");

            if (!bucket.isLevensteinDistanceScan())
                sb.append("; no levenstein distance scan");

            if (bucket.getAcceptableMatchDistance() > 0)
                sb.append("; match distance = ").append(bucket.getAcceptableMatchDistance());

            if (bucket.getMaxMatchNotFoundBetterCount() > 0)
                sb.append("; max match = ").append(bucket.getMaxMatchNotFoundBetterCount());

            if (!bucket.isTrieMatch())
                sb.append("; no trie match");

            sb.append("\n");

            for (ContextMapRuleBucketRule rule : bucket.getBucketRules())
                sb.append(indentAsString).append("    * ").append(toString(rule)).append("\n");

            for (EvidenceFunction normalizationFilter : bucket.getFilters())
                sb.append(indentAsString).append("    - ").append(toString(normalizationFilter)).append("\n");

            for (String aspectName : bucket.getTrustedAspectNames())
                sb.append(indentAsString).append("    ~ ").append(aspectName).append(" @ ").append(bucket.getTrust(aspectName)).append("%\n");

            // Individual context map rules are listed only after withContextMapRules(). A non-null
            // filter keeps a rule only when its formatted text contains the filter as a plain
            // substring, not as a regex. A null filter keeps every rule.
            if (showContextMapRules)
            {
                for (ContextMapRule rule : bucket.getUnmodifiableRules())
                {
                    String ruleAsString = toString(rule);

                    if (ruleFilter != null && !ruleAsString.contains(ruleFilter))
                        continue;

                    sb.append(indentAsString).append("      = ").append(toString(rule)).append(" (").append(rule.getContext().getId()).
                       append('/').append(rule.getContext().getImportId()).append(")\n");
                }
            }

            if (showChildren)
            {
                // Child buckets recurse two spaces deeper. Setting withChildren(false) limits the
                // report to this one bucket.
                for (ContextMapRuleBucket childBucket : bucket.getBuckets())
                    append(sb, childBucket, indent + INDENT_LENGTH);
            }
        }
    }

    /**
     * Returns the given string when set or an empty string instead.
     *
     * @param s String to set to empty string when equal to {@code null}
     * @return String or empty string when {@code null}
     */
    private String toEmptyStringWhenNull(String s)
    {
        return (s == null) ? "" : s;
    }

    /**
     * Formats context map rule as string.
     *
     * @param rule Context map rule to format as string
     * @return Formatted rule
     */
    private String toString(ContextMapRule rule)
    {
        String value = rule.getEvidenceMatcher().getValue();

        // When a rule has no bucket, the literal "null" is printed. The "unfiltered is" part is
        // left out entirely when the matcher value is null.
        return toEmptyStringWhenNull(rule.getEvidenceMatcher().getLabel()) + " in bucket " +
               ((rule.getBucket() == null) ? "null" : rule.getBucket().getName()) + ((value == null) ? "" : ", unfiltered is " + rule.getEvidenceMatcher().getValue()) +
               " ; priority = " + rule.getPriority();
    }

    /**
     * Formats context map rule bucket rule as string.
     *
     * @param rule Context map rule bucket rule to format as string
     * @return Formatted rule
     */
    private String toString(ContextMapRuleBucketRule rule)
    {
        String value = rule.getEvidenceMatcher().getValue();

        return toEmptyStringWhenNull(rule.getEvidenceMatcher().getLabel()) + " in bucket " + rule.getBucket().getName() + ((value == null) ? "" : " unfiltered = " + value);
    }

    /**
     * Formats evidence function as string.
     *
     * @param evidenceFunction Evidence function to format as string
     * @return Formatted evidence function
     */
    private String toString(EvidenceFunction evidenceFunction)
    {
        return evidenceFunction.getLabel();
    }

    /**
     * Appends context map including aspects and children to given string builder.
     *
     * @param sb String builder onto which this context map will be added
     * @param contextMap Context map to add to string builder
     * @param indent Indent to apply to context map
     */
    private void append(StringBuilder sb, MetaEnrichedContextMap<? extends MetaEnrichedAspect> contextMap, int indent)
    {
        String indentAsString = getIndentAsString(indent);

        if (contextMap == null)
        {
            sb.append(indentAsString).append("Null context map\n");
        }
        else
        {
            if (contextMap.keySet().isEmpty())
            {
                sb.append(indentAsString).append("Empty context map\n");
            }
            else
            {
                // The key names are printed, e.g. "[a, b] aspects", not a count, and without the
                // indent; they are copied since a Hibernate key set does not list them.
                sb.append(new TreeSet<String>(contextMap.keySet())).append(" aspects\n");

                // The keys are copied into a TreeSet so that aspects always appear in alphabetical
                // order, whatever order the map iterates in.
                for (String aspectName : new TreeSet<String>(contextMap.keySet()))
                {
                    MetaEnrichedAspect aspect = contextMap.get(aspectName);

                    if (aspect != null)
                        append(sb, aspectName, aspect, indent + INDENT_LENGTH);
                }
            }

            // Only persistable maps carry a composite ID and rules. Their rule lines use the map's
            // own indent, not the aspect indent.
            if (contextMap instanceof PersistableContextMap)
            {
                PersistableContextMap persistableContextMap = (PersistableContextMap) contextMap;

                if (persistableContextMap.getCompositeId() != null)
                    sb.append("ID : ").append(persistableContextMap.getCompositeId()).append('\n');

                sb.append("Rules : ").append(persistableContextMap.getRules().size()).append('\n');

                for (ContextMapRule rule : persistableContextMap.getRules())
                    sb.append(indentAsString).append(toString(rule)).append('\n');
            }

            // The map's meta data goes two spaces in. Each aspect's meta data goes four spaces in,
            // in the map's own key order rather than sorted, and null aspects are skipped.
            append(sb, contextMap.getMetaData(), indent + INDENT_LENGTH);

            for (String aspectName : contextMap.keySet())
            {
                MetaEnrichedAspect aspect = contextMap.get(aspectName);

                if (aspect != null)
                    append(sb, contextMap.get(aspectName).getMetaData(), indent + TWO_INDENTS_LENGTH, aspectName);
            }
        }
    }

    /**
     * Appends aspect including aspect properties to string builder.
     *
     * @param sb String builder to which aspect will be add
     * @param aspectName Aspect name of aspect to add
     * @param aspect Aspect to add
     * @param indent Indentation to use when aspect is added
     */
    private void append(StringBuilder sb, String aspectName, MetaEnrichedAspect aspect, int indent)
    {
        String indentAsString = getIndentAsString(indent);

        // Hierarchical aspects get an ID line first, in the form "ID:<id>/<compositeId>
        // (<importId>)". Each of the last two parts is shown only when it is set.
        if (aspect instanceof HierarchicalAspect)
        {
            HierarchicalAspect hierarchicalAspect = (HierarchicalAspect) aspect;

            sb.append(indentAsString).append("ID:").append(hierarchicalAspect.getId());

            String compositeId = hierarchicalAspect.getCompositeId();

            if (compositeId != null)
            {
                sb.append('/').append(compositeId);

                if (contextKnowledgeIdGenerator != null)
                {
                    // When a generator is present, the stored composite ID is checked against a
                    // freshly generated one, and any mismatch is flagged on the same line.
                    String regeneratedCompositeId = contextKnowledgeIdGenerator.generateCompositeId(hierarchicalAspect, false);

                    if (!compositeId.equals(regeneratedCompositeId))
                        sb.append(" WARN :composite ID when regenerated is ").append(regeneratedCompositeId);
                }
            }
            if (hierarchicalAspect.getImportId() != null)
            {
                sb.append(" (").append(hierarchicalAspect.getImportId()).append(")"); 
            }
            sb.append('\n');

            // The bracketed raw composite ID needs both a stored composite ID and a generator.
            if (hierarchicalAspect.getCompositeId() != null && contextKnowledgeIdGenerator != null)
            {
                String rawCompositeId = hierarchicalAspect.getRawCompositeId(contextKnowledgeIdGenerator);

                if (rawCompositeId != null)
                    sb.append(indentAsString).append('[').append(rawCompositeId).append(']').append('\n');
            }

            if (hierarchicalAspect.getDefinition() == null)
                sb.append("WARN : Aspect definition is null for ").append(aspectName);
        }

		// Trust is right-aligned to 46 characters, so "80%" is padded with 43 spaces before the
		// properties.
		sb.append(indentAsString).append(String.format(ASPECT_TRUST_FORMAT, aspect.getMetaData().getTrust() + "%"));

        if (aspect.isEmpty())
        {
            sb.append(indentAsString).append("(aspect has no properties)\n");
        }
        else
        {
            // Properties are sorted by name so that output is stable across runs.
            for (String propertyName : new TreeSet<String>(aspect.keySet()))
            {
                ContextMetaData metaData = aspect.getProperty(propertyName).getMetaData();
                String trustAsString;

                if (metaData != null)
                {
                    // On a hierarchical aspect, a property trust of exactly 5 is shown blank, the
                    // same as when the property has no meta data.
                    if (aspect instanceof HierarchicalAspect && metaData.getTrust() == Constants.Context.NOT_SET_TRUST_LEVEL)
                        trustAsString = "";
                    else
                        trustAsString = metaData.getTrust() + "%";
                }
                else
                {
                    trustAsString = "";
                }

					String format = ASPECT_PROPERTY_FORMAT;

					// A property that is not defined locally on a hierarchical aspect gets "... "
					// before its value to mark it as inherited.
					if (aspect instanceof HierarchicalAspect && !((HierarchicalAspect) aspect).isDefinedLocally(propertyName))
					{
						format = ASPECT_PROPERTY_INHERITED_FORMAT;
					}

                // The qualified name is left-aligned in 40 columns and trust is right-aligned in
                // 5, so trust "80%" prints as "  80%" before " = value".
                sb.append(indentAsString).append(String.format(format, new GenericContextPropertyName(aspectName, propertyName).getAspectQualifiedName(), trustAsString, aspect.get(propertyName)));
            }
        }

        if (aspect instanceof HierarchicalAspect)
        {
            HierarchicalAspect hierarchicalAspect = (HierarchicalAspect) aspect;
            HierarchicalAspect parent = hierarchicalAspect.getParent();

            // A standalone "extends ->" line with the stored parent IDs is printed when there is
            // no parent object, or when the stored parent composite/import ID disagrees with the
            // parent object's own ID. A root aspect without parent IDs therefore still gets a bare
            // "extends ->" line.
            if (parent == null ||
                (hierarchicalAspect.getParentCompositeId() != null && !hierarchicalAspect.getParentCompositeId().equals(parent.getCompositeId())) || 
                (hierarchicalAspect.getParentImportId() != null && !hierarchicalAspect.getParentImportId().equals(parent.getImportId())))
            {
                sb.append(indentAsString).append("extends ->");

                if (hierarchicalAspect.getParentCompositeId() != null)
                    sb.append(" (composite ID : ").append(hierarchicalAspect.getParentCompositeId()).append(")");
                if (hierarchicalAspect.getParentImportId() != null)
                    sb.append(" (import ID : ").append(hierarchicalAspect.getParentImportId()).append(")");
                sb.append("\n");
            }

            if (parent != null)
            {
                sb.append(indentAsString).append("extends ->\n");

                // The parent chain is followed recursively under the same aspect name, two spaces
                // deeper at each level, until an aspect has no parent.
                append(sb, aspectName, parent, indent + INDENT_LENGTH);
            }
            else if (hierarchicalAspect.getParentCompositeId() != null)
            {
                // This warning is written only when a generator is present, since the raw
                // composite ID cannot be shown without one.
                if (contextKnowledgeIdGenerator != null)
                    sb.append(indentAsString).append("WARN : parent composite ID set, ").append("hash of ").
                       append(hierarchicalAspect.getRawCompositeId(contextKnowledgeIdGenerator)).append(", ").
                       append("but parent object is not set\n");
            }
            else if (hierarchicalAspect.getParentImportId() != null)
            {
                    sb.append(indentAsString).append("WARN : parent import ID set, but not parent object\n");
            }
            else
            {
                // A blank line closes each aspect so that consecutive aspects stay visually
                // separate.
                sb.append('\n');
            }
        }
        else
        {
            sb.append('\n');
        }
    }

    /**
     * Appends meta data to string builder.
     *
     * @param sb String builder to which meta data will be added
     * @param localContextMetaData Meta data to add to string builder
     * @param indent Indentation to use when meta data is added
     */
    private void append(StringBuilder sb, ContextMetaData localContextMetaData, int indent)
    {
        append(sb, localContextMetaData, indent, null);
    }

    /**
     * Appends meta data events and meta data properties to string builder; events between bucket start and end
     * messages are indented.
     *
     * @param sb String builder to which meta data will be added
     * @param metaData Meta data to add to string builder
     * @param indent Indentation to use when meta data is added
     * @param aspectName Name of the aspect the meta data belongs to, or {@code null}
     */
    private void append(StringBuilder sb, ContextMetaData metaData, int indent, String aspectName)
    {
        // Missing meta data contributes nothing, not even a heading.
        if (metaData == null)
            return;

        String indentAsString = getIndentAsString(indent);

        if (metaData.getMessages().iterator().hasNext())
        {
            sb.append('\n').append(indentAsString).append("Events\n");
            if (metaData.getMessages().iterator().hasNext())
            {
                ContextMapMessage firstEvent = metaData.getMessages().iterator().next();
                // Event times are offsets from the first event, divided by 1,000,000 and printed
                // as %6.2f. For example, a difference of 2,500,000 prints as "  2.50".
                long start = firstEvent.getTimestamp();
                int innerIndent = 0;

                for (ContextMapMessage event : metaData.getMessages())
                {
                    // Nesting goes down before an end-bucket line is printed and up after a
                    // start-bucket line is printed. This way the start and end lines align with
                    // the enclosing level, and only the events between them are indented two
                    // spaces per level.
                    if (matches(event.getMessage(), Constants.Context.END_BUCKET_MESSAGE_PATTERN))
                        innerIndent -= INDENT_LENGTH;

                    sb.append(indentAsString).append(String.format(META_DATA_FORMAT_EVENT, (event.getTimestamp() - start) / 1000000f, getIndentAsString(innerIndent) + event.getMessage()));

                    if (matches(event.getMessage(), Constants.Context.START_BUCKET_MESSAGE_PATTERN))
                        innerIndent += INDENT_LENGTH;
                }
            }
        }

        if (!metaData.keySet().isEmpty())
        {
            sb.append('\n').append(indentAsString).append("Meta");

            if (aspectName != null)
                sb.append(" ").append(aspectName);

            sb.append('\n');

			// The trust line is left out when trust is exactly 5, matching the blank trust shown
			// for such properties.
			if (metaData.getTrust() != Constants.Context.NOT_SET_TRUST_LEVEL)
				sb.append(indentAsString).append(String.format(META_DATA_FORMAT_PROPERTY, "trust", metaData.getTrust()));

            for (String key : metaData.keySet())
                sb.append(indentAsString).append(String.format(META_DATA_FORMAT_PROPERTY, key, metaData.get(key)));
        }
    }

    /**
     * @param text Text to find match in
     * @param pattern Pattern to find
     * @return Whether there is a match
     */
    private boolean matches(String text, Pattern pattern)
    {
        // find() is used rather than matches(), so the pattern may occur anywhere in the message,
        // not just as the whole text.
        return pattern.matcher(text).find();
    }
}
