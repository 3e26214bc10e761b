/*
 * Loads a JSON asset mapping languages to PDF paths once at construction, then looks up a path by
 * document type and locale under its "languages" object.
 */
package com.teltaro.camerahd.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfPathManager {
    private static final String JSON_FILE_NAME = "pdf_paths.json";
    private JSONObject json;

    public PdfPathManager(Context context) {
        loadPdfPaths(context);
    }

    private void loadPdfPaths(Context context) {
        try {
            InputStream is = context.getAssets().open(JSON_FILE_NAME);

            // The buffer is sized from available() and filled by a single read; a read of zero or
            // fewer bytes is logged and leaves json null.
            int available = is.available();
            byte[] buffer = new byte[available];
            int bytesRead = is.read(buffer);

            is.close();

            if (bytesRead > 0) {
                String json_str = new String(buffer, StandardCharsets.UTF_8);
                json = new JSONObject(json_str);
            } else {
                LogUtil.e("Error reading JSON file: No data read from input stream");
            }
        } catch (IOException | JSONException e) {
            LogUtil.e("Error reading JSON file: " + e.getMessage());
        }
    }

    public String getPdfPath(String type, Locale locale) {
        String lang = locale.getLanguage();
        String country = locale.getCountry();

        // Mapping: zh with HK or TW becomes "zh_TW", other zh becomes "zh", any language with
        // country CN becomes "zh" (en_CN gives "zh"), and everything else keeps its bare code such
        // as "fr".
        if ("zh".equals(lang)) {
            if ("HK".equals(country) || "TW".equals(country)) {
                lang = "zh_TW";
            } else {
                lang = "zh";
            }
        } else if ("CN".equals(country)) {
            lang = "zh"; // 大陆地区使用简体中文
        }

        try {
            // A missing language or type key is logged through LogUtil.e and yields null.
            JSONObject langObj = json.getJSONObject("languages").getJSONObject(lang);
            return langObj.getString(type);
        } catch (JSONException e) {
            LogUtil.e("Error getting PDF path: " + e.getMessage());
            return null;
        }
    }
}
