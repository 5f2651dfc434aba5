package com.fendatro.android.assetcontrol.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fendatro.android.assetcontrol.R;

/**
 * Validates a license key against the remote service and keeps the returned data in private shared
 * preferences.
 */
public class LicenseManager
{
    private static final String PREFS_NAME = "LICENSE_PREFS";
    private static final String PREF_CLIENT_ID = "PREF_CLIENT_ID";
    private static final String PREF_BASE_URL = "PREF_BASE_URL";
    private static final String PREF_EPC_HEADER = "PREF_EPC_HEADER";
    private static final String PREF_IS_STANDALONE = "PREF_IS_STANDALONE";
    private static final String PREF_AVAILABLE_ENTITIES = "PREF_AVAILABLE_ENTITIES";

    public interface OnLicenseResponseListener
    {
        void onLicenseOk();
        void onLicenseError(String text);
    }

    private final Context context;

    private final SharedPreferences preferences;

    public LicenseManager(Context context)
    {
        this.context = context;

        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isValid()
    {
        // -1 is the default when no license was stored, so any saved client id, including 0,
        // counts as valid.
        return getClient() >= 0;
    }

    public boolean isDemo()
    {
        return getClient() == 999999;
    }

    /**
     * Me obtiene el número del dispositivo.
     * @return string con el número del dispositivo.
     */
    private String getSerialNumber()
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Valida la licencia del cliente.
     *
     * @param licenseKey clave de la licencia del cliente
     */
    public void validate(String licenseKey, OnLicenseResponseListener listener)
    {
        // The key and the device ANDROID_ID are appended as path segments.
        String url = this.context.getResources().getString(R.string.license_url) + "/" + licenseKey + "/" + getSerialNumber();
        RequestQueue requestQueue = Volley.newRequestQueue(this.context);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            response ->
            {
                // A success body starts with "@"; any other body is shown to the user as the error
                // text.
                if (response.startsWith("@"))
                {
                    //Si la licencia es valida se guardan la información en shared preferences
                    processLicense(response.substring(1));
                    // The preferences are saved before the listener runs, so it can read the new
                    // values.
                    listener.onLicenseOk();
                }
                else // El resultado fue una clave de error para mostrar al usuario
                {
                    listener.onLicenseError(response);
                }
            },
            error ->
            {
                // Only HTTP 401 gets the unauthorized message; timeouts, no network and other
                // statuses get the generic one.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401)
                {
                    listener.onLicenseError(this.context.getResources().getString(R.string.license_error_unauthorized));
                }
                else
                {
                    listener.onLicenseError(this.context.getResources().getString(R.string.license_error));
                }
            });

        requestQueue.add(stringRequest);
    }


    /**
     * Si la licencia es válida. Me crea las preferences para almacenar algunos datos necesarios
     * de la misma, tales como el id del cliente, y la url del webAPI.
     *
     * @param data información de la licencia
     */
    private void processLicense(String data)
    {
        String[] dataArray = data.split("\\|");//El caracter "|" se escapa dos veces, una por el string,
                                       // y otra por ser caracter especial en las expresiones regulares

        SharedPreferences.Editor editor = this.preferences.edit();

        // This needs at least three fields and a numeric first field. split drops trailing empty
        // fields, so "7|u|" gives two fields and fails at index 2. Field 3 is never read.
        editor.putInt(PREF_CLIENT_ID, Integer.parseInt(dataArray[0]));
        editor.putString(PREF_BASE_URL, dataArray[1]);
        editor.putString(PREF_EPC_HEADER, (dataArray[2] == null) ? "" : dataArray[2]);

        // Fields 4 and 5 are written only when present, so a shorter license keeps the values
        // stored by an earlier one.
        if (dataArray.length >= 5) editor.putBoolean(PREF_IS_STANDALONE, dataArray[4].equals("true"));
        if (dataArray.length >= 6) editor.putString(PREF_AVAILABLE_ENTITIES, dataArray[5]);

        // commit writes synchronously, which lets validate call the listener right after.
        editor.commit();
    }

    public int getClient()
    {
        return this.preferences.getInt(PREF_CLIENT_ID, -1);
    }

    public String getBaseUrl() { return this.preferences.getString(PREF_BASE_URL, ""); }

    public String getEpcHeader() { return this.preferences.getString(PREF_EPC_HEADER, ""); }

    public boolean isStandAlone() { return this.preferences.getBoolean(PREF_IS_STANDALONE, false); }

    private boolean hasEntity(String item)
    {
        String items = this.preferences.getString(PREF_AVAILABLE_ENTITIES, "");

        // An empty or missing list enables every entity.
        if (items.isEmpty()) return true;

        // Matching is exact and case-sensitive, with no trimming: in "Brand, Condition" only
        // "Brand" matches.
        for (String i : items.split(","))
        {
            if (i.equals(item)) return true;
        }

        return false;
    }

    public boolean hasBrand() { return hasEntity("Brand"); }

    public boolean hasCondition() { return hasEntity("Condition"); }

    public boolean hasCategory() { return hasEntity("Category"); }

    public boolean hasCostCenter() { return hasEntity("CostCenter"); }

    public boolean hasResponsible() { return hasEntity("Responsible"); }
}
