/*
 * Asks a yes-or-no question. The title and both button labels come from the Interactions object,
 * and the chosen button reports true or false through onActionResult before the dialog closes.
 * Touches outside the dialog do not close it.
 */
package ru.quatanex.lasertag.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;

public class ConfirmDialog extends CustomDialog {
    public interface Interactions{
        void onActionResult(boolean isOk);
        String getTitle();
        String getCancelActionTitle();
        String getOkActionTitle();
    }

    Interactions interactions = null;

    public Interactions getInteractions() {
        return interactions;
    }

    public void setInteractions(Interactions interactions) {
        this.interactions = interactions;
    }

    @Override
    public void onBodyViewCreated(View view, Bundle savedInstanceState){
        // Rebuilt by the system, e.g. after a rotation, the dialog no longer has its page's
        // interactions: it closes, and the page shows its own dialog again on the next tap.
        if (getInteractions() == null) {
            dismiss();
            return;
        }
        ((TextView) view.findViewById(R.id.dialog_confirm_title)).setText(getInteractions().getTitle());
        Button cancelButton = (Button) view.findViewById(R.id.dialog_confirm_action_cancel);
        cancelButton.setText(getInteractions().getCancelActionTitle());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports false and OK reports true, each before the dialog is dismissed.
                getInteractions().onActionResult(false);
                dismiss();
            }
        });

        Button okButton = (Button) view.findViewById(R.id.dialog_confirm_action_ok);
        okButton.setText(getInteractions().getOkActionTitle());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInteractions().onActionResult(true);
                dismiss();
            }
        });
        // The light face is set on the whole view first and the regular face on the two buttons
        // afterwards, so the button calls are the ones applied last.
        FontHelper.applyFont(getActivity(), view, "fonts/roboto_light.ttf");
        FontHelper.applyFont(getActivity(), cancelButton, "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(), okButton, "fonts/roboto_regular.ttf");
    }

    @Override
    public int getBodyViewResource(Bundle savedInstanceState){
        return R.layout.dialog_confirm;
    }

    @Override
    public boolean getCanceledOnTouchOutside(){
        // Taps beside the dialog are ignored, so they cannot close it without an answer; the back
        // button is still handled by CustomDialog.
        return false;
    }
}
