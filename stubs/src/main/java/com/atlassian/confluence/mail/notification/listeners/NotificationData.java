// Stand-in for the host: what a notification mail holds before it is sent.
package com.atlassian.confluence.mail.notification.listeners;

import com.atlassian.user.User;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public class NotificationData {
    private final User modifier;
    private final Map<String, Object> context = new HashMap<>();
    private Predicate<User> permissionsCheck = user -> true;
    private String subject;
    private String templateName;

    public NotificationData(User modifier) {
        this.modifier = modifier;
        context.put("modifier", modifier);
    }

    public User getModifier() { return modifier; }

    public void addToContext(String key, Object value) { context.put(key, value); }

    public Map<String, Object> getCommonContext() { return context; }

    public Predicate<User> getPermissionsCheck() { return permissionsCheck; }

    public void setPermissionsCheck(Predicate<User> permissionsCheck) { this.permissionsCheck = permissionsCheck; }

    public String getSubject() { return subject; }

    public void setSubject(String subject) { this.subject = subject; }

    public String getTemplateName() { return templateName; }

    public void setTemplateName(String templateName) { this.templateName = templateName; }
}
