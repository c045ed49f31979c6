package de.hp.schoolmarks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import res.IdRes;
import res.LayoutIds;

public class ActivityWebLogin extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(LayoutIds.activity_web_login);

		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri data = getIntent().getData();
			// Drops the scheme prefix. The rest is decoded as Base64.
			String datastr = data.toString().replace("SchoolMarksLogin://", "");
			String decodedData;
			try {
				decodedData = new String(Base64.decode(datastr, Base64.DEFAULT));
			} catch (IllegalArgumentException e) {
				decodedData = "";
			}
			// The decoded text is split on U+0394. The three fields are filled only when there are
			// exactly three parts; otherwise, or when the link is not valid Base64, they keep their
			// layout text.
			String[] decodedExtras = decodedData.split("\u0394");
			
			if(decodedExtras.length == 3) {
				((TextView) findViewById(IdRes.login_part_first)).setText(decodedExtras[0]);
				((TextView) findViewById(IdRes.login_part_second)).setText(decodedExtras[1]);
				((TextView) findViewById(IdRes.login_part_third)).setText(decodedExtras[2]);
			}
		}
		
		findViewById(IdRes.login_button).setOnClickListener(view -> onLoginClick(view));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		// Items other than home fall through to the default handling.
		return super.onOptionsItemSelected(item);

	}
	
    private static void onLoginClick(View view) {
    }

}
