/*
 * Read-only holder for a template's id and title. The values are set once in the constructor, and
 * Jackson's field visibility setting lets it serialize the private fields directly.
 */
package com.zaldaria.confluence.forums.view.beans.template;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TemplateView {
    private Long templateId;
    private String templateTitle;

    public TemplateView(Long id, String title) {
        this.templateId = id;
        this.templateTitle = title;

    }

    public Long getTemplateId() {
        return this.templateId;
    }

    public String getTemplateTitle() {
        return this.templateTitle;
    }
}
