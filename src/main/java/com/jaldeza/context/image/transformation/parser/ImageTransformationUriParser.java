/*
 * Parses the undigested fragments of an image transformation context. It repeatedly takes the
 * first fragment, finds the digestor registered under that fragment name, and lets it consume
 * fragments until none remain. Digestors are looked up in a map that is built once, lazily, from
 * the injected list; while it is built, the format conversion rule digestor and the image URI
 * digestor are picked out. A fragment with no registered digestor falls to the image URI digestor.
 * A URI digestor is handed a view that hides a trailing conversion rule, so that rule is left for
 * its own digestor on a later pass. A digestor that consumes nothing aborts parsing with an
 * exception.
 */
package com.jaldeza.context.image.transformation.parser;

import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.FragmentConcealingContext;
import com.jaldeza.context.image.transformation.context.ImageTransformationContext;
import com.jaldeza.context.image.transformation.digestors.AbstractImageContextDigestor;
import com.jaldeza.context.image.transformation.digestors.AbstractImageUriDigestor;
import com.jaldeza.context.image.transformation.digestors.AbstractRuleDigestor;
import com.jaldeza.context.image.transformation.digestors.FormatConversionRuleDigestor;
import com.jaldeza.context.image.transformation.digestors.ImageUriDigestor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImageTransformationUriParser implements UriFragmentParser<ImageTransformationContext> {

    /**
     * Set during initialisation to the last injected FormatConversionRuleDigestor. While it is
     * null, the trailing-rule check always answers false and nothing is concealed.
     */
    private AbstractRuleDigestor imageConversionRuleDigestor;
    /**
     * Set during initialisation to the last injected ImageUriDigestor. While it is null, any
     * fragment without a registered digestor causes a UriParsingException.
     */
    private AbstractImageUriDigestor defaultImageUriDigestor;

    /**
     * Maps each supported fragment name to its digestor. When two digestors declare the same name,
     * the one later in the list wins, because registerDigestor overwrites the entry.
     */
    private volatile Map<String, UriFragmentDigestor> digestorLookupMap;

    @Autowired
    private List<AbstractImageContextDigestor> digestors;

    public void parseUriFragments(ImageTransformationContext imageTransformationContext) throws UriParsingException {
        initialise();
        String fragmentToProcess;
        // The loop ends only when the fragment list is empty or null. It cannot spin forever,
        // because digestUriFragments throws whenever a digestor removes nothing.
        while ((fragmentToProcess = getNextFragment(imageTransformationContext)) != null) {
            UriFragmentDigestor digestor = digestorLookupMap.get(fragmentToProcess);
            if (digestor == null) {
                if (defaultImageUriDigestor == null) {
                    throw new UriParsingException(
                            "Cannot process uri fragment '" + fragmentToProcess + "' as no matching digestor could"
                                    + " be found and no default uri digestor has been registered" );
                } else {
                    digestor = defaultImageUriDigestor;
                }
            }

            // Example: for fragments [a, b, r, x], where r is a name supported by the conversion
            // rule digestor and a has no digestor, the URI digestor sees a view hiding r and x,
            // and the next pass starts at r.
            ImageTransformationContext contextToParse = imageTransformationContext;
            // if this is a URI digestor, perform a pre-emptive check to determine if the uri is
            // suffixed by a 'to' image conversion rule
            if (digestor.getType() == DigestorType.URI && isUriSuffixedByToRule( imageTransformationContext )) {
                // if so, hide the last two fragments so that the URI digestor consumes only the
                // URI and not the suffixed 'to' rule
                contextToParse = new  FragmentConcealingContext( imageTransformationContext, 2 );
            }
            digestUriFragments( contextToParse, digestor );
        }
    }

    // at least two fragments are needed; returns true if the second to last fragment is one
    // handled by the image conversion rule digestor
    private boolean isUriSuffixedByToRule(ImageTransformationContext imageTransformationContext) {
        if (imageTransformationContext.getUndigestedUriFragments().size() >= 2
                && imageConversionRuleDigestor != null) {
            String secondToLastParameter = imageTransformationContext.getUndigestedUriFragments()
                    .get(imageTransformationContext.getUndigestedUriFragments().size() - 2);
            return imageConversionRuleDigestor.getSupportedFragmentNames().contains(secondToLastParameter);
        }
        return false;
    }

    private void digestUriFragments(ImageTransformationContext imageTransformationContext,
                                    UriFragmentDigestor fragmentDigestor) throws UriParsingException {
        // Comparing the counts before and after is what guarantees progress in parseUriFragments.
        int beforeFragmentCount = imageTransformationContext.getUndigestedUriFragments().size();
        fragmentDigestor.digestUriFragments(imageTransformationContext);
        int afterFragmentCount = imageTransformationContext.getUndigestedUriFragments().size();
        if (afterFragmentCount == beforeFragmentCount) {
            throw new UriParsingException(
                    "Parsing error, digestor '" + fragmentDigestor.getClass().getSimpleName() + "' "
                    + "did not consume any uri fragments when it was invoked");
        }
    }

    private String getNextFragment(ImageTransformationContext imageTransformationContext) {
        // A null list is treated like an empty one, which ends parsing.
        if (imageTransformationContext.getUndigestedUriFragments() == null
            || imageTransformationContext.getUndigestedUriFragments().size() == 0
        ) {
            return null;
        } else {
            return imageTransformationContext.getUndigestedUriFragments().get(0);
        }
    }

    private void initialise() {
        if (digestorLookupMap == null) {
            initialiseDigestors();
        }
    }

    private synchronized void initialiseDigestors() {
        if (digestorLookupMap == null) {
            // The map is filled locally and assigned to the volatile field only when complete, so
            // readers that skip the lock never see a half-filled map.
            HashMap<String, UriFragmentDigestor> wipDigestorLookupMap = new HashMap<String, UriFragmentDigestor>();
            for (AbstractImageContextDigestor digestor : digestors) {
                identifyDefaultAndConversionDigestors(digestor);
                registerDigestor(digestor, wipDigestorLookupMap);
            }
            digestorLookupMap = wipDigestorLookupMap;
        }
    }

    /**
     * Both checks run for every digestor, so a later match replaces an earlier one.
     */
    private void identifyDefaultAndConversionDigestors(AbstractImageContextDigestor digestor) {
        if (isImageConversionRuleDigestor(digestor)) {
            imageConversionRuleDigestor = (AbstractRuleDigestor) digestor;
        }

        if (isDefaultImageUriDigestor(digestor)) {
            defaultImageUriDigestor = (AbstractImageUriDigestor) digestor;
        }
    }

    private void registerDigestor(AbstractImageContextDigestor digestor,
                                  Map<String, UriFragmentDigestor> digestorsMap) {
        List<String> supportedFragmentNames = digestor.getSupportedFragmentNames();
        for (String supportedFragmentName : supportedFragmentNames) {
            digestorsMap.put(supportedFragmentName, digestor);
        }
    }

    private boolean isImageConversionRuleDigestor(UriFragmentDigestor digestor) {
        return digestor instanceof FormatConversionRuleDigestor;
    }

    private boolean isDefaultImageUriDigestor(UriFragmentDigestor digestor) {
        return digestor instanceof ImageUriDigestor;
    }

    /**
     * A value set here is replaced if initialisation runs afterwards and the list holds a
     * FormatConversionRuleDigestor.
     */
    protected void setImageConversionRuleDigestor(AbstractRuleDigestor imageConversionRuleDigestor) {
        this.imageConversionRuleDigestor = imageConversionRuleDigestor;
    }

    /**
     * Setting this after the first parse has no effect, because the lookup map is built only once.
     */
    public void setDigestors( List<AbstractImageContextDigestor> digestors) {
        this.digestors = digestors;
    }
}
