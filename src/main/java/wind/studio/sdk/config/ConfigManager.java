/*
 * Keeps one process-wide set of app and ad settings parsed from a JSON document. getInstance
 * creates the instance on first call, keeps that first Context and fills the public fields from
 * the copy cached in SharedPreferences. fetchConfig downloads a fresh document through the shared
 * Volley queue. On success saveConfig caches it and loadConfig reparses it; on failure loadConfig
 * just reparses the existing cache. Callers read the fields directly, so new values appear only
 * after a fetch callback has run.
 */
package wind.studio.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import wind.studio.sdk.network.ImageLoaderProvider;

/**
 * Tải cấu hình từ URL tùy chỉnh
 */
public class ConfigManager {
    static ConfigManager instance;

    /**
     * Later calls ignore their context argument and return the instance built with the first one.
     */
    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager();
            instance.context = context;
            instance.loadConfig();
        }
        return instance;
    }

    Context context;
    // app info
    public String appId;
    public int versionCode;
    // network ads
    public String  networkAid;
    public int     networkRate;
    public int     networkInappRate;
    // startapp ads
    public String  startappPubId;
    public String  startappAppId;
    public int     startappRate;
    public int     startappInappRate;
    // manual ads
    public String  manualAid;
    public int     manualRate;
    public int     manualInappRate;
    public String  manualClick;

    /**
     * Returns at once; the fields change only when one of the Volley callbacks runs later.
     */
    public void fetchConfig() {
        if (SdkConfig.configUrl.length() == 0) {
            throw new RuntimeException("config url empty");
        }

        // The timestamp changes every second, so each request has a distinct query string and
        // caches along the way cannot answer with an older copy.
        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(new Date());
        String url = SdkConfig.configUrl + "?rnd=" + timeStamp;

        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("[NETLOG]", ":\n" +
                                "=============================================\n" +
                                url + "\n" + response);
                        // The save must come before the load, because loadConfig reads only from
                        // SharedPreferences and would otherwise reparse the old text.
                        ConfigManager.getInstance(context).saveConfig(response);
                        ConfigManager.getInstance(context).loadConfig();
                    }
                },
                new Response.ErrorListener() {
                    //At this point the response from the server is an error message.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("[NETLOG]", error.getMessage());
                        // A failed fetch keeps the last cached document in force; with nothing
                        // cached, the fields fall back to empty strings and zeros.
                        ConfigManager.getInstance(context).loadConfig();
                    }
                }
        );

        ImageLoaderProvider.getInstance(context).addToRequestQueue(getRequest, "CHECK_APP_UPDATE");
    }

    /**
     * Each section has its own try block, so a missing or malformed section leaves only its own
     * fields at their previous values while the other sections still parse.
     */
    public void loadConfig() {
        JSONObject jsonObject = null;

        SharedPreferences sharedPreferences = context.getSharedPreferences("WIND_STUDIO", Context.MODE_PRIVATE);
        String cfgJson = sharedPreferences.getString("CONFIG", null);
        if (cfgJson != null) {
            try {
                jsonObject = new JSONObject(cfgJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonObject != null) {
            // app info
            try {
                appId = jsonObject.getJSONObject("app_info").getString("app_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                versionCode = jsonObject.getJSONObject("app_info").getInt("version_code");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // network
            try {
                networkAid = jsonObject.getJSONObject("listads").getJSONObject("network").getString("aid");
                // An empty aid forces both rates to zero without reading them; if rate or
                // inapprate is missing, the exception skips the remaining assignments and keeps
                // their earlier values.
                networkRate = networkAid.length() > 0 ? jsonObject.getJSONObject("listads").getJSONObject("network").getInt("rate") : 0;
                networkInappRate = networkAid.length() > 0 ? jsonObject.getJSONObject("listads").getJSONObject("network").getInt("inapprate") : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // startapp
            try {
                // This block catches every Exception, not only JSONException, and has no aid
                // check, so its rates are used exactly as stored.
                startappPubId = jsonObject.getJSONObject("listads").getJSONObject("startapp").getString("pubid");
                startappAppId = jsonObject.getJSONObject("listads").getJSONObject("startapp").getString("appid");
                startappRate = jsonObject.getJSONObject("listads").getJSONObject("startapp").getInt("rate");
                startappInappRate = jsonObject.getJSONObject("listads").getJSONObject("startapp").getInt("inapprate");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // manual
            try {
                manualAid = jsonObject.getJSONObject("listads").getJSONObject("manual").getString("aid");
                manualClick = jsonObject.getJSONObject("listads").getJSONObject("manual").getString("click");
                // Same rule as the network section: an empty aid gives zero rates, whatever the
                // document holds.
                manualRate = manualAid.length() > 0 ? jsonObject.getJSONObject("listads").getJSONObject("manual").getInt("rate") : 0;
                manualInappRate = manualAid.length() > 0 ? jsonObject.getJSONObject("listads").getJSONObject("manual").getInt("inapprate") : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Reached when nothing is cached yet or the cached text fails to parse as JSON.
            appId = "";
            versionCode = 0;
            networkAid = "";
            networkRate = 0;
            startappPubId = "";
            startappAppId = "";
            startappRate = 0;
            startappInappRate = 0;
            manualAid = "";
            manualRate = 0;
            manualClick = "";
        }
    }

    public void saveConfig(JSONObject jsonObject) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("WIND_STUDIO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the loadConfig call that follows already sees the new text.
        editor.putString("CONFIG", jsonObject.toString());
        editor.apply();
    }
}
