/*
 * A static slot that holds one AlertDialog shared across the program.
 */
package unnamed;

import android.app.AlertDialog;

public final class DialogHolder {

    static AlertDialog dialog;
}
