/*
 * Supplies gallery cells for the static TagerGroup.groups list, so count, items and ids all read
 * that one shared list by position and show whatever it holds when the gallery asks. Each cell is
 * a RelativeLayout built in code: an image filling the cell, with a single-line caption banner
 * pinned to the bottom edge. getView builds this layout only when it is given no recycled view,
 * and marks the image and text children with Integer tags 1 and 2. On every call it then finds
 * those children by tag and binds the group's drawable and upper-cased name.
 */
package ru.quatanex.lasertag.pages;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.TagerGroup;

public class TagerGroupAdapter extends BaseAdapter {
    /**
     * Used to create the cell widgets and to read the padding, text size and banner height
     * integers from resources.
     */
    Context _context;
    LayoutInflater _lInflater;

    public TagerGroupAdapter(Context context){
        _context = context;
        _lInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return TagerGroup.groups.size();
    }

    @Override
    public Object getItem(int position) {
        return TagerGroup.groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable if the shared list is reordered or
        // changed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled cell keeps the children and styling it was built with, and only its image and
        // caption are rebound below. A change to the construction code therefore reaches only
        // newly built cells.
        if (view == null) {
            RelativeLayout itemRoot = new RelativeLayout(_context);
            itemRoot.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));

            // findViewWithTag matches tags with equals, so the fresh Integer.valueOf(1) and
            // Integer.valueOf(2) used when binding find these children on both new and recycled
            // cells.
            final Integer imageWidgetTag = Integer.valueOf(1);
            final Integer textWidgetTag = Integer.valueOf(2);

            ImageView imageWidget = new ImageView(_context);
            imageWidget.setTag(imageWidgetTag);

            int padding = _context.getResources().getInteger(R.integer.popup_configuration_gallery_tager_groups_padding);
            int padding_bottom = _context.getResources().getInteger(R.integer.popup_configuration_gallery_tager_groups_padding_bottom);
            // The resource integers are treated as dp and converted to pixels with the display
            // density. For example, a padding of 8 at density 2.0 becomes 16 px on the left, top
            // and right. The bottom edge is converted separately from its own resource.
            int paddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, _context.getResources().getDisplayMetrics());
            imageWidget.setPadding(paddingPx, paddingPx, paddingPx, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_bottom, _context.getResources().getDisplayMetrics()));
            imageWidget.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The image spans the whole cell, so the caption added after it lies over the image's
            // lower part. The image's separate bottom padding sets how much of that area the
            // picture leaves free.
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            TextView textWidget = new TextView(_context);
            textWidget.setTag(textWidgetTag);
            FontHelper.applyFont(_context, textWidget, "fonts/roboto_light.ttf");
            textWidget.setTextColor(Color.WHITE);
            // The one-argument setTextSize treats the resource integer as scaled pixels (sp).
            textWidget.setTextSize(_context.getResources().getInteger(R.integer.popup_configuration_gallery_tager_groups_text_size));
            textWidget.setAllCaps(true);
            textWidget.setSingleLine();
            textWidget.setEllipsize(TextUtils.TruncateAt.END);
            textWidget.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // The caption gets only horizontal padding, which keeps ellipsized text off the side
            // edges while it stays vertically centred in the banner.
            textWidget.setPadding(paddingPx,0, paddingPx,0);

            int textviewHeight = _context.getResources().getInteger(R.integer.popup_configuration_gallery_tager_groups_banner_height);

            // The banner spans the full width, and its height is the resource value converted from
            // dp to px the same way as the padding.
            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textviewHeight, _context.getResources().getDisplayMetrics()));
            textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // Children added later are drawn on top, so the text must be added after the image to
            // stay visible over it.
            itemRoot.addView(imageWidget, imageLayoutParams);
            itemRoot.addView(textWidget, textLayoutParams);

            view = itemRoot;

        }

        // Set up the image
        ((ImageView)(view).findViewWithTag(Integer.valueOf(1))).setImageResource(TagerGroup.groups.get(position).drawable);
        ((TextView)(view).findViewWithTag(Integer.valueOf(2))).setText(TagerGroup.groups.get(position).name.toUpperCase());
        return view;
    }
}
