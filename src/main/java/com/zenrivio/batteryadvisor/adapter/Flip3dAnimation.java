package com.zenrivio.batteryadvisor.adapter;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An { Animation} that rotates the current view in 3D
 * on the Y-axis.
 * 
 */
public class Flip3dAnimation extends Animation {
  /**
   * Rotation angles at the start and end of the animation. Values between them are interpolated
   * linearly.
   */
  private final float mFromDegrees;
  private final float mToDegrees;
  private float mCenterX;
  private float mCenterY;
  private float mStartInterpolatedTime = 0;
  private float mStopInterpolatedTime = 0;
  private Camera mCamera;

  /**
   * Instantiates a new flip3d animation.
   * 
   * @param fromDegrees
   *          the from degrees
   * @param toDegrees
   *          the to degrees
   * @param startInterpolatedTime
   *          interpolated time before which the view is hidden
   * @param stopInterpolatedTime
   *          interpolated time after which the view is hidden
   */
  public Flip3dAnimation(float fromDegrees, float toDegrees,
      float startInterpolatedTime, float stopInterpolatedTime) {
    mFromDegrees = fromDegrees;
    mToDegrees = toDegrees;
    this.mStartInterpolatedTime = startInterpolatedTime;
    this.mStopInterpolatedTime = stopInterpolatedTime;
  }

  /* (non-Javadoc)
   * @see android.view.animation.Animation#applyTransformation(float, android.view.animation.Transformation)
   */
  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // Outside the [start, stop] window the view is made fully transparent and no rotation is
    // applied. For example, start 0.5 and stop 1.0 hide the view for the first half.
    if(interpolatedTime < mStartInterpolatedTime || interpolatedTime > mStopInterpolatedTime) {
      //set it to be invalid
      t.setAlpha(0.0f);
      return;
    }
    t.setAlpha(1.0f);
    float fromDegrees = mFromDegrees;
    // For example, from 0, to 90 and interpolatedTime 0.5 give 45 degrees.
    float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

    final float centerX = mCenterX;
    final float centerY = mCenterY;
    final Camera camera = mCamera;

    final Matrix matrix = t.getMatrix();

    // Save and restore keep each frame's rotation from adding up on the shared Camera.
    camera.save();
    camera.rotateY(degrees);
    camera.getMatrix(matrix);
    camera.restore();

    // Camera rotates around the origin (top-left). Shifting by the center before and back after
    // makes the flip pivot on the view's middle.
    matrix.preTranslate(-centerX, -centerY);
    matrix.postTranslate(centerX, centerY);

  }

  /* (non-Javadoc)
   * @see android.view.animation.Animation#initialize(int, int, int, int)
   */
  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);
    // The view size is only known here. applyTransformation needs initialize to have run first,
    // because the Camera is also created here.
    mCenterX = width/2.0f;
    mCenterY = height/2.0f;
    mCamera = new Camera();
  }
}
