/*
 * Builds views in code for the activity's screens. Sizes are turned from dp into pixels with the
 * screen density, and the helpers make vertical columns, full-width layout params with margins,
 * styled text views, rounded buttons and spacers.
 */
package dev.pages.status_saver.twa;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * Tiny UI helpers for building the screens by hand in code.
 */
public final class Ui {

    private Ui() {}

    /**
     * Multiplies by the display density, so 16 dp at density 2.0 gives 32.0; callers cast to int,
     * which drops any fraction.
     */
    public static float dp(Activity a, float v){ return v * a.getResources().getDisplayMetrics().density; }

    public static LinearLayout column(Activity a){
        LinearLayout l=new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL); return l;
    }

    public static LinearLayout.LayoutParams wrap(){
        return new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
    }

    /**
     * Side margins use the full converted value and top and bottom use half of it by integer
     * division: 4 dp at density 2.75 gives 11 px on the sides and 5 px above and below.
     */
    public static LinearLayout.LayoutParams wrapM(Activity a, int dp){
        LinearLayout.LayoutParams p=wrap();
        int m=(int)dp(a,dp); p.setMargins(m,m/2,m,m/2); return p;
    }

    /**
     * setTextSize with a single float reads the size as sp.
     */
    public static TextView tv(Activity a, String s, float sp, int color, boolean bold){
        TextView t=new TextView(a); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if(bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }

    /**
     * A GradientDrawable replaces the default button background so the fill colour and 10 dp
     * corners show, and all-caps is turned off so labels keep their case.
     */
    public static Button btn(Activity a, String s, int bg, int fg){
        Button b=new Button(a); b.setText(s); b.setTextColor(fg); b.setTextSize(15);
        b.setAllCaps(false);
        GradientDrawable r=new GradientDrawable(); r.setColor(bg); r.setCornerRadius(dp(a,10));
        b.setBackground(r); b.setPadding((int)dp(a,14),(int)dp(a,10),(int)dp(a,14),(int)dp(a,10));
        return b;
    }

    /**
     * A spacer 1 px wide and the given dp tall.
     */
    public static View gap(Activity a, int dp){
        View v=new View(a); v.setLayoutParams(new LinearLayout.LayoutParams(1,(int)dp(a,dp))); return v;
    }

    public static void center(TextView t){ t.setGravity(Gravity.CENTER); }

    /**
     * Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
     * IllegalArgumentException on a string it cannot parse.
     */
    public static int col(String hex){ return Color.parseColor(hex); }
}
