/*
 * Shows a time readout with start/stop and reset buttons and forwards each press to the host
 * activity, which must implement TimerListener. onAttach captures the host. onCreateView inflates
 * the layout. onViewCreated looks up the views, styles both buttons and wires the click handlers.
 * The running flag is shared by both button handlers and decides the start button's label. The
 * host pushes the time text in through setTime, which works only once onViewCreated has run.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.interfaces.TimerListener;
import com.velnovel.android.mdm.client.common.view2.ButtonStyler;
import com.wifidata.view.R;

public class TimerFragment extends BaseFragment {

    private TimerListener listener;
    private View rootView;
    private Button startButton;
    private Button resetButton;
    private TextView timeView;
    private ImageView stopwatchHand;
    /**
     * Current state as the buttons see it: the start button flips it and reset clears it.
     */
    private boolean running = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement TimerListener fails attachment with a
            // ClassCastException.
            listener = (TimerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ITimerFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.timer, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startButton = (Button) rootView.findViewById(R.id.start_button);
        resetButton = (Button) rootView.findViewById(R.id.reset_button);
        timeView = (TextView) rootView.findViewById(R.id.time_view);
        stopwatchHand = (ImageView) rootView.findViewById(R.id.stopwatch_hand);

        ButtonStyler.applyBorderStyle(startButton, getActivity());
        ButtonStyler.applyBorderStyle(resetButton, getActivity());

        stopwatchHand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation is absolute, so repeated taps leave the hand at 180 degrees rather than
                // turning it further.
                stopwatchHand.setRotation(180);
            }

        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the state flips and the listener runs, then enabled again
                // afterwards.
                startButton.setEnabled(false);
                // Example: from stopped, a press sets running to true, shows the stop label and
                // calls onStartStop(true). The next press restores the border style and the start
                // label and calls onStartStop(false).
                if (running) {
                    running = false;
                    // Back to the stopped state
                    ButtonStyler.applyBorderStyle(startButton, getActivity());
                    startButton.setText(getResources().getString(
                            R.string.Timer_Start)
                            );
                } else {
                    running = true;
                    startButton.setText(getResources().getString(
                            R.string.Timer_Stop)
                            );
                }
                listener.onStartStop(running);
                startButton.setEnabled(true);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset forces the stopped state whatever the current one is, and reports onCancel
                // rather than onStartStop.
                running = false;
                // Back to the stopped state
                ButtonStyler.applyBorderStyle(startButton, getActivity());
                startButton.setText(getResources().getString(
                        R.string.Timer_Start)
                        );
                listener.onCancel();
            }
        });

    }

    /** Sets the time displayed to the user */
    public final void setTime(String timeText) {
        timeView.setText(timeText);
    }

}
