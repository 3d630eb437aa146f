/*
 * Reports each non-blank space key in the set for which the inherited getSpace lookup returns
 * null, combining one failure that names the key into a single running report; blank keys are
 * skipped, and an empty set yields success.
 */
package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpaceKeyCriteriaValidator extends AbstractSpaceKeyValidator {

    @Autowired
    public SpaceKeyCriteriaValidator(@ComponentImport SpaceManager spaceManager) {
        super(spaceManager);
    }

    @Override
    protected ValidationReport validateSpaceKeys(final Set<String> spaceKeys)
    {
        ValidationReport report = ValidationReport.success();

        // The loop does not stop at the first miss, so for keys {"A", "", "B"} where neither A nor
        // B has a space, both are combined in as failures and the blank key is ignored.
        for (String spaceKey : spaceKeys) {
            if (StringUtils.isNotBlank(spaceKey) && getSpace(spaceKey) == null) {
                report = ValidationReport.combineAll(report,
                        ValidationReport.failure()
                                .withReason("com.zaldaria.confluence.restforum.resource.invalid.space.key", spaceKey)
                );
            }
        }

        return report;
    }
}
