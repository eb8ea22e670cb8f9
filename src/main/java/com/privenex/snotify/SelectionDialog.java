/*
 * A title-less dialog offering two choices, gallery and file, as buttons whose actions the caller
 * supplies. setType hides both buttons through restore. For type 1 it shows both and allows
 * cancelling. showGVDialog applies the type on the UI thread and shows the dialog.
 */
package com.privenex.snotify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class SelectionDialog extends Dialog implements DialogInterface, View.OnClickListener{
    Context mContext;
    private Activity mActivity;
    LinearLayout mLayout = null;
    LinearLayout btnLayout = null;
    private Typeface tf_reg;
    private Typeface tf_black;
    View v = null;
    private Button btn_image, btn_file;
    /**
     * The context must be an Activity, since showGVDialog posts to its UI thread; any other
     * Context fails the cast.
     */
    public SelectionDialog (Context context)  {
        super(context);
        mContext = context;
        mActivity = (Activity) context;
        tf_reg = Typeface.createFromAsset(mContext.getAssets(),"ProximaNova-Regular.otf");
        tf_black = Typeface.createFromAsset(mContext.getAssets(),"ProximaNova-Bold.otf");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selection_dialog);

        v = getWindow().getDecorView();
        v.setBackgroundResource(android.R.color.transparent);
        mLayout = (LinearLayout) this.findViewById(R.id.dialog_rootlayout);
        btn_image = (Button) this.findViewById(R.id.btn_gallery);
        btn_file = (Button) this.findViewById(R.id.btn_file);

        btn_image.setTypeface(tf_black);
        btn_file.setTypeface(tf_black);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void restore(){
        hideBtnImage();
        hideBtnFile();
        setCancelable(false);
    }

    @SuppressLint("ResourceAsColor")
    public void setType(int type){
        restore();
        switch(type){
            case 1:
                showBtnImage();
                showBtnFile();
                setCancelable(true);
                break;
        }
    }


    /**
     * The buttons have no listener until these setters run, so a tap does nothing before then. The
     * supplied listener must dismiss the dialog itself if that is wanted.
     */
    public void setImageButtonCustomClick(View.OnClickListener listener){
        btn_image.setOnClickListener(listener);
    }

    public void setFileButtonCustomClick(View.OnClickListener listener){
        btn_file.setOnClickListener(listener);
    }

    /**
     * Empty, and no view in this class is given this dialog as its listener.
     */
    @Override
    public void onClick(View v) {

    }

    public void hideBtnImage(){
        btn_image.setVisibility(View.GONE);
    }

    public void showBtnImage(){
        btn_image.setVisibility(View.VISIBLE);
    }

    public void hideBtnFile(){
        btn_file.setVisibility(View.GONE);
    }

    public void showBtnFile(){
        btn_file.setVisibility(View.VISIBLE);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Posts to the Activity's UI thread so it can be called off the main thread. The type is
     * applied just before show.
     */
    public void showGVDialog(final int dialogId){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                setType(dialogId);
                show();
            }
        });
    }
}
