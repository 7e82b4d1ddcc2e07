/*
 * The two kinds of dependency between property definitions: requiring another and implying
 * another.
 */
package com.jaldeza.context.engine.vocabulary;

public enum PropertyDefinitionDependencyType {
	REQUIRE,
	IMPLY;
}
