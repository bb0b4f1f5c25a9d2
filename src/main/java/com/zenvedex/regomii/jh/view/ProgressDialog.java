/*
 * show and dismiss contract that LoadingDialog implements and ProgressUtil holds.
 */
package com.zenvedex.regomii.jh.view;

public abstract class ProgressDialog {

    public abstract void show();

    public abstract void dismiss();

}
