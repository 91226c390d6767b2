/*
 * Gives radio-button behaviour to Checkable views placed anywhere inside nested layouts, which a
 * plain layout does not provide. Nothing is registered automatically: parseChildren must be
 * called, usually on this group after its children exist. Each Checkable found is stored and given
 * a click listener, and a click checks that view and unchecks every other stored one.
 */
package right.topphoto.appbackup.restore.App_sdCard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class App_MyRadioGroup extends LinearLayout {
    private ArrayList<View> mCheckables = new ArrayList<View>();

    public App_MyRadioGroup(Context context) {
        super(context);
    }

    public App_MyRadioGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public App_MyRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A Checkable view is registered and replaces any click listener it already had; other view
     * groups are searched recursively, and a Checkable that is also a group is not searched.
     */
    public void parseChild(View childView) {
        if (childView instanceof Checkable) {
            // Parsing the same view twice adds it to the list twice, which only means it is
            // unchecked or checked twice per click.
            mCheckables.add(childView);
            childView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < mCheckables.size(); ++i) {
                        Checkable cb = (Checkable) mCheckables.get(i);
                        if (cb == v) {
                            cb.setChecked(true);
                        } else {
                            cb.setChecked(false);
                        }
                    }
                }
            });
        } else if (childView instanceof ViewGroup) {
            parseChildren((ViewGroup) childView);
        }
    }

    /**
     * Walks the direct children in order, passing each one to parseChild.
     */
    public void parseChildren(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View childView = parent.getChildAt(i);
            parseChild(childView);
        }
    }
}
