/*
 * Supplies grid cells for snapshot thumbnails, each decoded at a reduced size matched to the
 * grid's column width. A cell spans as many columns as the item's getSampleSize value. Each
 * thumbnail is decoded twice: first for its bounds, then with power-of-two downsampling. Items
 * without a source hide their image, and a failed decode shows a shared placeholder.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.norletor.kapp.R;
import com.norletor.kapp.gallery.GalleryImageView;

import java.io.IOException;
import java.util.List;

public class SnapshotGridAdapter extends ArrayAdapter<ImageDecoder> implements ListAdapter {
    private final String tag = SnapshotGridAdapter.class.getSimpleName();
    private final List<ImageDecoder> items;
    private final LayoutInflater inflater;
    private final Bitmap placeholder;

    public SnapshotGridAdapter(Context context, List<ImageDecoder> items) {
        super(context, 0, items);

        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.snapshot_gallery_placeholder);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Doubles the factor until both half-dimensions divided by it fit the request. For example,
     * 1600 by 1200 with 200 by 200 requested goes 1, 2, then stops at 4, since 800/4 = 200 and
     * 600/4 = 150, and the decode comes out 400 by 300. Images no larger than the request keep a
     * factor of 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfWidth = width / 2;
            int halfHeight = height / 2;

            while ((halfWidth / inSampleSize) > reqWidth
                    || (halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.widget_snapshot_thumbnail, null);
        } else {
            view = convertView;
        }
        GridView gridView = (GridView) parent;
        // Set on every bind, because a recycled view keeps the activated state of the item it
        // showed before.
        view.setActivated(gridView.isItemChecked(position));

        ImageDecoder item = items.get(position);

        GalleryImageView thumbnail =
                (GalleryImageView) view.findViewById(R.id.snapshot_thumbnail_image);
        thumbnail.setColSpan(item.getSampleSize());
        if (item.source == null) {
            thumbnail.setVisibility(View.GONE);
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            final int size = gridView.getColumnWidth();
            // The target width covers all spanned columns, while the height limit is a single
            // column width.
            final int width = item.getSampleSize() * size;

            try {
                Snapshot2 snapshot = item.source;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass fills only outWidth and outHeight, without allocating pixels.
                options.inJustDecodeBounds = true;
                snapshot.decodeThumbnail(options);

                options.inSampleSize = calculateSampleSize(options, width, size);
                options.inJustDecodeBounds = false;

                thumbnail.setImageBitmap(snapshot.decodeThumbnail(options));
            } catch (IOException e) {
                thumbnail.setImageBitmap(placeholder);
            }
        }
        return view;
    }
}
