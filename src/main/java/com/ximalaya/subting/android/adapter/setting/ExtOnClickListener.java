/*
 * Click listener carrying a list position that getPos and setPos read and replace; its own onClick
 * is empty, so a click does nothing unless a subclass overrides it.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.view.View;

class ExtOnClickListener implements View.OnClickListener{  
    // 用户存放列表位置  
    private int pos;   
    public ExtOnClickListener(int position){  
        this.pos=position;  
    }  
    @Override  
    public void onClick(View v) {  
    }  
      
    //get  
    public int getPos(){  
        return pos;  
    }  
    //set   
    public void setPos(int pos){  
        this.pos=pos;  
    }  
}
