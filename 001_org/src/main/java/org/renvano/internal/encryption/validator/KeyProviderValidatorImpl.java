/*
 * Validates the provider list against the rest of the new encryption root. An empty list is an
 * issue only when encryption is enabled. The active-provider membership check runs whatever the
 * enabled flag is, as long as the normalized active name is not blank.
 */
package org.renvano.internal.encryption.validator;

import org.apache.ignite3.configuration.NamedListView;
import org.apache.ignite3.configuration.validation.ValidationContext;
import org.apache.ignite3.configuration.validation.ValidationIssue;
import org.apache.ignite3.configuration.validation.Validator;
import org.apache.ignite3.internal.util.StringUtils;
import org.renvano.internal.encryption.configuration.EncryptionConfiguration;
import org.renvano.internal.encryption.configuration.EncryptionView;
import org.renvano.internal.encryption.provider.configuration.KeyProviderView;
import org.renvano.internal.encryption.utils.KeyProviderValidationUtils;

/**
 * Validates {@link EncryptionConfiguration#providers()} and {@link EncryptionConfiguration#enabled()} values. Both
 * values must be present when the encryption is enabled.
 * Checks the {@link EncryptionConfiguration#activeProvider()} value, it must be stored among the key providers data.
 */
public class KeyProviderValidatorImpl implements Validator<KeyProviderValidator, NamedListView<? extends KeyProviderView>> {
    /**
     * Holds no state, so a single shared instance is used.
     */
    public static final KeyProviderValidatorImpl INSTANCE = new KeyProviderValidatorImpl();

    @Override
    public void validate(KeyProviderValidator annotation, ValidationContext<NamedListView<? extends KeyProviderView>> ctx) {
        NamedListView<? extends KeyProviderView> view = ctx.getNewValue();

        EncryptionView newRoot = ctx.getNewRoot(EncryptionConfiguration.KEY);

        boolean enabled = newRoot.enabled();

        // Example: enabled with zero providers adds this issue, while disabled with zero providers
        // adds none here.
        if (enabled && view.isEmpty()) {
            ctx.addIssue(new ValidationIssue(ctx.currentKey(), "At least one provider is required."));
        }

        String activeProvider = KeyProviderValidationUtils.normalizeProviderName(
                ctx.getNewRoot(EncryptionConfiguration.KEY).activeProvider());

        // Both names are normalized before equals is called, and the message below prints the
        // normalized active name, not the raw one. A blank active name skips the scan, so an empty
        // list with no active provider passes this check.
        if (!StringUtils.nullOrBlank(activeProvider) && view.stream()
                .noneMatch(s -> activeProvider.equals(KeyProviderValidationUtils.normalizeProviderName(s.name())))
        ) {
            String message = "Provider \"" + activeProvider + "\" is not present in the provider configuration";

            ctx.addIssue(new ValidationIssue(ctx.currentKey(), message));
        }
    }
}
