/*
 * Shows a popup over an anchor view in which a set of tager parameters is edited as sliders,
 * picked from stored presets, or both, and then saved or copied back. Each show call records the
 * caller's set, the mode, the tager generation and a callback, rebuilds the preset list, sets up
 * the panels for the mode and calls updateInterface. updateInterface fills a list of ParamData
 * rows from the selected set, keeping only parameters the generation supports. Slider moves change
 * only those ParamData values; the action button's click writes them, the chosen group and the
 * title into the selected set, then saves it or copies it into the caller's set, dismisses the
 * popup and calls back. The static updateSeekBarView sets range, value, title and bubble text for
 * a slider of any listed parameter type.
 */
package ru.quatanex.lasertag.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.util.ArrayList;
import java.util.List;

import ru.quatanex.commonlib.Components.SeekBar;
import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.DB;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.data.TagerGroup;
import ru.quatanex.lasertag.data.TagerParameter;
import ru.quatanex.lasertag.data.TagerParameters;
import ru.quatanex.lasertag.pages.TagerGroupAdapter;
import ru.quatanex.lasertag.util.ViewUtils;

/**
 * Serves as the click listener for the action button only; the popup, its views and its adapters
 * are built once in the constructor and reused by every show call.
 */
public class ConfigurationPopup implements View.OnClickListener {

    /**
     * The mode picks the panels shown in show, the rows built in updateInterface and the branch
     * taken in onClick: ModeEdit and ModeZombie save the selected set through the database helper,
     * and the two choose modes copy the selected preset into the caller's set.
     */
    public enum Mode{
        ModeEdit,
        ModeChoose,
        ModeChooseOnlyFromPreset,
        ModeZombie
    }
    /**
     * One shared listener for all instances, created lazily by getOnGetBubbleTextListener.
     */
    private static SeekBar.OnGetBubbleTextListener onGetBubbleTextListener;
    private OrmLiteBaseActivity<DB> mContext;
    private View mAnchor;
    private View mView;
    private Gallery mPresetSelectGallery;
    private EditText mTitleView;
    private Button mActionButton;
    private Mode mMode;
    private TagerGroupAdapter tagerGroupAdapter;
    private PopupWindow mPopupWindow;
    private Gallery galleryGroup;
    private ListView mListView;
    private View mPresetSelectPanel;
    /**
     * The set passed to show; the choose modes copy the picked preset into it on click.
     */
    private TagerParameters mParameters;
    /**
     * The set whose values the rows show and edit; it starts as mParameters and is replaced when
     * the preset gallery reports a selection.
     */
    private TagerParameters mSelectedParameters;
    /**
     * Called with true after the button click dismisses the popup; it is not called when the popup
     * closes any other way.
     */
    private Action<Boolean> mCallback;
    /**
     * Rebuilt by each show call and read by the preset gallery's adapter.
     */
    private ArrayList<TagerParameters> presets = new ArrayList<>();
    /**
     * Tager generation used to filter rows; 0 means no filtering.
     */
    private int mGeneration;

    /**
     * Uses the anchor's height at construction time, which is 0 if the anchor has not been laid
     * out yet; show then falls back to the anchor's current height.
     */
    public ConfigurationPopup(OrmLiteBaseActivity<DB> context, View anchor) {
        this(context, anchor, anchor.getHeight());
    }

    /**
     * Popup height; show uses the anchor's height instead when this is 0 or negative.
     */
    int customHeight;

    public ConfigurationPopup(final OrmLiteBaseActivity<DB> context, final View anchor, int height) {
        mContext = context;
        mAnchor = anchor;
        // The width read here is used only for the first PopupWindow; show sets width and height
        // again from the anchor on each call.
        final int width = mAnchor.getWidth();
        customHeight = height;

        mView = View.inflate(mContext, R.layout.popup_configuration, null);
        mTitleView = (EditText) mView.findViewById(R.id.popup_configuration_title);
        // Typed letters are turned into capitals as they are entered.
        mTitleView.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        mPresetSelectPanel = mView.findViewById(R.id.popup_configuration_preset_selector_panel);
        mPresetSelectGallery = (Gallery)mView.findViewById(R.id.popup_configuration_preset_selector);

        // Selection callbacks come only once a fling stops, so updateInterface does not run for
        // each preset that scrolls past.
        mPresetSelectGallery.setCallbackDuringFling(false);
        mPresetSelectGallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Switching presets rebuilds every row from the new set, so slider moves made on
                // the previous preset are dropped, because they were held only in ParamData.
                mSelectedParameters = (TagerParameters)parent.getAdapter().getItem(position);
                updateInterface();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Gallery of tager groups; updateInterface selects the group stored in the set's TagerType
        // value, and updateFromInterface writes the selected item id back.
        tagerGroupAdapter = new TagerGroupAdapter(mContext);

        galleryGroup = (Gallery) mView.findViewById(R.id.popup_configuration_tager_group);
        galleryGroup.setAdapter(tagerGroupAdapter);
        galleryGroup.setCallbackDuringFling(false);


        mActionButton = (Button) mView.findViewById(R.id.popup_configuration_actionButton);
        mActionButton.setOnClickListener(this);
        mActionButton.setBackgroundResource(R.drawable.gray_button);
        // The button starts disabled and stays so until the title watcher enables it.
        mActionButton.setEnabled(false);
        mTitleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A title that is only whitespace counts as empty and keeps the button disabled
                // and gray, unless the title field is hidden (the choose modes).
                boolean empty = mTitleView.getVisibility() == View.VISIBLE && s.toString().trim().isEmpty();
                mActionButton.setEnabled(!empty);
                mActionButton.setBackgroundResource(empty ? R.drawable.gray_button : R.drawable.red_button);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        FontHelper.applyFont(mContext, mActionButton, "fonts/roboto_regular.ttf");
        FontHelper.applyFont(mContext, mTitleView, "fonts/roboto_light.ttf");

        // Focusable, so the title EditText inside can take keyboard input.
        mPopupWindow = new PopupWindow(mView, width, height, true);
        // With a background set and outside touch enabled, a touch outside the popup closes it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);

        mListView = (ListView)mView.findViewById(R.id.popup_configuration_list_params);
        mListView.setDividerHeight(0);
        // The adapter is attached once; its rows come from the parameters list, which
        // updateInterface refills before calling notifyDataSetChanged.
        mListView.setAdapter(mAdapterParams);
    }

    /**
     * Takes both the parameters and the generation from the tager, so rows the tager's generation
     * lacks are hidden.
     */
    public void show(Tager tag, Mode type){
        show(tag.getParameters(), type, tag.getGeneration(), null);
    }

    public void show(Tager tag, Mode type, final Action<Boolean> callback){
        show(tag.getParameters(), type, tag.getGeneration(), callback);
    }

    /**
     * Generation 0 switches off row filtering, so every parameter in the mode's list is shown.
     */
    public void show(final TagerParameters parameters, final Mode type, final Action<Boolean> callback){
        show(parameters, type, 0, callback);
    }

    /**
     * Resets all per-show state before building the UI; the later updateInterface call depends on
     * mMode, mGeneration and mSelectedParameters set here.
     */
    public void show(final TagerParameters parameters, final Mode type, int generation, final Action<Boolean> callback){
        mParameters = parameters;
        mSelectedParameters = parameters;
        mMode = type;
        mGeneration = generation;
        mCallback = callback;

        // presets is cleared first so repeated shows do not pile up entries.
        presets.clear();
        // In ModeChoose the caller's own set is entry 0, so the gallery opens on the current
        // configuration; in ModeChooseOnlyFromPreset only stored presets are listed.
        if(mMode == Mode.ModeChoose)
            presets.add(parameters);
        presets.addAll(TagerParameters.GetTagerParametersNotHidden(mContext.getHelper()));


        // Both views are made visible again because an earlier ModeZombie show may have hidden
        // them.
        mView.findViewById(R.id.preset_layout).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.horizontal_space).setVisibility(View.VISIBLE);

        switch(mMode){
            case ModeChooseOnlyFromPreset:
            case ModeChoose:
                mActionButton.setText(R.string.popup_configuration_action_choose);
                mTitleView.setVisibility(View.GONE);
                mPresetSelectPanel.setVisibility(View.VISIBLE);
                // A new adapter is made on each show; it reads the presets field, so it shows the
                // list rebuilt above.
                mPresetSelectGallery.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return presets.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return presets.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView v;
                        // A fresh TextView is styled only when no view is recycled; a reused one
                        // keeps its styling and only gets new text.
                        if(convertView == null){
                            v = new TextView(mContext);
                            FontHelper.applyFont(mContext, v, "fonts/roboto_light.ttf");
                            v.setTextColor(Color.WHITE);
                            v.setTextSize(mContext.getResources().getInteger(R.integer.popup_configuration_gallery_selector_text_size));
                            v.setAllCaps(true);
                            v.setSingleLine();
                            v.setEllipsize(TextUtils.TruncateAt.END);
                            v.setGravity(Gravity.CENTER);
                            v.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mContext.getResources().getInteger(R.integer.popup_configuration_gallery_selector_top_padding), mContext.getResources().getDisplayMetrics()), 0, 0);
                            v.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,Gallery.LayoutParams.WRAP_CONTENT));
                            // Caps a label at two thirds of the gallery width, e.g. 400 px for a
                            // 600 px gallery, with longer titles ending in an ellipsis.
                            v.setMaxWidth(mPresetSelectGallery.getWidth()*2/3);
                        }else
                            v = (TextView) convertView;
                        // A preset with a null title throws here and is shown under the default
                        // preset name instead.
                        try{
                            v.setText(presets.get(position).getTitle().toUpperCase());
                        } catch (NullPointerException e) {
                            v.setText( mContext.getString(R.string.preset_default_name_default));
                        }

                        return v;
                    }
                });
                // Selects entry 0, which in ModeChoose is the caller's set; if presets is empty,
                // mSelectedParameters stays the set passed to show.
                mPresetSelectGallery.setSelection(0, true);
                ((BaseAdapter)mPresetSelectGallery.getAdapter()).notifyDataSetChanged();

                break;
            // Editing shows the title field and hides the preset panel, so the set passed in is
            // the one edited and saved.
            case ModeEdit:
                mActionButton.setText(R.string.popup_configuration_action_save);
                mTitleView.setVisibility(View.VISIBLE);
                mPresetSelectPanel.setVisibility(View.GONE);
                break;
            // ModeZombie changes neither the button text nor the title visibility, so both stay as
            // the layout or an earlier show left them.
            case ModeZombie:
                mView.findViewById(R.id.preset_layout).setVisibility(View.GONE);
                mView.findViewById(R.id.horizontal_space).setVisibility(View.GONE);
                break;
        }

        // Runs after the mode's panels are set, because it builds the rows from mMode and fills
        // the title field.
        updateInterface();

        // Size is taken from the anchor again here, so changes to the anchor after construction
        // are picked up.
        mPopupWindow.setWidth(mAnchor.getWidth());
        mPopupWindow.setHeight(customHeight <= 0 ? mAnchor.getHeight() : customHeight);
        // The list was off screen when its adapter changed: without a new layout it would keep the
        // rows of the previous show, bound to that show's ParamData.
        mListView.requestLayout();
        // A drop-down sits below the anchor, so shifting it up by its own height puts its top at
        // the anchor's top; with height 500 and an anchor 500 high, the popup covers the anchor
        // exactly.
        mPopupWindow.showAsDropDown(mAnchor, 0, -mPopupWindow.getHeight());
    }


    // Generation 0 accepts every parameter
    private boolean isSutableGeneration(int fromGeneration, int toGeneration){
        // The range is half-open: with mGeneration 8, a check for (7, 8) fails because 8 < 8 is
        // false, while with 7 it passes.
        return mGeneration == 0 || (mGeneration >= fromGeneration && mGeneration < toGeneration);
    }

    private boolean isSutableGeneration(int fromGeneration){
        // No upper bound, so the parameter is shown for its starting generation and every later
        // one.
        return isSutableGeneration(fromGeneration, Integer.MAX_VALUE);
    }

    /**
     * Holds a slider's pending value apart from the TagerParameter, so slider moves reach the
     * parameter only when updateParamsValues runs on the button click.
     */
    static class ParamData{
        TagerParameter param;
        int paramValue;

        ParamData(TagerParameter param, int paramValue) {
            this.param = param;
            this.paramValue = paramValue;
        }
    }

    // Skips parameters the current tager generation does not support
    private void addParam(TagerParameters.ParameterTypes type){
        // FireMode and GlowAfterDeath are kept only for generation 7; the next group for 8 and
        // above; the last for 9 and above. Types with no case are always added.
        switch (type){
            case FireMode:
            case GlowAfterDeath:
                if(!isSutableGeneration(7, 8))
                    return;
                break;
            case RoundTime:
            case ScreenDisable:
            case RegenerationInterval:
            case AutorespawnTime:
            case BleedingHitLevel:
            case BleedingInterval:
            case FireSoundVolume:
            case EventSoundVolume:
            case TagerIRReceiverDisable:
            case ReloadType:
                if(!isSutableGeneration(8))
                    return;
                break;
            case BacklightLevel:
            case HelmetHueOnHitted:
            case RifleBreakTime:
                if(!isSutableGeneration(9))
                    return;
                break;
            default:
                break;
        }

        // The row starts from the parameter's stored value; later slider moves change only the
        // ParamData copy.
        TagerParameter tp = mSelectedParameters.getParameter(type);
        ParamData paramData = new ParamData(tp,tp.getValue());
        parameters.add(paramData);
    }

    /**
     * Slider rows for the parameters list, in the order updateInterface added them.
     */
    private BaseAdapter mAdapterParams = new BaseAdapter() {
        @Override
        public int getCount() {
            return parameters.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are bound by position, so the parameters list must not change between
            // notifyDataSetChanged and drawing.
            final ParamData parameterPair = parameters.get(position);
            int height = mContext.getResources().getInteger(R.integer.popup_configuration_seekbar_item_height);
            // A new slider is inflated for each call, so no state carries over from another row's
            // view.
            SeekBar v = (SeekBar)View.inflate(mContext, R.layout.row_seekbar, null);
            // Each slider move is stored as a whole number in this row's ParamData.
            v.progressChanged = progress -> parameterPair.paramValue = (int)progress;
            // Row height is given in dp and converted to pixels for the current display.
            v.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, mContext.getResources().getDisplayMetrics())));
            // Passing the ParamData shows the pending value, so a row scrolled away and back keeps
            // the user's edit.
            ConfigurationPopup.updateSeekBarView(mContext, v, parameterPair.param, parameterPair);
            return v;
        }
    };



    /**
     * Created on first use and then shared by every slider that shows plain numbers.
     */
    protected static SeekBar.OnGetBubbleTextListener getOnGetBubbleTextListener(){
        if(onGetBubbleTextListener == null)
            onGetBubbleTextListener = new SeekBar.OnGetBubbleTextListener() {
                @Override
                public String OnGetBubbleTextListener(float value) {
                    // Truncates the slider value, e.g. 12.7 shows as "12".
                    return String.valueOf((int)value);
                }
            };
        return onGetBubbleTextListener;
    }
    /**
     * Shows the parameter's stored value, for callers with no pending edit.
     */
    public static void updateSeekBarView(final Context context, SeekBar progressBar, TagerParameter parameter){
        updateSeekBarView(context, progressBar, parameter, null);
    }
    /**
     * Takes range, step and scales from the parameter's type, then a title and bubble text chosen
     * per type.
     */
    public static void updateSeekBarView(final Context context, SeekBar progressBar, TagerParameter parameter, ParamData paramData){

        progressBar.setMin(parameter.getParameterType().getMinValue());
        progressBar.setMax(parameter.getParameterType().getMaxValue());
        progressBar.setStep(parameter.getParameterType().getStep());
        // A pending edit, when given, wins over the parameter's stored value.
        if(paramData == null)
            progressBar.setProgress(parameter.getValue());
        else
            progressBar.setProgress(paramData.paramValue);
        progressBar.setScales(parameter.getParameterType().getScales());

        final Resources res = context.getResources();

        // Types with no case here, such as TagerType, leave the slider's title and bubble listener
        // as they were.
        switch (parameter.getParameterType()) {
            case Damage:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // The slider value is an index into a fixed list of shown numbers, e.g.
                        // 3.6 truncates to 3 and shows "5"; values outside 0 to 15 show null.
                        switch ((int) value) {
                            case 0:
                                return "1";
                            case 1:
                                return "2";
                            case 2:
                                return "4";
                            case 3:
                                return "5";
                            case 4:
                                return "7";
                            case 5:
                                return "10";
                            case 6:
                                return "15";
                            case 7:
                                return "17";
                            case 8:
                                return "20";
                            case 9:
                                return "25";
                            case 10:
                                return "30";
                            case 11:
                                return "35";
                            case 12:
                                return "40";
                            case 13:
                                return "50";
                            case 14:
                                return "75";
                            case 15:
                                return "100";
                        }
                        return null;
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_damage));
                break;
            case ShotPower:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // Shows the whole value with a percent sign, e.g. 80 shows "80%".
                        return String.format("%d%%", (int)value);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_shot_power));
                break;
            case FireRate:
                progressBar.setOnGetBubbleTextListener(getOnGetBubbleTextListener());
                progressBar.setTitle(res.getString(R.string.param_rate_of_fire));
                break;
            case SemultFire:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // 1 and 255 get their own labels; every other value shows as a plain
                        // number.
                        int truncated = (int) value;
                        switch (truncated) {
                            case 1:
                                return res.getString(R.string.param_value_single_ab);
                            case 255:
                                return "∞";
                        }
                        return String.valueOf(truncated);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_semult_fire));
                break;
            case Magazines:
                progressBar.setOnGetBubbleTextListener(getOnGetBubbleTextListener());
                progressBar.setTitle(res.getString(R.string.param_magazines));
                break;
            case MagazineCapacity:
                progressBar.setOnGetBubbleTextListener(getOnGetBubbleTextListener());
                progressBar.setTitle(res.getString(R.string.param_magazine_capacity));
                break;
            case ReloadTime:
                progressBar.setOnGetBubbleTextListener(getOnGetBubbleTextListener());
                progressBar.setTitle(res.getString(R.string.param_reload_time));
                break;

            case Health:
                progressBar.setOnGetBubbleTextListener(getOnGetBubbleTextListener());
                progressBar.setTitle(res.getString(R.string.param_health));
                break;
            case FriendlyFire:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // Only 0 shows as off; any other value shows as on.
                        return res.getString(
                                (value == 0) ? R.string.param_value_off : R.string.param_value_on);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_friendly_fire));
                break;
            case IdleTime:
                progressBar.setOnGetBubbleTextListener(getOnGetBubbleTextListener());
                progressBar.setTitle(res.getString(R.string.param_idle_time));
                break;
            case TeamColor:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // Values 0 to 3 each name a team colour; anything else shows null.
                        switch ((int) value) {
                            case 0:
                                return res.getString(R.string.param_value_team_color_red);
                            case 1:
                                return res.getString(R.string.param_value_team_color_blue);
                            case 2:
                                return res.getString(R.string.param_value_team_color_yellow);
                            case 3:
                                return res.getString(R.string.param_value_team_color_green);
                        }
                        return null;
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_team_color));
                break;
            case TimeToStart:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // 0 shows as off; other values are shown from the float itself.
                        return value == 0 ? res.getString(R.string.param_value_off) : String.valueOf(value);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_time_to_start));
                break;
            case Overheating:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // Here 255, not 0, shows as off.
                        return value == 255 ? res.getString(R.string.param_value_off) : String.valueOf(value);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_overheating));
                break;
            case FireMode:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // Values 1 to 3 name a fire mode; 0 and anything above 3 show null.
                        switch ((int) value) {
                            case 1:
                                return res.getString(R.string.param_value_auto_ab);
                            case 2:
                                return res.getString(R.string.param_value_burst_ab);
                            case 3:
                                return res.getString(R.string.param_value_single_ab);
                        }
                        return null;
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_fire_mode));
                break;
            case GlowAfterDeath:
                progressBar.setOnGetBubbleTextListener(getOnGetBubbleTextListener());
                progressBar.setTitle(res.getString(R.string.param_glow_after_death));
                break;
            case VibroMode:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // 0 is off and 1 to 3 name the vibration levels; other values show null.
                        switch ((int) value) {
                            case 0:
                                return res.getString(R.string.param_value_off);
                            case 1:
                                return res.getString(R.string.param_value_vibro_1_ab);
                            case 2:
                                return res.getString(R.string.param_value_vibro_2_ab);
                            case 3:
                                return res.getString(R.string.param_value_vibro_3_ab);
                        }
                        return null;
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_vibro_mode));
                break;
            case FireSoundVolume:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // Each slider step is 5 percent, e.g. 20 shows "100%".
                        return String.format("%d%%", ((int) value) * 5);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_fire_sound_volume));
                break;
            case ScreenDisable:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        return res.getString(value == 0 ? R.string.param_value_off : R.string.param_value_on);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_screen_disabled));
                break;
            case BacklightLevel:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // 0 shows as off; other values show as whole numbers.
                        return value == 0 ? res.getString(R.string.param_value_off) : String.valueOf((int) value);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_backlight_level));
                break;
            case RoundTime:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        return value == 0 ? res.getString(R.string.param_value_off) : String.valueOf((int) value);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_round_time));
                break;
            case ID:
                progressBar.setOnGetBubbleTextListener(getOnGetBubbleTextListener());
                progressBar.setTitle(res.getString(R.string.param_id));
                break;
            case EventSoundVolume:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        return String.format("%d%%", ((int) value) * 5);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_event_sound_volume));
                break;
            case BleedingHitLevel:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // Here 100, not 0, shows as off.
                        return value == 100 ? res.getString(R.string.param_value_off) : String.valueOf((int) value);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_bleeding_hit_level));
                break;
            case BleedingInterval:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        return value == 0 ? res.getString(R.string.param_value_off) : String.valueOf((int) value);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_bleeding_interval));
                break;
            case RegenerationInterval:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        return value == 0 ? res.getString(R.string.param_value_off) : String.valueOf((int) value);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_regenertion_interval));
                break;
            case AutorespawnTime:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        return value == 0 ? res.getString(R.string.param_value_off) : String.valueOf((int) value);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_autorespawn_time));
                break;
            case TagerIRReceiverDisable:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // 0 is off, and 1 and 2 name the two receiver-disable choices; other
                        // values show null.
                        switch ((int) value) {
                            case 0:
                                return res.getString(R.string.param_value_off);
                            case 1:
                                return res.getString(R.string.param_value_ir_receiver_disable_gun_failure_ab);
                            case 2:
                                return res.getString(R.string.param_value_ir_receiver_disable_player_damage_ab);
                        }
                        return null;
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_tager_ir_receiver_disable));
                break;
            case HelmetHueOnHitted:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // Values 0 to 8 each name a hue; anything else shows null.
                        switch ((int) value) {
                            case 0:
                                return res.getString(R.string.param_value_teamcolor_team_color_ab);
                            case 1:
                                return res.getString(R.string.param_value_teamcolor_yellow_ab);
                            case 2:
                                return res.getString(R.string.param_value_teamcolor_orange_ab);
                            case 3:
                                return res.getString(R.string.param_value_teamcolor_red_ab);
                            case 4:
                                return res.getString(R.string.param_value_teamcolor_green_ab);
                            case 5:
                                return res.getString(R.string.param_value_teamcolor_lime_ab);
                            case 6:
                                return res.getString(R.string.param_value_teamcolor_pervenche_ab);
                            case 7:
                                return res.getString(R.string.param_value_teamcolor_blue_ab);
                            case 8:
                                return res.getString(R.string.param_value_teamcolor_aqua_ab);
                        }
                        return null;
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_helmet_hue_on_hitted));
                break;
            case RifleBreakTime:
                progressBar.setOnGetBubbleTextListener(getOnGetBubbleTextListener());
                progressBar.setTitle(res.getString(R.string.param_rifle_break_time));
                break;
            case ShockTime:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // The value is divided by 1000, e.g. 1500 shows "1.5".
                        return String.valueOf(value/1000.0f);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_shock_time));
                break;
            case Invulnerability:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        return String.valueOf(value/1000.0f);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_invulnerability));
                break;
            case AutoReload:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // Only 0 shows as off; any other value shows as on.
                        return res.getString(value == 0 ? R.string.param_value_off : R.string.param_value_on);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_autoreload));
                break;
            case ReloadType:
                progressBar.setOnGetBubbleTextListener(new SeekBar.OnGetBubbleTextListener() {
                    @Override
                    public String OnGetBubbleTextListener(float value) {
                        // 0 shows one reload type; any other value shows the other.
                        return res.getString(value == 0 ? R.string.param_value_reload_type_clear_ab : R.string.param_value_reload_type_save_ab);
                    }
                });
                progressBar.setTitle(res.getString(R.string.param_reload_type));
                break;
            case ImpulsePeriod:
                progressBar.setOnGetBubbleTextListener(getOnGetBubbleTextListener());
                progressBar.setTitle(res.getString(R.string.param_impulse_period));
                break;
        }
    }

    /**
     * Rows for the current display, refilled by updateInterface and read by mAdapterParams and
     * updateParamsValues.
     */
    private List<ParamData> parameters = new ArrayList<>();

    /**
     * Writes every pending slider value into its TagerParameter, which belongs to
     * mSelectedParameters because addParam took it from that set.
     */
    private void updateParamsValues(){
        for(ParamData paramData : parameters)
            paramData.param.setValue(paramData.paramValue);
    }

    /**
     * Rebuilds the rows, group selection and title from mSelectedParameters; it runs from show and
     * on each preset selection.
     */
    private void updateInterface(){

        // Cleared first, so each call holds rows only for the current set and mode.
        parameters.clear();

        // ModeZombie gets a short fixed list; addParam may still drop BacklightLevel,
        // RegenerationInterval or AutorespawnTime by generation.
        if(mMode == Mode.ModeZombie) {
            addParam(TagerParameters.ParameterTypes.Health);
            addParam(TagerParameters.ParameterTypes.Damage);
            addParam(TagerParameters.ParameterTypes.Invulnerability);
            addParam(TagerParameters.ParameterTypes.RegenerationInterval);
            addParam(TagerParameters.ParameterTypes.AutorespawnTime);
            addParam(TagerParameters.ParameterTypes.BacklightLevel);
            addParam(TagerParameters.ParameterTypes.ImpulsePeriod);
        }else {
            // The order of these calls is the order of the rows on screen.
            addParam(TagerParameters.ParameterTypes.Health);

            addParam(TagerParameters.ParameterTypes.Magazines);
            addParam(TagerParameters.ParameterTypes.MagazineCapacity);
            addParam(TagerParameters.ParameterTypes.ReloadTime);

            addParam(TagerParameters.ParameterTypes.FireMode);
            addParam(TagerParameters.ParameterTypes.SemultFire);
            addParam(TagerParameters.ParameterTypes.FireRate);

            addParam(TagerParameters.ParameterTypes.Damage);
            addParam(TagerParameters.ParameterTypes.ShotPower);
            addParam(TagerParameters.ParameterTypes.Overheating);
            addParam(TagerParameters.ParameterTypes.TimeToStart);
            addParam(TagerParameters.ParameterTypes.GlowAfterDeath);

            addParam(TagerParameters.ParameterTypes.ShockTime);

            addParam(TagerParameters.ParameterTypes.Invulnerability);
            addParam(TagerParameters.ParameterTypes.IdleTime);
            addParam(TagerParameters.ParameterTypes.VibroMode);



            addParam(TagerParameters.ParameterTypes.RoundTime);
            addParam(TagerParameters.ParameterTypes.ScreenDisable);
            addParam(TagerParameters.ParameterTypes.RegenerationInterval);
            addParam(TagerParameters.ParameterTypes.AutorespawnTime);
            addParam(TagerParameters.ParameterTypes.BleedingHitLevel);
            addParam(TagerParameters.ParameterTypes.BleedingInterval);
            addParam(TagerParameters.ParameterTypes.FireSoundVolume);
            addParam(TagerParameters.ParameterTypes.EventSoundVolume);
            addParam(TagerParameters.ParameterTypes.TagerIRReceiverDisable);
            addParam(TagerParameters.ParameterTypes.ReloadType);
            addParam(TagerParameters.ParameterTypes.BacklightLevel);
            addParam(TagerParameters.ParameterTypes.HelmetHueOnHitted);
            addParam(TagerParameters.ParameterTypes.RifleBreakTime);

        }
        // The set's TagerType value picks which group the group gallery shows.
        TagerGroup g = TagerGroup.getTagerGroupByID(mSelectedParameters.getParameter(TagerParameters.ParameterTypes.TagerType).getValue());
        galleryGroup.setSelection(TagerGroup.groups.indexOf(g), true);
        // The title field is filled even when hidden, because updateFromInterface reads the title
        // back from it on click.
        mTitleView.setText(mSelectedParameters.getTitle());
        // When the set has no title yet, focus moves to the title field so the user can enter one;
        // while that field is shown, the button stays disabled until the title is non-blank.
        if(mSelectedParameters.getTitle() == null || mSelectedParameters.getTitle().isEmpty())
            ViewUtils.focus(mTitleView);
        // Tells the slider list that the parameters list has changed.
        mAdapterParams.notifyDataSetChanged();
    }

    /**
     * Must run before saving or copying, since until now the slider values, group choice and title
     * live only in the views and ParamData.
     */
    private void updateFromInterface(){
        updateParamsValues();
        // The selected item id of the group gallery becomes the set's TagerType value.
        mSelectedParameters.getParameter(TagerParameters.ParameterTypes.TagerType).setValue((int) galleryGroup.getSelectedItemId());
        mSelectedParameters.setTitle(mTitleView.getText().toString());
    }


    /**
     * The single exit that applies changes; the other ways of closing the popup apply nothing and
     * skip the callback.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (mMode) {
                case ModeEdit:
                case ModeZombie:
                    updateFromInterface();
                    // Inserts or updates the selected set through the helper's DAO and logs the
                    // result.
                    Log.d("", mContext.getHelper().getTagerParametersDaoRe().createOrUpdate(mSelectedParameters).toString());
                    break;

                case ModeChoose:
                case ModeChooseOnlyFromPreset:
                    updateFromInterface();
                    // Copies the picked preset into the caller's set; this branch makes no
                    // database call, so edits made to a stored preset here remain only in memory.
                    mParameters.copyFromPreset(mSelectedParameters);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Dismissed before the callback runs, so the callback sees the popup already closed.
        mPopupWindow.dismiss();
        if(mCallback != null)
            mCallback.doAction(true);
    }
}
