/*
 * Base class for paged grid screens. It sets up a ViewPager with two arrow buttons and waits for
 * the first layout pass, so a subclass can build its adapter from the measured pager height. After
 * populateGrid runs, the arrows are wired to the page count and the pager jumps to its last page,
 * since the pages run right to left. Subclasses must assign gridAdapter inside populateGrid,
 * because pageCount is read from it right after.
 */
package com.pririlin.activities.tutor.CreateLesson;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.pririlin.R;
import com.pririlin.activities.CommonActivity;
import com.pririlin.adapters.WerdPagerAdapter;

public abstract class GridViewBase extends CommonActivity {
    /**
     * Assigned in onCreate after the button listeners are set, which is fine because they read it
     * only when clicked.
     */
    protected ViewPager pager;
    private ImageButton nextButton;
    private ImageButton previousButton;
    /**
     * Set by the subclass in populateGrid; it stays null until the first layout pass.
     */
    protected WerdPagerAdapter gridAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_grid_view);

        // Remove the action bar's elevation shadow
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0.0f);

        nextButton = (ImageButton) findViewById(R.id.next_button);
        previousButton = (ImageButton) findViewById(R.id.previous_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next arrow moves toward index 0 and the previous arrow toward the last
                // index, which matches the right-to-left order that starts on the last page.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        pager = (ViewPager) findViewById(R.id.view_pager);

        // Get pager dimensions and use them to dynamically layout the grid items
        ViewTreeObserver viewTreeObserver = pager.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the grid is built only on the first layout pass and not
                    // on every later one.
                    removeLayoutListener(pager, this);

                    // Get pager dimensions and use them to dynamically layout the grid items
                    int parentHeight = pager.getHeight();

                    populateGrid(parentHeight);
                    updatePageButtons();

                    // Initial position for right-to-left viewPager
                    pager.setCurrentItem(gridAdapter.pageCount - 1);
                }
            });
        }
    }

    /**
     * With a single page both arrows are disabled and blanked. Otherwise a listener sets them on
     * each page change, so their first state comes from the initial setCurrentItem. Each call adds
     * another listener.
     */
    public final void updatePageButtons() {
        if(gridAdapter.pageCount == 1) {
            previousButton.setEnabled(false);
            previousButton.setImageResource(R.drawable.empty_view);
            nextButton.setEnabled(false);
            nextButton.setImageResource(R.drawable.empty_view);
        } else {
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if ((position) == (gridAdapter.pageCount - 1)) {
                        previousButton.setEnabled(false);
                        previousButton.setImageResource(R.drawable.empty_view);
                    } else {
                        previousButton.setEnabled(true);
                        previousButton.setImageResource(R.drawable.ic_navigate_next);
                    }
                    if ((position) == 0) {
                        nextButton.setEnabled(false);
                        nextButton.setImageResource(R.drawable.empty_view);
                    } else {
                        nextButton.setEnabled(true);
                        nextButton.setImageResource(R.drawable.ic_navigate_before);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
            });
        }
    }
    /**
     * Must create gridAdapter and attach it to pager; height is the pager's measured height in
     * pixels.
     */
    public abstract void populateGrid(int height);

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below Jelly Bean, only the older removal method exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
}
