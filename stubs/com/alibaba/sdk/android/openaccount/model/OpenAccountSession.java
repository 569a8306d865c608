// Sign-in stand-in: OpenAccount's session: the user, the extra account info the app shows
// ("openaccount_other_info" with displayName when set, and mobile), and the sign-in token.
package com.alibaba.sdk.android.openaccount.model;

import java.util.HashMap;
import java.util.Map;

public class OpenAccountSession {
    private final String token;
    private final User user;
    private final Map<String, Object> otherInfo = new HashMap<>();

    public OpenAccountSession(String token, String userId, String loginId, String displayName, String mobile) {
        this.token = token;
        this.user = new User();
        this.user.id = userId;
        Map<String, Object> info = new HashMap<>();
        if (displayName != null) {
            info.put("displayName", displayName);
        }
        info.put("mobile", mobile);
        info.put("loginId", loginId);
        otherInfo.put("openaccount_other_info", info);
    }

    public User getUser() { return user; }

    public Map<String, Object> getOtherInfo() { return otherInfo; }

    public String getToken() { return token; }

    public String getLoginId() {
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) otherInfo.get("openaccount_other_info");
        return (String) info.get("loginId");
    }
}
