/*
 * Keeps the accounts and the settings in the app's private SharedPreferences, as JSON text:
 * "accounts" holds a JSONArray of account objects, each with its "id", and "settings" one
 * JSONObject. Every read parses a fresh copy, so callers may change what they get.
 */
package it.seldero.posta;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Le cassette e le impostazioni, nella memoria privata dell'app. */
class Vault {

    private final SharedPreferences prefs;

    Vault(Context ctx) {
        prefs = ctx.getSharedPreferences("vault", Context.MODE_PRIVATE);
    }

    JSONObject settings() throws Exception {
        return new JSONObject(prefs.getString("settings", "{}"));
    }

    void saveSettings(JSONObject s) {
        prefs.edit().putString("settings", s.toString()).commit();
    }

    JSONArray accounts() throws Exception {
        return new JSONArray(prefs.getString("accounts", "[]"));
    }

    /** L'account con quell'id; se non c'e' piu', un errore leggibile. */
    JSONObject account(String id) throws Exception {
        JSONArray all = accounts();
        int i = indexOf(all, id);
        if (i < 0) throw new Exception("Account non trovato");
        return all.getJSONObject(i);
    }

    /** Aggiunge (senza id) o sostituisce (con id) un account; ritorna l'id. */
    synchronized String saveAccount(JSONObject acc) throws Exception {
        JSONArray all = accounts();
        String id = acc.optString("id");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            acc.put("id", id);
            all.put(acc);
        } else {
            int i = indexOf(all, id);
            if (i < 0) throw new Exception("Account non trovato");
            all.put(i, acc);
        }
        prefs.edit().putString("accounts", all.toString()).commit();
        return id;
    }

    synchronized void removeAccount(String id) throws Exception {
        JSONArray all = accounts();
        int i = indexOf(all, id);
        if (i >= 0) {
            all.remove(i);
            prefs.edit().putString("accounts", all.toString()).commit();
        }
    }

    private static int indexOf(JSONArray all, String id) throws Exception {
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).optString("id"))) return i;
        }
        return -1;
    }
}
