/*
 * Static view helpers; onShown moves the focus to a view once it is revealed.
 */
package cz.dornetix.util;

import android.view.View;

public class ViewUtils {
    /** Called once a view has been revealed: gives it the focus so it takes key input. */
    public static void onShown(View view) {
        view.requestFocus();
    }
}
