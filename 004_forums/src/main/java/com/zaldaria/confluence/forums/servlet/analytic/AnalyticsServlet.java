package com.zaldaria.confluence.forums.servlet.analytic;

import com.zaldaria.confluence.forums.model.AnalyticServiceStateModel;
import com.zaldaria.confluence.forums.service.analytic.ForumsAnalyticService;
import com.google.gson.Gson;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet is the service provider of analytic requests within Confluence.
 * <p>
 *     These requests have the following characteristics:
 * </p>
 * <ul>
 *     <li>They are of either a GET or PUT nature</li>
 *     <li>They are governed by the {@link AnalyticsServletFilter}</li>
 *     <li>They are sought out by sending the request to the servlet name
 *     that is registered in Confluence</li>
 * </ul>
 */
public class AnalyticsServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsServlet.class);

    /**
     * One Gson instance is shared by every request this servlet handles.
     */
    private Gson gson = new Gson();
    private ForumsAnalyticService forumsAnalyticService;

    /**
     * Initialises the servlet with the service provider to
     * make the appropriate service calls as needed.
     *
     * @param forumsAnalyticService provider of service for
     *                              the analytics of Zaldaria Forums.
     */
    public AnalyticsServlet(ForumsAnalyticService forumsAnalyticService) {
        this.forumsAnalyticService = forumsAnalyticService;
    }

    /**
     * This {@code HTTP/GET} method is meant to provide
     * the current state of Zaldaria Forum Analytics Enablement
     * state. The data provided in the response is as follows:
     * <ul>
     *     <li>Serialisation Type: {@code JSON}</li>
     *     <li>Response Codes: {@code HTTP 200 OK}</li>
     * </ul>
     *
     * <p>
     *     <b>Data Structure:</b>
     *     <pre>
     *         {
     *             <b>analyticsStateEnabled</b>: [TRUE|FALSE]
     *         }
     *     </pre>
     * </p>
     *
     * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Content type, encoding and cache headers come from AnalyticsServletFilter, which runs
        // before this method; the body is only the serialised state model.
        response.setStatus(HttpServletResponse.SC_OK);
        response.getWriter().write(gson.toJson(
           new AnalyticServiceStateModel(forumsAnalyticService.isZaldariaAnalyticsEnabled())
        ));
    }

    /**
     * This {@code HTTP/PUT} method is meant to provide
     * the ability to enable or disable Zaldaria Forum Analytics.
     * The data received is as follows:
     * <ul>
     *     <li>Serialisation Type: {@code JSON}</li>
     *     <li>Response Codes: {@code HTTP 200 OK}</li>
     * </ul>
     *
     * <p>
     *     <b>Data Structure:</b>
     *     <pre>
     *         {
     *             <b>analyticsStateEnabled</b>: [TRUE|FALSE]
     *         }
     *     </pre>
     * </p>
     *
     * @see HttpServlet#doPut(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) {
        try {
            // An empty body makes fromJson return null, which is answered with a client error;
            // malformed JSON throws an unchecked JsonSyntaxException, which the IOException handler
            // below does not catch.
            AnalyticServiceStateModel stateModel = gson.fromJson(request.getReader(), AnalyticServiceStateModel.class);
            if (stateModel == null) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            boolean analyticsState = stateModel.isAnalyticsStateEnabled();

            if (analyticsState) {
                forumsAnalyticService.enable();
            } else {
                forumsAnalyticService.disable();
            }
        } catch (IOException e) {
            // A failed read is logged and answered with a server error status, and the analytics state
            // stays as it was.
            LOG.error("An unrecoverable error occurred whilst trying to update the service status in the user interface", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }
}
