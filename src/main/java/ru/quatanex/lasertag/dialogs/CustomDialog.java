/*
 * Base for the app's dialogs: onCreateDialog inflates the subclass's layout, lets the subclass
 * bind it, then places it in a full-width, translucent dialog window. Subclasses supply the
 * layout, the binding step and the outside-touch rule. The back-button behaviour can be switched
 * at runtime with enableDismissByBackButton.
 */
package ru.quatanex.lasertag.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import ru.quatanex.lasertag.R;

public abstract class CustomDialog extends DialogFragment {
    public abstract int getBodyViewResource(Bundle savedInstanceState);
    public abstract void onBodyViewCreated(View view, Bundle savedInstanceState);
    public abstract boolean getCanceledOnTouchOutside();

    /**
     * True by default; when false, Back is passed to the activity instead of closing the dialog.
     */
    private boolean isDismissByBackButtonEnabled = true;

    public void enableDismissByBackButton(boolean value) {
        isDismissByBackButtonEnabled = value;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth) {
            @Override
            public void onBackPressed(){
                // The flag is checked on every press, so changing it while the dialog is open
                // takes effect at once.
                if (isDismissByBackButtonEnabled)
                    super.onBackPressed();
                else
                    getActivity().onBackPressed();
            }
        };

        // Inflated with no parent; the subclass binds its views in onBodyViewCreated before the
        // view is put into the window.
        View view = getActivity().getLayoutInflater().inflate(getBodyViewResource(savedInstanceState), null);
        onBodyViewCreated(view, savedInstanceState);
        Drawable back = new ColorDrawable(getActivity().getResources().getColor(R.color.Background));
        // An alpha of 220 out of 255 leaves the background about 86% opaque.
        back.setAlpha(220);
        dialog.getWindow().setBackgroundDrawable(back);
        dialog.getWindow().setContentView(view);
        dialog.setCanceledOnTouchOutside(getCanceledOnTouchOutside());

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Width fills the screen and height follows the content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }
    public void show(Activity activity){
        // Shown through the activity's fragment manager with a null tag.
        show(activity.getFragmentManager(), null);
    }
}
