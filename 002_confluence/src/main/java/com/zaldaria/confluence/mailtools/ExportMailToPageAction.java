/*
 * Turns a stored mail into a new child page of a given parent page. The request supplies spaceKey,
 * mailId and parentId through the bean setters. execute checks them one after another and stops at
 * the first failure with an action error and ERROR. On success it renders the mail through a
 * Velocity template, picks a title not yet used in the space and copies the attachments when
 * allowed. It then saves the page, hangs it under the parent and exposes the new id through
 * getPageId.
 */
package com.zaldaria.confluence.mailtools;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.mail.Mail;
import com.atlassian.confluence.mail.MailContentManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

public class ExportMailToPageAction extends ConfluenceActionSupport
{
    private MailContentManager mailContentManager;

    private PermissionManager permissionManager;

    private PageManager pageManager;

    private SpaceManager spaceManager;

    private AttachmentManager attachmentManager;

    private String spaceKey;

    private long mailId;

    private long parentId;
    
    private long pageId;

    public String execute() throws MessagingException
    {
        // Only a null key is rejected here; any other key is passed on to the space lookup, which
        // decides whether it names a space.
        if(spaceKey == null)
        {
            addActionError("You MUST specify a spaceKey");
            return ERROR;
        }
        Space spc = spaceManager.getSpace(spaceKey);
        if(spc == null)
        {
            addActionError("Invalid spaceKey: " + spaceKey);
            return ERROR;
        }
        User user = AuthenticatedUserThreadLocal.getUser();
        // Page creation rights are checked on the space before the parent page or the mail are
        // looked up, so a user without them gets this error whatever the other ids are.
        if(!permissionManager.hasCreatePermission(user, spc, Page.class))
        {
            addActionError("You do not have permission to create pages within this space");
            return ERROR;
        }
        // parentId is a primitive long, so an unset request parameter leaves it at 0 and lands
        // here, as does any negative value.
        if(parentId < 1)
        {
            addActionError("You MUST specify a parent page");
            return ERROR;
        }
        Page parentPage = pageManager.getPage(parentId);
        if(parentPage == null)
        {
            addActionError("Unable to locate parent page using Id: " + parentId);
            return ERROR;
        }
        Mail mail = mailContentManager.getMailById(mailId);
        // A missing mail and a mail the user may not view produce the same message.
        if(mail == null || !permissionManager.hasPermission(user, Permission.VIEW, mail))
        {
            addActionError("unable to locate mail for id '" + mailId + "'");
            return ERROR;
        }
        // render with the velocity
        Map velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("mail", mail);
        // The creation date goes in as its toString form, so the template receives a ready-made
        // string rather than a date object.
        velocityContext.put("creationdate", mail.getCreationDate().toString());
        String content = VelocityUtils.getRenderedTemplate("templates/builder/macros/exportmailtopageaction.vm", velocityContext);
        // pick a title not yet used in the space
        String title = "Mail - " + mailId;
        // If the base title is taken, numbered suffixes are tried from 2 upward until a free one
        // is found; for mailId 42 with "Mail - 42" and "Mail - 42 (2)" taken, the page becomes
        // "Mail - 42 (3)".
        if(pageManager.getPage(spaceKey, title) != null)
        {
            int titleId = 2;
            while(pageManager.getPage(spaceKey, title + " (" + titleId + ")") != null)
            {
                titleId ++;
            }
            title = title + " (" + titleId + ")";
        }
        Page newPage = new Page();
        newPage.setTitle(title);
        newPage.setSpace(spc);
        newPage.setContent(content);
        // Attachments are copied only when the user holds the CREATEATTACHMENT space permission;
        // otherwise the page is created with its text alone and no error is reported.
        if(spacePermissionManager.hasPermission("CREATEATTACHMENT", spc, user))
        {
            List attachments = mail.getAttachments();
            Iterator iterator = attachments.iterator();
            while (iterator.hasNext())
            {
                Attachment mailAttachment = (Attachment) iterator.next();
                try
                {
                    InputStream mailAttachmentStream = mailAttachment.getContentsAsStream();
                    try
                    {
                        // A fresh Attachment is built from the mail attachment's name, type, size
                        // and comment, linked to the new page, then saved with the bytes read from
                        // the mail attachment's stream.
                        Attachment attachment = new Attachment(mailAttachment.getFileName(), mailAttachment.getContentType(), mailAttachment.getFileSize(), mailAttachment.getComment());
                        newPage.addAttachment(attachment);
                        attachmentManager.saveAttachment(attachment, null, mailAttachmentStream);
                    }
                    finally
                    {
                        // Closing in finally releases the stream even when saving the attachment
                        // throws.
                        mailAttachmentStream.close();
                    }
                }
                catch (IOException e)
                {
                    // A failing attachment is recorded as an action error, but the loop goes on
                    // with the rest, and the page is still saved and SUCCESS returned.
                    addActionError(e.getMessage());
                }
            }
        }
        // The page is saved after its attachments were handed to the attachment manager, and only
        // then added under the parent.
        pageManager.saveContentEntity(newPage, null);
        parentPage.addChild(newPage);
        // The id is read after saving; it is what getPageId reports to the result view.
        pageId = newPage.getId();
        return SUCCESS;
    }

    /**
     * @param permissionManager the permissionManager to set
     */
    public void setPermissionManager(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }

    /**
     * @param pageManager the pageManager to set
     */
    public void setPageManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    /**
     * @param spaceManager the spaceManager to set
     */
    public void setSpaceManager(SpaceManager spaceManager)
    {
        this.spaceManager = spaceManager;
    }

    /**
     * @param mailContentManager the mailContentManager to set
     */
    public void setMailContentManager(MailContentManager mailContentManager)
    {
        this.mailContentManager = mailContentManager;
    }

    /**
     * @param attachmentManager the attachmentManager to set
     */
    public void setAttachmentManager(AttachmentManager attachmentManager)
    {
        this.attachmentManager = attachmentManager;
    }
    
    // Bean Getters & Setters
    
    /**
     * @param spaceKey the spaceKey to set
     */
    public void setSpaceKey(String spaceKey)
    {
        this.spaceKey = spaceKey;
    }

    /**
     * @return the spaceKey
     */
    public String getSpaceKey()
    {
        return spaceKey;
    }

    /**
     * @param mailId the mailId to set
     */
    public void setMailId(long mailId)
    {
        this.mailId = mailId;
    }

    /**
     * @return the mailId
     */
    public long getMailId()
    {
        return mailId;
    }

    /**
     * @param parentId the parentId to set
     */
    public void setParentId(long parentId)
    {
        this.parentId = parentId;
    }

    /**
     * @return the parentId
     */
    public long getParentId()
    {
        return parentId;
    }

    /**
     * @return the pageId
     */
    public long getPageId()
    {
        return pageId;
    }
    
    
    
}
