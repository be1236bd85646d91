/*
 * A dialog that cannot be cancelled and shows a spinning image with a message while work runs. The
 * constructor inflates the layout, loads and starts the rotate animation and sets the inner
 * processing_view as content, sized to fill its parent. show starts the animation again so each
 * showing begins with it running, and setMessage accepts either a resource id or plain text.
 */
package com.quaroren.zima;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zimaupdate.R;

public class ProcessingDialog extends Dialog {

    Context context;
    ImageView spinnerView;
    TextView messageView;
    Animation rotateAnimation;

    public ProcessingDialog(Context context, int theme) {
        super(context, theme);

        this.context = context;
        initViews();
    }

    public void initViews() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_processing, null);
        LinearLayout contentView = (LinearLayout) dialogView.findViewById(R.id.processing_view);
        spinnerView = (ImageView) dialogView.findViewById(R.id.imageViewLoading);
        messageView = (TextView) dialogView.findViewById(R.id.textViewLoading);

        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.processing);
        spinnerView.startAnimation(rotateAnimation);

        // The back key cannot close it, so the code that opens it also has to dismiss it.
        this.setCancelable(false);
        this.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#show()
     */
    @Override
    public void show() {
        super.show();
        spinnerView.startAnimation(rotateAnimation);
    }

}
