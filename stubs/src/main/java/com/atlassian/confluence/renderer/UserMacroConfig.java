// Stand-in for the host: a macro an administrator wrote as a template.
package com.atlassian.confluence.renderer;

public class UserMacroConfig {
    private String name;
    private String template;

    public UserMacroConfig() { }

    public UserMacroConfig(String name, String template) {
        this.name = name;
        this.template = template;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getTemplate() { return template; }

    public void setTemplate(String template) { this.template = template; }
}
