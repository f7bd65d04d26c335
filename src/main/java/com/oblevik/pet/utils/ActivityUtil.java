package com.oblevik.pet.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * Helpers shared by the screens: rounded pictures, network state, the picked picture, the system
 * crop, sizes and the soft keyboard.
 */
public class ActivityUtil {

    private static String TAG = ActivityUtil.class.getSimpleName();

    /** Side of the square picture the system crop returns. */
    private static final int CROP_SIZE = 300;
    /** getSmallBitmap halves a picture only while its longer side stays at least this. */
    private static final int SMALL_BITMAP_SIZE = 800;

    /**
     * Crops the picture to its centre square and rounds its corners. border is the width in dp of
     * a white ring around it (0 for none); radius is the corner radius in percent of half the side,
     * so 100 makes a circle.
     */
    public static Transformation corner(Context context, int border, int radius) {
        return new CornerTransformation(dip2px(context, border), radius, true);
    }

    /**
     * Like corner, but keeps the whole picture (no square crop), for pictures of any height such as
     * the staggered grid's. The radius is taken from the shorter side.
     */
    public static Transformation corner2(Context context, int border, int radius) {
        return new CornerTransformation(dip2px(context, border), radius, false);
    }

    private static class CornerTransformation implements Transformation {
        private final int border;
        private final int radius;
        private final boolean square;

        CornerTransformation(int border, int radius, boolean square) {
            this.border = border;
            this.radius = radius;
            this.square = square;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int width = source.getWidth();
            int height = source.getHeight();
            Bitmap picture = source;
            if (square) {
                int size = Math.min(width, height);
                picture = Bitmap.createBitmap(source, (width - size) / 2, (height - size) / 2, size, size);
                if (picture != source) {
                    source.recycle();
                }
                width = size;
                height = size;
            }
            Bitmap.Config config = picture.getConfig() != null ? picture.getConfig() : Bitmap.Config.ARGB_8888;
            Bitmap output = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(output);
            float r = Math.min(width, height) / 2f * radius / 100f;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0, 0, width, height), r, r, paint);

            if (border > 0) {
                Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
                ring.setStyle(Paint.Style.STROKE);
                ring.setColor(Color.WHITE);
                ring.setStrokeWidth(border);
                float half = border / 2f;
                canvas.drawRoundRect(new RectF(half, half, width - half, height - half),
                        Math.max(r - half, 0), Math.max(r - half, 0), ring);
            }
            if (picture != output) {
                picture.recycle();
            }
            return output;
        }

        @Override
        public String key() {
            return "corner(" + border + "," + radius + "," + square + ")";
        }
    }

    /**
     * 0 when offline, 1 on Wi-Fi, 2 on any other connection.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        return 2;
    }

    /**
     * The path of the first picture in MultiImageSelectorActivity's result.
     */
    public static String getImageUrl(Intent data) {
        List<String> paths = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
        return paths.get(0);
    }

    /**
     * Starts the system crop on uri for a square picture; the result intent carries it as the
     * "data" bitmap in its extras.
     */
    public static void startCrop(Activity activity, int requestCode, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Writes bitmap as a PNG named fileName in the app's cache folder and returns the file.
     */
    public static File saveFileToSdCard(Context context, Bitmap bitmap, String fileName) {
        File file = new File(CacheUtils.getCacheFilePath(context, fileName));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "save bitmap error", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "close file error", e);
                }
            }
        }
        return file;
    }

    /**
     * Decodes the picture at path halved as often as its longer side stays at least 800 px.
     */
    public static Bitmap getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= SMALL_BITMAP_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void toastShow(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarSize, value, true)
                || context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, so it shows every row inside a
     * scrolling parent.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }
}
