/*
 * Combines child matchers with a logical AND. Both matches overloads are overridden, so evidence
 * or a rule signature passes only when every child accepts it, and checking stops at the first
 * child that rejects. Because matching never reaches the base class path, matchesInternal is
 * unreachable and throws. Labels are built from the children's stored labels. Cloning rebuilds the
 * child tree recursively, taking the label setting from the clone configuration.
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
 * This matcher applies a logical and to each child matcher
 */
@Entity
@DiscriminatorValue("and")
public class EvidenceMatcherAnd extends EvidenceMatcher {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceMatcherAnd.class);

    /**
     * For Hibernate setup
     */
    public EvidenceMatcherAnd() {
        // Hibernate-created instances get label initialisation switched on, the same as calling
        // the flag-taking constructor with true.
        this(true);
    }

    /**
     * Construct the matcher
     *
     * @param initialiseLabel if <code>true</code> the label will be initialised
     */
    public EvidenceMatcherAnd(boolean initialiseLabel) {
        // The name stays null because an AND matcher has no evidence name of its own. The child
        // list is created here because addToChildren and both matches loops need it to exist.
        super(null, initialiseLabel);
        initialiseChildren();
    }

    @Override
    public boolean matches(Evidence evidence) {
        LOG.debug("Matching {} against {} ", this, evidence);
        // An empty child list never enters the loop, so an AND with no children matches any
        // evidence.
        for (EvidenceMatcher child : getChildren()) {
            if (!child.matches(evidence)) {
                LOG.debug("Matcher {} does NOT match ", child, evidence);
                return false;
            }
        }
        LOG.debug("Matcher {} matches ", this, evidence);
        return true;
    }

    @Override
    public boolean matches(ContextMapRuleSignature contextMapRuleSignature) {
        LOG.debug("Matching {} against {}", this, contextMapRuleSignature);
        for (EvidenceMatcher child : getChildren()) {
            if (!child.matches(contextMapRuleSignature)) {
                LOG.debug("Matcher {} does NOT match {}", child, contextMapRuleSignature);
                return false;
            }
        }
        LOG.debug("Matcher {} matches {}", this, contextMapRuleSignature);
        return true;
    }

    /**
     * Unreachable through this class, since both public matches overloads are overridden and never
     * delegate here.
     */
    @Override
    protected boolean matchesInternal(String filteredValue) {
        throw new UnsupportedOperationException("matchesInternal should not be called in " + getClass().getName());
    }

    @Override
    public String createLabel() {
        // Example: children labelled "a" and "b" give "a and b". No children gives "and nothing".
        if (getChildren().size() == 0) {
            return "and nothing";
        }
        StringBuilder sb = new StringBuilder();
        for (EvidenceMatcher matcher : getChildren()) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append(matcher.getLabel());
        }
        return sb.toString();
    }

    @Override
    public EvidenceMatcher clone(RepositoryCloneConfiguration repositoryCloneConfiguration) {
        // The clone flag governs whether each addToChildren call below rebuilds the label as
        // children are added.
        EvidenceMatcher evidenceMatcher = new EvidenceMatcherAnd(repositoryCloneConfiguration.isCloneMatcherLabel());
        LOG.debug("Cloned AND {} from {}", evidenceMatcher, getName());
        for (EvidenceMatcher child : getChildren()) {
            evidenceMatcher.addToChildren(child.clone(repositoryCloneConfiguration));
        }
        // This call is still needed when there are no children, because addToChildren never ran
        // and so never set the label.
        if (repositoryCloneConfiguration.isCloneMatcherLabel()) {
            evidenceMatcher.initialiseLabel();
        }
        return evidenceMatcher;
    }

    @Override
    public String getClassName() {
        return EvidenceMatcherAnd.class.getName();
    }

}
