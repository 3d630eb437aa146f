/*
 * Checks, for each non-blank space key, whether the user bound to the current thread may view the
 * space that the inherited getSpace returns for it, and combines a failure into one report for
 * each key that does not pass. Blank keys are skipped, and an empty set yields success.
 */
package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.service.impl.PermissionsSupport;
import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks that the current user has permission to view
 * the space associated with the key provided.
 */
@Component
public class SpacePermissionValidator extends AbstractSpaceKeyValidator {

    private final PermissionsSupport permissionsSupport;

    @Autowired
    public SpacePermissionValidator(final PermissionsSupport permissionsSupport,
                                    @ComponentImport SpaceManager spaceManager) {
        super(spaceManager);
        this.permissionsSupport = permissionsSupport;
    }

    @Override
    protected ValidationReport validateSpaceKeys(final Set<String> spaceKeys) {
        ValidationReport report = ValidationReport.success();

        for (String spaceKey : spaceKeys) {
            // The user is read from AuthenticatedUserThreadLocal on every pass, so the result
            // depends on which user is bound to the calling thread.
            if (StringUtils.isNotBlank(spaceKey) &&
                !permissionsSupport.hasViewSpacePermission(AuthenticatedUserThreadLocal.get(), getSpace(spaceKey))) {
                // The failure carries no argument, so failures for different keys all have the
                // same reason and do not say which space was refused.
                report = ValidationReport.combineAll(report,
                        ValidationReport.failure()
                                .withReason("com.zaldaria.confluence.restforum.macro.no.permission")
                );
            }
        }

        return report;
    }
}
