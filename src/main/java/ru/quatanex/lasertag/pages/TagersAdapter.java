/*
 * Binds a list of Tager objects to configuration rows, one row per tagger. Each row shows the ID,
 * team colour, type, firmware and serial, plus three switches whose changes are written straight
 * back into that tagger's parameters. The adapter keeps the caller's list by reference and changes
 * each Tager's checked flag and parameters in place. After a row checkbox changes, it reports
 * whether any or all rows are checked through the public checkChanged callback. Tapping the ID or
 * the colour opens a popup with the tagger and this adapter. The preset button opens
 * ConfigurationPopup in a mode chosen from the Bluetooth device name and refreshes the list when
 * the popup calls back. The demo button runs sendDemo off the UI thread while the button spins.
 */
package ru.quatanex.lasertag.pages;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.List;

import ru.quatanex.commonlib.Components.CircleView;
import ru.quatanex.commonlib.Components.Switch;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.BTDevice;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.data.TagerParameters;
import ru.quatanex.lasertag.popup.ConfigurationPopup;
import ru.quatanex.lasertag.popup.IdSelectorPopup;
import ru.quatanex.lasertag.popup.TeamColorSelectorPopup;

public class TagersAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * When true, every row shows the system info panel instead of the three switches. It is
     * changed only through setShowSystemInfo, which also redraws the rows.
     */
    private boolean mShowSystemInfo = false;
    MainActivity _context;
    /**
     * The caller's list is kept by reference, not copied, so changes its owner makes show up once
     * notifyDataSetChanged is called.
     */
    List<Tager> mTagers;
    LayoutInflater _lInflater;
    private ConfigurationPopup mConfigurationPopup;
    private TeamColorSelectorPopup mColorPopup;
    private IdSelectorPopup mIdPopup;

    public TagersAdapter(MainActivity context, List<Tager> tagers, ConfigurationPopup configurationPopup){
        _context = context;
        mTagers = tagers;
        mConfigurationPopup = configurationPopup;
        _lInflater = LayoutInflater.from(_context);
        // Each popup is created once per adapter and reused for every row.
        mColorPopup = new TeamColorSelectorPopup(context);
        mIdPopup = new IdSelectorPopup(context);
    }

    @Override
    public int getCount() {
        return mTagers.size();
    }

    /**
     * Проверяет, установлен ли чекбокс на каком-нибудь таггере
     * @return - true - чекнут хотя бы один элемент
     */
    public boolean hasCheckedItems() {
        // An empty list gives false, because anyMatch on an empty stream is false.
        return mTagers.stream().anyMatch((x) -> x.isChecked());
    }

    /**
     * Проверяет, установлен ли чекбокс на всех таггерах
     * @return - true - чекнуты все таггеры
     */
    public boolean isAllChecked() {
        // allMatch on an empty stream returns true, so this check makes an empty list report "not
        // all checked".
        if(mTagers.isEmpty()) {
            return false;
        }
        return mTagers.stream().allMatch((x) -> x.isChecked());
    }

    @Override
    public Object getItem(int position) {
        return mTagers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = _lInflater.inflate(R.layout.row_configuration, parent, false);
            FontHelper.applyFont(_context, view, "fonts/roboto_light.ttf");
            FontHelper.applyFont(_context, view.findViewById(R.id.row_configuration_choosePreset), "fonts/roboto_regular.ttf");
        }

        final Tager t = ((Tager) getItem(position));

        // Check
        ToggleButton check = view.findViewById(R.id.row_configuration_check);
        // Binding from the model would otherwise fire the listener the recycled view still
        // carries, writing this state into the tagger that row showed before. The same detach,
        // set, reattach order is used for every switch below.
        check.setOnCheckedChangeListener(null);
        check.setChecked(t.isChecked());
        check.setOnCheckedChangeListener((box, isChecked) -> {
            t.setChecked(isChecked);
            if(checkChanged != null) {
                // The listener is optional. Every toggle rescans the whole list for both flags
                // before notifying it.
                checkChanged.checkChanged(hasCheckedItems(), isAllChecked());
            }
        });

        // ID
        TextView id = view.findViewById(R.id.row_configuration_id);
        id.setText(String.valueOf(t.getParameters().getParameter(TagerParameters.ParameterTypes.ID).getValue()));
        final TagersAdapter that = this;
        id.setOnClickListener((v) -> {
            mIdPopup.show(v, t, that);
        });

        // Team color
        CircleView color = view.findViewById(R.id.row_configuration_color);
        // Unknown team codes come back as Color.TRANSPARENT, so the circle shows no colour.
        color.setBackgroundColor(getTeamColor(t));
        color.setOnClickListener((v) -> {
            mColorPopup.show(v, t, that);
        });

        // Type
        TextView type = view.findViewById(R.id.row_configuration_type);
        type.setText(t.getTypeName());

        // FW
        TextView fw = view.findViewById(R.id.row_configuration_version);
        fw.setText(t.getFirmwareVersion());

        // Serial
        TextView serial = view.findViewById(R.id.row_configuration_serialNumber);
        serial.setText(t.getSerialNumber());

        // Friendly fire
        Switch friendlyFire = view.findViewById(R.id.row_configuration_friendlyFire);
        friendlyFire.setOnCheckedChangeListener(null);
        // Friendly fire is stored as 255 for on and 0 for off. Any other stored value shows as
        // off.
        friendlyFire.setChecked(t.getParameters().getParameter(TagerParameters.ParameterTypes.FriendlyFire).getValue().intValue() == 255);
        friendlyFire.setOnCheckedChangeListener((box, isChecked) -> {
            t.getParameters().getParameter(TagerParameters.ParameterTypes.FriendlyFire).setValue(isChecked ? 255 : 0);
        });

        // Auto start
        Switch autoStart = view.findViewById(R.id.row_configuration_autoStart);
        autoStart.setOnCheckedChangeListener(null);
        // Auto start is inverted: a stored 0 shows the switch as on, and switching it on writes 0,
        // while switching it off writes 1. For example, a stored 1 shows the switch as off.
        autoStart.setChecked(t.getParameters().getParameter(TagerParameters.ParameterTypes.AutoStart).getValue().intValue() == 0);
        autoStart.setOnCheckedChangeListener((box, isChecked) -> {
            t.getParameters().getParameter(TagerParameters.ParameterTypes.AutoStart).setValue(!isChecked ? 1 : 0);
        });

        // Auto reload
        Switch autoReload = view.findViewById(R.id.row_configuration_autoReload);
        autoReload.setOnCheckedChangeListener(null);
        // Auto reload is stored directly: 1 is on and 0 is off. Any other value shows as off.
        autoReload.setChecked(t.getParameters().getParameter(TagerParameters.ParameterTypes.AutoReload).getValue().intValue() == 1);
        autoReload.setOnCheckedChangeListener((box, isChecked) -> {
            t.getParameters().getParameter(TagerParameters.ParameterTypes.AutoReload).setValue(isChecked ? 1 : 0);
        });

        // Если это зомби
        final boolean isZombie = t.getBtDevice().getName().toLowerCase().equals("lw_zombie");
        if(isZombie) {
            friendlyFire.setVisibility(View.INVISIBLE);
            autoStart.setVisibility(View.INVISIBLE);
            autoReload.setVisibility(View.INVISIBLE);
        } else {
            friendlyFire.setVisibility(View.VISIBLE);
            autoStart.setVisibility(View.VISIBLE);
            autoReload.setVisibility(View.VISIBLE);
        }

        // Pick preset
        View choosePreset =  view.findViewById(R.id.row_configuration_choosePreset);
        // The row position travels in the tag so the shared onClick can find the tagger. It is set
        // on every bind because a recycled view still carries the previous row's position.
        choosePreset.setTag(Integer.valueOf(position));
        choosePreset.setOnClickListener(this);

        // Show system info
        if(mShowSystemInfo){
            view.findViewById(R.id.row_configuration_panel_system_info).setVisibility(View.VISIBLE);

            view.findViewById(R.id.row_configuration_autoReload).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.row_configuration_autoStart).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.row_configuration_friendlyFire).setVisibility(View.INVISIBLE);

        } else {
            view.findViewById(R.id.row_configuration_panel_system_info).setVisibility(View.INVISIBLE);

            if(!isZombie) {
                view.findViewById(R.id.row_configuration_autoReload).setVisibility(View.VISIBLE);
                view.findViewById(R.id.row_configuration_autoStart).setVisibility(View.VISIBLE);
                view.findViewById(R.id.row_configuration_friendlyFire).setVisibility(View.VISIBLE);
            }
        }

        // Демо таггера по кнопке
        view.findViewById(R.id.row_configuration_click).setOnClickListener((v) -> {
            // Включаем анимацию кнопке ДЕМО
            Animation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            // The button rotates about its own centre, one full turn every 2000 ms, repeating
            // without end until the background send finishes.
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(2000);
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(Animation.INFINITE);
            // Clearing first means a repeated tap replaces the running animation rather than
            // leaving the old one attached.
            v.clearAnimation();
            v.setAnimation(animation);
            // в другом потоке
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... voids) {
                    // All four exception types are only printed, so doInBackground always returns
                    // and onPostExecute still stops the spin when the send fails.
                    try {
                        t.sendDemo();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (BTDevice.TimeoutException e) {
                        e.printStackTrace();
                    } catch (BTDevice.UnknownAnswerException e) {
                        e.printStackTrace();
                    } catch (BTDevice.NACKException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // останавливаем анимацию
                    v.clearAnimation();
                }
            }.execute();
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the preset button is registered with this listener in getView. The id check keeps
        // any other view from being treated as one.
        if(v.getId() == R.id.row_configuration_choosePreset) {
            // The tag holds the Integer row position set in getView, which is unboxed to look up
            // the tagger.
            Tager tager = (Tager)getItem((Integer)v.getTag());
            ConfigurationPopup.Mode mode = ConfigurationPopup.Mode.ModeChoose;
            if(tager.getBtDevice().getName().toLowerCase().equals("lw_zombie")) {
                mode = ConfigurationPopup.Mode.ModeZombie;
            }
            // When the popup calls back, every visible row is rebound, so edited parameters such
            // as team colour or ID are redrawn.
            mConfigurationPopup.show(tager, mode, (param) -> {
                notifyDataSetChanged();
            });

        }
    }

    /**
     * Получение цвета команды для текущего таггера
     * @param t - текущий таггер
     * @return - цвет
     */
    public int getTeamColor(Tager t) {
        // The instance form uses the adapter's activity as the Context for resource lookup.
        return getTeamColor(t, _context);
    }

    /**
     * Получение цвета команды для таггера
     * @param t - таггер
     * @param context - контекст
     * @return - цвет
     */
    public static int getTeamColor(Tager t, Context context) {
        return getTeamColor(t.getParameters(), context);
    }

    /**
     * Получение цвета команды
     * @param p - параметры таггера
     * @param context - контекст
     * @return - цвет
     */
    public static int getTeamColor(TagerParameters p, Context context) {
        // Reads the TeamColor parameter as an int and maps it through the code-based overload.
        return getTeamColor(p.getParameter(TagerParameters.ParameterTypes.TeamColor).getValue().intValue(), context);
    }

    /**
     * Получение цвета команды
     * @param color - 0 - красный, 1 - синий, 2- желтый, 3 - зеленый
     * @param context - контекст
     * @return - цвет
     */
    public static int getTeamColor(int color, Context context) {
        // Codes 0 to 3 map to the red, blue, yellow and green colour resources. Any other code,
        // such as 4 or -1, falls through to Color.TRANSPARENT.
        switch (color) {
            case 0:
                return context.getResources().getColor(R.color.team_red);
            case 1:
                return context.getResources().getColor(R.color.team_blue);
            case 2:
                return context.getResources().getColor(R.color.team_yellow);
            case 3:
                return context.getResources().getColor(R.color.team_green);
        }
        return Color.TRANSPARENT;
    }

    /**
     * Получение названия цвета команды для текущего таггера
     * @param p - параметры таггера
     * @param context - контекст
     * @return - название цвета
     */
    public static String getTeamColorString(TagerParameters p, Context context) {
        // Reads TeamColor the same way as getTeamColor, so the name and the colour always describe
        // the same code.
        return getTeamColorString(p.getParameter(TagerParameters.ParameterTypes.TeamColor).getValue().intValue(), context);
    }

    /**
     * Получение строкового представления цвета команды
     */
    public static String getTeamColorString(int color, Context context) {
        // Uses the same 0 to 3 order as getTeamColor, so the two stay paired for each code.
        switch (color) {
            case 0:
                return context.getString(R.string.team_color_red);
            case 1:
                return context.getString(R.string.team_color_blue);
            case 2:
                return context.getString(R.string.team_color_yellow);
            case 3:
                return context.getString(R.string.team_color_green);
        }
        // Codes outside 0 to 3 give an empty string rather than null.
        return "";
    }

    /**
     * Отобразить/скрыть системную информацию
     * @param show true - отобразить
     */
    public void setShowSystemInfo(boolean show){
        mShowSystemInfo = show;
        // Visible rows rebind at once, so the panel and switch visibility follow the new mode
        // without rebuilding the adapter.
        notifyDataSetChanged();
    }

    /**
     * Интерфейс для уведомления об изменении состояния выбора всех таггеров
     */
    public interface CheckChanged {
        /**
         * Событие смены состояние чекбокса
         * @param hasCheckedItems хотя бы один чекбокс чекнут
         * @param isAllChecked все таггеры чекнуты
         */
        void checkChanged(boolean hasCheckedItems, boolean isAllChecked);
    }

    /**
     * Связанное чекбоксы если выбраны все таггеры, то выбран и чекбокс
     */
    public CheckChanged checkChanged;
}
