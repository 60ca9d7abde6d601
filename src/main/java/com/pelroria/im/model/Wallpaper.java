/*
 * Keeps a fixed registry of wallpaper choices, each stored under an int id, and resolves ids to
 * entries for the rest of the app. The registry is filled once in the static initializer: picture
 * entries with a label, a thumbnail and a file name; solid colour entries with a label and a
 * colour string; and one custom entry. Its insertion order sets the order of the options list.
 * Lookups of unknown ids fall back to the light gray colour entry. The current wallpaper is the
 * stored preference id passed through that same lookup.
 */
package com.pelroria.im.model;

import android.content.res.Resources;

import com.pelroria.im.R;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * abstract wallpaper info.
 */
public abstract class Wallpaper {
    public static String CACHE_KEY = "wallpaper.img";
    
    //wallpapers
    public static int USER = 1;
    /**
     * Picture ids run from 11 to 32. They are registry keys and are also the values that
     * getCurrentWallpaper reads back from preferences, so renumbering one makes a saved choice
     * resolve to a different entry, or to the default.
     */
    public static int PIC_MAPLE = 11;
    public static int PIC_COBBLES = 12;
    public static int PIC_TEMPLE = 13;
    public static int PIC_ROCKS = 14;
    public static int PIC_WAVE = 15;
    public static int PIC_BAMBOO = 16;
    public static int PIC_DEW = 17;
    public static int PIC_EIFFEL = 18;
    public static int PIC_FISH = 19;
    public static int PIC_LAVENDAR = 20;
    public static int PIC_HONEYCOMB = 21;
    public static int PIC_CASTLE = 22;
    public static int PIC_CLOVER = 23;
    public static int PIC_COVERED_BRIDGE = 24;
    public static int PIC_FALL = 25;
    public static int PIC_MOUNTAIN = 26;
    public static int PIC_SUNFLOWERS = 27;
    public static int PIC_SUNSET = 28;
    public static int PIC_WISTERIA = 29;
    public static int PIC_GRASS = 30;
    public static int PIC_BEACH = 31;
    public static int PIC_SNOW = 32;
    
    
    /**
     * Colour ids run from 101 to 114, above every picture id, so the two ranges cannot collide as
     * registry keys.
     */
    public static int COLOR_MINT = 101; 
    public static int COLOR_LAVENDAR = 102; 
    public static int COLOR_KELP = 103;
    public static int COLOR_BLUE = 104; 
    public static int COLOR_DARKBLUE = 105; 
    public static int COLOR_GRAPHITE = 106;
    public static int COLOR_GREEN = 107;
    public static int COLOR_ORANGE = 108;
    public static int COLOR_YELLOW = 109;
    public static int COLOR_WHITE = 110;
    public static int COLOR_BLACK = 111;
    public static int COLOR_LIGHTGRAY = 112;
    public static int COLOR_MEDIUMGRAY = 113;
    public static int COLOR_DARKGRAY = 114;
    
    /**
     * Shared by every static method here. A LinkedHashMap keeps insertion order, and
     * getWallpaperOptions relies on that.
     */
    static LinkedHashMap<Integer, Wallpaper> wallpaper  = new LinkedHashMap<Integer, Wallpaper>();
    
    /**
     * Scans entries in insertion order with equals and returns the first matching key. The result
     * is -1 when nothing matches; -1 is not a registered id, so passing it to getWallpaperFromId
     * yields the light gray default.
     */
    public static int getKeyForWallpaper(Wallpaper wp) {
        for (Map.Entry<Integer, Wallpaper> w : wallpaper.entrySet() ) {
            if (w.getValue().equals(wp)) {
                return w.getKey();
            }
        }
        return -1; //could not find
    }
    
    /**
     * Copies the values into a new list, so callers can reorder or trim it without touching the
     * registry. The order follows the puts below, not the numeric ids: grass (30) comes first, and
     * USER comes last.
     */
    public static List<Wallpaper> getWallpaperOptions() {
        return new ArrayList<Wallpaper>(wallpaper.values());
    }
    
    /**
     * Checks containsKey first, so an unregistered id such as 999 returns the COLOR_LIGHTGRAY
     * (112) entry instead of null.
     */
    public static Wallpaper getWallpaperFromId(int id) {
        if (wallpaper.containsKey(id)) {
            return wallpaper.get(id);
        } else {
            return wallpaper.get(COLOR_LIGHTGRAY); //default
        }
    }
    
    static {
        // Grass, beach and snow are put first, which places them at the head of the options list
        // despite their ids of 30 to 32.
        wallpaper.put(PIC_GRASS, new BitmapWallpaper(R.string.wallpaper_grass, R.drawable.wallpaper_grass_thumbnail, "wallpaper_grass.jpg"));
        wallpaper.put(PIC_BEACH, new BitmapWallpaper(R.string.wallpaper_beach, R.drawable.wallpaper_beach_thumbnail, "wallpaper_beach.jpg"));
        wallpaper.put(PIC_SNOW, new BitmapWallpaper(R.string.wallpaper_snow, R.drawable.wallpaper_snow_thumbnail, "wallpaper_snow.jpg"));
        wallpaper.put(PIC_MAPLE, new BitmapWallpaper(R.string.wallpaper_maple, R.drawable.wallpaper_maple_thumbnail, "wallpaper_maple.jpg"));
        wallpaper.put(PIC_COBBLES, new BitmapWallpaper(R.string.wallpaper_cobbles, R.drawable.wallpaper_cobbles_thumbnail, "wallpaper_cobbles.jpg"));
        wallpaper.put(PIC_TEMPLE, new BitmapWallpaper(R.string.wallpaper_temple_water, R.drawable.wallpaper_temple_water_thumbnail, "wallpaper_temple_water.jpg"));
        wallpaper.put(PIC_ROCKS, new BitmapWallpaper(R.string.wallpaper_rocks, R.drawable.wallpaper_rocks_thumbnail, "wallpaper_rocks.jpg"));
        wallpaper.put(PIC_WAVE, new BitmapWallpaper(R.string.wallpaper_wave, R.drawable.wallpaper_wave_thumbnail, "wallpaper_wave.jpg"));
        wallpaper.put(PIC_BAMBOO, new BitmapWallpaper(R.string.wallpaper_bamboo, R.drawable.wallpaper_bamboo_thumbnail, "wallpaper_bamboo.jpg"));
        wallpaper.put(PIC_DEW, new BitmapWallpaper(R.string.wallpaper_dew_drop, R.drawable.wallpaper_dew_drop_thumbnail, "wallpaper_dew_drop.jpg"));
        wallpaper.put(PIC_EIFFEL, new BitmapWallpaper(R.string.wallpaper_eiffel, R.drawable.wallpaper_eiffel_thumbnail, "wallpaper_eiffel.jpg"));
        wallpaper.put(PIC_FISH, new BitmapWallpaper(R.string.wallpaper_fish, R.drawable.wallpaper_fish_thumbnail, "wallpaper_fish.jpg"));
        wallpaper.put(PIC_LAVENDAR, new BitmapWallpaper(R.string.wallpaper_lavender_dusk, R.drawable.wallpaper_lavender_dusk_thumbnail, "wallpaper_lavender_dusk.jpg"));
        wallpaper.put(PIC_CASTLE, new BitmapWallpaper(R.string.wallpaper_castle, R.drawable.wallpaper_castle_thumbnail, "wallpaper_castle.jpg"));
        wallpaper.put(PIC_CLOVER, new BitmapWallpaper(R.string.wallpaper_clover, R.drawable.wallpaper_clover_thumbnail, "wallpaper_clover.jpg"));
        wallpaper.put(PIC_COVERED_BRIDGE, new BitmapWallpaper(R.string.wallpaper_covered_bridge, R.drawable.wallpaper_covered_bridge_thumbnail, "wallpaper_covered_bridge.jpg"));
        wallpaper.put(PIC_FALL, new BitmapWallpaper(R.string.wallpaper_fall, R.drawable.wallpaper_fall_thumbnail, "wallpaper_fall.jpg"));
        wallpaper.put(PIC_MOUNTAIN, new BitmapWallpaper(R.string.wallpaper_mountain, R.drawable.wallpaper_mountain_thumbnail, "wallpaper_mountain.jpg"));
        wallpaper.put(PIC_SUNFLOWERS, new BitmapWallpaper(R.string.wallpaper_sunflowers, R.drawable.wallpaper_sunflowers_thumbnail, "wallpaper_sunflowers.jpg"));
        wallpaper.put(PIC_SUNSET, new BitmapWallpaper(R.string.wallpaper_sunset, R.drawable.wallpaper_sunset_thumbnail, "wallpaper_sunset.jpg"));
        wallpaper.put(PIC_WISTERIA, new BitmapWallpaper(R.string.wallpaper_wisteria, R.drawable.wallpaper_wisteria_thumbnail, "wallpaper_wisteria.jpg"));
        wallpaper.put(PIC_HONEYCOMB, new BitmapWallpaper(R.string.wallpaper_honeycomb, R.drawable.wallpaper_honeycomb_thumbnail, "wallpaper_honeycomb.jpg"));
        
        // Each colour entry gets only a label resource and a colour string, with no thumbnail or
        // file.
        wallpaper.put(COLOR_MINT, new ColorWallpaper(R.string.wallpaper_mint, "#FFd2d8e1"));
        wallpaper.put(COLOR_LAVENDAR, new ColorWallpaper(R.string.wallpaper_lavendar, "#FFd7cfef"));
        wallpaper.put(COLOR_KELP, new ColorWallpaper(R.string.wallpaper_kelp, "#FF477568"));
        wallpaper.put(COLOR_BLUE, new ColorWallpaper(R.string.wallpaper_blue, "#FF345488"));
        wallpaper.put(COLOR_DARKBLUE, new ColorWallpaper(R.string.wallpaper_darkblue, "#FF345488"));
        wallpaper.put(COLOR_GRAPHITE, new ColorWallpaper(R.string.wallpaper_graphite, "#FF657185"));
        wallpaper.put(COLOR_GREEN, new ColorWallpaper(R.string.wallpaper_green, "#FF94b922"));
        wallpaper.put(COLOR_ORANGE, new ColorWallpaper(R.string.wallpaper_orange, "#FFf4a624"));
        wallpaper.put(COLOR_YELLOW, new ColorWallpaper(R.string.wallpaper_yellow, "#FFfee12e"));
        wallpaper.put(COLOR_WHITE, new ColorWallpaper(R.string.wallpaper_white, "#FFffffff"));
        wallpaper.put(COLOR_BLACK, new ColorWallpaper(R.string.wallpaper_black, "#FF000000"));
        wallpaper.put(COLOR_LIGHTGRAY, new ColorWallpaper(R.string.wallpaper_lightgray, "#FFd1d1d1"));
        wallpaper.put(COLOR_MEDIUMGRAY, new ColorWallpaper(R.string.wallpaper_mediumgray, "#FF808080"));
        wallpaper.put(COLOR_DARKGRAY, new ColorWallpaper(R.string.wallpaper_darkgray, "#FF4c4c4c"));
        
        // Put last, so the custom entry ends the options list. Unlike the others, it is built with
        // the no-argument constructor.
        wallpaper.put(USER, new CustomWallpaper());
    }
    
    /**
     * A string resource id that getLabel resolves. The no-argument constructor leaves it at 0.
     */
    protected int labelResource;
    
    public Wallpaper(int labelResource) {
        this.labelResource = labelResource;
    }
    
    public Wallpaper() {
        
    }
    
    /**
     * Returns an empty string rather than throwing when the resource cannot be found, so callers
     * always get a non-null label.
     */
    public String getLabel() {
        String label = "";
        try {
            label = ResourceUtils.getString(labelResource); 
        } catch (Resources.NotFoundException e) {
            // The failure is logged only when error logging is on; either way the empty label is
            // returned.
            if (Log.errorEnabled()) {
                Log.e("Wallpaper", e.getMessage());
            }
        }
        return label;
    }
    
    /**
     * Reads the saved id on each call, so a changed preference takes effect immediately. A stale
     * or unknown id resolves to the default entry.
     */
    public static Wallpaper getCurrentWallpaper() {
        return Wallpaper.getWallpaperFromId(Preferences.getWallpaperId());
    }
    
}
