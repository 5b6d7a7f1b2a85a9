/*
 * Twenty coarse groups that Category.toBroadCategory folds the fine tags into; isGeographic,
 * isHistorical and isCultural split them seven, seven and six.
 */
package app.timeline;

public enum BroadCategory {
    NorthAmerica,
    SouthAmerica,
    Europe,
    Asia,
    Africa,
    MiddleEast,
    WorldOther,
    War,
    Nation,
    Leader,
    Epochs,
    Events,
    TreatiesLaws,
    HistoryOther,
    Science,
    Literature,
    Music,
    Art,
    CultureOther,
    Philosophy
}
