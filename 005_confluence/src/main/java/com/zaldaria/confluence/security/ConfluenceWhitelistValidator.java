/*
 * Spring component that answers outbound-whitelist questions by delegating to services imported
 * from the host. validateUrl parses the string into a URI and asks the outbound whitelist whether
 * it is allowed. isWhitelistEnabled reports whether whitelisting is switched on.
 */
package com.zaldaria.confluence.security;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.plugins.whitelist.WhitelistService;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceWhitelistValidator {

  private final WhitelistService whitelistService;
  private final OutboundWhitelist outboundWhitelist;

  @Autowired
  public ConfluenceWhitelistValidator(
      @ComponentImport WhitelistService whitelistService,
      @ComponentImport OutboundWhitelist outboundWhitelist) {
    this.whitelistService = whitelistService;
    this.outboundWhitelist = outboundWhitelist;
  }

  public boolean validateUrl(String url) throws URISyntaxException {
    // A malformed string throws URISyntaxException before any whitelist check is made.
    return outboundWhitelist.isAllowed(new URI(url));
  }

  public boolean isWhitelistEnabled() {
    return whitelistService.isWhitelistEnabled();
  }
}
