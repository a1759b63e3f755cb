package com.calravio.ussd;

/** Generic switch-change callback. */
public interface BooleanCallback{void onChanged(boolean checked);}
