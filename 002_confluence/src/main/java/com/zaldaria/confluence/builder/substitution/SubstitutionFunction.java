/*
 * Produces the text for one named token, given the context and the token's parameters.
 */
package com.zaldaria.confluence.builder.substitution;

public interface SubstitutionFunction {
	String apply(SubstitutionContext context, String... param);
}
