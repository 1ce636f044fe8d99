package com.cymenex.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cymenex.app.AWTutorial;

/**
 * Shows the tip of the first tutorial step offered for a screen. The view listens for that step's
 * completion and hides itself when it comes, telling its listener.
 */
public class AWViewTutorial extends TextView implements AWTutorial.TutorialStepListener {

	public interface TutorialViewListener {
		void onTutorialViewHidden();
	}

	private AWTutorial.Step currentStep;
	private TutorialViewListener listener;

	public AWViewTutorial(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Hidden until update finds a step to show.
		setVisibility(View.GONE);
	}

	/**
	 * Called on every resume of the screen. A step still shown stays active; a step no longer
	 * offered stops listening, so no step is registered twice.
	 */
	public void update(Context c, AWTutorial.Screen screen, TutorialViewListener listener) {
		this.listener = listener;
		AWTutorial.Step step = AWTutorial.getTutorialStepForScreen(c, screen);

		if (step != currentStep) {
			if (currentStep != null) {
				currentStep.clearListener();
				currentStep.deactivate(c);
			}
			currentStep = step;
			if (step != null)
				setText(step.activate(c, this));
		}

		if (step != null)
			setVisibility(View.VISIBLE);
		else
			hide();
	}

	@Override
	public void onTutorialStepCompleted(AWTutorial.Step step) {
		// AWTutorial marks the step done and unregisters it after this returns.
		if (step == currentStep) {
			currentStep = null;
			hide();
		}
	}

	private void hide() {
		if (getVisibility() != View.GONE) {
			setVisibility(View.GONE);
			if (listener != null)
				listener.onTutorialViewHidden();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The steps are shared by the process; drop this view from the active one.
		if (currentStep != null) {
			currentStep.clearListener();
			currentStep.deactivate(getContext());
			currentStep = null;
		}
		super.onDetachedFromWindow();
	}
}
