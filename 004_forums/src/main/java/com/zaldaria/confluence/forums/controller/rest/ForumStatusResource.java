/*
 * Reads and changes the forum state of single pages over REST: sticky and locked flags, the
 * combined status, turning a page into a topic or a forum, and clearing topic marks from its
 * children. Each path id is resolved through getPageById, which yields null for anything that is
 * not a plain digit string or does not fit a long. The read and flag-change endpoints pass that
 * page, null included, to ForumStatusValidationManager and answer 412 when its report fails. The
 * structural endpoints only test for null or type and answer 400 with the localized invalid-query
 * text.
 */
package com.zaldaria.confluence.forums.controller.rest;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.PageStatusManager;
import com.zaldaria.confluence.forums.service.search.ForumSearchManager;
import com.zaldaria.confluence.forums.service.search.exception.InvalidSearchQueryException;
import com.zaldaria.confluence.forums.service.validation.ForumStatusValidationManager;
import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.view.beans.ForumStatusUpdate;
import com.zaldaria.confluence.forums.view.beans.Status;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchCriteria;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.api.security.annotation.UnrestrictedAccess;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/pages")
@Produces({MediaType.APPLICATION_JSON})
public class ForumStatusResource {

    private final PageManager pageManager;
    private final I18nResolver i18nResolver;
    private final PageStatusManager pageStatusManager;
    private final ForumStatusValidationManager validationManager;
    private final ForumSearchManager forumSearchManager;
    private final ForumManager forumManager;

    @Inject
    public ForumStatusResource(PageManager pageManager,
                               PageStatusManager pageStatusManager,
                               @ComponentImport I18nResolver i18nResolver,
                               ForumStatusValidationManager validationManager,
                               ForumSearchManager forumSearchManager,
                               ForumManager forumManager) {
        this.pageManager = pageManager;
        this.i18nResolver = i18nResolver;
        this.pageStatusManager = pageStatusManager;
        this.validationManager = validationManager;
        this.forumSearchManager = forumSearchManager;
        this.forumManager = forumManager;
    }

    @GET
    @Path("/{pageId}/sticky")
    public Response getStickyStatus(@PathParam("pageId") String pageId) {
        AbstractPage abstractPage = getPageById(pageId);

        ValidationReport viewStatusReport = validationManager.validateViewPageStatusAction(abstractPage);
        if (viewStatusReport.isSuccess()) {
            return Response.ok(pageStatusManager.getStickyStatus(abstractPage)).build();
        }
        return validationFailed(viewStatusReport);
    }

    // This is the only endpoint here marked for unrestricted access. It takes no page and returns
    // the manager's summary as it is.
    @GET
    @UnrestrictedAccess
    @Path("/forumsummary")
    public Response getForumSummary() {
        return Response.ok(forumManager.getForumSummaryNotification()).build();
    }

    @POST
    @Path("/{pageId}/makeTopic")
    public Response makeTopic(@PathParam("pageId") String pageId) {
        AbstractPage abstractPage = getPageById(pageId);
        // Unknown or malformed ids stop here. An existing page of any AbstractPage subtype is
        // passed on.
        if (abstractPage == null) {
            return invalidSearchResponse("Page with id " + pageId + " not found");
        }
        forumManager.addTopic(abstractPage);
        return Response.ok().build();
    }

    @POST
    @Path("/{pageId}/markasforum")
    public Response markAsForum(@PathParam("pageId") String pageId) {
        AbstractPage abstractPage = getPageById(pageId);
        // The instanceof test rejects both null and any AbstractPage that is not a Page, so each
        // case answers with the same not-found text.
        if (!(abstractPage instanceof Page)) {
            return invalidSearchResponse("Page with id " + pageId + " not found");
        }
        forumManager.createForum((Page) abstractPage);
        return Response.ok().build();
    }

    @POST
    @Path("/{pageId}/unmarkChildrenAsTopic")
    public Response unmarkChildrenAsTopic(@PathParam("pageId") String pageId) {
        AbstractPage abstractPage = getPageById(pageId);

        // The page goes to the manager's unmarkChildrenAsTopic. A missing page falls through to
        // the 400 below.
        if (abstractPage != null) {
            forumManager.unmarkChildrenAsTopic(abstractPage);
            return Response.ok().build();
        }

        return invalidSearchResponse("Page with id " + pageId + " not found");
    }

    @POST
    @Path("/{pageId}/sticky/{stickyFlag}")
    public Response updateStickyStatus(@PathParam("pageId") String pageId,
                                       @PathParam("stickyFlag") String stickyFlag) {
        AbstractPage abstractPage = getPageById(pageId);
        // Validation receives the page even when getPageById returned null, so the validator
        // decides how a missing page is reported.
        ValidationReport makeStickyReport = validationManager.validateUpdateStickyAction(abstractPage);

        if (makeStickyReport.isSuccess()) {
            // parseBoolean gives true only for "true" in any case, so "yes", "1" or any other text
            // sets the flag to false.
            pageStatusManager.updateStickyStatus(abstractPage, Boolean.parseBoolean(stickyFlag));
            return Response.ok().build();
        }

        return validationFailed(makeStickyReport);
    }

    @GET
    @Path("/{pageId}/locked")
    public Response getLockedStatus(@PathParam("pageId") String pageId) {
        AbstractPage abstractPage = getPageById(pageId);

        ValidationReport viewStatusReport = validationManager.validateViewPageStatusAction(abstractPage);

        if (viewStatusReport.isSuccess()) {
            return Response.ok(pageStatusManager.getLockedStatus(abstractPage)).build();
        }

        return validationFailed(viewStatusReport);
    }

    @POST
    @Path("/{pageId}/locked/{lockedFlag}")
    public Response updateLockingStatus(@PathParam("pageId") String pageId,
                                        @PathParam("lockedFlag") String lockedFlag) {

        AbstractPage abstractPage = getPageById(pageId);
        ValidationReport lockingPageReport = validationManager.validateUpdateLockingAction(abstractPage);

        if (lockingPageReport.isSuccess()) {
            // Parsing works as for the sticky flag: only "true", ignoring case, passes true, and
            // anything else passes false.
            pageStatusManager.updateLockedStatus(abstractPage, Boolean.parseBoolean(lockedFlag));
            return Response.ok().build();
        }

        return validationFailed(lockingPageReport);
    }

    @GET
    @Path("/{pageId}/status")
    public Response getStatus(@PathParam("pageId") String pageId) {
        AbstractPage abstractPage = getPageById(pageId);

        ValidationReport viewStatusReport = validationManager.validateViewPageStatusAction(abstractPage);
        if (viewStatusReport.isSuccess()) {
            // The manager's PageStatus is converted through Status.from before serialization, so
            // the JSON has the shape of Status.
            PageStatusManager.PageStatus pageStatus = pageStatusManager.getPageStatus(abstractPage);
            return Response.ok(Status.from(pageStatus)).build();
        }

        return validationFailed(viewStatusReport);
    }

    @POST
    @Path("/forum/status")
    public Response getForumStatusUpdate(TopicSearchCriteria searchCriteria) {
        try {
            ForumStatusUpdate forumStatusUpdate = forumSearchManager.getForumStatusUpdate(searchCriteria);
            return Response.ok(forumStatusUpdate).build();
        } catch (InvalidSearchQueryException e) {
            return invalidSearchResponse(searchCriteria.toString());
        }
    }

    // Shared 412 reply for every failed page-status validation, with the report rendered through
    // the resolver.
    private Response validationFailed(ValidationReport report) {
        return Response.status(Response.Status.PRECONDITION_FAILED)
                .entity(report.buildResponse(i18nResolver))
                .build();
    }

    // Returns null instead of throwing for bad ids. isNumeric accepts only digits, so "-5", "1.0"
    // and null all give null. An empty string counts as numeric for this StringUtils but then
    // fails parsing. "99999999999999999999" passes isNumeric but overflows a long, and the caught
    // NumberFormatException again gives null. A valid id that the page manager cannot find yields
    // whatever the manager returns.
    private AbstractPage getPageById(String pageId) {
        if (StringUtils.isNumeric(pageId)) {
            try {
                return pageManager.getAbstractPage(Long.parseLong(pageId));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return null;
    }

    // Same 400 builder as in the search resource, but here it also carries the not-found messages
    // of the page endpoints.
    private Response invalidSearchResponse(String messageArgs) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(i18nResolver
                        .getText("com.zaldaria.confluence.restforum.resource.invalid.search.query",
                                (Serializable) messageArgs))
                .build();
    }
}
