/*
 * Runs the settings screen: a list with the app version row and, only when the camera permission
 * flag is set and the connected camera is not the fixed-size model, a resolution row. Resolution
 * labels are built from StartActivity's static preview sizes. The saved preference holds an index
 * into those labels. Picking a size in the radio dialog saves its index and updates the static
 * label that other classes read through getResolutionText(). A privacy dialog shows the text of a
 * bundled asset chosen by the device language.
 */
package com.teltaro.camerahd;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.teltaro.camerahd.util.ActivityManager;
import com.teltaro.camerahd.util.CameraStatus;
import com.teltaro.camerahd.util.LanguageUtil;
import com.teltaro.camerahd.util.LogUtil;
import com.teltaro.camerahd.util.SharedPreferencesUtils;
import com.teltaro.camerahd.views.CustomActivityActionBar;
import com.teltaro.camerahd.views.CustomListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class SetActivity extends IBaseActivity {

    /**
     * Static, so the value outlives this activity and is shared with any reader of
     * getLanguageName(); set either from the saved locale or from a choice in the language dialog.
     */
    private static String selectLanguage;
    /**
     * Must stay in the same order as languageNames, because the language dialog uses one click
     * position to index both arrays.
     */
    final Locale[] supportedLocales = {Locale.GERMAN, Locale.ENGLISH, new Locale("es"),
            Locale.FRENCH, Locale.ITALIAN, Locale.JAPANESE, Locale.KOREAN, new Locale("ru"),
            Locale.SIMPLIFIED_CHINESE, new Locale("zh", "TW"),
    };
    /**
     * Label of the saved resolution such as "1280x720", or null when the saved index names no
     * size; it stays unchanged when there are no preview sizes.
     */
    private static String selectResolution;
    private String[] languageNames;
    /**
     * Labels in preview-size order; a label's position is also its RadioButton id and the value
     * stored as the resolution preference.
     */
    private final ArrayList<String> mResParams = new ArrayList<>();

    private CustomListAdapter adapter;

    /**
     * Both static getters return whatever any instance set last, and null before anything was set.
     */
    public static String getLanguageName() {
        return selectLanguage;
    }

    public static String getResolutionText() {
        return selectResolution;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            CustomActivityActionBar.setCustomActionBar(actionBar, R.layout.setactivity_actionbar);
        }
        setContentView(R.layout.activity_setting);
        LogUtil.d("onCreate");
        // initData() runs once here, so the set of rows is fixed when the screen is created and
        // does not follow later changes to the camera flags.
        adapter = new CustomListAdapter(this, initData());
        languageNames = new String[]{getString(R.string.text_german), getString(R.string.text_english),
                getString(R.string.text_spanish), getString(R.string.text_french),
                getString(R.string.text_italian), getString(R.string.text_japanese),
                getString(R.string.text_korean), getString(R.string.text_russian),
                getString(R.string.text_simplified_chinese), getString(R.string.text_traditional_chinese)
        };

        ListView listView = findViewById(R.id.listView);

        // Must run before any click on the resolution row, because showResolutionDialog() builds
        // its buttons from mResParams.
        initResolution();

        listView.setAdapter(adapter);
        // Position 0 is the app version row and does nothing; position 1 exists only when
        // initData() returned two rows.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    break;

                case 1:
                    showResolutionDialog();
                    break;
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        LogUtil.d("onBackPressed");
    }
    /**
     * Closes the screen the same way as the back key.
     */
    public void onSetActionbarBackPressed(View v){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d("onDestroy");
    }

    /**
     * Trace: permission set and fixed-size camera gives {version}; permission set and any other
     * camera gives {version, resolution}; no permission gives {version}.
     */
    private String[] initData() {
        if(CameraStatus.hasCameraPermission){
            if (CameraStatus.isSpecificCameraA) {
                return new String[]{getString(R.string.text_appversion)};
            }else {
                return new String[]{getString(R.string.text_appversion),
                        getString(R.string.text_resolution)};
            }
        }
        return new String[]{getString(R.string.text_appversion)};
    }

    /**
     * Falls back to the English display name when no locale has been saved.
     */
    private void initLanguage() {
        Locale locale = SharedPreferencesUtils.getLocale(this);
        if (locale != null) {
            selectLanguage = getLanguageName(locale);
        } else {
            selectLanguage = getLanguageName(Locale.ENGLISH);
        }
    }

    /**
     * Maps by language code to a localized display name; unknown codes return null.
     */
    private String getLanguageName(Locale locale) {
        if (locale == null) {
            return null;
        }

        switch (locale.getLanguage()) {
            case "de":
                return getString(R.string.text_german);
            case "en":
                return getString(R.string.text_english);
            case "es":
                return getString(R.string.text_spanish);
            case "fr":
                return getString(R.string.text_french);
            case "it":
                return getString(R.string.text_italian);
            case "ja":
                return getString(R.string.text_japanese);
            case "ko":
                return getString(R.string.text_korean);
            case "ru":
                return getString(R.string.text_russian);
            // Chinese also needs a country: Locale.SIMPLIFIED_CHINESE (zh_CN) gives the simplified
            // name and zh_TW the traditional one, while any other zh country falls out of the
            // switch and returns null.
            case "zh":
                if ("CN".equals(locale.getCountry())) {
                    return getString(R.string.text_simplified_chinese);
                } else if ("TW".equals(locale.getCountry())) {
                    return getString(R.string.text_traditional_chinese);
                }
        }

        return null;
    }

    /**
     * Appends one "WIDTHxHEIGHT" label per preview size, for example 1280 and 720 give "1280x720".
     * When the size list is null or empty it adds nothing and leaves selectResolution as it was.
     */
    private void initResolution() {
        if (StartActivity.mCustomPreviewSizes != null && !StartActivity.mCustomPreviewSizes.isEmpty()) {
            for (int i = 0; i < StartActivity.mCustomPreviewSizes.size(); i++) {
                String resParamsString = StartActivity.mCustomPreviewSizes.get(i).width + "x" + StartActivity.mCustomPreviewSizes.get(i).height;
                mResParams.add(resParamsString);
            }
            // The saved preference is an index into mResParams, not a label. An index past the
            // sizes (saved for another camera) names no size.
            int index = SharedPreferencesUtils.getSupportResolution(this);
            selectResolution = index < mResParams.size() ? mResParams.get(index) : null;
        }
    }


    /**
     * The clicked position indexes both supportedLocales and languageNames. The choice then
     * applies the locale, recreates the other activities and closes this screen.
     */
    private void showLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.text_language));

        builder.setItems(languageNames, (dialog, which) -> {
            Locale selectedLocale = supportedLocales[which];
            selectLanguage = languageNames[which];
            setLocale(selectedLocale);
            adapter.notifyDataSetChanged();
            dialog.dismiss();

            finish();
        });

        builder.show();
    }

    /**
     * The locale is updated before the other activities are recreated so that they are rebuilt
     * with the new language.
     */
    private void setLocale(Locale locale) {
        LanguageUtil.updateLocale(this, locale);
        ActivityManager.getInstance().recreateAllOtherActivities(this);
    }

    /**
     * Builds one RadioButton per label. Clicking one saves its id as the preference, updates the
     * shown label, refreshes the list and closes the dialog.
     */
    private void showResolutionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_resolution, null);
        builder.setView(dialogView);
        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup_resolution);
        final AlertDialog dialog = builder.create();

        // 创建点击监听器
        View.OnClickListener listener = v -> {
            RadioButton rb = (RadioButton) v;
            radioGroup.check(rb.getId());
            // The button id equals its position in mResParams, so the saved value is the same
            // index that initResolution() reads back.
            SharedPreferencesUtils.setSupportResolution(this, rb.getId());
            selectResolution = rb.getText().toString();
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        };

        // 初始化动态RadioButton
        final int size = mResParams.size();
        for (int i = 0; i < size; i++) {
            RadioButton radioButton = new RadioButton(this);
            // Ids run from 0 to size-1 and tie each button to its label's position.
            radioButton.setId(i);
            radioButton.setText(mResParams.get(i));
            radioButton.setPaddingRelative(0,48,0,48);
            radioButton.setOnClickListener(listener);
            radioGroup.addView(radioButton);

            // 初始化选中状态
            if (i == SharedPreferencesUtils.getSupportResolution(this)) {
                radioGroup.check(i);
            }
        }
        dialog.show();
    }

    /**
     * Uses the Chinese text when the default locale's language is "zh" and the English text
     * otherwise. It hides the layout's agree/disagree buttons and adds one button that only
     * dismisses the dialog.
     */
    public void onClickPrivacy(View view) {
        String fileName = StartActivity.isChinese() ? "privacy.txt" : "privacyen.txt";
        String privacyText = readAsset(fileName);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
        TextView title = dialogView.findViewById(R.id.tv_title);
        TextView content = dialogView.findViewById(R.id.tv_content);
        final LinearLayout llBottom = dialogView.findViewById(R.id.ll_btn_bottom);
        final View agree = dialogView.findViewById(R.id.btn_agree);
        final View disagree = dialogView.findViewById(R.id.btn_disagree);
        title.setText(getString(R.string.text_privacy));
        content.setText(privacyText);
        agree.setVisibility(View.INVISIBLE);
        disagree.setVisibility(View.INVISIBLE);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        Button btn = new Button(this);
        btn.setText(getString(R.string.text_yes));
        btn.setOnClickListener(v -> dialog.dismiss());
        llBottom.setGravity(Gravity.CENTER_HORIZONTAL);
        // Inserts the new button just before the layout's last existing child.
        llBottom.addView(btn, llBottom.getChildCount() - 1);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Half the screen width and three quarters of its height; for example, a 1080x2400 screen
        // gives 540x1800.
        int width = displayMetrics.widthPixels / 2;
        int height = displayMetrics.heightPixels*3/4;
        attributes.width = width;
        attributes.height = height;

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Returns the asset's text, or null when opening or reading it throws IOException.
     */
    public String readAsset(String fileName) {
        String assetText = null;
        try {
            InputStream inputStream = getAssets().open(fileName);
            assetText = PrivacyActivity.getString(inputStream);//设置内容
        } catch (IOException e) {
            e.printStackTrace();
        }
        return assetText;
    }

}
