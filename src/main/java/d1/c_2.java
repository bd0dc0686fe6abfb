/*
 * A DialogFragment that shows a dialog given to its factory and forwards cancel events to an
 * optional listener. The factory clears the dialog's own cancel and dismiss listeners, so
 * cancellation reaches the caller only through the fragment's onCancel. When no dialog was
 * supplied, onCreateDialog returns a placeholder AlertDialog and turns off dialog display.
 */
package d1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class c_2 extends DialogFragment {

    /**
     * Dialog supplied through the factory; it is null when the fragment is built another way, such
     * as by the framework's no-argument constructor.
     */
    private Dialog l;
    /**
     * Placeholder dialog created on first need when l is null, then reused.
     */
    private Dialog n;
    private DialogInterface.OnCancelListener m;

    public static c_2 a(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        c_2 fragment = new c_2();
        Dialog checkedDialog = h1.o_2.l(dialog, "Cannot display null dialog");
        checkedDialog.setOnCancelListener((DialogInterface.OnCancelListener) null);
        checkedDialog.setOnDismissListener((DialogInterface.OnDismissListener) null);
        fragment.l = checkedDialog;
        // With a null listener, m stays null and onCancel does nothing.
        if (cancelListener != null) {
            fragment.m = cancelListener;
        }
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.m != null) {
            this.m.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog localDialog = this.l;
        if (localDialog == null) {
            // Turning off showsDialog means the placeholder returned below is not shown.
            setShowsDialog(false);
            if (this.n == null) {
                this.n = new AlertDialog.Builder(h1.o_2.k(getActivity())).create();
            }
            localDialog = this.n;
        }
        return localDialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

}
