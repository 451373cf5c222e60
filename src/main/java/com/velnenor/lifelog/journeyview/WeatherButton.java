/*
 * Shows a weather icon with a temperature caption under it, covered by a ripple button that
 * reports taps to one listener. setWeather picks the icon from the cloud, rain and snow levels and
 * the unit from a stored preference, then fades the whole component in, or out for null. The link
 * button's enabled state doubles as the visible flag that show, hide, setToShown and setToHidden
 * check and flip. While shown, the component listens for preference changes and redraws the
 * temperature when the unit setting changes.
 */
package com.velnenor.lifelog.journeyview;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleCircularButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.LinearDynamics;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.WeatherItem;

import java.util.Locale;

public class WeatherButton extends Component implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final float FADE_SPEED = 4.0f;
    private static final float VISIBLE = 1.0f;
    private static final float INVISIBLE = 0.0f;

    private final Label mTemperatureLabel;
    private final Image mWeatherIcon;
    private final RippleCircularButton mLinkButton;
    /**
     * Drives the alpha of the whole component toward VISIBLE or INVISIBLE; the fading methods only
     * set a target and schedule it.
     */
    private final DynamicsTask<LinearDynamics> mVisibilityTask;
    /**
     * Last weather passed in, kept so a unit preference change can redraw it; null while hidden.
     */
    private WeatherItem mWeather;
    private ButtonListener mButtonListener;

    public WeatherButton(Scene scene) {
        super(scene);

        mWeatherIcon = new Image(scene, R.drawable.weather_cloud);
        mWeatherIcon.cacheBitmapIfAbsent();
        addChild(mWeatherIcon);

        mTemperatureLabel = new Label(scene, "-20 \u2103", TextAppearance.CAPTION);
        addChild(mTemperatureLabel);

        mLinkButton = new RippleCircularButton(scene);
        addChild(mLinkButton);
        mLinkButton.setConsumeTouchEvents(false);

        mVisibilityTask = new DynamicsTask<LinearDynamics>(new LinearDynamics(FADE_SPEED)) {
            @Override
            public void onUpdate(LinearDynamics dynamics, float absValue, float absDelta) {
                WeatherButton.this.setAlpha(absValue);
            }
        };
    }

    @Override
    protected void onLayout(float width, float height) {
        // The label is placed under the icon and the button between the two, before the envelope
        // is computed from the children.
        Layouter.placeY(mTemperatureLabel, 0, mWeatherIcon, 1);
        Layouter.placeBetweenY(mLinkButton, 0.5f, mWeatherIcon, 1, mTemperatureLabel, 0);

        // Force the link button to be the same size as the graphics
        mLinkButton.setVisible(false);
        Layouter.envelopChildren(this);
        mLinkButton.setVisible(true);
    }

    /**
     * Sets the weather icon and weather data indicated by {@link WeatherItem}
     * @param weather The weather to show, or null to hide the button
     */
    public void setWeather(WeatherItem weather) {
        if (weather != null) {
            mWeatherIcon.setBitmap(getWeatherIconRes(weather));
            mWeatherIcon.cacheBitmapIfAbsent();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getScene().getContext());
            // The Fahrenheit setting defaults to true only when the default locale equals
            // Locale.US; a stored value always wins.
            final boolean convertToFahrenheight = Locale.getDefault().equals(Locale.US);
            // This key must match the one checked in onSharedPreferenceChanged.
            if(prefs.getBoolean("profile_temperature_fahrenheit", convertToFahrenheight)) {
                mTemperatureLabel.setText(weather.getTemperatureInFahrenheit());
            } else {
                mTemperatureLabel.setText(weather.getTemperatureInCelsius());
            }
            show();
        } else {
            hide();
        }
        // Stored after show or hide, so a listener callback made during those calls still sees the
        // previous weather.
        mWeather = weather;
    }

    private void show() {
        // Registration runs on every call, but the fade-in starts only on the hidden-to-shown
        // change, so repeated calls do not restart it.
        PreferenceManager.getDefaultSharedPreferences(getScene().getContext()).registerOnSharedPreferenceChangeListener(this);
        if (!mLinkButton.isEnabled()) {
            mLinkButton.setEnabled(true);
            mVisibilityTask.getDynamics().setTarget(VISIBLE);
            getScene().addTask(mVisibilityTask);
        }
    }

    private void hide() {
        // Unregistering stops preference updates while the button is hidden.
        PreferenceManager.getDefaultSharedPreferences(getScene().getContext()).unregisterOnSharedPreferenceChangeListener(this);
        if (mLinkButton.isEnabled()) {
            mLinkButton.setEnabled(false);
            mVisibilityTask.getDynamics().setTarget(INVISIBLE);
            getScene().addTask(mVisibilityTask);
        }
    }

    /**
     * Jumps straight to fully visible: value and target both set and one update applied now,
     * without scheduling the fade task.
     */
    public void setToShown() {
        if (!mLinkButton.isEnabled()) {
            mLinkButton.setEnabled(true);
            mVisibilityTask.getDynamics().setValue(VISIBLE);
            mVisibilityTask.getDynamics().setTarget(VISIBLE);
            mVisibilityTask.update();
        }
    }

    public void setToHidden() {
        if (mLinkButton.isEnabled()) {
            mLinkButton.setEnabled(false);
            mVisibilityTask.getDynamics().setValue(INVISIBLE);
            mVisibilityTask.getDynamics().setTarget(INVISIBLE);
            mVisibilityTask.update();
        }
    }

    /**
     * Every branch, including the final fallback, overwrites the starting value. For example cloud
     * 1, rain 1, snow 0 gives sunny showers, while cloud 0 with rain 1 matches no branch and gives
     * the no-connection icon.
     */
    private int getWeatherIconRes(WeatherItem weather) {

        int resId = R.drawable.weather_cloud_thunder;
        int cloud = weather.getCloudLevel();
        int rain = weather.getRainLevel();
        int snow = weather.getSnowLevel();
        if (cloud == 0 && rain == 0 && snow == 0) {
            resId = R.drawable.weather_sunny;
        } else if (cloud == 1 && rain == 0 && snow == 0) {
            resId = R.drawable.weather_partly_sunny;
        } else if (cloud == 2 && rain == 0 && snow == 0) {
            resId = R.drawable.weather_cloud;
        } else if (cloud == 2 && rain == 1 && snow == 0) {
            resId = R.drawable.weather_cloud_showers;
        } else if (cloud == 1 && rain == 1 && snow == 0) {
            resId = R.drawable.weather_sunny_showers;
        } else if ((cloud == 2 && rain == 3 && snow == 0) || (cloud == 1 && rain == 3 && snow == 0)) {
            resId = R.drawable.weather_cloud_thunder;
        } else if ((cloud == 2 && rain == 2 && snow == 0)) {
            resId = R.drawable.weather_cloud_rain;
        } else if ((cloud == 2 && rain == 0 && snow == 1) || (cloud == 1 && rain == 0 && snow == 1) || (cloud == 2 && rain == 0 && snow == 2)) {
            resId = R.drawable.weather_cloud_snowy;
        } else {
            resId = R.drawable.weather_no_connection;
        }

        return resId;
    }

    public void setButtonListener(ButtonListener buttonListener) {

        // Removes the previous listener first, which is null on the first call; passing null only
        // removes it.
        mLinkButton.removeButtonListener(mButtonListener);
        if(buttonListener != null) {
            mLinkButton.addButtonListener(buttonListener);
        }
        mButtonListener = buttonListener;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignored while no weather is stored, so a hidden button is not shown again by a
        // preference change.
        if("profile_temperature_fahrenheit".equals(key) && mWeather != null) {
            setWeather(mWeather);
        }
    }
}
