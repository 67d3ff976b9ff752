/*
 * Login and account endpoints of the content-server stand-in (a stand-in for the operator's
 * content server, see ContentServer). Customers in the data file hold the login (username,
 * password, web sign-in tokens, or "guest": true for guest logins), the devices, the accounts
 * (the primary one's PIN is the master PIN) and the "followUp"/"userData" the login reply is
 * built from. Errors: WRONG_CREDENTIALS, UNKNOWN_USER, UNKNOWN_DEVICE, DEVICE_INACTIVE (info: the
 * device's new id), MAX_DEVICES, WRONG_PIN, NAME_TAKEN, UNKNOWN_ACCOUNT, PRIMARY_ACCOUNT,
 * WRONG_CUSTOMER, TOKEN_EXPIRED (401).
 *
 *   /login            {usernameType, username, password, deviceName, autoProvision, anonymous}
 *                     -> {session: {token, customerId, accountId, anonymous, endPoints: {edge}},
 *                         followUp}
 *   /accounts         {} -> {accounts: [...]}
 *   /accounts/add     {name, avatar, requiresPin, loginRequired, pin} -> {account}
 *   /accounts/update  {accountId, name, avatar} -> {account}
 *   /accounts/remove  {accountId, customerId, pin} -> {accountId}
 */
package backoffice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class AccountsApi {

    private final ContentServer server;

    AccountsApi(ContentServer server) {
        this.server = server;
    }

    void register() {
        server.addHandler("/login", this::login);
        server.addHandler("/accounts", this::accounts);
        server.addHandler("/accounts/add", this::addAccount);
        server.addHandler("/accounts/update", this::updateAccount);
        server.addHandler("/accounts/remove", this::removeAccount);
    }

    private JSONObject login(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject body = request.body;
        String type = body.optString("usernameType", "UNDEFINED");
        String username = body.optString("username").trim();
        String password = body.optString("password");
        JSONObject customer = null;
        JSONObject account = null;
        if (body.optBoolean("anonymous")) {
            // guest login: the customer marked "guest" in the data file, if any
            for (JSONObject c : customers()) {
                if (c.optBoolean("guest")) {
                    customer = c;
                }
            }
            if (customer == null) {
                throw new ContentServer.ApiError(403, "WRONG_CREDENTIALS", "Guest access is off", null);
            }
        } else if ("COGNITO".equals(type)) {
            // web sign-in: the token and the provider id stand for username and password
            for (JSONObject c : customers()) {
                for (int i = 0; i < ContentServer.array(c, "webSignIn").length(); i++) {
                    JSONObject token = c.getJSONArray("webSignIn").getJSONObject(i);
                    if (token.optString("token").equals(username) && token.optString("providerId").equals(password)) {
                        customer = c;
                    }
                }
            }
            if (customer == null) {
                throw new ContentServer.ApiError(403, "WRONG_CREDENTIALS", "Web sign-in not accepted", null);
            }
        } else if ("ACCOUNT_ID".equals(type)) {
            for (JSONObject c : customers()) {
                JSONObject a = findAccount(c, username);
                if (a != null) {
                    customer = c;
                    account = a;
                }
            }
            if (account == null) {
                throw new ContentServer.ApiError(404, "UNKNOWN_USER", "No account " + username, null);
            }
            if (!account.optString("password").equals(password)) {
                throw new ContentServer.ApiError(403, "WRONG_CREDENTIALS", "Wrong account password", null);
            }
        } else {
            for (JSONObject c : customers()) {
                if (c.optString("username").equalsIgnoreCase(username)) {
                    customer = c;
                }
            }
            if (customer == null) {
                throw new ContentServer.ApiError(404, "UNKNOWN_USER", "No user " + username, null);
            }
            if (!customer.optString("password").equals(password)) {
                throw new ContentServer.ApiError(403, "WRONG_CREDENTIALS", "Wrong password", null);
            }
        }
        if (account == null) {
            account = primaryAccount(customer);
        }
        JSONObject device = device(customer, body.optString("deviceName"), body.optBoolean("autoProvision"));
        ContentServer.Session session = server.openSession(customer, account, device);

        JSONObject followUp = ContentServer.copy(customer.optJSONObject("followUp"));
        followUp.put("device", new JSONObject()
                .put("customerId", customer.getString("customerId"))
                .put("deviceId", device.getString("deviceId"))
                .put("MACAddress", "")
                .put("clientCasId", device.getString("deviceId")));
        JSONObject userData = ContentServer.copy(customer.optJSONObject("userData"));
        JSONObject accountData = account.optJSONObject("userData");
        if (accountData != null) {
            for (Iterator<String> keys = accountData.keys(); keys.hasNext(); ) {
                String key = keys.next();
                userData.put(key, accountData.get(key));
            }
        }
        userData.put("accountId", account.getString("accountId"))
                .put("pin", account.optString("pin"))
                .put("requiresPin", account.optBoolean("requiresPin"))
                .put("currentSessionDevice", new JSONObject().put("vuId", device.getString("deviceId")));
        followUp.put("userData", userData);
        followUp.put("serverversion", server.getData().optString("serverVersion"));

        JSONObject reply = new JSONObject();
        reply.put("session", new JSONObject()
                .put("token", session.token)
                .put("customerId", customer.getString("customerId"))
                .put("accountId", account.getString("accountId"))
                .put("anonymous", customer.optBoolean("guest"))
                .put("endPoints", new JSONObject().put("edge", server.getUrl())));
        reply.put("followUp", followUp);
        return reply;
    }

    /**
     * The named device must be active; an inactive one is re-registered under a new id that the
     * error hands back. An unknown device is added when autoProvision is set and a slot is free.
     */
    private JSONObject device(JSONObject customer, String name, boolean autoProvision) throws ContentServer.ApiError, JSONException {
        JSONArray devices = ContentServer.array(customer, "devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (device.optString("name").equalsIgnoreCase(name)) {
                if ("inactive".equals(device.optString("state"))) {
                    String newId = newId(customer.getString("customerId"), "DEV");
                    device.put("deviceId", newId).put("state", "active");
                    throw new ContentServer.ApiError(403, "DEVICE_INACTIVE", "Device was inactive", newId);
                }
                return device;
            }
        }
        if (!autoProvision) {
            throw new ContentServer.ApiError(403, "UNKNOWN_DEVICE", "Device " + name + " is not registered", null);
        }
        if (devices.length() >= customer.optInt("maxDevices", 5)) {
            throw new ContentServer.ApiError(403, "MAX_DEVICES", "No free device slot", null);
        }
        JSONObject device = new JSONObject()
                .put("deviceId", newId(customer.getString("customerId"), "DEV"))
                .put("name", name)
                .put("state", "active");
        devices.put(device);
        return device;
    }

    private JSONObject accounts(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONArray accounts = ContentServer.array(request.requireSession().customer, "accounts");
        JSONArray list = new JSONArray();
        for (int i = 0; i < accounts.length(); i++) {
            list.put(publicAccount(accounts.getJSONObject(i), null));
        }
        return new JSONObject().put("accounts", list);
    }

    private JSONObject addAccount(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject customer = request.requireSession().customer;
        checkMasterPin(customer, request.body.optString("pin"));
        String name = checkName(customer, request.body.optString("name"), null);
        JSONObject account = new JSONObject()
                .put("accountId", newId(customer.getString("customerId"), "A"))
                .put("name", name)
                .put("avatar", request.body.optString("avatar", "2"))
                .put("primary", false)
                .put("pin", "")
                .put("requiresPin", request.body.optBoolean("requiresPin"))
                .put("loginRequired", request.body.optBoolean("loginRequired"))
                .put("password", "");
        ContentServer.array(customer, "accounts").put(account);
        return new JSONObject().put("account", publicAccount(account, customer));
    }

    private JSONObject updateAccount(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject customer = request.requireSession().customer;
        String accountId = request.body.optString("accountId");
        JSONObject account = findAccount(customer, accountId);
        if (account == null) {
            throw new ContentServer.ApiError(404, "UNKNOWN_ACCOUNT", "No account " + accountId, null);
        }
        if (request.body.has("name")) {
            account.put("name", checkName(customer, request.body.optString("name"), accountId));
        }
        if (request.body.has("avatar")) {
            account.put("avatar", request.body.optString("avatar"));
        }
        return new JSONObject().put("account", publicAccount(account, customer));
    }

    private JSONObject removeAccount(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject customer = request.requireSession().customer;
        if (!customer.getString("customerId").equals(request.body.optString("customerId"))) {
            throw new ContentServer.ApiError(403, "WRONG_CUSTOMER", "Account of another customer", null);
        }
        checkMasterPin(customer, request.body.optString("pin"));
        String accountId = request.body.optString("accountId");
        JSONArray accounts = ContentServer.array(customer, "accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("accountId").equals(accountId)) {
                if (account.optBoolean("primary")) {
                    throw new ContentServer.ApiError(403, "PRIMARY_ACCOUNT", "The primary account cannot be removed", null);
                }
                accounts.remove(i);
                server.closeSessions(accountId);
                return new JSONObject().put("accountId", accountId);
            }
        }
        throw new ContentServer.ApiError(404, "UNKNOWN_ACCOUNT", "No account " + accountId, null);
    }

    private void checkMasterPin(JSONObject customer, String pin) throws ContentServer.ApiError, JSONException {
        if (!primaryAccount(customer).optString("pin").equals(pin)) {
            throw new ContentServer.ApiError(403, "WRONG_PIN", "Wrong master PIN", null);
        }
    }

    /** A name is needed and must not be another account's of the same customer. */
    private String checkName(JSONObject customer, String name, String ownAccountId) throws ContentServer.ApiError, JSONException {
        name = name.trim();
        if (name.isEmpty()) {
            throw new ContentServer.ApiError(400, "BAD_REQUEST", "A name is needed", null);
        }
        JSONArray accounts = ContentServer.array(customer, "accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.optString("name").equalsIgnoreCase(name) && !account.getString("accountId").equals(ownAccountId)) {
                throw new ContentServer.ApiError(409, "NAME_TAKEN", "Name " + name + " is taken", null);
            }
        }
        return name;
    }

    private JSONObject publicAccount(JSONObject account, JSONObject customer) throws JSONException {
        JSONObject result = ContentServer.copy(account);
        result.remove("userData");
        if (customer != null) {
            result.put("customerId", customer.getString("customerId"));
        }
        return result;
    }

    private Iterable<JSONObject> customers() throws JSONException {
        JSONArray array = ContentServer.array(server.getData(), "customers");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject findAccount(JSONObject customer, String accountId) throws JSONException {
        JSONArray accounts = ContentServer.array(customer, "accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("accountId").equals(accountId)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject primaryAccount(JSONObject customer) throws JSONException {
        JSONArray accounts = ContentServer.array(customer, "accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).optBoolean("primary")) {
                return accounts.getJSONObject(i);
            }
        }
        return accounts.getJSONObject(0);
    }

    private int idCounter;

    private String newId(String customerId, String prefix) {
        return prefix + "-" + customerId + "-" + (++idCounter);
    }
}
