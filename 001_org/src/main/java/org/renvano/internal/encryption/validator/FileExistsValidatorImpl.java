/*
 * Checks a configured path at validation time and records one issue against the current key when
 * the path is not a regular file.
 */
package org.renvano.internal.encryption.validator;

import java.io.File;

import org.apache.ignite3.configuration.validation.ValidationContext;
import org.apache.ignite3.configuration.validation.ValidationIssue;
import org.apache.ignite3.configuration.validation.Validator;

/**
 * Validator of {@link FileExists}.
 */
public class FileExistsValidatorImpl implements Validator<FileExists, String> {
    /** Stateless, so one shared instance serves every validation. */
    public static final FileExistsValidatorImpl INSTANCE = new FileExistsValidatorImpl();

    @Override
    public void validate(FileExists annotation, ValidationContext<String> ctx) {
        String path = ctx.getNewValue();

        // A directory fails too, since isFile is false for it; a null path fails with "null" in
        // the message.
        if (path == null || !new File(path).isFile()) {
            ctx.addIssue(new ValidationIssue(ctx.currentKey(), "File \"" + path + "\" does not exist"));
        }
    }
}
