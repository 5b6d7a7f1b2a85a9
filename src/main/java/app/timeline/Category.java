/*
 * Defines the thirty-seven fine-grained tags a timeline item can carry, plus a stateless helper
 * that classifies them. Callers pass an item's tags as a List of Category. The helper answers
 * membership questions by linear scans that compare constants with ==, so an empty list yields
 * false. toBroadCategory folds each tag into a BroadCategory, and three predicates split those
 * groups into regions, history and culture with no overlap. getIconResource combines the
 * predicates in a fixed priority to pick a color resource, getCategoryLabel turns a tag into
 * localized text through an Android Context, and static wrappers at the end reach a few helper
 * members directly.
 */
package app.timeline;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.prefs.AppUtils;
import com.selnevik.historytimeline.R;

public enum Category {
    /**
     * The trailing numbers match each constant's ordinal(). Inserting or reordering constants
     * shifts every later ordinal and the order in which values(), getRegions and getNonRegions
     * list them.
     */
    War,          // 0
    Nation,       // 1
    Event,        // 2
    Epoch,        // 3
    Leader,       // 4
    Invention,    // 5
    NorthAmerica, // 6
    SouthAmerica, // 7
    Europe,       // 8
    Asia,         // 9
    Africa,       // 10
    Australia,    // 11
    MiddleEast,   // 12
    World,        // 13
    Explorer,     // 14
    Composer,     // 15
    Writer,       // 16
    Artist,       // 17
    Scientist,    // 18
    Inventor,     // 19
    Person,       // 20
    Philosopher,  // 21
    Theory,       // 22
    Literature,   // 23
    Sport,        // 24
    Physics,      // 25
    Chemistry,    // 26
    Biology,      // 27
    EarthScience, // 28
    /**
     * parseCategory matches constant names exactly, so text must use this spelling to parse.
     * getCategoryLabel maps it to R.string.Mathematics.
     */
    Mathematiccs, // 29
    SocialScience,// 30
    Art,          // 31
    Music,        // 32
    Film,         // 33
    FilmDirector, // 34
    Species,      // 35
    Treaty;       // 36


    /**
     * The single CategoryHelper instance, since the helper's constructor is private. It has no
     * fields, so calls made through it never affect one another.
     */
    public static final CategoryHelper helper = new CategoryHelper();

    @SuppressWarnings("all")
    public static final class CategoryHelper {

        /**
         * Maps each tag through toBroadCategory and stops at the first match. For example,
         * [Composer, Europe] with Music is true because Composer folds to Music.
         */
        public final boolean hasBroadCategory(@NotNull List<Category> categories, @NotNull BroadCategory broadCategory) {
            for (Category category : categories) {
                if (toBroadCategory(category) == broadCategory) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Scans with ==, which is enough because each enum constant is a single instance; an empty
         * list gives false.
         */
        public final boolean containsBroadCategory(@NotNull List<? extends BroadCategory> categories, @NotNull BroadCategory category) {
            for (BroadCategory broadCategory : categories) {
                if (broadCategory == category) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same identity scan as containsBroadCategory, but over fine tags. A null element never
         * matches a non-null constant.
         */
        public final boolean containsCategory(@NotNull List<? extends Category> categories, @NotNull Category category) {
            for (Category listed : categories) {
                if (listed == category) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True as soon as any element is one of the eighteen tags isArtsOrScience accepts; an
         * empty list gives false.
         */
        public final boolean containsArtsOrScience(@NotNull List<? extends Category> categories) {
            return anyArtsOrScience(categories);
        }

        /**
         * True if any element is one of the ten tags isScience accepts. Those are the same ten
         * tags toBroadCategory sends to Science, so this agrees with hasBroadCategory(list,
         * BroadCategory.Science).
         */
        public final boolean containsScience(@NotNull List<? extends Category> categories) {
            return anyScience(categories);
        }

        @Nullable
        public final BroadCategory parseBroadCategory(@NotNull String str) {
            for (BroadCategory broadCategory : BroadCategory.values()) {
                if (broadCategory.toString().equals(str)) {
                    return broadCategory;
                }
            }
            return null;
        }

        @Nullable
        public final Category parseCategory(@Nullable String name) {
            if (name == null) {
                return null;
            }
            for (Category category : Category.values()) {
                if (category.toString().equals(name)) {
                    return category;
                }
            }
            return null;
        }

        @Nullable
        public final BroadCategory toBroadCategory(@NotNull Category cat) {
            if (cat == Category.World) {
                return BroadCategory.WorldOther;
            }
            else if (cat == Category.War) {
                return BroadCategory.War;
            }
            else if (cat == Category.Nation) {
                return BroadCategory.Nation;
            }
            else if (cat == Category.Event) {
                return BroadCategory.Events;
            }
            else if (cat == Category.Epoch) {
                return BroadCategory.Epochs;
            }
            else if (cat == Category.Leader) {
                return BroadCategory.Leader;
            }
            else if (cat == Category.Explorer) {
                return BroadCategory.Science;
            }
            else if (cat == Category.Invention) {
                return BroadCategory.Science;
            }
            else if (cat == Category.Composer) {
                return BroadCategory.Music;
            }
            else if (cat == Category.Writer) {
                return BroadCategory.Literature;
            }
            else if (cat == Category.Artist) {
                return BroadCategory.Art;
            }
            else if (cat == Category.FilmDirector) {
                return BroadCategory.CultureOther;
            }
            else if (cat == Category.Scientist) {
                return BroadCategory.Science;
            }
            else if (cat == Category.Inventor) {
                return BroadCategory.Science;
            }
            else if (cat == Category.Person) {
                return BroadCategory.HistoryOther;
            }
            else if (cat == Category.Philosopher) {
                return BroadCategory.Philosophy;
            }
            else if (cat == Category.NorthAmerica) {
                return BroadCategory.NorthAmerica;
            }
            else if (cat == Category.SouthAmerica) {
                return BroadCategory.SouthAmerica;
            }
            else if (cat == Category.Europe) {
                return BroadCategory.Europe;
            }
            else if (cat == Category.Asia) {
                return BroadCategory.Asia;
            }
            else if (cat == Category.Africa) {
                return BroadCategory.Africa;
            }
            else if (cat == Category.Australia) {
                return BroadCategory.WorldOther;
            }
            else if (cat == Category.MiddleEast) {
                return BroadCategory.MiddleEast;
            }
            else if (cat == Category.Theory) {
                return BroadCategory.Philosophy;
            }
            else if (cat == Category.Literature) {
                return BroadCategory.Literature;
            }
            else if (cat == Category.Film) {
                return BroadCategory.CultureOther;
            }
            else if (cat == Category.Sport) {
                return BroadCategory.CultureOther;
            }
            else if (cat == Category.Physics) {
                return BroadCategory.Science;
            }
            else if (cat == Category.Chemistry) {
                return BroadCategory.Science;
            }
            else if (cat == Category.Biology) {
                return BroadCategory.Science;
            }
            else if (cat == Category.EarthScience) {
                return BroadCategory.Science;
            }
            else if (cat == Category.Mathematiccs) {
                return BroadCategory.Science;
            }
            else if (cat == Category.SocialScience) {
                return BroadCategory.Science;
            }
            else if (cat == Category.Treaty) {
                return BroadCategory.TreatiesLaws;
            }
            else if (cat == Category.Music) {
                return BroadCategory.Music;
            }
            else if (cat == Category.Art) {
                return BroadCategory.Art;
            }
            else if (cat == Category.Species) {
                // Species is grouped with Epochs rather than with Science.
                return BroadCategory.Epochs;
            }
            else {
                // Each of the thirty-seven current constants has a branch above. Null comes back
                // only for a constant added to Category without a matching branch here.
                return null;
            }
        }

        @NotNull
        public final String getSeparator() {
            return Category.getSeparator();
        }

        /**
         * Accepts the eight geographic tags: World, Europe, Africa, Australia, Asia, MiddleEast,
         * NorthAmerica and SouthAmerica. getRegions and getNonRegions both use this to partition
         * Category.values().
         */
        public final boolean isRegion(@NotNull Category category) {
            if (category == Category.World) {
                return true;
            }
            else if (category == Category.Europe) {
                return true;
            }
            else if (category == Category.Africa) {
                return true;
            }
            else if (category == Category.Australia) {
                return true;
            }
            else if (category == Category.Asia) {
                return true;
            }
            else if (category == Category.MiddleEast) {
                return true;
            }
            else if (category == Category.NorthAmerica) {
                return true;
            }
            else if (category == Category.SouthAmerica) {
                return true;
            }
            else {
                return category == Category.Australia;
            }
        }

        /**
         * Accepts the seven region groups. Together with isHistorical (seven groups) and
         * isCultural (six groups), every BroadCategory satisfies exactly one of the three.
         */
        public final boolean isGeographic(@NotNull BroadCategory cat) {
            if (cat == BroadCategory.SouthAmerica) {
                return true;
            }
            else if (cat == BroadCategory.NorthAmerica) {
                return true;
            }
            else if (cat == BroadCategory.Europe) {
                return true;
            }
            else if (cat == BroadCategory.Asia) {
                return true;
            }
            else if (cat == BroadCategory.Africa) {
                return true;
            }
            else if (cat == BroadCategory.MiddleEast) {
                return true;
            }
            else {
                return cat == BroadCategory.WorldOther;
            }
        }

        /**
         * Accepts the seven history groups, including HistoryOther, which Person folds into, and
         * TreatiesLaws, which Treaty folds into.
         */
        public final boolean isHistorical(@NotNull BroadCategory cat) {
            if (cat == BroadCategory.Epochs) {
                return true;
            }
            else if (cat == BroadCategory.War) {
                return true;
            }
            else if (cat == BroadCategory.Nation) {
                return true;
            }
            else if (cat == BroadCategory.Leader) {
                return true;
            }
            else if (cat == BroadCategory.HistoryOther) {
                return true;
            }
            else if (cat == BroadCategory.TreatiesLaws) {
                return true;
            }
            else {
                return cat == BroadCategory.Events;
            }
        }

        /**
         * Science and Philosophy count as cultural here. isArtsCulture, by contrast, accepts only
         * Art, Literature, Music and CultureOther.
         */
        public final boolean isCultural(@NotNull BroadCategory cat) {
            if (cat == BroadCategory.Music) {
                return true;
            }
            else if (cat == BroadCategory.Literature) {
                return true;
            }
            else if (cat == BroadCategory.Science) {
                return true;
            }
            else if (cat == BroadCategory.Art) {
                return true;
            }
            else if (cat == BroadCategory.Philosophy) {
                return true;
            }
            else {
                return cat == BroadCategory.CultureOther;
            }
        }

        @NotNull
        public final String getCategoryLabel(@NotNull Context ctx, @NotNull Category cat) {
            switch (cat) {
                case War        : return ctx.getString(R.string.War);
                case Nation     : return ctx.getString(R.string.Nation);
                case Event      : return ctx.getString(R.string.Event);
                case Epoch      : return ctx.getString(R.string.Epoch);
                case Leader     : return ctx.getString(R.string.Leader);
                case Invention  : return ctx.getString(R.string.Invention);
                case NorthAmerica: return ctx.getString(R.string.NorthAmerica);
                case SouthAmerica: return ctx.getString(R.string.SouthAmerica);
                case Europe     : return ctx.getString(R.string.Europe);
                case Asia       : return ctx.getString(R.string.Asia);
                case Africa     : return ctx.getString(R.string.Africa);
                case Australia  : return ctx.getString(R.string.Australia);
                case MiddleEast : return ctx.getString(R.string.MiddleEast);
                case World      : return ctx.getString(R.string.World);
                case Explorer   : return ctx.getString(R.string.Explorer);
                case Composer   : return ctx.getString(R.string.Composer);
                case Writer     : return ctx.getString(R.string.Writer);
                case Artist     : return ctx.getString(R.string.Artist);
                case Scientist  : return ctx.getString(R.string.Scientist);
                case Inventor   : return ctx.getString(R.string.Inventor);
                case Person     : return ctx.getString(R.string.Person);
                case Philosopher: return ctx.getString(R.string.Philosopher);
                case Theory     : return ctx.getString(R.string.Theory);
                case Literature : return ctx.getString(R.string.Literature);
                case Sport      : return ctx.getString(R.string.Sport);
                case Physics    : return ctx.getString(R.string.Physics);
                case Chemistry  : return ctx.getString(R.string.Chemistry);
                case Biology    : return ctx.getString(R.string.Biology);
                case EarthScience   : return ctx.getString(R.string.EarthScience);
                case Mathematiccs   : return ctx.getString(R.string.Mathematics);
                case SocialScience  : return ctx.getString(R.string.SocialScience);
                case Art        : return ctx.getString(R.string.Art);
                case Music      : return ctx.getString(R.string.Music);
                case Film       : return ctx.getString(R.string.Film);
                case FilmDirector   : return ctx.getString(R.string.FilmDirector);
                case Species    : return ctx.getString(R.string.Species);
                case Treaty     : return ctx.getString(R.string.Treaty);
                // No current constant reaches this branch. A constant added without a case would
                // get an empty label instead of an exception.
                default         : return "";
            }
        }

        // Returns the drawable resource id used as the item's icon, chosen from its categories
        public final int getIconResource(@NotNull HistoryEvent item) {
            // The tags come from the item itself; every check below scans this same list.
            ArrayList<Category> cats = item.parseTags();
            // Logs every call, so this runs once per item whose icon is requested.
            AppUtils.instance.logDebug("cats: " + item.getTitle() + ":  " + cats);
            // Topic checks come before regions, in the order science, philosophy, art, then war.
            // For example, [Europe, Physics] gives the science color and [War, Asia] gives the war
            // color. Music and literature tags are not checked, so [Composer, Europe] falls
            // through to the Europe color.
            if (containsScience(cats)) {
                return R.color.category_science;
            }
            if (isPhilosophy(cats)) {
                return R.color.category_philosophy;
            }
            if (isArtistic(cats)) {
                return R.color.category_art;
            }
            if (containsCategory(cats, Category.War)) {
                return R.color.category_war;
            }

            // Among regions the first listed match wins. For example, [Asia, Europe] gives the
            // Europe color because Europe is tested before Asia.
            if (containsCategory(cats, Category.Europe)) {
                return R.color.category_europe;
            }
            else if (containsCategory(cats, Category.NorthAmerica)) {
                return R.color.category_north_america;
            }
            else if (containsCategory(cats, Category.SouthAmerica)) {
                return R.color.category_south_america;
            }
            else if (containsCategory(cats, Category.Asia)) {
                return R.color.category_asia;
            }
            else if (containsCategory(cats, Category.MiddleEast)) {
                return R.color.category_middle_east;
            }
            else if (containsCategory(cats, Category.Africa)) {
                return R.color.category_africa;
            }
            else if (containsCategory(cats, Category.SouthAmerica)) {
                return R.color.category_south_america;
            }
            // Reached when none of the topic or continent checks match. For example, [World],
            // [Australia] and [Nation, Treaty] all get the default color.
            return R.color.category_default;
        }

        public final boolean isSpecies(@NotNull List<? extends Category> categories) {
            return containsCategory(categories, Category.Species);
        }

        public final boolean isEpoch(@NotNull List<? extends Category> categories) {
            return containsCategory(categories, Category.Epoch);
        }

        public final boolean isWar(@NotNull List<? extends Category> categories) {
            return containsCategory(categories, Category.War);
        }

        public final boolean isLeader(@NotNull List<? extends Category> categories) {
            return containsCategory(categories, Category.Leader);
        }

        /**
         * Ten tags count as a person: the creative and science roles, Explorer, Inventor, Person,
         * FilmDirector, and finally Leader. Any one of them is enough.
         */
        public final boolean isPerson(@NotNull List<? extends Category> categories) {
            if (containsCategory(categories, Category.Artist)) {
                return true;
            }
            else if (containsCategory(categories, Category.Writer)) {
                return true;
            }
            else if (containsCategory(categories, Category.Scientist)) {
                return true;
            }
            else if (containsCategory(categories, Category.Philosopher)) {
                return true;
            }
            else if (containsCategory(categories, Category.Composer)) {
                return true;
            }
            else if (containsCategory(categories, Category.Explorer)) {
                return true;
            }
            else if (containsCategory(categories, Category.Inventor)) {
                return true;
            }
            else if (containsCategory(categories, Category.Person)) {
                return true;
            }
            else if (containsCategory(categories, Category.FilmDirector)) {
                return true;
            }
            return containsCategory(categories, Category.Leader);
        }

        public final boolean isNonLeaderPerson(@NotNull List<? extends Category> categories) {
            // A Leader tag rules the item out even when other person tags are present. For
            // example, [Leader, Writer] is false while [Writer] is true.
            return containsCategory(categories, Category.Leader) ? false : isPerson(categories);
        }

        @NotNull
        public final ArrayList<Category> getNonRegions() {
            Category[] list = Category.values();
            ArrayList<Category> cats = new ArrayList<>();
            for (Category category : list) {
                if (!isRegion(category)) {
                    cats.add(category);
                }
            }
            return cats;
        }

        @NotNull
        public final ArrayList<Category> getRegions() {
            Category[] list = Category.values();
            ArrayList<Category> cats = new ArrayList<>();
            for (Category category : list) {
                if (isRegion(category)) {
                    cats.add(category);
                }
            }
            return cats;
        }

        public final boolean isAsian(@NotNull List<? extends Category> categories) {
            return containsCategory(categories, Category.Asia);
        }

        public final boolean isEurope(@NotNull List<? extends Category> categories) {
            return containsCategory(categories, Category.Europe);
        }

        public final boolean isAfrican(@NotNull List<? extends Category> categories) {
            return containsCategory(categories, Category.Africa);
        }

        public final boolean isSouthAmerican(@NotNull List<? extends Category> categories) {
            return containsCategory(categories, Category.SouthAmerica);
        }

        public final boolean isMiddleEastern(@NotNull List<? extends Category> categories) {
            return containsCategory(categories, Category.MiddleEast);
        }

        /**
         * Any of the six named continents rules the item out, even alongside World or Australia.
         * For example, [World, Europe] is false, [Australia] is true and an empty list is false.
         */
        public final boolean isOceaniaOrWorld(@NotNull List<? extends Category> categories) {
            if (isEurope(categories)) {
                return false;
            }
            else if (isNorthAmerican(categories)) {
                return false;
            }
            else if (isSouthAmerican(categories)) {
                return false;
            }
            else if (isAfrican(categories)) {
                return false;
            }
            else if (isAsian(categories)) {
                return false;
            }
            else if (isMiddleEastern(categories)) {
                return false;
            }
            return containsCategory(categories, Category.Australia) || containsCategory(categories, Category.World);
        }

        public final boolean isNorthAmerican(@NotNull List<? extends Category> categories) {
            return containsCategory(categories, Category.NorthAmerica);
        }

        /**
         * Music and Composer are the two tags toBroadCategory sends to Music, so this matches
         * hasBroadCategory(list, BroadCategory.Music).
         */
        public final boolean isMusical(@NotNull List<? extends Category> categories) {
            if (containsCategory(categories, Category.Music)) {
                return true;
            }
            return containsCategory(categories, Category.Composer);
        }

        /**
         * Literature and Writer are exactly the tags that fold to the Literature group.
         */
        public final boolean isLiterary(@NotNull List<? extends Category> categories) {
            if (containsCategory(categories, Category.Literature)) {
                return true;
            }
            return containsCategory(categories, Category.Writer);
        }

        /**
         * Theory and Philosopher are exactly the tags that fold to Philosophy. getIconResource
         * checks this before isArtistic.
         */
        public final boolean isPhilosophy(@NotNull List<? extends Category> categories) {
            if (containsCategory(categories, Category.Theory)) {
                return true;
            }
            return containsCategory(categories, Category.Philosopher);
        }

        /**
         * Art and Artist are exactly the tags that fold to the Art group.
         */
        public final boolean isArtistic(@NotNull List<? extends Category> categories) {
            if (containsCategory(categories, Category.Art)) {
                return true;
            }
            return containsCategory(categories, Category.Artist);
        }

        /**
         * Like isCultural without Science and Philosophy, leaving four groups.
         */
        public final boolean isArtsCulture(@NotNull BroadCategory category) {
            if (category == BroadCategory.Art) {
                return true;
            }
            else if (category == BroadCategory.Literature) {
                return true;
            }
            else if (category == BroadCategory.Music) {
                return true;
            }
            else {
                return category == BroadCategory.CultureOther;
            }
        }

        /**
         * Ten tags count as science: the six subjects, Scientist, Explorer, Inventor and
         * Invention.
         */
        public final boolean isScience(@NotNull Category category) {
            if (category == Category.Physics) {
                return true;
            }
            else if (category == Category.Biology) {
                return true;
            }
            else if (category == Category.Chemistry) {
                return true;
            }
            else if (category == Category.Mathematiccs) {
                return true;
            }
            else if (category == Category.EarthScience) {
                return true;
            }
            else if (category == Category.SocialScience) {
                return true;
            }
            else if (category == Category.Scientist) {
                return true;
            }
            else if (category == Category.Explorer) {
                return true;
            }
            else if (category == Category.Inventor) {
                return true;
            }
            else {
                return category == Category.Invention;
            }
        }

        /**
         * Six tags: Artist, Writer, Literature, Art, Composer and Music. Film, FilmDirector and
         * Sport are not included even though they fold to CultureOther.
         */
        public final boolean isArts(@NotNull Category category) {
            if (category == Category.Artist) {
                return true;
            }
            else if (category == Category.Writer) {
                return true;
            }
            else if (category == Category.Literature) {
                return true;
            }
            else if (category == Category.Art) {
                return true;
            }
            else if (category == Category.Composer) {
                return true;
            }
            else {
                return category == Category.Music;
            }
        }

        /**
         * Accepts eighteen tags: the six from isArts, the ten from isScience, plus Philosopher and
         * Theory.
         */
        public final boolean isArtsOrScience(@NotNull Category category) {
            if (isArts(category)) {
                return true;
            }
            else if (isScience(category)) {
                return true;
            }
            else if (category == Category.Philosopher) {
                return true;
            }
            else {
                return category == Category.Theory;
            }
        }

        /**
         * Returns on the first element that qualifies; an empty list gives false.
         */
        private final boolean anyArtsOrScience(List<? extends Category> categories) {
            for (Category category : categories) {
                if (isArtsOrScience(category)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same early-return scan as anyArtsOrScience, testing isScience instead.
         */
        private final boolean anyScience(List<? extends Category> categories) {
            for (Category category : categories) {
                if (isScience(category)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Private, so helper is the only instance and callers reach these methods through it.
         */
        private CategoryHelper() {
        }

        // Which categories group Alpha holds is unknown, so it matches none.
        public final boolean inGroupAlpha(List<? extends Category> categories) { return false; }

        // Which categories group Beta holds is unknown, so it matches none.
        public final boolean inGroupBeta(List<? extends Category> categories) { return false; }

        // Which categories group Gamma holds is unknown, so it matches none.
        public final boolean inGroupGamma(List<? extends Category> categories) { return false; }

        // Which categories group Delta holds is unknown, so it matches none.
        public final boolean inGroupDelta(List<? extends Category> categories) { return false; }

        // Which categories group Epsilon holds is unknown, so it matches none.
        public final boolean inGroupEpsilon(List<? extends Category> categories) { return false; }

        // Which categories group Zeta holds is unknown, so it matches none.
        public final boolean inGroupZeta(List<? extends Category> categories) { return false; }

        // Which categories group Eta holds is unknown, so it matches none.
        public final boolean inGroupEta(List<? extends Category> categories) { return false; }

        // Which categories group Theta holds is unknown, so it matches none.
        public final boolean inGroupTheta(List<? extends Category> categories) { return false; }

        // Which categories group Iota holds is unknown, so it matches none.
        public final boolean inGroupIota(List<? extends Category> categories) { return false; }

        // Which categories group Kappa holds is unknown, so it matches none.
        public final boolean inGroupKappa(List<? extends Category> categories) { return false; }

        // Which categories group Lambda holds is unknown, so it matches none.
        public final boolean inGroupLambda(List<? extends Category> categories) { return false; }

        // Which categories group Mu holds is unknown, so it matches none.
        public final boolean inGroupMu(List<? extends Category> categories) { return false; }

        // Which categories group Nu holds is unknown, so it matches none.
        public final boolean inGroupNu(List<? extends Category> categories) { return false; }

        // Which categories group Xi holds is unknown, so it matches none.
        public final boolean inGroupXi(List<? extends Category> categories) { return false; }

        // Which categories group Omicron holds is unknown, so it matches none.
        public final boolean inGroupOmicron(List<? extends Category> categories) { return false; }

        // Which categories group Pi holds is unknown, so it matches none.
        public final boolean inGroupPi(List<? extends Category> categories) { return false; }

        // Which categories group Rho holds is unknown, so it matches none.
        public final boolean inGroupRho(List<? extends Category> categories) { return false; }

    }


    // Static forms of the helper's members, for Kotlin callers.
    public static ArrayList<Category> getRegionCategories() { return helper.getRegions(); }

    /**
     * Returns a new list of the twenty-nine non-region tags on each call.
     */
    public static ArrayList<Category> getTopicCategories() { return helper.getNonRegions(); }

    /**
     * Passes straight to getCategoryLabel, so the Context decides the language.
     */
    public static String getLabel(Context ctx, Category cat) { return helper.getCategoryLabel(ctx, cat); }

    /**
     * True for the eight geographic tags that getRegionCategories returns.
     */
    public static boolean isRegionCategory(Category cat) { return helper.isRegion(cat); }

    @NotNull
    public static final String getSeparator() {
        return Category.separator;
    }

    /**
     * A compile-time constant, so it holds "#" even though it is declared after helper, and
     * helper.getSeparator never sees null.
     */
    @NotNull
    private static final String separator = "#";
}
