/*
 * Shows one set of meeting minutes passed in through Intent extras, lets the user acknowledge it
 * with a signature, and exports a screenshot of the screen as a PDF to share. onCreate reads the
 * extras and the "SOMS" prefs, reformats the dates, and fills the text views and two lists.
 * Acknowledging runs ackMom, then Sopsignature, then onActivityResult, then the EncodedTaskMom
 * upload, and finally Ackcallback. Exporting runs emailMom, takeScreenshot, openScreenshot,
 * createPdf and addImage in that order. These steps hand work to each other through the fields
 * bitmap, pdfFolder, output and document, so each field must be set before the next step reads it.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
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
import com.soldanix.app.bgtask.EncodedTaskMom;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Momdes extends Activity {
	TextView Name;
	TextView tv_date_time,minutes,company_name;
	TextView tv_loc,m_ended_at;
	TextView tv_mom_title;
	SharedPreferences PREFS;
	String name,token,user_id,momTitle,date_time,location,mom_id,minutes_recorded_by,acknowledged;
	ListView llm1,llm2;
	/**
	 * sno_al, sub_al and action_by_al are parallel lists indexed by row. CusAdapter3 takes its row
	 * count from action_by_al, so the other two must hold at least that many entries.
	 */
	ArrayList<String> attendee_al,sno_al,sub_al,action_by_al;
	ProgressDialog prg;
	Bitmap bitmap;
	String ended_at,e_date,e_time,f_e_date="";
	
	@Override
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.momdes);
		PREFS=getSharedPreferences("SOMS", MODE_PRIVATE);
		momTitle=getIntent().getStringExtra("MomTitle");
		date_time=getIntent().getStringExtra("created_at");
		acknowledged=getIntent().getStringExtra("acknowledged");
		ended_at=getIntent().getStringExtra("ended_at");
		Log.e("LOG", "ended_at==="+ended_at);
		// ended_at must be non-null and, when not empty, must hold a space between date and time.
		// For example, "05-03-2020 14:30:00" gives e_date "05-03-2020" and e_time " 14:30:00",
		// which keeps its leading space. Without a space, indexOf returns -1 and substring throws.
		if(ended_at.length()>0){
			 e_date = ended_at.substring(0, ended_at.indexOf(" "));
			 e_time = ended_at.substring(ended_at.indexOf(" "),ended_at.length());
			 Log.e("LOG", "e_time====="+e_time);
		}
		else {
			 e_date="";
		    e_time="";
		}
		
		minutes_recorded_by=getIntent().getStringExtra("minutes_recorded_by");
		location=getIntent().getStringExtra("location");
		mom_id=getIntent().getStringExtra("MomID");	
		attendee_al=getIntent().getStringArrayListExtra("attendee_al");
		sno_al=getIntent().getStringArrayListExtra("sno_al");
		sub_al=getIntent().getStringArrayListExtra("sub_al");
		action_by_al=getIntent().getStringArrayListExtra("assignby_al");
		
		// getting prefs 
		name=PREFS.getString("username", "");
		token=PREFS.getString("token", "");
		user_id=PREFS.getString("user_id", "");
		
		prg= new ProgressDialog(new ContextThemeWrapper(this, R.style.prgStyle));
		company_name=(TextView)findViewById(R.id.company_name);
		company_name.setText(PREFS.getString("company_name", ""));
		tv_mom_title=(TextView)findViewById(R.id.textview1_md);
		tv_date_time=(TextView)findViewById(R.id.tvm6);
		tv_loc=(TextView)findViewById(R.id.tvm2);
		m_ended_at=(TextView)findViewById(R.id.tvm10);
		minutes=(TextView)findViewById(R.id.tvm12);
		Name=(TextView)findViewById(R.id.tvm14);
		llm1=(ListView)findViewById(R.id.llm1);
		llm2=(ListView)findViewById(R.id.llm2);
		
		tv_mom_title.setText(momTitle);
		
		// created_at must also contain a space. "2020-03-05 10:00:00" gives "2020-03-05".
		String date=date_time.substring(0, date_time.indexOf(" "));
		Log.e("LOG", "date==="+date);
		
		// created_at arrives as yyyy-MM-dd and ended_at as dd-MM-yyyy, and both are shown as
		// dd/MM/yyyy. For example, "2020-03-05" becomes "05/03/2020".
		DateFormat format=new SimpleDateFormat("yyyy-MM-dd");
		DateFormat format1=new SimpleDateFormat("dd/MM/yyyy");
		DateFormat format2=new SimpleDateFormat("dd-MM-yyyy");
		try {
			final Date date1=format.parse(date);			
			String fdate1=format1.format(date1);
			tv_date_time.setText(fdate1);
			
			// With no end date, f_e_date becomes a single space, so the ended-at view shows only
			// blanks.
			if(!e_date.equalsIgnoreCase("")){
			final Date e_date1=format2.parse(e_date);
				 f_e_date=format1.format(e_date1);
						Log.e("LOG", " f_e_date==="+f_e_date);
			}
			else
				f_e_date=" ";
					
		} catch (Exception e) {
			e.printStackTrace();
			tv_date_time.setText(date);
		}
		
		tv_loc.setText(location);
		m_ended_at.setText(f_e_date+" "+e_time);
		minutes.setText(minutes_recorded_by);
		Name.setText(name);
		
		ArrayAdapter<String> adap1=new ArrayAdapter<String>(this,R.layout.mytextview,attendee_al);
		llm1.setAdapter(adap1);
		
		// The action-item list uses its own adapter because each row shows three parallel values.
		llm2.setAdapter(new CusAdapter3(this));
	}
	/**
	 * Builds one row per action item from the activity's three parallel lists, which it reads
	 * directly.
	 */
	public class CusAdapter3 extends BaseAdapter {
		Context ctx;
		LayoutInflater inflater;
		Holder holder1;
		public CusAdapter3(Context ctx) {
			this.ctx = ctx;
		}
		@Override
		public int getCount() {
			return action_by_al.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the row position rather than the row's data; getItemId does the same.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
					// a fresh row is always inflated
					View vi;
					holder1 = new Holder();
					inflater = LayoutInflater.from(ctx);
					vi = inflater.inflate(R.layout.list_mom_sub, null);
					holder1.tv1 = (TextView) vi.findViewById(R.id.tv_sno);
					holder1.tv2 = (TextView) vi.findViewById(R.id.tv_sm);
					holder1.tv3 = (TextView) vi.findViewById(R.id.tv_ab);
					holder1.tv1.setText(sno_al.get(position));
					holder1.tv2.setText(sub_al.get(position));
					holder1.tv3.setText(action_by_al.get(position));
					vi.setTag(holder1);
			return vi;
		}
	}
	public class Holder {
		TextView tv1;
		TextView tv2;
		TextView tv3;
	}
	public void doBack(View v) {
		finish();
	}
	
	/**
	 * acknowledged "0" means not yet signed and opens the signature screen. Any other value only
	 * shows a notice. A null extra would throw here.
	 */
	public void ackMom(View v) {
		if(acknowledged.equals("0")){
		Intent intent = new Intent(this, Sopsignature.class);
		startActivityForResult(intent, MOM_SIGNATURE);
		}
		else{
		alert.show_ok_only_no_task(this, null, "You have already acknowledged this Minute.");
		}
	}
	/**
	 * Request code that links the signature screen's result back to onActivityResult.
	 */
	public static final int MOM_SIGNATURE=1;
	@Override
	protected void onActivityResult(int reqcode, int resultcode, Intent data) {
		final Bundle bundle;
		switch (reqcode) {
		case MOM_SIGNATURE:
			if(resultcode==Activity.RESULT_OK){
				// The returned extras must carry "status". If decoding or writing the image fails,
				// the user is told and nothing is uploaded.
				bundle=data.getExtras();
				File f=null;
				byte[]bArray=null;
				try {
					// The signature arrives as image bytes. It is decoded and rewritten as PNG to
					// "name.png" in internal storage, and that file is what gets uploaded. The
					// quality argument 0 is ignored for PNG.
					bArray=data.getByteArrayExtra("image");
					Bitmap bmp=BitmapFactory.decodeByteArray(bArray, 0,bArray.length);
					f=new File(getFilesDir(), "name.png");
					FileOutputStream fos=new FileOutputStream(f);
					bmp.compress(Bitmap.CompressFormat.PNG,0,fos);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
					alert.show_ok_only_no_task(this, null, "Something went wrong, please try again.");
					return;
				}
			// Only a "status" of "done" starts the upload. Any other status does nothing further.
			if (bundle.getString("status").equalsIgnoreCase("done")) {
				prg.setMessage("Loading.......");
				prg.show();
				// Posts the signature file with user_id, token and mom_id to Urls.mom_ack, and the
				// response reaches Ackcallback.
				new EncodedTaskMom(new Ackcallback(),f,user_id,token, mom_id).execute(Urls.mom_ack);
			    }
			}
			break;

		default:
			break;
		}
	}
	
	private class Ackcallback extends FRequestCallback {
		@Override
		public void complete(String data, Boolean status) {
			// The progress dialog shown before the upload is dismissed first, whatever the
			// response holds.
			prg.dismiss();
			Log.e("LOG", "data===="+data);
			try {
			    JSONObject	parentobj=new JSONObject(data);
				// Only success 1 sets a result for the caller. Any other value just closes the
				// progress dialog, and unparsable data is reported.
				if (parentobj.getInt("success")==1) {
					alert.show_ok_only_close_current(Momdes.this, null,"You have acknowledged this Minute.");		
					// The "status_new" extra tells the activity that opened this screen that the
					// minute is now acknowledged.
					Intent i=new Intent();
					i.putExtra("status_new", "done");
					Momdes.this.setResult(RESULT_OK, i);
				}
			} catch (Exception e) {
				e.printStackTrace();
				alert.show_ok_only_no_task(Momdes.this, null, "Something went wrong, please try again.");
			}
		}
	}
	
	public void emailMom(View v) {
		takeScreenshot();
	}
	
	/**
	 * Copies the window's root view from its drawing cache into the bitmap field, which createPdf
	 * reads later. It also writes a JPEG to the external storage root named by a 12-hour
	 * timestamp, such as "2020-03-05_02:30:15.jpg". Any Throwable here is only printed, so the
	 * user sees no message.
	 */
	private void takeScreenshot() {
		Date now = new Date();
		Log.e("LOG", "noew date ==="+now);
		CharSequence stamp = android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
		try {
			String mPath = Environment.getExternalStorageDirectory().toString() + "/" + stamp + ".jpg";
			View v1 = getWindow().getDecorView().getRootView();
			// The cache must be enabled before getDrawingCache, and createBitmap copies it before
			// the cache is disabled again.
			v1.setDrawingCacheEnabled(true);
			bitmap = Bitmap.createBitmap(v1.getDrawingCache());
			v1.setDrawingCacheEnabled(false);
			File imageFile = new File(mPath);
			FileOutputStream outputStream = new FileOutputStream(imageFile);
			int quality = 100;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
			outputStream.flush();
			outputStream.close();
		   openScreenshot(imageFile);	
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * The image file is only logged; createPdf reads the bitmap field instead. An exception
	 * from createPdf is reported to the user.
	 */
	private void openScreenshot(File imageFile) {
		Log.e("LOG", "imageFile==="+imageFile);
	    try {
	    	createPdf();
		} catch (Exception e) {
			alert.show_ok_only_no_task(this, null, "Something went wrong, please try again.");
		}
	}
	/**
	 * State shared by the export steps: createPdf opens output, and addImage builds document on
	 * it. createPdf then closes document.
	 */
	Document document;
	FileOutputStream output;
	File pdfFolder;
	public  void createPdf() throws FileNotFoundException, DocumentException {
      		String state=Environment.getExternalStorageState();
      		Log.e("LOG", "externl storage state =="+state);
      	// The PDF folder and output stream are set up here only when external storage is mounted.
      	if(Environment.MEDIA_MOUNTED.equals(state)){
      		pdfFolder = new File(Environment.getExternalStorageDirectory(), "pdf_soms");
	        if (!pdfFolder.exists()) {
	        	pdfFolder.mkdir();      		
	            Log.i("LOG", "Pdf Directory created");
	             }
	        // Asks the media scanner to index the path. The callback only logs the result.
	        MediaScannerConnection.scanFile(Momdes.this, new String[] {
	                pdfFolder.toString() }, null,
	                new MediaScannerConnection.OnScanCompletedListener() {
	                public void onScanCompleted(String path, Uri uri) {
	                    Log.i("ExternalStorage", "Scanned " + path + ":");
	                    Log.i("ExternalStorage", "-> uri=" + uri);
	                }
	        });
            // The file name is fixed, so each export overwrites the previous PDF.
            File myPdfFile = new File(pdfFolder , "myPdfFile2.pdf");
            Log.i("LOG", "pdfFile created == "+myPdfFile);
            MediaScannerConnection.scanFile(Momdes.this, new String[] {
            		myPdfFile.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
            });

            output=new FileOutputStream(myPdfFile);
      	 }
      	else{
      		Log.e("LOG", "inside else");
      	}
         // Re-encodes the screenshot bitmap as PNG bytes for iText's Image.getInstance.
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
	     bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	     byte[] byteArray = stream.toByteArray();
	    
 	     addImage(byteArray);
 	     Uri uri = Uri.fromFile(new File(pdfFolder, "myPdfFile2.pdf"));
    
	     // open mail sending screen
	     final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"receiver_email_address"});
		  emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
		  emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "email body");
		  emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		  emailIntent.setType("application/pdf");

		  emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  startActivity(emailIntent);
	    // Closing the document finishes writing the PDF to output.
	    document.close();
      }
	
    	 
      /**
       * Builds a PDF page sized to hold the logo above the screenshot. For example, a 1080x1920
       * screenshot and a 300x100 logo give a 1080x2020-point page. The logo resource is first
       * saved as logo.png in pdfFolder and then reloaded by path. Load errors are only printed,
       * and a null image then fails at the Rectangle line; that exception propagates to
       * openScreenshot, which alerts the user.
       */
      private void addImage(byte[] byteArray) {
    	Image image=null;
    	Image logo_image=null;
	    try {
		     image = Image.getInstance(byteArray);
		    
		     // retrieving logo
		    Bitmap bmp= BitmapFactory.decodeResource(this.getResources(), R.drawable.logo2);
		    final File logo_file=new File(pdfFolder, "logo.png");						            
            MediaScannerConnection.scanFile(Momdes.this, new String[] {
            		logo_file.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
            });
            FileOutputStream stream = new FileOutputStream(logo_file);
		    bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);
		    stream.flush();
			stream.close();
			// This path names the same file as logo_file, because pdfFolder is "pdf_soms" under
			// the same external storage root.
			final String logo_path=Environment.getExternalStorageDirectory()+"/pdf_soms/logo.png";
		    logo_image=Image.getInstance(logo_path);
		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
               
           try {
	            Rectangle rect=new Rectangle(image.getWidth(),image.getHeight()+logo_image.getHeight());
	            document=new Document(rect);
	            // setMargins takes left, right, top, bottom, so only a 20-point right margin is set.
	            document.setMargins(0,20, 0, 0);
	            // The writer must be attached to the document before open(), so the added images
	            // stream into output.
	            PdfWriter.getInstance(document, output);
	            document.open();
	            document.add(logo_image);
	            document.add(image);
	        } catch (DocumentException de) {
	            de.printStackTrace();
	        }
	 }
	 
}
