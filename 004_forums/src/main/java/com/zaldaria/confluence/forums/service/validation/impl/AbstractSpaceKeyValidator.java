/*
 * Base for validators of a space-key string that may hold several keys. It rejects a blank string,
 * splits the rest into distinct non-empty keys, and hands that set to the subclass's
 * validateSpaceKeys. Subclasses can look spaces up through getSpace.
 */
package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.service.validation.Validator;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractSpaceKeyValidator implements Validator<String> {
    private static final Set<String> EMPTY_VALUES = Sets.newHashSet("", null);

    private final SpaceManager spaceManager;

    public AbstractSpaceKeyValidator(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    @Override
    public ValidationReport validate(String spaceKey) {
        if (StringUtils.isBlank(spaceKey)) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "spaceKey");
        }

        // Separators are commas or semicolons with any surrounding spaces. Duplicates collapse and
        // empty pieces are removed by the difference below: " a , b;;a " is trimmed, splits into
        // a, b, empty, a, and ends as {a, b}.
        Set<String> spaceKeys = Sets.newHashSet(spaceKey.trim().split("\\s*[,;]\\s*"));
        Set<String> filteredSpaceKeys = Sets.difference(spaceKeys, EMPTY_VALUES);
        return validateSpaceKeys(filteredSpaceKeys);
    }

    /**
     * Validates already filtered space keys.
     *
     * @param spaceKeys the space keys to validate
     * @return the validation report
     */
    protected abstract ValidationReport validateSpaceKeys(Set<String> spaceKeys);

    protected Space getSpace(String spaceKey) {
        return spaceManager.getSpace(spaceKey);
    }
}
