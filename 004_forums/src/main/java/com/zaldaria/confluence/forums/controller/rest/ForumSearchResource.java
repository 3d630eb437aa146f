/*
 * Serves forum search over REST: topic and content searches, recent forums, the forum-header
 * setting, and a per-space check of whether every page is a forum. Search criteria are first
 * checked by ForumSearchValidationManager, and a failing report becomes a 412 with localized text.
 * Criteria that pass go to ForumSearchManager, and an InvalidSearchQueryException it throws
 * becomes a 400 through invalidSearchResponse. The class is annotated for unrestricted access, so
 * the space endpoint does its own VIEW permission check.
 */
package com.zaldaria.confluence.forums.controller.rest;

import com.zaldaria.confluence.forums.service.PageStatusManager;
import com.zaldaria.confluence.forums.service.search.ForumSearchManager;
import com.zaldaria.confluence.forums.service.search.exception.InvalidSearchQueryException;
import com.zaldaria.confluence.forums.service.validation.ForumSearchValidationManager;
import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.view.beans.search.content.ContentSearchCriteria;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchCriteria;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchResults;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.api.security.annotation.UnrestrictedAccess;
import com.atlassian.sal.api.message.I18nResolver;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

@Path("/search")
@UnrestrictedAccess
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Controller
public class ForumSearchResource {

    // Used only by areAllPagesForums, to resolve the space, check VIEW and list its pages.
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;

    private final PageStatusManager pageStatusManager;
    private final ForumSearchManager forumSearchManager;
    private final ForumSearchValidationManager validationManager;
    private final I18nResolver i18nResolver;

    @Inject
    public ForumSearchResource(ForumSearchManager forumSearchManager,
                               ForumSearchValidationManager validationManager,
                               PageManager pageManager, SpaceManager spaceManager,
                               PageStatusManager pageStatusManager,
                               I18nResolver i18nResolver, PermissionManager permissionManager) {
        this.forumSearchManager = forumSearchManager;
        this.validationManager = validationManager;
        this.i18nResolver = i18nResolver;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.pageStatusManager = pageStatusManager;
        this.permissionManager = permissionManager;
    }

    // This endpoint is allowed while the instance is read-only. Empty-bean failure is disabled, so
    // a results object with no serializable properties is written out instead of raising an error.
    @POST
    @Path("/topics")
    @ReadOnlyAccessAllowed
    @JacksonFeatures(serializationDisable = SerializationFeature.FAIL_ON_EMPTY_BEANS)
    public Response searchTopics(TopicSearchCriteria searchCriteria) {
        ValidationReport validationReport = validationManager.validateSearchCriteria(searchCriteria);
        if (validationReport.isFailure()) {
            // Validation runs before any search, so rejected criteria never reach the search
            // manager.
            return Response.status(Response.Status.PRECONDITION_FAILED).entity(
                    validationReport.buildResponse(i18nResolver)).build();
        }

        try {
            TopicSearchResults topicSearchResults = forumSearchManager.searchTopics(searchCriteria);
            return Response.ok(topicSearchResults).build();
        } catch (InvalidSearchQueryException e) {
            // The criteria's toString becomes the argument of the localized error message.
            return invalidSearchResponse(searchCriteria.toString());
        }
    }

    @POST
    @Path("/content")
    public Response searchContent(ContentSearchCriteria searchCriteria) {
        ValidationReport criteriaValidation = validationManager.validateSearchCriteria(searchCriteria);

        if (criteriaValidation.isFailure()) {
            return Response.status(Response.Status.PRECONDITION_FAILED).entity(criteriaValidation.buildResponse(i18nResolver)).build();
        }

        try {
            // FORUM content runs a forum search. Every other content type, including a null one,
            // falls back to the topic search with the same criteria.
            if (ContentSearchCriteria.ContentType.FORUM.equals(searchCriteria.getContentType())) {
                return Response.ok(forumSearchManager.searchForums(searchCriteria)).build();
            } else {
                return Response.ok(forumSearchManager.searchTopics(searchCriteria)).build();
            }
        } catch (InvalidSearchQueryException e) {
            return invalidSearchResponse(searchCriteria.toString());
        }
    }

    @GET
    @Path("/recentForums")
    public Response recentForums() {
        try {
            return Response.ok(forumSearchManager.getRecentForums()).build();
        } catch (InvalidSearchQueryException e) {
            // There are no criteria to echo here, so the message argument is the fixed text No
            // Forums.
            return invalidSearchResponse("No Forums");
        }
    }

    @GET
    @Path("/isForumHeaderOn")
    public Response isForumHeaderOn() {
        // Returns the manager's answer as the body, with no validation or permission check in this
        // method.
        return Response.ok(forumSearchManager.isForumHeaderOn()).build();
    }

    @GET
    @Path("/areAllPagesForums/{spaceKey}")
    public Response areAllPagesForums(@PathParam("spaceKey") String spaceKey) {
        // A space the caller may not view is answered as one that does not exist.
        if (spaceManager.getSpace(spaceKey) == null
                || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, spaceManager.getSpace(spaceKey))) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Loads every page id of the space and then the pages themselves, so the cost grows with
        // the space's page count. The space is looked up again by key at each use.
        List<AbstractPage> abstractPages = pageManager.getAbstractPages(pageManager.getPageIds(spaceManager.getSpace(spaceKey)));
        return Response.ok(pageStatusManager.areAllPagesForums(abstractPages)).build();
    }

    // Builds a 400 whose body is the localized invalid-query text. The cast to Serializable makes
    // the call match the getText overload that takes message arguments, so messageArgs fills the
    // first placeholder.
    private Response invalidSearchResponse(String messageArgs) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(i18nResolver
                        .getText("com.zaldaria.confluence.restforum.resource.invalid.search.query",
                                (Serializable) messageArgs
                        ))
                .build();
    }

}
