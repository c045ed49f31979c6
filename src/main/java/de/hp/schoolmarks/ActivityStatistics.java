/*
 * Shows statistics passed in the intent extras, either as a pie chart drawn into an ImageView or
 * as an HTML page in a WebView. onCreate picks the view from two boolean flags: "hasPieExtras" is
 * checked first, and "hasHTMLExtras" only if it is false. Both views sit in the same layout, and
 * each show method hides the other view so only one is visible. The pie chart is drawn on the
 * first pre-draw pass, once the ImageView has a measured size.
 */
package de.hp.schoolmarks;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import chart.PieChart;

import compat.EdgeToEdgeHelper;

import res.ColorRes;
import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActivityStatistics extends AppCompatActivity {

    private void showHtml() {
    	Bundle extras = getIntent().getExtras();
    	
    	findViewById(IdRes.pie_chart).setVisibility(View.GONE);
    	findViewById(IdRes.statistics_web).setVisibility(View.VISIBLE);
    	WebView webview = (WebView)findViewById(IdRes.statistics_web);
    	webview.getSettings().setBuiltInZoomControls(true);
    	webview.getSettings().setDisplayZoomControls(false);
    	webview.setInitialScale(100);
    	
    	try {
    		// loadData treats its string as percent-encoded, so a raw '%' or '#' in the HTML would
    		// be misread; URLEncoder writes spaces as '+', which loadData does not turn back into
    		// spaces, hence the replace.
    		webview.loadData(URLEncoder.encode(extras.getString("HTML"), "UTF-8").replaceAll("\\+", " "), "text/html; charset=utf-8", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException is a checked exception, so this branch loads the
			// unencoded HTML instead.
			webview.loadData(extras.getString("HTML"), "text/html; charset=utf-8", "UTF-8");
		}
    	
    	// Consuming every long click keeps the WebView from starting its own long-press handling,
    	// such as text selection.
    	webview.setOnLongClickListener(view -> true);
    }

    private void showPieChart() {
        Bundle extras = getIntent().getExtras();

        findViewById(IdRes.pie_chart).setVisibility(View.VISIBLE);
        findViewById(IdRes.statistics_web).setVisibility(View.GONE);
        final ImageView chartView = (ImageView) findViewById(IdRes.pie_chart);
        final PieChart pieChart = PieChart.create(chartView);

        pieChart.setItems(extras.getStringArray("item_names"), extras.getIntArray("item_values"), extras.getIntArray("item_colors"));

        // Before layout the measured width and height are zero, so sizing and drawing wait for the
        // first pre-draw; the listener then removes itself so the chart is drawn once, and
        // returning true lets that frame proceed.
        chartView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                pieChart.setSize(chartView.getMeasuredWidth(), chartView.getMeasuredHeight());
                pieChart.draw();
                chartView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_statistics);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(android.R.color.transparent);

        // The status bar tint is applied only on exactly KitKat, not on later versions.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            EdgeToEdgeHelper helper = new EdgeToEdgeHelper(this, (ViewGroup)findViewById(android.R.id.content));
            helper.setTintEnabled(true);
            helper.setTintColor(getResources().getColor(ColorRes.system_bar));
        }
        
        Bundle extras = getIntent().getExtras();

        // The title is shown as "<statistics_title> - Math" for a title extra of "Math"; a missing
        // or empty title keeps the activity's default title.
        if (extras.getString("title") != null && !extras.getString("title").equals("")) {
            this.setTitle(getResources().getString(StringIds.statistics_title) + " - " + extras.getString("title"));
        }

        // If both flags are set, the pie chart wins; if neither is set, both views keep their
        // layout visibility.
        if (extras.getBoolean("hasPieExtras")) {
            showPieChart();
        }

        else if (extras.getBoolean("hasHTMLExtras")) {
        	showHtml();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 0 also closes the screen, and every item is reported as handled, so no selection
        // reaches the superclass.
        if (item.getItemId() == android.R.id.home || item.getItemId() == 0) {
            finish();
        }

        return true;
    }

}
