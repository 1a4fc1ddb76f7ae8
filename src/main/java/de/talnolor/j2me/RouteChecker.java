/*
 * Looks up a location's station plan text in the lazily loaded "lageplan" table and shows plan 0
 * as a message dialog titled with the location name. The static check tells callers beforehand
 * whether plan 0 exists.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Screen;

import java.util.Hashtable;

/**
 * Station layout plan of a location. Plans are entries of the "lageplan" table, keyed by the
 * location's id, the plan number and the translated CNF_LANG_KEY2, e.g. "42_0_" plus that text
 * (the key LocationMenu looks up). As a screen it shows plan 0 and returns to the parent.
 */
public class RouteChecker extends MessageDialog {
    /**
     * Shared by all instances and loaded on the first lookup. When loading yields null, it stays
     * null and the load is tried again on the next lookup.
     */
    private static Hashtable plans = null;
    private final LocationItem location;

    public RouteChecker(LocationItem location, Screen parent) {
        // check runs before super, so a location without plan 0 gets an empty dialog text instead
        // of null.
        super(location.getName(), check(location) ? planEntry(location, 0) : "", parent);
        this.location = location;
    }

    private static String planEntry(LocationItem location, int plan) {
        if (plans == null)
            plans = LocalizedTexts.loadPropertyTable("lageplan");
        if (plans == null || location == null)
            return null;
        return (String) plans.get(location.getLength() + "_" + plan + "_" + LocalizedTexts.translate("CNF_LANG_KEY2"));
    }

    /**
     * True when a plan is known for the location; false for null.
     */
    public static boolean check(LocationItem location) {
        return planEntry(location, 0) != null;
    }

    public boolean check(int plan) {
        return planEntry(this.location, plan) != null;
    }
}
