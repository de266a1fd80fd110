/*
 * Draws a vertical letter index beside a ListView, '#', A to Z, then an ellipsis, with the current
 * section highlighted. When the view is too short for every character at 20 pixels each,
 * calcHideArea chooses up to two runs around the current character to collapse, each drawn as a
 * single middle dot. onDraw and getSectionIndex apply those runs with the same rules, so drawn
 * rows and touched rows line up. Scrolling the list moves the highlight through onScroll; touching
 * or dragging the bar moves the highlight and scrolls the list through setNewSection.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.Date;

public class AlphaIndexerScrollBar extends View implements AbsListView.OnScrollListener {
    private ListView mListview = null;
    private SectionIndexer mSectionIndexter = null;

    /**
     * Row height in pixels, used both for drawing baselines and for mapping a touch's y to a row;
     * it stays 20 until calcHideArea has a non-zero height.
     */
    private int m_nItemHeight = 20;

    static final int COLOR_BACKGROUND = 0xFF808080;
    static final int COLOR_NORMALTEXT = 0xFF555555;
    static final int COLOR_HIGHLIGHTTEXT = 0xFF3AA131;
    /**
     * Also serves as the paint's text size in onDraw.
     */
    static final int HEIGHT_INDEXCHAR = 20;

    private char[] mCharacterList;
    /**
     * Compared against the character codes in mCharacterList; set from the touched character, or
     * from the indexer's section for the first visible list position.
     */
    private int mCurSection = 0;
    private int mFirstPosition = 0;
    /**
     * Inclusive index ranges of the two collapsed runs, the first before the current character and
     * the second after it. -1 means no run; a start with a stop of -1 hides every character on
     * that side except the current one.
     */
    private int mStartHide1 = -1, mStopHide1 = -1;
    private int mStartHide2 = -1, mStopHide2 = -1;

    /**
     * False while a finger is on the bar, so onScroll does not overwrite the highlight chosen by
     * touch.
     */
    private boolean m_bTraceListChanged = true;

    private void init() {
        mCharacterList = new char[] {
                '#', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
                'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u2026' };
    }

    public AlphaIndexerScrollBar(Context context) {
        super(context);
        init();
    }

    public AlphaIndexerScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlphaIndexerScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void calcHideArea() {
        int nHeight = getHeight();
        // getHeight() will be zero (0) if it has not been layout by the system yet
        // so, no need to calculate in this case
        if (nHeight == 0) {
            return;
        }

        // calculate hide area only when we have more items than height
        int nItemCount = nHeight / HEIGHT_INDEXCHAR;
        // Every character fits: rows are stretched to fill the height (e.g. 700 px / 28 = 25 px)
        // and both runs are cleared.
        if (nItemCount >= mCharacterList.length) {
            m_nItemHeight = nHeight / mCharacterList.length;
            mStartHide1 = mStopHide1 = -1;
            mStartHide2 = mStopHide2 = -1;
            return;
        }
        m_nItemHeight = HEIGHT_INDEXCHAR;

        int nIndex = this.getCurrentSectionIndex();
        if (nIndex < 0) // no item found, point past the last character
            nIndex = mCharacterList.length;

        // Room for a single row: start 0 with stop -1 on both sides leaves only the current
        // character drawn.
        if (nItemCount <= 1) {
            mStartHide1 = 0;
            mStopHide1 = -1;
            mStartHide2 = 0;
            mStopHide2 = -1;
            return;
        }
        // Two rows: the current character plus one dot, placed after it when the current character
        // is first and before it otherwise.
        if (nItemCount <= 2) {
            if (nIndex == 0) {
                mStartHide1 = 0;
                mStopHide1 = -1;
                mStartHide2 = nIndex + 1;
                mStopHide2 = mCharacterList.length;
                return;
            } else {
                mStartHide1 = 0;
                mStopHide1 = nIndex;
                mStartHide2 = nIndex + 1;
                mStopHide2 = -1;
                return;
            }
        }

        // compute two hide locations
        int nAreaBefore = nIndex;
        int nAreaAfter = mCharacterList.length - nIndex - 1;
        int nHiddenBefore = 0;
        // Starts as the total number of rows that must disappear, all assigned to the run after
        // the current character.
        int nHiddenAfter = mCharacterList.length - nItemCount;
        // Near the bottom (more than three times as many characters before as after), all hiding
        // moves before. Near the top (after exceeds three times before), it all stays after.
        // Otherwise it is split in proportion to the characters before.
        if (nIndex > nAreaAfter * 3) {
            nHiddenBefore = nHiddenAfter;
            nHiddenAfter = 0;
        } else if (nAreaAfter <= nAreaBefore * 3) {
            nHiddenBefore = nAreaBefore * nHiddenAfter / mCharacterList.length;
            nHiddenAfter = nHiddenAfter - nHiddenBefore;
        }

        if (nHiddenBefore > 0) {
            // Each run collapses one extra character because its first slot still shows a dot; the
            // run is centered within its side. For a height of 400 px with 'M' current: 20 rows, 8
            // to hide, before 13, after 14, split 13*8/28 = 3 and 5, giving runs 4..7 and 18..23,
            // which draw 4+1+6+4+1+4 = 20 rows.
            nHiddenBefore++;
            mStartHide1 = (nIndex - nHiddenBefore) / 2;
            mStopHide1 = mStartHide1 + nHiddenBefore - 1;
        } else {
            mStartHide1 = -1;
            mStopHide1 = -1;
        }
        if (nHiddenAfter > 0) {
            nHiddenAfter++;
            mStartHide2 = nIndex + 1 + (nAreaAfter - nHiddenAfter) / 2;
            mStopHide2 = mStartHide2 + nHiddenAfter - 1;
        } else {
            mStartHide2 = -1;
            mStopHide2 = -1;
        }
    }

    /**
     * Linear search for mCurSection among the characters; returns -1 when it matches none.
     */
    int getCurrentSectionIndex() {
        int nIndex = -1;
        for (int i = 0; i < mCharacterList.length; i++) {
            if (this.mCurSection == mCharacterList[i]) {
                nIndex = i;
                break;
            }
        }
        return nIndex;
    }

    // get the diplay-index for specified index on screen
    int getSectionIndex(int nIndex) {
        // Walks the characters with the same skip rules as onDraw, counting only drawn rows, and
        // stops at row nIndex; a dot row maps to its run's first character. With runs 4..7 and
        // 18..23, row 4 gives index 4 and row 5 gives index 8. Past the last row the loop ends and
        // the length is returned, which onTouchEvent clamps.
        int nIndexDisiplay = 0;
        int nRealSection = 0;
        boolean bInHiddenArea = false;
        boolean bReachRealSection = false;

        // find current reading offset
        for (nIndexDisiplay = 0; nIndexDisiplay < mCharacterList.length; nIndexDisiplay++) {
            if (mCurSection == mCharacterList[nIndexDisiplay]) {
                bReachRealSection = true;
            } else if (bReachRealSection == false) {
                if (mStartHide1 != -1) {
                    if (mStopHide1 == -1)
                        continue;
                    if (nIndexDisiplay == mStartHide1) {
                        bInHiddenArea = true;
                    } else if (bInHiddenArea) {
                        if (nIndexDisiplay <= mStopHide1) {
                            bInHiddenArea = true;
                            continue;
                        } else
                            bInHiddenArea = false;
                    }
                }
            }
            else {
                if (mStartHide2 != -1) {
                    if (mStopHide2 == -1)
                        continue;
                    if (nIndexDisiplay == mStartHide2) {
                        bInHiddenArea = true;
                    } else if (bInHiddenArea) {
                        if (nIndexDisiplay <= mStopHide2) {
                            bInHiddenArea = true;
                            continue;
                        } else
                            bInHiddenArea = false;
                    }
                }
            }

            if (nRealSection++ == nIndex)
                break;
        }
        return nIndexDisiplay;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setTextSize(HEIGHT_INDEXCHAR);
        paint.setTextAlign(Paint.Align.CENTER);

        float fStartX = this.getMeasuredWidth() / 2;

        // skip hidden area
        boolean bInitHiddenArea = false;
        boolean bHiddenChar = false;
        int nDisplayIndex = 0;
        for (int i = 0; i < mCharacterList.length; i++) {
            char chSection = mCharacterList[i];

            // Reaching the current character switches the loop from the first run's rules to the
            // second run's.
            if (mCurSection == mCharacterList[i]) {
                paint.setColor(COLOR_HIGHLIGHTTEXT);
                bInitHiddenArea = true;
            } else {
                if (bInitHiddenArea == false) {
                    if (mStartHide1 != -1) {
                        // A run whose stop is -1 hides every character on this side, and the dot
                        // is not drawn either.
                        if (mStopHide1 == -1)
                            continue;
                        if (i == mStartHide1) {
                            bHiddenChar = true;
                            // The first character of a run is drawn as a middle dot; the rest of
                            // the run is skipped without advancing nDisplayIndex.
                            chSection = '\u00B7';
                        } else if (bHiddenChar) {
                            if (i <= mStopHide1)
                                continue;
                            else
                                bHiddenChar = false;
                        }
                    }
                } else {
                    if (mStartHide2 != -1) {
                        if (mStopHide2 == -1)
                            continue;
                        if (i == mStartHide2) {
                            bHiddenChar = true;
                            chSection = '\u00B7';
                        } else if (bHiddenChar) {
                            if (i <= mStopHide2)
                                continue;
                            else
                                bHiddenChar = false;
                        }
                    }
                }
                paint.setColor(COLOR_NORMALTEXT);
                paint.setFakeBoldText(false);
            }
            // Row n's baseline sits at (n+1) * m_nItemHeight, so text is drawn inside its row
            // rather than above it.
            canvas.drawText(String.valueOf(chSection), fStartX, m_nItemHeight + nDisplayIndex * m_nItemHeight, paint);
            nDisplayIndex++;
        }

        super.onDraw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Run sizes depend on getHeight, which is only known after layout.
        calcHideArea();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Scroll callbacks are ignored while the finger is on the bar.
        if (m_bTraceListChanged == false)
            return;

        // Reads the list's own first visible position; recalculation and redraw happen only when
        // that position changes.
        int nFirstPosition = mListview.getFirstVisiblePosition();
        if (mFirstPosition != nFirstPosition) {
            mFirstPosition = nFirstPosition;
            mCurSection = this.mSectionIndexter.getSectionForPosition(mFirstPosition);
            calcHideArea();
            invalidate();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Converts y to a row, then through the collapsed runs to a character index; results past
        // the last character are clamped to it.
        int nDisplayIndex = this.getSectionIndex((int)(event.getY()) / m_nItemHeight);
        if (nDisplayIndex >= mCharacterList.length)
            nDisplayIndex = mCharacterList.length - 1;
        else if (nDisplayIndex < 0)
            nDisplayIndex = 0;

        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            if (this.mSectionIndexter == null) {
                // Falls back to the list's adapter, which then has to implement SectionIndexer or
                // the cast throws.
                this.mSectionIndexter = (SectionIndexer) this.mListview.getAdapter();
            }
            mCurSection = mCharacterList[nDisplayIndex];
            this.calcHideArea();
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                m_bTraceListChanged = false;
            invalidate();

            // move the list at most once per check period while dragging
            final long MOTION_CHECK_PERIOD = 500;
            long lCurrent = new java.util.Date().getTime();
            // mTimelastChange starts at 0, so the first touch moves the list at once; later moves
            // within 500 ms only update the highlight.
            if (lCurrent - this.mTimelastChange > MOTION_CHECK_PERIOD) {
                setNewSection();
                mTimelastChange = lCurrent;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // On release the list always moves to the final character, whatever the time since the
            // last move.
            setNewSection();
            // let next change to handle the event
            m_bTraceListChanged = true;
            invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Cancel resumes tracking without moving the list.
            m_bTraceListChanged = true;
        }
        return true;
    }

    /**
     * Has to be called before the bar receives touches or the list scrolls, since both paths use
     * the list and indexer without null checks. Registers this view as the list's scroll listener,
     * replacing any earlier one, and seeds the highlight from the first visible position.
     */
    public void setListView(ListView _list, SectionIndexer _indexter) {
        mListview = _list;
        mSectionIndexter = _indexter;
        mListview.setOnScrollListener(this);
        mFirstPosition = mListview.getFirstVisiblePosition();
        mCurSection = mSectionIndexter.getSectionForPosition(mFirstPosition);
        calcHideArea();
    }

    /**
     * Time in milliseconds of the last list move made while dragging.
     */
    private long mTimelastChange = 0;
    void setNewSection() {
        // The indexer maps mCurSection to a list position; -1 leaves the list where it is.
        int pos = mSectionIndexter.getPositionForSection(mCurSection);

        if (pos != -1)
            mListview.setSelection(pos);
    }

}
