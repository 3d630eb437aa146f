/*
 * Renders a stored mail into a page as HTML. execute takes the mail id from the first unnamed
 * macro parameter and checks that the current user may view the mail. It then fills a Velocity
 * context with the mail's fields under keys starting with M, which the includemail.vm template
 * reads. The excerpt, body and unquoted summary text go through the injected sub-renderer, and the
 * body is also converted to wiki markup. The sub-renderer, managers and converter must be set
 * through the setters before execute runs, since it uses them without checks.
 */
package com.zaldaria.confluence.mailtools;

import com.atlassian.confluence.mail.Mail;
import com.atlassian.confluence.mail.MailContentManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.renderer.wysiwyg.WysiwygConverter;

import java.util.Map;

import org.dom4j.io.SAXReader;

public class IncludeMailMacro extends BaseMacro
{
    private MailContentManager mailContentManager;

    private PermissionManager permissionManager;

    
    private WysiwygConverter wysiwygConverter;

    private static SAXReader reader = new SAXReader();

    protected SubRenderer subRenderer;

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        // Parameter "0" is the first unnamed macro argument and must be a decimal number; a
        // missing or non-numeric value makes parseLong throw NumberFormatException instead of
        // returning the error text below.
        long id = Long.parseLong((String) parameters.get("0"));
        Mail mail = mailContentManager.getMailById(id);
        // A missing mail and one the user may not view return the same message, written into the
        // page in place of the mail.
        if(mail == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, mail))
        {
            return "ERROR: unable to locate mail for id '" + id + "'";
        }
        // render with the velocity
        Map velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("Mcanonicalsubject", mail.getCanonicalSubject());
        velocityContext.put("Mcreated", mail.getCreationDate());
        velocityContext.put("Mdisplayablecaononicalsubject", mail.getDisplayableCanonicalSubject());
        velocityContext.put("Mdisplayablesubject", mail.getDisplayableSubject());
        String excerpt = mail.getExcerpt();
        // SIMPLE_TEXT rendering is applied to the excerpt, the body and the unquoted summary, each
        // with the page's own render context.
        String renderedExcerpt = subRenderer.render(excerpt, renderContext, RenderMode.SIMPLE_TEXT);
        velocityContext.put("Mexcerpt", renderedExcerpt);
        velocityContext.put("Mfrom", mail.getFrom());
        velocityContext.put("MinReplyto", mail.getInReplyTo());
        String messageBody = mail.getMessageBody();
        String renderedBody = subRenderer.render(messageBody, renderContext, RenderMode.SIMPLE_TEXT);
        velocityContext.put("Mbody", renderedBody);
        // The two replacements cut any text before the first '<' and after the last '>', so the
        // converter gets markup only; for example "Hi <p>x</p> bye" becomes "<p>x</p>". A body
        // with no '<' at all is removed entirely by the first replacement.
        String trimmedBody = messageBody.replaceAll("\\A[^<]+", "");
        trimmedBody = trimmedBody.replaceAll("[^>]+\\Z", "");
        // The wiki form is built from the raw message body, not from renderedBody, so Mbody and
        // Mwikibody can differ.
        String wikiBody = wysiwygConverter.convertXHtmlToWikiMarkup(trimmedBody);
        velocityContext.put("Mwikibody", wikiBody);
        velocityContext.put("Mid", mail.getMessageId());
        velocityContext.put("Mto", mail.getRecipients());
        velocityContext.put("Msent", mail.getSentDate());
        velocityContext.put("Msubject", mail.getSubject());
        velocityContext.put("Mtitle", mail.getTitle());
        velocityContext.put("Mtype", mail.getType());
        String unquoted = mail.getUnquotedTextForSummary();
        String renderedUnquoted = subRenderer.render(unquoted, renderContext, RenderMode.SIMPLE_TEXT);
        velocityContext.put("Munquoted", renderedUnquoted);
        velocityContext.put("Murlpath", mail.getUrlPath());
        return VelocityUtils.getRenderedTemplate("templates/macros/includemail.vm", velocityContext);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.atlassian.renderer.v2.macro.Macro#isInline()
     */
    public boolean isInline()
    {
        // Returning false makes the output a block element rather than part of a paragraph.
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.atlassian.renderer.v2.macro.Macro#hasBody()
     */
    public boolean hasBody()
    {
        // The macro takes no body; everything comes from the id parameter, so the NO_RENDER mode
        // below has nothing to act on.
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.atlassian.renderer.v2.macro.Macro#getBodyRenderMode()
     */
    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }
    // Property Injection
    
    /**
     * @param subrenderer the subRenderer to set
     */
    public void setSubRenderer(SubRenderer subrenderer)
    {
        this.subRenderer = subrenderer;
    }
    
    /**
     * @param mailContentManager the mailContentManager to set
     */
    public void setMailContentManager(MailContentManager mailContentManager)
    {
        this.mailContentManager = mailContentManager;
    }
    /**
     * @param permissionManager the permissionManager to set
     */
    public void setPermissionManager(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }
    /**
     * @param wysiwygConverter the wysiwygConverter to set
     */
    public void setWysiwygConverter(WysiwygConverter wysiwygConverter)
    {
        this.wysiwygConverter = wysiwygConverter;
    }

}
