/*
 * Shows or hides a group of member rows under a header row. The constructor first assigns groups
 * to the members. It then calls refreshButtons, which sets the header's group, label and icon from
 * the expanded flag and enables the members only while expanded. onEnabledChanged updates the flag
 * and runs the same refresh.
 */
package de.talnolor.j2me;

import java.util.Vector;

public class ExpandableItem extends SelectableTextRow {
    private Vector members;
    private String moreText;
    private String lessText;
    private boolean expanded;

    public ExpandableItem(String moreText, String lessText, boolean expanded, Vector members) {
        // The label passed to super is replaced at the end of the constructor by refreshButtons,
        // which shows lessText when expanded and moreText otherwise.
        super(expanded ? moreText : lessText);
        this.expanded = false;
        this.moreText = "";
        this.lessText = "";
        
        this.moreText = moreText;
        this.lessText = lessText;
        this.expanded = expanded;
        
        // Members must be stored before refreshButtons runs, because it walks this vector; a null
        // vector already fails in setMembers.
        setMembers(members);
        refreshButtons(this.expanded);
    }

    public ExpandableItem(boolean expanded, Vector members) {
        this(LocalizedTexts.translate("CR_MORE"), LocalizedTexts.translate("CR_LESS"), expanded, members);
    }

    /**
     * Only rows still in the "default" group are regrouped, so a row with its own group keeps it.
     * For three default rows the result is MEMBER, MEMBER, LAST.
     */
    private void setMembers(Vector members) {
        this.members = members;
        for (int i = 0; i < this.members.size(); i++) {
            SelectableTextRow row = (SelectableTextRow) this.members.get(i);
            if (row.getGroup().equals("default")) {
                if (i == this.members.size() - 1) {
                    row.setGroup("TA_EXPANDABLE_LAST");
                } else {
                    row.setGroup("TA_EXPANDABLE_MEMBER");
                }
            }
        }
    }

    /**
     * An enable event forces the expanded state, while a disable event flips it, so two disable
     * events in a row return to the starting state.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {
        if (enabled) {
            this.expanded = enabled;
        } else {
            this.expanded = !this.expanded;
        }
        refreshButtons(this.expanded);
    }

    private void refreshButtons(boolean expand) {
        MenuIcon icon = null;
        MenuIcon smallIcon = null;
        
        // Both callers pass the field itself, so branching on the field gives the same result as
        // the argument. If loading an icon throws, that icon stays null and a null array is passed
        // on.
        if (expanded) {
            setGroup("TA_EXPANDABLE_TOP");
            setLabel(lessText);
            try {
                icon = new MenuIcon("buttons", "WENIGER");
                smallIcon = new MenuIcon("buttons_s", "WENIGER");
            } catch (Exception e) { }
        } else {
            setGroup("TA_EXPANDABLE");
            setLabel(moreText);
            try {
                icon = new MenuIcon("buttons", "MEHR");
                smallIcon = new MenuIcon("buttons_s", "MEHR");
            } catch (Exception e) { }
        }
        
        setIconsAndPositions(
            icon != null ? new MenuIcon[] { icon } : null,
            smallIcon != null ? new MenuIcon[] { smallIcon } : null,
            new int[] { 0 }
        );
        
        // Members follow the flag: they are enabled when the item is expanded and disabled when it
        // is collapsed.
        for (int i = 0; i < members.size(); i++) {
            ((SelectableTextRow) members.elementAt(i)).setEnabled(expanded);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }
}
