package org.renvano.internal.license;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Information holder about license errors or warnings.
 */
public class LicenseViolationInfo {
    /** Violation messages. */
    private final Collection<String> errMsgs = new ArrayList<>();

    /**
     * Adds message.
     *
     * @param errMsg Error message.
     * @return The current instance.
     */
    public LicenseViolationInfo addErrorMessage(String errMsg) {
        errMsgs.add(errMsg);

        return this;
    }

    /** Generates error message. */
    public String formatViolationMessage() {
        StringBuilder sb = new StringBuilder();

        sb.append("License violation detected:\n");

        int cnt = 0;

        for (String msg : errMsgs) {
            sb.append("  ^-- ").append(msg);

            cnt++;

            // A newline goes between messages but not after the last one. With no messages, only
            // the header is returned.
            if (cnt < errMsgs.size()) {
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    /** Returns collection of errors. */
    public Collection<String> getErrorMessages() {
        // Returns the internal list itself, not a copy, so changes made by callers affect this
        // holder.
        return errMsgs;
    }
}
