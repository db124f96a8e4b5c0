/*
 * Displays one SOP's title and HTML description, taken from the TITLE and DES extras of the
 * starting intent, under the stored company name.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.soldanix.app.R;

public class Sopdes extends Activity {

	SharedPreferences PREFS;
	WebView wv;
	TextView tv1, tv_details;
	Button acknowledge;
	TextView company_name;
	
	@Override
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.sopdes);
		PREFS = getSharedPreferences("SOMS", MODE_PRIVATE);
		
		tv_details = (TextView) findViewById(R.id.tv_details);
		String title = getIntent().getStringExtra("TITLE");
		String description = getIntent().getStringExtra("DES");
		
		company_name = (TextView) findViewById(R.id.company_name);
		company_name.setText(PREFS.getString("company_name",""));

		tv1 = (TextView) findViewById(R.id.textview1_sd);
		acknowledge = (Button) findViewById(R.id.shift);
		tv1.setText(title);
		// Html.fromHtml turns the description's markup into styled text, so a plain TextView can
		// show it without the WebView.
		tv_details.setText(Html.fromHtml(description));

		getResources();
	}

	/**
	 * Closes this screen and returns to whichever screen started it.
	 */
	public void doBack(View v)
	{
		finish();
	}
}
