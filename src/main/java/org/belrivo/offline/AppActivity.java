package org.belrivo.offline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the account screens: one Session each, a header with "← Retour" and the title, a
 * scrolling body and a message line, and one worker thread for network work.
 */
public abstract class AppActivity extends Activity {
    protected Session session; protected String current = ""; protected LinearLayout root, body; protected TextView message;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); session = new Session(this); }
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    /** Root children: 0 the header, 1 a ScrollView holding body (height 0, weight 1), 2 message. */
    void screen(String title) {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20),dp(12),dp(20),dp(12)); root.setBackgroundColor(Color.parseColor("#E0EFF9"));
        root.setOnApplyWindowInsetsListener((v, i) -> { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets s = i.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(dp(20)+s.left, dp(12)+s.top, dp(20)+s.right, dp(12)+s.bottom); } else v.setPadding(dp(20)+i.getSystemWindowInsetLeft(), dp(12)+i.getSystemWindowInsetTop(), dp(20)+i.getSystemWindowInsetRight(), dp(12)+i.getSystemWindowInsetBottom()); return i; });
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(button("← Retour", this::back)); header.addView(text(title, 22), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); root.addView(header);
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        message = text("", 15); root.addView(message);
        setContentView(root); root.requestApplyInsets();
    }
    TextView text(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(Color.parseColor("#364A5E")); t.setPadding(0,dp(5),0,dp(7)); return t; }
    TextView paragraph(String s) { return text(s, 16); }
    Button button(String s, Runnable r) { Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setOnClickListener(v -> r.run()); return b; }

    interface Work { void run() throws Exception; }
    /** Runs work on the worker; then, unless destroyed, clears the message and runs done, or shows the error. */
    void async(String waiting, Work work, Runnable done) {
        message.setText(waiting);
        worker.execute(() -> { try { work.run(); runOnUiThread(() -> { if (!isDestroyed()) { message.setText(""); done.run(); } }); } catch (Exception e) { runOnUiThread(() -> { if (!isDestroyed()) { message.setText(""); error(e); } }); } });
    }
    void error(Exception e) {
        String raw = (e instanceof UnknownHostException || e instanceof SocketTimeoutException) ? "Connexion indisponible. Vérifie Internet et réessaie." : e.getMessage();
        if (raw == null || raw.length() > 300 || raw.contains("JSONObject") || raw.contains("SSL") || raw.contains("java.")) raw = "Cette opération n’a pas abouti. Vérifie Internet et réessaie.";
        new AlertDialog.Builder(this).setTitle("Impossible de terminer").setMessage(raw).setPositiveButton("OK", null).show();
    }
    protected void back() { finish(); }
    @Override public void onBackPressed() { back(); }
    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
