/*
 * Edit text that draws a fixed prefix string as a compound drawable beside the typed text, so the
 * prefix is shown but is not part of the editable content. setPrefixText builds the drawable from
 * the view's current paint and hint color and then re-sets the existing compound drawables. The
 * overridden setCompoundDrawables places the prefix in the left or right slot according to
 * gravity.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

/***
 * This class implements an edit box with prefix
 */
public class PrefixEditText extends EditText
{

	/**
	 * Draws one line of text with a copy of the edit text's paint; its size is measured once in
	 * the constructor, so a change to the view's font needs a new drawable.
	 */
	private static class PrefixDrawable extends Drawable
	{

		private final TextPaint mPaint = new TextPaint();

		private final CharSequence mText;

		private final float mWidth;
		private final float mHeight;
		private final float mBaseline;

		/**
		 * Create a TextDrawable
		 * 
		 * @param view
		 * @param text
		 */
		public PrefixDrawable(EditText view, CharSequence text)
		{
			this.mText = text;

			this.mPaint.set(view.getPaint());
			this.mPaint.setColor(view.getCurrentHintTextColor());

			Paint.FontMetrics fm = this.mPaint.getFontMetrics();
			// Width is the measured text width plus two pixels; height is the font's recommended
			// line spacing.
			this.mWidth = Layout.getDesiredWidth(this.mText, this.mPaint) + 2;
			this.mHeight = this.mPaint.getFontMetricsInt(null);
			// Centers the glyph box (bottom minus top) inside the line height and places the
			// baseline fm.bottom above its lower edge. For example, height 20, top -16 and bottom
			// 4 give 20 - (20 - 20) / 2 - 4 = 16.
			this.mBaseline = this.mHeight - (this.mHeight - (fm.bottom - fm.top)) / 2 - fm.bottom;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void draw(Canvas canvas)
		{
			canvas.drawText(this.mText, 0, this.mText.length(), 0, this.mBaseline, this.mPaint);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getIntrinsicHeight()
		{
			return (int) this.mHeight;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getIntrinsicWidth()
		{
			return (int) this.mWidth;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getOpacity()
		{
			return PixelFormat.TRANSLUCENT;
		}

		/***
		 * Get text of prefix
		 * 
		 * @return
		 */
		public CharSequence getText()
		{
			return this.mText;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setAlpha(int alpha)
		{
			this.mPaint.setAlpha(alpha);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setColorFilter(ColorFilter cf)
		{
			this.mPaint.setColorFilter(cf);
		}
	}

	protected PrefixDrawable mPrefix = null;

	/**
	 * {@inheritDoc}
	 */
	public PrefixEditText(Context context)
	{
		super(context, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public PrefixEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * {@inheritDoc}
	 */
	public PrefixEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
	}

	/**
	 * Get prefix string
	 * 
	 * @return
	 */
	public CharSequence getPrefixText()
	{
		// Returns an empty string rather than null when no prefix has been set.
		return null == this.mPrefix ? "" : this.mPrefix.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
	{
		// The prefix replaces whatever drawable the caller passed for the chosen side.
		if (null != this.mPrefix)
		{
			int align = this.getGravity();
			// Prefix goes on the right only for right-aligned text, otherwise on the left
			if (Gravity.LEFT != (align & Gravity.LEFT) && Gravity.RIGHT == (align & Gravity.RIGHT))
			{
				right = this.mPrefix;
			}
			else
			{
				left = this.mPrefix;
			}
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

	/**
	 * Set prefix
	 * 
	 * @param prefix
	 */
	public void setPrefixText(CharSequence prefix)
	{
		this.mPrefix = new PrefixDrawable(this, prefix);
		// Bounds are set here because setCompoundDrawablesWithIntrinsicBounds sizes only the
		// drawables it is given, and the prefix is swapped in afterwards by the override.
		this.mPrefix.setBounds(0, 0, this.mPrefix.getIntrinsicWidth(), this.mPrefix.getIntrinsicHeight());

		// Reapplying the current drawables goes through the override, which puts the new prefix
		// into its slot in place of any earlier one there.
		Drawable dl = this.getCompoundDrawables()[0];
		Drawable dt = this.getCompoundDrawables()[1];
		Drawable dr = this.getCompoundDrawables()[2];
		Drawable db = this.getCompoundDrawables()[3];

		this.setCompoundDrawablesWithIntrinsicBounds(dl, dt, dr, db);
	}

}
