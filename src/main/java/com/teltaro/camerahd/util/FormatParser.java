/*
 * Turns a camera-format JSON string into a de-duplicated list of preview sizes sorted by width,
 * then height, and can extend a copy of it with larger standard sizes. parseJsonFormat must have
 * stored at least one size before getCustomPreviewSizes runs, since that method reads the last
 * element and throws IndexOutOfBoundsException on an empty list.
 */
package com.teltaro.camerahd.util;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatParser {
    public static class PreviewSize {
        public int width;
        public int height;
    }

    ArrayList<PreviewSize> mPreviewSizes = new ArrayList<>();
    ArrayList<PreviewSize> mCustomPreviewSizes = new ArrayList<>();

    public ArrayList<PreviewSize> getPreviewSizes() {
        return mPreviewSizes;
    }

    /**
     * Compares pixel counts, not dimensions: 1280x960 (1,228,800) beats 1280x720 (921,600), and
     * equal areas return false.
     */
    public static boolean isSizeGreaterThan(PreviewSize a, PreviewSize b) {
        return a.width * a.height > b.width * b.height;
    }

    public ArrayList<PreviewSize> getCustomPreviewSizes() {
        // Copying keeps the extras out of mPreviewSizes, though both lists share the same
        // PreviewSize objects; each call rebuilds the copy, so extras never pile up.
        mCustomPreviewSizes = new ArrayList<>(mPreviewSizes);
        PreviewSize size1280x720 = new PreviewSize();
        size1280x720.width = 1280;
        size1280x720.height = 720;
        PreviewSize size1280x960 = new PreviewSize();
        size1280x960.width = 1280;
        size1280x960.height = 960;
        PreviewSize size1920x1080 = new PreviewSize();
        size1920x1080.width = 1920;
        size1920x1080.height = 1080;
        PreviewSize size2560x1920 = new PreviewSize();
        size2560x1920.width = 2560;
        size2560x1920.height = 1920;
        // The last sorted entry, the widest, stands in for the largest size and only the first
        // matching tier is added. Example: largest 640x480 adds 1280x720 and 1280x960, 1280x720
        // adds 1920x1080, 1920x1080 adds 2560x1920, and an area of 2560x1920 or more adds nothing.
        if (isSizeGreaterThan(size1280x720, mPreviewSizes.get(mPreviewSizes.size() - 1))) {
            mCustomPreviewSizes.add(size1280x720);
            mCustomPreviewSizes.add(size1280x960);
        } else if (isSizeGreaterThan(size1920x1080, mPreviewSizes.get(mPreviewSizes.size() - 1))) {
            mCustomPreviewSizes.add(size1920x1080);
        } else if (isSizeGreaterThan(size2560x1920, mPreviewSizes.get(mPreviewSizes.size() - 1))) {
            mCustomPreviewSizes.add(size2560x1920);
        }
        return sortPreviewList(mCustomPreviewSizes);
    }

    /**
     * Reads only the first "formats" entry, whose "size" strings such as "1280x720" split on 'x'
     * into width 1280 and height 720. A null string leaves the list untouched; a JSONException
     * after the clear below leaves it cleared or unsorted.
     */
    public void parseJsonFormat(String jsonData) {
        if (jsonData == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray jsonArray = jsonObject.getJSONArray("formats");
            int index = jsonArray.getJSONObject(0).getInt("index");
            int type = jsonArray.getJSONObject(0).getInt("type");
            int defaultIndex = jsonArray.getJSONObject(0).getInt("default");
            JSONArray sizeArray = jsonArray.getJSONObject(0).getJSONArray("size");
            mPreviewSizes.clear();
            ArrayList<PreviewSize> sizes = new ArrayList<PreviewSize>();
            // Index 0 is skipped here and inserted at the front later if new; the final sort
            // decides its real position anyway.
            for (int j = 1; j < sizeArray.length(); j++) {
                PreviewSize previewSize = new PreviewSize();
                String[] parts = sizeArray.getString(j).split("x");
                previewSize.width = Integer.parseInt(parts[0]);
                previewSize.height = Integer.parseInt(parts[1]);
                sizes.add(previewSize);
                LogUtil.d("width:" + previewSize.width + "  height:" + previewSize.height);
            }
            // Drops repeated sizes such as two "640x480" strings, keeping the first occurrence.
            for (int j = 0; j < sizes.size(); j++) {
                if (!checkDuplicates(sizes.get(j), mPreviewSizes)) {
                    mPreviewSizes.add(sizes.get(j));
                }
            }

            // 检查 sizeArray 的第一个元素是否与 mPreviewSizes 中的任何元素重复
            PreviewSize firstSize = new PreviewSize();
            String[] firstParts = sizeArray.getString(0).split("x");
            firstSize.width = Integer.parseInt(firstParts[0]);
            firstSize.height = Integer.parseInt(firstParts[1]);
            if (!checkDuplicates(firstSize, mPreviewSizes)) {
                mPreviewSizes.add(0, firstSize);
            }
            mPreviewSizes = sortPreviewList(mPreviewSizes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<PreviewSize> sortPreviewList(ArrayList<PreviewSize> sizes) {
        // Sorts in place and returns the same list, e.g. 640x480, 1280x720, 1280x960.
        Collections.sort(sizes, (p1, p2) -> {
            int widthDiff = p1.width - p2.width;
            return widthDiff == 0 ? p1.height - p2.height : widthDiff;
        });
        return sizes;
    }

    /**
     * 检查点是否在尺寸列表中重复
     */
    private boolean checkDuplicates(PreviewSize point, ArrayList<PreviewSize> sizes) {
        for (PreviewSize size : sizes) {
            if (size.width == point.width && size.height == point.height) {
                return true;
            }
        }
        return false;
    }
}
