/*
 * Shows a statement in a dialog with accept and refuse buttons and reports the user's choice to a
 * listener. newInstance stores the listener and the statement in static fields that onCreateView
 * and the click handlers read, so it must be called before the dialog is shown. A later call
 * replaces those values for every instance. Each button dismisses the dialog before calling its
 * listener method.
 */
package com.dalvivik.sra.authentication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.sra.ui.SonicDialogFragment;

public class PDAConfirmDialog extends SonicDialogFragment {
    public static final String TAG = "PDAConfirmDialog";

    /**
     * Static, so shared by all instances; when it is null, a click only dismisses the dialog.
     */
    private static PDAConfirmDialogListener mListener;
    private static String mStatement;

    public static PDAConfirmDialog newInstance(final PDAConfirmDialogListener listener, final String statement) {
        // set the shared static fields read by the fragment
        mListener = listener;
        mStatement = statement;

        // create fragment using no constructor args
        return new PDAConfirmDialog();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view;
        final MaterialToolbar toolbar;
        final TextView statementText;
        final Button acceptButton;
        final Button refuseButton;

        // Inflated without attaching to the container, because the fragment attaches the view that
        // onCreateView returns.
        view = inflater.inflate(R.layout.sra_pda_prompt, container, false);
        toolbar = (MaterialToolbar)view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.sraPDA);

        statementText = (TextView)view.findViewById(R.id.pdaStatementTextView);

        statementText.setText(mStatement);

        acceptButton = (Button)view.findViewById(R.id.acceptButton);
        refuseButton = (Button)view.findViewById(R.id.refuseButton);

        acceptButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickAccept();
                }
            });

        refuseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickRefuse();
                }
            });

        return view;
    }

    /**
     * Dismisses before notifying, so the listener runs after the dialog has been asked to close.
     */
    protected void onClickAccept() {
        this.dismiss();

        if (mListener != null) {
            mListener.onUserAcceptStatement();
        }
    }

    protected void onClickRefuse() {
        this.dismiss();

        if (mListener != null) {
            mListener.onUserRefuseStatement();
        }
    }
}
