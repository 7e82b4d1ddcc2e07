/*
 * Negates its children as a NOR: evidence or a rule signature matches only when none of the
 * children match it. Against evidence, children whose isAppliedToEvidenceMatching returns false
 * are ignored. Against signatures, every child counts. Both matches overloads are overridden, so
 * matchesInternal is unreachable and throws. The label and clone logic mirror the AND matcher,
 * with "not" and "nor" wording.
 */
package com.jaldeza.context.engine.repository.domain.matchers;

import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.repository.RepositoryCloneConfiguration;
import com.jaldeza.context.engine.repository.domain.signatures.ContextMapRuleSignature;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This matcher takes the result of the contained matcher and applies a NOT to it
 */
@Entity
@DiscriminatorValue("not")
public class EvidenceMatcherNot extends EvidenceMatcher {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceMatcherNot.class);

    /**
     * For Hibernate setup
     */
    public EvidenceMatcherNot() {
        // Hibernate-created instances get label initialisation switched on.
        this(true);
    }

    /**
     * Construct the matcher
     *
     * @param initializeLabel if <code>true</code> the label will be initialised
     */
    public EvidenceMatcherNot(boolean initializeLabel) {
        // The name is null because the matcher carries no evidence name. The child list is created
        // before any child can be added.
        super(null, initializeLabel);
        initialiseChildren();
    }

    @Override
    public boolean matches(Evidence evidence) {
        LOG.debug("Matching {} against {} ", this, evidence);
        // A child that matches forces false, but only if it applies to evidence matching. Skipped
        // children can never veto, and a NOT with no applicable children matches.
        for (EvidenceMatcher child : getChildren()) {
            if (child.isAppliedToEvidenceMatching() && child.matches(evidence)) {
                LOG.debug("Matcher {} does matches so NOT matcher does not match {}", child, evidence);
                return false;
            }
        }
        LOG.debug("Matcher {} matches {}", this, evidence);
        return true;
    }

    @Override
    public boolean matches(ContextMapRuleSignature contextMapRuleSignature) {
        LOG.debug("Matching {} against {}", this, contextMapRuleSignature);
        // Unlike the evidence overload, there is no isAppliedToEvidenceMatching filter here, so
        // every child can veto a signature.
        for (EvidenceMatcher child : getChildren()) {
            if (child.matches(contextMapRuleSignature)) {
                LOG.debug("Matcher {} does NOT match {}", child, contextMapRuleSignature);
                return false;
            }
        }
        LOG.debug("Matcher {} matches {}", this, contextMapRuleSignature);
        return true;
    }

    @Override
    protected boolean matchesInternal(String filteredValue) {
        throw new UnsupportedOperationException("matchesInternal should not be called in " + getClass().getName());
    }

    @Override
    public String createLabel() {
        // Example: children labelled "a" and "b" give "not a nor b". No children gives "not
        // nothing".
        if (getChildren().size() == 0) {
            return "not nothing";
        }
        StringBuilder sb = new StringBuilder();
        for (EvidenceMatcher matcher : getChildren()) {
            if (sb.length() > 0) {
                sb.append(" nor ");
            } else {
                sb.append("not ");
            }
            sb.append(matcher.getLabel());
        }
        return sb.toString();
    }

    @Override
    public EvidenceMatcher clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        // Each addToChildren below rebuilds the label only when the configuration asks for cloned
        // labels.
        EvidenceMatcher evidenceMatcher = new EvidenceMatcherNot(repositoryCloneConfiguration.isCloneMatcherLabel());
        LOG.debug("Cloned AND {} from {}", evidenceMatcher, getName());
        for (EvidenceMatcher child : getChildren()) {
            evidenceMatcher.addToChildren(child.clone(repositoryCloneConfiguration));
        }
        // This call covers the childless case, where no addToChildren call has set the label.
        if (repositoryCloneConfiguration.isCloneMatcherLabel()) {
            evidenceMatcher.initialiseLabel();
        }
        return evidenceMatcher;
    }

    @Override
    public String getClassName() {
        return EvidenceMatcherNot.class.getName();
    }
}
