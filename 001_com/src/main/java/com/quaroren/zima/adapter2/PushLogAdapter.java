package com.quaroren.zima.adapter2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.PushLog;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The push messages of PushActivity: time, text, the operator and the company it went to (names
 * looked up in the lists given to setLookupData, else the numbers), and how it was sent
 * (pushState 1 = to the device, 2 = by mail).
 */
public class PushLogAdapter extends BaseRecyclerAdapter<PushLog> {
    private final Activity activity;
    private List<Operator> operators = new ArrayList<>();
    private List<Company> companies = new ArrayList<>();

    public PushLogAdapter(Activity activity, List<PushLog> logs) {
        super(logs);
        this.activity = activity;
    }

    public void setLookupData(List operators, List companies) {
        this.operators = operators == null ? new ArrayList<Operator>() : (List<Operator>) operators;
        this.companies = companies == null ? new ArrayList<Company>() : (List<Company>) companies;
        notifyDataSetChanged();
    }

    private String operatorName(String no) {
        if (no == null) return "";
        for (Operator o : operators) {
            if (no.equals(o.getOperatorNo())) return o.getOperatorName();
        }
        return no;
    }

    private String companyName(String no) {
        if (no == null) return "";
        for (Company c : companies) {
            if (no.equals(c.getCompanyno())) return c.getCompanyname();
        }
        return no;
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_push_log, parent, false);
        return new PushLogHolder(view);
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, PushLog log, int position) {
        PushLogHolder h = (PushLogHolder) holder;
        h.timeView.setText(log.getPushTime());
        h.textView.setText(log.getPushText());
        h.operatorView.setText(operatorName(log.getOperatorNo()));
        h.companyView.setText(companyName(log.getCompanyNo()));
        h.stateView.setText(log.getPushState() == 2 ? R.string.push_state_mail : R.string.push_state_device);
    }

    static class PushLogHolder extends RecyclerView.ViewHolder {
        final TextView timeView;
        final TextView textView;
        final TextView operatorView;
        final TextView companyView;
        final TextView stateView;

        PushLogHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.push_time);
            textView = itemView.findViewById(R.id.push_text);
            operatorView = itemView.findViewById(R.id.push_operator);
            companyView = itemView.findViewById(R.id.push_company);
            stateView = itemView.findViewById(R.id.push_state);
        }
    }
}
