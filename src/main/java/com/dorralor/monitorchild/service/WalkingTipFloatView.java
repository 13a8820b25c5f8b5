/*
 * A SimpleTipFloatView bound to an accessibility service, fixed to the R.drawable.bzbwfloat
 * resource with no behaviour of its own.
 */
package com.dorralor.monitorchild.service;

import android.accessibilityservice.AccessibilityService;

import com.dorralor.monitorchild.R;

public class WalkingTipFloatView extends SimpleTipFloatView {

    public WalkingTipFloatView(AccessibilityService service) {
        super(service, R.drawable.bzbwfloat);
    }
}
