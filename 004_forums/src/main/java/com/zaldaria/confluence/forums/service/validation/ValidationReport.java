/*
 * Holds a success or failure status plus an insertion-ordered map from message keys to optional
 * message arguments, describing why input was rejected. Successes share a single instance that
 * withReason never changes, while each failure is built fresh and filled through withReason.
 * combinedWith merges two reports into either a new failure or the shared success. buildResponse
 * turns the collected reasons into localized text.
 */
package com.zaldaria.confluence.forums.service.validation;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Report with the validation status and failure reasons.
 */
public class ValidationReport {
    /**
     * Validation status enumeration.
     */
    public static enum ValidationStatus {SUCCESS, FAILURE}

    private static final ValidationReport SUCCESS = new ValidationReport(ValidationStatus.SUCCESS);

    private final Map<String, Serializable[]> reasons = new LinkedHashMap<>();
    private final ValidationStatus status;

    private ValidationReport(ValidationStatus status) {
        this.status = status;
    }

    public static ValidationReport success() {
        return SUCCESS;
    }

    public static ValidationReport failure() {
        return new ValidationReport(ValidationStatus.FAILURE);
    }

    public static ValidationReport combineAll(ValidationReport report1, ValidationReport report2, ValidationReport... validationReports) {
        ValidationReport validationReport = report1.combinedWith(report2);

        for (ValidationReport report : validationReports) {
            validationReport = validationReport.combinedWith(report);
        }

        return validationReport;
    }

    public boolean isSuccess() {
        return ValidationStatus.SUCCESS.equals(status);
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * Only failures take reasons, which keeps the shared SUCCESS instance empty. Blank keys are
     * ignored, the first arguments for a repeated key are kept, and an empty argument list is
     * stored as null.
     */
    public ValidationReport withReason(String messageKey, Serializable... args) {
        if (isFailure() &&
            StringUtils.isNotBlank(messageKey) &&
            !reasons.containsKey(messageKey)) {
            reasons.put(messageKey, ArrayUtils.isEmpty(args) ? null : args);
        }

        return this;
    }

    /**
     * Two successes give the shared SUCCESS. Otherwise a new failure receives this report's
     * reasons and then the other's, so for a key present in both, the other's arguments win while
     * the key keeps its first position.
     */
    public ValidationReport combinedWith(ValidationReport validationReport) {
        if (!validationReport.isFailure() && !this.isFailure()) {
            return SUCCESS;
        }

        ValidationReport report = new ValidationReport(ValidationStatus.FAILURE);
        report.reasons.putAll(this.getFailures());
        report.reasons.putAll(validationReport.getFailures());

        return report;
    }

    public String buildResponse(I18nResolver messageResolver) {
        StringBuilder builder = new StringBuilder();
        String separator = ",\n";

        // Each resolved text is preceded by the separator, and the leading separator is cut off
        // afterwards. Texts a and b give "a,\nb", and no reasons give an empty string.
        for (String key : reasons.keySet()) {
            builder.append(separator);

            if (reasons.get(key) != null) {
                builder.append(messageResolver.getText(key, reasons.get(key)));
            } else {
                builder.append(messageResolver.getText(key));
            }
        }

        return StringUtils.substring(builder.toString(), separator.length());
    }

    public Map<String, Serializable[]> getFailures() {
        return Collections.unmodifiableMap(reasons);
    }
}
