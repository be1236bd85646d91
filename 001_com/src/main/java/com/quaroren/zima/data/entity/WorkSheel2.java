/*
 * Pairs a WorkSheel with a boolean checked flag, which is false until setChecked runs; the wrapped
 * record stays null until setWorkSheel.
 */
package com.quaroren.zima.data.entity;

public class WorkSheel2 {

    private boolean isChecked;
    private WorkSheel workSheel;

    public WorkSheel getWorkSheel() {
        return workSheel;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setWorkSheel(WorkSheel workSheel) {
        this.workSheel = workSheel;
    }
}
