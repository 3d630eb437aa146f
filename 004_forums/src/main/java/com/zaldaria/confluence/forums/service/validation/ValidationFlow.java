/*
 * Fluent builder that runs a chain of validators against values and folds their reports into one.
 * validationFlow() creates a fresh flow whose report starts as success. Each validate(x).with(v)
 * or andThen(x).with(v) runs v on x and merges its report, and andReport() returns the merged
 * result. Steps after a failure are skipped unless the flow was created with continueOnFailure
 * true, in which case every step runs and all reasons accumulate.
 */
package com.zaldaria.confluence.forums.service.validation;

public class ValidationFlow {
    private final boolean continueOnFailure;

    private final StartValidationStep startValidationStep;

    private final RepeatValidationStep repeatValidationStep;

    private ValidationReport validationReport;

    private ValidationFlow(boolean continueOnFailure) {
        this.startValidationStep = new StartValidationStep();
        this.repeatValidationStep = new RepeatValidationStep();
        this.validationReport = ValidationReport.success();
        this.continueOnFailure = continueOnFailure;
    }

    /**
     * Default mode: stop running validators at the first failing step.
     */
    public static StartValidationStep validationFlow() {
        return validationFlow(false);
    }

    public static StartValidationStep validationFlow(boolean continueOnValidationFailure) {
        return new ValidationFlow(continueOnValidationFailure)
                .getStartValidationStep();
    }

    public StartValidationStep getStartValidationStep() {
        return startValidationStep;
    }

    public RepeatValidationStep getRepeatValidationStep() {
        return repeatValidationStep;
    }

    public ValidationReport getValidationReport() {
        return validationReport;
    }

    /**
     * Checked before each validator call. With continueOnFailure false, one failure turns every
     * later with() into a no-op, but with() still returns the repeat step so the call chain can
     * reach andReport().
     */
    private boolean isNextStepAvailable() {
        return continueOnFailure || validationReport.isSuccess();
    }

    private ValidationFlow updateValidationReport(ValidationReport validationReport) {
        this.validationReport = this.validationReport.combinedWith(validationReport);
        return this;
    }

    public class StartValidationStep {
        public <T> ValidatorInvoker<T> validate(T toValidate) {
            return new ValidatorInvoker<>(toValidate);
        }
    }

    public class RepeatValidationStep {
        public <T> ValidatorInvoker<T> andThen(T toValidate) {
            return new ValidatorInvoker<>(toValidate);
        }

        public ValidationReport andReport() {
            return ValidationFlow.this.getValidationReport();
        }
    }

    public class ValidatorInvoker<T> {
        private final T toValidate;

        public ValidatorInvoker(T toValidate) {
            this.toValidate = toValidate;
        }

        public RepeatValidationStep with(Validator<T> validator) {
            if (isNextStepAvailable()) {
                ValidationReport report = validator.validate(toValidate);
                updateValidationReport(report);
            }

            return getRepeatValidationStep();
        }
    }
}
