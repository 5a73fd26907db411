/*
 * Plain holder pairing a spinner entry's name with its drawable. The tests read entries back only
 * through getName, to list and check what each spinner holds.
 */
package jp.tordenor.nishitetsubustime;

import android.graphics.drawable.Drawable;

/**
 * One spinner entry: the stop name and its icon, which may be null.
 */
public class SpnDropdownItem {

    private String name;
    private Drawable drawable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
