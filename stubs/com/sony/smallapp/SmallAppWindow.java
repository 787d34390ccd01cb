// Stand-in for the Sony Small App host's window (not served): it holds the window's attributes,
// its header view and its content.
package com.sony.smallapp;

import android.view.View;

public class SmallAppWindow {

    public static class Attributes {
        public int width;
        public int height;
        public int minWidth;
        public int minHeight;
    }

    private Attributes attributes = new Attributes();
    private View headerView;
    private View contentView;

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public View getContentView() {
        return contentView;
    }

    void setContentView(View contentView) {
        this.contentView = contentView;
    }
}
