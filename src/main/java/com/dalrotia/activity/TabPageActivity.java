/*
 * Base activity that gives subclass screens a shared frame: a background, a content area and a
 * footer with up to three buttons. onCreate inflates the frame and caches its views, so subclasses
 * must call super.onCreate before any setter, or the cached fields are still null. Subclasses then
 * place their own layout with setGuardView and turn footer buttons on with the setFooter methods.
 * Each setFooter method also shows the footer and recomputes the dividers through
 * setSplitVisibility. clearFooterButton hides the footer, its buttons and its dividers together.
 */
package com.dalrotia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotia.system.backup.R;

public class TabPageActivity extends Activity {
	
	/**
     * 底部第一个按钮
     */
    private LinearLayout lowLeftButton;
    
    /**
     * 底部第二个按钮
     */
    private LinearLayout lowMidButton;
    
    /**
     * 底部第三个按钮
     */
    private LinearLayout lowRightButton;
    
    /**
     * 底部第一个按钮的文本对象
     */
    private TextView lowLeftText;
    
    /**
     * 底部第二个按钮的文本对象
     */
    private TextView lowMidText;
    
    /**
     * 底部第二个按钮的图片对象
     */
    private ImageView lowMidImg;
    
    /**
     * 底部第三个按钮的文本对象
     */
    private TextView lowRightText;
    
    /**
     * 底部导航栏
     */
    private LinearLayout footerLinearLayout;
    
    /**
     * 底部导航按钮左边分隔线
     */
    private LinearLayout footerSplit0;
    
    /**
     * 底部导航按钮右边分隔线
     */
    private LinearLayout footerSplit1;
    
    /**
     * 内容基本框架
     */
    private LinearLayout containerLinearLayout;
    
    /**
     * 主页界面背景布局对象
     */
    private LinearLayout activityBackgroundLL;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must define every id looked up below; findViewById returns null for a missing
        // one, and the later setters would then throw.
        setContentView(R.layout.activity_tab_page_main);
        
        activityBackgroundLL = (LinearLayout) findViewById(R.id.activity_table_page);
        
        lowLeftButton = (LinearLayout) findViewById(R.id.activity_btn_back);
        lowLeftText = (TextView) findViewById(R.id.activity_btn_back_text);
        
        lowMidButton = (LinearLayout) findViewById(R.id.activity_btn_mid);
        lowMidImg = (ImageView) findViewById(R.id.activity_btn_mid_img);
        lowMidText = (TextView) findViewById(R.id.activity_btn_mid_text);
        
        lowRightButton = (LinearLayout) findViewById(R.id.activity_btn_next);
        lowRightText = (TextView) findViewById(R.id.activity_btn_next_text);
        
        footerLinearLayout = (LinearLayout) findViewById(R.id.activity_footer);
        footerSplit0 = (LinearLayout) findViewById(R.id.activity_footer_split_0);
        footerSplit1 = (LinearLayout) findViewById(R.id.activity_footer_split_1);
        containerLinearLayout = (LinearLayout) findViewById(R.id.activity_container);
    }

    /**
     * 设置具体功能类中的布局内容
     * 
     * @param intResources 布局资源ID
     */
    public void setGuardView(int intResources) {
        // Removing first keeps exactly one inflated layout in the container, so a second call
        // replaces the content instead of stacking it.
        containerLinearLayout.removeAllViews();
        
        // Inflated with a null root, so the layout's own root parameters are dropped and lp below
        // sizes it to fill the container both ways.
        View view = LayoutInflater.from(this).inflate(intResources, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        containerLinearLayout.addView(view, lp);
    }
    
    /**
     * 获取内容布局对象
     * 
     * @return 内容布局对象
     */
    public View getGuardView(){
        // Returns the container, not the inflated layout; callers look up the inflated views
        // inside it.
        return containerLinearLayout;
    }

    /**
     * 设置底部导航栏左边按钮的文本和监听
     * 
     * @param resources 文本资源ID
     * @param listener 点击监听
     */
    public void setFooterLeftButton(Integer resources, View.OnClickListener listener) {
        // Showing a button also shows the footer, because clearFooterButton may have hidden it.
        lowLeftButton.setVisibility(View.VISIBLE);
        footerLinearLayout.setVisibility(View.VISIBLE);
        // A null listener or text id leaves the previous one in place, so a later call can change
        // just one of them.
        if (listener != null) {
            lowLeftButton.setOnClickListener(listener);
        }
        
        if (resources != null) {
            lowLeftText.setText(resources);
        }
        
        setSplitVisibility();
    }
    
    /**
     * 设置底部导航栏中间按钮的图片、文本和监听
     * 
     * @param imgResources 图片资源ID
     * @param textResources 文本资源ID
     * @param listener 点击监听
     */
    public void setFooterMidButton(Integer imgResources, Integer textResources, View.OnClickListener listener) {
        lowMidButton.setVisibility(View.VISIBLE);
        footerLinearLayout.setVisibility(View.VISIBLE);
        if (listener != null) {
            lowMidButton.setOnClickListener(listener);
        }
        
        if (imgResources != null) {
            // The image view becomes visible only when an image id is given, so the middle button
            // can also be text only.
            lowMidImg.setImageResource(imgResources);
            lowMidImg.setVisibility(View.VISIBLE);
        }
        
        if (textResources != null) {
            lowMidText.setText(textResources);
        }
        
        setSplitVisibility();
    }
    
    /**
     * 设置底部导航栏右边按钮的文本和监听
     * 
     * @param resources 文本资源ID
     * @param listener 点击监听
     */
    public void setFooterRightButton(Integer resources, View.OnClickListener listener) {
        lowRightButton.setVisibility(View.VISIBLE);
        footerLinearLayout.setVisibility(View.VISIBLE);
        if (listener != null) {
            lowRightButton.setOnClickListener(listener);
        }
        
        if (resources != null) {
            lowRightText.setText(resources);
        }
        
        setSplitVisibility();
    }
    
    /**
     * 设置底部导航按钮分隔线的显隐
     */
    private void setSplitVisibility(){
        // These checks only turn dividers on; hiding them is left to clearFooterButton. Split 0
        // sits between left and middle, and split 1 sits between middle and right.
        if (lowLeftButton.getVisibility() == View.VISIBLE && lowMidButton.getVisibility() == View.VISIBLE) {
            footerSplit0.setVisibility(View.VISIBLE);
        }
        
        if (lowRightButton.getVisibility() == View.VISIBLE && lowMidButton.getVisibility() == View.VISIBLE) {
            footerSplit1.setVisibility(View.VISIBLE);
        }
        
        // With left and right shown but split 0 off (no middle button), one divider is enough, so
        // split 1 is used. Example: after clearFooterButton, setFooterLeftButton then
        // setFooterRightButton leaves split 0 hidden and split 1 visible.
        if (lowLeftButton.getVisibility() == View.VISIBLE && lowRightButton.getVisibility() == View.VISIBLE
                && footerSplit0.getVisibility() != View.VISIBLE) {
            footerSplit1.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 设置主页面的背景
     * 
     * @param resources 背景资源ID
     */
    public void setBackgroundImage(Integer resources) {
        // A null id keeps the current background.
        if (resources != null) {
            activityBackgroundLL.setBackgroundResource(resources);
        }
    }
    
    /**
     * 隐藏底部导航栏及其按钮和分隔线
     */
    public void clearFooterButton(){
        // GONE rather than INVISIBLE, so the hidden footer and its parts take no layout space.
        footerLinearLayout.setVisibility(View.GONE);
        lowLeftButton.setVisibility(View.GONE);
        lowMidButton.setVisibility(View.GONE);
        lowRightButton.setVisibility(View.GONE);
        footerSplit0.setVisibility(View.GONE);
        footerSplit1.setVisibility(View.GONE);
    }
}
