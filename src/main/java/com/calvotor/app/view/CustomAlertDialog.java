/*
 * Shows a two-button alert whose title and button labels come from the constructor, with an
 * optional checkbox. Tapping either button passes the checkbox's current state to the matching
 * listener method and then dismisses the dialog; with a null listener the tap only dismisses.
 */
package com.calvotor.app.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calvotor.app.R;

public class CustomAlertDialog extends Dialog {

    /**
     * Both callbacks receive whether the checkbox is ticked at the moment of the tap, even when
     * the checkbox is hidden.
     */
    public interface OnButtonClickListener {
        void onLeftClick(boolean noMoreTip);
        void onRightClick(boolean noMoreTip);
    }

    public CustomAlertDialog(Context context, String title, boolean showNoMoreTip,
                             String leftText, String rightText,
                             OnButtonClickListener listener) {
        super(context);
        setContentView(R.layout.dialog_custom_alert);

        TextView tvTitle = findViewById(R.id.tv_dialog_title);
        CheckBox cbNoMoreTip = findViewById(R.id.cb_no_more_tip);
        TextView tvLeft = findViewById(R.id.tv_left);
        TextView tvRight = findViewById(R.id.tv_right);

        tvTitle.setText(title);
        cbNoMoreTip.setVisibility(showNoMoreTip ? View.VISIBLE : View.GONE);
        tvLeft.setText(leftText);
        tvRight.setText(rightText);

        tvLeft.setOnClickListener(v -> {
            if (listener != null) listener.onLeftClick(cbNoMoreTip.isChecked());
            dismiss();
        });

        tvRight.setOnClickListener(v -> {
            if (listener != null) listener.onRightClick(cbNoMoreTip.isChecked());
            dismiss();
        });
    }
}
