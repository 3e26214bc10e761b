/*
 * Backs a ListView of file paths: each row shows a thumbnail, the file name, its modification time
 * and its size, and multi-select state is kept as a set of row positions. Image and video files
 * get thumbnails from NativeImageLoader, and other files get a fixed icon. The load callback sets
 * a bitmap only on the ImageView whose tag equals that path. Selection methods change
 * selectedPositions and then call notifyDataSetChanged so rows redraw their indicators.
 */
package com.teltaro.camerahd.photoview;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaro.camerahd.R;
import com.teltaro.camerahd.util.Utils;
import com.teltaro.camerahd.views.NativeImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ListViewAdapter extends BaseAdapter {
    private List<String> list;
    /**
     * Passed unchanged as the size argument of every load request.
     */
    private final Point mPoint = new Point(0,0);
    /**
     * Kept as a field but set and read within a single getView call.
     */
    private NativeImageLoader.LOAD_TYPE loadType;
    private final Set<Integer> selectedPositions = new HashSet<>();
    private final ListView listView;
    /**
     * findViewWithTag returns null once the row has been reused for another path or is no longer
     * attached, and then the bitmap is dropped instead of landing on the wrong row.
     */
    private final NativeImageLoader.NativeImageCallBack nativeImageCallBack = new NativeImageLoader.NativeImageCallBack() {
        @Override
        public void onImageLoader(Bitmap bitmap, String path) {
            ImageView imageView = listView.findViewWithTag(path);
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    };
    private boolean isMultiSelectMode = false;

    public ListViewAdapter(List<String> list,ListView listView) {
        this.list = list;
        this.listView = listView;
    }

    public boolean isMultiSelectMode(){
        return isMultiSelectMode;
    }

    /**
     * Switching the mode either way discards all current selections.
     */
    public void setMultiSelectMode(boolean isMultiSelectMode){
        this.isMultiSelectMode = isMultiSelectMode;
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String path = list.get(position);
        File file = new File(path);
        String filename = file.getName();
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.photoImageView = convertView.findViewById(R.id.list_image);
            viewHolder.nameTextView = convertView.findViewById(R.id.list_name);
            viewHolder.timeTextView = convertView.findViewById(R.id.list_data);
            viewHolder.sizeTextView = convertView.findViewById(R.id.list_size);
            viewHolder.selectImageView = convertView.findViewById(R.id.selectionIndicator_list);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The tag must be set before the load request so the callback can match this ImageView to
        // its path.
        viewHolder.photoImageView.setTag(path);
        // The lower-cased name is checked against image endings first, so a name matching both
        // arrays counts as an image; a name matching neither gets the pdf icon.
        if ( Utils.checkFileType(
                filename.toLowerCase(),parent.getContext().getResources().getStringArray(R.array.fileEndingImage) ) ) {
            loadType = NativeImageLoader.LOAD_TYPE.IMAGE;
        } else if ( Utils.checkFileType(
                filename.toLowerCase(), parent.getContext().getResources().getStringArray(R.array.fileEndingVideo) ) ) {
            loadType = NativeImageLoader.LOAD_TYPE.VIDEO;
        } else {
            loadType = null;
        }
        if(loadType != null){
            Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(
                    loadType,path,mPoint,nativeImageCallBack);
            if (bitmap == null) {
                viewHolder.photoImageView.setImageResource(R.drawable.i_camera_picture_load);
            } else {
                viewHolder.photoImageView.setImageBitmap(bitmap);
            }
        }else {
            viewHolder.photoImageView.setImageResource(R.drawable.i_camera_pdf);
        }
        viewHolder.nameTextView.setText(filename);
        long lastModifiedT = file.lastModified();
        Date date = new Date(lastModifiedT);
        // A new formatter is built for each row.
        String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
        viewHolder.timeTextView.setText(formattedDate);
        viewHolder.sizeTextView.setText(Utils.convertFileSize(file.length()));
        // A selected position stays hidden unless multi-select mode is on.
        viewHolder.selectImageView.setVisibility(isMultiSelectMode && selectedPositions.contains(position) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static class ViewHolder {
        ImageView photoImageView;
        TextView nameTextView;
        TextView timeTextView;
        TextView sizeTextView;
        ImageView selectImageView;
    }

    public void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            // The int is boxed to Integer, so Set.remove drops the element equal to position; for
            // example, toggling 3 twice leaves the set as it was.
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Paths come out in HashSet iteration order, not list order, and each stored position must
     * still be below list.size().
     */
    public ArrayList<String> getSelectPaths(){
        ArrayList<String> myList = new ArrayList<>();
        for (int item : selectedPositions){
            myList.add(list.get(item));
        }
        return myList;
    }

    /**
     * Keyed by row position, so callers can relate each path back to its index in the current
     * list.
     */
    public Map<Integer,String> getSelectPathsAndIndex(){
        Map<Integer,String> myList = new HashMap<>();
        for (int item : selectedPositions){
            myList.put(item,list.get(item));
        }
        return myList;
    }

    public int getSelectedItemCount() {
        return selectedPositions.size();
    }

    public int getAllItemCount() {
        return list.size();
    }

    public void clearSelects() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds 0 to size-1; positions already present are ignored by the set.
     */
    public void selectAll() {
        for (int i = 0; i < list.size(); i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Selections are not cleared here, so stored positions now index into the new list.
     */
    public void updateView(List<String> photoList) {
        this.list = photoList;
        notifyDataSetChanged();
    }
}
