/*
 * Shows a fixed text with one close button. ShowMessage is the entry point: it passes the text in
 * the fragment arguments, and the body view reads it from there each time it is built.
 */
package ru.quatanex.lasertag.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;

public class MessageDialog extends CustomDialog {
    /**
     * Holds the text read from the arguments; it stays null until the body view has been created.
     */
    protected String message;

    /**
     * The message is stored in the arguments before show, because onBodyViewCreated reads it when
     * the view is built, also when the system rebuilds the dialog, e.g. after a rotation.
     */
    public static void ShowMessage(Activity host, String message) {
        MessageDialog dlg = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        dlg.setArguments(arguments);
        dlg.show(host);
    }

    @Override
    public int getBodyViewResource(Bundle savedInstanceState)
    {
        return R.layout.dialog_message;
    }

    @Override
    public void onBodyViewCreated(View bodyView, Bundle savedInstanceState) {
        // Expects the arguments to be set as ShowMessage does it, with a "message" entry. A
        // missing entry gives a null text.
        message = getArguments().getString("message");
        TextView messageView = (TextView)bodyView.findViewById(R.id.dialog_message_title);
        messageView.setText(message);

        Button okButton = (Button)bodyView.findViewById(R.id.dialog_message_action_close);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button only dismisses the dialog; no result is reported to the caller.
                dismiss();
            }
        });

        FontHelper.applyFont(getActivity(), bodyView, "fonts/roboto_light.ttf");
        FontHelper.applyFont(getActivity(), okButton, "fonts/roboto_regular.ttf");
    }

    @Override
    public boolean getCanceledOnTouchOutside() {
        return false;
    }
}
