/*
 * Keeps purchase rows in a single SQLite table behind one app-wide helper. A row is first written
 * with product, cargo and server id and no token. addPayThroughCargo later stores the same row
 * again with the store's token. Rows are looked up by product or token, and deleted by product, by
 * token, or by whether a token is set. Writes and queries are serialized on the instance, and
 * every query returns a fresh list, which is empty when the value is null.
 */
package com.caltanix.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.utils.ContextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's database: the through-cargo of each order, kept across starts so that an order
 * finished later reports the cargo and server id it was bought with. Lists are newest first.
 */
public class CGDBInstance extends SQLiteOpenHelper {

    private static final String TABLE = "pay_through_cargo";
    /**
     * Created on first use; the synchronized getInstance keeps two threads from opening two
     * helpers on the same file.
     */
    private static CGDBInstance instance;

    private CGDBInstance() {
        // The application context outlives any activity, so the helper never keeps an activity
        // alive; the active context must already exist at first use.
        super(ContextUtils.getActiveContext().getApplicationContext(), "caltanix_sdk.db", null, 1);
    }

    public static synchronized CGDBInstance getInstance() {
        if (instance == null) {
            instance = new CGDBInstance();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The version 1 schema; its column names are the ones query and addPayThroughCargo read
        // and write.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, sku_id TEXT, "
                + "through_cargo TEXT, server_id TEXT, purchase_token TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public List<PayThroughCargo> getThroughCargoByPurchaseToken(String purchaseToken) {
        return query("purchase_token = ?", purchaseToken);
    }

    public List<PayThroughCargo> getThroughCargoBySKU(String skuId) {
        return query("sku_id = ?", skuId);
    }

    /**
     * Inserts a new row, or updates the row the cargo was read from.
     */
    public synchronized void addPayThroughCargo(PayThroughCargo cargo) {
        ContentValues values = new ContentValues();
        values.put("sku_id", cargo.getSku_id());
        values.put("through_cargo", cargo.getThrough_cargo());
        values.put("server_id", cargo.getServer_id());
        values.put("purchase_token", cargo.getPurchase_token());
        SQLiteDatabase db = getWritableDatabase();
        // An id of 0 means the row was never stored, so it is inserted. Otherwise it is updated by
        // id. If no row has that id any more (update returns 0, e.g. after a delete by token), it
        // is inserted again with a new id.
        if (cargo.getId() == 0 || db.update(TABLE, values, "id = ?", new String[]{String.valueOf(cargo.getId())}) == 0) {
            // The new row id is written back, so the next call with this object updates the row
            // instead of inserting a duplicate.
            cargo.setId(db.insert(TABLE, null, values));
        }
    }

    public void deletePayTCByNullToken(String skuId) {
        delete("sku_id = ? AND purchase_token IS NULL", skuId);
    }

    public void deletePayTCByNotNullToken(String skuId) {
        delete("sku_id = ? AND purchase_token IS NOT NULL", skuId);
    }

    public void deletePayThroughCargoByToken(String purchaseToken) {
        delete("purchase_token = ?", purchaseToken);
    }

    public void deletePayThroughCargoAllObject(String skuId) {
        delete("sku_id = ?", skuId);
    }

    private synchronized void delete(String where, String value) {
        getWritableDatabase().delete(TABLE, where, new String[]{value});
    }

    private synchronized List<PayThroughCargo> query(String where, String value) {
        List<PayThroughCargo> cargos = new ArrayList<>();
        // SQLite bind arguments may not be null, so a null value gives an empty list without
        // querying.
        if (value == null) {
            return cargos;
        }
        // Highest id first, so the newest row is at index 0; the cursor is closed even if a column
        // lookup throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, where, new String[]{value}, null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                PayThroughCargo cargo = new PayThroughCargo();
                cargo.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                cargo.setSku_id(cursor.getString(cursor.getColumnIndexOrThrow("sku_id")));
                cargo.setThrough_cargo(cursor.getString(cursor.getColumnIndexOrThrow("through_cargo")));
                cargo.setServer_id(cursor.getString(cursor.getColumnIndexOrThrow("server_id")));
                cargo.setPurchase_token(cursor.getString(cursor.getColumnIndexOrThrow("purchase_token")));
                cargos.add(cargo);
            }
        }
        return cargos;
    }
}
