/*
 * Shows a dialog with a title, one editable text field and two buttons. Every caption and both
 * button actions come from an Interactions object, which the caller must set before the body view
 * is built. On a tap the matching callback runs first and the dialog is dismissed after it, so the
 * OK handler gets the text exactly as it stood at that moment.
 */
package ru.quatanex.lasertag.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;

public class EnterStringDialog extends CustomDialog
{
    /**
     * Supplies the dialog's texts and receives its outcome. The getters are read once, while the
     * body view is built, so a value changed later does not reach an open dialog.
     */
    public interface Interactions {
        String getTitle();
        String getInitialValue();
        String getHint();
        String getCancelActionTitle();
        String getOkActionTitle();

        void onCancelAction();
        void onOkAction(final String value);
    }

    /**
     * Starts as null, and onBodyViewCreated calls through it without a check, so setInteractions
     * must run before the dialog's view is created.
     */
    Interactions interactions = null;

    public Interactions getInteractions()
    {
        return interactions;
    }

    public void setInteractions(Interactions value)
    {
        interactions = value;
    }

    @Override
    public void onBodyViewCreated(View bodyView, Bundle savedInstanceState)
    {
        TextView titleField = (TextView)bodyView.findViewById(R.id.dialog_enter_string_title);
        // All captions are set here from the current Interactions, so showing a dialog with
        // different texts needs a different Interactions object.
        titleField.setText(getInteractions().getTitle());

        final TextView valueField = (TextView)bodyView.findViewById(R.id.dialog_enter_string_value);
        valueField.setText(getInteractions().getInitialValue());
        valueField.setHint(getInteractions().getHint());

        final Button cancelButton = (Button)bodyView.findViewById(R.id.dialog_enter_string_action_cancel);
        cancelButton.setText(getInteractions().getCancelActionTitle());
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getInteractions().onCancelAction();
                dismiss();
            }
        });

        final Button okButton = (Button)bodyView.findViewById(R.id.dialog_enter_string_action_ok);
        okButton.setText(getInteractions().getOkActionTitle());
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The text is read from the field at click time rather than captured earlier, so
                // edits the user made are passed on.
                getInteractions().onOkAction(valueField.getText().toString());
                dismiss();
            }
        });

        FontHelper.applyFont(getActivity(), bodyView, "fonts/roboto_light.ttf");
        FontHelper.applyFont(getActivity(), cancelButton, "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(), okButton, "fonts/roboto_regular.ttf");
    }

    @Override
    public int getBodyViewResource(Bundle savedInstanceState)
    {
        return R.layout.dialog_enter_string;
    }

    @Override
    public boolean getCanceledOnTouchOutside()
    {
        return false;
    }
}
