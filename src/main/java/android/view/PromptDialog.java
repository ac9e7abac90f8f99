package android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Asks for one line of text. OK hands the text to onOkClicked, and the dialog closes only when
 * that returns true; Cancel hands the dialog to onCancelClicked.
 */
public abstract class PromptDialog extends AlertDialog {
	private final EditText input;

	public PromptDialog(Context context, String title, String message) {
		super(context);
		input = new EditText(context);
		input.setSingleLine(true);
		setTitle(title);
		setMessage(message);
		setView(input);
		// The OK listener is set in show, once the button exists.
		setButton(BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
		setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onCancelClicked(dialog);
			}
		});
	}

	@Override
	public void show() {
		super.show();
		// Replaces the button's own listener, which would always close the dialog.
		getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onOkClicked(input.getText().toString())) {
					dismiss();
				}
			}
		});
	}

	/**
	 * @return true to close the dialog, false to keep it open.
	 */
	public abstract boolean onOkClicked(String input);

	public void onCancelClicked(DialogInterface dialog) {
		dialog.dismiss();
	}
}
