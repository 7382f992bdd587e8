/*
 * Immutable pair of an order slip group id and a printer IP, both set once in the constructor and
 * read through getters.
 */
package com.dortaren.ezypos_prod.models.cart;

/**
 * An order slip group and the IP of the Wi-Fi printer it goes to.
 */
public class MdlOrderCartWithIp {

    private String id;
    /**
     * Kept exactly as given; nothing here checks its format.
     */
    private String ip;

    public MdlOrderCartWithIp(String id, String ip) {
        this.id = id;
        this.ip = ip;
    }

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public String toString() {
        return "MdlOrderCartWithIp{" +
                "id='" + id + '\'' +
                ", ip='" + ip + '\'' +
                '}';
    }
}
