/*
 * Step indicator of up to four numbered circles joined by three lines. `stepCount` hides trailing
 * circles and lines. Every step up to `currentStep` is shown active, with a yellow circle and
 * white text, and the line before it turns orange. Attribute indexes 5 and 6 give the initial
 * count and step. `setStepNum` and `setStep` change them later and refresh the views.
 */
package com.quaroren.zima.ctrl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zimaupdate.R;

public class TopStepView extends LinearLayout {
    TextView step1View;
    TextView step2View;
    TextView step3View;
    TextView step4View;
    TextView line1View;
    TextView line2View;
    TextView line3View;

    /**
     * ARGB colours: orange for active lines, white for active step text, grey for inactive step
     * text.
     */
    int activeLineColor = 0xFFF08300;
    int inactiveLineColor = 0xFFFFFFFF;
    int activeStepTextColor = 0xFFFFFFFF;
    int inactiveStepTextColor = 0xFF808080;

    public int stepCount = 4;
    /**
     * Values of 4 or more mark every step active; values of 0 or less mark none.
     */
    public int currentStep = 1;

    public TopStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_top_step, this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UserCtrlAttr);
        readAttributes(a);
        a.recycle();
    }

    private void readAttributes(TypedArray typedArray) {
        step1View = (TextView) this.findViewById(R.id.textViewStep1);
        step2View = (TextView) this.findViewById(R.id.textViewStep2);
        step3View = (TextView) this.findViewById(R.id.textViewStep3);
        step4View = (TextView) this.findViewById(R.id.textViewStep4);
        line1View = (TextView) this.findViewById(R.id.textViewLine1);
        line2View = (TextView) this.findViewById(R.id.textViewLine2);
        line3View = (TextView) this.findViewById(R.id.textViewLine3);

        // Defaults to 4 steps and step 1 when the attributes are absent; the count is applied
        // before the colours.
        this.stepCount = typedArray.getInt(5, 4);
        updateStepCount();
        this.currentStep = typedArray.getInt(6, 1);
        updateStepColors();
    }

    public void updateStepCount() {
        isInEditMode();

        // Everything is made visible first, so raising the count after lowering it shows the views
        // again.
        step3View.setVisibility(VISIBLE);
        line2View.setVisibility(VISIBLE);
        step4View.setVisibility(VISIBLE);
        line3View.setVisibility(VISIBLE);

        if (stepCount <= 3) {
            step4View.setVisibility(GONE);
            line3View.setVisibility(GONE);
        }

        if (stepCount <= 2) {
            step3View.setVisibility(GONE);
            line2View.setVisibility(GONE);
        }
    }

    public void updateStepColors() {
        isInEditMode();

        // Everything is reset to inactive first, so lowering the step deactivates later ones.
        step1View.setTextColor(inactiveStepTextColor);
        step2View.setTextColor(inactiveStepTextColor);
        step3View.setTextColor(inactiveStepTextColor);
        step4View.setTextColor(inactiveStepTextColor);
        line1View.setTextColor(inactiveLineColor);
        line2View.setTextColor(inactiveLineColor);
        line3View.setTextColor(inactiveLineColor);

        step1View.setBackgroundResource(R.drawable.circle_gray);
        step2View.setBackgroundResource(R.drawable.circle_gray);
        step3View.setBackgroundResource(R.drawable.circle_gray);
        step4View.setBackgroundResource(R.drawable.circle_gray);

        if (this.currentStep >= 1) {
            step1View.setTextColor(activeStepTextColor);
            step1View.setBackgroundResource(R.drawable.circle_yellow);
        }

        if (this.currentStep >= 2) {
            step2View.setTextColor(activeStepTextColor);
            step2View.setBackgroundResource(R.drawable.circle_yellow);
            line1View.setTextColor(activeLineColor);
        }

        if (this.currentStep >= 3) {
            step3View.setTextColor(activeStepTextColor);
            step3View.setBackgroundResource(R.drawable.circle_yellow);
            line2View.setTextColor(activeLineColor);
        }

        if (this.currentStep >= 4) {
            step4View.setTextColor(activeStepTextColor);
            step4View.setBackgroundResource(R.drawable.circle_yellow);
            line3View.setTextColor(activeLineColor);
        }
    }

    /**
     * The value is not clamped; step 7 displays the same as step 4.
     */
    public void setStep(int step) {
        this.currentStep = step;
        updateStepColors();
    }

    /**
     * Not clamped; only the thresholds of 3 and 2 affect visibility.
     */
    public void setStepNum(int steps) {
        this.stepCount = steps;
        updateStepCount();
    }
}
