/*
 * Supplies the gallery banners for presets. It lazily loads the non-hidden TagerParameters through
 * the activity's database helper and caches that list. Each banner shows the preset title and an
 * image picked from its tager type. Calling notifyDataSetChanged drops the cache, so the next
 * count, item or id request reads the rows from the database again.
 */
package ru.quatanex.lasertag.pages;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.util.List;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.DB;
import ru.quatanex.lasertag.data.TagerGroup;
import ru.quatanex.lasertag.data.TagerParameters;

public class PresetAdapter extends BaseAdapter {

    private OrmLiteBaseActivity<DB> context;
    private LayoutInflater layoutInflater;
    /**
     * Null until first requested; filled by getTagerParametersList and cleared by
     * notifyDataSetChanged.
     */
    private List<TagerParameters> tagerParametersList;


    public PresetAdapter(OrmLiteBaseActivity<DB> context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public OrmLiteBaseActivity<DB> getContext() {
        return context;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    /**
     * Count, item and id requests all go through here, so the first of them after a reset triggers
     * the database read.
     */
    public List<TagerParameters> getTagerParametersList() {
        if (this.tagerParametersList == null)
            this.tagerParametersList = TagerParameters.GetTagerParametersNotHidden(this.getContext().getHelper());
        return this.tagerParametersList;
    }

    @Override
    public int getCount() {
        return this.getTagerParametersList().size();
    }

    @Override
    public TagerParameters getItem(int i) {
        return this.getTagerParametersList().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the preset's stored id, not its position in the list.
        return this.getTagerParametersList().get(i).get_id();
    }

    @Override
    public View getView(int position, View view, ViewGroup parentView) {

        if (view == null) {
            view = this.getLayoutInflater().inflate(R.layout.preset_banner, parentView, false);
            FontHelper.applyFont(this.getContext(), view, "fonts/roboto_light.ttf");
        }

        final Resources resources = view.getResources();

        boolean blnIsTablet = resources.getBoolean(R.bool.isTablet);

        int parentViewWidth = parentView.getWidth();

        // On tablets a banner is half the gallery's width, otherwise the width divided by 1.2. A
        // 600-pixel gallery gives 300 on a tablet and 500 on a phone, and the banner fills the
        // gallery's height.
        int bannerWidth = blnIsTablet ? (parentViewWidth/2) : (int)(parentViewWidth / 1.2f) ;

        view.setLayoutParams(new Gallery.LayoutParams(bannerWidth, Gallery.LayoutParams.MATCH_PARENT));

        TagerParameters tagerParameters = this.getItem(position);

        ((TextView)view.findViewById(R.id.banner_preset_name)).setText(tagerParameters.getTitle());
        // The value of the TagerType parameter is looked up as a TagerGroup id, and that group's
        // drawable becomes the banner image.
        TagerGroup tagerGroup = TagerGroup.getTagerGroupByID(tagerParameters.getParameter(TagerParameters.ParameterTypes.TagerType).getValue());
        ((ImageView)view.findViewById(R.id.banner_preset_image)).setImageResource(tagerGroup.drawable);

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // The cache is cleared before the superclass notifies observers, so the views they rebuild
        // read fresh rows.
        this.tagerParametersList = null;
        super.notifyDataSetChanged();
    }
}
