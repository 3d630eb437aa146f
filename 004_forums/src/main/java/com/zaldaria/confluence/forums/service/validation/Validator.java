package com.zaldaria.confluence.forums.service.validation;

/**
 * A component used to validate an object.
 *
 * @param <T> the type of object to be validated.
 */
public interface Validator<T> {
    /**
     * Performs the object validation.
     *
     * @param toValidate the object to validate.
     * @return the validation report
     */
    ValidationReport validate(T toValidate);
}
