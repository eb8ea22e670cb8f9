/*
 * Gives a group list row fast access to its views. The constructor stores the row's front
 * RelativeLayout, a back LinearLayout and the row id. Each getter finds its view by fixed child
 * position on the first call and caches it. A setter fills that cache directly, so a later getter
 * skips the lookup. The positions must match the row layout; if the order changes, a cast throws
 * or the wrong view is returned.
 */
package com.privenex.snotify.users;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Clase para permitir acceso a los objetos de la celda representadas listas.
 */
public class GroupCell {
    /**
     * Package-private, so other classes in this package can read the row views and id directly.
     */
    RelativeLayout rLayout=null;
    TextView tv_name=null;
    TextView tv_date=null;
    private TextView tv_time;
    private TextView tv_count;
    long id;
    private ImageView iv_icon;
    private LinearLayout back;

    /**
     * The back layout is stored, but this class has no getter that reads it.
     */
    GroupCell(RelativeLayout lay, LinearLayout back, long cid){
        this.rLayout=lay;
        this.id = cid;
        this.back=back;
    }

    /**
     * Devuelve el layout con el que se creó la celda
     */
    RelativeLayout getFrontView(){
        return rLayout;
    }

    void setBackground(int background){
        rLayout.setBackgroundResource(background);
    }

    TextView getName(){
        if (tv_name==null) {
            // The name is child 1 of the front layout; child 0 is the icon container that
            // getImageView reads.
            tv_name = (TextView) rLayout.getChildAt(1);
        }
        return tv_name;
    }

    TextView getDate(){
        if (tv_date==null) {
            // Date, time and count are children 0, 1 and 2 of the LinearLayout at child 2 of the
            // front layout.
            LinearLayout lLayout = (LinearLayout) rLayout.getChildAt(2);
            tv_date = (TextView) lLayout.getChildAt(0);
        }
        return tv_date;
    }

    TextView getTime(){
        if (tv_time==null) {
            LinearLayout lLayout = (LinearLayout) rLayout.getChildAt(2);
            tv_time = (TextView) lLayout.getChildAt(1);
        }
        return tv_time;
    }

    TextView getCount(){
        if (tv_count==null){
            LinearLayout lLayout = (LinearLayout)rLayout.getChildAt(2);
            tv_count = (TextView)lLayout.getChildAt(2);
        }
        return tv_count;
    }

    ImageView getImageView(){
        if (iv_icon==null){
            // The icon is child 1 of the RelativeLayout at child 0, not that container's first
            // child.
            RelativeLayout rlay =(RelativeLayout)rLayout.getChildAt(0);
            iv_icon = (ImageView)rlay.getChildAt(1);
        }
        return iv_icon;
    }

    void setImageView(ImageView iv_icon){
        this.iv_icon=iv_icon;
    }

    void setName(TextView tv_name){
        this.tv_name=tv_name;
    }

    void setDate(TextView tv_date){
        this.tv_date=tv_date;
    }

    void setTime(TextView tv_time){
        this.tv_time=tv_time;
    }

    void setCount(TextView tv_count){
        this.tv_count=tv_count;
    }
}
