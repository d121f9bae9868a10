/*
 * Shows a dialog with edit and delete buttons. Each button calls the matching method of the
 * Interactions object set by the caller and then closes the dialog, while a tap on the body or
 * outside it closes it with no callback.
 */
package ru.quatanex.lasertag.dialogs;

import android.os.Bundle;
import android.view.View;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;

public class ActionsDialog extends CustomDialog {
    public interface Interactions{
        void onDeleteAction();
        void onEditAction();
    }

    /**
     * Must be set before either button is tapped, because the click handlers call it without a
     * null check.
     */
    Interactions interactions = null;

    public Interactions getInteractions() {
        return interactions;
    }

    public void setInteractions(Interactions interactions) {
        this.interactions = interactions;
    }

    @Override
    public void onBodyViewCreated(View view, Bundle savedInstanceState){
        view.findViewById(R.id.dialog_actions_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs first and the dialog is dismissed after it.
                getInteractions().onEditAction();
                dismiss();
            }
        });
        view.findViewById(R.id.dialog_actions_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInteractions().onDeleteAction();
                dismiss();
            }
        });
        // A tap on the body away from the two buttons closes the dialog with no callback.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        FontHelper.applyFont(getActivity(), view, "fonts/roboto_regular.ttf");
    }

    @Override
    public int getBodyViewResource(Bundle savedInstanceState){
        return R.layout.dialog_actions;
    }

    @Override
    public boolean getCanceledOnTouchOutside(){
        return true;
    }
}
