/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration.validation;

import java.lang.annotation.Annotation;

/** Validates the values of fields that carry the annotation {@code A}. */
public interface Validator<A extends Annotation, VIEW> {
    void validate(A annotation, ValidationContext<VIEW> ctx);
}
