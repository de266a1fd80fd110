/*
 * Animation that rotates a view about its vertical centre line and renders it only between two
 * fractions of the animation's progress. initialize records the view's centre and creates the
 * Camera that applyTransformation uses, so initialize must run first.
 */
package com.zenrivio.floatingwindow;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Flip3dAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private float mCenterX;
    private float mCenterY;
    private Camera mCamera;
    private float mStartInterpolatedTime = 0;
    private float mStopInterpolatedTime = 0;

    public Flip3dAnimation(float fromDegrees, float toDegrees, float stratInterpolatedTime, float endInterpolatedTime) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mStartInterpolatedTime = stratInterpolatedTime;
        mStopInterpolatedTime = endInterpolatedTime;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Outside the visible window the matrix scales to zero, hiding the view for that frame.
        if ((interpolatedTime < mStartInterpolatedTime) || (interpolatedTime > mStopInterpolatedTime)) {
            t.getMatrix().setScale(0, 0);
            return;
        }

        t.setAlpha(1.0f);
        // The angle spans the whole animation, not the visible window: from 0 to 180 degrees at
        // progress 0.5 gives 90 degrees, even if the window is 0 to 0.5.
        final float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
        final float centerY = mCenterY;
        final float centerX = mCenterX;
        final Camera camera = mCamera;

        final Matrix matrix = t.getMatrix();

        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the centre to the origin before the camera rotation and back after it makes the
        // turn pivot on the view's centre instead of its left edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCenterX = width / 2.0f;
        mCenterY = height / 2.0f;
        mCamera = new Camera();
    }
}
