package com.teltaro.camerahd;

import android.os.Bundle;
import android.widget.TextView;

import com.teltaro.camerahd.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the privacy statement and returns RESULT_OK when the user agrees, RESULT_CANCELED when
 * the user refuses. The "isChinese" extra picks privacy.txt, otherwise privacyen.txt is shown.
 */
public class PrivacyActivity extends IBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        boolean isChinese = getIntent().getBooleanExtra("isChinese", false);
        TextView title = findViewById(R.id.tv_title);
        TextView content = findViewById(R.id.tv_content);
        title.setText(R.string.text_privacy);
        try (InputStream inputStream = getAssets().open(isChinese ? "privacy.txt" : "privacyen.txt")) {
            content.setText(getString(inputStream));
        } catch (IOException e) {
            LogUtil.e(e.toString());
        }
        findViewById(R.id.btn_agree).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.btn_disagree).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String getString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
