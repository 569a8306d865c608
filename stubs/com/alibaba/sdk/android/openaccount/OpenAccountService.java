// Sign-in stand-in (OpenAccount account service): signs in against the accounts that the IoT
// cloud stand-in keeps and holds the resulting session while the cloud still knows it.
package com.alibaba.sdk.android.openaccount;

import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;

import standin.cloud.IotCloud;

public class OpenAccountService {
    private OpenAccountSession session;

    /** The current session, or null when nobody signed in or the sign-in service dropped it. */
    public synchronized OpenAccountSession getSession() {
        if (session != null && !IotCloud.get().isOpenAccountTokenValid(session.getToken())) {
            session = null;
        }
        return session;
    }

    /** Checks the entry; returns the new session, or null for a wrong or empty entry. */
    public synchronized OpenAccountSession login(String loginId, String password) {
        IotCloud.Account account = IotCloud.get().openAccountLogin(loginId, password);
        if (account == null) {
            return null;
        }
        session = new OpenAccountSession(account.token, account.userId, account.loginId, account.displayName, account.mobile);
        return session;
    }

    public synchronized void clearSession() {
        if (session != null) {
            IotCloud.get().openAccountLogout(session.getToken());
        }
        session = null;
    }
}
