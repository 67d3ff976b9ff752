package com.vallenex.android.backoffice;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The accounts (profiles) of the logged-in customer, as the server last listed them.
 */
public class UsersDataManager {

    private final ItvSession session;
    private List<UserAccountObject> accounts;

    public UsersDataManager(ItvSession session) {
        this.session = session;
    }

    public synchronized boolean areAccountsAvailable() {
        return accounts != null && !accounts.isEmpty();
    }

    /**
     * A copy of the account list; empty when no list was received.
     */
    public synchronized List<UserAccountObject> getAccounts() {
        return accounts != null ? new ArrayList<>(accounts) : Collections.<UserAccountObject>emptyList();
    }

    public synchronized void setAccounts(List<UserAccountObject> accounts) {
        this.accounts = accounts != null ? new ArrayList<>(accounts) : null;
    }

    /**
     * Forgets the account list (logout).
     */
    public synchronized void clear() {
        accounts = null;
    }

    /**
     * The listed account with {@code accountId}, or null.
     */
    public synchronized UserAccountObject getCurrentAccount(String accountId) {
        if (accounts != null && accountId != null) {
            for (UserAccountObject account : accounts) {
                if (accountId.equals(account.getAccountId())) {
                    return account;
                }
            }
        }
        return null;
    }

    public synchronized void addAccount(UserAccountFullInfo account) {
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        if (!accounts.contains(account)) {
            accounts.add(account);
        }
    }

    public synchronized void removeAccount(String accountId) {
        if (accounts != null) {
            accounts.remove(getCurrentAccount(accountId));
        }
    }

    /**
     * Stores the name and avatar of {@code account} on the server, through the session of
     * {@code sessionData} (or the current one when null). With {@code updateList} the listed
     * account takes the stored values.
     */
    public Promise<UserAccountFullInfo> updateAccount(SessionDataManager sessionData, final UserAccountObject account, final boolean updateList) {
        final ItvEdgeManager edge = sessionData != null ? sessionData.getEdgeManager() : session.getEdgeManager();
        if (edge == null) {
            return Promise.forError(new EdgeCommException.TokenExpired(null, "No session to update the account with"));
        }
        return edge.getNetwork().makePromise(new Callable<Promise<UserAccountFullInfo>>() {
            @Override
            public Promise<UserAccountFullInfo> call() throws Exception {
                UserAccountFullInfo stored = edge.updateAccount(account);
                if (updateList) {
                    synchronized (UsersDataManager.this) {
                        UserAccountObject listed = getCurrentAccount(stored.getAccountId());
                        if (listed != null) {
                            listed.setName(stored.getName());
                            listed.setUrlUserAvatar(stored.getUrlUserAvatar());
                        }
                    }
                }
                return Promise.forValue(stored);
            }
        });
    }
}
