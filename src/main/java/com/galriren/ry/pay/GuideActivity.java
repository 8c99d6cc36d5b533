/*
 * Builds one coloured text page for each string in R.array.guide_pages, with a row of dots that
 * marks the current page. A single Runnable, turnPage, drives the pages: onResume posts it, each
 * page selection reposts it PAGE_MILLIS later, and onPause removes it, so at most one turn is
 * pending. When it runs on the last page, or when the enter or skip button is pressed, enterMenu
 * stores the first-run flag and opens the menu exactly once.
 */
package com.galriren.ry.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run guide, opened by StartPageActivity while the "cft_first_pref/isFirstIn" flag is unset.
 * One page a job of the home page; the pages turn by themselves every few seconds (or by a swipe),
 * and after the last one, "立即体验" or "跳过", the flag is cleared and the menu opens.
 */
public class GuideActivity extends Activity {

    /** How long a page stays before the next one (and the menu after the last page). */
    private static final long PAGE_MILLIS = 3000;

    private ViewPager pager;
    private ImageView[] dots;
    private View enterButton;
    /**
     * Set by the first enterMenu call, so a button press racing the timer cannot open the menu
     * twice.
     */
    private boolean entered;

    private Handler handler = new Handler();

    private Runnable turnPage = new Runnable() {

        @Override
        public void run() {
            // With three pages, from page 1 next is 2 and the pager turns. From page 2 next is 3,
            // which is not below dots.length, so the menu opens after the last page's full time.
            int next = pager.getCurrentItem() + 1;
            if (next < dots.length) {
                // onPageSelected times the next turn.
                pager.setCurrentItem(next, true);
            } else {
                enterMenu();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);

        String[] texts = getResources().getStringArray(R.array.guide_pages);
        int[] colors = {R.color.guide_page_1, R.color.guide_page_2, R.color.guide_page_3};
        final List<View> pages = new ArrayList<View>();
        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.guide_dots);
        // dots has one entry per text, so dots.length always equals the page count that the
        // adapter and turnPage use.
        dots = new ImageView[texts.length];
        for (int i = 0; i < texts.length; i++) {
            TextView page = new TextView(this);
            page.setText(texts[i]);
            page.setGravity(Gravity.CENTER);
            page.setTextSize(22);
            page.setTextColor(getResources().getColor(R.color.guide_text));
            // Colours repeat: a fourth page would take colors[3 % 3], which is the first colour
            // again.
            page.setBackgroundColor(getResources().getColor(colors[i % colors.length]));
            pages.add(page);

            dots[i] = new ImageView(this);
            // The sizes and margins here are raw pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
            params.setMargins(8, 0, 8, 0);
            dotsLayout.addView(dots[i], params);
        }

        pager = (ViewPager) findViewById(R.id.guide_pager);
        pager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The pages themselves serve as the adapter's key objects, so a view matches only
                // itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pages.get(position));
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                showPage(position);
                // A page the user turned to gets its full time too.
                handler.removeCallbacks(turnPage);
                handler.postDelayed(turnPage, PAGE_MILLIS);
            }
        });

        enterButton = findViewById(R.id.guide_enter);
        View.OnClickListener enter = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enterMenu();
            }
        };
        enterButton.setOnClickListener(enter);
        findViewById(R.id.guide_skip).setOnClickListener(enter);
        // Page 0 is set by hand because the listener is not called for the page shown at start.
        showPage(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, and onPause removes it, so returning from the background
        // restarts the current page's time.
        handler.postDelayed(turnPage, PAGE_MILLIS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(turnPage);
    }

    private void showPage(int position) {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setBackgroundResource(i == position
                    ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused);
        }
        // Only the last page shows the enter button; with no pages at all, 0 == -1 is false and
        // the button stays hidden.
        enterButton.setVisibility(position == dots.length - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /** Clears the first-run flag StartPageActivity reads, then opens the menu once. */
    private void enterMenu() {
        if (entered) {
            return;
        }
        entered = true;
        handler.removeCallbacks(turnPage);
        SharedPreferences.Editor editor = getSharedPreferences("cft_first_pref", MODE_PRIVATE).edit();
        editor.putBoolean("isFirstIn", false);
        // commit writes synchronously, so the flag is stored before the menu starts.
        editor.commit();
        startActivity(new Intent(this, MenuActivity.class));
        // Finishing takes the guide off the back stack, so Back from the menu does not return
        // here.
        finish();
    }
}
