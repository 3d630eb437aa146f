/*
 * Exposes a per-user flag store over REST for the dialogs named in DIALOG_NAMES. A GET reads the
 * current user's string property and a POST writes it, both through UserDetailsManager for the
 * user in AuthenticatedUserThreadLocal. Names outside the list are never read or written.
 */
package com.zaldaria.confluence.forums.controller.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/discovery")
@Consumes({"application/json"})
@Produces({"application/json"})
public class ForumDiscoveryResource {

    // These are the allowed property names. The request name is lowercased only for this check, so
    // 'New-Header-Seen' passes, but the property is read or stored under the casing the caller
    // sent.
    private static final List<String> DIALOG_NAMES = Arrays.asList("forum-palette-seen", "new-header-seen");

    private final UserDetailsManager userDetailsManager;

    @Inject
    public ForumDiscoveryResource(@ComponentImport UserDetailsManager userDetailsManager) {
        this.userDetailsManager = userDetailsManager;
    }

    @GET
    @Path("/{property}")
    public Response getUserProperty(@PathParam("property") String property) throws EntityException {
        if (DIALOG_NAMES.contains(property.toLowerCase())) {
            return Response.ok(userDetailsManager.getStringProperty(AuthenticatedUserThreadLocal.get(), property)).build();
        }
        // Any other name answers 200 with false rather than with an error.
        return Response.ok(false).build();
    }

    @POST
    @Path("/{property}/{value}")
    public Response setUserProperty(@PathParam("property") String property, @PathParam("value") String value) throws EntityException {

        if (DIALOG_NAMES.contains(property.toLowerCase())) {
            userDetailsManager.setStringProperty(AuthenticatedUserThreadLocal.get(), property, value);
            return Response.ok().build();
        }

        // A rejected name gets a 304 status and nothing is stored.
        return Response.notModified("Unable to set discovery popup preference. Property value not allowed").build();

    }
}
