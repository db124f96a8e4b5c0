/*
 * Shows one warning to the signed-in user, lets them sign to acknowledge it, and can share a
 * screenshot of the screen as a PDF. onCreate loads the saved login values, then init fills the
 * labels from those values and from the launching intent's extras. ackWarning opens the signature
 * screen only while the "ack" extra is "0". The signature comes back in onActivityResult, which
 * saves it and starts the upload, and AckCallback handles the server reply. emailWarning runs
 * takeScreenshot, openScreenshot, createPdf and addImage in that order, passing the screenshot
 * through the bitmap field and the PDF stream through the output and document fields.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.EncodedTaskWarning;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import org.json.JSONObject;

public class WarningForm extends Activity {
	/**
	 * Request code for the signature screen; onActivityResult acts only on results that carry it.
	 */
	public static final int WARNING_ACK = 7;
	TextView txt_war2, txt_war3, txt_war7, txt_war6,txt_war11,company_name;
	String issued_by,user_name,uID,token,nric_number,war_des,war_id;
	DrawerLayout drawer;
	ListView list_drawer;
	ImageView setting_icon;
	ProgressDialog prg;
	Document document;
	FileOutputStream output;
	File pdfFolder;
	Bitmap bitmap;
	SharedPreferences PREFS;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning);
		
		// Private preferences file holding the "username", "user_id", "token", "nric" and
		// "company_name" values that init reads, so it must be set before init runs.
		PREFS = getSharedPreferences("SOMS",Activity.MODE_PRIVATE);
		init();
		
	}
	
	public void init()
	{
		// Themed with prgStyle; it is shown while the acknowledgement upload runs and dismissed in
		// AckCallback.
		prg = new ProgressDialog(new ContextThemeWrapper(WarningForm.this,R.style.prgStyle));
		txt_war2 = (TextView) findViewById(R.id.txt_war2);
		txt_war3 = (TextView) findViewById(R.id.txt_war3);
		txt_war7 = (TextView) findViewById(R.id.txt_war7);
		txt_war6 = (TextView) findViewById(R.id.txt_war6);
		txt_war11 = (TextView) findViewById(R.id.txt_war11);
		company_name = (TextView) findViewById(R.id.company_name);
		user_name = PREFS.getString("username", "");
		uID = PREFS.getString("user_id", "");
		token = PREFS.getString("token", "");
		nric_number = PREFS.getString("nric", "");
		// The "nric" value is wrapped in a bold span over its full length; an empty value gives a
		// zero-length span.
		SpannableStringBuilder str = new SpannableStringBuilder(nric_number);
		StyleSpan iss = new StyleSpan(Typeface.BOLD);
		str.setSpan(iss, 0, nric_number.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		war_des = getIntent().getStringExtra("warning_des");
		war_id = getIntent().getStringExtra("warning_id");
		issued_by = getIntent().getStringExtra("issued_by");
		
		txt_war2.setText(user_name);
		txt_war3.setText(war_des);
		// append, unlike setText, keeps any text these two views already hold from the layout and
		// adds the value after it.
		txt_war6.append(user_name);
		txt_war7.append(str);
		txt_war11.setText(issued_by);
		company_name.setText(PREFS.getString("company_name", ""));
		
		 list_drawer = (ListView) findViewById(R.id.drawer_list_ir);  
	     drawer = (DrawerLayout) findViewById(R.id.drawer_layout_ir);   

	     setting_icon = (ImageView) findViewById(R.id.setting_shift);

	    // The adapter and the click listener come from two separate Menuitem instances built on
	    // this activity.
	    list_drawer.setAdapter(new Menuitem(WarningForm.this).drawerlist_arr_adap);  
		 
	    list_drawer.setOnItemClickListener(new Menuitem(WarningForm.this).myListener);
	    
	    setting_icon.setOnClickListener(new View.OnClickListener() {

	 		@Override
	 		public void onClick(View v) {
	 			// The drawer slides in from the end side; a tap opens it when it is closed and
	 			// otherwise closes every drawer.
	 			if(!drawer.isDrawerOpen(GravityCompat.END))
	 			{
	 				drawer.openDrawer(GravityCompat.END);
	 				
	 			}
	 			else
	 			{
	 				drawer.closeDrawers();
	 				
	 			}
	 		}
	 	});
	     
	}
	
	public void ackWarning(View v)
	{
		
		// Only "0" (case ignored) opens the signature screen, and any other value shows the
		// already-acknowledged message; a missing "ack" extra makes this line throw
		// NullPointerException.
		if(getIntent().getStringExtra("ack").equalsIgnoreCase("0"))
		{
			Intent intent = new Intent(WarningForm.this,Sopsignature.class);
			startActivityForResult(intent, WARNING_ACK);
		}
		else
		{
			alert.show_ok_only_no_task(this, null,"You have already acknowledged this warning.");
		}
		
		
		
	}
	
	public void emailWarning(View v)
	{
		takeScreenshot();
	}
	
	/**
	 * Captures the whole window into the bitmap field, saves it as a JPEG named after the current
	 * date and time at the storage root, then builds the PDF from that bitmap. A failure to build
	 * the PDF is shown to the user; any other failure is printed and swallowed.
	 */
	private void takeScreenshot() {
	    Date now = new Date();
	    Log.e("LOG", "noew date ==="+now);
	    // hh is the 12-hour clock, so 3 am and 3 pm both give "03" in the file name, and the
	    // colons of the pattern also end up in the name.
	    CharSequence stamp = android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
	    try {
	        // image naming and path  to include sd card  appending name you choose for file
	        String mPath = Environment.getExternalStorageDirectory().toString() + "/" + stamp + ".jpg";


	        // create bitmap screen capture
	        View v1 = getWindow().getDecorView().getRootView();
	        // The drawing cache must be on for getDrawingCache to return the rendered window; the
	        // bitmap field is built from it, and the cache is switched off again right after.
	        v1.setDrawingCacheEnabled(true);
	        bitmap = Bitmap.createBitmap(v1.getDrawingCache());
	        v1.setDrawingCacheEnabled(false);

	        File imageFile = new File(mPath);

	        FileOutputStream outputStream = new FileOutputStream(imageFile);
	        int quality = 100;
	        // This full-quality JPEG only goes to storage; the PDF is built from a separate PNG
	        // encoding of the same bitmap field.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
	        outputStream.flush();
	        outputStream.close();

	        // The PDF step runs only after the JPEG is written, so a failure before this line
	        // skips the PDF entirely.
	        openScreenshot(imageFile);
	    } catch (Throwable e) {
	        e.printStackTrace();
	    }
	}

	private void openScreenshot(File imageFile) {
		Log.e("LOG", "imageFile==="+imageFile);
	    try {

			// Any exception from building the PDF or starting the share intent ends up in the
			// alert below.
			createPdf();

	    } catch (Exception e) {
			alert.show_ok_only_no_task(this, null, "Something went wrong, please try again.");
	    }
	}
	
	public void createPdf() throws FileNotFoundException,
	DocumentException {
		
		String state = Environment.getExternalStorageState();
		Log.e("LOG", "externl storage state =="+state);
		// The folder and the output stream are set up only while external storage is mounted; the
		// else branch just logs.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			pdfFolder = new File(Environment.getExternalStorageDirectory(), "pdf_soms");
			if (!pdfFolder.exists()) {
				// mkdir creates only the last folder level, which is enough because its parent is
				// the storage root.
				pdfFolder.mkdir();
				Log.i("LOG", "Pdf Directory created");
			}

			// Asks the media scanner to index the path; the listener only logs the scanned path
			// and its content URI.
			MediaScannerConnection.scanFile(this,
					new String[] { pdfFolder.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.i("ExternalStorage", "Scanned " + path + ":");
					Log.i("ExternalStorage", "-> uri=" + uri);
				}
			});

			// The file name is fixed, so each export overwrites the previous PDF in the same
			// folder.
			File myFile = new File(pdfFolder, "myPdfFile1.pdf");
			Log.i("LOG", "pdfFile created == "+myFile);
			MediaScannerConnection.scanFile(this,
					new String[] { myFile.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.i("ExternalStorage", "Scanned " + path + ":");
					Log.i("ExternalStorage", "-> uri=" + uri);
				}
			});

			// Opened here and bound to the PdfWriter in addImage; document.close at the end of
			// this method finishes the PDF on it.
			output = new FileOutputStream(myFile);
		}
		else
		{
			Log.e("LOG", "inside else");
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The screenshot is re-encoded as PNG bytes, which Image.getInstance(byte[]) in addImage
		// reads.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		addImage(byteArray); 
		// Points at the same file the stream above writes to, shared through a file URI as the
		// attachment.
		Uri uri = Uri.fromFile(new File(pdfFolder, "myPdfFile1.pdf"));
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"receiver_email_address"});   
		intent.putExtra(Intent.EXTRA_SUBJECT, "subject");               
		intent.putExtra(Intent.EXTRA_TEXT, "email body");                   

		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("application/pdf");
		// Lets the chosen sending app start in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// Closing the document writes the rest of the PDF through the output stream.
		document.close();

	}
	
	private void addImage(byte[] byteArray) {
		Image image = null;
		Image logo_image = null;
		try {
			image = Image.getInstance(byteArray);
			// The bundled logo drawable is decoded and saved as logo.png in the PDF folder so that
			// iText can load it from a path.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo2);
			File logo_file = new File(pdfFolder,"logo.png");

			MediaScannerConnection.scanFile(this,
					new String[] { logo_file.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.i("ExternalStorage", "Scanned " + path + ":");
					Log.i("ExternalStorage", "-> uri=" + uri);
				}
			});
			
			// writing file
			FileOutputStream stream = new FileOutputStream(logo_file);
			bmp.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
			stream.flush();
			stream.close();

			// Same file as logo_file, built again from the storage root plus the fixed folder
			// name.
			String logo_path = Environment.getExternalStorageDirectory() + "/pdf_soms/logo.png";
			logo_image = Image.getInstance(logo_path);
			

		} catch (BadElementException e) {
			// These catches only print the trace, so after a failure image or logo_image stays
			// null.
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 

		try {
			// The page is as wide as the screenshot and tall enough for the logo stacked above it:
			// a 720x1280 screenshot with a 200-pixel-tall logo gives a 720 by 1480 page. If either
			// image is null, this line throws NullPointerException, which reaches the alert in
			// openScreenshot.
			Rectangle r = new Rectangle(image.getWidth(),image.getHeight()+logo_image.getHeight());
			document = new Document(r);  
			// iText takes left, right, top, bottom in that order, so only a 20-point right margin
			// is set.
			document.setMargins(0, 20, 0, 0);  
			// Binds the writer to the stream opened in createPdf; the document must be opened
			// before anything is added.
			PdfWriter.getInstance(document, output);
			document.open();

			// The logo is added first, so it sits above the screenshot on the page.
			document.add(logo_image);
			document.add(image);

		} catch (DocumentException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case WARNING_ACK:
			
			// The signature screen returns the drawing as PNG bytes under "image". It is saved as
			// name.png in the app's files folder and uploaded only when the bundle's "status" is "done".
			if(resultCode == Activity.RESULT_OK)
			{
				File signfile = null;
				Bundle bndl = data.getExtras();
				Log.e("LOG", "bundle ==="+bndl);
				try {
					byte[] bArray = data.getByteArrayExtra("image");
					Log.e("LOG", "bArray ==="+bArray);
					// A missing "image" extra leaves bArray null, so reading its length throws;
					// the catch below then shows an alert and returns, and no upload starts.
					Bitmap bm = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
					signfile = new File(getFilesDir(), "name.png");


					FileOutputStream fos = new FileOutputStream(signfile);
					bm.compress(Bitmap.CompressFormat.PNG,90,fos);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
					alert.show_ok_only_no_task(this, null, "Something went wrong, please try again.");
					return;
				}
				if (bndl.getString("status").equalsIgnoreCase("done")) {
					prg.setMessage("Loading.....");
					prg.show();
					// The token goes in the URL query, while EncodedTaskWarning puts the user id,
					// the warning id and the signature file in the multipart body; AckCallback
					// receives the reply.
					new EncodedTaskWarning(new AckCallback(),signfile,uID,war_id).execute(Urls.ack_warning+"?token="+token);
				}
			}
			
			break;

		default:
			break;
		}
	}
	
	public void doBack(View v)
	{
		finish();
	}
	
	/**
	 * Dismisses the progress dialog. Only success == 1 shows the closing alert and sets the
	 * result. Any other response, or one that cannot be read, shows an error and keeps the screen.
	 */
	public class AckCallback extends FRequestCallback
	{

		@Override
		public void complete(String result, Boolean completed) {

			// Dismissed first, so the dialog closes on every reply, including unreadable ones.
			prg.dismiss();
			Log.e("LOG", "res===="+result);
			try 
			{
				// A reply that is not JSON, such as an exception message passed on by the task,
				// throws here and lands in the catch below.
				JSONObject jObject = new JSONObject(result);
				if (jObject.getInt("success") ==1 ) {

					alert.show_ok_only_close_current(WarningForm.this, null,"You are acknowledged successfully.");
					Intent i = new Intent();
					// The caller receives status_new "done" with RESULT_OK once this activity
					// finishes.
					i.putExtra("status_new", "done");
					setResult(RESULT_OK, i);
				} 
				else
				{
					alert.show_ok_only_no_task(WarningForm.this, null, "Something went wrong, please try again.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				alert.show_ok_only_no_task(WarningForm.this, null, "Something went wrong, please try again.");
			}
		}
		
	}

}
