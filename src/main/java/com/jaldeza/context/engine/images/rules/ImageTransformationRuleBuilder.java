/*
 * Fluent builder that sets width and height on one ImageTransformationRule, either a new one or
 * one passed in, and returns that same instance from build().
 */
package com.jaldeza.context.engine.images.rules;

public class ImageTransformationRuleBuilder {

    private ImageTransformationRule imageTransformationRule;

    public ImageTransformationRuleBuilder() {
        this(new ImageTransformationRule());
    }

    public ImageTransformationRuleBuilder(ImageTransformationRule imageTransformationRule) {
        this.imageTransformationRule = imageTransformationRule;
    }

    public ImageTransformationRuleBuilder withWidth(int width) {
        imageTransformationRule.setImageWidth(width);
        return this;
    }

    public ImageTransformationRuleBuilder withHeight(int height) {
        imageTransformationRule.setImageHeight(height);
        return this;
    }

    /**
     * Hands back the object the setters changed, not a copy, so further with calls still alter a
     * rule already returned.
     */
    public ImageTransformationRule build() {
        return imageTransformationRule;
    }
}
