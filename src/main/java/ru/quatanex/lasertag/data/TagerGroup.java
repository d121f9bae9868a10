/*
 * Fixed catalog of tagger weapon groups, each with a localized name, a drawable and a numeric id
 * that matches the TagerType parameter value. The static initializer builds the catalog once, when
 * the class loads, taking the names from CustomApplication's app context. Lookups scan the list
 * and fall back to id 0.
 */
package ru.quatanex.lasertag.data;

import android.content.Context;

import java.util.ArrayList;

import ru.quatanex.commonlib.system.CustomApplication;
import ru.quatanex.lasertag.R;

public class TagerGroup {
    public String name;
    public int drawable;
    public int value;

    private TagerGroup(String name, int drawable, int value) {
        this.name = name;
        this.drawable = drawable;
        this.value = value;
    }

    /**
     * The list is public and mutable; getTagerGroupByID depends on it still holding a group with
     * value 0.
     */
    public static ArrayList<TagerGroup> groups;

    static {
        groups = new ArrayList<>();
        Context context = CustomApplication.getAppContext();


        // Id 0 is the fallback group that getTagerGroupByID returns for any unmatched id.
        groups.add(new TagerGroup(context.getString(R.string.tager_type_unnown_type), R.drawable.qwestion, 0));
        groups.add(new TagerGroup(context.getString(R.string.tager_type_1), R.drawable.tagertype_assault_rifle, 1));
        groups.add(new TagerGroup(context.getString(R.string.tager_type_2), R.drawable.tagertype_anti_materiel_rifle, 2));
        groups.add(new TagerGroup(context.getString(R.string.tager_type_3), R.drawable.tagertype_submachine_gun, 3));
        groups.add(new TagerGroup(context.getString(R.string.tager_type_4), R.drawable.tagertype_gun, 4));
        groups.add(new TagerGroup(context.getString(R.string.tager_type_5), R.drawable.tagertype_pistol_1, 5));
        groups.add(new TagerGroup(context.getString(R.string.tager_type_6), R.drawable.tagertype_sniper_rifle, 6));
        groups.add(new TagerGroup(context.getString(R.string.tager_type_7), R.drawable.tagertype_shotgun, 7));
        groups.add(new TagerGroup(context.getString(R.string.tager_type_8), R.drawable.tagertype_pistol, 8));
        groups.add(new TagerGroup(context.getString(R.string.tager_type_9), R.drawable.tagertype_launcher, 9));

    }

    /**
     * A linear search. When no group matches, it calls itself with 0, and that call ends only
     * because a group with value 0 exists; without one, the recursion never stops.
     */
    public static TagerGroup getTagerGroupByID(int id) {
        for (TagerGroup g:groups){
            if(g.value == id)
                return  g;
        }

        return getTagerGroupByID(0);
    }
}
