// Stand-in for the host: the captcha of forms; the stand-in host asks for none, and the parts only
// hand this bean to their templates.
package com.atlassian.confluence.security;

public class CaptchaManager {
}
