/*
 * Shows a school-site page in a WebView, signed in with the app's session cookie. onCreate checks
 * the path extra, limits navigation to the school host and sets up uploads and downloads. It then
 * runs session.ensure in the background and loads the page once the cookie is stored. Upload picks
 * come back through onActivityResult and are checked before the page receives them.
 */
package org.belrivo.offline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;

public final class WebContentActivity extends AppActivity {
  /**
   * photoCallback is the page's pending upload request, and each one is answered with files or
   * null before it is dropped. schoolResourceChooser records which file types that request allows.
   */
  private static final int GUESTBOOK_PHOTOS = 71; private WebView view; private ValueCallback<Uri[]> photoCallback; private boolean schoolResourceChooser;
  private void fileChooser()
  {
    // Uploads are offered only on https pages of the school host under /espace; returning false
    // elsewhere declines the chooser. /espace/ressources allows PDF, image and Office files, and
    // other pages allow only JPEG, PNG or WebP. An older pending request is answered with null
    // first.
    view.getSettings().setAllowContentAccess(true); view.setWebChromeClient(new WebChromeClient(){@Override public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> callback,FileChooserParams params){Uri u=Uri.parse(webView.getUrl()==null?"":webView.getUrl());if(!"https".equals(u.getScheme())||!Uri.parse("https://school.example").getHost().equals(u.getHost())||(!"/espace".equals(u.getPath())&&!u.getPath().startsWith("/espace/"))){return false;}schoolResourceChooser="/espace/ressources".equals(u.getPath());if(photoCallback!=null){photoCallback.onReceiveValue(null);}photoCallback=callback;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType(schoolResourceChooser?"*/*":"image/*");i.putExtra(Intent.EXTRA_MIME_TYPES,schoolResourceChooser?schoolFileTypes():new String[]{"image/jpeg","image/png","image/webp"});i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,false);try{startActivityForResult(i,GUESTBOOK_PHOTOS);}catch(ActivityNotFoundException e){photoCallback=null;callback.onReceiveValue(null);error(new Exception("Aucun sélecteur de photos disponible sur ce téléphone."));}return true;}});
  }
  @Override protected void onActivityResult(int request,int result,Intent data)
  {
    // The picker's types are only a hint, so each URI is checked again: it must be a content URI
    // whose resolved type is allowed. A cancelled pick, more than one file or a failed check
    // answers the page with null.
    super.onActivityResult(request,result,data); if(request!=GUESTBOOK_PHOTOS||photoCallback==null){return;}ValueCallback<Uri[]> callback=photoCallback;photoCallback=null;if(result!=RESULT_OK||data==null){callback.onReceiveValue(null);return;}ArrayList<Uri> values=new ArrayList<>();if(data.getClipData()!=null){for(int i=0;i<data.getClipData().getItemCount();i++){values.add(data.getClipData().getItemAt(i).getUri());}}else if(data.getData()!=null){values.add(data.getData());}if(values.size()>1){callback.onReceiveValue(null);error(new Exception("Choisis un seul document."));return;}try{for(Uri uri:values){String type=getContentResolver().getType(uri);if(!"content".equals(uri.getScheme())||(schoolResourceChooser?!Arrays.asList(schoolFileTypes()).contains(type):!"image/jpeg".equals(type)&&!"image/png".equals(type)&&!"image/webp".equals(type))){throw new Exception("Choisis un PDF, une image JPEG/PNG ou un document Office.");}}}catch(Exception e){callback.onReceiveValue(null);error(e);return;}callback.onReceiveValue(values.isEmpty()?null:values.toArray(new Uri[0]));
  }
  @Override public void onCreate(Bundle b)
  {
    super.onCreate(b); current="web";
    screen(getIntent().getStringExtra("title")); String path=getIntent().getStringExtra("path");
    // Only a path beginning with a single slash is accepted, since it is appended directly to the
    // school origin.
    if(path==null||!path.startsWith("/")||path.startsWith("//")){finish();return;}
    // Content access, turned off here, is switched back on by fileChooser, which runs after these
    // settings.
    view=new WebView(this); view.getSettings().setJavaScriptEnabled(true); view.getSettings().setDomStorageEnabled(true); view.getSettings().setAllowFileAccess(false); view.getSettings().setAllowContentAccess(false); view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Document links open in SchoolDocumentActivity and other https links on the school host stay
    // here. Other https links go to an outside app, and any other scheme is dropped. Only
    // main-frame errors change the message.
    view.setWebViewClient(new WebViewClient(){@Override public void onReceivedError(WebView web,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame()){message.setText("Internet est nécessaire pour cet espace.");}}@Override public boolean shouldOverrideUrlLoading(WebView web,WebResourceRequest request){Uri uri=request.getUrl();if(request.isForMainFrame()&&SchoolCourseRules.documentUrl("https://school.example",uri.toString())){openDocument(uri.toString());return true;}if("https".equals(uri.getScheme())&&Uri.parse("https://school.example").getHost().equals(uri.getHost())){return false;}if("https".equals(uri.getScheme())){try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(Exception ignored){}}return true;}});
    fileChooser();
    // Only URLs that SchoolCourseRules.documentUrl accepts are downloaded, and they open in
    // SchoolDocumentActivity.
    view.setDownloadListener((download,userAgent,disposition,mime,length)->{if(SchoolCourseRules.documentUrl("https://school.example",download)){openDocument(download);}else{error(new Exception("Ce document ne peut pas être téléchargé depuis cet espace."));}});
    // The WebView replaces root's child at index 1 and takes the remaining height through weight
    // 1.
    root.removeViewAt(1); root.addView(view,1,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    // The page load waits for setCookie's callback, so the first request already carries the
    // school session cookie, scoped to the whole site.
    async("Ouverture de ton espace…",()->session.ensure(),()->{CookieManager c=CookieManager.getInstance(); c.setAcceptCookie(true);String cookie=session.cookie+"; Path=/; Secure; HttpOnly; SameSite=Lax";c.setCookie("https://school.example",cookie,value->view.loadUrl("https://school.example"+path));});
  }
  private static String[] schoolFileTypes() {
    return new String[]{"application/pdf","image/jpeg","image/png","application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet","application/vnd.openxmlformats-officedocument.presentationml.presentation"};
  }
  private void openDocument(String url) { startActivity(new Intent(this,SchoolDocumentActivity.class).putExtra("url",url)); }
  /**
   * Back steps through the WebView's history before closing the screen.
   */
  @Override protected void back(){if(view!=null&&view.canGoBack()){view.goBack();return;}finish();}
  /**
   * A pending upload is answered with null so the page is not left waiting when the screen closes.
   */
  @Override protected void onDestroy(){if(photoCallback!=null){photoCallback.onReceiveValue(null);photoCallback=null;}if(view!=null)view.destroy();super.onDestroy();}
}
