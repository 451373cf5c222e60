/*
 * Shows one tappable card holding a title, a body text and a switch, used either for a daily app
 * usage limit or for a weight goal. The constructor fixes the activity type and fills default
 * texts, then setData reads the stored value and wires the row click and the switch. Both input
 * paths pass through handleLimitToggled, which opens a duration or weight picker. Picker results
 * update the body text and the switch, and are reported through GoalChangedListener. onDestroy
 * drops the listener and both click handlers.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.weight.WeightStorage;
import com.velnenor.lifelog.ui.graph.GoalChangedListener;
import com.velnenor.lifelog.ui.graph.PickerDialogHelper;
import com.velnenor.lifelog.ui.widget.MutableSwitch;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.TimeUtils;

/**
 * Graph component that displays either the app usage limit or the weight goal.
 */
@SuppressLint("ViewConstructor")
public class GraphLimitView extends RelativeLayout implements Component {

    /**
     * Zero stands for no limit or no goal, both as the preference default and as the value sent to
     * the listener on clearing.
     */
    private static final int NOT_SET = 0;

    private ActivityType mActivityType;
    private TextView mTextTitle;
    private TextView mTextBody;
    private MutableSwitch mLimitSwitch;
    private GoalChangedListener mListener;

    public static GraphLimitView inflate(ViewGroup parent, GoalChangedListener listener, ActivityType type) {
        GraphLimitView view = new GraphLimitView(parent.getContext(), listener, type);
        parent.addView(view);
        return view;
    }

    public GraphLimitView(Context context, GoalChangedListener listener, ActivityType type) {
        super(context);

        mActivityType = type;
        // Inflates the layout with this view as its attached root, so the findViewById calls below
        // search this view's own children.
        LayoutInflater.from(context).inflate(R.layout.graph_limit_layout, this, true);

        //for click effect
        TypedValue selectableBackground = new TypedValue();
        // Resolves the theme's selectable background to a resource id so the whole row shows the
        // platform press feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                selectableBackground, true);
        setBackgroundResource(selectableBackground.resourceId);

        int padding = getResources().getDimensionPixelOffset(R.dimen.default_margin_large);
        setPadding(padding, padding, padding, padding);

        mLimitSwitch = (MutableSwitch) findViewById(R.id.limit_switch);
        mTextTitle = (TextView) findViewById(R.id.limit_title);
        mTextBody = (TextView) findViewById(R.id.limit_body);

        mListener = listener;

        // Must run after the three findViewById calls, because initViews writes into mTextTitle
        // and mTextBody.
        initViews();
    }

    @Override
    public void setData(GraphViewData data) {
        switch (mActivityType) {
            case APP_USAGE:
                setAppUsageData();
                break;
            case WEIGHT:
                setWeightData();
                break;
            default:
                //Nothing to show
        }
    }

    private void setAppUsageData() {
        // A stored limit of 0 or below counts as no limit; the body text keeps the no-limit string
        // set by initViews in that case.
        final int currentLimit = SharedPreferencesHelper.getAppUsageDurationLimit(getContext(), NOT_SET);
        final boolean limitSet = (currentLimit > 0);
        mLimitSwitch.setChecked(limitSet, false);

        if (limitSet) {
            String limitInText = TimeUtils.getTimeFormattedStringWithUnit(getContext(), currentLimit);
            mTextBody.setText(limitInText);
        }

        // Tapping anywhere on the row always behaves as switching the limit on, which opens the
        // duration picker seeded with the current limit.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLimitToggled(true);
            }
        });
        // Every checked change reaches handleLimitToggled, with no isPressed check as in the
        // weight branch; unchecking clears the limit at once.
        mLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                handleLimitToggled(isChecked);
            }
        });
    }

    private void setWeightData() {
        final Context context = getContext();
        final Resources res = getResources();
        final float weightGoalInKg = WeightStorage.getUserWeightGoal(context);
        final boolean limitSet = WeightStorage.isUserWeightGoalEnabled(context);
        mLimitSwitch.setChecked(limitSet, false);

        // The goal is shown only when it is both positive and enabled; a stored goal with the
        // switch off still shows the subtitle.
        if (weightGoalInKg > NOT_SET && limitSet) {
            final String weightText = PresentationHelper.getFormattedWeightWithUnit(context,
                    weightGoalInKg, User.getUser(context).getUnitSystem());
            mTextBody.setText(weightText);
        } else {
            mTextBody.setText(res.getString(R.string.weight_goal_subtitle));
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launchWeightPicker(context);
            }
        });
        // The isPressed check lets only a user touch through. The setChecked calls made from code
        // after loading or picking leave storage and the listener untouched.
        mLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    handleLimitToggled(isChecked);
                }
            }
        });
    }

    @Override
    public void onVisibleToUserChanged(boolean visibleToUser) {
    }

    @Override
    public void onDestroy() {
        // Nulling the listener means later picker callbacks skip notifying it where they check for
        // null.
        mListener = null;
        setOnClickListener(null);
        if (mLimitSwitch != null) {
            mLimitSwitch.setOnCheckedChangeListener(null);
        }
    }

    private void initViews() {
        final Resources res = getResources();
        String title = "";
        String text = "";

        switch (mActivityType) {
            case WEIGHT:
                title = res.getString(R.string.weight_goal_title);
                text = res.getString(R.string.weight_goal_subtitle);
                break;
            case APP_USAGE:
                title = res.getString(R.string.app_usage_limit_title);
                text = res.getString(R.string.app_usage_limit_no_limit_body);
                break;
            default:
                //Nothing to show
        }
        mTextTitle.setText(title);
        mTextBody.setText(text);
    }

    private void handleLimitToggled(boolean isChecked) {
        switch (mActivityType) {
            case APP_USAGE:
                handleAppUsageLimitToggled(isChecked);
                break;
            case WEIGHT:
                handleWeightGoalToggled(isChecked);
                break;
            default:
                //Nothing to do
        }
    }

    /**
     * Nothing in this class writes the app usage limit preference; a new value leaves only through
     * mListener.
     */
    private void handleAppUsageLimitToggled(boolean isChecked) {
        if (isChecked) {
            final int currentLimit = SharedPreferencesHelper.getAppUsageDurationLimit(getContext(), NOT_SET);
            PickerDialogHelper.showDurationPicker(getContext(), currentLimit,
                    R.string.app_usage_limit_dialog_title,
                    new PickerDialogHelper.DurationResultCallback() {
                @Override
                public void onSuccess(int minutes) {
                    // An unchanged value does nothing. For example, a current limit of 30 picked
                    // again as 30 leaves the text, switch and listener as they are.
                    if (currentLimit != minutes) {
                        // If the limit was 30 and 0 is picked, the switch is unchecked, the body
                        // shows the no-limit string and the listener receives 0.
                        final boolean newLimitSet = minutes > NOT_SET;
                        mLimitSwitch.setChecked(newLimitSet, false);
                        if (newLimitSet) {
                            String limitInText = TimeUtils.getTimeFormattedStringWithUnit(getContext(), minutes);
                            mTextBody.setText(limitInText);
                        } else {
                            mTextBody.setText(R.string.app_usage_limit_no_limit_body);
                            // Turns any non-positive pick into NOT_SET so the listener only ever
                            // sees a positive limit or 0.
                            minutes = NOT_SET;
                        }
                        if (mListener != null) {
                            mListener.onGoalChanged(minutes);
                        }
                    }
                }

                @Override
                public void onCancel() {
                    // Puts the switch back to match the stored limit, undoing the check that
                    // opened the picker.
                    mLimitSwitch.setChecked((currentLimit > NOT_SET), false);
                }
            });

        } else {
            mTextBody.setText(R.string.app_usage_limit_no_limit_body);
            mListener.onGoalChanged(NOT_SET);
        }
    }

    /**
     * Acts only when the switch differs from the stored enabled flag, so repeated events with the
     * same state are ignored.
     */
    private void handleWeightGoalToggled(boolean isChecked) {
        final Context context = getContext();
        final boolean limitSet = WeightStorage.isUserWeightGoalEnabled(context);
        if (limitSet != isChecked) {
            // The flag is stored before the picker opens, so the goal counts as enabled even while
            // the dialog is still showing.
            WeightStorage.setUserWeightGoalEnabled(context, isChecked);
            if (isChecked) {
                launchWeightPicker(context);
            } else {
                // Switching off stores the flag and resets the text, but does not call the
                // listener.
                mTextBody.setText(R.string.weight_goal_subtitle);
            }
        }
    }

    private void launchWeightPicker(final Context context) {
        // A stored goal of exactly 0 means none was ever picked, so the picker starts at the
        // user's own weight.
        float defaultWeightInKg = WeightStorage.getUserWeightGoal(context);
        if (defaultWeightInKg == 0f) {
            defaultWeightInKg = User.getUser(context).getWeight();
        }
        PickerDialogHelper.showWeightPicker(getContext(), User.getUser(context).getUnitSystem(),
                defaultWeightInKg, R.string.weight_goal_title,
                new PickerDialogHelper.WeightResultCallback() {
                    @Override
                    public void onSuccess(float weightInKg) {
                        final String weightText = PresentationHelper.getFormattedWeightWithUnit(context,
                                weightInKg, User.getUser(context).getUnitSystem());
                        mTextBody.setText(weightText);
                        mLimitSwitch.setChecked(true, false);
                        // The goal is enabled again on success, since a row tap reaches here
                        // without going through handleWeightGoalToggled.
                        WeightStorage.setUserWeightGoalEnabled(context, true);
                        if (mListener != null) {
                            mListener.onGoalChanged(weightInKg);
                        }
                    }
                });
    }
}
