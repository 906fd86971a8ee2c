package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstTips extends TextView {

    public FirstTips(Context context) {
        super(context);
    }

    public FirstTips(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FirstTips(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing for null input, input without "msg", or in the layout editor.
     */
    public void show(JSONObject entity) {
        if (entity == null || !entity.has("msg") || isInEditMode()) {
            return;
        }

        try {
            setText(entity.getString("msg"));
            if (entity.has("location")) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                // "location" is used as a RelativeLayout rule verb, set to TRUE. This requires the
                // parent to be a RelativeLayout. The view is still made visible if this step
                // throws.
                params.addRule(entity.getInt("location"), RelativeLayout.TRUE);
                setLayoutParams(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        setVisibility(View.VISIBLE);
    }
}
