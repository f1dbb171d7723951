/*
 * A plain holder for one row of the through-cargo table, filled by CGDBInstance.query and written
 * back by addPayThroughCargo.
 */
package com.caltanix.sdk.db.bean;

/**
 * One order's through-cargo: the game's cargo and server id for a product, joined with the
 * store's purchase token once the store has answered.
 */
public class PayThroughCargo {

    /**
     * 0 until the row is inserted; addPayThroughCargo uses 0 to choose insert over update.
     */
    private long id;
    private String sku_id;
    private String through_cargo;
    private String server_id;
    /**
     * Null while the purchase has no store answer; the delete methods tell pending rows from
     * answered ones by this field.
     */
    private String purchase_token;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSku_id() {
        return sku_id;
    }

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    public String getThrough_cargo() {
        return through_cargo;
    }

    public void setThrough_cargo(String through_cargo) {
        this.through_cargo = through_cargo;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getPurchase_token() {
        return purchase_token;
    }

    public void setPurchase_token(String purchase_token) {
        this.purchase_token = purchase_token;
    }
}
