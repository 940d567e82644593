/*
 * A filter header bar for lists of sales opportunities, with a phase button, a sort button and a
 * conditions button that opens a popup form. The phase and sort menus write straight into
 * currentFilter and notify the listener at once. The popup edits pendingFilter plus four
 * picked-date fields and two money inputs, and only the confirm button copies them into
 * currentFilter and notifies. filterType picks the field set: 2 uses the actual-deal money and
 * time fields, while 1 and 3 use the expected ones. Callers must call setActivityAndListener
 * before setupView, and must forward onActivityResult so that owner, source, company and area
 * picks reach the form.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.crm.CrmSelectCityActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.content.SearchCondition;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CrmConfigTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SalesOpportunityFilterView extends LinearLayout {
    /**
     * Keys passed to showDatePicker. They tell the picker which of the four calendar fields to
     * read as its start value and which to overwrite when the user confirms.
     */
    private static final String TURNOVER_START_KEY = "TIME_TURNOVER_START";
    private static final String TURNOVER_END_KEY = "TIME_TURNOVER_END";
    private static final String CREATE_START_KEY = "TIME_CREATE_START";
    private static final String CREATE_END_KEY = "TIME_CREATE_END";

    private Context context;
    private GroupsBaseActivity activity;
    /**
     * 1, 2 or 3, set once in setupView. Only 1 shows the phase button. Only 2 maps the money and
     * deal-time inputs to the actual fields; any other value maps them to the expected fields.
     */
    private int filterType;

    private LayoutInflater inflater = null;
    private OnFilterChangeListener listener = null;

    /**
     * Phase steps from the last successful config load, without any step whose value is "100".
     * Their order matches phaseNames shifted by one.
     */
    private ArrayList<SaleStepContent.SaleStep> saleSteps = new ArrayList<>();
    /**
     * Labels of the phase menu as last shown. Index 0 is the all-phases entry and index i + 1 is
     * saleSteps[i], which onItemSelected relies on to map a label back to a step.
     */
    private ArrayList<String> phaseNames = new ArrayList<>();
    private AlertDialog dialog = null;

    /**
     * Dates picked in the popup for the deal-time and creation-time ranges. They live outside
     * pendingFilter, are written into currentFilter only by applyDateRange, and are re-parsed from
     * currentFilter each time the popup is dismissed.
     */
    private GregorianCalendar turnoverStartDate = null;
    private GregorianCalendar turnoverEndDate = null;
    private GregorianCalendar createStartDate = null;
    private GregorianCalendar createEndDate = null;

    /**
     * Stored and displayed date text uses this pattern, so parseStoredDate can read back anything
     * that applyDateRange or the picker wrote.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Non-null only while the popup is showing. onActivityResult checks it before touching the
     * popup's text views, since those belong to the last inflated popup.
     */
    private PopupWindow popupWindow;
    private RelativeLayout phaseBtn;
    private RelativeLayout sortBtn;
    private RelativeLayout conditionBtn;
    private TextView phaseText;
    private TextView sortText;
    private ImageView phaseImg;
    private TextView conditionText;
    private ImageView conditionImg;
    private LinearLayout rootLayout;
    private RelativeLayout ownerRoot;
    private RelativeLayout areaRoot;
    private RelativeLayout sourceRoot;
    private RelativeLayout companyRoot;
    private TextView ownerText;
    private EditText moneyStartEdit;
    private EditText moneyEndEdit;
    private TextView areaText;
    private TextView sourceText;
    private TextView companyText;
    private TextView timeStartText;
    private TextView timeEndText;
    private TextView createStartText;
    private TextView createEndText;
    private TextView turnoverTimeHint;
    private TextView turnoverMoneyHint;
    private Button resetButton;
    private Button confirmBtn;
    /**
     * Shared dropdown for the phase and sort menus. Each show call passes a tag string, and both
     * callbacks branch on that tag.
     */
    private PopupListHelper dropdownPopup;
    /**
     * Confirmed conditions. The listener always receives this same object, not a copy.
     */
    private SearchCondition currentFilter;
    /**
     * Working copy edited by the popup and by onActivityResult. The reset button replaces it with
     * a new empty instance.
     */
    private SearchCondition pendingFilter;

    /**
     * Only keeps the context. Nothing is inflated until setupView runs, so every view field stays
     * null until then.
     */
    public SalesOpportunityFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Writes a money range from the two input strings into the actual or expected pair of
     * currentFilter, depending on filterType. Each stored value is the result of
     * GroupsHelper.parseIntOr(value, 0) written back as text, not the raw input.
     */
    private void applyMoneyRange(String startVal, String endVal) {
        // When either side is blank, the sides are stored independently with no swap, so an
        // open-ended range such as only a minimum is kept. A blank side stores the empty string.
        if (startVal.equals("") || endVal.equals("")) {
            if (filterType == 2) {
                if (!startVal.equals("")) {
                    currentFilter.setActualMoneyStart("" + GroupsHelper.parseIntOr(startVal, 0));
                } else {
                    currentFilter.setActualMoneyStart("");
                }
                if (!endVal.equals("")) {
                    currentFilter.setActualMoneyEnd("" + GroupsHelper.parseIntOr(endVal, 0));
                } else {
                    currentFilter.setActualMoneyEnd("");
                }
            } else {
                if (!startVal.equals("")) {
                    currentFilter.setExpectMoneyStart("" + GroupsHelper.parseIntOr(startVal, 0));
                } else {
                    currentFilter.setExpectMoneyStart("");
                }
                if (!endVal.equals("")) {
                    currentFilter.setExpectMoneyEnd("" + GroupsHelper.parseIntOr(endVal, 0));
                } else {
                    currentFilter.setExpectMoneyEnd("");
                }
            }
        } else {
            // When both sides are given, the bounds are put in order. For example, start "500" and
            // end "100" parse to 500 and 100, are swapped, and are stored as "100" and "500".
            int startInt = GroupsHelper.parseIntOr(startVal, 0);
            int endInt = GroupsHelper.parseIntOr(endVal, 0);
            if (startInt > endInt) {
                int temp = startInt;
                startInt = endInt;
                endInt = temp;
            }
            if (filterType == 2) {
                currentFilter.setActualMoneyStart("" + startInt);
                currentFilter.setActualMoneyEnd("" + endInt);
            } else {
                currentFilter.setExpectMoneyStart("" + startInt);
                currentFilter.setExpectMoneyEnd("" + endInt);
            }
        }
    }

    /**
     * Moves the four picked dates into currentFilter as yyyy-MM-dd text. The deal-time pair goes
     * to the actual or expected fields according to filterType, and the creation pair always goes
     * to the creation fields.
     */
    private void applyDateRange() {
        // Reset clears only the text views and leaves the calendar fields set. Checking the
        // visible text here is what turns a reset date into null, so it does not come back.
        if (timeStartText.getText().toString().equals("")) {
            turnoverStartDate = null;
        }
        if (timeEndText.getText().toString().equals("")) {
            turnoverEndDate = null;
        }
        if (createStartText.getText().toString().equals("")) {
            createStartDate = null;
        }
        if (createEndText.getText().toString().equals("")) {
            createEndDate = null;
        }

        if (filterType == 2) {
            if (turnoverStartDate == null || turnoverEndDate == null) {
                if (turnoverStartDate != null) {
                    currentFilter.setActualTimeStart(dateFormat.format(turnoverStartDate.getTime()));
                } else {
                    currentFilter.setActualTimeStart("");
                }
                if (turnoverEndDate != null) {
                    currentFilter.setActualTimeEnd(dateFormat.format(turnoverEndDate.getTime()));
                } else {
                    currentFilter.setActualTimeEnd("");
                }
            } else {
                // A reversed range is swapped in the fields themselves, so both currentFilter and
                // the next picker start value see the ordered pair. For example, a start of
                // 2020-05-10 and an end of 2020-05-01 are stored as 2020-05-01 and 2020-05-10.
                if (turnoverStartDate.after(turnoverEndDate)) {
                    GregorianCalendar temp = turnoverStartDate;
                    turnoverStartDate = turnoverEndDate;
                    turnoverEndDate = temp;
                }
                currentFilter.setActualTimeStart(dateFormat.format(turnoverStartDate.getTime()));
                currentFilter.setActualTimeEnd(dateFormat.format(turnoverEndDate.getTime()));
            }
        } else {
            if (turnoverStartDate == null || turnoverEndDate == null) {
                if (turnoverStartDate != null) {
                    currentFilter.setExpectTimeStart(dateFormat.format(turnoverStartDate.getTime()));
                } else {
                    currentFilter.setExpectTimeStart("");
                }
                if (turnoverEndDate != null) {
                    currentFilter.setExpectTimeEnd(dateFormat.format(turnoverEndDate.getTime()));
                } else {
                    currentFilter.setExpectTimeEnd("");
                }
            } else {
                if (turnoverStartDate.after(turnoverEndDate)) {
                    GregorianCalendar temp = turnoverStartDate;
                    turnoverStartDate = turnoverEndDate;
                    turnoverEndDate = temp;
                }
                currentFilter.setExpectTimeStart(dateFormat.format(turnoverStartDate.getTime()));
                currentFilter.setExpectTimeEnd(dateFormat.format(turnoverEndDate.getTime()));
            }
        }

        // The creation range follows the same rules whatever filterType is: a single bound is kept
        // as given, and two bounds are ordered.
        if (createStartDate == null || createEndDate == null) {
            if (createStartDate != null) {
                currentFilter.setCreateTimeStart(dateFormat.format(createStartDate.getTime()));
            } else {
                currentFilter.setCreateTimeStart("");
            }
            if (createEndDate != null) {
                currentFilter.setCreateTimeEnd(dateFormat.format(createEndDate.getTime()));
            } else {
                currentFilter.setCreateTimeEnd("");
            }
        } else {
            if (createStartDate.after(createEndDate)) {
                GregorianCalendar temp = createStartDate;
                createStartDate = createEndDate;
                createEndDate = temp;
            }
            currentFilter.setCreateTimeStart(dateFormat.format(createStartDate.getTime()));
            currentFilter.setCreateTimeEnd(dateFormat.format(createEndDate.getTime()));
        }
    }

    /**
     * Seeds the popup's working copy with every popup-edited field of currentFilter, plus the sort
     * label. It is called from refreshViews when a fresh popup is built, so the form opens on the
     * confirmed state.
     */
    private void copyCurrentToPending() {
        // Clears and refills the existing list rather than assigning a new one, because
        // pendingFilter.getOwnerIds() is handed to the owner picker and changed in place.
        pendingFilter.getOwnerIds().clear();
        pendingFilter.getOwnerIds().addAll(currentFilter.getOwnerIds());
        pendingFilter.setExpectMoneyStart(currentFilter.getExpectMoneyStart());
        pendingFilter.setExpectMoneyEnd(currentFilter.getExpectMoneyEnd());
        pendingFilter.setExpectTimeStart(currentFilter.getExpectTimeStart());
        pendingFilter.setExpectTimeEnd(currentFilter.getExpectTimeEnd());
        pendingFilter.setActualMoneyStart(currentFilter.getActualMoneyStart());
        pendingFilter.setActualMoneyEnd(currentFilter.getActualMoneyEnd());
        pendingFilter.setActualTimeStart(currentFilter.getActualTimeStart());
        pendingFilter.setActualTimeEnd(currentFilter.getActualTimeEnd());
        pendingFilter.setCreateTimeStart(currentFilter.getCreateTimeStart());
        pendingFilter.setCreateTimeEnd(currentFilter.getCreateTimeEnd());
        pendingFilter.setCompanyId(currentFilter.getCompanyId());
        pendingFilter.setCompanyName(currentFilter.getCompanyName());
        pendingFilter.setCountry(currentFilter.getCountry());
        pendingFilter.setProvince(currentFilter.getProvince());
        pendingFilter.setCity(currentFilter.getCity());
        pendingFilter.setSource(currentFilter.getSource());
        pendingFilter.setSortLabel(currentFilter.getSortLabel());
    }

    /**
     * True when any popup condition of currentFilter is non-empty. Phase and sort are not checked,
     * so they never light the funnel. Province and city are not checked either, because
     * onActivityResult empties them whenever the country is empty.
     */
    private boolean hasActiveFilter() {
        return !currentFilter.getOwnerIds().isEmpty() || !currentFilter.getExpectTimeStart().equals("")
                || !currentFilter.getExpectTimeEnd().equals("") || !currentFilter.getExpectMoneyStart().equals("")
                || !currentFilter.getExpectMoneyEnd().equals("") || !currentFilter.getActualTimeEnd().equals("")
                || !currentFilter.getActualTimeStart().equals("") || !currentFilter.getActualMoneyEnd().equals("")
                || !currentFilter.getActualMoneyStart().equals("") || !currentFilter.getCompanyId().equals("")
                || !currentFilter.getCountry().equals("") || !currentFilter.getSource().equals("")
                || !currentFilter.getCreateTimeStart().equals("") || !currentFilter.getCreateTimeEnd().equals("");
    }

    /**
     * Turns stored yyyy-MM-dd text back into a calendar. It returns null for null, empty or
     * unparsable text, and the picker and applyDateRange read null as no date.
     */
    private GregorianCalendar parseStoredDate(String value) {
        if (value == null || value.equals("")) {
            return null;
        }
        try {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(dateFormat.parse(value));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Fills a freshly inflated popup from currentFilter by way of pendingFilter. Fields whose
     * value is empty are left as the layout inflated them, except source, company and owner, which
     * show the all label.
     */
    private void refreshViews() {
        copyCurrentToPending();
        refreshOwnerText();
        if (pendingFilter.getSource().equals("")) {
            sourceText.setText("全部");
        } else {
            sourceText.setText(pendingFilter.getSource());
        }
        if (pendingFilter.getCompanyName().equals("")) {
            companyText.setText("全部");
        } else {
            companyText.setText(pendingFilter.getCompanyName());
        }
        if (!pendingFilter.getCreateTimeStart().equals("")) {
            createStartText.setText(pendingFilter.getCreateTimeStart());
        }
        if (!pendingFilter.getCreateTimeEnd().equals("")) {
            createEndText.setText(pendingFilter.getCreateTimeEnd());
        }
        // Province and city are shown only with a country, because onActivityResult never stores a
        // province without one.
        if (!pendingFilter.getCountry().equals("")) {
            areaText.setText(pendingFilter.getCountry()
                    + " " + pendingFilter.getProvince() + " " + pendingFilter.getCity());
        }
        // The same two inputs and two date texts show either the actual or the expected fields, so
        // this choice must match applyMoneyRange and applyDateRange.
        if (filterType == 2) {
            moneyStartEdit.setText(pendingFilter.getActualMoneyStart());
            moneyEndEdit.setText(pendingFilter.getActualMoneyEnd());
            if (!pendingFilter.getActualTimeStart().equals("")) {
                timeStartText.setText(pendingFilter.getActualTimeStart());
            }
            if (!pendingFilter.getActualTimeEnd().equals("")) {
                timeEndText.setText(pendingFilter.getActualTimeEnd());
            }
        } else {
            moneyStartEdit.setText(pendingFilter.getExpectMoneyStart());
            moneyEndEdit.setText(pendingFilter.getExpectMoneyEnd());
            if (!pendingFilter.getExpectTimeStart().equals("")) {
                timeStartText.setText(pendingFilter.getExpectTimeStart());
            }
            if (!pendingFilter.getExpectTimeEnd().equals("")) {
                timeEndText.setText(pendingFilter.getExpectTimeEnd());
            }
        }
    }

    /**
     * Builds the conditions popup on first use after each dismissal, then shows it below the
     * conditions button. Since onDismiss sets popupWindow to null, every opening inflates new
     * views and reloads them from currentFilter.
     */
    private void showPopup() {
        if (popupWindow == null) {
            View popupView = LayoutInflater.from(activity)
                    .inflate(R.layout.dialog_sales_opportunity_filter_popup, null, false);
            popupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A focusable, outside-touchable window with a background drawable closes when the
            // user taps outside it, and that dismissal runs the same onDismiss path as confirming
            // does.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            rootLayout = (LinearLayout) popupView
                    .findViewById(R.id.filter_root);
            // A tap that reaches the root layout closes the popup without confirming, so pending
            // edits are dropped.
            rootLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
            ownerRoot = (RelativeLayout) popupView
                    .findViewById(R.id.filter_owner_root);
            // The owner picker gets the live pendingFilter owner list. Its result comes back
            // through onActivityResult under the owner-list extra and replaces that list's
            // contents.
            ownerRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openCrmAddCustomerOwnerForCustomer(activity, 0, "", pendingFilter.getOwnerIds());
                }
            });
            // The area, source and company pickers return only through the host activity's
            // onActivityResult. Until that is forwarded here, their choices never reach
            // pendingFilter.
            areaRoot = (RelativeLayout) popupView
                    .findViewById(R.id.filter_area_root);
            areaRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openCrmSelectCity(activity, CrmSelectCityActivity.TYPE_PROVINCE,null);
                }
            });
            sourceRoot = (RelativeLayout) popupView
                    .findViewById(R.id.filter_source_root);
            sourceRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openCrmChooseSource(activity);
                }
            });
            companyRoot = (RelativeLayout) popupView
                    .findViewById(R.id.filter_company_root);
            companyRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openCrmSearchCompany(activity, true);
                }
            });
            ownerText = (TextView) popupView
                    .findViewById(R.id.filter_owner_text);
            moneyStartEdit = (EditText) popupView
                    .findViewById(R.id.filter_money_range_start);
            moneyEndEdit = (EditText) popupView
                    .findViewById(R.id.filter_money_range_end);
            resetButton = (Button) popupView
                    .findViewById(R.id.filter_reset_btn);
            areaText = (TextView) popupView
                    .findViewById(R.id.filter_area_text);
            sourceText = (TextView) popupView
                    .findViewById(R.id.filter_source_text);
            companyText = (TextView) popupView
                    .findViewById(R.id.filter_company_text);
            turnoverTimeHint = (TextView) popupView
                    .findViewById(R.id.filter_turnover_time_hint);
            turnoverMoneyHint = (TextView) popupView
                    .findViewById(R.id.filter_turnover_money_hint);
            timeStartText = (TextView) popupView
                    .findViewById(R.id.filter_time_range_start);
            // Each date text opens the picker with its own key, so the chosen date goes to the
            // matching calendar field and is shown on this text.
            timeStartText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(timeStartText, TURNOVER_START_KEY);
                }
            });
            timeEndText = (TextView) popupView
                    .findViewById(R.id.filter_time_range_end);
            timeEndText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(timeEndText, TURNOVER_END_KEY);
                }
            });
            createStartText = (TextView) popupView
                    .findViewById(R.id.filter_create_range_start);
            createStartText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(createStartText, CREATE_START_KEY);
                }
            });
            createEndText = (TextView) popupView
                    .findViewById(R.id.filter_create_range_end);
            createEndText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(createEndText, CREATE_END_KEY);
                }
            });
            // The labels are fixed when the popup is built and follow the same filterType rule as
            // the money and date fields.
            if (filterType == 2) {
                turnoverTimeHint.setText("实际成交时间");
                turnoverMoneyHint.setText("实际成交金额");
            } else {
                turnoverTimeHint.setText("预计成交时间");
                turnoverMoneyHint.setText("预计成交金额");
            }
            // Clears the form and the working copy but not currentFilter, so the visible
            // conditions only go away once the user confirms. The calendar fields are cleared
            // later by applyDateRange's empty-text checks.
            resetButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ownerText.setText("全部");
                    moneyStartEdit.setText("");
                    moneyEndEdit.setText("");
                    areaText.setText("全部");
                    sourceText.setText("全部");
                    companyText.setText("全部");
                    timeStartText.setText("");
                    timeEndText.setText("");
                    createStartText.setText("");
                    createEndText.setText("");
                    // A new instance rather than clearing fields. Owner lists given to the owner
                    // picker before the reset are no longer pendingFilter's list.
                    pendingFilter = new SearchCondition();
                }
            });
            // currentFilter is null only if initFilters has not run. setupView always calls it, so
            // in normal use the form is always filled.
            if (currentFilter != null) {
                refreshViews();
            }
            confirmBtn = (Button) popupView
                    .findViewById(R.id.filter_confirm_btn);
            // Dates first, then money and the pendingFilter fields, then the funnel highlight,
            // then the listener, so the listener sees a complete currentFilter. The dismissal that
            // follows re-parses the dates from currentFilter, which by then holds any swapped
            // order.
            confirmBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    applyDateRange();
                    applyPendingToCurrent();
                    updateConditionHighlight();
                    if (listener != null) {
                        listener.onFilterChanged(currentFilter);
                    }
                    popupWindow.dismiss();
                }
            });
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dropping the reference makes the next showPopup inflate a fresh popup and
                    // copy currentFilter into pendingFilter again. Dismissing without confirming
                    // therefore discards unconfirmed edits, and the stored dates return to the
                    // confirmed ones.
                    popupWindow = null;
                    turnoverStartDate = parseStoredDate(filterType == 2
                            ? currentFilter.getActualTimeStart() : currentFilter.getExpectTimeStart());
                    turnoverEndDate = parseStoredDate(filterType == 2
                            ? currentFilter.getActualTimeEnd() : currentFilter.getExpectTimeEnd());
                    createStartDate = parseStoredDate(currentFilter.getCreateTimeStart());
                    createEndDate = parseStoredDate(currentFilter.getCreateTimeEnd());
                }
            });
        }
        // Runs for both a newly built and an already built window. The anchor is the conditions
        // button from the header.
        popupWindow.showAsDropDown(conditionBtn);
    }

    /**
     * Rebuilds the labels from saleSteps on every open, so a reload that changed the steps shows
     * up at once. Each label is the step key, then its value with a percent sign.
     */
    private void showPhaseMenu() {
        phaseNames.clear();
        phaseNames.add("全部阶段");
        for (int i = 0; i < saleSteps.size(); i++) {
            phaseNames.add(saleSteps.get(i).getKey() + " " + saleSteps.get(i).getValue() + "%");
        }
        // The tag is matched in both dropdown callbacks to tell phase from sort.
        dropdownPopup.show(phaseBtn, phaseNames, "TYPE_PHASE");
    }

    /**
     * Sort options depend on filterType. Selection stores the label text itself as the sort label,
     * and the default set in setupView is the first entry of the matching list. Any other
     * filterType gives an empty menu.
     */
    private void showSortMenu() {
        ArrayList<String> list = new ArrayList<>();
        if (filterType == 1) {
            list.add("预计成交时间从后到前");
            list.add("预计成交时间从前到后");
            list.add("预计成交金额从大到小");
            list.add("预计成交金额从小到大");
            list.add("成交可能性从大到小");
            list.add("成交可能性从小到大");
            list.add("最新创建的销售机会");
            list.add("最早创建的销售机会");
        } else if (filterType == 2) {
            list.add("成交时间从后到前");
            list.add("成交时间从前到后");
            list.add("成交金额从大到小");
            list.add("成交金额从小到大");
            list.add("最新创建的销售机会");
            list.add("最早创建的销售机会");
        } else if (filterType == 3) {
            list.add("最新创建的销售机会");
            list.add("最早创建的销售机会");
        }
        dropdownPopup.show(sortBtn, list, "TYPE_SORT");
    }

    /**
     * Opens a date picker dialog that starts on the current value of the calendar named by key, or
     * on today if that value is null. Confirming overwrites only that calendar field and its text
     * view, and cancelling changes nothing.
     */
    private void showDatePicker(final TextView targetText, final String key) {
        final DateTimePicker picker = new DateTimePicker(activity);
        GregorianCalendar existing;
        if (key.equals(TURNOVER_START_KEY)) {
            existing = turnoverStartDate;
        } else if (key.equals(TURNOVER_END_KEY)) {
            existing = turnoverEndDate;
        } else if (key.equals(CREATE_START_KEY)) {
            existing = createStartDate;
        } else if (key.equals(CREATE_END_KEY)) {
            existing = createEndDate;
        } else {
            existing = null;
        }

        int initYear, initMonth, initDay;
        if (existing == null) {
            GregorianCalendar now = new GregorianCalendar();
            initYear = now.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero. The plus one here and the minus one below cancel
            // out, so the wheels receive the zero-based month. For example, March gives 2, then 3,
            // then 2 again.
            initMonth = now.get(Calendar.MONTH) + 1;
            initDay = now.get(Calendar.DAY_OF_MONTH);
        } else {
            initYear = existing.get(Calendar.YEAR);
            initMonth = existing.get(Calendar.MONTH) + 1;
            initDay = existing.get(Calendar.DAY_OF_MONTH);
        }

        picker.initDateTimeWheels(initYear, initMonth - 1, initDay);
        DialogHelper.createTitledDialog(activity, "选择时间")
                .setView(picker.getRootView())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker's month is read as one-based, so m - 1 gives
                        // GregorianCalendar its zero-based month. For example, a month of 3
                        // becomes a date in March.
                        int y = picker.getYear();
                        int m = picker.getMonth();
                        int d = picker.getDay();
                        GregorianCalendar date = new GregorianCalendar(y, m - 1, d);
                        if (key.equals(TURNOVER_START_KEY)) {
                            // Time is fixed at midnight, so after and the yyyy-MM-dd text compare
                            // whole days only.
                            turnoverStartDate = new GregorianCalendar(y, m - 1, d, 0, 0);
                            targetText.setText(dateFormat.format(turnoverStartDate.getTime()));
                        } else if (key.equals(TURNOVER_END_KEY)) {
                            turnoverEndDate = new GregorianCalendar(y, m - 1, d, 0, 0);
                            targetText.setText(dateFormat.format(turnoverEndDate.getTime()));
                        } else if (key.equals(CREATE_START_KEY)) {
                            createStartDate = new GregorianCalendar(y, m - 1, d, 0, 0);
                            targetText.setText(dateFormat.format(createStartDate.getTime()));
                        } else if (key.equals(CREATE_END_KEY)) {
                            createEndDate = new GregorianCalendar(y, m - 1, d, 0, 0);
                            targetText.setText(dateFormat.format(createEndDate.getTime()));
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Shows the funnel highlighted or plain according to hasActiveFilter. It runs after each
     * confirm, so it reflects currentFilter, not unconfirmed edits.
     */
    private void updateConditionHighlight() {
        if (hasActiveFilter()) {
            conditionText.setTextColor(0xFF3FA9F5);
            conditionImg.setImageResource(R.drawable.ic_funnel_press);
        } else {
            conditionText.setTextColor(0xFF97989A);
            conditionImg.setImageResource(R.drawable.ic_funnel_nol);
        }
    }

    /**
     * Copies the rest of the form into currentFilter: the money inputs read from the views, then
     * owners, source, company and area from pendingFilter. Dates are handled by applyDateRange,
     * which the confirm button calls first.
     */
    protected void applyPendingToCurrent() {
        applyMoneyRange(moneyStartEdit
                .getText().toString(), moneyEndEdit.getText().toString());
        // Both branches leave currentFilter's owner list equal in content to pendingFilter's,
        // keeping currentFilter's own list object.
        if (pendingFilter.getOwnerIds().isEmpty()) {
            currentFilter.getOwnerIds().clear();
        } else {
            currentFilter.getOwnerIds().clear();
            currentFilter.getOwnerIds().addAll(pendingFilter.getOwnerIds());
        }
        if (!pendingFilter.getSource().equals("")) {
            currentFilter.setSource(pendingFilter.getSource());
        } else {
            currentFilter.setSource("");
        }
        // Company name follows company id, so a name is never kept without an id.
        if (!pendingFilter.getCompanyId().equals("")) {
            currentFilter.setCompanyId(pendingFilter.getCompanyId());
            currentFilter.setCompanyName(pendingFilter.getCompanyName());
        } else {
            currentFilter.setCompanyId("");
            currentFilter.setCompanyName("");
        }
        // Country decides for the whole area: without a country, province and city are emptied
        // too.
        if (!pendingFilter.getCountry().equals("")) {
            currentFilter.setCountry(pendingFilter.getCountry());
            currentFilter.setProvince(pendingFilter.getProvince());
            currentFilter.setCity(pendingFilter.getCity());
        } else {
            currentFilter.setCountry("");
            currentFilter.setProvince("");
            currentFilter.setCity("");
        }
    }

    /**
     * Replaces both condition objects, which drops every confirmed and pending condition,
     * including the sort label that setupView sets.
     */
    public void initFilters() {
        currentFilter = new SearchCondition();
        pendingFilter = new SearchCondition();
    }

    /**
     * Must run after setActivityAndListener, because the dropdown helper below is built with
     * activity. It resets the conditions, inflates the header into this layout, wires the three
     * buttons and sets the default sort label for filterType.
     */
    public void setupView(final int type) {
        initFilters();
        this.filterType = type;
        LinearLayout.inflate(this.context,
                R.layout.head_sales_opportunity_filter, this);
        phaseBtn = (RelativeLayout) findViewById(R.id.filter_phase_btn);
        sortBtn = (RelativeLayout) findViewById(R.id.filter_sort_btn);
        sortBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu();
            }
        });
        conditionBtn = (RelativeLayout) findViewById(R.id.filter_condition_btn);
        phaseText = (TextView) findViewById(R.id.filter_phase_text);
        sortText = (TextView) findViewById(R.id.filter_sort_text);
        phaseImg = (ImageView) findViewById(R.id.filter_phase_img);
        conditionText = (TextView) findViewById(R.id.filter_condition_text);
        conditionImg = (ImageView) findViewById(R.id.filter_condition_img);
        // Only type 1 has a phase selector. For other types the button is hidden and phase is
        // never set.
        if (this.filterType == 1) {
            phaseBtn.setVisibility(View.VISIBLE);
            phaseBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrow turns 180 degrees, then its rotation is reset to zero while its
                    // icon is swapped to the pressed one. The onDismissed callback does the same
                    // with the normal icon.
                    ViewPropertyAnimator.animate(phaseImg)
                            .rotation(180.0F)
                            .setDuration(300L)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ViewHelper.setRotation(phaseImg, 0.0F);
                                    phaseImg.setImageResource(R.drawable.ic_more_press);
                                }

                                @Override public void onAnimationCancel(Animator a) {}
                                @Override public void onAnimationRepeat(Animator a) {}
                                @Override public void onAnimationStart(Animator a) {}
                            });
                    // The phase menu opens only once the config load reports success. On failure
                    // nothing is shown, and the arrow stays on the pressed icon.
                    CrmConfigTask.load(CrmConfigTask.TYPE_PHASE,
                            new CrmConfigTask.ConfigCallback() {
                                @Override
                                public void onConfigResult(boolean success, Object data) {
                                    if (success) {
                                        ArrayList<SaleStepContent.SaleStep> raw =
                                                (ArrayList<SaleStepContent.SaleStep>) data;
                                        saleSteps.clear();
                                        for (SaleStepContent.SaleStep step : raw) {
                                            // Steps whose value is "100" are left out of
                                            // saleSteps, so they never appear in the menu or
                                            // become the phase.
                                            if (!step.getValue().equals("100")) {
                                                saleSteps.add(step);
                                            }
                                        }
                                        showPhaseMenu();
                                    }
                                }
                            });
                }
            });
            // Matches the first entry of the type-1 list in showSortMenu.
            sortText.setText("预计成交时间从后到前");
            currentFilter.setSortLabel("预计成交时间从后到前");
        } else {
            phaseBtn.setVisibility(View.GONE);
            if (this.filterType == 2) {
                sortText.setText("成交时间从后到前");
                currentFilter.setSortLabel("成交时间从后到前");
            } else {
                sortText.setText("最新创建的销售机会");
                currentFilter.setSortLabel("最新创建的销售机会");
            }
        }
        conditionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });

        // Phase and sort choices apply to currentFilter at once, without the popup's confirm step.
        dropdownPopup = new PopupListHelper(activity, new PopupListHelper.PopupListCallback() {
            @Override
            public void onDismissed(String tag) {
                // The phase arrow is turned back only for the phase menu. Sort has no arrow.
                if (tag.equals("TYPE_PHASE")) {
                    ViewPropertyAnimator.animate(phaseImg).rotation(180.0F).setDuration(300L)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ViewHelper.setRotation(phaseImg, 0.0F);
                                    phaseImg.setImageResource(R.drawable.ic_more_nol);
                                }
                                @Override public void onAnimationCancel(Animator a) {}
                                @Override public void onAnimationRepeat(Animator a) {}
                                @Override public void onAnimationStart(Animator a) {}
                            });
                }
            }

            @Override
            public void onItemSelected(String tag, String selected) {
                // The all-phases entry stores an empty phase. Any other label is mapped back
                // through phaseNames, and the first matching label wins if two steps share one.
                if (tag.equals("TYPE_PHASE")) {
                    phaseText.setText(selected);
                    if (selected.equals("全部阶段")) {
                        currentFilter.setPhase("");
                    } else {
                        // the first menu entry is the "all phases" option
                        int idx = phaseNames.indexOf(selected) - 1;
                        if (idx < saleSteps.size()) {
                            currentFilter.setPhase(saleSteps.get(idx).getValue());
                        }
                    }
                } else if (tag.equals("TYPE_SORT")) {
                    sortText.setText(selected);
                    currentFilter.setSortLabel(selected);
                }
                // The listener is called on every selection, even when the label picked is the one
                // already chosen.
                if (listener != null) {
                    listener.onFilterChanged(currentFilter);
                }
            }
        });
    }

    /**
     * Takes results from the pickers opened by the popup and writes them into pendingFilter only,
     * so they count once the user confirms. The popup's text views are updated only while
     * popupWindow is non-null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null or empty source name is ignored, so an existing source can only be cleared with
        // the reset button.
        if (requestCode == 68 && resultCode == Activity.RESULT_OK) {
            String sourceName = data
                    .getStringExtra("INTENT_SOURCE_NAME_KEY");
            if (sourceName == null || sourceName.equals("")) {
                return;
            }
            pendingFilter.setSource(sourceName);
            if (popupWindow != null) {
                sourceText.setText(sourceName);
            }
        } else if (requestCode == 36 && resultCode == 54) {
            // A null list leaves the owners unchanged. An empty list clears them, and
            // refreshOwnerText then shows the all label.
            ArrayList<String> selectedOwners = data
                    .getStringArrayListExtra("INTENT_CUSTOMER_OWNERS_KEY");
            if (selectedOwners != null) {
                pendingFilter.getOwnerIds().clear();
                pendingFilter.getOwnerIds().addAll(selectedOwners);
                if (popupWindow != null ) {
                    refreshOwnerText();
                }
            }
        } else if (requestCode == 67 && resultCode == Activity.RESULT_OK) {
            // Id and name are set as a pair. If either is missing or empty, the result is dropped
            // entirely.
            String companyId = data
                    .getStringExtra("INTENT_CRM_COMPANY_ID_KEY");
            String companyName = data
                    .getStringExtra("INTENT_CRM_COMPANY_NAME_KEY");
            if (companyId == null || companyId.equals("") || companyName == null
                    || companyName.equals("")) {
                return;
            }
            pendingFilter.setCompanyId(companyId);
            pendingFilter.setCompanyName(companyName);
            if (popupWindow != null) {
                companyText.setText(companyName);
            }
        } else if (requestCode == 65 && resultCode == Activity.RESULT_OK) {
            // Area result. Country, province and city are made consistent so that a later part is
            // never kept without the one before it.
            String countryName = data
                    .getStringExtra("INTENT_SELECT_COUNTRY_NAME_KEY");
            String cityName = data
                    .getStringExtra("INTENT_SELECT_CITY_NAME_KEY");
            String provinceName = data
                    .getStringExtra("INTENT_SELECT_PROVINCE_NAME_KEY");
            // A null country becomes empty. An empty but non-null country is replaced with a fixed
            // country name when a province came back, and stays empty otherwise.
            if (countryName == null || !countryName.equals("")) {
                if (countryName == null) {
                    countryName = "";
                }
            } else {
                if (provinceName == null || provinceName.equals("")) {
                    countryName = "";
                } else {
                    countryName = "中国";
                }
            }
            // For example, a null country with province "P" and city "C" leaves the country empty,
            // which then empties the province, which then empties the city.
            if (provinceName == null || countryName.equals("")) {
                provinceName = "";
            }
            if (cityName == null || provinceName.equals("")) {
                cityName = "";
            }
            pendingFilter.setCountry(countryName);
            pendingFilter.setProvince(provinceName);
            pendingFilter.setCity(cityName);
            // An empty area is stored, but the area text keeps its old value until the next
            // refresh or reset.
            if (popupWindow != null && !countryName.equals("")) {
                areaText.setText(countryName + " " + provinceName
                        + " " + cityName);
            }
        }
    }

    /**
     * Must be called before setupView and before any popup opens, since both build views and
     * helpers from activity.
     */
    public void setActivityAndListener(GroupsBaseActivity act,
                                       OnFilterChangeListener changeListener) {
        activity = act;
        inflater = activity.getLayoutInflater();
        listener = changeListener;
    }

    /**
     * Shows the pending, possibly unconfirmed owners as nicknames joined by commas. Ids the group
     * service cannot resolve get a placeholder label. ownerText must already exist, so callers run
     * this only while a popup is built.
     */
    public void refreshOwnerText() {
        StringBuilder builder = new StringBuilder();
        if (!pendingFilter.getOwnerIds().isEmpty()) {
            for (String userId : pendingFilter.getOwnerIds()) {
                GroupInfoContent.GroupUser user =
                        GroupDataService.getInstance().getUserById(userId);
                if (user != null) {
                    builder.append(user.getNickname());
                } else {
                    builder.append("已删除用户");
                }
                builder.append(",");
            }
            // Removes the comma left after the last name. For example, ids a and b where b is
            // unknown give a's nickname, a comma and the placeholder label.
            builder.deleteCharAt(builder.length() - 1);
        }
        if (builder.length() == 0) {
            builder.append("全部");
        }
        ownerText.setText(builder.toString());
    }

    /**
     * Called after a phase or sort selection and after a confirm. The argument is the live
     * currentFilter, which later changes will keep mutating.
     */
    public interface OnFilterChangeListener {
        void onFilterChanged(SearchCondition searchCondition);
    }
}
