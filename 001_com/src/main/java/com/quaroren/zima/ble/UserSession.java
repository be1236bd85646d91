package com.quaroren.zima.ble;

/**
 * The logged-in operator's session that MainActivity holds: the operator's phone (cleared with
 * SharedPreferencesTools.setOperatorPhone at log-out) and whether the session is active.
 * release() ends it when the app exits.
 */
public class UserSession {
    private static UserSession instance = new UserSession();

    public String m_strOperatorPhone = "";
    public boolean active = false;

    public static UserSession getInstance() {
        return instance;
    }

    private UserSession() {
    }

    public void release() {
        m_strOperatorPhone = "";
        active = false;
    }
}
