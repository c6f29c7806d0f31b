/*
 * Shows a PDF one page at a time: a single worker thread opens the file with PdfRenderer, renders
 * each page into a bitmap and hands it to a PdfGestureView on the UI thread. Swipes, buttons and
 * the page dialog change page or zoom, and each change goes through render. Each render raises a
 * volatile request counter, so a bitmap that finishes after a newer request is recycled rather
 * than shown. The current page is stored per id in the "pages" preferences, and page and zoom also
 * go into saved state so a recreated activity resumes where it was.
 */
package org.belrivo.offline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReaderActivity extends Activity {
    /**
     * One worker thread runs the open, every render and the final close in order, so the renderer
     * is never used by two tasks at once and is only closed after queued renders finish.
     */
    private PdfRenderer renderer; private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private PdfGestureView image; private TextView label; private Button prev,next; private String id;
    /**
     * request works as a generation number: render increments it and captures the new value, and
     * worker and UI callbacks drop their result when it no longer matches; destroyed is read by
     * the same callbacks.
     */
    private int page=0,count=0; private volatile int request=0; private float zoom=1f; private ParcelFileDescriptor descriptor; private volatile boolean destroyed=false;
    /**
     * Converts dp to pixels by truncating; at density 2.0, dp(12) gives 24 px.
     */
    private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density);}
    private int fg(){return Color.parseColor("#364A5E");}
    /**
     * When the temporary extra is set and the active network lacks internet capability, the
     * temporary copy is deleted and the activity closes. On a fresh start the page comes from the
     * preferences under id; after recreation page and zoom come from the bundle, with zoom clamped
     * to 1–5. The insets listener pads the root by the system bars and display cutout, using the
     * older inset getters below API 30.
     */
    @Override public void onCreate(Bundle s){super.onCreate(s);id=getIntent().getStringExtra("id"); if(getIntent().getBooleanExtra("temporary",false)){ConnectivityManager m=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);NetworkCapabilities c=m.getNetworkCapabilities(m.getActiveNetwork());if(c==null||!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)){new File(getFilesDir(),"online-magazine.pdf").delete();Toast.makeText(this,"Internet est nécessaire. Télécharge ce numéro pour 1 € afin de le lire hors ligne.",Toast.LENGTH_LONG).show();finish();return;}} if(id==null){finish();return;}page=s==null?getSharedPreferences("pages",MODE_PRIVATE).getInt(id,0):s.getInt("page",0);zoom=s==null?1f:Math.max(1f,Math.min(5f,s.getFloat("zoom",1f)));LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Color.parseColor("#E0EFF9"));root.setOnApplyWindowInsetsListener((v,w)->{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){Insets i=w.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());v.setPadding(i.left,i.top,i.right,i.bottom);}else v.setPadding(w.getSystemWindowInsetLeft(),w.getSystemWindowInsetTop(),w.getSystemWindowInsetRight(),w.getSystemWindowInsetBottom());return w;});setContentView(root);root.requestApplyInsets();
        TextView title=new TextView(this);title.setText(getIntent().getStringExtra("title"));title.setTextColor(fg());title.setTextSize(18);title.setPadding(dp(12),dp(8),dp(12),dp(8));root.addView(title);
        // A swipe reports a page step to change; zoomFinished stores the new zoom and renders
        // again, so the bitmap is redrawn at a matching resolution.
        root.addView(button("← Retour",this::finish));image=new PdfGestureView(this,new PdfGestureView.Listener(){@Override public void page(int d){change(d);}@Override public void zoomFinished(float z){zoom=z;render();}});root.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        label=new TextView(this);label.setTextColor(fg());label.setGravity(Gravity.CENTER);label.setText("Ouverture du PDF…");root.addView(label);TextView guide=new TextView(this);guide.setText("Pince : zoom · Glisse : pages · Double appui : agrandir / réinitialiser");guide.setTextSize(12);guide.setTextColor(fg());guide.setGravity(Gravity.CENTER);guide.setPadding(dp(8),dp(6),dp(8),dp(6));root.addView(guide);LinearLayout nav=new LinearLayout(this);prev=button("‹",()->change(-1));next=button("›",()->change(1));nav.addView(prev,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));nav.addView(button("Page…",this::jump),new LinearLayout.LayoutParams(0,WRAP_CONTENT,2));nav.addView(next,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));root.addView(nav);
        // Each button multiplies the zoom by 1.5 or divides it by 1.5.
        LinearLayout zoomRow=new LinearLayout(this);zoomRow.addView(button("−",()->image.zoomBy(1f/1.5f)),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));zoomRow.addView(button("Taille normale",()->image.resetZoom()),new LinearLayout.LayoutParams(0,WRAP_CONTENT,2));zoomRow.addView(button("+",()->image.zoomBy(1.5f)),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));root.addView(zoomRow);
        // The page buttons stay disabled until the page count is known. The path must canonically
        // resolve inside the files directory plus a separator, so paths that escape with ".." or
        // sit in a sibling folder sharing the prefix fail. The saved page is clamped to the page
        // count, and render is posted to the view so it runs after layout has given the view a
        // width. Any failure opens a dialog whose button closes the activity.
        prev.setEnabled(false);next.setEnabled(false);worker.execute(()->{try{String path=getIntent().getStringExtra("path");if(path==null)throw new IOException();File file=new File(path);if(!file.getCanonicalPath().startsWith(getFilesDir().getCanonicalPath()+File.separator))throw new IOException("Fichier inaccessible.");descriptor=ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);renderer=new PdfRenderer(descriptor);count=renderer.getPageCount();runOnUiThread(()->{if(!destroyed){page=Math.max(0,Math.min(page,count-1));image.post(this::render);}});}catch(Exception e){runOnUiThread(()->{if(!destroyed)new AlertDialog.Builder(this).setMessage("Ce PDF ne peut pas être ouvert. Retire-le puis récupère-le à nouveau avec Internet.").setPositiveButton("Retour",(d,h)->finish()).show();});}});}
    Button button(String t,Runnable r){Button b=new Button(this);b.setText(t);b.setTextColor(fg());b.setAllCaps(false);GradientDrawable d=new GradientDrawable();d.setColor(Color.parseColor("#F28C3A"));d.setCornerRadius(dp(8));b.setBackground(d);b.setMinHeight(dp(44));b.setOnClickListener(v->r.run());return b;}
    /**
     * Clamps the target page to the document; with 10 pages, page 9 and d=1 the target stays 9 and
     * nothing is redrawn. A real page change resets zoom to 1.
     */
    void change(int d){if(count<1)return;int next=Math.max(0,Math.min(count-1,page+d));if(next!=page){page=next;zoom=1f;render();}}
    /**
     * The user types a 1-based page number that is clamped into range: with 10 pages, "0" opens
     * page 1 and "99" opens page 10. Empty or non-numeric input, including numbers too large for
     * an int, is ignored.
     */
    void jump(){if(count<1)return;EditText e=new EditText(this);e.setInputType(InputType.TYPE_CLASS_NUMBER);e.setHint("1 à "+count);new AlertDialog.Builder(this).setTitle("Aller à la page").setView(e).setNegativeButton("Annuler",null).setPositiveButton("Lire",(d,i)->{try{int target=Math.max(0,Math.min(count-1,Integer.parseInt(e.getText().toString())-1));if(target!=page){page=target;zoom=1f;render();}}catch(NumberFormatException ignored){}}).show();}
    /**
     * Page and zoom are captured on the UI thread before the work is queued, and the label,
     * buttons and saved page are updated at once. The width is the larger of the view and screen
     * widths times max(2, zoom), clamped to 320–2200 px: a 1080 px screen gives 2160 at zoom 1 and
     * 2200 at zoom 3. The worker then caps the size; for example, a 600×800 page at width 2200
     * gives 2200×2933 ≈ 6.45 M pixels, which is scaled by √(4/6.45) ≈ 0.787 to about 1732×2309.
     */
    void render(){if(count<1||destroyed)return;int current=++request,wanted=page;float z=zoom;label.setText("Page "+(page+1)+" / "+count+(getIntent().getBooleanExtra("temporary",false)?" · lecture en ligne":" · hors connexion"));prev.setEnabled(page>0);next.setEnabled(page<count-1);getSharedPreferences("pages",MODE_PRIVATE).edit().putInt(id,page).apply();int width=Math.max(320,Math.min(2200,(int)(Math.max(image.getWidth(),getResources().getDisplayMetrics().widthPixels)*Math.max(2f,z))));
        // The bitmap is capped at 4000 px high and 4 million pixels.
        worker.execute(()->{if(destroyed||current!=request)return;try(PdfRenderer.Page p=renderer.openPage(wanted)){int w=width;int height=Math.max(1,(int)(p.getHeight()*(double)w/p.getWidth()));if(height>4000){w=Math.max(1,(int)(w*4000d/height));height=4000;}long pixels=(long)w*height;if(pixels>4_000_000L){double scale=Math.sqrt(4_000_000d/pixels);w=Math.max(1,(int)(w*scale));height=Math.max(1,(int)(height*scale));}Bitmap b=Bitmap.createBitmap(w,height,Bitmap.Config.ARGB_8888);b.eraseColor(Color.WHITE);p.render(b,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);runOnUiThread(()->{if(destroyed||current!=request)b.recycle();else image.setPage(b,wanted,z);});}catch(Exception e){runOnUiThread(()->{if(!destroyed&&current==request)label.setText("Impossible de lire cette page.");});}});}
    /**
     * Saved state takes precedence over the preferences when onCreate runs again.
     */
    @Override protected void onSaveInstanceState(Bundle s){super.onSaveInstanceState(s);s.putInt("page",page);s.putFloat("zoom",zoom);}
    /**
     * destroyed is set first so queued renders and pending UI callbacks stop. The close runs on
     * the worker after any render still using the renderer, and shutdown still lets queued tasks
     * run. The temporary file is deleted only when the activity is finishing, not when it is
     * recreated.
     */
    @Override protected void onDestroy(){destroyed=true;worker.execute(()->{if(renderer!=null)renderer.close();if(descriptor!=null)try{descriptor.close();}catch(IOException ignored){}if(isFinishing()&&getIntent().getBooleanExtra("temporary",false))new File(getFilesDir(),"online-magazine.pdf").delete();});worker.shutdown();super.onDestroy();}
}
