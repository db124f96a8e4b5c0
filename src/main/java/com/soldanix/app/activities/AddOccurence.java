/*
 * Runs a form for recording an occurrence or updating one, showing the user's name, company and
 * site from the "SOMS" preferences with a heading spinner, a details field and a strip of camera
 * photos. initData picks the mode from the "sel_date_time" extra: edit mode downloads the existing
 * attachment images into arr_bitmap and hands them to AdapterRV, while add mode shows the capture
 * strip. Each photo taken through imgListener returns in onActivityResult, is written to a PNG
 * file and added to eoccur_imgs, which saveEoccur sends with the form fields; Ecallback reads the
 * JSON reply. generatePDF captures the window, builds a PDF with a logo above the screenshot and
 * passes it to a send intent. Delete and DelAttachCallback remove one stored attachment and shrink
 * the shared bitmap and id lists at the same index.
 */
package com.soldanix.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.soldanix.app.R;
import com.soldanix.app.alerts.alert;
import com.soldanix.app.bgtask.BitmapDownloadTask;
import com.soldanix.app.bgtask.HttpTaskDelAttach;
import com.soldanix.app.bgtask.HttpTaskEOccur;
import com.soldanix.app.bgtask.HttpTaskEditOccur;
import com.soldanix.app.callback.BRequestCallback;
import com.soldanix.app.callback.FRequestCallback;
import com.soldanix.app.utility.Urls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AddOccurence extends Activity {
    /**
     * Request code that onActivityResult matches to recognise a result from the camera app.
     */
    static final int REQ_IMAGE_EOCCUR = 10;
    ImageView img_view1, img_occur, setting_icon;
    EditText ed_title;
    TextView val_name_e, val_site_e, tv_time, company_name;
    Spinner sp_head;
    Button save_but_eoccur;
    SharedPreferences prefs;
    /**
     * e_occur_id stays empty in add mode and is set from the "e_id" extra only in edit mode; date
     * is filled by initData and the rest by saveEoccur.
     */
    String user_id, date, date1, date_time, e_head, e_occur, e_site, token, e_occur_id = "";
    LinearLayout hsv_lv_occur;
    ListView list_drawer;
    DrawerLayout drawer;
    /**
     * Only photos captured on this screen are added here; images downloaded in edit mode live as
     * bitmaps in arr_bitmap and are never in this list.
     */
    List<File> eoccur_imgs = new ArrayList<>();   //SENDING AS A PARAM TO SERVER
    /**
     * Last capture file written; set back to null when writing fails, so a partial file is not
     * queued for upload.
     */
    File camFile = null;
    File internalfile;
    File updatedFile;
    Uri scannerUri;
    Context ctx1;
    /**
     * img_urls and arr_bitmap are index-aligned: slot i of arr_bitmap receives the download of URL
     * i.
     */
    ArrayList<String> img_urls = new ArrayList<>();
    ArrayList<Bitmap> arr_bitmap = new ArrayList<>();
    /**
     * Count of finished downloads, compared with img_urls.size() to know when every image has
     * returned.
     */
    int img_loaded = 0;
    AdapterRV cusAdapter;
    ArrayList<RVModel> al = new ArrayList<>();
    ArrayList<File> all_attchs = new ArrayList<>();
    /**
     * Attachment ids from the intent, kept in step with arr_bitmap by index, since a delete
     * removes the same position from both.
     */
    ArrayList<String> all_attchs_array = new ArrayList<>();
    RecyclerView rv;
    HorizontalScrollView hsv_e;
    ProgressDialog prg;
    /**
     * Built and opened in addImage, then closed at the end of createPdf.
     */
    Document document;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_occurence);
        // One progress dialog serves loading and saving; Delete replaces it with a new one themed
        // on the context it is given.
        prg = new ProgressDialog(new ContextThemeWrapper(this, R.style.prgStyle));
        // The "SOMS" preferences are opened in private mode. The username, site, token and
        // user_id values used here are read from them.
        prefs = getSharedPreferences("SOMS", MODE_PRIVATE);
        // initData reads prefs, so it must run after prefs is assigned.
        initData();

    }

    public void initData() {
        val_name_e = (TextView) findViewById(R.id.val_name_e);
        val_site_e = (TextView) findViewById(R.id.val_site_e);
        tv_time = (TextView) findViewById(R.id.tv_time);
        company_name = (TextView) findViewById(R.id.company_name);
        ed_title = (EditText) findViewById(R.id.ed_title);
        sp_head = (Spinner) findViewById(R.id.sp_head);
        save_but_eoccur = (Button) findViewById(R.id.save_but_eoccur);
        rv = (RecyclerView) findViewById(R.id.rvContacts);
        hsv_e = (HorizontalScrollView) findViewById(R.id.hsv_e);
        hsv_lv_occur = (LinearLayout) findViewById(R.id.hsv_lv_occur);
        img_occur = (ImageView) findViewById(R.id.img_occur);


        //SETTING THE MENU CODTION,FUNCTIONALITY FROM NAVIGATION DRAWER
        list_drawer = (ListView) findViewById(R.id.drawer_list_ir);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout_ir);
        setting_icon = (ImageView) findViewById(R.id.setting_shift);
        // Two separate Menuitem instances supply the drawer's adapter and its click listener.
        list_drawer.setAdapter(new Menuitem(this).drawerlist_arr_adap);
        list_drawer.setOnItemClickListener(new Menuitem(this).myListener);
        setting_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the end-side drawer: opens it when closed, otherwise closes all drawers.
                if (!(drawer.isDrawerOpen(Gravity.END))) {
                    drawer.openDrawer(Gravity.END);
                } else {
                    drawer.closeDrawers();
                }
            }
        });


        //GETTING USER DETAILS AND SHOWING ON SCREEN
        val_name_e.setText(prefs.getString("username", ""));
        company_name.setText(prefs.getString("company_name", ""));
        val_site_e.setText(prefs.getString("site", ""));

        //SETTING EVNT HEADINGS
        final String array1[] = new String[]{"Deployment", "Clocking", "Patrolling", "Incident", "Defects"};
        final ArrayAdapter myadap = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, array1);
        sp_head.setAdapter(myadap);


//SETTING DATE AND TIME
        Date cDate = new Date();
        // date holds the value sent to the server; the local date1 holds the text shown. A time of
        // 15:05 gives 15:05:00 in date and 03:05 PM on screen.
        String fDate1 = new SimpleDateFormat("dd/MM/yyyy").format(cDate);
        String fDate3 = new SimpleDateFormat("yyyy-MM-dd").format(cDate);

        String ftime = new SimpleDateFormat("hh:mm a").format(cDate);
        String ftime1 = new SimpleDateFormat("HH:mm:ss").format(cDate);

        date = fDate3 + " " + ftime1;
        String date1 = fDate1 + " " + ftime;
        tv_time.setText(date1);

        // Edit mode is chosen only by the presence of the "sel_date_time" extra, whose value is
        // never read; saveEoccur makes the same test to choose the endpoint.
        if(getIntent().hasExtra("sel_date_time")) {
            e_occur_id = getIntent().getStringExtra("e_id");
            all_attchs_array = getIntent().getStringArrayListExtra("attch_photo_ids");

            Log.e("LOG", "e_occur_id==" + e_occur_id);
            // Existing attachments are shown in a horizontal RecyclerView instead of the capture
            // strip.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rv.setLayoutManager(layoutManager);

            String sp_item = getIntent().getStringExtra("sel_heading");
            int pos = myadap.getPosition(sp_item);
            save_but_eoccur.setText("Update");
            sp_head.setSelection(pos);
            ed_title.setText(getIntent().getStringExtra("sel_occur_det"));
            // The caller must supply "img_urls" in edit mode, since the next line calls toString
            // on it and the loop reads its size.
            img_urls = getIntent().getStringArrayListExtra("img_urls");
            Log.e("LOG", "image_urls_edit ===" + img_urls.toString());

            // One download task per URL, each tagged with its index and given its own slot in
            // arr_bitmap. The same dialog is shown again on every pass, and ImgCallback dismisses it.
            for (int i = 0; i < img_urls.size(); i++) {
                arr_bitmap.add(null);
                prg.setMessage("Loading......");
                prg.show();
                new BitmapDownloadTask(new ImgCallback(i)).execute(img_urls.get(i));
            }

            // With no stored images, edit mode falls back to the same capture strip as add mode.
            if (img_urls.size() == 0) {
                Log.e("LOG", "inside no images initailly");
                hsv_e.setVisibility(View.VISIBLE);
                rv.setVisibility(View.GONE);
                // imgListener launches the camera through ctx1, so ctx1 must be set before the
                // listener can fire.
                ctx1 = this;
                img_occur.setOnClickListener(imgListener);
            }

        }
        else {
            hsv_e.setVisibility(View.VISIBLE);
            rv.setVisibility(View.GONE);
            ctx1 = this;
            // Looks up the same view again; img_occur was already found in the block above.
            img_occur = (ImageView) findViewById(R.id.img_occur);
            img_occur.setOnClickListener(imgListener);
        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_IMAGE_EOCCUR:
                // With no EXTRA_OUTPUT the camera app returns a small thumbnail bitmap under
                // "data", and that thumbnail is what is shown and saved.
                if (resultCode == RESULT_OK) {
                    Bitmap img = (Bitmap) data.getExtras().get("data");
                    img_occur.setImageBitmap(img);
                    // The filled slot is sized to 90dp square and stops launching the camera, so
                    // each slot holds one photo.
                    img_occur.setLayoutParams(new LinearLayout.LayoutParams(dpsToPixel(90), dpsToPixel(90)));
                    img_occur.setOnClickListener(null);

                    // A new placeholder is appended and becomes img_occur, so the next capture
                    // fills it and adds another after it, growing the strip by one per photo.
                    img_view1 = new ImageView(this);
                    img_view1.setImageResource(R.drawable.more_img);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpsToPixel(90), dpsToPixel(90));
                    params.setMargins(5, 0, 0, 0);
                    hsv_lv_occur.addView(img_view1, params);
                    ctx1 = this;
                    Log.e("LOG", "ctx1=====" + ctx1);
                    img_view1.setOnClickListener(imgListener);
                    img_occur = img_view1;

                    try {
                        camFile = createImageFile1(); // imagefile1 created from the function and asssigned to file obj
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 0 has no effect on the saved
                        // image.
                        img.compress(Bitmap.CompressFormat.PNG, 0, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        FileOutputStream fos = new FileOutputStream(camFile);
                        fos.write(bitmapdata);  //WRITING DATA OF IMAGE INTO THE FILE
                        fos.flush();
                        fos.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                        camFile = null;
                        alert.show_ok_only_no_task(AddOccurence.this, "", "Something went wrong .Please try again");
                    }
                    // Only a fully written file is queued for upload.
                    if (camFile != null) {
                        eoccur_imgs.add(camFile);
                    }
                }
                break;

        }
    }


    View.OnClickListener imgListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // resolveActivity returns null when no installed app handles image capture, which
                // leads to the alert instead of a crash.
                if (cameraIntent.resolveActivity(ctx1.getPackageManager()) != null) {
                    ((Activity) ctx1).startActivityForResult(cameraIntent, REQ_IMAGE_EOCCUR);

                } else {
                    alert.show_ok_only_no_task(AddOccurence.this, null, "No camera app is there");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void saveEoccur(View v) {
        Log.e("LOG", "v.getId()===" + v.getId());

            prg.setMessage("Saving....");
            prg.show();

            // The time sent is the one taken when the screen was built, not the moment of saving.
            date_time = date;
            e_site = val_site_e.getText().toString();
            e_head = sp_head.getSelectedItem().toString();
            e_occur = ed_title.getText().toString();
            // A missing user_id is sent as an empty string, while a missing token stays null.
            user_id = prefs.getString("user_id", "");
            String e_id = getIntent().getStringExtra("e_id");
            token = prefs.getString("token", null);

            // Edit mode calls the edit endpoint with the token both as a parameter and in the
            // query string; add mode sends no token and no id.
            if(getIntent().hasExtra("sel_date_time")) {
                Log.e("LOG", "edit occurrence api");
                Log.e("LOG", "arr_bitmap====" + arr_bitmap.toString());
                // Only photos captured in this session go up; the stored ones stay on the server
                // unless removed through Delete.
                new HttpTaskEditOccur(new Ecallback(), eoccur_imgs, user_id, date_time, e_head, e_occur, e_site,e_id,token).execute(Urls.eoccurence_edit+"?token="+token);
            }
            else {
                Log.e("LOG", "add occurrence api");
                new HttpTaskEOccur(new Ecallback(), eoccur_imgs, user_id, date_time, e_head, e_occur, e_site).execute(Urls.eoccurence);

            }


    }

    /**
     * Runs the chain takeScreenshot, openScreenshot, createPdf and addImage, which pass their
     * state through the bitmap, pdfFolder, output and document fields.
     */
    public void generatePDF(View v)
    {
        takeScreenshot();
    }

    //ONLY USED WHEN USEING TAKE AND SAVE PHOTOS METHOD
    public int dpsToPixel(int dp) {
        // Rounds to the nearest pixel: 90dp at density 2.0 gives 180.5 and then 180, and at
        // density 1.5 gives 135.5 and then 135.
        float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    public File createImageFile1()throws IOException {
        // The pattern orders year, then day, then month before the time.
        String timestamp = new SimpleDateFormat("yyyyddMM_HHmmss").format(new Date());
        String imageFilename = "PNG_" + timestamp;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile adds generated characters between prefix and suffix, so two captures in
        // the same second still get distinct names; the file is not deleted later.
        return File.createTempFile(imageFilename,".png",storageDir);
    }

    /**
     * Set by takeScreenshot and read by createPdf, so a PDF can only be built after a capture.
     */
    Bitmap bitmap;

    private void takeScreenshot()
    {
        Date now = new Date();

        Log.e("LOG","noew date ==="+now);
        CharSequence stamp = android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try
        {
            // image naming and path  to include sd card  appending name you choose for file
            String mPath = Environment.getExternalStorageDirectory().toString() + "/" + stamp + ".jpg";
            // The drawing cache must be enabled to read the window's pixels, and createBitmap
            // copies them before disabling the cache releases its bitmap.
            View v1 = getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            File imageFile = new File(mPath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
            // openScreenshot uses the file only for logging; the PDF is built from the bitmap
            // field.
            openScreenshot(imageFile);
        } catch (Throwable e)
        {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }
    }

    private void  openScreenshot(File imageFile) {

        Log.e("LOG","imageFile==="+imageFile);
        try {
            // Any exception in building or sending the PDF ends in the same generic alert.
            createPdf();
        } catch (Exception e) {
            alert.show_ok_only_no_task(AddOccurence.this, "", "Something went wrong .Please try again");
        }

    }

    File pdfFolder;
    OutputStream output ;

    public void createPdf() throws FileNotFoundException, DocumentException
    {


        String state = Environment.getExternalStorageState();

        Log.e("LOG","externl storage state =="+state);
        // Folder, file and output stream are set up only when storage is mounted; the steps after
        // the else run in both cases.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            pdfFolder = new File(Environment.getExternalStorageDirectory(), "pdf_soms");
            if (!pdfFolder.exists()) {
                // mkdir creates only the last directory level under the storage root.
                pdfFolder.mkdir();
                Log.i("LOG", "Pdf Directory created");
            }

            // Asks the media scanner to index the path so it shows up to other apps; the listener
            // only logs the outcome.
            MediaScannerConnection.scanFile(AddOccurence.this,
                    new String[] { pdfFolder.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener()
                    {
                        public void onScanCompleted(String path, Uri uri)
                        {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

            // A fixed name means each export replaces the previous PDF.
            File pdfFile = new File(pdfFolder, "myPdfFile.pdf");
            Log.i("LOG","pdfFile created == "+pdfFile);

            MediaScannerConnection.scanFile(AddOccurence.this,
                    new String[] { pdfFile.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener()
                    {
                        public void onScanCompleted(String path, Uri uri)
                        {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

            // This stream is what PdfWriter writes into once addImage binds it to the document.
            output = new FileOutputStream(pdfFile);
        }
        else
            Log.e("LOG","inside else");

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The screenshot is re-encoded as PNG bytes because iText's Image.getInstance accepts
            // a byte array.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100 , stream);
            byte[] byteArray = stream.toByteArray(); /*** compress and PNG and 100% image quality ***/

            // addImage opens the document and adds both images; the document stays open until
            // document.close below.
            addImage(byteArray);

            // Attaches the PDF by file URI through EXTRA_STREAM with the PDF MIME type.
            Uri uri = Uri.fromFile(new File(pdfFolder, "myPdfFile.pdf"));

            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL,   new String[]{"receiver_email_address"});
            email.putExtra(Intent.EXTRA_SUBJECT, "subject");
            email.putExtra(Intent.EXTRA_TEXT,    "email body");
            email.putExtra(Intent.EXTRA_STREAM,  uri);
            email.setType("application/pdf");
            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(email);

            // Closing the document finishes writing the PDF into output.
            document.close();

    }

    private void addImage(byte[] byteArray)
    {
        Image image = null,logo_image = null;

        try
        {
            image = Image.getInstance(byteArray);
            // The logo is decoded from resources, written to logo.png in the PDF folder and read
            // back by path for iText.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo2);


            File logo_file = new File(pdfFolder, "logo.png");
            MediaScannerConnection.scanFile(AddOccurence.this,
                    new String[] { logo_file.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener()
                    {
                        public void onScanCompleted(String path, Uri uri)
                        {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

            FileOutputStream outputStream = new FileOutputStream(logo_file);

            bmp.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
            outputStream.flush();
            outputStream.close();

            // Built from the same storage root and folder name as pdfFolder, so it points at
            // logo_file.
            String logo_path = Environment.getExternalStorageDirectory() + "/pdf_soms/logo.png";
            logo_image = Image.getInstance(logo_path);

        }
        catch (BadElementException e)

        {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try
        {
            // Page is as wide as the screenshot and tall enough for logo plus screenshot; a
            // 1080x1920 screenshot with a 300x100 logo gives a 1080x2020 page.
            Rectangle rec = new Rectangle(image.getWidth(), image.getHeight()+logo_image.getHeight() );
            document = new Document(rec);
            // iText's order is left, right, top, bottom, so only a 20-point right margin is set.
            document.setMargins(0,20,0,0);

            PdfWriter.getInstance(document, output);
            document.open();
            // Logo is added first, so it sits above the screenshot on the page.
            document.add(logo_image);
            document.add(image);

        }
        catch (DocumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then deletes one attachment on the server; the lists, views and
     * adapter passed in are handed to DelAttachCallback so it updates the same objects.
     */
    public void Delete(final Context ctx, final int position, final String e_id, final ArrayList attach_id, final ArrayList<Bitmap> bmp_al, final RecyclerView mRv, final ArrayList<String>attch_ids,final HorizontalScrollView mHsv, final ImageView img_occur, final AdapterRV adapterRV)
   {
       new AlertDialog.Builder(new ContextThemeWrapper(ctx,R.style.AlertDialogTheme))
                .setTitle("Are you sure you want to remove this attachment ?")
                .setMessage("")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        prg = new ProgressDialog(new ContextThemeWrapper(ctx,R.style.prgStyle));
                        prg.setMessage("Deleting........");
                        prg.show();
                        // Preferences and token are read again through the given context, not the
                        // fields set in onCreate.
                        prefs = ctx.getSharedPreferences("SOMS", Context.MODE_PRIVATE);
                        token = prefs.getString("token",null);
                        // Sends the occurrence id and the attachment id at the tapped position;
                        // that position is later removed from the bitmap and id lists.
                        new HttpTaskDelAttach(new DelAttachCallback(ctx, position,bmp_al,mRv,attch_ids,mHsv,img_occur,adapterRV),token,e_id,attach_id.get(position).toString()).execute(Urls.del_attach+"?token="+token);
                    }})
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();

    }


    public void doBack(View v)
   {
       finish();
   }

    //HOLDS AN ATTACHMENT IMAGE AND ITS DELETE BUTTON
    public class RVModel {
        ImageView img ,del;
        public RVModel(ImageView mimg , ImageView mdel) {
            img = mimg;
            del = mdel;
        }
    }

    /**
     * Carries the index of the URL it was started for, since results may arrive in any order.
     */
    public class ImgCallback extends BRequestCallback {
        int id_value;

        public ImgCallback(int id) {
            id_value = id;
        }

        @Override
        public void complete(Bitmap data, Boolean status, Integer id) {

            // Each bitmap goes to the slot of its URL index, so arr_bitmap keeps the order of
            // img_urls and of the attachment ids; a failed download leaves its slot empty. The
            // adapter is built once every download has returned, in whatever order they finish.
            arr_bitmap.set(id_value, data);
            if (++img_loaded == img_urls.size()) {
                prg.dismiss();

                // The adapter receives the same arr_bitmap and id list instances that a later
                // delete shrinks in place.
                cusAdapter = new AdapterRV(AddOccurence.this,arr_bitmap,e_occur_id,all_attchs_array,rv,hsv_e,img_occur);
                rv.setAdapter(cusAdapter);
                rv.setVisibility(View.VISIBLE);
            }

        }
    }

        /**
         * Holds everything a delete must update, captured when Delete was called.
         */
        public class DelAttachCallback extends FRequestCallback
    {
        int pos;
        ArrayList<Bitmap> bmp_al;
        RecyclerView mRv;
        AdapterRV adapterRV;
        ArrayList<String> attch_ids;
        HorizontalScrollView mHsv;
        ImageView img_occur;
        Context ctx;
        public DelAttachCallback(Context ctx,int position, ArrayList<Bitmap> bmp_al, RecyclerView mRv, ArrayList<String> attch_ids, HorizontalScrollView mHsv, ImageView img_occur, AdapterRV adapterRV) {
            pos = position;
            this.bmp_al = bmp_al;
            this.mRv = mRv;
            this.adapterRV = adapterRV;
            this.attch_ids = attch_ids;
            this.mHsv = mHsv;
            this.img_occur = img_occur;
            this.ctx = ctx;
        }

        @Override
        public void complete(String data, Boolean status) {
        // The dialog is dismissed before parsing, so it closes even when the reply is unreadable.
        prg.dismiss();
        Log.e("LOG", "response ==" + data);
            try
        {
            JSONObject jsonObject = new JSONObject(data);
            int success = jsonObject.getInt("success");
            if (success == 1)
            {
                Log.e("LOG" ,"pos =="+pos);
                Log.e("LOG", "bmp_al ===" + bmp_al.toString());
                // The same position is removed from bitmaps and ids so the two lists stay aligned,
                // then the adapter redraws.
                bmp_al.remove(pos);
                Log.e("LOG", "bmp_al ===" + bmp_al.toString());
                Log.e("LOG","all_attach_arrays =="+attch_ids.toString());
                attch_ids.remove(pos);
                adapterRV.notifyDataSetChanged();
                // After the last attachment is gone the screen returns to the capture strip, with
                // ctx1 set so the camera can be launched from ctx.
                if (bmp_al.size() == 0) {
                    mHsv.setVisibility(View.VISIBLE);
                    mRv.setVisibility(View.GONE);
                    ctx1 = ctx;
                    img_occur.setOnClickListener(imgListener);
                }
            } else if (success == 0) {
                alert.show_ok_only_no_task(AddOccurence.this, "", "Something went wrong ,Please try again.");
            }
            else
                alert.show_ok_only_no_task(AddOccurence.this, "", "Something went wrong ,Please try again.");
        } catch (Exception e) {
            // A reply that is not JSON or lacks "success" is only logged, with no alert.
            e.printStackTrace();
        }
    }
}

    /**
     * Handles the reply for both the add and the edit request.
     */
    private class Ecallback extends FRequestCallback
    {
        @Override
        public void complete(String data, Boolean status)
        {
            prg.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(data);
                int success = jsonObject.getInt("success");
                if (success == 1)
                {
                    // The "done" status and RESULT_OK are set before the alert, so the result is
                    // in place whenever the activity finishes.
                    Bundle b = new Bundle();
                    b.putString("status", "done");
                    Intent intent = new Intent();
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);
                    final String result = jsonObject.getString("result");
                    // The server's "result" text is shown to the user on success as well as on
                    // failure.
                    alert.show_ok_only_close_current(AddOccurence.this, "", result);
                }
                else {
                    final String result = jsonObject.getString("result");
                    alert.show_ok_only_no_task(AddOccurence.this, "", result);
                }
            }
            catch (Exception e)
            {
                // A reply that is not JSON or lacks "success" or "result" ends in the generic
                // alert.
                e.printStackTrace();
                alert.show_ok_only_no_task(AddOccurence.this, "", "Something went wrong .Please try again");
            }

        }
    }

}
