// Stand-in for the host: the mail accounts of each space, held in memory for one run; the
// stand-in fetches no mail from them.
package com.atlassian.confluence.mail;

import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MailAccountManager {
    /** Space key to its accounts. */
    private final Map<String, List<PopMailAccount>> accounts = new LinkedHashMap<>();

    /** The space's accounts; no space has none. */
    public List<PopMailAccount> getMailAccounts(Space space) {
        return new ArrayList<>(space == null ? List.of() : accounts.getOrDefault(space.getKey(), new ArrayList<>()));
    }

    public void addMailAccount(Space space, PopMailAccount account) {
        accounts.computeIfAbsent(space.getKey(), k -> new ArrayList<>()).add(account);
    }
}
