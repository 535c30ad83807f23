/*
 * Checks the active provider name when a configuration change is validated. It reads the new root,
 * so the enabled flag and the provider list are the values they will have after the change. When
 * encryption is disabled nothing is checked. Otherwise the name must not be blank and must match
 * one of the configured provider names after normalization.
 */
package org.renvano.internal.encryption.validator;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ignite3.configuration.validation.ValidationContext;
import org.apache.ignite3.configuration.validation.ValidationIssue;
import org.apache.ignite3.configuration.validation.Validator;
import org.apache.ignite3.internal.util.StringUtils;
import org.renvano.internal.encryption.configuration.EncryptionConfiguration;
import org.renvano.internal.encryption.configuration.EncryptionView;
import org.renvano.internal.encryption.utils.KeyProviderValidationUtils;

/**
 * Validator for {@link EncryptionConfiguration#activeProvider()} value.
 */
public class ActiveProviderValidatorImpl implements Validator<ActiveProviderValidator, String> {
    /**
     * Holds no state, so one shared object serves every call.
     */
    public static final ActiveProviderValidatorImpl INSTANCE = new ActiveProviderValidatorImpl();

    @Override
    public void validate(ActiveProviderValidator annotation, ValidationContext<String> ctx) {
        EncryptionView newRoot = ctx.getNewRoot(EncryptionConfiguration.KEY);

        boolean enabled = newRoot.enabled();

        if (enabled) {
            String activeProvider = ctx.getNewValue();

            // Null and blank names are both rejected here, so the membership lookup below only
            // runs on a non-blank name.
            if (StringUtils.nullOrBlank(activeProvider)) {
                String message = "Active provider value must not be blank.";

                ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));
            } else {
                Set<String> keyProviders = ctx.getNewRoot(EncryptionConfiguration.KEY)
                        .providers()
                        .stream()
                        .map(view -> KeyProviderValidationUtils.normalizeProviderName(view.name()))
                        .collect(Collectors.toSet());

                // Both sides go through the same normalization, so two names match when their
                // normalized forms are equal, even if the raw strings differ.
                if (!keyProviders.contains(KeyProviderValidationUtils.normalizeProviderName(activeProvider))) {
                    String message = "Provider \"" + activeProvider + "\" is not present in the provider configuration";

                    ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));
                }
            }
        }
    }
}
