/*
 * Holds one cashier's code, username and password. The code is fixed at construction, and the
 * other two are null until their setters are called.
 */
package com.dortaren.ezypos_prod.models.pos_system.terminal_related;

/**
 * A cashier of the outlet as downloaded into the cashier list: code, username and password.
 */
public class MdlCashierOutlet {

    private String cashierCode;
    private String username;
    private String password;

    public MdlCashierOutlet(String cashierCode) {
        this.cashierCode = cashierCode;
    }

    public String getCashierCode() {
        return cashierCode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The text form lists the code and username but leaves the password out.
     */
    @Override
    public String toString() {
        return "MdlCashierOutlet{" +
                "cashierCode='" + cashierCode + '\'' +
                ", username='" + username + '\'' +
                '}';
    }
}
