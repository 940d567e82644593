/*
 * Sends a picked operator back to the row it came from, passing that row's divider and second
 * field to updateRangeVisibility.
 */
package com.jalvenix.activity;

class OperatorSelectAdapter implements ExcelFilterActivity.OperatorSelectListener {
    final OperatorClickListener parent;

    OperatorSelectAdapter(OperatorClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onOperatorSelected(String operator) {
        parent.activity.updateRangeVisibility(operator, parent.imageView, parent.text);
    }
}
