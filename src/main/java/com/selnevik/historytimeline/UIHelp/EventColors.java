/*
 * Builds gradient backgrounds for timeline events from a colour category. drawableForItem maps an
 * event's flags to one EventCategory using a fixed priority. createGradientDrawable turns that
 * category into a two-colour linear GradientDrawable. The two colours come from gradientColors,
 * which picks either the category's main and background pair or two shades derived from its text
 * colour, depending on the current TimelineLabels settings. All colour values are set once at
 * class load in the static initializer and shared through the single INSTANCE.
 */
package com.selnevik.historytimeline.UIHelp;

import app.prefs.AppUtils;
import app.timeline.Category;
import app.timeline.HistoryEvent;
import app.timeline.TimelineLabels;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class EventColors {
    /**
     * Shared instance; the constructor is private and the class keeps no per-instance state.
     */
    public static final EventColors INSTANCE = new EventColors();
    /**
     * Each category has five ints. Background and Color form the light full-style pair, Text is
     * the base for the shades used in every other mode, and each Alt field is assigned the same
     * value as its non-Alt counterpart.
     */
    private static final int africaBackground;
    private static final int africaBackgroundAlt;
    private static final int africaColor;
    private static final int africaColorAlt;
    private static final int africaText;
    private static final int asiaBackground;
    private static final int asiaBackgroundAlt;
    private static final int asiaColor;
    private static final int asiaColorAlt;
    private static final int asiaText;
    private static final int cultureBackground;
    private static final int cultureBackgroundAlt;
    private static final int cultureColor;
    private static final int cultureColorAlt;
    private static final int cultureText;
    private static final int epochBackground;
    private static final int epochBackgroundAlt;
    private static final int epochColor;
    private static final int epochColorAlt;
    private static final int epochText;
    private static final int europeBackground;
    private static final int europeBackgroundAlt;
    private static final int europeColor;
    private static final int europeColorAlt;
    private static final int europeText;
    private static final int middleEastBackground;
    private static final int middleEastBackgroundAlt;
    private static final int middleEastColor;
    private static final int middleEastColorAlt;
    private static final int middleEastText;
    private static final int naBackground;
    private static final int naBackgroundAlt;
    private static final int naColor;
    private static final int naColorAlt;
    private static final int naText;
    private static final int saBackground;
    private static final int saBackgroundAlt;
    private static final int saColor;
    private static final int saColorAlt;
    private static final int saText;
    private static final int scienceBackground;
    private static final int scienceBackgroundAlt;
    private static final int scienceColor;
    private static final int scienceColorAlt;
    private static final int scienceText;
    private static final int warBackground;
    private static final int warBackgroundAlt;
    private static final int warColor;
    private static final int warColorAlt;
    private static final int warText;
    private static final int worldOtherBackground;
    private static final int worldOtherBackgroundAlt;
    private static final int worldOtherColor;
    private static final int worldOtherColorAlt;
    private static final int worldOtherText;

    private EventColors() {
    }

    /**
     * Eleven colour groups. In drawableForItem, Technology events use Science, and events with no
     * matching flag fall back to Epoch.
     */
    public enum EventCategory {
        War,
        Science,
        Culture,
        Epoch,
        Europe,
        NA,
        SA,
        Asia,
        Africa,
        MiddleEast,
        WorldOther
    }

    static {
        // Colours are given either as hex strings for Color.parseColor or as RGB triples for
        // Color.rgb; both produce fully opaque ARGB ints.
        int parseColor = Color.parseColor("#ece1c8");
        warBackground = parseColor;
        int parseColor2 = Color.parseColor("#ff8f8f");
        warColor = parseColor2;
        int parseColor3 = Color.parseColor("#d9e6ce");
        scienceBackground = parseColor3;
        int parseColor4 = Color.parseColor("#81d581");
        scienceColor = parseColor4;
        int parseColor5 = Color.parseColor("#e6f3db");
        epochBackground = parseColor5;
        int parseColor6 = Color.parseColor("#9dc5eb");
        epochColor = parseColor6;
        int parseColor7 = Color.parseColor("#e9f6ae");
        europeBackground = parseColor7;
        int parseColor8 = Color.parseColor("#f3cb61");
        europeColor = parseColor8;
        int rgb = Color.rgb(228, 238, 225);
        naBackground = rgb;
        int rgb2 = Color.rgb(189, 213, 181);
        naColor = rgb2;
        int rgb3 = Color.rgb(226, 232, 237);
        saBackground = rgb3;
        int rgb4 = Color.rgb(198, 211, 220);
        saColor = rgb4;
        int rgb5 = Color.rgb(249, 220, 201);
        africaBackground = rgb5;
        int rgb6 = Color.rgb(242, 181, 140);
        africaColor = rgb6;
        int rgb7 = Color.rgb(219, 230, 251);
        worldOtherBackground = rgb7;
        int rgb8 = Color.rgb(167, 193, 245);
        worldOtherColor = rgb8;
        int rgb9 = Color.rgb(192, 249, 252);
        asiaBackground = rgb9;
        int rgb10 = Color.rgb(153, 203, 237);
        asiaColor = rgb10;
        int parseColor9 = Color.parseColor("#e3fbdd");
        middleEastBackground = parseColor9;
        int parseColor10 = Color.parseColor("#6ecce6");
        middleEastColor = parseColor10;
        int parseColor11 = Color.parseColor("#caf0c4");
        cultureBackground = parseColor11;
        int parseColor12 = Color.parseColor("#adcf87");
        cultureColor = parseColor12;
        int parseColor13 = Color.parseColor("#b84a4a");
        warText = parseColor13;
        int parseColor14 = Color.parseColor("#3e9e53");
        scienceText = parseColor14;
        int parseColor15 = Color.parseColor("#2f84d5");
        epochText = parseColor15;
        int parseColor16 = Color.parseColor("#808039");
        europeText = parseColor16;
        int parseColor17 = Color.parseColor("#8f8d8d");
        naText = parseColor17;
        int parseColor18 = Color.parseColor("#9b8181");
        saText = parseColor18;
        int parseColor19 = Color.parseColor("#a88947");
        africaText = parseColor19;
        int parseColor20 = Color.parseColor("#7466b8");
        worldOtherText = parseColor20;
        int parseColor21 = Color.parseColor("#579892");
        asiaText = parseColor21;
        int parseColor22 = Color.parseColor("#885292");
        middleEastText = parseColor22;
        int parseColor23 = Color.parseColor("#8ea954");
        cultureText = parseColor23;
        // The Alt fields reuse the locals from above, so changing a main or background colour
        // value above changes the matching Alt field as well.
        warBackgroundAlt = parseColor;
        warColorAlt = parseColor2;
        scienceBackgroundAlt = parseColor3;
        scienceColorAlt = parseColor4;
        epochBackgroundAlt = parseColor5;
        epochColorAlt = parseColor6;
        europeBackgroundAlt = parseColor7;
        europeColorAlt = parseColor8;
        naBackgroundAlt = rgb;
        naColorAlt = rgb2;
        saBackgroundAlt = rgb3;
        saColorAlt = rgb4;
        africaBackgroundAlt = rgb5;
        africaColorAlt = rgb6;
        worldOtherBackgroundAlt = rgb7;
        worldOtherColorAlt = rgb8;
        asiaBackgroundAlt = rgb9;
        asiaColorAlt = rgb10;
        middleEastBackgroundAlt = parseColor9;
        middleEastColorAlt = parseColor10;
        cultureBackgroundAlt = parseColor11;
        cultureColorAlt = parseColor12;
    }

    /**
     * Every enum value has its own branch. The final return makes Epoch the fallback, so a null
     * category also gets epochText, because the checks compare with ==.
     */
    private final int textColor(EventCategory eventCategory) {
        if (eventCategory == EventCategory.War) {
            return warText;
        }
        if (eventCategory == EventCategory.Science) {
            return scienceText;
        }
        if (eventCategory == EventCategory.Epoch) {
            return epochText;
        }
        if (eventCategory == EventCategory.Europe) {
            return europeText;
        }
        if (eventCategory == EventCategory.NA) {
            return naText;
        }
        if (eventCategory == EventCategory.SA) {
            return saText;
        }
        if (eventCategory == EventCategory.Asia) {
            return asiaText;
        }
        if (eventCategory == EventCategory.Africa) {
            return africaText;
        }
        if (eventCategory == EventCategory.MiddleEast) {
            return middleEastText;
        }
        if (eventCategory == EventCategory.WorldOther) {
            return worldOtherText;
        }
        if (eventCategory == EventCategory.Culture) {
            return cultureText;
        }
        return epochText;
    }

    /**
     * Uses the same branch order and Epoch fallback as textColor. In light full-style mode its
     * result becomes the bottom colour of the gradient.
     */
    private final int mainColor(EventCategory eventCategory) {
        if (eventCategory == EventCategory.War) {
            return warColor;
        }
        if (eventCategory == EventCategory.Science) {
            return scienceColor;
        }
        if (eventCategory == EventCategory.Epoch) {
            return epochColor;
        }
        if (eventCategory == EventCategory.Europe) {
            return europeColor;
        }
        if (eventCategory == EventCategory.NA) {
            return naColor;
        }
        if (eventCategory == EventCategory.SA) {
            return saColor;
        }
        if (eventCategory == EventCategory.Asia) {
            return asiaColor;
        }
        if (eventCategory == EventCategory.Africa) {
            return africaColor;
        }
        if (eventCategory == EventCategory.MiddleEast) {
            return middleEastColor;
        }
        if (eventCategory == EventCategory.WorldOther) {
            return worldOtherColor;
        }
        if (eventCategory == EventCategory.Culture) {
            return cultureColor;
        }
        return epochColor;
    }

    /**
     * The dark-mode and style settings are read on every call. A drawable built earlier keeps the
     * colors of the settings at that time.
     */
    private final int[] gradientColors(EventCategory eventCategory) {
        // The pastel pair is used only for the full style in light mode; otherwise shades of the text color.
        if (!TimelineLabels.instance.isDarkMode() && TimelineLabels.instance.isFullStyle()) {
            // Index 0 is drawn at the bottom because createGradientDrawable uses BOTTOM_TOP. For
            // War, warColor therefore sits below warBackground.
            return new int[]{mainColor(eventCategory), backgroundColor(eventCategory)};
        }
        int textColor = textColor(eventCategory);
        // The darken result goes at the bottom and the lighten result at the top. Both
        // start from the category text color with 10.0f.
        int addedColor = AppUtils.instance.lighten(textColor, 10.0f);
        return new int[]{AppUtils.instance.darken(textColor, 10.0f), addedColor};
    }

    /**
     * Mirrors the branches and Epoch fallback of mainColor. Only the light full-style gradient
     * uses it, as the top colour.
     */
    private final int backgroundColor(EventCategory category) {
        if (category == EventCategory.War) {
            return warBackground;
        }
        if (category == EventCategory.Science) {
            return scienceBackground;
        }
        if (category == EventCategory.Epoch) {
            return epochBackground;
        }
        if (category == EventCategory.Europe) {
            return europeBackground;
        }
        if (category == EventCategory.NA) {
            return naBackground;
        }
        if (category == EventCategory.SA) {
            return saBackground;
        }
        if (category == EventCategory.Asia) {
            return asiaBackground;
        }
        if (category == EventCategory.Africa) {
            return africaBackground;
        }
        if (category == EventCategory.MiddleEast) {
            return middleEastBackground;
        }
        if (category == EventCategory.WorldOther) {
            return worldOtherBackground;
        }
        if (category == EventCategory.Culture) {
            return cultureBackground;
        }
        return epochBackground;
    }

    /**
     * Picks a single category by priority: War, then Science, Culture, then Technology (drawn as
     * Science). Only for events that are not epochs are the region flags checked, in the order
     * Europe, North America, South America, Asia, Africa, Middle East, other. An event that is
     * both a war and European gets War. An epoch, or a non-epoch with no flag set, keeps the Epoch
     * default.
     */
    public final GradientDrawable drawableForItem(HistoryEvent item) {
        Intrinsics.checkNotNullParameter(item, "item");
        Iterator<Category> it = item.parseTags().iterator();
        while (it.hasNext()) {
            System.out.print(it.next());
        }
        EventCategory eventCategory = EventCategory.Epoch;
        if (item.isWar()) {
            eventCategory = EventCategory.War;
        } else if (item.isScience()) {
            eventCategory = EventCategory.Science;
        } else if (item.isCulture()) {
            eventCategory = EventCategory.Culture;
        } else if (item.isTechnology()) {
            eventCategory = EventCategory.Science;
        } else if (!item.isEpoch()) {
            if (item.isEurope()) {
                eventCategory = EventCategory.Europe;
            } else if (item.isNorthAmerica()) {
                eventCategory = EventCategory.NA;
            } else if (item.isSouthAmerica()) {
                eventCategory = EventCategory.SA;
            } else if (item.isAsia()) {
                eventCategory = EventCategory.Asia;
            } else if (item.isAfrica()) {
                eventCategory = EventCategory.Africa;
            } else if (item.isMiddleEast()) {
                eventCategory = EventCategory.MiddleEast;
            } else if (item.isWorldOther()) {
                eventCategory = EventCategory.WorldOther;
            }
        }
        // Each call builds a new drawable, so views never share one instance.
        return createGradientDrawable(eventCategory);
    }

    /**
     * Throws if bg is null, so callers must always pass a category; drawableForItem never passes
     * null.
     */
    public final GradientDrawable createGradientDrawable(EventCategory bg) {
        Intrinsics.checkNotNullParameter(bg, "bg");
        // BOTTOM_TOP puts index 0 of the colour array at the bottom edge and index 1 at the top.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors(bg));
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        return gradientDrawable;
    }
}
