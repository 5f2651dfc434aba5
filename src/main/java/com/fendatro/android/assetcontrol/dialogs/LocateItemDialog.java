/*
 * Shows a circle that grows and changes color as reads of the searched tag get stronger. handleEpc
 * asks the LocateManager for a percent and raises qualityPercent. A 30 ms loop drains that value
 * in growing steps, and a 100 ms loop turns it into colors and a radius for the inner
 * LocateItemView. All loops share one Handler and stop together in onStop. A start/stop button
 * forwards trigger presses to the host activity, and only when the activity implements
 * TriggerListener.
 */
package com.fendatro.android.assetcontrol.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.helpers.LocateColorHelper;
import com.fendatro.android.assetcontrol.helpers.ToneHelper;
import com.fendatro.android.assetcontrol.interfaces.DialogClosedHandler;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.managers.LocateManager;

public class LocateItemDialog extends Dialog
{
    private final Activity activity;
    private ViewGroup layout;
    private Button button;
    private LocateItemView locateItemView;

    /**
     * Current signal strength in percent. Reads only raise it and the decay loop only lowers it,
     * never below zero.
     */
    private double qualityPercent = 0;
    /**
     * Amount taken off qualityPercent on the next decay tick. Every read resets it to zero, so
     * fading starts slowly again.
     */
    private double removePercent = 0;
    private LocateManager locateManager;
    /**
     * Set by a read and cleared when a tone plays, so each tone needs a fresh read.
     */
    private boolean newTagFound = false;
    /**
     * Tracks whether a read is running, so the button label and the press/release calls alternate.
     */
    private boolean reading = false;
    private boolean canActivateSound;
    /**
     * Runs the redraw, decay and sound loops, so dismissing the dialog can stop them all.
     */
    private final Handler handler = new Handler();

    public LocateItemDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0.2f);
    }

    public LocateItemDialog(Activity activity, DialogClosedHandler dialogClosedHandler) {
        this(activity);
        // dialogClosedHandler must be non-null, because it is called on every dismiss.
        setOnDismissListener(dialogInterface -> dialogClosedHandler.onDialogClosed());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_locate_item);

        layout = findViewById(R.id.layout_dialog);
        button = findViewById(R.id.btn_locate);
        locateItemView = new LocateItemView(activity);
        layout.addView(locateItemView);
        // buttonClick only acts for a TriggerListener host, so for any other activity the button
        // is hidden.
        if(!(activity instanceof TriggerListener)){
            button.setVisibility(View.GONE);
        }
        button.setOnClickListener(clickedView-> buttonClick());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both calls start loops that re-post themselves while the dialog shows. The circle is
        // redrawn every 100 ms and the percent decays every 30 ms.
        updatePercentBar();
        decreasePercentBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A null token removes every pending runnable on this handler, which ends the redraw,
        // decay and sound loops at once.
        handler.removeCallbacksAndMessages(null);
    }

    private void buttonClick() {
        if(activity instanceof TriggerListener) {
            // Clicks alternate between press and release, starting with a press.
            if (!reading) {
                ((TriggerListener) activity).onTriggerPressed();
                button.setText(R.string.trigger_button_stop);
                reading = true;
            } else {
                ((TriggerListener) activity).onTriggerReleased();
                button.setText(R.string.trigger_button_start);
                reading = false;
            }
        }
    }

    public void setLocating(boolean readingFlag) {
        // Ignored while the dialog is hidden. The label change goes through runOnUiThread, so
        // callers on other threads still update the button on the UI thread.
        if (isShowing()) {
            reading = readingFlag;
            activity.runOnUiThread(() -> {
                if (reading) {
                    button.setText(R.string.trigger_button_stop);
                } else {
                    button.setText(R.string.trigger_button_start);
                }
            });
        }
    }

    public void setManager(LocateManager locateManager) {
        this.locateManager = locateManager;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back also reach the activity, so it still sees them while the dialog has
        // focus. The dialog's default handling runs afterwards in every case.
        if (keyCode != KeyEvent.KEYCODE_BACK) activity.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) activity.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    public void handleEpc(String epc, String rssi) {
        // setManager must be called first. A weaker read never lowers the value, but every read
        // resets the decay step and flags a tone.
        locateManager.getPercentForEpc(epc, rssi, percent -> {
            qualityPercent = Math.max(qualityPercent, percent);
            removePercent = 0;
            newTagFound = true;
        });
    }

    private void updatePercentBar(){
        handler.postDelayed(()->{
            // Read once, so the colors and the radius come from the same value.
            double percent = qualityPercent;
            int[] colors = LocateColorHelper.getGraphicColors(percent);
            locateItemView.setColors(colors);
            locateItemView.setSize(percent,layout.getWidth(),layout.getHeight());
            locateItemView.invalidate();
            updatePercentBar();
        },100);
    }

    private void decreasePercentBar(){
        handler.postDelayed(()->{
            if(qualityPercent>0) {
                // Steps grow by 0.5 per tick. After a read at 80, the ticks take off 0, 0.5, 1.0
                // and so on, so n ticks remove 0.25·n·(n−1). The circle empties after 19 ticks,
                // about 570 ms. Math.min keeps the value from dropping below zero.
                qualityPercent = qualityPercent - Math.min(removePercent,qualityPercent);
                removePercent = removePercent + 0.5;
            }
            decreasePercentBar();
        },30);
    }

    public void enableSound() {
        canActivateSound = true;
    }

    public void disableSound() {
        canActivateSound = false;
    }

    /**
     * Plays at most one tone per 100 ms, and only after a read since the last tone. A call while
     * disabled starts nothing, disableSound stops a running loop at its next tick, and dismissing
     * the dialog stops it at once.
     */
    public void activateSoundForLocated(){
        // enableSound must be called first, or no loop starts.
        if(!canActivateSound) return;
        handler.postDelayed(()->{
            double percent = qualityPercent;
            if(percent>0 && newTagFound) {
                newTagFound = false;
                ToneHelper.playTagLocatedSound(percent);
            }
            activateSoundForLocated();
        },100);
    }



    /**
     * Draws one filled circle centered in its parent, with the radius set by setSize.
     */
    private static class LocateItemView extends View {
        private Paint paint;
        private int color;
        private int colorInner;
        private double size;
        private int x;
        private int y;

        public LocateItemView(Context context) {
            super(context);
            setFocusable(true);
            paint = new Paint();
            paint.setAntiAlias(true);
            color = Color.rgb(200,55,20);
            colorInner = Color.rgb(200,55,50);
            size = 10;
        }

        @Override
        protected void onDraw(Canvas canvas) {

            paint.setStyle(Paint.Style.FILL);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // The gradient runs from colorInner at the center to color at the rim. A new shader is
            // built on each draw, so size and colors set since the last frame take effect.
            Shader shader = new RadialGradient(x,y,(int)size, colorInner,color, Shader.TileMode.MIRROR);
            paint.setShader(shader);

            canvas.drawCircle(x,y,(int)size,paint);

        }

        /**
         * newColors needs at least two entries: index 0 is the rim color and index 1 the center
         * color.
         */
        public void setColors(int[] newColors) {
            color = newColors[0];
            colorInner = newColors[1];
        }
        public void setSize(double percent, int width, int height) {
            // The radius is half of 90% of the width, scaled by the percent. At 10 or below, 10
            // points are added so the circle stays visible. At width 1000, percent 50 gives 225
            // px, percent 0 gives 45 px and percent 100 gives 450 px.
            size = ((percent+(percent>10?0:10))/100 * (width*0.9)) /2;
            x = width/2;
            y = height/2;

        }

    }
}
