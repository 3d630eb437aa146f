/*
 * Accepts a set of data item names only when it is non-empty and the data type manager reports
 * types for those names. Otherwise it fails with the invalid-criteria key and the detail
 * dataItemNames.
 */
package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.model.datatypes.DataTypeManager;
import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.service.validation.Validator;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataItemsCriteriaValidator implements Validator<Set<String>> {
    private final DataTypeManager dataTypeManager;

    @Autowired
    public DataItemsCriteriaValidator(DataTypeManager dataTypeManager) {
        this.dataTypeManager = dataTypeManager;
    }

    @Override
    public ValidationReport validate(Set<String> dataItems) {
        // The emptiness check comes first, so a null or empty set never reaches hasDataItemTypes.
        if (CollectionUtils.isEmpty(dataItems) || !dataTypeManager.hasDataItemTypes(dataItems)) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "dataItemNames");
        }

        return ValidationReport.success();
    }
}
