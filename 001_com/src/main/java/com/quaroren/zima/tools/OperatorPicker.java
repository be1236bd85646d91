/*
 * Shows a single-choice dialog listing operator names and reports the tapped operator through a
 * listener. The name array is built in the same order as the operator list, so the dialog's
 * clicked position indexes straight back into that list. The current selection is pre-checked by
 * matching company number and operator number. An empty or null list shows nothing.
 */
package com.quaroren.zima.tools;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.List;

public class OperatorPicker {

    public static void showOperatorPicker(Activity activity, boolean isManager, List<Operator> operators, Operator selectedOperator, final OperatorSelectListener listener){
        if (operators == null || operators.size() == 0) {
            return;
        }
        List<String> operatorNameList = new ArrayList<String>();
        for (Operator operator : operators) {
            operatorNameList.add(operator.getOperatorName());
        }
        // -1 when there is no selected operator or no match, which leaves every row unchecked.
        int defaultOperatorIndex = indexOfOperator(operators, selectedOperator);
        String title = activity.getString(isManager? R.string.user_picker_manager : R.string.user_picker_user);
        String[] names = new String[operatorNameList.size()];
        operatorNameList.toArray(names);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setSingleChoiceItems(names, defaultOperatorIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is called before the dialog is dismissed, and only when a row is
                // tapped. Closing the dialog another way reports nothing.
                listener.onOperatorSelected(operators.get(which));
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private static int indexOfOperator(List<Operator> operators, Operator operator) {
        if (operators == null || operators.size() == 0) {
            return -1;
        }
        if (operator == null) {
            return -1;
        }
        for(int index = 0; index < operators.size(); index ++) {
            Operator target = operators.get(index);
            // Both company number and operator number must match, so equal operator numbers in
            // different companies stay distinct.
            if (StringUtils2.isStringEqual(target.getCompanyNo(), operator.getCompanyNo())
                    && StringUtils2.isStringEqual(target.getOperatorNo(), operator.getOperatorNo())) {
                return index;
            }
        }
        return -1;
    }

    public static interface OperatorSelectListener {
        public void onOperatorSelected(Operator operator);
    }
}
